package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.BundleProduct;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDEmblemTemplateLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.product.PDColor;
import obvatia.dal.product.PDFabric;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueBundleItemLink;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemEmblem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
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
public class ScanMgr extends GenericManager
                     implements IScanMgr {
    private PDUniqueItem pdUniqueItem;
    private PDWearerEmployment pdWearerEmployment;
    private PDWashingProcess pdWashingProcess;
    private PDProduct pdProduct;
    private PDStockRoomLocation pdStockRoomLocation;
    private PDStockRoom pdStockRoom;
    private PDReasonCode pdReasonCode;
    private PDColor pdColor;
	private PDFabric pdFabric;
	private PDQualityGrade pdQualityGrade;
    private PDUniqueBundle pdUniqueBundle;
    private PDUniqueBundleItemLink pdUniqueBundleItemLink;
    private PDUniqueItemEmblem pdUniqueItemEmblem;
    private PDEmblemTemplateLine pdEmblemTemplateLine;
    private PDStockQuantity pdStockQuantity;
    private UniqueItemLoadService uniqueItemLoadService;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
	/**
	 * Builds one report parameter row per unique item selected for the lease buy-out report and
	 * returns the ID of the created parameter set.
	 */
	public long getReportParamsForLeaseBuyOutReport(long customerID,
            									  boolean allDepartments,long minDepartment,long maxDepartment,
            									  boolean allWearers,long minWearer, long maxWearer,
            									  boolean allEmployments,int minEmployment,int maxEmployment,
            									  boolean allFunctions,String minFunction,String maxFunction,
            									  boolean allProducts,String minProduct,String maxProduct,
            									  boolean allFinishing,String minFinishing,String maxFinishing,
            									  boolean allFlags,String minFlag,String maxFlag) throws ServerArchipelException {
		
		// When the setting cannot be read the error is reported without aborting, and the residual
		// value is recalculated from today's date instead of frozen.
		boolean sqFreezeResidualValue = false;		
		try {		
			sqFreezeResidualValue = systemSettingsAndModulesMgr.getBooleanSettingValue("FREEZERESVALUEQUITWEARER");
		} catch ( Exception ex ) {					
			ExceptionHandlerServer.handle(ex,"Error",getResourceBundle().getString("msgSQError_getting") +
					" FREEZERESVALUEQUITWEARER " +
	    			getResourceBundle().getString("systemsetting_"),false,true);
		}
		
    	List<UniqueItemNonPool> uniqueItems = pdUniqueItem.getAllForLeaseBuyOutReport(customerID,
	                        allDepartments,minDepartment,maxDepartment,
	                        allWearers,minWearer,maxWearer,
	                        allEmployments,minEmployment,maxEmployment,
	                        allFunctions,minFunction,maxFunction,
	                        allProducts,minProduct,maxProduct,
	                        allFinishing,minFinishing,maxFinishing,
	                        allFlags,minFlag,maxFlag);
    	// Returns -1 when nothing matches, so callers can tell "no report rows" apart from a
    	// created report parameter set.
    	if ( uniqueItems == null || uniqueItems.isEmpty() )
    		return -1;
    	
    	List<ReportParam> reportParams = new ArrayList<ReportParam>();
    	// The iterator is raw, so every element is cast to UniqueItem; items come from the lease
    	// buy-out query, which returns UniqueItemNonPool rows.
    	for ( Iterator it=uniqueItems.iterator(); it.hasNext(); ) {
    	    UniqueItem ui = (UniqueItem)it.next();
    	
    	    double percentage = 0;
    	    double amount = 0;
    	    
    	    // A frozen residual value takes the percentage and amount stored on the item;
    	    // otherwise both are worked out for today.
    	    if ( sqFreezeResidualValue ) {
    	    	percentage = ui.getResidualValue();
    	    	amount = ui.getResidualValueAmount();
    	    } else {
    	    	ScanProcedures sp = getScanProcedures();
    		    List<Object> resValues = sp.determineResidualValue(ui, new Date(System.currentTimeMillis()));
    		    // Index 1 of the returned list holds the residual percentage; the amount is the
    		    // replacement price scaled by it, e.g. price 40.00 at 25 percent gives 10.00.
    		    percentage = (Double)resValues.get(1);
    		    double price = sp.getReplacementPriceForUI(ui, new Date(System.currentTimeMillis()));
    		    amount = price*percentage/100;
    	    }
    	    
    	    String flagCode = "";
    	    // The flag text stays empty when the item has no flags or when no flag falls inside
    	    // the requested range.
    	    if ( ui.getAllUniqueItemFlags() != null && !ui.getAllUniqueItemFlags().isEmpty() ) {
    	    	// With all flags selected, only the first flag's description in the session
    	    	// language is used; a missing description yields an empty string.
    	    	if (allFlags) {
    	    		try {
    	    			flagCode = ((UniqueItemFlag)ui.getAllUniqueItemFlags().get(0)).getDescription(getSession().getCurrentLanguage()).getDescription();
    	    		} catch(NullPointerException e) {
    	    			flagCode="";
    	    		}
    	    	} else {
    	    		// The loop stops at the first flag whose code lies between minFlag and maxFlag
    	    		// inclusive, because flagCode is then no longer empty.
    	    		for ( Iterator it2=ui.getAllUniqueItemFlags().iterator(); it2.hasNext() && "".equals(flagCode);) {
    	    			Flag flag = (Flag)it2.next();
    	    			if ( flag.getCode().compareTo(minFlag) >= 0 && flag.getCode().compareTo(maxFlag) <=0 ) {
    	    				try {
    	    					flagCode = flag.getDescription(getSession().getCurrentLanguage()).getDescription();
    	    				} catch(NullPointerException e) {
    	    					flagCode = "";
    	    				}
    	    			}
    	    		}
    	    	}
    	    }
    	    
			// Each row is keyed by the item ID; Number5 carries the percentage, Number3 the amount
			// and the string the flag text.
			ReportParam rp = new ReportParam(ui.getID());
			rp.setNumber5Value(percentage);
			rp.setNumber3Value(amount);
			rp.setStringValue(flagCode);
			reportParams.add(rp);
    	}
		
		return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
	}

    
    @AbsTransactional(doCommit=true)
    public void buyOut(CallbackObject pl,ProductListPerCustomer plpc,List<WearerInventory> wearerinventories) throws ServerArchipelException {
    	ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
    	try {
    		proxyPL.startProcess();
	    	if ( plpc != null ) {
	    		proxyPL.setNoOfUnitsBar(1);
	    		scanService.buyOut(proxyPL,plpc,null);
	    	} else {
	    		proxyPL.setNoOfUnitsBar(wearerinventories.size());
		    	    for ( WearerInventory wi : wearerinventories ) {
		    	    	scanService.buyOut(proxyPL,null,wi);
		    	    	proxyPL.incrementBar();
		    	}
		    }
    	} finally {
    		proxyPL.endProcess(getSession());
    	}
    }
    
    public CheckUniqueItemValue checkIDCodeForCorrectionUnique(String IDCode,long productID,long sizeID,long gradeID,int stockType,long stockRoomLocationID) throws ServerArchipelException {

    	try {
	    	return getScanProcedures().checkIDCodeForCorrectionUnique(IDCode, productID, sizeID, gradeID, stockType, stockRoomLocationID);
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    	CheckUniqueItemValue checkUniqueItemValue = new CheckUniqueItemValue();
	    	checkUniqueItemValue.setValue(1);
	    	return checkUniqueItemValue;
	    }
    }

    
    public StockRoomLocation getCurrentStockRoomLocation() {
        return getScanProcedures().getCurrentStockRoomLocation();
    }
    
    @AbsTransactional(doCommit=true)
    public void processStockCorrectionUnique(long uiID, boolean changeLocation, ReasonCode reason,StockQuantity stockQuantity,int diff) throws ServerArchipelException {

    	try {
    		getScanProcedures().processStockCorrectionUnique(uiID, changeLocation, reason);
	    	// Stock quantity is adjusted only when a quantity record is given and the difference
	    	// is non-zero.
	    	if ( stockQuantity != null && diff != 0 ) {
	    		pdStockQuantity.updateStockDifference(stockQuantity, diff);
	    	}
    	} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    	}
    }    
    
    @AbsTransactional(doCommit=true)
    public void ragUniqueItemFromStockCorrection(String idCode,RagReason ragReason,ReasonCode reason) throws ServerArchipelException {

    	// An ID of -1 means the code was not found on this business unit, which raises an
    	// exception naming the code and the unit.
    	long itemID = pdUniqueItem.getUniqueItemIDCheckTemporary(idCode);
    	UniqueItem ui = null;
    	if ( itemID != -1 ) {
    		// The stored row decides whether the item is loaded as a non-pool or a pool item.
    		if ( pdUniqueItem.uniqueItemNonPoolExists(itemID) == true ) {
    			ui = new UniqueItemNonPool(itemID);
    		} else {
    			ui = new UniqueItemPool(itemID);
    		}
    		pdUniqueItem.load(ui);
        	// The stock room location is optional; its stock room is loaded only when a location
        	// is present.
        	if ( ui.getUniqueItemFixedInfo().getStockRoomLocation() != null ) {
        		pdStockRoomLocation.loadInfo(ui.getUniqueItemFixedInfo().getStockRoomLocation());
        		pdStockRoom.loadInfo(ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
        	}
        	pdColor.loadInfo(ui.getProduct().getColor());
        	pdFabric.loadInfo(ui.getProduct().getFabric());
        	pdWashingProcess.loadInfo(ui.getProduct().getWashingProcess());
        	pdQualityGrade.loadInfo(ui.getUniqueItemFixedInfo().getQualityGrade());

    		// A single modification that is not stock with standard size marks the whole item as
    		// non-standard for ragging.
    		boolean isStockWithStandardSize = true;
    		if (ui.getAllUniqueItemModifications() != null) {
        		for ( Iterator it = ui.getAllUniqueItemModifications().iterator();it.hasNext(); ) {
        			UniqueItemModification uim = (UniqueItemModification)it.next();
        			if ( ! uim.isStockWithStandardSize() )
        				isStockWithStandardSize=false;
        		}
    		}
        	
    		getScanProcedures().ragUniqueItemFromStockCorrection(ui,ragReason,! isStockWithStandardSize,reason);
    	} else {
	        String msg = getResourceBundle().getString("ID_Code")+" "+
	                    idCode+" "+
	                    getResourceBundle().getString("msgNotFoundOnBU")+" "+
	                    getSession().getCurrentBusinessUnit().getCode();
	        throw new ServerArchipelException(msg,msg);
	    }
	}
    
    
    @AbsTransactional(doCommit=true)
    public void processUniqueBundle(long uiID, List scanFlags, boolean accept,int maxQuantity,long customerID) throws ServerArchipelException {
    	try {
    		getScanProcedures().processUniqueBundle(uiID, scanFlags, accept, maxQuantity, customerID);
    	} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    	}
    }    
    
    @AbsTransactional(doCommit=true)
    public String createBundle(String idCode,boolean generate,int maxInventory) throws ServerArchipelException {
		if ( generate ) {
			// A generated code replaces any code passed in, and the code actually used is
			// returned.
			idCode = scanService.generateIdCode(4);
    	}
		getScanProcedures().createBundle(idCode,maxInventory);
		return idCode;
    }


    public PersistentObject getUnfinishedBundle() throws ServerArchipelException {
    	try {
    		// The unfinished bundle is stored under the primary ID "Dummy" plus the workstation
    		// code for the current business unit.
    		long id = HelperService.getIDByCode("UNIQUEBUNDLE","UNIQUEBUNDLE_ID","PRIMARYID",
    									"Dummy"+getSession().getWorkstationCode(),
    									"BUSINESSUNIT_ID",getSession().getCurrentBusinessUnit().getID());
    		UniqueBundle ub = new UniqueBundle(id);
    		pdUniqueBundle.load(ub);
    		return ub;
    	} catch (ServerArchipelException e) {
    		return null;
    	}
    }
    
    public void setCurrentUniqueBundle(UniqueBundle ub) throws ServerArchipelException {
    	getScanProcedures().setCurrentUniqueBundle(ub);
    }

    public List<BundleProduct> getAllBundleProducts(long customerID,long productID,boolean distinct,String shortDesc) throws ServerArchipelException {

    	try {
    		return pdProduct.getAllBundleProducts(customerID,productID,shortDesc,distinct);
    	}
    	catch(Exception e) {
    		// Errors are only logged and an empty list is returned, so callers never receive null.
    		ExceptionHandlerServer.handleWithLogOnly(e, "");
    		return new ArrayList<BundleProduct>();
    	}
    }

    @AbsTransactional(doCommit=true)
    public List<String> createBundles(String idCode,boolean generate,int nrBundles,
			    					  long customerID,long productID,long sizeDefinitionID,long finishingID,
			    					  int qty,int maxQuantity,
			    					  List<BundleSortBoxContents> bsbcList) throws ServerArchipelException {
		return getScanProcedures().createBundles(idCode, generate, nrBundles, customerID, productID, sizeDefinitionID, finishingID, qty, maxQuantity, bsbcList);
    }


    public List<UniqueBundleItemLink> getAllUniqueBundleItemLinks(SelectionCriteria sc) throws ServerArchipelException {

		// Object caching is switched on for this transaction before the links are read.
		Transaction.startCaching(CacheManager.OBJECTS);
    	return pdUniqueBundleItemLink.getCollection(sc);
    }

    
    @AbsTransactional(doCommit=true)
    public void deleteUniqueBundleItemLink(long id) throws ServerArchipelException {

    	pdUniqueBundleItemLink.remove(id);
    }
    
    @AbsTransactional(doCommit=true)
    public void deleteUniqueBundles(List<UniqueBundle> uniqueBundles) throws ServerArchipelException {
    	
    	for ( UniqueBundle ub : uniqueBundles ) {
    		pdUniqueBundle.remove(ub.getID());
    	}
    }

    
	@AbsTransactional(doCommit=true,throwToCaller=ScanException.class)
	public boolean attachMaxXXWashesFlag(long uiID,int scanType) throws ServerArchipelException,ScanException {
		return getScanProcedures().attachMaxXXWashesFlag(uiID,scanType);
	}

	@AbsTransactional(doCommit=true,throwToCaller=ScanException.class)
	public List<UniqueItemFlag> getAndRefreshUniqueItemFlagsPerDialog(long uiID,int scanType) throws ServerArchipelException,ScanException {
		return getScanProcedures().getAndRefreshUniqueItemFlagsPerDialogWithinTrans(uiID,scanType);
	}

	@AbsTransactional(doCommit=true,throwToCaller=ScanException.class)
	public void updateUniqueItemDepositStockLocation(long uiID,String depositStockScanLocation) throws ServerArchipelException,ScanException {
		getScanProcedures().updateUniqueItemDepositStockLocation(uiID,depositStockScanLocation);
	}
	
	@AbsTransactional(throwToCaller=ScanException.class)
	public UniqueBundle getUniqueBundleForPoolOutScan(String IDCode,long customerID) throws ServerArchipelException,ScanException {
		return getScanProcedures().getUniqueBundleForPoolOutScan(getSession().getCurrentBusinessUnit().getID(),IDCode,customerID);
	}
	
	@AbsTransactional(throwToCaller=ScanException.class)
	public UniqueBundle getUniqueBundleForPoolOutScanCheckingBufferZone(String idCode,long customerID) throws ServerArchipelException,ScanException {
		return getScanProcedures().getUniqueBundleForPoolOutScanCheckingBufferZone(getSession().getCurrentBusinessUnit().getID(),idCode,customerID);
	}
    
    @AbsTransactional(doCommit=true,throwToCaller=ScanException.class)
    public List<Long> processOutScanBundleOnDeliveryNote(long customerID,PackingNoteLine pnl,boolean statusChanged) throws ServerArchipelException,ScanException {

    	return getScanProcedures().processOutScanBundleOnDeliveryNote(customerID,pnl,statusChanged);
    }
    
    @AbsTransactional(doCommit=true,throwToCaller=ScanException.class)
    public List<Long> processOutScanBundleOnDeliveryNote(long customerID,PackingNoteLine pnl,boolean statusChanged,long uniqueBundleId) throws ServerArchipelException,ScanException {

    	return getScanProcedures().processOutScanBundleOnDeliveryNote(customerID,pnl,statusChanged,uniqueBundleId);
    }
    
    @AbsTransactional(doCommit=true)
    public void updateMaxQuantityUniqueBundle(int maxQuantity) throws ServerArchipelException {
    	getScanProcedures().updateMaxQuantityUniqueBundle(maxQuantity);
    }    
    
    @AbsTransactional(doCommit=true)
	public void createUniqueItemFromRag() throws ServerArchipelException {
    	getScanProcedures().createUniqueItemFromRag();
	}    
    
	public List<UniqueItemEmblem> getUniqueItemEmblems(SelectionCriteria sc) throws ServerArchipelException {
		return pdUniqueItemEmblem.getCollectionForUI(sc);
	}   
	
	public List<UniqueItemEmblem> getAllUniqueItemEmblems(SelectionCriteria sc) throws ServerArchipelException {
		return pdUniqueItemEmblem.getCollection(sc);
	}
	
	/**
	 * Generate UniqueItem Emblem entries for the ones that are defined on the Emblem Template and do not yet appear on the item. 
	 * @param emblemTemplateID The ID of the selected emblem template
	 * @param uniqueItemID The ID of the unique item
	 * @param onlyNotAttached flag if you want only the emblems that are not yet attached
	 * @return List of attachable UI Emblems
	 */
	public List<UniqueItemEmblem> getUniqueIemEmblemsToAttachET(long emblemTemplateID, long uniqueItemID, boolean onlyNotAttached) throws ServerArchipelException {
		// No template lines means nothing to attach, so an empty list is returned.
		List<EmblemTemplateLine> etLines = pdEmblemTemplateLine.loadAll(emblemTemplateID, true);
		if (etLines == null || etLines.isEmpty()) {
			return new ArrayList<UniqueItemEmblem>();
		}
		//retrieve all UIE that are linked to the current UI, irrespective of the quantity.
		SelectionCriteria sc = new SelectionCriteria();
		// Selects every emblem linked to the unique item, whatever its quantity.
		sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(uniqueItemID), 9);
		List<UniqueItemEmblem> uieLines = pdUniqueItemEmblem.getCollection(sc);
		if (uieLines == null) {
			uieLines = new ArrayList<UniqueItemEmblem>();
		}
		List<UniqueItemEmblem> result = new ArrayList<UniqueItemEmblem>(etLines.size());
		for (EmblemTemplateLine etl: etLines) {
			// Matched emblem lines are removed from the working list so no line is counted against
			// two template lines.
			Iterator<UniqueItemEmblem> itUIELines = uieLines.iterator();
			long attachedBeforeQty = 0;
			long uieID = -1;
			while (itUIELines.hasNext()) {
				UniqueItemEmblem uie = itUIELines.next();
				if (uie.belongsTo(etl.getProduct(), etl.getSizeDefinition(), etl.getDescription(), etl.getEmblemType())) {
					//a matching line without a product is reused for the template line
					if (uie.getProduct() == null) {
						// When several product-less lines match, the last one's ID is reused;
						// otherwise -1 creates a new entry.
						uieID = uie.getID();
					}
					// Quantities of all matching lines add up, e.g. lines of 1 and 2 against a
					// template of 3 per garment count as fully attached.
					attachedBeforeQty += uie.getQuantity();
					itUIELines.remove();
				}
			}
			//skip template lines whose quantity is already fully attached
			if (onlyNotAttached && attachedBeforeQty >= etl.getQtyPerGarment()) { 
				continue; 
			}
			// The returned entry starts at quantity 0; the attached-before and requested
			// quantities let the caller work out how many remain.
			UniqueItemEmblem uie = new UniqueItemEmblem(uieID);
			uie.setEmblemTemplateLineID(etl.getID());
			uie.setWOEmblemLineID(-999); //dummy work order emblem line
			uie.setRequestedQty(etl.getQtyPerGarment());
			uie.setAttachedBeforeQty(attachedBeforeQty); //used for determining if there are more to attach.
			uie.setQuantity(0);
			// The emblem comes from stock only when the template line has a product that records
			// passive stock.
			uie.setFromStock(etl.getProduct() != null && etl.getProduct().isRecordPassiveStock());
			uie.setEmblemType(etl.getEmblemType());
			uie.setProduct(etl.getProduct());
			uie.setSizeDefinition(etl.getSizeDefinition());
			uie.setDescription(etl.getDescription());
			uie.setAttachDate(new Date(System.currentTimeMillis()));
			uie.setEmblemTemplateLine(etl);
			result.add(uie);
		}
		return result;
	}
    
	public List<UniqueItemEmblem> getUniqueIemEmblemsToAttachWOL(long woLineID, long uniqueItemID) throws ServerArchipelException {
		return scanService.getUniqueIemEmblemsToAttachWOL(woLineID, uniqueItemID);
	}
	    
    @AbsTransactional(doCommit=true)
	public void processUniqueItemEmblems(long uiID,ReasonCode reasonCode,List<UniqueItemEmblem> uniqueItemEmblems) throws ServerArchipelException {
    	UniqueItem uniqueItem = uniqueItemLoadService.getUniqueItem(uiID);
    	WearerEmployment wEmp = null;
    	DistributionPoint dip = null;
    	int status = 0;
    	// Non-pool items take the distribution point from the wearer employment, pool items their
    	// own; other kinds leave both null.
    	if ( uniqueItem instanceof UniqueItemNonPool ) {
    		wEmp = ((UniqueItemNonPool)uniqueItem).getWearerEmployment();
    		pdWearerEmployment.loadRelatedInfo(wEmp);
    		dip = wEmp.getDistributionPoint();
            // Status 1 is set for free extra garments and for reason codes with inventory trigger
            // 5; otherwise it stays 0.
            if(((UniqueItemNonPool)uniqueItem).isFreeExtraGarment()) {
                status = 1;
            }
    	} else if ( uniqueItem instanceof UniqueItemPool ) {
    		dip = ((UniqueItemPool)uniqueItem).getDistributionPoint();
    	}
    	if ( reasonCode != null ) {
    	    pdReasonCode.loadInfo(reasonCode);
    	    if(reasonCode.getInventoryTrigger() == 5) {
    	        status = 1;
    	    }
    	}
    	getScanProcedures().updateUIEmblems(uniqueItemEmblems, uniqueItem, uniqueItem.getProduct(), null, uniqueItem.getCustomer(), dip, wEmp, reasonCode, status, 1, 0);
    }
}
