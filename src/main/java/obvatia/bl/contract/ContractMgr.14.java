package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PriceSettingsForPLPCDTO;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WearerInventoryControlProcessing;
import obvatia.bl.customer.containerbilling.GeneralContainerDelPrice;
import obvatia.bl.customer.containerbilling.GeneralContainerRentPrice;
import obvatia.bl.customer.containerbilling.GeneralContainerRetCredit;
import obvatia.bl.customer.serviceevent.GeneralServiceEventPrice;
import obvatia.bl.price.GeneralBgProtectionPrice;
import obvatia.bl.price.GeneralContainerRepPrice;
import obvatia.bl.price.GeneralEmblemPrice;
import obvatia.bl.price.GeneralInsurancePrice;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GeneralRentPrice;
import obvatia.bl.price.GeneralRepairPrice;
import obvatia.bl.price.GeneralReplacementPrice;
import obvatia.bl.price.GeneralSalesPrice;
import obvatia.bl.price.GeneralSpecialChargePrice;
import obvatia.bl.price.GeneralWashPrice;
import obvatia.bl.price.GeneralWeightPrice;
import obvatia.bl.price.GenericDiscount;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.price.GenericRentPrice;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractWearerFunction;
import obvatia.dal.customer.PDAutoSoilQuantity;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.containerbilling.PDGeneralContainerDelPrice;
import obvatia.dal.customer.containerbilling.PDGeneralContainerRentPrice;
import obvatia.dal.customer.containerbilling.PDGeneralContainerRetCredit;
import obvatia.dal.customer.serviceevent.PDGeneralServiceEventPrice;
import obvatia.dal.price.PDGeneralBgProtectionPrice;
import obvatia.dal.price.PDGeneralContainerRepPrice;
import obvatia.dal.price.PDGeneralEmblemPrice;
import obvatia.dal.price.PDGeneralInsurancePrice;
import obvatia.dal.price.PDGeneralPriceList;
import obvatia.dal.price.PDGeneralRentPrice;
import obvatia.dal.price.PDGeneralRepairPrice;
import obvatia.dal.price.PDGeneralReplacementPrice;
import obvatia.dal.price.PDGeneralSalesPrice;
import obvatia.dal.price.PDGeneralSpecialChargePrice;
import obvatia.dal.price.PDGeneralWashPrice;
import obvatia.dal.price.PDGeneralWeightPrice;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dto.contract.DTOContractPriceList;
import obvatia.dto.price.CurrentRentPricesForPLPCDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDGeneralPriceList pdGeneralPriceList;
	private PDGeneralWashPrice pdGeneralWashPrice;
	private PDGeneralRentPrice pdGeneralRentPrice;
	private PDGeneralReplacementPrice pdGeneralReplacementPrice;
	private PDGeneralSalesPrice pdGeneralSalesPrice;
	private PDGeneralEmblemPrice pdGeneralEmblemPrice;
	private PDGeneralWeightPrice pdGeneralWeightPrice;
	private PDGeneralRepairPrice pdGeneralRepairPrice;
	private PDPriceListPerCustomer pdPriceListPerCustomer;
	private PDGeneralInsurancePrice pdGeneralInsurancePrice;
	private PDGeneralSpecialChargePrice pdGeneralSpecialChargePrice;
	private PDContractCustomer pdContractCustomer;
	private PDGeneralBgProtectionPrice pdGeneralBgProtectionPrice;
	private PDContractWearerFunction pdContractWearerFunction;
	private PDUserGroup pdUserGroup;
	private PDGeneralContainerRentPrice pdGeneralContainerRentPrice;
	private PDGeneralContainerDelPrice pdGeneralContainerDelPrice;
	private PDGeneralContainerRetCredit pdGeneralContainerRetCredit;
	private PDGeneralServiceEventPrice pdGeneralServiceEventPrice;
	private PDGeneralContainerRepPrice pdGeneralContainerRepPrice;
	private PDAutoSoilQuantity pdAutoSoilQuantity;
	private PDCurrency pdCurrency;
	private PDApplicationServer pdApplicationServer;

	@Override
	public CurrentRentPricesForPLPCDTO getCurrentRentPricesForPLPC(ProductListPerCustomer plpc,
			boolean matchExactCustomerFrequency) throws ServerArchipelException {
		CurrentRentPricesForPLPCDTO currentRentPricesForPLPC = new CurrentRentPricesForPLPCDTO();

		// price type 2: rent
		GenericPrice currentRentPrice = contractService.findPrice(2, plpc,
				Date.valueOf(LocalDate.now()));

		GenericDiscount curentRentDiscount = Main.getBean(PricesPDHelper.class).findDiscount(2, plpc,
				Date.valueOf(LocalDate.now()));

		List<GenericRentPrice> changesPerWeekPrices = Main.getBean(PricesPDHelper.class).findChangesPerWeekPrices(plpc,
				java.sql.Date.valueOf(LocalDate.now()), true, matchExactCustomerFrequency);

		currentRentPricesForPLPC.setChangesPerWeekPrices(changesPerWeekPrices);
		currentRentPricesForPLPC.setCurentRentDiscount(curentRentDiscount);
		currentRentPricesForPLPC.setCurrentRentPrice(currentRentPrice);
		return currentRentPricesForPLPC;
	}

	@Override
	public PriceSettingsForPLPCDTO getPriceSettingsForPLPC(long customerId, long currencyId)
			throws ServerArchipelException {
		PriceSettingsForPLPCDTO priceSettingsForPLPC = new PriceSettingsForPLPCDTO();

		Map<Integer, Integer> specificPriceListPriorities = Main.getBean(PricesPDHelper.class)
				.getSpecificPriceListPriorities(customerId, Date.valueOf(LocalDate.now()));

		Map<Integer, Integer> specificDiscountListPriorities = Main.getBean(PricesPDHelper.class)
				.getSpecificDiscountListPriorities(customerId, Date.valueOf(LocalDate.now()));

		Currency currency = new Currency(currencyId);
		pdCurrency.load(currency);

		priceSettingsForPLPC.setCurrency(currency);
		priceSettingsForPLPC.setSpecificDiscountListPriorities(specificDiscountListPriorities);
		priceSettingsForPLPC.setSpecificPriceListPriorities(specificPriceListPriorities);

		return priceSettingsForPLPC;
	}

	@Override
	public boolean existsActiveLinesForPLPC(long plpcID) throws ServerArchipelException {
		return pdStandardDeliveryLine.existsActiveLinesForPLPC(plpcID);
	}

	@Override
	public boolean hasNonContractProductsOnContract(long contractID) throws ServerArchipelException {
		return pdContractCustomer.hasNonContractProductsOnContract(contractID);
	}
	
	@Override
	public boolean existSPChargeOnActiveContractCustomers(long contractID, long specialChargeID)
			throws ServerArchipelException {
		return contractService.existSPChargeOnActiveContractCustomers(contractID, specialChargeID);
	}
	
	@Override
	public DTOContractPriceList getDTOContractPriceList(int priceType, long contractID)
			throws ServerArchipelException {
		return contractService.getDTOContractPriceList(priceType, contractID);
	}

	@Override
	public Double getMaxPriceFromActiveCostPriceListForAProduct(long currencyID, long productID, long sizeDefinitionID,
			long finishingMethodID, int priceType) throws ServerArchipelException {
		return contractService.getMaxPriceFromActiveCostPriceListForAProduct(currencyID, productID, sizeDefinitionID,
				finishingMethodID, priceType);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void removeAllGeneralWashPriceList(ProductListPerCustomer plpc, List<GeneralPriceList> generalPriceList)
			throws ServerArchipelException {
		pdGeneralWashPrice.removeAllGeneralWashPriceList(plpc, generalPriceList);

	}

	@Override
	public boolean hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(long plpcID) throws ServerArchipelException {
		return pdAutoSoilQuantity.hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(plpcID);
	}

	@Override
	public GeneralPriceList loadDetailsWithContract(long gplId, Long contractID) throws ServerArchipelException {
		GeneralPriceList gpl = new GeneralPriceList(gplId);
		pdGeneralPriceList.loadInfo(gpl);
		return pdGeneralPriceList.loadDetailsWithContract(gpl, contractID);
	}

	@Override
	public boolean priceAlreadyExists(GenericPrice genericPrice) throws ServerArchipelException {
		if (genericPrice instanceof GeneralWashPrice) {
			return pdGeneralWashPrice.priceAlreadyExists((GeneralWashPrice) genericPrice);
		} else if (genericPrice instanceof GeneralRentPrice) {
			return pdGeneralRentPrice.priceAlreadyExists((GeneralRentPrice) genericPrice);
		} else if (genericPrice instanceof GeneralReplacementPrice) {
			return pdGeneralReplacementPrice.priceAlreadyExists((GeneralReplacementPrice) genericPrice);
		} else if (genericPrice instanceof GeneralSalesPrice) {
			return pdGeneralSalesPrice.priceAlreadyExists((GeneralSalesPrice) genericPrice);
		} else if (genericPrice instanceof GeneralWeightPrice) {
			return pdGeneralWeightPrice.priceAlreadyExists((GeneralWeightPrice) genericPrice);
		} else if (genericPrice instanceof GeneralEmblemPrice) {
			return pdGeneralEmblemPrice.priceAlreadyExists((GeneralEmblemPrice) genericPrice);
		} else if (genericPrice instanceof GeneralRepairPrice) {
			return pdGeneralRepairPrice.priceAlreadyExists((GeneralRepairPrice) genericPrice);
		} else if (genericPrice instanceof GeneralInsurancePrice) {
			return pdGeneralInsurancePrice.priceAlreadyExists((GeneralInsurancePrice) genericPrice);
		} else if (genericPrice instanceof GeneralSpecialChargePrice) {
			return pdGeneralSpecialChargePrice.priceAlreadyExists((GeneralSpecialChargePrice) genericPrice);
		} else if (genericPrice instanceof GeneralServiceEventPrice) {
			return pdGeneralServiceEventPrice.priceAlreadyExists((GeneralServiceEventPrice) genericPrice);
		} else if (genericPrice instanceof GeneralContainerRepPrice) {
			return pdGeneralContainerRepPrice.priceAlreadyExists((GeneralContainerRepPrice) genericPrice);
		} else if (genericPrice instanceof GeneralBgProtectionPrice) {
			return pdGeneralBgProtectionPrice.priceAlreadyExists((GeneralBgProtectionPrice) genericPrice);
		} else if (genericPrice instanceof GeneralContainerRentPrice) {
			return pdGeneralContainerRentPrice.priceAlreadyExists((GeneralContainerRentPrice) genericPrice);
		} else if (genericPrice instanceof GeneralContainerDelPrice) {
			return pdGeneralContainerDelPrice.priceAlreadyExists((GeneralContainerDelPrice) genericPrice);
		} else if (genericPrice instanceof GeneralContainerRetCredit) {
			return pdGeneralContainerRetCredit.priceAlreadyExists((GeneralContainerRetCredit) genericPrice);
		}
		return false;
	}

	@Override
	public boolean isEditContractCustStartDateForSystemUser(long systemUserID) throws ServerArchipelException {
		return pdUserGroup.isEditContractCustStartDateForSystemUser(systemUserID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public String checkContractCustomerStartDate(ContractCustomer contractCustomer, long lnewStartDate,
			long loldStartDate) throws ServerArchipelException {

		return contractService.checkContractCustomerStartDate(contractCustomer,lnewStartDate,loldStartDate);

	}

	@Override
	public boolean checkSizeBillingGroupStandard(int priceType, GenericPrice price) throws ServerArchipelException {
		return contractService.checkSizeBillingGroupStandard(priceType, price);

	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteNotStandardSizeBillingGroupPrice(int priceType, GenericPrice price)
			throws ServerArchipelException {
		contractService.deleteNotStandardSizeBillingGroupPrice(priceType, price);
	}

	@Override
	public List<Long> filterContractCustmersHavingContractSpecialCharge(long contractID,
			List<Long> contractCustomerList, List<Long> contractSpecialChargeList) throws ServerArchipelException {
		return pdContractCustomer.filterContractCustmersHavingContractSpecialCharge(contractID, contractCustomerList,
				contractSpecialChargeList);
	}

	@Override
	public boolean existsCustomerEndedToday(long contractID, List<Long> customerIds) throws ServerArchipelException {
		return pdContractCustomer.existsCustomerEndedToday(contractID, customerIds);
	}

	@Override
	public int getContractProductWICMaxInventory(long contractID, long productID, long fmID) {
		return contractService.getContractProductWICMaxInventory(contractID, productID, fmID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public boolean updateWearerInventoryGroupForCompliancy(String dialogCode, long contractID,
			List<String> customerIDList, boolean all) throws ServerArchipelException {
		WearerInventoryControlProcessing wicProcessing = Main.getBean(WearerInventoryControlProcessing.class);
		boolean wicUpdated = wicProcessing.updateWearerInventoryGroupForCompliancy(dialogCode, contractID,
				(all ? null : customerIDList));

		if (pdApplicationServer.getNumberOfLines("CONTRACTWEARERFUNCTION", null, null) > 0 && customerIDList != null) {
			for (String customerID : customerIDList) {
				if (pdApplicationServer.getNumberOfLines("WEARERFUNCTION", "CUSTOMER_ID", customerID) > 0) {
					runThroughProxy(this).updateWearerFunctionGroupForCompliancy(Long.parseLong(customerID), contractID);
				}
			}
		}
		return wicUpdated;
	}

	@Override
	public boolean hasContractInventoryExceedingControlMax(long contractID, long productID, long fmID,
			int newControlMaxInventory) {
		try {
			return pdContractWearerFunction.hasContractInventoryExceedingControlMax(contractID, productID, fmID,
					newControlMaxInventory);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error calling hasContractInventoryExceedingControlMax");
		}
		return false;
	}
	@Override
	public List<String> getDuplicatePrice(Customer customer, Contract contract) throws ServerArchipelException {
		return pdPriceListPerCustomer.getDuplicateProductList(customer, contract);
	}
	
	@Override
	public List<String> getDuplicateInactivePriceListsForContract(Customer customer, Contract contract) throws ServerArchipelException {
		return pdPriceListPerCustomer.getDuplicateInactivePriceListsForContract(customer, contract);
	}
	
}
