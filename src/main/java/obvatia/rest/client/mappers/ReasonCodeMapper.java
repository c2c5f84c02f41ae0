/*
 * Maps a reason code and its REST resource both ways, carrying code, description, user ID and
 * timestamp. An outgoing null description falls back to the current session language. An incoming
 * null code is stored as an empty string.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ReasonCodeResource;

import org.springframework.stereotype.Service;

@Service
public class ReasonCodeMapper implements GenericMapper<ReasonCodeResource, ReasonCode> {

	@Override
	public void updateResourceFromPO(ReasonCodeResource reasonCodeResource, ReasonCode reasonCode) throws ServerArchipelException {
		reasonCodeResource.setCode(reasonCode.getCode());
		reasonCodeResource.setDescription(getDescription(reasonCode));
		reasonCodeResource.setSystemUserID(reasonCode.getSystemUserID());
		reasonCodeResource.setTimestamp(reasonCode.getTimestamp());
	}

	/**
	 * Uses the stored description when set, otherwise the one in the current session's language.
	 */
	private static String getDescription(ReasonCode reasonCode) {
		return reasonCode.getDescription() != null ? reasonCode.getDescription()
				: reasonCode.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
	}

	@Override
	public void updatePOFromResource(ReasonCode reasonCode, ReasonCodeResource reasonCodeResource)
			throws ServerArchipelException {
		// A null code becomes "", while "A1" stays "A1". The reason code therefore never receives
		// a null code from this mapper.
		reasonCode.setCode(reasonCodeResource.getCode() != null ? reasonCodeResource.getCode() : "");
		reasonCode.setDescription(reasonCodeResource.getDescription());
		reasonCode.setSystemUserID(reasonCodeResource.getSystemUserID());
		reasonCode.setTimestamp(reasonCodeResource.getTimestamp());
	}
}
