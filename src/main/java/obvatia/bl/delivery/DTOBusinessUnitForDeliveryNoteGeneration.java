/*
 * Holds two business unit IDs whose setters return this, so calls can chain. DeliveryNoteGenerator
 * reads these IDs and puts a business unit on a note only for an ID above 0.
 */
package obvatia.bl.delivery;

/** The processing and internal business units of a delivery note generation. */
public class DTOBusinessUnitForDeliveryNoteGeneration {

	/**
	 * Starts at 0, which the generator treats as no business unit.
	 */
	private long processingBusinessUnitID;
	private long internalBusinessUnitId;

	public long getProcessingBusinessUnitID() {
		return processingBusinessUnitID;
	}

	public DTOBusinessUnitForDeliveryNoteGeneration setProcessingBusinessUnitID(long processingBusinessUnitID) {
		this.processingBusinessUnitID = processingBusinessUnitID;
		return this;
	}

	public long getInternalBusinessUnitId() {
		return internalBusinessUnitId;
	}

	public DTOBusinessUnitForDeliveryNoteGeneration setInternalBusinessUnitId(long internalBusinessUnitId) {
		this.internalBusinessUnitId = internalBusinessUnitId;
		return this;
	}
}
