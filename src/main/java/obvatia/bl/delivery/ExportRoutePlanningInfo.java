/*
 * Collects the stops of the current plant's route controls whose driving date falls within ISO
 * weeks minWeek to maxWeek of the year. Each stop becomes one semicolon line, and the lines are
 * written in UTF-8 to a file named after the year and week range, in the folder named by the plant
 * setting. The query orders by date, then route, then stop, and that order is the line order in
 * the file.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Exports the route planning of the weeks of a year: a file routeplanning_&lt;year&gt;_&lt;weeks&gt;.csv in the folder of the
 * setting ROUTEPLANNINGEXPORTPATH, one line "driving date;route;stop number;customer number" per stop of the plant's route controls.
 */
@Service
public class ExportRoutePlanningInfo extends GenericService {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/** Exports the stops of the weeks minWeek to maxWeek of the year; the file written. */
	public File doExport(CallbackObject progress, int year, int minWeek, int maxWeek) throws ServerArchipelException {
		// January 4 always lies in ISO week 1 of its week-based year, so the week is set from
		// there and the date is then moved back to that week's Monday. For week 1 that Monday can
		// fall in December of the previous calendar year.
		LocalDate from = LocalDate.of(year, 1, 4).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, minWeek).with(DayOfWeek.MONDAY);
		// The Sunday of maxWeek, with the SQL between inclusive, covers the whole last week. If
		// maxWeek is below minWeek, to comes before from and no rows are selected.
		LocalDate to = LocalDate.of(year, 1, 4).with(IsoFields.WEEK_OF_WEEK_BASED_YEAR, maxWeek).with(DayOfWeek.SUNDAY);
		List<String> lines = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select RC.DRIVINGDATE, R.CODE, S.STOPNUMBER, C.CUSTOMERNUMBER from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID"
				+ " join STOP S on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID left join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID where RC.PLANT_ID = ?"
				+ " and RC.DRIVINGDATE between ? and ? order by 1, 2, 3", getSession().getCurrentPlantID(), Date.valueOf(from), Date.valueOf(to))) {
			// The customer comes through a left join, so a stop without a linked customer gets an
			// empty fourth field instead of the text null.
			lines.add(row[0] + ";" + row[1] + ";" + row[2] + ";" + (row[3] != null ? row[3] : ""));
		}
		// Weeks 10 to 12 give a name ending in _10-12.csv, so each distinct week range gets its
		// own file within the year.
		File file = new File(systemSettingsAndModulesMgr.getStringSettingValue(getCurrentPlant(), "ROUTEPLANNINGEXPORTPATH"),
				"routeplanning_" + year + "_" + minWeek + "-" + maxWeek + ".csv");
		try {
			// Creates the export folder when it is missing; the boolean result is ignored, and a
			// folder that cannot be made shows up as an IOException from the write.
			file.getParentFile().mkdirs();
			// Default options create or truncate, so exporting the same year and weeks again
			// replaces the earlier file; each line ends with the platform line separator.
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ServerArchipelException(e);
		}
		return file;
	}
}
