/*
 * Copies only the container-tag flag of a UHF tag filter, plus system user id and timestamp,
 * between the object and its resource.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.uhf.UHFTagFilter;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.UHFTagFilterResource;

import org.springframework.stereotype.Service;

/**
 * Maps UHF tag filters.
 */
@Service
public class UHFTagFilterMapper implements GenericMapper<UHFTagFilterResource, UHFTagFilter> {

	@Override
	public void updateResourceFromPO(UHFTagFilterResource res, UHFTagFilter po) throws ServerArchipelException {
		// The flag is the only filter field that is mapped; any other state of the filter stays
		// out of the resource.
		res.setContainerTag(po.isContainerTag());
		res.setSystemUserID(po.getSystemUserID());
		res.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(UHFTagFilter po, UHFTagFilterResource res) throws ServerArchipelException {
		// The same three fields move back, and the resource's timestamp replaces the object's.
		po.setContainerTag(res.isContainerTag());
		po.setSystemUserID(res.getSystemUserID());
		po.setTimestamp(res.getTimestamp());
	}
}
