package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Budget2;
import obvatia.bl.garment.CustomerBudgetUnit;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.PriceUpdates;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDStop;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.contract.PDContractPurchaseOrderLine;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCostCenterGroup;
import obvatia.dal.customer.PDCostCenterSpecialCharge;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDCustomerBudgetDefInvoiceLineType;
import obvatia.dal.customer.PDCustomerBudgetDefinition;
import obvatia.dal.customer.PDCustomerEfficiencyCheck;
import obvatia.dal.customer.PDCustomerInternetOptions;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDImpContractPO;
import obvatia.dal.customer.PDImpContractPOInvLineType;
import obvatia.dal.customer.PDPatientDay;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDTargetUsagePerBudgetUnit;
import obvatia.dal.customer.PDWEBUserCustomer;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.garment.PDBudget2;
import obvatia.dal.garment.PDCustomerBudgetUnit;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr {

	private PDCustomer pdCustomer;

	private PDCostCenter pdCostCenter;

	private PDCostCenterGroup pdCostCenterGroup;

	private PDDeliveryPoint pdDeliveryPoint;

	private PDDistributionPoint pdDistributionPoint;

	private PDCustomerActivities pdCustomerActivities;

	private PDCustomerBillingInfo pdCustomerBillingInfo;

	private PDPatientDay pdPatientDay;

	private PDWEBUserCustomer pdWEBUserCustomer;

	private PDContractPurchaseOrderLine pdContractPurchaseOrderLine;

	private PDWearer pdWearer;

	private PDProductListPerCustomer pdProductListPerCustomer;

	private PDContractPurchaseOrder pdContractPurchaseOrder;

	private PDInvoiceHeader pdInvoiceheader;

	private PDBusinessUnit pdBusinessUnit;

	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;

	private PDCustomerInternetOptions pdCustomerInternetOptions;

	private PDImpContractPOInvLineType pdImpContractPOInvLineType;

	private PDImpContractPO pdImpContractPO;

	private PDStop pdStop;

	private PDCustomerBudgetDefinition pdCustomerBudgetDefinition;

	private PDCustomerBudgetUnit pdCustomerBudgetUnit;

	private PDReasonCode pdReasonCode;

	private PDCustomerBudgetDefInvoiceLineType pdCustomerBudgetDefInvoiceLineType;

	private PDCostCenterSpecialCharge pdCostCenterSpecialCharge;

	private PDBudget2 pdBudget2;

	private PDCustomerEfficiencyCheck pdCustomerEfficiencyCheck;

	private PDTargetUsagePerBudgetUnit pdTargetUsagePerBudgetUnit;

	@Override
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void updatePricePerChain(long businessUnitID,
			boolean updateChainPriceList, boolean allChains,
			String fromChainCode, String toChainCode, long currencyID,
			boolean allCustomers, long minCustomerNumber, long maxCustomerNumber,
			List<GeneralPriceList> priceUpdateListType,
			List<GeneralPriceList> availablePriceTypes, boolean allPriceIndexCode,
			String priceIndexCode, boolean applyPercentage, double percentage,
			long startDate, String newPriceIndexCode, long newLockDate,
			long undoPriceUpdateDate, boolean skipProduct, boolean includeInactive,
			ProxyCallbackProgressListener proxyPL, int settingLogDestination, long absLogProcessJobID, boolean canCommit)
					throws ServerArchipelException {

		Main.getBean(PriceUpdates.class).updatePricePerChain(proxyPL, settingLogDestination, absLogProcessJobID,
				businessUnitID, updateChainPriceList, allChains,
				fromChainCode, toChainCode, currencyID,
				allCustomers, minCustomerNumber, maxCustomerNumber, priceUpdateListType,
				availablePriceTypes, allPriceIndexCode,
				priceIndexCode, applyPercentage, percentage,
				ABSDateUtils.fromLongToDate(startDate), newPriceIndexCode, ABSDateUtils.fromLongToDate(newLockDate),
				ABSDateUtils.fromLongToDate(undoPriceUpdateDate), skipProduct, includeInactive, canCommit);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateAllCustomersForCurrentPlant(long plantID,
			boolean customerExcludeScrutiny) throws ServerArchipelException {

		pdCustomer.updateAllCustomersForCurrentPlant(plantID,
				customerExcludeScrutiny);
	}

	@Override
	public BusinessUnit getInvoiceBusinessUnitForWeighingCategory(long customerID)
			throws ServerArchipelException {
		long weighingCategoryID = pdWeighingCategoryPerCustomer.getFirstWeighingCategoryForWeighingCategoryPerCustomer(customerID);

		if (weighingCategoryID > 0) {

			return pdBusinessUnit
					.getBusinessUnitCodeAndDesc(pdCustomerActivities
							.getInvoiceBUForWeighingCategory(customerID,
									weighingCategoryID));
		}

		return null;
	}

	@Override
	public boolean doesAllBUinUsedHaveNewActivity(long productGroupID,
			long newActivityID, long oldActivityID)
					throws ServerArchipelException {

		return pdCustomerActivities.doesAllBUinUsedHaveNewActivity(
				productGroupID, newActivityID, oldActivityID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateRentBusinessUnit(long newProcessingBU, long customerID,
			long activityID, long oldProcessingBU) throws ServerArchipelException {

		pdCustomerActivities.updateRentBusinessUnit(newProcessingBU, customerID,
				activityID, oldProcessingBU);

	}

	@Override
	public List<Customer> loadCustomersForMoveWearerEmployment(long customerID, long webUserID) throws ServerArchipelException {
		return pdCustomer.loadCustomersForMoveWearerEmployment(customerID, webUserID);
	}

	@Override
	public int countMoveToCostCentersForCustomerWebUserCount (long customerID, long webUserID) throws ServerArchipelException {
		return pdCustomer.countMoveToCostCentersForCustomerWebUserCount(customerID, webUserID);
	}

	@Override
	public List<DeliveryPoint> getDeliveryPointForWebCustomer(long customerID, long webUserId)
			throws ServerArchipelException {
		return pdDeliveryPoint.getDeliveryPointForWebCustomer(customerID, webUserId);
	}

	@Override
	public DeliveryPoint getDeliveryPointForDistribPoint(long distribPointID)
			throws ServerArchipelException {
		return pdDeliveryPoint.getDeliveryPointForDistribPoint(distribPointID);
	}

	@Override
	public List<ReasonCode> getReasonCodesForWebMoveToEmployment(final WebLanguagesDTO webLanguagesDTO)
			throws ServerArchipelException {
		return pdReasonCode.getReasonCodesForWebMoveToEmployment(webLanguagesDTO);
	}

	@Override
	public List<Customer> getAllCustomersRelated(long customerID, long webUserID, boolean masterAccount) throws ServerArchipelException{
		return pdWEBUserCustomer.getAllCustomersRelated(customerID, webUserID, masterAccount);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void insertWebUserCustomersRelated(List<Customer> customerIDs, long webUserID)
	    throws ServerArchipelException {
		for (Long customerID : customerIDs.stream().map(customer -> customer.getID()).collect(Collectors.toList())) {
			WEBUserCustomer obj = new WEBUserCustomer();
			obj.setWebUserID(webUserID);
			obj.setCustomer(new Customer(customerID));
			pdWEBUserCustomer.create(obj);
		}

	}
	@Override
	public PersistentObject getCustomerInternetOptionsForCustomer(long id) throws ServerArchipelException {
		CustomerInternetOptions cio = new CustomerInternetOptions(id);
		try {

			pdCustomerInternetOptions.loadInfo(cio, false);

		} catch (NoDataFoundException e) {
			cio = null;
		}

		return cio;
	}

	@Override
	public boolean isRelatedCommonCustomer(long commonCustomerID) throws ServerArchipelException {
		return pdCustomer.isRelatedCommonCustomer(commonCustomerID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateCustomerEdiValues(long ediInfoID, boolean ident1,
			boolean ident2, boolean ident3, boolean ident4) throws ServerArchipelException {
		pdCustomer.updateCustomerEdiValues(ediInfoID, ident1, ident2, ident3, ident4);
	}

	@Override
	public int getSendInvoiceByFromCustomerID(long custID) throws ServerArchipelException {
		return pdCustomerBillingInfo.getSendInvoiceByFromCustomerID(custID);
	}

	@AbsTransactional(doCommit = true )
	public void deleteStopsForCustomer(long dateL, long customerID, List<RouteStop> deteRouteIDs) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(dateL);
		pdStop.deleteStopsForCustomer(date, customerID, deteRouteIDs);
	}

	@Override
	public List<PatientDay> getAllPatientDaysPerYearCustomerWeb(int year,
			long customerID, boolean weekly, int fromWeek, int toWeek, long webUserID,
			boolean checkBudgetRelevant, boolean adjust, int month, boolean isPeriod, boolean isDays, Locale webLocale)
					throws ServerArchipelException {
		return pdPatientDay.getAllPatientDaysPerYearCustomerWeb(year, customerID, weekly,
				fromWeek, toWeek, webUserID, checkBudgetRelevant, adjust, month, isPeriod, isDays, webLocale);
	}

	@Override
	public List<Budget2> getAllBudgetsPerYearCustomers(int year, long customerID,
			int month, long webUserID, long budgetUnitID, boolean perDepartment, boolean perPeriod)
					throws ServerArchipelException {
		return pdBudget2.getAllBudgetsPerYearCustomers(year, customerID, month, webUserID,
				budgetUnitID, perDepartment, perPeriod);
	}
	@AbsTransactional(doCommit = true )
	@Override
	public void updateBudget2(List<Budget2> lines)
			throws ServerArchipelException {
		pdBudget2.updateBudget2(lines);
	}

	@Override
	public List<CustomerBudgetInvLineType>getInvoiceLinesTypesForCustomerBudget(
			long customerBudgetDefID) throws ServerArchipelException {
		return pdCustomerBudgetDefInvoiceLineType.getInvoiceLinesTypesForCustomerBudget(customerBudgetDefID);
	}

	@Override
	@AbsTransactional(doCommit = true )
	public void createInvoiceLinesTypesForCustomerBudget(long customerBudgetDefID,
			List customerBudgetLineTypes) throws ServerArchipelException {
		pdCustomerBudgetDefInvoiceLineType.updateInvoiceLineTypesForCustomerBudget(customerBudgetLineTypes);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteInvoiceLinesTypesForCustomerBudget(long customerBudgetDefID)
			throws ServerArchipelException {
		pdCustomerBudgetDefInvoiceLineType.remove(customerBudgetDefID);
	}

	@Override
	public String getCustomerLanguageCode(long id) throws ServerArchipelException {
		return pdCustomer.getCustomerLanguageCode(id);
	}

	@Override
	public boolean hasDirectInvoicesForNonBusinessDay(long customerID,
			long invoiceDate) throws ServerArchipelException {
		return pdInvoiceheader.hasDirectInvoicesForNonBusinessDay(customerID, ABSDateUtils.fromLongToDate(invoiceDate));
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void reprocessImp_ContractPO(String ids) throws ServerArchipelException { pdImpContractPO.reprocessImp_ContractPO(ids); }

	@AbsTransactional(doCommit = true)
	@Override
	public void reprocessImp_ContractPOInvLineType(String ids) throws ServerArchipelException { pdImpContractPOInvLineType.reprocessImp_ContractPOInvLineType(ids); }

	@Override
	public List<ContractPurchaseOrder> getAllContractPurchaseOrdersForComboForInvoice (long customerId , SelectionCriteria sc) throws ServerArchipelException{
		return pdContractPurchaseOrder.getAllContractPurchaseOrdersForComboForInvoice(customerId , sc);
	}

	@Override
	public List<ContractPurchaseOrderLine> getAllContractPurchaseOrderLinesForCombo(long contractPurchaseOrderId , SelectionCriteria sc ) throws ServerArchipelException{
		return pdContractPurchaseOrderLine.getAllContractPurchaseOrderLinesForCombo(contractPurchaseOrderId , sc);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public int processDirectImp_ContractPO(long id, long systemUserID) throws ServerArchipelException {
		return pdImpContractPO.processDirectImp_ContractPO(id, systemUserID);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public int processDirectImp_ContractPOInvLnType(long id, long systemUserID) throws ServerArchipelException {
		return pdImpContractPOInvLineType.processDirectImp_ContractPOInvLnType(id, systemUserID);
	}

	@Override
	public Customer getCustomerOfDistributionPoint(long id) throws ServerArchipelException {
		Customer cust = null;
		long custId = pdDistributionPoint.getCustomerOfDistributionPoint(id);
		cust = new Customer(custId);
		if (custId > -1) {
			pdCustomer.loadInfo(cust);
		}
		return cust;
	}

	@Override
	public boolean customerHasCostCenterSpecificSpecialCharge(long customerID) throws ServerArchipelException {
		return pdCostCenter.customerHasCostCenterSpecificSpecialCharge(customerID);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void removeCostCenterSpecialCharge(long costCenterID,
			long customerID, long specialChargeID) throws ServerArchipelException {
		pdCostCenterSpecialCharge.removeCostCenterSpecialCharge(costCenterID, customerID, specialChargeID);
	}

	@Override
	public List<CostCenterSpecialCharge> getAllAvailableCostCenterSpecialCharges(
			long costCenterID) throws ServerArchipelException {
		return pdCostCenterSpecialCharge.getAllAvailableCostCenterSpecialCharges
				(costCenterID);
	}
	@AbsTransactional(doCommit=true)
	@Override
	public List<CostCenterSpecialCharge> storeAllCostCenterSpecialCharges(long costCenterID,
			long customerID, List<CostCenterSpecialCharge> specialCharges) throws ServerArchipelException {

			return Main.getBean(CostCenterSpecialChargeProcessor.class).storeAllCostCenterSpecialCharges(
					costCenterID, customerID, specialCharges);
	}

	@Override
	public List<BusinessUnit> getCustomerActivitiesBUsForResidential(long customerID)
			throws ServerArchipelException {
		return pdCustomerActivities.getCustomerActivitiesBUsForResidential(customerID);
	}

	@Override
	public boolean isCurrentBUAnInternalProcessingBUForCustomer(
			long customerID, long businessUnitID) throws ServerArchipelException {
		return pdCustomer.isCurrentBUAnInternalProcessingBUForCustomer(customerID, businessUnitID);
	}

	public boolean existsPLPCForAllowPreWashCustomer(long customerID, boolean filterProduct, boolean filterPLPC) throws ServerArchipelException {
		return pdProductListPerCustomer.existsPLPCForAllowPreWashCustomer(customerID, filterProduct, filterPLPC);
	}

	@Override
	public List<DepartmentStockForWeb> getAllActiveDistrPointsForCustWithAllocationStatus(
			long customerID, long stockCountScheduleId, long allocationDate)
					throws ServerArchipelException {
		return pdDistributionPoint.getAllActiveDistrPointsForCustWithAllocationStatus(customerID, stockCountScheduleId,
				java.sql.Date.valueOf(ABSDateUtils.fromLongToLocalDate(allocationDate)));
	}

	public Wearer getWearerByAdminNumber(long customerNumber, String customerEmployeeNumber) throws ServerArchipelException{
		return pdWearer.getWearerByNumberGD(customerNumber, customerEmployeeNumber, 1);
	}

	@Override
	public Wearer getWearerWithEmptyOrDuplicateAdminNumber(long customerID)
			throws ServerArchipelException {
		return pdWearer.getWearerWithEmptyOrDuplicateAdminNumber(customerID);
	}

	@Override
	public List<CostCenterSpecialCharge> getCostCenterSpecialCharges(
			long parentID) throws ServerArchipelException {
		return pdCostCenterSpecialCharge.getCostCenterSpecialCharges(parentID);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public long addCostCenterGroup(CostCenterGroup obj)
			throws ServerArchipelException {
		return pdCostCenterGroup.create(obj);
	}

	@Override
	public List<CostCenter> getAllCostCentersPerGroup(long costCenterGroupID)
			throws ServerArchipelException {
		return pdCostCenter.getInfoCollection(-1, false, costCenterGroupID);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void storeAllCustomerBudgetUnits(long customerId,
			List<CustomerBudgetUnit> data) throws ServerArchipelException {
		pdCustomerBudgetUnit.storeAll(customerId, data);
	}

	@Override
	public boolean existsCustomerBudgetDefinition(long customerID,
			long budgetUnitId, long activeAtDateL)
					throws ServerArchipelException {
		return pdCustomerBudgetDefinition.existsCustomerBudgetDefinition(customerID,
				budgetUnitId, ABSDateUtils.fromLongToDate(activeAtDateL));
	}

	public List<TargetUsagePerBudgetUnit> getTargetUsagePerBudgetUnit(long customerID, long startDateL, long validAtDateL, long departmentID, long budgetUnitID, long webUserLanguageId, long plantLanguageId, long productID, long sizeDefID, long finishingMethodID) throws ServerArchipelException {

		Date startDate = ABSDateUtils.fromLongToDate(startDateL);
		Date validAtDate = ABSDateUtils.fromLongToDate(validAtDateL);

		return customerService.getTargetUsagePerBudgetUnit(startDate, validAtDate, departmentID, budgetUnitID, webUserLanguageId, plantLanguageId, productID, sizeDefID, finishingMethodID, -1, customerID, false, false);

	}

	@AbsTransactional(doCommit = true)
	public void updateTargetUsagesPerBudgetUnit(List<TargetUsagePerBudgetUnit> list) throws ServerArchipelException {

		customerService.updateTargetUsagesPerBudgetUnit(list);

	}

	public List<TargetUsagePerBudgetUnit> getTargetUsagePerBudgetUnitHistory(TargetUsagePerBudgetUnit tubu) throws ServerArchipelException {

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("tubu.department_link_id", 1, Long.valueOf(tubu.getDepartment().getID()), 9);
		sc.addCondition("tubu.budgetunit_id", 1, Long.valueOf(tubu.getBudgetUnit().getID()), 9);
		sc.addCondition("tubu.product_id", 1, Long.valueOf(tubu.getProduct().getID()), 9);
		sc.addCondition("tubu.sizedefinition_id", 1, Long.valueOf(tubu.getSizeDefinition().getID()), 9);
		sc.addCondition("tubu.finishongmethod_id", 1, Long.valueOf(tubu.getFinishingMethod().getID()), 9);
		
		return pdTargetUsagePerBudgetUnit.getCollection(sc);

	}	
	
	@Override
	public CustomerEfficiencyCheck getCustomerEfficiencyCheck(long customerID)
			throws ServerArchipelException {
		return pdCustomerEfficiencyCheck.getCustomerEfficiencyCheck(customerID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void createOrStoreCustomerEfficiencyCheck(
			CustomerEfficiencyCheck customerEfficiencyCheck)
					throws ServerArchipelException {
		pdCustomerEfficiencyCheck.CreateOrStoreCustomerEfficiencyCheck(customerEfficiencyCheck);
	}
	
	public List<PersistentObjectDesc> getProductsSizesFinishingMethodsFromSDL(long endDateL, long customerID, long productID, long sizeID, long languageID) throws ServerArchipelException  {

		Date endDate = ABSDateUtils.fromLongToDate(endDateL);

		return pdTargetUsagePerBudgetUnit.getActiveProductsFromSDL(endDate, customerID, productID, sizeID, languageID);
	}

}
