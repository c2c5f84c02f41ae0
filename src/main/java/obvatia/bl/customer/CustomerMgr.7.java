package obvatia.bl.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ExportToProteus;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.price.PriceIndexHistory;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceFrequency;
import obvatia.dal.billing.PDInvoiceJobSchedule;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDCluster;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomersPerCluster;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDPhoneFaxDefinition;
import obvatia.dal.customer.PDPostalCodeDefinition;
import obvatia.dal.customer.PDProductConvWrInventory;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWEBUserCustomer;
import obvatia.dal.price.PDPriceIndexHistory;
import obvatia.dto.customer.DTOCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr {

	private PDAddress pdAddress;
	private PDCountry pdCountry;
	private PDCustomer pdCustomer;
	private PDDistributionPoint pdDistributionPoint;
	private PDDepartment pdDepartment;
	private PDCustomerActivities pdCustomerActivities;
	private PDCluster pdCluster;
	private PDWEBUserCustomer pdWEBUserCustomer;
	private PDProductConvWrInventory pdProductConvWrInventory;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDContractPurchaseOrder pdContractPurchaseOrder;
	private PDPriceIndexHistory pdPriceIndexHistory;
	private PDPhoneFaxDefinition pdPhoneFaxDefinition;
	private PDPostalCodeDefinition pdPostalCodeDefinition;
	private PDCustomersPerCluster pdCustomersPerCluster;
	private PDInvoiceFrequency pdInvoiceFrequency;
	private PDInvoiceJobSchedule pdInvoiceJobSchedule;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	
	
	public PersistentObject getCustomerOverviewInfo(long id) throws ServerArchipelException
	{
		Customer customer = new Customer();
		customer.setID(id);
		pdCustomer.loadInfo(customer);
		
		if (customer.getDebtor() != null)
		{
			Customer debtor = pdCustomer.getCustomerMinimalInfo(customer.getDebtor().getID());
			customer.getDebtor().setNumber(debtor.getNumber());
			customer.getDebtor().setName(debtor.getName());
		}
		
		if (customer.getUseMasterAccount() == 1 || customer.getMasterAccount() == null)
			customer.setMasterAccount(null);
		else
		{		
			if (customer.getID() == customer.getMasterAccount().getID())
			{
				customer.getMasterAccount().setNumber(customer.getNumber());
				customer.getMasterAccount().setName(customer.getName());
			}
			else
			{
				Customer macc = pdCustomer.getCustomerMinimalInfo(customer.getMasterAccount().getID());
				customer.getMasterAccount().setNumber(macc.getNumber());
				customer.getMasterAccount().setName(macc.getName());
			}
		}
		
		boolean hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
		if (hasBDE && customer.getCommonCustomer() != null)
		{
			Customer commonCustomer = pdCustomer.getCustomerMinimalInfo(customer.getCommonCustomer().getID());
			customer.getCommonCustomer().setNumber(commonCustomer.getNumber());
			customer.getCommonCustomer().setName(commonCustomer.getName());
		}
		
		
		return customer;
	}
	
	@AbsTransactional(doCommit=true)
	public void deletePriceIndexHistory(PriceIndexHistory priceIndexHistory) throws ServerArchipelException 
	{
		pdPriceIndexHistory.remove(priceIndexHistory);
				
	}
	
	public int getNumberOfCustomersConnectedToPayBy (long customerID) throws ServerArchipelException{
		return pdCustomer.getNumberOfCustomersConnectedToPayBy(customerID);
	}

	public boolean isWebUserCustDefaultInvoicedProcessedbyBU(long customerID, long plantID) throws ServerArchipelException
	{		 
    	return pdWEBUserCustomer.isWebUserCustDefaultInvoicedProcessedbyBU(customerID, plantID);
	}
	
	public String getLastVisitInformation(long distributionPointNo) throws ServerArchipelException {
		return pdDepartment.getLastVisitInformation(distributionPointNo);
	}

	public List<PhoneFaxDefinition> getDefaultPhoneFaxDefinition(long id) throws ServerArchipelException {
		return pdPhoneFaxDefinition.getDefaultPhoneFaxDefinition(id);
	}

	public long getDefIDPerCountry(long countryID) throws ServerArchipelException {
		return pdPostalCodeDefinition.getDefIDPerCountry(countryID);
	}

	public long getPhoneFaxDefID(long countryID) throws ServerArchipelException {
		return pdPhoneFaxDefinition.getPhoneFaxDefID(countryID);
	}

	public boolean existsPlpcOrCplLocation(long plpcID, long customerID, long productID, 
			String location, boolean uniqueLocation, long ldate1, long ldate2) throws ServerArchipelException {
		Date date1 = ABSDateUtils.fromLongToDate(ldate1);
		Date date2 = ABSDateUtils.fromLongToDate(ldate2);
		boolean b = false;
				
		long processBuId = pdCustomerActivities.getProcessBUForProduct(customerID, productID);
		b = pdProductListPerCustomer.existsPlpcLocation(plpcID, processBuId, location, uniqueLocation, false, date1, date2);
		if (! b)
			b = pdProductListPerCustomer.existsPlpcLocation(plpcID, processBuId, location, uniqueLocation, true, date1, date2);			
		
		return b;
	}
	
		
	public void exportToProteus(CallbackObject pl, long minCustomerNo, long maxCustomerNo, 
			boolean expCust, boolean expDept, int selectedValue) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		try {
			proxyPL.startProcess();
			ExportToProteus exportProteus = Main.getBean(ExportToProteus.class);
			exportProteus.exportCustomersDepartments(proxyPL, expCust, expDept, minCustomerNo, maxCustomerNo, selectedValue);
		} catch (ProcessCancelledException e) {
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			proxyPL.setErrorMessage(ex.getMessage());
		} finally {
			proxyPL.endProcess(this.getSession());
		}
	}
	
	public boolean isCustomerSuppressPrintDelNote(long customerID) throws ServerArchipelException{
		return pdCustomer.isCustomerSuppressPrintDelNote(customerID);
	}

	public void cplRenewal(CallbackObject progress, long lfromDate, long ltoDate, long minCustomerNo, 
			long maxCustomerNo, String minProduct, String maxProduct, long frequency, String minCluster, String maxCluster, boolean testRun) throws ServerArchipelException {
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		
		try {
			proxyPL.startProcess();
			if (testRun)
				cplRenewalWithoutCommit(lfromDate, ltoDate, minCustomerNo, maxCustomerNo, minProduct, maxProduct, 
						frequency, minCluster, maxCluster, testRun, proxyPL);
			else
				runThroughProxy(this).cplRenewalWithCommit(lfromDate, ltoDate, minCustomerNo, maxCustomerNo, minProduct, maxProduct, 
						frequency, minCluster, maxCluster, testRun, proxyPL);
		} catch (ProcessCancelledException ex) {
			ExceptionHandlerServer.addToLog("Process CPL Renewal cancelled by user!");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			proxyPL.setErrorMessage(ex.getMessage());
		} finally {
			proxyPL.endProcess(this.getSession());
		}
	}
	
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void cplRenewalWithCommit(long lfromDate, long ltoDate, long minCustomerNo, 
			long maxCustomerNo, String minProduct, String maxProduct, long frequency, String minCluster, String maxCluster, boolean testRun,
			ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		CPLRenewal renewal = Main.getBean(CPLRenewal.class);
		renewal.processRenewal(proxyPL, lfromDate, ltoDate, minCustomerNo, maxCustomerNo, minProduct, maxProduct, 
				frequency, minCluster, maxCluster, testRun);
	}
	
	public void cplRenewalWithoutCommit(long lfromDate, long ltoDate, long minCustomerNo, 
			long maxCustomerNo, String minProduct, String maxProduct, long frequency, String minCluster, String maxCluster, boolean testRun,
			ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		CPLRenewal renewal = Main.getBean(CPLRenewal.class);
		renewal.processRenewal(proxyPL, lfromDate, ltoDate, minCustomerNo, maxCustomerNo, minProduct, maxProduct, 
				frequency, minCluster, maxCluster, testRun);
	}
	
	public long getLastCutOffDate(long customerID, boolean checkOnBU) throws ServerArchipelException {
		return ABSDateUtils.fromDateToLong(pdCustomerActivities.getLastCutOffDate(customerID, checkOnBU));
	}

	public long getMaxCutOffDate(long customerID) throws ServerArchipelException {
		Date date = pdCustomerActivities.getMaxCutOffDate(customerID);
		return ABSDateUtils.fromDateToLong(date);
	}

	public Customer loadCustForSearchField(long customerNumber, boolean searchForNotExisting) throws ServerArchipelException {
		return pdCustomer.loadCustForSearchField(customerNumber, searchForNotExisting);
	}

	public boolean isCustomerAccesibleForUserGroup (long customerID, long userGroupID, boolean checkInvoiced, boolean checkProcessed) throws ServerArchipelException
	{
		return pdCustomer.isCustomerAccesibleForUserGroup(customerID, userGroupID, checkInvoiced, checkProcessed);
	}

	public List<ContractPurchaseOrder> getAllContractPurchaseOrdersForCombo(long customerId, SelectionCriteria sc)
			throws ServerArchipelException {
		return pdContractPurchaseOrder.getAllContractPurchaseOrdersForCombo(customerId, sc);
	}

	public List<MissingPricePlpc> getCollectionForMissingPrices(long customerID, int priceType, long referenceDateL) throws ServerArchipelException {
		Date referenceDate = ABSDateUtils.fromLongToDate(referenceDateL); 
		return pdProductListPerCustomer.getCollectionForMissingPrices(customerID, priceType, referenceDate);
	}

	public boolean existsPLPCForCustWithAutomaticSalesON(long customerID) throws ServerArchipelException {
		return pdCustomer.existsPLPCForCustWithAutomaticSalesON(customerID);
	}

	public List<DistributionPoint> getDistributionPointForCustomerDelivPoint(long customerID, long delivPointID, boolean onlyActive, boolean bLoadMore) throws ServerArchipelException{
		return pdDistributionPoint.getDistributionPointForCustomerDelivPoint(customerID, delivPointID, onlyActive, bLoadMore);
	}

	public List<DistributionPoint> getDistributionPointsForCustomerAndDepartment(long customerID, long departmentId) throws ServerArchipelException{
		return pdDistributionPoint.getAllDistrPontsForCustomerAndDepartment(customerID, departmentId, -1, true);
	}
	
	public List<DistributionPoint> getDistributionPointsForCustomerAndDepartment(long customerID, long departmentId, long costCenterID, boolean active) throws ServerArchipelException{
		return pdDistributionPoint.getAllDistrPontsForCustomerAndDepartment(customerID, departmentId,costCenterID,active);
	}

	public List<DistributionPoint> getAllDistrPontsForCustomerAndDepartmentForWeb(long customerID, long departmentId,long webUserId, long costCenterId) throws ServerArchipelException{
		return pdDistributionPoint.getAllDistrPontsForCustomerAndDepartmentForWeb(customerID, departmentId,webUserId, costCenterId);
	}
	
	public List<CustomersPerCluster> loadAllCustomersPerClusters(long customerID) throws ServerArchipelException {
		return pdCustomersPerCluster.loadAll(customerID);
	}

	public int getInvoiceFrequencyForProduct(long customerID, long productID, boolean isPLPC) throws ServerArchipelException {
		return pdInvoiceFrequency.getInvoiceFrequencyForProduct(customerID, productID, isPLPC);
	}

	public boolean existsWearerInventoryChanesForPhaseInProductsForProductConversion(long productConversionId) throws ServerArchipelException {
		return pdProductConvWrInventory.existsWearerInventoryChanesForPhaseInProducts(productConversionId);
	}
	
	@AbsTransactional(doCommit=true)
	public void convertProductsForCustomer(CallbackObject pl, String dialogCode, int customerSelection, long customerId, boolean testRun) throws ServerArchipelException{
		Main.getBean(ProductConversionProcedures.class).convertProductsForCustomer(pl, dialogCode,testRun, customerSelection, customerId);
	}

	public boolean isActivitiyPerCustomerCombinable(long customerID,
			long processBusinessUnitID, long activityID,
			long invoiceBUId, long invoiceFrequencyID, long lcutOffDate) throws ServerArchipelException{
		Date cutOffDate = ABSDateUtils.fromLongToDate(lcutOffDate);
		return pdCustomerActivities.isActivitiyPerCustomerCombinable(customerID, processBusinessUnitID, activityID, invoiceBUId, invoiceFrequencyID, cutOffDate);
	}

	public boolean isFirstActivitiyPerCustomer(long customerID) throws ServerArchipelException{
		String sql = " SELECT COUNT(ACTIVITY_ID)  FROM CUSTOMERACTIVITIES  WHERE CUSTOMER_ID =   " +  customerID;
    	return (ABSNumberUtils.toInt(pdCustomerActivities.selectOneColumnGeneric(sql), 0) == 0);
	}

	public List<Customer> getCollectionOfDebtorsByCustomerNumberRange(long minNumber, long maxNumber, long buID)
			throws ServerArchipelException {
		return pdCustomer.getCollectionOfDebtorsByCustomerNumberRange(minNumber, maxNumber, buID);
	}
	
	public int getClusterFinancialYearStart(long custID, long freqID) throws ServerArchipelException{
		return pdCluster.getClusterFinancialYearStart(custID, freqID);
	}
	
	public boolean isDefinedCustomerActivity(long custId,long activityId,long prBUId)throws ServerArchipelException{
		return pdCustomerActivities.isDefinedCustomerActivity(custId, activityId, prBUId, -1, false);
	}

	public boolean isDefinedCustomerActivity(long custId, long activityId, long prBUId, long intBUId, long invBUId) throws ServerArchipelException {
		return pdCustomerActivities.isDefinedCustomerActivity(custId, activityId, prBUId, intBUId, invBUId);
	}
	
	public InvoiceFrequency getCustomerDefaultFrequency(long custID) throws ServerArchipelException {
		return pdCustomer.getCustomerDefaultFrequency(custID);
	}

	public long getMostRecentCutOffDateFromClusters(List<CustomersPerCluster> clusters) throws ServerArchipelException {
		return ABSDateUtils.fromDateToLong(pdInvoiceJobSchedule.getMostRecentCutOffDateFromClusters(clusters));
	}

	public long getCountryIDForCustomerID(long customerID) throws ServerArchipelException {
		return pdCustomer.getCountryIDForCustomerID(customerID);
	}

	public String getExtraname1ByCustomerId(long id) throws ServerArchipelException {
		return pdCustomer.getExtraname1ByCustomerId(id);
	}
	
	public Address getVisitAddressByCustomerId(long id) throws ServerArchipelException {
		return pdCustomer.getVisitAddress(id);
	}
	
	public boolean zipCodeExists(SelectionCriteria sc) throws ServerArchipelException {
		return pdAddress.zipCodeExists(sc);
	}
	
	public void updateSalesPerson(CallbackObject pl, int selectZIPCode, String zipCode, 
								   int selectReplace, long currentSalesPersonID, 
								   String currentPerson, long newSalesPersonID, 
								   String newPerson, boolean canCommit, String calledFromDialog)
								   throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;
		if(pl!=null)
			proxyPL = new ProxyCallbackProgressListener(pl); 
		try{
			if(proxyPL!=null)
				proxyPL.startProcess();
			
			UpdateSalesPerson updateSalesPerson = Main.getBean(UpdateSalesPerson.class);
			updateSalesPerson.updateSalesPerson(proxyPL, selectZIPCode, zipCode, 
					selectReplace, currentSalesPersonID, currentPerson, newSalesPersonID, 
					newPerson, canCommit, calledFromDialog);
			
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Update Sales Person");
		} finally {
			if (proxyPL != null)
				proxyPL.endProcess(this.getSession());
		}
		   		
	}
	
	public Country getCountryForCustomerBU(long customerID) throws ServerArchipelException {
		return pdCountry.getCountryForCustomerBU(customerID);
	}

	public List<DTOCustomer> getDeltoCustomersForDebtorOrPayBy(long customerID, boolean allBu) throws ServerArchipelException {
		return pdCustomer.getDeltoCustomersForDebtorOrPayBy(customerID, allBu);
	}
	
	public PersistentObject getCustomerInfoWithRestrict(long id) throws ServerArchipelException
	{
		return customerService.getCustomerInfoWithRestrict(id);
	}

	public Customer loadCustomerResidentialSettings(Customer customer) throws ServerArchipelException
	{
		pdCustomer.loadCustomerResidentialSettings(customer);
		return customer;
	}
}
