/*
 * Fills in the consignment note parts of the SendReportsByEmail flow: the report type, which notes
 * to send, and how a note is marked as sent.
 */
package obvatia.bl.applicationaccess;

import obvatia.dal.DbUtils;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Sends the consignment notes by e-mail to the customers' consignment note contacts: the notes of the
 * plant that are ready to be sent (EMAILSTATUS 1), or the notes a user chose; a sent note gets
 * EMAILSTATUS 2, as the message agent sets it.
 */
@Service
public class SendConsignmentNotesByEmail extends SendReportsByEmail {

	@Override
	protected ReportType getReportType() {
		return ReportType.CONSIGNMENTNOTE;
	}

	@Override
	protected List<POEmailEntity> getDataToProcess(long plantId) throws Exception {
		return getBean(PDConsignmentNote.class).getConsignmentNotesToBeSendByEmail(plantId);
	}

	/** The chosen notes (their IDs, as Long values), whatever their e-mail status. */
	@Override
	protected List<POEmailEntity> getDataToProcessFromClient(List entityIds) throws Exception {
		List<POEmailEntity> entities = new ArrayList<>();
		for (Object id : entityIds) {
			// Each id must be a Number, or the cast throws ClassCastException. The left join gives
			// one row per contact with CONSIGNMENTNOTELEVEL above 0, so a note with two such
			// contacts yields two entities. A note with none still yields one row, with null
			// contact columns.
			for (Object[] row : DbUtils.queryRows("select CN.CONSIGNMENTNOTE_ID, CN.CONSIGNMENTNOTENUMBER, C.CUSTOMERNUMBER, C.NAME, CP.CONTACTPERSONNUMBER, CP.LASTNAME, CP.EMAIL"
					+ " from CONSIGNMENTNOTE CN join CUSTOMER C on C.CUSTOMER_ID = CN.CUSTOMER_ID left join CONTACTPERSON CP on CP.CUSTOMER_ID = C.CUSTOMER_ID"
					+ " and CP.CONSIGNMENTNOTELEVEL > 0 where CN.CONSIGNMENTNOTE_ID = ?", ((Number) id).longValue())) {
				// The eighth argument is true only when that contact row has an e-mail address,
				// and so is false for the row without a contact. The last argument is always 0.
				entities.add(new POEmailEntity(DbUtils.asLong(row[0]), DbUtils.asLong(row[1]), DbUtils.asLong(row[2]), (String) row[3], DbUtils.asLong(row[4]),
						(String) row[5], (String) row[6], row[6] != null, 0));
			}
		}
		return entities;
	}

	@Override
	protected void updateEmailStatusToSent(long entityId) throws ServerArchipelException {
		// Sets EMAILSTATUS to 2 for this one note, whatever its status was before.
		DbUtils.update("update CONSIGNMENTNOTE set EMAILSTATUS = 2 where CONSIGNMENTNOTE_ID = ?", entityId);
	}
}
