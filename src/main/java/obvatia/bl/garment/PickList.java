/*
 * A persisted pick list header: its number, its stock room and business unit by ID, a status, the
 * pick date, and the workstation processing it together with the start time.
 */
package obvatia.bl.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;

/** A pick list: the lines to pick from a stock room, and the workstation that is picking it. */
public class PickList extends PersistentObject {

	/**
	 * PickListGenerator sets this to one more than the highest stored number.
	 */
	private long picklistNumber;
	private long stockRoomID;
	/**
	 * PickListGenerator stores -1 here when the work order has no business unit.
	 */
	private long businessUnitID;
	/**
	 * PickListGenerator.processCompletePicking writes 2 to the database once every line location
	 * is fully picked.
	 */
	private int status;
	private Date pickDate;
	/**
	 * Cleared to null in the database together with that change of status to 2.
	 */
	private Workstation inprocessatWorkstation;
	private Date inprocessStarted;

	public PickList() {
		super();
	}

	public PickList(final long id) {
		super(id);
	}

	public long getPicklistNumber() {
		return picklistNumber;
	}

	public void setPicklistNumber(final long picklistNumber) {
		this.picklistNumber = picklistNumber;
	}

	public long getStockRoomID() {
		return stockRoomID;
	}

	public void setStockRoomID(final long stockRoomID) {
		this.stockRoomID = stockRoomID;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(final long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public Date getPickDate() {
		return pickDate;
	}

	public void setPickDate(final Date pickDate) {
		this.pickDate = pickDate;
	}

	public Workstation getinprocessatWorkstation() {
		return inprocessatWorkstation;
	}

	public void setinprocessatWorkstation(final Workstation inprocessatWorkstation) {
		this.inprocessatWorkstation = inprocessatWorkstation;
	}

	public Date getInprocessStarted() {
		return inprocessStarted;
	}

	public void setInprocessStarted(final Date inprocessStarted) {
		this.inprocessStarted = inprocessStarted;
	}
}
