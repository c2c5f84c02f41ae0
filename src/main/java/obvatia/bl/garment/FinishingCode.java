/*
 * Holds one finishing code as a plain persistent object: code, description, sort code, active and
 * mat flags, and a list of descriptions, each with a getter and setter.
 */
package obvatia.bl.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import java.util.List;

public class FinishingCode extends PersistentObject {

	private boolean active;
	/**
	 * Empty on construction and null only if a caller sets null; the setter stores the given list
	 * as it is.
	 */
	private List<DescriptionObject> allDescriptions = new ArrayList<>();
	private String code;
	private String description;
	private boolean matFinishingCode;
	private String sortCode;

	public FinishingCode() {
		super();
	}

	public FinishingCode(final long id) {
		super(id);
	}

	/**
	 * Sets only the ID and code; the other fields keep their defaults of false, null and an empty
	 * list.
	 */
	public FinishingCode(final long id, final String code) {
		super(id);
		this.code = code;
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

	public boolean isMatFinishingCode() {
		return matFinishingCode;
	}

	public void setMatFinishingCode(final boolean matFinishingCode) {
		this.matFinishingCode = matFinishingCode;
	}

	public String getSortCode() {
		return sortCode;
	}

	public void setSortCode(final String sortCode) {
		this.sortCode = sortCode;
	}
}
