/*
 * importInOutScans lists the matching files in the configured folder and reads them in name order,
 * passing each non-blank, trimmed line to book and making one progress step per file. book
 * resolves the ID code and updates the item's stay and scan date directly, then creates the scan
 * from the reloaded item.
 */
package obvatia.bl.scan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import obvatia.bl.garment.Stay;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Imports the inscans and outscans that offline scanners wrote to the plant's import folder
 * (setting IMPDIRINOUTSCANS): files INSCAN*.txt and OUTSCAN*.txt, one ID code a line. Each known
 * item is booked in (transaction type 1, stay 1/30) or out (type 2, stay 1/20); a file is renamed
 * to .ABS once imported.
 */
@Service
public class ImportInOutScans {

	@Autowired
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	@Autowired
	private PDUniqueItem pdUniqueItem;
	@Autowired
	private PDScan pdScan;
	@Autowired
	private UniqueItemLoadService uniqueItemLoadService;
	@Autowired
	private AppServerCache appServerCache;

	public void importInOutScans(CallbackObject pl, boolean importInscans, boolean importOutscans) throws ServerArchipelException {
		Session session = ServerSessionMgr.getCurrentSession();
		Plant plant = session.getCurrentBusinessUnit().getPlant();
		// If this is null or blank, files stays null and the run ends at once with the "No files"
		// message.
		String dirPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, "IMPDIRINOUTSCANS");
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();
		// The name is upper-cased before the test, so inscan01.txt counts as an inscan file;
		// listFiles gives null when the folder is missing.
		File[] files = dirPath == null || dirPath.isBlank() ? null : new File(dirPath).listFiles(f -> {
			String n = f.getName().toUpperCase();
			return f.isFile() && n.endsWith(".TXT") && (importInscans && n.startsWith("INSCAN") || importOutscans && n.startsWith("OUTSCAN"));
		});
		if (files == null || files.length == 0) {
			proxyPL.setMessage("No files to import in " + dirPath);
			proxyPL.endProcess(session);
			return;
		}
		// Name order sets the booking order, e.g. INSCAN01.TXT is booked before INSCAN02.TXT.
		Arrays.sort(files);
		proxyPL.setNoOfUnitsBar(files.length);
		for (File file : files) {
			boolean inscan = file.getName().toUpperCase().startsWith("INSCAN");
			try {
				for (String line : Files.readAllLines(file.toPath())) {
					if (!line.isBlank()) {
						book(session, line.trim(), inscan);
					}
				}
				// Drops the three letters TXT and appends ABS, so INSCAN01.TXT becomes
				// INSCAN01.ABS and no longer passes the filter on the next run.
				file.renameTo(new File(file.getParentFile(), file.getName().substring(0, file.getName().length() - 3) + "ABS"));
			} catch (IOException e) {
				// A read error is logged and the file keeps its name; a ServerArchipelException
				// from book is not caught here and ends the whole import.
				ExceptionHandlerServer.handleWithLogOnly(e, file.getName());
			}
			proxyPL.incrementBar();
		}
		proxyPL.endProcess(session);
	}

	private void book(Session session, String idCode, boolean inscan) throws ServerArchipelException {
		long id = pdUniqueItem.getUniqueItemID(idCode);
		if (id <= 0) {
			ExceptionHandlerServer.addToLog("Import in/out scans: unknown ID code " + idCode);
			return;
		}
		// Stay type 1, with code 30 for inscans and 20 for outscans.
		long stayID = appServerCache.getStayID(1, inscan ? 30 : 20, session.getLocale());
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// PREVSTAY_ID takes the old STAY_ID even though STAY_ID is overwritten in the same
		// statement, since SQL reads the row's old values on the right-hand side.
		DbUtils.update("update UNIQUEITEM set PREVSTAY_ID = STAY_ID, STAY_ID = ?, " + (inscan ? "LASTINSCANDATE" : "LASTOUTSCANDATE")
				+ " = ? where UNIQUEITEM_ID = ?", stayID, now, id);
		UniqueItem uniqueItem = uniqueItemLoadService.getUniqueItem(id);
		uniqueItem.setStay(new Stay(stayID));
		pdScan.create(uniqueItem.makeScan(session.toUserSession(), inscan ? 1L : 2L));
	}
}
