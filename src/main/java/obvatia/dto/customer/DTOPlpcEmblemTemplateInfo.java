/*
 * Holds an emblem template ID with its code and description, each read and set through a plain
 * accessor.
 */
package obvatia.dto.customer;

import java.io.Serializable;

public class DTOPlpcEmblemTemplateInfo implements Serializable {
	/**
	 * No constructor is declared, so Java supplies a no-argument one that leaves the ID at 0 and
	 * both strings null.
	 */
	private long emblemTemplateID;
	private String code;
	private String description;


	private static final long serialVersionUID = 1L;

	public long getEmblemTemplateID() {
		return emblemTemplateID;
	}

	public void setEmblemTemplateID(long emblemTemplateID) {
		this.emblemTemplateID = emblemTemplateID;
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
}
