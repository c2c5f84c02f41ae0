/*
 * Holds one label layout as a persistent object: a code, a description and an int label type, with
 * plain getters and setters.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class LabelLayout extends PersistentObject {

	private String code;
	private String description;
	/**
	 * A raw int type code with no check here; it stays 0 until it is set.
	 */
	private int labelType;

	public LabelLayout() {
		super();
	}

	public LabelLayout(final long id) {
		super(id);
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

	public int getLabelType() {
		return labelType;
	}

	public void setLabelType(final int labelType) {
		this.labelType = labelType;
	}
}
