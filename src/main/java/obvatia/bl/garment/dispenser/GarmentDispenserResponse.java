/*
 * Carries the reply to one dispenser transaction as a serializable bean: the transaction ID, a
 * status code and a message. These are set either through the three-argument constructor or
 * through setters after the no-argument one.
 */
package obvatia.bl.garment.dispenser;

import java.io.Serializable;

/**
 * The answer to one garment dispenser transaction: the transaction's ID, its new status (a code of
 * status type "GD") and a message.
 */
public class GarmentDispenserResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private long transactionID;
	private String status;
	private String message;

	/**
	 * Leaves the ID at 0 and the status and message null until they are set.
	 */
	public GarmentDispenserResponse() {
	}

	public GarmentDispenserResponse(long transactionID, String status, String message) {
		this.transactionID = transactionID;
		this.status = status;
		this.message = message;
	}

	public long getTransactionID() {
		return transactionID;
	}

	public void setTransactionID(long transactionID) {
		this.transactionID = transactionID;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Prints the three fields in declaration order, separated by commas.
		return "GarmentDispenserResponse[" + transactionID + ", " + status + ", " + message + "]";
	}
}
