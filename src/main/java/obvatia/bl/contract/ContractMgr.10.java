package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerSalesPriceTableRowHelper;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProcessSaveContractCompliancyRule;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.ProductSize;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractAttribute;
import obvatia.dal.contract.PDContractCompliancy;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.contract.PDContractPurchaseOrderLine;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.delivery.PDReferenceWeighing;
import obvatia.dal.delivery.PDReferenceWeighingDetails;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.price.PDCustomerSalesPrice;
import obvatia.dal.price.PDDiscountListPerCustomer;
import obvatia.dal.price.PDGeneralDiscountList;
import obvatia.dal.price.PDGeneralPriceList;
import obvatia.dal.price.PDGeneralSalesPrice;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.product.PDProductSize;
import obvatia.dto.price.DTOPriceRatification;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr{

	private ContractPurchaseOrderService contractPurchaseOrderService;
	
	private PDStandardDelivery pdStandardDelivery;
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDWearer pdWearer;
	private PDProductSize pdProductSize;
	private PDGeneralPriceList pdGeneralPriceList;
	private PDGeneralDiscountList pdGeneralDiscountList;
	private PDGeneralSalesPrice pdGeneralSalesPrice;
	
	private PDPriceListPerCustomer pdPriceListPerCustomer;
	private PDCustomerSalesPrice pdCustomerSalesPrice;
	private PDDiscountListPerCustomer pdDiscountListPerCustomer;
	
	private PDCustomerActivities pdCustomerActivities;
	private PDContract pdContract;
	private PDContractPurchaseOrder pdContractPurchaseOrder;
	private PDContractPurchaseOrderLine pdContractPurchaseOrderLine;
	private PDInvoiceLineType pdInvoiceLineType;
	
	private PDReferenceWeighing pdReferenceWeighing;
	private PDReferenceWeighingDetails pdReferenceWeighingDetails;
	
	private PDContractCompliancy pdContractCompliancy;
    private PDContractAttribute pdContractAttribute;
	
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public boolean arePricesDefinedForPriceList(long generalPriceListID, int priceType) throws ServerArchipelException{
		boolean arePricesDefinedForPriceList = false;
		arePricesDefinedForPriceList = pdGeneralPriceList.arePricesDefinedForPriceList(generalPriceListID, priceType);
		return arePricesDefinedForPriceList;
	}
	
	public long getDeliveryPointOfEmployment(long wearerID, int seqNr) throws ServerArchipelException {
		return pdWearer.getDeliveryPointOfEmployment(wearerID, seqNr);
	}

	public Map<Integer, List<Integer>> calculateVisitScheme(long customerID,
			long departmentID, int year, StandardDeliveryLine stdDeliveryLine, long languageID)
			throws ServerArchipelException {
		DeliverySchemeProcedures dsp = Main.getBean(DeliverySchemeProcedures.class);
		return dsp.calculateVisitScheme(customerID, departmentID, year, stdDeliveryLine, languageID);
	}
	
	public long getCutOffDateForProduct(long customerID, long productID) throws ServerArchipelException{
		return ABSDateUtils.fromDateToLong(pdCustomerActivities.getCutOffDateForProduct(customerID, productID));
	}

	public List<ProductListPerDistributionPoint> getPLPDCollectionForInventoryTab(SelectionCriteria sc, long distribPointID) throws ServerArchipelException {
		return pdProductListPerDistributionPoint.getPLPDCollectionForInventoryTab(sc, distribPointID);
	}
	
	public ProductListPerDistributionPoint getProductListPerDistributionPointForInventory(long plpdID) throws ServerArchipelException {
		return pdProductListPerDistributionPoint.getProductListPerDistributionPointForInventory(plpdID);
	}
	
	@SuppressWarnings("rawtypes")
	public List getCustomerSalesPricesOptimized(SelectionCriteria sc) throws ServerArchipelException{
		List data = null;
		List results = new ArrayList();
		ABSResourceBundle res = ABSResourceBundle.getBundle("PriceListPerCustomer_Res");
		
		boolean hasMASTERACCOUNTMANAGEMENT = systemSettingsAndModulesMgr.hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
		boolean hasPriceRatification = systemSettingsAndModulesMgr.hasModule(ABSModules.PRICERATIFICATION);
		boolean isChargeSpecialSizeDefinedForSales = systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE)
				&& PriceTypeBySSChargeSpecialSize.isForSalesPrice(systemSettingsAndModulesMgr.getIntSettingValue("SIZESPECIALCHARGEOPTIONS"));
		
		data = pdCustomerSalesPrice.getCollection(sc);
		if(sc.getBeginRow() == 0)
			return data;
		
		Iterator it = data.iterator();
		while (it.hasNext()) {
			GenericPrice gp = (GenericPrice) it.next();
			CustomerSalesPriceTableRowHelper rowHelper = new CustomerSalesPriceTableRowHelper(appServerCache, 
					res.getString("lblMultiple"), getSession().getCurrentLanguage(), hasMASTERACCOUNTMANAGEMENT,
					hasPriceRatification, isChargeSpecialSizeDefinedForSales);
			results.add(rowHelper.mapObjectToRow(gp));
		}
		
		return results;
	}
	
	public GenericPrice findInsurancePrice(long customerID,long productID,long sizeDefinitionID,long finishingMethodID, 
			long date, boolean hasImageCare) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findInsurancePrice(customerID, productID, sizeDefinitionID, finishingMethodID, 
				ABSDateUtils.fromLongToDate(date), hasImageCare);
	}

	public GenericPrice findBudgetPrice(long customerID,long productID,long sizeDefinitionID, int priceComponent, long date) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findBudgetProtectionPrice(customerID, productID, sizeDefinitionID, priceComponent, ABSDateUtils.fromLongToDate(date));
	}
	
	public long getNextDeliveryDatePerSDL(long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
			boolean perPLPC, long productID, long sizeDefinitionID, long fmID, boolean isOutscanBulk) throws ServerArchipelException {
		Date date = Main.getBean(DeliverySchemeProcedures.class)
				.getNextDeliveryDate(Date.valueOf(LocalDate.now()), customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, -1, perPLPC
						, productID, sizeDefinitionID, fmID, isOutscanBulk);
		return ABSDateUtils.fromDateToLong(date);
	}
	
	@Override
	public double calculateActualReplacementPrice(ProductListPerCustomer plpc, 
			UniqueItemFixedInfo uif) throws ServerArchipelException {
		return contractService.calculateActualReplacementPrice(plpc, uif);
	}

	public List<ContractPurchaseOrder> getAllContractPurchaseOrders(SelectionCriteria sc, boolean showOnlyActive) throws ServerArchipelException {
		return pdContractPurchaseOrder.getCollection(sc, showOnlyActive);
	}

	public PersistentObject getContractPurchaseOrder(long id) throws ServerArchipelException {
		ContractPurchaseOrder obj = new ContractPurchaseOrder(id);
		pdContractPurchaseOrder.load(obj);
		return obj;
	}

	@AbsTransactional(doCommit = true)
	public long addContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException {
		return contractPurchaseOrderService.addContractPurchaseOrder(cpo);
	}

	@AbsTransactional(doCommit = true)
	public void updateContractPurchaseOrder(ContractPurchaseOrder cpo) throws ServerArchipelException {
		contractPurchaseOrderService.updateContractPurchaseOrder(cpo); 
	}

	@AbsTransactional(doCommit = true)
	public void deleteContractPurchaseOrder(long id) throws ServerArchipelException {
		pdContractPurchaseOrder.remove(id);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateContractPOInvLineTypeCollection(List parentIDs,List contractPOInvLineType) throws ServerArchipelException{
		String addSqlStatement = "insert into CONTRACTPOINVOICELINETYPE(CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		String removeSqlStatement = "delete from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? and INVOICELINETYPE_ID = ? ";
		pdInvoiceLineType.updateRelatedChildren(addSqlStatement, removeSqlStatement, (Long)parentIDs.get(0), contractPOInvLineType);
	}

	public List loadContractPOInvLineTypeCollection(List parentIDs) throws ServerArchipelException{
		String loadSqlStatement = "select CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? ";
		return pdInvoiceLineType.loadRelatedChildren(loadSqlStatement, (Long)parentIDs.get(0), "obvatia.bl.billing.InvoiceLineType");
	}
	
	public boolean existDifferentDefBUForCustLinkedToPO(long contractPurchaseOrderID) throws ServerArchipelException{
		return pdContractPurchaseOrder.existDifferentDefBUForCustLinkedToPO(contractPurchaseOrderID);
	}
	
	public PersistentObject getContractPurchaseOrderLine(long id) throws ServerArchipelException {
		ContractPurchaseOrderLine obj = new ContractPurchaseOrderLine(id);
		pdContractPurchaseOrderLine.load(obj);
		return obj;
	}
	
	@AbsTransactional(doCommit = true)
	public long addContractPurchaseOrderLine(ContractPurchaseOrderLine obj) throws ServerArchipelException {
		return pdContractPurchaseOrderLine.create(obj);
	}

	@AbsTransactional(doCommit = true)
	public void updateContractPurchaseOrderLine(ContractPurchaseOrderLine obj) throws ServerArchipelException {
		pdContractPurchaseOrderLine.store(obj); 
	}

	@AbsTransactional(doCommit = true)
	public void deleteContractPurchaseOrderLine(long id) throws ServerArchipelException {
		pdContractPurchaseOrderLine.remove(id);
	}
	
	@AbsTransactional(doCommit = true)
	public void updatePLPDQtyCurrentYear(long plpdID, long qty) throws ServerArchipelException{
		pdProductListPerDistributionPoint.updateColumn("PRODUCTLISTPERDISTRIBPOINT", "PLANNEDDELQTYCURRENTYEAR", plpdID, qty);
	}

	public boolean isPriceForVolume1(long prodID, long sizeID, long gplID, long gspID, int mode) throws ServerArchipelException {
		return pdGeneralSalesPrice.isPriceForVolume1(prodID, sizeID, gplID, gspID, mode);
	}
	
	public boolean hasGeneralPriceListWithVolumePricing(long cust_id, long prod_id,
			long size_id) throws ServerArchipelException {
		return pdGeneralPriceList.hasGeneralPriceListWithVolumePricing(cust_id, prod_id, size_id);
	}
	
	public int noOfCPSameCombinedTransportationNr(long custID, int combinedTransportationNr, long standarddeliveryID)
			throws ServerArchipelException {
		return pdStandardDelivery.noOfCPSameCombinedTransportationNr(custID, combinedTransportationNr, standarddeliveryID);
	}
	
	public List<ReferenceWeighing> getAllReferenceWeighingPerCustomers(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdReferenceWeighing.getCollection(sc);
	}

	public PersistentObject getReferenceWeighingPerCustomer(long id) throws ServerArchipelException {
		ReferenceWeighing obj = new ReferenceWeighing(id);
		pdReferenceWeighing.load(obj);
		return obj;
	}

	@AbsTransactional(doCommit = true)
	public long addReferenceWeighingPerCustomer(ReferenceWeighing obj) throws ServerArchipelException {
		return pdReferenceWeighing.create(obj);
	}

	@AbsTransactional(doCommit = true)
	public void updateReferenceWeighingPerCustomer(ReferenceWeighing obj) throws ServerArchipelException {
		pdReferenceWeighing.store(obj); 
	}

	@AbsTransactional(doCommit = true)
	public void deleteReferenceWeighingPerCustomer(long id) throws ServerArchipelException {
		pdReferenceWeighing.remove(id);
	}
	
	@AbsTransactional(doCommit = true)
	public void deleteReferenceWeighingDetails(long id) throws ServerArchipelException {
		pdReferenceWeighingDetails.remove(id);
	}
	
	public PersistentObject getReferenceWeighingDetails(long id) throws ServerArchipelException {
		ReferenceWeighingDetails obj = new ReferenceWeighingDetails(id);
		pdReferenceWeighingDetails.load(obj);
		return obj;
	}
	
	@AbsTransactional(doCommit = true)
	public long addReferenceWeighingDetails(ReferenceWeighingDetails obj) throws ServerArchipelException {
		return pdReferenceWeighingDetails.create(obj);
	}

	@AbsTransactional(doCommit = true)
	public void updateReferenceWeighingDetails(ReferenceWeighingDetails obj) throws ServerArchipelException {
		pdReferenceWeighingDetails.store(obj); 
	}

	public boolean existAnotherReferenceWeighingWithHigherDate(long customerID, long weighingCategoryID, long lWeighingDate, long referenceWeighingID)
			throws ServerArchipelException {
		Date weighingDate = ABSDateUtils.fromLongToDate(lWeighingDate);
		return pdReferenceWeighing.existAnotherReferenceWeighingWithHigherDate(customerID, weighingCategoryID, weighingDate, referenceWeighingID);
	}
	
	public double getPieceWeight(long productID, long sizeID) throws ServerArchipelException {
		return pdReferenceWeighingDetails.getPieceWeight(productID, sizeID);
	}

	public Map<Long, ProductSize> getProductAllSizes(long productID) throws ServerArchipelException {
		return pdProductSize
				.getProductAllSizes(productID);
	}
	
	@Override
	public ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException{
		return pdProductSize.getProductSize(productID, sizeDefinitionID);	
	}
	
	 public List<Long> filterWearerInventoriesWithActiveSize(List<Long> wearerInventoryIds) throws ServerArchipelException{
		 return pdProductSize.filterWearerInventoriesWithActiveSize(wearerInventoryIds);
	 }
	 
	@Override
	public List<DTOPriceRatification> getGeneralPricesForRatificationDialog(int priceType, long generalPriceListID, long currencyID)
			throws ServerArchipelException {
		return pdGeneralPriceList.getGeneralPricesForRatificationDialog(priceType, generalPriceListID, currencyID);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void confirmRatificationForGeneralPrices(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdGeneralPriceList.confirmRatification(prices);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void deleteGeneralPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdGeneralPriceList.deleteForRatification(prices);
	}
	
	@Override
	public List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(int priceType, long generalPriceListID) throws ServerArchipelException {
		return pdGeneralDiscountList.getGeneralDiscountsForRatificationDialog(priceType, generalPriceListID);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void confirmRatificationForGeneralDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdGeneralDiscountList.confirmRatification(prices);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void deleteGeneralDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdGeneralDiscountList.deleteForRatification(prices);
	}
	
	@Override
	public List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerID, int priceType, long currencyID)
			throws ServerArchipelException {
		return pdPriceListPerCustomer.getCustomerPricesForRatificationDialog(customerID, priceType, currencyID);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void confirmRatificationForCustomerPrices(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdPriceListPerCustomer.confirmRatification(prices);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void deleteCustomerPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdPriceListPerCustomer.deleteForRatification(prices);
	}
	
	@Override
	public List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(long customerID, int priceType) throws ServerArchipelException {
		return pdDiscountListPerCustomer.getCustomerDiscountsForRatificationDialog(customerID, priceType);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void confirmRatificationForCustomerDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdDiscountListPerCustomer.confirmRatification(prices);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void deleteCustomerDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException {
		pdDiscountListPerCustomer.deleteForRatification(prices);
	}
	
	@Override
	public POUpdateInfo getPOUpdateInfo(long contractId) throws ServerArchipelException {
		return pdContract.getPOUpdateInfo(contractId);
	}

	@Override
	public List<ContractCompliancy> getAllContractCompliancyForContract(long contractID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("contract_id", 1, contractID, 9);
		List<ContractCompliancy> list =  pdContractCompliancy.getCollection(sc);
		for(ContractCompliancy cc : list){
			pdContractAttribute.loadInfo(cc.getContractAttribute());
			pdContract.loadInfo(cc.getContract());
		}
		return list;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public List<ContractCompliancy> applyCompliancyTemplateToContract(long contractID, long compliancyTemplateID)
			throws ServerArchipelException {
		return Main.getBean(ProcessSaveContractCompliancyRule.class).applyCompliancyTemplateToContract(contractID, compliancyTemplateID);
	}

	@Override
	public boolean isSystemUserInMaintenanceGroup(long contractID, long systemUserID) throws ServerArchipelException {
		return pdContract.isSystemUserInMaintenanceGroup(contractID, systemUserID);
	}
	
	@Override
	public boolean existsCustAndPriceType(long customerID, int priceType) throws ServerArchipelException{
		return pdPriceListPerCustomer.existsCustAndPriceType(customerID, priceType);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, List prices) throws ServerArchipelException {
		pdContract.load(contract);
		return contractService.saveAllGeneralContractPrices(priceType, contract, prices);
	}
	
	@Override
	public GenericPrice findGeneralContractPrice(int priceType,GeneralPriceList priceList,PersistentObject po, long ldate) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).findGeneralPrice(priceType, priceList, po, date, true, false);
	}
}
