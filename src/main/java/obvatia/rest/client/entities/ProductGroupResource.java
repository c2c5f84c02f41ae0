/*
 * Bean carrying a product group's code and description, with the id, last-change user and
 * timestamp inherited from PersistentResource; getGenericClass yields ProductGroup.
 */
package obvatia.rest.client.entities;

import obvatia.bl.product.ProductGroup;

/**
 * Resource form of ProductGroup.
 */
public class ProductGroupResource extends PersistentResource<ProductGroup> {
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
