/*
 * Holds one internal supply link as a persistent object: a stock room, the stock room that
 * supplies it, the stock definition item, a grade category and a sequence number, all as plain ids
 * and numbers with getters and setters.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** A stock room that supplies another one with a stock definition item, per grade category. */
public class InternalSupplyChain extends PersistentObject {

	private char dbFlag;
	private long stockRoomID;
	/**
	 * Both stock rooms are bare ids, and nothing here stops a stock room from being its own
	 * supplier.
	 */
	private long supplyingStockRoomID;
	private long stockDefinitionPerItemID;
	/**
	 * A raw int category with no range check here.
	 */
	private int gradeCategory;
	/**
	 * Only stored; nothing in this class sorts or compares by it.
	 */
	private int sequenceNumber;

	public InternalSupplyChain() {
		super();
	}

	public InternalSupplyChain(final long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getStockRoomID() {
		return stockRoomID;
	}

	public void setStockRoomID(final long stockRoomID) {
		this.stockRoomID = stockRoomID;
	}

	public long getSupplyingStockRoomID() {
		return supplyingStockRoomID;
	}

	public void setSupplyingStockRoomID(final long supplyingStockRoomID) {
		this.supplyingStockRoomID = supplyingStockRoomID;
	}

	public long getStockDefinitionPerItemID() {
		return stockDefinitionPerItemID;
	}

	public void setStockDefinitionPerItemID(final long stockDefinitionPerItemID) {
		this.stockDefinitionPerItemID = stockDefinitionPerItemID;
	}

	public int getGradeCategory() {
		return gradeCategory;
	}

	public void setGradeCategory(final int gradeCategory) {
		this.gradeCategory = gradeCategory;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(final int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
