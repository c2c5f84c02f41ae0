/*
 * Business logic for operating-room packs and cleanroom batches, run as a Spring service on top of
 * GenericService and its session. Pack creation must run in order: generateUniqueItemForORS stores
 * a pool unique item with its fixed info, then generateUniqueORPackForORS builds the pack record
 * on that item's ID, and generateScanRecordForORS and createPrintQueueForTSORS log and label it.
 * Loading onto a cart updates the pack, the item's status and stay and the cart, writes scan
 * records, and then recurses into the pack's contents. Cleanroom batch methods move batches
 * between statuses, reject or close them, tie sterilization runs to batches and content, and merge
 * or delete batch customer, content and count rows. The remaining methods validate out-scans,
 * check flexible storage locations and email web order confirmations.
 */
package obvatia.bl.ors;

import obvatia.bl.garment.StockRoomService;
import obvatia.bl.scan.ScanService;
import obvatia.bl.billing.BillingService;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.billing.SoilLine;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.FlexibleStorageLocationInUnseException;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FlexibleStorageLocation;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.ors.PDCart;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.ors.PDCleanroomBatchContent;
import obvatia.dal.ors.PDCleanroomBatchCountContent;
import obvatia.dal.ors.PDCleanroomBatchCustomer;
import obvatia.dal.ors.PDCleanroomBatchPKBox;
import obvatia.dal.ors.PDCleanroomBatchPKBoxQty;
import obvatia.dal.ors.PDOrderedUsedORPack;
import obvatia.dal.ors.PDSterilizationRun;
import obvatia.dal.ors.PDSterilizer;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.ors.PDUniqueORPackCart;
import obvatia.dal.ors.PDUniqueORPackContents;
import obvatia.dal.plant.FlexibleStorageLocationInactiveException;
import obvatia.dal.plant.PDBusinessUnitOrderingCustomer;
import obvatia.dal.plant.PDFlexibleStorage;
import obvatia.dal.plant.PDFlexibleStorageLocation;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDTreatmentType;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

/**
 * Spring-managed service. The session (business unit, workstation, locale, user), the resource
 * bundle and the genericCreate/genericGetAll helpers used below are inherited from GenericService.
 */
@Service
public class OrsService extends GenericService {

    /**
     * Persistence objects for the item, pack, scan, cleanroom and storage tables. The methods only
     * call into them, and the class keeps no other mutable state between calls.
     */
    private PDUniqueItem pdUniqueItem;

    private PDUniqueORPack pdUniqueORPack;

    private PDScan pdScan;

    private PDLabelPrinter pdLabelPrinter;

    private PDPlant pdPlant;

    private PDCountry pdCountry;

    private PDReasonCode pdReasonCode;

    private PDQualityGrade pdQualityGrade;

    private PDLabelLayout pdLabelLayout;

    private PDTreatmentType pdTreatmentType;

    private PDCleanroomBatch pdCleanroomBatch;

    private PDCleanroomBatchContent pdCleanroomBatchContent;

    private PDCleanroomBatchCustomer pdCleanroomBatchCustomer;

    private PDSterilizationRun pdSterilizationRun;

    private PDSterilizer pdSterilizer;

    private PDCleanroomBatchCountContent pdCleanroomBatchCountContent;

    private PDCart pdCart;

    private PDProductListPerCustomer pdProductListPerCustomer;

    private PDCleanroomBatchPKBox pdCleanroomBatchPKBox;

    private PDCleanroomBatchPKBoxQty pdCleanroomBatchPKBoxQty;

    private PDPackContents pdPackContents;

    private PDUniqueORPackCart pdUniqueORPackCart;

    private PDUniqueORPackContents pdUniqueORPackContents;

    private PDFlexibleStorageLocation pdFlexibleStorageLocation;

    private PDFlexibleStorage pdFlexibleStorage;

    private AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PDEmailSetting pdEmailSetting;

    private PDBusinessUnitOrderingCustomer pdBusinessUnitOrderingCustomer;

    private PDOrderedUsedORPack pdOrderedUsedORPack;
	/**
	 * Business services this one delegates to: printer queue records, the plant mail sender, ID
	 * code generation and the advanced purchasing default supplier.
	 */
	private ApplicationAccessService applicationAccessService;
	private BillingService billingService;
	private ScanService scanService;
	private StockRoomService stockRoomService;

    /**
     * Create PrintQueue
     *
     * @param uniqueORPack
     * @param ui
     * @return PrintQueue object
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public PrintQueue createPrintQueueForTSORS(UniqueORPack uniqueORPack, UniqueItem ui) throws ServerArchipelException {
        // Stays null unless the queue record is created. Any exception, including the
        // missing-printer one, is passed to ExceptionHandlerServer.handle, which decides what the
        // caller sees.
        PrintQueue pq = null;
        try {
            LabelLayout ll = uniqueORPack.getLabelLayout();
            // Fills the layout in place, so its label type and ID are current before they are
            // mapped and used for the printer lookup.
            pdLabelLayout.loadInfo(ll);
            // map the layout's label type to the type used for printing
            if (ll.getLabelType() == 6) {
                ll.setLabelType(9);
            }

            // This check runs after the one for 6. A type 4 layout therefore ends as 6 and is not
            // carried further to 9, while an original 6 ends as 9. The change is made on the
            // LabelLayout object itself, which uniqueORPack also holds.
            if (ll.getLabelType() == 4) {
                ll.setLabelType(6);
            }

            // return the configured label printer corresponding to the current workstation
            LabelPrinter labelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(ll.getID(), getSession().getWorkstation().getID());
            // If no printer is configured for this layout on this workstation, the method raises a
            // localized error instead of queueing.
            if (labelPrinter == null) {
                throw new ServerArchipelException(getResourceBundle().getString("msgNoLabelPrinterFound"));
            }
            // Queues a single label (count 1) for the item, using the mapped label type, the
            // printer found and the layout ID. The remaining arguments are passed as constants.
            pq = applicationAccessService.createPrinterQueueRecord(ui, ll.getLabelType(),
                    labelPrinter.getID(), ll.getID(), 1, null, -1, null, true, false);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return pq;
    }

    /**
     * Generate Unique Item for ORS
     *
     * @param distributionPointId
     * @param productORPack
     * @param sizeDefinitionId
     * @param finishingMethodId
     * @param plannedDeliveryDate
     * @return UniqueItem object
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public UniqueItem generateUniqueItemForORS(
            long distributionPointId,
            ProductORPack productORPack,
            long sizeDefinitionId,
            long finishingMethodId,
            Date plannedDeliveryDate
    ) throws ServerArchipelException {

        // ScanService generates a new ID code (argument 6) that becomes the primary ID. The item
        // starts with ID -1, which is replaced by the ID returned from the insert at the end.
        String uiPrimaryID = scanService.generateIdCode(6);
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        UniqueItem ui = new UniqueItemPool(-1);
        ui.setBusinessUnit(getSession().getCurrentBusinessUnit());
        ui.setPrimaryID(uiPrimaryID);
        ui.setIdCodeSequenceNumber(1);
        // The initial status is looked up from the cache by group "OR" and code "10", and the stay
        // by (3, 10), both in the session locale. Previous status and stay are null because the
        // item has no history.
        ui.setStatus(new Status(appServerCache.getStatusID("OR", "10", getSession().getLocale())));
        ui.setPrevStatus(null);
        ui.setStatusChangeDate(now);
        ui.setStay(new Stay(appServerCache.getStayID(3, 10, getSession().getLocale())));
        ui.setPrevStay(null);
        ui.setStayChangeDate(now);
        ui.setPlannedDeliveryDate(plannedDeliveryDate);
        // Only the last-scan date is set to now. The in-scan and out-scan dates are left null.
        ui.setLastInScanDate(null);
        ui.setLastOutScanDate(null);
        ui.setLastScanDate(now);
        ui.setItemInfoUpdateDate(new Date(now.getTime()));
        ui.setProduct(new Product(productORPack.getID()));
        ui.setSizeDefinition(new SizeDefinition(sizeDefinitionId));
        ui.setFinishingMethod(new FinishingMethod(finishingMethodId));
        // Pool-item value 3, zero wash, repair and rewash counters and zero prices and residual
        // values give the new item an empty usage and value history. Expiration is set to the
        // application's maximum date.
        ui.setPoolItem(3);
        ui.setWashesTotal(0);
        ui.setRepairsTotal(0);
        ui.setRewashTotal(0);
        ui.setCustomerOwned(false);
        ui.setRelatedCustomer(null);
        ((UniqueItemPool) ui).setDistributionPoint(new DistributionPoint(distributionPointId));
        ui.setDeliveryFromStock(false);
        ui.setStartRentFrom(0);
        ui.setLeaseWeeks(null);
        ui.setReplacementPrice(0);
        ui.setResidualValueAmount(0);
        ui.setResidualValue(0);
        ui.setSubstituteProduct(null);
        ui.setSubstituteSizeDefinition(null);
        ui.setExpirationDate(ABSDateUtils.getABSMaxDate());

        // Fixed info is keyed by ui.getID(), which is still -1 at this point. It is attached to
        // the item before the item is created.
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(ui.getID());
        uif.setPurchaseDate(new Date(now.getTime()));
        uif.setNumberOfIssues(0);
        uif.setEndDateFullRent(new Date(now.getTime()));
        uif.setDaysInCircPrevIssue(0);
        uif.setDaysInStockPrevious(0);
        uif.setPurchasePrice(0);
        // supplier of the pack, or the advanced purchasing default supplier when that module is active
        Supplier defaultSupplier = productORPack.getSupplier();
        if (hasAdvancedPurchasing()) {
            defaultSupplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(getSession().getCurrentBusinessUnit().getID());
        }
        uif.setSupplier(defaultSupplier);
        // The purchase currency comes from the plant's country. The plant is loaded by ID, then
        // its country is loaded, and that country's default currency is used.
        Plant plant = new Plant(getSession().getCurrentBusinessUnit().getPlant().getID());
        pdPlant.loadInfo(plant);

        Country plantCountry = plant.getCountry();
        pdCountry.loadInfo(plantCountry);
        Currency plantCurrency = plantCountry.getDefaultCurrency();
        uif.setCurrency(plantCurrency);
        // Reason code and quality grade come from dedicated lookups: the first ORS reason code,
        // and the grade for high priority with flags true and false. The fixed info also records
        // the session user and the creation time.
        uif.setReasonCode(pdReasonCode.getFirstReasonCodeForORS());
        uif.setSystemUserID(getSession().getSysUserProfile().getID());
        uif.setTimestamp(now);
        uif.setTemporaryID(false);
        uif.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(true, false));
        ui.setUniqueItemFixedInfo(uif);

        // create a ORPACK item and Fixed Info
        ui.setID(pdUniqueItem.create(ui));

        // The returned item carries the database ID. generateUniqueORPackForORS uses it as the
        // pack ID, and generateScanRecordForORS uses it as the scan's item link.
        return ui;
    }

    /**
     * Generate Unique ORPack for ORS
     *
     * @param productORPack
     * @param ui
     * @param employee
     * @param deliveryPoint
     * @param assemblePackingNoteLineId
     * @return UniqueORPack object
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public UniqueORPack generateUniqueORPackForORS(ProductORPack productORPack, UniqueItem ui, Employee employee,
            DeliveryPoint deliveryPoint, long assemblePackingNoteLineId) throws ServerArchipelException {
        // creating a object uniqueORPack for scanned item
        UniqueORPack uiop = new UniqueORPack(ui.getID());
        // The pack record shares its ID with the unique item passed in, so the item must already
        // be stored. Treatment type and the assembly label layout come from the product
        // definition.
        uiop.setTreatmentType(productORPack.getTreatmentType());
        uiop.setStockExpirationDate(ABSDateUtils.getABSMaxDate());
        uiop.setCreationEmployee(employee);
        uiop.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        uiop.setLabelLayout(productORPack.getAssemlyLabelLayout());
        uiop.setAssembleEmployee(null);
        // Creation and assembly start are stamped by separate now() calls, so they can differ
        // slightly. Assembly end, load, delivery, cancel and recall all start empty, with zero
        // assembly seconds.
        uiop.setAssembleTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        uiop.setAssembleEndTimestamp(null);
        uiop.setAssembleSeconds(0);
        uiop.setLoadEmployee(null);
        uiop.setLoadTimestamp(null);
        uiop.setDeliveryEmployee(null);
        uiop.setDeliveryTimestamp(null);
        uiop.setCancelEmployee(null);
        uiop.setCancelTimestamp(null);
        uiop.setRecallEmployee(null);
        uiop.setRecallTimestamp(null);
        uiop.setReasoneCode(null);
        uiop.setDeliveryPoint(deliveryPoint);
        // Links the pack to the packing note line it is assembled for, by ID only; the line itself
        // is not loaded.
        uiop.setAssemblePackingNoteLine(new PackingNoteLine(assemblePackingNoteLineId));
        // The ID returned by the insert replaces the one given at construction.
        uiop.setID(pdUniqueORPack.create(uiop));

        return uiop;
    }

    /**
     * Generate Scan Record for ORS
     *
     * @param ui
     * @param uiop
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public void generateScanRecordForORS(UniqueItem ui, UniqueORPack uiop) throws ServerArchipelException {
        // Year, week and day number come from today's date. The scan timestamp is the current
        // date-time, taken separately.
        Date sysDate = Date.valueOf(LocalDate.now());
        Scan scan = new Scan();
        scan.setBusinessUnit(getSession().getCurrentBusinessUnit());
        scan.setPrimaryID(ui.getPrimaryID());
        scan.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        scan.setCustomerLink(null);
        scan.setWearerEmploymentLink(null);
        scan.setDistributionPointLink(null);
        scan.setProductLink(new ProductLink(ui.getProduct().getID()));
        scan.setSizeDefinitionLink(new SizeDefinitionLink(ui.getSizeDefinition().getID()));
        scan.setStay(ui.getStay());
        scan.setStatus(ui.getStatus());
        scan.setScanStation(getSession().getWorkstationCode());
        scan.setIssueDate(null);
        scan.setRoute(null);
        scan.setReasonCode(null);
        scan.setCustomerOwned(false);
        scan.setYear(ABSDateUtils.getYearNumber(sysDate));
        scan.setWeek(ABSDateUtils.getWeekNumber(sysDate));
        scan.setDayNo(ABSDateUtils.getABSDayOfWeek(sysDate));
        scan.setQualityGrade(null);
        scan.setPrevStay(null);
        // Fixed transaction type 600. The scan copies stay and status from the item as created and
        // the treatment type from the pack, and leaves the customer, wearer and distribution links
        // null.
        scan.setTransactionType(new TransactionType(600L));
        scan.setDaysLate(0);
        scan.setUniqueItemLink(new UniqueItemLink(ui.getID()));
        scan.setSecondaryID(null);
        scan.setBatchnumber(null);
        scan.setScanDateOffset(0);
        scan.setWashingProcess(null);
        scan.setTreatmentType(uiop.getTreatmentType());
        // Only inserts the scan. Nothing is returned, so callers cannot read the scan's ID.
        pdScan.create(scan);
    }

    /**
     * Get Treatment Type For Code from ORS Scan Code
     *
     * @param treatmentTypeCodes
     * @return Treatment Type Code
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public String getTreatmentTypeForCode(String[] treatmentTypeCodes) throws ServerArchipelException {
        try {
            // Walks the entries from second-to-last down to the second, so the first and last
            // entries are never checked. With fewer than three entries the loop does not run and
            // null is returned. Example: for ["A", "B x", "C y", "D"], "C" is tried first, then
            // "B".
            for (int j = treatmentTypeCodes.length - 2; j > 0; j--) {
                // A failure for one entry, such as a lookup error, is swallowed, and the search
                // moves on to the next entry.
                try {
                    String codeToFind = treatmentTypeCodes[j].split("\\s+")[0].trim();
                    // Codes longer than 12 characters are skipped without a lookup. A positive ID
                    // from the lookup means the code exists, and its first word is returned at
                    // once.
                    if (codeToFind != null && codeToFind.length() <= 12) {
                        long treatmentTypeID = pdTreatmentType.getTreatmentTypeForCode(codeToFind);
                        if (treatmentTypeID > 0) {
                            return treatmentTypeCodes[j].split("\\s+")[0];
                        }
                    }
                } catch (Exception e) {
                }
            }
            return null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    /**
     * True when the system settings report the advanced purchasing module.
     */
    private boolean hasAdvancedPurchasing() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
    }

    /**
     * Advances a group of batches from the given current status, one DAO update per case. From
     * status 1 the completion setting picks the update: 0 calls the washed update, and any other
     * value calls the out-of-cleanroom update. In both cases carts are then disconnected from
     * those batches. Statuses 4, 5, 6 and 8 call the dried, folded, out-of-cleanroom and completed
     * updates, and any other status does nothing. Failures are only logged, so the caller gets no
     * exception.
     */
    public void updateCleanroomBatchToNextStatus(List<Long> cleanroomBatchIDList,
            int currentStatus, int cleanroomBatchCompletionSystemSetting) {
        try {
            switch (currentStatus) {
                case 1:
                    if (cleanroomBatchCompletionSystemSetting == 0) {
                        pdCleanroomBatch.updateCleanroomBatchStatusToWashed(cleanroomBatchIDList);
                    } else {
                        pdCleanroomBatch.updateCleanroomBatchStatusToOutOfCleanroom(cleanroomBatchIDList);
                    }
                    pdCart.disconnectCartFromCleanroombatches(cleanroomBatchIDList);
                    break;
                case 4:
                    pdCleanroomBatch.updateCleanroomBatchStatusToDried(cleanroomBatchIDList);
                    break;
                case 5:
                    pdCleanroomBatch.updateCleanroomBatchStatusToFolded(cleanroomBatchIDList);
                    break;
                case 6:
                    pdCleanroomBatch.updateCleanroomBatchStatusToOutOfCleanroom(cleanroomBatchIDList);
                    break;
                case 8:
                    pdCleanroomBatch.updateCleanroomBatchStatusToCompleted(cleanroomBatchIDList);
                    break;
                default:
                    break;
            }
        } catch (ServerArchipelException e) {
            ExceptionHandler.handleWithLogOnly(e, "");
        }
    }

    /**
     * Removes the given content rows and writes a transaction-type-0 scan for each affected item.
     * Afterwards the batch customer row is dropped if nothing links to it. The batch customer ID
     * is read through the first content row before any removal, so only that row's batch customer
     * is considered for cleanup. An empty list fails at get(0).
     */
    public void deleteCleanroomBatchContent(List<DTOCleanroomBatchDetails> dtoCleanroomBatchDetails)
            throws ServerArchipelException {

        long cleanroomBatchCustomerId = pdCleanroomBatchCustomer.getCleanroomBatchCustomerIdForCBContent(dtoCleanroomBatchDetails.get(0).getID());

        for (DTOCleanroomBatchDetails cb : dtoCleanroomBatchDetails) {
            pdCleanroomBatchContent.remove(cb.getID());

            // The item is found by its ID code within the current business unit and loaded in full
            // before the scan is built from it.
            UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), cb.getIdCode());
            pdUniqueItem.load(ui);

            createScanRecord(ui, 0);
        }

        deleteIfNotLinkedToCleanroomBatchContent(cleanroomBatchCustomerId);
    }

    /**
     * Delegates directly to deleteCleanroomBatchCustomerRecordIfNoContentLinked with the same ID.
     */
    public void deleteIfNotLinkedToCleanroomBatchContent(long cleanroomBatchCustomerId)
            throws ServerArchipelException {
        deleteCleanroomBatchCustomerRecordIfNoContentLinked(cleanroomBatchCustomerId);
    }

    /**
     * Builds the scan from the item through makeScan, using the session and the given transaction
     * type. The timestamp is set one second ahead of the current clock before the insert.
     */
    public void createScanRecord(UniqueItem ui, long transactionTypeID) throws ServerArchipelException {
        Scan scan = ui.makeScan(getSession().toUserSession(), transactionTypeID);
        scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000));
        pdScan.create(scan);
    }

    /**
     * Steps a batch status back: from 1 to open, from 5 to washed, from 6 to dried. Any other
     * status, including 4 and 8, does nothing. Errors are only logged.
     */
    public void updateCleanroomBatchToPreviousStatus(List<Long> cleanroomBatchIDList,
            int currentStatus, int cleanroomBatchCompletionSystemSetting) {
        try {
            switch (currentStatus) {
                case 1:
                    pdCleanroomBatch.updateCleanroomBatchStatusBackToOpen(cleanroomBatchIDList);
                    break;
                case 5:
                    pdCleanroomBatch.updateCleanroomBatchStatusBackToWashed(cleanroomBatchIDList);
                    break;
                case 6:
                    pdCleanroomBatch.updateCleanroomBatchStatusBackToDried(cleanroomBatchIDList);
                    break;
                default:
                    break;
            }
        } catch (ServerArchipelException e) {
            ExceptionHandler.handleWithLogOnly(e, "");
        }
    }

    /**
     * The run is created or reused and linked to the batch first, so its ID is set before the
     * content rows are stamped with it.
     */
    public void createSterilizationRunAndUpdateCleanRoomBatch(SterilizationRun sterilizationRun,
            DTOCleanroomBatchDetails cleanroomBatchDetailsDto, long cleanroomBatchId) throws ServerArchipelException {
        createSterilizationRunForCleanRoomBatch(sterilizationRun, cleanroomBatchId);
        addSterilizationRunForCleanRoomBatchProduct(sterilizationRun.getID(), cleanroomBatchDetailsDto, cleanroomBatchId);
    }

    public void createSterilizationRunForCleanRoomBatch(SterilizationRun sterilizationRun, long cleanroomBatchId)
            throws ServerArchipelException {

        // A run with an ID of 0 or below is inserted here; one with a positive ID is reused.
        // Either way the sterilizer's charge counter is reloaded, incremented and written back,
        // and a run-to-batch link row is inserted. This method always inserts a link, so
        // addSterilizationForAutocomplete checks for an existing one before calling it.
        if (sterilizationRun.getID() <= 0) {
            pdSterilizationRun.create(sterilizationRun);
        }
        pdSterilizer.loadInfo(sterilizationRun.getSterilizer());
        // Example: a loaded counter of 41 becomes 42, which is then written to CHARGENUMBERCOUNTER
        // for this sterilizer. The read and the write are separate calls.
        sterilizationRun.getSterilizer().setChargeNumberCounter(sterilizationRun.getSterilizer().getChargeNumberCounter() + 1);

        pdSterilizer.updateColumn("STERILIZER", "STERILIZER_ID", sterilizationRun.getSterilizer().getID(),
                "CHARGENUMBERCOUNTER", sterilizationRun.getSterilizer().getChargeNumberCounter(), 1);

        SterilizationRunPerCRB srcb = new SterilizationRunPerCRB(sterilizationRun.getID());
        srcb.setCleanroomBatch(new CleanroomBatch(cleanroomBatchId));
        genericCreate(srcb);
    }

    /**
     * Stamps the run on the batch's matching content rows, then updates the batch's clean counts
     * for this single product line with the flag false.
     */
    public void addSterilizationRunForCleanRoomBatchProduct(long sterilizationRunID, DTOCleanroomBatchDetails cleanroomBatchDetailsDto,
            long cleanroomBatchId) throws ServerArchipelException {

        pdCleanroomBatchContent.updateSterilizationRunForCleanroomBatchContent(sterilizationRunID, cleanroomBatchId, cleanroomBatchDetailsDto);
        pdCleanroomBatchContent.updateCleanCountsForCleanroomBatch(
                cleanroomBatchId, List.of(cleanroomBatchDetailsDto), false, sterilizationRunID);
    }

    /**
     * Differs from createSterilizationRunAndUpdateCleanRoomBatch for an existing run in two ways.
     * The link row is inserted only when none exists yet for this run and batch, and the
     * sterilizer counter is not touched.
     */
    public void addSterilizationRunForCleanRoomBatch(long sterilizationRunID, DTOCleanroomBatchDetails cleanroomBatchDetailsDto,
            long cleanroomBatchId) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Each condition pairs a column with a value. The arguments 1 and 9 are passed the same
        // way for every SelectionCriteria condition in this class.
        sc.addCondition("STERILIZATIONRUN_ID", 1, sterilizationRunID, 9);
        sc.addCondition("CLEANROOMBATCH_ID", 1, cleanroomBatchId, 9);
        List<SterilizationRunPerCRB> srcbList = genericGetAll(sc, SterilizationRunPerCRB.class);
        if (srcbList == null || srcbList.isEmpty()) {
            SterilizationRunPerCRB srcb = new SterilizationRunPerCRB(sterilizationRunID);
            srcb.setCleanroomBatch(new CleanroomBatch(cleanroomBatchId));
            genericCreate(srcb);
        }

        addSterilizationRunForCleanRoomBatchProduct(sterilizationRunID, cleanroomBatchDetailsDto, cleanroomBatchId);
    }

    /**
     * Reads the COUNTWASHESAT plant setting and returns its first character; callers compare it
     * with 'I'. Any failure, including a null or empty value, is logged, and a space is returned,
     * which never equals 'I'.
     */
    public char getCountWashesAt() throws ServerArchipelException {
        try {
            return systemSettingsAndModulesMgr.getStringSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
                    "COUNTWASHESAT").charAt(0);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return ' ';
    }

    /**
     * Rejects a batch. It stores the rejected state, clears the internal cart and the given cart
     * link, reverses the soil-count effects of its count rows without deleting them, resets its
     * items, and writes a transaction-type-634 scan for each item in the batch.
     */
    public void rejectAndUpdateCleanroomBatch(CleanroomBatch cleanroomBatch, long cartID) throws ServerArchipelException {

        // Washes are decreased only when the batch is at status 0 and the setting is 'I'. Example:
        // status 0 with 'I' gives true; status 1, or any other setting, gives false.
        boolean decreaseUniqueItemWashes = false;

        char countWashesAtSystemSetting = getCountWashesAt();

        if (cleanroomBatch.getBatchStatus() == 0 && countWashesAtSystemSetting == 'I') {
            decreaseUniqueItemWashes = true;
        }

        pdCleanroomBatch.updateRejectedCleanroomBatch(cleanroomBatch);

        if (cleanroomBatch.getInternalCart() != null) {
            pdCleanroomBatch.clearInternalCartForCleanroomBatch(cleanroomBatch);
        }

        // Only a positive cart ID is disconnected; 0 or -1 means there is no cart.
        if (cartID > 0) {
            pdCart.disconnectCartFromCleanroombatch(cartID, -1);
        }

        List<CleanroomBatchCountContent> cleanroomBatchCounts = pdCleanroomBatchCountContent.getCleanroomBatchCountsForSoilCount(cleanroomBatch.getID());
        if (cleanroomBatchCounts != null && !cleanroomBatchCounts.isEmpty()) {
            deleteCleanroomBatchCountContent(cleanroomBatchCounts, false); // delete only cleanroombatchcountcontent
        }

        // The items are updated before the content is read for scans, so each item loaded below,
        // and the scan built from it, reflects the state after the reset.
        pdUniqueItem.updateUniqueItemsForCleanroomBatch(cleanroomBatch.getID(), decreaseUniqueItemWashes);

        if (decreaseUniqueItemWashes) {
            // The non-pool update runs only when washes are decreased, after the general item
            // update.
            pdUniqueItem.updateUniqueItemNonPoolForCleanroomBatch(cleanroomBatch.getID());
        }

        // Returns primary IDs. Each item is looked up in the current business unit and loaded
        // before its scan is written.
        List<String> uniqueItemPrimaryIdList = pdCleanroomBatchContent.getUniqueItemsForCleanroomBatch(cleanroomBatch.getID());
        for (String primaryID : uniqueItemPrimaryIdList) {
            UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), primaryID);
            pdUniqueItem.load(ui);

            createScanRecord(ui, 634L);
        }
    }

    /**
     * The run is linked to the batch only when no link exists yet. In that case the create helper
     * also inserts the run if its ID is 0 or below, and bumps the sterilizer counter. The run is
     * then stamped on the content rows for each listed product. Clean counts are not updated here,
     * unlike addSterilizationRunForCleanRoomBatchProduct.
     */
    public void addSterilizationForAutocomplete(SterilizationRun sterilizationRun, List<DTOCleanroomBatchDetails> productsForAutocompleteWithSterilizationRequired,
            long cleanroomBatchId) throws ServerArchipelException {

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("STERILIZATIONRUN_ID", 1, sterilizationRun.getID(), 9);
        sc.addCondition("CLEANROOMBATCH_ID", 1, cleanroomBatchId, 9);
        List<SterilizationRunPerCRB> srcbList = genericGetAll(sc, SterilizationRunPerCRB.class);
        if (srcbList == null || srcbList.isEmpty()) {
            createSterilizationRunForCleanRoomBatch(sterilizationRun, cleanroomBatchId);
        }

        for (DTOCleanroomBatchDetails cleanroomBatchDetailsDto : productsForAutocompleteWithSterilizationRequired) {
            pdCleanroomBatchContent.updateSterilizationRunForCleanroomBatchContent(
                    sterilizationRun.getID(), cleanroomBatchId, cleanroomBatchDetailsDto);
        }
    }

    /**
     * The status is set on the object first, so the status change and the closing date are stored
     * for that state. Repair batches are also completed at once and get the same count and item
     * reset as rejectAndUpdateCleanroomBatch, but no cart handling and no scans.
     */
    public void closeCleanroomBatch(CleanroomBatch batch, int status) throws ServerArchipelException {

        batch.setBatchStatus(status);
        pdCleanroomBatch.changeCleanroomBatchStatus(batch);
        pdCleanroomBatch.setClosingDate(batch);

        if (batch.isRepairBatch()) {
            pdCleanroomBatch.setCompletionDate(batch);
            boolean decreaseUniqueItemWashes = false;
            char countWashesAtSystemSetting = getCountWashesAt();

            // Tests the status the caller just set, so washes decrease only when closing to status
            // 0 while the setting is 'I'.
            if (batch.getBatchStatus() == 0 && countWashesAtSystemSetting == 'I') {
                decreaseUniqueItemWashes = true;
            }

            List<CleanroomBatchCountContent> cleanroomBatchCounts = pdCleanroomBatchCountContent.getCleanroomBatchCountsForSoilCount(batch.getID());
            if (cleanroomBatchCounts != null && !cleanroomBatchCounts.isEmpty()) {
                deleteCleanroomBatchCountContent(cleanroomBatchCounts, false); // delete only cleanroombatchcountcontent
            }

            pdUniqueItem.updateUniqueItemsForCleanroomBatch(batch.getID(), decreaseUniqueItemWashes);

            if (decreaseUniqueItemWashes) {
                pdUniqueItem.updateUniqueItemNonPoolForCleanroomBatch(batch.getID());
            }
        }
    }

    /**
     * Writes the quantity and customer container columns in two separate updates. The DAO then
     * adjusts the soil count line and the delivery variations for the row.
     */
    public void modifyCleanroomBatchCountContent(CleanroomBatchCountContent cbcc) throws ServerArchipelException {
        pdCleanroomBatchCountContent.updateColumn
                (
                        "CLEANROOMBATCHCOUNTCONTENT", "CLEANROOMBATCHCOUNTCONTENT_ID", cbcc.getID(),
                        "QUANTITY", cbcc.getQuantity(), 1
                );

        pdCleanroomBatchCountContent.updateColumn
                (
                        "CLEANROOMBATCHCOUNTCONTENT", "CLEANROOMBATCHCOUNTCONTENT_ID", cbcc.getID(),
                        "CUSTOMERCONTAINER", cbcc.getCustomerContainer(), 1
                );
        pdCleanroomBatchCountContent.updateSoilCountLine(cbcc);
        pdCleanroomBatchCountContent.updateDeliveryVariations(cbcc);

    }

    /**
     * Empty input returns before any lookup. The batch customer ID is taken from the first row
     * before rows may be deleted. For each row the soil count line and delivery variations are
     * reversed; with the flag set, the row is also removed, and afterwards the batch customer is
     * removed if no content or count rows remain. With the flag false, as in reject and close,
     * only the reversal happens.
     */
    public void deleteCleanroomBatchCountContent(List<CleanroomBatchCountContent> cleanroomBatchCountContents, boolean deleteCleanroomBatchCountRecords) throws ServerArchipelException {

        if (cleanroomBatchCountContents.isEmpty()) {
            return;
        }

        long cleanroomBatchCustomerId = pdCleanroomBatchCustomer.getCleanroomBatchCustomerIdForCBCountContent(cleanroomBatchCountContents.get(0).getID());

        for (CleanroomBatchCountContent cbcc : cleanroomBatchCountContents) {
            pdCleanroomBatchCountContent.deleteCleanroomBatchCountContentUpdateSoilCountLine(cbcc);
            pdCleanroomBatchCountContent.deleteCleanroomBatchCountContentUpdateDV(cbcc);

            if (deleteCleanroomBatchCountRecords) {
                pdCleanroomBatchCountContent.remove(cbcc.getID());
            }
        }

        if (deleteCleanroomBatchCountRecords) {
            // An ID of 0 or below means no batch customer was found, so no cleanup is attempted.
            if (cleanroomBatchCustomerId > 0) {
                deleteCleanroomBatchCustomerRecordIfNoContentLinked(cleanroomBatchCustomerId);
            }
        }

    }

    /**
     * Removes the batch customer row only when neither content nor count rows still reference it.
     * Both checks run, even when the first already finds rows.
     */
    public void deleteCleanroomBatchCustomerRecordIfNoContentLinked(long cleanroomBatchCustomerId) throws ServerArchipelException {

        boolean existRowsInContent = pdCleanroomBatchCustomer.existCleanRoomBatchContentLinkedToCleanroombatchCustomer(cleanroomBatchCustomerId);
        boolean existRowsInCountContent = pdCleanroomBatchCustomer.existCleanRoomBatchCountContentLinkedToCleanroombatchCustomer(cleanroomBatchCustomerId);

        if (!existRowsInCountContent && !existRowsInContent) {
            pdCleanroomBatchCustomer.remove(cleanroomBatchCustomerId);
        }
    }

    /**
     * Tries three sources in order and stops at the first non-empty result: this batch's content
     * for the item and customer, then the batch by customer, then content from another batch. If
     * all three are empty, the empty string is returned. Each lookup must return a non-null
     * string, because isEmpty is called on it.
     */
    public String getCustomerContainerForOutscan(UniqueItemScanInfo uisi, long cbId, long customerNumber) throws ServerArchipelException {
        String result = pdCleanroomBatch.getCustomerContainerForOutscanFromContent(uisi, cbId, customerNumber);

        if (result.isEmpty()) {
            result = pdCleanroomBatch.getCustomerContainerForOutscan(uisi, cbId, customerNumber);
        }

        if (result.isEmpty()) {
            result = pdCleanroomBatch.getCustomerContainerForOutscanFromContentFromOtherBatch(uisi);
        }

        return result;
    }

    /**
     * With the flag false, the run for the whole batch is returned. With it true, the run comes
     * from the product line's count rows when count in is above 0, otherwise from its scanned
     * content when scan in is above 0, and a line with neither gives null. Example: count in 3 and
     * scan in 2 uses the count rows.
     */
    public SterilizationRun findSterilizationRunForCleanroomBatchOrItem(long cleanroomBatchID,
            DTOCleanroomBatchDetails cleanroomBatchDetailsDto, boolean redisplaySterilizationForCurrentProduct)
            throws ServerArchipelException {

        if (!redisplaySterilizationForCurrentProduct) {
            return pdSterilizationRun.findSterilizationRunForCleanroomBatch(cleanroomBatchID);
        }

        if (cleanroomBatchDetailsDto.getCountIn() > 0) {
            return pdCleanroomBatchCountContent.getSterilizationRunForCleanroomBatchCountContent(cleanroomBatchID, cleanroomBatchDetailsDto);
        } else if (cleanroomBatchDetailsDto.getScanIn() > 0) {
            return pdCleanroomBatchContent.getSterilizationRunForCleanroomBatchContent(cleanroomBatchID, cleanroomBatchDetailsDto);
        } else {
            return null;
        }

    }

    /**
     * Merges rows that share customer, delivery date, route, product, size, finishing method,
     * consumption point and container into one line with the summed quantity. Example: rows of 3
     * and 5 with the same key become one line of 8. The later row object keeps the sum and moves
     * to the end of the list, so output order follows the last occurrence of each key.
     */
    public List<DTOCleanroomBatchContent> getCleanroomBatchContent(long cleanroomBatchID) throws ServerArchipelException {
        List<DTOCleanroomBatchContent> result = Collections.emptyList();
        List<DTOCleanroomBatchContent> list = new ArrayList<>();
        result = pdCleanroomBatch.getCleanroomBatchContent(cleanroomBatchID);
        for (DTOCleanroomBatchContent crb : result) {
            DTOCleanroomBatchContent crbTemp = isCleanroomBatchContentLineInList(list, crb);
            if (crbTemp == null) {
                list.add(crb);
            } else {
                int quantity = crbTemp.getQuantity() + crb.getQuantity();
                crb.setQuantity(quantity);
                list.remove(crbTemp);
                list.add(crb);
            }
        }
        return list;

    }

    /**
     * Returns the first list entry that matches all key fields, or null. IDs are compared with ==,
     * and the date and codes with equals, so these must be non-null on crb. The container test is
     * one-sided: a row with a null container matches any container, while a non-null one must
     * equal the listed row's container.
     */
    private DTOCleanroomBatchContent isCleanroomBatchContentLineInList(List<DTOCleanroomBatchContent> list, DTOCleanroomBatchContent crb) {

        for (DTOCleanroomBatchContent crb2 : list) {
            if (
                    crb.getCustomerID() == crb2.getCustomerID()
                    && crb.getDeliveryDate().equals(crb2.getDeliveryDate())
                    && crb.getRouteNumber() == crb2.getRouteNumber()
                    && crb.getProductCode().equals(crb2.getProductCode())
                    && crb.getSizeCode().equals(crb2.getSizeCode())
                    && crb.getFinishingMethodCode().equals(crb2.getFinishingMethodCode())
                    && crb.getConsPointID() == crb2.getConsPointID()
                    && (crb.getCustomerContainer() != null && crb.getCustomerContainer().equals(crb2.getCustomerContainer())
                    || crb.getCustomerContainer() == null)
            ) {
                return crb2;
            }
        }
        return null;

    }

    /**
     * For each batch with an internal batch card ID, loads that cart and shows its number only if
     * the cart still points back to this batch. Otherwise, or with no card, the cart text is
     * empty. Example: cart 12 now linked to batch 7 shows "" for batch 9.
     */
    public List<DTOCleanroomBatch> getCollectionForCleanroomBatchControl(SelectionCriteria sc) throws ServerArchipelException {

        List<DTOCleanroomBatch> list = pdCleanroomBatch.getCollectionForCleanroomBatchControl(sc);

        for (DTOCleanroomBatch cleanroomBatchDTO : list) {
            if (cleanroomBatchDTO.getInternalBatchCardID() > 0) {
                Cart cart = new Cart(cleanroomBatchDTO.getInternalBatchCardID());
                pdCart.load(cart);

                if (cart.getCleanroomBatch() != null && cart.getCleanroomBatch().getID() == cleanroomBatchDTO.getID()) {
                    cleanroomBatchDTO.setBatchCart(String.valueOf(cart.getCartNumber()));
                } else {
                    cleanroomBatchDTO.setBatchCart("");
                }
            } else {
                cleanroomBatchDTO.setBatchCart("");
            }
        }
        return list;
    }

    /**
     * Collects every problem found rather than stopping at the first. ITEM_OK is added only when
     * the list would otherwise be empty, so it never appears together with another value.
     */
    public List<CleanroomBatch.ItemValidation> validateOutscannedItemInCleanroomBatch(UniqueItemScanInfo uisi, CleanroomBatch cleanroomBatch,
            boolean fromOutscanPool, long selectedCustomerID, long selectedDistributionPointID, boolean fromFlagScanPool,
            int ssUnexpAllowanceCRBOutScan)
            throws SQLException, ServerArchipelException {

        List<CleanroomBatch.ItemValidation> finalResultList = new ArrayList<>();

        long otherBatchID = pdCleanroomBatch.isItemOutscanedInOtherBatch(uisi.getId(), cleanroomBatch.getID());
        // Any value above -1 from the other-batch check adds DIFFERENT_BATCH.
        if (otherBatchID > -1) {
            finalResultList.add(CleanroomBatch.ItemValidation.DIFFERENT_BATCH);
        }

        boolean scannedInBatch = pdCleanroomBatch.validateScanInGarmentInCleanroomBatchScanned(uisi, cleanroomBatch);

        // If the item was not scanned into the batch, the counted rows are tried. The flag-scan
        // pool path checks counted items for the selected distribution point; the other path
        // checks count content, using the unexpected-allowance setting.
        if (!scannedInBatch) {
            if (fromFlagScanPool) {
                scannedInBatch = pdCleanroomBatch.validateScanInGarmentInCleanroomBatchCounted(uisi,
                        cleanroomBatch.getID(), selectedDistributionPointID, fromFlagScanPool);
            } else {
                scannedInBatch = pdCleanroomBatch.validateScanInGarmentInCRBCountContent(uisi, cleanroomBatch.getID(),
                        selectedDistributionPointID, ssUnexpAllowanceCRBOutScan);
            }
        }

        // Customer membership is checked only outside the out-scan pool and when the allowance
        // setting is positive. A selected customer with a positive ID wins over the item's own
        // customer. The flag is added only if the item was also not found in the batch.
        if (!fromOutscanPool && ssUnexpAllowanceCRBOutScan > 0) {
            boolean customerInBatch = pdCleanroomBatchCustomer.existsCustomerInBatch(cleanroomBatch.getID(),
                    selectedCustomerID > 0 ? selectedCustomerID : uisi.getCustomerID());

            if (!scannedInBatch && !customerInBatch) {
                finalResultList.add(CleanroomBatch.ItemValidation.CUSTOMER_NOT_IN_BATCH);
            }
        }

        // Any item not matched by scan or count is unexpected, whatever the customer check found,
        // so CUSTOMER_NOT_IN_BATCH and UNEXPECTED_ITEM can both be reported.
        if (!scannedInBatch) {
            finalResultList.add(CleanroomBatch.ItemValidation.UNEXPECTED_ITEM);
        }

        // Uses the same customer choice as above. The last argument is true here but false in
        // isSterilizationDateRequired.
        boolean sterilizationRequired = pdProductListPerCustomer.isSterilizationRequired(
                selectedCustomerID > 0 ? selectedCustomerID : uisi.getCustomerID(), uisi.getProductID(), uisi.getSizeID(),
                uisi.getFinishingMethodID(), true);
        if (sterilizationRequired) {
            finalResultList.add(CleanroomBatch.ItemValidation.STERILIZATION_REQUIRED);
        }

        // Flexible storage is checked only when that module is active, and only for the item's own
        // distribution point.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.FLEXIBLESTORAGE)) {
            boolean existsFlexibleStorage = pdFlexibleStorageLocation.existsFSLForDistribPointAndPlantDep(uisi.getDistributionPointID());
            if (existsFlexibleStorage) {
                finalResultList.add(CleanroomBatch.ItemValidation.EXISTS_FLEXIBLE_STORAGE);
            }
        }

        if (finalResultList.isEmpty()) {
            finalResultList.add(CleanroomBatch.ItemValidation.ITEM_OK);
        }

        return finalResultList;
    }

    /**
     * Moves a batch customer's content and counts to the record with the new characteristics. If
     * getUnique finds an existing record, counts that match one there are added to it and deleted,
     * and the other counts and all content are relinked. Otherwise a new record is inserted and
     * everything is relinked to it. In both branches the old record is removed at the end.
     */
    public void updateDeliveryDateForCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer) throws ServerArchipelException {
        long id = pdCleanroomBatchCustomer.getUnique(cleanroomBatchCustomer);

        // The old ID is saved before the else branch resets the object's ID to -1 for the insert,
        // so the relinking and the final removal still use the original record.
        long oldCleanroomBatchCustomerId = cleanroomBatchCustomer.getID();

        if (id > 0) {
            //select all counts for old cleanroombatchcustomer
            List<CleanroomBatchCountContent> cleanroomCountsList = pdCleanroomBatchCountContent
                    .getOldCleanroomBatchCounts(cleanroomBatchCustomer.getID());

            //update counts to the existing cleanroombatchcustomer
            for (CleanroomBatchCountContent cleanroomBatchCountContent : cleanroomCountsList) {
                // Example: with an existing matching count of 4 and an old count of 3, the update
                // leaves one count of 7 and removes the old row.
                long cleanroomCountContentID = pdCleanroomBatchCountContent
                        .getExistingCleanroomBatchCountContent(id, cleanroomBatchCountContent);

                 //add the count quantity with already existing count with same characteristics
                if (cleanroomCountContentID > 0) {
                    pdCleanroomBatchCountContent.updateQuantityForCleanroomBatchCountContent
                    (
                            cleanroomCountContentID,
                            cleanroomBatchCountContent.getQuantity()
                    );

                    //delete old count
                    pdCleanroomBatchCountContent.remove(cleanroomBatchCountContent.getID());

                } else {
                    //if don't have any count with same characteristics then update the count with data from old
                    //cleanroombatch customer to the existing cleanroombatch customer
                    pdCleanroomBatchCountContent.updateCleanroomBatchCustomer(cleanroomBatchCustomer.getID(), id, cleanroomBatchCountContent.getID());
                }
            }

            //update content to the existing cleanroombatchcustomer
            pdCleanroomBatchContent.updateCleanroomBatchCustomer(cleanroomBatchCustomer.getID(), id);
        } else {
            //create newly cleanroombatch customer to be linked to count and content
            cleanroomBatchCustomer.setID(-1);
            long newCleanroomBatchCustomerId
                    = pdCleanroomBatchCustomer.create(cleanroomBatchCustomer);

            //update the counts and content linked to old cleanroombatch customer to the newly created
            pdCleanroomBatchContent.updateCleanroomBatchCustomer(oldCleanroomBatchCustomerId,
                    newCleanroomBatchCustomerId);
            // Passes -1 instead of a single count row ID, unlike the per-row call in the merge
            // branch.
            pdCleanroomBatchCountContent.updateCleanroomBatchCustomer(oldCleanroomBatchCustomerId,
                    newCleanroomBatchCustomerId, -1L);
        }

        //delete old cleanroombatch customer with no counts or content linked
        pdCleanroomBatchCustomer.remove(oldCleanroomBatchCustomerId);

    }

    /**
     * All quantity rows are put on the box of the first element, which an empty list cannot supply
     * (get(0) throws). A box with a negative ID is inserted first, and its new ID is written back.
     * Each row is then pointed at that ID and stored if its own ID is positive, or inserted
     * otherwise. The box ID is returned.
     */
    public long createOrUpdateBoxLabel(List<CleanroomBatchPKBoxQty> boxQuantitiesList)
            throws ServerArchipelException {

        CleanroomBatchPKBox boxLabel = boxQuantitiesList.get(0).getCleanroomBatchPKBox();

        if (boxLabel.getID() < 0) {
            boxLabel.setID(pdCleanroomBatchPKBox.create(boxLabel));
        }

        for (CleanroomBatchPKBoxQty boxQty : boxQuantitiesList) {
            boxQty.getCleanroomBatchPKBox().setID(boxLabel.getID());

            if (boxQty.getID() > 0) {
                pdCleanroomBatchPKBoxQty.storeInfo(boxQty);
            } else {
                pdCleanroomBatchPKBoxQty.create(boxQty);
            }
        }

        return boxLabel.getID();
    }

    /**
     * Adds up the remaining quantity per product, size and finishing method in productMap, keyed
     * like "12_3_7". With pack content, the line's remaining count is multiplied by the content
     * amount: amount 2, to be delivered 10 and delivered 4 give 12. Without pack content, the
     * line's own remaining count is used, which is 6 in the same case. Nothing is added when
     * packLine is null.
     */
    public void addPNLToHashMap(HashMap<String, DTOOrLabelsPerWorkstation> productMap, PackingNoteLine packLine, PackContents packContent) {

        if (packContent != null && packLine != null) {
            String key = packContent.getProduct().getID()
                    + "_" + packContent.getSizeDefinition().getID()
                    + "_" + packContent.getFinishingMethod().getID();
            double value = packContent.getAmount() * (packLine.getToBeDeliveredAmount() - packLine.getDeliveredAmount());

            DTOOrLabelsPerWorkstation existingLabel = productMap.get(key);
            if (existingLabel == null) {
                DTOOrLabelsPerWorkstation label = new DTOOrLabelsPerWorkstation();
                label.setWorkstationID(getSession().getWorkstation().getID());
                label.setProductID(packContent.getProduct().getID());
                label.setSizeDefinitionID(packContent.getSizeDefinition().getID());
                label.setFinishingMethodID(packContent.getFinishingMethod().getID());
                label.setQuantity(value);
                productMap.put(key, label);
            } else {
                // Putting the same object back under the same key changes nothing in the map; the
                // in-place quantity change is what takes effect.
                existingLabel.setQuantity(existingLabel.getQuantity() + value);
                productMap.put(key, existingLabel);
            }
        } else {
            if (packLine != null) {
                String key = packLine.getProduct().getID()
                        + "_" + packLine.getSizeDefinition().getID()
                        + "_" + packLine.getFinishingMethod().getID();
                double value = packLine.getToBeDeliveredAmount() - packLine.getDeliveredAmount();

                DTOOrLabelsPerWorkstation existingLabel = productMap.get(key);
                if (existingLabel == null) {
                    DTOOrLabelsPerWorkstation label = new DTOOrLabelsPerWorkstation();
                    label.setWorkstationID(getSession().getWorkstation().getID());
                    label.setProductID(packLine.getProduct().getID());
                    label.setSizeDefinitionID(packLine.getSizeDefinition().getID());
                    label.setFinishingMethodID(packLine.getFinishingMethod().getID());
                    label.setQuantity(value);
                    productMap.put(key, label);
                } else {
                    existingLabel.setQuantity(existingLabel.getQuantity() + value);
                    productMap.put(key, existingLabel);
                }
            }
        }

    }

    /**
     * Loads the pack item by ID and delegates. The content loop in the other overload calls back
     * into this one for each content item.
     */
    public void loadOnCart(long cartID, long uniqueItemId, long loadEmployeeID, long assembleEmployeeID,
            Timestamp timestamp, Stay stay, int type, long treatmentTypeID, long relatedCustomer)
            throws ServerArchipelException {

        UniqueItem ui = new UniqueItemPool(uniqueItemId);
        pdUniqueItem.load(ui);

        loadOnCart(ui, cartID, loadEmployeeID, assembleEmployeeID, timestamp, stay, type, treatmentTypeID, relatedCustomer);
    }

    /**
     * Steps run in order: cart link row and pack update, then the item's status and stay, then the
     * cart status, then the scans, and last each content item is loaded onto the same cart with no
     * related customer. A cart ID of -1 means no cart, so there is no link row, no cart status
     * change and no content recursion.
     */
    public void loadOnCart(UniqueItem ui, long cartID, long loadEmployeeID, long assembleEmployeeID,
            Timestamp timestamp, Stay stay, int type, long treatmentTypeID, long relatedCustomer)
            throws ServerArchipelException {

        pdUniqueItem.load(ui);

        if (cartID != -1) {
            createUniqueORPackCart(ui, cartID, timestamp);
        }

        boolean hasOrsDeposit = systemSettingsAndModulesMgr.hasModule(ABSModules.ORSDEPOSIT);
        // Deposit locations apply only with the ORS deposit module, no treatment type (ID 0 or
        // below) and a non-empty non-sterile deposit location on the business unit. The flag goes
        // to the pack update and triggers the second scan below.
        boolean usesDepositLocations = hasOrsDeposit && treatmentTypeID <= 0
                && !ABSStringUtils.isEmpty(getSession().getCurrentBusinessUnit().getDepositLocationNonSterile());

        pdUniqueORPack.updateUniqueORPack(ui, cartID, loadEmployeeID, assembleEmployeeID, timestamp, type, usesDepositLocations);

        updateUniqueItemWhenLoadOnCart(ui, cartID, timestamp, stay, type, relatedCustomer);

        if (cartID != -1) {
            pdUniqueORPack.updateCartStatusToLoaded(cartID);
        }
        long transID = getTransactionId(cartID, type);

        createScanWhenLoadOnCart(ui, timestamp, treatmentTypeID, relatedCustomer, transID);

        if (usesDepositLocations) {
            // additional scan for the deposit location
            transID = 62L;
            createScanWhenLoadOnCart(ui, timestamp, treatmentTypeID, relatedCustomer, transID);
        }

        if (cartID != -1) {
            // Content IDs come from the pack. Each recursive call gets the same real cart ID, so a
            // content item with its own content recurses again; items without content end the
            // recursion.
            List<Long> idList = pdUniqueORPack.getPackContent(ui);
            for (long id : idList) {
                loadOnCart(cartID, id, loadEmployeeID, assembleEmployeeID, timestamp, stay, type, treatmentTypeID, -1L);
            }
        }

    }

    /**
     * Type 0 gives 620 whatever the cart. Otherwise a load with no cart (-1) gives 610 and a load
     * with a real cart gives 615. The -1 start value is replaced in every branch.
     */
    public long getTransactionId(long cartID, int type) {
        long transID = -1l;

        if (type == 0) {
            transID = 620L;
        } else {
            if (cartID == -1L) {
                transID = 610L;
            } else {
                transID = 615L;
            }
        }

        return transID;
    }

    /**
     * Scan fields are copied from the item object as it is at the call. loadOnCart calls this
     * after updating the item, so stay, status and previous stay reflect the load. The date parts
     * come from the given timestamp, and the customer and treatment links are set only for
     * positive IDs.
     */
    public void createScanWhenLoadOnCart(UniqueItem ui, Timestamp timestamp, long treatmentTypeID,
            long relatedCustomer, long transID) throws ServerArchipelException {

        Scan scan = new Scan();
        scan.setBusinessUnit(ui.getBusinessUnit());
        scan.setPrimaryID(ui.getPrimaryID());
        // Both the record timestamp and the scan timestamp are set to the given value.
        scan.setTimestamp(timestamp);
        if (relatedCustomer > 0) {
            scan.setCustomerLink(new CustomerLink(relatedCustomer));
        } else {
            scan.setCustomerLink(null);
        }
        scan.setWearerEmploymentLink(null);
        scan.setDistributionPointLink(null);
        scan.setProductLink(new ProductLink(ui.getProduct().getID()));
        scan.setSizeDefinitionLink(new SizeDefinitionLink(ui.getSizeDefinition().getID()));
        scan.setStay(ui.getStay());
        scan.setStatus(ui.getStatus());
        scan.setScanStation(getSession().getWorkstation().getCode());
        scan.setIssueDate(null);
        scan.setRoute(null);
        scan.setReasonCode(null);
        scan.setCustomerOwned(false);
        Date date = new Date(timestamp.getTime());
        scan.setYear(ABSDateUtils.getYearNumber(date));
        scan.setWeek(ABSDateUtils.getWeekNumber(date));
        scan.setDayNo(ABSDateUtils.getABSDayOfWeek(date));
        scan.setQualityGrade(null);
        scan.setPrevStay(ui.getPrevStay());
        scan.setTransactionType(new TransactionType(transID));
        scan.setDaysLate(0);
        scan.setUniqueItemLink(new UniqueItemLink(ui.getID()));
        scan.setSecondaryID(null);
        scan.setBatchnumber(null);
        scan.setScanDateOffset(0);
        scan.setWashingProcess(null);
        if (treatmentTypeID > 0) {
            scan.setTreatmentType(new TreatmentType(treatmentTypeID));
        }
        scan.setScanTimestamp(timestamp);
        pdScan.create(scan);
    }

    /**
     * Current status and stay move to the previous fields before being overwritten. Status code
     * "20" is used only for a load with no cart and type 1; any other combination, including type
     * 0, gets "25". The related customer is replaced only for a positive ID, otherwise the stored
     * one is kept.
     */
    public void updateUniqueItemWhenLoadOnCart(UniqueItem ui, long cartID, Timestamp timestamp,
            Stay stay, int type, long relatedCustomer) throws ServerArchipelException {

        ui.setPrevStatus(ui.getStatus());
        long loadedStatusID = -1L;
        if (cartID == -1 && type == 1) {
            loadedStatusID = appServerCache.getStatusID("OR", "20", getSession().getLocale());
        } else {
            loadedStatusID = appServerCache.getStatusID("OR", "25", getSession().getLocale());
        }
        ui.setStatus(new Status(loadedStatusID));
        ui.setStatusChangeDate(timestamp);
        ui.setPrevStay(ui.getStay());
        ui.setStay(stay);
        ui.setStayChangeDate(timestamp);
        if (relatedCustomer > 0) {
            ui.setRelatedCustomer(new Customer(relatedCustomer));
        }
        pdUniqueItem.store(ui);
    }

    /**
     * Inserts a link row between the item and the cart, stamped with the given time and the
     * session user.
     */
    public void createUniqueORPackCart(UniqueItem ui, long cartID, Timestamp timestamp) throws ServerArchipelException {

        UniqueORPackCart upc = new UniqueORPackCart();
        upc.setUniqueItem(ui);
        upc.setCart(new Cart(cartID));
        upc.setTimestamp(timestamp);
        upc.setSystemUserID(getSession().getSysUserProfile().getID());
        pdUniqueORPackCart.create(upc);
    }

    /**
     * The DAO fills packsList, packsCode and the two message buffers as out-parameters for the
     * item ID range and the cart. Pack contents are read once, from the first item ID, and the
     * same rows are copied onto every pack found before it is loaded onto the cart. If there are
     * no pack contents, no pack is loaded. The two lists are walked in step and stop at the
     * shorter one; codes are only advanced.
     */
    public String quickLoadORSAssembler(String firstUniqueItemID, String lastUniqueItemID, long cartID,
            double cartVolume, long loadEmployeeID, long assembleEmployeeID, Timestamp timestamp,
            Stay stay, int type, long treatmentTypeID) throws ServerArchipelException {

        List<PackContents> packContentsList = pdPackContents.getCollectionForQuickLoad(firstUniqueItemID);

        ArrayList<Long> packsList = new ArrayList<>();
        ArrayList<String> packsCode = new ArrayList<>();
        StringBuffer packsAlreadyAssigned = new StringBuffer();
        StringBuffer differentPacks = new StringBuffer();

        pdUniqueORPack.getPackContentFromQuickAssemble(firstUniqueItemID, lastUniqueItemID, cartID, cartVolume,
                packsList, packsCode, packsAlreadyAssigned, differentPacks);

        if (!packsList.isEmpty()) {
            Iterator<Long> packsIterator = packsList.iterator();
            Iterator<String> packsCodeIterator = packsCode.iterator();

            while (packsIterator.hasNext() && packsCodeIterator.hasNext()) {
                long uniqueOrPackID = packsIterator.next();
                packsCodeIterator.next();

                if (!packContentsList.isEmpty()) {
                    for (PackContents packContents : packContentsList) {
                        createUniqueORPackContents(uniqueOrPackID, packContents);
                    }
                    loadOnCart(cartID, uniqueOrPackID, loadEmployeeID, assembleEmployeeID, timestamp,
                            stay, type, treatmentTypeID, -1L);
                }
            }
        }
        // Returns null when nothing was reported; otherwise the already-assigned and
        // different-pack texts joined by "/".
        return returnMessageIfPackAlreadyAssignOrBelongToDifferentPack(packsAlreadyAssigned, differentPacks);
    }

    /**
     * Copies the sequence (narrowed to short), product, size, finishing method and amount from the
     * pack definition line, and links the row to the pack through a UniqueItemNonPool wrapping the
     * pack ID.
     */
    public void createUniqueORPackContents(long uniqueOrPackID, PackContents pc) throws ServerArchipelException {
        UniqueORPackContents uniqueORPackContents = new UniqueORPackContents(pc.getID());
        uniqueORPackContents.setPackSequence(pc.getPackSequence().shortValue());
        uniqueORPackContents.setProduct(pc.getProduct());
        uniqueORPackContents.setSizeDefinition(pc.getSizeDefinition());
        uniqueORPackContents.setFinishingMethod(pc.getFinishingMethod());
        uniqueORPackContents.setQtyNonUnique(pc.getAmount());
        uniqueORPackContents.setUniqueItem(new UniqueItemNonPool(uniqueOrPackID));
        pdUniqueORPackContents.create(uniqueORPackContents);
    }

    /**
     * Each non-empty buffer loses its last two characters, and the two are then joined by "/".
     * Example: "P1, P2, " and "" give "P1, P2/"; two empty buffers give null. The buffers are
     * changed in place.
     */
    public String returnMessageIfPackAlreadyAssignOrBelongToDifferentPack(StringBuffer packsAlreadyAssigned, StringBuffer differentPacks) {
        if ("".equals(packsAlreadyAssigned.toString()) && "".equals(differentPacks.toString())) {
            return null;
        }
        if (!"".equals(packsAlreadyAssigned.toString())) {
            packsAlreadyAssigned.delete(packsAlreadyAssigned.length() - 2, packsAlreadyAssigned.length());
        }
        if (!"".equals(differentPacks.toString())) {
            differentPacks.delete(differentPacks.length() - 2, differentPacks.length());
        }
        return packsAlreadyAssigned.toString() + "/" + differentPacks.toString();
    }

    /**
     * Combines two checks into one code: 0 neither location in use, 1 only the sterile location, 2
     * only the non-sterile location, 3 both.
     */
    public int existsORPackOnProducingDepositLocation(long businessUnitID, String oldSterileLocation,
            String oldNonSterileLocation) throws ServerArchipelException {
        int ret = 0;
        boolean existsInDepositLocationSterile
                = pdUniqueORPack.existsORPackOnProducingDepositLocation(businessUnitID, oldSterileLocation, true);
        boolean existsInDepositLocationNonSterile
                = pdUniqueORPack.existsORPackOnProducingDepositLocation(businessUnitID, oldNonSterileLocation, false);

        if (existsInDepositLocationSterile && existsInDepositLocationNonSterile) {
            ret = 3;
        } else if (existsInDepositLocationSterile) {
            ret = 1;
        } else if (existsInDepositLocationNonSterile) {
            ret = 2;
        }

        return ret;
    }

    /**
     * Converts the long to a date, then updates the batch's content and count rows under a
     * one-unit progress bar reported through the callback. Cancellation is ignored silently, other
     * errors go to ExceptionHandlerServer.handle, and the process is ended for the session in
     * every case.
     */
    public void updateSterilizationDateForBatch(CallbackObject callbackObj, long newSterilizationDateLong, long cleanroomBatchID)
            throws ServerArchipelException {
        Date newSterilizationDate = ABSDateUtils.fromLongToDate(newSterilizationDateLong);

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObj);

        try {
            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(1);

            pdCleanroomBatchContent.updateContentSterilizationDateForBatch(newSterilizationDate, cleanroomBatchID);
            pdCleanroomBatchCountContent.updateCountContentSterilizationDateForBatch(newSterilizationDate, cleanroomBatchID);

            proxyPL.setMessage(getResourceBundle().getString("msgRequiredSterilizationDateUpdated"));
            proxyPL.incrementBar();
        } catch (ProcessCancelledException e) {
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            proxyPL.endProcess(getSession());
        }

    }

    /**
     * Returns true as soon as any soil line needs sterilization for the customer; an empty list
     * gives false.
     */
    public boolean isSterilizationDateRequired(List<SoilLine> soilLines, long customerId) throws ServerArchipelException {
        for (SoilLine line : soilLines) {
            boolean sterilizationDateRequired = pdProductListPerCustomer.isSterilizationRequired(customerId, line.getProduct().getID(),
                    line.getSizeDefinition().getID(), line.getFinishingMethod().getID(), false);
            if (sterilizationDateRequired) {
                return true;
            }
        }
        return false;
    }

    /**
     * Three checks in order: no location throws NoDataFoundException, an inactive one throws the
     * inactive exception, and one that already has flexible storage throws the in-use exception.
     * Only an active, free location is returned.
     */
    public FlexibleStorageLocation getFlexibleLocationForUniqueID(String uniqueId) throws ServerArchipelException {

        FlexibleStorageLocation fsl = pdFlexibleStorageLocation.getFlexibleLocationForUniqueID(uniqueId);
        if (fsl == null) {
            throw new NoDataFoundException(getResourceBundle().getString("NoFSLFound"),
                    getResourceBundle().getString("NoFSLFound"));
        }

        if (!fsl.isActive()) {
            throw new FlexibleStorageLocationInactiveException(getResourceBundle().getString("fslNotActive"));
        }

        boolean exists = pdFlexibleStorage.existsFlexStorageForLocation(fsl.getID());
        if (exists) {
            throw new FlexibleStorageLocationInUnseException(getResourceBundle().getString("fsInUse"));
        }

        return fsl;
    }

    /**
     * Removes the storage for each location's ID. A failure for one is logged and the rest still
     * run; a null or empty list does nothing.
     */
    public void removeFlexibleStorages(List<FlexibleStorageLocation> list) {
        if (list != null && !list.isEmpty()) {
            list.forEach(location -> {
                try {
                    pdFlexibleStorage.remove(location.getID());
                } catch (ServerArchipelException e) {
                    ExceptionHandlerServer.addToLog(e.getMessage());
                }
            });
        }
    }

    /**
     * Emails the plant's order confirmation to the business unit recipient, plus the customer's
     * contact person when one is found, then marks the ordered packs as mailed. Nothing is sent
     * when the business unit has no recipient address. Any failure, including not finding exactly
     * one email setting, is logged and rethrown as ServerArchipelException with a message from the
     * web bundle.
     */
    public void sendMailToConfirmORPackForWeb(WEBUser webUser, Customer customer, ArrayList<OrderedUsedORPack> ouorpList) throws ServerArchipelException {

        ABSResourceBundle res = null;
        if (customer.getDefaultBU().getPlant().getLanguage() != null) {
            // The locale is built from the plant language code: the first two characters give the
            // language, and everything from the fourth character gives the country. Example:
            // "nl-BE" gives nl and BE.
            Locale locale = new Locale((customer.getDefaultBU().getPlant().getLanguage().getCode().substring(0, 2)).toLowerCase(),
                    customer.getDefaultBU().getPlant().getLanguage().getCode().substring(3).toUpperCase());
            res = ABSResourceBundle.getBundle("WebApplicationResources_Res", locale);
        } else {
            res = ABSResourceBundle.getBundle("WebApplicationResources_Res");
        }

        BusinessUnit bu = customer.getDefaultBU();

        try {
            // The attachment is WebOrders_<user>_<customer>.txt in the processes subfolder of the
            // log folder. It is passed to sendEmail and deleted after the send returns.
            String fileName = "WebOrders_" + webUser.getID() + "_" + customer.getNumber() + ".txt";
            String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
            String file = path + File.separatorChar + fileName;

            //if has a recipient e-mail address
            if (bu.getRecipientEmailAddressNoErros() != null) {
                SelectionCriteria sc4 = new SelectionCriteria();
                sc4.addCondition("PLANT_ID", 1, bu.getPlant().getID(), 9);
                sc4.addCondition("documentType", 1, 21L, 9);
                List<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(sc4);

                // Exactly one setting must exist for this plant and document type 21. None, or
                // several, stop the send with a message naming the plant code.
                if (alEmailSettings == null || alEmailSettings.size() != 1) {
                    throw new ServerArchipelException(getResourceBundle().getString("msgEmail1") + " "
                            + bu.getPlant().getCode() + " " + getResourceBundle().getString("msgEmail2"));
                }

                String customerContactPersonEmailAdress = null;
                // A failed contact lookup is only logged; the mail then goes to the recipient
                // alone.
                try {
                    customerContactPersonEmailAdress = pdBusinessUnitOrderingCustomer
                            .getContactPersonEmailforBuOrdering(customer.getID());
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "Could not retrieve Contact Person e-mail");
                }

                MailSender mailSender = billingService.getMailSender(bu.getPlant().getID());
                EmailSetting emailSetting = alEmailSettings.get(0);

                // send copy of the e-mail to recipient and to the Contact Person
                int toAddressesSize = customerContactPersonEmailAdress != null ? 2 : 1;
                String[] to = new String[toAddressesSize];
                to[0] = bu.getRecipientEmailAddressNoErros();
                if (customerContactPersonEmailAdress != null) {
                    to[1] = customerContactPersonEmailAdress;
                }
                // CC and BCC each hold one address from the setting. When that address is null,
                // null is passed instead of a one-element array.
                String[] toCC = new String[1];
                toCC[0] = emailSetting.getToCC();
                String[] toBCC = new String[1];
                toBCC[0] = emailSetting.getToBCC();

                mailSender.sendEmail(to, toCC[0] == null ? null : toCC, toBCC[0] == null ? null : toBCC,
                        emailSetting.getFromAccount(),
                        emailSetting.getSubject(), emailSetting.getBody(), file);

                File f = new File(file);
                ABSFileUtils.deleteFileIfExists(f);

                // The status is updated only after the send has returned and the file has been
                // removed.
                pdOrderedUsedORPack.updateEmailStatus(ouorpList);
            }

        } catch (Exception e) {
            // res is assigned before the try, so the message can be built here. It names the
            // recipient address.
            String userMessage = res.getString("error.send.mail") + " " + bu.getRecipientEmailAddressNoErros() + ". ";
            ExceptionHandlerServer.handleWithLogOnly(e, userMessage);
            throw new ServerArchipelException(userMessage, e);
        }
    }

    /**
     * Handles only packs whose product is a ProductORPack; any other returns at once. Sterile
     * packs (flag 1) mark the cart loaded, link the pack to it, and use transaction 615 with stay
     * (3, 35) and status "25". Other packs use 610, stay (3, 30) and status "20", with no cart
     * link. Pack contents are then created, item status and stay updated, the pack reloaded and a
     * load scan written.
     */
    public void createNonUniqueORPackContents(CartUniqueID cartUniqueID, UniqueORPack uniqueORPack)
            throws ServerArchipelException {
        if (!(uniqueORPack.getProduct() instanceof ProductORPack)) {
            return;
        }
        ProductORPack productOrPack = (ProductORPack) uniqueORPack.getProduct();
        long transID;
        long orPackStay;
        long orPackStatus;

        if (productOrPack.getSterile() == 1) {
            pdCart.updateCartStatusToLoaded(cartUniqueID.getCart().getID(), false);
            createUniqueORPackCart(uniqueORPack, cartUniqueID.getCart().getID(), Timestamp.valueOf(LocalDateTime.now()));

            transID = 615L;
            // Stay IDs are looked up with the JVM default locale, while status IDs use the session
            // locale.
            orPackStay = appServerCache.getStayID(3, 35, Locale.getDefault());
            orPackStatus = appServerCache.getStatusID("OR", "25", getSession().getLocale());
        } else {
            transID = 610L;
            orPackStay = appServerCache.getStayID(3, 30, Locale.getDefault());
            orPackStatus = appServerCache.getStatusID("OR", "20", getSession().getLocale());
        }

        for (PackContents pc : productOrPack.getProduct().getAllPackContents()) {
            createUniqueORPackContents(uniqueORPack.getID(), pc);
        }

        pdUniqueItem.updateUniqueItemWhenLoadOnCart(uniqueORPack.getID(), orPackStatus, orPackStay);

        // Reloaded before its treatment type and related customer are read for the scan.
        pdUniqueORPack.loadUniqueORPackForCreateNonUniqueORPackContents(uniqueORPack);

        // A missing treatment type or related customer becomes -1. createScanWhenLoadOnCart sets
        // those links only for positive IDs, so -1 leaves them unset.
        long treatmentTypeID = uniqueORPack.getTreatmentType() != null
                ? uniqueORPack.getTreatmentType().getID() : -1L;

        long relatedCustomerID = uniqueORPack.getRelatedCustomer() != null
                ? uniqueORPack.getRelatedCustomer().getID() : -1L;

        createScanWhenLoadOnCart(uniqueORPack, Timestamp.valueOf(LocalDateTime.now()), treatmentTypeID,
                relatedCustomerID, transID);
    }

}
