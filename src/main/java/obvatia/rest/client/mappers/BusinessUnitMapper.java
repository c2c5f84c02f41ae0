/*
 * Copies code, description, system user id and timestamp between a business unit and its resource,
 * the same four fields in each direction; the mapper holds no fields, so one bean serves every
 * call.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.BusinessUnitResource;

import org.springframework.stereotype.Service;

/**
 * Maps business units by code and description.
 */
@Service
public class BusinessUnitMapper implements GenericMapper<BusinessUnitResource, BusinessUnit> {

	/**
	 * Overwrites only these four fields of res; any other field of the resource keeps its earlier
	 * value.
	 */
	@Override
	public void updateResourceFromPO(BusinessUnitResource res, BusinessUnit po) throws ServerArchipelException {
		res.setCode(po.getCode());
		res.setDescription(po.getDescription());
		res.setSystemUserID(po.getSystemUserID());
		res.setTimestamp(po.getTimestamp());
	}

	/**
	 * Writes the resource's values over the object, the timestamp included, so the object ends
	 * with whatever timestamp the resource carries.
	 */
	@Override
	public void updatePOFromResource(BusinessUnit po, BusinessUnitResource res) throws ServerArchipelException {
		po.setCode(res.getCode());
		po.setDescription(res.getDescription());
		po.setSystemUserID(res.getSystemUserID());
		po.setTimestamp(res.getTimestamp());
	}
}
