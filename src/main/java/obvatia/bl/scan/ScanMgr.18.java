package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteBoxQuantity;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.ors.PDCart;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDCleanRoomBoxLocation;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

    /**
     * Data access objects
     */
    private PDUniqueItem pdUniqueItem;
    private PDUniqueItemNonPool pdUniqueItemNonPool;
    private PDDistributionPoint pdDistributionPoint;
    private PDCustomer pdCustomer;
    private PDIssueHistory pdIssueHistory;
    private PDProduct pdProduct;
    private PDDepartment pdDepartment;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDPackingNote pdPackingNote;
    private PDRouteControl pdRouteControl;
    private PDTransportArticle pdTransportArticle;
    private PDUniqueItemRoute pdUniqueItemRoute;
    private PDCart pdCart;
    private PDCustomerActivities pdCustomerActivities;
    private PDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;
    private PDCleanRoomBoxLocation pdCleanRoomBoxLocation;
    private PDDeliveryPoint pdDeliveryPoint;
    private PDContainer pdContainer;

    /**
     * Services
     */
    private UniqueItemLoadService uniqueItemLoadService;

    /**
     * Utils
     */
    private AppServerCache appServerCache;

    /**
     * Creates a packingnote for workstation Cleanroom, bulk Où-laatItem en /
     * of delivery-/packingnote doesn't exist
     *
     * @param UniqueItemScanInfo uisi : Scanned uniqueitempool Data
     * @param long plantDepID : Plantdepartment ID of Cleanroom, bulk
     * @return PackingNote pn : The made packingnote object
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public PackingNote createPackingNoteForCRBL(UniqueItemScanInfo uisi, long plantDepID) throws ServerArchipelException {
        PackingNote pn = null;

        UniqueItemPool uip = new UniqueItemPool(uisi.getId());
        this.pdUniqueItem.load(uip);

        // A distribution point already on the item is kept. Otherwise the item-specific lookup is
        // tried first and the customer's first distribution point is the fallback; if both give
        // null, the next getID() call throws.
        if (uip.getDistributionPoint() == null) {
//            als er meer dan een distributiepunt is voor een abo dan wordt geen actie ondernomen bij het inscannen van een gesteriliseerd item
            DistributionPoint dip = pdDistributionPoint.getDistributionPointForUniqueItemCRBL(uip.getID());
            if (dip != null) {
                uip.setDistributionPoint(dip);
//           haal het eerste distributiepunt van de klant op indien uniqueitem nog geen distributiepunt heeft
//            (eerste binnenkomst van ontkoppeld artikel)
            } else {
                dip = pdDistributionPoint.getFirstDistributionPointOfCustomer(uisi.getCustomerID());
                uip.setDistributionPoint(dip);
            }
        }

        // A positive ID means an open note already exists for this plant department and
        // distribution point, and the scan is added to it; zero or less means a new note is built
        // and created below.
        long pnID = this.pdPackingNote.existsPackingNoteForDistribPoint(plantDepID, uip.getDistributionPoint().getID());
//            indien weg-/pakbon bestond, dan verder gaan met deze obj.
        if (pnID > 0) {
            pn = new PackingNote(pnID);
            this.pdPackingNote.load(pn);
        } else {
            UniqueItemRoute uir = new UniqueItemRoute(uip.getID());
            // The route is loaded only when one exists. Otherwise the empty UniqueItemRoute is
            // kept, so every planned-out date, route and stop read from it below is null.
            if (this.pdUniqueItemRoute.existsUniqueItemRouteForUI(uisi.getId())) {
                this.pdUniqueItemRoute.load(uir);
            }
            uip.setUniqueItemRoute(uir);
            pn = new PackingNote();
            pn.setNoteNumber(this.pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
            pn.setEmployee(null);
            pn.setProductionDate(new Date(System.currentTimeMillis()));
            // Falls back to today when the route has no planned-out date, so the delivery date is
            // never null.
            pn.setDeliveryDate(uip.getUniqueItemRoute().getPlannedOutDate() != null ? uip.getUniqueItemRoute().getPlannedOutDate() : new Date(System.currentTimeMillis()));
            pn.setDistributionPoint(uip.getDistributionPoint());
//                  Het afleveradres  ophalen van berging
            DeliveryPoint delP = this.pdDeliveryPoint.getDeliveryPointForDistribPoint(uip.getDistributionPoint().getID());
            pn.setDeliveryPoint(delP);
            pn.setPlantDepartment(new PlantDepartment(plantDepID));
            pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getSession().getLocale())));//in voorbereiding

            pn.setRemark(uip.getDistributionPoint().getRemarkOnPackingNote());//TODO correct testen
            pn.setProcessBU(getSession().getCurrentBusinessUnit());

            // The product is needed for the internal and invoice business unit lookups below. If
            // it is still missing after this block (prodID of 0 or less), getProduct().getID()
            // throws.
            if (uip.getProduct() == null) {
//                haalt het product van de meegegeven uniqueitem op indien het nog niet voor de scan werd ingelezen
                long prodID = this.pdUniqueItem.getProductForUniqueItem(uip.getID());
                if (prodID > 0) {
                    Product p = new Product(prodID);
                    this.pdProduct.load(p);
                    uip.setProduct(p);
                }
            }
            pn.setInternalProcessingBU(this.pdCustomerActivities.getInternalBUForProduct(uisi.getCustomerID(), uip.getProduct().getID(), getSession().getCurrentBusinessUnit().getID()));
            pn.setRoute(uip.getUniqueItemRoute().getPlannedOutRoute());
            pn.setStop(uip.getUniqueItemRoute().getPlannedOutStop());
            // The route control is taken from the planned stop; with no stop the note has no route
            // control, and the packing status step at the end of the method is skipped.
            pn.setRouteControl(uip.getUniqueItemRoute().getPlannedOutStop() != null
                    ? uip.getUniqueItemRoute().getPlannedOutStop().getRouteControl() : null);
            pn.setCleanReturn(false);
            pn.setTransportArticle(this.pdTransportArticle.getDefaultTransportArticle());
            // A new note always starts at sequence number 1.
            pn.setSequenceNumber((byte) 1);
            pn.setInvoiceBU(new BusinessUnit(this.pdCustomerActivities.getInvoiceBUForProduct(uisi.getCustomerID(), uip.getProduct().getID())));
            // Origin 2 marks notes made by this cleanroom, bulk scan; the variant with a chosen
            // distribution point below uses 0.
            pn.setOrigin(2);

            // Both dates are resolved the same way: the item's planned delivery date first, then
            // the route's planned-out date, then today.
            if (uip.getPlannedDeliveryDate() != null) {
                pn.setOriginalDate(uip.getPlannedDeliveryDate());
                pn.setEndDateForUse(uip.getPlannedDeliveryDate());

            } else {
                if (uip.getUniqueItemRoute().getPlannedOutDate() != null) {
                    pn.setOriginalDate(uip.getUniqueItemRoute().getPlannedOutDate());
                    pn.setEndDateForUse(uip.getUniqueItemRoute().getPlannedOutDate());
                } else {
                    pn.setOriginalDate(new Date(System.currentTimeMillis()));
                    pn.setEndDateForUse(new Date(System.currentTimeMillis()));
                }
            }

            // The department comes from the scan info and its customer is loaded in full, so the
            // created note carries the complete department and customer on its distribution point.
            Department dep = new Department(uisi.getDepartmentID());
            this.pdDepartment.load(dep);

            Customer cust = new Customer(dep.getCustomer().getID());
            this.pdCustomer.load(cust);
            dep.setCustomer(cust);

            pn.getDistributionPoint().setDepartment(dep);
            // The ID returned by create is set on the object, so the caller and the route control
            // step below work with the stored note.
            pn.setID(this.pdPackingNote.create(pn));
        }
        //als de weg-/pakbon een route heeft met statusPacking nog geopend dan wordt deze op CompletelyPacking geplaatst
        RouteControl rc = pn.getRouteControl();
        // Only an open packing status 2 is moved to 3; a route control with any other status, or
        // none, is left untouched, so repeated scans into the same note store it at most once.
        if (rc != null && rc.getPackingstatus() == 2) {
            rc.setPackingstatus(3);//CompletelyPacking
            this.pdRouteControl.store(rc);
        }

        return pn;
    }

    /**
     * Creates a packingnoteline object for workstation Cleanroom, bulk en wordt
     * (nog) niet opgeslagen in de databank!!!
     *
     * @param long uiID: Id van de te scannen unique item object
     * @param PackingNote pn : Object packingnote bedoeld voor de te maken
     * packingnoteline.
     * @return PackingNoteLine pnl : Het gemaakte packingnoteline object
     * @throws ServerArchipelException
     */
    public PackingNoteLine createPackingNoteLineForCRBL(long uiID, PackingNote pn) throws ServerArchipelException {
        PackingNoteLine pnl = null;
        UniqueItemPool uip = new UniqueItemPool(uiID);
        this.pdUniqueItem.load(uip);
        //Indien pakbonlijn bestond (met dezelfde pakbon, product, grootte, behandeling) wordt het geleverde aantal met 1 verhoogd
        long pnlID = this.pdPackingNoteLine.existsPackingNoteLineForPNAndUI(pn.getID(), uip.getProduct().getID(), uip.getSizeDefinition().getID(), uip.getFinishingMethod().getID());
        if (pnlID > 0) {
            pnl = new PackingNoteLine(pnlID);
            this.pdPackingNoteLine.load(pnl);
            pnl.setDeliveredAmount(pnl.getDeliveredAmount() + 1);
        } else {
            pnl = new PackingNoteLine();
            pnl.setPackingNote(pn);
            pnl.setPackingSequence(uip.getProduct().getPackingSequence());
            pnl.setProduct(uip.getProduct());
            pnl.setSizeDefinition(uip.getSizeDefinition());
            pnl.setFinishingMethod(uip.getFinishingMethod());
            pnl.setDeliveredAmount(1);
            pnl.setOrigin(2);
        }

        return pnl;
    }

    /**
     * Get The packingnote objects that corresponds to parameters
     *
     * @param long plantDepID
     * @param long distributionPointID
     * @return PackingNote object
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public PackingNote getPackingNoteForORPackCRBL(long plantDepID, long distributionPointID) throws ServerArchipelException {
        PackingNote pn = null;

        long pnID = this.pdPackingNote.existsPackingNoteForDistribPoint(plantDepID, distributionPointID);
//            indien weg-/pakbon bestond, dan verder gaan met deze obj.
        if (pnID > 0) {
            pn = new PackingNote(pnID);
            this.pdPackingNote.load(pn);
        }
        return pn;
    }

    /**
     * Get size and finishing method codes that correspond to the parameters
     *
     * @param long uniqueItemID
     * @return List of String objects
     * @throws ServerArchipelException
     */
    public List<String> getSizeAndFinishingMethodCodes(long uniqueItemID) throws ServerArchipelException {
        return pdUniqueItem.getSizeAndFinishingMethodCodes(uniqueItemID);
    }

    /**
     * Creates a packingnote for workstation Cleanroom, bulk Où-laatItem en /
     * of delivery-/packingnote doesn't exist
     *
     * @param UniqueItemScanInfo uisi : Scanned uniqueitempool Data
     * @param long plantDepID : Plantdepartment ID of Cleanroom, bulk
     * @return PackingNote pn : The made packingnote object
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public PackingNote createPackingNoteForORPackCRBL(UniqueItemScanInfo uisi, long plantDepID, Customer customer, DistributionPoint distributionPoint) throws ServerArchipelException {
        PackingNote pn = null;

        UniqueItemPool uip = new UniqueItemPool(uisi.getId());
        this.pdUniqueItem.load(uip);

        // The distribution point and customer come from the caller and are written onto the item
        // and the scan info, so the lookups below use them instead of the item's own data.
        uip.setDistributionPoint(distributionPoint);//ip distribution point ingevoerd
        uisi.setCustomerID(customer.getID());

        long pnID = this.pdPackingNote.existsPackingNoteForDistribPoint(plantDepID, uip.getDistributionPoint().getID());
//            indien weg-/pakbon bestond, dan verder gaan met deze obj.
        if (pnID > 0) {
            pn = new PackingNote(pnID);
            this.pdPackingNote.load(pn);
        } else {
            UniqueItemRoute uir = new UniqueItemRoute(uip.getID());
            // As in createPackingNoteForCRBL: with no stored route, every planned-out value is
            // null, and the dates fall back to today.
            if (this.pdUniqueItemRoute.existsUniqueItemRouteForUI(uisi.getId())) {
                this.pdUniqueItemRoute.load(uir);
            }
            uip.setUniqueItemRoute(uir);
            pn = new PackingNote();
            pn.setNoteNumber(this.pdPackingNote.getNoteNumber(getSession().getCurrentBusinessUnit().getCode()));
            pn.setEmployee(null);
            pn.setProductionDate(new Date(System.currentTimeMillis()));
            pn.setDeliveryDate(uip.getUniqueItemRoute().getPlannedOutDate() != null ? uip.getUniqueItemRoute().getPlannedOutDate() : new Date(System.currentTimeMillis()));
            pn.setDistributionPoint(uip.getDistributionPoint());
//                  Het afleveradres  ophalen van berging
            DeliveryPoint delP = this.pdDeliveryPoint.getDeliveryPointForDistribPoint(uip.getDistributionPoint().getID());
            pn.setDeliveryPoint(delP);
            pn.setPlantDepartment(new PlantDepartment(plantDepID));
            pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getSession().getLocale())));//in voorbereiding

            pn.setRemark(uip.getDistributionPoint().getRemarkOnPackingNote());//TODO correct testen
            pn.setProcessBU(getSession().getCurrentBusinessUnit());

            // The product must be present for the business unit lookups that follow; if no product
            // is found, getProduct().getID() throws.
            if (uip.getProduct() == null) {
//                haalt het product van de meegegeven uniqueitem op indien het nog niet voor de scan werd ingelezen
                long prodID = this.pdUniqueItem.getProductForUniqueItem(uip.getID());
                if (prodID > 0) {
                    Product p = new Product(prodID);
                    this.pdProduct.load(p);
                    uip.setProduct(p);
                }
            }
            pn.setInternalProcessingBU(this.pdCustomerActivities.getInternalBUForProduct(uisi.getCustomerID(), uip.getProduct().getID(), getSession().getCurrentBusinessUnit().getID()));
            pn.setRoute(uip.getUniqueItemRoute().getPlannedOutRoute());
            pn.setStop(uip.getUniqueItemRoute().getPlannedOutStop());
            pn.setRouteControl(uip.getUniqueItemRoute().getPlannedOutStop() != null
                    ? uip.getUniqueItemRoute().getPlannedOutStop().getRouteControl() : null);
            pn.setCleanReturn(false);
            pn.setTransportArticle(this.pdTransportArticle.getDefaultTransportArticle());
            pn.setSequenceNumber((byte) 1);
            pn.setInvoiceBU(new BusinessUnit(this.pdCustomerActivities.getInvoiceBUForProduct(uisi.getCustomerID(), uip.getProduct().getID())));
            // Origin 0 marks notes made here, unlike origin 2 in createPackingNoteForCRBL.
            pn.setOrigin(0);

            if (uip.getPlannedDeliveryDate() != null) {
                pn.setOriginalDate(uip.getPlannedDeliveryDate());
                pn.setEndDateForUse(uip.getPlannedDeliveryDate());
            } else {
                if (uip.getUniqueItemRoute().getPlannedOutDate() != null) {
                    pn.setOriginalDate(uip.getUniqueItemRoute().getPlannedOutDate());
                    pn.setEndDateForUse(uip.getUniqueItemRoute().getPlannedOutDate());
                } else {
                    pn.setOriginalDate(new Date(System.currentTimeMillis()));
                    pn.setEndDateForUse(new Date(System.currentTimeMillis()));
                }
            }

            // Here the department is looked up from the given customer and distribution point
            // instead of the scan info. A null result makes getCustomer() throw.
            Department dep = this.pdDepartment.getDepartmentForCustomerDistributionPoint(customer.getID(), distributionPoint.getID(), true);

            Customer cust = new Customer(dep.getCustomer().getID());
            this.pdCustomer.load(cust);
            dep.setCustomer(cust);

            pn.getDistributionPoint().setDepartment(dep);
            pn.setID(this.pdPackingNote.create(pn));
        }
        //als de weg-/pakbon een route heeft met statusPacking nog geopend dan wordt deze op CompletelyPacking geplaatst
        RouteControl rc = pn.getRouteControl();
        // Same as for the cleanroom note: packing status 2 is promoted to 3 and stored, any other
        // status is left as is, and a null route control is skipped.
        if (rc != null && rc.getPackingstatus() == 2) {
            rc.setPackingstatus(3);//CompletelyPacking
            this.pdRouteControl.store(rc);
        }

        return pn;
    }

    /**
     * Returns number of existing modifications in modifications table
     *
     * @param long uniqueitemID
     * @return long number of modifications
     * @throws ServerArchipelException
     */
    public long getNoOfExistingModifications(long uniqueItemId) throws ServerArchipelException {
        return this.pdUniqueItem.getNoOfExistingModifications(uniqueItemId);
    }

    /**
     * Add new container for the given crbl object to the database if it doesn't exist
     * yet else update its data
     *
     * @param CleanRoomBoxLocation crbl
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void addCleanRoomContainer(CleanRoomBoxLocation crbl) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        //--------- Deze 2 criteria moeten unieke waarden opleveren
        sc.addCondition("WORKSTATION_ID", 1, crbl.getWorkstation().getID(), 9);
        sc.addCondition("LOCATION", 1, crbl.getLocation(), 9);
        //----------------------------------------------------------------------
        List<CleanRoomBoxLocation> crbls = this.pdCleanRoomBoxLocation.getCollection(sc);
        // Any match counts as existing. When it exists, crbl is stored as given, so crbl must
        // already carry the identity of that stored row.
        boolean alreadyExists = !crbls.isEmpty();//<= be carefull if various CleanRoomBoxLocations may exist

        if (alreadyExists) {
            this.pdCleanRoomBoxLocation.store(crbl);
        } else {
            this.pdCleanRoomBoxLocation.create(crbl);
        }
    }

    /**
     * Returns the highest product location that is already used for the given
     * cleanroom
     *
     * @param CleanRoomBoxLocation crbl
     * @return int the highest location
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public int getProductLocationForCleanRoom(CleanRoomBoxLocation crbl) throws ServerArchipelException {
        return pdCleanRoomBoxLocation.getProductLocationForCleanRoom(crbl);

    }

    /**
     * Moves the container and the products for the given fromLocationCRB to
     * toLocation for the workstation and connected to the productionorder
     *
     * @param CleanRoomBoxLocation fromLocationCRB
     * @param int toLocation
     * @return boolean true is succeeded else false
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public boolean moveContainerForCleanRoom(CleanRoomBoxLocation fromLocationCRB, int toLocation) throws ServerArchipelException {
        return this.pdCleanRoomBoxLocation.moveContainer(fromLocationCRB, toLocation);
    }

    /**
     * Release the containers and the products and container for the given
     * crbl for the workstation and connected to the productionorder
     *
     * @param CleanRoomBoxLocation crbl
     * @return boolean true is succeeded else false
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public boolean releaseLocationForCleanRoom(CleanRoomBoxLocation crbl) throws ServerArchipelException {
        return this.pdCleanRoomBoxLocation.releaseLocation(crbl);
    }

    /**
     * Updates the crbl object in the database that corresponds to it
     *
     * @param CleanRoomBoxLocation crbl
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void updateCleanRoomBoxLocation(CleanRoomBoxLocation crbl) throws ServerArchipelException {
        // These criteria are built but never passed to a query; the store call goes only by crbl
        // itself.
        SelectionCriteria sc = new SelectionCriteria();
        //--------- Deze 2 criteria moeten unieke waarden opleveren
        sc.addCondition("WORKSTATION_ID", 1, crbl.getWorkstation().getID(), 9);
        sc.addCondition("LOCATION", 1, crbl.getLocation(), 9);
        //----------------------------------------------------------------------
        this.pdCleanRoomBoxLocation.store(crbl);
    }

    /**
     * returns list of CleanRoomBoxLocations for the specified workstation and
     * packingnote. All entries where CleanRoomBoxLocation.packingNoteID is null
     * or != packingNote.id are filtered out.
     *
     * @param workstationID
     * @param packingNoteID
     * @return list of valid CleanRoomBoxLocation entries, or null if there are none
     * @throws ServerArchipelException
     */
    public List<CleanRoomBoxLocation> getCRBLsForPackingNoteAndWorkstation(long workstationID, long packingNoteID) throws ServerArchipelException {
        List<CleanRoomBoxLocation> crbls = null;
        List<CleanRoomBoxLocation> result = null;
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WORKSTATION_ID", 1, workstationID, 9);
        sc.addCondition("PACKINGNOTE_ID", 1, packingNoteID, 9);
        crbls = this.pdCleanRoomBoxLocation.getCollection(sc);
        // Returns null, not an empty list, when nothing matches, so callers must check for null.
        if (crbls != null && !crbls.isEmpty()) {
            result = new ArrayList<CleanRoomBoxLocation>();
            for (Iterator<CleanRoomBoxLocation> it = crbls.iterator(); it.hasNext();) {
                CleanRoomBoxLocation crbl = it.next();

                // A location can exist without a product, and then only its container is loaded.
                // The container is always loaded, so a location with no container fails here.
                if (crbl.getProduct() != null) {
                    Product p = crbl.getProduct();
                    this.pdProduct.load(p);
                    p.setDescription(this.pdProduct.getProductDescriptionForProduct(p.getID()));
                    crbl.setProduct(p);
                }
                Container c = crbl.getContainer();
                this.pdContainer.load(c);
                crbl.setContainer(c);

                result.add(crbl);
            }
        }

        return result;
    }

    /**
     * Undo outscan for the scanned item in the cleanroombox
     *
     * @param CleanRoomBoxLocation crbl
     * @param UniqueItemScanInfo uisi
     * @param long pnID
     * @param int dialogType
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void updateBoxQuantityForCleanRoom(CleanRoomBoxLocation crbl, UniqueItemScanInfo uisi, long pnID, int dialogType) throws ServerArchipelException {
        // Nothing is changed unless undoOutscan reports a nonzero result.
        if (undoOutscan(uisi.getPrimaryID()) != 0) {
            // Only dialog types 27 and 45 also reset the item to status "OR" "20" and stamp the
            // change time.
            if (dialogType == 27 || dialogType == 45) {
                UniqueItemPool ui = new UniqueItemPool(uisi.getId());
                this.pdUniqueItem.load(ui);
                ui.setStatus(new Status(appServerCache.getStatusID("OR", "20", getSession().getLocale())));
                ui.setStatusChangeDate(new Timestamp(System.currentTimeMillis()));
                this.pdUniqueItem.store(ui);
            }
//            Nu wordt het aantal geleverde vh pakbonlijn-object aangepast
            SelectionCriteria sc1 = new SelectionCriteria();
            sc1.addCondition("PACKINGNOTE_ID", 1, pnID, 9);
            sc1.addCondition("PRODUCT_ID", 1, uisi.getProductID(), 9);
            sc1.addCondition("SIZEDEFINITION_ID", 1, uisi.getSizeID(), 9);
            sc1.addCondition("FINISHINGMETHOD_ID", 1, uisi.getFinishingMethodID(), 9);
            List<PackingNoteLine> pnls = this.pdPackingNoteLine.getCollection(sc1);

            // Only the first matching line is reduced. If no line matches, the box quantity and
            // location quantity are left as they were. No check stops the amounts from dropping
            // below zero.
            if (!pnls.isEmpty()) {
                PackingNoteLine pnl = pnls.get(0);
                pnl.setDeliveredAmount(pnl.getDeliveredAmount() - 1);
                this.pdPackingNoteLine.store(pnl);

                // The size for the box quantity is read from the freshly loaded item, not from the
                // scan info's size ID.
                this.pdPackingNoteBoxQuantity.updateBoxQuantityForPNLAndPNB(pnl.getPackingNote().getID(), pnl.getProduct().getID(),
                        this.uniqueItemLoadService.getUniqueItem(uisi.getId()).getSizeDefinition().getID(), crbl.getContainer().getID(), true);
                crbl.setQuantity(crbl.getQuantity() - 1);
                this.pdCleanRoomBoxLocation.store(crbl);
            }
        }
    }

    /**
     * Verifies if the given container exists for another packingnote
     *
     * @param long containerID
     * @return boolean
     * @throws ServerArchipelException
     */
    public boolean existsCRBLForOtherPN(long containerID) throws ServerArchipelException {
        return pdCleanRoomBoxLocation.existsCRBLForOtherPN(containerID);
    }


    /**
     * Return the packingnote that corresponds to parameters
     *
     * @param long noteNumber
     * @param long wsPlantDepID
     * @return PackingNote object
     * @throws ServerArchipelException
     */
    public PackingNote getPNForCRBLWorkstationPlantDep(long noteNumber, long wsPlantDepID) throws ServerArchipelException {
        return this.pdPackingNote.getPNForCRBLWorkstationPlantDep(noteNumber, wsPlantDepID);
    }

    /**
     * set status of an packing note in proces
     *
     * @param String idCode : note number of the packing note
     * @param long wsPlantDepID
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void processPackingNoteForCRBL(String idCode, long wsPlantDepID) throws ServerArchipelException {
        // idCode must hold a number, or Long.parseLong throws NumberFormatException. An unknown
        // note is ignored.
        PackingNote pn = this.pdPackingNote.getPNForCRBLWorkstationPlantDep(Long.parseLong(idCode), wsPlantDepID);
        if (pn != null) {
            pn.setStatus(new Status(this.appServerCache.getStatusID("PN", "20", getSession().getLocale())));//20 = "InVoorbereiding"

//                als de te printen weg-/pakbon een route heeft met statusPacking nog geopend dan wordt deze op CompletelyPacking geplaatst
            if (pn.getRouteControl() != null && pn.getRouteControl().getID() > 0 && pn.getRouteControl().getPackingstatus() == 2) {
                RouteControl rc = pn.getRouteControl();
                rc.setPackingstatus(3);//CompletelyPacking
                pn.setRouteControl(rc);
                this.pdRouteControl.store(rc);
            }
            this.pdPackingNote.store(pn);
        }
    }

    /**
     * get the replaced items for workorder
     *
     * @param long workorderid
     * @return List<IUniqueItem>
     * @throws ServerArchipelException
     */
    public List<IUniqueItem> getReplacedItemsForWorkOrder(long workOrderID) throws ServerArchipelException {
        return pdUniqueItemNonPool.getReplacedItemsForWorkOrder(workOrderID);
    }

    /**
     * get the issued items for workorder
     *
     * @param long workorderid
     * @return List<IssueHistory>
     * @throws ServerArchipelException
     */
    public List<IssueHistory> getIssuedItemsForWorkOrder(long workOrderID) throws ServerArchipelException {
        return pdIssueHistory.getIssuedItemsForWorkOrder(workOrderID);
    }

    /**
     * Updates the status of a cart and sterilizationsrun for the given
     * status type
     *
     * @param long cartID
     * @param long sterilizationRunID
     * @param String statusType
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void updateCartStatusForScan(long cartID, long sterilizationRunID, String statusType) throws ServerArchipelException {
        this.pdCart.updateCartStatusForScan(cartID, sterilizationRunID, statusType);
    }

    public List<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemORPack(SelectionCriteria sc) throws ServerArchipelException {
        return this.pdUniqueItem.getCollectionUniqueItemORPack(sc);
    }

}
