/*
 * Runs automatic billing for one plant and writes a plain-text report of the run. runProcess opens
 * a timestamped log file and reads two reason-code system settings through getSystemSetting. It
 * stops when either setting is invalid or both name the same reason code; otherwise it writes a
 * column header and hands the plant ID, both reason-code IDs and the open writer to
 * PDRentalQuantityAdjustment.automaticBilling. Every write tolerates a null writer, so a log file
 * that could not be opened disables logging instead of stopping the run.
 */
package obvatia.bl.customer;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Plant;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.garment.PDReasonCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;

import org.springframework.stereotype.Service;

@Service
public class InterfaceAutomaticBilling implements MethodObject {

	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDReasonCode pdReasonCode;

	public void runProcess(Plant plant) throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("InterfaceAutomaticBilling_Res");

		FileWriter logProcessing = null;
		try {
			try {
				// If the file cannot be opened, the FileNotFoundException is only logged and
				// logProcessing stays null, so later showMessage calls write nothing.
				logProcessing = new FileEncodingWriter(createLogFile("AutomaticBilling"));
			} catch (FileNotFoundException fe) {
				ExceptionHandlerServer.handleWithLogOnly(fe, "");
			}
			createLogStarter(logProcessing);

			long reasonCodeForAutoBillingID = getSystemSetting(plant, "REASONCODEFORAUTOBILLING", logProcessing);
			long reasonCodeSamplePeriodID = getSystemSetting(plant, "REASONCODESAMPLEPERIOD", logProcessing);

			// -1 is what getSystemSetting returns for any failed lookup, so a missing or invalid
			// setting stops the run before any billing is done.
			if (reasonCodeForAutoBillingID == -1 || reasonCodeSamplePeriodID == -1)
				throw new Exception(res.getString("msgProcessStop"));

			// The two settings must name different reason codes; if both resolve to, say, ID 42,
			// this is reported to the server log and the file before stopping.
			if (reasonCodeForAutoBillingID == reasonCodeSamplePeriodID) {
				ExceptionHandlerServer.addToLog(res.getString("msgReasonCode")
						+ " REASONCODEFORAUTOBILLING AND REASONCODESAMPLEPERIOD " + res.getString("msgIdentical"),
						3);
				showMessage(logProcessing, res.getString("msgReasonCode")
						+ " REASONCODEFORAUTOBILLING AND REASONCODESAMPLEPERIOD " + res.getString("msgIdentical"));
				throw new Exception(res.getString("msgProcessStop"));
			}
			createLogHeader(logProcessing);
			// The sample-period reason code is passed before the auto-billing one, the reverse of
			// the order in which they were read.
			pdRentalQuantityAdjustment.automaticBilling(plant.getID(), reasonCodeSamplePeriodID,
					reasonCodeForAutoBillingID, logProcessing);

			createLogEnd(logProcessing);
		} catch (Exception ex) {
			showMessage(logProcessing, ex.getMessage());
			closeLog(logProcessing);
			throw new ServerArchipelException(ex.getMessage(), ex);
		} finally {
			// The writer is closed here on success as well as on failure; errors from close are
			// only logged.
			try {
				if (logProcessing != null)
					logProcessing.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}

	/**
	 * Resolves a system setting that holds a reason-code CODE to its REASONCODE_ID and checks that
	 * the reason code can be used. It returns -1, after logging why, when the setting cannot be
	 * read, the code is not found, the reason is a sample issue, or the reason is not a linen
	 * reason; otherwise it logs the ID to the file and returns it.
	 */
	public long getSystemSetting(Plant plant, String systemSetting, FileWriter logProcessing)
			throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("InterfaceAutomaticBilling_Res");

		String reasonCode = null;
		long reasonCodeID = -1;
		try {
			reasonCode = getStringSettingValue(plant, systemSetting);
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(res.getString("msgReasonCode") + systemSetting
					+ res.getString("msgNotFound") + plant.getCode() + " !", 3);
			ExceptionHandlerServer.handle(e, " ");
			return -1;
		}
		try {

			// A null setting value skips the lookup, leaving reasonCodeID at -1 for the checks
			// that follow.
			if (reasonCode != null) {
				reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", reasonCode);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLog(res.getString("msgReasonCode") + " " + systemSetting + " "
					+ res.getString("msgNotFound") + " " + plant.getCode() + " !", 3);
			showMessage(logProcessing,
					res.getString(res.getString("msgReasonCode") + " " + systemSetting + " "
							+ res.getString("msgNotFound") + " " + plant.getCode() + " !"));
			return -1;
		}
		ReasonCode reason = new ReasonCode(reasonCodeID);
		pdReasonCode.loadInfo(reason);
		if (reason.isSampleIssue()) {
			ExceptionHandlerServer.addToLog(res.getString("msgReasonCode") + " " + systemSetting + " "
					+ res.getString("msgDefinedAsSample"), 3);
			showMessage(logProcessing, res.getString(res.getString("msgReasonCode") + " " + systemSetting + " "
					+ res.getString("msgDefinedAsSample")));
			return -1;
		}
		if (!reason.isLinenReason()) {
			ExceptionHandlerServer.addToLog(res.getString("msgReasonCode") + " " + systemSetting + " "
					+ res.getString("msgLinen"), 3);
			showMessage(logProcessing,
					res.getString(res.getString("msgReasonCode") + " " + systemSetting + " "
							+ res.getString("msgLinen")));
			return -1;
		}
		showMessage(logProcessing, "Reason code for " + systemSetting + " = " + reasonCode + " , id = " + reasonCodeID);

		return reasonCodeID;
	}

	private void createLogStarter(FileWriter logProcessing) {
		Date currentDate = Date.valueOf(LocalDate.now());
		showMessage(logProcessing, "");
		showMessage(logProcessing, "Process : " + "Automatic Billing");

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(currentDate);

		showMessage(logProcessing, "Started at :  " + hlp + " "
				+ ABSDateUtils.getDayOfTheWeek(ABSDateUtils.getABSDayOfWeek(currentDate)) + " week "
				+ ABSDateUtils.getWeekNumber(currentDate));
	}

	private void createLogHeader(FileWriter logProcessing) {
		showMessage(logProcessing,
				"-------------------------------------------------------------------------------------------------------------------");

		// The column widths 18, 15, 15, 30, 10, 10 and 5 match those in createLogBody, so each row
		// lines up under these headings.
		String logLine = ABSStringUtils.rightPad("Customer Number", 18, ' ');
		logLine += ABSStringUtils.rightPad("Department", 15, ' ');
		logLine += ABSStringUtils.rightPad("Cons Point", 15, ' ');
		logLine += ABSStringUtils.rightPad("Sample Product", 30, ' ');
		logLine += ABSStringUtils.rightPad("Size", 10, ' ');
		logLine += ABSStringUtils.rightPad("QTY", 10, ' ');
		logLine += ABSStringUtils.rightPad("Automatic Billing", 5, ' ');

		showMessage(logProcessing, logLine);
		showMessage(logProcessing,
				"-------------------------------------------------------------------------------------------------------------------");
	}

	/**
	 * Formats one report row by right-padding each value to its column width; for example,
	 * customer number 1234 becomes "1234" followed by 14 spaces.
	 */
	public static void createLogBody(FileWriter logProcessing, long customerNumber, long depNumber,
			long distributionPointNumber, String productCode, String sizeCode, int qty, boolean isAutoBilling) {

		String logLine = "";
		logLine += ABSStringUtils.rightPad(String.valueOf(customerNumber), 18, ' ');
		logLine += ABSStringUtils.rightPad(String.valueOf(depNumber), 15, ' ');
		logLine += ABSStringUtils.rightPad(String.valueOf(distributionPointNumber), 15, ' ');
		logLine += ABSStringUtils.rightPad(productCode, 30, ' ');
		logLine += ABSStringUtils.rightPad(sizeCode, 10, ' ');
		logLine += ABSStringUtils.rightPad(String.valueOf(qty), 10, ' ');
		logLine += ABSStringUtils.rightPad(isAutoBilling ? "Y" : "N", 5, ' ');
		// The row already ends in \r\n and showMessage adds another, so each row is followed by an
		// empty line.
		logLine += "\r\n";

		showMessage(logProcessing, logLine);

	}

	private void createLogEnd(FileWriter logProcessing) {
		Date currentDate = Date.valueOf(LocalDate.now());
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(currentDate);

		showMessage(logProcessing, "Finished at :  " + hlp);
	}

	protected File createLogFile(String fileName) {

		Calendar cal = ABSCalendar.getInstance();
		// The name becomes fileName, an underscore, the eight-digit date, an underscore, the hour,
		// a literal h, the minutes and .txt, so two runs started in the same minute get the same
		// name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		String logMask = sdf.format(cal.getTime());

		fileName += "_" + logMask + ".txt";

		// makeFolder is called on the processes folder under the log folder before the File is
		// returned; the file itself is created when the writer opens it.
		String folder = ABSFolders.getInstance().getLogFolder() + "processes";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

	/**
	 * Does nothing for a null writer and only logs an IOException, so report writing never
	 * interrupts billing.
	 */
	public static void showMessage(FileWriter fw, String message) {
		if (fw != null) {
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}

	protected static void addToLog(FileWriter fw, String message) throws IOException {
		// Flushes after every line, so the file holds everything written so far even if the run
		// fails midway.
		fw.write(message + "\r\n");
		fw.flush();
	}

	private void closeLog(FileWriter fw) {
		try {
			if (fw != null) {
				fw.close();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}
}
