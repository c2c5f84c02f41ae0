package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.price.CustomerInsurancePrice;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductBilling;
import obvatia.dal.contract.PDContractProductDelFreq;
import obvatia.dal.contract.PDContractProductDelFreqCompl;
import obvatia.dal.contract.PDContractProductMiscellaneous;
import obvatia.dal.contract.PDContractSpecialCharge;
import obvatia.dal.contract.PDContractUserGroup;
import obvatia.dal.contract.PDCreditCardChargeSchedule;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.serviceevent.PDServiceEventCharge;
import obvatia.dal.price.PDCustomerInsurancePrice;
import obvatia.dal.price.PricePerChangesPerWeekAndMaxInventoryPDHelper;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.product.PDProductSize;
import obvatia.dto.DTOCode;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTODeliveryCompliancyStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

	private PDProductListPerCustomer pdProductListPerCustomer;

	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;

	private PDCustomer pdCustomer;

	private PDProductSize pdProductSize;

	private PDContract pdContract;

	private PDContractCustomer pdContractCustomer;

	private PDContractProductMiscellaneous pdContractProductMiscellaneous;

	private PDContractProductBilling pdContractProductBilling;

	private PDContractProduct pdContractProduct;

	private PDCustomerExtraInfo pdCustomerExtraInfo;

	private PDCustomerBillingInfo pdCustomerBillingInfo;

	private PDCreditCardChargeSchedule pdCreditCardChargeSchedule;

	private PDCustomerInsurancePrice pdCustomerInsurancePrice;

	private PDContractSpecialCharge pdContractSpecialCharge;
	
	private PDContractProductDelFreq pdContractProductDelFreq;

	private PDContractProductDelFreqCompl pdContractProductDelFreqCompl;

	private PDContractUserGroup pdContractUserGroup;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	private PDServiceEventCharge pdServiceEventCharge;

	@Override
	@AbsTransactional(doCommit = true)
	public void setEANNumberAndNANNumberToNullForCPM(long contractID) throws ServerArchipelException {
		pdContractProductMiscellaneous.setEANNumberAndNANNumberToNullForCPM(contractID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void enforceCustomerPaymentTypeAndMethod(long custID, int paymentMethod, int paymentType) throws ServerArchipelException {
		pdCustomer.updateCustomerPaymentTypeAndMethod(custID, paymentMethod, paymentType);
		if (paymentType != 2) {
			pdCustomerBillingInfo.updateGeneratePaymentToManual(custID);
			pdCreditCardChargeSchedule.deleteCustomerCCChargeScheduleLink(custID);
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public boolean enforceCustomerGeneratePayment(long custID, int creditCardPayment) throws ServerArchipelException {
		if (pdCustomer.getCustomerPaymentType(custID) == 2 || creditCardPayment == 0) {

			pdCustomerBillingInfo.updateColumn("CUSTOMERBILLINGINFO", "CUSTOMER_ID", custID, "GENERATEPAYMENT",
					creditCardPayment, 2);

			if (creditCardPayment != 2) {
				pdCreditCardChargeSchedule.deleteCustomerCCChargeScheduleLink(custID);
			}
			return true;
		}

		return false;
	}

	@Override
	public List<ContractCustomer> getAvailableContractCustomersForAddingWearerFunction(long contractID,
			long contractWearerFunctionID) throws ServerArchipelException {
		return pdContractCustomer.getAvailableContractCustomersForAddingWearerFunction(contractID,
				contractWearerFunctionID);
	}

	@Override
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void copyContractWearerFunctionToCustomers(CallbackObject pl, ContractWearerFunction contractWearerFunction,
			List<ContractCustomer> contractCustomers) throws ServerArchipelException {
		contractService.copyContractWearerFunctionToCustomers(pl, contractWearerFunction, contractCustomers);
	}

	public List<ContractCustomer> getAvailableContractCustomersForAddingEmblemTemplates(long contractID,
			long contractEmblemTemplateID) throws ServerArchipelException {
		return pdContractCustomer.getAvailableContractCustomersForAddingEmblemTemplates(contractID,
				contractEmblemTemplateID);
	}

	@Override
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void copyContractEmblemTemplatesToCustomers(CallbackObject pl, ContractEmbTemp contractEmbTemp,
			List<ContractCustomer> contractCustomers) throws ServerArchipelException {
		contractService.copyContractEmblemTemplateToCustomers(pl, contractEmbTemp, contractCustomers);
	}
	
	public short getAvailablePriorityForCustomerAndPriceType(ContractCustomer contractCustomer, ContractPriceList cpl) throws ServerArchipelException
	{
		return contractService.getAvailablePriorityForCustomerAndPriceType(contractCustomer, cpl);
	}

	@Override
	public ProductListPerCustomer getProductListPerCustomerForGrid(long productListPerCustomerID, boolean loadPrices)
			throws ServerArchipelException {
		return contractService.getProductListPerCustomerForGrid(productListPerCustomerID, loadPrices);
	}

	/**
	 * Get CustomerInsurancePrice of customer that was valid on the invoice date
	 * 
	 */
	public CustomerInsurancePrice getCustomerInsurancePrice(long customerID, long lInvoiceDate)
			throws ServerArchipelException {
		Date invoiceDate = ABSDateUtils.fromLongToDate(lInvoiceDate);
		return (CustomerInsurancePrice) pdCustomerInsurancePrice.getActualPrice(customerID, invoiceDate);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void setMBYOCustomerExtraInfoDetails(long customerID, boolean mbyoValue) throws ServerArchipelException {
		pdCustomerExtraInfo.setMBYOCustomerExtraInfoDetails(customerID, mbyoValue);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void reactivateContract(CallbackObject pl, Contract contract, long newContractEndDate)
			throws ServerArchipelException {
		contractService.reactivateContract(pl, contract, newContractEndDate);
	}

	@Override
	public Map<Integer, Map<Integer, List<Integer>>> calculateVisitScheme(List<Integer> years, Customer customer) {
		return contractService.calculateVisitScheme(years, customer);
	}

	public boolean isContractNotAllowingNonContractSpecialCharges(long customerID) throws ServerArchipelException {
		return pdContract.isContractNotAllowingNonContractSpecialCharges(customerID);
	}

	public boolean canEditSpecialCharges(long customerID, long specialChargeID) throws ServerArchipelException {
		long contractID = pdContract.getContractForCustomerAndSpecialCharge(customerID, specialChargeID);
		return pdContract.canEditSpecialCharges(customerID, contractID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public List<ContractSpecialCharge> storeAllContractSpecialCharges(long contractID, List<SpecialCharge> specialCharges)
			throws ServerArchipelException {
		return contractService.storeAllContractSpecialCharges(contractID, specialCharges);
	}
	
	public List getAllContractSpecialChargePrices(ContractSpecialCharge contractSpecialCharge)
			throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllContractSpecialChargePrices(contractSpecialCharge);
	}

	@Override
	public PersistentObject getContractSpecialCharge(long contractID, long specialchargeID) throws ServerArchipelException {
		ContractSpecialCharge obj = new ContractSpecialCharge(specialchargeID);
		obj.setContractID(contractID);
		pdContractSpecialCharge.load(obj);
		return obj;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteContractSpecialCharge(long contractID, long specialchargeID, boolean atCustomer)
			throws ServerArchipelException {
		if (atCustomer) {
			List<Long> contractCustomersWithSpecialCharge = contractService
					.getActiveContractCustomersEligibleForSPChargeDeletion(contractID, specialchargeID);
			for (long customerID : contractCustomersWithSpecialCharge) {
				contractService.deleteSPChargeAtCustomerLevel(customerID, specialchargeID);
				contractService.deleteContractSpecialCharge(contractID, specialchargeID, customerID);
			}
		} else {
			contractService.deleteContractSpecialCharge(contractID, specialchargeID, -1);
		}
	}

	@Override
	public List<ContractCustomer> getAvailableContractCustomersForAddingOrRemovingSpecialCharges(boolean selectedAll,
			long contractID, long contractSpecialChargeID) throws ServerArchipelException {
		return pdContractCustomer.getAvailableContractCustomersForAddingOrRemovingSpecialCharges(selectedAll,
				contractID, contractSpecialChargeID);
	}

	@Override
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void addRemoveContractSpecialChargeToCustomers(CallbackObject pl, ContractSpecialCharge contractSpecialCharge,
			List<ContractCustomer> addChargesForCustomers, List<ContractCustomer> removeChargesForCustomers)
			throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			contractService.addContractSpecialChargeToCustomers(proxyPL, contractSpecialCharge, addChargesForCustomers);
			contractService.removeContractSpecialChargesFromCustomer(proxyPL, contractSpecialCharge,
					removeChargesForCustomers);
		} catch (ProcessCancelledException e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}

	}

	@Override
	@AbsTransactional(doCommit = true)
	public void storeContractComponentsForSpecialCharges(long contractID, boolean allowNonContractSpecialCharges)
			throws ServerArchipelException {
		pdContract.updateContractForSpecialCharges(contractID, allowNonContractSpecialCharges);
	}

	/**
	 * Gets the info needed for retrieving a rent price list of a contract product.
	 * 
	 * @param contractProductID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public ContractProductBilling getInfoForRetrievingRentPriceList(long contractProductID) throws ServerArchipelException {
		return pdContractProductBilling.getInfoForRetrievingRentPriceList(contractProductID);
	}
	
	public List<DTODeliveryCompliancyStatus> getProductDeliveryFrequencyCompliancyStatus(long contractID,long customerID) throws ServerArchipelException {
		return pdContractProduct.getProductDeliveryFrequencyCompliancyStatus(contractID, customerID);
	}

	public List<DTOCustomerContractCompliancy> getCustomerContractProductDeliveryFrequencyCompliancy(long contractID)
			throws ServerArchipelException {
		return pdContractCustomer.getCustomerContractProductDeliveryFrequencyCompliancy(contractID);
	}
	
	public List<ContractProductDelFreq> getContractProductFrequencyList(long contractProductID)
			throws ServerArchipelException {
		return pdContractProductDelFreq.getContractProductFrequencyList(contractProductID);
	}
	
	public List<DTOCustomerContractCompliancy> getCustomerDeliveryFrequencyForContractProduct(long contractProductID)
			throws ServerArchipelException {
		return pdContractCustomer.getCustomerDeliveryFrequencyForContractProduct(contractProductID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void createContractComponentCharges(ContractComponentProductSettingsChargesDTO contractComponentCharges)
			throws ServerArchipelException {
		contractService.createContractComponentCharges(contractComponentCharges);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
		public void storeContractComponentCharges(ContractComponentProductSettingsChargesDTO contractComponentCharges)
			throws ServerArchipelException {
		contractService.storeContractComponentCharges(contractComponentCharges);
	}

	@Override
	public ContractComponentProductSettingsChargesDTO loadContractComponentCharges(long contractID, boolean logNoDataFound)
			throws ServerArchipelException {
		ContractComponentProductSettingsChargesDTO contractComponentProductSettingsChargesDTO = new ContractComponentProductSettingsChargesDTO(contractID);
		contractComponentProductSettingsChargesDTO.setGarmentCharges(
				(List<ContractComponentGrmCharges>) genericLoad(contractID, ContractComponentGrmCharges.class,logNoDataFound));
		contractComponentProductSettingsChargesDTO.setNonGarmentCharges(
				(List<ContractComponentNonGrmCharges>) genericLoad(contractID, ContractComponentNonGrmCharges.class,logNoDataFound));
		return contractComponentProductSettingsChargesDTO;
	}
	
	public boolean isQualifiedUser(long contractProductID)throws ServerArchipelException
	{
		return pdContractUserGroup.isQualifiedUser(contractProductID);
	}
	
	public ContractProductDelFreqCompl getStandardDeliveryLineCompliancyFromLinkedContractProduct(long standardDeliveryLineID)throws ServerArchipelException
	{
		return pdContractProductDelFreqCompl.getStandardDeliveryLineCompliancyFromLinkedContractProduct(standardDeliveryLineID);
	}
	
	public List convertToContractSpecialCharge(List specialChargeList,long contractID) throws ServerArchipelException
	{
		return pdContractSpecialCharge.convertToContractSpecialCharge(specialChargeList, contractID);
	}

	@Override
	public List<ContractCustomer> getContractCustomersForActivePLPC(long contractID, long contractProductID) throws ServerArchipelException {
		
		return pdContractCustomer.getContractCustomersForActivePLPC(contractID, contractProductID,
				systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTQUANTITYMANAGEMENT));
	}

	@Override
	public void processUpdateProductToCustomersPLPC(CallbackObject pl, ContractProduct contractProduct,
			List<ContractCustomer> contractCustomers) throws ServerArchipelException {
		ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(contractCustomers.size());

			ProcessAddCustomerToContract processAddCustomerToContract = getBean(ProcessAddCustomerToContract.class);
			processAddCustomerToContract.readSystemSettingsAndModules();

			proxyPL.setMessage(res.getString("msgUpdatingContractProduct") + " " + contractProduct.getProduct().getCode());

			Map<ContractProduct, List<IContractProduct>> contractProductParts = pdContractProduct.getContractProductsForCopyPLPC(
					contractProduct.getContract().getID(), List.of(contractProduct.getID()), false, -1);

			for (ContractCustomer contractCustomer : contractCustomers) {
				runThroughProxy(this).updateProductToOneCustomer(contractProduct, res, proxyPL, processAddCustomerToContract,
						contractProductParts.get(contractProduct), contractCustomer);
				// update progress bar
				proxyPL.incrementBar();
			}
		} catch (ProcessCancelledException e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}

	public boolean isFirstPLPCForCustomerAndProductUniquelyCoded(long customerID, long productID) throws ServerArchipelException {
		return pdProductListPerCustomer.isFirstPLPCForCustomerAndProductUniquelyCoded(customerID, productID);
	}
	
	@Override
	public List<Long> getContractCustomerIDsFromContractIDsList(List<Long> contractIDs) throws ServerArchipelException
	{
		return pdContractCustomer.getContractCustomerIDsFromContractIDsList(contractIDs);
	}

	@Override
	public String getContractCodeForCustomersThatOverlapOnDifferentContracts(ContractCustomer contractCustomer, long startDate,
			long endDate) throws ServerArchipelException {
		Date customerNewStartDate = ABSDateUtils.fromLongToDate(startDate);
		Date customerNewEndDate = ABSDateUtils.fromLongToDate(endDate);
		return pdContractCustomer.getContractCodeForCustomersThatOverlapOnDifferentContracts(contractCustomer, customerNewStartDate, customerNewEndDate);
	}
	
	/**
	 * verify if there are defined rent prices for given CPWMax
	 * 
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean existsRentPriceForCPWMax(int changesPerWeek, int maxInventory, long customerID, long prodID, long sizeID,
			long fmID) throws ServerArchipelException {
		return Main.getBean(PricePerChangesPerWeekAndMaxInventoryPDHelper.class)
				.existsRentPriceForCPWMax(changesPerWeek, maxInventory, customerID, prodID, sizeID, fmID);
	}

	@Override
	public List<ContractCustomerDTO> getOtherContractsThatOverlapsCurrent(long contractID, long endDate) throws ServerArchipelException {
		Date contractEndDate = ABSDateUtils.fromLongToDate(endDate);
		return pdContractCustomer.getOverlappingContractCustomersByContract(contractID, contractEndDate);
	}

	@Override
	public List<Long> filterInactiveSizes(long productID, List<Long> sizeDefinitionIDList) throws ServerArchipelException {
		return pdProductSize.filterInactiveSizes(productID, sizeDefinitionIDList);
	}

	@Override
	public int callResetCompliancyLinksProcedure(String contractCode) throws ServerArchipelException {
		return pdContract.callResetCompliancyLinksProcedure(contractCode);
	}

	@Override
	public boolean existsServiceEventChargeWithStatusChargedForRQA(long rentalQtyAdjustmetID) throws ServerArchipelException {
		return pdServiceEventCharge.existsServiceEventChargeWithStatusChargedForRQA(rentalQtyAdjustmetID);
	}
	
	@Override
	public List<ContractDTO> getAllContractsForContractPriceUpdateComboBox()throws ServerArchipelException
	{
		return pdContract.getAllContractsForContractPriceUpdateComboBox();
	}

	public boolean existsAnotherProductContractBilling(ContractProduct cp, int billingMethod)throws ServerArchipelException
	{
		return pdContractProductBilling.existsAnotherProductContractBilling(cp, billingMethod);
	}
	
	@Override
	public List<RentalQuantityAdjustment> getRQAPerPLPC(long customerID, long productID, long sizeDefID,
			long finMethID, long startDate, long endDate) throws ServerArchipelException {
		
		Date startDatePLPC = ABSDateUtils.fromLongToDate(startDate);
		Date endDatePLPC = ABSDateUtils.fromLongToDate(endDate);
		return pdRentalQuantityAdjustment.getRQAPerPLPC(customerID, productID, sizeDefID, finMethID, startDatePLPC,
				endDatePLPC);
	}
	
	
	@Override
	public DTOCode getContractByCustomerAndDate(long customerId, long date) throws ServerArchipelException {
		return pdContract.getContractByCustomerAndDate(customerId, ABSDateUtils.fromLongToDate(date));
	}

	@Override
	public boolean hasContractCompliancy(long contractID) {
		// the lookup throws when no compliancy row exists for the contract
		try {
			helperService.getIdByCode("CONTRACTCOMPLIANCY", "CONTRACTCOMPLIANCY_ID", "CONTRACT_ID", contractID);
			return true;
		} catch (ServerArchipelException e) {
			return false;
		}
	}
}
