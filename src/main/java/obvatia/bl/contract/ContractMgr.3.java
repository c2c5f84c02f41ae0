package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ReturnToStockOrRagProcess;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.AbsTransactional;
import obvatia.dal.contract.PDContractPrimaryToSecLink;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDAutoSoilQuantity;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDFreeOfChargeAdjustment;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.ProductListPerCustomerPDHelper;
import obvatia.dal.customer.serviceevent.PDServiceEventCharge;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTODetailsForReturnToStock;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS )
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDResidualValueScheme pdResidualValueScheme;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDContractsPerCustomer pdContractsPerCustomer;
	private PDCustomer pdCustomer;
	private PDProductSize pdProductSize;
	private PDSizeDefinition pdSizeDefinition;
	private PDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
	private PDWorkOrder pdWorkOrder;
	private PDStatus pdStatus;
	private PDContractPrimaryToSecLink pdContractPrimaryToSecLink;
	private PDAutoSoilQuantity pdAutoSoilQuantity;
	private PDServiceEventCharge pdServiceEventCharge;

    	@Override
	public List<? extends SizeDefinition> getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc, long fmID, long deliveryDate) throws ServerArchipelException {
		return contractService.getAllProductContractSizes(customerID, productID, takeSizesFromProductWhenSizeStar, distributionPointID, excludeConvertedPlpc, fmID, deliveryDate, null);
	}
	
	@Override
	public List<SizeDefinition> getProdContractSizeDefInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException {
		return pdProductListPerCustomer.getProdContractSizesInPriceListPerCustomer(customerID, productID, filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_FinMethodID);
	}
	
	@Override
	public List getDetailsAllResidentialProductListsPerCustomer(SelectionCriteria sc) throws ServerArchipelException {
		return pdProductListPerCustomer.dynamicGetCollection(sc);
	}
	
	@Override
	public List getAllProductListsPerCustomer(SelectionCriteria sc, String visibleColumns) throws ServerArchipelException {			
		return Main.getBean(ProductListPerCustomerPDHelper.class).dynamicGetCollection(sc, visibleColumns);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public DTONumber addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, List<StandardDeliveryLine> sdlLines, 
			MatOrderingInfo matInfo, long routeAssistantTransaction_ID, boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException {
		return contractService.addProductListPerCustomerAndSDL(plpc, sdlLines, matInfo, routeAssistantTransaction_ID, updateActualCostReportPrice, loadContractCode);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public long addProductListPerCustomer(ProductListPerCustomer productListPerCustomer, boolean createPgpcAndCustomerActivities) throws ServerArchipelException {
		long id = 0L;
		if(createPgpcAndCustomerActivities) {
			pdCustomer.loadInfo(productListPerCustomer.getCustomer());
			customerService.createPgpcAndCustomerActivities(productListPerCustomer.getProduct(), productListPerCustomer.getCustomer());
		}
		
		if(productListPerCustomer.getClientFilterStandardProductFm() == 1) {
			// when adding a "Standard" product to the pricelists per customer,
			// the existing standard entry for that product loses its standard flag
			long standardPLPCID = pdProductListPerCustomer.getExistingStandardProduct(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID());
			
			if(standardPLPCID > 0L)
				pdProductListPerCustomer.removeStandardFromProduct(standardPLPCID);
		}
		
		id = pdProductListPerCustomer.create(productListPerCustomer);
		return id;
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public String updateProductListPerCustomer(ProductListPerCustomer obj, boolean updateUnderlyingSDLEndDate, boolean quitMat, boolean updateActualCostReportPrice, boolean updateInventoryExceedingControlMax) throws ServerArchipelException {
		String msgBM6 = contractService.updateProductListPerCustomer(obj, updateUnderlyingSDLEndDate, quitMat, updateActualCostReportPrice);
		// optionally update the controlinventoryexceedingmax from the pricelist per customer detailed view
		if(updateInventoryExceedingControlMax){
			contractService.updateInventoryExceedingControlMax(obj.getCustomerID(), obj.getProduct().getID(), obj.getFinishingMethod().getID(), obj.getPlpcExtraInfo().getControlMaxInventory());
		}
		return msgBM6;
	}
	
	@Override
	public int getFixedRentQuantity(long ldate, long customerID, long productID, long sizeID, long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdProductListPerCustomer.getFixedRentQuantity(date, customerID, productID, sizeID, finMethodID, checkAlsoForDate);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void deleteProductListPerCustomer(long id) throws ServerArchipelException {			
		contractService.deleteProductListPerCustomer(id);
	}
	
	@Override
	public ProductListPerCustomer getProductListPerCustomerAndActivePrices(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate, boolean getDummy) throws ServerArchipelException  {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
		return contractService.getProductListPerCustomerAndActivePrices(customerID, productID, sizeDefinitionID, finishingMethodID, date, getDummy);
	}
	
	@Override
	public ProductListPerCustomer getProductListPerCustomerForReplacementRenewal(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
		ProductListPerCustomer plpc = null;
		plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, true, true, false, false);
		
		if(plpc != null) {
			if(plpc.getResidualValueScheme() != null) {
				pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
			}
			pdSizeDefinition.loadInfo(plpc.getSizeDefinition());
		}
		
		return plpc;
	}
	
	@Override
	public ProductListPerCustomer getProductListPerCustomerSmallInfo(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true);
	}
	
	@Override
	public ProductListPerCustomer getProductListPerCustomerAndProductSize(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		ProductListPerCustomer plpc = null;
		
		LocalDateTime checkpointStart1 = LocalDateTime.now();
		plpc = pdProductListPerCustomer.getProductListPerCustomer(null, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true);
		LocalDateTime checkpointEnd1 = LocalDateTime.now();
		logger.debug("getProductListPerCustomer() took: " + checkpointStart1.until(checkpointEnd1, ChronoUnit.MILLIS) + " milliseconds (" + checkpointStart1 + "->" + checkpointEnd1 + ").");
		
		if(plpc == null && finishingMethodID > 0) {
			plpc = pdProductListPerCustomer.getProductListPerCustomer(null, customerID, productID, sizeDefinitionID, -1, -1, false, true);
		}
		
		if(plpc != null) {
			LocalDateTime checkpointStart2 = LocalDateTime.now();
			plpc.setSizeDefinition(pdProductSize.getProductSize(productID, sizeDefinitionID));
			LocalDateTime checkpointEnd2 = LocalDateTime.now();
			logger.debug("getSizeDefinition() took: " + checkpointStart2.until(checkpointEnd2, ChronoUnit.MILLIS) + " milliseconds (" + checkpointStart2 + "->" + checkpointEnd2 + ").");
			
		}
		return plpc;
	}
	
	@Override
	public DTODetailsForReturnToStock getPLPCForUniqueItem(UniqueItem ui) throws ServerArchipelException {
		return Main.getBean(ReturnToStockOrRagProcess.class).getPLPCAndDetails(ui);
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerForResValue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
		ProductListPerCustomer plpc = null;
		plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(date, customerID, productID, sizeDefinitionID, finishingMethodID);
		return plpc;
	}
	 	
	@Override
	public ProductListPerCustomer getProductListPerCustomerForIssue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForIssue(date, customerID, productID, sizeDefinitionID, finishingMethodID);
		
		if(plpc != null && plpc.getResidualValueScheme() != null) {
			pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
		}										
		
		return plpc;
	}
 	
	@Override
	public boolean isProductInActiveSeasonChargedWashings(long ldate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int weekNo) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(date, customerID, productID, sizeDefinitionID, finishingMethodID, weekNo);
	}

	@Override
	public long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, boolean lookForStopMovedin, long addNrDays, long deliveryPointID) throws ServerArchipelException {
		java.sql.Date nextDeliveryDate = contractService.getNextDeliveryDateWithinTrans(ABSDateUtils.fromLongToDate(date), customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, lookForStopMovedin, addNrDays, deliveryPointID);
		return ABSDateUtils.fromDateToLong(nextDeliveryDate);
	}
	
	@Override
	public RouteStop getNextRouteStopForCustomer(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		return deliverySchemesProcedures.getNextRouteStopForCustomer(ABSDateUtils.fromLongToDate(date),customerID,departmentID,typeOfMerchandise,checkNonBusinessDays,deliveryPointID);
	}
	
	// rental quantity adjustment
	@Override
	public PersistentObject getRentalQuantityAdjustment(long id) throws ServerArchipelException {
		RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();
		rqa.setID(id);
		pdRentalQuantityAdjustment.load(rqa);
		if(rqa.getMountingOrder() != null) {
			pdWorkOrder.load(rqa.getMountingOrder());
			pdStatus.load(rqa.getMountingOrder().getStatus());
		}
		
		return rqa;
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public long addRentalQuantityAdjustmentAndAutosoilQty(PersistentObject obj, long routeAssistantTransactionID) throws ServerArchipelException {
		long rentalQuantityAdjustmentID = contractService.addRentalQuantityAdjustment(obj, routeAssistantTransactionID);
		
		long productListPerDistributionPointID = ((RentalQuantityAdjustment)obj).getProductListPerDistributionPoint().getID();
		if(routeAssistantTransactionID > 0) {
			updateAutosoilForPLPC(((RentalQuantityAdjustment)obj).getProductListPerDistributionPoint().getID());
		} else {
			deleteAndRecreateAutosoilQtyRecords(productListPerDistributionPointID);
		}
		
		return rentalQuantityAdjustmentID;
	}
	
	@Override
	public void deleteAndRecreateAutosoilQtyRecords(long plpdID) throws ServerArchipelException {
		ProductListPerCustomer plpcForAutosoilUpdate = pdStandardDeliveryLine.getPLPCForAutosoilUpdate(plpdID);
		
		// when the autosoil quantity is activated, 
		// after adding a new adjustment, create if necessary a record for each delivery day.. 
		if(plpcForAutosoilUpdate != null) {
			List<Byte> dayList = pdStandardDeliveryLine.getStandardDeliveryDayList(plpcForAutosoilUpdate.getID(),Date.valueOf(LocalDate.now()));
			
			if(pdAutoSoilQuantity.hasRecords(plpcForAutosoilUpdate.getID())) {
				contractService.storeAutoSoilQuantities(plpcForAutosoilUpdate.getID(), plpdID, dayList);
				
			} else {
				pdProductListPerCustomer.updateColumn("PRODUCTLISTPERCUSTOMER", "AUTOSOIL", plpcForAutosoilUpdate.getID(), "0");
			}
		}
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void updateRentalQuantityAdjustmentAndAutosoilQty(PersistentObject obj, ReasonCode initialReasonCode) throws ServerArchipelException {
		updateRentalQuantityAdjustment(obj, initialReasonCode);
				
		RentalQuantityAdjustment rentalQuantityAdjustment = (RentalQuantityAdjustment)obj;
		
		deleteAndRecreateAutosoilQtyRecords(rentalQuantityAdjustment.getProductListPerDistributionPoint().getID());
	}
	
	@Override
	public void updateRentalQuantityAdjustment(PersistentObject obj, ReasonCode initialReasonCode) throws ServerArchipelException {
		genericUpdate(obj);
		
		RentalQuantityAdjustment rentalQuantityAdjustment = (RentalQuantityAdjustment)obj;
		
		// when the reason code is changed
		// the related ServiceEventCharge should either created or deleted
		ReasonCode newReasonCode = rentalQuantityAdjustment.getReasonCode();

		if((initialReasonCode.isChargeRestockingFee() && rentalQuantityAdjustment.getQuantity() < 0 && !newReasonCode.isChargeRestockingFee()) || 
				(initialReasonCode.isAllowPrepCharges() && rentalQuantityAdjustment.getQuantity() > 0 && !newReasonCode.isAllowPrepCharges()))
			pdServiceEventCharge.deleteServiceEventChargeForRQA(rentalQuantityAdjustment.getID());
		
		else if ((!initialReasonCode.isChargeRestockingFee() && rentalQuantityAdjustment.getQuantity() < 0 && newReasonCode.isChargeRestockingFee()) ||
				(!initialReasonCode.isAllowPrepCharges() && rentalQuantityAdjustment.getQuantity() > 0 && newReasonCode.isAllowPrepCharges()))
			pdRentalQuantityAdjustment.createServiceEventChargeForRQA(rentalQuantityAdjustment);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void deleteRentalQuantityAdjustment(long rentalQuantityAdjustmentID) throws ServerArchipelException {
		long productListPerDistributionPointID = deleteRentalQtyAdjustment(rentalQuantityAdjustmentID);
		
		deleteAndRecreateAutosoilQtyRecords(productListPerDistributionPointID);
	}
	
	@Override
	public long deleteRentalQtyAdjustment(long rentalQuantityAdjustmentID) throws ServerArchipelException {
		String sqlStatement = "select PRODUCTLISTPERDISTRIBPOINT_ID from RENTALQTYADJUSTMENT where 1 = 1";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("RENTALQTYADJUSTMENT_ID" , 1, rentalQuantityAdjustmentID, 9);
		long productListPerDistributionPointID = ABSNumberUtils.toLong(pdRentalQuantityAdjustment.selectOneColumnGeneric(sqlStatement, sc), -1);
		genericDelete(rentalQuantityAdjustmentID, RentalQuantityAdjustment.class);
		
		return productListPerDistributionPointID;
	}
	
	@Override
	public void updateAutosoilForPLPC(long productListPerDistributionPointID) throws ServerArchipelException {
		ProductListPerCustomer plpcForAutosoilUpdate = pdStandardDeliveryLine.getPLPCForAutosoilUpdate(productListPerDistributionPointID);
		
		// when the deleted rental qty adjustment was the last one, the autosoil qty should be disabled on the plpc
		if(plpcForAutosoilUpdate != null && pdRentalQuantityAdjustment.isTotalRentalQtyAdjustmentsZero(productListPerDistributionPointID)) {
			pdProductListPerCustomer.updateColumn("PRODUCTLISTPERCUSTOMER", "AUTOSOIL", plpcForAutosoilUpdate.getID(), "0");
			
		} else if (productListPerDistributionPointID > 0){ // run only if the plpdID was saved..
			productService.updateAutosoilForPLPC(productListPerDistributionPointID);
			
		}
	}
	
	// free of charge adjustment
	@Override
	public PersistentObject getFreeOfChargeAdjustment(long id) throws ServerArchipelException {
		FreeOfChargeAdjustment fca = new FreeOfChargeAdjustment();
		fca.setID(id);
		pdFreeOfChargeAdjustment.load(fca);
		
		return fca;
	}
	
	@Override
	public List<ProductListPerDistributionPoint> getAllPLPDPForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException { 
		return pdProductListPerDistributionPoint.getAllPLPDP(customerID, productID, sizeDefinitionID, finishingMethodID);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public POUpdateInfo swapPLPDPCountSequences(long plpdpID1, long plpdpID2) throws ServerArchipelException { 
		return pdProductListPerDistributionPoint.swapRows(plpdpID1, plpdpID2);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void swapPLPDPCountSequencesForWeb(long[] originalPlpdpIdOrder, long[] newPlpdpIdOrder, long webUserId) throws ServerArchipelException { 
		if ( originalPlpdpIdOrder != null ) {
			if ( originalPlpdpIdOrder.length > 0 ) {
				for ( int i = 0 ; i < originalPlpdpIdOrder.length ; i++ ) {
					long plpdpId1 = originalPlpdpIdOrder[i];
					long plpdpId2 = newPlpdpIdOrder[i];
					
					if ( plpdpId1 != plpdpId2 ) {
						pdProductListPerDistributionPoint.swapRows(plpdpId1, plpdpId2, webUserId);
						// now correct the 'originalPlpdpIdOrder' list to reflect the changed location of the replaced plpdpid
						int idx = -1;
						for ( int j = 0 ; j < originalPlpdpIdOrder.length ; j++ ) {
							if ( originalPlpdpIdOrder[j] == plpdpId2 ) {
								idx = j;
								break;
							}
						}
						// Now correct the sequencing in memory in the originalPlpdpIdOrder list.
						originalPlpdpIdOrder[i] = plpdpId2;
						originalPlpdpIdOrder[idx] = plpdpId1; 
					}
				}
			}
		} 
	}

	@Override
	public List<ContractsPerCustomer> getAllContractsPerCustomers(long customerID) throws ServerArchipelException { 
		return pdContractsPerCustomer.loadAll(customerID);
	}
	
	public long getRelatedEndDate(long valContractID, long valDate, int queryForCategory) throws ServerArchipelException {
		return pdContractPrimaryToSecLink.getRelatedEndDate(valContractID, valDate, queryForCategory);
	}

	@Override
	public PersistentObject getActiveContract(long customerID, long lDate) throws ServerArchipelException {
		Date dDate = ABSDateUtils.fromLongToDate(lDate);
		
		return pdContractsPerCustomer.getActiveContract(customerID, dDate);
	}

}
