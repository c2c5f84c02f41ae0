package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.GeneralUserInstruction;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDGeneralUserInstruction;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.FlagsProcessor;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.scan.PDTransactionType;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.PDUniqueItemProcessor;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.scan.DTOUniqueItemInfoForScansAndCounts;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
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

    private PDUniqueItemNonPool pdUniqueItemNonPool;

    private PDDistributionPoint pdDistributionPoint;

    private PDCustomer pdCustomer;

    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDAutomaticFlag pdAutomaticFlag;
    private PDTransactionType pdTransactionType;

    private PDRepairHistory pdRepairHistory;
    private PDRepairType pdRepairType;

    private PDUniqueItemRoute pdUniqueItemRoute;

    private PDStop pdStop;
    private PDRoute pdRoute;

    private PDCustomerActivities pdCustomerActivities;

    private PDBusinessUnit pdBusinessUnit;

    private PDGeneralUserInstruction pdGeneralUserInstruction;

    private PDLanguage pdLanguage;

    private AppServerCache appServerCache;

    private DatabaseSettingsCache databaseSettingsCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PDUniqueItemProcessor pdUniqueItemProcessor;

    @Override
    public String generateIdCode(int packageType, String businessUnitCode) throws ServerArchipelException {
        return scanService.generateIdCode(packageType, businessUnitCode);
    }

    @Override
    public LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workStationID) throws ServerArchipelException {
        return scanService.getConfiguredLabelPrinter(labelLayoutID, workStationID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public String addSecondaryID(UniqueItem uniqueItem, String newIDCode, boolean isGenerate) throws ServerArchipelException {
        newIDCode = generateSecondaryID(uniqueItem, newIDCode, isGenerate);
        pdUniqueItem.addSecondaryID(uniqueItem.getID(), newIDCode, uniqueItem.getPrimaryID());
        return newIDCode;
    }

    /**
     * When isGenerate is false the given code is returned unchanged. Otherwise the item's own
     * business unit, if set, overrides the session business unit for the new code.
     */
    public String generateSecondaryID(UniqueItem uniqueItem, String newIDCode, boolean isGenerate) throws ServerArchipelException {

        String secID = newIDCode;

        if (isGenerate) {

            String bucode = getSession().getCurrentBusinessUnit().getCode();
            long buID = getSession().getCurrentBusinessUnit().getID();

            if (uniqueItem.getBusinessUnit() != null) {

                // Loads code and details into the item's business unit object before they are
                // read.
                pdBusinessUnit.loadInfo(uniqueItem.getBusinessUnit());

                buID = uniqueItem.getBusinessUnit().getID();
                bucode = uniqueItem.getBusinessUnit().getCode();
            }

            secID = scanService.generateIdCodeBU(1, buID, bucode);
        }

        return secID;

    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateAutomaticFlag(AutomaticFlag automaticFlag) throws ServerArchipelException {
        // The cache is updated before the store, so a failed store can leave the cache ahead of
        // the database.
        appServerCache.updateAutoFlag(automaticFlag);
        pdAutomaticFlag.store(automaticFlag);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public boolean shouldAdjustFlagOptionsForAutomaticFlag(AutomaticFlag obj) throws ServerArchipelException {
        return scanService.shouldAdjustFlagOptionsForAutomaticFlag(obj);
    }

    @Override
    public PersistentObject getAutomaticFlag(long id) throws ServerArchipelException {

        AutomaticFlag obj = new AutomaticFlag();
        obj.setID(id);
        pdAutomaticFlag.load(obj);

        return obj;
    }

    @Override
    public List<TransactionType> getAllTransactionTypes(SelectionCriteria sc) throws ServerArchipelException {

        return pdTransactionType.getCollection(sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateTransactionType(TransactionType obj) throws ServerArchipelException {
        pdTransactionType.store(obj);

    }

    @Override
    public PersistentObject getTransactionType(long id) throws ServerArchipelException {

        TransactionType obj = new TransactionType();
        obj.setID(id);
        pdTransactionType.load(obj);

        return obj;

    }

    @Override
    public String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
        return pdUniqueItem.getPrimaryOrSecondaryID(id, primary);
    }

    @Override
    public List<RepairHistory> getAllRepairHistorys(SelectionCriteria sc) throws ServerArchipelException {

        // Enables object caching for the transaction before the collection is read.
        Transaction.startCaching(CacheManager.OBJECTS);
        return pdRepairHistory.getCollection(sc);
    }

    @Override
    public List<RepairHistory> getRepairsForUniqueItem(long businessUnitID, long uniqueItemID, long lrepairDate) throws ServerArchipelException {

        Date repairDate = ABSDateUtils.fromLongToDate(lrepairDate);

        return pdRepairHistory.getRepairsForUniqueItem(businessUnitID, uniqueItemID, repairDate);
    }

    @Override
    public List<RepairType> getAllRepairTypesDefaultFor() throws ServerArchipelException {

        return pdRepairType.getAllRepairTypesDefaultFor();
    }

    @Override
    public List<RepairType> getAllAutoAddRepairTypes(long uniqueItemID) throws ServerArchipelException {
        // -1 is passed when the session has no current business unit.
        return pdRepairType.getAllAutoAddRepairTypes(uniqueItemID, getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1L);
    }

    @Override
    public List<RepairType> getAllRepairTypesForRepairPointer() throws ServerArchipelException {

        return pdRepairType.getCollectionForRepairPointer(getSession().getCurrentBusinessUnit().getID());
    }

    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public PersistentObject getUniqueItemInforForScansAndCounts(String IDCode, long processingBusinessUnitId, long internalBusinessUnitId) throws ScanException, ServerArchipelException {

        DTOUniqueItemInfoForScansAndCounts dto = null;

        String msg = "";

        Plant plant = getSession().getCurrentBusinessUnit().getPlant();
        boolean isOverAllUniqueGarmentID = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.INTERNALCALC);
        // Without the internal-calculation module for the plant, -1 disables filtering on the
        // internal business unit.
        long internalBUID = internalBusinessUnitId;
        if (!hasInternalCalc) {
            internalBUID = -1l;
        }

        UniqueItem ui = null;
        boolean hasCentralStock = systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
        try {
            // The current business unit is checked only when IDs are not unique across the
            // database and central stock is off.
            boolean checkForCurrentBU = !isOverAllUniqueGarmentID && !hasCentralStock;
            ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(processingBusinessUnitId, IDCode, false, isOverAllUniqueGarmentID, false, false, -1L, -1L,
                    internalBUID, hasCentralStock, checkForCurrentBU,
                    true, true, false, -1);
        } catch (NoDataFoundException e) {
            // An unknown ID code is not an error: the caller gets null.
            ui = null;
        }
        if (ui == null) {
            return null;
        }

        UniqueItemRoute uir = new UniqueItemRoute(ui.getID());
        // Any failure while loading route data leaves the item without a route, so the DTO falls
        // back to -1 and an empty route.
        try {
            pdUniqueItemRoute.loadInfo(uir, false);
            if (uir.getPlannedOutRoute() != null) {
                pdRoute.loadInfo(uir.getPlannedOutRoute());
            } else if (uir.getLastOutRoute() != null) {
                pdRoute.loadInfo(uir.getLastOutRoute());
            }
            ui.setUniqueItemRoute(uir);
        } catch (Exception e) {
            ui.setUniqueItemRoute(null);
        }

        dto = new DTOUniqueItemInfoForScansAndCounts();

        DeliveryPoint delPoint = null;
        DistributionPoint dip = null;
        Customer cust = null;

        // Pool flag 0 means the item is still in stock, which aborts the lookup with a
        // ServerArchipelException, not a ScanException.
        if (ui.getPoolItem() == (byte) 0) {

            ABSResourceBundle bundle = getResourceBundle("PersistenceDelegateMessages_Res");
            String message = bundle.getString("msgItemStillStock");
            throw new ServerArchipelException(message);
        }

        // Non-pool items take delivery point, distribution point and customer from the wearer
        // employment; pool items from their distribution point or own customer.
        if (ui instanceof UniqueItemNonPool) {

            pdUniqueItemNonPool.loadDetails((UniqueItemNonPool) ui);
            WearerEmployment wEmp = ((UniqueItemNonPool) ui).getWearerEmployment();
            // Delivery point precedence: direct delivery point, then garment dispenser, then
            // locker.
            if (wEmp.getDeliveryPoint() != null) {
                delPoint = wEmp.getDeliveryPoint();

            } else if (wEmp.getGarmentDispenser() != null) {
                delPoint = wEmp.getGarmentDispenser().getDeliveryPoint();
            } else if (wEmp.getLocker() != null) {
                delPoint = wEmp.getLocker().getDeliveryPoint();
            }
            dip = wEmp.getDistributionPoint();
            cust = wEmp.getWearer().getCustomer();
        } else {
            pdUniqueItem.loadInfo(ui);

            if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) ui).getDistributionPoint());
            }
            dip = ((UniqueItemPool) ui).getDistributionPoint();
            if (dip != null) {
                delPoint = dip.getDeliveryPoint();
                // These customer values are overwritten below from cust, which stays null on this
                // path, so the DTO ends with customer -1 for pool items with a distribution point.
                dto.setCustomerId(dip.getDepartment().getCustomer().getID());
                dto.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
            } else if(ui.getCustomer() != null){
                cust = pdCustomer.getCustomerMinimalInfo(ui.getCustomer().getID());
            }
        }

        // Only applies when a customer is known and the internal-calculation module is active; the
        // check uses the raw internal business unit passed in.
        if (hasInternalCalc && cust != null) {
            if (!pdCustomerActivities.hasCustomerActivitiesProcessedAndInternal(cust.getID(), processingBusinessUnitId, internalBusinessUnitId)) {

                throw new ScanException(getResourceBundle().getString("msgNoCustomerActivities"));
            }
        }

        dto.setDeliveryPointId(delPoint != null ? delPoint.getID() : -1);
        // Without a loaded distribution point, the ID stored on the item itself is used.
        dto.setDistributionPointId(dip == null ? ui.getDistributionPointID() : dip.getID());
        dto.setDepartmentId(dip == null || dip.getDepartment() == null ? -1 : dip.getDepartment().getID());

        if (cust == null) {
            dto.setCustomerId(-1);
            dto.setCustomerNumber(-1);
            dto.setCustomerName(null);
        } else {
            dto.setCustomerId(cust.getID());
            dto.setCustomerNumber(cust.getNumber());
            dto.setCustomerName(cust.getName());
        }

        // A planned outgoing route takes precedence over the last outgoing route, but only when a
        // planned date exists.
        if (ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getPlannedOutDate() != null) {

            if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
                dto.setRouteId(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
                dto.setRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
                dto.setRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());

            }
            dto.setRouteDate(ui.getUniqueItemRoute().getPlannedOutDate());

        } else if (ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getLastOutRoute() != null) {

            dto.setRouteId(ui.getUniqueItemRoute().getLastOutRoute().getID());
            dto.setRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
            dto.setRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
            dto.setRouteDate(ui.getUniqueItemRoute().getLastOutDate());
        } else {
            dto.setRouteId(-1);
            dto.setRouteNumber(-1);
            dto.setRouteDescription("");
            dto.setRouteDate(null);
        }

        Date sysDate = new Date(System.currentTimeMillis());
        if (dto.getRouteDate() == null && dto.getCustomerId() > 0) {

            Date nextDeliveryDate = contractService.getNextDeliveryDateWithRouteStop(
                  sysDate, dto.getCustomerId(), -1, 2, true, dto.getDeliveryPointId());
            dto.setRouteDate(nextDeliveryDate);
        }
        boolean existsActiveStopInRsc = false;

        // The stop lookup needs a positive route and customer and a known date; otherwise no
        // active stop is reported.
        if (dto.getRouteId() > 0 && dto.getRouteDate() != null && dto.getCustomerId() > 0) {
            existsActiveStopInRsc = pdStop.getActiveStop(dto.getRouteId(), dto.getRouteDate(), dto.getCustomerId(), dto.getDeliveryPointId()) > 0;
        }
        dto.setExistsActiveStopInRsc(existsActiveStopInRsc);

        if (dto.getRouteDate() != null) {
            int noDaysUserInstrScAndCount = systemSettingsAndModulesMgr.getIntSettingValue(plant, "NODAYSUSERINSTRSCANDCOUNT");

            // The instruction is only added when the route date lies after today by more than the
            // configured number of days; a setting of 0 or less turns the check off.
            if (noDaysUserInstrScAndCount > 0 && ABSDateUtils.compareSQLDates(sysDate, dto.getRouteDate()) < 0) {
                int daysInBetween = ABSDateUtils.getNoDaysInBetween(sysDate, dto.getRouteDate());

                if (daysInBetween > noDaysUserInstrScAndCount) {
                    String code = systemSettingsAndModulesMgr.getStringSettingValue(plant, "SCANANDCOUNTUSERINSTR");
                    // An empty setting only records a message; the lookup below still runs with
                    // the blank or null code.
                    if (code == null || "".equals(code.trim())) {
                        msg = "SCANANDCOUNTUSERINSTR " + getResourceBundle().getString("msgEmptySysSetting");
                        dto.setMessage(msg);
                    }

                    GeneralUserInstruction instr = pdGeneralUserInstruction.getGeneralUserInstructionsForCode(code, sysDate);
                    if (instr == null) {
                        msg = getResourceBundle().getString("msgNoActiveUserInstruction") + " " + code;
                        // The first message set wins: a message already on the DTO is never
                        // overwritten by a later one.
                        dto.setMessage(dto.getMessage() == null ? msg : dto.getMessage());

                    } else {
                        DescriptionObject dObj = instr.getInstruction(getSession().getCurrentLanguage());
                        msg = dObj == null ? null : dObj.getDescription();

                        // if the description does not exist in the language of the current session
                        // then try to retrieve it for another language
                        if (msg == null || "".equals(msg.trim())) {
                            // Fallback languages are tried in list order until one gives a
                            // non-blank description.
                            List<Language> additionalLanguages = pdLanguage.getAllLanguagesForCode("EN", "US");
                            if (additionalLanguages != null && !additionalLanguages.isEmpty()) {
                                Iterator<Language> it = additionalLanguages.iterator();
                                Language lang = null;

                                // Reset so the loop runs at least once even when the
                                // session-language description was blank rather than null.
                                msg = null;
                                while (it.hasNext() && (msg == null || "".equals(msg.trim()))) {
                                    lang = it.next();
                                    dObj = instr.getInstruction(lang);
                                    msg = dObj == null ? null : dObj.getDescription();
                                }
                            }
                        }
                        if (msg == null || "".equals(msg.trim())) {
                            msg = getResourceBundle().getString("msgEmptyUserInstruction") + " " + code;
                            dto.setMessage(dto.getMessage() == null ? msg : dto.getMessage());
                        }
                        dto.setMessage(dto.getMessage() == null ? msg : dto.getMessage());
                    }
                }
            }
        }

        // Without any instruction or setting message, msg is still the empty string, so the DTO
        // message is never left null.
        dto.setMessage(dto.getMessage() == null ? msg : dto.getMessage());
        return dto;

    }

    @Override
    public boolean existsActiveStopInRsc(long routeId, long dateL, long customerId, long deliveryPointId) throws ServerArchipelException {

        Date date = ABSDateUtils.fromLongToDate(dateL);
        // Same rules as the active-stop check done while building scan info.
        if (routeId > 0 && date != null && customerId > 0) {
            return pdStop.getActiveStop(routeId, date, customerId, deliveryPointId) > 0;
        }
        return false;
    }

    @Override
    public List<Object> getExpectedUniqueItems(long ldateOfNextDelivery, long customerID, long departmentID, long routeID, boolean showAllInOutscanSort, String batchNumber,
                                               long processingBusinessUnitID, long processingPlantDepartmentID, long internalBusinessUnitID, long internalPlantDepartmentID,
                                               int plantDepartmentSelection, boolean isGarmentBatchSort) throws ServerArchipelException {

        Date dateOfNextDelivery = ABSDateUtils.fromLongToDate(ldateOfNextDelivery);
        return pdUniqueItemProcessor.getExpectedUniqueItems(dateOfNextDelivery, customerID, departmentID, routeID, showAllInOutscanSort,
                batchNumber, processingBusinessUnitID, processingPlantDepartmentID, internalBusinessUnitID, internalPlantDepartmentID, plantDepartmentSelection,isGarmentBatchSort);
    }

    @Override
    public long getCountForUniqueItemsFlag(boolean bPutFlag, Flag flag, String flagRemark, long lflagDate, UniqueItemsSelectFilter filter) throws ServerArchipelException {

        Date flagDate = ABSDateUtils.fromLongToDate(lflagDate);
        return pdUniqueItemFlag.getCountForUniqueItemsFlag(bPutFlag, flag, flagRemark, flagDate, filter);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void putUniqueItemsFlag(CallbackObject pl, boolean bPutFlag, Flag flag, String flagRemark, long lflagDate, UniqueItemsSelectFilter filter) throws ServerArchipelException {

        Date flagDate = ABSDateUtils.fromLongToDate(lflagDate);
        Main.getBean(FlagsProcessor.class).putUniqueItemsFlag(pl, bPutFlag, flag, flagRemark, flagDate, filter);
    }

    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public PersistentObject getUniqueItemForReturnToStock(String idCodeStr) throws ServerArchipelException, ScanException {

        return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemForReturnToStock(idCodeStr);
    }

    @Override
    @AbsTransactional(throwToCaller = ScanException.class)
    public PersistentObject getUniqueItemDetailsForReturnToStock(long id, String primaryId) throws ServerArchipelException, ScanException {

        return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemDetails(id, primaryId);
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void returnToStockUniqueItem(ReturnToStockUIPO dto, int oochOrigin) throws ServerArchipelException {
        getScanProcedures().returnToStockUniqueItem(dto, oochOrigin);
    }

    @Override
    public void returnToStockUniqueItemInBatch(List<DTOUniqueItemReturnToStock> uniqueitemDTOList) throws ServerArchipelException {

        // The list is not wrapped in one transaction: items already processed stay committed if a
        // later one fails.
        for (DTOUniqueItemReturnToStock uniqueitemDTO : uniqueitemDTOList) {
            UniqueItem ui = uniqueitemDTO.getUniqueItem();
            ui.getUniqueItemFixedInfo().setStockRoomLocation(uniqueitemDTO.getStandardLocation());
            // Emblems are cleared before the record is built from the DTO.
            ui.setAllEmblems(null);

            // each item goes through the proxy so it is committed in its own transaction
            runThroughProxy(this).returnToStockUniqueItem(scanService.fillReturnToStockUiPoFromDTO(uniqueitemDTO, -1L, 2, false), 2);
        }
    }

    @Override
    public void ragUniqueItemInBatch(List<DTOUniqueItemReturnToStock> uniqueitemDTOList, RagReason ragReason) throws ServerArchipelException {
        // The flag ID for event type 43 is looked up once for the whole batch.
        long flagIDForDuplicate = pdAutomaticFlag.getFlagIDForEventType(43);

        for (DTOUniqueItemReturnToStock uniqueitemDTO : uniqueitemDTOList) {
            UniqueItem ui = uniqueitemDTO.getUniqueItem();
            ui.setAllEmblems(null);

            // Status code "20" selects mode 3, any other status mode 4; the last argument is true
            // for items not owned by the customer.
            runThroughProxy(this).ragUniqueItemInBatchRemoveDuplicateFlag(scanService.fillReturnToStockUiPoFromDTO(uniqueitemDTO, -1L, ui.getStatus().getCode().equals("20") ?
                    3 : 4, !ui.isCustomerOwned()), ragReason, flagIDForDuplicate);
        }
    }


}
