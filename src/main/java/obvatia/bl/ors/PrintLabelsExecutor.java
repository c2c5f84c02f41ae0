/*
 * Creates, prints, approves and reprints labels for OR packs, reporting progress to the client
 * through a ProxyCallbackProgressListener built on the stored callback. printLabels reserves one
 * ID code per requested label and, in its own transaction, creates for each a pool unique item,
 * its OR pack record, a scan and a print queue record; a second transaction then sends those
 * records to the label printers matched to them. approveCharge moves the sterile items of a
 * sterilization run to a new status and stay, writes their scans and can queue clean-room labels
 * in the caller's transaction. reprintLabels queues labels again for the item IDs passed in.
 * initialize must run first, because the resource bundle, callback, workstation, count and IDs it
 * stores are read by printLabels, getLabels and the reprint path.
 */
package obvatia.bl.ors;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStay;
import obvatia.dal.ors.PDOrLabelsPerWorkstation;
import obvatia.dal.ors.PDProductORPack;
import obvatia.dal.ors.PDSterilizationRun;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.ors.PDUniqueORPackSterile;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDFabric;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.ors.DTOLabelsExecutor;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup a fresh instance, which matters because initialize keeps the
 * per-request callback, workstation, employee, count and ID list in instance fields.
 */
@Service
@Scope("prototype")
public class PrintLabelsExecutor implements MethodObject
{

	private static final Logger logger = LogManager.getLogger();
	private ABSResourceBundle res;
	/**
	 * Captured once when the instance is built, so every method works with the session that was
	 * current at construction.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	private PDUniqueItem pdUniqueItem;
	private PDUniqueORPack pdUniqueORPack;
	private PDProductORPack pdProductORPack;
	private PDScan pdScan;
	private PDLabelPrinter pdLabelPrinter;
	private PDPlant pdPlant;
	private PDCountry pdCountry;
	private PDQualityGrade pdQualityGrade;
	private PDStatus pdStatus;
	private ApplicationAccessService applicationAccessService;
	private PDSizeDefinition pdSizeDefinition;
	private PDBusinessUnit pdBusinessUnit;
	private PDDepartment pdDepartment;
	private PDDistributionPoint pdDistributionPoint;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDFabric pdFabric;
	private PDUniqueORPackSterile pdUniqueORPackSterile;
	private PDLabelLayout pdLabelLayout;
	private PDStay pdStay;
	private PDReasonCode pdReasonCode;
	/**
	 * Used by processUniqueItemLabels to delete or update the per-workstation label rows once a
	 * product, size and finishing-method entry is handled.
	 */
	private PDOrLabelsPerWorkstation pdOrLabelPerWorkstation;
	private CallbackObject co;
	private long workstation;
	private long employeeID;
	/**
	 * Sets the number of units on the progress bar in printLabels and getLabels; it is not
	 * compared with the actual number of labels made.
	 */
	private int noOfORLW;
	/**
	 * Unique item IDs that createPrinterQueueRecordWithCommit walks through when reprinting.
	 */
	private List<Long> ids;
	/**
	 * Read by approveCharge to fetch the clean-room rows of a sterilization run.
	 */
	private PDOrLabelsPerWorkstation pdOrLabelsPerWorkstation;
	private PDSterilizationRun pdSterilizationRun;
	private ScanService scanService;
	private StockRoomService stockRoomService;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	
	/**
	 * Stores the request state and loads the resource bundle that all user messages are read from;
	 * calling the print or reprint methods before this leaves res and co unset.
	 */
	public void initialize(CallbackObject co, List<Long> ids, long workstation, long employeeID, int noOfORLW)
	{
		this.co = co;
		this.workstation = workstation;
		this.employeeID = employeeID;
		this.noOfORLW = noOfORLW;
		this.ids = ids;
		res = ABSResourceBundle.getBundle("ORPackStatusControl_Res");
	}

	/**
	 * Builds the shared inputs once (the "OR"/"10" status, stay, reason code and the workstation's
	 * pending label rows), creates all items in one committed transaction and only then prints.
	 * The list it returns holds the created print queue records, or is empty when creation was
	 * rolled back.
	 */
	public ArrayList<PrintQueue> printLabels() throws ServerArchipelException
	{
		final ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(co);
		ArrayList<PrintQueue> allLabels = new ArrayList<PrintQueue>();
		try
		{
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(noOfORLW);
            Status status = new Status();
            status.setStatusType("OR");
            status.setCode("10");
            // Fills the status object from the row that matches its type and code, so the same
            // loaded status is set on every item created below.
            pdStatus.loadByUniqueIndex(status);
            long stayID = pdStay.getStayForPrintLabels();
            long reasonCodeID = pdReasonCode.getReasonCodeIDForPrintLabels();
            HashMap<Long, LabelPrinter> allLabelPrintersPerPrintQueue = new HashMap<Long, LabelPrinter>();
            List<DTOLabelsExecutor> list = pdProductORPack.getDTOLabelsExecutorsForPrintLabels(workstation);
            try
            {
	        // Called through runThroughProxy rather than directly on this, like every other call
	        // into the @AbsTransactional methods here; allLabels and the printer map are filled as
	        // side effects.
	        runThroughProxy(this).processUniqueItemLabels(proxyPL, allLabels, status, stayID, reasonCodeID, allLabelPrintersPerPrintQueue, list);
            }
            catch(TransactionShouldNotBeCommittedException ex)
            {
            	// A missing label printer ends up here: the records queued so far are dropped so
            	// that nothing is printed, and the finally block still closes the progress
            	// process.
            	logger.debug("", ex);
            	allLabels.clear();
            	return allLabels;
            }
            if(!allLabels.isEmpty())
            {
            	// Printing runs in a separate transaction after the creation transaction has
            	// returned, and is skipped when no label was made.
            	runThroughProxy(this).printQueueOnServer(allLabelPrintersPerPrintQueue, allLabels);
            }
			
			
		}
		catch (Exception ex)
		{
            // Any other failure is reported to the user as either a cancellation or labels not
            // saved, depending on the listener's cancel flag, before the exception is handed to
            // the server handler.
            if (proxyPL.isProcessCancelled())
            {
            	proxyPL.setErrorMessage(res.getString("msgCancelledByUser"));
            }
            else
            {
                proxyPL.setErrorMessage(res.getString("msgLabelsNotSaved"));
            }
            ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			// Runs on every exit, including the early return after a rollback, so the client
			// always sees the process end.
			proxyPL.endProcess(session);
              proxyPL.setMessage(res.getString("msgProcessFinished"));
		}
		return allLabels;
	}
	
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void printQueueOnServer(Map<Long, LabelPrinter> allLabelPrintersPerPrintQueue, List<PrintQueue> allLabels) {
		Iterator<PrintQueue> it = allLabels.iterator();
        while (it.hasNext())
        {
        	PrintQueue printQueue = it.next();
            LabelPrinter labelPrinter = allLabelPrintersPerPrintQueue.get( printQueue.getID());
            applicationAccessService.printPrintQueueOnServer(printQueue, labelPrinter);
        }
	}
	
	/**
	 * Walks the label rows in order, creating one item, OR pack, scan and print queue record per
	 * label. A row with no configured printer throws TransactionShouldNotBeCommittedException,
	 * which aborts the whole batch, rows already done included.
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void processUniqueItemLabels(ProxyCallbackProgressListener proxyPL,ArrayList<PrintQueue> allLabels,
			Status status,long stayID, long reasonCodeID, HashMap<Long, LabelPrinter> allLabelPrintersPerPrintQueue,
			List<DTOLabelsExecutor> list) throws Exception
	{
        // Example: two rows with quantities 3 and 2 give 5, so 5 ID codes are reserved; the first
        // row takes codes 0 to 2 and the second takes codes 3 and 4.
        int totalQtyToLabel = 0;
        for (DTOLabelsExecutor dtoLabelsExecutor : list)
        {
        	totalQtyToLabel += dtoLabelsExecutor.getQuantity();
        }

        // reserve one ID code per label up front
        List<String> reservationListIDCodes = new ArrayList<String>();
        for (int i = 0; i < totalQtyToLabel; i++)
        {
        	reservationListIDCodes.add(scanService.generateIdCode(6));
        }

        // Index into the reserved codes; it runs across all rows, so each code is used at most
        // once.
        int idCodeSequence = 0;
        Iterator<DTOLabelsExecutor> itLE = list.iterator();
        while (itLE.hasNext())
        {
            DTOLabelsExecutor le = itLE.next();

            long deliveryPointID = le.getDeliveryPointID();
            long productID = le.getProductID();
            String productDescription = le.getProductDescription();
            long sizeDefinition = le.getSizeDefinition();
            String sizeCode = le.getSizeCode();
            String sizeDesc = le.getSizeDesc();
            int quantity = le.getQuantity();
            long fmID = le.getFmID();
            String fmCode = le.getFmCode();
            String fmDesc = le.getFmDesc();

            Product p = new Product(productID);
            ProductORPack porp = new ProductORPack(productID);
            pdProductORPack.loadProductAndProductORPackForPrintLabels(productID, p, porp);
            proxyPL.setMessage(res.getString("Product") + " " + p.getCode() + " | " + productDescription + "  "
            		+ res.getString("Size") + " " + sizeCode + " | " + sizeDesc + " "
            		+ res.getString("FinishingMethod") + " " + fmCode + " | " + fmDesc );
            LabelLayout labelLayout = porp.getAssemlyLabelLayout();
            // The printer is looked up from the product's assembly label layout together with this
            // workstation.
            LabelPrinter labelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(labelLayout.getID(), workstation);
            if (labelPrinter == null) {
                proxyPL.setErrorMessage(res.getString("msgNoLabelPrinterFound"));
                throw new TransactionShouldNotBeCommittedException();
            }

            // The post-decrement leaves quantity at -1 once a row is used up (for 2: tests 2, 1,
            // then 0 and stops), and a row whose quantity is 0 makes no label but still reaches
            // -1.
            while ((quantity-- > 0) && (idCodeSequence < reservationListIDCodes.size()))
            {
                String uiPrimaryID = reservationListIDCodes.get(idCodeSequence);
                ++idCodeSequence;
                proxyPL.setMessage(res.getString("LastIDCode") + " " + uiPrimaryID );
                UniqueItem ui = null;
                // Starts as a pool item with ID -1; the real ID comes back from
                // pdUniqueItem.create further down.
                ui = new UniqueItemPool(-1L);

                ui.setBusinessUnit(session.getCurrentBusinessUnit());
                ui.setPrimaryID(uiPrimaryID);
                ui.setIdCodeSequenceNumber(1);
                ui.setStatus(status);
                ui.setPrevStatus(null);
                // One timestamp is shared by the item, its fixed info, the OR pack and the scan,
                // so all records of a label carry the same time.
                Timestamp now = Timestamp.valueOf(LocalDateTime.now());
                ui.setStatusChangeDate(now);
                ui.setStay(new Stay(stayID));
                ui.setPrevStay(null);
                ui.setStayChangeDate(now);
                ui.setPlannedDeliveryDate(null);
                ui.setLastInScanDate(null);
                ui.setLastOutScanDate(null);
                ui.setLastScanDate(now);
                ui.setItemInfoUpdateDate(new Date(now.getTime()));
                ui.setProduct(p);


                SizeDefinition sd = new SizeDefinition(sizeDefinition);
                pdSizeDefinition.load(sd);
                ui.setSizeDefinition(sd);

				ui.setFinishingMethod(new FinishingMethod(fmID));
				ui.setPoolItem(3);
				ui.setWashesTotal(0);
				ui.setRepairsTotal(0);
				ui.setRewashTotal(0);
                ui.setCustomerOwned(false);
				ui.setRelatedCustomer(null);

				// all pool items fields
				ui.setDeliveryFromStock(false);
				ui.setStartRentFrom(0);
				ui.setLeaseWeeks( null);
				ui.setReplacementPrice(0.0);
				ui.setResidualValueAmount(0.0);
				ui.setResidualValue(0.0);
				ui.setSubstituteProduct(null);
				ui.setSubstituteSizeDefinition(null);

                // Built with the ID the item holds before it is created.
                UniqueItemFixedInfo uif = new UniqueItemFixedInfo(ui.getID());

                uif.setPurchaseDate(new Date(now.getTime()));
                uif.setNumberOfIssues(0);
                uif.setEndDateFullRent(new Date(now.getTime()));
                uif.setDaysInCircPrevIssue(0);
                uif.setDaysInStockPrevious(0);
                uif.setPurchasePrice(0.0);
                Supplier defaultSupplier = p.getSupplier();
                // With the advanced purchasing module, the product's own supplier is replaced by
                // the stock room's default supplier for the current business unit.
                if (hasAdvancedPurchasing()) {
                	defaultSupplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(session.getCurrentBusinessUnit().getID());
		}
                uif.setSupplier(defaultSupplier);
                // Plant and country are loaded first so that getCountry and getDefaultCurrency
                // return filled objects; this is done again for every label.
                pdPlant.loadInfo(session.getCurrentBusinessUnit().getPlant());
                Country plantCountry = session.getCurrentBusinessUnit().getPlant().getCountry();
                pdCountry.loadInfo(plantCountry);
                Currency plantCurrency = plantCountry.getDefaultCurrency();
                uif.setCurrency(plantCurrency);
                uif.setReasonCode(new ReasonCode(reasonCodeID));
                uif.setSystemUserID(session.getSysUserProfile().getID());
                uif.setTimestamp(now);
                uif.setTemporaryID(false);

                uif.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(true,false));

                ui.setUniqueItemFixedInfo(uif);

                ui.setExpirationDate(ABSDateUtils.getABSMaxDate());

                // The ID returned here links the OR pack record and the scan to the new item.
                long id = pdUniqueItem.create(ui);
                UniqueORPack uiop = new UniqueORPack(id);
                uiop.setTreatmentType(porp.getTreatmentType());
                uiop.setCreationEmployee(new Employee(employeeID));
                uiop.setStockExpirationDate(ABSDateUtils.getABSMaxDate());
                uiop.setCreationTimestamp(now);
                uiop.setLabelLayout(labelLayout);

                uiop.setAssembleEmployee(null);
                // Takes a fresh clock reading rather than the shared now value.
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

                // A delivery point ID of 0 or below is stored as no delivery point.
                if(deliveryPointID > 0) {
	            uiop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		} else {
	            uiop.setDeliveryPoint(null);
		}

                pdUniqueORPack.create(uiop);
                Scan scan = new Scan();
                scan.setBusinessUnit(session.getCurrentBusinessUnit());
                scan.setPrimaryID(uiPrimaryID);
                scan.setTimestamp(now);
                scan.setScanTimestamp(now);
                scan.setCustomerLink(null);
                scan.setWearerEmploymentLink(null);
                scan.setDistributionPointLink(null);
                scan.setProductLink(new ProductLink(productID));
                scan.setSizeDefinitionLink(new SizeDefinitionLink(ui.getSizeDefinition().getID()));
                scan.setStay(ui.getStay());
                scan.setStatus(ui.getStatus());
                scan.setScanStation(session.getWorkstationCode());
                scan.setIssueDate(null);
                scan.setRoute(null);
                scan.setReasonCode(null);
                scan.setCustomerOwned(false);
                // Year, week and day number are all derived from the same shared timestamp.
                scan.setYear(ABSDateUtils.getYearNumber(new Date(now.getTime())));
                scan.setWeek(ABSDateUtils.getWeekNumber(new Date(now.getTime())));
                scan.setDayNo(ABSDateUtils.getABSDayOfWeek(new Date(now.getTime())));
                scan.setQualityGrade(null);
                scan.setPrevStay(null);
				scan.setTransactionType(new TransactionType(600L));
                scan.setDaysLate(0);
                scan.setUniqueItemLink(new UniqueItemLink(id));
                scan.setSecondaryID(null);
                scan.setBatchnumber(null);
                scan.setScanDateOffset(0);
                scan.setWashingProcess(null);
                scan.setTreatmentType(uiop.getTreatmentType());
                pdScan.create(scan);

                // Reloads the stored item and its related business unit, plant, fabric and other
                // data so the print queue record is built from complete data.
                pdUniqueItem.load(ui);
                loadInfoForPrintingLabels(ui);
                
                
                PrintQueue pq = applicationAccessService.createPrinterQueueRecord( ui, 6, labelPrinter.getID(), uiop.getLabelLayout().getID(), 1,null, -1, null,true,false);
                allLabels.add(pq);
                // Keyed by the queue record's ID so that printQueueOnServer can find the printer
                // for each record.
                allLabelPrintersPerPrintQueue.put(pq.getID(), labelPrinter);
                proxyPL.incrementBar();
            }
            // True after a row is fully labelled, because the loop leaves quantity at -1; the row
            // is then removed from the workstation's pending list.
            if(quantity <=0) {
            	pdOrLabelPerWorkstation.deleteForPrintLabels(workstation, productID, sizeDefinition, fmID);
            }
            // Cancellation is only checked between rows, so a row that has started is always
            // finished first, and the loop stops before the next row.
            if(proxyPL.isProcessCancelled())
            {
            	// by clicking on stop current label will not be updated and also did not finish this product x size and its quantity will remain different then 0
            	// changes the new value of quantity for the actual product
            	pdOrLabelPerWorkstation.updateForPrintLabels(quantity, workstation, productID, sizeDefinition, fmID);
            	break; 
            }

        }		
	}

	/**
	 * Approves a sterilization run. For a clean-room charge it first queues labels without a
	 * separate commit, then updates each sterile pack item, writes its scans, updates the OR pack
	 * rows and sets the run status and approving employee. It returns null unless the charge is a
	 * clean-room charge; a ServerArchipelException is passed to the handler, and the labels queued
	 * so far are still returned.
	 */
	public ArrayList<PrintQueue> approveCharge(long sterilizationRunID,String chargeNumber,long treatmentTypeID, boolean cleanRoomCharge, long employeeID)
            throws ServerArchipelException {
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        SelectionCriteria sc = new SelectionCriteria();
        ArrayList<PrintQueue> labelsList = null;
        try {
            sc.addCondition("sterilizationrun", 1, Long.valueOf(sterilizationRunID), 9);
            if (cleanRoomCharge) {

                List<OrLabelsPerWorkstation> list = pdOrLabelsPerWorkstation.getCollection(sc);
                labelsList = printCleanRoomLabels(list, true);
            }

            // Each element is cast to UniqueItemNonPool below, so the collection must hold only
            // that type.
            ArrayList uniqueItems = pdUniqueORPackSterile.getUniqueORPackSterileForSterilizationRun(sterilizationRunID);

            Iterator it = uniqueItems.iterator();
            while (it.hasNext()) {
                UniqueItem uniqueItem = (UniqueItemNonPool) it.next();
                pdUniqueItem.load(uniqueItem);
                // The current status and stay are copied into the previous fields before they are
                // overwritten, so each item keeps one step of history.
                uniqueItem.setPrevStatus(uniqueItem.getStatus());
                long statusId = appServerCache.getStatusID("OR", "30", session.getLocale());
                uniqueItem.setStatus(new Status(statusId));
                uniqueItem.setStatusChangeDate(timestamp);
                uniqueItem.setPrevStay(uniqueItem.getStay());
                long stayId;
                // The stay code depends on whether deposit locations are in use; both lookups use
                // the same first argument, 3.
                if(usesDepositLocations()) {
                	stayId = appServerCache.getStayID(3, 45 , session.getLocale());
        		} else {
        			stayId = appServerCache.getStayID(3, 40 , session.getLocale());
        		}
                uniqueItem.setStay(new Stay(stayId));

                // String.valueOf on a null chargeNumber stores the text "null".
                uniqueItem.setBatchNumber(String.valueOf(chargeNumber));
                pdUniqueItem.storeInfo(uniqueItem);

                long transactionTypeID = 630L;
				// Each item always gets a 630 scan, and gets a second scan of type 62 when deposit
				// locations are in use.
				createScan(chargeNumber, treatmentTypeID, uniqueItem, transactionTypeID);
				if(usesDepositLocations()) {
					transactionTypeID = 62L;
					createScan(chargeNumber, treatmentTypeID, uniqueItem, transactionTypeID);
                }
			}
            updateUniqueORPack(sterilizationRunID);
            pdSterilizationRun.updateStatus( sterilizationRunID, 4);
            pdSterilizationRun.updateApprovalEmp(sterilizationRunID, employeeID);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
		}
        return labelsList;
    }

	/**
	 * True only when the ORS deposit module is present and the current business unit has a
	 * non-empty sterile deposit location.
	 */
	private boolean usesDepositLocations()
	{
		return hasORSDeposit() && !ABSStringUtils.isEmpty(session.getCurrentBusinessUnit().getDepositLocationSterile());
	}

	/**
	 * Builds the scan from the item's current state through makeScan, then adds the charge number
	 * as batch and the treatment type before storing it.
	 */
	public void createScan(String chargeNumber, long treatmentTypeID, UniqueItem uniqueItem, long transactionTypeID)
			throws ServerArchipelException
	{
		Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
		scan.setBatchnumber(String.valueOf(chargeNumber));
		scan.setTreatmentType(new TreatmentType(treatmentTypeID));
		pdScan.create(scan);
	}

	/**
	 * Sets, for every OR pack of the run, the producing business unit to the current one, and also
	 * the deposit stock location when deposit locations are used. A null collection leaves
	 * everything unchanged.
	 */
	public void updateUniqueORPack(long sterilizationRunID)
            throws ServerArchipelException {
		SelectionCriteria selCriteria = new SelectionCriteria();
		selCriteria.addCondition( "STERILIZATIONRUN_ID", 1, Long.valueOf(sterilizationRunID), 9);
		// get all orpacks for sterilizationRun
		List<UniqueORPack> uniqueorpack = pdUniqueORPack.getCollection(selCriteria);
		if(uniqueorpack!=null)
		{
		for (int i=0; i< uniqueorpack.size(); i++)
		{
			UniqueORPack uorp = uniqueorpack.get(i);
			pdUniqueORPack.updateColumn("UNIQUEORPACK", "UNIQUEITEM_ID", Long.valueOf(uorp.getID()),"PRODUCEDBYBU_ID", Long.valueOf(session.getCurrentBusinessUnit().getID()), 2 );
			if(usesDepositLocations()) {
				pdUniqueORPack.updateColumn("UNIQUEORPACK", "UNIQUEITEM_ID", Long.valueOf(uorp.getID()),"DEPOSITSTOCKLOCATION", session.getCurrentBusinessUnit().getDepositLocationSterile(), 2 );
			}
		}
		}
	}

	/**
	 * Defaults to the committing path.
	 */
	public ArrayList<PrintQueue> printCleanRoomLabels(List orLabelsPerWorkstation) throws ServerArchipelException
	{
		return printCleanRoomLabels(orLabelsPerWorkstation, false);
	}
	
	/**
	 * With true, labels are queued inside the caller's transaction, as approveCharge does; with
	 * false, they are queued in a new transaction that commits on its own.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<PrintQueue> printCleanRoomLabels(List orLabelsPerWorkstation, boolean justCreatePrintQueue) throws ServerArchipelException
	{
		if(justCreatePrintQueue) {
			return printCleanRoomLabelsWithoutCommit(orLabelsPerWorkstation);
		}
		else {
			return runThroughProxy(this).printCleanRoomLabelsWithCommit(orLabelsPerWorkstation);
		}
	}
	
	/**
	 * Same body as printCleanRoomLabelsWithoutCommit; only the transaction annotation differs.
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	@SuppressWarnings("unchecked")
	public ArrayList<PrintQueue> printCleanRoomLabelsWithCommit(List orLabelsPerWorkstation)
        throws ServerArchipelException {
		return getLabels(orLabelsPerWorkstation);
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<PrintQueue> printCleanRoomLabelsWithoutCommit(List orLabelsPerWorkstation)
        throws ServerArchipelException {
		return getLabels(orLabelsPerWorkstation);
	}
	/**
	 * Queues one print record per clean-room row and returns null when the list is null or empty.
	 * A row with no assembly label layout or no printer stops the loop, and the records queued
	 * before it are returned.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<PrintQueue> getLabels(List orLabelsPerWorkstation)
        throws ServerArchipelException {
		if (orLabelsPerWorkstation!= null && !orLabelsPerWorkstation.isEmpty())
		{
			ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(co);
			ArrayList<PrintQueue> allLabels = new ArrayList<PrintQueue>();
			try
			{
				proxyPL.startProcess();
				proxyPL.setNoOfUnitsBar(noOfORLW);
				Iterator it = orLabelsPerWorkstation.iterator();
				OrLabelsPerWorkstation or = null;
				HashMap<Long, LabelPrinter> allLabelPrintersPerPrintQueue = new HashMap<Long, LabelPrinter>();
				long labelLayoutID = -1;
				while (it.hasNext())
				{
					proxyPL.incrementBar();
					or = (OrLabelsPerWorkstation) it.next();
					// Checked first: a negative layout ID means the product has no assembly label
					// layout, and a descriptive message naming the product, size and finishing
					// method is sent.
					labelLayoutID = pdProductORPack.getAssemblyLabelLayoutIDFromProductORPack(or.getProduct().getID());
					if (labelLayoutID < 0) {
						proxyPL.setErrorMessage(res.getString("msgNoAssemblyLabelFound") + " "
								+ res.getString("Product") + " " + or.getProduct().getCode() + " | "
								+ (or.getProduct().getDescription(session.getCurrentLanguage()) != null ? or.getProduct().getDescription(session.getCurrentLanguage()).getDescription() : " ") + "  "
								+ res.getString("Size") + " " + or.getSize().getCode() + " | "
								+ (or.getSize().getDescription(session.getCurrentLanguage()) != null ? or.getSize().getDescription(session.getCurrentLanguage()).getDescription() : "") + " "
								+ res.getString("FinishingMethod") + " " + or.getFinishingMethod().getCode() + " | "
								+ (or.getFinishingMethod().getDescription(session.getCurrentLanguage()) != null ? or.getFinishingMethod().getDescription(session.getCurrentLanguage()).getDescription() : ""));
						proxyPL.setErrorMessage(res.getString("msgProcessFailed"));
						return allLabels;
					}
					pdFabric.load(or.getProduct().getFabric());

					LabelPrinter labelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(labelLayoutID, workstation);
					if (labelPrinter == null) {
						proxyPL.setErrorMessage(res.getString("msgNoLabelPrinterFound"));
						proxyPL.setErrorMessage(res.getString("msgProcessFailed"));
						return allLabels;
					}
					// The label count passed is the row quantity divided by the finishing method's
					// price factor; for example, quantity 10 with price factor 2 gives 5.
					PrintQueue pq = applicationAccessService.createPrinterQueueRecord(or, 10, labelPrinter.getID(), labelLayoutID, or.getQuantity()
						/ or.getFinishingMethod().getPriceFactor(), null, -1, null,true,false);
					allLabels.add(pq);
					allLabelPrintersPerPrintQueue.put(pq.getID(), labelPrinter);

					proxyPL.setMessage(res.getString("Product") + " " + or.getProduct().getCode() + " | "
							+ (or.getProduct().getDescription(session.getCurrentLanguage()) != null ? or.getProduct().getDescription(session.getCurrentLanguage()).getDescription() : " ") + "  "
							+ res.getString("Size") + " " + or.getSize().getCode() + " | "
							+ (or.getSize().getDescription(session.getCurrentLanguage()) != null ? or.getSize().getDescription(session.getCurrentLanguage()).getDescription() : "") + " "
							+ res.getString("FinishingMethod") + " " + or.getFinishingMethod().getCode() + " | "
							+ (or.getFinishingMethod().getDescription(session.getCurrentLanguage()) != null ? or.getFinishingMethod().getDescription(session.getCurrentLanguage()).getDescription() : ""));
				}
				return allLabels;
            }
            catch(RuntimeException e){ throw e;}
            catch(Exception ex)
            {
                // A checked exception is reported as a cancellation or as labels not saved, then
                // handled, and the partial list is returned.
                if (proxyPL.isProcessCancelled())
                {
                    proxyPL.setErrorMessage(res.getString("msgCancelledByUser"));
                }
                else
                {
                    proxyPL.setErrorMessage(res.getString("msgLabelsNotSaved"));
                }
                ExceptionHandlerServer.handle(ex);
				return allLabels;
			}
			finally
			{
                proxyPL.endProcess(session);
                proxyPL.setMessage(res.getString("msgProcessFinished"));
            }
        }
        return null;		
	}
	
	/**
	 * Loads the business unit and plant, and only the fabric, department and distribution and
	 * delivery point that are present, so the label data is complete before a print record is
	 * made.
	 */
	private void loadInfoForPrintingLabels(UniqueItem ui) throws Exception 
	{
		pdBusinessUnit.load(ui.getBusinessUnit());
		pdPlant.load(ui.getBusinessUnit().getPlant());
		if(ui.getProduct().getFabric()!=null)
		{
			pdFabric.loadInfo(ui.getProduct().getFabric());
		}
        if(ui.getDepartment()!=null) {
            pdDepartment.load(ui.getDepartment());
		}
        if(ui instanceof UniqueItemPool && ((UniqueItemPool)ui).getDistributionPoint()!=null)
        {
        	pdDistributionPoint.load(((UniqueItemPool)ui).getDistributionPoint());
        	pdDeliveryPoint.load(((UniqueItemPool)ui).getDistributionPoint().getDeliveryPoint());
        }
	}
	/**
	 * A cancellation (TransactionShouldNotBeCommittedException) yields an empty list. Any other
	 * exception, for example a missing printer, is handled and the list is returned as filled so
	 * far.
	 */
	@SuppressWarnings("unchecked")
	public List<PrintQueue> reprintLabels() throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(co);
		final List<PrintQueue> allLabels = new ArrayList<PrintQueue>();
		try
		{
			runThroughProxy(this).createPrinterQueueRecordWithCommit(proxyPL, allLabels);
		}
		catch(TransactionShouldNotBeCommittedException e){ allLabels.clear(); }
		catch(Exception ex)
		{
            ExceptionHandlerServer.handle(ex);
            return allLabels;
		}
		 finally{
			proxyPL.endProcess(session);
			proxyPL.setMessage(res.getString("msgProcessFinished"));
        }
		return allLabels;
	}
	
	/**
	 * Queues one reprint record per ID until all are done or the user cancels. An ID with no
	 * layout is skipped without moving the progress bar. Cancellation throws at the end, so the
	 * records of this transaction are not committed.
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void createPrinterQueueRecordWithCommit(ProxyCallbackProgressListener proxyPL, List<PrintQueue> allLabels) throws Exception
	{
		Iterator<Long> i = ids.iterator();
        proxyPL.startProcess();
		proxyPL.setMessage(res.getString("msgProcessStarted"));
		proxyPL.setNoOfUnitsBar(ids.size());
        while (i.hasNext() && !proxyPL.isProcessCancelled())
        {
        	long nextID = i.next().longValue();
        	long labelLayoutID = pdLabelLayout.getLayoutForReprintLabels(nextID);
        	if (labelLayoutID > -1)
            {
        		// The printer is found for the session's workstation rather than the workstation
        		// field set by initialize.
        		LabelPrinter lp = pdLabelPrinter.getConfiguredLabelPrinter(labelLayoutID, session.getWorkstation().getID());
                if (lp == null)
                {
                    throw new ServerArchipelException(res.getString("msgNoLabelLayoutPrinter"), res.getString("msgNoLabelLayoutPrinter"));
                }
                UniqueItem ui = new UniqueItemPool(nextID);
                pdUniqueItem.load(ui);
                loadInfoForPrintingLabels(ui);
                long deliveredStatusID = appServerCache.getStatusID("OR", "40", session.getLocale());
				long assembledStatusID = appServerCache.getStatusID("OR", "20", session.getLocale());
                int settingPackLabelPrinting = 0;
                try 
                {
                // If the plant setting cannot be read, the error is only logged and the value
                // falls back to 0, which turns off the assembled-item branch below.
                settingPackLabelPrinting = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PACKLABELPRINTING");
                }
                catch(Exception e)
                {
                	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                	settingPackLabelPrinting = 0;
                }
                PrintQueue pq = null;
                // Delivered items ("40") get record type 7. Assembled items ("20") get 9 only when
                // the setting is above 0, and everything else gets 6; for example, an assembled
                // item gets 9 with the setting at 1 and 6 with it at 0.
                if(ui.getStatus().getID() == deliveredStatusID)
                {
                	pq = applicationAccessService.createPrinterQueueRecord(ui, 7, lp.getID(), labelLayoutID, 1 , null, -1, null,true,false);
                }
                else if(settingPackLabelPrinting > 0 && ui.getStatus().getID() == assembledStatusID)
                {
                	pq = applicationAccessService.createPrinterQueueRecord( ui, 9, lp.getID(), labelLayoutID, 1 , null, -1, null,true,false);
                }
                else
                {
                	pq = applicationAccessService.createPrinterQueueRecord( ui, 6, lp.getID(), labelLayoutID, 1 , null, -1, null,true,false);
                }
                allLabels.add(pq);
                proxyPL.incrementBar();
            }
        }
        if (proxyPL.isProcessCancelled()) 
        {
        	proxyPL.setMessage(res.getString("msgProcessCancelled"));
        	throw new TransactionShouldNotBeCommittedException();
        }
	}
	/**
	 * Checked per label, inside the creation loop.
	 */
	private boolean hasAdvancedPurchasing() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
	}
	
	/**
	 * One of the two conditions checked by usesDepositLocations.
	 */
	private boolean hasORSDeposit() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ORSDEPOSIT);
	}
}
