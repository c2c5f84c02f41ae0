/*
 * Maps a reject reason and its REST resource both ways, copying type, sequence number, code,
 * action, description, user ID and timestamp field by field. On the way out, a null stored
 * description is replaced by the description in the current session's language. On the way in,
 * every value is taken exactly as sent.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.garment.RejectReason;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.RejectReasonResource;

import org.springframework.stereotype.Service;

@Service
public class RejectReasonMapper implements GenericMapper<RejectReasonResource, RejectReason> {

	@Override
	public void updateResourceFromPO(RejectReasonResource rejectReasonResource, RejectReason rejectReason) throws ServerArchipelException {
		rejectReasonResource.setRejectReasonType(rejectReason.getRejectReasonType());
		rejectReasonResource.setSequenceNumber(rejectReason.getSequenceNumber());
		rejectReasonResource.setCode(rejectReason.getCode());
		rejectReasonResource.setAction(rejectReason.getAction());
		// Falls back to the description in the current session's language, which needs an active
		// server session.
		rejectReasonResource.setDescription(rejectReason.getDescription() != null ? rejectReason.getDescription()
				: rejectReason.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage()));
		rejectReasonResource.setSystemUserID(rejectReason.getSystemUserID());
		rejectReasonResource.setTimestamp(rejectReason.getTimestamp());
	}

	@Override
	public void updatePOFromResource(RejectReason rejectReason, RejectReasonResource rejectReasonResource)
			throws ServerArchipelException {
		rejectReason.setRejectReasonType(rejectReasonResource.getRejectReasonType());
		rejectReason.setSequenceNumber(rejectReasonResource.getSequenceNumber());
		// Unlike the reason code mapper, a null code from the client stays null here.
		rejectReason.setCode(rejectReasonResource.getCode());
		rejectReason.setAction(rejectReasonResource.getAction());
		rejectReason.setDescription(rejectReasonResource.getDescription());
		rejectReason.setSystemUserID(rejectReasonResource.getSystemUserID());
		rejectReason.setTimestamp(rejectReasonResource.getTimestamp());
	}
}
