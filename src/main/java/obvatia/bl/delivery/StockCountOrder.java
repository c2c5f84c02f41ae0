/*
 * A plain holder of two ints, a skipped-order value and a status, with no persistence base class
 * and no logic.
 */
package obvatia.bl.delivery;

public class StockCountOrder {

	private int skippedOrder;
	private int status;

	public int getSkippedOrder() {
		return skippedOrder;
	}

	public void setSkippedOrder(int skippedOrder) {
		this.skippedOrder = skippedOrder;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
