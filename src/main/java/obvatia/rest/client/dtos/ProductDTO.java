/*
 * Pairs a product resource with its business unit resource; both fields start null, and the
 * setters keep the passed references, so later changes to those objects show through this holder.
 */
package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.BusinessUnitResource;
import obvatia.rest.client.entities.ProductResource;

/**
 * A product found by the new COG item search, with its business unit.
 */
public class ProductDTO {
	private ProductResource product;
	private BusinessUnitResource businessUnit;

	public ProductResource getProduct() {
		return product;
	}

	public void setProduct(ProductResource product) {
		this.product = product;
	}

	public BusinessUnitResource getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnitResource businessUnit) {
		this.businessUnit = businessUnit;
	}
}
