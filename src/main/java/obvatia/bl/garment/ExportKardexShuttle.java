/*
 * Writes the lines of one purchase order to a fixed-width export file named SHUTTLE_PO.EXP in the
 * plant's configured export directory. It keeps a timestamped processing log in the log folder
 * alongside the export. postConstruct chooses the output charset from the EXPORTCHARSET setting
 * before any export runs. exportPurchaseOrder checks the directory, creates the file and calls
 * writeExportData, which opens the file in append mode and lets exportToFile build one record per
 * order line. Most failures are logged instead of thrown, and an export file left empty is deleted
 * afterwards.
 */
package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.product.PDSupplier;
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

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class ExportKardexShuttle implements MethodObject {

	/**
	 * Captured when the instance is constructed, so the plant, language and settings used later
	 * are those of the session current at that moment.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	
	private ABSResourceBundle res;
	
	private Charset asciiCharset;

	private PDSupplier pdSupplier;

	private PDPurchaseOrderLine pdPurchaseOrderLine;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * When EXPORTCHARSET cannot be read, setting 0 is used to pick the charset name.
	 */
	@PostConstruct
	public void postConstruct() {
		res = ABSResourceBundle.getBundle("ExportKardexShuttle_Res");
		
		int chset = 0;
		try {
			chset = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " EXPORTCHARSET");
			chset = 0;
		}
		String charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);
	}

	/**
	 * Returns early, with only a log entry, when the export directory setting is missing, blank or
	 * not an existing directory.
	 */
	public void exportPurchaseOrder(PurchaseOrderHeader po) throws ServerArchipelException {

		
		String printFileName= "SHUTTLE_PO.EXP";
		File file = null;
		
		// The log file is opened before any check, so even the early returns leave a message in
		// it, and try-with-resources closes it on every path.
		try (FileWriter logProcessing = new FileEncodingWriter(createLogFile("ExportKardexShuttlePurchaseOrder"));) {
		
			String dirPath = getExportDirectory();
			if (dirPath == null || dirPath.trim().isEmpty()) {
				showMessage(logProcessing, res.getString("msgNoExpDirectory"));
				return;
			}
			
			if (!validateDirectoryExists(dirPath,logProcessing)) {
				return;
			}
			
			dirPath = normalizeDirectoryPath(dirPath);
			
			file = new File(dirPath, printFileName);
			
			// A creation failure is logged and handled inside createExportFile and does not stop
			// the write step that follows.
			createExportFile(printFileName,file,logProcessing);
			
			writeExportData(file,logProcessing,po);
			
		} catch (IOException ex) {
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			// an empty export file is of no use, remove it
			if (file != null && file.length() < 1) {
				ABSFileUtils.deleteFile(file);
			}
		}
		
	}
	
	/**
	 * Get the export directory from system settings
	 */
	private String getExportDirectory() {
		try {
			return systemSettingsAndModulesMgr.getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPDIRSTOCKHANDLING");
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " EXPDIRSTOCKHANDLING");
		}
		return null;
	}

	/**
	 * Validate if the directory exists
	 */
	private boolean validateDirectoryExists(String dirPath,FileWriter logProcessing) throws ServerArchipelException {
		File directory = new File(dirPath);
		if (!directory.exists() || !directory.isDirectory()) {
			showMessage(logProcessing, res.getString("msgNoExpDirectory"));
			return false;
		}
		return true;
	}

	/**
	 * Normalize the directory path by ensuring it ends with a separator
	 */
	private static String normalizeDirectoryPath(String dirPath) {
		// Example: "/exp" becomes "/exp" plus the platform separator; a path already ending with
		// it is returned unchanged.
		if (!dirPath.endsWith(File.separator)) {
			return dirPath + File.separator;
		}
		return dirPath;
	}

	/**
	 * Create the export file
	 */
	private void createExportFile(String printFileName, File file,FileWriter logProcessing) throws ServerArchipelException {		
		
		try {
			ABSFileUtils.createFile(file);
		} catch (IOException ex) {
			showMessage(logProcessing, res.getString("msgCannotCreate") + " " + printFileName + " " + ex.getMessage());
			ExceptionHandlerServer.handle(ex);
		}		
	}	

	private void writeExportData(File file,FileWriter logProcessing,PurchaseOrderHeader po) throws ServerArchipelException {
		
		
	
		// Opened with append set to true, so records are added after any content already in the
		// file.
		try (FileOutputStream fos = new FileOutputStream(file,true);
				OutputStreamWriter osw = new OutputStreamWriter(fos,asciiCharset);) {
			exportToFile(osw,logProcessing,po,file.getAbsolutePath());
			
		} catch (IOException ex) {
			ExceptionHandlerServer.handle(ex);
		}		
	}
	
	/**
	 * The dirPath argument receives the file's absolute path and is only written to the log.
	 */
	private void exportToFile(OutputStreamWriter osw, FileWriter log,PurchaseOrderHeader po,String dirPath) {
		String line = "";
		showMessage(log, res.getString("logStartExport"));
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(ABSCalendar.getInstance().getTime());
		showMessage(log, res.getString("logExportDateTime") + hlp);
		showMessage(log, res.getString("logdirPath") + dirPath);
		showMessage(log, res.getString("logExportPo") + " " +po.getPurchaseOrderNumber());
		try {
			pdSupplier.loadInfo(po.getSupplier());
			// The list is raw and each element is cast to PurchaseOrderLine; a null list only logs
			// that the order has no lines.
			ArrayList lines = pdPurchaseOrderLine.getPurchaseOrderLinesForExportKardexShuttle(po.getID());
			if (lines != null) {
				Iterator it2 = lines.iterator();
				int counter = 0;
				while (it2.hasNext()) {
					line = "";
					PurchaseOrderLine pol = (PurchaseOrderLine) it2.next();
					
					// Each record is a sequence of fixed-width fields: supplier number, two blank
					// fields, order number, "J", product code, description, size code, "N",
					// quantity, two blank fields, order remark and " 3", ended by CRLF.
					line = line + ABSStringUtils.rightPadAndTrim(String.valueOf(po.getSupplier().getSupplierNumber()), 6, ' ');
					line = line + ABSStringUtils.rightPadAndTrim(" ", 3, ' ');
					line = line + ABSStringUtils.rightPadAndTrim(" ", 6, ' ');
					String poNumber = String.valueOf(po.getPurchaseOrderNumber());
					// Only the last six digits are kept, so order number 1234567 is written as
					// 234567.
					poNumber = poNumber.length() > 6 ? poNumber.substring(poNumber.length() - 6, poNumber.length()) : poNumber;
					line = line + ABSStringUtils.rightPadAndTrim(poNumber, 6, ' ');
					line = line + ABSStringUtils.LeftPadAndTrim("J", 1, ' ');
					line = line + ABSStringUtils.LeftPadAndTrim(pol.getProduct().getCode(), 6, ' ');
					line = line + ABSStringUtils.LeftPadAndTrim(pol.getProduct().getDescription(session.getCurrentLanguage()).getDescription(), 30,
							' ');
					line = line + ABSStringUtils.LeftPadAndTrim(pol.getSizeDefinition().getCode(), 3, ' ');
					line = line + ABSStringUtils.LeftPadAndTrim("N", 1, ' ');
					line = line + ABSStringUtils.rightPadAndTrim(String.valueOf(pol.getQuantityOrdered()), 6, ' ');
					line = line + ABSStringUtils.rightPadAndTrim(" ", 12, ' ');
					line = line + ABSStringUtils.rightPadAndTrim(" ", 12, ' ');
					line = line + ABSStringUtils.LeftPadAndTrim(po.getRemark(), 80, ' ');
					line = line + ABSStringUtils.rightPadAndTrim(" 3", 2, ' ');
					osw.write(line + "\r\n");
					// Flushing after each record keeps the records written so far in the file if a
					// later line fails.
					osw.flush();					
					showMessage(log, res.getString("logExportPol") + " " +pol.getProduct().getCode());
					counter++;					
				}
				showMessage(log, res.getString("Exported")+" "+counter);
				showMessage(log, "");

			} else {
				showMessage(log, res.getString("noPOL") + " " + po.getPurchaseOrderNumber());
			}
		} catch (ServerArchipelException ser) {
			ExceptionHandlerServer.handleWithLogOnly(ser, "Error in reading purchase order lines");
		} catch (IOException ie) {
			ExceptionHandlerServer.handleWithLogOnly(ie, "Error in writing to  SHUTTLE file");
		}
	}
	
	
	/**
	 * Builds the name as the given prefix, "_", then the current time in the pattern
	 * yyyyMMdd_HHhmm, then ".txt", in a "processes" folder under the log folder, which is created
	 * if missing.
	 */
	protected File createLogFile(String fileName) {
		Calendar cal = ABSCalendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		String logMask = sdf.format(cal.getTime());
		fileName = fileName + "_" + logMask + ".txt";
		String folder = ABSFolders.getInstance().getLogFolder() + "processes";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

	/**
	 * Does nothing for a null writer, and a write failure is only logged, so logging never
	 * interrupts the export.
	 */
	protected static void showMessage(FileWriter fw, String message) {
		if (fw != null) {
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Can not wirte");
			}
		}
	}

	protected static void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + "\r\n");
	}
}
