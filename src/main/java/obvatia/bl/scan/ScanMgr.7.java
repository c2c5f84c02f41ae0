package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.garment.PDPickListLineOrigin;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLineReplacement;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.TwoNumbersDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

    private PDWearerEmployment pdWearerEmployment;
    private PDWearerInventory pdWearerInventory;
    private PDCustomer pdCustomer;
    private PDNonUniqueItem pdNonUniqueItem;
    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDIssueHistory pdIssueHistory;
    private PDProduct pdProduct;
    private PDWorkOrder pdWorkOrder;
    private PDWorkOrderLine pdWorkOrderLine;
    private PDReasonCode pdReasonCode;
    private PDQualityGrade pdQualityGrade;
    private PDPurchaseOrderLine pdPurchaseOrderLine;
    private PDPurchaseOrderHeader pdPurchaseOrderHeader;
    private PDReceiveInStockHistory pdReceiveInStockHistory;
    private PDWearerBudgetTransaction pdWearerBudgetTransaction;
    private PDWorkOrderLineReplacement pdWorkOrderLineReplacement;
    private PDPickListLineOrigin pdPickListLineOrigin;
    private PDCustomerActivities pdCustomerActivities;
    private PDPlant pdPlant;
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Runs in a committing transaction, so every row locked and written below is committed or
     * rolled back as one unit. Returns the per-item results from the scan procedures, with the new
     * work order status ID always inserted at index 0.
     */
    @AbsTransactional(doCommit = true)
    public List<Object> issueNonPoolItemDirectWO(long ldeliveryDate, long routeID,
            long wearerInventoryID, long workOrderLineID, long workOrderID,
            long wearerEmploymentID, long processBusinessUnitID,
            boolean issueUnique, long reasonCodeID,
            long reqQualityGradeID, long qualityGradeID, int startRentFrom,
            long lstartDateFullRent, long lendDateFullRent, long lflagStartDate,
            boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated,
            boolean outscanDelivery, String idCode, int quantity, List<UniqueItemModification> modifications,
            List<UniqueItemEmblem> emblems, long codeLabelLayoutID, long nameLabelLayoutID,
            boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem, double replacementPrice,
            boolean putMissingFlag, long lmissingFlagDate, String missingFlagRemark,
            SubstituteProduct substProduct, SubstituteSize substSize,
            List<StockReservationPerGrade> reservations, boolean issueSubstitutionFromStock,
            long uniqueItemToBeReplacedId, List<UniqueItemFlag> uiFlagMissingModifications, int optionSelected,
            long pickListId, long pickListLineOriginId, String secondaryIDCode, long stopID, TwoNumbersDTO dtoPhaseInQty,
            String referenceImmediateIssue) throws ServerArchipelException {

        List<Object> valuesToReturn = new ArrayList<>();
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        Date startDateFullRent = ABSDateUtils.fromLongToDate(lstartDateFullRent);
        Date endDateFullRent = ABSDateUtils.fromLongToDate(lendDateFullRent);
        Date flagStartDate = ABSDateUtils.fromLongToDate(lflagStartDate);
        Date missingFlagDate = ABSDateUtils.fromLongToDate(lmissingFlagDate);

        UniqueItemNonPool uniqueItem = null;
        // Picklist bookkeeping at the end happens only when both the picklist ID and the origin
        // line ID are positive.
        boolean fromPLBasedIssue = (pickListId > 0 && pickListLineOriginId > 0);

        WorkOrder workOrder = new WorkOrder(workOrderID);
        pdWorkOrder.loadInfo(workOrder);

        long statusID = workOrder.getStatus().getID();

        // A cancelled or completed work order refuses the whole issue before any row is locked or
        // written. Status codes are looked up per session locale through the cache.
        if (statusID == appServerCache.getStatusID("WO", "40",
                getSession().getLocale())) {
            throw new ServerArchipelException("Work order was set to cancelled!",
                    "Work order was set to cancelled!");
        }

        if (statusID == appServerCache.getStatusID("WO", "30",
                getSession().getLocale())) {
            throw new ServerArchipelException("Work order was set to completed!",
                    "Work order was set to completed!");
        }

        WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
        WorkOrderLine workOrderLine = new WorkOrderLine(workOrderLineID);

        WearerEmployment wearerEmployment = new WearerEmployment(wearerEmploymentID);

        // The wearer inventory and work order line rows are locked before their info is loaded.
        // The quantities read from them and written back later therefore cannot be changed by a
        // concurrent issue in between.
        pdWearerInventory.lockAndGetUpdateInfo(wearerInventory);
        pdWearerInventory.loadInfo(wearerInventory);
        pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
        pdWorkOrderLine.loadInfo(workOrderLine);

        // Attach the already loaded work order so that later reads of the request date, customer
        // and wearer employment through the line use it.
        workOrderLine.setWorkOrder(workOrder);

        pdWearerEmployment.loadRelatedInfo(wearerEmployment);

        scanService.updateMbyoChargeAfterDate(workOrderID, workOrderLine);

        // Purchase order rows are only loaded and locked when issuing from a purchase order
        // receipt. Receive history and stock updates below dereference them only under the same
        // flag.
        if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
            pdPurchaseOrderLine.loadInfo(workOrderLine.getPurchaseOrderLine());
            pdPurchaseOrderHeader.loadInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());

            pdPurchaseOrderLine.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine());
            pdPurchaseOrderHeader.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
        }

        Supplier supplier = null;
        // With advanced purchasing the business unit's default supplier wins. The product's own
        // supplier is the fallback, also when advanced purchasing returns none.
        if (scanService.hasAdvancedPurchasing()) {
            supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(processBusinessUnitID);
        }
        if (supplier == null) {
            supplier = pdProduct.getSupplierInfo(workOrderLine.getProduct().getID());
        }

        BusinessUnit processBusinessUnit = new BusinessUnit(processBusinessUnitID);
        Route route = null;

        // A route ID of -1 means no route. The null route is then passed on and set as the last
        // out route.
        if (routeID != -1) {
            route = new Route(routeID);
        }

        ReasonCode reasonCode = new ReasonCode(reasonCodeID);
        pdReasonCode.loadInfo(reasonCode);

        Customer relatedCustomer = null;
        // When the issue is not customer related, relatedCustomer stays null here. The unique
        // branch may still set it to the wearer's customer for customer-owned or sold items.
        if (customerRelated) {
            relatedCustomer = wearerEmployment.getWearer().getCustomer().getRelatedCustomer();
        }

        QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
        QualityGrade requestedGrade = new QualityGrade(reqQualityGradeID);
        List cachedQG = new ArrayList();

        Date today = new Date(System.currentTimeMillis());
        boolean hasBatchJob = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
        int determineStartRent = 0;
        // A missing or unreadable DETERMINESTARTRENT setting is only logged and treated as 0. With
        // 0, the work order start rent date is stored below.
        try {
            determineStartRent = systemSettingsAndModulesMgr.getIntSettingValue("DETERMINESTARTRENT");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            determineStartRent = 0;
        }
        long codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(codeLabelLayoutID);
        long nameLabelPrinterID = scanService.getConfiguredLabelPrinterID(nameLabelLayoutID);

        // The reference is only kept for purchase orders of order type 0
        if (workOrderLine.getPurchaseOrderLine() == null || workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() == null || workOrderLine
                .getPurchaseOrderLine().getPurchaseOrderHeader().getOrdertype() != 0) {
            referenceImmediateIssue = null;
        }

        // A scanned ID code identifies exactly one item, so the requested quantity is forced to 1.
        // Every quantity-based update below then counts one.
        if (idCode != null && !"".equals(idCode)) {
            quantity = 1;
        }

        BusinessUnit processBU = null;
        // The process business unit is only looked up when an ID code has to be generated and the
        // work order has a customer. Otherwise a plain generated code is used.
        if ((idCode == null || "".equals(idCode)) && workOrder.getCustomer() != null) {
            processBU = pdCustomerActivities.getProcessBUInfoForCustomerAndProduct(workOrder.getCustomer().getID(), wearerInventory.getProduct().getID());
        }
        String plantCode = pdPlant.getPlantCodeForBusinessUnit(processBusinessUnitID);

        pdQualityGrade.loadInfo(qualityGrade);
        // The loaded grade is put in a cache list that is handed to each issue call, so it is
        // shared across loop iterations.
        cachedQG.add(qualityGrade);

        ProductListPerCustomer plpc = scanService.getProductListPerCustomer(wearerEmployment.getWearer().getCustomer().getID(),
                workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(),
                workOrderLine.getFinishingMethod().getID(), ABSDateUtils.fromDateToLong(deliveryDate));

        ScanProcedures scanProcedures = getScanProcedures();

        // One iteration per unit. Each unit takes its own garment sequence number from the wearer
        // inventory, including non-unique issues.
        for (int i = 0; i < quantity; i++) {

            int garmSeqNo = scanService.getNextSequenceWearerInventory(wearerInventoryID);

            if (issueUnique) {

                if (issueSubstitutionFromStock) {
                    // When the substitute comes from stock, the scanned item is reused. A
                    // temporary ID is replaced by the scanned code and is no longer marked
                    // temporary.
                    uniqueItem = (UniqueItemNonPool) scanProcedures.getCurrentUniqueItem(idCode);
                    if (uniqueItem.getUniqueItemFixedInfo().isTemporaryID()) {
                        uniqueItem.setPrimaryID(idCode);
                        uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);
                    }
                } else {
                    uniqueItem = new UniqueItemNonPool();
                }

                if (idCode != null && !"".equals(idCode)) {
                    uniqueItem.setPrimaryID(idCode);
                } else if (workOrder.getCustomer() != null && processBU != null) {
                    uniqueItem.setPrimaryID(scanService.generateIdCodeBU(1, processBU.getID(), processBU.getCode()));
                } else {
                    uniqueItem.setPrimaryID(scanService.generateIdCode(1));
                }

                if (secondaryIDCode != null) {
                    uniqueItem.setSecondaryID(secondaryIDCode);
                }
                // Some settings copy the primary ID into the secondary ID. This overrides any
                // secondary ID passed in.
                if (scanService.isAssignIDCodeToSecondary(processBusinessUnitID, 1, uniqueItem.getPrimaryID(), plantCode)) {
                    uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
                }

                List processedEmblems = new ArrayList();

                if (emblems != null) {
                    for (UniqueItemEmblem uie : emblems) {
                        UniqueItemEmblem uie1 = (UniqueItemEmblem) uie.makeCopy();
                        // Emblem quantities are split evenly per item by integer division, for
                        // example 5 emblems over 2 items gives 2 each. With an ID code, quantity
                        // is 1 and the full amount goes to the item.
                        uie1.setQuantity(uie.getQuantity() / quantity);
                        processedEmblems.add(uie1);
                    }
                }

                if (substProduct != null) {
                    uniqueItem.setSubstituteWorkOrderLine(workOrderLine);
                }

                // Sold or customer-owned items need an owning customer. Without a related
                // customer, the wearer's own customer is used and stays set for the remaining
                // iterations and history records.
                boolean issueCustomerOwned = itemWillBeSold || uniqueItem.isCustomerOwned();
                if (issueCustomerOwned && relatedCustomer == null) {
                    relatedCustomer = wearerEmployment.getWearer().getCustomer();
                }

                valuesToReturn.addAll(scanProcedures.issueNonPoolUniqueItem(true, wearerInventory, workOrderLine.getProduct(),
                        workOrderLine.getSizeDefinition(), workOrderLine.getFinishingMethod(), wearerEmployment, workOrderID,
                        processBusinessUnit, deliveryDate, route, startRentFrom, startDateFullRent,
                        endDateFullRent, reasonCode, flagStartDate, supplier,
                        supplier != null ? supplier.getCurrency() : null,
                        relatedCustomer, itemWillBeSold, itemFreeOfCharge,
                        qualityGrade, requestedGrade, garmSeqNo, false, uniqueItem, modifications,
                        processedEmblems, codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID,
                        true, calledFromReceiveItemsFromPO, workOrderLine.getPurchaseOrderLine(), issueAsLeaseItem,
                        replacementPrice, putMissingFlag, missingFlagDate, missingFlagRemark,
                        substProduct, substSize, workOrderLine, issueCustomerOwned, false, false, uiFlagMissingModifications, optionSelected, stopID,
                        dtoPhaseInQty, plpc, cachedQG));

                // Without outscan delivery, the item is out-scanned right away. The batch job and
                // flags are cleared first, and the route's last out route and date are set from
                // this issue.
                if (!outscanDelivery) {
                    getSession().setCurrentBatchJob(null);
                    uniqueItem.setAllUniqueItemFlags(null);
                    if (uniqueItem.getUniqueItemRoute() != null) {
                        uniqueItem.getUniqueItemRoute().setLastOutRoute(route);
                        uniqueItem.getUniqueItemRoute().setLastOutDate(deliveryDate);
                    }

                    scanProcedures.processOutScan(uniqueItem, null, true, true, null, null, -1L, true, 0L, null, false, null, reasonCodeID, -1);
                }

                if (calledFromReceiveItemsFromPO) {

                    ReceiveInStockHistory receiveInStockHistory = uniqueItem.makeReceiveInStockHistory(getSession().toUserSession(),
                            workOrderLine.getPurchaseOrderLine(), 0, referenceImmediateIssue);
                    pdReceiveInStockHistory.create(receiveInStockHistory);

                }

                if (scanService.hasModuleNoDeliveryReasons() && hasBatchJob) {
                    // Only the first unit replaces the given old unique item. Later units pass -1
                    // so that the same item is not linked twice.
                    pdWorkOrderLineReplacement.
                            updateWorkOrderLineReplacementForIssue(workOrderLineID, i == 0 ? uniqueItemToBeReplacedId : -1L, uniqueItem.getID(),
                                    wearerInventory.getID());
                }

            } else {

                // Non-unique items are issued per unit here. The combined issue history, receive
                // history and sales records are written once after the loop, using the total
                // quantity.
                wearerInventory.setWearerEmployment(wearerEmployment);

                valuesToReturn.addAll(scanProcedures.issueNonPoolNonUniqueItem(wearerInventory, wearerEmployment,
                        startDateFullRent, flagStartDate, reasonCode,
                        itemFreeOfCharge, garmSeqNo, codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID,
                        putMissingFlag, missingFlagDate, substProduct, substSize, workOrderLineID));

            }
        }

        boolean detStartRentNotAtMomentOfGenWO = determineStartRent == 1;
        // Setting value 1 updates only the replaced flags. Otherwise start rent information is
        // also written to the flags. Any quantity not covered by unique item flags falls through
        // to non-unique item flags, for example 3 issued with 2 unique flags updated sends 1 to
        // the non-unique flags.
        int qtyUpdated = detStartRentNotAtMomentOfGenWO ? pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(workOrderLineID, -1L, quantity)
                : pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(workOrderLineID, -1L, quantity,
                        true, startRentFrom, startDateFullRent, true, true);

        if (qtyUpdated < quantity) {
            pdNonUniqueItem.updateNonUniqueItemFlagWhenReplaced(workOrderLineID, -1L, quantity - qtyUpdated);
        }

        // A normal issue on a line that already has substitutes also settles the substitute flags,
        // with the same unique-then-non-unique overflow.
        if (substProduct == null && workOrderLine.getQuantitySubstitute() > 0) {
            int qtyUpdated2 = pdUniqueItemFlag.updateUniqueItemFlagWhenSubstitute(workOrderLineID, quantity);
            if (qtyUpdated2 < quantity) {
                pdNonUniqueItem.updateNonUniqueItemFlagWhenSubstitute(workOrderLineID, quantity - qtyUpdated2);
            }
        }

        if (issueUnique == false) {

            // Assumes the line has a purchase order line and header whenever this flag is set.
            // There is no null check here, unlike the other uses.
            if (calledFromReceiveItemsFromPO) {

                ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(getSession().getCurrentBusinessUnit(),
                        workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom(), reasonCode, workOrderLine
                                .getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer(),
                        workOrderLine.getProduct(), workOrderLine.getSizeDefinition(), requestedGrade, (workOrderLine
                                .getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() != null), 0, 0, quantity,
                        workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseOrderNumber(),
                        getSession().getWorkstationCode());

                receiveInStockHistory.setSupplierDelNoteNumber(referenceImmediateIssue);
                receiveInStockHistory.setPurchaseOrderLine(workOrderLine.getPurchaseOrderLine());
                pdReceiveInStockHistory.create(receiveInStockHistory);

            }

            IssueHistory issueHistory = NonUniqueItem.makeIssueHistory(getSession().toUserSession(),
                    processBusinessUnit, wearerEmployment.getWearer().getCustomer(), relatedCustomer,
                    startRentFrom == 1 ? new Date(System.currentTimeMillis()) : deliveryDate, itemFreeOfCharge,
                    itemWillBeSold, qualityGrade,
                    requestedGrade, reasonCode, workOrderLine.getProduct(), workOrderLine.getSizeDefinition(), wearerEmployment);

            issueHistory.setQuantity(quantity);

            // For a substitute, the history records the substitute product and size, and the
            // ordered product and size as the substituted ones. The grade is overridden only if
            // the substitute size has one.
            if (substProduct != null) {
                issueHistory.setProduct(substProduct.getProduct());
                issueHistory.setSizeDefinition(substSize.getSize());
                if (substSize.getQualityGrade() != null) {
                    issueHistory.setIssueGrade(substSize.getQualityGrade());
                }
                issueHistory.setSubstituteProduct(workOrderLine.getProduct());
                issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
            }

            if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
                issueHistory.setStockRoom(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom());
            }
            getScanProcedures().postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit, null, wearerInventory.getWearerEmployment(), quantity);
            issueHistory.setWorkOrder(workOrder);
            getScanProcedures().setIssueHistoryExchangeChargeStatus(issueHistory, workOrder.getID(), wearerEmployment);

            pdIssueHistory.create(issueHistory);

            Customer customerForEmblems = wearerEmployment.getWearer().getCustomer();
            scanProcedures.updateUIEmblems(emblems, null, workOrderLine.getProduct(), issueHistory,
                    customerForEmblems, wearerEmployment.getDistributionPoint(),
                    wearerEmployment, reasonCode,
                    getScanProcedures().computeEmblemHistoryStatus(itemFreeOfCharge, customerForEmblems), quantity, workOrderLine.getID());

            if (itemWillBeSold) {

                Customer customer = wearerInventory.getWearerEmployment().getWearer().getCustomer();
                StockRoom stockRoom = null;
                if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
                    stockRoom = workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom();
                }

                scanProcedures.createGarmentSalesHistory(null, customer,
                        wearerEmployment.getDistributionPoint().getDepartment(), wearerEmployment.getDistributionPoint(),
                        wearerEmployment, workOrderLine.getProduct(),
                        workOrderLine.getSizeDefinition(), requestedGrade, customerRelated, quantity, 0.0, stockRoom,
                        workOrderLine, 0, reasonCode);

            }
        }

        boolean isWorkorderLineCompleted = false;

        // Completion compares ordered quantity with either the filled or the substitute count,
        // depending on which one this issue increases. It is an exact equality, so overshooting
        // does not count as completed.
        if (substProduct == null) {
            workOrderLine.setQuantityFilled(workOrderLine.getQuantityFilled() + quantity);
            isWorkorderLineCompleted = workOrderLine.getQuantityOrdered() == workOrderLine.getQuantityFilled();
        } else {
            workOrderLine.setQuantitySubstitute(workOrderLine.getQuantitySubstitute() + quantity);
            isWorkorderLineCompleted = workOrderLine.getQuantityOrdered() == workOrderLine.getQuantitySubstitute();
        }

        // The completion date is stamped whenever nothing is left to do, including on over-issue.
        if (workOrderLine.getQuantityTODO() <= 0) {
            workOrderLine.setCompletionDate(new Date(System.currentTimeMillis()));
        }

        if (workOrderLine.getReplaceOption() == 1 && workOrderLine.getOldWearerInventory() != null) {
            pdWearerInventory.updateQtyToBeReturnedDecreaseMaxForOldWI(workOrderLine.getOldWearerInventory().getID(), workOrderLine, quantity);
        }

        // Settings 0 and 2 store the start rent date on the line and work order now. Setting 1
        // leaves them for a later time.
        if (determineStartRent == 0 || determineStartRent == 2) {
            workOrderLine.setStartRentDate(startDateFullRent);
            workOrder.setStartRentFrom(startRentFrom);
            workOrder.setStartRentDate(startDateFullRent);
            pdWorkOrder.storeInfo(workOrder);
        }

        // The line must be stored before the work order status is recomputed, since the status
        // update reads the line quantities from the database.
        pdWorkOrderLine.storeInfo(workOrderLine);

        long newWorkOrderStatusID = pdWorkOrder.updateWorkOrderStatus(workOrderID);

        // Swing suit applies only when the customer delivers swing suits and the product list
        // billing method is 1.
        boolean isSwingSuit = wearerEmployment.getWearer().getCustomer().isSwingSuitDelivery() && plpc.getBillingMethod() == 1;

        pdWearerInventory.updateWearerInventoryForIssueWO(wearerInventoryID,
                quantity, itemFreeOfCharge, isSwingSuit, workOrderLine.getID(), workOrderLine.getWorkOrder().getRequestDate(),
                false, true, isWorkorderLineCompleted);

        if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
            scanService.updateStockAndPurchaseOrderInfo(true, workOrderLine, quantity, reqQualityGradeID);
        }

        // Passive stock reservations are only consumed for substitute products that record passive
        // stock.
        if (substProduct != null && substProduct.getProduct().isRecordPassiveStock()) {
            scanService.updateNonUniqueStockNoWO(reservations, false, reasonCodeID, pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
        }

        if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)) {
            pdWorkOrder.loadInfo(workOrderLine.getWorkOrder());
            Customer c = pdCustomer.getCustomerMinimalInfo(workOrderLine.getWorkOrder().getCustomer().getID());
            if (c.isWearerGarmentsBudget()) {
                // The actual budget for today is read. Indexes 1 and 2 of the returned array are
                // narrowed to int for the budget transaction.
                long[] wearerActBudget = pdWearerEmployment.getWearerActualBudget(wearerEmploymentID, today, today);
                pdWearerBudgetTransaction.updateBudgetForIssue(workOrderLine.getWorkOrder().getWearerEmployment().getID(),
                        workOrderLine.getProduct().getID(), workOrderLine.getWorkOrder().getWorkOrderNumber(),
                        workOrderLine.getWearerGarmentBudgetValue(), (int) wearerActBudget[1],
                        (int) wearerActBudget[2], quantity, issueUnique);
            }

        }

        if (fromPLBasedIssue) {
            pdPickListLineOrigin.updatePLIssuedQuantityFromPLBasedIssue(quantity, pickListId, pickListLineOriginId, workOrderID);
        }

        // The status goes first so that callers find it at a fixed position ahead of the per-item
        // results.
        valuesToReturn.add(0, Long.valueOf(newWorkOrderStatusID));

        return valuesToReturn;
    }
}
