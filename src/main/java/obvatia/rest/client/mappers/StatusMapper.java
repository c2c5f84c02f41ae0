/*
 * Copies a status's code and description, plus system user id and timestamp, between the object
 * and its resource, with the same four fields in both directions.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.delivery.Status;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.StatusResource;

import org.springframework.stereotype.Service;

/**
 * Maps statuses by code and description.
 */
@Service
public class StatusMapper implements GenericMapper<StatusResource, Status> {

	@Override
	public void updateResourceFromPO(StatusResource res, Status po) throws ServerArchipelException {
		// Only these four fields of res are overwritten.
		res.setCode(po.getCode());
		res.setDescription(po.getDescription());
		res.setSystemUserID(po.getSystemUserID());
		res.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(Status po, StatusResource res) throws ServerArchipelException {
		// The resource's values replace the object's as given, the timestamp included.
		po.setCode(res.getCode());
		po.setDescription(res.getDescription());
		po.setSystemUserID(res.getSystemUserID());
		po.setTimestamp(res.getTimestamp());
	}
}
