/*
 * A plain holder for one stock room setting, backOrdersInAvailableCalc, kept as an int.
 */
package obvatia.bl.garment;


public class DTOStockRoom {

	private int backOrdersInAvailableCalc;

	public int getBackOrdersInAvailableCalc() {
		return backOrdersInAvailableCalc;
	}

	public void setBackOrdersInAvailableCalc(final int backOrdersInAvailableCalc) {
		this.backOrdersInAvailableCalc = backOrdersInAvailableCalc;
	}
}
