/*
 * Plain holder for a stock quantity, its total value and an average piece value; nothing here
 * derives one field from another, so the caller must fill all three together.
 */
package obvatia.bl.garment;

/** The value of products in stock. */
public class StockValueDTO {

	private long quantity;
	private double value;
	private double averagePieceValue;

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(final long quantity) {
		this.quantity = quantity;
	}

	public double getValue() {
		return value;
	}

	public void setValue(final double value) {
		this.value = value;
	}

	public double getAveragePieceValue() {
		return averagePieceValue;
	}

	public void setAveragePieceValue(final double averagePieceValue) {
		this.averagePieceValue = averagePieceValue;
	}
}
