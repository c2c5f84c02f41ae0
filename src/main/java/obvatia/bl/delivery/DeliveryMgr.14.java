package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr
{
    // put all used persistent database access objects in variable
    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDProduct pdProduct;
    private PDBusinessUnit pdBusinessUnit;
    private PDDepartment pdDepartment;
    private PDRoute pdRoute;
    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private PDStraightEvenReturn pdStraightEvenReturn;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDReasonCode pdReasonCode;
    private PDPackingNoteContainer pdPackingNoteContainer;
    private PDDeliveryScan pdDeliveryScan;
    private PDUniqueItemRoute pdUniqueItemRoute;

    /**
     * Orders rental quantity adjustments and delivery variations together on one timeline. Any
     * object that is not a RentalQuantityAdjustment is cast to DeliveryVariations, so other types
     * throw ClassCastException, and a null date throws NullPointerException.
     */
    private static class MyCircInvDateComparator implements Comparator, Serializable
    {
        //Vergelijkingsmethode voor comparator
        @Override
        public int compare(Object o1, Object o2)
        {
            Date date1;
            int qty1;
            if (o1 instanceof RentalQuantityAdjustment)
            {
                RentalQuantityAdjustment rqa1 = (RentalQuantityAdjustment) o1;
                date1 = rqa1.getAdjustmentDate();
                qty1 = rqa1.getQuantity();
            } else
            {
                DeliveryVariations dv1 = (DeliveryVariations) o1;
                // A delivery variation is dated by its charge start date when set, and falls back
                // to its delivery date otherwise.
                date1 = (dv1.getChargeStartDate() != null ? dv1.getChargeStartDate() : dv1.getDeliveryDate());
                qty1 = dv1.getAmount();
            }
            Date date2;
            int qty2;
            if (o2 instanceof RentalQuantityAdjustment)
            {
                RentalQuantityAdjustment rqa2 = (RentalQuantityAdjustment) o2;
                date2 = rqa2.getAdjustmentDate();
                qty2 = rqa2.getQuantity();
            } else
            {
                DeliveryVariations dv2 = (DeliveryVariations) o2;
                date2 = (dv2.getChargeStartDate() != null ? dv2.getChargeStartDate() : dv2.getDeliveryDate());
                qty2 = dv2.getAmount();
            }
            // Dates are compared before quantities; equal dates fall through to the quantity
            // tie-break.
            if (date1.before(date2))
            {
                return -1;
            }
            if (date2.before(date1))
            {
                return 1;
            }
            // Same date: the larger quantity sorts first, so a date tie orders descending by
            // quantity. For example, quantities 5 and 2 give signum(2 - 5) = -1, so the 5 comes
            // first.
            return (int) Math.signum((float) qty2 - (float) qty1);
        }
    }

    public boolean existsDeliveryDayForMovedInRoute(long customerID, long ldeliveryDate, boolean other) throws ServerArchipelException
    {
        Date deliveryDate = obvatia.util.ABSDateUtils.fromLongToDate(ldeliveryDate);
        return pdCustomerDeliveryScheme.existsDeliveryDayForMovedInRoute(customerID, deliveryDate, other);
    }

    @AbsTransactional(doCommit=true)
    public void updateDeliveryVariationsForLoadOptimizer(int amountToAdd, long deliveryDateL, long deliverySchemeID, long deliveryVariationsID) throws ServerArchipelException
    {
        Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateL);
        // The bulk update runs before the row is loaded, so the load sees its result and the
        // amount is added on top of it.
        pdDeliveryVariations.updateDeliveryVariationsForLoadOptimizer(deliveryDate, deliverySchemeID, deliveryVariationsID);
        DeliveryVariations dv = new DeliveryVariations(deliveryVariationsID);
        pdDeliveryVariations.load(dv);
        // The amount is adjusted relative to the stored value, so a negative amountToAdd lowers
        // it.
        dv.setAmount(dv.getAmount() + amountToAdd);
        pdDeliveryVariations.store(dv);
    }

    public boolean checkBUForUserGroup(long processBU, long internalBU) throws ServerArchipelException
    {
        return pdBusinessUnit.checkBUForUserGroup(processBU, internalBU);
    }

    public Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException
    {
        return pdRoute.getRouteByRouteStop(routeStopID);
    }

    public List<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, SelectionCriteria conditions) throws ServerArchipelException
    {
        return deliveryService.loadAllDeliveryBoxesForDeliveryNote(packingNoteID, boxNumber, conditions);
    }

    public int getNextBoxLabelNumber(long packingNoteID) throws ServerArchipelException
    {
        return deliveryService.getNextBoxLabelNumber(packingNoteID);
    }

    @AbsTransactional (doCommit=true)
    public void createPackingNoteContainersBasedOnBagLabelID(int coli, long packingNoteID, long idPackingNoteContainer) throws ServerArchipelException
    {
        // Creates one container per colli; zero or a negative count creates nothing.
        for (int i = 0; i < coli; i++)
        {
            PackingNoteContainer pnc = new PackingNoteContainer();
            pnc.setPackingNoteID(packingNoteID);

            // The next sequence number is fetched on each pass, so the container created on the
            // previous pass is counted before the following number is chosen.
            pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(packingNoteID));

            pnc.setContainerType(new ContainerType(idPackingNoteContainer));
            pnc.setContainer(null);
            pnc.setWeighingCategory(null);
            pnc.setTareWeight(0);
            pnc.setGrossWeight(0);
            pnc.setSoilPortion(0);
            pnc.setWeightDecimals(0);

            String newBagLabelIDCode = scanService.generateIdCodeDatabase(3);
            pnc.setBagLabelIDCode(newBagLabelIDCode);
            // The timestamp set here is overwritten on the next line, so new containers are stored
            // with no delivery scan timestamp.
            pnc.setDeliveryScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
            pnc.setDeliveryScanTimestamp(null);

            pdPackingNoteContainer.create(pnc);
        }
    }

    public int getNrOfBaglabelsColiForPackingNote(long packingNoteID) throws ServerArchipelException
    {
        return pdPackingNoteContainer.getNrOfBaglabelsColiForPackingNote(packingNoteID);
    }

    public PackingNote getPackingNoteByNumber(long noteNumber) throws ServerArchipelException
    {
        return pdPackingNote.getPackingNoteByNumber(noteNumber, true);
    }

    public int getRentAmountPerPLPDip(long dipID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
    {
        // The rent amount is taken as of today's date.
        return deliveryService.getRentAmountPerPLPDip(dipID, productID, sizeDefinitionID, finishingMethodID, Date.valueOf(java.time.LocalDate.now()));
    }

    public int getRentAmountForProduct(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, long deliveryDate) throws ServerArchipelException
    {
        return pdRentalQuantityAdjustment.getRentAmountForProduct(dipID, productID, sizeDefinitionID, finishingMethodID, ABSDateUtils.fromLongToDate(deliveryDate));
    }

    public boolean checkRentAmount(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, int typeOfMerchandise, long lDeliveryDate) throws ServerArchipelException
    {
        Date deliveryDate = obvatia.util.ABSDateUtils.fromLongToDate(lDeliveryDate);
        // The service result is inverted before it is returned.
        return !deliveryService.checkRentAmount(deliveryDate, typeOfMerchandise, -1, dipID, productID, sizeDefinitionID, finishingMethodID);
    }

    public void exportConsignmentNoteOnServer(String pdfExportPath, long reportRunID, long noteNumber, long customerNumber, boolean corrections,
                                              String minBU, String maxBU, long minDep, long maxDep, String minDp, String maxDp, String externalOrderNr, String languageCode) throws ServerArchipelException
    {
        SendReportsFromServer srfr = Main.getBean(SendReportsFromServer.class);
        // The exporter is fetched from the application context and initialized with the export
        // path before each export.
        srfr.initialize(pdfExportPath, 0);
        srfr.exportConsignmentNote(reportRunID, noteNumber, customerNumber, corrections,
                                   minBU, maxBU, minDep, maxDep, minDp, maxDp, externalOrderNr, languageCode, pdfExportPath);
    }

    public void exportOrderFormOnServer(String pdfExportPath, long reportRunID, long noteNumber, long customerNumber, String minBU, String maxBU, long minDep, long maxDep, String languageCode) throws ServerArchipelException
    {
        SendReportsFromServer srfr = Main.getBean(SendReportsFromServer.class);
        srfr.initialize(pdfExportPath, 0);
        srfr.exportOrderForm(this.getSession().getCurrentBusinessUnit().getPlant(), reportRunID, noteNumber, customerNumber, minBU, maxBU, minDep, maxDep, languageCode, pdfExportPath);
    }

    public long getLatestPNForPackingTS(String workstationCode, long buID) throws ServerArchipelException
    {
        return pdPackingNote.getLatestPNForPackingTS(workstationCode, buID);
    }

    public List<PackingNoteLine> getPNLforPackingTS(long pnID, long languageID) throws ServerArchipelException
    {
        return pdPackingNoteLine.getPNLforPackingTS(pnID, languageID);
    }

    /**
     * Finds the oldest delivery scan on this workstation that is not yet on a packing note, and
     * puts it on a packing note. Returns null when no scan is found, when the department is not
     * delivered on the date, or when no note could be generated. Otherwise it returns the reloaded
     * note with its lines.
     */
    @AbsTransactional (doCommit=true)
    public PackingNote getPNForOldestDSnotOnPN(PackingNote currentPN, int sysSetting_TsPackingUsage, int sysSetting_ProcessDelNoteSortSystem) throws ServerArchipelException
    {
        boolean dnCreated = false;
        long currentPNid = -1;
        ArrayList routeControls = new ArrayList();
        ArrayList customers = new ArrayList();
        List<DepartmentLink> departments = new ArrayList<>();
        ArrayList distributionPoints = new ArrayList();

        // When a current note exists, only scans for its delivery date are looked for.
        DeliveryScan ds = pdDeliveryScan.getOldestDSnotOnDN(this.getSession().getWorkstationCode(), this.getSession().getWorkstation().getBusinessUnit().getID()
                , (currentPN != null ? currentPN.getDeliveryDate() : null));
        if (ds == null)
        {
            return null;
        }
        else
        {
            pdDeliveryScan.loadInfo(ds);

            if (ds.getRouteControl() == null)
            {
                // A scan without route control is represented by a placeholder with ID -1, so the
                // generator always gets one entry.
                routeControls.add(new RouteControl(-1));
            }
            else
            {
                routeControls.add(ds.getRouteControl());
            }

            customers.add(ds.getCustomerLink());
            departments.add(ds.getDepartmentLink());

            distributionPoints.add(ds.getDistributionPointLink());

            // The distribution point is given the scan's department before the lists are handed to
            // the note generator.
            if (ds.getDistributionPointLink() != null)
            ds.getDistributionPointLink().setDepartmentLink(ds.getDepartmentLink());

            DeliveryScansToPNProcessor delScansToPnProcessor = Main.getBean(DeliveryScansToPNProcessor.class);
            delScansToPnProcessor.setDialogCode("TSPacking");

            Date deliveryDate = ds.getPlannedDeliveryDate();

            // Same distribution point as the current packing note: add the scans to it
            if (currentPN != null && currentPN.getDistributionPoint().getID() == ds.getDistributionPointLink().getID())
            {
                currentPNid = currentPN.getID();
                // A plant department of -1 is passed when the workstation packs for all plant
                // departments.
                delScansToPnProcessor.addScansToDeliveryNote(currentPNid, ds.getBusinessUnit().getID(), ds.getDistributionPointLink().getID(), ds.getDeliveryPointLink().getID(), ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID(), this.getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1 : this.getSession().getWorkstation().getPlantDepartment().getID(), -1, -1, true);

            }
            else
            {
                // With setting 2 this lookup is skipped and a new note is always generated.
                if (sysSetting_TsPackingUsage != 2)
                {
                    //Check if there is a UIR available and available for departments.
                    long paramPlantId = this.getSession().getCurrentBusinessUnit().getPlant().getID();
                    long paramCustomerId = ds.getCustomerLink().getID();
                    long paramDelpointId = ds.getDeliveryPointLink().getID();
                    long paramDepartmentId = ds.getDepartmentLink().getID();
                    int paramTypeofmerch = pdProduct.getTypeOfMerchandise(ds.getProductLink().getID());
                    // The route lookup is done for tomorrow, not for the scan's planned date.
                    Date paramDate = ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), 1);

                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(paramDate
                            , paramCustomerId, ds.getProductLink().getID(), ds.getSizeDefinitionLink().getID()
                            , ds.getFinishingMethod().getID(), -1, false, true);
                    long paramPlpcId = plpc != null ? plpc.getID() : -1;
                    long paramDistributionpointId = ds.getDistributionPointLink().getID();
                    String paramLog = "N";

                    UniqueItemRoute uniqueItemRoute = pdUniqueItemRoute.determineDeliveryDateRouteClean(
                            paramPlantId, paramCustomerId, paramDelpointId, paramDepartmentId, paramTypeofmerch
                            , paramDate, paramPlpcId, paramDistributionpointId, paramLog, false);

                    // The planned out date of the route, when found, replaces the scan's planned
                    // delivery date.
                    if (uniqueItemRoute != null && uniqueItemRoute.getPlannedOutDate() != null)
                        deliveryDate = uniqueItemRoute.getPlannedOutDate();

                    // Check if there's a delivery to this department
                    if (paramDepartmentId <= 0 || !pdDepartment.isDepartmentDeliveredOnDate(paramDepartmentId, deliveryDate))
                    {
                        // Clearing the scan station releases the scan from this workstation before
                        // giving up.
                        ds.setScanStation(null);
                        pdDeliveryScan.store(ds);
                        return null;
                    }
                    currentPNid = pdPackingNote.getExistingPackingNoteforPackingTS(this.getSession().getWorkstation().getBusinessUnit().getID(), ds.getDistributionPointLink().getID(), ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID(), deliveryDate);
                    if (currentPNid > 0)
                    {
                        delScansToPnProcessor.addScansToDeliveryNote(currentPNid, ds.getBusinessUnit().getID(), ds.getDistributionPointLink().getID(), ds.getDeliveryPointLink().getID(), ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID(), this.getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1 : this.getSession().getWorkstation().getPlantDepartment().getID(), -1, -1, true);
                    }
                }
                // Covers both a failed lookup of an existing note and the setting-2 path, where
                // currentPNid is still -1.
                if (currentPNid < 0) // No existing packing note: generate one and look up its ID via the scan
                {
                    dnCreated = deliveryService.generateDeliveryNotesForPackingTS(false, ds, routeControls, customers, departments, distributionPoints, deliveryDate);
                    if (!dnCreated)
                    {
                        return null;
                    }
                    // The generator does not return the note ID, so it is read back from the scan
                    // row, keyed by business unit, unique item and scan timestamp.
                    currentPNid = HelperService.getIDByCode("deliveryscan", "packingnote_id"
                            , 3, new String[]
                            {"businessunit_id", "uniqueitem_link_id", "scantimestamp"}, new Object[]
                    {ds.getBusinessUnit().getID(), ds.getUniqueItemLink().getID(), ds.getScanTimeStamp()});
                }
            }

            if (currentPNid > 0)
            {
                currentPN = new PackingNote(currentPNid);
                pdPackingNote.load(currentPN);

                // Setting 1 loads the lines in the language-specific packing layout; any other
                // value loads all lines as stored.
                if (sysSetting_TsPackingUsage == 1)
                {
                    currentPN.setAllPackingNoteLines(pdPackingNoteLine.getPNLforPackingTS(currentPNid, this.getSession().getCurrentLanguage().getID()));
                }
                else
                {
                    currentPN.setAllPackingNoteLines(pdPackingNoteLine.loadAll(currentPNid));
                }

            }
        }
        return currentPN;
    }

    @AbsTransactional (doCommit=true)
    public void disconnectSERfromStop(final long straightEvenReturnID) throws ServerArchipelException
    {
        // Clears the stop link of this straight even return.
        pdStraightEvenReturn.updateColumn("STRAIGHTEVENRETURN", "STOP_ID", straightEvenReturnID, null, 2);
    }

    public PackingNoteLine getPackingNoteLineFromDeliveryNoteDialog(long pnlID) throws ServerArchipelException
    {
        PackingNoteLine pnl = new PackingNoteLine(pnlID);
        pdPackingNoteLine.loadInfoFromDeliveryNoteDialog(pnl);
        pdPackingNoteLine.loadDetails(pnl);
        return pnl;
    }

    @AbsTransactional (doCommit=true)
    public void disconnectORPack(DTONumber packingNoteLine, Long uniqueItemID, int undoMode, final String chargeNumber) throws ServerArchipelException
    {
        PackingNoteLine packingNoteLineObject = new PackingNoteLine(packingNoteLine.getID());
        // The DTO's number field is used here as the packing note ID.
        packingNoteLineObject.setPackingNote(new PackingNote(packingNoteLine.getNumber()));

        deliveryService.disconnectORPack(packingNoteLineObject, uniqueItemID, undoMode, chargeNumber);
    }

    @AbsTransactional (doCommit=true)
    public void undoOutscan(DTONumber packingNoteLine, Long uniqueItemID, long packingNoteID, boolean pnHasCustomerPNOrigin) throws ServerArchipelException
    {
        deliveryService.undoOutscan(packingNoteLine, uniqueItemID, packingNoteID, pnHasCustomerPNOrigin);
    }

    public ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo) throws ServerArchipelException
    {
        return pdReasonCode.getReasonCodeForCancelORPacksForDN(loadInfo);
    }

    public long getRouteIDByDateAndPlant(int routeNumber, long drivingDate, long plantID) throws ServerArchipelException
    {
        return pdRoute.getRouteIDByDateAndPlant(routeNumber, obvatia.util.ABSDateUtils.fromLongToDate(drivingDate), plantID);
    }

    @AbsTransactional (doCommit=true)
    public Workstation updateInProcessAtWorkstation(long pnID, long workstationID, boolean inProcess) throws ServerArchipelException
    {
        return pdPackingNote.updateInProcessAtWorkstation(pnID, workstationID, inProcess);
    }
}
