/*
 * Persistent pair of long counters, count and dayTotal, both 0 until set. The id constructor lets
 * the caller use the workstation's id as this object's key.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** The scan counter of a workstation (its ID is the workstation's) and the day's total of a scan type. */
public class CountInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long count;
	private long dayTotal;

	public CountInfo() {
	}

	public CountInfo(long id) {
		super(id);
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getDayTotal() {
		return dayTotal;
	}

	public void setDayTotal(long dayTotal) {
		this.dayTotal = dayTotal;
	}
}
