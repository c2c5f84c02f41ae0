/*
 * validateSettings rejects a run when the day setting is not positive. execute reads the setting
 * again and adds the losses with one insert-select, logging how many rows it made.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;

import org.springframework.stereotype.Service;

/**
 * The scheduled process 151, mark items lost per business unit: the unique items of the plant's
 * business units that a customer has and that no scan has seen for the plant's setting
 * DAYSBEFOREITEMLOST days get an open loss (UNIQUEITEMLOSS).
 */
@Service
public class MarkItemsLostPerBU implements IScheduledProcessProcessor, MethodObject, IABSInjectable {

	static final String DAYS_BEFORE_ITEM_LOST = "DAYSBEFOREITEMLOST";

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Unset, zero and negative values all fail, with a log line naming the setting.
		if (getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue(plantProcess.getPlant(), DAYS_BEFORE_ITEM_LOST) <= 0) {
			logFile.addMessageLine("Setting " + DAYS_BEFORE_ITEM_LOST + " is not set");
			return false;
		}
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		int days = getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue(plantProcess.getPlant(), DAYS_BEFORE_ITEM_LOST);
		// With days 30, an item counts when its LASTSCANDATE lies before today's midnight minus 30
		// days; a null LASTSCANDATE never compares true, so such items stay unmarked. Items with
		// an open loss, where RETURNEDDATE is null, are skipped, so reruns add no duplicates. Each
		// new row gets today's date and user 0.
		int marked = DbUtils.update("insert into UNIQUEITEMLOSS (UNIQUEITEMLOSS_ID, UNIQUEITEM_ID, CUSTOMER_ID, LOSSDATE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select SEQ_UNIQUEITEMLOSS.nextval, UI.UNIQUEITEM_ID, UI.CUSTOMER_ID, trunc(sysdate), 0, systimestamp from UNIQUEITEM UI "
				+ "where UI.CUSTOMER_ID is not null and UI.LASTSCANDATE < trunc(sysdate) - cast(? as int) "
				+ "and UI.BUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?) "
				+ "and not exists (select 1 from UNIQUEITEMLOSS L where L.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and L.RETURNEDDATE is null)",
				days, plantProcess.getPlant().getID());
		logFile.addMessageLine(marked + " items marked as lost");
	}
}
