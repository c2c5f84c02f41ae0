/*
 * Writes the lines of one process run to a log file, to rows of a process log job in the database,
 * or to both, as the destination code given at construction decides. The main constructor creates
 * the database job part and opens the file right away, so each later addMessageLine call goes to
 * whichever targets are ready. end closes the file and, for database logging, stamps the end of
 * the job. Line writing and closing share the writer field; end sets it to null, so lines added
 * after end reach only the database.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log of a process run. Setting LOGDESTINATION of the plant says where its lines go: 0 the
 * process job's log in the database, 1 a log file (processName_timestamp.log in the log folder, or
 * the given folder), 2 both. The database lines go to a part of the process job (absLogProcessJobID).
 */
public class ScheduledProcessLogFile implements IScheduledProcessLogFile {

	/**
	 * Name of the plant setting that getSettingLogDestination reads.
	 */
	public static final String SETTING_LOG_DESTINATION = "LOGDESTINATION";

	private final String processName;
	private final String timestamp;
	private final String processType;
	private final int logStyle;
	/**
	 * A value of 0 or below means there is no job. The shorter constructors pass -1 for it.
	 */
	private final long absLogProcessJobID;
	private final int settingLogDestination;
	private final String folder;
	private final String subFileName;
	/**
	 * Stays -1 until a job part is created. addMessageLine writes to the database only while it is
	 * above 0.
	 */
	private long absLogProcessJobPartID = -1;
	private long routeControlID = -1;
	/**
	 * While this is false, the route control id is never attached to database lines, even if one
	 * has been set.
	 */
	private boolean loggingRouteControlId;
	private File file;
	/**
	 * Both file and writer stay null when the destination does not include the file.
	 */
	private Writer writer;

	public ScheduledProcessLogFile(String processName, String timestamp, String processType, int logStyle, long absLogProcessJobID,
			int settingLogDestination, String folder, String subFileName) throws ServerArchipelException {
		this.processName = processName;
		this.timestamp = timestamp;
		this.processType = processType;
		this.logStyle = logStyle;
		this.absLogProcessJobID = absLogProcessJobID;
		this.settingLogDestination = settingLogDestination;
		this.folder = folder;
		this.subFileName = subFileName;
		// Needs both a database destination (0 or 2) and a real job id. With -1 no part is made,
		// and database logging stays off even when the destination is 0.
		if (isToDatabase() && absLogProcessJobID > 0) {
			AbsLogProcessJobPart part = Main.getBean(LogProcessJob.class).createAbsLogProcessJobAndPart(processName, processName,
					new AbsLogProcessJob(absLogProcessJobID));
			// A null part leaves the id at -1, which silences database lines instead of failing
			// the constructor.
			absLogProcessJobPartID = part != null ? part.getID() : -1;
		}
		// Opening the file here means a bad folder fails the constructor with
		// ServerArchipelException, not the first line written.
		if (isToFile()) {
			openFile();
		}
	}

	public ScheduledProcessLogFile(String processName, String timestamp, String processType, int logStyle, long absLogProcessJobID,
			int settingLogDestination, String folder) throws ServerArchipelException {
		this(processName, timestamp, processType, logStyle, absLogProcessJobID, settingLogDestination, folder, null);
	}

	public ScheduledProcessLogFile(String processName, String timestamp, String processType, int logStyle, long absLogProcessJobID,
			int settingLogDestination) throws ServerArchipelException {
		this(processName, timestamp, processType, logStyle, absLogProcessJobID, settingLogDestination, null, null);
	}

	public ScheduledProcessLogFile(String processName, String timestamp, String processType, int logStyle, int settingLogDestination)
			throws ServerArchipelException {
		// There is no job id, so only a file destination (1 or 2) has any effect.
		this(processName, timestamp, processType, logStyle, -1, settingLogDestination, null, null);
	}

	public ScheduledProcessLogFile(String processName, String timestamp, long absLogProcessJobID, int settingLogDestination, String folder)
			throws ServerArchipelException {
		// processType is null and logStyle is 0 for callers that have neither.
		this(processName, timestamp, null, 0, absLogProcessJobID, settingLogDestination, folder, null);
	}

	public ScheduledProcessLogFile(String processName, String timestamp, long absLogProcessJobID, int settingLogDestination)
			throws ServerArchipelException {
		this(processName, timestamp, null, 0, absLogProcessJobID, settingLogDestination, null, null);
	}

	/** The log of a scheduled plant process: named after the process, file only unless the process has a job. */
	public ScheduledProcessLogFile(PlantProcess plantProcess, String processType) throws ServerArchipelException {
		// The destination is worked out as follows. No job gives 1, file only. A job flagged to
		// write also in file gives 2. Any other job gives 0, database only. The timestamp comes
		// from the last run, so runs with different last-run times get different file names.
		this(plantProcess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantProcess.getLastRun()), processType, 0,
				plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1,
				plantProcess.getAbsLogProcessJob() != null ? (plantProcess.getAbsLogProcessJob().isWriteAlsoInFile() ? 2 : 0) : 1, null, null);
	}

	public ScheduledProcessLogFile(ContextScheduleProcessLog context) throws ServerArchipelException {
		// Copies every value from the context and uses no sub file name.
		this(context.getProcessName(), context.getTimestamp(), context.getProcessType(), context.getLogStyle(), context.getABSLogProcessJobID(),
				context.getSettingLogDestination(), context.getFolder(), null);
	}

	/** The plant's LOGDESTINATION setting; 1 (file only) when it cannot be read. */
	public static int getSettingLogDestination(Plant plant) {
		try {
			return Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue(plant, SETTING_LOG_DESTINATION);
		} catch (Exception ex) {
			// Any exception while reading the setting falls back to 1, so a process still gets a
			// log file.
			return 1;
		}
	}

	private boolean isToFile() {
		// Destination codes are 1 for file only, 2 for both and 0 for database only. Any other
		// value turns both checks false, so lines are kept nowhere.
		return settingLogDestination == 1 || settingLogDestination == 2;
	}

	private boolean isToDatabase() {
		return settingLogDestination == 0 || settingLogDestination == 2;
	}

	private void openFile() throws ServerArchipelException {
		// A given folder takes precedence over the configured log folder.
		String dir = folder != null ? folder : ABSFolders.getInstance().getLogFolder();
		// Example: processName "Invoices", timestamp "T1" and subFileName "part2" give
		// "Invoices_T1_part2.log". A null or empty timestamp drops its underscore, as does a null
		// subFileName, giving "Invoices.log". An empty subFileName still adds a lone underscore.
		String name = processName + (timestamp == null || timestamp.isEmpty() ? "" : "_" + timestamp)
				+ (subFileName == null ? "" : "_" + subFileName) + ".log";
		try {
			// mkdirs also creates missing parent folders. Its result is not checked here.
			new File(dir).mkdirs();
			// Backslash, slash, colon, star, question mark, quote, angle brackets and bar in the
			// name become underscores. A name with "a/b" therefore stays one file in dir; the
			// folder itself is not cleaned.
			file = new File(dir, name.replaceAll("[\\\\/:*?\"<>|]", "_"));
			writer = new FileEncodingWriter(file, true);
		} catch (IOException ex) {
			throw new ServerArchipelException("Cannot open log file " + name + ": " + ex.getMessage());
		}
	}

	public String getLogFileName() {
		// Null when no file was opened, as with destination 0.
		return file != null ? file.getPath() : null;
	}

	public long getAbsLogProcessJobPartID() {
		return absLogProcessJobPartID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public void setLoggingRouteControlId(boolean loggingRouteControlId) {
		this.loggingRouteControlId = loggingRouteControlId;
	}

	@Override
	public void addMessageLine(String msg) throws ServerArchipelException {
		// An information line with a timestamp prefix.
		addMessageLine(msg, 1, true);
	}

	/** A line of the priority (1 information, 2 warning, 3 error), with its time. */
	public void addMessageLine(String msg, int priority) throws ServerArchipelException {
		addMessageLine(msg, priority, true);
	}

	/** priority: 1 information, 2 warning, 3 error. */
	@Override
	public void addMessageLine(String msg, int priority, boolean withTimestamp) throws ServerArchipelException {
		// The prefix follows the pattern dd-MM-yyyy HH:mm:ss and is followed by a space. A null
		// msg becomes an empty line, or just the prefix.
		String line = (withTimestamp ? new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()) + " " : "") + (msg == null ? "" : msg);
		if (writer != null) {
			try {
				// The line always ends in \r\n, whatever the platform. Flushing after each line
				// keeps the file current if the process stops before end.
				writer.write(line + "\r\n");
				writer.flush();
			} catch (IOException ex) {
				throw new ServerArchipelException("Cannot write log file " + file + ": " + ex.getMessage());
			}
		}
		// A null or empty message goes to the file only. The database gets the bare message,
		// without the timestamp prefix.
		if (absLogProcessJobPartID > 0 && msg != null && !msg.isEmpty()) {
			// The route control id is sent only while loggingRouteControlId is true, otherwise -1,
			// so an id set earlier is not attached once that logging is switched off.
			Main.getBean(LogProcessJob.class).writeAbsProcessLogLineToDB(absLogProcessJobPartID, loggingRouteControlId ? routeControlID : -1,
					msg, priority);
		}
	}

	public void addMessageLineWithNoTimestamp(String msg, int priority, boolean toFile) throws ServerArchipelException {
		addMessageLine(msg, priority, false);
	}

	@Override
	public void addMessageLinePlusNewLine(String msg) throws ServerArchipelException {
		// Whatever the name suggests, no extra blank line is written. This is one information line
		// without a timestamp.
		addMessageLine(msg, 1, false);
	}

	public void addMessageLinePlusNewLine(String msg, int priority) throws ServerArchipelException {
		// Like the one-argument form, but with the given priority.
		addMessageLine(msg, priority, false);
	}

	/** One row of the auto-close contacts report: call number, customer, department, status, resolution. */
	public void addLineContactUpdate(ContactDetailsForUpdate contact, String status) throws ServerArchipelException {
		// Column widths 16, 30, 30, 10 and 20 go to rightPadAndTrim for the call number, the
		// customer number and name, the department, the status and the resolution. The row is
		// written without a timestamp.
		addMessageLinePlusNewLine(ABSStringUtils.rightPadAndTrim(String.valueOf(contact.getCallNumber()), 16, ' ')
				+ ABSStringUtils.rightPadAndTrim(contact.getCustomerNumber() + " " + contact.getCustomerName(), 30, ' ')
				+ ABSStringUtils.rightPadAndTrim(contact.getDepartmentName(), 30, ' ')
				+ ABSStringUtils.rightPadAndTrim(status, 10, ' ')
				+ ABSStringUtils.rightPadAndTrim(contact.getContactResolutionDescription(), 20, ' '));
	}

	/** Closes the file and stamps the end of the process job. */
	@Override
	public void end() throws ServerArchipelException {
		// The full form with endJob true.
		end(true);
	}

	/** Closes the log; with endJob, the log job's end timestamp is set too. */
	public void end(boolean endJob) throws ServerArchipelException {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException ex) {
				// A failed close is only logged, so end still goes on to stamp the job.
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			// Cleared so that a second end does not close again, and so that later lines skip the
			// file.
			writer = null;
		}
		// Requires a real job id and a database destination. end(false) leaves the job's end
		// unstamped.
		if (endJob && absLogProcessJobID > 0 && isToDatabase()) {
			Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
		}
	}
}
