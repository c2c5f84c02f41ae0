/*
 * Persistent child record linking a machine to a packing family. It holds a primary marker and the
 * creating user and time. As an IPOChild it carries a dbFlag that the surrounding persistence code
 * reads.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * A packing family that a machine packs.
 */
public class MachinePackingFamily extends PersistentObject implements IPOChild {

	/**
	 * Starts at 'X' for every new instance until set.
	 */
	private char dbFlag = 'X';
	private Machine machine;
	private PackingFamily packingFamily;
	/**
	 * Nothing in this class stops several links of one machine from all being primary.
	 */
	private boolean primary;
	/**
	 * Plain values copied in by callers. This class does not fill them, so they are 0 and null
	 * until set.
	 */
	private long creationSystemUserID;
	private Timestamp creationTimestamp;

	public MachinePackingFamily() {
	}

	public MachinePackingFamily(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Machine getMachine() {
		return machine;
	}

	public void setMachine(Machine machine) {
		this.machine = machine;
	}

	public PackingFamily getPackingFamily() {
		return packingFamily;
	}

	public void setPackingFamily(PackingFamily packingFamily) {
		this.packingFamily = packingFamily;
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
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
