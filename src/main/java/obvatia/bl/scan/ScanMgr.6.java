package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.TwoNumbersDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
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

    private PDUniqueItem pdUniqueItem;
    private PDWearerEmployment pdWearerEmployment;
    private PDWearerInventory pdWearerInventory;
    private PDCustomer pdCustomer;
    private PDIssueHistory pdIssueHistory;
    private PDProduct pdProduct;
    private PDStockReservationPerGrade pdStockReservationPerGrade;
    private PDStockDefinitionPerItem pdStockDefinitionPerItem;
    private PDWearerBudgetTransaction pdWearerBudgetTransaction;
    private PDRoute pdRoute;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @AbsTransactional(doCommit = true)
    public List<IPrintQueue> issueNonPoolItemFromStock(long ldeliveryDate, long routeID, long wearerInventoryID,
            long processBusinessUnitID, boolean issueUnique, long reasonCodeID, long reqQualityGradeID,
            long qualityGradeID, int startRentFrom, long lstartDateFullRent, long lendDateFullRent, long lflagStartDate,
            boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated, boolean outscanDelivery,
            boolean fromUniqueStock, List<Integer> typeOfStock, String idCode, int quantity,
            List<UniqueItemModification> modifications, List<UniqueItemEmblem> emblems, long codeLabelLayoutID,
            long nameLabelLayoutID, List<StockReservationPerGrade> stockReservations, boolean issueAsLeaseItem,
            double replacementPrice, boolean putMissingFlag, long lmissingFlagDate, String missingFlagRemark,
            SubstituteProduct substProduct, SubstituteSize substSize, boolean updateUniqueItemsProductSize,
            boolean calledFromDirectIssue, List<UniqueItemFlag> uiFlagMissingModifications, long wearerEmploymentID,
            long customerID, long plpcID, long stopID, TwoNumbersDTO dtoPhaseInQty, String secondaryID)
            throws ServerArchipelException {

        List<IPrintQueue> valuesToReturn = new ArrayList<IPrintQueue>();

        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
        Date startDateFullRent = ABSDateUtils.fromLongToDate(lstartDateFullRent);
        Date endDateFullRent = ABSDateUtils.fromLongToDate(lendDateFullRent);
        Date flagStartDate = ABSDateUtils.fromLongToDate(lflagStartDate);
        Date missingFlagDate = ABSDateUtils.fromLongToDate(lmissingFlagDate);

        UniqueItemNonPool uniqueItem = null;

        SizeDefinition unfinishedSDef = null;
        boolean fromModifiedStock = false;
        boolean oldCustomerOwned = false;
        Customer oldCustomerRelated = null;
        Product oldProduct = null;

        int wearerGarmentBudgetValue = -1;
        // The budget is checked only when employment, customer and plpcID are all positive;
        // otherwise -1 is kept and passed to the budget update at the end. The requested count
        // mirrors the quantity rule below: 1 when an ID code is given, otherwise quantity.
        if (wearerEmploymentID > 0 && customerID > 0 && plpcID > 0) {
            wearerGarmentBudgetValue = scanService.validateWearerGarmentBudget(wearerEmploymentID, customerID, plpcID,
                    idCode != null && !"".equals(idCode) ? 1 : quantity);
        }

        WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
        // The wearer inventory row is locked before it is read. The quantity and date changes made
        // after the loop are then written back by storeInfo without a concurrent issue overwriting
        // them.
        pdWearerInventory.lockAndGetUpdateInfo(wearerInventory);
        pdWearerInventory.loadInfo(wearerInventory);
        pdProduct.loadInfo(wearerInventory.getProduct());
        pdWearerEmployment.loadRelatedInfo(wearerInventory.getWearerEmployment());

        Supplier supplier = null;
        if (scanService.hasAdvancedPurchasing()) {
            supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(processBusinessUnitID);
        }
        if (supplier == null) {
            supplier = pdProduct.getSupplierInfo(wearerInventory.getProduct().getID());
        }

        BusinessUnit processBusinessUnit = new BusinessUnit(processBusinessUnitID);
        Route route = null;
        if (routeID != -1) {
            route = new Route(routeID);
        }
        if (route != null) {
            pdRoute.loadInfo(route);
        }
        ReasonCode reasonCode = new ReasonCode(reasonCodeID);
        Customer relatedCustomer = null;
        if (customerRelated) {
            relatedCustomer = wearerInventory.getWearerEmployment().getWearer().getCustomer().getRelatedCustomer();
        }

        QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
        // A substitute size that carries its own grade overrides the grade passed in. Every issue
        // in the loop then uses that grade. This reads substSize whenever substProduct is set, so
        // the two are expected to come together.
        if (substProduct != null && substSize.getQualityGrade() != null) {
            qualityGrade = substSize.getQualityGrade();
        }
        QualityGrade requestedGrade = new QualityGrade(reqQualityGradeID);
        List<QualityGrade> cachedQG = new ArrayList<QualityGrade>();

        long codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(codeLabelLayoutID);
        long nameLabelPrinterID = scanService.getConfiguredLabelPrinterID(nameLabelLayoutID);

        long oldQualityGradeID = -1;
        StockRoomLocation oldSrl = null;
        ScanProcedures scanProcedures = getScanProcedures();

        // An ID code means exactly one specific item is issued, so quantity is forced to 1
        // whatever the caller passed. This must happen before the array and loop below are sized,
        // because the stock, budget and history updates after the loop all count with this value.
        if (idCode != null && !("").equals(idCode)) {
            quantity = 1;
        }

        // Slots are filled only when new unique items are created (issueUnique without
        // fromUniqueStock). The per-item issue history loop further down reads this array only in
        // that same case, so every slot it touches is set.
        UniqueItemNonPool[] uinpGenerated = new UniqueItemNonPool[quantity];
        for (int i = 0; i < quantity; i++) {

            // Each issued item takes its own garment sequence number, even in the non-unique
            // branch.
            int garmSeqNo = scanService.getNextSequenceWearerInventory(wearerInventory.getID());

            if (issueUnique) {
                if (fromUniqueStock) {
                    uniqueItem = (UniqueItemNonPool) scanService.getUniqueItemForIssue(idCode);
                    // An item stocked under a temporary ID takes the scanned code as its primary
                    // ID and stops being temporary.
                    if (uniqueItem.getUniqueItemFixedInfo().isTemporaryID()) {
                        uniqueItem.setPrimaryID(idCode);
                        uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);
                    }
                    // The item's pre-issue grade, location, ownership, related customer, size and
                    // product are kept here. The passive stock update after the loop needs the
                    // state the item had in stock, not the state after issue.
                    oldQualityGradeID = uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID();
                    oldSrl = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
                    oldCustomerOwned = uniqueItem.isCustomerOwned();
                    oldCustomerRelated = uniqueItem.getRelatedCustomer();
                    unfinishedSDef = uniqueItem.getSizeDefinition();
                    oldProduct = uniqueItem.getProduct();

                    List<UniqueItemModification> modificatons = pdUniqueItem.loadAllModifications(uniqueItem.getID());
                    if (modificatons != null && !modificatons.isEmpty()) {
                        Iterator<UniqueItemModification> it = modificatons.iterator();
                        // The scan stops at the first modification that is not stock with a
                        // standard size. One such modification marks the item as coming from
                        // modified stock.
                        while (it.hasNext() && !fromModifiedStock) {
                            Modification m = it.next();
                            if (m != null && !m.isStockWithStandardSize()) {
                                fromModifiedStock = true;
                            }
                        }
                    }
                } else {
                    uniqueItem = new UniqueItemNonPool();
                    if (idCode != null && !("").equals(idCode)) {
                        uniqueItem.setPrimaryID(idCode);
                    } else {
                        uniqueItem.setPrimaryID(scanService.generateIdCode(1));
                    }

                    // The generated or scanned primary ID is copied to the secondary ID only when
                    // the business unit is configured for it. An explicit secondaryID below still
                    // overrides it.
                    if (scanService.isAssignIDCodeToSecondary(processBusinessUnitID, 1, uniqueItem.getPrimaryID())) {
                        uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
                    }

                    uinpGenerated[i] = uniqueItem;
                }
                if (secondaryID != null) {
                    uniqueItem.setSecondaryID(secondaryID);

                }

                // typeOfStock must hold at least quantity entries. Type 3 means the item comes
                // from customer-owned stock.
                int stockType = typeOfStock.get(i);
                boolean fromCustomerOwnedStock = stockType == 3;
                boolean issueCustomerOwned = itemWillBeSold || uniqueItem.isCustomerOwned() || fromCustomerOwnedStock;

                // Once set here, relatedCustomer stays set for the rest of the loop and for the
                // non-unique issue history. A later item in the same call therefore keeps the
                // wearer's customer even if that item is not customer owned.
                if (issueCustomerOwned && relatedCustomer == null) {
                    relatedCustomer = wearerInventory.getWearerEmployment().getWearer().getCustomer();
                }

                valuesToReturn.addAll(scanProcedures.issueNonPoolUniqueItem(false, wearerInventory,
                        wearerInventory.getProduct(), wearerInventory.getSizeDefinition(),
                        wearerInventory.getFinishingMethod(), wearerInventory.getWearerEmployment(), -1L,
                        processBusinessUnit, deliveryDate, route, startRentFrom, startDateFullRent, endDateFullRent,
                        reasonCode, flagStartDate, supplier, supplier != null ? supplier.getCurrency() : null,
                        relatedCustomer, itemWillBeSold, itemFreeOfCharge, qualityGrade, requestedGrade,
                        garmSeqNo, true, uniqueItem, modifications, emblems, codeLabelLayoutID,
                        nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID, fromUniqueStock, issueAsLeaseItem,
                        replacementPrice, putMissingFlag, missingFlagDate, missingFlagRemark, substProduct, substSize,
                        null, issueCustomerOwned, updateUniqueItemsProductSize, calledFromDirectIssue,
                        uiFlagMissingModifications,
                        0, stopID, dtoPhaseInQty, cachedQG));

                // Unless this is an outscan delivery, the item is outscanned at once. Its flags
                // are cleared and its last-out route and date are set to this delivery before
                // processOutScan runs.
                if (!outscanDelivery) {
                    uniqueItem.setAllUniqueItemFlags(null);

                    if (uniqueItem.getUniqueItemRoute() != null) {
                        uniqueItem.getUniqueItemRoute().setLastOutRoute(route);
                        uniqueItem.getUniqueItemRoute().setLastOutDate(deliveryDate);
                    }

                    // Only a missing finishing method is filled in from the wearer inventory. An
                    // existing one is kept.
                    if (uniqueItem.getFinishingMethod() == null) {
                        uniqueItem.setFinishingMethod(wearerInventory.getFinishingMethod());
                    }

                    scanProcedures.processOutScan(uniqueItem, null, true, true, null, null, -1, true, 0, null, false,
                            null, reasonCodeID, -1);
                }
            } else {
                valuesToReturn.addAll(scanProcedures.issueNonPoolNonUniqueItem(wearerInventory,
                        wearerInventory.getWearerEmployment(), startDateFullRent, flagStartDate, reasonCode,
                        itemFreeOfCharge, garmSeqNo, codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID,
                        nameLabelPrinterID, putMissingFlag, missingFlagDate, substProduct, substSize,
                        0));
            }

        }

        if (!fromUniqueStock) {
            if (!issueUnique) {
                StockReservationPerGrade srg = null;
                if (stockReservations != null && !stockReservations.isEmpty()) {
                    StockReservationPerGrade srg1 = stockReservations.get(0);
                    // Only the first reservation is used. It is copied so that loading its info
                    // does not alter the caller's list, which is passed unchanged to the
                    // non-unique stock update later.
                    srg = (StockReservationPerGrade) srg1.makeCopy();

                    pdStockReservationPerGrade.loadInfo(srg);
                    pdStockDefinitionPerItem.loadInfo(srg.getStockDefinitionPerItem());
                }

                IssueHistory issueHistory = NonUniqueItem.makeIssueHistory(getSession().toUserSession(),
                        processBusinessUnit, wearerInventory.getWearerEmployment().getWearer().getCustomer(),
                        relatedCustomer,
                        startRentFrom == 1 ? new Date(System.currentTimeMillis()) : deliveryDate,
                        itemFreeOfCharge, itemWillBeSold, qualityGrade, requestedGrade, reasonCode,
                        wearerInventory.getProduct(), wearerInventory.getSizeDefinition(),
                        wearerInventory.getWearerEmployment());
                // A single issue history covers the whole non-unique quantity, unlike the unique
                // branch, which writes one history per item.
                issueHistory.setQuantity(quantity);
                if (srg != null && srg.getStockDefinitionPerItem() != null) {
                    issueHistory.setStockRoom(srg.getStockDefinitionPerItem().getStockRoom());
                }

                // With a substitute, the history records the substitute as the issued product and
                // size. The wearer inventory's product and size are stored as the substitute
                // fields.
                if (substProduct != null) {
                    issueHistory.setProduct(substProduct.getProduct());
                    issueHistory.setSizeDefinition(substSize.getSize());
                    if (substSize.getQualityGrade() != null) {
                        issueHistory.setIssueGrade(substSize.getQualityGrade());
                    }
                    issueHistory.setSubstituteProduct(wearerInventory.getProduct());
                    issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
                }

                getScanProcedures().postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit, null,
                        wearerInventory.getWearerEmployment(), quantity);
                issueHistory.setWorkOrder(null);

                issueHistory.setOriginalGrade(srg != null ? srg.getQualityGrade() : null);
                issueHistory.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
                issueHistory.setStockRoomLocation(srg != null ? srg.getFirstLocation() : null);

                issueHistory.setFromNonUniqueStock(true);
                pdIssueHistory.create(issueHistory);

                Customer customerForEmblems = wearerInventory.getWearerEmployment().getWearer().getCustomer();
                scanProcedures.updateUIEmblems(emblems, null, wearerInventory.getProduct(), issueHistory,
                        customerForEmblems, wearerInventory.getWearerEmployment().getDistributionPoint(),
                        wearerInventory.getWearerEmployment(), reasonCode,
                        getScanProcedures().computeEmblemHistoryStatus(itemFreeOfCharge, customerForEmblems), quantity, 0);

                if (itemWillBeSold) {
                    WearerEmployment wearerEmployment = wearerInventory.getWearerEmployment();
                    Customer customer = wearerInventory.getWearerEmployment().getWearer().getCustomer();

                    scanProcedures.createGarmentSalesHistory(null, customer,
                            wearerEmployment.getDistributionPoint().getDepartment(),
                            wearerEmployment.getDistributionPoint(), wearerEmployment, wearerInventory.getProduct(),
                            wearerInventory.getSizeDefinition(), requestedGrade, customerRelated, quantity, 0,
                            srg != null && srg.getStockDefinitionPerItem() != null ? srg.getStockDefinitionPerItem().getStockRoom() : null, null, 0, reasonCode);
                }
            } else {
                // create 1 issue history for each unique item
                for (int i = 0; i < uinpGenerated.length; i++) {
                    StockReservationPerGrade srg = null;
                    if (stockReservations != null && !stockReservations.isEmpty()) {
                        StockReservationPerGrade srg1 = stockReservations.get(0);
                        srg = (StockReservationPerGrade) srg1.makeCopy();

                        pdStockReservationPerGrade.loadInfo(srg);
                        pdStockDefinitionPerItem.loadInfo(srg.getStockDefinitionPerItem());
                    }

                    // The "20" status check reads uniqueItem, which after the loop is the last
                    // item generated. The same date decision therefore applies to every history
                    // written here.
                    IssueHistory issueHistory = uinpGenerated[i].makeIssueHistory(getSession().toUserSession(),
                            uniqueItem.getStatus().getCode().equals("20") ? new Date(System.currentTimeMillis()) : null,
                            wearerInventory.getWearerEmployment().getWearer().getCustomer(), requestedGrade.getID(),
                            itemFreeOfCharge);

                    if (srg != null && srg.getStockDefinitionPerItem() != null) {
                        issueHistory.setStockRoom(srg.getStockDefinitionPerItem().getStockRoom());
                    }

                    if (substProduct != null) {
                        issueHistory.setProduct(substProduct.getProduct());
                        issueHistory.setSizeDefinition(substSize.getSize());
                        if (substSize.getQualityGrade() != null) {
                            issueHistory.setIssueGrade(substSize.getQualityGrade());
                        }
                        issueHistory.setSubstituteProduct(wearerInventory.getProduct());
                    }
                    // Unlike the non-unique branch, the substitute size definition is set even
                    // when there is no substitute product.
                    issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
                    getScanProcedures().postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit,
                            uniqueItem, wearerInventory.getWearerEmployment(), 0);

                    issueHistory.setWearerEmployment(wearerInventory.getWearerEmployment());
                    issueHistory.setDistributionPoint(wearerInventory.getWearerEmployment().getDistributionPoint());
                    if (issueHistory.getCustomer() != null) {
                        issueHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(issueHistory.getCustomer().getID(),
                                issueHistory.getProduct().getID(), true, false));
                    }
                    issueHistory.setWorkOrder(null);

                    pdIssueHistory.create(issueHistory);

                    List<UniqueItemEmblem> processedEmblems = new ArrayList<UniqueItemEmblem>();
                    if (emblems != null) {
                        for (UniqueItemEmblem uie : emblems) {
                            UniqueItemEmblem uie1 = (UniqueItemEmblem) uie.makeCopy();
                            // Emblem quantities are split evenly across the items by integer
                            // division. For example, 5 emblems over quantity 2 gives 2 per item,
                            // and the remainder is not assigned.
                            uie1.setQuantity(uie.getQuantity() / quantity);
                            processedEmblems.add(uie1);
                        }
                    }

                    scanProcedures.updateUIEmblems(processedEmblems, uinpGenerated[i],
                            wearerInventory.getProduct(), issueHistory,
                            wearerInventory.getWearerEmployment().getWearer().getCustomer(),
                            wearerInventory.getWearerEmployment().getDistributionPoint(),
                            wearerInventory.getWearerEmployment(), reasonCode, issueHistory.getIssueStatus(), 1, 0);
                }
            }
        }

        // This runs before the counts are increased. An inventory that had nothing out gets today
        // as its active date, and an inactive date already in the past is moved up to today.
        if (wearerInventory.getFreeOfChargeQty() + wearerInventory.getCircInventory() == 0) {
            Date today = new Date(System.currentTimeMillis());
            wearerInventory.setDateActive(today);
            if (wearerInventory.getDateInActive().before(today)) {
                wearerInventory.setDateInActive(today);
            }
        }

        if (itemFreeOfCharge) {
            wearerInventory.setFreeOfChargeQty(wearerInventory.getFreeOfChargeQty() + quantity);
        } else {
            wearerInventory.setCircInventory(wearerInventory.getCircInventory() + quantity);
            if (wearerInventory.getWearerEmployment().getWearer().getCustomer().isSwingSuitDelivery()
                    && wearerInventory.getCircInventory() > wearerInventory.getMaxInventory() / 2
                    && wearerInventory.getSwingSuitStatus() != 2
                    && scanService.getBillingMethod(plpcID) == 1) {
                wearerInventory.setSwingSuitStatus((short) 1);
            }
        }

        // A single store persists both the date changes and the quantity changes on the locked
        // row.
        pdWearerInventory.storeInfo(wearerInventory);

        // Passive stock is updated against the wearer's own product only when no substitute is
        // used. With a substitute, the block below updates stock when the substitute product
        // records passive stock.
        if (wearerInventory.getProduct().isRecordPassiveStock() && substProduct == null) {
            if (fromUniqueStock) {
                // The location saved before the issue is put back on the item so that the stock
                // update sees where it was taken from.
                uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl);
                scanService.updateUniqueStockNoWO(uniqueItem, unfinishedSDef, fromModifiedStock, oldQualityGradeID,
                        oldCustomerOwned, oldCustomerRelated, reasonCodeID, oldProduct,
                        pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
            } else {
                // oldCustomerOwned is only set in the unique-stock branch, so here it is always
                // false.
                scanService.updateNonUniqueStockNoWO(stockReservations, oldCustomerOwned, reasonCodeID,
                        pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()), wearerInventory);
            }
        }

        if (substProduct != null && substProduct.getProduct().isRecordPassiveStock()) {
            if (fromUniqueStock) {
                uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(oldSrl);
                scanService.updateUniqueStockNoWO(uniqueItem, unfinishedSDef, fromModifiedStock, oldQualityGradeID,
                        oldCustomerOwned, oldCustomerRelated, reasonCode.getID(), oldProduct,
                        pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
            } else {
                scanService.updateNonUniqueStockNoWO(stockReservations, oldCustomerOwned, reasonCode.getID(),
                        pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()), wearerInventory);
            }
        }

        // update the wearer garments budget
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)) {
            // The budget is updated only when the module is enabled and the customer uses wearer
            // garment budgets.
            Customer c = pdCustomer.getCustomerMinimalInfo(customerID);
            if (c.isWearerGarmentsBudget()) {

                // Only entries 1 and 2 of the actual budget are used, each cast to int. Today is
                // passed as both the start and end of the period.
                long[] wearerActBudget = new long[4];
                //get the wearer act budget
                wearerActBudget = pdWearerEmployment.getWearerActualBudget(wearerEmploymentID,
                        new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()));

                // update the wearer budget
                pdWearerBudgetTransaction.updateBudgetForIssue(wearerEmploymentID, wearerInventory.getProduct().getID(),
                        -1, wearerGarmentBudgetValue, (int) wearerActBudget[1], (int) wearerActBudget[2], quantity,
                        issueUnique);

            }
        }

        return valuesToReturn;
    }
}
