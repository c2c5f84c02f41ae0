/*
 * Pairs a status code string with a delivered amount through plain accessors.
 */
package obvatia.dto.delivery;

/** The delivered amount of a delivery history line with the status code of its packing note. */
public class DTODeliveredAmountPerStatusCode implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String statusCode;
	/**
	 * A long that is 0 until set, while the status code stays null until set.
	 */
	private long deliveredAmount;

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public long getDeliveredAmount() {
		return deliveredAmount;
	}

	public void setDeliveredAmount(long deliveredAmount) {
		this.deliveredAmount = deliveredAmount;
	}
}
