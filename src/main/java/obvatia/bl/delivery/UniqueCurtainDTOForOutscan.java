/*
 * Serializable transfer object for an outscan that carries one unique curtain, the customer's id
 * and a message, with no logic.
 */
package obvatia.bl.delivery;

/** A unique curtain that is scanned out, with its customer. */
public class UniqueCurtainDTOForOutscan implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private UniqueCurtain uniqueCurtain;
	/**
	 * A primitive long, so an unset customer reads as 0 rather than null, and a caller cannot tell
	 * "no customer" apart from id 0.
	 */
	private long customerID;
	private String message;

	public UniqueCurtain getUniqueCurtain() {
		return uniqueCurtain;
	}

	public void setUniqueCurtain(UniqueCurtain uniqueCurtain) {
		this.uniqueCurtain = uniqueCurtain;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
