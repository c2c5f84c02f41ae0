/*
 * Copies a plant's code and name, not a description, plus system user id and timestamp, between
 * the object and its resource in both directions.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PlantResource;

import org.springframework.stereotype.Service;

/**
 * Maps plants by code and name.
 */
@Service
public class PlantMapper implements GenericMapper<PlantResource, Plant> {

	@Override
	public void updateResourceFromPO(PlantResource res, Plant po) throws ServerArchipelException {
		res.setCode(po.getCode());
		res.setName(po.getName());
		res.setSystemUserID(po.getSystemUserID());
		res.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(Plant po, PlantResource res) throws ServerArchipelException {
		// Mirror of updateResourceFromPO; both must list the same fields for a round trip to keep
		// them.
		po.setCode(res.getCode());
		po.setName(res.getName());
		po.setSystemUserID(res.getSystemUserID());
		po.setTimestamp(res.getTimestamp());
	}
}
