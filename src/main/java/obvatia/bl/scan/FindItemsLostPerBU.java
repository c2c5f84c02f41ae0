/*
 * Does its work in execute as one correlated UPDATE bound to the plant ID of the PlantProcess,
 * then logs how many rows changed.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;

import org.springframework.stereotype.Service;

/**
 * The scheduled process 152, find items lost per business unit: an open loss (UNIQUEITEMLOSS) of an
 * item of the plant's business units that a scan has seen since its loss date is closed with the
 * date of that scan as its returned date.
 */
@Service
public class FindItemsLostPerBU implements IScheduledProcessProcessor, MethodObject, IABSInjectable {

	/**
	 * Always accepts, since the process reads no settings of its own.
	 */
	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// LASTSCANDATE must be at least one day past LOSSDATE: with LOSSDATE at midnight on the
		// 10th, a scan on the 10th does not count and one on the 11th does. trunc drops the time
		// part, so RETURNEDDATE gets the scan's day. Only the item's latest scan and its current
		// business unit are tested, and losses that already have a RETURNEDDATE are left alone.
		int found = DbUtils.update("update UNIQUEITEMLOSS L set RETURNEDDATE = (select trunc(UI.LASTSCANDATE) from UNIQUEITEM UI "
				+ "where UI.UNIQUEITEM_ID = L.UNIQUEITEM_ID) where L.RETURNEDDATE is null and exists (select 1 from UNIQUEITEM UI "
				+ "where UI.UNIQUEITEM_ID = L.UNIQUEITEM_ID and UI.LASTSCANDATE >= L.LOSSDATE + 1 "
				+ "and UI.BUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?))",
				plantProcess.getPlant().getID());
		logFile.addMessageLine(found + " lost items found again");
	}
}
