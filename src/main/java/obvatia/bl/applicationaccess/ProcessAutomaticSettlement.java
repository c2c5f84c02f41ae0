/*
 * Settles route controls automatically as a scheduled plant process. execute loads the route
 * controls due for automatic settlement and passes them to
 * processSettlementOfSelectedRouteControls, which re-reads each one's settlement status and skips
 * it, logs it as not settled, or settles it. Settling takes two steps,
 * setRouteControlSettlementInProgress and then completeSettlement, each called through
 * runThroughProxy(this) and each annotated to run in a new, committed transaction. Every outcome
 * is written to the ScheduledProcessLogFile with texts from the ProcessAutomaticSettlement_Res
 * bundle.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.text.MessageFormat;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProcessAutomaticSettlement implements MethodObject, IScheduledProcessProcessor {

    /**
     * Prefix for the callback object name and the logger name given to the progress listener in
     * completeSettlement.
     */
    private static final String LOG_NAME = "CompleteSettlement";

    private PDRouteTransaction pdRouteTransaction;

    protected PDRouteControl pdRouteControl;

    private CallbackManager callbackManager;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * No settings are checked, so validation always passes.
     */
    @Override
    public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile log) throws ServerArchipelException {
        return true;
    }

    @Override
    public void execute(PlantProcess plantProcess, ScheduledProcessLogFile processingLog) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessAutomaticSettlement_Res", getCurrentLocale());
        processingLog.addMessageLinePlusNewLine(
                MessageFormat.format(res.getString("msgProcessAutomaticSettlementStartMessage"), plantProcess.getPlant().getCode()));

        List<RouteControl> routeControlList = pdRouteControl.getAllRCsForAutomaticSettlementForCurrentPlant();

        processSettlementOfSelectedRouteControls(plantProcess, routeControlList, processingLog, res);
    }

    protected void processSettlementOfSelectedRouteControls(PlantProcess plantProcess, List<RouteControl> routeControlList,
            ScheduledProcessLogFile processingLog, ABSResourceBundle res) throws ServerArchipelException {
        SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);

        // Stays 0 if reading AUTOSETTLEMENTOPTIONS fails, because the error is only logged; with 0
        // the pending-transaction check below stays active.
        int autoSettlementOption = 0;
        try {
            autoSettlementOption = systemSettingsAndModulesMgr.getIntSettingValue(
                    ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(), "AUTOSETTLEMENTOPTIONS");
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgError"));
        }

        // Each route control has its own try block, so an exception on one, including the one
        // rethrown by setRouteControlSettlementInProgress, is logged and the loop moves on to the
        // next.
        for (RouteControl routeControl : routeControlList) {
            try {
                // Set before any message is added, so the lines that follow are tied to this route
                // control.
                processingLog.setRouteControlID(routeControl.getID());
                processingLog.addMessageLinePlusNewLine(
                        MessageFormat.format(res.getString("msgProcessRouteSettlement"), String.valueOf(routeControl.getRoute().getRouteNumber()),
                                ABSDateUtils.getDefaultDateFormat().format(routeControl.getDrivingDate())));

                // Status is re-read from the database rather than taken from the loaded list,
                // since it may have changed since the query; 3 is reported as already settled.
                if (pdRouteControl.getUpdatedSettlementStatus(routeControl.getID()) == 3) { // recheck
                    processingLog.addMessageLinePlusNewLine(res.getString("msgProcessAutomaticSettlementIsAlreadyDone"));
                } else if (autoSettlementOption == 0 && (plantProcess.getProcess().getID() == 161L
                        && pdRouteTransaction.hasPendingRT(routeControl.getID()))) { // there are pending RTs for this route control - do not approve automatically and don't settle at this Scheduled Process
                    // Reached only when the option is 0, the process ID is 161 and pending route
                    // transactions exist. With any other option the route control is settled, and
                    // completeSettlement approves those transactions first.
                    processingLog.addMessageLinePlusNewLine(
                            MessageFormat.format(res.getString("msgNotSettled"), String.valueOf(routeControl.getRoute().getRouteNumber()),
                                    ABSDateUtils.getDefaultDateFormat().format(routeControl.getDrivingDate())));
                } else { // settle RC
                    // Status 2 is committed before settlement starts; if this call throws,
                    // completeSettlement is not reached for this route control.
                    runThroughProxy(this).setRouteControlSettlementInProgress(processingLog, routeControl, res);

                    // The settlement bean is fetched once before the loop and shared by all route
                    // controls.
                    runThroughProxy(this).completeSettlement(plantProcess, routeControl, processingLog, settlementAndSoilCountProcessing, res);
                }
            } catch (Exception e) {
                processingLog.addMessageLinePlusNewLine(res.getString("msgError") + " " + e.getMessage());
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }
        }
        processingLog.addMessageLinePlusNewLine(res.getString("msgProcessAutomaticSettlementEnd") + " " + plantProcess.getPlant().getCode());

    }

    /**
     * Approves the route control's transactions, stamps it and settles it. On any exception it
     * records the error on the plant process, the progress listener and the log, and sets
     * settlement status 5 instead of propagating the exception.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void completeSettlement(PlantProcess plantProcess, RouteControl routeControl, ScheduledProcessLogFile processingLog,
            SettlementAndSoilCountProcessing settlementAndSoilCountProcessing, ABSResourceBundle res) throws ServerArchipelException {

        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        try {
            // call settlement
            CallbackObject callbackObj = new CallbackObject(LOG_NAME + hashCode());
            CallbackThreadServer callbackThreadServer = new CallbackThreadServer(
                    new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), callbackObj, false, callbackManager);
            // The callback thread is started before the progress listener is built on the same
            // callback object.
            callbackThreadServer.start();
            proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(),
                    LOG_NAME, true);
            proxyPL.startProcess();

            // approve any existing Transactions
            pdRouteTransaction.approveAllTransForRouteControl(routeControl.getID(),
                    (plantProcess.getProcess().getID() == 177L)
                            ? res.getString("msgAutoApprovedByPreviousWeekScheduledProcess")
                            : res.getString("msgAutoApprovedByScheduledProcess"));

            // before going to the settlement, set that settlement is in progress to prevent any other user to work with this RouteControl
            pdRouteControl.stampCompleteSettlement(List.of(routeControl.getID()), 2, 3);

            // do the settlement
            settlementAndSoilCountProcessing.completeSettlement(proxyPL, routeControl.getID());
            processingLog.addMessageLinePlusNewLine(
                    MessageFormat.format(res.getString("msgProcessRouteSettlementSuccessful"), String.valueOf(routeControl.getRoute().getRouteNumber()),
                            ABSDateUtils.getDefaultDateFormat().format(routeControl.getDrivingDate())));

        } catch (Exception e) {
            // The plant process is marked with status 6 while the loop in the caller goes on with
            // the remaining route controls.
            plantProcess.setStatus(6);
            // Repeats the earlier stamp call with 1 in place of 2.
            pdRouteControl.stampCompleteSettlement(List.of(routeControl.getID()), 1, 3);
            if (proxyPL != null) {
                proxyPL.setErrorMessage(res.getString("msgError") + e.getMessage());
            }
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgProcessRouteSettlementWithErrors"),
                    String.valueOf(routeControl.getRoute().getRouteNumber()),
                    ABSDateUtils.getDefaultDateFormat().format(routeControl.getDrivingDate())));
            // Called directly on this rather than through runThroughProxy.
            setRouteControlSettlementError(processingLog, routeControl.getID(), res);
        } finally {
            // Runs on success and on failure; proxyPL is still null if the exception came before
            // the listener was built.
            if (proxyPL != null) {
                proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
            }
        }
    }

    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void setRouteControlSettlementInProgress(ScheduledProcessLogFile processingLog, RouteControl routeControl, ABSResourceBundle res)
            throws ServerArchipelException {
        // Returns without marking anything; the caller still goes on to completeSettlement for
        // this route control.
        if (routeControl == null || routeControl.getRoute() == null) {
            return;
        }
        try {
            // Any failure is logged and then rethrown, which makes the caller skip settlement of
            // this route control.
            pdRouteControl.updateSettlementStatusWithTimeout(routeControl.getID(), 2);
        } catch (Exception e) {
            if (processingLog != null) {
                processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgProcessAutomaticSettlementRouteMightBeInProgress"),
                        String.valueOf(routeControl.getRoute().getRouteNumber())));
            }
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            throw e;
        }

    }

    /**
     * Writes 5 to ROUTECONTROL.SETTLEMENTSTATUS. Exceptions are only logged, so a failed write
     * does not hide the settlement error that led here.
     */
    public void setRouteControlSettlementError(ScheduledProcessLogFile processingLog, long routeControlID, ABSResourceBundle res)
            throws ServerArchipelException {
        try {
            pdRouteControl.updateColumn("ROUTECONTROL", "SETTLEMENTSTATUS", routeControlID, Integer.valueOf(5), 2);
        } catch (Exception e) {
            if (processingLog != null) {
                processingLog.addMessageLinePlusNewLine(res.getString("msgError") + " " + e.getMessage());
            }
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
    }
}
