/*
 * Records, per stock room and for new or used items, which label layout is printed and whether
 * printing happens automatically, kept as bare IDs and flags with plain accessors.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** The label layout printed for stock of a stock room (new or used items), and when it is printed automatically. */
public class StockLabels extends PersistentObject {

	private char dbFlag;
	private long stockRoomID;
	/**
	 * True for the new-items entry and false for the used-items one; it defaults to false.
	 */
	private boolean newItems;
	private long labelLayoutID;
	private String dialogCode;
	/**
	 * Defaults to false, so printing is not automatic until the flag is set.
	 */
	private boolean autoPrint;

	public StockLabels() {
		super();
	}

	public StockLabels(final long id) {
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

	public boolean isNewItems() {
		return newItems;
	}

	public void setNewItems(final boolean newItems) {
		this.newItems = newItems;
	}

	public long getLabelLayoutID() {
		return labelLayoutID;
	}

	public void setLabelLayoutID(final long labelLayoutID) {
		this.labelLayoutID = labelLayoutID;
	}

	public String getDialogCode() {
		return dialogCode;
	}

	public void setDialogCode(final String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public boolean isAutoPrint() {
		return autoPrint;
	}

	public void setAutoPrint(final boolean autoPrint) {
		this.autoPrint = autoPrint;
	}
}
