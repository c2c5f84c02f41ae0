/*
 * Bean carrying a size definition's code and description, with the id, last-change user and
 * timestamp inherited from PersistentResource; getGenericClass yields SizeDefinition.
 */
package obvatia.rest.client.entities;

import obvatia.bl.product.SizeDefinition;

/**
 * Resource form of SizeDefinition.
 */
public class SizeDefinitionResource extends PersistentResource<SizeDefinition> {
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
