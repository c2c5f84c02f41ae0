/*
 * Holds the stock of one stock definition in one quality grade. It keeps the non-unique quantity
 * on hand, plus ordered and reserved quantities for non-unique items, unique items and unique
 * items with modifications. StockRoomService finds or creates these by definition and grade,
 * corrects their non-unique quantity in the database, and computes free stock as the non-unique
 * quantity less the non-unique reserved quantity.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockReservationPerGrade extends PersistentObject {

	private StockRoomLocation firstLocation;
	/**
	 * A bare location ID kept beside the firstLocation reference; nothing here keeps the two in
	 * step.
	 */
	private long locationID;
	/**
	 * StockRoomService corrections change the QTYNONUNIQUE column in the database, not this field,
	 * so an object held across a correction still shows the old value.
	 */
	private int qtyNonUnique;
	private long qtyNonUniqueOrdered;
	private long qtyNonUniqueReserved;
	/**
	 * An int, unlike the long ordered count for non-unique items.
	 */
	private int qtyUniqueOrdered;
	private long qtyUniqueReserved;
	private long qtyUniqueWithModifReserved;
	private QualityGrade qualityGrade;
	/**
	 * A new reservation made by StockRoomService carries only this reference, built from an ID,
	 * and its grade.
	 */
	private StockDefinitionPerItem stockDefinitionPerItem;

	public StockReservationPerGrade() {
		super();
	}

	public StockReservationPerGrade(final long id) {
		super(id);
	}

	public StockRoomLocation getFirstLocation() {
		return firstLocation;
	}

	public void setFirstLocation(final StockRoomLocation firstLocation) {
		this.firstLocation = firstLocation;
	}

	public long getLocationID() {
		return locationID;
	}

	public void setLocationID(final long locationID) {
		this.locationID = locationID;
	}

	public int getQtyNonUnique() {
		return qtyNonUnique;
	}

	public void setQtyNonUnique(final int qtyNonUnique) {
		this.qtyNonUnique = qtyNonUnique;
	}

	public long getQtyNonUniqueOrdered() {
		return qtyNonUniqueOrdered;
	}

	public void setQtyNonUniqueOrdered(final long qtyNonUniqueOrdered) {
		this.qtyNonUniqueOrdered = qtyNonUniqueOrdered;
	}

	public long getQtyNonUniqueReserved() {
		return qtyNonUniqueReserved;
	}

	public void setQtyNonUniqueReserved(final long qtyNonUniqueReserved) {
		this.qtyNonUniqueReserved = qtyNonUniqueReserved;
	}

	public int getQtyUniqueOrdered() {
		return qtyUniqueOrdered;
	}

	public void setQtyUniqueOrdered(final int qtyUniqueOrdered) {
		this.qtyUniqueOrdered = qtyUniqueOrdered;
	}

	public long getQtyUniqueReserved() {
		return qtyUniqueReserved;
	}

	public void setQtyUniqueReserved(final long qtyUniqueReserved) {
		this.qtyUniqueReserved = qtyUniqueReserved;
	}

	public long getQtyUniqueWithModifReserved() {
		return qtyUniqueWithModifReserved;
	}

	public void setQtyUniqueWithModifReserved(final long qtyUniqueWithModifReserved) {
		this.qtyUniqueWithModifReserved = qtyUniqueWithModifReserved;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(final QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public StockDefinitionPerItem getStockDefinitionPerItem() {
		return stockDefinitionPerItem;
	}

	public void setStockDefinitionPerItem(final StockDefinitionPerItem stockDefinitionPerItem) {
		this.stockDefinitionPerItem = stockDefinitionPerItem;
	}
}
