/*
 * Deletes a plant's aged scan rows in a single SQL statement, reading the retention limit from the
 * plant's settings on every call; apart from the injected settings manager it keeps no state
 * between runs.
 */
package obvatia.bl.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The plant processes 33 (day) and 34 (night) that remove old scans of the plant's business units:
 * scans older than the plant's setting SCANRETENTIONDAYS (0: keep all). The day run removes only the
 * scans of items that were ragged, the night run all old scans.
 */
@Service
public class ScansCleaning {

	@Autowired
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void cleanUpScans(PlantProcess plantProcess, boolean dayProcedure) throws ServerArchipelException {
		int keepDays = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(), "SCANRETENTIONDAYS");
		// A zero or negative retention issues no SQL at all, so every scan is kept.
		if (keepDays <= 0) {
			return;
		}
		// The cutoff is computed in the database: with keepDays 30, a scan is deleted when
		// SCANTIMESTAMP is before sysdate minus 30; the day variant appends the RAGGEDITEM
		// existence test, joined on UNIQUEITEM_LINK_ID.
		DbUtils.update("delete from SCAN S where S.BUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?)"
				+ " and S.SCANTIMESTAMP < sysdate - cast(? as int)" + (dayProcedure ? " and exists (select 1 from RAGGEDITEM R where R.RAGGEDITEM_ID = S.UNIQUEITEM_LINK_ID)" : ""),
				plantProcess.getPlant().getID(), keepDays);
	}
}
