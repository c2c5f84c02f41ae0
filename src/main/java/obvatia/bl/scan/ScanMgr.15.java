package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDStockTransferHeader;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.delivery.DTOContainerWeightInfo;
import obvatia.dto.delivery.DTOTSRouteExtraInfo;
import obvatia.dto.multiread.MultiReadDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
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
public class ScanMgr extends GenericManager implements IScanMgr{
	

	// SCAN DAOs
	private PDUniqueItem pdUniqueItem;

	private PDDistributionPoint pdDistributionPoint;
	
	private PDCustomer pdCustomer;
	
	private PDNonUniqueItem pdNonUniqueItem;
	
	
	private PDWorkOrder pdWorkOrder;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDLabelLayout pdLabelLayout;
	
	private PDDepartment pdDepartment;
	
	private PDStockTransferHeader pdStockTransferHeader;
	
	private PDCustomerActivities pdCustomerActivities;
	
	private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	
	private AppServerCache appServerCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr; 
	
    
	@AbsTransactional(doCommit=true)
	public void processChipCodeForIssuebagContentsScan(long uniqueItemID,
			String idCode, WearerInventory wi) throws ServerArchipelException {
	    getScanProcedures().processChipCodeForIssuebagContentsScan(idCode, wi);
	}

	public List<Object> getGarmentsPerWearer(SelectionCriteria sc, boolean inCircGarments, boolean unique, boolean nonUnique) throws ServerArchipelException {

        List<Object> garmentsPerWearer = new ArrayList<Object>();

        // A null criteria yields an empty, mutable list rather than an error; no lookup is run.
        if (sc == null) return garmentsPerWearer;

        // In-circulation mode drops product and size filters so garments of any product or size
        // held by the wearer are returned; otherwise rag items are loaded instead.
        if (inCircGarments) {
        	
        	// remove product and size conditions
        	SelectionCriteria.ConditionObject co = sc.getConditionForField("productID");
        	if (co != null)
        		sc.removeCondition(co);

        	co = sc.getConditionForField("sizeID");
        	if (co != null)
        		sc.removeCondition(co);
        
        	// Snapshot of the conditions left after product and size were dropped, so they can be
        	// put back into sc after the unique-item query, which may change sc.
        	SelectionCriteria sc1 = new SelectionCriteria();
        	Iterator it = sc.getConditions().iterator();
        	while (it.hasNext()) {
        		sc1.addCondition((SelectionCriteria.ConditionObject)it.next());
        	}

            //----Load UniqueItems-----------------------------------------------
            if (unique) {
                List uniqueItems = pdUniqueItem.dynamicGetCollectionUnique(sc);
                if (uniqueItems != null) {
                    garmentsPerWearer.addAll(uniqueItems);
                }
                // restore the conditions from the copy
        		it = sc1.getConditions().iterator();
            	while (it.hasNext()) {
            		sc.addCondition((SelectionCriteria.ConditionObject)it.next());
            	}
            }

            //----Load NonUniqueItems-----------------------------------------------
            if (nonUnique) {
                List nonUniqueItems = pdUniqueItem.dynamicGetCollectionNonUnique(sc);
                if (nonUniqueItems != null) {
                    garmentsPerWearer.addAll(nonUniqueItems);
                }
            }
        }
        else {
        	// Rag items are not filtered by wearer inventory, so that condition is taken out
        	// before the query.
        	SelectionCriteria.ConditionObject co = sc.getConditionForField("wearerInventoryID");
        	if (co != null)
        		sc.removeCondition(co);
            List ragItems = pdUniqueItem.dynamicGetCollectionRags(sc);
            if (ragItems != null) {
                garmentsPerWearer.addAll(ragItems);
            }
        }

        return garmentsPerWearer;
	}


	public List<FinalInspectionScannedItem> getMissingUniqueItemsForFinalInspection(
			List<Long> scannedIds, long wearerId, long outRouteId, long outRouteDateL) throws ServerArchipelException {
	    // The out-route date arrives as a long and is turned into a SQL date before the DAO call.
	    Date outRouteDate = ABSDateUtils.fromLongToDate(outRouteDateL);
		return pdUniqueItem.getMissingUniqueItemsForFinalInspection(scannedIds, wearerId, outRouteId, outRouteDate);
	}


	public FinalInspectionScannedItem getUniqueItemInfoForFinalInspection(String idCode, long businessUnitId) throws ServerArchipelException {
		return pdUniqueItem.getUniqueItemInfoForFinalInspection(idCode, businessUnitId);
	}


	/**
	 * Total is unique items plus non-unique items; the free flag narrows only the unique-item
	 * count.
	 */
	public int getNoOfItemsWithDecreaseAndReplacementFlag(long wearerInventoryID, Boolean free) throws ServerArchipelException {
		int items = pdUniqueItem.getNoOfUniqueItemsWithDecreaseAndReplacementFlag(wearerInventoryID, free);
		items += pdNonUniqueItem.getNoOfNonUniqueItemsWithDecreaseAndReplacementFlag(wearerInventoryID);
		return items;
	}


	/**
	 * Used for direct issue and direct issue from pool
	 */
	@AbsTransactional(doCommit = true)
	public List<MultiReadDirectIssuePoolBatchContents> processIDCodes(long customerID, long workOrderID, long workorderLineID, long productID, long sizeID, long finishingMethodID, long reasoncodeID, long wolrGradeID, long issuedGradeID, LabelLayout codeLabelLayout, long endDateRent, boolean isCustomerOwnedStock, boolean isCustomerRelatedStock, boolean itemWillBeSold, List<String> idCodesList, boolean isDirectIssue, boolean isUniqueStock, boolean validate, boolean process, PurchaseOrderLine purchaseOrderLine,  int usageMode, MultiReadDTO params) throws ServerArchipelException {
		List<MultiReadDirectIssuePoolBatchContents> validated = new ArrayList<MultiReadDirectIssuePoolBatchContents>();
		List<String> idCodesToBeRagged = new ArrayList<String>();
	    MultiReadDirectIssuePoolBatchContents validatedItem = null;
	    List<MultiReadScanBatchContents> listItemsNotOkToBeRagged = null;
	    LabelLayout theCodeLabelLayout = codeLabelLayout;
		WorkOrderLine workOrderLine = null;
		WorkOrder workOrder = null;
		workOrderLine = new WorkOrderLine(workorderLineID);
        workOrder = new WorkOrder(workOrderID);	
        long multiReadScanBatchID = params.getBatch().getID();
		int subatch = params.getBatch().getSubatch();
		boolean isContainer = params.isContainer();
		boolean useVirtualBundles = params.isVirtualBundles();
		long uhfConfigurationID = params.getUhfReaderConfigurationID();
		
        // The work order line is locked before loading so concurrent scans against the same line
        // are serialised within this transaction.
        pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
		pdWorkOrderLine.loadInfo(workOrderLine);
		pdWorkOrder.load(workOrder);
		workOrderLine.setWorkOrder(workOrder);
	    // load distribution point info if it exists
        if (workOrder.getDistributionPoint() != null) {
            pdDistributionPoint.loadInfo(workOrder.getDistributionPoint());
            pdDepartment.loadInfo(workOrder.getDistributionPoint().getDepartment());
	    }
	    
		// Label layout falls back from the argument, to the work order customer's code layout, to
		// default layout 1.
		if (theCodeLabelLayout == null && workOrder.getCustomer() != null) {
		  pdCustomer.load(workOrder.getCustomer());
	      if (workOrder.getCustomer().getCodeLabelLayout() != null)
	        theCodeLabelLayout = workOrder.getCustomer().getCodeLabelLayout(); 
	    }
		
		if (theCodeLabelLayout == null)
			theCodeLabelLayout = pdLabelLayout.getDefaultLabelLayout(1);
		
		// When the LABELSFORMULTIREADISSUE setting is above zero the layout is cleared, so -1 is
		// passed as layout ID on issue. A failure reading the setting is only logged and counts as
		// 0, keeping the layout.
		if (theCodeLabelLayout != null) {
		    int labelsForMultiRead = 0;
            try {
                labelsForMultiRead = systemSettingsAndModulesMgr.getIntSettingValue("LABELSFORMULTIREADISSUE");
            } catch (Exception e) {
               ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            if (labelsForMultiRead > 0) {
                theCodeLabelLayout = null;
            }
		}
		
		// In usage mode 2 direct issue, codes that already exist are candidates for ragging; they
		// are registered in the batch as validate-only so the batch contents report which of them
		// cannot be ragged.
		if (validate && isDirectIssue && usageMode == 2) {
		   for (String IDCode : idCodesList) {
		     boolean uniqueItemExists = uniqueItemExists(IDCode, -1);
		     if (uniqueItemExists) {
		       idCodesToBeRagged.add(IDCode);
		     }
		   }
      	   // The list is created above and is never null, so this block runs even when no code is
      	   // a ragging candidate.
      	   if (idCodesToBeRagged != null) {
              this.registerScannedTagsForMultiRead(10, idCodesToBeRagged, multiReadScanBatchID, subatch, MultiReadScanBatch.MultiReadOperationTypeEnum.VALIDATE_ONLY.type, params.getParams(), isContainer, useVirtualBundles, uhfConfigurationID);   
              listItemsNotOkToBeRagged = pdMultiReadScanBatchContents.getItemsNotOkToBeRagged(multiReadScanBatchID);
      	   }
		}
		
		// Ragging is processed and the batch contents deleted before the issue loop, so the loop
		// runs against the ragged state.
		if (process && isDirectIssue && usageMode == 2) {
		    // ragging code
		    runThroughProxy(this).doMultiReadProcedure(10, multiReadScanBatchID, 0, MultiReadScanBatch.MultiReadOperationTypeEnum.PROCESS_ONLY.type, params.getParams());
		    runThroughProxy(this).deleteContentsForBatch(multiReadScanBatchID, null); // clean up entries from multiread_scan_batch_contents
		}
		
		// validation and processing
		for (String IDCode : idCodesList) {
		   // -1 means the code has no unique item; uniqueItem then stays null and the later status
		   // and customer checks are skipped because uniqueItemExists is false.
		   long uniqueItemID = -1;
		   uniqueItemID = pdUniqueItem.getUniqueItemID(IDCode);
		   UniqueItem uniqueItem = null; 
		   if (uniqueItemID != -1) {
				// Non-pool items get their own subtype; everything else is loaded as a pool item.
				if (pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID))
					uniqueItem = new UniqueItemNonPool(uniqueItemID);
				else
					uniqueItem = new UniqueItemPool(uniqueItemID);
				pdUniqueItem.loadInfo(uniqueItem);
				pdUniqueItem.loadInfoForIssue(uniqueItem);
		   }  
		   if (validate) { 
		   validatedItem = new MultiReadDirectIssuePoolBatchContents();
		   validatedItem.setIDCode(IDCode);
		   // The business unit filter applies only for non-direct issue of unique stock; otherwise
		   // -1 checks across all units.
		   boolean uniqueItemExists = uniqueItemExists(IDCode, (!isDirectIssue && isUniqueStock ? getSession().getCurrentBusinessUnit().getID() : -1));
		   // In mode 2 an existing code is accepted only for ragging; any rag exception from the
		   // batch turns it into a failure carrying that message.
		   if (usageMode == 2 && uniqueItemExists) {
		       String ragExceptionMessage = getRagException(listItemsNotOkToBeRagged, IDCode);
		       if (ragExceptionMessage != null) {
		           validatedItem.setValidatedOK(false);
		           validatedItem.setToBeRagged(false);
		           validatedItem.setErrorMessage(ragExceptionMessage);
		       }
		       else {
		           validatedItem.setValidatedOK(true);
		           validatedItem.setToBeRagged(true);
		       }
		   }
		   else {
		       // Outside mode 2 a code passes when its existence matches the expected stock:
		       // existing for unique stock, new otherwise.
		       validatedItem.setValidatedOK(isUniqueStock == uniqueItemExists );
		       validatedItem.setToBeRagged(false);
		   }
		   
		   if (usageMode != 2 && !validatedItem.isValidatedOK()) {
			   if (!isDirectIssue && isUniqueStock) {
				   // negative validation message
				   validatedItem.setErrorMessage("IDCodeDoesNotExist");
			   }
			   else {
				   // positive validation message
				   validatedItem.setErrorMessage("IDCodeAlreadyExists");
			   }
		   }
           // Pool Validation - check status and if the garment can be issued to the work order (check customer and size and product)
		   if (usageMode != 2 &&  uniqueItemExists && validatedItem.isValidatedOK()) {
			   // Check the status of the item
			   long statusIDStock = appServerCache.getStatusID("UI", "10", getSession().getLocale());
			   //load status description
			   String statusDescription = null;
			   // Status text is looked up in the session language first, then the factory
			   // description; lookup errors are ignored and leave it null.
			   try {
					 statusDescription = (String) HelperService.getObjectByCode("status_desc", "description", 2, new String[] {"status_id", "language_id"}, new Object[] {uniqueItem.getStatus().getID(),getSession().getCurrentLanguage().getID()});
			   } catch (ServerArchipelException e) {}
			   if (statusDescription == null) {
			       try {
			           statusDescription = (String) HelperService.getObjectByCode("status", "factorydescription", 1, new String[] {"status_id"}, new Object[] {uniqueItem.getStatus().getID()});
			       } catch (ServerArchipelException e) {}
			   }
			   if (uniqueItem.getStatus().getID() != statusIDStock) {
				   // garment status not accepted for issue
				   validatedItem.setValidatedOK(false);
				   validatedItem.setErrorMessage("GarmentNOTAcceptedStatusIs");
				   validatedItem.setStatusDescription(statusDescription);
			   }
	           // if the work order customer is empty then the garment needs to be general pool
	           if (workOrder.getCustomer() == null && uniqueItem.isCustomerOwned() && validatedItem.isValidatedOK()) {
			           // Not Allowed warning
			           validatedItem.setValidatedOK(false);
			           validatedItem.setErrorMessage("NotAllowedCustOwnedAsGeneralPool");
               }
			   if (workOrder.getCustomer() != null && validatedItem.isValidatedOK()) {
					   // check if same issue customer
					   long woCustomerID = workOrder.getCustomer().getID();
					   long billToCustomerID = workOrder.getCustomer().getDebtor().getID();
					   long masterAccountID = workOrder.getCustomer().getMasterAccount().getID();
					   if (uniqueItem.isCustomerOwned()) {
						   // check if the Stock Item Customer is the same as the Work Order customer
							if (uniqueItem.getCustomer() != null) {
							  if ((uniqueItem.getCustomer().getID() != woCustomerID) && (uniqueItem.getCustomer().getID() != billToCustomerID) && (uniqueItem.getCustomer().getID() != masterAccountID)) {
								// if not the same customer, then don't allow the validation
								validatedItem.setValidatedOK(false);
								validatedItem.setErrorMessage("GarmentNOTAcceptedIsOwnedByOtherCust");
							  }
							}
					   } 
					   // Check if relatedCustomerID is equal with the woCustomerID or billToCustomerID or masterAccountID
					   if (uniqueItem.getRelatedCustomer() != null && (uniqueItem.getRelatedCustomer().getID() != woCustomerID) && (uniqueItem.getRelatedCustomer().getID() != billToCustomerID) && (uniqueItem.getRelatedCustomer().getID() != masterAccountID) && validatedItem.isValidatedOK()) {
                            // if not the same related customer
                            validatedItem.setValidatedOK(false);
                            validatedItem.setErrorMessage("GarmentNOTRelatedToAnotherCust");
					   }
			   }
			   else if (validatedItem.isValidatedOK()) {
			     // if the work order customer is empty then the garment must not be related to a customer
                   if (uniqueItem.getRelatedCustomer() != null) {
                       // customer related item and general pool work order
                       validatedItem.setValidatedOK(false);
                       validatedItem.setErrorMessage("GarmentCustRelatedAndWOGeneralPool");
                   }
                   // lease garment cannot be issued to general pool
                   if(uniqueItem.getLeaseWeeks() != null && validatedItem.isValidatedOK()) {
                       // lease validation
                       validatedItem.setValidatedOK(false);
                       validatedItem.setErrorMessage("ItemIsLeaseIssueToCustRelatedWO");
                   }
               }
			   //Check Size
			   if (uniqueItem.getSizeDefinition() != null && workOrderLine.getSizeDefinition() != null && (uniqueItem.getSizeDefinition().getID() != workOrderLine.getSizeDefinition().getID())) {
				// if not the same size, then don't allow the validation
				validatedItem.setValidatedOK(false);
				validatedItem.setErrorMessage("GarmentNotAcceptedDifferentSize");
			   }
			   // Check Product
			   if (uniqueItem.getProduct() != null && workOrderLine.getProduct() != null && (uniqueItem.getProduct().getID() != workOrderLine.getProduct().getID())) {
				// if not the same product, then don't allow the validation
				validatedItem.setValidatedOK(false);
				validatedItem.setErrorMessage("GarmentNotAcceptedDifferentProduct");
			   }
		   }
		   validated.add(validatedItem);
		   }
		
		   // Issues when processing without validation, or when this code's validation passed.
		   if (process && (!validate || (validatedItem != null && validatedItem.isValidatedOK()))) {
		     scanService.issuePoolItem(false, true, isDirectIssue, false, 1, workOrderID, workorderLineID, customerID, productID, sizeID, finishingMethodID, reasoncodeID, wolrGradeID, issuedGradeID, IDCode, theCodeLabelLayout != null ? theCodeLabelLayout.getID() : -1, null, endDateRent, isCustomerOwnedStock, isCustomerRelatedStock, uniqueItemID, purchaseOrderLine != null && purchaseOrderLine.getID() > 0, false, 0.0, false, -1, null, itemWillBeSold ,null , 0, isUniqueStock, workOrder, workOrderLine, -1, -1, false, null, 0, purchaseOrderLine != null && purchaseOrderLine.getID() > 0 ? purchaseOrderLine.getID() : -1, null, null, null);
		   }
		}
		return validated;
	}
	
	/**
	 * Returns the factory description of the first batch entry with this code, or null if none.
	 * The list must not be null.
	 */
	public String getRagException(List <MultiReadScanBatchContents> list, String IDCode) {
	    String ragExceptionMessage = null;
	    for (MultiReadScanBatchContents item : list) {
	        if (item.getIDCode().equals(IDCode)) {
	            ragExceptionMessage = item.getMultiReadException().getFactoryDescription();
	            return ragExceptionMessage;
	        }
	    }
	    return null;
	}

     /**
     * Used for direct issue from stock
     */
	@AbsTransactional(doCommit = true)
    public List<MultiReadDirectIssuePoolBatchContents> processIDCodesIssueFromStock(List<String> idCodesList, long workOrderLineID, long workOrderID, long processBusinessUnitID, long reasonCodeID, long reqQualityGradeID, long qualityGradeID, boolean customerRelated, int quantity, boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, List<StockReservationPerGrade> reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, Customer customer, int workOrderOrigin,boolean validate, boolean process) throws ServerArchipelException {
        List<MultiReadDirectIssuePoolBatchContents> validated = new ArrayList<MultiReadDirectIssuePoolBatchContents>();
        MultiReadDirectIssuePoolBatchContents validatedItem = null;
        UniqueItemNonPool uin = null;
        
        
        // validation and processing
        for (String IDCode : idCodesList) {        
           long uniqueItemID = -1;
           uniqueItemID = pdUniqueItem.getUniqueItemID(IDCode);
           UniqueItem uniqueItem = null; 
           if (uniqueItemID != -1) {
                if (pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID))
                    uniqueItem = new UniqueItemNonPool(uniqueItemID);
                else
                    uniqueItem = new UniqueItemPool(uniqueItemID);
                pdUniqueItem.loadInfo(uniqueItem);
                pdUniqueItem.loadInfoForIssue(uniqueItem);
                // The loaded item is registered with the scan procedures before validation and
                // issue use it.
                getScanProcedures().addUI(uniqueItem);
            }  
        
            if (validate) { 
               validatedItem = scanService.validateUniqueItemForIssueFromStock(workOrderLineID, workOrderID, IDCode, uniqueItem, customer);
               validated.add(validatedItem);
            }
        
            if (process && (!validate || (validatedItem !=null && validatedItem.isValidatedOK()))) {
                scanService.issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, IDCode, quantity, calledFromReceiveItemsFromPO, substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll, reference,null);
            }
        }
        return validated;
    }

	
	public boolean uniqueItemExists(String idCode, long businessUnitID) throws ServerArchipelException {
	    // Defaults to honouring the overall database setting when checking existence.
	    return this.uniqueItemExists(idCode, businessUnitID, true);
	}

    public boolean uniqueItemExists(String idCode, long businessUnitID, boolean considerOverAllDBSetting) throws ServerArchipelException {
    	return scanService.uniqueItemExists(idCode, businessUnitID, considerOverAllDBSetting);
	}

    @AbsTransactional(doCommit = true)
    public List<ConsignmentNote> processContainerForContainerShippingScan(
            ContainerScanInfo containerInfo, List<PackingNote> packingNotes, long delivdate, long employeeID, DTOTSRouteExtraInfo routeInfo, DTOContainerWeightInfo containerWeightInfo) throws ServerArchipelException {
    	return Main.getBean(ContainerScanProcessing.class).processContainerForContainerShippingScan(containerInfo, packingNotes, delivdate, containerWeightInfo, employeeID, routeInfo);
        
    }
        
    @AbsTransactional(doCommit = true)
    public long issuePushOrder(List<UniqueItem> scannedItems, long workOrderID, boolean complete) throws ServerArchipelException {
    	
    	WorkOrder workOrder = pdWorkOrder.getWorkOrderForPushOrder(workOrderID);
    	StockTransferHeader sth = pdStockTransferHeader.createOrUpdateStockTransferHeaderForPushOrder(workOrder);
        //retrieve or create stock transfer line
        scanService.issuePushOrderProcessing(scannedItems, workOrder, sth, complete);
        
        // Always returns -1; the work happens through the stock transfer header and issue
        // processing.
        return -1;
    }
    
    public BusinessUnit getInternalBUForProduct(long customerID, long productID, long processBUID) throws ServerArchipelException {
    	return pdCustomerActivities.getInternalBUForProduct(customerID, productID, processBUID);
    }
    
    
}
