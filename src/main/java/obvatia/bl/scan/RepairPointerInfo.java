/*
 * Persistent record of a repair pointer. It holds a repair type, a front flag, an icon ID, a
 * sequence number, and x and y positions stored both as coordinates and as percentages.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class RepairPointerInfo extends PersistentObject {

	private boolean front;
	private int repairIconID;
	private RepairType repairType;
	private int sequence;
	/**
	 * Coordinates and percentages are stored independently, and nothing here derives one from the
	 * other.
	 */
	private int xCoordinate;
	private int xPercentage;
	private int yCoordinate;
	private int yPercentage;

	public RepairPointerInfo() {
		super();
	}

	public RepairPointerInfo(final long id) {
		super(id);
	}

	public boolean isFront() {
		return front;
	}

	public void setFront(final boolean front) {
		this.front = front;
	}

	public int getRepairIconID() {
		return repairIconID;
	}

	public void setRepairIconID(final int repairIconID) {
		this.repairIconID = repairIconID;
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(final RepairType repairType) {
		this.repairType = repairType;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(final int sequence) {
		this.sequence = sequence;
	}

	/**
	 * Because of the capital X, JavaBeans introspection names this property XCoordinate, not
	 * xCoordinate, since a name starting with two capitals is left as is.
	 */
	public int getXCoordinate() {
		return xCoordinate;
	}

	public void setXCoordinate(final int xCoordinate) {
		this.xCoordinate = xCoordinate;
	}

	public int getXPercentage() {
		return xPercentage;
	}

	public void setXPercentage(final int xPercentage) {
		this.xPercentage = xPercentage;
	}

	public int getYCoordinate() {
		return yCoordinate;
	}

	public void setYCoordinate(final int yCoordinate) {
		this.yCoordinate = yCoordinate;
	}

	public int getYPercentage() {
		return yPercentage;
	}

	public void setYPercentage(final int yPercentage) {
		this.yPercentage = yPercentage;
	}
}
