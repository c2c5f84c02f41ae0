package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractBrand;
import obvatia.dal.contract.PDContractCompliancy;
import obvatia.dal.contract.PDContractComponentQtyCtrl;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractCustomerQM;
import obvatia.dal.contract.PDContractEmbTempBrand;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductBgProtection;
import obvatia.dal.contract.PDContractProductBrand;
import obvatia.dal.contract.PDContractProductMiscellaneous;
import obvatia.dal.contract.PDContractProductOrderDelivery;
import obvatia.dal.contract.PDContractWearerFuncBrand;
import obvatia.dal.contract.PDEDI_I_ContractPO;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.price.PDGeneralPriceList;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.ProductInServiceTableHelper;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

	private ContractPurchaseOrderService contractPurchaseOrderService;
	private PDContract pdContract;
	private PDContractPriceList pdContractPriceList;
	private PDGeneralPriceList pdGeneralPriceList;
	private PDContractCustomerQM pdContractCustomerQM;
	private PDContractCustomer pdContractCustomer;
	private PDContractProduct pdContractProduct;
	private PDContractProductBgProtection pdContractProductBgProtection;
	private PDContractComponentQtyCtrl pdContractComponentQtyCtrl;
	private PDContractCompliancy pdContractCompliancy;
	private PDContractProductOrderDelivery pdContractProductOrderDelivery;
	private PDContractEmbTempBrand pdContractEmbTempBrand;
	private PDContractWearerFuncBrand pdContractWearerFuncBrand;
	private PDContractBrand pdContractBrand;
	private PDCustomerExtraInfo pdCustomerExtraInfo;
	private PDContractProductBrand pdContractProductBrand;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDInvoiceLine pdInvoiceLine;
	private PDEDI_I_ContractPO pdEDI_I_ContractPO;
	private PDPriceListPerCustomer pdPriceListPerCustomer;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDSizeDefinition pdSizeDefinition;
	private PDContractProductMiscellaneous pdContractProductMiscellaneous;

	@Override
	public List<ContractBrand> getContractBrandsForContract(long contractID) throws ServerArchipelException {
		return pdContractBrand.loadAll(contractID);
	}

	@Override
	public List<ContractEmbTempBrand> getAvailableContractEmblemTemplatesForBrand(long contractID, long brandID)
			throws ServerArchipelException {
		return pdContractEmbTempBrand.getAvailableContractEmblemTemplatesForBrand(contractID, brandID);
	}

	@Override
	public List<ContractWearerFuncBrand> getAvailableContractWearerFunctionsForBrand(long contractID, long brandID)
			throws ServerArchipelException {
		return pdContractWearerFuncBrand.getAvailableContractWearerFunctionsForBrand(contractID, brandID);
	}

	@Override
	public List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractID)
			throws ServerArchipelException {
		return pdContractCustomer.getContractCustomersForQuantityControl(contractID);
	}

	@Override
	public boolean hasAccessForUserGroup(long gplID, long userGrpId) throws ServerArchipelException {
		return pdPriceListPerCustomer.hasAccessForUserGroup(gplID, userGrpId);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void createContractComponentsForQuantityControl(ContractComponentQtyCtrl contractComponentQtyCtrl,
			List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl)
			throws ServerArchipelException {
		pdContractComponentQtyCtrl.create(contractComponentQtyCtrl);
		pdContractCustomer.updateContractCustomersForQuantityControl(contractCustomersForQuantityControl);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void storeContractComponentsForQuantityControl(ContractComponentQtyCtrl contractComponentQtyCtrl,
			List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl)
			throws ServerArchipelException {
		pdContractComponentQtyCtrl.store(contractComponentQtyCtrl);
		pdContractCustomer.updateContractCustomersForQuantityControl(contractCustomersForQuantityControl);
	}

	@Override
	public boolean getQtyControl(long customerID, long productID, long sizeDefinitionID, long finishigMethodID,
			int requiredQtyControlInt) throws ServerArchipelException {
		return pdContractComponentQtyCtrl.getQtyControl(customerID, productID, sizeDefinitionID, finishigMethodID,
				requiredQtyControlInt);
	}

	@Override
	public boolean doesProductHaveQtyControl(long customerID, long productID) throws ServerArchipelException {
		return pdContractComponentQtyCtrl.doesProductHaveQtyControl(customerID, productID);
	}

	@Override
	public boolean getConsumptionPointQtyControl(long customerID) throws ServerArchipelException {
		return pdContractComponentQtyCtrl.getConsumptionPointQtyControl(customerID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public boolean updateEmblemTemplateGroupForCompliancy(long contractID, List<Long> customerIds)
			throws ServerArchipelException {
		ContractCompliancyEmblemTemplateProcessing contractCompliancyEmblemTemplateProcessing = Main
				.getBean(ContractCompliancyEmblemTemplateProcessing.class);
		return contractCompliancyEmblemTemplateProcessing.updateCompliancyEntityEmblemTemplate(contractID, customerIds);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public List<ContractCustomer> getActiveContractCustomerForContractID(long contractID)
			throws ServerArchipelException {
		return pdContractCustomer.getActiveContractCustomersForContractID(contractID, false);
	}

	@Override
	public List<DTOEDI_I_ContractPOHeader> getContractPOsAwaitingImport() throws ServerArchipelException {
		return pdEDI_I_ContractPO.getContractPOsAwaitingImport();
	}

	@Override
	public List<DTOEDI_I_ContractPOLine> getContractPOLinesAwaitingImport(String uspsOrderNumber)
			throws ServerArchipelException {
		return pdEDI_I_ContractPO.getContractPOLinessAwaitingImport(uspsOrderNumber);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void deleteEDI_I_ContractPO(String uspsOrderNumber) throws ServerArchipelException {
		pdEDI_I_ContractPO.deleteEDI_I_ContractPO(uspsOrderNumber);
	}

	@Override
	public boolean isContractProductBrandless(long contractID, long productID, long finishingMethodID)
			throws ServerArchipelException {
		return pdContractProductBrand.isContractProductBrandless(contractID, productID, finishingMethodID);
	}

	@Override
	public boolean hasDefaultPriceForSelectedCurrency(int priceType, long currencyID, long generalPriceListID)
			throws ServerArchipelException {
		return pdGeneralPriceList.hasDefaultPriceForSelectedCurrency(priceType, currencyID, generalPriceListID);
	}

	@Override
	public int getAllowReturnToStockForContractProduct(long contractProductID) throws ServerArchipelException {
		return pdContractProductOrderDelivery.getAllowReturnToStockForContractProduct(contractProductID);
	}

	@Override
	public boolean hasGarmentLossForContractProduct(long contractProductID) throws ServerArchipelException {
		return pdContractProductBgProtection.hasGarmentLossForContractProduct(contractProductID);
	}

	@Override
	public boolean hasGarmentMaintenanceForContractProduct(long contractProductID) throws ServerArchipelException {
		return pdContractProductBgProtection.hasGarmentMaintenanceForContractProduct(contractProductID);
	}

	@Override
	public boolean hasMBYOForContractProduct(long contractProductID) throws ServerArchipelException {
		return pdContractProductBgProtection.hasMBYOForContractProduct(contractProductID);
	}

	@Override
	public boolean isMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException {
		return pdProductListPerCustomer.isMerchandiseBuyoutCharge(customerID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateCompliancyRuleForEmblemTemplates(long contractID, int compliancyRule)
			throws ServerArchipelException {
		pdContractCompliancy.updateCompliancyRuleForEmblemTemplates(contractID, compliancyRule);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateCompliancyRuleForWearerFunctions(long contractID, int compliancyRule)
			throws ServerArchipelException {
		pdContractCompliancy.updateCompliancyRuleForWearerFunctions(contractID, compliancyRule);
	}

	@Override
	public boolean existCustomersUsingQM(long brandID) throws ServerArchipelException {
		return pdContractCustomerQM.existCustomersUsingQM(brandID);
	}

	@Override
	public double getRentProductPricePerContract(Contract contract, Product product, long finishingMethodID)
			throws ServerArchipelException {
		double rentPrice = -999;
		PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		long contractProductID = -1;
		ProductListPerCustomer plpc = contractService.createDummyPLPC(contract, product);

		plpc.setFinishingMethod(new FinishingMethod(finishingMethodID));

		SizeDefinition sizeDefinition = new SizeDefinition(-1L);
		long sizeDefinitionID = pdSizeDefinition.getSizeStarID();

		plpc.setSizeDefinition(sizeDefinition);

		contractProductID = pdContractProduct.getContractProductForContractAndPLPC(contract.getID(), product.getID(),
				sizeDefinitionID, finishingMethodID);

		new ContractProduct(contractProductID);

		plpc.setBillingMethod(3);

		Date date = Date.valueOf(LocalDate.now());

		List<ContractPriceList> contractList = pdContractPriceList.getAvailableContractPriceLists(contract.getID(),
				contract.getStartDate(), contract.getEndDate());

		for (ContractPriceList cp : contractList) {
			if (cp != null) {
				if (cp.getPriceType() == 2)
					rentPrice = pricesPDHelper.getGeneralRentPriceForReleaseProduct(cp.getGeneralPriceList(), plpc, date,
							true, false);
			}
			if (rentPrice != -999)
				break;
		}

		return rentPrice;
	}

	@Override
	public List<StandardDeliveryLine> getAllStandardDeliveryLinesForContractProduct(long contractProductID, int tabNo,
			long qmGID) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getAllStandardDeliveryLinesForContractProductAndTab(contractProductID, tabNo,
				qmGID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long createUpdateQMGLimitAndSetCustomerMaxStandardDeliveryAmount(List<StandardDeliveryLine> sdlList,
			ContractProductQMGLimit contractProductQMGLimit) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.createUpdateQMGLimitAndSetCustomerMaxStandardDeliveryAmount(sdlList,
				contractProductQMGLimit);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long createUpdateQMGLimitAndSetCustomerMaxFixedRentalQty(List<StandardDeliveryLine> sdlList,
			ContractProductQMGLimit contractProductQMGLimit) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.createUpdateQMGLimitAndSetCustomerMaxFixedRentalQty(sdlList,
				contractProductQMGLimit);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long createUpdateQMGLimitAndSetCustomerMaxCircInvQty(List<StandardDeliveryLine> sdlList, long reasonCodeId,
			ContractProductQMGLimit contractProductQMGLimit) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.createUpdateQMGLimitAndSetCustomerMaxCircInvQty(sdlList, reasonCodeId,
				contractProductQMGLimit);

	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateCustomerFixedRentalQty(StandardDeliveryLine po) throws ServerArchipelException {
		pdStandardDeliveryLine.updateColumn("STANDARDDELIVERYLINE", "FIXEDRENTQUANTITY", po.getID(),
				Integer.valueOf(po.getFixedRentQuantity()), 2);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void createUpdateRentalQtyAdjustmentForQMG(ProductListPerDistributionPoint plpd, int qty, String remark)
			throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		contractQMGLimitProcess.createUpdateRentalQtyAdjustmentForQMG(plpd, qty, remark);
	}

	@Override
	public DTOTwoIntegers getMaxDelQtyAndSumOfAmountsExclCurrentSDL(DTOProductListPerCustomer dtoPlpc,
			List<Long> currentSdlIds) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getMaxDelQtyAndSumOfAmountsExclCurrentSDL(dtoPlpc, currentSdlIds);
	}

	@Override
	public DTOTwoIntegers getMaxFixRentalQtyAndSumOfQtiesExclCurrentSDL(DTOProductListPerCustomer dtoPlpc,
			List<Long> currentSdlIds) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getMaxFixRentalQtyAndSumOfQtiesExclCurrentSDL(dtoPlpc, currentSdlIds);
	}

	@Override
	public DTOTwoIntegers checkModifiedCirculatingInventoryAgainstQMG(Long rqaID, DTOProductListPerCustomer dtoPlpc)
			throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.checkModifiedCirculatingInventoryAgainstQMG(rqaID, dtoPlpc);
	}

	@Override
	public DTOTwoIntegers checkModifiedCirculatingInventoryAgainstQMGNoPLPC(Long rqaID,
			ProductListPerDistributionPoint plpd) throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.checkModifiedCirculatingInventoryAgainstQMGNoPLPC(rqaID, plpd);
	}

	@Override
	public DTOTwoIntegers getMaxDelQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction)
			throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getMaxDelQtyAndSumOfAmountsForWebX(routeTransaction);
	}

	@Override
	public DTOTwoIntegers getMaxCircInvAndSumOfAmountsForWebX(RouteTransaction routeTransaction)
			throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getMaxCircInvAndSumOfAmountsForWebX(routeTransaction);
	}

	@Override
	public boolean isCustomerInQMG(long customerId) throws ServerArchipelException {
		return pdContractCustomerQM.isCustomerInQMG(customerId);
	}

	@Override
	public DTOTwoIntegers getBillQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction)
			throws ServerArchipelException {
		ContractQMGLimitProcess contractQMGLimitProcess = Main.getBean(ContractQMGLimitProcess.class);
		return contractQMGLimitProcess.getBillQtyAndSumOfAmountsForWebX(routeTransaction);
	}

	@Override
	public List<DTOContractPONumber> getAllCPOsAvailableForChangingOnMultipleInvoices(long existingCpoId,
			List<InvoiceLineType> existingCpoInvoiceLineTypes, int contractPOType,
			List<DTOContractPurchaseOrderUsage> invoicesToChange) throws ServerArchipelException {
		return contractPurchaseOrderService.getAllCPOsAvailableForChangingOnMultipleInvoices(existingCpoId,
				existingCpoInvoiceLineTypes, contractPOType, invoicesToChange);
	}

	@Override
	public boolean checkInvoiceLinkedToPo(long contractPurchaseOrderId) throws ServerArchipelException {
		return pdInvoiceLine.checkInvoiceLinkedToPo(contractPurchaseOrderId);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateMerchandiseBuyoutChargeForCompliancy(long customerID, boolean newValue)
			throws ServerArchipelException {
		try {
			if (!newValue && pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(customerID))
				pdProductListPerCustomer.resetNoChargeMerchandiseBuyout(customerID);

			genericUpdateColumn(CustomerExtraInfo.class, "CustomerExtraInfo", "MERCHANDISEBUYOUTCHARGE", "Customer_ID",
					customerID, newValue);

		} catch (NoDataFoundException e) {
			CustomerExtraInfo cei = new CustomerExtraInfo();
			cei.setID(customerID);
			cei.setMerchandiseBuyoutCharge(newValue);
			genericCreate(cei);
		}
	}

	@Override
	public boolean existsCustomerSpecificInsurancePriceList(long customerID) throws ServerArchipelException {
		return pdPriceListPerCustomer.existsCustomerSpecificInsurancePriceList(customerID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void removeContractCustomer(List<GeneralPriceList> generalPriceList, long contractID, long customerID,
			long contractCustomerID) throws ServerArchipelException {
		contractService.removeContractCustomer(generalPriceList, contractID, customerID, contractCustomerID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateWearerFunctionGroupForCompliancy(long customerID, long contractID)
			throws ServerArchipelException {
		ContractCustomer contractCustomer = pdContractCustomer.getContractCustomer(customerID, contractID);
		ContractCompliancyWearerFunctionProcessing contractCompliancyWearerFunctionProcessing = Main
				.getBean(ContractCompliancyWearerFunctionProcessing.class);
		contractCompliancyWearerFunctionProcessing.updateCompliancyWearerFunction(contractID, customerID,
				contractCustomer);

	}

	@Override
	public List<ContractProductBrand> getContractProductsForAddingWearerFunctionToBrand(long contractWearerFunctionID,
			long brandID) throws ServerArchipelException {
		return pdContractProductBrand.getContractProductsForAddingWearerFunctionToBrand(contractWearerFunctionID,
				brandID);
	}

	@Override
	public boolean isCustomerContractOwner(long customerID) throws ServerArchipelException {
		return pdContract.isCustomerContractOwner(customerID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateContractProductsMiscForBrandless(Contract contract, boolean isBrandless)
			throws ServerArchipelException {
		pdContractProductMiscellaneous.updateContractProductsMiscForBrandless(contract, isBrandless);
	}

	@Override
	public boolean existsWeeklyRevenue() throws ServerArchipelException {
		ProductInServiceTableHelper helper = Main.getBean(ProductInServiceTableHelper.class);
		return helper.existsWeeklyRevenue();
	}

	@Override
	public boolean existsCPMWithEANNumberOfNANNumberNotNull(long contractID) throws ServerArchipelException {
		return pdContractProductMiscellaneous.existsCPMWithEANNumberOfNANNumberNotNull(contractID);
	}
}
