/*
 * Copies a container type's code, default tare weight, max theoretical weight and active flag,
 * plus system user id and timestamp, between the object and its resource; both methods list the
 * same six fields.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.delivery.ContainerType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ContainerTypeResource;

import org.springframework.stereotype.Service;

/**
 * Maps container types.
 */
@Service
public class ContainerTypeMapper implements GenericMapper<ContainerTypeResource, ContainerType> {

	@Override
	public void updateResourceFromPO(ContainerTypeResource res, ContainerType po) throws ServerArchipelException {
		res.setCode(po.getCode());
		// The weights are passed through unchanged; no unit conversion, rounding or range check
		// happens in this mapper.
		res.setDefaultTareWeight(po.getDefaultTareWeight());
		res.setMaxTheoreticalWeight(po.getMaxTheoreticalWeight());
		res.setActive(po.isActive());
		res.setSystemUserID(po.getSystemUserID());
		res.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(ContainerType po, ContainerTypeResource res) throws ServerArchipelException {
		// Mirror of updateResourceFromPO; a field added to one method must be added to the other,
		// or it is lost on a round trip from object to resource and back.
		po.setCode(res.getCode());
		po.setDefaultTareWeight(res.getDefaultTareWeight());
		po.setMaxTheoreticalWeight(res.getMaxTheoreticalWeight());
		po.setActive(res.isActive());
		po.setSystemUserID(res.getSystemUserID());
		po.setTimestamp(res.getTimestamp());
	}
}
