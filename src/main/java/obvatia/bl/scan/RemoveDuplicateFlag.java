/*
 * Removes duplicate flags in two passes over the flags of the plant's items. A set delete first
 * drops every flag row for which the same item and flag started earlier. A per-group delete then
 * thins each remaining same-date group to one row. Both counts are summed into one log line.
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
 * The scheduled process 180, remove duplicate flags: of the flags that an item carries more than
 * once (UNIQUEITEMFLAG), the one that started first stays, for the items of the plant's business units.
 */
@Service
public class RemoveDuplicateFlag implements IScheduledProcessProcessor, MethodObject, IABSInjectable {

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// No settings are checked; the process always validates.
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		long plantID = plantProcess.getPlant().getID();
		// Appended to both statements; its single placeholder is bound to the plant ID.
		String plantItems = " and F.UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEM where BUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?))";
		// Must run first, because afterwards each item and flag keeps only rows sharing its
		// earliest start; starts on days 1, 2 and 2 leave only day 1.
		int removed = DbUtils.update("delete from UNIQUEITEMFLAG F where exists (select 1 from UNIQUEITEMFLAG G "
				+ "where G.UNIQUEITEM_ID = F.UNIQUEITEM_ID and G.FLAG_ID = F.FLAG_ID and G.STARTDATE < F.STARTDATE)" + plantItems, plantID);
		// copies that started on the same date: all but one go
		for (Object[] row : DbUtils.queryRows("select F.UNIQUEITEM_ID, F.FLAG_ID, F.STARTDATE, count(*) from UNIQUEITEMFLAG F where 1 = 1" + plantItems
				+ " group by F.UNIQUEITEM_ID, F.FLAG_ID, F.STARTDATE having count(*) > 1", plantID)) {
			// ROWNUM < count deletes count minus one rows, so a group of 3 loses 2 and one row
			// stays.
			removed += DbUtils.update("delete from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ? and STARTDATE = ? and ROWNUM < ?", row[0], row[1], row[2], row[3]);
		}
		logFile.addMessageLine(removed + " duplicate flags removed");
	}
}
