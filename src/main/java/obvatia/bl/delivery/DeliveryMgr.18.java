package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlContainer;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDMatCarryUnit;
import obvatia.dal.delivery.PDMatSortPositionContents;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDTruck;
import obvatia.dal.delivery.PDUniqueCurtain;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.dto.delivery.DTODeliveryScansForGarmentDeliveryNotes;
import obvatia.dto.delivery.DTOPackingNoteAssembler;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.delivery.DTORouteInfoForAssignToRoute;
import obvatia.dto.product.DTOProductForConsNote;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private PDConsignmentNote pdConsignmentNote;
    private PDPackingNote pdPackingNote;
    private PDStandardDelivery pdStandardDelivery;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDWeighingCategory pdWeighingCategory;
    private PDRoute pdRoute;
    private PDStop pdStop;
    private PDRouteControl pdRouteControl;
    private PDContainer pdContainer;
    private PDPackingNoteContainer pdPackingNoteContainer;
    private PDContainerScan pdContainerScan;
    private PDTruck pdTruck;
    private PDUniqueCurtain pdUniqueCurtain;
    private ManualDeliveryVariationsService manualDeliveryVariationsService;
    private PDMatSortPositionContents pdMatSortPositionContents;
    private PDMatCarryUnit pdMatCarryUnit;
    private PDRouteControlContainer pdRouteControlContainer;
    private PDRouteControlExtraInfo pdRouteControlExtraInfo;
    private AppServerCache appServerCache;

    @Override
    public TransportArticle getTransportArticleForConsNote(long distribPoint) throws ServerArchipelException {
        return pdStandardDelivery.getTransportArticleForConsNote(distribPoint);
    }

    @Override
    public List<DTOProductForConsNote> getAllProductsOnConsignmentNote(long consNoteId) throws ServerArchipelException {
        return pdConsignmentNote.getAllProductsOnConsignmentNote(consNoteId);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void addPackingNoteForConsignmentNote(ConsignmentNote consignmentNote, Container container,
        final DistributionPoint distributionPoint, long deliveryPointID,
        List<DTOProductForConsNote> products) throws ServerArchipelException {
        // Fetches the bean from the container so that it runs through its proxy and keeps its own
        // annotations.
        ConsignmentNoteProcessing cnp = Main.getBean(ConsignmentNoteProcessing.class);
        cnp.addPackingNoteForConsignmentNote(consignmentNote, container, distributionPoint, deliveryPointID, products);
    }

    @Override
    public List<DTORouteInfoForAssignToRoute> getRoutesForAssignToRoute(long customerId, long deliveryPointId, long deliveryDate) throws ServerArchipelException {
        return pdRouteControl.getRoutesForAssignToRoute(customerId, deliveryPointId, ABSDateUtils.fromLongToDate(deliveryDate));
    }

    @Override
    public void printAndProcessConsignmentNote(CallbackObject callbackObject,
                                                long consignmentNoteId, long employeeId) throws ServerArchipelException{

        ConsignmentNoteProcessing consignmentNoteProcessing = Main.getBean(ConsignmentNoteProcessing.class);
        List<PackingNote> linkedPackingNotes = consignmentNoteProcessing.getPackingNotesLinkedToConsignmentNote(consignmentNoteId);
        processDeliveryNotes(callbackObject, linkedPackingNotes, getSession().getCurrentBusinessUnit().getPlant(),
            false, "ConsignmentNotes", employeeId);
        // The status update runs through the proxy so that its REQUIRES_NEW transaction and commit
        // apply. A direct call on this object would skip the annotation.
        runThroughProxy(this).updateConsignmentNoteStatus(consignmentNoteId);

    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updateConsignmentNoteStatus (long consignmentNoteId) throws ServerArchipelException{
        // Sets the consignment note to the status with code "30" in the "CN" group.
        pdConsignmentNote.updateStatus("CONSIGNMENTNOTE", consignmentNoteId,
            appServerCache.getStatusID("CN", "30", getSession().getLocale()));
    }

    public Stop getStopForCustomerDeliveryPointDate(long deliveryDate, long customerID, long deliveryPointID,
                                                    long processBuID) throws ServerArchipelException {
        return pdStop.getStopForCustomerForDate(customerID, ABSDateUtils.fromLongToDate(deliveryDate), false, deliveryPointID,
            processBuID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeNumberOfColli(PackingNote pn) throws ServerArchipelException {
        pdPackingNote.updateNumberOfColli(pn);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeNumberOfColli(List<Long> pnIdList, long numberOfColli) throws ServerArchipelException {
        pdPackingNote.updateNumberOfColli(pnIdList, numberOfColli);
    }

    @Override
    public RouteControl getRouteControlByDeliveryDateAndWorkOrder(long ldeliveryDate, WorkOrder workOrder) throws ServerArchipelException{
        // Converts the long date to a SQL date. The lookup uses the work order's customer and the
        // delivery point of its distribution point, so neither may be null.
        final java.sql.Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        return deliveryService.findRouteControl(deliveryDate, workOrder.getCustomer().getID(),
                workOrder.getDistributionPoint().getDeliveryPoint().getID());
    }

    public Truck getTruckByBarcode(String idCode) throws ServerArchipelException{
        return pdTruck.getTruckByIdCode(idCode, true);
    }
    public long getCurtainIdByPrimaryID(String idCode) throws ServerArchipelException{
        return pdUniqueCurtain.getCurtainIDByPrimaryID(idCode);
    }

    @AbsTransactional(doCommit = true)
    public UniqueCurtain curtainScanned(long packingNoteID, long uniqueCurtainId) throws ServerArchipelException{
        pdUniqueCurtain.registerUniqueCurtainScan(uniqueCurtainId);
        // The curtain's link to the packing note is removed before the check below, so the note
        // moves to status "40" once its last curtain has been scanned.
        pdPackingNoteContainer.deletePackingNoteContainerForPackingNoteAndCurtain(packingNoteID, uniqueCurtainId);
        if(!pdPackingNoteContainer.existsCurtainsOnPackingnote(packingNoteID)){
            pdPackingNote.updateColumn("PACKINGNOTE", "STATUS_ID", packingNoteID,
                    appServerCache.getStatusID("PN", "40",
                    getSession().getLocale()));
        }
        // Reloads the curtain after the scan has been registered, so the returned object reflects
        // the new state.
        UniqueCurtain uniqueCurtain = new UniqueCurtain(uniqueCurtainId);
        pdUniqueCurtain.load(uniqueCurtain);
        return uniqueCurtain;
    }

    public List<WeighingCategory> getWeighingCategoriesForCurtains(long customerID,long businessUnitID) throws ServerArchipelException{
        return pdWeighingCategory.getWeighingCategoriesForCurtains(customerID, businessUnitID);
    }

    public List<CurtainOutscanInfo> getCurtainOutscans(long uniqueCurtainID) throws ServerArchipelException{
        return pdPackingNoteContainer.getCurtainOutscans(uniqueCurtainID);
    }

    @AbsTransactional(doCommit = true)
    public void processRewashRepair(UniqueCurtain uniqueCurtain,long packingNoteID,boolean rewash)
            throws ServerArchipelException{
        // The link is removed first, so the emptiness check below sees that this curtain is gone.
        pdPackingNoteContainer.deletePackingNoteContainerForPackingNoteAndCurtain(packingNoteID, uniqueCurtain.getID());
        pdUniqueCurtain.processRewashRepair(uniqueCurtain.getID(),rewash);
        if(!pdPackingNoteContainer.existsCurtainsOnPackingnote(packingNoteID)){
            pdPackingNote.updateColumn("PACKINGNOTE", "STATUS_ID", packingNoteID,
                    appServerCache.getStatusID("PN", "40",
                            getSession().getLocale()));
        }
        // Rewash uses stay code 40 and repair uses 30, both in stay group 7.
        pdUniqueCurtain.processOutscan(uniqueCurtain.getID(),
                appServerCache.getStayID(7,(rewash)?40:
                        30, getSession().getLocale()));
    }

    public UniqueCurtain getCurtain(String idCode) throws ServerArchipelException {
        return pdUniqueCurtain.getCurtain(idCode);
    }

    public int getNumberOfScannedCurtainsPerCustomer(long customerID) throws ServerArchipelException{
        return pdUniqueCurtain.getNumberOfScannedCurtainsPerCustomer(customerID);
    }

    public UniqueCurtainDTO getUniqueCurtainAndPNInfo(String idCode) throws ServerArchipelException{
        UniqueCurtain curtain = pdUniqueCurtain.getCurtain(idCode);
        // Returns null for an unknown ID code rather than a DTO without a curtain.
        if(curtain == null){
            return null;
        }
        UniqueCurtainDTO uniqueCurtainDTO = new UniqueCurtainDTO();
        uniqueCurtainDTO.setUniqueCurtain(curtain);
        uniqueCurtainDTO.setPackingNoteInfo(pdPackingNote.getPackingNoteForRegisterUniqueCurtainScan(curtain));
        return uniqueCurtainDTO;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void undoOutscanPerCust(DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException {
        deliveryService.undoOutscanPerCust(dto);
    }

    @Override
    public List<DTORoute> getNewRoutesForMovingInvoiceInRouteCheckIn(long stopID, long routeDate)
            throws ServerArchipelException {
        return pdStop.getNewRoutesForMovingInvoiceInRouteCheckIn(stopID, ABSDateUtils.fromLongToDate(routeDate));
    }

    @Override
    public int getNumberOfContainersForRouteControl(long routeControlID) throws ServerArchipelException {
        return pdContainer.getNumberOfContainersForRouteControl(routeControlID);
    }

    @Override
    public boolean isDeliverySchemeActive(DeliveryScheme ds, long date) {
        return getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(ds, ABSDateUtils.fromLongToDate(date));
    }

    @Override
    public List<PackingNote> checkConsignmentNotesForPrinting(List<PackingNote> pnList) throws ServerArchipelException
        {
        return deliveryService.checkConsignmentNotesForPrinting(pnList);
        }

    @Override
    public Map<String, BusinessUnit> getBusinessUnitsForDV(long customerID, long productID) throws ServerArchipelException {
        return manualDeliveryVariationsService.getBusinessUnitsForDV(customerID, productID);
    }

    @Override
    public boolean existsContentForMatSortPosition(long matSortPositionID) throws ServerArchipelException {
        return pdMatSortPositionContents.existsContentForMatSortPosition(matSortPositionID);
    }

    @Override
    public boolean isPalletLoaded(long containerID) throws ServerArchipelException {
        return pdMatCarryUnit.isPalletLoaded(containerID);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void deleteContainerRelatedRecordsForPallet(long containerID) throws ServerArchipelException {
        // Scans and carry units that refer to the container are removed before the container
        // itself.
        pdContainerScan.removeContainerScansForContainerID(containerID);
        pdMatCarryUnit.removeMatCarryUnitForContainerID(containerID);
        pdContainer.remove(containerID);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public List generateDeliveryNotesFromDeliveryScansForGarmentDeliveryNotes(DTODeliveryScansForGarmentDeliveryNotes dtoDeliveryScansForGarmentDeliveryNotes) throws ServerArchipelException {

        // Caching starts before any notes are generated, so the whole batch runs under the batch
        // delivery note caching mode.
        Transaction.startCaching(new ArrayList<>(), CacheManager.WHEN_CALL.GENERATE_BATCH_DELIVERYNOTES);

        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        proxyPL = new ProxyCallbackProgressListenerWithLogger(
                dtoDeliveryScansForGarmentDeliveryNotes.getProgress(),
                "GarmentDeliveryNote",
                "GenerateDeliveryNotes",
                getSession());

        proxyPL.startProcess();
        List allErrors = new ArrayList<>();
        // Prepare list of RouteControls and list of DeliveryScansForGarmentDeliveryNotes
        //create deliveryScan and routeControl list
        SortedSet<Long> dsKeys = new TreeSet<>(dtoDeliveryScansForGarmentDeliveryNotes.getDeliveryScansByDeliveryDate().keySet());
        for(Long dsDate: dsKeys){
            Date deliveryDate = Date.valueOf(ABSDateUtils.fromLongToLocalDate(dsDate));
            List<DTODeliveryScan> deliverScansPerDate = dtoDeliveryScansForGarmentDeliveryNotes.getDeliveryScansByDeliveryDate().get(dsDate);
            Map<Long, Map<Long, List<Long>>> deliveryPointsPerCustomerAndRouteControlId = new HashMap<>();

            List<DeliveryScan> deliveryScans = new ArrayList<>();
            List<RouteControl> routeControls = new ArrayList<>();

            List customers = deliverScansPerDate.stream().map(DTODeliveryScan::getCustomer).distinct().collect(Collectors.toCollection(ArrayList::new));
            // When no scan for this date has a customer, a placeholder with ID -1 is added, so the
            // downstream call always gets a non-empty customer list.
            if(customers.isEmpty()){
                customers.add(new Customer(-1));
            }
            List departments = deliverScansPerDate.stream().map(DTODeliveryScan::getDepartment).distinct().collect(Collectors.toCollection(ArrayList::new));
            // Same rule as for customers: a placeholder department with ID -1 keeps the list
            // non-empty.
            if(departments.isEmpty()){
                departments.add(new Department(-1));
            }
            List distributionPoints = deliverScansPerDate.stream().map(DTODeliveryScan::getDistributionPoint).distinct().collect(Collectors.toCollection(ArrayList::new));
            // Same rule again: a placeholder distribution point with ID -1 keeps the list
            // non-empty.
            if(distributionPoints.isEmpty()){
                distributionPoints.add(new DistributionPoint(-1));
            }

            for(DTODeliveryScan ds: deliverScansPerDate){
                RouteControl rcKey = ds.getRouteControl();
                // Scans without a route control add nothing to the route control list or the
                // delivery point map, though their customer, department and distribution point
                // were already collected above.
                if (rcKey == null){
                    continue;
                }

                // A scan whose route control is still unsaved (negative ID) but has a stored route
                // gets the negated route ID as its key, e.g. route 42 gives -42, so unsaved
                // controls for the same route group under one key and stay apart from saved ones.
                if(rcKey.getID()<0 && rcKey.getRoute()!=null  && rcKey.getRoute().getID()>0){
                    rcKey.setID(-1*rcKey.getRoute().getID());
                }

                // Keeps each route control once in the list, by its equals method. The ID may have
                // been rewritten just above, so this check comes after that change.
                if(!routeControls.contains(rcKey)){
                    routeControls.add(rcKey);
                }

                // The map is keyed by route control ID, then customer ID, and holds the delivery
                // point IDs. Entries are created on first use and written back, so repeated scans
                // only add to them. A delivery point ID can appear twice in a customer's list.
                Map<Long, List<Long>> deliveryPointsPerCustomerId = deliveryPointsPerCustomerAndRouteControlId.get(rcKey.getID());

                if(deliveryPointsPerCustomerId == null){
                    deliveryPointsPerCustomerId = new HashMap<>();
                }
                List<Long> delPointsOfCustomer = deliveryPointsPerCustomerId.get(ds.getCustomer().getID());
                if(delPointsOfCustomer==null){
                    delPointsOfCustomer = new ArrayList<>();
                }
                delPointsOfCustomer.add(ds.getDeliveryPoint().getID());
                deliveryPointsPerCustomerId.put(ds.getCustomer().getID(), delPointsOfCustomer);
                deliveryPointsPerCustomerAndRouteControlId.put(rcKey.getID(), deliveryPointsPerCustomerId);

                // A delivery scan is built only for scans with dispatch cards. It has ID -1 and
                // holds only the customer and the number of cards.
                if(ds.getNumberDispatchCards()>0) {
                    DeliveryScan delS = new DeliveryScan(-1);
                    delS.setCustomerLink(ds.getCustomer());
                    delS.setNumberOfDispatchCards(ds.getNumberDispatchCards());
                    deliveryScans.add(delS);
                }
            }

            // Errors from each date are gathered and returned together. A failing date does not
            // stop the later dates unless the call throws.
            allErrors.addAll(deliveryService.generateDeliveryNotesFromDeliveryScans(proxyPL,
                    dtoDeliveryScansForGarmentDeliveryNotes.getEmployeeID(),
                    routeControls,
                    customers,
                    departments,
                    distributionPoints,
                    deliveryDate,
                    dtoDeliveryScansForGarmentDeliveryNotes.getProcessingPlantDepartmentId(),
                    deliveryScans,
                    null,
                    true,
                    false,
                    dtoDeliveryScansForGarmentDeliveryNotes.getProcessingBusinessUnitId(),
                    "GarmentDeliveryNote",
                    dtoDeliveryScansForGarmentDeliveryNotes.getInternalBusinessUnitId(),
                    dtoDeliveryScansForGarmentDeliveryNotes.getInternalPlantDepartmentId(),
                    null,
                    dtoDeliveryScansForGarmentDeliveryNotes.getDeliveryDateSelectionMode(),
                    dtoDeliveryScansForGarmentDeliveryNotes.isFinalizePackingNotes(),
                    dtoDeliveryScansForGarmentDeliveryNotes.getPlantDepartmentSelection(),
                    null,
                    deliveryPointsPerCustomerAndRouteControlId,
                    dtoDeliveryScansForGarmentDeliveryNotes.getNoOfColli()));
        }

        proxyPL.endProcess(getSession());

        // After generation, the progress object's processed packing notes are replaced by their
        // printing DTOs, so the caller gets objects ready for printing. When the list is null or
        // empty it is left unchanged.
        List<PackingNote> retList = dtoDeliveryScansForGarmentDeliveryNotes.getProgress().getProcessedObjects();
        if(retList !=null && !retList.isEmpty()) {
            dtoDeliveryScansForGarmentDeliveryNotes.getProgress().resetProcessedObjects();
            retList.stream().map(DTOPackingNoteAssembler::createDTOPackingNoteInfoForPrinting).forEach(pn -> dtoDeliveryScansForGarmentDeliveryNotes.getProgress().addProcessedObject(pn));
        }

        return allErrors;

    }
    @Override
    public int getNumberOfContainersPerDeliveryNoteWithDefault1(long packingnoteID) throws ServerArchipelException {
        return pdPackingNoteContainer.getNumberOfContainersPerDeliveryNoteWithDefault_1(packingnoteID);
    }

    @Override
    public List<RouteControlContainerInfoDTO> getMatCarryUnitsForRouteControl(long routeControlID)
        throws ServerArchipelException {
        return pdRouteControlContainer.getMatCarryUnitsForRouteControl(routeControlID);
    }

    @Override
    public int getRentAmountPerPLPDip(long plpdId) throws ServerArchipelException {
        // Uses today's server date as the reference date for the rent amount.
        return deliveryService.getRentAmountPerPLPDip(plpdId, Date.valueOf(LocalDate.now()));
    }

    @Override
    public int getNoOfDeliverySchemes(long plpcID) throws ServerArchipelException {
        return pdStandardDeliveryLine.getNoOfDeliverySchemes(plpcID);
    }

    @Override
    public boolean isPLPCDeliverySchemeSameAsCPL(long plpcID, long deliverySchemeID) throws ServerArchipelException {
        return pdStandardDeliveryLine.isPLPCDeliverySchemeSameAsCPL(plpcID, deliverySchemeID);
    }

    @Override
    public boolean isCPLDeliverySchemeSameAsPLPC(long cplID, long deliverSchemeID) throws ServerArchipelException {
        return pdStandardDeliveryLine.isCPLDeliverySchemeSameAsPLPC(cplID, deliverSchemeID);
    }

    @Override
    public List<Route> getRoutesForLinkToPlant(long plantID, long drivingDayID, long currentRouteID)
        throws ServerArchipelException {
        return pdRoute.getRoutesForLinkToPlant(plantID, drivingDayID, currentRouteID);
    }

    /**
     * Any failure is logged and reported as false, so callers cannot tell an error apart from "not
     * a main route".
     */
    @Override
    public boolean isMainRoute(long routeControlID)  {
        try {
            return pdRouteControlExtraInfo.isMainRoute(routeControlID);
        } catch (Exception e){
            ExceptionHandler.handleWithLogOnly(e, "Could not determine if route control" + routeControlID + " is main route!");
        }
        return false;
    }

    @Override
    public List<RouteControl> getNotFinishedVirtualRoutes(List<Long> selectedRouteControlIDs) throws ServerArchipelException {
        return pdRouteControlExtraInfo.getNotFinishedVirtualRoutes(selectedRouteControlIDs);
    }

    @Override
    public Map<RouteControl, Integer> getNumberZeroStopsForCombinedRoute(long mainRouteControlID) throws ServerArchipelException {
        return pdRouteControl.getNumberZeroStopsForCombinedRoute(mainRouteControlID);
    }

    @Override
    public RouteControl getMainRouteControlForRouteList(long mainRouteControlID) throws ServerArchipelException {
        return pdRouteControl.getMainRouteControlForRouteList(mainRouteControlID);
    }

    }
