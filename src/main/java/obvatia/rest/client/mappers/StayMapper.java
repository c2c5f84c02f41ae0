/*
 * Copies a stay's number, type and description, plus system user id and timestamp, between the
 * object and its resource, the same five fields in each direction.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.garment.Stay;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.StayResource;

import org.springframework.stereotype.Service;

/**
 * Maps stays by number, type and description.
 */
@Service
public class StayMapper implements GenericMapper<StayResource, Stay> {

	@Override
	public void updateResourceFromPO(StayResource res, Stay po) throws ServerArchipelException {
		// Number and type pass through unchanged; no lookup or check of the type happens here.
		res.setStayNr(po.getStayNr());
		res.setStayType(po.getStayType());
		res.setDescription(po.getDescription());
		res.setSystemUserID(po.getSystemUserID());
		res.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(Stay po, StayResource res) throws ServerArchipelException {
		// The resource's values replace the object's without checks, the timestamp included.
		po.setStayNr(res.getStayNr());
		po.setStayType(res.getStayType());
		po.setDescription(res.getDescription());
		po.setSystemUserID(res.getSystemUserID());
		po.setTimestamp(res.getTimestamp());
	}
}
