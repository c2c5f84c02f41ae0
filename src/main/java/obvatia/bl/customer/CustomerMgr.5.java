package obvatia.bl.customer;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.Wearer;
import obvatia.bl.price.PriceUpdates;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerCoverPageInfo;
import obvatia.dal.customer.PDCustomerEDIInfo;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDPatientDay;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.customer.PDWEBUserCustomer;
import obvatia.dal.garment.PDWearer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr {

	private PDAddress pdAddress;
	private PDCustomer pdCustomer;
	private PDCostCenter pdCostCenter;
	private PDDepartment pdDepartment;
	private PDPatientDay pdPatientDay;
	private PDWEBUser pdWEBUser;
	private PDWEBUserCustomer pdWEBUserCustomer;
	private PDCustomerCoverPageInfo pdCustomerCoverPageInfo;
	private PDCustomerEDIInfo pdCustomerEDIInfo;
	private PDWearer pdWearer;

	public void updatePrices(CallbackObject pl, long businessUnitID, boolean updateGeneralPriceList, int priceUpdateListType, boolean allPriceIndexCode, String fromPriceIndexCode, String toPriceIndexCode, boolean allPriceList, String fromPriceCode, String toPriceCode, boolean allMarketSegments, String fromMarketSegmentCode, String toMarketSegmentCode, boolean allChains, String fromChainCode, String toChainCode, boolean allCustomers, long minCustomerNumber, long maxCustomerNumber, boolean allProductGroups, boolean allProducts, boolean allSizes, boolean allFinishingMethods, boolean allWeighingCategories, boolean allRepairTypes, boolean allChanges, boolean allSpecialCharges, boolean allWearerFunction, String fromProductGroupCode, String toProductGroupCode, String fromProductCode, String toProductCode, String fromSizeCode, String toSizeCode, String fromFinishingMethodCode, String toFinishingMethodCode, String fromWeighingCategoryCode, String toWeighingCategoryCode, long fromChanges, long toChanges, long fromFrequency, long toFrequency, String fromRepairType, String toRepairType, String fromSpecialChargeCode, String toSpecialChargeCode, String fromWearerFunctionCode, String toWearerFunctionCode, boolean updateFixedRepairPrice, boolean updatePerMinutePrice, boolean applyPercentage, double percentage, boolean applyFixedAmount, double fixedAmount, boolean applyCurrency, long currencyID, long lstartDate, boolean skipProduct, boolean excludeAniversary, boolean includeInactive, boolean canCommit, String dialogCode, boolean allBudgetProtectionComponents, int fromBudgetProtectionComponent, int toBudgetProtectionComponent) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null)	proxyPL = new ProxyCallbackProgressListener(pl);
		AbsLogProcessJob absLogProcessJob;
		long absLogProcessJobID = -1;
		int settingLogDestination;
		try {
			if(proxyPL!=null)
				proxyPL.startProcess();	
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

			if(settingLogDestination > -1 && settingLogDestination != 1){
				LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
				ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);			
				absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);	
				if(absLogProcessJob!=null)
					absLogProcessJobID = absLogProcessJob.getID();				
			}
			
			if (canCommit)
				runThroughProxy(this).updatePrices(businessUnitID, updateGeneralPriceList, priceUpdateListType, allPriceIndexCode, fromPriceIndexCode, toPriceIndexCode, allPriceList, fromPriceCode, toPriceCode, allMarketSegments, fromMarketSegmentCode, toMarketSegmentCode, allChains, fromChainCode, toChainCode, allCustomers, minCustomerNumber, maxCustomerNumber, allProductGroups, allProducts, allSizes, allFinishingMethods, allWeighingCategories, allRepairTypes, allChanges, allSpecialCharges, allWearerFunction, fromProductGroupCode, toProductGroupCode, fromProductCode, toProductCode, fromSizeCode, toSizeCode, fromFinishingMethodCode, toFinishingMethodCode, fromWeighingCategoryCode, toWeighingCategoryCode, fromChanges, toChanges, fromFrequency, toFrequency, fromRepairType, toRepairType, fromSpecialChargeCode, toSpecialChargeCode, fromWearerFunctionCode, toWearerFunctionCode, updateFixedRepairPrice, updatePerMinutePrice, applyPercentage, percentage, applyFixedAmount, fixedAmount, applyCurrency, currencyID, skipProduct, excludeAniversary, includeInactive, allBudgetProtectionComponents, fromBudgetProtectionComponent, toBudgetProtectionComponent, proxyPL, settingLogDestination, absLogProcessJobID, lstartDate, true);

			else
				updatePrices(businessUnitID, updateGeneralPriceList, priceUpdateListType, allPriceIndexCode, fromPriceIndexCode, toPriceIndexCode, allPriceList, fromPriceCode, toPriceCode, allMarketSegments, fromMarketSegmentCode, toMarketSegmentCode, allChains, fromChainCode, toChainCode, allCustomers, minCustomerNumber, maxCustomerNumber, allProductGroups, allProducts, allSizes, allFinishingMethods, allWeighingCategories, allRepairTypes, allChanges, allSpecialCharges, allWearerFunction, fromProductGroupCode, toProductGroupCode, fromProductCode, toProductCode, fromSizeCode, toSizeCode, fromFinishingMethodCode, toFinishingMethodCode, fromWeighingCategoryCode, toWeighingCategoryCode, fromChanges, toChanges, fromFrequency, toFrequency, fromRepairType, toRepairType, fromSpecialChargeCode, toSpecialChargeCode, fromWearerFunctionCode, toWearerFunctionCode, updateFixedRepairPrice, updatePerMinutePrice, applyPercentage, percentage, applyFixedAmount, fixedAmount, applyCurrency, currencyID, skipProduct, excludeAniversary, includeInactive, allBudgetProtectionComponents, fromBudgetProtectionComponent, toBudgetProtectionComponent, proxyPL, settingLogDestination, absLogProcessJobID, lstartDate, false);

		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Update prices");
		}
		finally {
			if(proxyPL!=null)
				proxyPL.endProcess(getSession());
		}
	}


	@AbsTransactional(propagation=AbsPropagation.REQUIRES_NEW,doCommit=true)
	public void updatePrices(long businessUnitID, boolean updateGeneralPriceList, int priceUpdateListType, boolean allPriceIndexCode, String fromPriceIndexCode, String toPriceIndexCode, boolean allPriceList, String fromPriceCode, String toPriceCode, boolean allMarketSegments, String fromMarketSegmentCode, String toMarketSegmentCode, boolean allChains, String fromChainCode, String toChainCode, boolean allCustomers, long minCustomerNumber, long maxCustomerNumber, boolean allProductGroups, boolean allProducts, boolean allSizes, boolean allFinishingMethods, boolean allWeighingCategories, boolean allRepairTypes, boolean allChanges, boolean allSpecialCharges, boolean allWearerFunction, String fromProductGroupCode, String toProductGroupCode, String fromProductCode, String toProductCode, String fromSizeCode, String toSizeCode, String fromFinishingMethodCode, String toFinishingMethodCode, String fromWeighingCategoryCode, String toWeighingCategoryCode, long fromChanges, long toChanges, long fromFrequency, long toFrequency, String fromRepairType, String toRepairType, String fromSpecialChargeCode, String toSpecialChargeCode, String fromWearerFunctionCode, String toWearerFunctionCode, boolean updateFixedRepairPrice, boolean updatePerMinutePrice, boolean applyPercentage, double percentage, boolean applyFixedAmount, double fixedAmount, boolean applyCurrency, long currencyID, boolean skipProduct, boolean excludeAniversary, boolean includeInactive, boolean allBudgetProtectionComponents, int fromBudgetProtectionComponent, int toBudgetProtectionComponent, ProxyCallbackProgressListener proxyPL, int settingLogDestination, long absLogProcessJobID, long startDate, boolean canCommit) throws ServerArchipelException{

		Main.getBean(PriceUpdates.class).updatePrices(proxyPL, settingLogDestination, absLogProcessJobID, businessUnitID, updateGeneralPriceList, priceUpdateListType, allPriceIndexCode, fromPriceIndexCode, toPriceIndexCode, allPriceList, fromPriceCode, toPriceCode, allMarketSegments, fromMarketSegmentCode, toMarketSegmentCode, allChains, fromChainCode, toChainCode, allCustomers, minCustomerNumber, maxCustomerNumber, allProductGroups, allProducts,	allSizes, allFinishingMethods, allWeighingCategories, allRepairTypes, allChanges, allSpecialCharges, allWearerFunction, fromProductGroupCode, toProductGroupCode, fromProductCode, toProductCode, fromSizeCode, toSizeCode, fromFinishingMethodCode, toFinishingMethodCode, fromWeighingCategoryCode, toWeighingCategoryCode, fromChanges, toChanges, fromFrequency, toFrequency, fromRepairType, toRepairType, fromSpecialChargeCode, toSpecialChargeCode, fromWearerFunctionCode, toWearerFunctionCode, updateFixedRepairPrice, updatePerMinutePrice, applyPercentage, percentage, applyFixedAmount, fixedAmount, applyCurrency, currencyID, startDate, skipProduct, excludeAniversary, includeInactive, canCommit, allBudgetProtectionComponents, fromBudgetProtectionComponent, toBudgetProtectionComponent);
	}

		
	@AbsTransactional(doCommit =true)
	public void updateCustomerRelated(long customerID, int value) throws ServerArchipelException {
		pdCustomer.updateCustomerRelated(customerID, value);
	}

	public int getCustomerRelatedValue(long id) throws ServerArchipelException {			
		return pdCustomer.getCustomerRelatedValue(id);
	}

	@Override
	@AbsTransactional(doCommit =true)
	public void updateDepartments(List<Department> departments) throws ServerArchipelException {
		List<DeliveryDay> resultDeliveryDays;
		List<DeliveryDay> depDD;

		for (Department dep : departments) {
			pdDepartment.updateOccupancy(dep.getID(), dep.getOccupancy());
			resultDeliveryDays = pdCustomer.getAllDeliveryDays(dep.getCustomer().getID(), 1);
			resultDeliveryDays.addAll(pdCustomer.getAllDeliveryDays(dep.getCustomer().getID(), 2));

			if (dep.getAllDeliveryDays() != null) {
				resultDeliveryDays.removeIf(day1 -> dep.getAllDeliveryDays().contains(day1));
			}

			depDD = new ArrayList<>();
			for (DeliveryDay day : resultDeliveryDays){

				if (!depDD.contains(day)) {
					depDD.add(day);
				}
			}

			resultDeliveryDays = depDD;
			pdDepartment.storeDeliveryDays(dep.getID(), resultDeliveryDays);
		}
	}	
		
	public List<Customer> getCustomersToPrintOrderForm(RouteControl rc) throws ServerArchipelException {
		return pdCustomer.getCustomersToPrintOrderForm(rc);
	}
	
	public boolean isCustomerCommMethodOrder(List<Long>customerIDs) throws ServerArchipelException{
		return pdCustomer.isCustomerCommMethodOrder(customerIDs);
	}
	
	public List<Customer> getCustomersToPrintOrderForm(long ldeliveryDate, int selectionType, String minDepotCode, String maxDepotCode, long minRouteNr, long maxRouteNr, long minCustomerNr, long maxCustomerNr, String minCommMeth, String maxCommMeth, long languageID, long plantID) throws ServerArchipelException{
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdCustomer.getCustomersToPrintOrderForm(deliveryDate, selectionType, minDepotCode, maxDepotCode, minRouteNr, maxRouteNr, minCustomerNr, maxCustomerNr, minCommMeth, maxCommMeth, languageID, plantID);
	}
	
	@Override
	public List<Customer> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		return pdCustomer.getCollectionForCombo(sc);
	}
	
	@Override
	@AbsTransactional(doCommit =true)
	public void updateCostCenterDeleteOldAddress(CostCenter obj, long prevAddressID) throws ServerArchipelException {
		
		pdCostCenter.store(obj);

		if(!pdCostCenter.existsCostCenterWithAddress(prevAddressID) 
				&& !pdCustomer.existsCustomerWithAddress(prevAddressID)){
			pdAddress.remove(prevAddressID);					
		}
	}

	@Override
	public PersistentObject getCustomerMinimalInfo(long id) throws ServerArchipelException {
		return pdCustomer.getCustomerMinimalInfo(id);
	}

	@Override
	public List<PatientDays> getAllMonthlyPatientDaysPerYearCustomer(int year, long customerID, long webUserID, boolean adjust) throws ServerArchipelException {
		boolean hasBudgetControlNoReallocate = customerService.hasBudgetControlModuleNoReallocate();
		return pdPatientDay.getAllMonthlyPatientDaysPerYearCustomer(year, customerID, webUserID, hasBudgetControlNoReallocate, adjust);
	}

	@Override
	public List<PatientDays> getAllWeeklyPatientDaysPerYearCustomer(int year, long customerID, int fromWeek, int toWeek, long webUserID, boolean adjust) throws ServerArchipelException {
		boolean hasBudgetControlNoReallocate = customerService.hasBudgetControlModuleNoReallocate();
		return pdPatientDay.getAllWeeklyPatientDaysPerYearCustomer(year, customerID, fromWeek, toWeek, webUserID, hasBudgetControlNoReallocate, adjust);
	}

	@Override
	@AbsTransactional(doCommit =true)
	public void updatePatientDays(List<PatientDays> lines, long customerID, int year) throws ServerArchipelException {
		try{
			pdPatientDay.updatePatientDays(lines);
		} catch(RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(), ex);
		}

		if (customerID != -1) {
			pdPatientDay.updateBudgetNotRelevantPatientInfoForCustomer(customerID, year);
		}
	}

	@Override
	@AbsTransactional(doCommit =true)
	public void updatePatientDaysWeb(List<PatientDay> lines) throws ServerArchipelException {
		this.updatePatientDaysWeb(lines, -1, 0);	
	}

	@Override
	@AbsTransactional(doCommit =true)
	public void updatePatientDaysWeb(List<PatientDay> lines, long customerID, int year) throws ServerArchipelException {
		try{
			pdPatientDay.updatePatientDaysWeb(lines);
		} catch(RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(), ex);
		}

		if (customerID != -1) {
			pdPatientDay.updateBudgetNotRelevantPatientInfoForCustomer(customerID, year);
		}
	}

	public int getNoOfPatientDays(long webUserID, long customerID, int minYear, int maxYear, int fromMonth, int toMonth, long fromDepNo, long toDepNo, boolean adjusted, long[] departmentsList) throws ServerArchipelException {
		return pdPatientDay.getNoOfPatientDays(webUserID, customerID, minYear, maxYear, fromMonth, toMonth, fromDepNo, toDepNo, adjusted, departmentsList);
	}

	@Override
	public List<CostCenter> getNoOfPatientDaysPerCostCentre(long webUserID, long customerID, int year, int fromMonth, int toMonth, long fromDepNo, long toDepNo) throws ServerArchipelException {
		return pdPatientDay.getNoOfPatientDaysPerCostCentre(webUserID, customerID, year, year, fromMonth, toMonth, fromDepNo, toDepNo);
	}

	@Override
	public List<CostCenter> getNoOfPatientDaysPerCostCentreNewWeb(long webUserID, long customerID, int minYear, int maxYear, int fromMonth, int toMonth, long[] departmentsList) throws ServerArchipelException {
		return pdPatientDay.getNoOfPatientDaysPerCostCentreNewWeb(webUserID, customerID, minYear, maxYear, fromMonth, toMonth, departmentsList);
	}

	@Override
	public PersistentObject getCustomerCoverPageInfo(long id) throws ServerArchipelException {
		
		CustomerCoverPageInfo obj = new CustomerCoverPageInfo();
		obj.setCustomerID(id);
		
		if (pdCustomerCoverPageInfo.existsCustomerCoverPageInfo(id)) {
			pdCustomerCoverPageInfo.load(obj);
		} else {
			obj.setDBFlag('I');
		}
		
		return obj;
	}
	
	@Override
	@AbsTransactional(doCommit =true)
	public void deleteCustomerCoverPageInfo(long id) throws ServerArchipelException {
		
		if (pdCustomerCoverPageInfo.existsCustomerCoverPageInfo(id)) {
			pdCustomerCoverPageInfo.remove(id);
		}
	}

	@Override
	public PersistentObject getCustomerEDIInfo(long id) throws ServerArchipelException {
		
		CustomerEDIInfo obj = new CustomerEDIInfo();
		obj.setCustomerID(id);
		
		if (pdCustomerEDIInfo.existsCustomerEDIInfo(id)) {
			pdCustomerEDIInfo.load(obj);
		} else {
			obj.setDBFlag('I');
		}
		
		return obj;
	}

	@Override
	public List<WEBUserCustomer> getAllWEBUserCustomers(long webUserID) throws ServerArchipelException {
		return pdWEBUserCustomer.loadAll(webUserID);
	}

	@Override
	@AbsTransactional(doCommit =true)
	public void deleteWEBUserDepartment(long webUserCustomerID, long departmentID) throws ServerArchipelException{
		pdWEBUserCustomer.removeDepartment(webUserCustomerID, departmentID);
	}

	@Override
	@AbsTransactional(doCommit =true)
	public void deleteAllWEBUserDepartments(long webUserCustomerID) throws ServerArchipelException{
		pdWEBUserCustomer.removeAllDepartments(webUserCustomerID);
	}

	@Override
	public boolean hasWEBUserDepartments(long webUserID, long customerID) throws ServerArchipelException{
		return pdWEBUserCustomer.hasWEBUserDepartments(webUserID, customerID);
	}

	@Override
	public List<WEBUserDepartment> getAllWebUserCustomerDepartments(long webUserCustomerID) throws ServerArchipelException{
		return pdWEBUserCustomer.getAllDepartments(webUserCustomerID);		
	}
	
	@Override
	public Wearer getWearerByEmail(String email, long wearerID) throws ServerArchipelException {
		return CustomerService.getWearerByEmail(email, wearerID);
	}
	
	@AbsTransactional(doCommit =true)
	public int changeEmailAddress(long webUserID, String oldEmail, String newEmail, long wearerID) throws ServerArchipelException{
		WEBUser wu = new WEBUser(webUserID);		
		pdWEBUser.loadInfo(wu);		
		Wearer wearer = new Wearer(wearerID);
		if(wearerID>0)
		try{
			pdWearer.loadInfo(wearer);
		}catch(NoDataFoundException ndfe){
			ExceptionHandlerServer.handle(ndfe);
		}
		
		int ret;
		
		// wearerID -1 means the e-mail of the web user itself is changed
		if(wearerID==-1)
			ret = wu.validateEmail(oldEmail, newEmail);
		else
			ret = wearer.validateEmail(oldEmail, newEmail);
			
		if (	ret == 0){			
			if(wearerID==-1){				
				pdWEBUser.changeEmailAddress(webUserID, newEmail);
			}
			else				
				pdWearer.changeWearerEmail(wearerID, newEmail);

			ret = 0;
			
		}		
		return ret;
	}

	@Override
	@AbsTransactional(doCommit =true)
	public void changeWearerPassword(long wearerId, String newPassword) throws ServerArchipelException {
		pdWearer.changeWearerPassword(wearerId, newPassword);
	}

	@Override
	public boolean existsInvoiceCoverPageInfo(long invoiceID) throws ServerArchipelException {
		return pdCustomerCoverPageInfo.existsInvoiceCoverPageInfo(invoiceID);
	}
}
