/*
 * Carries a business unit's code and description as a bean with getters and setters; the id,
 * last-change user and timestamp come from PersistentResource, whose getGenericClass yields
 * BusinessUnit.
 */
package obvatia.rest.client.entities;

import obvatia.bl.plant.BusinessUnit;

/**
 * Resource form of BusinessUnit.
 */
public class BusinessUnitResource extends PersistentResource<BusinessUnit> {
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
