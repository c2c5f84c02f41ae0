/*
 * Serves stockroom, stock quantity, pick list and purchasing requests by forwarding each call to
 * one data-access object, to the shared stockRoomService helper, or to a processing bean fetched
 * with Main.getBean. Writing methods carry AbsTransactional with doCommit. Receive and move
 * operations that must commit on their own use REQUIRES_NEW and are reached from sibling methods
 * through runThroughProxy. Receiving into stock follows one pattern: load the quality grade,
 * derive a transaction type from it with stockRoomService.findTransactionType, then hand off to
 * ReceiveItemsInStockProcessing. Pick lists are claimed per workstation by
 * lockPickListForWorkStation and freed by releasePickList, and PR generation on a stockroom is
 * checked against the workstation holding it before work starts. The instance only reads its
 * fields, so no per-call state survives between calls.
 */
package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.ExportPOKardexShuttle;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.price.PriceAvgUpdates;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.MultiReadDirectIssuePoolBatchContents;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDAbsLog;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.delivery.PDTruck;
import obvatia.dal.garment.GeneratePurchaseOrdersFromPurchaseRequisitions;
import obvatia.dal.garment.LinkPurchaseRequisitionsToReplenishmentPOProcessing;
import obvatia.dal.garment.PDBackOrderAllocationWOL;
import obvatia.dal.garment.PDInternalSupplyChain;
import obvatia.dal.garment.PDOOSAction;
import obvatia.dal.garment.PDOrderPriority;
import obvatia.dal.garment.PDPOLineConfirmation;
import obvatia.dal.garment.PDPickList;
import obvatia.dal.garment.PDPickListLine;
import obvatia.dal.garment.PDPickListLineLocation;
import obvatia.dal.garment.PDPickListLineOrigin;
import obvatia.dal.garment.PDPurchaseOrderApproval;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDPurchaseOrderLineDetail;
import obvatia.dal.garment.PDPurchaseOrderStockTransaction;
import obvatia.dal.garment.PDPurchaseRequisition;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.dal.garment.PDStandardLocationPerProduct;
import obvatia.dal.garment.PDStandardLocationPerSize;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDStockRoomServicingBU;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.garment.PDStockTransferHeader;
import obvatia.dal.garment.PDStockValueAvgpp;
import obvatia.dal.garment.PDStockValueFifo;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLineEmblemReservation;
import obvatia.dal.garment.PDWorkOrderLineReservation;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.PurchaseRequisitionProcessing;
import obvatia.dal.garment.SelectPurchaseRequisitionAlternativeSupplierProcessing;
import obvatia.dal.garment.SelectPurchaseRequisitionAlternativeSupplierProductProcessing;
import obvatia.dal.garment.StockRoomProcessor;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.product.PDSupplierProduct;
import obvatia.dal.scan.PDActiveStockLocation;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.DTONumber;
import obvatia.dto.DTOPrintQueue;
import obvatia.dto.garment.DTOCheckinMonitor;
import obvatia.dto.garment.DTOCheckinMonitorCorrections;
import obvatia.dto.garment.DTOCheckinMonitorLinkedWOLines;
import obvatia.dto.garment.DTOCheckinMonitorReplenishment;
import obvatia.dto.garment.DTOCorrectReceivedQtySDO;
import obvatia.dto.garment.DTOPurchaseOrderInformation;
import obvatia.dto.garment.DTOPurchaseOrderLine;
import obvatia.dto.garment.DTOStockTransaction;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.StockRoomLockedException;
import obvatia.exceptions.UniqueOptimizedPickListException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Callers get a class-based proxy (TARGET_CLASS), so the method-level AbsTransactional settings
 * below apply to calls that arrive through a proxy. Methods without their own annotation fall back
 * to the class-level one and do not commit by themselves. A self-call that needs its target's own
 * commit or REQUIRES_NEW setting is therefore routed through runThroughProxy(this) instead of
 * being called directly.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class StockRoomMgr extends GenericManager implements IStockRoomMgr{
    
    /**
     * Data-access collaborators, one per table family; the methods below call them without null
     * checks, so each must be set before the first call.
     */
    private PDStockRoom pdStockRoom ;
    private PDStockRoomServicingBU pdStockRoomServicingBU ;
    private PDStockRoomLocation pdStockRoomLocation ;
    private PDStockDefinitionPerItem pdStockDefinitionPerItem ;
    private PDStockQuantity pdStockQuantity ;
    private PDStockReservationPerGrade pdStockReservationPerGrade ;
    private PDWorkOrderLineReservation pdWorkOrderLineReservation;
    private PDPlant pdPlant ;
    private PDProduct pdProduct ;
    private PDWorkOrderLine pdWorkOrderLine ;
    private PDUniqueItem pdUniqueItem ;
    private PDReceiveInStockHistory pdReceiveInStockHistory ;
    /**
     * Shared helper for logic that spans several tables, such as transaction type selection,
     * available stock, reservations, purchase prices and empty pick-list completion.
     */
    private StockRoomService stockRoomService;
    private ScanService scanService;
    private PDStandardLocationPerProduct pdStandardLocationPerProduct ;
    private PDStandardLocationPerSize pdStandardLocationPerSize;
    private PDPurchaseOrderHeader pdPurchaseOrderHeader;
    private PDPurchaseOrderLine pdPurchaseOrderLine;
    private PDQualityGrade pdQualityGrade;
    private PDStockValueFifo pdStockValueFifo;
    private PDSupplier pdSupplier;
    private PDStockTransaction pdStockTransaction;
    private PDWearerEmployment pdWearerEmployment;
    private PDWearerInventory pdWearerInventory;
    private PDCustomer pdCustomer;
    private PDStockValueAvgpp pdStockValueAvgpp;
    private PDStockTransferHeader pdStockTransferHeader;
    private PDSupplierProduct pdSupplierProduct;
    private PDPickList pdPickList;
    private PDPickListLine pdPickListLine;
    private PDPickListLineOrigin pdPickListLineOrigin;
    private PDPickListLineLocation pdPickListLineLocation;
    private PDWorkOrder pdWorkOrder;
    private PDWorkstation pdWorkstation;

    private PDWorkOrderLineEmblemReservation pdWorkOrderLineEmblemReservation;
    private PDReasonCode pdReasoncode;
    private PDNonBusinessDay pdNonBusinessDay;
    private PDInternalSupplyChain pdInternalSupplyChain;
    private PDBackOrderAllocationWOL pdBackOrderAllocationWOL;
    private PDBusinessUnit pdBusinessUnit;
    private PDOOSAction pdOOSAction;
    private PDPurchaseOrderStockTransaction pdPurchaseOrderStockTransaction;
    private PDEmployee pdEmployee;
    private PDPurchaseOrderApproval pdPurchaseOrderApproval;
    private PDOrderPriority pdOrderPriority;
    private PDCountry pdCountry;
    private PDPOLineConfirmation pdPOLineConfirmation;
    private PDPurchaseOrderLineDetail pdPurchaseOrderLineDetail;
    private PDTruck pdTruck;
    private PDPurchaseRequisition pdPurchaseRequisition;
    private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
    private PDActiveStockLocation pdActiveStockLocation;
    private PDAbsLog pdAbsLog;
    
    /**
     * Used only as the fallback source of a system user's name when no employee is linked to that
     * user in the purchase-order representative lookups.
     */
    private AppServerCache appServerCache;
    
    /**
     * Consulted for the ADVANCEDPURCHASING module flag, which picks between two OOS action
     * queries, and for the AUTOMPROCINTPO integer setting read during purchase order generation.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public List<StockRoomServicingBU> getAllBusinessUnits(long stockroomID) throws ServerArchipelException {
        return pdStockRoomServicingBU.loadAllBU(stockroomID);
    }
    
    /**
     * Object caching is switched on for the current transaction before the location query runs, so
     * objects loaded by that query go into the object cache; selectJustNeeded is passed through
     * unchanged.
     */
    public List<StockRoomLocation> getAvailableLocations(SelectionCriteria sc, boolean selectJustNeeded) throws ServerArchipelException {
        Transaction.startCaching(CacheManager.OBJECTS);
        return pdStockRoomLocation.getAvailableLocations(sc, selectJustNeeded);
    }

    /**
     * A negative location ID, for example -1 for a location that has no ID yet, returns 0 without
     * any database query; alsoNonUnique chooses whether non-unique stock is counted too.
     */
    public long getUsedVolume(long stockroomLocationID, boolean alsoNonUnique) throws ServerArchipelException {
        if (stockroomLocationID < 0)
            return 0;
        return pdStockRoomLocation.getUsedVolume(stockroomLocationID, alsoNonUnique);
    }
    
    /**
     * Same negative-ID guard as getUsedVolume, but it returns a DTONumber built from two zero
     * values so callers always receive both figures, even for a location without an ID.
     */
    public DTONumber getUsedVolumeUniqueNonUnique(long stockroomLocationID) throws ServerArchipelException {
        if (stockroomLocationID < 0)
            return new DTONumber(0L, 0L);
        return pdStockRoomLocation.getUsedVolume(stockroomLocationID);
    }
    
    public List<ProductPerStock> getAllProductsPerStockRoom(long stockroomID, boolean laundryOwned, 
            long customerRelatedID, SelectionCriteria sc, boolean allProducts) throws ServerArchipelException {
        return pdStockRoom.getAllProductsPerStockRoom(stockroomID, laundryOwned, customerRelatedID, sc, allProducts);
    }
    
    public PersistentObject getProductPerStockRoom(long stockroomID, boolean laundryOwned, 
            long customerRelatedID, long productID) throws ServerArchipelException {
        return pdStockRoom.getProductPerStockRoom(stockroomID, laundryOwned, customerRelatedID, productID);
    }

    public List<List<ProductSizePerStock>> getAllSizesPerStockRoom(List<Long> stockDefinitionItems) throws ServerArchipelException{
        return pdStockRoom.getAllSizesPerStockRoom(stockDefinitionItems);
    }

    /**
     * Runs with commit, so the stock quantity row matched by the reservation-per-grade and
     * location pair is removed permanently when the call returns.
     */
    @AbsTransactional(doCommit = true)
    public void deleteStockQuantity(long stockReservationPerGradeID, long stockRoomLocationID) throws ServerArchipelException {
        pdStockQuantity.removeStockQuantity(stockReservationPerGradeID, stockRoomLocationID);
    }
    
    public List<List<Object>> getUniqueItemsPerStock(long stockDefinitionPerItemID) throws ServerArchipelException{
        return pdStockDefinitionPerItem.getUniqueItemsPerStock(stockDefinitionPerItemID);
    }
    
    public List<List<Object>> getWorkOrderReservationsPerStock(long stockDefinitionPerItemID, SelectionCriteria sc)
    throws ServerArchipelException{
        return pdStockDefinitionPerItem.getWorkOrderReservationsPerStock(stockDefinitionPerItemID,
                sc);
    }
    
    public List<List<Object>> getWorkOrderReservationsPerStockTransitItems(StockDefinitionPerItem stockDefinitionPerItem,
            boolean transitIN) throws ServerArchipelException{
        return pdStockDefinitionPerItem.getWorkOrderReservationsPerStockTransitItems(stockDefinitionPerItem, transitIN);
    }
    
    public boolean existItemsInStock(long productID) throws ServerArchipelException{
    	return pdProduct.existItemsInStock(productID);
    }
    
    public boolean existStandardLocations(long productID) throws ServerArchipelException{
    	return pdProduct.existStandardLocations(productID);
    }
   
    public List<List<Object>> getReservationsPerWorkOrderLine(long workOrderLineID,
            boolean billToCustomerRelated, long customerID, long productID, long sizeID) throws ServerArchipelException{
        return pdWorkOrderLine.getReservationsPerWorkOrderLine(workOrderLineID, billToCustomerRelated, customerID, productID, sizeID);
    }
    
    /**
     * Unlike stockReservationExists, this uses the plain variant and lets subtractReserved and
     * qtyWithModifications decide the figure. With subtractReserved false the result is the stored
     * quantity; with true the reserved part is taken off.
     */
    public int getAvailableUniqueStockQuantity(long stockRoomID, long productID,
            long sizeDefinitionID, long qualityGradeID, boolean customerOwned,
            long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved)
    throws ServerArchipelException{
        return pdStockQuantity.getAvailableStockQuantity(stockRoomID, productID, sizeDefinitionID, 
                qualityGradeID, customerOwned, relatedCustomerID, qtyWithModifications, subtractReserved);
    }
    
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public List<PrintQueue> receiveItemIntoStockCorrectionUniqueStock(String primaryID, long stockRoomID, long productID, 
            long sizeDefinitionID, long qualityGradeID, long reasonCodeID, boolean customerOwned, 
            long customerRelatedID, long stockRoomLocationID)   
    throws ServerArchipelException{
        // The grade is loaded fully because findTransactionType reads its details to choose the
        // transaction type for the correction.
        QualityGrade quality = new QualityGrade(qualityGradeID);
        pdQualityGrade.loadInfo(quality);
        Map<Long, Integer> stockRoomLocationQuantityMap = new HashMap<Long, Integer>();
        // A unique item is a single piece, so the map always holds exactly one entry: the target
        // location mapped to quantity 1.
        stockRoomLocationQuantityMap.put(stockRoomLocationID, 1);
        // Calls the processing bean directly, not this class's receiveItemIntoStockUniqueWhenNoPO,
        // because this method already runs in its own REQUIRES_NEW transaction. Arguments:
        // uniqueItemID -1, age 0 weeks, 0 washes, no temporary ID, no modifications or label
        // layout, stock transfer header and line -1, no supplier delivery note and no fabric
        // charges.
        return Main.getBean(ReceiveItemsInStockProcessing.class).receiveItemIntoStockUniqueWhenNoPO(false, primaryID, -1,
                stockRoomID, productID, sizeDefinitionID, qualityGradeID, 0, 0, reasonCodeID, customerOwned, 
                customerRelatedID, stockRoomLocationQuantityMap, false, null, null, 
                null, null, -1, stockRoomService.findTransactionType(false, quality), null, -1, null);
    }
    
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public List<PrintQueue> receiveItemIntoStockFromSDOPushNonUnique(boolean forUnique, boolean isGenerate, String primaryID, long stockRoomID, long productID, 
            long sizeDefinitionID, long qualityGradeID, long reasonCodeID, boolean customerOwned, 
            long customerRelatedID, Map<Long, Integer> stockRoomLocationQuantityMap,
            boolean isTemporaryID, long stockTransferHeaderID, long stockTransferLineID)
    throws ServerArchipelException{
        // Loaded in full so the transaction type below can be derived from the grade; the false
        // flag is the undo-pick-and-return argument, so a normal receipt type is chosen.
        QualityGrade quality = new QualityGrade(qualityGradeID);
        pdQualityGrade.loadInfo(quality);
        
        // The location-to-quantity map is forwarded as supplied, so a push of several pieces can
        // be spread over several locations in one call. The derived transaction type sits between
        // the stock transfer header and line IDs in the processing call.
        return Main.getBean(ReceiveItemsInStockProcessing.class).receiveItemIntoStockFromSDOPushNonUnique(forUnique, isGenerate, primaryID, stockRoomID, productID,
                sizeDefinitionID, qualityGradeID, reasonCodeID, customerOwned,
                customerRelatedID, stockRoomLocationQuantityMap, isTemporaryID,
                stockTransferHeaderID, stockRoomService.findTransactionType(false, quality), stockTransferLineID);
    }
   
    public void receiveItemsFromPushOrderUniqueItems(List<UniqueItem> items, long stockRoomID)
    throws ServerArchipelException{
        // The default reason for pushed deliveries is fetched once before the loop and used for
        // every item whose fixed info carries no reason code of its own.
        long defaultReasonCodeID = pdReasoncode.getDefaultReasonForSDOPush();
        for(UniqueItem ui : items){
            // A fresh single-entry map is built per item, mapping the location stored in the
            // item's fixed info to quantity 1. Every item therefore needs fixed info with a
            // location and a quality grade, or the dereferences here and below fail.
            Map<Long, Integer> stockRoomLocationQuantityMap = new HashMap<Long, Integer>();
            stockRoomLocationQuantityMap.put(ui.getUniqueItemFixedInfo().getStockRoomLocation().getID(), 1);
            long reasonCodeID = ui.getUniqueItemFixedInfo() != null && 
                    ui.getUniqueItemFixedInfo().getReasonCode() != null ? 
                    ui.getUniqueItemFixedInfo().getReasonCode().getID() : defaultReasonCodeID;
            // The stock transfer header ID falls back to -1 when the item has no stock transfer
            // link or that link has no header; the line ID at the end of the call falls back the
            // same way.
            long sthID = ui.getStockTransferUniqueItem() != null && 
                    ui.getStockTransferUniqueItem().getStockTransferHeader() != null ?  
                    ui.getStockTransferUniqueItem().getStockTransferHeader().getID() : -1;
            // Each item goes through the proxy into the REQUIRES_NEW, committing
            // receiveItemIntoStockUniqueWhenNoPO, so every item commits separately. If the third
            // item fails, the first two stay received. Modification slots 1 to 3 are read from the
            // item, and a missing related customer becomes -1.
            runThroughProxy(this).receiveItemIntoStockUniqueWhenNoPO(false, ui.getPrimaryID(), ui.getID(),
                    stockRoomID, ui.getProduct().getID(), ui.getSizeDefinition().getID(), 
                    ui.getUniqueItemFixedInfo().getQualityGrade().getID(), ui.getUniqueItemFixedInfo().getNoOfWeeksTotal(), 
                    ui.getWashesTotal(), reasonCodeID, ui.isCustomerOwned(), ui.getDTORelatedCustomer() != null ? ui.getDTORelatedCustomer().getID() : -1,
                            stockRoomLocationQuantityMap, false, ui.getModification((short)1), 
                            ui.getModification((short)2),ui.getModification((short)3), null, sthID, null, 
                            ui.getStockTransferUniqueItem() != null && ui.getStockTransferUniqueItem().getStockTransferLine() != null  
                            ? ui.getStockTransferUniqueItem().getStockTransferLine().getID() : -1, null);
        }
    }
    
    public List<String> getAllStockRoomLocationRows(SelectionCriteria sc)  
    throws ServerArchipelException{
        return pdStockRoomLocation.getAllStockRoomLocationRows(sc);
    }
    
    public List<StockReservationPerGrade> getMixedStockReservationsPerGrade(long stockRoomID, long productID,
            long sizeID, boolean customerOwned, boolean customerRelated, long customerID, int priorityGrade,
            long unfinishedSizeID, boolean hasAlternativeSize, long workOrderLineID) throws ServerArchipelException
    {
        // The call goes to the per-location variant of the DAO query, so one
        // StockReservationPerGrade can come back per location. The alternative size, unfinished
        // size and priority grade arguments widen or narrow the match as the DAO applies them.
        return pdStockReservationPerGrade.getMixedStockReservationsPerGradePerLocation(stockRoomID, productID,
                sizeID, customerOwned, customerRelated, customerID, priorityGrade, 
                unfinishedSizeID, hasAlternativeSize, workOrderLineID);
    }
    
    /**
     * Argument order differs from the DAO call only in the stockroom ID, which the DAO expects
     * last; addAlternativeSizes is forwarded under the same position.
     */
    public long getNUQuantityOnStock(long productID, long sizeID, long customerID, int priorityGrade,
            long unfinishedSizeID, boolean addAlternativeSizes, long stockroomId) throws ServerArchipelException{
        return pdStockReservationPerGrade.getNUQuantityOnStock(productID, sizeID, customerID,
                priorityGrade, unfinishedSizeID, addAlternativeSizes, stockroomId);
    }

    public StockRoom getStockRoomWithHigherPriorityForWOL(long buID, long workOrderLineID) throws ServerArchipelException{
        return pdStockRoom.getStockRoomWithHigherPriorityForWOL(buID, workOrderLineID);
    }
    
    public long getActualStock(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID,
            boolean onlyNotUnique) throws ServerArchipelException{
        return pdStockRoom.getActualStock(stockRoomID, productID, sizeDefinitionID, qualityGradeID, onlyNotUnique);
    }
    
    public int getAvailableNUQuantityForWO(long workOrderLineID) throws ServerArchipelException{
        return pdStockReservationPerGrade.getAvailableNUQuantityForWO(workOrderLineID);
    }
    
    /**
     * Determine if a reservation exists taking into account the customer owned flag and
     * the qualification of the reservation.
     * @param stockRoomID
     * @param productID
     * @param sizeDefinitionID
     * @param qualityGradeID
     * @param relatedCustomerID
     * @param customerOwned
     * @param qtyWithModifications
     * @return <code>true</code> if the real quantity minus the reserved quantity is zero or less,
     *          <code>false</code> if it is positive or no stock quantity is found
     * @throws ServerArchipelException
     */
    public boolean stockReservationExists(long stockRoomID, long productID, long sizeDefinitionID,
            long qualityGradeID, long relatedCustomerID, boolean customerOwned, boolean qtyWithModifications) 
    throws ServerArchipelException {
        try {
            // The trailing true asks for reserved quantities to be subtracted. For example, 5 real
            // and 5 reserved gives 0 and the method reports a reservation, while 5 real and 3
            // reserved gives 2 and it reports none.
            int sumOfQtyRealMinusReserved = pdStockQuantity.getAvailableStockQuantityIfExists(stockRoomID, productID, 
                    sizeDefinitionID, qualityGradeID, customerOwned, relatedCustomerID, qtyWithModifications, true);
            return sumOfQtyRealMinusReserved <= 0;
        } catch (NoDataFoundException ndfe) {
            return false;
        }
    }
    
    public List<StockRoom> getAllStockRoomsServiceOneBUForCombo(BusinessUnit bu) throws ServerArchipelException {
        return pdStockRoom.getAllStockRoomsServiceOneBUForCombo(bu);
    }

    /**
     * serviceEmblems and fromWorkOrder are passed straight to the DAO, which uses them to narrow
     * the stockroom list for the combo.
     */
    public List<StockRoom> getAllStockRoomsServicedByBUForCombo(BusinessUnit bu,
            boolean serviceEmblems, boolean fromWorkOrder) throws ServerArchipelException {
        return pdStockRoom.getAllStockRoomsServicedByBUForCombo(bu, serviceEmblems, fromWorkOrder);
    }
    
    public List<StockRoom> getAllStockRoomsManagedByBU(BusinessUnit bu)
    throws ServerArchipelException {
        return pdStockRoom.getAllStockRoomsManagedByBU(bu);
    }
    
    /**
     * The user ID and the business unit are both handed to the DAO query, so the combo contents
     * depend on the user's groups as well as on the unit.
     */
    public List<StockRoom> getAllStockRoomsServicedByUserGroupForCombo(long userID, BusinessUnit bu)
    throws ServerArchipelException {
        return pdStockRoom.getAllStockRoomsServicedByUserGroupForCombo(userID, bu);
    }

    public List<StockRoom> getAllStockRoomsServicedByOrManagedByBU(long userID, BusinessUnit bu) 
    throws ServerArchipelException{
        return pdStockRoom.getAllStockRoomsServicedByOrManagedByBU(userID, bu);
    }
    
    public List<StockRoom> getAllStockRoomsServicedByUserGroupAndStockroomForCombo(long userID,
            long stockRoomID)  
    throws ServerArchipelException{
        return pdStockRoom.getAllStockRoomsServicedByUserGroupAndStockroomForCombo(userID, stockRoomID);
    }
    
    /**
     * alreadySelectedSRL holds the IDs of locations a caller picked earlier; the DAO checks them
     * against the current criteria before the caller goes on.
     */
    public boolean areLocationsStillValid(SelectionCriteria sc, List<Long> alreadySelectedSRL)
    throws ServerArchipelException {
        return pdStockRoomLocation.areLocationsStillValid(sc, alreadySelectedSRL);
    }
    
    public List<StockReservationPerGrade> getSizesReserved(long stockRoomID, long productID,
            boolean customerOwned, long customerID, boolean notEmptyOnly)
    throws ServerArchipelException {
        return pdStockReservationPerGrade.getSizesReserved(stockRoomID, productID, customerOwned, customerID,
                notEmptyOnly);
    }
    
    /**
     * Overload of getSizesReserved that also applies the SelectionCriteria, so callers can narrow
     * the sizes beyond stockroom, product and owner.
     */
    public List<StockReservationPerGrade> getSizesReserved(SelectionCriteria sc, long stockRoomID,
            long productID, boolean customerOwned, long customerID, boolean notEmptyOnly)
    throws ServerArchipelException {
        return pdStockReservationPerGrade.getSizesReserved(sc, stockRoomID, productID, 
                customerOwned, customerID, notEmptyOnly);
    }
    
    public boolean isPriorityFound(long workOrderLineID, int priorityID) throws ServerArchipelException {
        return pdWorkOrderLine.isPriorityFound(workOrderLineID, priorityID);
    }
    
    public int getHighestPriorityReserved(long workOrderLineID) throws ServerArchipelException {
        return pdWorkOrderLine.getHighestPriorityReserved(workOrderLineID);
    }
    
    /**
     * Looks up actual stock only for the given location (the standard location) rather than the
     * whole stockroom, filtered by product and customer ownership.
     */
    public long getActualStockPerStandardLocation(long stockRoomLocationID, long productID, 
            boolean customerOwned, long customerID) throws ServerArchipelException {
          return pdStockRoom.getActualStockPerStandardLocation(stockRoomLocationID, productID, customerOwned, customerID);
    }
    
    public String getStockType(long stockRoomLocationID) throws ServerArchipelException {
    	return stockRoomService.getStockType(stockRoomLocationID);
    }
    
    @AbsTransactional(doCommit = true)
    public void deleteStandardLocationPerSize(long standardLocationPerProductID, long sizeID) throws ServerArchipelException{
    	pdStandardLocationPerSize.removeStandardLocationPerSize(standardLocationPerProductID, sizeID);
    }
    
    public List<StandardLocationPerProduct> getAvailableStandardLocations(long stockRoomID, boolean customerOwned,
    		long customerID, boolean onlyEmpty)  
    throws ServerArchipelException {
        return pdStockRoomLocation.getAvailableStandardLocations(stockRoomID, customerOwned, customerID, onlyEmpty);
    }
    
    /**
     * All rows are written in one committed transaction. Only flag 'I' (create) and 'D' (remove by
     * ID) cause writes; rows with any other flag are skipped, so changed rows are not stored by
     * this method.
     */
    @AbsTransactional(doCommit = true)
    public void storeAllStandardLocationsPerProduct(List<StandardLocationPerProduct> locations) throws ServerArchipelException{
    	for (StandardLocationPerProduct loc : locations) {
    		if (loc.getDbFlag() == 'I'){
    			pdStandardLocationPerProduct.create(loc);
    		}else if (loc.getDbFlag() == 'D'){
    			pdStandardLocationPerProduct.remove(loc.getID());
    		}
    	}
    }
    
    @AbsTransactional(doCommit = true)
    public void deleteStockRoomSupplier(long stockroomID, long supplierID)
    throws ServerArchipelException {
        pdStockRoom.removeSupplier(stockroomID, supplierID);
    }
    
    /**
     * Returns the DAO's int answer unchanged; callers interpret the value before calling
     * deleteStockRoomSupplier.
     */
    public int canDeleteStockRoomSupplier(long stockRoomID, long supplierID) throws ServerArchipelException {
        return pdStockRoom.canDeleteStockRoomSupplier(stockRoomID, supplierID);
    }
    
    public List<Supplier> getStockRoomSuppliersPerProduct(long stockRoomID, long productID)  
    throws ServerArchipelException{
        return pdStockRoom.getStockRoomSuppliersPerProduct(stockRoomID, productID);
    }

    /**
     * Although it goes through the purchase order header DAO, the result is a list of purchase
     * order lines for one stock definition item. onlyInProgress narrows it to lines still in
     * progress.
     */
    public List<PurchaseOrderLine> getStockRoomPurchaseOrders(long stockDefinitionPerItemID,
            long customerID, boolean onlyInProgress) throws ServerArchipelException {
        return  pdPurchaseOrderHeader.getStockRoomCollection(stockDefinitionPerItemID, customerID, onlyInProgress);
    }
    
    /**
     * Returns the IDs that stockRoomService assigns to the inserted stock definitions, in the list
     * it builds, and commits them together.
     */
    @AbsTransactional(doCommit = true)
    public List<Long> insertStockDefinitionPerItems(List<StockDefinitionPerItem> stockdefinitions)
    throws ServerArchipelException {
        return stockRoomService.insertStockDefinitionPerItems(stockdefinitions);
    }
    
    public List<ReceiveInStockHistory> getAllReceiveInStockHistorys(SelectionCriteria sc) throws ServerArchipelException {
        // Same caching step as getAvailableLocations, taken before the history query so its
        // objects are cached for the transaction.
        Transaction.startCaching(CacheManager.OBJECTS);
        return pdReceiveInStockHistory.getCollection(sc);
    }
    
    @AbsTransactional(doCommit = true)
    public List<MultiReadDirectIssuePoolBatchContents> receiveIdCodesIntoStockPO(boolean forUnique,
            boolean isGenerate, long stockRoomID, long qualityGradeID, long reasonCodeID,
            boolean customerOwned, long customerID, List<Long> stockRoomLocations,
            boolean isTemporaryID, LabelLayout labelLayout, long purchaseOrderID, long lineID,
            String lotNumber, List<String> idCodesList, boolean validate, boolean process)
    throws ServerArchipelException{
        List<MultiReadDirectIssuePoolBatchContents> validated = new ArrayList<MultiReadDirectIssuePoolBatchContents>();
        MultiReadDirectIssuePoolBatchContents validatedItem = null;
        // The purchase order type is read once per call and is needed both by validation and by
        // the primary ID lookup for each scanned code.
        int pohType = HelperService.getObjectByCode("PURCHASEORDERHEADER", "PURCHASEORDERTYPE", 
                1, new String[]{"PURCHASEORDERHEADER_ID"}, new Object[]{purchaseOrderID}, Integer.class);
        // The PO line counts as a unique-item line only when its UNIQUEITEM column is exactly "Y";
        // any other value or none gives false.
        boolean isPolUniqueItem = "Y".equals(HelperService.getObjectByCode("PURCHASEORDERLINE", "UNIQUEITEM", 
                1, new String[]{"PURCHASEORDERLINE_ID"}, new Object[]{lineID}, String.class));
        Map<Long, Integer> stockRoomLocationQuantityMap = new HashMap<Long, Integer>();
        // Only the first entry of stockRoomLocations is used, with quantity 1 per code. The list
        // must hold at least one location, and further entries are ignored.
        stockRoomLocationQuantityMap.put(stockRoomLocations.get(0), 1);   
        for(String IDCode : idCodesList){
            // With validate true, one result is added per code, in input order; with validate
            // false the returned list stays empty.
            if(validate){
                validatedItem = scanService.validateUniqueItemForReceiveItemsFromPOMultiRead(IDCode, pohType, 
                        isPolUniqueItem, purchaseOrderID);
                validated.add(validatedItem);
            } 
            // A code is received only when process is true and it either was not validated or
            // passed validation. validate true with process false is a dry check; validate false
            // with process true receives every code unchecked.
            if(process && (!validate || validatedItem.isValidatedOK())){
                String primaryId = scanService.getPrimaryIDForCode(IDCode, pohType, isPolUniqueItem);
                // All codes are received inside this single committed transaction, with isGenerate
                // false and no supplier delivery note. Unlike the per-item REQUIRES_NEW receipts
                // of push orders, a failure here ends the whole batch.
                Main.getBean(ReceiveItemsInStockProcessing.class).receiveItemIntoStockPO(forUnique,
                        false, primaryId, stockRoomID, qualityGradeID, reasonCodeID,
                        customerOwned, customerID, stockRoomLocationQuantityMap, isTemporaryID,
                        labelLayout, purchaseOrderID, lineID, lotNumber, null);
            }
        }
        return validated;
    }
    
    @AbsTransactional(doCommit = true)
    public List<DTOPrintQueue> receiveItemIntoStockPO(boolean forUnique, boolean isGenerate,
            String primaryID, long stockRoomID, long qualityGradeID, long reasonCodeID,
            boolean customerOwned, long customerID, Map<Long, Integer> stockRoomLocationQuantityMap,
            boolean isTemporaryID, LabelLayout labelLayout, long purchaseOrderID, long lineID,
            String lotNumber, String supplierDelNoteNumber) 
    throws ServerArchipelException{
        // Thin committing wrapper; the processing method it calls is receiveItemIntoStockFromPO,
        // and its DTOPrintQueue list is returned as is.
        return Main.getBean(ReceiveItemsInStockProcessing.class).receiveItemIntoStockFromPO(forUnique, isGenerate, 
            primaryID, stockRoomID, qualityGradeID, reasonCodeID,
            customerOwned, customerID, stockRoomLocationQuantityMap,
            isTemporaryID, labelLayout, purchaseOrderID, lineID, lotNumber, supplierDelNoteNumber);
    }
    
    public long getAvailableStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID, 
            int priority, boolean onlyNonUnique, boolean addModif, boolean isBillToCustomer, long prefferedStockroomID, boolean woForWearers)
    throws ServerArchipelException {
        // This overload always queries for the customer itself, with the eighth argument true and
        // the fixed origin -999, which is the same flag the other overload uses when no separate
        // debtor account applies.
        return stockRoomService.getAvailableStock(customerID, customerOwned, productID, sizeDefinitionID, priority, 
                onlyNonUnique, addModif, true, isBillToCustomer, prefferedStockroomID, -999, woForWearers);
    }
    
    public long getAvailableStock(long customerID, boolean customerOwned, long productID, 
            long sizeDefinitionID, int priority, boolean onlyNonUnique, boolean addModif, 
            long debtorOrMasterAccountID, boolean isBillToCustomer, long prefferedStockroomID, int originWO, boolean woForWearers)
            throws ServerArchipelException {
        long qty = 0;
        // The debtor or master account replaces the customer only when both IDs are positive and
        // differ, and then the eighth argument becomes false. Customer 12 with debtor 40 queries
        // account 40 with false. Debtor 0, or debtor 12, queries customer 12 with true.
        if(customerID > 0 && debtorOrMasterAccountID > 0 && customerID != debtorOrMasterAccountID){
            qty = stockRoomService.getAvailableStock(debtorOrMasterAccountID, customerOwned, productID, sizeDefinitionID,
                    priority, onlyNonUnique, addModif, false, isBillToCustomer, prefferedStockroomID, originWO, woForWearers);
        } else{
            qty = stockRoomService.getAvailableStock(customerID, customerOwned, productID, sizeDefinitionID,
                    priority, onlyNonUnique, addModif, true, isBillToCustomer, prefferedStockroomID, originWO, woForWearers);
        }
        return qty;
    }

    public List<StockRoomLocation> getAllStockRoomLocationLocations(SelectionCriteria sc) throws ServerArchipelException {
        return pdStockRoomLocation.getAllStockRoomLocationLocations(sc);
    }

    /**
     * Resolves a location by its row and location codes within one stockroom, giving its numeric
     * ID.
     */
    public long getStockRoomLocationID(long stockRoomID, String rowCode, String locationCode)
    throws ServerArchipelException {
        return pdStockRoomLocation.getStockRoomLocationID(stockRoomID, rowCode, locationCode);
    }
     
    public int getStockQuantityPerLocation(long stockRoomLocationID,
            long productID, long sizeDefinitionID, long qualityGradeID,
            boolean customerOwned, long customerID) throws ServerArchipelException {
        return pdStockQuantity.getStockQuantityPerLocation(stockRoomLocationID, 
                productID, sizeDefinitionID, qualityGradeID, customerOwned, customerID);
    }
    
    /**
     * customerOwned is a boxed Boolean, so callers can pass null; stockInventoryCloseLocation
     * calls the same DAO method with -1 wildcards and a fixed false.
     */
    public List<Object> getUniqueItemsForCorrection(long productID, long sizeID, long customerID, 
            Boolean customerOwned, long qualityGradeID, long stockRoomLocationID, boolean hideScanned, 
            boolean excludeStockInventoryScan, boolean useDTO, long stockRoomId)
    throws ServerArchipelException {
        return pdUniqueItem.getUniqueItemsForCorrection(productID, sizeID, customerID, 
            customerOwned, qualityGradeID, stockRoomLocationID, hideScanned, excludeStockInventoryScan, useDTO, stockRoomId);
    }
    
    public List<StockQuantity> getStockQuantitiesForCorrection(SelectionCriteria sc) throws ServerArchipelException {
        return pdStockQuantity.getCollectionForCorrection(sc);
    }
    
    @AbsTransactional(doCommit = true)
    public void correctStockQuantities(List<StockQuantity> changedStockQuantities) 
    throws ServerArchipelException {
        // A null or empty list returns before any write, so no location gets a new inventory check
        // date.
        if(changedStockQuantities == null || changedStockQuantities.isEmpty())
            return;
        for(StockQuantity stockQuantity: changedStockQuantities){
            // The location's DATELASTINVCHECK is set to today's server date before each
            // correction. A location that appears in several corrected rows is stamped several
            // times with the same date.
            pdStockRoomLocation.updateColumn("STOCKROOMLOCATION", 
                    "DATELASTINVCHECK", stockQuantity.getStockRoomLocation().getID(),
                    Date.valueOf(LocalDate.now()));
            // Every correction in the list commits together when the method returns; a failure on
            // any row stops the rest.
            pdStockQuantity.correctStockQty(stockQuantity);
        }
    }
    
    public StockReservationPerGrade getStockReservationPerGrade(long stockRoomID,
            long productID, long sizeDefinitionID, long customerID, 
            boolean customerOwned, long qualityGradeID) throws ServerArchipelException {
        return stockRoomService.getStockReservationPerGrade(stockRoomID, productID, 
                sizeDefinitionID, customerID, customerOwned, qualityGradeID);
    }
    
    public long getLastChangedDate(StockReservationPerGrade stockReservationPerGrade) throws ServerArchipelException {
        // The date is converted to a long with ABSDateUtils so it travels to the caller as a
        // number rather than a date object.
        return ABSDateUtils.fromDateToLong(stockRoomService.getLastChangedDate(stockReservationPerGrade));
    }
    
    public long getSumOfQtyCounted(long stockReservationPerGradeID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Filters the sum on one reservation per grade; the numeric arguments 1 and 9 are passed
        // to SelectionCriteria as given.
        sc.addCondition("stockReservationPerGrade", 1,
                stockReservationPerGradeID, 9);
        // Sums the QTYCOUNTED column over all stock quantity rows of that reservation (table alias
        // A) and casts the total to long.
        return (long)pdStockQuantity.getSumAmount("A.QTYCOUNTED", "STOCKQUANTITY A", sc);
    }
    
    @AbsTransactional(doCommit = true)
    public void correctStockReservation(StockReservationPerGrade srpg, int qty, 
            ReasonCode reasonCode, long stockRoomLocationID, boolean addToExistingQuantity, long correctionDate)
            throws ServerArchipelException {
    	// correctionDate is a long; addToExistingQuantity decides whether qty is added to the
    	// current amount or replaces it inside stockRoomService.
    	stockRoomService.correctStockReservation(srpg, qty, reasonCode, 
    			stockRoomLocationID, addToExistingQuantity, correctionDate);
    }
    
    public boolean isLocationDefinedAsStandard(StockQuantity stockQuantity) throws ServerArchipelException {
        return pdStandardLocationPerProduct.isLocationDefinedAsStandard(stockQuantity);
    }
    
    public List<StockValueFifoGeneral> getAllStockValueFifoGeneral(long stockroomID, long customerID, long purchaseNr,
            SelectionCriteria sc) throws ServerArchipelException {
        return pdStockValueFifo.getAllStockValueFifoGeneral(stockroomID, customerID, purchaseNr, sc);
    }
 
    public List<StockValueFifo> getAllStockValueFifoDetails(long stockRoomID, long productID, long sizeID, long customerID, 
            boolean showEntireHistory, SelectionCriteria sc) throws ServerArchipelException {
        return pdStockValueFifo.getAllStockValueFifoDetails(stockRoomID, productID, sizeID, customerID, showEntireHistory, sc);
    }
    
    public PersistentObject getStockValueFifo(long id) throws ServerArchipelException {
        // The object is created with only its ID and filled by load, then returned under the
        // general PersistentObject type.
        StockValueFifo obj = new StockValueFifo(id);
        pdStockValueFifo.load(obj);
        return obj;
    }
    
    @AbsTransactional(doCommit = true)
    public void updateStockValueFifo(StockValueFifo obj) throws ServerArchipelException {
        pdStockValueFifo.store(obj);
    }
 
    @AbsTransactional(doCommit = true)
    public void splitStockValueFifo(StockValueFifo svf, long newQty, double newPieceValue, String remark) 
    throws ServerArchipelException {
        // The split amount comes off both quantity and actual stock of the original record. With
        // 10 and 10 and newQty 4, the original keeps 6 and 6. No check limits newQty, so a value
        // above the current quantity leaves negative figures.
        svf.setQuantity(svf.getQuantity() - newQty);
        svf.setQtyActualStock(svf.getQtyActualStock() - newQty);
        pdStockValueFifo.store(svf);
        
        // create new svf
        StockValueFifo svf2 = new StockValueFifo();
        svf2.setStockReservationPerGrade(svf.getStockReservationPerGrade());
        svf2.setTransactionDate(svf.getTransactionDate());
        svf2.setTransactionType(3);
        svf2.setOrigin(8);
        svf2.setPurchaseOrderNumber(svf.getPurchaseOrderNumber());
        svf2.setQuantity(newQty);
        svf2.setQtyActualStock(newQty);
        svf2.setPieceValue(newPieceValue);
        svf2.setRemark(remark);
        // The new record is written through stockRoomService.createOrStoreStockValueFifo in the
        // same committed transaction as the shortened original, so the split is stored as a whole
        // or not at all.
        stockRoomService.createOrStoreStockValueFifo(svf2);
    }

    public List<Object> getActualStockValueFifo(long stockRoomID, long productID, String minSize, String maxSize, 
            int stockType, long customerID) throws ServerArchipelException {
        return pdStockValueFifo.getActualStockValue(stockRoomID, productID, minSize, maxSize, stockType, customerID);
    }
    
    @AbsTransactional(doCommit = true)
    public void inventoryWriteOffStockValue(long stockRoomID, long productID, String minSize, 
            String maxSize, int stockType, long customerID, double newPieceValue, String remark) 
    throws ServerArchipelException {
        // The reservations and their actual stock figures are read before updateActualStockValue
        // runs. The loop therefore copies the quantities as they stood before the update.
        List reservations = pdStockValueFifo.getStockReservationsPerGradeQty(stockRoomID, 
                productID, minSize, maxSize, stockType, customerID);
        pdStockValueFifo.updateActualStockValue(stockRoomID, productID, minSize, maxSize, stockType, customerID);
        // A null result creates no new records, while the bulk update above has still run.
        if (reservations != null) {
            Iterator it = reservations.iterator();
            while (it.hasNext()) {
                StockValueFifo svf = (StockValueFifo)it.next();
                // One new record per reservation, dated today, with transaction type 3 and origin
                // 7. It carries the reservation's earlier actual stock as both quantity and actual
                // stock, valued at newPieceValue.
                StockValueFifo svf2 = new StockValueFifo();
                svf2.setStockReservationPerGrade(svf.getStockReservationPerGrade());
                svf2.setTransactionDate(Date.valueOf(LocalDate.now()));
                svf2.setTransactionType(3);
                svf2.setOrigin(7);
                svf2.setQuantity(svf.getQtyActualStock());
                svf2.setQtyActualStock(svf.getQtyActualStock());
                svf2.setPieceValue(newPieceValue);
                svf2.setRemark(remark);
                pdStockValueFifo.create(svf2);
            }
        }
    }
    
    public StockRoom getDefaultStockroomForReturnEmblem(long productID, long sizeID) 
    throws ServerArchipelException{
    	// Picks the QUALITYGRADE_ID whose PRIORITY column equals 1 and uses it to find the default
    	// stockroom for the returned emblem.
    	long qualitygradeID = HelperService.getIDByCode("QUALITYGRADE", "PRIORITY",
    			"QUALITYGRADE_ID", Integer.valueOf(1));
    	return pdStockRoom.getDefaultStockroomForReturnEmblem(productID, sizeID, qualitygradeID);
    }

    public long getActualStockForReplace(UniqueItemNonPool uinp, ReasonCode rc) throws ServerArchipelException {
    	long customerID = -1;
    	Customer customer = uinp.getCustomer();
    	// The customer and each of its three grade references (first days, first issue and
    	// general) are loaded because determineDefaultGrade reads them. A null reference is
    	// skipped.
    	pdCustomer.loadInfo(customer);
    	if (customer.getFirstDaysGrade() != null)
    		pdQualityGrade.loadInfo(customer.getFirstDaysGrade());
    	if (customer.getFirstIssueGrade() != null)
    		pdQualityGrade.loadInfo(customer.getFirstIssueGrade());
    	if (customer.getQualityGrade() != null)
    		pdQualityGrade.loadInfo(customer.getQualityGrade());
    	WearerEmployment we = uinp.getWearerEmployment();
    	pdWearerEmployment.load(we);
    	// The grade depends on product, size, customer, wearer employment and reason code; when
    	// none is found the priority stays 1.
    	QualityGrade grade = QualityGrade.determineDefaultGrade(
    			uinp.getProduct().getID(), uinp.getSizeDefinition().getID(), customer, 
    			we, rc);
    	int priority = 1;
    	if (grade != null)
    		priority = grade.getPriority();
    	// Only the presence of modifications on the wearer inventory matters here; a non-empty
    	// list sets the add-modifications flag of the stock query.
    	List modifications = pdWearerInventory.loadAllModifications(uinp.getWearerInventory().getID());
    	// The query runs with customer ID -1, not customer owned, unique and non-unique stock
    	// together, the eighth flag true, not bill-to-customer, preferred stockroom 0, origin -999
    	// and woForWearers true.
    	return 
    	stockRoomService.getAvailableStock(customerID, false, uinp.getProduct().getID(), uinp.getSizeDefinition().getID(), 
    				priority, false, (modifications != null && !modifications.isEmpty()), true, false, 0, -999, true);
    }
    
    public StockDefinitionPerItem getSDIFromStockRoomLocation(long stockRoomLocationID) 
    throws ServerArchipelException {
    	return pdStockRoomLocation.getSDIFromStockRoomLocation(stockRoomLocationID);
    }
   
    public List<StockRoomLocation> getAllStockRoomLocationWithSPL(SelectionCriteria sc)
    throws ServerArchipelException {
    	return pdStockRoomLocation.getAllStockRoomLocationWithSPL(sc);
    }
    
    public void moveStockProcess(CallbackObject progress, long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID,
            String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode,
            int stockType, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, boolean bOverflowLocation,
            boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, boolean bGeneralStock, long changeCustomerNo, long reasonCodeID,
            boolean testRun) throws ServerArchipelException {
        
        try {
            // A test run calls the non-committing variant directly, so it runs in the caller's
            // transaction. A real run goes through the proxy into moveStockWithCommit with its own
            // REQUIRES_NEW transaction.
            if(testRun) {
                moveStockWithoutCommit(progress, minStockroomID, maxStockroomID, minLocationID, maxLocationID,
                        minProductCode, maxProductCode, minSizeCode, maxSizeCode,
                        stockType, stockGrade, bStockCustRelated, bStockCustOwned, stockCustomerNo, bOverflowLocation,
                        bChangeStockCustRelated, bChangeStockCustOwned, bGeneralStock, changeCustomerNo, reasonCodeID, testRun);
            } else {
                runThroughProxy(this).moveStockWithCommit(progress, minStockroomID, maxStockroomID, 
                    minLocationID, maxLocationID,
                    minProductCode, maxProductCode, minSizeCode, maxSizeCode,
                    stockType, stockGrade, bStockCustRelated, bStockCustOwned, stockCustomerNo, bOverflowLocation,
                    bChangeStockCustRelated, bChangeStockCustOwned, bGeneralStock, changeCustomerNo, reasonCodeID, testRun);
            }
        } catch (RecordChangedException e) {
            // changed records are ignored here
        } catch (ProcessCancelledException pce) {
            // A user cancellation ends the move with a log entry instead of an exception; other
            // exceptions, apart from the ignored RecordChangedException, reach the caller.
            ExceptionHandlerServer.addToLog("Process MoveStockProcess cancelled by user!");
        }
    }
    
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void moveStockWithCommit(CallbackObject progress, long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID,
            String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode,
            int stockType, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, boolean bOverflowLocation,
            boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, boolean bGeneralStock, long changeCustomerNo, long reasonCodeID,
            boolean testRun) throws ServerArchipelException{
        // Same MoveStockProcess.moveStock call as moveStockWithoutCommit; the variants differ only
        // in their transaction annotations, and testRun is still forwarded.
        Main.getBean(MoveStockProcess.class).moveStock(progress, minStockroomID, maxStockroomID, minLocationID, maxLocationID,
                minProductCode, maxProductCode, minSizeCode, maxSizeCode,
                stockType, stockGrade, bStockCustRelated, bStockCustOwned, stockCustomerNo, bOverflowLocation,
                bChangeStockCustRelated, bChangeStockCustOwned, bGeneralStock, changeCustomerNo, reasonCodeID, testRun);
    }
    
    public void moveStockWithoutCommit(CallbackObject progress, long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID,
            String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode,
            int stockType, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, boolean bOverflowLocation,
            boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, boolean bGeneralStock, long changeCustomerNo, long reasonCodeID,
            boolean testRun) throws ServerArchipelException{
        // No own annotation, so when called directly from moveStockProcess its writes stay in the
        // caller's transaction under the class-level settings.
        Main.getBean(MoveStockProcess.class).moveStock(progress, minStockroomID, maxStockroomID, minLocationID, maxLocationID,
                minProductCode, maxProductCode, minSizeCode, maxSizeCode,
                stockType, stockGrade, bStockCustRelated, bStockCustOwned, stockCustomerNo, bOverflowLocation,
                bChangeStockCustRelated, bChangeStockCustOwned, bGeneralStock, changeCustomerNo, reasonCodeID, testRun);
    }

    public boolean existsWorkOrderlineReservationForAlternativeSize(long sizeDefID, long productID, int stockType,
            long workOrderLineID) throws ServerArchipelException{
        return pdWorkOrderLineReservation.existsWorkOrderlineReservationForAlternativeSize(sizeDefID, productID, stockType, workOrderLineID);
    }
    
    public boolean existsWorkOrderlineReservation(SelectionCriteria sc) throws ServerArchipelException{
        return pdWorkOrderLineReservation.existsWorkOrderlineReservation(sc);
    }
    
    @AbsTransactional(doCommit = true)
    public void deleteLocationTypeStockroom(long stockroomID, long locationtypeID) throws ServerArchipelException{
		pdStockRoom.removeLocationTypeStockroom(stockroomID, locationtypeID);
    }

    public PersistentObject getLocationTypeStockroom(long stockroomID, long locationtypeID) throws ServerArchipelException{
    	return pdStockRoom.getLocationTypeStockroom(stockroomID, locationtypeID);		
    }
    
    public List<LocationType> getAvailableLocationTypesStockroom(long stockroomID) throws ServerArchipelException{
    	return pdStockRoom.getAvailableLocationTypesStockroom(stockroomID);		
    }
    
    @AbsTransactional(doCommit = true)
    public long insertUpdateLocationType(PersistentObject po, long parentID, boolean insert, boolean stockStore) throws ServerArchipelException {
        // insert selects between creating and updating the location type; the returned long comes
        // from the DAO.
        return pdStockRoom.insertUpdateLocationType(po, parentID, insert, stockStore);
    }
    
    public List<LocationTypePerStockroom> getAllLocationTypesStockroom(long stockroomID) throws ServerArchipelException{
    	return pdStockRoom.getAllLocationTypesStockroom(stockroomID);
    }
    
    public boolean existDefectItemsInStock(long stockRoomID) throws ServerArchipelException{
    	return pdStockRoom.existDefectItemsInStock(stockRoomID);
    }
    
    public boolean canDeleteStockRoomLocationType(long stockRoomID, long locationTypeID) throws ServerArchipelException{
    	return pdStockRoom.canDeleteStockRoomLocationType(stockRoomID, locationTypeID);
    }
    
    @AbsTransactional(doCommit = true)
    public int canDeleteStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException{
    	// Returns the DAO's int verdict for the location and runs with commit.
    	return pdStockRoomLocation.canDeleteStockRoomLocation(stockRoomLocationID);
    }
   
    public List<StockValueFifoGeneral> getAllStockValueAvgppGeneral(long stockroomID, long customerID, long purchaseNr,
            SelectionCriteria sc) throws ServerArchipelException {
        return pdStockValueAvgpp.getAllStockValueAvgppGeneral(stockroomID, customerID, purchaseNr, sc);
    }
    
    public List<StockValueAvgpp> getAllStockValueAvgppDetails(long stockRoomID, long productID, long sizeID, long customerID, long gradeID,
            boolean showEntireHistory, long l_dateFrom, long l_dateTo, SelectionCriteria sc) throws ServerArchipelException {
    	// A date of 0 means no bound and becomes null. From 0 with a non-zero end gives an open
    	// start and a closed end.
    	Date df = l_dateFrom != 0 ? ABSDateUtils.fromLongToDate(l_dateFrom) : null;
    	Date dt = l_dateTo != 0 ? ABSDateUtils.fromLongToDate(l_dateTo) : null;
        return pdStockValueAvgpp.getAllStockValueAvgppDetails(stockRoomID, productID, sizeID, customerID, gradeID, showEntireHistory, df, dt, sc);
    }

    public PersistentObject getStockValueAvgpp(long id) throws ServerArchipelException {
        // Created with its ID only and filled by load, like getStockValueFifo.
        StockValueAvgpp obj = new StockValueAvgpp(id);
        pdStockValueAvgpp.load(obj);
        return obj;
    }
    		
    public List<Object> getActualStockValueAvgpp(long stockRoomID, long productID, long sizeID, long qualityID,
            long customerID) throws ServerArchipelException {
        return pdStockValueAvgpp.getActualStockValueAvgpp(stockRoomID, productID, sizeID, qualityID, customerID);
    }
    
    public List<Object> getAllStockroomsStockValueAvgpp(long productID, long customerID, int stockType, boolean allSizes,
            boolean allGrades, String minSize, String maxSize, String minGrade, String maxGrade)
            throws ServerArchipelException {
        // allSizes and allGrades are forwarded with the min/max size and grade codes; the DAO
        // decides which of the two applies.
        return pdStockValueAvgpp.getAllStockroomsStockValueAvgpp(productID, customerID, stockType, allSizes, allGrades, minSize, maxSize, minGrade, maxGrade);
    }
    
    public List<StockRoomLocation> getAllStockRoomLocationsForMoveStockWithinStockRoom(long stockroomID,
            long locationTypeID, String area, boolean overflowLocations, long exceptingStockRoomLocationID,
            List<Long> productIDs, boolean stockCustomerRelated, boolean stockCustomerOwned,
            long relatedCustomerID, long selectedSizeID)
            throws ServerArchipelException {
        return pdStockRoomLocation.getAllStockRoomLocationsForMoveStockWithinStockRoom(stockroomID,
                locationTypeID, area, overflowLocations, exceptingStockRoomLocationID, productIDs,
                stockCustomerRelated, stockCustomerOwned, relatedCustomerID, selectedSizeID);
    }

    public List<StockQuantity> getAllProductsForMoveStockWithinStockroom(long stockRoomLocationID,
            String minProductCode, String maxProductCode, String minSizeCode,
            String maxSizeCode, int stockGradeType, boolean customerRelatedStock, 
            boolean customerOwnedStock, long customerID) throws ServerArchipelException {
         return pdStockReservationPerGrade.getAllProductsForMoveStockWithinStockroom(stockRoomLocationID, 
                    minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGradeType, customerRelatedStock, customerOwnedStock,
                    customerID);
    }
   
    public void moveStockWithinStockroomProcess(CallbackObject progress,
            long fromStockRoomLocationID, boolean moveCompletely, String minProductCode,
            String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType,
            int stockType, boolean stockCustomerRelated, boolean stockCustomerOwned,
            boolean bGeneralStock, long stockRelatedCustomerID, long toLocationTypeID,
            long toStockRoomLocationID, boolean overflowLocation, boolean changeGrade, 
            QualityGrade newQualityGrade, long reasonCodeID, boolean testRun,
            List<Long> uniqueItemsIDs, List<StockReservationPerGrade> nonUniqueItems, 
            boolean isFromLocTypeService, boolean isToLocTypeService, boolean calledFromCheckInMonitor) 
            throws ServerArchipelException {
        try {
            // Same split as moveStockProcess: test runs go directly to the non-committing variant,
            // real runs through the proxy into REQUIRES_NEW. toLocationTypeID is forwarded only on
            // the committing path, since the non-committing variant has no such parameter.
            if(testRun) {
                moveCWSStockWithoutCommit(progress, fromStockRoomLocationID,  moveCompletely, minProductCode, maxProductCode,
                        minSizeCode, maxSizeCode, stockGradeType, stockType, stockCustomerRelated, 
                        stockCustomerOwned, bGeneralStock, stockRelatedCustomerID, toStockRoomLocationID, overflowLocation,
                        changeGrade, newQualityGrade, reasonCodeID, testRun, uniqueItemsIDs, nonUniqueItems, 
                        isFromLocTypeService, isToLocTypeService, calledFromCheckInMonitor);
            } else {
                runThroughProxy(this).moveCWSStockWithCommit(progress, fromStockRoomLocationID,  
                        moveCompletely, minProductCode, maxProductCode,
                        minSizeCode, maxSizeCode, stockGradeType, stockType, stockCustomerRelated, 
                        stockCustomerOwned, bGeneralStock, stockRelatedCustomerID, toLocationTypeID, 
                        toStockRoomLocationID, overflowLocation,
                        changeGrade, newQualityGrade, reasonCodeID, testRun, uniqueItemsIDs, nonUniqueItems, 
                        isFromLocTypeService, isToLocTypeService, calledFromCheckInMonitor);
            }
        } catch (ProcessCancelledException pce) {
            // Only cancellation is caught here, logged together with the testRun flag; any
            // RecordChangedException reaches the caller, unlike in moveStockProcess.
            ExceptionHandlerServer.addToLog(
                    "Process MoveStockWithinStockroomProcess cancelled by user! testRun = " + testRun);
        }
    }
    
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void moveCWSStockWithCommit(CallbackObject progress, long fromStockRoomLocationID, 
            boolean moveCompletely, String minProductCode,
            String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType,
            int stockType, boolean stockCustomerRelated, boolean stockCustomerOwned,
            boolean bGeneralStock, long stockRelatedCustomerID, long toLocationTypeID,
            long toStockRoomLocationID, boolean overflowLocation, boolean changeGrade,
            QualityGrade newQualityGrade, long reasonCodeID, boolean testRun, 
            List<Long> uniqueItemsIDs, List nonUniqueItems, boolean isFromLocTypeService, 
            boolean isToLocTypeService, boolean calledFromCheckInMonitor) 
            throws ServerArchipelException
    {
        // Shares the MoveStockProcess.moveCWSStock call with moveCWSStockWithoutCommit; this
        // variant commits in its own new transaction.
        Main.getBean(MoveStockProcess.class).moveCWSStock(progress, fromStockRoomLocationID, 
                moveCompletely, minProductCode, maxProductCode,
                minSizeCode, maxSizeCode, stockGradeType, stockType, stockCustomerRelated, 
                stockCustomerOwned, bGeneralStock, stockRelatedCustomerID, toStockRoomLocationID, 
                overflowLocation,changeGrade, newQualityGrade, reasonCodeID, testRun,
                uniqueItemsIDs, nonUniqueItems, isFromLocTypeService, isToLocTypeService, 
                calledFromCheckInMonitor);
    }    
    
    public void moveCWSStockWithoutCommit(CallbackObject progress, long fromStockRoomLocationID, 
            boolean moveCompletely, String minProductCode,
            String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType,
            int stockType, boolean stockCustomerRelated, boolean stockCustomerOwned,
            boolean bGeneralStock, long stockRelatedCustomerID, long toStockRoomLocationID,
            boolean overflowLocation, boolean changeGrade, QualityGrade newQualityGrade, 
            long reasonCodeID, boolean testRun, List<Long> uniqueItemsIDs, List nonUniqueItems,
            boolean isFromLocTypeService,boolean isToLocTypeService, boolean calledFromCheckInMonitor) 
            throws ServerArchipelException
    {
        Main.getBean(MoveStockProcess.class).moveCWSStock(progress, fromStockRoomLocationID,
                moveCompletely, minProductCode, maxProductCode,
                minSizeCode, maxSizeCode, stockGradeType, stockType, stockCustomerRelated, 
                stockCustomerOwned, bGeneralStock, stockRelatedCustomerID, toStockRoomLocationID, 
                overflowLocation, changeGrade, newQualityGrade, reasonCodeID, testRun,
                uniqueItemsIDs, nonUniqueItems, isFromLocTypeService, isToLocTypeService, 
                calledFromCheckInMonitor);
    }    
    
    public List<UniqueItem> moveStockWithinStockroomProcessQuickScan(CallbackObject progress,
            long fromStockRoomLocationID, long reasonCodeID, List<Long> uniqueItemsIDs, 
            boolean isFromLocTypeService) 
    throws ServerArchipelException {
        try {
            // Runs in the caller's transaction, with no proxy or commit of its own. It returns the
            // moved unique items, or null when the user cancels, so callers must handle null.
            return  Main.getBean(MoveStockProcess.class).moveStockQuickScan(progress, fromStockRoomLocationID, 
                            reasonCodeID, uniqueItemsIDs, isFromLocTypeService);
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process MoveStockWithinStockroomProcessQuickScan cancelled by user!");
            return null;
        }
    }
    
    public List<LocationType> getAllLocationTypesPerStockroom(long stockroomID, boolean locationOverflowPick) 
    throws ServerArchipelException {
        return pdStockRoom.getAllLocationTypesPerStockroom(stockroomID, locationOverflowPick);
    }
    
    public void updateAvgPrices(CallbackObject pl, long businessUnitID, boolean allSizes, 
                boolean allGrades, String fromSizeCode, String toSizeCode, String fromGradeCode,
                String toGradeCode, String productCode, long productID, long currencyID, String actualValue, String actualQty, int stockType, 
                String customer, long customerID, String oldPieceValue, double newPieceValue, 
                long reasonCodeID, String remark, boolean canCommit) throws ServerArchipelException{
        ProxyCallbackProgressListener proxyPL = null;
            // The callback is wrapped only when supplied. With pl null, the price update runs
            // without progress reporting.
            if (pl != null)
                proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            // startProcess is called before the update, and endProcess with the session runs in
            // finally, so the progress listener is closed even when the update fails.
            if (proxyPL != null)
                proxyPL.startProcess();
                // canCommit is passed into PriceAvgUpdates; this method has no commit annotation
                // of its own.
                Main.getBean(PriceAvgUpdates.class).updatePrices(proxyPL, businessUnitID, allSizes,
                        allGrades, fromSizeCode, toSizeCode, fromGradeCode, toGradeCode,
                        productCode, productID, currencyID, actualValue, actualQty, stockType, customer, customerID,
                        oldPieceValue, newPieceValue, reasonCodeID, remark, canCommit);
        } catch (Exception e) {
            // Any failure is only logged under the label "Update AVG prices" and not rethrown, so
            // the caller sees a normal return either way.
            ExceptionHandlerServer.handleWithLogOnly(e, "Update AVG prices");
        } finally {
            if (proxyPL != null)
                proxyPL.endProcess(getSession());
        }
    }
    
    public List<StockRoom> getAllStockRoomsByPriorities(SelectionCriteria sc, BusinessUnit bu, boolean justFirstRecord)
    throws ServerArchipelException   {
        return pdStockRoom.getAllStockRoomsByPriorities(sc, bu, justFirstRecord);
    }

    public StockTransferHeader verifyReferenceNrStockTransfer(long referenceNr, long stockRoomId) throws ServerArchipelException {
    	return pdStockTransferHeader.verifyReferenceNrStockTransfer(referenceNr, stockRoomId);
    }
    
    public List<StockRoom> getAllStockRoomsLinkedToPlantAndUserForCombo(String fromPlant, String toPlant, long userID) throws ServerArchipelException {
        return pdStockRoom.getAllStockRoomsLinkedToPlantAndUserForCombo(fromPlant, toPlant, userID);
    }
    
    public List<StockRoom> getAllStockRoomsLinkedToPlant(Plant plant, int typeOfMerchandise)
            throws ServerArchipelException {
        return pdStockRoom.getAllStockRoomsLinkedToPlant(plant, typeOfMerchandise);
    }
    
    public List<DTOStockReservationPerGradeForProductsInStock> getProductsInStockForGrid(SelectionCriteria sc) throws ServerArchipelException {
        return pdStockReservationPerGrade.getProductsInStockForGrid(sc);
    }

    public List<PickList> getAllPickListsForCombo(SelectionCriteria sc) throws ServerArchipelException
    {
        return pdPickList.getCollectionForCombo(sc);
    }
 
    public PickList getPickListForPickingScan(long pickListID) throws ServerArchipelException
    {
        // Shorthand that treats the number as an ID (idAsParameter true).
        return getPickListForPickingScan(pickListID, true);
    }

    public PickList getPickListForPickingScan(long pickListID, boolean idAsParameter) throws ServerArchipelException
    {
        PickList pl = null;
        pl = pdPickList.getPickListForPickingScan(pickListID, idAsParameter);
        // Turns a missing pick list into an exception instead of returning null.
        if (pl == null)
            throw new ServerArchipelException("No pick list found!");
        return pl;
    }
    
    @AbsTransactional(doCommit = true)
    public void lockPickListForWorkStation(long pickListID) throws ServerArchipelException {
        PickList pl = pdPickList.getPickListForPickingScan(pickListID, true);
        // The lock belongs to the workstation of the current session, so two sessions on the same
        // workstation share it.
        long workstationID = getSession().getWorkstation().getID();
        // Held by another workstation: the message is built from PickingScanForm_Res in the
        // session locale, naming the list number and the holding workstation's code and
        // description. If a key is missing there, the default bundle is used instead. Then the
        // call fails.
        if (pl.getinprocessatWorkstation() != null && pl.getinprocessatWorkstation().getID() != workstationID) {
            ABSResourceBundle res2 = null;
        	String errMsg = "";
        	try{
        		res2 = ABSResourceBundle.getBundle("PickingScanForm_Res", getSession().getLocale());
        		errMsg = res2.getString("PickList") + " " + pl.getPicklistNumber() + " " +      
        		res2.getString("PickListIsCurrentlyProcessed") + " " +
        		pl.getinprocessatWorkstation().getCode() + " " +
        		pl.getinprocessatWorkstation().getDescription() + ". " +
        		res2.getString("ProcessingNotAllowed");
        	}catch (MissingResourceException me) {
        		res2 = ABSResourceBundle.getBundle("PickingScanForm_Res");
        		errMsg = res2.getString("PickList") + " " + pl.getPicklistNumber() + " " +      
				       	  res2.getString("PickListIsCurrentlyProcessed") + " " +
				       	  pl.getinprocessatWorkstation().getCode() + " " +
				       	  pl.getinprocessatWorkstation().getDescription() + ". " +
				       	  res2.getString("ProcessingNotAllowed");
        		
        	}
        	throw new ServerArchipelException(errMsg);
        }
        // Only an unclaimed list is taken: full info is loaded, the session's workstation and
        // today's date are set, and the list is stored. A list already held by this workstation is
        // left unchanged and keeps its start date.
        if (pl.getinprocessatWorkstation() == null) {
            pdPickList.loadInfo(pl);    
            pl.setinprocessatWorkstation(getSession().getWorkstation());
            pl.setInprocessStarted(Date.valueOf(LocalDate.now()));
            pdPickList.store(pl);
        }
    }
    
    @AbsTransactional(doCommit = true)
    public void releasePickList(long pickListID) throws ServerArchipelException {
        PickList pl = new PickList(pickListID);
        // Loaded in full so that store writes the whole record back with only the two claim fields
        // cleared.
        pdPickList.loadInfo(pl);
        // Clears the claim whichever workstation holds it; an unclaimed list is not stored again.
        if (pl.getinprocessatWorkstation() != null) {
        	pl.setinprocessatWorkstation(null);
            pl.setInprocessStarted(null);
            pdPickList.store(pl);
        }
    }

    public StockValueDTO getProductValue(List<ProductSizeQuality> prodList, long defaultSupplierID)
    throws ServerArchipelException{
        return pdStockRoom.getProductValue(prodList, defaultSupplierID);
    }
    
    public List<StockValueDTO> getValuesForProducts(List<ProductSizeQuality> prodList, long defaultSupplierID)
    throws ServerArchipelException{
        List<StockValueDTO> valuesDTO = new ArrayList<StockValueDTO>();
        // Each product gets its own DAO call with a one-element list, so the result has one
        // StockValueDTO per input, in input order. Three products mean three calls, whereas
        // getProductValue with the whole list returns a single DTO.
        for (ProductSizeQuality productSizeQuality : prodList) {
            List<ProductSizeQuality> oneElemProdList = new ArrayList<ProductSizeQuality>();
            oneElemProdList.add(productSizeQuality);
            StockValueDTO stockValue = pdStockRoom.getProductValue(oneElemProdList, defaultSupplierID);
            valuesDTO.add(stockValue);
        }
        return valuesDTO;
    }
    
    public long getTransitInOut(long stockRoomID, long customerRelatedID, long productID, 
            long sizeID, long qualityGradeID, boolean newItem, boolean in, int unique, boolean defectItem)
    throws ServerArchipelException{
        // newItem, in, unique and defectItem are passed through; unique is an int here but a
        // boolean in getAllocations.
        return pdStockRoom.getTransitInOut(stockRoomID, customerRelatedID, productID, sizeID, qualityGradeID, newItem, in, unique, defectItem);
    }

    public long getPicked(long stockRoomID, long customerRelatedID, long productID,
            long sizeID, long qualityGradeID, boolean newItem, int unique, boolean defectItem)
            throws ServerArchipelException {
        return pdStockRoom.getPicked(stockRoomID, customerRelatedID, productID, sizeID, qualityGradeID, newItem, unique, defectItem);
    }
    
    public long getAllocations(long stockRoomID, long customerRelatedID, long productID,
            long sizeID, long qualityGradeID, boolean newItem, boolean unique, boolean defectItem)
            throws ServerArchipelException {
        return pdStockRoom.getAllocations(stockRoomID, customerRelatedID, productID, sizeID, qualityGradeID, newItem, unique, defectItem);
    }

    public StockRoom getStockRoomHighestPriorityForBU(long buID) throws ServerArchipelException {
        return stockRoomService.getStockRoomHighestPriorityForBU(buID);
    }
    
    public List<ConfirmPickedItems> getAllConfirmPickedItems(long pickListId) throws ServerArchipelException {
        // Returns the pick list's line locations for confirmation, with the DAO flag set to true
        // as in processCompletePicking.
        return pdPickListLineLocation.getCollectionForConfirmPickedItems(pickListId, true);
    }

    @AbsTransactional(doCommit = true)
    public void processWOForPickList(List<WorkOrder> workOrders) throws ServerArchipelException{
        PickListGenerator pickListGenerator = Main.getBean(PickListGenerator.class);
        pickListGenerator.processWOForPickList(workOrders);
    }
    
    public boolean allPickListOrdersProcessed(List<Integer> originList, List<Long> stockRoomList)
    throws ServerArchipelException {
        // The DAO returns a count of pick list orders for the given origins and stockrooms; only a
        // count of 0 yields true.
        int noPickList = 0;
        noPickList = pdPickList.getAllPickListOrdersProcessed(originList, stockRoomList);
        return noPickList == 0;
    }
 
    public boolean isPickListLineRelated(String table, long link_id) throws ServerArchipelException{
        return pdPickListLineOrigin.isPickListLineRelated(table, link_id);
    }
    
    @AbsTransactional(doCommit = true)
    public void processConfirmPicking(boolean isPickedWithDifferences, String IDCode, 
            int quantity, long pickListID, long pickListLineID, long pickListLineLocationID)
    throws ServerArchipelException {
    	ScanProcedures sp =  Main.getBean(ScanProcedures.class);
    	// ScanProcedures is initialised with null before use; each call fetches the bean and
    	// initialises it again.
    	sp.initialize(null);
		// The final false separates this single confirmation from the bulk confirmations made by
		// processCompletePicking.
		sp.processConfirmPicking(isPickedWithDifferences, IDCode, quantity, 
	            pickListID, pickListLineID, pickListLineLocationID, false);
    }
    
    @AbsTransactional(doCommit = true)
    public void processCompletePicking(long pickListID, long pickListLineID, int quantity, boolean pickedWithDifferences)
    throws ServerArchipelException {
    	try{
	        // A line ID of -1 completes a pick list with no line, through the proxy into
	        // stockRoomService.processCompletePickingEmpty, and skips everything below.
	        if (pickListLineID == -1) {
	        	runThroughProxy(this).processCompletePickingEmpty(pickListID);
	            return; 
	        }
	        PickListGenerator plg = Main.getBean(PickListGenerator.class);
	        // The generator completes the list first; the loop below then confirms whatever is
	        // still open on every line of the list, not only on pickListLineID.
	        plg.processCompletePicking(pickListID,pickListLineID, false);
	        ScanProcedures sp =  Main.getBean(ScanProcedures.class);
	    	sp.initialize(null);
	    	PickListLine line = null;
	    	List<ConfirmPickedItems> cpiLines = pdPickListLineLocation.getCollectionForConfirmPickedItems(pickListID, true);
	    	Iterator<ConfirmPickedItems> iterCPI = cpiLines.iterator();
	    	while (iterCPI.hasNext()) {
	    		ConfirmPickedItems cpi = iterCPI.next();
	    		// The line location and its line are loaded fresh for each entry, so the checks
	    		// use stored values and not those from the collection query.
	    		pdPickListLineLocation.load(cpi.getPickListLineLocation());
	    		pdPickListLine.load(cpi.getPickListLine());
	            // Lines flagged pick-with-differences are skipped, as are locations where nothing
	            // was to be picked and nothing was picked.
	            if (!cpi.getPickListLine().isPickWithDiff() &&
	            	(cpi.getPickListLineLocation().getQtyToPick() != 0 || cpi.getPickListLineLocation().getQtyPicked() != 0)) {
		    		// Confirms the remainder, qtyToPick minus qtyPicked, with a blank ID code and
		    		// the final flag true. 10 to pick and 7 picked confirms 3; 5 to pick and 6
		    		// picked passes -1.
		    		sp.processConfirmPicking(cpi.getPickListLine().isPickWithDiff(), String.valueOf(""), cpi.getPickListLineLocation().getQtyToPick() - cpi.getPickListLineLocation().getQtyPicked(), 
		                    pickListID, cpi.getPickListLine().getID(), cpi.getPickListLineLocation().getID(), true);
	            }
	    	}
    	} catch (Exception e){
    		// Any failure, checked or not, is handed to ExceptionHandlerServer.handle instead of
    		// being thrown directly from here.
    		ExceptionHandlerServer.handle(e);
    	}
    }
    
    public int getAllStockQuantityPerLocation(long stockRoomLocationID) 
    throws ServerArchipelException{
    	// The -1 second argument is passed as a fixed value for the per-location total.
    	return pdStockQuantity.getAllStockQuantityPerLocation(stockRoomLocationID, -1);
    }

    public List<StockRoomLocation> getStockRoomLocationTruck(long stockroomID, long truckID)
    throws ServerArchipelException{
    	return pdStockRoomLocation.getStockRoomLocationTruck(stockroomID, truckID);
    }

    public long getSumQtyNonUnique(long stockReservationPerGradeID) throws ServerArchipelException{
        return stockRoomService.getSumQtyNonUnique(stockReservationPerGradeID);
    }
    public Status getWOStatusPerNoOrigin(long workOrderNumber, int origin, long stockRoomID) throws ServerArchipelException{
        return pdWorkOrder.getWOStatusPerNoOrigin(workOrderNumber, origin, stockRoomID);
    }
    
    @AbsTransactional(doCommit = true)
    public void updateQtyNONUniqueSQ(long stockReservationPerGradeID, int quantity)
    throws ServerArchipelException {
    	// Commits the new non-unique quantity for the reservation per grade in one step.
    	pdStockQuantity.updateQtyNONUniqueSQ(stockReservationPerGradeID, quantity);
    }
    
    public StockRoomSupplier getSupplierForApparelCenter() throws ServerArchipelException {
        return pdSupplier.getSupplierForApparelCenter();
    }
  
    public StockRoomLocation getStockRoomLocationsUI(long productID, long stockroomID, long sizeID, long customerRelatedID, 
        boolean customerOwned, String newCode) throws ServerArchipelException{
    	return pdStockRoomLocation.getStockRoomLocationsUI(productID, stockroomID, sizeID, customerRelatedID, customerOwned, newCode);
    }
    
    public List<PickList> getPickListsForMoveStops(long routeControlId) throws ServerArchipelException{
        return pdPickList.getPickListsForMoveStops(routeControlId);
    }

    public List<StockTransaction> getAllStockTransactionsForInquiryStock(SelectionCriteria sc) throws ServerArchipelException {
        return pdStockTransaction.getCollectionForInquiryStock(sc);
    }
    
    public StockTransaction getStockTransactionForInquiryStock(long stocktransactionID) throws ServerArchipelException {
        return pdStockTransaction.getStockTransactionForInquiryStock(stocktransactionID);
    }
    
    public String getStockroomPassword(long stockRoomID) throws ServerArchipelException {
        return pdStockRoom.getStockroomPassword(stockRoomID);
    }

    public List<Integer> getPickedQuantitiesForStockDelivery(long workOrderLineID, long qualityGradeID) 
    throws ServerArchipelException {
    	return pdPickListLine.getPickedQuantitiesForStockDelivery(workOrderLineID, qualityGradeID);
    }

    public PersistentObject getPickList(long id) 
    throws ServerArchipelException {
        PickList obj = new PickList(id);
        pdPickList.load(obj);
        return obj;
    }
    
    public boolean isSalesNoteFromTruckLoad(long workOrderID) throws ServerArchipelException {
    	return pdWorkOrder.isSalesNoteFromTruckLoad(workOrderID);
    }

    public boolean isLotReceived(long businessUnitID, long productID, long sizeDefinitionID, String lotNumber) throws ServerArchipelException {
        return pdReceiveInStockHistory.isLotReceived(businessUnitID, productID, sizeDefinitionID, lotNumber);
    }
    
    public List<StockRoom> getAllStockRoomsTOM(int typeOfMerchandise, long plantID) throws ServerArchipelException{
        return pdStockRoom.getAllStockRoomsTOM(typeOfMerchandise, plantID);
    }

    public List<StockRoom> getAllStockRoomsServicedByBUForCustomerProduct(
            long customer_id, long product_id) throws ServerArchipelException {
        return pdStockRoom.getAllStockRoomsServicedByBUForCustomerProduct(customer_id, product_id);
    }
    
    public StockRoom getDefaultStockroomForPLPC(long customerID, String productCode, String sizeCode, 
            String finishingMethodCode, long reasonCodeID, boolean checkExistingPLPC) throws ServerArchipelException {
        // The three codes are turned into IDs by lookups on the product, sizedefinition and
        // finishingmethod tables, matched on their code column. The ID overload is then applied
        // with business unit -1.
        long productID = HelperService.getIDByCode("product", "product_id", 1,
                new String[]{"code"}, new String[]{productCode});
        long sizeID = HelperService.getIDByCode("sizedefinition", "sizedefinition_id", 1,
                new String[]{"code"}, new String[]{sizeCode});
        long finishingMethodID = HelperService.getIDByCode("finishingmethod", "finishingmethod_id", 1,
                new String[]{"code"}, new String[]{finishingMethodCode});
        return pdStockRoom.getDefaultStockroomForPLPC(customerID, productID, sizeID, finishingMethodID,
                reasonCodeID, checkExistingPLPC, -1);
    }
    
    public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeID,
            long finishingMethodID, long reasonCodeID, boolean checkExistingPLPC, long businessUnitID)
            throws ServerArchipelException {
        return pdStockRoom.getDefaultStockroomForPLPC(customerID, productID, sizeID, 
                finishingMethodID, reasonCodeID, checkExistingPLPC, businessUnitID);
    }
    
    public boolean isBUServicingStockroom(long stockRoomID, long businessUnitID) 
            throws ServerArchipelException {
        return pdStockRoom.isBUServicingStockroom(stockRoomID, businessUnitID);
    }
    
    /**
     * 
     * @param stockRoomID
     * @param businessUnitIDs
     * @return true if any of the business units is serviced by the stockroom, false otherwise
     * @throws ServerArchipelException
     */
    public boolean areBUsServicingStockroom(long stockRoomID, List<Long> businessUnitIDs) 
            throws ServerArchipelException {
        // One DAO query per business unit, stopping at the first match. For units 3, 7 and 9 where
        // 7 is serviced, two queries run; an empty list returns false without any query.
        for(Long businessUnitID : businessUnitIDs){
            if(pdStockRoom.isBUServicingStockroom(stockRoomID, businessUnitID)) 
                // if any of the business units are serviced by the stockroom return true
                return true;
        }
        return false;
    }
    
    @AbsTransactional(doCommit = true)
    public void disconnectProductsFromLocation(long stockRoomLocationID) 
    throws ServerArchipelException {
        pdStockRoomLocation.disconnectProductsFromLocation(stockRoomLocationID);
    }
    
    public boolean existsStockRoomServicingBU(long stockRoomID, long processBUID) throws ServerArchipelException{
        return pdStockRoomServicingBU.existsStockRoomServicingBU(stockRoomID, processBUID);
    }
    
    
    @AbsTransactional(doCommit = true)
    public void storeStockDefinitionItems(long supplierID, List<Long> stockDefinitionItemsForUpdate, List<StockDefinitionPerItem> stockDefinitionItemsForInsert) 
    throws ServerArchipelException{
        // Existing items are updated before the new ones are inserted, and both steps commit
        // together.
        stockRoomService.updateStockDefinitionItems(supplierID, stockDefinitionItemsForUpdate);
        stockRoomService.insertStockDefinitionPerItems(stockDefinitionItemsForInsert);
    }
    
    public DTONumber getPriorityForActualStock(UniqueItemNonPool uinp, ReasonCode rc) throws ServerArchipelException {
        // Starts as -1; it is returned unchanged only when uinp is not a UniqueItemNonPool.
        DTONumber dtoNumber = new DTONumber(-1l);

        if(!(uinp instanceof UniqueItemNonPool))
            return dtoNumber;
        long customerID = -1;
        Customer customer = uinp.getCustomer();
        // Same loading steps as getActualStockForReplace: customer, its three optional grades and
        // the wearer employment, all needed by determineDefaultGrade.
        pdCustomer.loadInfo(customer);
        if (customer.getFirstDaysGrade() != null)
            pdQualityGrade.loadInfo(customer.getFirstDaysGrade());
        if (customer.getFirstIssueGrade() != null)
            pdQualityGrade.loadInfo(customer.getFirstIssueGrade());
        if (customer.getQualityGrade() != null)
            pdQualityGrade.loadInfo(customer.getQualityGrade());
        WearerEmployment we = uinp.getWearerEmployment();
        pdWearerEmployment.load(we);
        QualityGrade grade = QualityGrade.determineDefaultGrade(
            uinp.getProduct().getID(), uinp.getSizeDefinition().getID(), customer, 
            we, rc);
        int priority = 1;
        if (grade != null)
            priority = grade.getPriority();
        List modifications = pdWearerInventory.loadAllModifications(uinp.getWearerInventory().getID());
        long fmID = pdUniqueItem.getFinishingMethodForNonUniqueItem(uinp.getID());
        // The result packs three values: ID holds the grade priority (1 when no grade), number
        // holds the count of wearer-inventory modifications (0 when the list is null), and name
        // holds the finishing method ID as text.
        dtoNumber.setID((long)priority);
        dtoNumber.setNumber(modifications != null ? (long)modifications.size() : 0);
        dtoNumber.setName(fmID+"");
        return dtoNumber;
    }
    
    public List<StockLabels> getAllStockLabels(boolean isNew, long stockRoomID) throws ServerArchipelException {
        return pdStockRoom.getAllStockLabels(isNew, stockRoomID);
    }
    
    @AbsTransactional(doCommit = true)
    public void fillTable(boolean isNew, long stockRoomID) throws ServerArchipelException {
        // The table fill is delegated to StockRoomProcessor and committed here.
        Main.getBean(StockRoomProcessor.class).fillTable(isNew, stockRoomID);
    }
    
    @AbsTransactional(doCommit = true)
    public void updateStockLabels(List<StockLabels> stockLabels) throws ServerArchipelException {
        pdStockRoom.updateStockLabels(stockLabels);
    }
    
    public List<StockLabels> getEmptyStockLabels(boolean isNew, long stockRoomID) throws ServerArchipelException {
        return pdStockRoom.getEmptyStockLabels(isNew, stockRoomID);
    }

    public boolean isAutoPrintStockReceptionSticker(long stockRoomID, String dialogCode, int typeOfMerchandise, boolean isGradeNew)
                throws ServerArchipelException {
        return pdStockRoom.isAutoPrintStockReceptionSticker(stockRoomID, dialogCode, 
                typeOfMerchandise, isGradeNew);
    }
    
    public StockTransferHeader getStockTransferHeaderForWorkOrder(long workOrderID) 
            throws ServerArchipelException {
        return pdStockTransferHeader.getStockTransferHeaderForWorkOrder(workOrderID);
    }
    
    public boolean supplierProductDefined(long supplierID, long productID) 
    throws ServerArchipelException {
        return pdStockRoom.supplierProductDefined(supplierID, productID);
    }
    public List<StockLabels> getAutoPrintPerStockroom(long stockRoomID, String dialogCode)
    throws ServerArchipelException {
        return pdStockRoom.getAutoPrintPerStockroom(stockRoomID, dialogCode);
    }
    
    public List<Supplier> getSupplierForCombo(long stockRoomID, boolean onlyActive) throws ServerArchipelException {
        return pdSupplier.getSupplierForCombo(stockRoomID, onlyActive);
    }

	public StockRoom getStockRoomWithHighestPriorityForBusinessUnit(long businessUnitID) 
	throws ServerArchipelException {
		return pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
	}

	public List<Long> getAllForPlantAndProduct(long plantId, long[] productIds) throws ServerArchipelException {
		return pdStandardLocationPerProduct.getAllForPlantAndProduct(plantId, productIds);
	}

	public boolean allPickListsProcessed(long stockroomId) throws ServerArchipelException {
		return pdPickList.getAllPickListsProcessed(stockroomId);
	}
	public boolean allPickListsProcessed(long stockroomId, boolean forPDA) throws ServerArchipelException {
        return pdPickList.getAllPickListsProcessed(stockroomId, forPDA);
    }

    public StockRoomLocation getStockRoomLocation(long stockRoomID, String rowCode, String locationCode) 
    throws ServerArchipelException {
    	// Same row and location code lookup as getStockRoomLocationID, returning the object; the
    	// fourth DAO argument is always null here.
    	return pdStockRoomLocation.getStockRoomLocation(stockRoomID, rowCode, locationCode, null);
    }
    
    
    @AbsTransactional(doCommit = true)
	public boolean stockInventoryCloseLocation(long productID, long sizeID, long customerID, 
        Boolean customerOwned, long qualityGradeID, long stockRoomLocationID, boolean hideScanned)
        throws ServerArchipelException {
        List<Object> allScans = null;
    	try {
            // First list: all unique items at the location, with hideScanned and
            // excludeStockInventoryScan both false and -1 for the other filters.
            allScans = pdUniqueItem.getUniqueItemsForCorrection(-1, -1, -1, 
                false, -1, stockRoomLocationID, false, false, true, -1);
            // Second list: the same location with hideScanned and excludeStockInventoryScan both
            // true, leaving items not yet covered.
            List<Object> onlyNotInventory = pdUniqueItem.getUniqueItemsForCorrection(-1, -1, -1, 
                    false, -1, stockRoomLocationID, true, true, true, -1);
    		// The location closes when it holds no items, or when every item is covered. It then
    		// gets today's DATELASTINVCHECK and true is returned. Otherwise the method falls
    		// through to a false result.
    		if(allScans.isEmpty() || (!allScans.isEmpty() && onlyNotInventory.isEmpty())){
    			pdStockRoomLocation.updateColumn(
                "STOCKROOMLOCATION", "DATELASTINVCHECK", stockRoomLocationID,Date.valueOf(LocalDate.now()));
                return true;
            }
    	} catch (Exception e) {
			// Errors go to ExceptionHandlerServer.handle, and the method then falls through to the
			// final return.
			ExceptionHandlerServer.handle(e);
		}
    	return allScans.isEmpty();
    }
    
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void moveStockProcessCloseInventory(CallbackObject progress, long fromStockRoomLocationID, 
	        boolean moveCompletely, String minProductCode,
	        String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType,
	        int stockType, boolean stockCustomerRelated, boolean stockCustomerOwned,
	        long stockRelatedCustomerID, long toLocationTypeID,  long toStockRoomLocationID, 
	        boolean overflowLocation, boolean changeGrade, QualityGrade newQualityGrade, 
	        long reasonCodeID, boolean testRun, List<Long> uniqueItemsIDs, List<StockReservationPerGrade> nonUniqueItems, 
	        boolean isFromLocTypeService, boolean isToLocTypeService) throws ServerArchipelException {
		// The move goes through the proxy, with general stock and the check-in monitor flag both
		// false. Its REQUIRES_NEW commit, or its direct test-run path, is chosen inside
		// moveStockWithinStockroomProcess.
		runThroughProxy(this).moveStockWithinStockroomProcess (progress, fromStockRoomLocationID, 
				moveCompletely, minProductCode, maxProductCode, minSizeCode, maxSizeCode, 
				stockGradeType, stockType, stockCustomerRelated, stockCustomerOwned, false,
				stockRelatedCustomerID, toLocationTypeID, toStockRoomLocationID, overflowLocation,
				changeGrade, newQualityGrade, reasonCodeID, testRun, uniqueItemsIDs, nonUniqueItems, 
				isFromLocTypeService, isToLocTypeService, false);
		// The check date is stamped in its own committed transaction after the move. A move that
		// throws leaves the date unstamped, while a cancelled move is caught inside and still gets
		// the date.
		runThroughProxy(this).updateDateLastInvCheck(fromStockRoomLocationID);
	}
	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateDateLastInvCheck(long fromStockRoomLocationID) throws ServerArchipelException {
		pdStockRoomLocation.updateColumn(
		            "STOCKROOMLOCATION", "DATELASTINVCHECK", fromStockRoomLocationID, Date.valueOf(LocalDate.now()));
	}

	public StockRoomLocation getStockRoomLocationFromUniqueID(long stockRoomID,
	        String uniqueIDCode) throws ServerArchipelException {
	    return pdStockRoomLocation.getStockRoomLocationFromUniqueID(stockRoomID, uniqueIDCode);
	  }

	public StockRoom getStockRoomHighestPriorityForCustomerBU(long customerID) throws ServerArchipelException {
		// Finds the customer's DEFAULTBUSINESSUNIT_ID first, then the stockroom with the highest
		// priority for that unit.
		long buID = HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID", customerID);
		return stockRoomService.getStockRoomHighestPriorityForBU(buID);
	}
	
	/**
	 * Get all the areas for a specific stockroom and/or bu
	 * @throws ServerArchipelException 
	 * 
	 */
	public List<String> getAllAreasForStockRoomLocation(SelectionCriteria sc) 
	        throws ServerArchipelException {
	    return pdStockRoomLocation.getAllAreasForStockRoomLocation(sc);
	}
	
	@AbsTransactional(throwToCaller=UniqueOptimizedPickListException.class)
    public PickList generateUniqueOptimizedPickListFromPool(long businessunitId, long stockroomId, String areaCode,
            long mobileDeviceId) throws ServerArchipelException {
        // Runs under the class-level transaction; the annotation names
        // UniqueOptimizedPickListException under throwToCaller.
        return pdPickList.generateUniqueOptimizedPickListFromPool(businessunitId, stockroomId,
                areaCode, mobileDeviceId);
    }
	
	/**
	 * Get the pick list info needed for assigning it to a PDA
	 * @param pickListID
	 * @return PickList
	 * @throws ServerArchipelException 
	 */
	public List<PickList> getPickListInfoForAssignPDA(long pickListID) throws ServerArchipelException{
	    return pdPickList.getPickListInfoForAssignPDA(pickListID);
	}

    @AbsTransactional(doCommit = true)
    public void updatePickListAfterAssignToPDA(long pickListID, long mobileDeviceID)
            throws ServerArchipelException {
        pdPickList.updatePickListAfterAssignToPDA(pickListID, mobileDeviceID);
    }

    @AbsTransactional(doCommit = true)
    public void updatePickListAfterCancel(long pickListID) throws ServerArchipelException {
        pdPickList.updatePickListAfterCancel(pickListID);
    }

    @AbsTransactional(doCommit = true)
    public void updateInProcessAtWorkstation(PickList pickList, boolean release, boolean updateTimestamp) 
    throws ServerArchipelException {
        // release chooses between clearing the workstation claim and setting it; updateTimestamp
        // is forwarded to the DAO unchanged.
        pdPickList.updateInProcessAtWorkstation(pickList, release, updateTimestamp);
    }
    //get PickListLineOrigin(s) for given pickList
    public List<PickListLineOrigin> getAllPLLOriginForPickList(long plId) throws ServerArchipelException {
        return pdPickListLineOrigin.getAllPLLOriginForPickList(plId);
    }
    // get pickItemsLines with activeStockLocations
    public List<PickListLineAS> getPickListLinesItemsActiveStock(long pickListID) throws ServerArchipelException{
        return pdPickList.getPickListLinesItemsActiveStock(pickListID);
    }


    public List<PickListLine> getPickListLinesItemsFromStock(long pickListID, boolean areaCode) throws ServerArchipelException {
        return pdPickList.getPickListLinesItemsFromStock(pickListID, areaCode);
    }

    public PersistentObject getStockDefinitionPerItem(long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID, boolean loadDetails) throws ServerArchipelException {
        return pdStockDefinitionPerItem.getStockDefinitionPerItem(stockRoomID, productID, sizeID, customerOwned, customerID, loadDetails);
    }
    
    @AbsTransactional(doCommit = true)
    public long exportKardexShuttle(long purchaseOrderNo) throws ServerArchipelException {
    	try {
			// The export bean returns a long for the given purchase order number, which is passed
			// back to the caller.
			ExportPOKardexShuttle exportPOKardexShuttle = Main.getBean(ExportPOKardexShuttle.class);
			return exportPOKardexShuttle.exportPurchaseOrders(purchaseOrderNo);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
    	return -1;
    }
    
    public boolean existTransForExportKardexShuttle(long purchaseOrderID) throws ServerArchipelException{
    	return pdReceiveInStockHistory.existTransForExportKardexShuttle(purchaseOrderID);
    }

	@AbsTransactional(throwToCaller=StockRoomLockedException.class)
	public void lockStockRoomForPRGeneration(long stockRoomID) throws StockRoomLockedException, ServerArchipelException {
		// The stockroom is compared against the current session's workstation, as with pick list
		// claims.
		long workstationID = getSession().getWorkstation().getID();
		StockRoom sr = new StockRoom(stockRoomID);
		pdStockRoom.loadInfo(sr);
		// StockRoomProcessor reports which workstation holds PR generation for the stockroom,
		// given the caller's own workstation ID. A different ID means another workstation is busy
		// with it.
		Workstation ws = Main.getBean(StockRoomProcessor.class).getPRGenLockingWorkstation(stockRoomID, workstationID);
		if ((ws.getID() != workstationID)) {
			// The holding workstation is loaded only in the refusal path, for its code and
			// description in the message.
			pdWorkstation.loadInfo(ws);
            ABSResourceBundle res2 = null;
        	String errMsg = "";
        	try{
        		// The message is built from StockRoom_Res in the session locale, falling back to
        		// the default bundle when a key is missing. It names the stockroom code and the
        		// holding workstation.
        		res2 = ABSResourceBundle.getBundle("StockRoom_Res", getSession().getLocale());
        		errMsg = res2.getString("Stockroom") + " " + sr.getCode() + " " +
        		res2.getString("StockRoomIsCurrentlyProcessed") + " " +
        		ws.getCode() + " " +
				ws.getDescription() + ". " +
        		res2.getString("ProcessingNotAllowed");
        	}catch (MissingResourceException me) {
        		res2 = ABSResourceBundle.getBundle("StockRoom_Res");
        		errMsg = res2.getString("Stockroom") + " " + sr.getCode() + " " +
				       	res2.getString("StockRoomIsCurrentlyProcessed") + " " +
				       	ws.getCode() + " " +
				       	ws.getDescription() + ". " +
				       	res2.getString("ProcessingNotAllowed");
        		
        	}
        	// The refusal is a StockRoomLockedException, which the annotation lists under
        	// throwToCaller. There is no doCommit on this method.
        	throw new StockRoomLockedException(errMsg);
        }
    }
    
    @AbsTransactional(doCommit = true)
	public void releaseStockRoomForPRGeneration(long stockRoomID) throws ServerArchipelException {
		// The counterpart of lockStockRoomForPRGeneration, committed at once so the stockroom is
		// free for other workstations.
		pdStockRoom.releaseStockRoomForPRGeneration(stockRoomID);
    }
    
    public long getWONumberForPL(long pickListId) throws ServerArchipelException{
    	return pdPickList.getWONumberForPL(pickListId);
    }
    
    public PickListLineOrigin getDefaultIssueQty(long pickListLineOriginId) 
    throws ServerArchipelException{
    	return pdPickListLineOrigin.getDefaultIssueQty(pickListLineOriginId);
    }

    public StockRoomServicingBU loadSRBU(long stockRoomID, long buID) throws ServerArchipelException {
        return pdStockRoomServicingBU.loadSRBU(stockRoomID, buID);
    }

    @AbsTransactional(doCommit =true)
    public void updateStockDifference(StockQuantity stockQuantity, long difference) throws ServerArchipelException {
        // difference is a long amount applied to the given stock quantity by the DAO and
        // committed.
        pdStockQuantity.updateStockDifference(stockQuantity, difference);
    }
    
    public List<ProductPerStock> getProdPerStockRoomDefineSupp( long stockroomID, boolean laundryOwned, 
            long customerRelatedID, SelectionCriteria sc, long productID, boolean allProducts)
    throws ServerArchipelException{
        return pdStockRoom.getProdPerStockRoomDefineSupp(stockroomID, laundryOwned, customerRelatedID, sc, productID, allProducts);
    }
    
    public List<ProductPerStock> getAllSizesPerStockPerNewUsedDefSupp(List<Long> stockDefinitionItems)
    throws ServerArchipelException{
        return pdStockRoom.getAllSizesPerStockPerNewUsedDefSupp(stockDefinitionItems);
    }

    public List<SupplierProduct> getSupplierProduct(SelectionCriteria sc) throws ServerArchipelException{
        return pdSupplierProduct.getCollectionForSupplierType(sc);
    }

    public List<UniqueItem> getInfoForMoveStockWithinStockRoom(long fromLocationID,
            String minProductCode, String maxProductCode, String minSizeCode,
            String maxSizeCode, int stockGradeType, boolean customerRelatedStock,
            boolean customerOwnedStock, long relatedCustomerID, List<Long> uniqueItemIDs,
            long minStockroomID) throws ServerArchipelException {
        return pdUniqueItem.getInfoForMoveStockWithinStockRoom(fromLocationID, minProductCode, maxProductCode, minSizeCode, maxSizeCode,
                stockGradeType, customerRelatedStock, customerOwnedStock, relatedCustomerID, uniqueItemIDs, minStockroomID);
    }

    public String getProductDescriptionForProduct(long productID) throws ServerArchipelException {
        return pdProduct.getProductDescriptionForProduct(productID);
    }

    public List<StockroomOOSActions> getAllStockroomOOSActions(long stockRoomID) throws ServerArchipelException {
        // With ADVANCEDPURCHASING present the full OOS action list is read; without it a separate
        // DAO query is used.
        boolean hasADVANCEDPURCHASING = systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
        if(hasADVANCEDPURCHASING){
            return pdStockRoom.getAllStockroomOOSActions(stockRoomID);
        }else{
            return pdStockRoom.getAllStockroomOOSActionsWithoutAdvancedPurchasing(stockRoomID);
        }

    }

    public List<StockroomOOSActions> getEmptyStockroomOOSActions(
            long stockRoomID) throws ServerArchipelException {
        return pdStockRoom.getEmptyStockroomOOSActions(stockRoomID);
    }

    public List<OOSRestriction> getAllRestrictions(long actionID) throws ServerArchipelException {
        return pdStockRoom.getAllRestrictions(actionID);
    }

    @AbsTransactional(doCommit = true)
    public void updateStockroomOOSActions(List<StockroomOOSActions> stockOOSActions, boolean addMode)
            throws ServerArchipelException {
        // addMode is forwarded so the DAO knows whether the given actions are additions; all rows
        // commit together.
        pdStockRoom.updateStockroomOOSActions(stockOOSActions, addMode);
    }

    @AbsTransactional(doCommit = true)
    public void updateInternalSupplyChains(List<InternalSupplyChain> iscList)
            throws ServerArchipelException {
        pdInternalSupplyChain.updateInternalSupplyChains(iscList);
    }

    public boolean checkOutOfService(long stockRoomID, long productID, long sizeID,
            long qualityGradeID, Boolean isRelatedCustomer, long relatedCustomerID)
            throws ServerArchipelException {
        return pdStockReservationPerGrade.checkOutOfService(stockRoomID, productID, sizeID,
                qualityGradeID, isRelatedCustomer, relatedCustomerID);
    }

    public List<List<Object>> getCollectionForEmblemReservation(long workOrderLineEmblem_ID)
            throws ServerArchipelException {
        return pdWorkOrderLineEmblemReservation.getCollectionForEmblemReservation(workOrderLineEmblem_ID);
    }
    
    public List<String> getSupplierAndCustomerForStockRoom(long stockroomID, int type)
            throws ServerArchipelException {
        return pdSupplier.getSupplierAndCustomerForStockRoom(stockroomID, type);
    }

    public List<NonBusinessDay> getStockroomNonBusinessDaysCollection(long stockroomID, int year) throws ServerArchipelException {
       return pdNonBusinessDay.getStockroomCollection(stockroomID, year);
    }

    @AbsTransactional(doCommit = true)
    public void storeAllNonBusinessDaysForStockroom(List<NonBusinessDay> list)  throws ServerArchipelException {
       pdNonBusinessDay.storeAllNonBusinessDays(list);
    }

    public long getQuantityPickableForWOL(long wolID, long customerID, boolean customerOwned, long productID,
            long sizeDefinitionID, int priority, boolean onlyNonUnique, boolean addModif, long debtorOrMasterAccountID,
            boolean isBillToCustomer, long prefferedStockroomID, int originWO, boolean woForWearers) throws ServerArchipelException {

        // Forwards the debtor or master account ID and originWO unchanged to stockRoomService,
        // which picks between them itself, unlike getAvailableStock, which picks here.
        return stockRoomService.getQuantityPickableForWOL(wolID, customerID, customerOwned, productID, sizeDefinitionID, priority, onlyNonUnique,
                addModif, debtorOrMasterAccountID, isBillToCustomer, prefferedStockroomID, originWO, woForWearers);
        
    }
    
    @AbsTransactional(doCommit = true)
    public void generatePurchaseRequisitions(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
        PurchaseRequisitionProcessing prg = Main.getBean(PurchaseRequisitionProcessing.class);
        // The progress callback and criteria go to PurchaseRequisitionProcessing, and the
        // generated requisitions commit when this method returns.
        prg.generatePurchaseRequisitions(pl, sc);

    }
    
    public Supplier getInternalSupplierForStockroomCode (String stockroomCode) throws ServerArchipelException {
        return pdSupplier.getInternalSupplierForStockroomCode(stockroomCode);
     }

    public List<OOSAction> getAllOOSActions() throws ServerArchipelException {
        boolean hasADVANCEDPURCHASING = systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
        // The module flag is passed into the DAO, which decides which OOS actions to include.
        return pdOOSAction.getAllOOSActions(hasADVANCEDPURCHASING);
    }

    @AbsTransactional(doCommit = true)
    public void saveManualPurchaseRequisition(PurchaseRequisition pr, boolean isUpdate, boolean updatePricesForOtherUsers) throws ServerArchipelException {
        PurchaseRequisitionProcessing prProcessing = Main.getBean(PurchaseRequisitionProcessing.class);
        // Only pr and isUpdate reach the processing bean.
        prProcessing.saveManualPurchaseRequisition(pr, isUpdate);
    }

    @AbsTransactional(doCommit = true)
    public void deleteInternalSupplyChains(long stockRoomID, long stockDefinitionPerItemID, int gradeCategory)
            throws ServerArchipelException {
        pdInternalSupplyChain.deleteInternalSupplyChains(stockRoomID, stockDefinitionPerItemID, gradeCategory);
        
    }

    public List<StockRoomSupplier> getAllSuppliers(long stockroomID) throws ServerArchipelException {
        return pdStockRoom.getAllSuppliers(stockroomID);   
    }

    public String getUserDescriptionForPurchaseOrderRepresentatives(long systemUserID)
            throws ServerArchipelException {
        String description = null;
        Employee employee = null;
        // A linked employee gives "number | name"; for example employee number 1042 produces "1042
        // | " followed by the name. Without an employee, the cached system user name is used.
        employee = pdEmployee.getEmployeeForSystemUser(systemUserID);
        if(employee != null){
            description = employee.getEmployeeNumber() + " | " +  employee.getName();
        }else{
            description = appServerCache.getSysUserName(systemUserID);
        }
        return description;
    }

   
    public String getFirstReceptionUserDescriptionForPurchaseOrderRepresentatives (long purchaseOrderID)
                throws ServerArchipelException {
        String description = "";
        Employee employee = null;
        // Two lookups: first the timestamp of the first reception transaction for the PO, then the
        // system user who booked at that timestamp.
        Timestamp transactionTimestamp = pdPurchaseOrderStockTransaction.getFirstReceptionTimestampForPO(purchaseOrderID);

        // A PO with no reception yields the empty description without any user lookup.
        if(transactionTimestamp == null)
            return description;
            
        long systemUserID = pdPurchaseOrderStockTransaction.getFirstReceptionSystemUserForPO(purchaseOrderID,
                transactionTimestamp);

        // A negative user ID means no user was found for that timestamp, and the empty description
        // is returned.
        if(systemUserID < 0)
            return description;

        employee = pdEmployee.getEmployeeForSystemUser(systemUserID);

        if(employee != null){
            description = employee.getEmployeeNumber() + " | " +  employee.getName();
        }else{
            description = appServerCache.getSysUserName(systemUserID);
        }
        return description;
    }
    
    public List<DTOPurchaseOrderApproval> getPurchaseOrderApprovalCollectionForPO(
            SelectionCriteria conditions) throws ServerArchipelException {
        return pdPurchaseOrderApproval.getPurchaseOrderApprovalCollectionForPO(conditions);
    }
    
    public Employee getEmployeeForNumberAndPlantOfBU(long employeeNumber, long businessUnitID,
            boolean checkActive) throws ServerArchipelException {
        return pdEmployee.getEmployeeForNumberAndPlantOfBU(employeeNumber, businessUnitID, checkActive);
    }
    
    public OrderPriority getDefaultPriorityForPurchaseOrderCategory(
            int orderCategory) throws ServerArchipelException {
        return pdOrderPriority.getDefaultPriorityForPurchaseOrderCategory(orderCategory);
    }

    public Country getCountryForStockroom(long stockroomID) throws ServerArchipelException{
        return pdCountry.getCountryForStockroom(stockroomID);
    }
    
    public Country getCountryOfCustomer(long customerID) throws ServerArchipelException{
        return pdCountry.getCountryOfCustomer(customerID);
    }

    public List<DTOPOLineConfimation> getPOLineConfimationsCollectionForPO(SelectionCriteria conditions)
            throws ServerArchipelException {
        return pdPOLineConfirmation.getPOLineConfimationsCollectionForPO(conditions);
    }
    
    public Timestamp getFirstConfirmationDate(long purchaseOrderID) throws ServerArchipelException{
        return pdPOLineConfirmation.getFirstConfirmationDate(purchaseOrderID);   
    }

    public String getFirstConfirmationUserDescriptionForPurchaseOrderRepresentatives (long purchaseOrderID)
            throws ServerArchipelException {
        String description = "";
        Employee employee = null;
        // Same two-step pattern as the reception lookup, based on the earliest PO line
        // confirmation and its system user.
        Timestamp transactionTimestamp = pdPOLineConfirmation.getFirstConfirmationDate(purchaseOrderID);

        if(transactionTimestamp == null)
            return description;
            
        long systemUserID = pdPOLineConfirmation.getFirstConfirmationSystemUser(purchaseOrderID,
                transactionTimestamp);

        if(systemUserID < 0)
            return description;

        employee = pdEmployee.getEmployeeForSystemUser(systemUserID);

        if(employee != null){
            description = employee.getEmployeeNumber() + " | " +  employee.getName();
        }else{
            description = appServerCache.getSysUserName(systemUserID);
        }
        return description;
    }

    public Timestamp getLastConfirmationDate(long purchaseOrderID) throws ServerArchipelException{
        return pdPOLineConfirmation.getLastConfirmationDate(purchaseOrderID);   
    }
    
    public String getLastConfirmationUserDescriptionForPurchaseOrderRepresentatives(
            long purchaseOrderID) throws ServerArchipelException {
        String description = "";
        Employee employee = null;
        // Mirrors the first-confirmation lookup but starts from the latest confirmation timestamp.
        Timestamp transactionTimestamp = pdPOLineConfirmation.getLastConfirmationDate(purchaseOrderID);

        if(transactionTimestamp == null)
            return description;
            
        long systemUserID = pdPOLineConfirmation.getLastConfirmationSystemUser(purchaseOrderID,
                transactionTimestamp);

        if(systemUserID < 0)
            return description;

        employee = pdEmployee.getEmployeeForSystemUser(systemUserID);

        if(employee != null){
            description = employee.getEmployeeNumber() + " | " +  employee.getName();
        }else{
            description = appServerCache.getSysUserName(systemUserID);
        }
        return description;
    }

    @AbsTransactional(doCommit = true)
    public List<PurchaseOrderHeader> generatePurchaseOrdersFromPRequisions(
            List<PurchaseRequisition> preqList, boolean allowCombinationOfPurchaseCategories) throws ServerArchipelException {
        int useAutomProcIntPO = 0;
        try{
            // A failure to read AUTOMPROCINTPO is logged only and leaves the value at 0, which
            // skips the extra step below.
            useAutomProcIntPO = systemSettingsAndModulesMgr.getIntSettingValue("AUTOMPROCINTPO");
        }catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        
        GeneratePurchaseOrdersFromPurchaseRequisitions prg = Main.getBean(GeneratePurchaseOrdersFromPurchaseRequisitions.class);
        PurchaseOrderProcessing purchaseOrderProcessing = Main.getBean(PurchaseOrderProcessing.class);
        // Generation runs first; allowCombinationOfPurchaseCategories is passed so requisitions of
        // different purchase categories may end up on one order.
        List<PurchaseOrderHeader> result = prg.generatePurchaseOrdersFromPRequisions(preqList, allowCombinationOfPurchaseCategories);
        // Only the setting value 2, with at least one generated order, triggers the extra step.
        // Each generated header then has its quantity difference put on replenishment, in the same
        // committed transaction.
        if(useAutomProcIntPO == 2 && result != null && !result.isEmpty()){
            for(PurchaseOrderHeader poh : result){
                purchaseOrderProcessing.putGeneratedDiffPurchaseOrderQuantityOnReplenishment(poh.getID());
            }
        }
        
        return result;
    }
    public List<WorkOrderLine> getWorkOrderLinesForAdvancedPurchasingPO(long polID) throws ServerArchipelException {
        return pdWorkOrder.getWorkOrderLinesForAdvancedPurchasingPO(polID);
    }

    public List<PurchaseOrderLineDetail> getPurchaseOrderLineDetails(SelectionCriteria sc)
            throws ServerArchipelException {
        return pdPurchaseOrderLineDetail.getCollection(sc);
    }
    public List<Truck> getTruckStockLocations(long stockId) throws ServerArchipelException{
    	return pdTruck.getTruckStockLocations(stockId);
    }

    public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromPO(long purchaseOrderHeaderID, boolean showIncomplete)
    	throws ServerArchipelException {
    	// showIncomplete is forwarded; external and internal POs use separate DAO queries.
    	return pdPurchaseOrderLine.getCollectionForCheckInItemsFromPO(purchaseOrderHeaderID, showIncomplete);
    }

    public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromInternalPO(
            long purchaseOrderHeaderID, boolean showIncomplete) throws ServerArchipelException {
        return pdPurchaseOrderLine.getCollectionForCheckInItemsFromInternalPO(purchaseOrderHeaderID, showIncomplete);
    }

    public boolean hasCheckInLocation(long stockroomID, int shipTo) throws ServerArchipelException {
    	return pdStockRoom.hasCheckInLocation(stockroomID, shipTo);
    }

    public List<DTOCheckinMonitor> getCheckinMonitorLines(long stockroomID, boolean showCompletedLines, long stockroomLocationID)
            throws ServerArchipelException {
        // stockroomLocationID narrows the monitor to one check-in location; showCompletedLines
        // decides whether finished lines appear.
        return pdStockQuantity.getCheckinMonitorLines(stockroomID, showCompletedLines, stockroomLocationID);
    }
    
    @AbsTransactional(doCommit = true)
    public boolean checkInItemsInStockFromPO(PurchaseOrderHeader purchaseOrderHeader,
            StockRoom stockroom, StockRoomLocation checkinLocationForStockRoom,
            List<DTOPurchaseOrderLine> lines, long reasonCodeID, long receiptNumber, String supplierDelNoteNumber)
            throws ServerArchipelException {
        // The whole check-in is done by CheckInItemsFromPOProcessing, and its boolean result is
        // returned. Every line of the call commits together.
        return Main.getBean(CheckInItemsFromPOProcessing.class).checkInItemsInStockFromPO(
                purchaseOrderHeader, stockroom, checkinLocationForStockRoom, lines, reasonCodeID, 
                receiptNumber, supplierDelNoteNumber);
    }
    
    @AbsTransactional(doCommit = true)
    public void correctCheckedInQuantities(StockRoom stockroom,
            StockRoomLocation checkinLocationForStockRoom, int typeOfMerchandise, long reasonCodeID,
            List<DTOCheckinMonitorCorrections> lines)
            throws ServerArchipelException {
        // Only the check-in location, reason code and correction lines reach the processing bean.
        Main.getBean(CheckInItemsFromPOProcessing.class).correctCheckedInQuantities(
                checkinLocationForStockRoom, reasonCodeID,lines);
    }
    
    /**
    * Correct received Items from SDO
    */
    @AbsTransactional(doCommit = true)
    public void correctReceivedSDOQuantities(long stockroomID, DTOCorrectReceivedQtySDO dto, 
        long reasonCodeID, int qtyToCorrect, List<DTOStockTransaction> lines)
        throws ServerArchipelException {
    	// The dto and reason code decide what is corrected; qtyToCorrect and the transaction lines
    	// go to CorrectReceivedQtyFromSDOProcessing together.
    	Main.getBean(CorrectReceivedQtyFromSDOProcessing.class).
                processCorrection(dto, reasonCodeID, qtyToCorrect, lines);
    }

    @AbsTransactional(doCommit = true)
    public void prepareWOsBasedOnCheckedInQuantities(StockRoom stockroom,
            StockRoomLocation checkinLocationForStockRoom, long purchaseOrderLineID,
            long stockReservationPerGradeID, int typeOfMerchandise, 
            List<DTOCheckinMonitorLinkedWOLines> lines)
            throws ServerArchipelException {
        // The PO line and reservation-per-grade IDs tie the prepared work orders to one checked-in
        // product.
        Main.getBean(CheckInItemsFromPOProcessing.class).prepareWOsBasedOnCheckedInQuantities(
                checkinLocationForStockRoom, purchaseOrderLineID, stockReservationPerGradeID, 
                typeOfMerchandise, lines);
    }

    @AbsTransactional(doCommit = true)
    public void putAwayItemsBasedOnCheckedInQuantities(StockRoom stockroom,
            StockRoomLocation checkinLocationForStockRoom, long stockReservationPerGradeID,
            int typeOfMerchandise,long reasonCodeID, List<DTOCheckinMonitorReplenishment> lines)
            throws ServerArchipelException {
        // Put-away moves items out of the check-in location against the given reservation per
        // grade, booked with reasonCodeID.
        Main.getBean(CheckInItemsFromPOProcessing.class).putAwayItemsBasedOnCheckedInQuantities(
                        checkinLocationForStockRoom, stockReservationPerGradeID, typeOfMerchandise,
                        reasonCodeID, lines);
    }
    
    public StockRoomLocation getStandardStockRoomLocation(long stockroomID,
            String locationTypeColumn) throws ServerArchipelException {
        // locationTypeColumn names the location type column the DAO uses to find the standard
        // location.
        return pdStockRoomLocation.getStandardStockRoomLocation(stockroomID, locationTypeColumn);
    }

    public List<Object> loadStockRoomForScreen(StockRoom stockRoom) throws ServerArchipelException {
        return pdStockRoom.loadStockRoomForScreen(stockRoom);
    }

    public List<DTOPurchaseOrderInformation> getPurchaseOrderInformations(long stockroomLocationID,
            long productID, long sizeDefinitionID, long qualityGradeID)
            throws ServerArchipelException {
        return pdReceiveInStockHistory.getPurchaseOrderInformations(stockroomLocationID,
                productID, sizeDefinitionID, qualityGradeID);
    }

    public List<DTOCheckinMonitorCorrections> getCheckinHistoryLines(long stockroomLocationID,
            long purchaseOrderLineID, long stockReservationPerGradeID, int typeOfMerchandise)
            throws ServerArchipelException {
        // The two fixed flags false and true are passed to the DAO ahead of the type of
        // merchandise.
        return pdReceiveInStockHistory.getCheckinHistoryLines(stockroomLocationID,
                purchaseOrderLineID, stockReservationPerGradeID, false, true, typeOfMerchandise);
    }

    public List<DTOCheckinMonitorLinkedWOLines> getCheckinWOLines(long stockroomLocationID,
            long purchaseOrderLineID, long stockReservationPerGradeID, int typeOfMerchandise)
            throws ServerArchipelException {
        return  pdReceiveInStockHistory.getCheckinWOLines(stockroomLocationID, 
                purchaseOrderLineID, stockReservationPerGradeID, typeOfMerchandise);
    }

    public List<DTOCheckinMonitorReplenishment> getCheckinPutAwayLines(long stockroomLocationID,
            long stockReservationPerGradeID, int typeOfMerchandise)
            throws ServerArchipelException {
        return pdReceiveInStockHistory.getCheckinPutAwayLines(stockroomLocationID, stockReservationPerGradeID, typeOfMerchandise);
    }
    public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(
        long stockRoomID, long customerID, long wearerID, long productID,
        long businessUnitID, long lminimumFutureDate, boolean includePODeliveryTerms,
        long departmentID, int prewash, int typeOfMerchandise) throws ServerArchipelException {
        // The helper takes prewash before departmentID, the reverse of this method's own parameter
        // order.
        return Main.getBean(ExpectedDeliveryDateHelper.class).
            calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(stockRoomID, customerID,
            wearerID, productID, businessUnitID, lminimumFutureDate, prewash, departmentID, typeOfMerchandise);
    }

    public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerService(long stockRoomID,
            long customerID, long wearerID, long businessUnitID, long lminimumFutureDate,
            boolean includePODeliveryTerms, long processingBusinessUnitID, int preWash,
            long departmentID, int typeOfMerchandise)
            throws ServerArchipelException {
        // The trailing 0 is a fixed last argument to the helper.
        return Main.getBean(ExpectedDeliveryDateHelper.class).
            calculateExpectedDeliveryDateForExtendedCustomerService(stockRoomID, customerID, wearerID, 
            businessUnitID, lminimumFutureDate, includePODeliveryTerms, 
            processingBusinessUnitID, preWash, departmentID, typeOfMerchandise, 0);
    }
    
    public DTOWorkOrderDelivery calculateInternalShippingDateForExtendedCustomerService(long stockRoomID,
            long customerID, long productID, long businessUnitID, long lminimumFutureDate, int prewash) 
    throws ServerArchipelException{
        return Main.getBean(ExpectedDeliveryDateHelper.class).
            calculateInternalShippingDateForExtendedCustomerService(stockRoomID, customerID, businessUnitID, lminimumFutureDate, prewash);
    }
    
    public long computeWorkOrderExpectedDeliveryDate(WorkOrder wo) throws ServerArchipelException {
        // The helper's date is converted to a long with ABSDateUtils before returning.
        return ABSDateUtils.fromDateToLong(Main.getBean(ExpectedDeliveryDateHelper.class).computeWorkOrderExpectedDeliveryDate(wo));
    }
    
    public int getQuantityReservedForWorkOrderLine(long workOrderLineID) throws ServerArchipelException {
        // Returns the quantity reserved for the work order line as an int from the reservation
        // DAO.
        return pdWorkOrderLineReservation.getQuantityReservedPerWOL(workOrderLineID);
   }
  
    public String getInternalSupplyChainStockroomsAsString(StockReservationPerGrade srg) throws ServerArchipelException {
        return stockRoomService.getInternalSupplyChainStockroomsAsString(srg);
    }

    @AbsTransactional(doCommit = true)
    public void linkPurchaseRequisitionsToReplenishmentPO(CallbackObject pl,
            List<PurchaseRequisition> purchaseRequisitions) throws ServerArchipelException {
        LinkPurchaseRequisitionsToReplenishmentPOProcessing process = Main
                .getBean(LinkPurchaseRequisitionsToReplenishmentPOProcessing.class);
        // The requisitions are linked by the processing bean and committed together at the end of
        // this method.
        process.linkPurchaseRequisitionsToReplenishmentPO(pl, purchaseRequisitions);

    }

    public List<ProductPerStock> getAllSizesNotInStockForExistingProduct(long productID,
            long stockroomID) throws ServerArchipelException {
        // The DAO method used is the NewUsed/DefSupp variant, restricted to the given existing
        // product and stockroom.
        return pdStockRoom.getAllSizesNotInStockPerNewUsedDefSuppForExistingProduct(productID, stockroomID);
    }

    public Supplier getProductDefaultSupplierForAdvancePurchasing(long businessUnitID)
            throws ServerArchipelException {
        return stockRoomService.getProductDefaultSupplierForAdvancePurchasing(businessUnitID);
        
    }

    @AbsTransactional(doCommit = true)
    public void selectPurchaseRequisitionAlternativeSupplier(
            CallbackObject pl, List<PurchaseRequisition> purchaseRequisitions, Supplier supplier)
            throws ServerArchipelException {
        SelectPurchaseRequisitionAlternativeSupplierProcessing process =  Main
                .getBean(SelectPurchaseRequisitionAlternativeSupplierProcessing.class);
        process.selectPurchaseRequisitionAlternativeSupplier(pl, purchaseRequisitions, supplier);
    }

    public List<Supplier> getExternalSuppliersWithLinkedSupplierProducts(long stockroomID,
            long laundryProductID, long laundrySizeID) throws ServerArchipelException {
        try {
            // Errors go to ExceptionHandlerServer.handle; if handling returns, null is returned
            // instead of a list.
            return pdSupplier.getExternalSuppliersWithLinkedSupplierProducts(stockroomID, laundryProductID, laundrySizeID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }
    public AggSupplierPriceTerms getAggSupplierPriceTerm(PurchaseOrderLine pol) throws ServerArchipelException {
        // Each call fetches PurchaseOrderProcessing from the container and asks it for the
        // aggregated price term of the line.
        return Main.getBean(PurchaseOrderProcessing.class).getAggSupplierPriceTerm(pol);
    }
    public AggSupplierOrderingTerms getAggSupplierOrderingTerm(
            AggSupplierProductSize supplierProductSize) throws ServerArchipelException {
        return Main.getBean(PurchaseOrderProcessing.class).getAggSupplierOrderingTerm(supplierProductSize);
    }

    @AbsTransactional(doCommit = true)
    public void selectPurchaseRequisitionAlternativeSupplierProduct(
            PurchaseRequisition purchaseRequisition, long aggSupplierProductSizeID)
            throws ServerArchipelException {
        SelectPurchaseRequisitionAlternativeSupplierProductProcessing process =  Main
                .getBean(SelectPurchaseRequisitionAlternativeSupplierProductProcessing.class);
        // The chosen aggregated supplier product size is applied to the requisition and committed.
        process.selectPurchaseRequisitionAlternativeSupplierProduct(purchaseRequisition, aggSupplierProductSizeID);
    }
    public DTOCodeDouble getPurchasePrice(long productID, long sizeDefinitionID,
            long finishingMethodID, long stockRoomID, long customerID, long currencyID)
            throws ServerArchipelException {
        // The purchase price for product, size, finishing method, stockroom and customer in the
        // given currency comes back as a code and double pair.
        return stockRoomService.getPurchasePrice(productID, sizeDefinitionID, finishingMethodID, 
                stockRoomID, customerID, currencyID);
    }

    public DTOBusinessUnit getManagedByBUForStockRoom(long stockroomID)
            throws ServerArchipelException {
        return pdStockRoom.getManagedByBUForStockRoom(stockroomID);
    }

    @AbsTransactional(doCommit = true)
    public boolean updateAggregatedPurchaseRequsionDeliveryTerms(
            List<DTOSupplierOrderingTerm> changedAggPurchaseReqList)
            throws ServerArchipelException {
        PurchaseRequisitionProcessing prProcessing = Main.getBean(PurchaseRequisitionProcessing.class);
        // Returns the processing bean's boolean and commits any changed delivery terms.
        return prProcessing.updateAggregatedPurchaseRequsionDeliveryTerms(changedAggPurchaseReqList);
    }
    public boolean existsAggregatedPurchaseRequisitionOtherUser(long supplierOrderingTermID, long stockroomID,
            long supplierID, int deliveryDays) throws ServerArchipelException {
        // deliveryDays is part of the match along with the term, stockroom and supplier.
        return pdPurchaseRequisition.existsAggregatedPurchaseRequisitionOtherUser(
                supplierOrderingTermID, stockroomID, supplierID, deliveryDays);
    }
    
    public List<PurchaseRequisition> getAllPurchaseRequisitionsForAggregate(SelectionCriteria sc)
            throws ServerArchipelException {
        PurchaseRequisitionProcessing prProcessing = Main.getBean(PurchaseRequisitionProcessing.class);
        return prProcessing.getAllPurchaseRequisitionsForAggregate(sc);
    }

    public List<DTOStockTransaction> getReceptionHistory(SelectionCriteria sc) throws ServerArchipelException {
        return pdStockTransaction.getReceptionHistory(sc);
    }
    
    public String getStandardLocationPerProductStockType(StandardLocationPerProduct stdLocPerProd) {
        return stockRoomService.getStandardLocationPerProductStockType(stdLocPerProd);
    }
    public boolean shouldDetermineDefaultStockroomUponReturn(long businessUnitID) throws ServerArchipelException{
        // True only when the unit's DETERMINESTOCKROOMUPONRETURN value is exactly "Y"; any other
        // value or none gives false.
        return "Y".equals(HelperService.getObjectByCode("BUSINESSUNITEXTRAINFO", 
                "DETERMINESTOCKROOMUPONRETURN", 1, new String[]{"BUSINESSUNIT_ID"}, 
                new Long[]{businessUnitID}, String.class));
    }
    
    @AbsTransactional(doCommit = true)
    public String fillActiveStockLocationDistance() throws ServerArchipelException{
        // The distances are filled first, and then the latest log entry for the source
        // "fill_activestocklocationdist" is read and returned as text.
        pdActiveStockLocation.fillActiveStockLocationDistance();
        return  pdAbsLog.getLatestLogForSysUserAndLogSource("fill_activestocklocationdist");
    }
    
    public ActiveStockLocation checkForIdenticalCoordinates(int xCoordinate, int yCoordinate, long businessUnitID) throws ServerArchipelException{
        // Returns the active stock location that already uses these x and y coordinates within the
        // business unit, as reported by the DAO.
        return pdActiveStockLocation.checkForIdenticalCoordinates(xCoordinate, yCoordinate, businessUnitID);
    }

    
    public void processCompletePickingEmpty(long pickListID) throws ServerArchipelException {
        // processCompletePicking reaches this through the proxy when the line ID is -1; it carries
        // no commit annotation of its own.
        stockRoomService.processCompletePickingEmpty(pickListID);
    }

    public boolean isStockRoomServicingBu(long stockRoomID, long customerID, long productID) throws ServerArchipelException {
    	// The stockroom is checked against the customer and product given, not against a business
    	// unit ID.
    	return stockRoomService.isStockRoomServicingBu(stockRoomID, customerID, productID);
    }
    
    public boolean existsStandardEmblemLocation(long stockRoomID)throws ServerArchipelException{
    	return pdStockRoomLocation.existsStandardEmblemLocation(stockRoomID);
    }

    public boolean existsStockLocationsDist(long activeStockLocationID) 
    throws ServerArchipelException{
    	return pdActiveStockLocation.existsStockLocationsDist(activeStockLocationID);
    }
    
    /**
     * Receives non-unique items into stock when there is no related PO.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void receiveItemIntoStockNonUniqueWhenNoPO(long stockRoomID, long productID, 
            long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes, 
            long reasonCodeID, boolean customerOwned, long customerRelatedID, 
            Map<Long, Integer> stockRoomLocationQuantityMap, LabelLayout labelLayout,
            long stockTransferHeaderID, boolean undoPickAndReturnToStock, String lotNumber)
    throws ServerArchipelException{
    	QualityGrade quality = new QualityGrade(qualityGradeID);
    	pdQualityGrade.loadInfo(quality);
    	// The undo-pick-and-return flag and the loaded grade together decide the transaction type.
    	// The processing call gets the stock transfer header, the lot number and a trailing -1.
    	long transactionType = stockRoomService.findTransactionType(undoPickAndReturnToStock, quality);
    	Main.getBean(ReceiveItemsInStockProcessing.class).receiveItemIntoStockNonUniqueWhenNoPO(stockRoomID, productID, 
                sizeDefinitionID, qualityGradeID, ageInWeeks, noOfWashes, reasonCodeID, customerOwned, 
                customerRelatedID, stockRoomLocationQuantityMap, stockTransferHeaderID, transactionType, lotNumber, -1);
    }
    
    /**
     * Receives unique items into stock when there is no related PO.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public List<PrintQueue> receiveItemIntoStockUniqueWhenNoPO(boolean isGenerate, String primaryID, 
            long uniqueItemID, long stockRoomID, long productID, long sizeDefinitionID, 
            long qualityGradeID, int ageInWeeks, int noOfWashes, 
            long reasonCodeID, boolean customerOwned, long customerRelatedID, 
            Map<Long, Integer> stockRoomLocationQuantityMap, boolean isTemporaryID, Modification modification1, 
            Modification modification2, Modification modification3, LabelLayout labelLayout,
            long stockTransferHeaderID, String supplierDelNoteNumber, long stockTransferLineID,
            long[] fabricCharges)  throws ServerArchipelException {
    	QualityGrade quality = new QualityGrade(qualityGradeID);
    	pdQualityGrade.loadInfo(quality);
    	// The undo flag is always false for unique items received this way. The derived type goes
    	// to the processing bean between the stock transfer header and the supplier delivery note.
    	long transactionType = stockRoomService.findTransactionType(false, quality);
    	return Main.getBean(ReceiveItemsInStockProcessing.class).receiveItemIntoStockUniqueWhenNoPO(isGenerate, primaryID, 
                uniqueItemID, stockRoomID, productID, sizeDefinitionID, 
                qualityGradeID, ageInWeeks, noOfWashes, reasonCodeID, customerOwned, 
                customerRelatedID, stockRoomLocationQuantityMap, isTemporaryID, modification1, 
                modification2, modification3, labelLayout, stockTransferHeaderID, transactionType, 
                supplierDelNoteNumber, stockTransferLineID, fabricCharges);
    }
    
    @AbsTransactional(doCommit = true)
    public void doMassCorrectionForNonUniqueStock(long stockroomID, ReasonCode reasonCode, long correctionDate) 
    throws ServerArchipelException{
        // One committed run for the whole stockroom, booked under the given reason code and
        // correction date.
        stockRoomService.doMassCorrectionForNonUniqueStock(stockroomID, reasonCode, correctionDate);
    }
    
    public boolean hasStockRoomsRegisteredForPickingFromStock(long plantID) 
    throws ServerArchipelException{
        return pdStockRoom.hasStockRoomsRegisteredForPickingFromStock(plantID);
    }

    @AbsTransactional(doCommit = true)
	public void updateWorkOrderListAtWorkstation(List<Long> workorderIDs, boolean release)
			throws ServerArchipelException {
		// release decides whether the work orders are freed or claimed for the workstation, all in
		// one committed step.
		pdWorkOrder.updateWorkOrderListAtWorkstation(workorderIDs, release);
	}
    
    @AbsTransactional(doCommit = true)
	public List<Long> blockNotInvoicedWorkOrderListAtWorkstation(List<Long> workorderIDs)
			throws ServerArchipelException {
		// Returns the work order IDs from stockRoomService and commits the blocking.
		return stockRoomService.blockNotInvoicedWorkOrderListAtWorkstation(workorderIDs);
	}
}
