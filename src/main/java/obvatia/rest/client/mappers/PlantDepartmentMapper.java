/*
 * Copies a plant department's code, description and default flag, plus system user id and
 * timestamp, between the object and its resource, the same five fields in each direction.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.plant.PlantDepartment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PlantDepartmentResource;

import org.springframework.stereotype.Service;

/**
 * Maps plant departments.
 */
@Service
public class PlantDepartmentMapper implements GenericMapper<PlantDepartmentResource, PlantDepartment> {

	@Override
	public void updateResourceFromPO(PlantDepartmentResource res, PlantDepartment po) throws ServerArchipelException {
		res.setCode(po.getCode());
		res.setDescription(po.getDescription());
		// The flag is copied for this department alone; nothing here reads or changes the flag of
		// any other department.
		res.setDefaultPlantDepartment(po.isDefaultPlantDepartment());
		res.setSystemUserID(po.getSystemUserID());
		res.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(PlantDepartment po, PlantDepartmentResource res) throws ServerArchipelException {
		po.setCode(res.getCode());
		po.setDescription(res.getDescription());
		// Same field-by-field copy in reverse; the resource's flag and timestamp replace the
		// object's without checks.
		po.setDefaultPlantDepartment(res.isDefaultPlantDepartment());
		po.setSystemUserID(res.getSystemUserID());
		po.setTimestamp(res.getTimestamp());
	}
}
