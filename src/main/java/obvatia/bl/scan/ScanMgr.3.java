package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteBox;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.Sound;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.scan.tubsorting.SortTub;
import obvatia.bl.scan.tubsorting.SortTubUpdaterForProcessScan;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.delivery.PDPackingNoteBox;
import obvatia.dal.delivery.PDPackingNoteBoxQuantity;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.scan.PDCleanRoomBoxLocation;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Service layer for scanning. Methods run inside the transactions configured
 * by the @AbsTransactional annotation.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS) // proxy-target-class="true"
@AbsTransactional()
public class ScanMgr extends GenericManager implements IScanMgr {
    private PDUniqueItem pdUniqueItem;
    private PDScan pdScan;

    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDUniqueIdConfiguration pdUniqueIdConfiguration;
    
    private PDDeliveryScan pdDeliveryScan;
    private PDRepairHistory pdRepairHistory;
    
    private PDPackingNoteContainer pdPackingNoteContainer;    
    private PDPackingNoteBox pdPackingNoteBox;
    private PDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;
    private PDCleanRoomBoxLocation pdCleanRoomBoxLocation;

    private UniqueItemLoadService uniqueItemLoadService;
    
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    @AbsTransactional(doCommit = true)
    public void storeFlagsOfAllUniqueItem(List<UniqueItemNonPool> uniqueItems,
            List<UniqueItemFlag> flags) throws ServerArchipelException {
        // Each item gets only the given flags it does not already carry; existing flags are
        // neither removed nor changed.
        for (UniqueItemNonPool ui : uniqueItems) {
            List<UniqueItemFlag> uifList=ui.getAllUniqueItemFlags();
            // A fresh copy per item, because matching flags are removed from it; removing from the
            // shared list would drop flags for the following items.
            List<UniqueItemFlag> flagCopy=new ArrayList<UniqueItemFlag>(flags.size());
            flagCopy.addAll(flags);
            for(UniqueItemFlag uif:uifList) {
                Iterator<UniqueItemFlag> itFlags=flagCopy.iterator();
                while (itFlags.hasNext()) {
                    UniqueItemFlag uif1=itFlags.next();
                    // Flags are matched by ID only, so a flag the item already has is never stored
                    // twice; duplicates inside the given list itself are not filtered.
                    if(uif.getID()==uif1.getID())
                        itFlags.remove();
                }
            }
            // Skips the store call when the item already has every given flag, including when the
            // given list is empty.
            if(!flagCopy.isEmpty())
                pdUniqueItemFlag.storeAll(ui.getID(), flagCopy);
        }
    }

    /**
     * A missing item is reported as false rather than an exception; other failures of the lookup
     * still propagate.
     */
    public boolean existsUniqueItem(long businessUnitID, String IDCode, boolean checkRag) throws ServerArchipelException {
        try {
            getScanProcedures().getUniqueItemByIDCode(businessUnitID, IDCode,
                    checkRag, databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID());
            return true;
        } catch (NoDataFoundException ex) {
            return false;
        }
    }
    
    /**
     * Returns the status code text of the item, or null when no item matches the ID code in this
     * business unit.
     */
    public String getUniqueItemStatusWhenScanning(long businessUnitID, String idCode) throws ServerArchipelException {
        try {
            UniqueItem ui=getScanProcedures().getUniqueItemByIDCode(businessUnitID, idCode, 
                    false,databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID());
           return (String)HelperService.getObjectByCode("STATUS", "CODE",1, new String[]{"STATUS_ID"}, new Object[]{ui.getStatus().getID()});
        } catch (NoDataFoundException ex) {
            return null;
        }
    }
    
    public void setIsInscanDate(boolean isInscanDate) throws ServerArchipelException {
        getScanProcedures().setIsInscanDate(isInscanDate);
    }
    
    /**
     * Returns the unique item information necessary to process the given scan
     * type for the unique item identified by <b>IDCode</b>. If the scan isn't
     * valid, a ScanException is thrown.
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long inscanlDate)
            throws ServerArchipelException, ScanException {
        // -1 is passed for the pool distribution point, cleanroom batch, pick list and delivery
        // load, as "not given".
        return getUniqueItemInfoForScan(-1, -1, IDCode, scanType, inscanlDate, -1,-1);
    }

    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemScanInfo getUniqueItemInfoForScan(long dpForPool, long cleanRoomBatchId, String IDCode, int scanType,
            long scanDate,long pickListID, long deliveryLoadID) throws ServerArchipelException, ScanException {
        Date scanDate1 = ABSDateUtils.fromLongToDate(scanDate);
        ScanProcedures sp = getScanProcedures();
        // Scan type 1 overrides the inscan date and 54 the lot delivery date; any other type uses
        // whatever dates ScanProcedures already holds.
        if (scanType == 1) {
            sp.setInscanDate(scanDate1);
        } else if (scanType == 54){
            sp.setLotDeliveryDate(scanDate1);
        }
        try {
            return sp.getUniqueItemInfoForScan(IDCode, scanType, pickListID, -1, null,
                    false,dpForPool, cleanRoomBatchId, deliveryLoadID);
        } finally {
            // Runs on success and on exception, so an inscan or lot delivery date set for this
            // call never leaks into later calls that share these ScanProcedures; both are reset to
            // the current time, not to their previous values.
            sp.setInscanDate(new Date(System.currentTimeMillis()));
            sp.setLotDeliveryDate(new Date(System.currentTimeMillis()));
        }
    }
    
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType)
            throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemInfoForScan(IDCode, scanType);
    }
    
    /**
     * Return the unique item.
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItem getUniqueItemForScan(String IDCode, int scanType)
            throws ServerArchipelException, ScanException {
        return getUniqueItemForScan(IDCode, getSession().getCurrentBusinessUnit().getID(),
                scanType);
    }
    
    /**
     * Return the unique item.
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItem getUniqueItemForScan(String IDCode, int scanType, String dialogCode)
            throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemForScan(IDCode, 
                                            getSession().getCurrentBusinessUnit().getID(),
                                              scanType, dialogCode);
    }
    
    
    /**
     * Return the unique item.
     */
    @AbsTransactional(throwToCaller = ScanException.class)
    public UniqueItem getUniqueItemForScan(String IDCode, long businessUnitID, int scanType)
            throws ServerArchipelException, ScanException {
        return getScanProcedures().getUniqueItemForScan(IDCode, businessUnitID, scanType);
    }

    /**
     * Updates the unique item and its stock information.
     *
     * @param uniqueItem Unique item to be updated
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void updateUniqueItemAndStockInfo(UniqueItem uniqueItem)
            throws ServerArchipelException {
        scanService.updateUniqueItemAndStockInfo(uniqueItem);
    }

    public List<RepairHistory> getAllRepairHistoriesForTsServiceRegistration(
			long customerId, long distributionPointId, long dateL,
			long uniqueItemId) throws ServerArchipelException {
    	Date date	= ABSDateUtils.fromLongToDate(dateL);
    	return pdRepairHistory.getAllRepairHistoriesForTsServiceRegistration(customerId, distributionPointId, date, uniqueItemId);
	}
    
    @AbsTransactional(doCommit = true)
    public void updateRepairHistoriesForTsServiceRegistration(
			List<RepairHistory> repairHistories) throws ServerArchipelException {
    	// A null or empty list is a no-op.
    	if (repairHistories==null || repairHistories.isEmpty())
    		return;
    	Iterator<RepairHistory> it = repairHistories.iterator();
    	RepairHistory rh = null;
    	while (it.hasNext()) {
    		rh = it.next();
			// Only 'I' creates and 'U' stores; any other flag leaves the history untouched. The ID
			// from create is written back so the caller's object matches its new row.
			switch (rh.getDbFlag()) {
			case 'I':
				rh.setID(pdRepairHistory.create(rh));
				break;
			case 'U':
				pdRepairHistory.store(rh);
				break;
			}
    	}
	}
    
    public List<Double> calculateResidualValueActualWeeksInUse (ResidualValueScheme rvs, 
            UniqueItem ui, double replacementPrice, ResidualValueHistory rvh, 
            boolean loadResidualValueHistory) throws ServerArchipelException {
        return getScanProcedures().calculateResidualValueActualWeeksInUse(rvs, ui, 
                replacementPrice, rvh, loadResidualValueHistory);
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public List<PrintQueue> processScan(long uiID,
            List scanFlags,
            int scantype,
            boolean accept,
            String cleanroomBatchNumber,
            long inscanlDate,
            long qualityTestType_ID,long pickListID,
            long outscanDate,long outgoingRouteID,
            long outgoingRouteDate,  long outgoingStopId,
            CleanroomBatch cleanroomBatch,
            String container,double productWeight,
            long sterilizationDate,
            long dpForPool, long deliveryLoadID
            ) throws ServerArchipelException, ScanException {
        return scanService.processScanWithinTrans(uiID, scanFlags, scantype,
                accept, cleanroomBatchNumber, inscanlDate, qualityTestType_ID,
                pickListID, outscanDate, outgoingRouteID, outgoingRouteDate, 
                outgoingStopId, cleanroomBatch, container, productWeight, sterilizationDate,
                dpForPool, deliveryLoadID);
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public List<PrintQueue> processScanAndTubSortingForInscan(long uiID,
            List scanFlags, int scantype, boolean accept,
            String cleanroomBatchNumber, long inscanlDate,
            long qualityTestTypeID, long pickListID, long outscanDate,
            long outgoingRouteID, long outgoingRouteDate, long outgoingStopId,
            CleanroomBatch cleanroomBatch, String container,
            double productWeight, long sterilizationDate, 
            long dpForPool, long deliveryLoadID,
            SortTub sortTub
            ) throws ServerArchipelException, ScanException {
        List<PrintQueue> list = scanService.processScanWithinTrans(uiID, scanFlags, scantype,
                accept, cleanroomBatchNumber, inscanlDate, qualityTestTypeID,
                pickListID, outscanDate, outgoingRouteID, outgoingRouteDate, 
                outgoingStopId, cleanroomBatch, container, productWeight, sterilizationDate,
                dpForPool, deliveryLoadID
                );

        // The sort tub is updated only after the scan itself succeeded, only with the tub sorting
        // module, a given tub and an accepted scan; a rejected scan leaves the tub unchanged.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.TUBSORTING) && sortTub != null && accept == true) {
            getBean(SortTubUpdaterForProcessScan.class).
                    updateSortTub(uiID, sortTub, productWeight); 
        }
        return list;
    }    
    
    
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processCleanroomPackoutScan(UniqueItem uniqueItem,
            List scanFlags, boolean accept, String batchNumber)
            throws ServerArchipelException, ScanException {
        scanService.processCleanroomPackoutScanWithinTrans(uniqueItem, scanFlags,
                accept, batchNumber);
    }
    
    @AbsTransactional(doCommit = true)
    public void createCancelPackoutScan(UniqueItem uniqueItem, String batchNumber)
            throws ServerArchipelException {
        // A scan with 0L is recorded for the item and tagged with the batch number; the item
        // itself is not changed here.
        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
        scan.setBatchnumber(batchNumber);
        pdScan.create(scan);
    }

    public UniqueItemScanInfo getRouteInfo(UniqueItemScanInfo uisi) throws ServerArchipelException {
        return pdUniqueItem.getRouteInfo(uisi);
    }


    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public int processRepairScan(long uiID, List scanFlags, List<RepairHistory> repairs,
          boolean accept,int scanType) throws ServerArchipelException, ScanException {
        int ret = 0;
        UniqueItem ui = uniqueItemLoadService.getUniqueItem(uiID);
        // The outscan sort batch is undone before the repair scan is processed, and its result is
        // what this method returns, not anything from the repair step. The value 3 is passed only
        // when the no-delivery-reasons module is active, else 0.
        ret = getScanProcedures().undoOutscanSortBatch(ui.getPrimaryID(), null, 
           false, 
          (scanService.hasModuleNoDeliveryReasons()?3:0), false, scanType,null);
        getScanProcedures().processRepairScan(uiID, scanFlags, repairs, accept, 
                                            false,
                                            true
                        );
        return ret;
    }
    
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public long processGarmentScanForCRBL(CleanRoomBoxLocation crbl, long uiID, List scanFlags, boolean accept,
            long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID) 
            throws ServerArchipelException, ScanException {
        long pnlID=-1;
        UniqueItemPool uip = new UniqueItemPool(uiID);
        pdUniqueItem.load(uip);
        Map<Long, List<PrintQueue>> hm = getScanProcedures().processOutScanOnDeliveryNote(uiID, scanFlags, accept, customerID, pnl, statusChanged, 2L, true, null, null, null, null, pnID);
        
        // the last key of the result is the packing note line ID
        Iterator iter=hm.entrySet().iterator();
        while(iter.hasNext()){
            // The loop keeps only the last entry's key, so pnlID stays -1 when the map is empty;
            // the result is the packing note line ID only if the map iterates in insertion order
            // and that ID was put last.
            Map.Entry<Long, ArrayList> entry =(Map.Entry<Long, ArrayList>)iter.next();
            pnlID=entry.getKey();
        }

        // Assign the container ID to the delivery scan of this unique item on the packing note
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("UNIQUEITEM_LINK_ID", 1, uip.getID(), 9);
        sc.addCondition("PACKINGNOTE_ID", 1, pnID, 9);
        sc.addCondition("PRODUCT_LINK_ID", 1, uip.getProduct().getID(), 9);
        // Only the first matching delivery scan gets the container ID; any further matches for the
        // same item, packing note and product keep their batch number.
        List<DeliveryScan> delScans = pdDeliveryScan.getCollection(sc);
        if (delScans != null && !delScans.isEmpty()) {
            DeliveryScan ds = delScans.get(0);
            //Update the last delivery scan with the container ID.
            ds.setBatchNumber(String.valueOf(crbl.getContainer().getID()));
            // Update the DeliveryScan in the db
            pdDeliveryScan.store(ds);
        }
        // If PackingNoteContainer for this PackingNote/Container does not exist - create it
        // with the next sequence number for PackingNote
        if (!pdPackingNoteContainer.existsPackingNoteContainerForPN(pnID, crbl.getContainer().getID())) {
            // Create PackingNoteContainer
            PackingNoteContainer pnc = new PackingNoteContainer();
            // Set PACKINGNOTE_ID
            pnc.setPackingNoteID(pnID);
            // Get new sequence number for PackingNoteContainer
            pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(pnID));
            // Set CONTAINER_ID
            pnc.setContainer(crbl.getContainer());
            // Set TAREWEIGHT, GROSSWEIGHT etc.
            pnc.setTareWeight(0.);
            pnc.setGrossWeight(0.);
            pnc.setSoilPortion(0.);
            pnc.setWeightDecimals(0);
            // time fields initialization
            pnc.setWeighingTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setDeliveryScanTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setWeightOverride(null);
            // Create PackingNoteContainer
            pdPackingNoteContainer.create(pnc);
        }
        // If PackingNoteBox for this PackingNote/Container does not exist - create it
        // with the next box number
        if (!pdPackingNoteBox.existsPackingNoteBoxForContainer(pnID, crbl.getContainer().getID())) {
            // Create PackingNoteBox
            PackingNoteBox pnb = new PackingNoteBox();
            // Set PACKINGNOTE_ID
            pnb.setPackingNote(new PackingNote(pnID));
            // Set next available box number for PackingNote
            pnb.setBoxNumber(pdPackingNoteBox.getNextAvailableBoxNrForPackingNote(pnID));
            // Create PackingNoteBox
            pdPackingNoteBox.create(pnb);
        }
        // Update the box quantity for this product and size
        pdPackingNoteBoxQuantity.updateBoxQuantityForPNLAndPNB(pnID, uip.getProduct().getID(), 
                uip.getSizeDefinition().getID(), crbl.getContainer().getID(), false);
        
        // The box location is bound to a product and packing note only on its first scan; an ID
        // above 0 means it already has a row and is stored, otherwise it is created.
        if(crbl.getProduct() == null){
            crbl.setProduct(uip.getProduct());
            crbl.setPackingNote(new PackingNote(pnID));
        	if (crbl.getID() > 0) {
        	    pdCleanRoomBoxLocation.store(crbl);
        	} else {
        	    pdCleanRoomBoxLocation.create(crbl);
        	}
        }
        return pnlID;
    }
    
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public long processOutScanOnDeliveryNoteForCRBLORPack(CleanRoomBoxLocation crbl, long uiID, List scanFlags, boolean accept,
            long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID) 
            throws ServerArchipelException, ScanException {
        long pnlID=-1;
        UniqueItemPool uip = new UniqueItemPool(uiID);
        pdUniqueItem.load(uip);

        // Unlike processGarmentScanForCRBL, this uses the shorter overload and never binds the box
        // location to a product or packing note.
        Map<Long, List<PrintQueue>> hm = getScanProcedures().processOutScanOnDeliveryNote(uiID, scanFlags, accept, customerID, pnl, statusChanged, pnID);
        
        // the last key of the result is the packing note line ID
        Iterator iter=hm.entrySet().iterator();
        // The loop keeps only the last entry's key, so pnlID stays -1 when the map is empty; as in
        // processGarmentScanForCRBL, this relies on the map's iteration order putting the packing
        // note line ID last.
        while(iter.hasNext()){
            @SuppressWarnings("unchecked")
            Map.Entry<Long, ArrayList<PrintQueue>> entry =(Map.Entry<Long, ArrayList<PrintQueue>>)iter.next();
            pnlID=entry.getKey();
        }

        // Assign the container ID to the delivery scan of this unique item on the packing note
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("UNIQUEITEM_LINK_ID", 1, uip.getID(), 9);
        sc.addCondition("PACKINGNOTE_ID", 1, pnID, 9);
        sc.addCondition("PRODUCT_LINK_ID", 1, uip.getProduct().getID(), 9);
        List<DeliveryScan> delScans = pdDeliveryScan.getCollection(sc);
        if (delScans != null && !delScans.isEmpty()) {
            DeliveryScan ds = delScans.get(0);
            //Update the last delivery scan with the container ID.
            ds.setBatchNumber(String.valueOf(crbl.getContainer().getID()));
            // Update the DeliveryScan in the db
            pdDeliveryScan.store(ds);
        }
        // If PackingNoteContainer for this PackingNote/Container does not exist - create it
        // with the next sequence number for PackingNote
        if (!pdPackingNoteContainer.existsPackingNoteContainerForPN(pnID, crbl.getContainer().getID())) {
            // Create PackingNoteContainer
            PackingNoteContainer pnc = new PackingNoteContainer();
            // Set PACKINGNOTE_ID
            pnc.setPackingNoteID(pnID);
            // Get new sequence number for PackingNoteContainer
            pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(pnID));
            // Set CONTAINER_ID
            pnc.setContainer(crbl.getContainer());
            // Set TAREWEIGHT, GROSSWEIGHT etc.
            pnc.setTareWeight(0.);
            pnc.setGrossWeight(0.);
            pnc.setSoilPortion(0.);
            pnc.setWeightDecimals(0);
            // time fields initialization
            pnc.setWeighingTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setDeliveryScanTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setTimestamp(new Timestamp(System.currentTimeMillis()));
            pnc.setWeightOverride(null);
            // Create PackingNoteContainer
            pdPackingNoteContainer.create(pnc);
        }
        // If PackingNoteBox for this PackingNote/Container does not exist - create it
        if (!pdPackingNoteBox.existsPackingNoteBoxForContainer(pnID, crbl.getContainer().getID())) {
            // Create PackingNoteBox
            PackingNoteBox pnb = new PackingNoteBox();
            // Set PACKINGNOTE_ID
            pnb.setPackingNote(new PackingNote(pnID));
            // Box number is the container's primary ID
            pnb.setBoxNumber(Integer.parseInt(crbl.getContainer().getPrimaryID()));
            pnb.setContainer(crbl.getContainer());
            // Create PackingNoteBox
            pdPackingNoteBox.create(pnb);
        }
        // Update the box quantity for this product and size
        pdPackingNoteBoxQuantity.updateBoxQuantityForPNLAndPNB(pnID, uip.getProduct().getID(), 
                uip.getSizeDefinition().getID(), crbl.getContainer().getID(), false);
        return pnlID;
    }
    
    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public Map<Long, List<PrintQueue>> processOutScanOnDeliveryNote(long uiID, List scanFlags,
            boolean accept, long customerID, PackingNoteLine pnl,
            boolean statusChanged, long pnID, boolean setPutUpType)
            throws ServerArchipelException, ScanException {

        // 2L and true are passed as fixed values, the same as in processGarmentScanForCRBL, with
        // the put-up type setting left to the caller.
        return getScanProcedures().processOutScanOnDeliveryNote(uiID, scanFlags, accept, 
                                                             customerID, pnl, statusChanged, 
                                                             2L,
                                                             true, null, null, null, null,
                                                             pnID, setPutUpType);
    }
    
    /**
     * Return list of flag options that will be shown per dialog
     * @param scanType
     */
    public List<FlagOptions> getShowFlagsPerDialog(int scanType) throws ServerArchipelException {
      return getScanProcedures().getShowFlagsPerDialog(scanType);
    }
    
    /**
     * Return list of every sound to be played per scan flag for given dialog
     * @param scantype
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public List<Sound> getFlagSoundsForDialog(int scantype) throws ServerArchipelException {
        return getScanProcedures().getFlagSoundsForDialog(scantype);
    }    
    
    /**
     * Check whether secondary ID code is configured
     * @param packageType
     * @param sc
     */
    public boolean isSecondaryIdCodeConfigured(int packageType, SelectionCriteria sc) throws ServerArchipelException {
        return pdUniqueIdConfiguration.isSecondaryIdCodeConfigured(packageType, sc);
    }
    
    @AbsTransactional(doCommit = true)
    public String changeIDCode(UniqueItem uniqueItem, String newIDCode, boolean isPrimary, boolean isGenerate) throws ServerArchipelException {
        return Main.getBean(ChangeIDCodeProcess.class).changeIDCode(uniqueItem, newIDCode, isPrimary, isGenerate);
    }
       
    /**
     * Generate unique ID code for specified package type.
     * @param packageType
     */
    public String generateIdCode(int packageType)  throws ServerArchipelException {
        return scanService.generateIdCode(packageType);
    }
      
     public String generateContainerIdCode(int packageType) throws ServerArchipelException {
        return scanService.generateContainerIdCode(packageType);
    }

     public List<String> generateContainerIdCodeArray(int packageType, int noOfContainers) throws ServerArchipelException {
        return scanService.generateContainerIdCodeArray(packageType, noOfContainers);
  }       
}
