/*
 * Exports HTS financial stock transaction lines for a plant to a configured file, writing through
 * a temporary file and recording each step in a scheduled-process log. runExportProcess reads the
 * file name, directory, file-operation and charset settings, then lets pdPlantProcess write the
 * lines into temp_<name>. It then stamps the exported line IDs and appends the temp file to the
 * export file. Each setting helper logs a stop message and rethrows on failure, so a missing
 * setting aborts the run as a ServerArchipelException. runCollectProcess separately hands a
 * collect run to pdPlantProcess and turns a nonzero result into an exception.
 */
package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Service;

@Service
public class HTSFinancialStockTransactionProcessing
    implements MethodObject {

    // file operation setting value: an existing export file may not be extended
    public static final int CREATE_ONLY = 1;

    private PDPlantProcess pdPlantProcess;

    public HTSFinancialStockTransactionProcessing() {
    }

    /**
     * Appends the whole temp file to the export file in 4096-byte chunks, so earlier content of
     * the export file stays and the new lines land at its end. The finally block deletes the temp
     * file even when the copy fails.
     */
    private static void moveFromTempToExport(String expFileName, String expDir)
        throws IOException {

        File srcFile = new File(expDir, "temp_" + expFileName);
        File dstFile = new File(expDir, expFileName);
        try (InputStream source = new FileInputStream(srcFile); OutputStream dest = new FileOutputStream(dstFile,
                                                                                                         true)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = source.read(buf)) > 0)
                dest.write(buf, 0, len);
        } finally {
            Files.delete(srcFile.toPath());
        }
    }

    /**
     * The steps run in a fixed order: file name, log header, directory, directory check, export
     * file check, temp file, charset, export, stamping, copy. Any exception logs a stop message
     * and is rethrown as a ServerArchipelException that carries only the original message. The
     * finally block ends the log and releases the streams and the temp file.
     */
    public void runExportProcess(PlantProcess plantProcess) throws Exception {
        ABSResourceBundle res = ABSResourceBundle.getBundle("HTSFinancialStockTransactionProcessing_Res");
        FileOutputStream fos = null;
        BufferedWriter tempFile = null;
        File tempFileObj = null;
        ScheduledProcessLogFile log = null;
        ArrayList<Long> lineIDs = new ArrayList<>(); // last element of the list holds the number of error lines
        long okCount = 0;
        long errorCount = 0;
        try {
            log = new ScheduledProcessLogFile(plantProcess, "");

            String expFileName = readExpFileName(log, plantProcess.getPlant(), res);

            logHeader(log, res);

            String expDir = readExpDir(log, plantProcess.getPlant(), res);

            checkExportDirectory(log, expDir, res);

            prepareExportFile(log, plantProcess.getPlant(), expFileName, expDir, res);

            tempFileObj = prepareTempFile(expFileName, expDir); // Records will write to temp file first
            // Opened in append mode on the temp file that prepareTempFile has just created.
            fos = new FileOutputStream(tempFileObj.getAbsolutePath(), true);

            int chset = readChset(plantProcess, log, res);
            String charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
            Charset asciiCharset = Charset.forName(charsetName);

            tempFile = new BufferedWriter(new OutputStreamWriter(fos, asciiCharset));

            // export lines here and init numbers for log
            lineIDs = pdPlantProcess.exportHTSFinancial(log, tempFile, plantProcess.getPlant().getID());

            // Computed before getNoOfErrLines strips the trailing count, hence the minus one; e.g.
            // [101, 102, 103, 2] gives 3 ok lines and 2 error lines.
            okCount = !lineIDs.isEmpty() ? lineIDs.size() - 1 : 0;
            errorCount = getNoOfErrLines(lineIDs);

            // By now the count has been removed, so only line IDs are stamped, e.g. [101, 102,
            // 103].
            pdPlantProcess.updateTimestampForHTSFinancial(lineIDs);

            // Closed before the copy so that buffered lines reach the temp file before it is
            // appended to the export file.
            if (tempFile != null)
                tempFile.close();

            moveFromTempToExport(expFileName, expDir);

            logNoOfLines(log, okCount, errorCount, res);

        } catch (Exception ex) {
            log.addMessageLine(res.getString("msgError1") + " " +
                               res.getString("msgExportStopped"));
            throw new ServerArchipelException(ex.getMessage());
        } finally {
            try {
                if (log != null)
                    log.end();
                if (tempFile != null)
                    tempFile.close();
                if (fos != null)
                    fos.close();
                if (tempFileObj != null)
                    Files.delete(tempFileObj.toPath());
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
    }

    /**
     * A value of 32 is rejected like a read failure: the stop message is logged and the exception
     * goes back to runExportProcess.
     */
    private int readChset(PlantProcess plantProcess, ScheduledProcessLogFile log, ABSResourceBundle res) throws
        Exception {
        int chset = 0;
        try {
            chset = getIntSettingValue(plantProcess.getPlant(), "EXPORTCHARSET");
            if (chset == 32)
                throw new ServerArchipelException("");
            return chset;
        } catch (Exception ex) {
            log.addMessageLine(messExportStppedForSystemSetting(res.getString("msgSettingCharset"),
                                                                "EXPORTCHARSET"));
            throw ex;
        }
    }

    public void runCollectProcess(PlantProcess plantProcess) throws Exception {
        // A response of 0 counts as success; any other value raises a generic exception with the
        // text ERROR.
        int response = pdPlantProcess.runCollectProcess(plantProcess);
        if (response != 0) {
            throw new Exception("ERROR");
        }
    }

    public File prepareTempFile(String expFileName, String expDir) throws Exception {
        // The temp file temp_<expFileName> sits in the export directory, next to the export file
        // that moveFromTempToExport later appends it to.
        File file = new File(expDir, "temp_" + expFileName);
        ABSFileUtils.createFile(file);
        return file;
    }

    /**
     * Creates the export file when it does not exist. When it exists, the run stops only if the
     * file-operation setting equals CREATE_ONLY; otherwise the new lines are later appended to it.
     */
    public void prepareExportFile(ScheduledProcessLogFile log, Plant plant, String expFileName, String expDir,
                                  ABSResourceBundle res) throws Exception {
        File file = new File(expDir, expFileName);
        if (file.exists()) {
            int settingFileOperationAllowed = getSSFileOperationAllowed(log, plant, res);
            if (settingFileOperationAllowed == CREATE_ONLY) {
                log.addMessageLine(messExportStppedForSystemSetting(res.getString("msgCreateOnly"),
                                                                    "EXPFILEOPERATIONFIBUHTS"));
                throw new Exception(res.getString("msgCreateOnly"));
            }

        } else
            ABSFileUtils.createFile(file);
    }

    // takes the error line count from the end of the list and removes it
    public long getNoOfErrLines(ArrayList lineIDs) {
        // The list must hold at least one element: on an empty list, get(-1) throws
        // IndexOutOfBoundsException, which runExportProcess reports as a stopped export.
        long count = ( (Long) lineIDs.get(lineIDs.size() - 1)).longValue();
        lineIDs.remove(lineIDs.size() - 1);
        return count;
    }

    /**
     * Logs the export title and the current date and time, plus the session user's name only when
     * a session with a user profile exists.
     */
    public void logHeader(ScheduledProcessLogFile log, ABSResourceBundle res) throws Exception {
        Date currentDate = new Date(ABSCalendar.getInstance().getTime().getTime());
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
        log.addMessageLine(res.getString("msgExport"));
        log.addMessageLine("");
        log.addMessageLine(res.getString("msgDateTime") + ":\t" +
                           sdf.format(currentDate));
        Session session = ServerSessionMgr.getCurrentSession();
        if (session != null && session.getSysUserProfile() != null)
            log.addMessageLine(res.getString("msgUser") + ":\t\t" +
                               session.getSysUserProfile().getName());
        log.addMessageLine("");
    }

    public void logNoOfLines(ScheduledProcessLogFile log, long linesOk, long linesErr, ABSResourceBundle res) throws
        Exception {
        // Zero ok lines and zero error lines together count as no transactions; otherwise totals
        // are logged, e.g. 10 ok and 2 errors give a total of 12.
        if (linesOk + linesErr == 0)
            log.addMessageLine(res.getString("msgNoTrans") + " " +
                               res.getString("msgExportStopped"));
        else {
            log.addMessageLine(res.getString("msgTotalLines") + "\t\t\t" +
                               (linesOk + linesErr));
            log.addMessageLine(res.getString("msgOkLines") + "\t" +
                               linesOk);
            log.addMessageLine(res.getString("msgErrLines") + "\t\t" +
                               linesErr);
        }
    }

    /**
     * Only a FileNotFoundException from checkFolderExists is logged here before it is rethrown;
     * other exceptions pass to runExportProcess unlogged.
     */
    public void checkExportDirectory(ScheduledProcessLogFile log, String expDir, ABSResourceBundle res) throws
        Exception {
        try {
        	ABSFileUtils.checkFolderExists(expDir);
        } catch (FileNotFoundException fnfe) {
            log.addMessageLine(res.getString("msgNoExpDir"));
            throw fnfe;
        }
    }

    /**
     * A null setting counts as missing; an empty string is returned as it is.
     */
    private String readExpDir(ScheduledProcessLogFile log, Plant plant, ABSResourceBundle res) throws Exception {
        String expDir = "";
        try {
            expDir = getStringSettingValue(plant, "EXPDIRFIBUHTS");
            if (expDir == null)
                throw new ServerArchipelException("");
            return expDir;
        } catch (Exception ex) {
            log.addMessageLine(messExportStppedForSystemSetting(res.getString("msgSettingDirectory"),
                                                                "EXPDIRFIBUHTS"));
            throw ex;
        }
    }

    /**
     * A null setting counts as missing and stops the run; any other value, an empty one included,
     * is used as the file name.
     */
    private String readExpFileName(ScheduledProcessLogFile log, Plant plant, ABSResourceBundle res) throws Exception {
        String expFileName = null;
        try {
            expFileName = getStringSettingValue(plant, "EXPFILENAMEFIBUHTS");
            if (expFileName == null)
                throw new ServerArchipelException("");
            return expFileName;
        } catch (Exception ex) {
            log.addMessageLine(messExportStppedForSystemSetting(res.getString("msgSettingFileName"),
                                                                "EXPFILENAMEFIBUHTS"));
            throw ex;
        }
    }

    /**
     * A value of 32 is rejected like a read failure, which stops the export before anything is
     * written.
     */
    private int getSSFileOperationAllowed(ScheduledProcessLogFile log, Plant plant, ABSResourceBundle res) throws
        Exception {
        int settingFileOperationAllowed = 0;
        try {
            settingFileOperationAllowed = getIntSettingValue(plant, "EXPFILEOPERATIONFIBUHTS");
            if (settingFileOperationAllowed == 32)
                throw new ServerArchipelException("");
            return settingFileOperationAllowed;
        } catch (Exception ex) {
            log.addMessageLine(messExportStppedForSystemSetting(res.getString("msgSettingCharset"),
                                                                "EXPFILEOPERATIONFIBUHTS"));
            throw ex;
        }
    }

    /**
     * Joins the parts with no separator, so the message text must carry its own spacing: "Setting
     * missing: " with "EXPDIRFIBUHTS" gives "Setting missing: EXPDIRFIBUHTS.".
     */
    private String messExportStppedForSystemSetting(String message, String sysSetting) {
        return message + sysSetting + ".";
    }

}
