/*
 * Writes one CSV per route control listing its stops, their customers and the notes with their
 * colli count. initialize reads the export folder once into the field folder; as a default-scoped
 * Spring service, that field is shared by every caller. Each file is built from one joined query
 * and written in full before the next route control is handled.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.stereotype.Service;

/**
 * The PDS export of route controls: per stop (in stop order) the route, driving date, stop number, customer and its notes with their number of
 * colli, into PDS_<route control>.csv in the folder of the setting PDSEXPORTPATH (the working folder when empty).
 */
@Service
public class ExportPDSProcedure extends GenericService {

	/**
	 * Null until initialize runs; export then falls back to the working folder.
	 */
	private String folder;

	public void initialize() throws ServerArchipelException {
		String path = obvatia.bl.Main.getBean(obvatia.server.SystemSettingsAndModulesMgr.class).getStringSettingValue("PDSEXPORTPATH");
		folder = path == null || path.isEmpty() ? "." : path;
	}

	public void export(CallbackObject callback, java.util.List<?> routeControls) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = callback != null ? new ProxyCallbackProgressListener(callback) : null;
		for (Object o : routeControls) {
			// Each item must be a PersistentObject; anything else throws ClassCastException, and
			// files already written for earlier items remain.
			long rcID = ((PersistentObject) o).getID();
			StringBuilder csv = new StringBuilder("ROUTE;DRIVINGDATE;STOPNUMBER;CUSTOMERNUMBER;NOTENUMBER;COLLI\r\n");
			// The customer is the stop's link customer when set, otherwise its own. A stop without
			// notes still gives one row, with empty note and colli fields; a stop with several
			// notes gives one row per note. A route control without stops yields a header-only
			// file.
			for (Object[] row : DbUtils.queryRows("select R.ROUTENUMBER, RC.DRIVINGDATE, S.STOPNUMBER, C.CUSTOMERNUMBER, PN.NOTENUMBER, PN.NUMBEROFCOLLI from ROUTECONTROL RC"
					+ " join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID join STOP S on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID left join CUSTOMER C on C.CUSTOMER_ID"
					+ " = nvl(S.CUSTOMER_LINK_ID, S.CUSTOMER_ID) left join PACKINGNOTE PN on PN.STOP_ID = S.STOP_ID where RC.ROUTECONTROL_ID = ? order by S.STOPNUMBER, PN.NOTENUMBER",
					rcID)) {
				for (int i = 0; i < row.length; i++) {
					csv.append(i == 0 ? "" : ";").append(row[i] == null ? "" : row[i]);
				}
				csv.append("\r\n");
			}
			// Files are named by route control ID, so exporting the same control again overwrites
			// its earlier file.
			Path file = Paths.get(folder == null ? "." : folder, "PDS_" + rcID + ".csv");
			try {
				Files.writeString(file, csv.toString(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				// A write failure ends the loop; later route controls are not exported.
				throw new ServerArchipelException("The route control " + rcID + " could not be exported to " + file + ": " + e.getMessage(), e);
			}
			if (progress != null) {
				// One message per file, giving its path.
				progress.setMessage(String.valueOf(file));
			}
		}
	}
}
