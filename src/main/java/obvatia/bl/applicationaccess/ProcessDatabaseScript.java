package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.database.PDDatabaseScript;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * Runs a database script
 */
@Service
public class ProcessDatabaseScript implements MethodObject {

    private static final String PROCESSES_FOLDER = "processes";
    /**
     * Pattern for characters Windows rejects in file names (e.g. ':' in
     * scheduled script descriptions like "Proc2:Cleanup").
     */
    private static final Pattern ILLEGAL_FILENAME_CHARS = Pattern.compile("[\\\\/:*?\"<>|]");
    private PDDatabaseScript pdDatabaseScript;

    public void run(CallbackObject callbackObj, PlantProcess plantProcess, int scriptType)
            throws Exception {
        ABSResourceBundle res = ABSResourceBundle.getBundle("DatabaseScripts_Res");

        String processName = "";
        ProxyCallbackProgressListener proxyPL = null;

        proxyPL = new ProxyCallbackProgressListener(callbackObj);

        long absLogProcessJobID = -1;

        String scriptLabel;
        switch (scriptType) {
            case 1:
                pdDatabaseScript.load(plantProcess.getPreScript());
                scriptLabel = plantProcess.getPreScript().getCode() + " " + plantProcess.getPreScript().getDescription();
                break;
            case 2:
                pdDatabaseScript.load(plantProcess.getScheduledScript());
                scriptLabel = plantProcess.getScheduledScript().getCode() + " " + plantProcess.getScheduledScript().getDescription();
                break;
            case 3:
                pdDatabaseScript.load(plantProcess.getPostScript());
                scriptLabel = plantProcess.getPostScript().getCode() + " " + plantProcess.getPostScript().getDescription();
                break;
            // For any scriptType other than 1, 2 or 3, no script is loaded and the label stays
            // empty, so the log file name is only the session ID.
            default:
                scriptLabel = processName;
                break;
        }
        processName = scriptLabel;
        if (!processName.isEmpty()) {
            // Caps the name at 89 characters. A 120-character "code description" label becomes its
            // first 89 characters; shorter or empty labels are left as they are.
            processName = processName.substring(0, processName.length() > 89 ? 89 : processName.length());
        }
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());

        // A database job record is created for every destination setting of 0 or above except 1.
        // At -1 or below, or at 1, the job ID stays -1.
        if (settingLogDestination > -1 && settingLogDestination != 1) {
            //Add new ABSLogProcessJob (for logging purposes)
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("DatabaseScripts"); //$NON-NLS-1$
            contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
            contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            // A null job leaves the ID at -1, so the log file and script output are not linked to
            // a job record.
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
                absLogProcessJob.setWorkstation(null);
                absLogProcessJob.setPlantProcess(plantProcess);
            }
        }

        ScheduledProcessLogFile logProcessing = null;
        try {
            proxyPL.startProcess();
            if (plantProcess.getScheduledScript() != null &&
                    "ENCRYP".equals(plantProcess.getScheduledScript().getCode())) {
                // The data-masking notice is shown whenever the scheduled script has code
                // "ENCRYP", even when scriptType selects the pre or post script. It is sent before
                // the log file exists, so it reaches only the progress listener.
                showMessage(proxyPL, logProcessing, res.getString("msgProcessDataMasking"), false);
            }
            //Create the log file
            logProcessing = createLogFile(PROCESSES_FOLDER, processName, absLogProcessJobID, settingLogDestination);

            switch (scriptType) {
                case 1:
                    pdDatabaseScript.executeScript(plantProcess.getPreScript());
                    break;
                case 2:
                    pdDatabaseScript.executeScript(plantProcess.getScheduledScript());
                    break;
                case 3:
                    pdDatabaseScript.executeScript(plantProcess.getPostScript());
                    break;
            }

            //Write the script output to the log
            if (logProcessing != null) {
                // The blank line separates the run's own messages from the script output written
                // after it.
                addToLog(logProcessing, "\r\n");
                pdDatabaseScript.logScriptToFile(absLogProcessJobID, logProcessing);
            }
            showMessage(proxyPL, logProcessing, res.getString("msgScriptSuccess"), false);

        } catch (ProcessCancelledException pce) {
            // A cancellation is reported as an error but returns normally, so the caller cannot
            // tell it apart from success. All other exceptions are reported and rethrown.
            showMessage(proxyPL, logProcessing, pce.getMessage(), true);
            return;
        } catch (Exception ex) {
            showMessage(proxyPL, logProcessing, res.getString("msgScriptError") + "\n" + ex.getMessage(), true);
            throw ex;
        } finally {
            // Failures while closing the log are only logged, so they cannot hide the original
            // exception or stop endProcess from running.
            try {
                //End the log file
                if (logProcessing != null) {
                    logProcessing.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            }
            // Always runs, so the progress listener is closed on success, cancellation and
            // failure.
            proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
        }

    }

    /**
     * Synchronized on this bean, so concurrent runs build their file names and log files one at a
     * time. Returns null when the log file cannot be created; callers then skip file logging but
     * still report progress.
     */
    public synchronized ScheduledProcessLogFile createLogFile(String directory, String fileName, long absLogProcessJobID, int settingLogDestination) {
        String logMask = DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now());

        // Sanitize the process name for use as a file name (Windows forbids :\/*?"<>|).
        // The scheduled script description is part of the process name and may contain
        // such characters (e.g. "Proc2:Cleanup").
        fileName = ILLEGAL_FILENAME_CHARS.matcher(fileName).replaceAll("");

        // Determine where to log
        String folder = null;
        // An empty log folder setting means the directory is used as a relative path on its own.
        if (ABSFolders.getInstance().getLogFolder().length() > 0)
            folder = ABSFolders.getInstance().getLogFolder() + directory;
        else
            folder = directory;

        String subFileName = null;
        subFileName = fileName;
        // The session object ID is appended so that runs of the same script in different sessions
        // get distinct file names. subFileName keeps the sanitized name without this suffix.
        fileName = fileName + ServerSessionMgr.getCurrentSession().getObjectID();
        try {
            return new ScheduledProcessLogFile(fileName, logMask, null, 0, absLogProcessJobID, settingLogDestination, folder, subFileName);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return null;
        }
    }

    /**
     * Show and possibly store in log the message
     *
     * @param proxyPL a <code>ProxyCallbackProgressListener</code> object
     * @param fw      a <code>ScheduledProcessLogFile</code> to stream messages
     * @param message a message line
     * @param error   true if we have to signal an error, false if only simple message
     */
    protected void showMessage(ProxyCallbackProgressListener proxyPL,
                               ScheduledProcessLogFile fw, String message, boolean error) {
        if (proxyPL != null) {
            if (error)
                /**
                 * Gestisce il segnale di errore tipico
                 */
                proxyPL.setErrorMessage(message);
            else
                /**
                 * Gestisce un normale messaggio di progresso
                 */
                proxyPL.setMessage(message);
        }
        // Messages shown to the user are written to the log at priority 1. Plain log lines written
        // through the two-argument addToLog use -1.
        if (fw != null)
            addToLog(fw, message, 1);
    }

    /**
     * Add a line in log
     *
     * @param fw      a <code>ScheduledProcessLogFile</code> to stream messages
     * @param message a line
     */
    protected void addToLog(ScheduledProcessLogFile fw, String message) {
        addToLog(fw, message, -1);
    }

    /**
     * Add a line in log
     *
     * @param fw       a <code>ScheduledProcessLogFile</code> to stream messages
     * @param message  a line
     * @param priority the line priority
     */
    protected void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
        // Write failures are logged and swallowed, so a broken log file never stops the script
        // run.
        try {
            fw.addMessageLinePlusNewLine(message, priority);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }
}
