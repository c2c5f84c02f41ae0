/*
 * A read-only serializable row of a delayed delivery note line. All values come in through the
 * constructor and there are no setters, so an instance does not change after it is built.
 */
package obvatia.bl.pwb;

import java.io.Serializable;

/** A product of a client that was delivered late: the delivery note line, with what is still outstanding. */
public class ClientDelNoteLineDelayed implements Serializable {

	/**
	 * Fixed at 1 so that serialized instances stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Held as a bare ID and by codes rather than as linked objects, so the row travels without
	 * loading products, sizes or finishing methods.
	 */
	private long clientDeliveryNoteLineID;
	private long noteNumber;
	private String productCode;
	private String sizeCode;
	private String finishingMethodCode;
	/**
	 * An int count with no check, so zero or negative values pass through as given.
	 */
	private int quantityDelayed;

	public ClientDelNoteLineDelayed(long clientDeliveryNoteLineID, long noteNumber, String productCode, String sizeCode,
			String finishingMethodCode, int quantityDelayed) {
		this.clientDeliveryNoteLineID = clientDeliveryNoteLineID;
		this.noteNumber = noteNumber;
		this.productCode = productCode;
		this.sizeCode = sizeCode;
		this.finishingMethodCode = finishingMethodCode;
		this.quantityDelayed = quantityDelayed;
	}

	public long getClientDeliveryNoteLineID() {
		return clientDeliveryNoteLineID;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public int getQuantityDelayed() {
		return quantityDelayed;
	}
}
