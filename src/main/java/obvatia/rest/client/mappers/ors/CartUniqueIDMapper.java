/*
 * Maps a CartUniqueID to and from its REST resource. The plant and the cart are delegated to
 * PlantMapper and CartMapper, and primaryID, systemUserID and timestamp are copied directly in
 * both directions. Because the cart goes through CartMapper, one call also converts that cart's
 * plant, status, workstation and last-used time.
 */
package obvatia.rest.client.mappers.ors;

import obvatia.bl.ors.CartUniqueID;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ors.CartUniqueIDResource;
import obvatia.rest.client.mappers.GenericMapper;
import obvatia.rest.client.mappers.PlantMapper;

import org.springframework.stereotype.Service;

@Service
public class CartUniqueIDMapper implements GenericMapper<CartUniqueIDResource, CartUniqueID> {
	
	private PlantMapper plantMapper;
	private CartMapper cartMapper;

	@Override
	public void updateResourceFromPO(CartUniqueIDResource resource, CartUniqueID po) throws ServerArchipelException {
		resource.setPlant(plantMapper.getResourceFromPO(po.getPlant()));
		// Delegating to CartMapper nests a full cart resource, including its own plant, inside
		// this resource alongside the top-level plant.
		resource.setCart(cartMapper.getResourceFromPO(po.getCart()));
		resource.setPrimaryID(po.getPrimaryID());
		resource.setSystemUserID(po.getSystemUserID());
		resource.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(CartUniqueID po, CartUniqueIDResource resource) throws ServerArchipelException {
		po.setPlant(plantMapper.getPOFromResource(resource.getPlant()));
		po.setCart(cartMapper.getPOFromResource(resource.getCart()));
		po.setPrimaryID(resource.getPrimaryID());
		po.setSystemUserID(resource.getSystemUserID());
		po.setTimestamp(resource.getTimestamp());
	}

}
