/*
 * Persistent link between a unique item and a wearer employment, each kept as a raw long ID rather
 * than an object, with a start and an end date.
 */
package obvatia.bl.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;

/** A pool garment assigned to a wearer for a time. */
public class WearerTempAssignment extends PersistentObject {

	private long uniqueItemID;
	private long wearerEmploymentID;
	/**
	 * The dates are held by reference, so changing a passed Date later also changes this
	 * assignment. Nothing here checks that start comes before end, or that either date is set.
	 */
	private Date startDate;
	private Date endDate;

	public WearerTempAssignment() {
		super();
	}

	public WearerTempAssignment(final long id) {
		super(id);
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(final long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public long getWearerEmploymentID() {
		return wearerEmploymentID;
	}

	public void setWearerEmploymentID(final long wearerEmploymentID) {
		this.wearerEmploymentID = wearerEmploymentID;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(final Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(final Date endDate) {
		this.endDate = endDate;
	}
}
