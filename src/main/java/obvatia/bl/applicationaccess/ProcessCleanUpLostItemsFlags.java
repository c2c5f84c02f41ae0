/*
 * Removes lost-and-found flags from a plant's unique items once an item is scanned on or after the
 * flag's start date. Run as an IScheduledProcessProcessor, it always passes validation and writes
 * the number of removed flags to the log it is given.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * Removes the lost-and-found flags (FLAG.LOSTANDFOUND) of the plant's unique items that were scanned
 * again after the flag was set: the item is found.
 */
@Service
public class ProcessCleanUpLostItemsFlags implements IScheduledProcessProcessor, MethodObject {

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Uses >=, so a scan on the very moment the flag starts counts as found; a null
		// LASTSCANDATE or STARTDATE never matches, so those flags stay.
		int count = DbUtils.update("delete from UNIQUEITEMFLAG UIF where UIF.FLAG_ID in (select F.FLAG_ID from FLAG F where F.LOSTANDFOUND = 'Y')"
				+ " and exists (select 1 from UNIQUEITEM UI join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID where UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID"
				+ " and BU.PLANT_ID = ? and UI.LASTSCANDATE >= UIF.STARTDATE)", plantProcess.getPlant().getID());
		logFile.addMessageLinePlusNewLine("Lost item flags removed: " + count);
	}
}
