/*
 * Reads the export rows for one packing note from PDWearer, writes them to a fixed-width TRANSSC
 * file in the directory from EXPORTDIRLCTTRANS, and then passes the final row to the wearer and
 * inventory update. postConstruct reads the charset and export path once. setPackingNoteIDToExport
 * must be called before export, and setProxyPL is optional.
 */
package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.garment.PDWearer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This Function exports the LCT transactions of a packing note to a
 * TRANSSC*.ASC file and afterwards updates or deletes the exported wearers
 * and inventories.
 * 
 */
@Service
@Scope(value="prototype")
public class ExportLCTTransactions implements MethodObject {

	private long packingNoteIDToExport;
	private PDWearer pdWearer;

	/**
	 * Formats the delivery date as day and month only, for example 5 March becomes "0503".
	 */
	private final SimpleDateFormat fmt = new SimpleDateFormat("ddMM");

	private Charset asciiCharset;
	private String charsetName;
	private String exportPath;
	
	private ProxyCallbackProgressListener proxyPL;

	private Session session = ServerSessionMgr.getCurrentSession();

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * If either setting fails, the failure is only logged: the charset falls back to setting 0 and
	 * exportPath keeps its previous value.
	 */
	@PostConstruct
	public void postConstruct() {
		int chset = 0;
		try {
			chset = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
		}
		charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);

		try {
			exportPath = systemSettingsAndModulesMgr.getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTDIRLCTTRANS");

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTDIRLCTTRANS");
		}

	}

	/**
	 * Does nothing when the packing note has no rows; a missing or unwritable directory is
	 * reported to the listener if one is set, otherwise to the server log.
	 */
	public void export() throws ServerArchipelException {
		ArrayList list = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;

		try {
			list = pdWearer.getCollectionExportLCTTransaction(packingNoteIDToExport);

			File directory = null;
			if (list != null && !list.isEmpty()) {
				directory = new File(exportPath);
				if (!directory.exists() || !directory.canWrite()) {
					if (proxyPL != null) {
						proxyPL.setErrorMessage("Directory " + exportPath + " does not exist or user does not have write permission!");
					} else {
						ExceptionHandlerServer.addToLog("Directory " + exportPath + " does not exist or user does not have write permission!");
					}
					return;
				}

				if (!list.isEmpty()) {
					// Each row is a list; its element 0 in the first row completes the file name
					// and its element 1 is the delivery date.
					String exportFilename = "TRANSSC" + ((ArrayList) list.get(0)).get(0) + ".ASC";
					File exportFile = new File(directory, exportFilename);
					// Appends when the file already exists, otherwise creates it.
					fos = new FileOutputStream(exportFile.getAbsolutePath(), exportFile.exists());
					osw = new OutputStreamWriter(fos, asciiCharset);

					osw.write(ABSStringUtils.getFixLengthString("KLM", 12));
					osw.write(ABSStringUtils.getFixLengthString(null, 24));
					osw.write("\r\n");

					//Format date
					Date deliveryDate = (Date) ((ArrayList) list.get(0)).get(1);
					osw.write(fmt.format(deliveryDate));
					osw.write("0000");
					// The header count excludes the last row; five rows give a count of 4.
					osw.write(ABSStringUtils.getFixLengthString(String.valueOf(list.size() - 1), 4));
					osw.write(ABSStringUtils.getFixLengthString(null, 24));
					osw.write("\r\n");

					// all entries but the last are transaction lines; the last one is passed to the update below
					int i = 0;
					// After the loop i equals list.size() - 1, the index of the row handed to the
					// update below.
					for (i = 0; i < list.size() - 1; i++) {
						ArrayList line = (ArrayList) list.get(i);
						// Columns 2, 3 and 4 of each row become fields of 15, 15 and 6 characters.
						osw.write(ABSStringUtils.getFixLengthString((String) line.get(2), 15));
						osw.write(ABSStringUtils.getFixLengthString((String) line.get(3), 15));
						osw.write(ABSStringUtils.getFixLengthString((String) line.get(4), 6));
						osw.write("\r\n");
					}

					osw.flush();
					osw.close();

					// Runs only after the file has been flushed and closed, so a write IOException
					// skips the update.
					pdWearer.updateDeleteWearerAndInventoriesLCTTransaction((ArrayList) list.get(i));

				}
			}

		} catch (IOException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	public void setPackingNoteIDToExport(long packingNoteIDToExport) {
		this.packingNoteIDToExport = packingNoteIDToExport;
	}

	public long getPackingNoteIDToExport() {
		return packingNoteIDToExport;
	}

	/**
	 * Optional; when null, directory errors go to the server log instead.
	 */
	public void setProxyPL(ProxyCallbackProgressListener proxyPL) {
		this.proxyPL=proxyPL;
	}

	public ProxyCallbackProgressListener getProxyPL() {
		return proxyPL;
	}	
}
