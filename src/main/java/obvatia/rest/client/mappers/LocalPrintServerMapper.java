/*
 * Copies a local print server's code and description, plus system user id and timestamp, between
 * the object and its resource; the mapper holds no fields, so one Spring bean serves every call.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.LocalPrintServerResource;

import org.springframework.stereotype.Service;

/**
 * Maps local print servers by code and description.
 */
@Service
public class LocalPrintServerMapper implements GenericMapper<LocalPrintServerResource, LocalPrintServer> {

	@Override
	public void updateResourceFromPO(LocalPrintServerResource res, LocalPrintServer po) throws ServerArchipelException {
		// Fields of res outside these four are left untouched.
		res.setCode(po.getCode());
		res.setDescription(po.getDescription());
		res.setSystemUserID(po.getSystemUserID());
		res.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(LocalPrintServer po, LocalPrintServerResource res) throws ServerArchipelException {
		// The resource's values replace the object's without any check, the timestamp included.
		po.setCode(res.getCode());
		po.setDescription(res.getDescription());
		po.setSystemUserID(res.getSystemUserID());
		po.setTimestamp(res.getTimestamp());
	}
}
