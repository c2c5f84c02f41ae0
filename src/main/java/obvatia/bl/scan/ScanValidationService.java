package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.PLPCTreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.bl.ors.UniqueORPack;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDFlagOptions;
import obvatia.dal.garment.PDLocker;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.ors.PDPLPCTreatmentCheckScheme;
import obvatia.dal.ors.PDProductORPack;
import obvatia.dal.ors.PDTreatmentCheckScheme;
import obvatia.dal.ors.PDTreatmentCheckSchemeDetail;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDBusinessUnitActivities;
import obvatia.dal.product.PDPlantProductSettings;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.scan.PDRepairTypeGroup;
import obvatia.dal.scan.PDUniqueItemScanning;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.scan.CheckpointScanRequestDTO;
import obvatia.rest.client.dtos.scan.CleanScanRequestDTO;
import obvatia.rest.client.dtos.scan.CleanScanValidationResultDTO;
import obvatia.rest.client.dtos.scan.RewashScanRequestDTO;
import obvatia.rest.client.dtos.scan.ScanDTO;
import obvatia.rest.client.dtos.scan.ScanErrorType;
import obvatia.rest.client.dtos.scan.ScanValidationError;
import obvatia.rest.client.dtos.scan.SoilScanRequestDTO;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Spring service bean extending ScanningService, whose shared helpers it calls throughout: item
 * and fixed-info loaders, PLPC selection, settings lookups, the flag, route and scan
 * collaborators, and routeAndDateDeterminationService. It also overrides
 * determineRouteAndDeliveryDate.
 */
@Service
public class ScanValidationService extends ScanningService {
    /**
     * Used only as the last fallback in getTreatmentCheckScheme, for the product's active
     * treatment check scheme.
     */
    private PDProduct pdProduct;
    /**
     * Supplies the per-dialog flag options that buildFlagsList filters against.
     */
    private PDFlagOptions pdFlagOptions;
    /**
     * Loads the details of the wearer and wearer employment flags that buildFlagsList adds.
     */
    private PDFlag pdFlag;
    /**
     * Finds the OR pack an item belongs to; the inscan, checkpoint and rewash chains call it only
     * for items with a positive customer ID.
     */
    private PDProductORPack pdProductORPack;
    /**
     * Gives the plant ID for a business unit ID, which every chain wraps in a new Plant on the
     * item's business unit.
     */
    private PDBusinessUnit pdBusinessUnit;
    /**
     * Consulted only when the ID code matches no item, to tell a ragged item apart from an unknown
     * code.
     */
    private PDRaggedItem pdRaggedItem;
    /**
     * Tells whether the current business unit has an activity for a product, which lets it keep
     * items of another business unit.
     */
    private PDBusinessUnitActivities pdBusinessUnitActivities;
    /**
     * Plant-level product settings, read for the washing process in loadWashingProcess and for the
     * treatment check scheme in getTreatmentCheckScheme.
     */
    private PDPlantProductSettings pdPlantProductSettings;
    /**
     * Loads washing process details and reports whether any rewash washing process exists.
     */
    private PDWashingProcess pdWashingProcess;
    /**
     * Resolves status, stay and automatic flag IDs from codes for the current locale, so the
     * checks compare against the IDs it returns rather than fixed IDs.
     */
    private AppServerCache appServerCache;
    /**
     * Reads the details of a treatment check scheme by scheme ID.
     */
    private PDTreatmentCheckSchemeDetail pdTreatmentCheckSchemeDetail;
    /**
     * Reads, creates and updates the running factor stored per PLPC and treatment check scheme
     * detail.
     */
    private PDPLPCTreatmentCheckScheme pdPLPCTreatmentCheckScheme;
    /**
     * Fetches a non-pool item's wearer inventory and applies the return quantity updates after
     * replacement or return-to-stock flags.
     */
    private PDWearerInventory pdWearerInventory;
    /**
     * Only gives the activate-replacement value of the work order tied to a wearer inventory.
     */
    private PDWorkOrder pdWorkOrder;
    /**
     * Finds the replacement work order line for an old wearer inventory.
     */
    private PDWorkOrderLine pdWorkOrderLine;
    /**
     * Shared by all five entry points to turn a scanned ID code into the list of matching items.
     */
    private PDUniqueItemScanning pdUniqueItemScanning;
    /**
     * Loads locker information for a non-pool item's wearer employment.
     */
    private PDLocker pdLocker;
    /**
     * Supplies the variable service data reported by loadCleanScanValidationResult.
     */
    private PDRepairTypeGroup pdRepairTypeGroup;
    /**
     * Loads a treatment check scheme so its active state can be read.
     */
    private PDTreatmentCheckScheme pdTreatmentCheckScheme;
    /**
     * Tells whether an automatic repair type exists for customer-owned or other items.
     */
    private PDRepairType pdRepairType;

    /**
     * Gives true only for a non-empty list with at least one option whose confirm switch is set; a
     * null or empty list gives false, so hasConfirmFlags can pass each flag's options through
     * unchecked.
     */
    private static boolean existsConfirmFlagOption(List<FlagOptions> flagOptions) {
        return ABSCollectionsUtils.isNotEmpty(flagOptions) && flagOptions.stream().anyMatch(FlagOptions::isConfirm);
    }

    /**
     * Refuses repair only for customer-owned items whose customer is found and has zero in either
     * repair charge setting; items with no customer, or not customer-owned, pass with null. The
     * method is static and relies only on the inherited getCustomer and the item.
     */
    private static ScanValidationError validateRepairAllowed(UniqueItem uniqueItem) {
        Customer customer = getCustomer(uniqueItem);
        if (customer != null && uniqueItem.isCustomerOwned()) {
            // One zero is enough: ChargeRepairCog 1 with ChargeRepairs 0 still returns
            // REPAIR_NOT_ALLOWED.
            if (customer.getChargeRepairCog() == 0 || customer.getChargeRepairs() == 0) {
                return new ScanValidationError(ScanErrorType.ERROR, "REPAIR_NOT_ALLOWED");
            }
        }
        return null;
    }

    /**
     * Inscan entry point: the lookup-and-filter prologue shared by the other entry points, then
     * validateUniqueItemForInscan when exactly one item is left.
     */
    public ScanDTO validateAndLoadUniqueItemForInScan(SoilScanRequestDTO request) throws ServerArchipelException {
        ScanDTO response = new ScanDTO();
        // One ID code can match several items, so the result is a list that the next two steps
        // examine and filter in place.
        List<UniqueItem> uniqueItemList = pdUniqueItemScanning.getUniqueItemByIDCode(request.getIdCode());
        ScanValidationError scanValidationError = itemRaggedOrNotFoundValidation(request.getIdCode(), uniqueItemList);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        // businessUnitActivitiesValidation removes items from uniqueItemList, so the size tested
        // below is the size after that filtering.
        scanValidationError = businessUnitActivitiesValidation(uniqueItemList);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        // Several items left: only their related info is loaded, they are returned without any
        // validation and without an error, and validateAndLoadDuplicateUniqueItemForInScan takes
        // the chosen one through the same chain.
        if (uniqueItemList.size() > 1) {
            for (UniqueItem ui : uniqueItemList) {
                loadUniqueItemRelatedInfo(ui);
            }
            response.setUniqueItemList(uniqueItemList);
            return response;
        }
        // Exactly one item remains here, since both checks above return on an empty list.
        UniqueItem uniqueItem = uniqueItemList.get(0);
        return validateUniqueItemForInscan(uniqueItem, request, response);
    }

    /**
     * Removes, in the caller's own list, each item that isNotHandledByCurrentBusinessUnit marks as
     * foreign, and returns an error only when none survive; callers depend on this mutation when
     * they test the list size next.
     */
    private ScanValidationError businessUnitActivitiesValidation(List<UniqueItem> uniqueItemList) {
        uniqueItemList.removeIf(this::isNotHandledByCurrentBusinessUnit);
        if (uniqueItemList.isEmpty()) {
            return new ScanValidationError(ScanErrorType.ERROR, "ITEM_ACTIVITY_HANDLED_BY_OTHER_BU");
        }
        return null;
    }

    /**
     * An item counts as foreign only when its business unit ID differs from the current one and
     * the current business unit has no activity for its product. A ServerArchipelException is
     * logged and the item is kept, since false means "handled here".
     */
    private boolean isNotHandledByCurrentBusinessUnit(UniqueItem ui) {
        try {
          return ui.getBusinessUnit().getID() != getCurrentBusinessUnit().getID()
        		  && !pdBusinessUnitActivities.existsBusinessUnitActivityForProduct(ui.getProduct().getID());
        }catch (ServerArchipelException e) {
        	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        	return false;
        }
        
    }

    /**
     * Runs only for an empty list: a code known to pdRaggedItem gives ITEM_RAGGED and any other
     * code ITEM_NOT_FOUND; a non-empty list passes with null.
     */
    private ScanValidationError itemRaggedOrNotFoundValidation(String idCode, List<UniqueItem> uniqueItemList) throws ServerArchipelException {
        if (!uniqueItemList.isEmpty()) {
            return null;
        }
        if (pdRaggedItem.isUniqueItemRagged(idCode)) {
            return new ScanValidationError(ScanErrorType.ERROR, "ITEM_RAGGED");
        }
        return new ScanValidationError(ScanErrorType.ERROR, "ITEM_NOT_FOUND");
    }

    /**
     * Re-enters the inscan chain for one item picked from a multi-match list, skipping the ID
     * lookup, ragged and business unit checks.
     */
    public ScanDTO validateAndLoadDuplicateUniqueItemForInScan(UniqueItem uniqueItem, SoilScanRequestDTO request) throws ServerArchipelException {
        ScanDTO response = new ScanDTO();
        return validateUniqueItemForInscan(uniqueItem, request, response);
    }

    /**
     * Inscan chain, returning at the first failure: stockroom, circulation status, inscan hour
     * interval, already scanned in, OR pack membership, OR pack status, duplicate ID code; then
     * the route, customer and department change warnings. The enrichment between checks feeds the
     * later steps, so moving a step changes what the checks after it see.
     */
    private ScanDTO validateUniqueItemForInscan(UniqueItem uniqueItem, SoilScanRequestDTO request, ScanDTO response) throws ServerArchipelException {
        // poolItem 0 is refused with ITEM_IN_STOCKROOM before any status lookup.
        if (uniqueItem.getPoolItem() == 0) {
            response.setValidationError(new ScanValidationError(ScanErrorType.ERROR, "ITEM_IN_STOCKROOM"));
            return response;
        }
        ScanValidationError scanValidationError = validateItemInCirculation(uniqueItem);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        scanValidationError = validateInscanAllowHourInterval(uniqueItem);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        // From here on the item is enriched; the three checks above read only what the ID code
        // lookup returned.
        loadUniqueItemRelatedInfo(uniqueItem);
        scanValidationError = alreadyInscannedValidation(uniqueItem);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        // The OR pack is looked up only for a positive customer ID; otherwise uniqueORPack stays
        // null and itemBelongsToPackValidation lets the item through.
        UniqueORPack uniqueORPack = getCustomerId(uniqueItem) > 0 ? pdProductORPack.getORPackForUniqueItem(uniqueItem.getID(), true) : null;
        if (uniqueORPack != null) {
            // The pack's own details are loaded so that itemBelongsToPackValidation can compare
            // its status.
            pdUniqueItem.loadInfo(uniqueORPack);
        }
        scanValidationError = itemBelongsToPackValidation(uniqueORPack);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        // Checks the item's own status when the item is an OR pack, separately from the pack found
        // above.
        scanValidationError = orPackInscanValidation(uniqueItem);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        // The PLPC is chosen with the pack in hand; loadWashingProcess,
        // populateUniqueItemLabelLayout and the treatment check in addAutomaticFlags all read it,
        // so it must be set before them.
        uniqueItem.setPlpc(getProductListPerCustomer(uniqueORPack, uniqueItem));
        // The business unit gets a Plant holding only the looked-up ID; loadWashingProcess
        // consults plant settings only when a plant is present, and getTreatmentCheckScheme reads
        // the plant ID without a null check.
        uniqueItem.getBusinessUnit().setPlant(new Plant(pdBusinessUnit.getPlantIdForBusinessUnitId(uniqueItem.getBusinessUnit().getID())));
        loadWashingProcess(uniqueItem);
        // The pickup date is today when the request says the items were collected today, otherwise
        // yesterday; items scanned in the morning after a collection thus get the previous day as
        // pickup date.
        Date pickupDate = request.isScanningCollectedToday() ? Date.valueOf(LocalDate.now()) : Date.valueOf(LocalDate.now().minusDays(1));
        determineRouteAndDeliveryDate(uniqueItem, pickupDate);
        populateUniqueItemLabelLayout(uniqueItem);
        loadUniqueItemFixedInfo(uniqueItem);
        // Counts this wash with scanType 1 before addAutomaticFlags, whose treatment-check and
        // max-washes tests then see the increased total.
        increaseWashesTotal(uniqueItem, 1);
        // Automatic flags are written to storage here, before the duplicate check, so they are
        // created whether or not that check then rejects the scan.
        addAutomaticFlags(uniqueItem, 1);
        // Loaded after addAutomaticFlags so the list also holds any flag created a line above.
        List<UniqueItemFlag> allUniqueItemFlags = pdUniqueItemFlag.loadAll(uniqueItem.getID(), true);
        scanValidationError = checkDuplicateUniqueItem(allUniqueItemFlags);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        // Keeps only the flags configured for the SoilScanSingleRead dialog and stores them on the
        // item.
        buildFlagsList(uniqueItem, allUniqueItemFlags, "SoilScanSingleRead");
        // The three change checks compare the item with the previous scan's route, customer and
        // department from the request; each gives a WARNING together with the item, and only the
        // first that fires is reported.
        if (isInRouteChanged(request.getPreviousRouteID(), uniqueItem)) {
            response.setValidationError(new ScanValidationError(ScanErrorType.WARNING, "ROUTE_CHANGED"));
            response.setUniqueItemList(List.of(uniqueItem));
            return response;
        }
        if (isCustomerChanged(request.getPreviousCustomerID(), uniqueItem, 1)) {
            response.setValidationError(new ScanValidationError(ScanErrorType.WARNING, "CUSTOMER_CHANGED"));
            response.setUniqueItemList(List.of(uniqueItem));
            return response;
        }
        if (isDepartmentChanged(request.getPreviousDepartmentID(), uniqueItem, 1)) {
            response.setValidationError(new ScanValidationError(ScanErrorType.WARNING, "DEPARTMENT_CHANGED"));
            response.setUniqueItemList(List.of(uniqueItem));
            return response;
        }
        response.setUniqueItemList(List.of(uniqueItem));
        return response;
    }

    /**
     * For an item that is an OR pack, allows only the statuses in orDeliveredStatusID and
     * orUsedStatusID; any other status gives WRONG_OR_PACK_STATUS with the status description in
     * the current language as its parameter. Items that are not OR packs pass. Used by the
     * checkpoint chain.
     */
    private ScanValidationError orPackValidation(UniqueItem uniqueItem) throws ServerArchipelException {
        long orDeliveredStatusID = appServerCache.getStatusID("OR", "40", getCurrentLocale());
        long orUsedStatusID = appServerCache.getStatusID("OR", "50", getCurrentLocale());
        if (isORPack(uniqueItem) && uniqueItem.getStatus().getID() != orDeliveredStatusID && uniqueItem.getStatus().getID() != orUsedStatusID) {
            String statusDescription = DescriptionObjectPDHelper.getDescription("STATUS", uniqueItem.getStatus().getID(), getCurrentLanguage().getID());
            return new ScanValidationError(ScanErrorType.ERROR, "WRONG_OR_PACK_STATUS", List.of(statusDescription));
        }
        return null;
    }

    /**
     * Inscan form of orPackValidation: an OR pack item must be in the status held in
     * orDeliveredStatusID, so a pack already in the used status is refused here but accepted at a
     * checkpoint.
     */
    private ScanValidationError orPackInscanValidation(UniqueItem uniqueItem) throws ServerArchipelException {
        long orDeliveredStatusID = appServerCache.getStatusID("OR", "40", getCurrentLocale());
        if (isORPack(uniqueItem) && uniqueItem.getStatus().getID() != orDeliveredStatusID) {
            String statusDescription = DescriptionObjectPDHelper.getDescription("STATUS", uniqueItem.getStatus().getID(), getCurrentLanguage().getID());
            return new ScanValidationError(ScanErrorType.ERROR, "WRONG_OR_PACK_STATUS", List.of(statusDescription));
        }
        return null;
    }

    /**
     * Adds exactly one wash, and only when shouldIncreaseWashes agrees for this scanType; the
     * total changes on the in-memory item only.
     */
    private void increaseWashesTotal(UniqueItem uniqueItem, int scanType) throws ServerArchipelException {
        if (shouldIncreaseWashes(uniqueItem, scanType)) {
            uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
        }
    }

    /**
     * Refuses an item whose OR pack has any status other than the four looked up (delivered, used,
     * cancelled, recalled as the locals name them); a pack in any fifth status gives
     * ITEM_BELONGS_TO_PACK, and a null pack passes.
     */
    private ScanValidationError itemBelongsToPackValidation(UniqueORPack uniqueORPack) throws ServerArchipelException {
        long orDeliveredStatusID = appServerCache.getStatusID("OR", "40", getCurrentLocale());
        long orUsedStatusID = appServerCache.getStatusID("OR", "50", getCurrentLocale());
        long orCancelledStatusID = appServerCache.getStatusID("OR", "60", getCurrentLocale());
        long orRecalledStatusID = appServerCache.getStatusID("OR", "70", getCurrentLocale());
        if (uniqueORPack != null
                && uniqueORPack.getStatus().getID() != orDeliveredStatusID
                && uniqueORPack.getStatus().getID() != orUsedStatusID
                && uniqueORPack.getStatus().getID() != orCancelledStatusID
                && uniqueORPack.getStatus().getID() != orRecalledStatusID) {
            return new ScanValidationError(ScanErrorType.ERROR, "ITEM_BELONGS_TO_PACK");
        }
        return null;
    }

    /**
     * Each ID falls back to -1 when its object is missing, so the layout lookup always gets three
     * IDs; wearerEmploymentID is set only for non-pool items that have a wearer employment. The
     * layout found, possibly null, replaces the item's code label layout.
     */
    private void populateUniqueItemLabelLayout(UniqueItem uniqueItem) throws ServerArchipelException {
        long plpcID = uniqueItem.getPlpc() != null ? uniqueItem.getPlpc().getID() : -1;
        long wearerEmploymentID = uniqueItem instanceof UniqueItemNonPool uniqueItemNonPool && uniqueItemNonPool.getWearerEmployment() != null
                ? uniqueItemNonPool.getWearerEmployment().getID() : -1;
        long customerID = uniqueItem.getCustomer() != null ? uniqueItem.getCustomer().getID() : -1;
        LabelLayout labelLayout = pdUniqueItem.getConfiguredLabelLayout(customerID, wearerEmploymentID, plpcID, 1);
        uniqueItem.setCodeLabelLayout(labelLayout);
    }

    /**
     * Checkpoint entry point with the same prologue as the inscan: lookup, ragged or unknown
     * check, business unit filter, and the multi-match return.
     */
    public ScanDTO validateAndLoadUniqueItemForCheckpointScan(CheckpointScanRequestDTO request) throws ServerArchipelException {
        ScanDTO response = new ScanDTO();
        List<UniqueItem> uniqueItemList = pdUniqueItemScanning.getUniqueItemByIDCode(request.getIdCode());
        ScanValidationError scanValidationError = itemRaggedOrNotFoundValidation(request.getIdCode(), uniqueItemList);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        scanValidationError = businessUnitActivitiesValidation(uniqueItemList);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        // As in the inscan, several remaining items are returned with related info only and no
        // validation.
        if (uniqueItemList.size() > 1) {
            for (UniqueItem ui : uniqueItemList) {
                loadUniqueItemRelatedInfo(ui);
            }
            response.setUniqueItemList(uniqueItemList);
            return response;
        }
        UniqueItem uniqueItem = uniqueItemList.get(0);
        return validateUniqueItemForCheckPointScan(uniqueItem, response);
    }

    /**
     * Takes an item chosen from a multi-match list straight into the checkpoint chain.
     */
    public ScanDTO validateAndLoadDuplicateUniqueItemForCheckPointScan(UniqueItem uniqueItem) throws ServerArchipelException {
        ScanDTO response = new ScanDTO();
        return validateUniqueItemForCheckPointScan(uniqueItem, response);
    }


    /**
     * Takes an item chosen from a multi-match list into the rewash chain, carrying the washing
     * process the user selected.
     */
    public ScanDTO validateAndLoadDuplicateUniqueItemForRewash(UniqueItem uniqueItem, long selectedWashingProcessID) throws ServerArchipelException {
        ScanDTO response = new ScanDTO();
        return validateUniqueItemForRewash(uniqueItem, response, selectedWashingProcessID);
    }

    /**
     * Checkpoint chain: like the inscan it checks stockroom, circulation, pack membership and
     * duplicate ID, but it uses orPackValidation (delivered or used allowed), has no hour interval
     * or already-scanned check, keeps a planned out route that is still current, and reports no
     * change warnings.
     */
    private ScanDTO validateUniqueItemForCheckPointScan(UniqueItem uniqueItem, ScanDTO response) throws ServerArchipelException {
        if (uniqueItem.getPoolItem() == 0) {
            response.setValidationError(new ScanValidationError(ScanErrorType.ERROR, "ITEM_IN_STOCKROOM"));
            return response;
        }
        ScanValidationError scanValidationError = validateItemInCirculation(uniqueItem);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        loadUniqueItemRelatedInfo(uniqueItem);
        UniqueORPack uniqueORPack = getCustomerId(uniqueItem) > 0 ? pdProductORPack.getORPackForUniqueItem(uniqueItem.getID(), true) : null;
        if (uniqueORPack != null) {
            pdUniqueItem.loadInfo(uniqueORPack);
        }
        scanValidationError = itemBelongsToPackValidation(uniqueORPack);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        scanValidationError = orPackValidation(uniqueItem);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        uniqueItem.setPlpc(getProductListPerCustomer(uniqueORPack, uniqueItem));
        loadUniqueItemRoute(uniqueItem);
        // The route is redetermined with today's date when the item has no route record, no
        // planned out route, or a planned out date for which compareSQLDates against today returns
        // -1.
        if (uniqueItem.getUniqueItemRoute() == null || uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null || ABSDateUtils.compareSQLDates(uniqueItem.getUniqueItemRoute().getPlannedOutDate(), Date.valueOf(LocalDate.now())) == -1) {
            determineRouteAndDeliveryDate(uniqueItem, Date.valueOf(LocalDate.now()));
        }
        // Tested again after the possible redetermination, since the planned out route can still
        // be absent; its details are loaded only when it exists.
        if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
            pdRoute.loadInfo(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
        }
        loadBankLocker(uniqueItem);
        loadUniqueItemFixedInfo(uniqueItem);
        uniqueItem.getBusinessUnit().setPlant(new Plant(pdBusinessUnit.getPlantIdForBusinessUnitId(uniqueItem.getBusinessUnit().getID())));
        populateUniqueItemLabelLayout(uniqueItem);
        // An item whose stay still equals stayOutScanID reached the checkpoint without an inscan,
        // so the checkpoint counts the wash and adds the inscan's automatic flags (scanType 1) in
        // its place; otherwise no counting or flagging happens here.
        long stayOutScanID = appServerCache.getStayID(1, 20, getCurrentLocale());
        boolean isInscanSkippedBeforeCheckPointScan = (stayOutScanID == uniqueItem.getStay().getID());
        if (isInscanSkippedBeforeCheckPointScan) {
            increaseWashesTotal(uniqueItem, 1);
            addAutomaticFlags(uniqueItem, 1);
        }
        List<UniqueItemFlag> allUniqueItemFlags = pdUniqueItemFlag.loadAll(uniqueItem.getID(), true);
        scanValidationError = checkDuplicateUniqueItem(allUniqueItemFlags);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        // Keeps only the flags configured for the Inf_CheckPointScan dialog.
        buildFlagsList(uniqueItem, allUniqueItemFlags, "Inf_CheckPointScan");
        response.setUniqueItemList(List.of(uniqueItem));
        return response;
    }

    /**
     * Rewash entry point with the shared prologue; a single match goes on with the washing process
     * ID from the request.
     */
    public ScanDTO validateAndLoadUniqueItemForRewashScan(RewashScanRequestDTO request) throws ServerArchipelException {
        ScanDTO response = new ScanDTO();
        List<UniqueItem> uniqueItemList = pdUniqueItemScanning.getUniqueItemByIDCode(request.getIdCode());
        ScanValidationError scanValidationError = itemRaggedOrNotFoundValidation(request.getIdCode(), uniqueItemList);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        scanValidationError = businessUnitActivitiesValidation(uniqueItemList);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        if (uniqueItemList.size() > 1) {
            for (UniqueItem ui : uniqueItemList) {
                loadUniqueItemRelatedInfo(ui);
            }
            response.setUniqueItemList(uniqueItemList);
            return response;
        }
        UniqueItem uniqueItem = uniqueItemList.get(0);
        return validateUniqueItemForRewash(uniqueItem, response, request.getSelectedWashingProcessID());
    }

    /**
     * Rewash chain: the REWASHMAX limit is checked before anything is loaded; then circulation,
     * enrichment, wash and rewash counting, automatic flags and the duplicate check; last come
     * three warnings for an item already in rewash, already rewashed since its last outscan, or
     * rewashed within REWASHDAYINTERVAL days. OR pack checks are not part of this chain.
     */
    private ScanDTO validateUniqueItemForRewash(UniqueItem uniqueItem, ScanDTO response, long selectedWashingProcessID) throws ServerArchipelException {
        // A REWASHMAX value of 0 means there is no check on the maximum number of rewashes
        int rewashMaxSystemSetting = getIntSettingValue("REWASHMAX");
        // For example REWASHMAX 3 and a rewash total of 3 gives MAX_REWASHES_REACHED with
        // parameter "3"; a total of 2 passes and becomes 3 at setRewashTotal below.
        if (rewashMaxSystemSetting != 0 && uniqueItem.getRewashTotal() >= rewashMaxSystemSetting) {
            response.setValidationError(new ScanValidationError(ScanErrorType.ERROR, "MAX_REWASHES_REACHED", List.of(String.valueOf(rewashMaxSystemSetting))));
            return response;
        }
        ScanValidationError scanValidationError = validateItemInCirculation(uniqueItem);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        loadUniqueItemRelatedInfo(uniqueItem);
        // The OR pack is looked up only so that getProductListPerCustomer can choose the PLPC; no
        // pack status is checked here.
        UniqueORPack uniqueORPack = getCustomerId(uniqueItem) > 0 ? pdProductORPack.getORPackForUniqueItem(uniqueItem.getID(), true) : null;
        if (uniqueORPack != null) {
            pdUniqueItem.loadInfo(uniqueORPack);
        }
        uniqueItem.setPlpc(getProductListPerCustomer(uniqueORPack, uniqueItem));
        loadUniqueItemRoute(uniqueItem);
        if (uniqueItem.getUniqueItemRoute() == null
                || uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null
                || ABSDateUtils.compareSQLDates(uniqueItem.getUniqueItemRoute().getPlannedOutDate(), Date.valueOf(LocalDate.now())) == -1) {
            determineRouteAndDeliveryDate(uniqueItem, Date.valueOf(LocalDate.now()));
        }
        if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
            pdRoute.loadInfo(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
        }
        uniqueItem.getBusinessUnit().setPlant(new Plant(pdBusinessUnit.getPlantIdForBusinessUnitId(uniqueItem.getBusinessUnit().getID())));
        // A positive selectedWashingProcessID overrides the PLPC, plant and product choices of
        // loadWashingProcess and is loaded directly; zero or a negative ID falls back to those
        // choices.
        if (selectedWashingProcessID > 0) {
            uniqueItem.setWashingProcess(new WashingProcess(selectedWashingProcessID));
            pdWashingProcess.loadInfo(uniqueItem.getWashingProcess());
        } else {
            loadWashingProcess(uniqueItem);
        }
        loadUniqueItemFixedInfo(uniqueItem);
        // scanType 4 counts the wash if shouldIncreaseWashes allows, is one of the three types
        // that get treatment-check flags, and is not eligible for replacement flags.
        increaseWashesTotal(uniqueItem, 4);
        // The rewash total rises by one in memory every time this point is reached, after the
        // limit test above.
        uniqueItem.setRewashTotal(uniqueItem.getRewashTotal() + 1);
        addAutomaticFlags(uniqueItem, 4);
        List<UniqueItemFlag> allUniqueItemFlags = pdUniqueItemFlag.loadAll(uniqueItem.getID(), true);
        scanValidationError = checkDuplicateUniqueItem(allUniqueItemFlags);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        buildFlagsList(uniqueItem, allUniqueItemFlags, "Inf_RewashScan");
        // Fills the stay, status, fabric and color descriptions in the current language into the
        // item's own objects, after all ERROR checks.
        loadStayDescription(uniqueItem);
        loadStatusDescription(uniqueItem);
        loadProductFabricDescription(uniqueItem);
        loadProductColorDescription(uniqueItem);
        // The three rewash warnings run in this order and the first one found is the one reported,
        // each returning the loaded item.
        long stayRewashID = appServerCache.getStayID(1, 31, getCurrentLocale());
        if (uniqueItem.getStay().getID() == stayRewashID) {
            response.setValidationError(new ScanValidationError(ScanErrorType.WARNING, "ITEM_ALREADY_IN_REWASH"));
            response.setUniqueItemList(List.of(uniqueItem));
            return response;
        }
        // Any rewash scan recorded after the item's last outscan date gives ITEM_ALREADY_REWASHED.
        if (pdScan.existsRewashScanAfterDate(uniqueItem.getID(), uniqueItem.getLastOutScanDate())) {
            response.setValidationError(new ScanValidationError(ScanErrorType.WARNING, "ITEM_ALREADY_REWASHED"));
            response.setUniqueItemList(List.of(uniqueItem));
            return response;
        }
        // For example REWASHDAYINTERVAL 7 looks for a rewash scan after now minus 7 days and, if
        // one exists, warns with parameter "7".
        int rewashDayIntervalSystemSetting = getIntSettingValue("REWASHDAYINTERVAL");
        // A REWASHDAYINTERVAL value of 0 means there is no check on the rewash day interval
        if (rewashDayIntervalSystemSetting != 0 && pdScan.existsRewashScanAfterDate(uniqueItem.getID(), Timestamp.valueOf(LocalDateTime.now().minusDays(rewashDayIntervalSystemSetting)))) {
            response.setValidationError(new ScanValidationError(ScanErrorType.WARNING, "ITEM_ALREADY_REWASHED_WITHIN_ALLOWED_INTERVAL", List.of(String.valueOf(rewashDayIntervalSystemSetting))));
            response.setUniqueItemList(List.of(uniqueItem));
            return response;
        }
        response.setUniqueItemList(List.of(uniqueItem));
        return response;
    }

    /**
     * Replaces the description on the item's status object with the one for the current language.
     */
    private void loadStatusDescription(UniqueItem uniqueItem) throws ServerArchipelException {
        String statusDescription = DescriptionObjectPDHelper.getDescription("STATUS", uniqueItem.getStatus().getID(), getCurrentLanguage().getID());
        uniqueItem.getStatus().setDescription(statusDescription);
    }

    /**
     * Replaces the description on the item's stay object with the one for the current language.
     */
    private void loadStayDescription(UniqueItem uniqueItem) throws ServerArchipelException {
        String stayDescription = DescriptionObjectPDHelper.getDescription("STAY", uniqueItem.getStay().getID(), getCurrentLanguage().getID());
        uniqueItem.getStay().setDescription(stayDescription);
    }

    /**
     * Reads the product color ID without a null check, so the product must carry a color.
     */
    private void loadProductColorDescription(UniqueItem uniqueItem) throws ServerArchipelException {
        String productColorDescription = DescriptionObjectPDHelper.getDescription("COLOR", uniqueItem.getProduct().getColor().getID(), getCurrentLanguage().getID());
        uniqueItem.getProduct().getColor().setDescription(productColorDescription);
    }

    /**
     * Reads the product fabric ID without a null check, so the product must carry a fabric.
     */
    private void loadProductFabricDescription(UniqueItem uniqueItem) throws ServerArchipelException {
        String productFabricDescription = DescriptionObjectPDHelper.getDescription("FABRIC", uniqueItem.getProduct().getFabric().getID(), getCurrentLanguage().getID());
        uniqueItem.getProduct().getFabric().setDescription(productFabricDescription);
    }

    /**
     * Acts only for non-pool items whose wearer employment has a locker; the wearer employment
     * itself is read without a null check, so non-pool items reaching here need one.
     */
    private void loadBankLocker(UniqueItem uniqueItem) throws ServerArchipelException {
        if (uniqueItem instanceof UniqueItemNonPool uniqueItemNonPool && uniqueItemNonPool.getWearerEmployment().getLocker() != null) {
            pdLocker.loadLockerInfo(uniqueItemNonPool.getWearerEmployment().getLocker().getID());
        }
    }

    /**
     * When no route record exists the item is left as it was, so a route already on it stays and a
     * missing one stays null; otherwise a fresh UniqueItemRoute keyed by the item ID is loaded and
     * set.
     */
    private void loadUniqueItemRoute(UniqueItem uniqueItem) throws ServerArchipelException {
        if (!pdUniqueItemRoute.existsUniqueItemRouteForUI(uniqueItem.getID())) {
            return;
        }
        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        pdUniqueItemRoute.loadInfo(uir, false);
        uniqueItem.setUniqueItemRoute(uir);
    }

    /**
     * USETREATMENTCHECK 1 selects treatment-check flags and any other value the max washes flag.
     * After that, for non-pool items (the only ones getWearerInventory returns an inventory for),
     * replacement flags are tried for scanType 1 and 2 and the return-to-stock flag for every scan
     * type. All of these write to storage.
     */
    private void addAutomaticFlags(UniqueItem uniqueItem, int scanType) throws ServerArchipelException {
        // Treatment check flags
        int useTreatmentCheck = getIntSettingValue("USETREATMENTCHECK");
        if (useTreatmentCheck == 1) {
            addFlagsForTreatmentCheck(uniqueItem, scanType);
        } else {
            attachMaxXXWashesFlag(uniqueItem, scanType);
        }
        WearerInventory uiWearerInventory = getWearerInventory(uniqueItem);
        if (uiWearerInventory != null) {
            // Replacement runs before the return-to-stock check, and both look for automatic flag
            // 4 on the item before acting.
            if (scanType == 1 || scanType == 2) {
                //	Replacement flags
                attachReplacementFlags(uniqueItem, uiWearerInventory);
            }
            //	Return to stock decrease max inventory flag
            attachReturnToStockDecreaseMaxInventoryFlag(uniqueItem, uiWearerInventory);
        }
    }

    /**
     * Looks for the duplicate automatic flag (43) among the given flags with a start date for
     * which compareSQLDates against today returns 0 or less; a flag starting later does not block
     * the scan. No flag configured, or a null list, passes with null.
     */
    private ScanValidationError checkDuplicateUniqueItem(List<UniqueItemFlag> uniqueItemFlags) {
        Flag flagIdForDuplicateAutoFlag = appServerCache.getAutoFlag(43);
        if (flagIdForDuplicateAutoFlag == null || uniqueItemFlags == null) {
            return null;
        }
        for (UniqueItemFlag uniqueItemFlag : uniqueItemFlags) {
            if (uniqueItemFlag.getID() == flagIdForDuplicateAutoFlag.getID() && ABSDateUtils.compareSQLDates(uniqueItemFlag.getStartDate(), Date.valueOf(LocalDate.now())) <= 0) {
                return new ScanValidationError(ScanErrorType.ERROR, "DUPLICATE_IDCODE");
            }
        }
        return null;
    }

    /**
     * Checks only pool items without a distribution point: when the stay is the one in
     * stayInscanSoilReceivedID and the previous stay is absent or differs from stayORPackingID,
     * the item is already scanned in. An item whose previous stay was OR packing may be scanned in
     * again.
     */
    private ScanValidationError alreadyInscannedValidation(UniqueItem uniqueItem) throws ServerArchipelException {
        long stayInscanSoilReceivedID = appServerCache.getStayID(1, 30, getCurrentLocale());
        long stayORPackingID = appServerCache.getStayID(1, 35, this.getCurrentLocale());
        if (uniqueItem instanceof UniqueItemPool uniqueItemPool
                && (uniqueItemPool.getDistributionPoint() == null
                && uniqueItem.getStay().getID() == stayInscanSoilReceivedID
                && (uniqueItem.getPrevStay() == null || uniqueItem.getPrevStay().getID() != stayORPackingID))) {
            return new ScanValidationError(ScanErrorType.ERROR, "ITEM_ALREADY_SCANNED_IN");
        }
        return null;
    }

    /**
     * For non-pool items whose status is not in stock, first adds the wearer employment's flag and
     * the wearer's own flag when their start dates have been reached; then keeps only the flags
     * whose option for the given dialog shows, confirms or removes them. allUniqueItemFlags itself
     * is extended in place, while the item gets the filtered copy.
     */
    private void buildFlagsList(UniqueItem uniqueItem, List<UniqueItemFlag> allUniqueItemFlags, String dialogName) throws ServerArchipelException {
        List<FlagOptions> flagOptionsList = pdFlagOptions.getFlagsForDialog(dialogName);
        long inStockStatusID = appServerCache.getStatusID("UI", "10", getCurrentLocale());
        if (uniqueItem instanceof UniqueItemNonPool uinp && uniqueItem.getStatus().getID() != inStockStatusID) {
            // A wearer employment flag whose start date lies after today is not added.
            if (uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getFlag() != null && ABSDateUtils.compareSQLDates(uinp.getWearerEmployment().getFlagStartDate(), Date.valueOf(LocalDate.now())) <= 0) {
                UniqueItemFlag wearerEmploymentFlag = new UniqueItemFlag(uinp.getWearerEmployment().getFlag(), uinp.getWearerEmployment().getFlagStartDate(), null);
                // contains relies on UniqueItemFlag equality, so a flag already loaded from
                // storage is not added a second time.
                if (!allUniqueItemFlags.contains(wearerEmploymentFlag)) {
                    pdFlag.loadInfo(wearerEmploymentFlag);
                    allUniqueItemFlags.add(wearerEmploymentFlag);
                }
            }
            // getWearer() is read without a null check, so a wearer employment here must carry a
            // wearer.
            if (uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getWearer().getFlag() != null && ABSDateUtils.compareSQLDates(uinp.getWearerEmployment().getWearer().getFlagStartDate(), Date.valueOf(LocalDate.now())) <= 0) {
                UniqueItemFlag wearerFlag = new UniqueItemFlag(uinp.getWearerEmployment().getWearer().getFlag(), uinp.getWearerEmployment().getWearer().getFlagStartDate(), null);
                if (!allUniqueItemFlags.contains(wearerFlag)) {
                    pdFlag.loadInfo(wearerFlag);
                    allUniqueItemFlags.add(wearerFlag);
                }
            }
        }
        List<UniqueItemFlag> filteredUniqueItemFlags = new ArrayList<>(); // filtering flags which have no rule for dialog
        for (UniqueItemFlag uif : allUniqueItemFlags) {
            // Only the first option with the flag's ID counts; a flag with no option for this
            // dialog is dropped.
            Optional<FlagOptions> flagOptions = flagOptionsList.stream().filter(fo1 -> fo1.getID() == uif.getID()).findFirst();
            if (flagOptions.isPresent()) {
                FlagOptions fo = flagOptions.get();
                if (fo.isShow() || fo.isConfirm() || fo.isRemove()) {
                    // Each kept flag carries only the one option of this dialog, which is what
                    // hasConfirmFlags later inspects.
                    uif.setAllFlagOptions(List.of(fo));
                    filteredUniqueItemFlags.add(uif);
                }
            }
        }
        uniqueItem.setAllUniqueItemFlags(filteredUniqueItemFlags);
    }

    /**
     * Allows the three statuses in inCirculationStatusID, assignedStatusID and
     * returnedByCustomerStatusID, and lets any item with poolItem 3 through whatever its status.
     */
    private ScanValidationError validateItemInCirculation(UniqueItem uniqueItem) throws ServerArchipelException {
        long inCirculationStatusID = appServerCache.getStatusID("UI", "20", getCurrentLocale());
        long assignedStatusID = appServerCache.getStatusID("UI", "30", getCurrentLocale());
        long returnedByCustomerStatusID = appServerCache.getStatusID("UI", "70", getCurrentLocale());
        // Validation for status INCIRCULATION, ASSIGNED, RETURNED BY CUSTOMER OR ITEMS MARKED AS OR PACK
        if (uniqueItem.getStatus().getID() != inCirculationStatusID && uniqueItem.getStatus().getID() != assignedStatusID && uniqueItem.getStatus().getID() != returnedByCustomerStatusID && uniqueItem.getPoolItem() != 3) {
            return new ScanValidationError(ScanErrorType.ERROR, "ITEM_NOT_IN_CIRCULATION");
        }
        return null;
    }

    /**
     * Clean scan form: only the in-circulation and assigned statuses pass; the
     * returned-by-customer status and poolItem 3 get no exemption here.
     */
    private ScanValidationError validateItemInCirculationForCleanScan(UniqueItem uniqueItem) throws ServerArchipelException {
        long inCirculationStatusID = appServerCache.getStatusID("UI", "20", getCurrentLocale());
        long assignedStatusID = appServerCache.getStatusID("UI", "30", getCurrentLocale());
        // Validation for status INCIRCULATION, ASSIGNED
        if (uniqueItem.getStatus().getID() != inCirculationStatusID && uniqueItem.getStatus().getID() != assignedStatusID) {
            return new ScanValidationError(ScanErrorType.ERROR, "ITEM_NOT_IN_CIRCULATION");
        }
        return null;
    }

    /**
     * Applies only while the stay is the one in stayInscanSoilReceivedID and a last inscan date
     * exists; with INSCANALLOWHOURINTERVAL 12, a getNoHoursInBetween result of 5 gives the error
     * with parameter "12", while 12 or more passes.
     */
    private ScanValidationError validateInscanAllowHourInterval(UniqueItem uniqueItem) throws ServerArchipelException {
        long stayInscanSoilReceivedID = appServerCache.getStayID(1, 30, getCurrentLocale());
        if (uniqueItem.getStay().getID() == stayInscanSoilReceivedID && uniqueItem.getLastInScanDate() != null) {
            int inscanAllowHourInterval = getIntSettingValue("INSCANALLOWHOURINTERVAL");
            if (ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastInScanDate(), new Date(System.currentTimeMillis())) < inscanAllowHourInterval) {
                return new ScanValidationError(ScanErrorType.ERROR, "ITEM_ALREADY_SCANNED_WITHIN_ALLOWED_INTERVAL", List.of(String.valueOf(inscanAllowHourInterval)));
            }
        }
        return null;
    }


    /**
     * Same rule for the outscan stay and last outscan date using OUTSCANALLOWHOURINTERVAL; the
     * error carries the interval and the last out route as a second parameter.
     */
    private ScanValidationError validateOutscanAllowHourInterval(UniqueItem uniqueItem) throws ServerArchipelException {
        long stayOutscanID = appServerCache.getStayID(1, 20, getCurrentLocale());
        if (uniqueItem.getStay().getID() == stayOutscanID && uniqueItem.getLastOutScanDate() != null) {
            int outscanAllowHourInterval = getIntSettingValue("OUTSCANALLOWHOURINTERVAL");
            if (ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date(System.currentTimeMillis())) < outscanAllowHourInterval) {
                // Route number and description joined by a space, for example route 12 with
                // description North gives "12 North"; an empty string when there is no route
                // record or no last out route.
                String routeNumberAndDescription = uniqueItem.getUniqueItemRoute() != null
                        && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null ?
                        uniqueItem.getUniqueItemRoute().getLastOutRoute().getRouteNumber() + " " + uniqueItem.getUniqueItemRoute().getLastOutRoute().getDescription() : "";
                return new ScanValidationError(ScanErrorType.ERROR, "ITEM_ALREADY_SCANNED_WITHIN_ALLOWED_INTERVAL", List.of(String.valueOf(outscanAllowHourInterval), routeNumberAndDescription));
            }
        }
        return null;
    }

    /**
     * DELIVERYDETERMINATION 0 fills the route from the scan date and 1 determines the inscan
     * delivery date; any other value does nothing and leaves the item's route as it was.
     */
    @Override
    public void determineRouteAndDeliveryDate(UniqueItem uniqueItem, Date scanDate) throws ServerArchipelException {
        int deliveryDetermination = getIntSettingValue("DELIVERYDETERMINATION");
        if (deliveryDetermination == 0) {
            routeAndDateDeterminationService.determineAndFillRoute(uniqueItem, scanDate);
        } else if (deliveryDetermination == 1) {
            routeAndDateDeterminationService.determineDeliveryDateInscan(uniqueItem, scanDate);
        }
    }

    /**
     * Chooses the washing process in this order: the PLPC's, then the plant product settings' when
     * the MULTIPLANTSETTINGS module is active and the business unit has a plant, then the
     * product's own. Whichever is chosen then has its details loaded.
     */
    private void loadWashingProcess(UniqueItem uniqueItem) throws ServerArchipelException {
        if (uniqueItem.getPlpc() != null && uniqueItem.getPlpc().getWashProcess() != null) {
            uniqueItem.setWashingProcess(uniqueItem.getPlpc().getWashProcess());
        } else {
            PlantProductSettings pps = null;
            if (hasModule(ABSModules.MULTIPLANTSETTINGS) && uniqueItem.getBusinessUnit() != null && uniqueItem.getBusinessUnit().getPlant() != null) {
                pps = pdPlantProductSettings.findPlantProductSettingsForProduct(uniqueItem.getProduct().getID(), uniqueItem.getBusinessUnit().getPlant().getID());
            }
            if (pps != null && pps.getWashProcess() != null) {
                uniqueItem.setWashingProcess(pps.getWashProcess());
            } else {
                uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
            }
        }
        pdWashingProcess.loadInfo(uniqueItem.getWashingProcess());
    }

    /**
     * Only scanType 1, 2 and 4 get treatment-check flags, and only when the item has a PLPC with a
     * positive ID, an active scheme is found and the scheme has details.
     */
    private void addFlagsForTreatmentCheck(UniqueItem uniqueItem, int scanType) throws ServerArchipelException {
        if (scanType != 1
                && scanType != 2
                && scanType != 4
        ) {
            return;
        }
        if (uniqueItem.getPlpc() == null || uniqueItem.getPlpc().getID() <= 0) {
            return;
        }
        TreatmentCheckScheme tcs = getTreatmentCheckScheme(uniqueItem);
        if (tcs == null || tcs.getID() <= 0) {
            return;
        }
        List<TreatmentCheckSchemeDetail> tcsdList = getTreatmentCheckSchemeDetails(tcs);
        if (ABSCollectionsUtils.isEmpty(tcsdList)) {
            return;
        }
        for (TreatmentCheckSchemeDetail treatmentCheckSchemeDetail : tcsdList) {
            // Each detail is tested against the washes total already raised by increaseWashesTotal
            // earlier in the chain.
            if (!treatmentCheckSchemeDetail.isValidForNumberOfWashes(uniqueItem.getWashesTotal())) {
                continue;
            }
            boolean addFlag = true;
            // Details with a check percentage of 100 or more always flag and never touch the
            // stored factor; lower percentages flag only when the running factor crosses 1.
            if (treatmentCheckSchemeDetail.getCheckPercentage() < 100) {
                // check if we need to add the flag
                addFlag = createOrUpdatePLPCTreatmentCheckScheme(uniqueItem, treatmentCheckSchemeDetail);
            }
            // add flag
            if (addFlag && !pdUniqueItemFlag.existsFlagForUniqueItem(treatmentCheckSchemeDetail.getFlag().getID(), uniqueItem.getID())) {
                // The new flag takes the detail's treatment type and today's start date and has no
                // free text.
                UniqueItemFlag uif = new UniqueItemFlag(treatmentCheckSchemeDetail.getFlag().getID());
                uif.setUniqueItemID(uniqueItem.getID());
                uif.setStartDate(Date.valueOf(LocalDate.now()));
                uif.setFreeText(null);
                uif.setTreatmentType(treatmentCheckSchemeDetail.getTreatmentType());
                pdUniqueItemFlag.create(uif);
            }
        }
    }

    /**
     * Selects every detail whose TCSD.TREATMENTCHECKSCHEME_ID equals the scheme's ID, with the
     * other condition arguments as given.
     */
    private List<TreatmentCheckSchemeDetail> getTreatmentCheckSchemeDetails(TreatmentCheckScheme tcs) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("TCSD.TREATMENTCHECKSCHEME_ID", 1, tcs.getID(), 9);
        return pdTreatmentCheckSchemeDetail.getCollection(sc);
    }

    /**
     * Keeps a running factor per PLPC and detail, shared by every item of that PLPC, so a check
     * percentage flags that share of scans. With 30%: 0.3, 0.6, 0.9, then 1.2, which flags and
     * stores 0.2; about three scans in ten are flagged.
     */
    private boolean createOrUpdatePLPCTreatmentCheckScheme(UniqueItem uniqueItem, TreatmentCheckSchemeDetail treatmentCheckSchemeDetail)
            throws ServerArchipelException {
        PLPCTreatmentCheckScheme plpctcs = pdPLPCTreatmentCheckScheme.getPLPCTreatmentCheckScheme(uniqueItem.getPlpc().getID(),
                treatmentCheckSchemeDetail.getID());
        double factor = 0.0;
        boolean addFlag = false;
        if (plpctcs != null) {
            // Dividing by 100.0 keeps the step fractional, for example 30 gives 0.3.
            factor = plpctcs.getFactor() + treatmentCheckSchemeDetail.getCheckPercentage() / 100.0;
            if (factor >= 1) {
                // Subtracting 1 instead of resetting to 0 carries the remainder, so 1.2 leaves 0.2
                // for the next scan.
                factor -= 1;
                addFlag = true;
            }
            plpctcs.setFactor(factor);
            pdPLPCTreatmentCheckScheme.updatePLPCTreatmentCheckScheme(plpctcs);
        } else {
            // First scan for this PLPC and detail: a new record starts from the detail's own step,
            // for example 30% stores 0.3 and gives no flag.
            plpctcs = new PLPCTreatmentCheckScheme(treatmentCheckSchemeDetail.getID());
            plpctcs.setProductListPerCustomer(new ProductListPerCustomer(uniqueItem.getPlpc().getID()));
            factor = treatmentCheckSchemeDetail.getCheckPercentage() / 100.0;
            if (factor >= 1) {
                factor -= 1;
                addFlag = true;
            }
            plpctcs.setFactor(factor);
            pdPLPCTreatmentCheckScheme.create(plpctcs);
        }
        return addFlag;
    }

    /**
     * Looks for an active scheme in three places: the PLPC's scheme, then the plant product
     * settings for the business unit's plant and the product, then the product's active scheme. An
     * inactive scheme at one level moves the search to the next.
     */
    private TreatmentCheckScheme getTreatmentCheckScheme(UniqueItem uniqueItem) throws ServerArchipelException {
        TreatmentCheckScheme tcs = null;
        // check this unique item's plpc for a treatment check scheme
        if (uniqueItem.getPlpc() != null && uniqueItem.getPlpc().getTreatmentCheckScheme() != null) {
            tcs = getActiveTreatmentCheckScheme(uniqueItem.getPlpc().getTreatmentCheckScheme());
        }
        // check plantproductsettings for treatmentcheckscheme
        if (tcs == null) {
            // The business unit's plant is read without a null check; every chain sets it before
            // addAutomaticFlags.
            PlantProductSettings pps = pdPlantProductSettings.getUnique(uniqueItem.getBusinessUnit().getPlant().getID(), uniqueItem.getProduct().getID());
            if (pps != null && pps.getTreatmentCheckScheme() != null) {
                tcs = getActiveTreatmentCheckScheme(pps.getTreatmentCheckScheme());
            }
        }
        // else use the product's active treatment check scheme
        if (tcs == null) {
            tcs = pdProduct.getActiveTreatmentCheckScheme(uniqueItem.getProduct().getID());
        }
        return tcs;
    }

    /**
     * Loads the scheme's details into the given object and returns it only when active, else null
     * so the caller moves on.
     */
    private TreatmentCheckScheme getActiveTreatmentCheckScheme(TreatmentCheckScheme tcs) throws ServerArchipelException {
        pdTreatmentCheckScheme.loadOnlyInfo(tcs);
        return tcs.isActive() ? tcs : null;
    }

    /**
     * Adds the max washes automatic flag (6) with today's start date and empty free text when
     * shouldAttachMaxXXWashesFlag agrees; nothing happens when that flag is not configured.
     */
    public void attachMaxXXWashesFlag(UniqueItem uniqueItem, int scanType) throws ServerArchipelException {
        Flag flagMaxXXWashes = appServerCache.getAutoFlag(6);
        if (flagMaxXXWashes == null) {
            return;
        }
        if (shouldAttachMaxXXWashesFlag(uniqueItem, scanType, flagMaxXXWashes)) {
            UniqueItemFlag uif = new UniqueItemFlag(flagMaxXXWashes, Date.valueOf(LocalDate.now()), "");
            uif.setUniqueItemID(uniqueItem.getID());
            pdUniqueItemFlag.create(uif);
        }
    }

    /**
     * False without a PLPC, when getCustomerId gives -1, or when the item already has the flag,
     * and also when this scan does not count a wash. Otherwise the flag falls on every multiple of
     * the PLPC wash count: with 25 it is added at 25, 50 and 75 washes, and 0 turns it off.
     */
    private boolean shouldAttachMaxXXWashesFlag(UniqueItem uniqueItem, int scanType, Flag flagMaxXXWashes) throws ServerArchipelException {
        if (uniqueItem.getPlpc() == null || getCustomerId(uniqueItem) == -1 || pdUniqueItemFlag.existsFlagForUniqueItem(flagMaxXXWashes.getID(), uniqueItem.getID())) {
            return false;
        }
        if (shouldIncreaseWashes(uniqueItem, scanType)) {
            int plpcNoWashes = uniqueItem.getPlpc().getNumberWashesSpecialTreatment();
            return plpcNoWashes > 0 && uniqueItem.getWashesTotal() % plpcNoWashes == 0;
        }
        return false;
    }

    /**
     * Attaches the return-to-stock flag when shouldAttachFlagReturnToStockDecreaseMaxInv agrees.
     */
    private void attachReturnToStockDecreaseMaxInventoryFlag(UniqueItem uniqueItem, WearerInventory uiWearerInventory) throws ServerArchipelException {
        if (shouldAttachFlagReturnToStockDecreaseMaxInv(uniqueItem, uiWearerInventory)) {
            attachAutomaticFlagReturnToStockDecreaseMaxInv(uniqueItem, uiWearerInventory);
        }
    }

    /**
     * Only non-pool items have a wearer inventory here; it is found by wearer employment, product,
     * size and finishing method, with 0 when there is no finishing method, and
     * loadInfoAndLockWearerInventory is passed true. Pool items give null, which skips the
     * inventory flags in addAutomaticFlags.
     */
    private WearerInventory getWearerInventory(UniqueItem uniqueItem) throws ServerArchipelException {
        if (uniqueItem instanceof UniqueItemNonPool uniqueItemNonPool) {
            return pdWearerInventory.loadInfoAndLockWearerInventory(
                    uniqueItemNonPool.getWearerEmployment().getID(), uniqueItem.getProduct().getID(),
                    uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() == null ? 0 : uniqueItem.getFinishingMethod().getID(), true);
        }
        return null;
    }

    /**
     * Free extra garments are judged on the free quantity to be returned and other items on the
     * max-decrease quantity; with QtyToBeReturnedDecreaseMax 2 and DecreaseFree 0, a regular item
     * qualifies and a free extra one does not. Gives false when the item already has automatic
     * flag 4.
     */
    private boolean shouldAttachFlagReturnToStockDecreaseMaxInv(UniqueItem uniqueItem, WearerInventory uiWearerInventory) throws ServerArchipelException {
        if (uiWearerInventory == null) {
            return false;
        }
        Flag flag = appServerCache.getAutoFlag(4);
        boolean uinpFreeExtraItem = uniqueItem instanceof UniqueItemNonPool uniqueItemNonPool && uniqueItemNonPool.isFreeExtraGarment();
        return (uiWearerInventory.getQtyToBeReturnedDecreaseMax() > 0 && !uinpFreeExtraItem
                || uiWearerInventory.getQtyToBeReturnedDecreaseFree() > 0 && uinpFreeExtraItem)
                && !existsAutomaticFlagForUniqueItem(flag, uniqueItem.getID());
    }

    /**
     * A flag that is not configured counts as absent, so callers go on rather than stopping.
     */
    private boolean existsAutomaticFlagForUniqueItem(Flag flag, long uniqueItemID) throws ServerArchipelException {
        return flag != null && pdUniqueItemFlag.existsFlagForUniqueItem(flag.getID(), uniqueItemID);
    }

    /**
     * Adds automatic flag 7 only when it is configured and not yet on the item, and only then
     * lowers the wearer inventory's return quantity, so the inventory changes once for each new
     * flag.
     */
    public void attachAutomaticFlagReturnToStockDecreaseMaxInv(UniqueItem uniqueItem, WearerInventory uiWearerInventory) throws ServerArchipelException {
        Flag flagDecreaseMax = appServerCache.getAutoFlag(7);
        if (flagDecreaseMax == null) {
            return;
        }
        if (!pdUniqueItemFlag.existsFlagForUniqueItem(flagDecreaseMax.getID(), uniqueItem.getID())) {
            UniqueItemFlag uiFlag = new UniqueItemFlag(flagDecreaseMax, Date.valueOf(LocalDate.now()), null);
            uiFlag.setUniqueItemID(uniqueItem.getID());
            pdUniqueItemFlag.create(uiFlag);
            //  update Wearer Inventory
            boolean uinpFreeExtraItem = uniqueItem instanceof UniqueItemNonPool uniqueItemNonPool && uniqueItemNonPool.isFreeExtraGarment();
            pdWearerInventory.updateWearerInventoryForOutscan(uiWearerInventory.getID(), false, uinpFreeExtraItem);
        }
    }

    /**
     * The cast holds because a wearer inventory reaches here only from getWearerInventory, which
     * returns one for non-pool items only.
     */
    private void attachReplacementFlags(UniqueItem uniqueItem, WearerInventory uiWearerInventory) throws ServerArchipelException {
        if (shouldAttachReplacementFlag(uniqueItem, uiWearerInventory)) {
            attachAutomaticReplacementFlag((UniqueItemNonPool) uniqueItem, uiWearerInventory);
        }
    }

    /**
     * All must hold: automatic flag 4 is configured, the max-decrease quantity is above 0, the
     * work order's activate-replacement value is 3, the item has no replacement work order yet,
     * and flag 4 is not already on it.
     */
    private boolean shouldAttachReplacementFlag(UniqueItem uniqueItem, WearerInventory uiWearerInventory) throws ServerArchipelException {
        Flag flag = appServerCache.getAutoFlag(4);
        if (flag == null) {
            return false;
        }
        int activateReplacementFlagValue = pdWorkOrder.getWorkOrderActivateReplacementFlagValue(uiWearerInventory.getID());
        return uiWearerInventory.getQtyToBeReturnedDecreaseMax() > 0
                && activateReplacementFlagValue == 3
                && uniqueItem.getReplacementWorkOrder() == null
                && !existsAutomaticFlagForUniqueItem(flag, uniqueItem.getID());
    }

    /**
     * Builds the list handed to storeAll: the show-on-replacement flag (20) first when it is
     * configured, then the replacement flag (4). Flag 4 is read without a null check, which
     * shouldAttachReplacementFlag covers on the path through attachReplacementFlags.
     */
    private List<UniqueItemFlag> getReplacementUniqueItemFlagListForUI(UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
        Flag flagShowOnReplacement = appServerCache.getAutoFlag(20);
        Flag flagForReplacement = appServerCache.getAutoFlag(4);
        UniqueItemFlag uniqueItemFlagBeforeReplacement = flagShowOnReplacement != null
                ? getUniqueItemFlagBeforeReplacement(uniqueItemNonPool.getID(), flagShowOnReplacement) : null;
        UniqueItemFlag uniqueItemFlagForReplacement = getUniqueItemFlagForReplacement(uniqueItemNonPool.getID(), flagForReplacement);
        List<UniqueItemFlag> flags = new ArrayList<>();
        if (uniqueItemFlagBeforeReplacement != null) {
            flags.add(uniqueItemFlagBeforeReplacement);
        }
        flags.add(uniqueItemFlagForReplacement);
        return flags;
    }

    /**
     * Stores the flags, finds the replacement work order line for the old wearer inventory, links
     * the item to it, then lowers the inventory's return quantity; the line is read without a null
     * check, so one must exist.
     */
    public void attachAutomaticReplacementFlag(UniqueItemNonPool uniqueItemNonPool, WearerInventory uiWearerInventory) throws ServerArchipelException {
        List<UniqueItemFlag> flags = getReplacementUniqueItemFlagListForUI(uniqueItemNonPool);
        // store flags
        pdUniqueItemFlag.storeAll(uniqueItemNonPool.getID(), flags);
        WorkOrderLine replacementWorkOrderLine = pdWorkOrderLine.getWorkOrderLineBasedOnOldWearerInventory(uiWearerInventory.getID());
        linkUniqueItemToReplacementWO(uniqueItemNonPool, replacementWorkOrderLine);
        // decrease qty to be returned
        pdWearerInventory.updateWearerInventoryForOutscan(uiWearerInventory.getID(), false, uniqueItemNonPool.isFreeExtraGarment());
    }

    /**
     * Writes the link in two places (the replacement work order and the
     * REPLACEMENTWORKORDERLINE_ID column of UNIQUEITEMNONPOOL) and copies it onto the in-memory
     * item, so shouldAttachReplacementFlag finds a replacement work order on a later call for the
     * same object.
     */
    private void linkUniqueItemToReplacementWO(UniqueItemNonPool uniqueItemNonPool, WorkOrderLine replacementWorkOrderLine)
            throws ServerArchipelException {
        pdUniqueItem.updateReplacementWoForUI(replacementWorkOrderLine.getWorkOrder().getID(), uniqueItemNonPool.getID());
        pdUniqueItem.updateColumn("UNIQUEITEMNONPOOL", "UNIQUEITEM_ID", uniqueItemNonPool.getID(),
                "REPLACEMENTWORKORDERLINE_ID", replacementWorkOrderLine.getID(), 2);
        uniqueItemNonPool.setReplacementWorkOrderLine(replacementWorkOrderLine);
        uniqueItemNonPool.setReplacementWorkOrder(replacementWorkOrderLine.getWorkOrder());
    }

    /**
     * The replacement flag's start date is the ABS max date; its DbFlag is 'U' when the item
     * already has this flag and 'I' otherwise, telling storeAll how to treat it.
     */
    private UniqueItemFlag getUniqueItemFlagForReplacement(long uniqueItemId, Flag flagForReplacement) throws ServerArchipelException {
        UniqueItemFlag uniqueItemFlagForReplacement = new UniqueItemFlag(flagForReplacement.getID());
        uniqueItemFlagForReplacement.setFlagType(flagForReplacement.getFlagType());
        uniqueItemFlagForReplacement.setStartDate(ABSDateUtils.getABSMaxDate());
        if (pdUniqueItemFlag.existsFlagForUniqueItem(flagForReplacement.getID(), uniqueItemId)) {
            uniqueItemFlagForReplacement.setDbFlag('U');
        } else {
            uniqueItemFlagForReplacement.setDbFlag('I');
        }
        return uniqueItemFlagForReplacement;
    }

    /**
     * Unlike the replacement flag, this one carries code, descriptions, today's start date, the
     * current session user and a timestamp; the same 'U' or 'I' DbFlag rule applies.
     */
    private UniqueItemFlag getUniqueItemFlagBeforeReplacement(long uniqueItemId, Flag flagShowOnReplacement) throws ServerArchipelException {
        UniqueItemFlag uniqueItemFlagBeforeReplacement = new UniqueItemFlag(flagShowOnReplacement.getID());
        uniqueItemFlagBeforeReplacement.setCode(flagShowOnReplacement.getCode());
        uniqueItemFlagBeforeReplacement.setAllDescriptions(flagShowOnReplacement.getAllDescriptions());
        uniqueItemFlagBeforeReplacement.setStartDate(Date.valueOf(LocalDate.now()));
        uniqueItemFlagBeforeReplacement.setSystemUserID(ServerSessionMgr.getCurrentSession().getSysUserProfile().getID());
        uniqueItemFlagBeforeReplacement.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        uniqueItemFlagBeforeReplacement.setUniqueItemID(uniqueItemId);
        uniqueItemFlagBeforeReplacement.setFlagType(flagShowOnReplacement.getFlagType());
        if (pdUniqueItemFlag.existsFlagForUniqueItem(flagShowOnReplacement.getID(), uniqueItemId)) {
            uniqueItemFlagBeforeReplacement.setDbFlag('U');
        } else {
            uniqueItemFlagBeforeReplacement.setDbFlag('I');
        }
        return uniqueItemFlagBeforeReplacement;
    }

    /**
     * A previous route of 0 or less never warns; otherwise INSCANCONFIRMROUTECHANGE must be on for
     * the current plant and the last in route must differ. The route record and its last in route
     * are read without null checks.
     */
    private boolean isInRouteChanged(long prevRouteID, UniqueItem uniqueItem) throws ServerArchipelException {
        if (prevRouteID <= 0) return false;
        boolean confirmRouteChange = getBooleanSettingValue(getCurrentPlant(), "INSCANCONFIRMROUTECHANGE");
        return confirmRouteChange && prevRouteID != uniqueItem.getUniqueItemRoute().getLastInRoute().getID();
    }

    /**
     * Outscan form using OUTSCANCONFIRMROUTECHANGE and the last out route, with the same unguarded
     * reads of the route record.
     */
    private boolean isOutRouteChanged(long prevRouteID, UniqueItem uniqueItem) throws ServerArchipelException {
        if (prevRouteID <= 0) return false;
        boolean confirmRouteChange = getBooleanSettingValue(getCurrentPlant(), "OUTSCANCONFIRMROUTECHANGE");
        return confirmRouteChange && prevRouteID != uniqueItem.getUniqueItemRoute().getLastOutRoute().getID();
    }

    /**
     * Compares the item's planned out route with its own last out route, independent of the
     * request; no planned out route means no warning, but the route record itself must exist.
     */
    private boolean isDifferentOutRoute(UniqueItem uniqueItem) throws ServerArchipelException {
        if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null) return false;
        boolean confirmRouteChange = getBooleanSettingValue(getCurrentPlant(), "OUTSCANCONFIRMROUTECHANGE");
        return confirmRouteChange && uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID() != uniqueItem.getUniqueItemRoute().getLastOutRoute().getID();
    }

    /**
     * scanType 1 reads INSCANCONFIRMCUSTCHANGE and any other type OUTSCANCONFIRMCUSTCHANGE; with
     * the setting on, a previous customer 100 against an item of customer 200 warns, and 0 or less
     * as previous customer never does.
     */
    private boolean isCustomerChanged(long prevCustomerID, UniqueItem uniqueItem, int scanType) throws ServerArchipelException {
        if (prevCustomerID <= 0) return false;
        boolean confirmCustChange = getBooleanSettingValue(getCurrentPlant(), scanType == 1 ? "INSCANCONFIRMCUSTCHANGE"
                : "OUTSCANCONFIRMCUSTCHANGE");
        return confirmCustChange && prevCustomerID != getCustomerId(uniqueItem);
    }

    /**
     * DEFCONFIRMDEPTCHANGESCAN decides the source: 1 uses the plant setting for the scan type, 2
     * or 3 the customer's in/outscan department flag, and 4 only the clean scan (type 2) when the
     * customer's OutscanConfirmDeptCPChange is non-zero; any other value never warns. A missing
     * customer or previous department of 0 or less gives false.
     */
    private boolean isDepartmentChanged(long prevDepartmentID, UniqueItem uniqueItem, int scanType) throws ServerArchipelException {
        Customer customer = getCustomer(uniqueItem);
        if (prevDepartmentID <= 0 || customer == null) return false;
        boolean confirmDeptChange = getBooleanSettingValue(getCurrentPlant(), scanType == 1 ? "INSCANCONFIRMDEPTCHANGE"
                : "OUTSCANCONFIRMDEPTCHANGE");
        int defConfirmDeptChangeScan = getIntSettingValue(getCurrentPlant(), "DEFCONFIRMDEPTCHANGESCAN");
        boolean checksForOutscanOnly = scanType == 2 && defConfirmDeptChangeScan == 4 && customer.getOutscanConfirmDeptCPChange() != 0;
        boolean shouldCheckDepartment =
                defConfirmDeptChangeScan == 1 && confirmDeptChange
                        || (defConfirmDeptChangeScan == 2 || defConfirmDeptChangeScan == 3) && customer.isInOutscanConfirmDept()
                        || checksForOutscanOnly;
        return shouldCheckDepartment && prevDepartmentID != uniqueItem.getDepartment().getID();
    }

    /**
     * Values below 4 follow OUTSCANCONFIRMDEPTCHANGE, while 4 needs the customer's
     * OutscanConfirmDeptCPChange to be exactly 2; a customer value of 1 therefore lets
     * isDepartmentChanged warn on the clean scan but not this check.
     */
    private boolean isDistributionPointChanged(long prevDistributionPointID, UniqueItem uniqueItem) throws ServerArchipelException {
        Customer customer = getCustomer(uniqueItem);
        if (prevDistributionPointID <= 0 || customer == null) return false;
        boolean confirmDeptChange = getBooleanSettingValue(getCurrentPlant(), "OUTSCANCONFIRMDEPTCHANGE");
        int defConfirmDeptChangeScan = getIntSettingValue(getCurrentPlant(), "DEFCONFIRMDEPTCHANGESCAN");
        boolean shouldCheckDistributionPoint = defConfirmDeptChangeScan < 4 && confirmDeptChange
                || defConfirmDeptChangeScan == 4 && customer.getOutscanConfirmDeptCPChange() == 2;
        return shouldCheckDistributionPoint && prevDistributionPointID != uniqueItem.getDistributionPointID();
    }

    /**
     * Method 2 warns on any different wearer number, and only for customers that confirm wearer
     * changes; the wearer employment and wearer are read without null checks.
     */
    private boolean isWearerChanged(long prevWearerNumber, UniqueItemNonPool uniqueItem) throws ServerArchipelException {
        if (prevWearerNumber <= 0) return false;
        int wearerChangeMethod = getIntSettingValue(getCurrentPlant(), "OUTSCANWEARERCHNGMETHOD");
        long wearerNumber = uniqueItem.getWearerEmployment().getWearer().getWearerNumber();
        return uniqueItem.getCustomer().isOutscanConfirmWearerChange() && wearerChangeMethod == 2 && prevWearerNumber != wearerNumber;
    }

    /**
     * Method 1 warns only when the sequence goes backwards: previous 120 against current 115
     * warns, against 130 it does not.
     */
    private boolean isWearerOutOfSequence(long prevWearerNumber, UniqueItemNonPool uniqueItem) throws ServerArchipelException {
        if (prevWearerNumber <= 0) return false;
        int wearerChangeMethod = getIntSettingValue(getCurrentPlant(), "OUTSCANWEARERCHNGMETHOD");
        long wearerNumber = uniqueItem.getWearerEmployment().getWearer().getWearerNumber();
        return uniqueItem.getCustomer().isOutscanConfirmWearerChange()
                && wearerChangeMethod == 1
                && prevWearerNumber > wearerNumber;
    }

    /**
     * True when any flag carries a confirm option; flags given options by buildFlagsList have
     * exactly one, that of the dialog.
     */
    public boolean hasConfirmFlags(List<UniqueItemFlag> uniqueItemFlagList) {
        if (ABSCollectionsUtils.isEmpty(uniqueItemFlagList)) {
            return false;
        }

        return uniqueItemFlagList.stream().anyMatch(flag -> existsConfirmFlagOption(flag.getAllFlagOptions()));
    }

    /**
     * Clean scan entry point with the shared prologue; for a single match it also sets
     * delivery-from-stock from the item's DELIVERYFROMSTOCK column, which counts only when equal
     * to "Y".
     */
    public ScanDTO validateAndLoadUniqueItemForCleanScan(CleanScanRequestDTO request) throws ServerArchipelException {
        ScanDTO response = new ScanDTO();
        List<UniqueItem> uniqueItemList = pdUniqueItemScanning.getUniqueItemByIDCode(request.getIdCode());
        ScanValidationError scanValidationError = itemRaggedOrNotFoundValidation(request.getIdCode(), uniqueItemList);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        scanValidationError = businessUnitActivitiesValidation(uniqueItemList);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        if (uniqueItemList.size() > 1) {
            for (UniqueItem ui : uniqueItemList) {
                loadUniqueItemRelatedInfo(ui);
            }
            response.setUniqueItemList(uniqueItemList);
            return response;
        }
        UniqueItem uniqueItem = uniqueItemList.get(0);
        // This is set only on this path; validateAndLoadDuplicateUniqueItemForCleanScan leaves the
        // item's delivery-from-stock value as it arrives.
        uniqueItem.setDeliveryFromStock(("Y".equals(HelperService.getObjectByCode("UNIQUEITEM", "DELIVERYFROMSTOCK", 1, new String[]{"UNIQUEITEM_ID"}, new Object[]{uniqueItem.getID()}))));
        return validateUniqueItemForCleanScan(request, uniqueItem, response);
    }

    /**
     * Clean scan chain: stockroom, the stricter circulation check, pool item and OR pack refusal,
     * outscan hour interval, max washes, duplicate ID, loss charge and prohibit delivery as
     * errors; then route, customer, department, distribution point, wearer change and wearer
     * sequence as warnings.
     */
    private ScanDTO validateUniqueItemForCleanScan(CleanScanRequestDTO request, UniqueItem uniqueItem, ScanDTO response) throws ServerArchipelException {
        if (uniqueItem.getPoolItem() == 0) {
            response.setValidationError(new ScanValidationError(ScanErrorType.ERROR, "ITEM_IN_STOCKROOM"));
            return response;
        }
        ScanValidationError scanValidationError = validateItemInCirculationForCleanScan(uniqueItem);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        // Tested after the circulation check, so a poolItem 1 item in a status that is not allowed
        // gets ITEM_NOT_IN_CIRCULATION rather than POOL_ITEM.
        if (uniqueItem.getPoolItem() == 1) {
            response.setValidationError(new ScanValidationError(ScanErrorType.ERROR, "POOL_ITEM"));
            return response;
        }
        if (uniqueItem.getPoolItem() == 3) {
            response.setValidationError(new ScanValidationError(ScanErrorType.ERROR, "ITEM_OR_PACK"));
            return response;
        }
        scanValidationError = validateOutscanAllowHourInterval(uniqueItem);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }

        loadUniqueItemRelatedInfo(uniqueItem);
        loadBankLocker(uniqueItem);
        // The PLPC is chosen without an OR pack here, since OR pack items are refused above.
        uniqueItem.setPlpc(getProductListPerCustomer(null, uniqueItem));
        loadUniqueItemFixedInfo(uniqueItem);
        increaseWashesTotal(uniqueItem, 2);
        // The wash is counted first, so the limit sees this scan: with maxWashes 100, a total of
        // 100 after counting passes and 101 fails; 0 means no limit, and the check is skipped
        // entirely when treatment check is on.
        int maxWashes = getMaxWashes(uniqueItem);
        if (getIntSettingValue("USETREATMENTCHECK") == 0 && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal()) {
            response.setValidationError(new ScanValidationError(ScanErrorType.ERROR, "MAXIMUM_NUMBER_OF_WASHES_REACHED"));
            return response;
        }
        uniqueItem.getBusinessUnit().setPlant(new Plant(pdBusinessUnit.getPlantIdForBusinessUnitId(uniqueItem.getBusinessUnit().getID())));
        // The outgoing route is calculated after the plant is set and before the label layout and
        // the route checks read it.
        routeAndDateDeterminationService.calculateOutgoingRoute(uniqueItem);
        populateUniqueItemLabelLayout(uniqueItem);
        // scanType 2 makes the item eligible for replacement flags as well as the other automatic
        // flags.
        addAutomaticFlags(uniqueItem, 2);
        List<UniqueItemFlag> allUniqueItemFlags = pdUniqueItemFlag.loadAll(uniqueItem.getID(), true);
        scanValidationError = checkDuplicateUniqueItem(allUniqueItemFlags);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        // Items already charged for loss are refused after the flags have been written; the fixed
        // info read here comes from loadUniqueItemFixedInfo above.
        if (uniqueItem.getUniqueItemFixedInfo().getLossChargeInvoiceLine() != null) {
            response.setValidationError(new ScanValidationError(ScanErrorType.ERROR, "ITEM_CHARGED_FOR_LOSS"));
            return response;
        }
        buildFlagsList(uniqueItem, allUniqueItemFlags, "CleanScanSingleRead");
        // The first flag that prohibits delivery moves the item to the stay for stay code 30,
        // records a scan from the current session and ends with PROHIBIT_DELIVERY, so this
        // refusal, unlike the others, changes stored data.
        for (UniqueItemFlag uif : uniqueItem.getAllUniqueItemFlags()) {
            if (uif.isProhibitDelivery()) {
                long stayID = appServerCache.getStayID(1, 30, getCurrentLocale());
                pdUniqueItem.updateStayStatus(uniqueItem.getID(), stayID, false);
                Scan scan = uniqueItem.makeScan(ServerSessionMgr.getCurrentSession().toUserSession(), 0);
                pdScan.create(scan);
                response.setValidationError(new ScanValidationError(ScanErrorType.ERROR, "PROHIBIT_DELIVERY"));
                return response;
            }
        }
        // Warns on a change from the previous scan's out route or on a planned out route that
        // differs from the last out route.
        if (isOutRouteChanged(request.getPreviousRouteID(), uniqueItem) || isDifferentOutRoute(uniqueItem)) {
            response.setValidationError(new ScanValidationError(ScanErrorType.WARNING, "ROUTE_CHANGED"));
            response.setUniqueItemList(List.of(uniqueItem));
            return response;
        }
        if (isCustomerChanged(request.getPreviousCustomerID(), uniqueItem, 2)) {
            response.setValidationError(new ScanValidationError(ScanErrorType.WARNING, "CUSTOMER_CHANGED"));
            response.setUniqueItemList(List.of(uniqueItem));
            return response;
        }
        if (isDepartmentChanged(request.getPreviousDepartmentID(), uniqueItem, 2)) {
            response.setValidationError(new ScanValidationError(ScanErrorType.WARNING, "DEPARTMENT_CHANGED"));
            response.setUniqueItemList(List.of(uniqueItem));
            return response;
        }
        if (isDistributionPointChanged(request.getPreviousDistributionPointID(), uniqueItem)) {
            response.setValidationError(new ScanValidationError(ScanErrorType.WARNING, "DISTRIBUTIONPOINT_CHANGED"));
            response.setUniqueItemList(List.of(uniqueItem));
            return response;
        }
        // The cast expects a UniqueItemNonPool at this point; items with poolItem 0, 1 and 3 were
        // turned away above.
        if (isWearerChanged(request.getPreviousWearerNumber(), (UniqueItemNonPool) uniqueItem)) {
            response.setValidationError(new ScanValidationError(ScanErrorType.WARNING, "WEARER_NUMBER_CHANGED"));
            response.setUniqueItemList(List.of(uniqueItem));
            return response;
        }
        if (isWearerOutOfSequence(request.getPreviousWearerNumber(), (UniqueItemNonPool) uniqueItem)) {
            response.setValidationError(new ScanValidationError(ScanErrorType.WARNING, "WEARER_NUMBER_OUT_OF_SEQUENCE"));
            response.setUniqueItemList(List.of(uniqueItem));
            return response;
        }
        response.setUniqueItemList(List.of(uniqueItem));
        return response;
    }

    /**
     * Runs the clean scan chain for an item picked from a multi-match list.
     */
    public ScanDTO validateAndLoadDuplicateUniqueItemForCleanScan(UniqueItem uniqueItem, CleanScanRequestDTO request) throws ServerArchipelException {
        ScanDTO response = new ScanDTO();
        return validateUniqueItemForCleanScan(request, uniqueItem, response);
    }

    /**
     * Reads the COLOR column of the DAY row whose DAY_ID equals dayID, as a String.
     */
    public String getDayColor(long dayID) throws ServerArchipelException {
        String[] colNames = new String[]{"DAY_ID"};
        Object[] colValues = new Object[]{dayID};
        return getObjectByCode("DAY", "COLOR", 1, colNames, colValues, String.class);
    }

    /**
     * Reports what the clean scan can offer: whether a rewash washing process exists and whether
     * the auto rewash and auto repair flags are configured.
     */
    public CleanScanValidationResultDTO loadCleanScanValidationResult() throws ServerArchipelException {
        CleanScanValidationResultDTO cleanScanValidationResultDTO = new CleanScanValidationResultDTO();
        cleanScanValidationResultDTO.setRewashProcessDefined(pdWashingProcess.existsRewashWashingProcess());
        // Automatic flag check only for AUTOREWASH
        cleanScanValidationResultDTO.setAutoRewashFlagDefined(appServerCache.getAutoFlag(19) != null);
        // Automatic flag check only for AUTOREPAIR
        cleanScanValidationResultDTO.setAutoRepairFlagDefined(appServerCache.getAutoFlag(3) != null);
        //Check if Variable Services tables are filled with data
        CleanScanValidationResultDTO cleanScanValidationVariableServices = pdRepairTypeGroup.loadCleanScanVariableServicesData();
        // When no variable service data comes back, both variable service values stay at the DTO's
        // defaults.
        if (cleanScanValidationVariableServices != null) {
            cleanScanValidationResultDTO.setVariableServiceDefined(cleanScanValidationVariableServices.isVariableServiceDefined());
            cleanScanValidationResultDTO.setVariableServiceGroupDefined(cleanScanValidationVariableServices.isVariableServiceGroupDefined());
        }
        return cleanScanValidationResultDTO;
    }

    /**
     * Refuses the repair scan with NO_AUTO_REPAIR_TYPE when no automatic repair type exists for
     * the item's ownership kind.
     */
    private ScanValidationError checkIfAutoRepairTypeExists(boolean isCustomerOwned) throws ServerArchipelException {
        if (!pdRepairType.existsAutoRepairType(isCustomerOwned)) {
            return new ScanValidationError(ScanErrorType.ERROR, "NO_AUTO_REPAIR_TYPE");
        }
        return null;
    }

    /**
     * Runs the repair chain for an item picked from a multi-match list.
     */
    public ScanDTO validateAndLoadDuplicateUniqueItemForRepair(UniqueItem uniqueItem) throws ServerArchipelException {
        ScanDTO response = new ScanDTO();
        return validateUniqueItemForRepair(uniqueItem, response);
    }

    /**
     * Repair entry point; unlike the others it takes the ID code directly and has no request
     * object, but shares the same prologue.
     */
    public ScanDTO validateAndLoadUniqueItemForRepairScan(String idCode) throws ServerArchipelException {
        ScanDTO response = new ScanDTO();
        List<UniqueItem> uniqueItemList = pdUniqueItemScanning.getUniqueItemByIDCode(idCode);
        ScanValidationError scanValidationError = itemRaggedOrNotFoundValidation(idCode, uniqueItemList);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        scanValidationError = businessUnitActivitiesValidation(uniqueItemList);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        if (uniqueItemList.size() > 1) {
            for (UniqueItem ui : uniqueItemList) {
                loadUniqueItemRelatedInfo(ui);
            }
            response.setUniqueItemList(uniqueItemList);
            return response;
        }
        UniqueItem uniqueItem = uniqueItemList.get(0);
        return validateUniqueItemForRepair(uniqueItem, response);
    }

    /**
     * Repair chain: circulation status, then repair allowed for the customer, then an automatic
     * repair type, then route loading as in the checkpoint and the duplicate ID check. It has no
     * stockroom check, adds no automatic flags and leaves the wash counts unchanged.
     */
    private ScanDTO validateUniqueItemForRepair(UniqueItem uniqueItem, ScanDTO response) throws ServerArchipelException {
        ScanValidationError scanValidationError = validateItemInCirculation(uniqueItem);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        // The plant is set and fixed info loaded before the repair checks, ahead of
        // loadUniqueItemRelatedInfo, which comes later here than in the other chains.
        uniqueItem.getBusinessUnit().setPlant(new Plant(pdBusinessUnit.getPlantIdForBusinessUnitId(uniqueItem.getBusinessUnit().getID())));
        loadUniqueItemFixedInfo(uniqueItem);
        scanValidationError = validateRepairAllowed(uniqueItem);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        scanValidationError = checkIfAutoRepairTypeExists(uniqueItem.isCustomerOwned());
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        loadUniqueItemRelatedInfo(uniqueItem);
        uniqueItem.setPlpc(getProductListPerCustomer(null, uniqueItem));
        loadUniqueItemRoute(uniqueItem);
        // Same rule as the checkpoint: today's date is used to redetermine the route when none is
        // planned or the planned out date comes before today.
        if (uniqueItem.getUniqueItemRoute() == null || uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null || ABSDateUtils.compareSQLDates(uniqueItem.getUniqueItemRoute().getPlannedOutDate(), Date.valueOf(LocalDate.now())) == -1) {
            determineRouteAndDeliveryDate(uniqueItem, Date.valueOf(LocalDate.now()));
        }
        if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
            pdRoute.loadInfo(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
        }
        populateUniqueItemLabelLayout(uniqueItem);
        List<UniqueItemFlag> allUniqueItemFlags = pdUniqueItemFlag.loadAll(uniqueItem.getID(), true);
        scanValidationError = checkDuplicateUniqueItem(allUniqueItemFlags);
        if (scanValidationError != null) {
            response.setValidationError(scanValidationError);
            return response;
        }
        // Keeps only the flags configured for the Inf_RepairScan dialog.
        buildFlagsList(uniqueItem, allUniqueItemFlags, "Inf_RepairScan");
        response.setUniqueItemList(List.of(uniqueItem));
        return response;
    }
}
