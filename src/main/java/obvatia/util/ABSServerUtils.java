/*
 * Static helpers for server jobs: reading a plant's settings through the
 * SystemSettingsAndModulesMgr bean, converting dates, reporting progress to a client listener and
 * a log file at once, and copying files. The message methods send to whichever of the listener and
 * the log is given and skip the one that is null.
 */
package obvatia.util;

import obvatia.bl.Main;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/** Server helpers: system settings of a plant, process messages, files and date conversions. */
public class ABSServerUtils {

	private ABSServerUtils() {
	}

	public static boolean getBooleanSetting(Plant plant, String shortName) throws ServerArchipelException {
		// The bean is fetched from Main.getBean on every call, so it must be available by then.
		return Main.getBean(SystemSettingsAndModulesMgr.class).getBooleanSettingValue(plant, shortName);
	}

	public static int getIntSetting(Plant plant, String shortName) throws ServerArchipelException {
		return Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue(plant, shortName);
	}

	/** Whole hours from the first date to the second. */
	public static long getNoHoursInBetween(Date from, Date to) {
		// Integer division cuts toward zero: 90 minutes give 1, and a second date 90 minutes
		// before the first gives -1.
		return (to.getTime() - from.getTime()) / 3600000L;
	}

	public static XMLGregorianCalendar fromTimestampToXMLGregorianCalendar(Timestamp timestamp) throws DatatypeConfigurationException {
		if (timestamp == null) return null;
		// The calendar uses the default time zone, and only whole milliseconds of the timestamp
		// are carried over.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(timestamp);
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
	}

	/** Shows the message in the client's progress window and writes it to the process log. */
	public static void showMessage(String message, ProxyCallbackProgressListener proxyPL, FileWriter log, String errorMessage) {
		if (proxyPL != null) proxyPL.setMessage(message);
		writeLog(message, log, errorMessage);
	}

	/** Shows the message as an error in the client's progress window and writes it to the process log. */
	public static void showErrorMessage(String message, ProxyCallbackProgressListener proxyPL, FileWriter log, String errorMessage) {
		if (proxyPL != null) proxyPL.setErrorMessage(message);
		writeLog(message, log, errorMessage);
	}

	private static void writeLog(String message, FileWriter log, String errorMessage) {
		if (log == null) return;
		try {
			// Lines end in CRLF, and flushing after each line makes the log readable while the job
			// runs.
			log.write(message + "\r\n");
			log.flush();
		} catch (IOException ex) {
			// A write failure is only logged with errorMessage, so logging never stops the job.
			ExceptionHandlerServer.handleWithLogOnly(ex, errorMessage);
		}
	}

	/** Copies the file over the target; deleteSource makes it a move. */
	public static void copyFile(File source, File target, boolean deleteSource) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The source is deleted only after the copy has succeeded. If that delete fails, both
		// files remain and the exception is thrown.
		if (deleteSource) Files.delete(source.toPath());
	}
}
