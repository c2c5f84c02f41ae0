/*
 * Fills in the delivery note parts of the SendReportsByEmail flow. Both ways of selecting notes go
 * through PDPackingNote.getDeliveryNotesToBeSendByEmail.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.dal.DbUtils;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Sends the delivery notes (packing notes) by e-mail to the contact persons of their departments:
 * the processed notes of the plant that are ready to be sent (EMAILSTATUS 1), or the notes a user
 * chose, as the message agent selects them; a sent note gets EMAILSTATUS 2, as the message agent
 * sets it.
 */
@Service
public class SendDeliveryNotesByEmail extends SendReportsByEmail {

	@Override
	protected ReportType getReportType() {
		return ReportType.DELIVERYNOTE;
	}

	@Override
	protected List<POEmailEntity> getDataToProcess(long plantId) throws Exception {
		// The plant id with a null id list selects the plant's notes.
		return Main.getBean(PDPackingNote.class).getDeliveryNotesToBeSendByEmail(plantId, null);
	}

	/** The chosen notes (their IDs, as Long values), whatever their e-mail status. */
	@Override
	protected List<POEmailEntity> getDataToProcessFromClient(List entityIds) throws Exception {
		List<Long> ids = new ArrayList<>();
		for (Object id : entityIds) {
			// Integer and Long ids both pass through longValue. Any id that is not a Number throws
			// ClassCastException.
			ids.add(((Number) id).longValue());
		}
		// Passes -1 as the plant id together with the id list, the other form of the same query.
		return Main.getBean(PDPackingNote.class).getDeliveryNotesToBeSendByEmail(-1, ids);
	}

	@Override
	protected void updateEmailStatusToSent(long entityId) throws ServerArchipelException {
		// Marks this one packing note as sent with status 2.
		DbUtils.update("update PACKINGNOTE set EMAILSTATUS = 2 where PACKINGNOTE_ID = ?", entityId);
	}
}
