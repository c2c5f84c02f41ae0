/*
 * Bean carrying a reason code's code and description, with the id, last-change user and timestamp
 * inherited from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.garment.ReasonCode;

/**
 * Resource form of ReasonCode.
 */
public class ReasonCodeResource extends PersistentResource<ReasonCode> {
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
}
