/*
 * Exports a plant's pending packing notes to a semicolon-separated text file and writes a readable
 * processing log alongside it. initialize must run first: it stores the plant, loads the static
 * resource bundle and chooses the output charset. exportDeliveryNote then creates a timestamped
 * log and export file and passes both writers to the packing-note data object, then marks the
 * plant's notes as exported. writeLineinLogs renders one note as an export line and as a padded
 * log line, cleaning each field with fmt.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ExportDeliveryNotes implements MethodObject {
	/**
	 * Static, so every instance shares it and each initialize replaces it; the static helpers read
	 * it on their error paths, so initialize must have run at least once.
	 */
	protected static ABSResourceBundle res;
	private Charset asciiCharset;
	private Plant plant;
	private PDPlant pdPlant;
	private PDPackingNote pdPackingNote;
	/**
	 * Captured when the instance is built, so it holds whichever session is current at that
	 * moment.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	public void initialize(Plant p_plant) throws ServerArchipelException {
		plant = p_plant;
		res = ABSResourceBundle.getBundle("ExportDeliveryNote_Res", ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
		pdPlant.loadInfo(p_plant);
		int chset = 0;
		try {
			chset = systemSettingsAndModulesMgr.getIntSettingValue(p_plant, "EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrSystemSetting") + " EXPORTCHARSET" );
			chset = 0;
		}
		asciiCharset = Charset.forName(ABSStringUtils.getCharsetForSystemSetting(chset));
	}
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void exportDeliveryNote() throws ServerArchipelException {
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		File directory = null;
		FileWriter logProcessing = null;
		File file = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Calendar cal = ABSCalendar.getInstance();
			// The 24-hour pattern gives a 14-digit name, so two runs in the same second share one
			// export file name.
			String logMask = sdf.format(cal.getTime());
			String fileName = logMask + ".txt";
			File logF = createLogFile();
			logProcessing = new FileEncodingWriter(logF);
			String dirPath = "";
			try {
				dirPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, "EXPDIRTVN");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrSystemSetting") + " EXPDIRTVN" );
				dirPath = null;
			}
			// With no directory configured, only the log gets a message; no export file is created
			// and no notes are read or updated.
			if (dirPath == null || "".equals(dirPath.trim())) {
				ExceptionHandlerServer.addToLog(res.getString("msgNoDirectory"));
				showMessage(logProcessing, res.getString("msgNoDirectory"));
			} else {
				HelperTools.makeFolder(dirPath);
				directory = new File(dirPath);
                file = new File(directory, fileName);
                try {
	                ABSFileUtils.createFile(file);
                } catch (IOException ioe) {
    				ExceptionHandlerServer.handleWithLogOnly(ioe,res.getString("msgDirectoryInvalid"));
    				showMessage(logProcessing, res.getString("msgDirectoryInvalid"));
    				// The rethrow skips the export and lands in the outer catch, which hands it to
    				// the general handler.
    				throw ioe;
                } 
				// Opened in append mode whenever the file exists, so a file with the same name is
				// extended, not truncated.
				fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
				osw = new OutputStreamWriter(fos, asciiCharset);
				exportDeliveryNote(plant, osw, logProcessing);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				// The writer is closed before the stream so its buffered, encoded characters reach
				// the stream first.
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
				closeLog(logProcessing);
				// Remove the export file when nothing was written to it
				if (file != null) {
					// An export file of length 0, for example when no note was written, is deleted
					// so no empty files are left behind.
					if (file.length() < 1) {
						ABSFileUtils.deleteFile(file);
					}
				}
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
			}
		}
	}
	protected File createLogFile() {
		Calendar cal = ABSCalendar.getInstance();
		// hh is the 12-hour field, so a run at 2 pm and one at 2 am both show 02 in the log name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");
		String logMask = "ExportDeliveryNotes_" + sdf.format(cal.getTime());
		String fileName = logMask + ".log";
		String folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}
	private void closeLog(FileWriter fw) {
		try {
			if (fw != null) {
				fw.close();
			}
		} catch (Exception ex) {
			// Close failures are logged and swallowed so the finally block keeps going.
			ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("expToDeliveryNotes"));
		}
	}
	protected static void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + "\r\n");
	}
	/**
	 * A null log writer is ignored, and write failures are logged rather than thrown, so logging
	 * never stops the export.
	 */
	protected static void showMessage(FileWriter fw, String message) {
		if (fw != null) {
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("Cannot_write_to"));
			}
		}
	}
	/**
	 * For a note, the export line holds date;customer;reference;amount;note number; with every
	 * field ending in ';', while the log pads customer, reference and amount to 13, 16 and 9
	 * characters.
	 */
	public static void writeLineinLogs(	DateTimeFormatter dateTimeFormatter, PackingNote packingNote, OutputStreamWriter osw, FileWriter log) {
		String line = "";
		String lineLog = "";
		try {
			String strTmp = dateTimeFormatter.format(packingNote.getDeliveryDate().toLocalDate());
			line = fmt(strTmp) + ";";
			lineLog = fmt(strTmp) + "  ";
			// The legacy customer number is used when present; otherwise the numeric customer
			// number is turned into text.
			strTmp = packingNote.getDeliveryPoint().getCustomer().getLegacyCustomerNumber() != null ? packingNote.getDeliveryPoint().getCustomer().getLegacyCustomerNumber() : String.valueOf(packingNote.getDeliveryPoint().getCustomer().getNumber());
			line = line + fmt(strTmp) + ";";
			lineLog = lineLog + ABSStringUtils.rightPad(fmt(strTmp), 13, ' ');
			// Falls back to the remark when the note has no reference number.
			strTmp = packingNote.getReferenceNumber() != null ? packingNote.getReferenceNumber() : packingNote.getRemark(); 
			line = line + fmt(strTmp) + ";";
			lineLog = lineLog + ABSStringUtils.rightPad(fmt(strTmp), 16, ' ');
			strTmp = "" + packingNote.getTotalAmount(); 
			line = line + fmt(strTmp) + ";";
			lineLog = lineLog + ABSStringUtils.rightPad(fmt(strTmp), 9, ' ');
			strTmp = "" + packingNote.getNoteNumber(); 
			line = line + fmt(strTmp) + ";";
			lineLog = lineLog + fmt(strTmp) + ";";
			showMessage(log, lineLog);
			osw.write(line + "\r\n");
			// Flushing each line keeps the lines already written if a later note fails.
			osw.flush();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,res.getString("Cannot_write_to"));
			showMessage(log, res.getString("Cannot_write_to"));
		}
	}
	private void exportDeliveryNote(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException {
		showMessage(log, res.getString("logProcess"));
		SimpleDateFormat sdfHeader = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
		Calendar cal = ABSCalendar.getInstance();
		showMessage(log, "");
		showMessage(log, res.getString("logProcessDate") + sdfHeader.format(cal.getTime()));
		showMessage(log, res.getString("colDelivery") + "  " + res.getString("colCustomer") + "    " + res.getString("colProduct") + " " + res.getString("colCode") + "    " + res.getString("colQuantity") + " " + res.getString("colDelivery") + " " + res.getString("colNote"));
		showMessage(log, res.getString("colDate") +"                  " + res.getString("colLegancyCode"));
		showMessage(log, "");
		showMessage(log, "");
        String sHeader = "-";
        // Pads a single dash to a 70-character separator line.
        sHeader = ABSStringUtils.rightPad(sHeader, 70, '-');
        showMessage(log, sHeader);
		try {
			// The count comes from the data layer; the update runs only if this read succeeds, and
			// a failure in either call is only logged.
			long recCount = pdPackingNote.getPackingNotesForExportToDelNote(plant, osw, log);
			pdPackingNote.updateExportedPackingNotes(plant);
			showMessage(log, sHeader);
			showMessage(log, res.getString("logTotal") + " " + recCount);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,res.getString("msgErrUpdate"));
			showMessage(log, res.getString("msgErrUpdate"));
		}
	}
	private static String removeCrLF(String input) {
		String sbuf = "";
		// Null becomes an empty string so callers never see null.
		if (input == null) {
			return "";
		}
		sbuf = input.replace("\n", "");
		sbuf = sbuf.replace("\r", "");
		sbuf = sbuf.replace("\r\n", "");
		return sbuf;
	}
	private static String fmt(String input) {
		if (input == null) {
			return "";
		}
        String out = removeCrLF(input);
		// Stripping ';' stops a value from adding a field to the export line; for example
		// "A;B\r\n" becomes "AB".
		out = out.replace(";", "");
		return out;
	}
}
