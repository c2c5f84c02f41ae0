/*
 * Swaps route data with an external route optimizer through files in a single folder. doExport
 * writes the stops of one driving date's route controls under a header line, then flags those
 * route controls as exported. doImportRouteStopChanges reads the optimizer's answer file and moves
 * each listed route stop to the route with the given number and to the given stop number. Both
 * methods resolve the folder anew through folder() on every call.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The exchange with an external route optimizer through files in the folder of the setting EXTROUTEOPTPATH (the working folder when empty): the
 * stops of the route controls go out as RouteExport_<date>.csv; the optimizer's route stop changes come back in RouteStopChanges.csv
 * (ROUTESTOP_ID;ROUTENUMBER;STOPNUMBER per line).
 */
@Service
public class ExternalRouteOptimizingProcedures extends GenericService {

	/**
	 * Reads the setting without a plant argument, and a null or empty value falls back to the
	 * process working directory.
	 */
	private Path folder() throws ServerArchipelException {
		String path = obvatia.bl.Main.getBean(obvatia.server.SystemSettingsAndModulesMgr.class).getStringSettingValue("EXTROUTEOPTPATH");
		return Paths.get(path == null || path.isEmpty() ? "." : path);
	}

	/** Exports the stops of the route controls of the date (all routes, or those numbered between) and marks them exported; their IDs. */
	public ArrayList<Long> doExport(CallbackObject callback, Date drivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes) throws ServerArchipelException {
		// Holds each route control ID once, in the order it is first seen.
		ArrayList<Long> exported = new ArrayList<>();
		StringBuilder csv = new StringBuilder("ROUTECONTROL_ID;ROUTENUMBER;ROUTESTOP_ID;STOPNUMBER;CUSTOMERNUMBER;DELIVERYPOINT_ID\r\n");
		// A stop's customer is its link customer when one is set and its own customer otherwise.
		// allRoutes bound as 1 makes the route number range irrelevant.
		for (Object[] row : DbUtils.queryRows("select RC.ROUTECONTROL_ID, R.ROUTENUMBER, S.ROUTESTOP_ID, S.STOPNUMBER, C.CUSTOMERNUMBER, S.DELIVERYPOINT_ID from ROUTECONTROL RC"
				+ " join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID join STOP S on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID left join CUSTOMER C on C.CUSTOMER_ID"
				+ " = nvl(S.CUSTOMER_LINK_ID, S.CUSTOMER_ID) where RC.DRIVINGDATE = ? and (? = 1 or R.ROUTENUMBER between ? and ?) order by R.ROUTENUMBER, S.STOPNUMBER",
				drivingDate, allRoutes ? 1 : 0, minRouteNumber, maxRouteNumber)) {
			// Null columns become empty fields, and only the first field is written without a
			// leading separator.
			for (int i = 0; i < row.length; i++) {
				csv.append(i == 0 ? "" : ";").append(row[i] == null ? "" : row[i]);
			}
			csv.append("\r\n");
			long rcID = DbUtils.asLong(row[0]);
			// There is one row per stop, so a route control with three stops appears three times;
			// the contains check keeps its ID once.
			if (!exported.contains(rcID)) {
				exported.add(rcID);
			}
		}
		// java.sql.Date prints as yyyy-mm-dd. A rerun for the same date overwrites the file, and
		// the folder is not created here.
		Path file = folder().resolve("RouteExport_" + drivingDate + ".csv");
		try {
			Files.writeString(file, csv.toString(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ServerArchipelException("The routes could not be exported to " + file + ": " + e.getMessage(), e);
		}
		// Flags are set only after the file has been written, so a failed write leaves every route
		// control unflagged. Route controls without stops never appear in the join and stay
		// unflagged.
		for (Long id : exported) {
			DbUtils.update("update ROUTECONTROL set EXTROUTEOPTEXPORTED = 'Y' where ROUTECONTROL_ID = ?", id);
		}
		if (callback != null) {
			new ProxyCallbackProgressListener(callback).setMessage(exported.size() + " -> " + file);
		}
		// An empty list means no stops were found, but a file holding only the header was still
		// written.
		return exported;
	}

	/** Applies the optimizer's route stop changes (new route by number, within the route's plant, and stop number); a test run only reports them. */
	public void doImportRouteStopChanges(CallbackObject callback, boolean testRun) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = callback != null ? new ProxyCallbackProgressListener(callback) : null;
		Path file = folder().resolve("RouteStopChanges.csv");
		List<String> lines;
		try {
			// A missing answer file simply means no changes to apply, and no error is raised.
			lines = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<>();
		} catch (IOException e) {
			throw new ServerArchipelException("The route stop changes could not be read from " + file + ": " + e.getMessage(), e);
		}
		for (String line : lines) {
			// A header line, or any line whose first field is not all digits, is skipped. The
			// header that doExport writes, which starts with ROUTESTOP_ID, is skipped this way.
			String[] f = line.split(";");
			if (f.length < 3 || !f[0].trim().matches("\\d+")) {
				continue;
			}
			// Only the first field is checked. A non-numeric route or stop number throws
			// NumberFormatException out of the loop, after the lines before it have already been
			// applied.
			long routeStopID = Long.parseLong(f[0].trim());
			// Looks for a route with the given number in the plant of the stop's current route, or
			// in any plant when that route has no plant. Returns -1 when there is none.
			long routeID = DbUtils.queryLong(-1, "select R.ROUTE_ID from ROUTE R, ROUTE OWN, ROUTESTOP RS where RS.ROUTESTOP_ID = ? and OWN.ROUTE_ID = RS.ROUTE_ID"
					+ " and R.ROUTENUMBER = ? and (R.PLANT_ID = OWN.PLANT_ID or OWN.PLANT_ID is null)", routeStopID, Long.parseLong(f[1].trim()));
			if (progress != null) {
				progress.setMessage(line + (routeID > 0 ? "" : " : unknown route"));
			}
			// The answer file is neither removed nor renamed, so importing again applies the same
			// changes again.
			if (!testRun && routeID > 0) {
				DbUtils.update("update ROUTESTOP set ROUTE_ID = ?, STOPNUMBER = ? where ROUTESTOP_ID = ?", routeID, Integer.parseInt(f[2].trim()), routeStopID);
			}
		}
	}
}
