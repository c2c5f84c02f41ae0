/*
 * Bundles the inputs of a delivery-note-generation step into one object: two department IDs, a
 * batch job content, a sort flag and a business-unit DTO. Every setter returns the object itself,
 * so a caller can build it in one chained expression.
 */
package obvatia.bl.delivery;

import obvatia.bl.scan.BatchJobContent;

/** The parameters of the packing note lines that a delivery note generation makes. */
public class PackingNoteLineForDeliveryNoteGeneration {

	/**
	 * Both IDs are raw longs, and 0 is what an unset one reads as.
	 */
	private long processingPlantDepartmentID;
	private long internalPlantDepartmentId;
	private BatchJobContent bjc;
	private boolean showallOutscanSort;
	private DTOBusinessUnitForDeliveryNoteGeneration buDto;

	public long getProcessingPlantDepartmentID() {
		return processingPlantDepartmentID;
	}

	/**
	 * Example: new
	 * PackingNoteLineForDeliveryNoteGeneration().setProcessingPlantDepartmentID(5).setShowallOutscanSort(true)
	 * yields one object with both values set.
	 */
	public PackingNoteLineForDeliveryNoteGeneration setProcessingPlantDepartmentID(long processingPlantDepartmentID) {
		this.processingPlantDepartmentID = processingPlantDepartmentID;
		return this;
	}

	public long getInternalPlantDepartmentId() {
		return internalPlantDepartmentId;
	}

	public PackingNoteLineForDeliveryNoteGeneration setInternalPlantDepartmentId(long internalPlantDepartmentId) {
		this.internalPlantDepartmentId = internalPlantDepartmentId;
		return this;
	}

	public BatchJobContent getBjc() {
		return bjc;
	}

	public PackingNoteLineForDeliveryNoteGeneration setBjc(BatchJobContent bjc) {
		this.bjc = bjc;
		return this;
	}

	public boolean isShowallOutscanSort() {
		return showallOutscanSort;
	}

	public PackingNoteLineForDeliveryNoteGeneration setShowallOutscanSort(boolean showallOutscanSort) {
		this.showallOutscanSort = showallOutscanSort;
		return this;
	}

	public DTOBusinessUnitForDeliveryNoteGeneration getBuDto() {
		return buDto;
	}

	public PackingNoteLineForDeliveryNoteGeneration setBuDto(DTOBusinessUnitForDeliveryNoteGeneration buDto) {
		this.buDto = buDto;
		return this;
	}
}
