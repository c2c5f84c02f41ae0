package obvatia.rest.gateway.service;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.DeliveryNoteCancelLinesProcessing;
import obvatia.bl.delivery.DeliveryNoteCanceller;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.rest.PDPackingNoteLineRest;
import obvatia.dal.rest.PDPackingNoteRest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddPackingNoteResponseDTO;
import obvatia.rest.gateway.dtos.CancelPackingNoteRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.PackingNoteAddRequestDTO;
import obvatia.rest.gateway.dtos.PackingNoteResponseDTO;
import obvatia.rest.gateway.dtos.PackingNoteUpdateRequestDTO;
import obvatia.rest.gateway.exception.RestBadRequestException;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PackingNoteService extends GenericService{

    private PDPackingNoteLineRest pdPackingNoteLineRest;

    private PDPackingNoteRest pdPackingNoteRest;

    private PDPackingNote pdPackingNote;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PDRouteControl pdRouteControl;

    private PDRoute pdRoute;

    private PDStop pdStop;

    private AppServerCache appServerCache;

    private PDCustomerActivities pdCustomerActivities;

    private PDStandardDelivery pdStandardDelivery;

    private RestServicesCommonMethods servicesUtils;

    private DeliveryService deliveryService;

    private BillingService billingService;

    /**
     * Retrieves a packing note by its number.
     *
     * @param noteNumber the number of the packing note to retrieve
     * @return the packing note response DTO containing the packing note details
     * @throws RestWebServicesException if the note number is invalid or the packing note is not found
     * @throws ServerArchipelException  if there is an error while retrieving the packing note
     */
    public PackingNoteResponseDTO getPackingNoteByNoteNumber (long noteNumber)
            throws RestWebServicesException, ServerArchipelException {
        if(noteNumber <= 0) {
            throw new RestBadRequestException("PNT013");
        }

        PackingNoteResponseDTO packingNote = pdPackingNoteRest.getPackingNote(noteNumber);

        if (packingNote == null) {
            throw new RestPreconditionFailedException("PNT005");
        }

        // Only notes with origin 1, the value createPackingNote assigns, are exposed through this
        // endpoint. Notes from other origins are reported as a precondition failure rather than as
        // not found.
        if(packingNote.getOrigin() != 1) {
            throw new RestPreconditionFailedException("PNT014");
        }

        packingNote.setPackingNoteLines(pdPackingNoteLineRest.getPackingNoteLines(noteNumber));

        return packingNote;
    }

    /**
     * Adds a new packing note based on the provided request.
     *
     * @param request the DTO containing the packing note details to be added
     * @return the response DTO containing the created packing note number and error code
     * @throws RestWebServicesException if the request parameters are invalid
     * @throws ServerArchipelException  if there is an error while processing the request
     */
    public GatewayResponseDTO addPackingNote(PackingNoteAddRequestDTO request)
            throws RestWebServicesException, ServerArchipelException {
        validateAddPNRequestParams(request);

        AddPackingNoteResponseDTO response = new AddPackingNoteResponseDTO();
        long noteNumber = processAddPackingNote(request);

        response.setNoteNumber(noteNumber);
        response.setErrorCode("OK");

        return response;
    }

    /**
     * Validates the parameters of the add packing note request.
     *
     * @param request the DTO containing the packing note details to validate
     * @throws RestWebServicesException if any of the request parameters are invalid
     */
    private void validateAddPNRequestParams(PackingNoteAddRequestDTO request) throws RestWebServicesException {
        if(request.getCustomerNumber() <= 0) {
            throw new RestBadRequestException("PNT008");
        }

        if(request.getDepartmentNumber() <= 0) {
            throw new RestBadRequestException("CUS112");
        }

        if(request.getDistributionPointNumber() <= 0) {
            throw new RestBadRequestException("CUS113");
        }

        if (request.getDeliveryDate() == null) {
            throw new RestBadRequestException("PNT011");
        }

        Date deliveryDate = servicesUtils.validateDate(request.getDeliveryDate());

        // Dates are compared at day level against today, so a delivery date of today is accepted
        // and only earlier days are rejected.
        if (deliveryDate.before(Date.valueOf(LocalDate.now()))) {
            throw new RestPreconditionFailedException("PNT012");
        }

        if (request.getBusinessUnitCode() == null || request.getBusinessUnitCode().isEmpty()) {
            throw new RestBadRequestException("BUN004");
        }

        if (request.getInvoiceBusinessUnitCode() == null || request.getInvoiceBusinessUnitCode().isEmpty()) {
            throw new RestBadRequestException("PNT007");
        }

        if (request.getPlantDepartmentCode() == null || request.getPlantDepartmentCode().isEmpty()) {
            throw new RestBadRequestException("PNT009");
        }

        // Length limits follow the presence checks above, so the three required codes are non-null
        // by the time their lengths are read. Optional codes are only length-checked when present.
        if(request.getDeliveryPointCode() != null && request.getDeliveryPointCode().length() > 6) {
            throw new RestPreconditionFailedException("CUS107", "Delivery Point Code");
        }

        if(request.getBusinessUnitCode().length() > 6) {
            throw new RestPreconditionFailedException("CUS107", "Business Unit Code");
        }

        if(request.getInvoiceBusinessUnitCode().length() > 6) {
            throw new RestPreconditionFailedException("CUS107",
                    "Invoice Business Unit Code");
        }

        if(request.getPlantDepartmentCode().length() > 6) {
            throw new RestPreconditionFailedException("CUS107",
                    "Plant Department Code");
        }

        if(request.getTransportArticleCode() != null && request.getTransportArticleCode().length() > 6) {
            throw new RestPreconditionFailedException("CUS107",
                    "Transport Article Code");
        }

        if(request.getReferenceNumber() != null && request.getReferenceNumber().length() > 30) {
            throw new RestPreconditionFailedException("CUS107", "Reference Number");
        }
    }

    /**
     * Validates the parameters of the update packing note request.
     *
     * @param noteNumber the number of the packing note to update
     * @param request the DTO containing the packing note details to update
     * @throws RestWebServicesException if any of the request parameters are invalid
     */
    private void validateUpdatePNRequestParams(long noteNumber, PackingNoteUpdateRequestDTO request)
            throws RestWebServicesException {
        if(noteNumber <= 0) {
            throw new RestBadRequestException("PNT013");
        }

        if(request.getDeliveryDate() != null) {
            Date deliveryDate = servicesUtils.validateDate(request.getDeliveryDate());

            if (deliveryDate.before(Date.valueOf(LocalDate.now()))) {
                throw new RestPreconditionFailedException("PNT012");
            }
        }

        if(request.getTransportArticleCode() != null && request.getTransportArticleCode().length() > 6) {
            throw new RestPreconditionFailedException("CUS107",
                    "Transport Article Code");
        }

        if(request.getReferenceNumber() != null && request.getReferenceNumber().length() > 30) {
            throw new RestPreconditionFailedException("CUS107", "Reference Number");
        }
    }

    /**
     * Processes the addition of a new packing note.
     *
     * @param request the DTO containing the packing note details to add
     * @return the number of the created packing note
     * @throws RestWebServicesException if any validation fails during processing
     * @throws ServerArchipelException if an error occurs during processing
     */
    public long processAddPackingNote(PackingNoteAddRequestDTO request)
            throws RestWebServicesException, ServerArchipelException {
        Customer customer = servicesUtils.retrieveCustomerFromRequest(request.getCustomerNumber());
        // The delivery date arrives as a long and is turned into a LocalDate before it is
        // converted. validateAddPNRequestParams has already rejected null and past values.
        Date deliveryDate = Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getDeliveryDate()));

        // The customer must be active on the delivery date. The active date must be on or before
        // it, and the inactive date must fall strictly after it; otherwise CUS009 is thrown at the
        // end.
        if (ABSDateUtils.compareSQLDates(customer.getDateInactive(), deliveryDate) > 0 &&
                ABSDateUtils.compareSQLDates(customer.getDateActive(), deliveryDate) <= 0) {
            Department department = servicesUtils.retrieveDepartmentFromRequest(request.getDepartmentNumber(),
                    customer.getID(), false);
            DistributionPoint distributionPoint = servicesUtils.retrieveDistributionPointFromRequest(
                    request.getDistributionPointNumber(), department.getID(), false);

            BusinessUnit businessUnit =
                    servicesUtils.retrieveBusinessUnitFromRequest(request.getBusinessUnitCode(), customer.getID(), true, true);
            long invoiceBusinessUnitID = getInvoiceBusinessUnit(request);

            // Both business unit codes must be a combination configured for this customer.
            // Resolving each code on its own does not prove that they belong together.
            if (!pdCustomerActivities.existsProcessingBUAndInvoiceBUForCustomer(customer.getID(),
                    request.getBusinessUnitCode(), request.getInvoiceBusinessUnitCode())) {
                throw new RestPreconditionFailedException("CUS119");
            }

            // The transport article comes from the request when one is given; otherwise it falls
            // back to the distribution point's standard delivery.
            long transportArtID = getTransportArticle(request, distributionPoint);
            long plantDeptID = getPlantDepartment(request, businessUnit);

            DeliveryPoint deliveryPoint = servicesUtils
                    .retrieveDeliveryPointFromRequest(request.getDeliveryPointCode(), customer.getID());

            PackingNote pn = new PackingNote();
            pn.setDeliveryDate(deliveryDate);
            pn.setDistributionPoint(distributionPoint);
            pn.setDeliveryPoint(deliveryPoint);
            pn.setPlantDepartment(new PlantDepartment(plantDeptID));
            pn.setTransportArticle(new TransportArticle(transportArtID));
            pn.setRemark(calculateRemark(request.getRemark()));
            // The distribution point's packing-note remark is trimmed with the same limit as the
            // request remark.
            pn.setPnRemark(calculateRemark(distributionPoint.getRemarkOnPackingNote()));
            pn.setReferenceNumber(request.getReferenceNumber());
            pn.setProcessBU(businessUnit);
            pn.setInvoiceBU(new BusinessUnit(invoiceBusinessUnitID));

            createPackingNote(pn, customer.getID());

            return pn.getNoteNumber();
        }

        throw new RestPreconditionFailedException("CUS009", request.getCustomerNumber());
    }

    /**
     * Retrieves the ID of the Invoice Business Unit based on the provided invoice code.
     */
    private static long getInvoiceBusinessUnit(PackingNoteAddRequestDTO request) throws RestPreconditionFailedException {
        long invoiceBusinessUnit;

        try {
            invoiceBusinessUnit = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "BUSINESSUNIT_ID",
                    request.getInvoiceBusinessUnitCode());
        } catch (Exception e) {
            // Any lookup failure, including an unknown code, is reported as PNT010. The underlying
            // exception is not logged here.
            throw new RestPreconditionFailedException("PNT010");
        }

        return invoiceBusinessUnit;
    }

    /**
     * Retrieves the ID of the Plant Department based on the provided plant department code and business unit.
     */
    private static long getPlantDepartment(PackingNoteAddRequestDTO request, BusinessUnit businessUnit)
            throws RestPreconditionFailedException {
        long plantDepartmentID;

        try {
            // A plant department code is only unique within a plant, so the lookup matches both
            // the code and the plant of the processing business unit.
            plantDepartmentID = HelperService
                    .getIDByCode("PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", 2,
                            new String[] {"CODE", "PLANT_ID"},
                            new Object[] {request.getPlantDepartmentCode(), businessUnit.getPlant().getID()});
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            throw new RestPreconditionFailedException("BUN002");
        }

        return plantDepartmentID;
    }

    /**
     * Retrieves the transport article based on the provided request or default standard delivery.
     */
    private long getTransportArticle(PackingNoteAddRequestDTO request, DistributionPoint distributionPoint)
            throws RestPreconditionFailedException {
        long transportArtID;

        // Both null and empty text mean "not given" and select the standard-delivery fallback.
        if (request.getTransportArticleCode() != null && !"".equals(request.getTransportArticleCode())) {
            transportArtID = servicesUtils.validateTransportArticle(request.getTransportArticleCode());
        } else {
            try {
                long stdID = pdStandardDelivery.getDeliveryStandardForDistributionPoint(distributionPoint.getID());
                StandardDelivery sd = new StandardDelivery(stdID);
                pdStandardDelivery.loadInfo(sd);

                transportArtID = sd.getTransportArticle().getID();
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                throw new RestPreconditionFailedException("PNT001");
            }
        }

        return transportArtID;
    }

    /**
     * Retrieves the extended remark setting from system settings.
     *
     * @return an integer representing the setting value; 0 if not found or invalid.
     */
    private int getExtendedRemarkSS() {
        int extendedRemark = 0;

        try {
            extendedRemark = systemSettingsAndModulesMgr.getIntSettingValue(
                    getSession().getCurrentBusinessUnit().getPlant(), "EXTENDEDREMARK");
        } catch (Exception e) {
            // A missing or unreadable setting counts as 0, which selects the short 80-character
            // remark limit.
            extendedRemark = 0;
        }

        return extendedRemark;
    }

    /**
     * Creates a new packing note based on the provided details.
     *
     * @param pn the PackingNote object to be created
     * @param custID the ID of the customer associated with the packing note
     * @return the number of the created packing note, or 0 if the creation failed
     * @throws ServerArchipelException if an error occurs during creation
     */
    private long createPackingNote(PackingNote pn, long custID) throws ServerArchipelException {
        // Any exception in the steps below is handed to ExceptionHandlerServer.handle and the
        // method then falls through to return 0. The caller processAddPackingNote ignores that
        // return value and reads pn.getNoteNumber() instead, so what it reports depends on how far
        // this block got before the failure.
        try {
            // Origin 1 marks a note created through this gateway. getPackingNoteByNoteNumber,
            // cancelPackingNote and processUpdatePackingNote all reject notes whose origin is not
            // 1, so changing this value would make gateway-created notes unreachable through the
            // same API.
            pn.setOrigin(1);
            pn.setStatus(new Status(appServerCache.getStatusID("PN", "10",
                    getSession().getLocale())));
            // The code is set on the Status object by hand after it is built from the ID alone.
            // Cancel and update compare the status code against "10" and "20", not the ID.
            pn.getStatus().setCode("10");
            Date deliveryDate = pn.getDeliveryDate();
            // Production date and original date both start equal to the delivery date. Week, day
            // and year below are also derived from that same date.
            pn.setProductionDate(deliveryDate);
            pn.setOriginalDate(deliveryDate);
            pn.setReferenceNumber(pn.getReferenceNumber());
            pn.setWeek(ABSDateUtils.getWeekNumber(deliveryDate));
            pn.setDayNumber(ABSDateUtils.getABSDayOfWeek(deliveryDate));
            pn.setYear(ABSDateUtils.getYearNumber(deliveryDate));
            // setPNRoute swallows its own errors, for example when the route list is empty, and
            // leaves the route as it was. A failure there does not abort creation, and the route
            // chosen later at line 421 overwrites it anyway.
            setPNRoute(pn, custID, deliveryDate);
            pn.setSequenceNumber((byte) 1);
            pn.setOccupancy((short) 100);

            // The route stop is looked up first for the note's specific delivery point. When
            // nothing matches, the lookup is retried with -1 in place of the delivery point ID.
            RouteStop rs =
                    deliveryService.getRouteStopForCustomerForDate(custID, deliveryDate,
                            pn.getDeliveryPoint().getID(), pn.getProcessBU().getID());

            if (rs == null) {
                rs = deliveryService.getRouteStopForCustomerForDate(custID, deliveryDate, -1, pn.getProcessBU().getID());
            }

            // If neither lookup finds a route stop, the route stays null. determineRouteControl
            // then returns null without creating anything, and the fallback branch below is used.
            Route route = rs == null ? null : rs.getRoute();
            RouteControl routeControl = determineRouteControl(deliveryDate, pn.getProcessBU(), route);
            Stop stop = null;

            if (routeControl != null) {
                stop = billingService.getStopForRouteControlAndCustomer(new Customer(custID), routeControl, rs);
            } else {
                // Without a route control, the stop is taken from an existing stop for the
                // customer on that date. Its route control and route are loaded and adopted in
                // place of the route-stop result.
                stop = pdStop.getStopForCustomerForDate(custID, deliveryDate);

                if (stop != null) {
                    pdRouteControl.loadInfo(stop.getRouteControl());
                    pdRoute.loadInfo(stop.getRouteControl().getRoute());
                    routeControl = stop.getRouteControl();

                    // Packing status 1 is moved to 2 once a note is attached. This mirrors the
                    // same transition in determineRouteControl.
                    if (routeControl != null && routeControl.getPackingstatus() == 1) {
                        pdRouteControl.updateRouteControlPackingStatus(routeControl.getID(),
                                2);
                    }

                    route = routeControl != null ? routeControl.getRoute() : null;
                    // rs is cleared so that the stop number comes from the stop found here, not
                    // from the earlier route stop.
                    rs = null;
                }
            }

            pn.setRouteControl(routeControl);
            pn.setRoute(route);
            pn.setStop(stop);

            if (stop != null) {
                pn.setStopNumber(stop.getStopNumber());
            } else {
                // When there is neither a stop nor a route stop, the stop number is 0.
                pn.setStopNumber(rs == null ? 0 : rs.getStopNumber());
            }

            // A note number is only drawn when none is set yet. The sequence is keyed on the
            // process business unit's code, not its ID.
            if (pn.getNoteNumber() == 0) {
                long noteNumber = pdPackingNote.getNoteNumber(pn.getProcessBU().getCode());
                pn.setNoteNumber(noteNumber);
            }

            pn.setConsignmentNoteID(-999L);

            pdPackingNote.create(pn);
            return pn.getNoteNumber();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        return 0;
    }

    /**
     * Sets the route for the packing note based on the provided details.
     *
     * @param pn the PackingNote object to set the route for
     * @param custID the ID of the customer associated with the packing note
     * @param deliveryDate the date of delivery
     */
    private void setPNRoute(PackingNote pn, long custID, Date deliveryDate) {
        try {
            List<Route> route = pdRoute.getRoutesForPendingDeliveries(deliveryDate, custID,
                    pn.getDeliveryPoint().getID());
            pn.setRoute(route.get(0));
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Determines the route control for the given delivery date, business unit, and route.
     *
     * @param deliveryDate the date of delivery
     * @param bu the business unit associated with the delivery
     * @param route the route for the delivery
     * @return the determined RouteControl object or null if not applicable
     * @throws ServerArchipelException if an error occurs during processing
     */
    private RouteControl determineRouteControl(Date deliveryDate, BusinessUnit bu, Route route)
            throws ServerArchipelException {
        // An existing route control for the route and date is reused when one exists. A new one is
        // created only when the route is known, none exists yet, and EXPORTCHARSET is not 1.
        RouteControl routeControl = null;
        // Routes only get a route control created automatically when the plant's EXPORTCHARSET
        // setting is not 1.
        int val = systemSettingsAndModulesMgr.getIntSettingValue(bu.getPlant(), "EXPORTCHARSET");
        boolean createRouteControl = (val != 1);

        if (route != null) {
            routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);

            if (routeControl != null && routeControl.getPackingstatus() == 1) {
                pdRouteControl.updateRouteControlPackingStatus(routeControl.getID(),
                        2);
            }
        }

        if (route != null && routeControl == null && createRouteControl) {
            pdRoute.loadInfo(route);

            final PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
            // A newly created route control is given packing status 2 directly, matching the
            // status an existing one is moved to above.
            routeControl = packingNoteGenerator.createNewRouteControl(route, deliveryDate,
                    route.getPlant(), 2, true);
        }

        return routeControl;
    }

    /**
     * Cancels a packing note based on the provided request.
     *
     * @param request the CancelPackingNoteRequestDTO containing the details of the packing note to cancel
     * @return a GatewayResponseDTO indicating the result of the cancellation operation
     * @throws ServerArchipelException  If a fatal server error occurs during the cancellation process
     * @throws RestWebServicesException If a REST web service error occurs
     */
    public GatewayResponseDTO cancelPackingNote(CancelPackingNoteRequestDTO request)
            throws ServerArchipelException, RestWebServicesException {
        validateCancelPackingNoteRequest(request);

        PackingNote pn = servicesUtils.validatePackingNote(request.getNoteNumber());

        // Only notes in status 10 or 20 can be cancelled. The note is then moved to the status
        // whose code is 40.
        if (!"10".equals(pn.getStatus().getCode()) &&
                !"20".equals(pn.getStatus().getCode())) {
            throw new RestPreconditionFailedException("PNT006");
        }

        //only packing notes with origin 1 can be cancelled
        if (pn.getOrigin() != 1) {
            throw new RestPreconditionFailedException("PNT014");
        }

        GatewayResponseDTO response = new GatewayResponseDTO();
        long statusCancelled = appServerCache.getStatusID("PN", "40",
                getSession().getLocale());

        DeliveryNoteCanceller noteCanceller = Main.getBean(DeliveryNoteCanceller.class);
        // The canceller receives the cancelled status ID and the restore flag. That flag was
        // checked for null beforehand, so it is never missing here.
        noteCanceller.cancel(null, pn, statusCancelled, request.isRestoreDeliveryVariations());

        if(pn.getAllPackingNoteLines() != null) {
            DeliveryNoteCancelLinesProcessing lineProcessor = Main.getBean(DeliveryNoteCancelLinesProcessing.class);
            lineProcessor.tryUpdateQuantityForPNLinesForORS(pn.getAllPackingNoteLines());
        }

        // After cancellation, the packing status of the note's route control is recomputed so it
        // reflects the removed note.
        if (pn.getRouteControl() != null) {
            RouteControl rc = pn.getRouteControl();
            pdRouteControl.updateRouteControlPackingStatus(rc);
        }

        response.setErrorCode("OK");
        return response;
    }

    /**
     * Validates the request to cancel a packing note.
     *
     * @param request the CancelPackingNoteRequestDTO containing the packing note details
     * @throws RestWebServicesException if the request contains invalid or missing parameters
     */
    private static void validateCancelPackingNoteRequest(CancelPackingNoteRequestDTO request)
            throws RestWebServicesException {
        if(request.getNoteNumber() <= 0) {
            throw new RestPreconditionFailedException("PNT013");
        }

        // The restore flag is a nullable Boolean, and the client must state it explicitly; there
        // is no default.
        if(request.isRestoreDeliveryVariations() == null) {
            throw new RestPreconditionFailedException("PNT016");
        }
    }

    /**
     * Updates a packing note based on the provided request.
     *
     * @param noteNumber the number of the packing note to update
     * @param request the PackingNoteUpdateRequestDTO containing the updated details of the packing note
     * @return a GatewayResponseDTO indicating the result of the update operation
     * @throws ServerArchipelException  If a fatal server error occurs during the update process
     * @throws RestWebServicesException If a REST web service error occurs
     */
    public GatewayResponseDTO updatePackingNote(long noteNumber, PackingNoteUpdateRequestDTO request)
            throws ServerArchipelException, RestWebServicesException {
        validateUpdatePNRequestParams(noteNumber, request);

        GatewayResponseDTO response = new GatewayResponseDTO();
        processUpdatePackingNote(noteNumber, request);

        response.setErrorCode("OK");
        return response;
    }

    /**
     * Processes the update of a specific packing note based on the provided update request.
     *
     * @param noteNumber the number of the packing note to update
     * @param request the update request containing new values for the packing note
     * @throws ServerArchipelException  if a fatal error occurs during server processing
     * @throws RestWebServicesException if there is an issue retrieving or storing packing note information
     */
    private void processUpdatePackingNote(long noteNumber, PackingNoteUpdateRequestDTO request)
            throws ServerArchipelException, RestWebServicesException {
        PackingNote packingNote = servicesUtils.validatePackingNote(noteNumber);

        // Updates are allowed under the same status and origin rules as cancellation, but a wrong
        // status reports PNT015 instead of PNT006.
        if (!"10".equals(packingNote.getStatus().getCode()) &&
                !"20".equals(packingNote.getStatus().getCode())) {
            throw new RestPreconditionFailedException("PNT015");
        }

        if (packingNote.getOrigin() != 1) {
            throw new RestPreconditionFailedException("PNT014");
        }

        // Only fields present in the request are changed, and null leaves the stored value as it
        // is. Unlike add, the week, year and route are not recomputed for a new delivery date.
        if (request.getDeliveryDate() != null) {
            packingNote.setDeliveryDate(
                    Date.valueOf(ABSDateUtils.fromLongToLocalDate(request.getDeliveryDate())));
        }

        if (request.getTransportArticleCode() != null) {
            long transportID = servicesUtils.validateTransportArticle(request.getTransportArticleCode());
            packingNote.setTransportArticle(new TransportArticle(transportID));
        }

        // An empty remark string passes through calculateRemark unchanged and is stored, so it
        // clears the remark, while null leaves it untouched.
        String remark = calculateRemark(request.getRemark());
        if(remark != null) {
            packingNote.setRemark(remark);
        }

        if (request.getReferenceNumber() != null) {
            packingNote.setReferenceNumber(request.getReferenceNumber());
        }

        pdPackingNote.store(packingNote);
    }

    /**
     * Calculates the remark to be associated with the packing note, taking into account
     * the extended remark setting. If the remark exceeds the allowed length, it will be truncated.
     *
     * @param remark the original remark to be processed
     * @return the processed remark, or the original remark unchanged if it was null or empty
     */
    private String calculateRemark(String remark) {
        if(remark == null || remark.isEmpty()) {
            return remark;
        }

        int extendedRemark = getExtendedRemarkSS();

        // Setting 0 limits remarks to 80 characters, and any other value allows up to 1000. For
        // example, a 120-character remark is cut to 80 when the setting is 0 but kept whole
        // otherwise.
        if(extendedRemark == 0) {
            if(remark.length() > 80) {
                remark = remark.substring(0, 80);
            }
        } else {
            if(remark.length() > 1000) {
                remark = remark.substring(0, 1000);
            }
        }

        return remark;
    }
}
