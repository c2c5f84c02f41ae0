/*
 * Bean carrying a finishing method's code, description and color as plain strings, plus the id,
 * user and timestamp inherited from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.product.FinishingMethod;

/**
 * Resource form of FinishingMethod.
 */
public class FinishingMethodResource extends PersistentResource<FinishingMethod> {
	private String code;
	private String description;
	/**
	 * Kept as a string; no format is checked here.
	 */
	private String color;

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

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
