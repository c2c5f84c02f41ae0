/*
 * Runs direct invoicing for a list of route controls. First, when a setting enables it, it
 * processes the route completion of each route's previous week. It then sets up the invoice log
 * and assigns late packing notes, finalizing them first when another setting asks for it. After
 * that it generates the invoices and, only if appendix type 46 or 47 exists, a DP cost
 * specification. Errors in the per-route steps are logged so the remaining routes still run. A
 * ProcessCancelledException ends the run and returns false instead of throwing.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.invgen.InvoiceGeneratorDirectUS;
import obvatia.bl.invgen.InvoiceLogger;
import obvatia.bl.scan.RouteReturnsProcedures;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceAppendix;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class RCInvoicesProcessing implements MethodObject, IABSInjectable {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDRouteControl pdRouteControl;
    private PDInvoiceAppendix pdInvoiceAppendix;
    private PDPackingNote pdPackingNote;
    private DeliveryService deliveryService;

    /**
     * Returns true when generation finishes and false only when the run is cancelled. Other
     * exceptions propagate.
     */
    public boolean generateRCInvoices(InvoiceParametersForDirectDTO invoiceParametersForDirectDTO) throws ServerArchipelException {
        try {
            List<RouteControl> routeControls = invoiceParametersForDirectDTO.getRouteControls();
            processRouteCompleteForPreviousWeek(routeControls);
            InvoiceGeneratorDirectUS invoiceGeneratorDirectUS = Main.getBean(InvoiceGeneratorDirectUS.class);
            invoiceGeneratorDirectUS.setLogFileForInvoice(invoiceParametersForDirectDTO);
            InvoiceLogger invoiceLog = invoiceGeneratorDirectUS.getLogFileForInvoice();
            // The invoice log may be null. If it is null, assignment and finalization errors are
            // written only to the server log.
            if (invoiceLog != null) {
                invoiceLog.setLoggingRouteControlId(true);
            }

            // Runs before doGenerate, so notes assigned here are already linked to their route
            // controls when invoices are generated.
            assignAndFinalizePackingNotes(routeControls, invoiceLog, invoiceParametersForDirectDTO);

            invoiceGeneratorDirectUS.doGenerate(routeControls, invoiceParametersForDirectDTO);
            generateDpCostSpecification(invoiceGeneratorDirectUS, routeControls);

            return true;
        } catch (ProcessCancelledException e) {
            return false;
        }
    }

    /**
     * Does nothing unless ROUTERETURNITEMREDUCTION is 1. A failure to read the setting leaves the
     * value at 0 and skips the step.
     */
    private void processRouteCompleteForPreviousWeek(List<RouteControl> routeControls) {
        int routeReturnItemReduction = 0;
        try {
            routeReturnItemReduction = systemSettingsAndModulesMgr.getIntSettingValue("ROUTERETURNITEMREDUCTION");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting ROUTERETURNITEMREDUCTION");
        }

        if (routeReturnItemReduction == 1) {
            for (RouteControl rc : routeControls) {
                try {
                    // find the previous week's route control and process its route completion
                    long previousRouteControlID = pdRouteControl.getRouteControlForPreviousWeek(rc.getID(), true, true, true, rc.getRoute().isTwoWeeklySoilTurnaround());
                    // -1 means no previous-week route control was found, and that route is
                    // skipped.
                    if (previousRouteControlID != -1) {
                        Main.getBean(RouteReturnsProcedures.class).processRouteCompleteForRCInvoicing(previousRouteControlID);
                    }
                } catch (ServerArchipelException ex) {
                    // A failure on one route is logged, and the loop continues with the next.
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
            }
        }
    }

    /**
     * Skipped when neither appendix type 46 nor 47 exists. Errors here are only logged, so they do
     * not undo the invoices already generated.
     */
    private void generateDpCostSpecification(InvoiceGeneratorDirectUS invoiceGeneratorDirectUS, List<RouteControl> routeControls) {
        try {
            if (!pdInvoiceAppendix.existsAtLeastOneInvoiceAppendixType(Arrays.asList(46, 47))) {
                return;
            }

            invoiceGeneratorDirectUS.doGenerateDpCostSpecification(routeControls);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    /**
     * Runs only when AUTOASSIGNLATEPACKINGNOTE is 1. Each route control is handled on its own, so
     * an error on one route is recorded and the loop moves on.
     */
    public void assignAndFinalizePackingNotes(List<RouteControl> routeControls, InvoiceLogger invoiceLog, InvoiceParametersForDirectDTO invoiceParametersForDirectDTO) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", getCurrentLocale());
        if (systemSettingsAndModulesMgr.getIntSettingValue("AUTOASSIGNLATEPACKINGNOTE") == 1) {
            for (RouteControl routeControl : routeControls) {
                try {
                    List<PackingNote> packingNotes = pdPackingNote.getNotAssignedDelNotes(routeControl, -1);

                    if (!ABSCollectionsUtils.isEmpty(packingNotes)) {
                        // When AUTOMATICPUTUPDOCFINALISE is 1, the unassigned notes are finalized
                        // before they are assigned.
                        if (systemSettingsAndModulesMgr.getIntSettingValue("AUTOMATICPUTUPDOCFINALISE") == 1) {
                            finalizePackingNotesForRouteControl(routeControl, packingNotes, invoiceParametersForDirectDTO, invoiceLog, res);
                        }
                        // Called through the proxy rather than on this, so the transactional
                        // annotation on the method takes effect.
                        runThroughProxy(this).assignPackingNotesToRouteControl(routeControl, packingNotes, invoiceLog, res);
                    }
                } catch (Exception ex) {
                    // Catches anything the finalize or assign steps let through. The message names
                    // the route number, goes to the invoice log when there is one, and is always
                    // written to the server log.
                    String errorMessage = MessageFormat.format(res.getString("msgErrorProcessingRoute"), routeControl.getRoute().getRouteNumber(), ex.getMessage());
                    if (invoiceLog != null) {
                        invoiceLog.setErrorMessage(errorMessage);
                    }
                    ExceptionHandlerServer.writeExceptionToLog(ex, errorMessage);
                }
            }
        }
    }

    /**
     * Each route's assignment runs in its own new transaction and is committed there, apart from
     * the caller's work and from other routes.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void assignPackingNotesToRouteControl(RouteControl routeControl, List<PackingNote> packingNotes, InvoiceLogger invoiceLog, ABSResourceBundle res) throws ServerArchipelException {
        try {
            // A copy of the route control is passed, not the caller's instance.
            deliveryService.assignPackingNotesToRC((RouteControl) routeControl.makeCopy(), packingNotes, invoiceLog);
        } catch (Exception ex) {
            String errorMessage = MessageFormat.format(res.getString("msgErrorAssignPNs"), routeControl.getRoute().getRouteNumber(), ex.getMessage());
            if (invoiceLog != null) {
                invoiceLog.setErrorMessage(errorMessage);
            }
            // Reported through handle rather than only logged. Anything it raises reaches the
            // per-route catch in assignAndFinalizePackingNotes.
            ExceptionHandlerServer.handle(ex, errorMessage);
        }
    }

    public void finalizePackingNotesForRouteControl(RouteControl routeControl, List<PackingNote> packingNotes, InvoiceParametersForDirectDTO invoiceParametersForDirectDTO, InvoiceLogger invoiceLog, ABSResourceBundle res) throws ServerArchipelException {
        try {
            // Processes the notes for the current plant, using the dialog code and web-service log
            // ID from the invoicing parameters.
            Main.getBean(PackingNoteGenerator.class).processDeliveryNotes(null, packingNotes, getCurrentPlant(), false,
                    invoiceParametersForDirectDTO.getDialogcode(), -1, invoiceParametersForDirectDTO.getWebServiceLogID());
        } catch (Exception ex) {
            String errorMessage = MessageFormat.format(res.getString("msgErrorFinalizePNs"), routeControl.getRoute().getRouteNumber(), ex.getMessage());
            if (invoiceLog != null) {
                invoiceLog.setErrorMessage(errorMessage);
            }
            // Errors are only logged, so assignment of the same notes still runs afterwards.
            ExceptionHandlerServer.writeExceptionToLog(ex, errorMessage);
        }
    }
}
