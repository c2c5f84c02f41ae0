/*
 * Starts three background route jobs for a route control, found by plant code, route number and
 * driving date: put-up document generation, invoice generation and route finalization. It also
 * answers status queries for that route control. Each start method looks up the route control and
 * fails with RSC017 if there is none. It then opens a nested dummy session for the route's plant,
 * runs its checks, resolves a business unit, marks the response OK and gives the work to a
 * single-thread executor that calls AutomatedRouteDocumentGenerator under the same session.
 * Precondition exceptions, and for the first two jobs conflict exceptions, reach the caller; other
 * failures are logged with the route control ID, route number, driving date and plant code and
 * turn the response into ERROR.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlFinalizationService;
import obvatia.bl.delivery.RouteControlStatusDTO;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.RouteDocumentGeneratorGetStatusResponseDTO;
import obvatia.rest.gateway.dtos.RouteDocumentGeneratorRequestDTO;
import obvatia.rest.gateway.dtos.RouteDocumentGeneratorResponseDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestConflictException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.stereotype.Service;

/**
 * Holds no per-request state: each job's data travels through method parameters into the worker
 * lambda, and the fields only hold data-access and manager objects.
 */
@Service
public class AutomatedRouteDocumentGeneratorService extends GenericService {

    public final static int MAX_NUMBER_OF_PROCESSING_BUS_FOR_CUSTOMER = 1;

    /**
     * Used for the route control lookup by plant, route and date, for the previous-week bulk
     * packing check and for the combined status read.
     */
    private PDRouteControl pdRouteControl;

    /**
     * Supplies the current route's bulk packing status for the bulk packing check.
     */
    private PDRouteControlExtraInfo pdRouteControlExtraInfo;

    /**
     * Decides whether the current system user may invoice a bulk route whose packing is
     * incomplete.
     */
    private PDUserGroup pdUserGroup;

    /**
     * Loads plant data into the Plant object, which is built only from the route control's plant
     * ID, before a job is handed off.
     */
    private PDPlant pdPlant;

    /**
     * Resolves the business unit for a route control and plant; a result of zero or less is
     * rejected.
     */
    private PDBusinessUnit pdBusinessUnit;

    /**
     * Source of the SETTLEMENTACTIVE, FULLUSEDELIVERYNOTE and PACKINGNOTEOBLIGATED settings and of
     * the module checks.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Creates the per-plant dummy session that both the request thread and the worker run under.
     */
    private ServerSessionMgr serverSessionMgr;

    /**
     * Reports whether a finalization is already running for a route control.
     */
    private RouteControlFinalizationService routeControlFinalizationService;

    /**
     * The lookup and existence check run outside the try, so a missing route control reaches the
     * caller as RSC017 and lookup failures are not turned into an ERROR response.
     */
    public RouteDocumentGeneratorResponseDTO startPutUpDocsProcessService(RouteDocumentGeneratorRequestDTO request) throws Exception {
        ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
        logRequestParams("PutUp Docs Generation", request);
        RouteDocumentGeneratorResponseDTO response = new RouteDocumentGeneratorResponseDTO();

        RouteControl routeControl = getRouteControl(request);
        checkIfRouteControlExists(routeControl);

        final Plant plant = new Plant(routeControl.getPlant().getID());
        try {
            // Session work is bracketed: startNestedSession here and endNestedSession in the
            // finally block, which also runs when a check throws.
            Session dummySession = serverSessionMgr.createDummySession(plant);
            ServerSessionMgr.startNestedSession(dummySession);
            // Put-up documents are only allowed while invoice status is 1 or lower; this job
            // applies no setting or packing checks.
            checkIfRouteControlHasInvoicesAlreadyGenerated(routeControl);
            pdPlant.load(plant);
            // false asks for the business unit used outside invoicing, unlike the invoice and
            // finalization jobs, which pass true.
            long businessUnitId = validateBusinessUnit(request, routeControl.getID(), plant.getID(), false);
            // OK is set before the work starts, so the caller gets OK as soon as the job is
            // queued, not when the documents exist.
            response.setErrorCode("OK");
            startPutUpDocsProcessServiceThread(request, response, routeControl, plant, businessUnitId, dummySession);
        } catch (RestConflictException | RestPreconditionFailedException e) {
            throw e;
        } catch (Exception e) {
            // The message shows the route control ID with any commas removed, the route number,
            // the driving date in the default locale's date format and the plant code.
            ExceptionHandlerServer.writeExceptionToLog(e, MessageFormat.format(res.
                    getString("msgErrorWhenExecutingPutupDocsGenerationWithRCInfo"),
                    String.valueOf(routeControl.getID()).replace(",", ""), routeControl.getRoute().getRouteNumber(),
                    DateFormat.getDateInstance().format(routeControl.getDrivingDate()), plant.getCode()));
            response.setErrorCode("ERROR");
            return response;
        } finally {
            ServerSessionMgr.endNestedSession();
        }

        return response;
    }

    /**
     * Creates a new single-thread executor for each job. submit queues the task, then shutdown
     * lets that one task finish while refusing more, so the thread ends with the job and the
     * caller does not wait.
     */
    private void startPutUpDocsProcessServiceThread(RouteDocumentGeneratorRequestDTO request, RouteDocumentGeneratorResponseDTO response, RouteControl routeControl, Plant plant, long businessUnitId, Session dummySession) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.submit(
                    () -> doRunForPutupDocsGeneration(request, response, routeControl, plant, businessUnitId, dummySession));
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Runs on the worker thread. It starts its own nested session with the same dummy session,
     * because the request thread ends its nested session in its finally block right after
     * submitting.
     */
    private void doRunForPutupDocsGeneration(RouteDocumentGeneratorRequestDTO request, RouteDocumentGeneratorResponseDTO response, RouteControl routeControl, Plant plant, long businessUnitId, Session dummySession) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
        AutomatedRouteDocumentGenerator generator = getBean(AutomatedRouteDocumentGenerator.class);
        try {
            ServerSessionMgr.startNestedSession(dummySession);
            // Logged after the session is started, so the session UUID and business unit shown
            // belong to the dummy session.
            logThread("PutUp Docs Generation", request, businessUnitId);
            generator.doRunForPutupDocsGeneration(businessUnitId, plant, routeControl, request.getWebServiceLogID());
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, MessageFormat.format(
                    res.getString("msgErrorWhenGeneratingPutupDocsWithRCInfo"),
                    String.valueOf(routeControl.getID()).replace(",", ""), routeControl.getRoute().getRouteNumber(),
                    DateFormat.getDateInstance().format(routeControl.getDrivingDate()), plant.getCode()));
            response.setErrorCode("ERROR");
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    /**
     * Same flow as the put-up job with stricter checks, in this order: system settings, route
     * control state, bulk packing, then plant load and the business unit with forInvoicing true.
     * The first failing check decides the error code.
     */
    public RouteDocumentGeneratorResponseDTO startInvoiceProcessService(RouteDocumentGeneratorRequestDTO request) throws Exception {
        ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
        logRequestParams("Invoice Generation", request);
        RouteDocumentGeneratorResponseDTO response = new RouteDocumentGeneratorResponseDTO();

        RouteControl routeControl = getRouteControl(request);
        checkIfRouteControlExists(routeControl);

        final Plant plant = new Plant(routeControl.getPlant().getID());
        try {
            final Session dummySession = serverSessionMgr.createDummySession(plant);
            ServerSessionMgr.startNestedSession(dummySession);
            validateSystemSettings();
            validateRouteControlForInvoiceProcess(routeControl);
            // Can raise RestConflictException RSC027, which the catch below passes through.
            validateIfThereAreItemsToBePackedOnBPA(routeControl);
            pdPlant.load(plant);
            long businessUnitId = validateBusinessUnit(request, routeControl.getID(), plant.getID(), true);
            response.setErrorCode("OK");
            startInvoiceProcessServiceThread(request, response, routeControl, plant, businessUnitId, dummySession);
        } catch (RestConflictException | RestPreconditionFailedException e) {
            throw e;
        } catch (Exception e) {
            ExceptionHandlerServer.writeExceptionToLog(e, MessageFormat.format(res.
                    getString("msgErrorWhenExecutingInvoiceGenerationWithRCInfo"), String.valueOf(routeControl.getID()).replace(",", ""),
                    routeControl.getRoute().getRouteNumber(), DateFormat.getDateInstance().format(routeControl.getDrivingDate()), plant.getCode()));
            response.setErrorCode("ERROR");
            return response;
        } finally {
            ServerSessionMgr.endNestedSession();
        }

        return response;
    }

    private void startInvoiceProcessServiceThread(RouteDocumentGeneratorRequestDTO request, RouteDocumentGeneratorResponseDTO response, RouteControl routeControl, Plant plant, long businessUnitId, Session dummySession) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Each call builds its own executor, so two requests run their generators on separate
            // threads at the same time.
            executor.submit(() -> doRunForInvoiceGeneration(request, response, routeControl, plant, businessUnitId, dummySession));
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Mirrors the put-up worker but calls the generator's invoice method.
     */
    private void doRunForInvoiceGeneration(RouteDocumentGeneratorRequestDTO request, RouteDocumentGeneratorResponseDTO response, RouteControl routeControl, Plant plant, long businessUnitId, Session dummySession) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
        AutomatedRouteDocumentGenerator generator = getBean(AutomatedRouteDocumentGenerator.class);
        try {
            ServerSessionMgr.startNestedSession(dummySession);
            logThread("Invoice Generation", request, businessUnitId);
            generator.doRunForInvoiceGeneration(businessUnitId, plant, routeControl, request.getWebServiceLogID());
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, MessageFormat.format(
                    res.getString("msgErrorWhenGeneratingInvoicesWithRCInfo"),
                    String.valueOf(routeControl.getID()).replace(",", ""), routeControl.getRoute().getRouteNumber(),
                    DateFormat.getDateInstance().format(routeControl.getDrivingDate()), plant.getCode()));
            response.setErrorCode("ERROR");
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    /**
     * Only RestPreconditionFailedException is passed through here; none of this method's own
     * checks raise a conflict.
     */
    public RouteDocumentGeneratorResponseDTO startRouteFinalizationProcessService(RouteDocumentGeneratorRequestDTO request) throws Exception {
        ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
        logRequestParams("Route Finalization", request);
        RouteDocumentGeneratorResponseDTO response = new RouteDocumentGeneratorResponseDTO();

        RouteControl routeControl = getRouteControl(request);
        checkIfRouteControlExists(routeControl);

        final Plant plant = new Plant(routeControl.getPlant().getID());

        try {
            final Session dummySession = serverSessionMgr.createDummySession(plant);
            ServerSessionMgr.startNestedSession(dummySession);
            validateSystemSettings();
            // Resolved before the route control checks, so a missing business unit (RSC015) is
            // reported ahead of RSC028 to RSC031.
            long businessUnitId = validateBusinessUnit(request, routeControl.getID(), plant.getID(), true);
            validateRouteControlForRouteFinalizationProcess(routeControl);
            pdPlant.load(plant);
            response.setErrorCode("OK");
            startRouteFinalizationProcessServiceThread(request, response, routeControl, plant, businessUnitId, dummySession);
        } catch (RestPreconditionFailedException e) {
            throw e;
        } catch (Exception e) {
            ExceptionHandlerServer.writeExceptionToLog(e, MessageFormat.format(res.
                            getString("msgErrorWhenExecutingRouteFinalizationWithRCInfo"),
                    String.valueOf(routeControl.getID()).replace(",", ""),
                    routeControl.getRoute().getRouteNumber(), DateFormat.getDateInstance().format(routeControl.getDrivingDate()), plant.getCode()));
            response.setErrorCode("ERROR");
            return response;
        } finally {
            ServerSessionMgr.endNestedSession();
        }

        return response;
    }

    /**
     * Public, unlike the other two thread starters, but it behaves the same way.
     */
    public void startRouteFinalizationProcessServiceThread(RouteDocumentGeneratorRequestDTO request, RouteDocumentGeneratorResponseDTO response, RouteControl routeControl, Plant plant, long businessUnitId, Session dummySession) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.submit(() -> doRunForRouteFinalization(request, response, routeControl, plant, businessUnitId, dummySession));
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Worker for finalization, with the same session handling as the other two workers.
     */
    private void doRunForRouteFinalization(RouteDocumentGeneratorRequestDTO request, RouteDocumentGeneratorResponseDTO response, RouteControl routeControl, Plant plant, long businessUnitId, Session dummySession) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("RouteDocumentGenerator_Res");
        AutomatedRouteDocumentGenerator generator = getBean(AutomatedRouteDocumentGenerator.class);
        try {
            ServerSessionMgr.startNestedSession(dummySession);
            logThread("Route Finalization", request, businessUnitId);
            generator.doRunForRouteFinalization(businessUnitId, plant, routeControl, request.getWebServiceLogID());
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, MessageFormat.format(res.
                            getString("msgErrorWhenFinalizingRouteWithRCInfo"),
                    String.valueOf(routeControl.getID()).replace(",", ""),
                    routeControl.getRoute().getRouteNumber(), DateFormat.getDateInstance().format(routeControl.getDrivingDate()),
                    plant.getCode()));
            response.setErrorCode("ERROR");
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    private void logRequestParams(String processName, RouteDocumentGeneratorRequestDTO request) {
        logger.debug("Request params {} : plant: {}  route number: {}  driving date {} web service log {}", processName,
                request.getPlantCode(), request.getRouteNumber(), request.getDrivingDate(), request.getWebServiceLogID());
    }

    private void logBusinessUnits(RouteDocumentGeneratorRequestDTO request, long routeControlId, long plantId, long businessUnitId) {
        logger.debug("For web service log {} route control {} and plant {}, there is bussines unit {} ", request.getWebServiceLogID(), routeControlId, plantId, businessUnitId);
    }

    /**
     * Records the thread ID and name with the session's UUID and identity hash, so a log reader
     * can match the worker to the session and business unit it ran with.
     */
    private void logThread(String processName, RouteDocumentGeneratorRequestDTO request, long businessUnitId) {
        logger.debug("Start {} for web service log {} thread [{} - {}] business unit {} session [{} - {}] with its bussines unit {}", processName,
                request.getWebServiceLogID(), Thread.currentThread().getId(), Thread.currentThread().getName(),
                businessUnitId, ServerSessionMgr.getCurrentSession().getSessionUUID(),
                System.identityHashCode(ServerSessionMgr.getCurrentSession()), ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
    }

    /**
     * Fails with RSC013 only when all three settings are on; if any one is off it returns.
     * Example: SETTLEMENTACTIVE on, FULLUSEDELIVERYNOTE on and PACKINGNOTEOBLIGATED off returns
     * normally.
     */
    private void validateSystemSettings() throws RestPreconditionFailedException, ServerArchipelException {
        boolean settingSettlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
        boolean settingFullUseDeliveryNote = systemSettingsAndModulesMgr.getBooleanSettingValue("FULLUSEDELIVERYNOTE");
        boolean settingPackingnoteObligated = systemSettingsAndModulesMgr.getBooleanSettingValue("PACKINGNOTEOBLIGATED");

        if (!settingSettlementActive || !settingFullUseDeliveryNote || !settingPackingnoteObligated) {
            return;
        }

        throw new RestPreconditionFailedException("RSC013");
    }

    /**
     * The forInvoicing flag is passed through to the lookup. A result of zero or less means none
     * was found and becomes RSC015; a positive ID is logged and returned.
     */
    private long validateBusinessUnit(RouteDocumentGeneratorRequestDTO request, long routeControlId, long plantId, boolean forInvoicing) throws RestPreconditionFailedException, ServerArchipelException {
        long businessUnitId = pdBusinessUnit.getBusinessUnitIdForRouteControlAndPlant(routeControlId, plantId, forInvoicing);

        if (businessUnitId <= 0) {
            throw new RestPreconditionFailedException("RSC015");
        }
        logBusinessUnits(request, routeControlId, plantId, businessUnitId);
        return businessUnitId;
    }

    /**
     * Invoice status values above 1 give RSC016 as a conflict; 0 and 1 pass.
     */
    private static void checkIfRouteControlHasInvoicesAlreadyGenerated(RouteControl routeControl) throws RestConflictException, RestPreconditionFailedException {
        if (routeControl.getInvoicesGenStatus() > 1) {
            throw new RestConflictException("RSC016");
        }
    }

    /**
     * Runs only when both the BULKPACKINGASSISTANT and FACILITYSERVICE modules are present;
     * otherwise nothing is checked.
     */
    private void validateIfThereAreItemsToBePackedOnBPA(RouteControl routeControl) throws ServerArchipelException, RestConflictException {
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT) &&
                systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE)) {
            // Looks back exactly seven days from the original driving date, not the current one,
            // for a bulk-packed route control of the same route.
            boolean isRouteControlBulkPackedForPreviousWeek = pdRouteControl.existsRouteControlBulkPackedForPreviousWeek(
                    routeControl.getRoute().getID(), ABSDateUtils.getDateMinusDays(routeControl.getOriginalDrivingDate(), 7));
            if (isRouteControlBulkPackedForPreviousWeek) {
                int bulkPackingStatusForCurrentRoute = pdRouteControlExtraInfo.getRouteBulkPackingStatus(routeControl.getID());
                // Statuses 3 and 4 pass. Any other status fails with RSC027 unless the current
                // system user's group may invoice incomplete bulk routes. Example: status 2 with
                // that permission off throws, and status 2 with it on passes.
                if (bulkPackingStatusForCurrentRoute != 3
                        && bulkPackingStatusForCurrentRoute != 4 &&
                        !pdUserGroup.isInvoiceIncompleteBulkRoutesForSystemUser(ServerSessionMgr.getCurrentSysUserID())) {
                    throw new RestConflictException("RSC027");
                }
            }
        }
    }

    /**
     * Requires invoice status 1 or lower and settlement status 1 before the settings are read.
     */
    private void validateRouteControlForInvoiceProcess(RouteControl routeControl) throws RestConflictException, RestPreconditionFailedException, ServerArchipelException {
        checkIfRouteControlHasInvoicesAlreadyGenerated(routeControl);
        checkIfRouteControlIsSettled(routeControl);

        boolean settingSettlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
        boolean settingFullUseDeliveryNote = systemSettingsAndModulesMgr.getBooleanSettingValue("FULLUSEDELIVERYNOTE");
        boolean settingPackingnoteObligated = systemSettingsAndModulesMgr.getBooleanSettingValue("PACKINGNOTEOBLIGATED");

        // Throws RSC019 when settlement is off, when packing notes are required and packing status
        // is 1 or lower, or when FULLUSEDELIVERYNOTE is on. validateSystemSettings already rejects
        // the case where all three are on. So a route passes only with settlement on, full use
        // off, and either packing notes not required or packing status above 1.
        if (!settingSettlementActive ||
                (settingPackingnoteObligated && routeControl.getPackingstatus() <= 1)
                || settingFullUseDeliveryNote) {
            throw new RestPreconditionFailedException("RSC019");
        }
    }

    /**
     * Checks run in order: settled, then invoices at status 3 with tax pending (else RSC028), then
     * PDA status 0 (RSC029), finalization status 0 (RSC030) and no finalization in progress
     * (RSC031).
     */
    private void validateRouteControlForRouteFinalizationProcess(RouteControl routeControl) throws
            RestPreconditionFailedException, ServerArchipelException {
        checkIfRouteControlIsSettled(routeControl);
        if (routeControl.getInvoicesGenStatus() == 3 &&
                routeControl.getRouteControlExtraInfo().getTaxStatus() == PDRouteControlExtraInfo.TAX_PENDING) {
            if (routeControl.getPocketPCStatus() != 0) {
                throw new RestPreconditionFailedException("RSC029");
            } else if (routeControl.getRouteControlExtraInfo().getFinalizationStatus() != 0) {
                throw new RestPreconditionFailedException("RSC030");
            } else if (routeControlFinalizationService.hasFinalizationInProgress(routeControl.getID())) {
                throw new RestPreconditionFailedException("RSC031");
            }
        } else {
            throw new RestPreconditionFailedException("RSC028");
        }
    }

    /**
     * Only settlement status 1 counts as settled; any other value gives RSC018.
     */
    private static void checkIfRouteControlIsSettled(RouteControl routeControl) throws RestPreconditionFailedException {
        if (routeControl.getSettlementstatus() != 1) {
            throw new RestPreconditionFailedException("RSC018");
        }
    }

    /**
     * Public and static; turns a null lookup result into RSC017.
     */
    public static void checkIfRouteControlExists(RouteControl routeControl) throws RestPreconditionFailedException {
        if (routeControl == null) {
            throw new RestPreconditionFailedException("RSC017");
        }
    }

    /**
     * Rejects an empty plant code (RSC010), then a route number of 0 or less (RSC011), then a
     * driving date of 0 or less (RSC012), stopping at the first failure.
     */
    public static void validateRequestParams(RouteDocumentGeneratorRequestDTO request) throws
            RestBadRequestException {
        if (ABSStringUtils.isEmpty(request.getPlantCode())) {
            throw new RestBadRequestException("RSC010");
        }
        if (request.getRouteNumber() <= 0) {
            throw new RestBadRequestException("RSC011");
        }
        if (request.getDrivingDate() <= 0) {
            throw new RestBadRequestException("RSC012");
        }
    }

    /**
     * The request's driving date is a long that ABSDateUtils turns into a LocalDate, then into
     * java.sql.Date for the query; callers treat a null result as not found.
     */
    public RouteControl getRouteControl(RouteDocumentGeneratorRequestDTO requestDTO) throws ServerArchipelException {
        final Date drivingDate = Date.valueOf(ABSDateUtils.fromLongToLocalDate(requestDTO.getDrivingDate()));
        return pdRouteControl.getRouteControlForRouteNumberAndDate(requestDTO.getPlantCode(),
                requestDTO.getRouteNumber(), drivingDate);
    }

    /**
     * Runs without a dummy session or try block, so any failure reaches the caller. Status values
     * are read again by route control ID rather than taken from the loaded RouteControl.
     */
    public RouteDocumentGeneratorGetStatusResponseDTO getRouteControlStatusService(RouteDocumentGeneratorRequestDTO request) throws Exception {

        RouteControl routeControl = getRouteControl(request);
        checkIfRouteControlExists(routeControl);

        RouteControlStatusDTO routeControlStatusDTO = pdRouteControl.getPackingAndInvoiceGeneratedStatus(routeControl.getID());
        RouteDocumentGeneratorGetStatusResponseDTO response = new RouteDocumentGeneratorGetStatusResponseDTO();

        response.setErrorCode("OK");
        response.setPutUpDocStatus(routeControlStatusDTO.getPackingStatus());
        response.setInvoiceGenerationStatus(computeInvoiceGenerationStatus(routeControlStatusDTO.getInvoicesGenerated(),
                routeControlStatusDTO.getTaxStatus()));
        response.setPdaStatus(routeControlStatusDTO.getPocketPcStatus());
        response.setSoilTicketsPrinted(computeSoilTicketPrinted(routeControlStatusDTO));
        response.setFinalizationStatus(computeFinalizationStatus(routeControlStatusDTO));

        return response;
    }

    /**
     * A finalization with a start time but no end time is reported as 3 whatever the stored status
     * says; otherwise the stored status is returned.
     */
    private static int computeFinalizationStatus(RouteControlStatusDTO routeControlStatusDTO) {
        if ((routeControlStatusDTO.getRouteFinalizationStartTime() != null) &&
                (routeControlStatusDTO.getRouteFinalizationEndTime() == null)) {
            return 3;
        }

        return routeControlStatusDTO.getFinalizationStatus();
    }

    /**
     * The checks are ordered: "N" gives 1; "Y" with no existing soil ticket but a past one gives
     * 3; any other "Y" gives 2; null or any other text gives 0. The test for 3 must come before
     * the plain "Y" test, or it could never be reached.
     */
    private static int computeSoilTicketPrinted(RouteControlStatusDTO routeControlStatusDTO) {
        String soilTicketPrinted = routeControlStatusDTO.getSoilTicketPrinted();
        if ("N".equals(soilTicketPrinted)) {
            return 1;
        } else if ("Y".equals(soilTicketPrinted) && !routeControlStatusDTO.isExistSoilTicket()
                && routeControlStatusDTO.isPastSoilTicket()) {
            return 3;
        } else if ("Y".equals(soilTicketPrinted)) {
            return 2;
        }

        return 0;
    }

    /**
     * Maps 1 to 1, 2 and 4 to 2, 3 to a value that depends on tax status, and anything else to 0.
     * Example: invoicesGenerated 3 with tax status 1 gives 4.
     */
    private static int computeInvoiceGenerationStatus(int invoicesGenerated, int taxStatus) {
        int invoiceGenerationStatus;
        switch (invoicesGenerated) {
            case 1:
                invoiceGenerationStatus = 1;
                break;
            case 3:
                invoiceGenerationStatus = computeInvoiceGenerationStatusByTaxStatus(taxStatus);
                break;
            case 2:
            case 4:
                invoiceGenerationStatus = 2;
                break;
            default:
                invoiceGenerationStatus = 0;
        }
        return invoiceGenerationStatus;
    }

    /**
     * Tax status 0, 1, 2 and 3 map to 3, 4, 5 and 10; any other value gives 0, the same code as an
     * unknown invoice status.
     */
    private static int computeInvoiceGenerationStatusByTaxStatus(int taxStatus) {
        int status;
        switch (taxStatus) {
            case 0:
                status = 3;
                break;
            case 1:
                status = 4;
                break;
            case 2:
                status = 5;
                break;
            case 3:
                status = 10;
                break;
            default:
                status = 0;
                break;
        }
        return status;
    }

}
