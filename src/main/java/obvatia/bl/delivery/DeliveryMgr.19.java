package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlAD;
import obvatia.bl.billing.RouteControlBPPackDept;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlAD;
import obvatia.dal.billing.PDRouteControlBPPackDept;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDSortBatchDefinition;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.DTONumber;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.ProductSizeFMDTO;
import obvatia.dto.delivery.DTOTSRouteExtraInfo;
import obvatia.dto.unf.StartMyDayDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDWeighingTicket pdWeighingTicket;
    private PDProduct pdProduct;
    private PDCustomer pdCustomer;
    private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    private PDRoute pdRoute;
    private PDRouteStop pdRouteStop;
    private PDStop pdStop;
    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private PDRouteControl pdRouteControl;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDDeliveryScan pdDeliveryScan;
    private PDSortBatchDefinition pdSortBatchDefinition;
    private PDWorkOrder pdWorkOrder;
    private PDUniqueItem pdUniqueItem;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDDeliveryPoint pdDeliveryPoint;
    private PDRouteControlExtraInfo pdRouteControlExtraInfo;
    private PDRouteControlBPPackDept pdRouteControlBPPackDept;
    private AppServerCache appServerCache;
    private PDRouteControlAD pdRouteControlAD;
    private PDCustomerResidentialSettings pdCustomerResidentialSettings;

    public Map<Long, Integer> getNumberZeroStopsRoute(List<Long> routeControlIDs) throws ServerArchipelException {
        return pdRouteControl.getNumberZeroStopsRoute(routeControlIDs);
    }

    public String getLocationFromSDLForPLPC(long plpcID) throws ServerArchipelException {
        return pdStandardDeliveryLine.getLocationFromSDLForPLPC(plpcID);
    }

    public List validatePNL(long noteID, PackingNoteLine pnl) throws ServerArchipelException {
        return deliveryService.validatePNL(noteID, pnl);
    }

    /**
     * Returns, in order, whether delivery scans exist for this product/size/finishing method on
     * the note, whether a scan record links the product and size to the note number, and the count
     * of unique items on the packing note line. The two scan checks run only when product, size
     * definition, finishing method and note ID are all zero or more; otherwise both stay false, so
     * a caller cannot tell "not checked" from "none found".
     */
    public List validatePNL(long noteNumber, long noteID, long pnlID, long prodID, long sizeDefID, long fmID) throws ServerArchipelException {
        boolean existsDS = false;
        boolean existsScanRecordLinked = false;
        if (prodID > -1 && sizeDefID > -1 && fmID > -1 && noteID > -1) {
            existsDS = existsDeliveryScansForProdSizeFmPN(prodID, sizeDefID, fmID, noteID);
            existsScanRecordLinked = existsScanRecordProduct(noteNumber, prodID, sizeDefID);
        }
        // This count is taken for every call, even when the scan checks were skipped.
        int n = hasPackingNoteLineUniqueItemsForDeliveryNote(pnlID);
        return List.of(existsDS, existsScanRecordLinked, n);
    }

    @AbsTransactional(doCommit = true)
    public void autoOrderSequenceNumberOnSortBatchDefinitionDetailRecordsForSortBatch(long sortBatchDefinitionID) throws ServerArchipelException {
        pdSortBatchDefinition.autoOrderSequenceNumberOnSortBatchDefinitionDetailRecordsForSortBatch(sortBatchDefinitionID);
    }

    @AbsTransactional(doCommit = true)
    public void generatePackingNotesFromSalesOrders(CallbackObject callbackObject, List<DTOWorkOrderSalesNotesTable> selectedSalesOrdersDtoList) throws ServerArchipelException {
        deliveryService.generatePackingNotesFromSalesOrder(callbackObject, selectedSalesOrdersDtoList);
    }

    public PackingNote getTruckReplenishmentPackingNote(long routeControlID) throws ServerArchipelException {
        return pdPackingNote.getTruckReplenishmentPackingNote(routeControlID);
    }

    /**
     * A product list per distribution point may be deleted only when no standard delivery line,
     * on-site inventory adjustment or rental quantity adjustment refers to it; all three counts
     * must be zero.
     */
    public boolean canDeletePLPDPcheckOnSiteInvOrRentalQuantity(long plpdpID) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getNoOfDependentSDL(plpdpID) == 0 && pdOnSiteInventoryAdjustment.getLineCountPerPLPDP(plpdpID) == 0 && pdRentalQuantityAdjustment.getLineCountPerPLPDP(plpdpID) == 0;
    }

    @AbsTransactional(doCommit = true)
    public List<Long> processStandardDeliveryLinesWithoutDeliveryDays(final long sdID, final List<StandardDeliveryLine> sdlList) throws ServerArchipelException {
        List<Long> removedIDs = new ArrayList<>();
        for (StandardDeliveryLine sdl : sdlList) {
            //for each PLPC that has no delivery days the standard delivery line has to be deleted
            pdStandardDeliveryLine.remove(sdl.getID());
            removedIDs.add(sdl.getID());
            //If no SDL and no stock adjustments are linked to the PLPD just delete the PLPD.
            long pldpID = sdl.getProductListPerDistrPoint().getID();
            // Several lines may share one product list per distribution point; it is deleted only
            // when the last dependent line is gone, so later lines sharing it find nothing left to
            // count.
            if (canDeletePLPDPcheckOnSiteInvOrRentalQuantity(pldpID)) {
                pdProductListPerDistributionPoint.remove(pldpID);
            }
        }
        return removedIDs;
    }

    @AbsTransactional(doCommit = true)
    public POUpdateInfo updatePackingNoteStatusAndRetrieveUpdateInfo(long packingNoteID, String statusCode) throws ServerArchipelException {
        // The status code is resolved to an ID within the "PN" status group for the session locale
        // before the packing note is updated.
        long statusID = appServerCache.getStatusID("PN", statusCode, getSession().getLocale());
        return pdPackingNote.updatePackingNoteStatus(packingNoteID, statusID);
    }

    /**
     * The packing note status is written first; the route control packing status is then
     * recalculated, so it sees the note's new status. When no route control is passed, it is
     * looked up from the packing note.
     */
    @AbsTransactional(doCommit = true)
    public POUpdateInfo updatePackingNoteAndRouteControlStatusAndRetrieveUpdateInfo(long packingNoteID, String packingNoteStatusCode, RouteControl rc) throws ServerArchipelException {
        POUpdateInfo poUpdateInfo = updatePackingNoteStatusAndRetrieveUpdateInfo(packingNoteID, packingNoteStatusCode);
        if (rc == null) {
            rc = pdPackingNote.getRouteControlWithInvoicesGeneratedStatus(packingNoteID);
        }
        pdRouteControl.updateRouteControlPackingStatus(rc);
        return poUpdateInfo;
    }

    public Workstation getWorkstationWhereWOIsInProcess(long woID) throws ServerArchipelException {
        return pdWorkOrder.getWorkstationWhereWOIsInProcess(woID);
    }

    public boolean existWOProcessedByOtherWorkstation(List<Long> woIDList) throws ServerArchipelException {
        return pdWorkOrder.existWOProcessedByOtherWorkstation(woIDList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StartMyDayDTO getRouteControlForStartMyDay(String plantCode, int routeNumber, long drivingDate) throws ServerArchipelException {
        // The driving date arrives as a long and is converted to a LocalDate before the lookup.
        return pdRouteControlAD.getRouteControlForStartMyDay(plantCode, routeNumber, ABSDateUtils.fromLongToLocalDate(drivingDate));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void writeStartMyDayData(long routeControlId, String username, long timestamp) throws ServerArchipelException {
        pdRouteControlAD.writeStartMyDayData(routeControlId, username, ABSDateUtils.fromLongToTimestamp(timestamp));
    }

    public RouteControlAD getStartMyDayInfo(long routeControlId) throws ServerArchipelException {
        return pdRouteControlAD.getStartMyDayInfo(routeControlId);
    }

    /**
     * When resetReview is true the review state is passed on to be reset along with the new notes.
     */
    @AbsTransactional(doCommit = true)
    public void saveStartMyDayNotes(long routeControlId, String notes, boolean resetReview) throws ServerArchipelException {
        pdRouteControlAD.saveStartMyDayNotes(routeControlId, notes, resetReview);
    }

    @AbsTransactional(doCommit = true)
    public void markStartMyDayReviewed(long routeControlId, boolean reviewed) throws ServerArchipelException {
        pdRouteControlAD.markStartMyDayReviewed(routeControlId, reviewed);
    }

    public List<Long> getDeliveryPointsForCustomer(long customerID) throws ServerArchipelException {
        return pdDeliveryPoint.getDeliveryPointsForCustomer(customerID);
    }

    public boolean existsCustomerAndDeliveryPointForRouteControl(long routeControlID, long customerID, long deliveryPointID) throws ServerArchipelException {
        return pdRouteControl.existsCustomerAndDeliveryPointForRouteControl(routeControlID, customerID, deliveryPointID);
    }

    public List<RouteControlBPPackDept> getAllBulkPackingStatusForRouteControl(long routeControlID) throws ServerArchipelException {
        return pdRouteControlBPPackDept.getAllBulkPackingStatusForRouteControl(routeControlID);
    }

    public boolean bulkPackingStarted(long routeControlID) throws ServerArchipelException {
        return pdRouteControlBPPackDept.bulkPackingStarted(routeControlID);
    }

    @AbsTransactional(doCommit = true)
    public UniqueCurtainDTOForOutscan outscanUniqueCurtain(String idCode) throws ServerArchipelException {
        return deliveryService.outscanUniqueCurtain(idCode);
    }

    public boolean existsCleanReturnWeighingTicket(ExchangeCart exchangeCart) throws ServerArchipelException {
        return pdWeighingTicket.existsCleanReturnWeighingTicket(exchangeCart);
    }

    public List<RouteControl> getRouteControlForDeliveryDateAndCustomers(long deliveryDate, List<Long> customers) throws ServerArchipelException {
        return pdRouteControl.getRouteControlForDeliveryDateAndCustomers(ABSDateUtils.fromLongToDate(deliveryDate), customers);
    }

    public DTOTwoIntegers getBulkPackingStatusDTOForRouteControl(long deliveryDate, long customerID) throws ServerArchipelException {
        return pdRouteControl.getBulkPackingStatusDTOForRouteControl(ABSDateUtils.fromLongToDate(deliveryDate), customerID);
    }

    @AbsTransactional(doCommit = true)
    public DTONumber checkOrLockPnOnWorkstation(long exchangeCartId) throws ServerArchipelException {
        ExchangeCartsProcessing exchangeCartsProcessing = Main.getBean(ExchangeCartsProcessing.class);
        return exchangeCartsProcessing.lockOrGetPNInProcessAtOtherWS(exchangeCartId);
    }

    /**
     * Clears the in-process flag for this one packing note so other workstations can take it.
     */
    @AbsTransactional(doCommit = true)
    public void unlockPNInProcessAtCurrentWS(long packingNoteId) throws ServerArchipelException {
        pdPackingNote.updateInProcessAtCurrentWorkstation(packingNoteId, false);
    }

    @AbsTransactional(doCommit = true)
    public void unlockPNsInProcessAtCurrentWS(List<Long> packingNoteIds) throws ServerArchipelException {
        pdPackingNote.unlockPNsInProcessAtWorkstation(packingNoteIds);
    }

    public List<DTOTSRouteExtraInfo> getRoutesForSelection(long date, long customerId) throws ServerArchipelException {
        return pdRoute.getRoutesForSelection(ABSDateUtils.fromLongToDate(date), customerId);
    }

    /**
     * A positive customer ID takes precedence: consignment notes are generated for that customer
     * only and the route ID is ignored. Otherwise a positive route ID generates them for the
     * route. With neither positive, nothing is generated and an empty list is returned.
     */
    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> generateAllConsignmentNotesForCustomer(long customerID, long routeID, long ldeliveryDate) throws ServerArchipelException {
        if (customerID > 0) {
            // Only the minimum customer data needed for consignment note generation is loaded into
            // the new customer object.
            Customer c = new Customer(customerID);
            pdCustomer.loadCustomerMinInfoForConsNoteGeneration(c);

            return deliveryService.generateConsignmentNoteForCustomer(null, ABSDateUtils.fromLongToDate(ldeliveryDate),
                    c, null, null, -1L, -1L, null, null, null, false, null, null);

        } else if (routeID > 0) {
            return generateConsignmentNoteForRoute(null, ldeliveryDate, routeID, null);
        }
        return Collections.emptyList();
    }

    public PackingNote loadPackingNoteDeliveryDate(PackingNote pn) throws ServerArchipelException {
        pn.setDeliveryDate(pdPackingNote.getDeliveryDate(pn.getID()));
        return pn;
    }

    public List<Long> getStopsForCustomerRoute(long customerID, long routeID, long lMinDate, long lMaxDate, int status) throws ServerArchipelException {
        return pdRouteStop.getStopsForCustomerRoute(customerID, routeID,
                ABSDateUtils.fromLongToDate(lMinDate), ABSDateUtils.fromLongToDate(lMaxDate), status);
    }

    /**
     * Maps each packing note line ID to whether delivery scans exist for its product, size,
     * finishing method and packing note. A failure on one line, including a null product, size,
     * finishing method or packing note, is only logged and that line is recorded as false, so one
     * bad line never aborts the rest. Lines sharing an ID keep the result of the last one.
     */
    public Map<Long, Boolean> getPackingNoteLinesWithDeliveryScans(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
        Map<Long, Boolean> pnlWithDeliveryScans = new HashMap<>();
        boolean existsDS;
        for (PackingNoteLine pnl : packingNoteLines) {
            existsDS = false;
            try {
                existsDS = pdDeliveryScan.existsDeliveryScanforProduct(pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), pnl.getPackingNote().getID());
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, "");
            }
            pnlWithDeliveryScans.put(pnl.getID(), existsDS);
        }
        return pnlWithDeliveryScans;
    }

    public boolean isCorrectionForCleanWeighingTicket(long ticketNumber, long customerId) throws ServerArchipelException {
        return pdWeighingTicket.isCorrectionForCleanWeighingTicket(ticketNumber, customerId);
    }

    public List<WorkOrderLine> getWOLForAddZeroLines(WorkOrder wo) throws ServerArchipelException {
        return deliveryService.getWOLForAddZeroLines(wo);
    }

    public DeliveryPoint getDeliveryPointWithDeliveryAddressDetails(long deliveryPointID) throws ServerArchipelException {
        return pdDeliveryPoint.getDeliveryPointWithDeliveryAddressDetails(deliveryPointID);
    }

    public int getRouteBulkPackingStatus(long routeControlID) throws ServerArchipelException {
        return pdRouteControlExtraInfo.getRouteBulkPackingStatus(routeControlID);
    }

    public boolean isPackingNoteLinePutUpTypeBulkForRouteControlAndCustomer(long routeControlID, long customerID) throws ServerArchipelException {
        return pdPackingNoteLine.isPackingNoteLinePutUpTypeBulkForRouteControlAndCustomer(routeControlID, customerID);
    }

    /**
     * Blocks marking the stop undeliverable once the driving date has reached the latest date the
     * invoice may be moved to: equal to or after the max date gives true. For example, a max date
     * of the 10th blocks on the 10th and the 11th but not on the 9th.
     */
    public boolean shouldBlockUndeliverable(Stop stop, long drivingDateLong, long plantId) throws ServerArchipelException {
        LocalDate drivingDate = ABSDateUtils.fromLongToDate(drivingDateLong).toLocalDate();
        String routeCode = stop.getRouteControl().getRoute().getRouteCode();
        LocalDate maxDate = pdStop.getMaxDateToMoveInvoice(stop, routeCode, plantId);
        return drivingDate.isEqual(maxDate) || drivingDate.isAfter(maxDate);
    }

    @AbsTransactional(doCommit = true)
    public void updateBulkPackingStatus(long routeControlID, int bulkPackingStatus) throws ServerArchipelException {
        pdRouteControlExtraInfo.updateBulkPackingStatus(routeControlID, bulkPackingStatus);
    }

    /**
     * Writes the same bulk packing status as updateBulkPackingStatus, under a separate method
     * name.
     */
    @AbsTransactional(doCommit = true)
    public void updateBulkPackingStatusRO(long routeControlID, int bulkPackingStatus) throws ServerArchipelException {
        pdRouteControlExtraInfo.updateBulkPackingStatus(routeControlID, bulkPackingStatus);
    }

    public boolean isProductPutUpTypeBulk(List<Long> workOrderLines) throws ServerArchipelException {
        return pdProduct.isProductPutUpTypeBulk(workOrderLines);
    }

    public boolean isPNLQtyALreadyScanned(long id) throws ServerArchipelException {
        return pdPackingNoteLine.isPNLQtyALreadyScanned(id);
    }

    public boolean isPNLLinkedToVirtualBundle(long id) throws ServerArchipelException {
        return pdPackingNoteLine.isPNLLinkedToVirtualBundle(id);
    }

    public int outscanForVirtualBundles(CallbackObject progress, long pnID, long buID, long systemUserID, long wsID, boolean hasInternalCalc) throws ServerArchipelException {
        return pdPackingNoteLine.outscanForVirtualBundles(progress, pnID, buID, systemUserID, wsID, hasInternalCalc);
    }

    /**
     * Runs in a committing transaction although it only reads.
     */
    @AbsTransactional(doCommit = true)
    public boolean existLinenPerClientRoom(long customerID) throws ServerArchipelException {
        return pdCustomerResidentialSettings.existLinenPerClientRoom(customerID);
    }

    /**
     * Runs in a committing transaction although it only reads.
     */
    @AbsTransactional(doCommit = true)
    public boolean existUniqueItemClientPool(long id) throws ServerArchipelException {
        return pdUniqueItem.existUniqueItemClientPool(id);
    }

    /**
     * Unlinks each given packing note from its route and stop; the notes themselves are kept.
     */
    @AbsTransactional(doCommit = true)
    public void unassignDeliveryNotes(List<Long> delNotesIds) throws ServerArchipelException {
        pdPackingNote.unlinkPackingNoteFromRouteAndStop(delNotesIds);
    }

    /**
     * Passes null as the second argument, so the lookup is by product list per customer ID alone.
     */
    public List<Byte> getStandardDeliveryDayList(long plpcID) throws ServerArchipelException {
        return pdStandardDeliveryLine.getStandardDeliveryDayList(plpcID, null);
    }

    /**
     * False is passed to the delivery day loader as its second argument.
     */
    public List<DeliveryDay> getProductListPerCustomerDeliveryDays(long plpcID) throws ServerArchipelException {
        return pdProductListPerCustomer.loadDeliveryDays(plpcID, false);
    }

    public List<ProductSizeFMDTO> getInvoicedLinesWithBM2ForPN(long packingNoteNumber) throws ServerArchipelException {
        return pdPackingNote.getInvoicedLinesWithBM2ForPN(packingNoteNumber);
    }

    public boolean isWeighingTicketProcessedOrCancelled(long weighingTicketId) throws ServerArchipelException {
        return pdWeighingTicket.isWeighingTicketProcessedOrCancelled(weighingTicketId);
    }

    /**
     * Sets the email status to ready only for a packing note whose email has not been initiated;
     * others are left as they are.
     */
    @AbsTransactional(doCommit = true)
    public void updateEmailStatusToReadyIfNotInitiated(long pnId) throws ServerArchipelException {
        pdPackingNote.updateEmailStatusToReadyIfNotInitiated(pnId);
    }
}
