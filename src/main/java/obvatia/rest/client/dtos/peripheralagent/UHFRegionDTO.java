/*
 * Holds a UHF region's code and description as two strings that are read and written through
 * accessors.
 */
package obvatia.rest.client.dtos.peripheralagent;

import java.io.Serializable;

/**
 * The frequency region of a UHF reader.
 */
public class UHFRegionDTO {
	/**
	 * Null until set, like the description below.
	 */
	private String code;
	private String description;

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

	private static final long serialVersionUID = 1L;
}
