/*
 * Groups size definitions under a size type that has a code and a description, and holds its
 * children as SizeTypeSizeDefinition rows.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;

/** A type of sizes (e.g. shirt sizes), with the size definitions that belong to it. */
public class SizeType extends PersistentObject {

	private String code;
	private String description;
	/**
	 * Starts as an empty list, so getSizeDefinitions returns null only after
	 * setSizeDefinitions(null).
	 */
	private List<SizeTypeSizeDefinition> sizeDefinitions = new ArrayList<>();

	public SizeType() {
	}

	public SizeType(long id) {
		super(id);
	}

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

	/**
	 * The size definitions of the type; with withoutDeleted those flagged for deletion ('D') are
	 * left out.
	 */
	public List<SizeTypeSizeDefinition> getSizeDefinitions(boolean withoutDeleted) {
		// Unfiltered calls return the stored list itself, so changes made through it alter this
		// size type's own children.
		if (!withoutDeleted) {
			return sizeDefinitions;
		}
		// The filtered result is a new list, so changing it leaves the stored list untouched. For
		// example, entries flagged X, D, X give a list of two.
		List<SizeTypeSizeDefinition> result = new ArrayList<>();
		for (SizeTypeSizeDefinition sd : sizeDefinitions) {
			if (sd.getDbFlag() != 'D') {
				result.add(sd);
			}
		}
		return result;
	}

	public void setSizeDefinitions(List<SizeTypeSizeDefinition> sizeDefinitions) {
		this.sizeDefinitions = sizeDefinitions;
	}
}
