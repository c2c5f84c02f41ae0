/*
 * Scheduled processor that sends each pending teleservice export row of the plant's contacts to
 * the teleservice client. Each row is loaded into a TeleservicesExport through
 * PDTeleservicesExport, then its contact ID and the e-mail body built from it are sent. Accepted
 * rows get status 1 and the sending time; refused rows stay pending and are sent again on the next
 * run.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.DbUtils;
import obvatia.dal.applicationaccess.PDTeleservicesExport;
import obvatia.exceptions.ServerArchipelException;

import external.teleservice.TeleserviceClient;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

/**
 * Exports the pending teleservice results (TELESERVICESEXPORT status 0) of the plant's contacts to
 * the teleservice system (a stand-in under stubs/); an accepted one gets status 1 and its sent time.
 */
@Service
public class ProcessTeleserviceExport implements IScheduledProcessProcessor, MethodObject {

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		PDTeleservicesExport pdTeleservicesExport = getBean(PDTeleservicesExport.class);
		TeleserviceClient client = new TeleserviceClient();
		int exported = 0;
		int refused = 0;
		// A null status counts as pending. The plant is matched through the contact's business
		// unit.
		for (Long id : DbUtils.queryLongs("select TE.TELESERVICESEXPORT_ID from TELESERVICESEXPORT TE join CONTACT C on C.CONTACT_ID = TE.CONTACT_ID"
				+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.BUSINESSUNIT_ID where BU.PLANT_ID = ? and nvl(TE.STATUS, 0) = 0", plantProcess.getPlant().getID())) {
			TeleservicesExport export = new TeleservicesExport(id);
			// Loading comes first because the contact and the e-mail body below are taken from the
			// loaded object.
			pdTeleservicesExport.load(export);
			if (client.exportResult(export.getContact().getID(), export.buildEmailBody())) {
				// Setting status 1 removes the row from the pending query, so it is not exported
				// twice.
				DbUtils.update("update TELESERVICESEXPORT set STATUS = 1, EMAILSENTTIMESTAMP = ? where TELESERVICESEXPORT_ID = ?", Timestamp.valueOf(LocalDateTime.now()), id);
				exported++;
			} else {
				refused++;
			}
		}
		// The two counts together equal the number of pending rows found, since every row ends in
		// one branch unless a call throws.
		logFile.addMessageLinePlusNewLine("Teleservice results exported: " + exported + ", not accepted: " + refused);
	}
}
