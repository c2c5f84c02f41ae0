/*
 * Copies a product group's code and description, plus system user id and timestamp, between the
 * object and its resource, the same four fields in each direction.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.product.ProductGroup;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ProductGroupResource;

import org.springframework.stereotype.Service;

/**
 * Maps product groups by code and description.
 */
@Service
public class ProductGroupMapper implements GenericMapper<ProductGroupResource, ProductGroup> {

	@Override
	public void updateResourceFromPO(ProductGroupResource res, ProductGroup po) throws ServerArchipelException {
		// Only these four fields of res are overwritten; the rest keep their values.
		res.setCode(po.getCode());
		res.setDescription(po.getDescription());
		res.setSystemUserID(po.getSystemUserID());
		res.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(ProductGroup po, ProductGroupResource res) throws ServerArchipelException {
		// The resource's values, the timestamp included, replace the object's with no check.
		po.setCode(res.getCode());
		po.setDescription(res.getDescription());
		po.setSystemUserID(res.getSystemUserID());
		po.setTimestamp(res.getTimestamp());
	}
}
