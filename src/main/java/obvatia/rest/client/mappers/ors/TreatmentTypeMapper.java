/*
 * Copies a TreatmentType's code, description, systemUserID and timestamp onto its REST resource
 * and back again, with no nested mappers and no conversion.
 */
package obvatia.rest.client.mappers.ors;

import obvatia.bl.product.TreatmentType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ors.TreatmentTypeResource;
import obvatia.rest.client.mappers.GenericMapper;

import org.springframework.stereotype.Service;

@Service
public class TreatmentTypeMapper implements GenericMapper<TreatmentTypeResource, TreatmentType>{

	public TreatmentTypeMapper() {
		super();
	}
	
	@Override
	public void updateResourceFromPO(TreatmentTypeResource resource, TreatmentType po) throws ServerArchipelException {
		resource.setCode(po.getCode());
		resource.setDescription(po.getDescription());
		resource.setSystemUserID(po.getSystemUserID());
		resource.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(TreatmentType po, TreatmentTypeResource resource) throws ServerArchipelException {
		// Every field is overwritten from the resource, so a null sent by the client replaces the
		// stored value.
		po.setCode(resource.getCode());
		po.setDescription(resource.getDescription());
		po.setSystemUserID(resource.getSystemUserID());
		po.setTimestamp(resource.getTimestamp());
	}

}
