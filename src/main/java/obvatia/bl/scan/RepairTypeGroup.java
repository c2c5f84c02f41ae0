/*
 * Persistent record of a repair type group: an active flag, a code, a description, a list of
 * descriptions and an int usage, read and written only through plain accessors.
 */
package obvatia.bl.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import java.util.List;

public class RepairTypeGroup extends PersistentObject {

	private boolean active;
	/**
	 * Starts empty rather than null. Unlike RepairType, this class has no addDescription, so
	 * entries go in through the list from getAllDescriptions or as a whole new list.
	 */
	private List<DescriptionObject> allDescriptions = new ArrayList<>();
	private String code;
	private String description;
	private int usage;

	public RepairTypeGroup() {
		super();
	}

	public RepairTypeGroup(final long id) {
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

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(final int usage) {
		this.usage = usage;
	}
}
