/*
 * Runs garment delivery note generation as a scheduled process. The settings check only demands a
 * current session that has a current business unit. The run reads that unit's ID and passes it to
 * DeliveryMgr.generateDeliveryNotesFromDeliveryScans together with today's date, then copies every
 * returned error into the process log.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The scheduled generation of the garment delivery notes of today from the delivery scans not yet on a note, for the
 * processing business unit of the session, as the garment delivery note dialog does it (finalized notes, one collo).
 */
@Service
public class ProcessGenerateGarmentDeliveryNotes implements IScheduledProcessProcessor, MethodObject, IABSInjectable {

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The short-circuit keeps getCurrentBusinessUnit from being called when there is no
		// session. Execute relies on this check having returned true, since it reads the session
		// and business unit again without testing them.
		return ServerSessionMgr.getCurrentSession() != null && ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit() != null;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The business unit comes from the session of the thread running the process, not from the
		// plant process argument.
		long processingBusinessUnitID = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID();
		// Today is taken from LocalDate.now() in the JVM default time zone and turned into a
		// java.sql.Date at midnight. It is then converted to the long form ABSDateUtils uses. Each
		// run passes fresh empty lists, so nothing carries over between runs.
		List<?> errors = getBean(DeliveryMgr.class).generateDeliveryNotesFromDeliveryScans(null, -1L, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
				new ArrayList<>(), ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now())), -1L, null, null, "GarmentDeliveryNote", processingBusinessUnitID, -1L, -1L,
				null, 1, true, 0, -1L, null, 1, -1L);
		// Errors are written with String.valueOf, so a null entry is logged as "null" instead of
		// throwing. An empty list leaves the log untouched.
		for (Object error : errors) {
			logFile.addMessageLinePlusNewLine(String.valueOf(error));
		}
	}
}
