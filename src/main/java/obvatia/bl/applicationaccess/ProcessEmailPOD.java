/*
 * Collects packing note IDs and hands them to the SendDeliveryNotesByEmail bean, which does the
 * sending. The scheduled path selects the IDs itself and passes the plant process and its job log
 * along. The user path takes the IDs it is given, wraps the call with an optional progress
 * listener, and translates failures into ServerArchipelException.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * E-mails the proofs of delivery: the signed delivery notes (PACKINGNOTE.SIGNATURE_ID) go to their
 * customers through the delivery note e-mailing, either all signed notes of the plant not yet sent
 * (scheduled) or the notes a user chose.
 */
@Service
public class ProcessEmailPOD implements MethodObject {

	public void runScheduledProcess(PlantProcess plantProcess) throws Exception {
		// A note qualifies only when it is signed, may be e-mailed, and has e-mail status null or
		// 0. The plant is matched through the note's processing business unit, not its own unit.
		List<Long> ids = DbUtils.queryLongs("select PN.PACKINGNOTE_ID from PACKINGNOTE PN join BUSINESSUNIT B on B.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID"
				+ " where B.PLANT_ID = ? and PN.SIGNATURE_ID is not null and PN.EMAILMAYBESENT = 'Y' and (PN.EMAILSTATUS is null or PN.EMAILSTATUS = 0)",
				plantProcess.getPlant().getID());
		// When no note qualifies, nothing is sent and the bean is never looked up.
		if (!ids.isEmpty()) {
			Main.getBean(SendDeliveryNotesByEmail.class).sendReportsByEmail(plantProcess, plantProcess.getPlant(), plantProcess.getAbsLogProcessJob(),
					ids, null, false, false);
		}
	}

	public void runOnUserRequest(CallbackObject callbackObj, long[] packingNoteIds, String dialogCode) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = callbackObj == null ? null : new ProxyCallbackProgressListener(callbackObj);
		List<Long> ids = new ArrayList<>();
		for (long id : packingNoteIds) {
			ids.add(id);
		}
		try {
			if (progress != null) {
				progress.startProcess();
			}
			// Unlike the scheduled run, no plant process or job log is passed, the first flag is
			// true, and the plant comes from the current session.
			Main.getBean(SendDeliveryNotesByEmail.class).sendReportsByEmail(null, getCurrentPlant(), null, ids, null, true, false);
		} catch (ServerArchipelException e) {
			throw e;
		} catch (Exception e) {
			throw new ServerArchipelException(dialogCode + ": proof of delivery not sent", e.getMessage(), e);
		} finally {
			if (progress != null) {
				progress.endProcess(ServerSessionMgr.getCurrentSession());
			}
		}
	}
}
