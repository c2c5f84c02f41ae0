/*
 * Bean carrying a repair type's code, three description strings, color, group ID, sequence number
 * and two integer defaults, with the id, user and timestamp from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.scan.RepairType;

/**
 * Resource form of RepairType.
 */
public class RepairTypeResource extends PersistentResource<RepairType> {
	private String code;
	/**
	 * Three description fields are kept side by side; nothing here derives one from another.
	 */
	private String primaryDescription;
	private String secondaryDescription;
	private String description;
	private String color;
	/**
	 * Starts at -1, the same initial value PersistentResource gives its own id, so a resource that
	 * never received a group ID reads -1 rather than 0.
	 */
	private long repairTypeGroupID = -1;
	private int sequenceNumber;
	/**
	 * Both integers are 0 until set; no unit or range is enforced here.
	 */
	private int defaultTime;
	private int defaultFor;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPrimaryDescription() {
		return primaryDescription;
	}

	public void setPrimaryDescription(String primaryDescription) {
		this.primaryDescription = primaryDescription;
	}

	public String getSecondaryDescription() {
		return secondaryDescription;
	}

	public void setSecondaryDescription(String secondaryDescription) {
		this.secondaryDescription = secondaryDescription;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public long getRepairTypeGroupID() {
		return repairTypeGroupID;
	}

	public void setRepairTypeGroupID(long repairTypeGroupID) {
		this.repairTypeGroupID = repairTypeGroupID;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getDefaultTime() {
		return defaultTime;
	}

	public void setDefaultTime(int defaultTime) {
		this.defaultTime = defaultTime;
	}

	public int getDefaultFor() {
		return defaultFor;
	}

	public void setDefaultFor(int defaultFor) {
		this.defaultFor = defaultFor;
	}
}
