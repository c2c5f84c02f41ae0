/*
 * Copies a weighing category's code, description, theoretical weight and active flag, plus system
 * user id and timestamp, between object and resource; only the description gets a fallback.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.WeighingCategoryResource;

import org.springframework.stereotype.Service;

/**
 * Maps weighing categories.
 */
@Service
public class WeighingCategoryMapper implements GenericMapper<WeighingCategoryResource, WeighingCategory> {

	@Override
	public void updateResourceFromPO(WeighingCategoryResource res, WeighingCategory po) throws ServerArchipelException {
		res.setCode(po.getCode());
		// With no description set, the text for the current session's language is used; the
		// session is looked up only in that case, so a null description needs a current session.
		res.setDescription(po.getDescription() != null ? po.getDescription() : po.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage()));
		res.setTheoreticalWeight(po.getTheoreticalWeight());
		res.setActive(po.isActive());
		res.setSystemUserID(po.getSystemUserID());
		res.setTimestamp(po.getTimestamp());
	}

	@Override
	public void updatePOFromResource(WeighingCategory po, WeighingCategoryResource res) throws ServerArchipelException {
		po.setCode(res.getCode());
		// Stores the resource's text as is, so a resource filled through the fallback writes the
		// language text into the description.
		po.setDescription(res.getDescription());
		po.setTheoreticalWeight(res.getTheoreticalWeight());
		po.setActive(res.isActive());
		po.setSystemUserID(res.getSystemUserID());
		po.setTimestamp(res.getTimestamp());
	}
}
