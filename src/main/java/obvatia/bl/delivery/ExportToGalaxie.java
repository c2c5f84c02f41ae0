/*
 * Runs as a scheduled plant process that first checks that the plant's EXPDIRGALAXIE setting names
 * a folder. It then sums yesterday's delivered amounts from the delivery history per customer
 * number, distribution point and product code. The sums are written as semicolon lines to a UTF-8
 * file named after that day, and the file path and line count are logged. validateSettings only
 * checks and logs; execute reads the setting again on its own and does not depend on that check
 * having run.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The scheduled export of yesterday's deliveries to the Galaxie system: a file galaxie_yyyy-mm-dd.csv in the folder of
 * the setting EXPDIRGALAXIE, one line "customer number;distribution point;product code;delivered" per delivery history line.
 */
@Service
public class ExportToGalaxie implements IScheduledProcessProcessor, MethodObject {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// A missing or blank value logs just the setting name and returns false; any non-blank
		// text passes, whether or not such a folder exists.
		String dir = systemSettingsAndModulesMgr.getStringSettingValue(plantProcess.getPlant(), "EXPDIRGALAXIE");
		if (dir == null || dir.isBlank()) {
			logFile.addMessageLinePlusNewLine("EXPDIRGALAXIE");
			return false;
		}
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Yesterday is taken from the server's default clock and time zone, so a run just after
		// midnight exports the day that has just ended.
		LocalDate day = LocalDate.now().minusDays(1);
		List<String> lines = new ArrayList<>();
		// Rows are grouped, so several history lines with the same customer, distribution point
		// and product become one line carrying their sum. The query does not filter on the
		// process's plant.
		for (Object[] row : DbUtils.queryRows("select C.CUSTOMERNUMBER, DH.DISTRIBUTIONPOINT_ID, P.CODE, sum(DH.AMOUNTDELIVERED) from DELIVERYHISTORY DH, CUSTOMER C, PRODUCT P"
				+ " where C.CUSTOMER_ID = DH.CUSTOMER_ID and P.PRODUCT_ID = DH.PRODUCT_ID and DH.DELIVERYDATE = ? group by C.CUSTOMERNUMBER, DH.DISTRIBUTIONPOINT_ID, P.CODE"
				+ " order by 1, 2, 3", Date.valueOf(day))) {
			lines.add(row[0] + ";" + row[1] + ";" + row[2] + ";" + row[3]);
		}
		// LocalDate prints as yyyy-MM-dd, which gives names like galaxie_ followed by that day. A
		// second run on the same day overwrites the file.
		File file = new File(systemSettingsAndModulesMgr.getStringSettingValue(plantProcess.getPlant(), "EXPDIRGALAXIE"), "galaxie_" + day + ".csv");
		try {
			file.getParentFile().mkdirs();
			// Writes the file even when there are no rows, leaving an empty file for that day.
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ServerArchipelException(e);
		}
		// The count is the number of lines written, so 0 means nothing was delivered on that day.
		logFile.addMessageLinePlusNewLine(file.getPath() + ": " + lines.size());
	}
}
