/*
 * Persistent link between a stock room, held only by its id, and one OOSAction, placed in order by
 * sequenceNumber.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** The out-of-stock action of a stock room, in its sequence. */
public class StockroomOOSActions extends PersistentObject {

	/**
	 * Holds the zero char until set; WearerEmployment and WearerInventory set their own dbFlag to
	 * 'I' in fillDefaultValues, but this class has no such method.
	 */
	private char dbFlag;
	private long stockRoomID;
	private OOSAction oosAction;
	private int sequenceNumber;

	public StockroomOOSActions() {
		super();
	}

	public StockroomOOSActions(final long id) {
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

	public OOSAction getOosAction() {
		return oosAction;
	}

	public void setOosAction(final OOSAction oosAction) {
		this.oosAction = oosAction;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(final int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
