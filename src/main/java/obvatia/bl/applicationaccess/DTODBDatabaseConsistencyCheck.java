/*
 * Persistent record of one database consistency check: its description, the status string of its
 * last run, the run time and a fixable flag. Plain getters and setters, with no checks.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * A database consistency check: its description, the status of its last run ("ok", "failed") and when, and whether ABS can fix what it finds.
 */
public class DTODBDatabaseConsistencyCheck extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String description;
	/**
	 * A free string, so any status text is kept as given; it is null until set.
	 */
	private String status;
	/**
	 * Held by reference, as given; it is null until set.
	 */
	private Timestamp lastRun;
	/**
	 * False until set; the field name aBSFixable yields the accessors isABSFixable and
	 * setABSFixable.
	 */
	private boolean aBSFixable;

	public DTODBDatabaseConsistencyCheck() {
	}

	public DTODBDatabaseConsistencyCheck(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Timestamp getLastRun() {
		return lastRun;
	}

	public void setLastRun(Timestamp lastRun) {
		this.lastRun = lastRun;
	}

	public boolean isABSFixable() {
		return aBSFixable;
	}

	public void setABSFixable(boolean aBSFixable) {
		this.aBSFixable = aBSFixable;
	}
}
