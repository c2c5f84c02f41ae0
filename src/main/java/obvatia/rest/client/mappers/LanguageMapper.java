/*
 * Copies a language's code and description, plus system user id and timestamp, between the object
 * and its resource, the same four fields in both directions.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.Language;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.LanguageResource;

import org.springframework.stereotype.Service;

/**
 * Maps languages by code and description.
 */
@Service
public class LanguageMapper implements GenericMapper<LanguageResource, Language> {

	@Override
	public void updateResourceFromPO(LanguageResource res, Language po) throws ServerArchipelException {
		// Only these four fields of res are overwritten; its other fields keep their values.
		res.setCode(po.getCode());
		res.setDescription(po.getDescription());
		res.setSystemUserID(po.getSystemUserID());
		res.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(Language po, LanguageResource res) throws ServerArchipelException {
		// Stores the resource's values without checks, so an empty or null code reaches the object
		// as is.
		po.setCode(res.getCode());
		po.setDescription(res.getDescription());
		po.setSystemUserID(res.getSystemUserID());
		po.setTimestamp(res.getTimestamp());
	}
}
