/*
 * Bean carrying a washing process's code, sort code, color and description as strings, with the
 * id, user and timestamp inherited from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.product.WashingProcess;

/**
 * Resource form of WashingProcess.
 */
public class WashingProcessResource extends PersistentResource<WashingProcess> {
	private String code;
	/**
	 * A separate string from code; nothing here sorts by it or derives it.
	 */
	private String sortCode;
	private String color;
	private String description;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSortCode() {
		return sortCode;
	}

	public void setSortCode(String sortCode) {
		this.sortCode = sortCode;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
