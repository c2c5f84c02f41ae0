/*
 * Runs the scheduled clean-up of delivery variations for the past year. execute resolves a message
 * bundle in the current session's language and derives today and the date one year earlier. It
 * writes a header describing the run to the processing log, then makes one call to the delivery
 * service with those dates and fixed arguments, and logs how many records it processed. Any
 * exception from that call marks the plant process with status 3 and is rethrown wrapped in a
 * ServerArchipelException.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.stereotype.Service;

@Service
public class ProcessCleanUpNegativeDeliveryVariations implements MethodObject, IScheduledProcessProcessor {

    /**
     * Performs the actual clean-up; this class only supplies the arguments and writes the log.
     */
    private DeliveryService deliveryService;

    @Override
    public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile log) throws ServerArchipelException {
        // No settings are checked, so execute runs for any plant process configuration.
        return true;
    }

    @Override
    public void execute(PlantProcess plantProcess, ScheduledProcessLogFile processingLog) throws ServerArchipelException {
        // Every message written by execute and logMessages comes from this bundle, so a current
        // server session with a language is needed before anything is logged.
        ABSResourceBundle resSM = ABSResourceBundle.getBundle("ServerMessages_Res", ABSStringUtils.getLocale(ServerSessionMgr.getCurrentSession().getCurrentLanguage().getCode()));
        int noRecsProcessed;
        // Built from LocalDate, so it carries no time of day, and the same value serves as both
        // ends of the today range.
        Date today = Date.valueOf(LocalDate.now());
        Date lastYear = ABSDateUtils.getDatePlusYears(today, -1);
        long todayLong = ABSDateUtils.fromDateToLong(today);
        long lastYearLong = ABSDateUtils.fromDateToLong(lastYear);
        // The header is written outside the try, so a failure while logging it propagates directly
        // and does not set status 3.
        logMessages(plantProcess, processingLog, today, lastYear, resSM);
        try {
            // Only the three date values are computed at run time; every other argument is a
            // constant, and their order must match the service signature.
            noRecsProcessed = deliveryService.cleanUpDeliveryVariationsSchedulledProcess(todayLong, todayLong, lastYearLong, todayLong, -1L, -1L,
                    0L, 999999L, -1L, -1L, 1, 2, 3, false, false, false,
                    false, false, false, false, true, false, false,
                    1, false, true, false);
            processingLog.addMessageLinePlusNewLine(resSM.getString("msgCleanDeliveryVarNoRecs") + " " + noRecsProcessed);
            processingLog.addMessageLinePlusNewLine(resSM.getString("msgCleanDeliveryVarEnded"));
        } catch (Exception ex) {
            // Status 3 is set before the rethrow so the caller sees the process as failed; the
            // original exception is kept as cause and its message as detail.
            plantProcess.setStatus(3);
            throw new ServerArchipelException(resSM.getString("msgCleanDeliveryVarFailed"), ex.getMessage(), ex);
        }
    }

    private void logMessages(PlantProcess plantProcess, ScheduledProcessLogFile processingLog, Date today, Date lastYear, ABSResourceBundle resSM) throws ServerArchipelException {
        // The ranges printed below are literals in this method; only today and lastYear come from
        // the caller.
        processingLog.addMessageLinePlusNewLine(today.toString() + " " + resSM.getString(" proxyPL_Message1") + " " +
                plantProcess.getSystemUserID() + " " + resSM.getString("started_Clean_Up1"));
        processingLog.addMessageLinePlusNewLine(" ");
        processingLog.addMessageLinePlusNewLine(resSM.getString("proxyPL_Message118") + " " +
                today.toString() + " " +
                resSM.getString("proxyPL_Message5") + " " +
                today.toString());
        processingLog.addMessageLinePlusNewLine(resSM.getString("proxyPL_Message119") + " " +
                lastYear.toString() + " " +
                resSM.getString("proxyPL_Message5") + " " +
                today.toString());
        processingLog.addMessageLinePlusNewLine(resSM.getString("proxyPL_Message120") + " " +
                String.valueOf(0) + " " +
                resSM.getString("proxyPL_Message5") + " " +
                String.valueOf(999999999) + " " +
                resSM.getString("proxyPL_Message155"));
        processingLog.addMessageLinePlusNewLine(resSM.getString("proxyPL_Message121") + " " +
                String.valueOf(0) + " " +
                resSM.getString("proxyPL_Message5") + " " +
                String.valueOf(999999));
        processingLog.addMessageLinePlusNewLine(resSM.getString("proxyPL_Message122") + " " +
                String.valueOf(0) + " " +
                resSM.getString("proxyPL_Message5") + " " +
                String.valueOf(999999));
        processingLog.addMessageLinePlusNewLine(resSM.getString("proxyPL_Message123"));
        processingLog.addMessageLinePlusNewLine(resSM.getString("proxyPL_Message127"));
        processingLog.addMessageLinePlusNewLine(resSM.getString("proxyPL_Message131"));
        processingLog.addMessageLinePlusNewLine(resSM.getString("proxyPL_Message132") + " " +
                resSM.getString("settlement"));
    }
}
