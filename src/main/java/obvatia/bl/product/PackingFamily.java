/*
 * Persistent, described family of products that are packed together, with a code, an active flag
 * and the creating user and time. Machines and plant product settings refer to a family.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

import java.sql.Timestamp;

/**
 * A family of products that are packed together.
 */
public class PackingFamily extends PersistentObjectDesc {

	private String code;
	/**
	 * Defaults to false, so a new family is inactive until set.
	 */
	private boolean active;
	/**
	 * Filled by callers, not here. The value is 0 and the timestamp null until set.
	 */
	private long creationSystemUserID;
	private Timestamp creationTimestamp;

	public PackingFamily() {
	}

	public PackingFamily(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getCreationSystemUserID() {
		return creationSystemUserID;
	}

	public void setCreationSystemUserID(long creationSystemUserID) {
		this.creationSystemUserID = creationSystemUserID;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}
}
