/*
 * One bar of a time-in-buffer graph, pairing a number of whole hours with a number of items. It is
 * set by the two-argument constructor or by the setters after the empty one.
 */
package obvatia.dto.uhf;

/** The number of items of a buffer that have been in it for the given whole hours. */
public class TimeInBufferGraphDTO {

	private int hoursInBuffer;
	private int quantity;

	public TimeInBufferGraphDTO() {
	}

	public TimeInBufferGraphDTO(final int hoursInBuffer, final int quantity) {
		this.hoursInBuffer = hoursInBuffer;
		this.quantity = quantity;
	}

	public int getHoursInBuffer() {
		return hoursInBuffer;
	}

	public void setHoursInBuffer(final int hoursInBuffer) {
		this.hoursInBuffer = hoursInBuffer;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}

}
