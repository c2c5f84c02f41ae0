/*
 * Defines a kind of container repair: a code and description, further descriptions in a
 * DescriptionObject list, an active switch, a RepairTypeGroup, a default time with its time
 * increment, an int selectableFor, and whether the type is added automatically on a repair scan.
 * ContainerRepairHistory records refer to one of these.
 */
package obvatia.bl.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ContainerRepairType extends PersistentObject {

	private boolean active;
	/**
	 * Starts as an empty ArrayList, unlike the other lists in this package, so addDescription
	 * works on a new object. setAllDescriptions replaces the list itself, and passing null makes a
	 * later addDescription throw NullPointerException.
	 */
	private List<DescriptionObject> allDescriptions = new ArrayList<>();
	private boolean autoAddOnRepairScan;
	private String code;
	private long creationSystemUserID;
	private Timestamp creationTimestamp;
	/**
	 * Int fields defaulting to 0; no relation between defaultTime and timeIncrement is checked
	 * here.
	 */
	private int defaultTime;
	private String description;
	private RepairTypeGroup repairTypeGroup;
	/**
	 * An int selector with no named values in this class.
	 */
	private int selectableFor;
	private int timeIncrement;

	public ContainerRepairType() {
		super();
	}

	public ContainerRepairType(final long id) {
		super(id);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(final List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	public boolean isAutoAddOnRepairScan() {
		return autoAddOnRepairScan;
	}

	public void setAutoAddOnRepairScan(final boolean autoAddOnRepairScan) {
		this.autoAddOnRepairScan = autoAddOnRepairScan;
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public long getCreationSystemUserID() {
		return creationSystemUserID;
	}

	public void setCreationSystemUserID(final long creationSystemUserID) {
		this.creationSystemUserID = creationSystemUserID;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(final Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public int getDefaultTime() {
		return defaultTime;
	}

	public void setDefaultTime(final int defaultTime) {
		this.defaultTime = defaultTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public RepairTypeGroup getRepairTypeGroup() {
		return repairTypeGroup;
	}

	public void setRepairTypeGroup(final RepairTypeGroup repairTypeGroup) {
		this.repairTypeGroup = repairTypeGroup;
	}

	public int getSelectableFor() {
		return selectableFor;
	}

	public void setSelectableFor(final int selectableFor) {
		this.selectableFor = selectableFor;
	}

	public int getTimeIncrement() {
		return timeIncrement;
	}

	public void setTimeIncrement(final int timeIncrement) {
		this.timeIncrement = timeIncrement;
	}



	public void addDescription(final DescriptionObject description) {
		// Appends to whatever list is current, including one handed in through setAllDescriptions,
		// so the caller's list is changed too; duplicates are not filtered out.
		allDescriptions.add(description);
	}
}
