/*
 * Maps a ProductORPack to and from its REST resource. The product part goes through ProductMapper
 * and the sterile flag is copied directly, together with systemUserID and timestamp.
 */
package obvatia.rest.client.mappers.ors;

import obvatia.bl.ors.ProductORPack;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ors.ProductORPackResource;
import obvatia.rest.client.mappers.GenericMapper;
import obvatia.rest.client.mappers.ProductMapper;

import org.springframework.stereotype.Service;

@Service
public class ProductORPackMapper implements GenericMapper<ProductORPackResource, ProductORPack> {

	private ProductMapper productMapper;
	
	public ProductORPackMapper() {
		super();
	}
	
	@Override
	public void updateResourceFromPO(ProductORPackResource resource, ProductORPack po) throws ServerArchipelException {
		// The ProductORPack object itself is handed to ProductMapper, so the nested product
		// resource is built from this same object's product fields. The inbound direction instead
		// takes the product from the resource's nested product.
		resource.setProduct(productMapper.getResourceFromPO(po));
		resource.setSterile(po.getSterile());
		resource.setSystemUserID(po.getSystemUserID());
		resource.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(ProductORPack po, ProductORPackResource resource) throws ServerArchipelException {
		po.setProduct(productMapper.getPOFromResource(resource.getProduct()));
		po.setSterile(resource.getSterile());
		po.setSystemUserID(resource.getSystemUserID());
		po.setTimestamp(resource.getTimestamp());
	}

}
