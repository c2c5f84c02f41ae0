package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.StopProcessor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDMiscellaneousCharge;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDProofOfVisitHistory;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Implements the Business Logic for billing and finance stuff.
 */
 
@Service
@AbsTransactional
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr{
	private PDRouteControl pdRouteControl;
	private PDRouteStop pdRouteStop;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDSoilCount pdSoilCount;
	private PDSoilCountLine pdSoilCountLine;
	private PDStop pdStop;
	private PDMiscellaneousCharge pdMiscellaneousCharge;
	private PDStraightEvenReturn pdStraightEvenReturn;
	private PDPackingNote pdPackingNote;
	private PDDeliveryScan pdDeliveryScan;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDContact pdContact;
	private PDProofOfVisitHistory pdProofOfVisitHistory;
	private PDWorkOrder pdWorkOrder;
	private PDBagTag pdBagTag;
	private PDClientDeliveryNote pdClientDeliveryNote;
	
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * This method gets all invoices that already exist in the DB.
	 * If not, calls to generate them.
	 * @param linvoiceDate Invoices Date.
	 * @param clusterID Cluster ID
	 * @param frequencyID Frequency ID
	 * @param minCustomerNumber Minimum Customer Number
	 * @param maxCustomerNumber Maximum Customer Number
	 * @param onlyPrint If true does not generate the invoices,
	 * 					only gets already generated invoices
	 * @param fromInvoiceNumber From Invoice Number
	 * @param toInvoiceNumber To Invoice Number
	 * @param fromInvoiceDate From Invoice Date
	 * @param toInvoiceDate To Invoice date
	 * @param includeExternalInvoices If additional external invoices will be generated
	 * @param testInvoicesDate If user wishes to print test invoices for hidden lines
	 * @param fillWeekStatistics If week statistics will be filled
	 * @param printInvoices If process will print invoices.
	 * @param finalizeRevenueInvoices if flag is set a revenue invoice is to be finilized.
	 * @param postRevenueToLedger parameter for posting invoices to ledger in the invoices printing process.
	 * @param proxyPL ProxyCallbackProgressListener - Thread clone and for this reason
	 * 					The object is passed as a parameter 
	 * 					to the method called with the proxy.
	 * @return  List of invoices
	 * @throws ServerArchipelException
	 */
	public List<InvoiceHeader> getConsolidatedInvoicesToPrint(ProxyCallbackProgressListener proxyPL,
			                                                  boolean onlyPrint,
			                                                  long linvoiceDate,
			                                                  long clusterID,
			                                                  long frequencyID,
			                                                  long minCustomerNumber,
			                                                  long maxCustomerNumber,
			                                                  long fromInvoiceNumber,
			                                                  long toInvoiceNumber,
			                                                  long lfromInvoiceDate,
			                                                  long ltoInvoiceDate,
			                                                  boolean excludeCustomersInCluster,
			                                                  long lTestInvoicesDate,
			                                                  boolean printInvoices,
			                                                  boolean includeExternalInvoices,
			                                                  boolean includePayByInvoices,
			                                                  boolean fillWeekStatistics,
			                                                  boolean finalizeRevenueInvoices,
			                                                  boolean postRevenueToLedger,
			                                                  boolean downPaymentInvoices)
			                                                  throws ServerArchipelException{
		Date invoiceDate		    = ABSDateUtils.fromLongToDate(linvoiceDate);
		Date fromInvoiceDate	    = ABSDateUtils.fromLongToDate(lfromInvoiceDate);
		Date toInvoiceDate		    = ABSDateUtils.fromLongToDate(ltoInvoiceDate);
		Date testInvoicesDate      = ABSDateUtils.fromLongToDate(lTestInvoicesDate);
		
		InvoiceConsolidatedGenerator invGenerator = Main.getBean(InvoiceConsolidatedGenerator.class);
		invGenerator.initializeInvoiceLineTypes();
		
		if (!onlyPrint){
			List<InvoiceHeader> genInvoices = invGenerator.generateInvoices(proxyPL, 
					                                                        invoiceDate,
							                                                clusterID,
							                                                frequencyID,
							                                                minCustomerNumber,
							                                                maxCustomerNumber,
							                                                excludeCustomersInCluster,
							                                                testInvoicesDate,
							                                                printInvoices,
							                                                includeExternalInvoices,
							                                                includePayByInvoices,
							                                                finalizeRevenueInvoices,
							                                                postRevenueToLedger,
							                                                fillWeekStatistics,
							                                                downPaymentInvoices);
			// fillWeekStatistics is called through the proxy so that it runs the transactional way,
			// and only once invoices have been generated
			if (fillWeekStatistics && finalizeRevenueInvoices && genInvoices != null && !genInvoices.isEmpty()){
				// The call goes through the proxy rather than this, so that the fillWeekStatistics
				// transactional settings apply. It runs only when both flags are set and at least
				// one invoice was generated, so a null or empty result never reaches it.
				runThroughProxy(this).fillWeekStatistics(genInvoices, finalizeRevenueInvoices);				
			}
			return genInvoices;
		}
		else {
			// In print-only mode with printing switched off there is nothing to do, so callers
			// must handle a null result.
			if (!printInvoices){
				return null;
			}
			
			// The progress process is started here only if the caller has not already started one.
			// This lets the listener be shared with an earlier generation step.
			try {
				// open the process if it is not started yet
				if (!proxyPL.isProcessStarted()) proxyPL.startProcess();
				
				invGenerator.writeSelections(proxyPL, invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber, toInvoiceNumber, fromInvoiceDate, toInvoiceDate);
				
				proxyPL.setMessage(getResourceBundle().getString("msgFindInvoices"));
				// The bar has one unit, and it is advanced once after the single query, which
				// fills it.
				proxyPL.setNoOfUnitsBar(1); // only one unit
				List data = pdInvoiceHeader.getConsolidatedInvoicesToPrint(invoiceDate, 
	                                                                       clusterID, 
	                                                                       frequencyID, 
	                                                                       minCustomerNumber, 
	                                                                       maxCustomerNumber, 
	                                                                       fromInvoiceNumber, 
	                                                                       toInvoiceNumber, 
	                                                                       fromInvoiceDate, 
	                                                                       toInvoiceDate,
	                                                                       appServerCache.getStatusID("IN", "2", getSession().getLocale()),
	                                                                       excludeCustomersInCluster,
	                                                                       includeExternalInvoices, 
	                                                                       includePayByInvoices, 
	                                                                       finalizeRevenueInvoices);	
				proxyPL.incrementBar();                                                         
				// An empty or null result is still returned as is. Only a message is shown, and no
				// exception is thrown.
				if(data == null || data.isEmpty()){
					proxyPL.setMessage(getResourceBundle().getString("msgNoInvoiceFound"));
				}
				return data;
			}finally{
				// the process stays open when revenue invoices are finalized
				if (!finalizeRevenueInvoices) proxyPL.endProcess(getSession());
			}
		}
	}
	
	/**
	 * This method only gets already existing invoices from DB.
	 * @param linvoiceDate Invoices date
	 * @param clusterID Cluster ID
	 * @param frequencyID Frequency ID
	 * @param minCustomerNumber Minimum Customer Number
	 * @param maxCustomerNumber Maximum Customer Number
	 * @param fromInvoiceNumber From Invoice Number
	 * @param toInvoiceNumber To Invoice Number
	 * @param lfromInvoiceDate From Invoice Date
	 * @param ltoInvoiceDate To Invoice Date
	 * @param includeExternalInvoices If additional external invoices will be generated
	 * @param invoiceBusinessUnitId Business unit id if invoices are to be created only for this business unit.
	 *        user is allowed to choose (and is existing in a single plant environment) "-1" business
	 *        unit for all invoices without commercial cases.
	 * @param finalizeRevenueInvoices if flag is set a revenue invoice is to be finilized.
	 * @return List of invoices
	 * @throws ServerArchipelException
	 */
	public List<InvoiceHeader> getConsolidatedInvoices(long linvoiceDate, 
			                                  long clusterID,
			                                  long frequencyID,
	                                          long minCustomerNumber,
	                                          long maxCustomerNumber,
	                                          long fromInvoiceNumber,
	                                          long toInvoiceNumber,
	                                          long lfromInvoiceDate,
	                                          long ltoInvoiceDate,
			                                  boolean excludeCustomersInCluster,
			                                  boolean includeExternalInvoices,
			                                  boolean includePayByInvoices,
			                                  boolean finalizeRevenueInvoices,
			                                  boolean emailInvoiceProcess,
			                                  long invoiceBusinessUnitId)
			                                  throws ServerArchipelException{
		Date fromInvoiceDate = ABSDateUtils.fromLongToDate(lfromInvoiceDate);
		Date toInvoiceDate = ABSDateUtils.fromLongToDate(ltoInvoiceDate);
		Date invoiceDate = ABSDateUtils.fromLongToDate(linvoiceDate);
		
		return pdInvoiceHeader.getConsolidatedInvoicesToPrint(invoiceDate, 
				                                              clusterID,
				                                              frequencyID,
				                                              minCustomerNumber,
				                                              maxCustomerNumber,
				                                              fromInvoiceNumber,
				                                              toInvoiceNumber,
				                                              fromInvoiceDate,
				                                              toInvoiceDate,
				                                              appServerCache.getStatusID("IN", "2", getSession().getLocale()),
				                                              excludeCustomersInCluster, 
				                                              includeExternalInvoices, 
				                                              includePayByInvoices, 
				                                              finalizeRevenueInvoices,
				                                              emailInvoiceProcess,
				                                              invoiceBusinessUnitId
				                                              );
	}
	
	/**
	 * Cancels the miscellaneous charge
	 * @param id Miscellaneous Charge ID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void cancelMiscellaneousCharge(long id)throws ServerArchipelException{
		// A cancel does not delete the row. It sets CHARGESTATUS to 1, which marks the charge as
		// cancelled.
		pdMiscellaneousCharge.updateColumn("MISCELLANEOUSCHARGE", "CHARGESTATUS", id, Integer.valueOf(1));
	}
	
	/**
	 * Gets all information about a Soil Count
	 * @param scID Soil Count ID
     * @param loadCirculatingInventory if the soil count is for cirrculating inventory 
     * @param fromSoilCountEntryPerConsPoint boolean if this method is called
     *        from Soil Count Entry per Consumption Point
	 * @return Soil Count object
	 * @throws ServerArchipelException
	 */
	public PersistentObject getSoilCount(long scID, 
                                         boolean loadCirculatingInventory,
                                         boolean fromSoilCountEntryPerConsPoint,
                                         boolean calledFromCleanroomBatch,
                                         long washingProcessID,
                                         long cleanroomBatchID) 
                                         throws ServerArchipelException{

		SoilCount obj = new SoilCount(scID);
		pdSoilCount.loadInfo(obj);
		List<SoilCountLine> allLines = pdSoilCountLine.loadAll(obj.getID(), true, -1L,  
                                                               obj.getDistributionPoint().getID(), 
                                                               obj.getCountDate(),
                                                               false,
                                                               calledFromCleanroomBatch,
                                                               washingProcessID, 
                                                               cleanroomBatchID,
                                                               fromSoilCountEntryPerConsPoint);
		obj.setAllSoilLines(allLines);
		
		return obj;
	}
	
	/**
	 * Gets the products that can be in the soil count
	 * @param customerID Customer ID
     * @param ldate Counting date
	 * @return List of products
	 * @throws ServerArchipelException
	 */
	public List<Product> getProductsForSoilCount(long customerID, 
			                               long ldate) throws ServerArchipelException{
		return  pdProductListPerCustomer.getProductsForSoilCount(customerID, ABSDateUtils.fromLongToDate(ldate));
	}
	
	/**
	 * Gets the sizes that can be in the soil count
	 * @param customerID Customer ID
     * @param ldate Counting date
	 * @return List of sizes
	 * @throws ServerArchipelException
	 */
	public List<SizeDefinition> getSizesForSoilCount(long customerID,
			                                         long ldate,
			                                         long productID) throws ServerArchipelException{
		return  pdProductListPerCustomer.getSizesForSoilCount(customerID, ABSDateUtils.fromLongToDate(ldate), productID);
	}
	
	/**
	 * Gets the products that can be in the soil count from wash price table
	 * @param customerID Customer ID
     * @param ldate Counting date
	 * @return List of products
	 * @throws ServerArchipelException
	 */
	public List<Product> getProductsForSoilCountFromWashPriceTable(long customerID, 
			                               long ldate) throws ServerArchipelException{
		return  pdProductListPerCustomer.getProductsForSoilCountFromWashPriceTable(customerID, ABSDateUtils.fromLongToDate(ldate));
	}
	public List<SizeDefinition> getSizesForSoilCountFromWashPriceTable(long customerID,
			                                         long ldate,
			                                         long productID) throws ServerArchipelException{
		return  pdProductListPerCustomer.getSizesForSoilCountFromWashPriceTable(customerID, ABSDateUtils.fromLongToDate(ldate), productID);
	}
	
	/**
	 * Gets the soil count for this distribution point and date and calculates.
	 * If it does not exist it will create a new soil count.
	 * @param dipID Distribution Point ID
	 * @param customerID Customer ID
	 * @param ldate Count Date
     * @param loadCirculatingInventory if the soil count is for cirrculating inventory
	 * @return Soil Count Object
	 * @throws ServerArchipelException
	 */
	public SoilCount getSoilCount(long dipID, 
			                      long customerID,
			                      long ldate,
			                      boolean loadCirculatingInventory) 
			                      throws ServerArchipelException{
		// get database settings
		String companyShortName = databaseSettingsCache.getCompanyShortName();
		if (companyShortName == null) {
			companyShortName = "";
		}
		boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
		
		SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
		return settlementAndSoilCountProcessing.getSoilCount(dipID, customerID, ldate, loadCirculatingInventory, isBDE);
	}
	
	/**
	 * Create Soil Count if it's not already exist.
	 * Called from Touch Screen program
	 * @param bagTagID bag Tag ID
	 * @param distributionPointID
	 * @return Soil Count Object
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public SoilCount getOrCreateSoilCountForBagTagScan(long bagTagID, long distributionPointID) throws ServerArchipelException{
		return pdSoilCount.getOrCreateSoilCountForBagTagScan(bagTagID, distributionPointID);
	}
	
	/**
	 * Updates the soil count lines 
	 * @param soilCount List of soil count lines
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)	
	public void updateAndProcessSoilCountLinesForTs(SoilCount soilCount) throws ServerArchipelException{
		if (soilCount == null){
			return;
		}
		Iterator<SoilCountLine> it = soilCount.getAllSoilLines().iterator();
		while (it.hasNext()){
			SoilCountLine scl = it.next();
			if (scl.getDbFlag() == 'I'){
				scl.setID(pdSoilCountLine.create(scl));
			}
			if (scl.getCounted() > 0){
				pdSoilCountLine.updateSoilCountLine(scl.getID(), 3, scl.getCounted()); 
			}
			if (scl.getAbused() > 0){
				pdSoilCountLine.updateSoilCountLine(scl.getID(), 4, scl.getAbused());
			}
		}
		// The second pass runs over the same lines after the database writes are done. It copies
		// the counts into the keypad and abuse totals and flags every line 'U', so
		// processCompleteSoilCount treats them as updates and not new inserts.
		Iterator<SoilCountLine> ite = soilCount.getAllSoilLines().iterator();		
		while (ite.hasNext()){
			SoilLine stl = ite.next();
			//Copy KeyPad count to SoilCount object in case of doing directly an update
			if (stl.getCountKeyPad() == -999){
				stl.setCountKeyPad(stl.getCounted());
			}else if(stl.getCounted() != -999){
				stl.setCountKeyPad(stl.getCountKeyPad() + stl.getCounted());
			}
            // The abuse total follows the same -999 rule, but the abused value is always added
            // when the total is set. There is no -999 guard on abused here.
            if (stl.getCountAbused() == -999){
				stl.setCountAbused(stl.getAbused());
			}else{
				stl.setCountAbused(stl.getCountAbused() + stl.getAbused());
			}
            stl.setDbFlag('U');
		}
		billingService.processCompleteSoilCount(soilCount, false, false, -1, null, -1);
	}
	

	/**
	 * Calculates and processes the soil count lines of a bag tag soil count
	 * @param soilCount List of soil count lines
	 * @param customerID if customerID =-1 the customerID 
     * will be taken from department    
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)	
	public void updateAndProcessSoilCountLinesForTsBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException{
		
		this.billingService.calculateSoilCountLines(soilCount, customerID);
		billingService.processCompleteSoilCountBagTag(soilCount, customerID);
	}
	
	/**
	 * Updates the soil count lines for the given place and date
	 * @param soilCount List of soil count lines
	 * @param customerID if customer ID -1 the customer id 
     * will be taken from department
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)	
	public void updateSoilCountLinesForTsBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException{
		// The steps run in this order. Lines are calculated, then stored, and then the bag tag is
		// marked sorted and its stop processed. Finally the route control's SOILCOUNTSTATUS is set
		// to 2, but only if the bag tag has a route control.
		this.billingService.calculateSoilCountLines(soilCount, customerID);
		pdSoilCountLine.storeAll(soilCount.getID(), soilCount.getAllSoilLines());
		pdBagTag.updateSortedBagTag(soilCount.getBagTag().getID());
		pdStop.processScanBagTag(soilCount.getBagTag().getID());
		RouteControl rc = pdBagTag.getBagTagRouteControl(soilCount.getBagTag().getID());
		if(rc != null){
			pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", rc.getID(),Integer.valueOf(2));
		}
	}
	
	/**
	 * Updates soil count line for a TS
	 * @param slID Soil Count line ID
	 * @param col Type column to update (2-Reserve, 3-Counted, 4-Abused)
	 * @param qty Qty to update
	 * @return The updated Soil Count Line
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public SoilCountLine updateSoilCountLine(long slID, int col, int qty)
                                             throws ServerArchipelException{
			return pdSoilCountLine.updateSoilCountLine(slID, col, qty);  
	}
	
	/**
	 * Adds a soil count line and creates a contact manager record based on the value of col parameter.
	 * This is used from the Soil Count screen in Regular Mode
	 * @param obj SoilCountLine to create
	 * @return Soil Count Line Id
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public long addSoilCountLine(PersistentObject obj, boolean createContactRecord, boolean createSoilCountRecord) throws ServerArchipelException{
		// we should only use this method if only either the soil count
		// or the contact record is created (otherwise we call genericCreate)
		if (!createContactRecord && !createSoilCountRecord){
			// When neither flag is set, this is a plain generic create with no header lookup and
			// no contact record.
			return genericCreate(obj);
		}
		
		SoilCountLine scl = (SoilCountLine)obj;
		long id = -1;
		
		//In case of creation of a Soil Count we need to create also
		//the Soil Count Header
		if (createSoilCountRecord && scl.getSoilCount().getID() <= 0){
			SoilCount soilCount = scl.getSoilCount();
			long scID = pdSoilCount.getUnique(soilCount);
			if(scID <= 0){
				scID = pdSoilCount.create(soilCount);
			}
			soilCount.setID(scID);
			scl.setSoilCount(soilCount);
		}
		
		id = pdSoilCountLine.create(scl);
		scl.setID(id);
		if (createContactRecord){
			// The keypad quantity is read before scl is reloaded below, because the reloaded line
			// for the contact manager replaces this object.
			int qty = scl.getCountKeyPad();
			//Crete Contact Manager record for this product/size/sorting method
			BusinessUnit bu = getSession().getCurrentBusinessUnit();
			boolean hasCMgr = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTACTMANAGER);
			// A contact record is created only when the contact manager module is present and the
			// business unit's CreateContactCOG setting is 1 or 3. It is also skipped when the
			// customer already has a product list entry for this product, size and finishing
			// method on the count date.
			if (hasCMgr && (bu.getCreateContactCOG() == 1 || bu.getCreateContactCOG() == 3)){
				scl = pdSoilCountLine.getLineForContactManager(id);
				//Check if there is a SLA for this product for this customer
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(scl.getSoilCount().getCountDate(),
																									 scl.getSoilCount().getDistributionPoint().getDepartment().getCustomer().getID(),
																									 scl.getProduct().getID(),
																									 scl.getSizeDefinition().getID(),
																									 scl.getFinishingMethod().getID(),
																									 -1, 
																									 false);
				if (plpc == null){
					billingService.createContactForSoilCount(scl.getSoilCount().getDistributionPoint(), 
							                                 scl.getSoilCount().getCountDate(), 
	                                                         scl.getProduct().getCode(),
	                                                         scl.getSizeDefinition().getCode(),
	                                                         scl.getFinishingMethod().getCode(),
	                                                         qty, 0);
				}
			}
		}
		return id;
	}
	
	/**
	 * Update route to "ready for transfer" which status is marked so we can change the 'readyForTran' flag.
	 * 
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
    public void updateRoutesReadyForMarkedTransfer(List<RouteControl> routes, int option, boolean packingNoteObligated)
    		throws ServerArchipelException {    	
		billingService.updateRoutesReadyForMarkedTransfer(routes, option, packingNoteObligated);
	}
    
	/**
	 * Update route to "ready for transfer" which status is marked so we can change the 'readyForTran' flag.
	 */
	@AbsTransactional(doCommit=true)
	public void updateRoutesReadyForMarkedTransferRO(List<RouteControl> routes, int option, 
		boolean packingNoteObligated)
		throws ServerArchipelException {    	
		billingService.updateRoutesReadyForMarkedTransfer(routes, option, packingNoteObligated);
	}
	
	/**
	 * 
	 * @param stops: stops for be moved.
	 * @param ldestDate: destination driving date.
	 * @param destRoute: destination route.
	 * @param originalRoutPackingStatus: Route packing status, packing status before stops are moved.
	 * @param originalRCDrivingDate: original driving date.
	 * @param sourceStockroomLocID: Source stockroom location ID,
	 * 					it is used on moving INCOMINGS or OUTGOINGS, -1 for otherwise move
	 * @param targetStockroomLocID: Target stockroom location ID,
	 * 					it is used on moving INCOMINGS or OUTGOINGS, -1 for otherwise move
	 * @return true if exists any packing note or work order that which will be resetet to status 1 
	 * 			as a result of moving stops to another driving date OR true if exists any PN or WO that 
	 * 			was in status 1 before (without stop move). In both cases the packing notes/work orders must be
	 * 			relased by another user. In other cases method returns false. 
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public boolean moveStopsAndCheckIfExistsAnyLinkedPNsOrWOs(List<Stop> stops, 
			                                                  long ldestDate, 
			                                                  Route destRoute,
			                                                  int originalRoutPackingStatus,
			                                                  long originalRCDrivingDate,
			                                                  long sourceStockroomLocID,
			                                                  long targetStockroomLocID) 
			                                                  throws ServerArchipelException{
		return Main.getBean(StopProcessor.class).moveStopsAndCheckIfExistsAnyLinkedPNsOrWOs(stops, ldestDate, destRoute, originalRoutPackingStatus, originalRCDrivingDate, sourceStockroomLocID, targetStockroomLocID);
	}
	
	/**
	 * Cancels a stop.
	 * @param stopID Stop ID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void cancelStop(long stopID, boolean reactivateStop) throws ServerArchipelException{
		Main.getBean(StopProcessor.class).cancelStop(stopID, reactivateStop);
	}
	
	/**
	 * This method verify if the information in the routes have stops for delete
	 * When exist work orders or packing notes linked to this stops are not deleted
	 * @param routeControlList list of routes
	 * @param msgStop String
	 * @param msgForCustomer String
	 * @param msg String
	 * @param settingActionForBringStops user's setting how to handle stops with BRING by cancel a packing note 
	 * @return list of stops that can be delete
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public List<Stop> cancelBringStopNoDelivery(List<RouteControl> routeControlList, String msgStop, String msgForCustomer,
			String msg, int settingActionForBringStops) throws ServerArchipelException{
		
		List<Stop> list = new ArrayList<Stop>();
		// A setting of 1 asks the query for cancellable bring stops, while 2 and 3 use the other
		// query mode. Stops that still have linked work orders or packing notes are never
		// collected.
		List<Stop> stopList = pdRouteStop.getStopsSatusBring(routeControlList, settingActionForBringStops == 1);
		Iterator<Stop> it = stopList.iterator();
		while (it.hasNext()){
			Stop stop = it.next();	
			boolean existStop = pdWorkOrder.existWorkOrdersAndPackNotesForCancelStop(stop);
			if(!existStop){				
				// write a warning message to the database
				if(settingActionForBringStops == 3){
					String msgWarning = msgStop + " " + stop.getStopNumber() + " " + msgForCustomer + " " + stop.getCustomer().getNumber() + " " + msg;
					ExceptionHandlerServer.writeMessageToDatabase(2, getSession().getSysUserProfile().getName(), msgWarning, null, null);
				}
				list.add(stop);
			}
		}
		// With setting 1 the collected stops are cancelled, and with setting 2 they are deleted.
		// In both cases an empty list is returned, because nothing is left for the caller to
		// handle.
		if((settingActionForBringStops == 1 || settingActionForBringStops == 2) && !list.isEmpty()){
			cancelOrDeleteStop(list, settingActionForBringStops == 1);
			list = new ArrayList<>();
		}
		return list;
	}
	
	/**
	 * Cancels or deletes stops from list.
	 * Clean all tables with FK by stop id
	 * @param stopList stops for cancel or delete
	 * @param cancelOrDelete true to only update the stop status, false to remove the stops
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void cancelOrDeleteStop(List<Stop> stopList, boolean cancelOrDelete) throws ServerArchipelException{
		// Records linked to the stops are updated first and the stops themselves last. On delete,
		// the stop rows are removed only after every referencing table has been released, so
		// foreign keys do not block the removal.
		int sysSettingDeliveryDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
		boolean hasPWBBasis = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
		boolean ssPWBScanByRoute = systemSettingsAndModulesMgr.getBooleanSettingValue("PWBSCANBYROUTE"); 
		
		// update straightEvenRecords
		pdStraightEvenReturn.updateRecordsForCancelStop(stopList);
		// update Packing notes
		pdPackingNote.updatePackingNotesForCancelStop(stopList);
		// update delivery scans
		pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopList, -1);
		
		// Client delivery notes are touched only when the PWB basis module is present and scanning
		// by route is enabled.
		if(hasPWBBasis && ssPWBScanByRoute){
			// update client delivery notes
			pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(stopList);
		}
		
		// update unique items if DD is by uniqueItemsa
		if(sysSettingDeliveryDateDetermination == 1){
			pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopList, false, -1, -1, null, false);	
		}	
		
		// update work order
		pdWorkOrder.updateWorkOrdersForCancelStop(stopList);
		
		// cancel: only update the status of the stops; delete: free linked records and remove the stops
		if (cancelOrDelete){
			pdStop.updateStopsStatus(stopList, 1);
		}else{
			// free contact records
			pdContact.updateContactForCancelStop(stopList);
			// free invoice lines
			pdInvoiceHeader.updateInvoiceHeaderForCancelStop(stopList);
			// free pov histories
			pdProofOfVisitHistory.updateProofOfVisitForCancelStop(stopList);
			// unlink soil count
			pdStop.unlinkFromStop(stopList, "SOILTICKET");
			// remove stops
			pdStop.removeStops(stopList);
		}
	}
	
	/**
	 * Reactivates a stop.
	 * @param stopID Stop ID
	 * @param ldrivingDate stop's driving date
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void reactivateStop(long stopID, long ldrivingDate) throws ServerArchipelException{
		Date drivingDate = ABSDateUtils.fromLongToDate(ldrivingDate);
		Stop stop = new Stop(stopID);
		pdStop.loadInfo(stop);
		// reset the stop status
		stop.setStatus(0);
		pdStop.store(stop);
		
		// The route stop is optional and is loaded only if present. The route control must be
		// loaded because its plant is used below.
		if(stop.getRouteStop() != null){
			pdRouteStop.loadInfo(stop.getRouteStop());
		}
		pdRouteControl.loadInfo(stop.getRouteControl());
		
		pdStraightEvenReturn.updateRecordsForStop(stop.getCustomer().getID(), drivingDate, 
				stop.getID(), stop.getDeliveryPoint(), stop.getRouteControl().getPlant().getID());
	}
}
