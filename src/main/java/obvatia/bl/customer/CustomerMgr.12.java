package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.bl.garment.mua.MUASettings;
import obvatia.bl.product.Activity;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDStop;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractCompliancy;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductBilling;
import obvatia.dal.customer.PDAddressTaxArea;
import obvatia.dal.customer.PDChain;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDCustomerBudgetDefInvoiceLineType;
import obvatia.dal.customer.PDCustomerCashDelayCharge;
import obvatia.dal.customer.PDCustomerExchangeCharge;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.customer.PDCustomerLabelLayoutPrice;
import obvatia.dal.customer.PDCustomerPrepCharge;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDPlantDeptPerCustAct;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.PDStockCountSchedule;
import obvatia.dal.erp.PDErpIDialogFlexFields;
import obvatia.dal.garment.PDCharacteristicPredefValue;
import obvatia.dal.product.PDActivity;
import obvatia.dal.scan.PDNonGarmentMBYO;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.customer.DTOTaxAreaResult;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Module customer: business logic manager for module customer
 * 
 */
@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS) 
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr {
	
	private PDDay pdDay;
	private PDCustomer pdCustomer;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDDistributionPoint pdDistributionPoint;
	private PDDepartment pdDepartment;
	private PDCustomerActivities pdCustomerActivities;
	private PDStandardDelivery pdStandardDelivery;
	private PDCustomerBillingInfo pdCustomerBillingInfo;
	private PDChain pdChain;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private PDStop pdStop;
	private PDCustomerBudgetDefInvoiceLineType pdCustomerBudgetDefInvoiceLineType;
	private PDContract pdContract;
	private PDCustomerPrepCharge pdCustomerPrepCharge;
	private PDContractCompliancy pdContractCompliancy;
	private PDContractProduct pdContractProduct;
	private PDContractProductBilling pdContractProductBilling;
	private PDNonGarmentMBYO pdNonGarmentMBYO;
	private PDCustomerExtraInfo pdCustomerExtraInfo;
	private PDErpIDialogFlexFields pdErpIDialogFlexFields;
	private PDCharacteristicPredefValue pdCharacteristicPredefValue;
	private PDStockCountSchedule pdStockCountSchedule;
	private PDCustomerLabelLayoutPrice pdCustomerLabelLayoutPrice;
	private PDCustomerCashDelayCharge pdCustomerCashDelayCharge;
	private PDPlantDeptPerCustAct pdPlantDeptPerCustAct;
	private PDAddressTaxArea pdAddressTaxArea;
	private PDCustomerExchangeCharge pdCustomerExchangeCharge;
	private PDActivity pdActivity;
	
	/**
	 * Creates or updates customerPrepCharge 
	 * 
	 * @param priceList
	 * @throws ServerArchipelException
	 */	
	@AbsTransactional(doCommit=true)
	public void createOrUpdateCustomerPrepChargePrice(List<CustomerPrepCharge> priceList) throws ServerArchipelException {
		if(priceList == null)
			return;
		for(CustomerPrepCharge price : priceList){
			try {
				pdCustomerPrepCharge.create(price, true);
			}catch (UniqueConstrainedException uce) {
				pdCustomerPrepCharge.store(price);
			}
		}
	}
	
	/**
	 * Remove customerPrepCharge for specific customer
	 * 
	 * @param customerID
	 * @throws ServerArchipelException
	 */	
	@AbsTransactional(doCommit=true)
	public void removeCustomerPrepChargeForFuture(long customerID) throws ServerArchipelException {
		pdCustomerPrepCharge.removeCustomerPrepChargeForFuture(customerID);
	}
	
	/**
	 * Creates or updates customerLabelLayoutPrice 
	 * 
	 * @param priceList
	 * @throws ServerArchipelException
	 */	
	@AbsTransactional(doCommit=true)
	public void createOrUpdateCustomerLabelLayoutPricePrice(List<CustomerLabelLayoutPrice> priceList) throws ServerArchipelException {
		if(priceList == null)
			return;
		for(CustomerLabelLayoutPrice price : priceList){
			try {
				pdCustomerLabelLayoutPrice.create(price, true);
			}catch (UniqueConstrainedException uce) {
				pdCustomerLabelLayoutPrice.store(price);
			}
		}
	}
	
	/**
	 * Remove customerLabelLayoutPrice for specific customer
	 * 
	 * @param customerID
	 * @throws ServerArchipelException
	 */	
	@AbsTransactional(doCommit=true)
	public void removeCustomerLabelLayoutPriceForFuture(long customerID) throws ServerArchipelException {
		pdCustomerLabelLayoutPrice.removeCustomerLabelLayoutPriceForFuture(customerID);
	}
	
	/**
	 * Creates or updates customerCashDelayCharge 
	 * 
	 * @param priceList
	 * @throws ServerArchipelException
	 */	
	@AbsTransactional(doCommit=true)
	public void createOrUpdateCustomerCashDelayChargePrice(List<CustomerCashDelayCharge> priceList) throws ServerArchipelException {
		if(priceList == null)
			return;
		for(CustomerCashDelayCharge price : priceList){
			try {
				pdCustomerCashDelayCharge.create(price, true);
			}catch (UniqueConstrainedException uce) {
				pdCustomerCashDelayCharge.store(price);
			}
		}
	}
	
	/**
	 * Remove customerCashDelayCharge for specific customer
	 * 
	 * @param customerID
	 * @throws ServerArchipelException
	 */	
	@AbsTransactional(doCommit=true)
	public void removeCustomerCashdDelayChargeForFuture(long customerID) throws ServerArchipelException {
		pdCustomerCashDelayCharge.removeCustomerCashDelayChargeForFuture(customerID);
	}
	
	/**
	 * Creates or updates customerExchangeCharge 
	 * 
	 * @param priceList
	 * @throws ServerArchipelException
	 */	
	@AbsTransactional(doCommit=true)
	public void createOrUpdateCustomerExchangeChargePrice(List<CustomerExchangeCharge> priceList) throws ServerArchipelException {
		if(priceList == null)
			return;
		for(CustomerExchangeCharge price : priceList){
			try {
				pdCustomerExchangeCharge.create(price, true);
			}catch (UniqueConstrainedException uce) {
				pdCustomerExchangeCharge.store(price);
			}
		}
	}
	
	/**
	 * Remove customerExchangeCharge for specific customer
	 * 
	 * @param customerID
	 * @throws ServerArchipelException
	 */	
	@AbsTransactional(doCommit=true)
	public void removeCustomerExchangeChargeForFuture(long customerID) throws ServerArchipelException {
		pdCustomerExchangeCharge.removeCustomerExchangeChargeForFuture(customerID);
	}

	/**
	 * @param customerID
	 * @return contract
	 * @throws ServerArchipelException
	 */
	public Contract getActiveBillingOrAllInclusiveContractIDForCustomer(
			long customerID) throws ServerArchipelException {
		return pdContract.getActiveBillingOrAllInclusiveContractIDForCustomer(customerID);
	}

	/**
	 * @param contractID
	 * @return Map<String rule, Integer refersTo>
	 * @throws ServerArchipelException
	 */
	public Map<String,Integer> getComplianceRulesForContractAttribute(
			long contractID) throws ServerArchipelException {
		return pdContractCompliancy.getComplianceRulesForContractAttribute(contractID);
	}
	
	public List<Day> getDaysForPlantOperatingHours(long plantID)throws ServerArchipelException {
		return pdDay.getDaysForPlantOperatingHours(plantID);
	}
	
	public boolean isReturnSameContainer(long customerID) throws ServerArchipelException {
		return pdCustomer.isReturnSameContainer(customerID);
	}

	/**
	 * Checks if there is already a customer that uses the statement layout with the given id 
	 * 
	 * 
	 * @param fromLayoutID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsCustomerWithStatementLayout(long fromLayoutID) throws ServerArchipelException {
		return pdCustomerBillingInfo.existsCustomerWithStatementLayout(fromLayoutID);
	}
	
	/**
	 * Retrieves all Chains linked to debtors
	 * 
	 * @param businessUnitID 
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<Chain> getChainsForDebtorsForBusinessUnit(long businessUnitID) throws ServerArchipelException{
		return pdChain.getChainsForDebtorsForBusinessUnit(businessUnitID);
	}
	
	/**
	 * Check for '100% payment and 100% payment on delivery'
	 * 
	 * @param customerID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean isCustomerFullPaymentOnDelivery(long customerID) throws ServerArchipelException{
		return pdCustomer.isCustomerFullPaymentOnDelivery(customerID);
	}

	/**
	 * @param sc
	 * @return List<WEBUser>
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public List<WEBUser> getWebUsersAndUpdateConvertedPassword( SelectionCriteria sc )
			throws ServerArchipelException {
		return customerService.getWebUsersAndUpdateConvertedPassword( sc );
	}
	
	/**
	 * Retrieve the delivery days of a customer for a specific department
	 * 
	 * @param customerID
	 * @param departmentID
	 * @param typeOfMerchandise
	 * @return List<Day>
	 * @throws ServerArchipelException
	 */
	public List<Day> getDeliveryDaysForCustomerAndDepartment(long customerID, long departmentID,int typeOfMerchandise) throws ServerArchipelException{
		return pdCustomer.getDeliveryDaysForCustomerAndDepartment(customerID, departmentID, typeOfMerchandise);
	}
	
	/**
	 * Retrieves ID of WashOrderCustomerRelated if it exists
	 * 
	 * @param cust
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 * @return ID of the WashOrderCustomerRelated
	 * @throws ServerArchipelException
	 */
	public long getWOCustomerRelatedID(Customer cust, long productID, long sizeDefinitionID, long finishingMethodID)throws ServerArchipelException{
		return customerService.getWOCustomerRelatedID( cust, productID, sizeDefinitionID, finishingMethodID );
	}
	
	/**
	 * Returns contract products
	 * 
	 * @param contractID
	 * @return List<ContractProduct>
	 * @throws ServerArchipelException
	 */
	public List<ContractProduct> getAvailableContractProducts(long contractID) throws ServerArchipelException{
		return pdContractProduct.getAvailableContractProducts(contractID);
	}

	/**
	 * Returns contract products built from the PLPC of the customer
	 * @param customerID
	 * @param contractID
	 * @param allActive
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<ContractProduct> getAvailableContractProductsForCustomer(long customerID, long contractID, boolean allActive)
	throws ServerArchipelException{
		return pdProductListPerCustomer.getDummyContractProductsFromPLPC(customerID, contractID, allActive);
	}
	

	/**
	 * Checks if the customer budget definition overlaps between its start and end date.
	 * Returns false when the check fails.
	 * 
	 * @param customerBudgetDefID
	 * @param customerBudgetDefStartDate
	 * @param customerBudgetDefEndDate
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean overlapCustomerBudgetInvLineType(long customerBudgetDefID, long customerBudgetDefStartDate, long customerBudgetDefEndDate) throws ServerArchipelException{
	    try {		    	
			return pdCustomerBudgetDefInvoiceLineType.overlapCustomerBudgetInvLineType(customerBudgetDefID, ABSDateUtils.fromLongToDate(customerBudgetDefStartDate), ABSDateUtils.fromLongToDate(customerBudgetDefEndDate));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return false;		
	}

    /**
     * Enforces the customer budget protection for the given contract component
     *
     * @param customerID
     * @param contractComponentBgProtection
     * @return CustomerBudgetProtection
     * @throws ServerArchipelException server arhipel exception
     */
    @AbsTransactional(doCommit=true)
	public CustomerBudgetProtection enforceCustomerBudgetProtection( long customerID, ContractComponentBgProtection contractComponentBgProtection ) throws ServerArchipelException{
        BudgetProtectionHelper budgetProtectionHelper = Main.getBean(BudgetProtectionHelper.class);
        return budgetProtectionHelper.enforceCustomerBudgetProtection( customerID, contractComponentBgProtection );
	}

	/**
	 * Checks if a post invoicing contract product was billed
	 * 
	 * @param contractProductID
	 * @return boolean 
	 * @throws ServerArchipelException
	 */
	public boolean existsBillingForContractProduct(long contractProductID) throws ServerArchipelException {
		return pdContractProductBilling.existsBillingForContractProduct(contractProductID);
	}
	
	/**
	 * Retrieves the linked CustomerActivity for specific customerID & weighingCategoryID
	 * 
	 * @param customerID
	 * @param weighingCategoryID
	 * @return CustomerActivity 
	 */
	public CustomerActivities getCustomerActivityForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException{
		return pdCustomerActivities.getCustomerActivityForWeighingCategory(customerID, weighingCategoryID);
	}

	/**
	 * Check if exists at least on customer activity where includeNotActivityRelCharges = 1
	 * 
	*/
	public boolean existsCAIncludeNotActivityRelCharges(long customerID) throws ServerArchipelException{
		return pdCustomerActivities.existsCAIncludeNotActivityRelCharges(customerID);
	}
	
	/**
	 * Set includeNotActivityRelCharges to false of all ca's except for the provided activity
	 * 	
	 */
	@AbsTransactional(doCommit=true)
	public void setIncludeNotActivityRelCharges(long customerID, long activityID) throws ServerArchipelException{
		pdCustomerActivities.setIncludeNotActivityRelCharges(customerID, activityID);
	}	
		
	/**
	 * Updates input field for locker feed scanning delivery point attribute of all Delivery Point records
	 * of this customer
	 * 
	 * @param customerId customer to update the dp for
	 * @param bLockerFeedScanning input field for locker feed scanning of customer dp
	 * @throws ServerArchipelException exception thrown
	 */
	@AbsTransactional(doCommit=true)
	public void updateLockerFeedScanDeliveryPoint( long customerId, boolean bLockerFeedScanning ) throws ServerArchipelException {
		pdDeliveryPoint.updateLockerFeedScanDeliveryPoint( customerId, bLockerFeedScanning );
	}
	
	/**
	 * Retrieves the description of distribution point
	 * 
	 * @param long dpId distributionpoint's id
	 * @return distributionpoint's name
	 * @throws ServerArchipelException exception thrown
	 */
    public String getDistributionPointDesc(long dpId) throws ServerArchipelException {  
    		return pdDistributionPoint.getDistributionPointDesc(dpId);
    }
    
	/**
	 * Retrieves distributionpoint attributes
	 * 
	 * @param long dpID distributionpoint's id
	 * @return distributionpoint's info
	 * @throws ServerArchipelException exception thrown
	 */    
    public DistributionPoint getDistributionPointInfo(long dpID) throws ServerArchipelException{
    	return pdDistributionPoint.getInfo(dpID);
    }
    
	/**
	 * Creates the MUA system user for the customer
	 * 
	 * @param long customerID id of customer
	 * @return void
	 * @throws ServerArchipelException exception thrown
	 */ 
	@AbsTransactional(doCommit=true)
    public void createMUASystemUser( long customerID ) throws ServerArchipelException{
		customerService.createMUASystemUser( customerID );        
	}
	
	/**
	 * Checks if exists an invoice MBYO Charge linked to a garment working order
	 * 
	 * @param long rqaID id of Garment Working Order
	 * @return boolean
	 * @throws ServerArchipelException exception thrown
	 */ 
	public boolean existsInvoicedNonGarmentMBYO( long rqaID ) throws ServerArchipelException{
		return pdNonGarmentMBYO.existsInvoicedNonGarmentMBYO( rqaID );
	}

	/**
	 * Loaded a object customerExtraInfo linked to the customerID
	 * @param long customerID id of the customer
	 * @return CustomerExtraInfo
	 */
	public CustomerExtraInfo getCustomerExtraInfo(long customerID) throws ServerArchipelException {
		return genericLoad(customerID, CustomerExtraInfo.class);
	}
	
	/**
	 * Checks if the customer uses the merchandise buyout charge
	 * 
	 * @param long customerID id of the customer
	 * @return boolean Usage of mercandise buyout charge
	 */
	public boolean isCustomerUsingMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException {
		return pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(customerID);
	}

	/**
	 * Auto-create customer child objects
	 * 
	 * @param customer
	 */
	@AbsTransactional(doCommit=true)
	public void autoCreateCustChildObjects(Customer customer) throws ServerArchipelException{
		customerService.autoCreateCustChildObjects(customer);
	}
	
	/**
	 * Returns a list of customers filtered on the criteria
	 * <ul>
	 *   <li>customerSearchName: filter on customer name</li>
	 *   <li>date: customer must be active for this date</li>
	 *   <li>pendingNotes: filter on notes are pending or not</li>
	 * </ul>
	 */
	public List<DTOCustomerInfo> getCustomersForSearch(String customerSearchName, long date, boolean pendingNotes) throws ServerArchipelException{
		return pdCustomer.getCustomersForSearch(customerSearchName, ABSDateUtils.fromLongToDate(date), pendingNotes);
	}
	
	/**
	 * Get All Erp flex fields of the customer
	 * 
	 * @param long customerNumber customer number
	 * @return List<DialogFlexFields> flex fields to be displayed
	 * @throws ServerArchipelException exception thrown
	 */
	@AbsTransactional(doCommit=true)
    public List<DialogFlexFields> getErpFlexFieldsForCustomer( long customerNumber ) throws ServerArchipelException{	
		return pdErpIDialogFlexFields.getErpFlexFieldsForCustomer( customerNumber );
	}
	
	/**
	 * Auto enforces a customerBillingComment
	 * 
	 * @param cbc
	 */
	@AbsTransactional(doCommit=true)
	public void enforceCustomerBillingComment(CustomerBillingComment cbc) throws ServerArchipelException{
		customerService.enforceCustomerBillingComment(cbc);
	}
	
	/**
	 * Checks for a default value for characteristic id 
	 * 
	 * @param characteristicID
	 * @return CharacteristicPredefValue 
	 */
	public CharacteristicPredefValue getDefaultValueForCharacteristicID(long characteristicID) throws ServerArchipelException{
		return pdCharacteristicPredefValue.getDefaultValueForCharacteristicID(characteristicID);
	}
	
	/**
	 * Checks if exists a PackNote where packNote.stopFk = inputed Stop id
	 * 
	 * @param stopID
	 * @return true/false 
	 */
	public boolean existsPackingnoteForStopID(long stopID) throws ServerArchipelException{
		return pdStop.existsPackingnoteForStopID(stopID);
	}
	
	/**
	 * Retrieves from stockCountSchedule the days linked to a specific customerID
	 * 
	 * @param customerID
	 * @return List of days
	 * @throws ServerArchipelException
	 */
	public List<Day> getAllStockCountDaysForCustomer(long customerID) throws ServerArchipelException{
		return pdStockCountSchedule.getAllStockCountDaysForCustomer(customerID);
	}

	/**
	 * Returns number of active departments for customer id 
	 * 
	 * @param customerID
	 * @return number of departments
	 *  
	 */
	public long getNumberOfActiveDepartmentsForCustomerID(long customerID) throws ServerArchipelException{
		return pdDepartment.getNumberOfActiveDepartmentsForCustomerID(customerID);
	}
	
	/**
	 * Returns number of active distribution points for customer id 
	 * 
	 * @param customerID
	 * @return number of distribution points
	 *  
	 */
	public long getNumberOfActiveDistributionPointsForCustomerID(long customerID) throws ServerArchipelException{
		return pdDistributionPoint.getNumberOfActiveDistributionPointsForCustomerID(customerID);
	}
	
	/**
	 * Returns total number of transport articles for customer 
	 * 
	 * @param customerID
	 * @return number of transport articles
	 *  
	 */
	public long getNumberOfTransportArticlesForCustomerID(long customerID) throws ServerArchipelException{
		return pdDistributionPoint.getNumberOfTransportArticlesForCustomerID(customerID);
	}
	
	/**
	 * Returns true if customer dates are valid for currentdate 
	 *  
	 *  
	 * @param customerID
	 * @return Boolean true/false
	 * @throws ServerArchipelException
	 *  
	 */
	public boolean isCustomerActiveForCurrentDate(long customerID)throws ServerArchipelException{
		return pdCustomer.isCustomerActiveForCurrentDate(customerID);
	}

	
	/**
	 * Returns true if at least 1 record of weighingCategoryPerCustomer has field uniqueCurtains 
	 * set to 1 for weighingCategory and customer 
	 *  
	 * 
	 * @param weighingCategoryID, customerID
	 * @return Boolean true if it exists, false otherwise
	 * @throws ServerArchipelException
	 *  
	 */
	public boolean existsUniqueCurtainsForCustomer(long weighingCategoryID,long customerID) throws ServerArchipelException{
		return pdWeighingCategoryPerCustomer.existsUniqueCurtainsForCustomer(weighingCategoryID,customerID);
	}
	
	/**
	 * Returns the MUA settings for the customer
	 *  
	 *  
	 * @param customerID
	 * @return List<MUASettings>
	 * @throws ServerArchipelException
	 *  
	 */
	public List<MUASettings> getMUASettingsForCustomer(long customerID) throws ServerArchipelException{
		return customerService.getMUASettingsForCustomer(customerID);
	}
	
	/**
	 * 
	 * Returns MUA Customer setting 
	 *  
	 * @param customerID
	 * @param muaSettingID
	 * @return MUACustomerSetting
	 * @throws ServerArchipelException
	 *  
	 */
	public MUASettings getMUACustomerSetting(long customerID,long muaSettingID) throws ServerArchipelException{
		return customerService.getMUACustomerSetting(customerID, muaSettingID);
	}
	
	/**
	 * Creates or stores the MUA setting of the customer
	 * 
	 *  
	 * @param customerID
	 * @param muaSetting
	 * @return void
	 * @throws ServerArchipelException
	 *  
	 */
	@AbsTransactional(doCommit=true)
	public void createOrStoreMUACustomerSetting(long customerID, MUASettings muaSetting) throws ServerArchipelException{
		customerService.createOrStoreMUACustomerSetting(customerID, muaSetting);
	}

	/**
	 * Calculates tax area results for the address of the customer
	 * VertexService is used to retrieve them
	 * 
	 * @param customerId
	 * @param address
	 * @param country
	 * @return List<DTOTaxAreaResult>
	 * @throws ServerArchipelException
	 *  
	 */
	@AbsTransactional(doCommit=true)
	public List<DTOTaxAreaResult> getTaxAreaResult(long customerId, Address address, Country country) throws ServerArchipelException{
		try {
			VertexService vertexService = Main.getBean(VertexService.class);
			return vertexService.getTaxAreaResult(customerId, address, country);
			
		} catch (MalformedURLException noe) {
			throw new ServerArchipelException("", noe.getMessage(), noe);
		}
	}

	/**
	 * Retrieves all active departments for a specific customer and who don't have 
	 * an invoiceCommUsageMethod entry or Manual invoice communication usage method
	 *  
	 * @param long customerID
	 * @return
	 */
	public List<Department> getDepartmentsForInternalCalcAndBatchJob(long customerID) throws ServerArchipelException {
		return pdDepartment.getDepartmentsForInternalCalcAndBatchJob(customerID);
	}
	
	
	/**
	 * Checks if combination PlantDeptPerCustAct can be created/modified
	 *  
	 * @param validationIDs
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean existsPlantDeptPerCustAct(CollectionForPlantDeptValidation validationIDs) throws ServerArchipelException {
		return pdPlantDeptPerCustAct.existsPlantDeptPerCustAct(validationIDs);
	}
	
	/**
	 * Returns customerBillingInfo attributes + contactpersons of billingCA
	 */
	@AbsTransactional(doCommit=true)
	public CustomerBillingInfo getCustomerBillingInfo(long customerID) throws ServerArchipelException {
		CustomerBillingInfo customerBillingInfo = new CustomerBillingInfo(customerID);
		try {
			pdCustomerBillingInfo.loadInfo(customerBillingInfo, false);
			customerBillingInfo.setContactPersons(getInvoiceContactPersons(customerID));
		} catch (NoDataFoundException e) {
			customerBillingInfo = null;
		}		
		return customerBillingInfo;
	}
	
	/**
	 * Removes configuration plantDeptPerCustAct
	 *  
	 * @param validationIDs
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void removePlantDeptPerCustActConfig(CollectionForPlantDeptValidation validationIDs) throws ServerArchipelException {
		customerService.removePlantDeptPerCustActConfig(validationIDs);
	}

	/**
	 * Updates cleaned taxAreaID based on post code and similar fields of customer
	 * @param taxAreaID
	 * @param confidenceIndicator
	 * @param addressID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void updateCleanedTaxAreaID(String taxAreaID, int confidenceIndicator, long addressID) throws ServerArchipelException{
		AddressTaxArea addressTaxArea = new AddressTaxArea();
		addressTaxArea.setID(addressID);
		pdAddressTaxArea.loadInfo(addressTaxArea);
		addressTaxArea.setTaxAreaID(taxAreaID);
		addressTaxArea.setConfidenceIndicator(confidenceIndicator);
		pdAddressTaxArea.store(addressTaxArea);
	}
	
	/**
	 * Inserts cleaned taxAreaID based on post code and similar fields of customer
	 * @param taxAreaID
	 * @param confidenceIndicator
	 * @param addressID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void insertCleanedTaxAreaID(String taxAreaID, int confidenceIndicator, long addressID) throws ServerArchipelException{
		AddressTaxArea addressTaxArea = createAddressTaxArea(taxAreaID, confidenceIndicator, addressID);
		pdAddressTaxArea.create(addressTaxArea);
	}	
	
	/**
	 * Create AddressTaxArea transfer object 
	 * @param taxAreaID taxAreaID
	 * @param confidenceIndicator confidence indicator
	 * @param addressID address
	 * @return AddressTaxArea addressTaxArea
	 */
	public AddressTaxArea createAddressTaxArea(String taxAreaID, int confidenceIndicator, long addressID) {
		AddressTaxArea addressTaxArea = new AddressTaxArea();
		addressTaxArea.setID(addressID);
		addressTaxArea.setTaxAreaID(taxAreaID);
		addressTaxArea.setConfidenceIndicator(confidenceIndicator);		
		return addressTaxArea;
	}
	
	/**
	 * Inserts or updates the cleaned taxAreaID of an address and logs the result
	 * through the progress listener
	 *  
	 * @param pl
	 * @param dialogCode
	 * @param taxAreaID
	 * @param confidenceIndicator
	 * @param addressID
	 * @param insertOperation true to insert, false to update
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void updateCleanedTaxAreaIDLog(CallbackObject pl, String dialogCode, String taxAreaID, int confidenceIndicator, long addressID, boolean insertOperation) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		try {			
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "UpdateCleanedTaxAreaID", getSession(), true);
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			if(insertOperation) {
				insertCleanedTaxAreaID(taxAreaID, confidenceIndicator, addressID);
				proxyPL.setMessage("Address " + addressID + " has been inserted with tax area ID = " + taxAreaID);
			}
			else {
				updateCleanedTaxAreaID(taxAreaID, confidenceIndicator, addressID);
				proxyPL.setMessage("Address "  + addressID + " has been updated with tax area ID = " + taxAreaID);
			}
		}
		finally {
			if(proxyPL != null)
			   proxyPL.endProcess(getSession());			
		}	
	}
	
	/**
	 * 
	 * Checks if the combination OF processing and internal buid is valid for same CustomerActivity situation
	 * 
	 * @param customerID
	 * @param activityID
	 * @param processingBuID
	 * @param internalBuID
	 * @param prevProcessingBuID
	 * @param prevInternalBuID
	 */
	public boolean isCombinationAllowedForSameActivity(long customerID,long activityID, long processingBuID, long internalBuID,long prevProcessingBuID, long prevInternalBuID) throws ServerArchipelException{
		return pdCustomerActivities.isCombinationAllowedForSameActivity(customerID, activityID, processingBuID, internalBuID, prevProcessingBuID, prevInternalBuID);
	}

	/** 
	 * Checks if the given customerID exists in Customer_Extra_Info
	 * @param customerID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsCustomerInCustomerExtraInfo(long customerID) throws ServerArchipelException{
		return pdCustomerExtraInfo.existsCustomerInCustomerExtraInfo(customerID);
	}
	
	/**
	 * Retrieves all activities for an internal processing business unit within a customer number range
	 * @param businessUnitID
	 * @param minCustomerNumber
	 * @param maxCustomerNumber
	 * @param ssInternalBU
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<Activity> getAllActivitiesForInternalProcessingBU(long businessUnitID, long minCustomerNumber, long maxCustomerNumber, int ssInternalBU) throws ServerArchipelException {
    	return pdActivity.getAllActivitiesForInternalProcessingBU(businessUnitID, minCustomerNumber, maxCustomerNumber, ssInternalBU);
    }

	public Map<Integer, List<DeliveryDay>> getDeliveryDaysForPLPC(long customerID) throws ServerArchipelException {
		return pdCustomer.getDeliveryDaysForPLPC(customerID);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateStandardDeliveryPlantDepartmentToNull(long customerId, long plantId) throws ServerArchipelException{
		pdStandardDelivery.updateStandardDeliveryPlantDepartmentToNull(customerId, plantId);
	}

}
