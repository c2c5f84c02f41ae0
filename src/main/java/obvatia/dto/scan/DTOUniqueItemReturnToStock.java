/*
 * Gathers what a return-to-stock step works with for one UniqueItem: its age in weeks, the default
 * stock room and standard location, a replacement price, a residual ProductListPerCustomer with a
 * residual value percentage, and a return action code. It extends PersistentObject and only stores
 * and returns these values, computing nothing from them.
 */
package obvatia.dto.scan;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.scan.UniqueItem;

public class DTOUniqueItemReturnToStock extends obvatia.bl.PersistentObject {

	private int ageInWeeks;
	private StockRoom defaultStockRoom;
	private double replacementPrice;
	private ProductListPerCustomer residualPlpc;
	/**
	 * Stored as given and never combined with replacementPrice inside this class.
	 */
	private double residualValuePercentage;
	/**
	 * A plain int code with no enum and no range check here, so any int value is accepted.
	 */
	private int returnAction;
	private StockRoomLocation standardLocation;
	private UniqueItem uniqueItem;

	public int getAgeInWeeks() {
		return ageInWeeks;
	}

	public void setAgeInWeeks(final int ageInWeeks) {
		this.ageInWeeks = ageInWeeks;
	}

	public StockRoom getDefaultStockRoom() {
		return defaultStockRoom;
	}

	public void setDefaultStockRoom(final StockRoom defaultStockRoom) {
		this.defaultStockRoom = defaultStockRoom;
	}

	public double getReplacementPrice() {
		return replacementPrice;
	}

	public void setReplacementPrice(final double replacementPrice) {
		this.replacementPrice = replacementPrice;
	}

	public ProductListPerCustomer getResidualPlpc() {
		return residualPlpc;
	}

	public void setResidualPlpc(final ProductListPerCustomer residualPlpc) {
		this.residualPlpc = residualPlpc;
	}

	public double getResidualValuePercentage() {
		return residualValuePercentage;
	}

	public void setResidualValuePercentage(final double residualValuePercentage) {
		this.residualValuePercentage = residualValuePercentage;
	}

	public int getReturnAction() {
		return returnAction;
	}

	public void setReturnAction(final int returnAction) {
		this.returnAction = returnAction;
	}

	public StockRoomLocation getStandardLocation() {
		return standardLocation;
	}

	public void setStandardLocation(final StockRoomLocation standardLocation) {
		this.standardLocation = standardLocation;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(final UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}
}
