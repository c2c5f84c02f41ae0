/*
 * Describes a kind of container repair as plain data: a code and description, the group it belongs
 * to, and two integer time values, each stored as given by its setter and returned unchanged by
 * its getter.
 */
package obvatia.rest.client.entities.scan;

import obvatia.bl.scan.ContainerRepairType;
import obvatia.rest.client.entities.PersistentResource;

public class ContainerRepairTypeResource extends PersistentResource<ContainerRepairType> {

	private String code;
	private String description;
	private RepairTypeGroupResource repairTypeGroup;
	/**
	 * These two time values are plain ints that start at 0 and are never checked or combined in
	 * this class.
	 */
	private int defaultTime;
	private int timeIncrement;
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public RepairTypeGroupResource getRepairTypeGroup() {
		return repairTypeGroup;
	}
	public void setRepairTypeGroup(RepairTypeGroupResource repairTypeGroup) {
		this.repairTypeGroup = repairTypeGroup;
	}
	public int getDefaultTime() {
		return defaultTime;
	}
	public void setDefaultTime(int defaultTime) {
		this.defaultTime = defaultTime;
	}
	public int getTimeIncrement() {
		return timeIncrement;
	}
	public void setTimeIncrement(int timeIncrement) {
		this.timeIncrement = timeIncrement;
	}
	
}
