package obvatia.bl.scan;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoomServicingBU;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.PDActiveStockDeliveryDetail;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDBatchJob;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDInternalValueHistory;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemEmblem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr{

	private PDUniqueItem pdUniqueItem;

	private PDAutomaticFlag pdAutomaticFlag;

	private PDStockReservationPerGrade pdStockReservationPerGrade;

	private PDStockRoomServicingBU pdStockRoomServicingBU;

	private PDQualityGrade pdQualityGrade;

	private PDActiveStockDeliveryDetail pdActiveStockDeliveryDetail;

	private PDRouteControl pdRouteControl;

	private PDUniqueItemEmblem pdUniqueItemEmblem;

	private PDInternalValueHistory pdInternalValueHistory;
    
    private PDBatchJob pdBatchJob;
    
    private PDBatchJobContent pdBatchJobContent;
    
    private PDStockQuantity pdStockQuantity;

    private PDBusinessUnit pdBusinessUnit;

    private AppServerCache appServerCache;

    private DatabaseSettingsCache databaseSettingsCache;

	public boolean hasAutoFlagDefined(long uiID, int autoFlagID) throws ServerArchipelException {
		List<UniqueItemFlag> flags = this.getAllUniqueItemFlags(uiID, false);
		if(flags == null || flags.isEmpty()){
			return(false);
		}else{
			Flag autoFlag = this.appServerCache.getAutoFlag(autoFlagID);
			
			// An unknown auto flag id yields false rather than an error.
			if(autoFlag == null) return false;
			for(Iterator it = flags.iterator();it.hasNext();){
				UniqueItemFlag uif = (UniqueItemFlag) it.next();
				// This compares the item flag's id against the auto flag's id.
				if(uif.getID() == autoFlag.getID()) return true;
			}
		}
		return(false);
	}

	public boolean checkExistsUIDepositStock(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException{
		return(pdUniqueItem.countUniqueItemsInDepositStock(customerID, productID, sizeID, finMethID) != 0);
	}
	
	@AbsTransactional(doCommit = true)
	public void detachUniqueItemEmblems(UniqueItem ui, List<UniqueItemEmblem> uniqueItemEmblems, Boolean[] putOnStock, ReasonCode[] rc) throws ServerArchipelException {
		// putOnStock and rc are indexed in step with the emblem list. Both arrays must be at least
		// as long as the list when putOnStock is non-null. When putOnStock is null, every emblem
		// is removed instead of returned.
		int i = 0;
		for (UniqueItemEmblem uie : uniqueItemEmblems) {
			// An emblem without a product cannot go back to stock, so it is removed even when
			// putOnStock is set.
			if (putOnStock != null && putOnStock[i] && uie.getProduct() != null) {
				uie.setDetach(true);
				uie.setReturnToStock(true);
				uie.setReturnReason(rc[i]);
				scanService.detachUniqueEmblem(ui, uie, null);
			} else {
				pdUniqueItemEmblem.remove(uie.getID());
			}
			i++;
		}
	}
	
	@AbsTransactional(doCommit = true)
	public void detachUniqueItemEmblems(UniqueItem ui, List<UniqueItemEmblem> uiEmblemLines) throws ServerArchipelException {
		if(uiEmblemLines==null || uiEmblemLines.isEmpty()) return;
		for(UniqueItemEmblem uie :uiEmblemLines) {
			scanService.detachUniqueEmblem(ui, uie, null);
		}
	}
	
	public boolean shouldDetachEmblems(long uniqueItemID, long emblemTemplateID, long workOrderLineID) throws ServerArchipelException {
		List<UniqueItemEmblem> uiEmblemLines;
		List<UniqueItemEmblem> listToCompare = null;
		// -1 means "not given" for both ids, and the emblem template takes precedence over the
		// work order line. If neither is given, listToCompare stays null and any linked emblem
		// forces a detach.
		if (emblemTemplateID != -1) {
			//details of an emblem template:
			listToCompare = this.getUniqueIemEmblemsToAttachET(emblemTemplateID, -1, false);
		} else if (workOrderLineID != -1) {
			//details of a line of a work order:
			listToCompare = this.getUniqueIemEmblemsToAttachWOL(workOrderLineID, -1);
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItemID), 9);
		uiEmblemLines = pdUniqueItemEmblem.getCollection(sc);

		if (uiEmblemLines == null || uiEmblemLines.isEmpty()) {
			//performance improvement: no need to dig further since there are no linked emblems.
			return false;
		} else if (listToCompare == null || listToCompare.isEmpty()) {
			return true;
		} else {
			for (Iterator it = uiEmblemLines.iterator(); it.hasNext();) {
				UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
				boolean found = false;
				for (Iterator it1 = listToCompare.iterator(); it1.hasNext() && !found;) {
					UniqueItemEmblem uie1 = (UniqueItemEmblem) it1.next();
					// If the compared line has no emblem template line, the item emblem's own
					// description and type are passed. The match then depends only on product and
					// size.
					if (uie.belongsTo(uie1.getProduct(), uie1.getSizeDefinition(),
							uie1.getEmblemTemplateLine() == null ? uie.getDescription() : uie1.getDescription(),
							uie1.getEmblemTemplateLine() == null ? uie.getEmblemType() : uie1.getEmblemType())) {
						found = true;
					}
				}
				// Every linked emblem must match some line in the list. Extra lines in the list
				// alone never trigger a detach.
				if (!found) {
					//at least one emblem is there where the header and the selected list don't agree.
					return true;
				}
			}
		}
		//everything agreed: no reason to do a detach and make the end user wait again.
		return false;
	}
	
	/**
	 * When an emblem of a certain type should be attached, and there is none, aldus is a shortage or not can be checked.
	 * This method will calculate if it is a shortage, and will return the no of OUTS that can be applied.
	 * In the case where there is NO emblem, the return will be 0.
	 * EX: number of items to be done : 8
     *     number of emblems on stock of the correct type : 5
     *     number of emblems that are on our or already promised on stock for another type (= wrong type, remark that 'uncommitted' is ok to reassign): 4
     *     ANSWER: only 1 OUT can be done.
	 */ 
	public long getNoOfAvailableEmblemsOnStock(long productID,long sizeDefinitionID, long requestedQuantity) throws ServerArchipelException {
		List<StockRoomServicingBU> stockRooms = this.pdStockRoomServicingBU.loadAllForEmblems(this.getSession().getCurrentBusinessUnit().getID());
		List<QualityGrade> qualityGrades;
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("priority", 1, Long.valueOf(1L), 9);
		qualityGrades = this.pdQualityGrade.getCollection(sc);
		long qualityGradeID = -1L;
		// The priority-1 quality grade is checked before the stock rooms. So a missing grade
		// throws even when there are no stock rooms to look at.
		if (qualityGrades == null || qualityGrades.isEmpty()) {
			throw new ServerArchipelException("No quality grade with priority 1 !!!");
		} else {
			// Only the first grade with priority 1 is used if several exist.
			qualityGradeID = qualityGrades.get(0).getID();
		}
		if (stockRooms == null || stockRooms.isEmpty()) {
			return 0;
		}
		long rest = requestedQuantity;
		Iterator itSR = stockRooms.iterator();
		// This loop takes the priority-1 grade's non-unique ordered quantity from each emblem
		// stock room in turn until the request is covered. Example: a request of 8 with rooms
		// holding 5 and 2 leaves a rest of 1, so the method returns 7.
		while (rest > 0) {
			// When the rooms run out, the method returns only the part that could be covered.
			// Inside the loop rest is always > 0, so the else branch is never reached.
			if (!itSR.hasNext()) {
				if (rest > 0) {
					return requestedQuantity - rest;
				} else {
					return requestedQuantity;
				}
			}
			StockRoom stockRoom = (StockRoom) itSR.next();
			StockReservationPerGrade srg = (StockReservationPerGrade) this.pdStockReservationPerGrade.getStockReservationPerGrade(
					stockRoom.getID(), productID, sizeDefinitionID, false, -1L, qualityGradeID);
			if (srg != null) {
				srg = (StockReservationPerGrade) this.pdStockQuantity.getAvailableStockQuantity(srg.getID(), true);
			}
			// A room with no reservation record, or with zero or negative quantity, is skipped and
			// does not reduce the rest.
			if (srg == null || srg.getQtyNonUniqueOrdered() <= 0) {
				continue; //this stock room doesn't contain enough to be shown!!!
			}
			long qty = srg.getQtyNonUniqueOrdered();
			if (rest > qty) {
				rest -= qty;
			} else {
				rest = 0;
			}
		}
		// The loop was left with rest == 0, so the full request can be served. A request of 0 or
		// less also lands here and is returned unchanged.
		return requestedQuantity;
	}

	public List<UniqueItemPool> getUniqueGarmentsPerPLPC(long customerID,long productID, long sizeID,long finMethID) throws ServerArchipelException{
		return pdUniqueItem.getUniqueGarmentsPerPLPC(customerID, productID, sizeID, finMethID);
	}
	
	public List<UniqueItemNonPool> getUniqueGarmentsPerWePLPC(long customerID,long productID, long sizeID,long finMethID) throws ServerArchipelException{
		return pdUniqueItem.getUniqueGarmentsPerWePLPC(customerID, productID, sizeID, finMethID);
	}
	
	
	public boolean existPLPCWearerGarments(long customerID,long productID, long sizeDefinitionID , long finishingMethodID) throws ServerArchipelException{
		return pdUniqueItem.existPLPCWearerGarments(customerID, productID, sizeDefinitionID , finishingMethodID);
		
	}

	public long countUniqueItemFlagForQuitMat(long customerID,long ldate,long productID, long sizeID,long finishingMethodID) throws ServerArchipelException{
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdUniqueItem.countUniqueItemFlagForQuitMat(customerID,date, productID, sizeID, finishingMethodID);
		
	}

    @AbsTransactional(doCommit = true)
	public void outscanActiveStockAlternativeProcedure(CallbackObject pl, long routeControlID) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		FileWriter logProcessing = null;
		String message = "";
		try {
			proxyPL.startProcess();
			// The timestamp goes into the log file name, so runs in different minutes get separate
			// logs. Runs within the same minute share a name.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
			logProcessing = new FileEncodingWriter(new File(ABSFolders.getInstance().getLogFolder(),
					"ActiveStock_AlternativeProcedure_" + sdf.format(ABSCalendar.getInstance().getTime()) + ".log"));
			
			message = this.getResourceBundle().getString("titleActiveStockAlternativeProcedure");
			proxyPL.setMessage(message);
			logProcessing.write(message+"\r\n");
			
			RouteControl routeControl = new RouteControl(routeControlID);
			this.pdRouteControl.load(routeControl);
			message = this.getResourceBundle().getString("msgRoute")+" : "+routeControl.getRoute().getRouteNumber()
				+" "+this.getResourceBundle().getString("msgDrivingDate")+" : "+routeControl.getDrivingDate();
			proxyPL.setMessage(message);
			logProcessing.write(message+"\r\n");
			
			// A route setting of 2 sorts stops descending. Any other value sorts them ascending.
			boolean ascendingOrder = routeControl.getRoute().getPutUpReportPerRouteStop() != 2;
			List<ActiveStockDelivery> allActiveStockDeliveries = this.scanService.generateActiveStockDelivery(routeControlID, false);
			
			if(allActiveStockDeliveries == null || allActiveStockDeliveries.isEmpty()) {
				message = this.getResourceBundle().getString("NoActiveStockDeliveriesFound");
				proxyPL.setMessage(message);
				logProcessing.write(message+"\r\n");
				return;
			}
			
			AlternativeComparator comparator = new AlternativeComparator(ascendingOrder);
			allActiveStockDeliveries.sort(comparator);
			
			for (Iterator<ActiveStockDelivery> itasd = allActiveStockDeliveries.iterator(); itasd.hasNext();) {
				message = "  ";
				proxyPL.setMessage(message);
				logProcessing.write(message+"\r\n");
				
				ActiveStockDelivery asd = (ActiveStockDelivery)itasd.next();
				// Only deliveries with deliverFrom 1 that have a related customer are processed.
				// The blank separator line is still written for the skipped ones.
				if(asd.getDeliverFrom() != 1 || asd.getRelatedCustomer()==null) continue;
				
				message = this.getResourceBundle().getString("msgStopNumber")+" : "+asd.getStopNumber()
					+" "+this.getResourceBundle().getString("Customer")+" : "+asd.getRelatedCustomer().getNumber()
					+" "+this.getResourceBundle().getString("msgPackingNote")+" : "+asd.getPackingNoteLine().getPackingNote().getNoteNumber();
				proxyPL.setMessage(message);
				logProcessing.write(message+"\r\n");
				
				message = this.getResourceBundle().getString("Product")+" : "+asd.getProduct().getCode()
					+" "+this.getResourceBundle().getString("Size1")+" : "+asd.getSizeDefinition().getCode()
					+" "+this.getResourceBundle().getString("msgRequested")+" : "+asd.getQuantityRequested()
					+" "+this.getResourceBundle().getString("msgDelivered")+" : "+asd.getQuantityDelivered();
				proxyPL.setMessage(message);
				logProcessing.write(message+"\r\n");
				
				List<UniqueItemPool> foundUniques = this.pdUniqueItem.getUniqueItemsForActiveOutscanAlternativeProcedure(
						asd.getProduct().getID(), asd.getSizeDefinition().getID(), asd.getRelatedCustomer().getID());
				if(foundUniques==null || foundUniques.isEmpty()) {
					message = this.getResourceBundle().getString("msgNoMatsFound");
					proxyPL.setMessage(message);
					logProcessing.write(message+"\r\n");
					continue;
				}
				// Existing emergency details count as already delivered. This makes a rerun
				// reserve only the remaining shortfall.
				int noAsdd = this.pdActiveStockDeliveryDetail.getNoOfEmergencyDetails(asd.getID());
				
				// The open quantity is requested minus delivered minus reserved details, and it is
				// rechecked after each reservation. Example: requested 10, delivered 6 and 2
				// details means at most 2 more items are reserved.
				for(Iterator<UniqueItemPool> it2 = foundUniques.iterator(); it2.hasNext() 
						&& ((asd.getQuantityRequested()-asd.getQuantityDelivered()-noAsdd) > 0);) {
					UniqueItem ui = it2.next();
					
					//fill in the active stock delivery detail...
					ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
					asdd.setActiveStockDelivery(asd);
					asdd.setUniqueID(ui.getPrimaryID());
					asdd.setActiveStockLocation(ui.getActiveStockLocation());
					// Detail info 4 marks the detail as reserved by this alternative procedure.
					asdd.setDetailInfo(4);
					this.pdActiveStockDeliveryDetail.create(asdd);
					
					message = this.getResourceBundle().getString("msgReserved")+" : "+ABSStringUtils.LeftPad(ui.getPrimaryID(),24,' ')
						+" "+this.getResourceBundle().getString("msgSection")+" : "+ABSStringUtils.LeftPad(ui.getActiveStockLocation().getSection(),10,' ')
						+" "+this.getResourceBundle().getString("msgLocation")+" : "+ABSStringUtils.LeftPad(ui.getActiveStockLocation().getLocation(),10,' ')
						+" ";
					proxyPL.setMessage(message);
					logProcessing.write(message+"\r\n");
					
					noAsdd++;
				}
			}
			// The progress bar is incremented once for the whole run, not once per delivery.
			proxyPL.incrementBar();
		} catch (ProcessCancelledException e) {
		} catch (Exception ex) {
			// The error goes to both the progress listener and the log file before it is handled.
			// A failure to write the log is only logged, so the original error still reaches
			// handle.
			proxyPL.setErrorMessage("Error" + ex.getMessage());
			try {
				if (logProcessing != null) {
					logProcessing.write("Error" + ex.getMessage() + "\r\n");
				}
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (logProcessing != null) {
					logProcessing.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			}
			proxyPL.endProcess(this.getSession());
		}
	}

    @AbsTransactional(doCommit = true)
	public void clearActiveStockLocationsAlternativeProcedure(long routeControlID) throws ServerArchipelException{
		
		this.getScanProcedures().clearActiveStockLocationsAlternativeProcedure(routeControlID);
		
	}
	
	public void setScanMode(int scanMode, String batchnumber) throws ServerArchipelException{
		setScanMode(scanMode, batchnumber, null);
	}
	
	public void setScanMode(int scanMode, String batchnumber, PersistentObject po) throws ServerArchipelException{
		this.getScanProcedures().setScanMode(scanMode, batchnumber, po);
	}

    public void printBundleLabels(CallbackObject pl, List<String> idList, long buID) throws ServerArchipelException{
        String companyShortName = databaseSettingsCache.getCompanyShortName();

        // Bundle labels are printed only when the company short name matches the LAV customer
        // code, compared without regard to case. For any other company this method does nothing.
        if (CustomerCode.LAV.getCode().equalsIgnoreCase(companyShortName)) {
            Main.getBean(PrintBundleStickersLavantex.class).printStickers(pl, idList, buID);
        }
   }

    public boolean existsItemsLinkedToFlag(long flagID) throws ServerArchipelException {
        return pdAutomaticFlag.existsItemsLinkedToFlag(flagID);
    }

    @AbsTransactional(throwToCaller = ScanException.class)
	public PersistentObject getUniqueItemForReturnCreditItems(String IDCode, long productID, long sizeID, long workorderID)
		throws ServerArchipelException, ScanException {
		return this.getScanProcedures().getUniqueItemForReturnCreditItems(IDCode, productID, sizeID, workorderID);
	}
	
	@AbsTransactional(doCommit = true)
	public void returnCreditItems(UniqueItem uniqueItem, long workorderID, boolean updateStatusToInProgress, boolean updateStatusToCompleted,
		long workorderLineID, int qtyReturned, boolean unique, StockRoomLocation srl, boolean customerRelated, long sizeID, QualityGrade grade
		, boolean rag, RagReason ragReason) throws ServerArchipelException {
		// Detach the emblems before the items are returned.
		if (uniqueItem != null && uniqueItem.getAllEmblems() != null && !uniqueItem.getAllEmblems().isEmpty()) {
			for (Iterator it = uniqueItem.getAllEmblems().iterator(); it.hasNext();) {
				UniqueItemEmblem uie = (UniqueItemEmblem) it.next();
				scanService.detachUniqueEmblem(uniqueItem, uie, null);
			}
		}
		this.getScanProcedures().returnCreditItems(uniqueItem, workorderID, updateStatusToInProgress, updateStatusToCompleted,
			workorderLineID, qtyReturned, unique, srl, customerRelated, sizeID, grade, rag, ragReason);
	}
	
	@AbsTransactional(doCommit = true)
	public void importInOutScans(CallbackObject pl, boolean importInscans, boolean importOutscans) throws ServerArchipelException {
		Main.getBean(ImportInOutScans.class).importInOutScans(pl, importInscans, importOutscans);
	}
	
	public InternalValueHistory getLastInternalValueHistory(SelectionCriteria sc) throws ServerArchipelException {
		return this.pdInternalValueHistory.getLastInternalValueHistory(sc);
	}
	
	/**
	 * Simply creates a new 'batch job' every time this method is called.
	 */
	@AbsTransactional(doCommit = true)
	public BatchJob createNewBatchJob(PlantDepartment pd) throws ServerArchipelException {
		BatchJob bj = new BatchJob();
		
		bj.setPlant(this.getSession().getCurrentBusinessUnit().getPlant());
		bj.setPlantDepartment(pd);
		bj.setCreationDate(new Date(System.currentTimeMillis()));
		bj.setYear(ABSDateUtils.getYearNumber(bj.getCreationDate()));
		bj.setStatus(1);
		// Worked example: week 7 and department code "12" give prefix 7 * 100 + 12 = 712. The
		// department code must parse as an integer, or a NumberFormatException is thrown. A code
		// of 100 or more overlaps the next week's range.
		int prefix = ABSDateUtils.getWeekNumber(bj.getCreationDate()) * 100 + Integer.parseInt(pd.getCode());
		bj.setBatchNumber(this.pdBatchJob.getNextFreeBatchNumber(prefix, this.getSession().getCurrentBusinessUnit().getPlant().getID()));
		
		bj.setWorkstation(this.getSession().getWorkstation());
		
        pdBatchJob.create(bj);
        // The new batch job also becomes the session's current batch job, replacing any earlier
        // one.
        this.getSession().setCurrentBatchJob(bj);
        
		return bj;
	}

    @AbsTransactional(doCommit = true)
    public CleanroomBatch createNewCleanroomBatchForTreatmentScan(PlantDepartment pd, Workstation creationWorkstation, String remark, TreatmentType treatmentType, long cleanroomBatchNumber) throws ServerArchipelException{
    	
    	CleanroomBatch cleanroomBatch = null;
    	cleanroomBatch = scanService.createNewCleanroomBatchForTreatmentScan(pd, creationWorkstation, remark, treatmentType, cleanroomBatchNumber);
       
        return cleanroomBatch;
    }


    public long getNextCleanroomBatchNumber() throws ServerArchipelException {
    	long batchNumber = -1;
    	// The first failure is swallowed on purpose. A failure here is treated as a missing
    	// sequence for the current business unit, so the sequence is created and the call retried
    	// once.
    	try {
    		batchNumber = this.scanService.getNextCleanroomBatchNumber();
    		return batchNumber;
    	} catch(Exception e1){}
    	try {
    		//Create the sequence on the database for the new business unit
    		this.runThroughProxy(this).createSequenceBusinessUnit();
    		batchNumber = this.scanService.getNextCleanroomBatchNumber();
    	} catch(Exception e2){
    		ExceptionHandlerServer.handle(e2);
    	}
    	// This returns -1 when the retry fails as well. Callers must treat -1 as "no number".
    	return batchNumber;
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void createSequenceBusinessUnit() throws ServerArchipelException {
		// The sequence starts at 1 and is capped at 99999999999999. It is scoped by the current
		// business unit's code.
		this.pdBusinessUnit.createSequence("SEQ_CLEANROOMBATCHNR", this.getSession().getCurrentBusinessUnit().getCode(), 1, 99999999999999L);
    }
    
    public List<BatchJobContent> getAllBatchJobContentsForDepartment(long departmentID) throws ServerArchipelException {
    	return this.pdBatchJobContent.getAllBatchJobContentsForDepartment(departmentID);
    }
	
    @AbsTransactional(doCommit = true)
    public List<BatchJob> getAllBatchJobs(SelectionCriteria sc) throws ServerArchipelException {
    	// Unused and unclosed batch jobs are cleaned up before the list is read, so they never
    	// appear in the result. This is why the read commits.
    	pdBatchJob.cleanUpNotUsedAndNotClosedBatchJobs();
    	return pdBatchJob.getCollection(sc);
    }


	
}
