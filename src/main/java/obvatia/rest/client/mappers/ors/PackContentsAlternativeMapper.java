/*
 * Maps a PackContentsAlternative to and from its REST resource. The product and size definition
 * are converted through their own mappers. The sequence number, systemUserID and timestamp are
 * copied unchanged in both directions. Neither method creates the target object; each overwrites
 * fields on the one passed in.
 */
package obvatia.rest.client.mappers.ors;

import obvatia.bl.ors.PackContentsAlternative;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ors.PackContentsAlternativeResource;
import obvatia.rest.client.mappers.GenericMapper;
import obvatia.rest.client.mappers.ProductMapper;
import obvatia.rest.client.mappers.SizeDefinitionMapper;

import org.springframework.stereotype.Service;

@Service
public class PackContentsAlternativeMapper implements GenericMapper<PackContentsAlternativeResource, PackContentsAlternative> {
	
	private ProductMapper productMapper;
	private SizeDefinitionMapper sizeDefinitionMapper;

	@Override
	public void updateResourceFromPO(PackContentsAlternativeResource resource, PackContentsAlternative po)
			throws ServerArchipelException {
		resource.setProduct(productMapper.getResourceFromPO(po.getProduct()));
		resource.setSizeDefinition(sizeDefinitionMapper.getResourceFromPO(po.getSizeDefinition()));
		// The sequence number passes through as-is; no ordering, renumbering or range check
		// happens here.
		resource.setSequenceNumber(po.getSequenceNumber());
		resource.setSystemUserID(po.getSystemUserID());
		resource.setTimestamp(po.getTimestamp());
		
	}

	@Override
	public void updatePOFromResource(PackContentsAlternative po, PackContentsAlternativeResource resource)
			throws ServerArchipelException {
		po.setProduct(productMapper.getPOFromResource(resource.getProduct()));
		po.setSizeDefinition(sizeDefinitionMapper.getPOFromResource(resource.getSizeDefinition()));
		po.setSequenceNumber(resource.getSequenceNumber());
		po.setSystemUserID(resource.getSystemUserID());
		// Whatever systemUserID and timestamp the client sends back replace the entity's values
		// outright.
		po.setTimestamp(resource.getTimestamp());
	}

}
