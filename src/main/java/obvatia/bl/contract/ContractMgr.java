package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDStop;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dal.contract.PDCompetitor;
import obvatia.dal.contract.PDCompliancyGroupAttributes;
import obvatia.dal.contract.PDCompliancyTemplateLine;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractAmendment;
import obvatia.dal.contract.PDContractAttribute;
import obvatia.dal.contract.PDContractBrand;
import obvatia.dal.contract.PDContractCompliancy;
import obvatia.dal.contract.PDContractComponentGrmCharges;
import obvatia.dal.contract.PDContractComponentQtyCtrl;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractCustomerBrand;
import obvatia.dal.contract.PDContractCustomerQM;
import obvatia.dal.contract.PDContractDiscountList;
import obvatia.dal.contract.PDContractEmbTemp;
import obvatia.dal.contract.PDContractEmbTempBrand;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractPrimaryToSecLink;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductBgProtection;
import obvatia.dal.contract.PDContractProductBilling;
import obvatia.dal.contract.PDContractProductBrand;
import obvatia.dal.contract.PDContractProductDelFreq;
import obvatia.dal.contract.PDContractProductDelFreqCompl;
import obvatia.dal.contract.PDContractProductMiscellaneous;
import obvatia.dal.contract.PDContractProductOrderDelivery;
import obvatia.dal.contract.PDContractProductPLPC;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.contract.PDContractPurchaseOrderLine;
import obvatia.dal.contract.PDContractSpecialCharge;
import obvatia.dal.contract.PDContractType;
import obvatia.dal.contract.PDContractUserGroup;
import obvatia.dal.contract.PDContractWearerFuncBrand;
import obvatia.dal.contract.PDContractWearerFunction;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.contract.PDCreditCardChargeSchedule;
import obvatia.dal.contract.PDEDI_I_ContractPO;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDAutoSoilQuantity;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDCustomerCostReportPrice;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.customer.PDDefResidualValueScheme;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDFreeOfChargeAdjustment;
import obvatia.dal.customer.PDGainLostReason;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDResValSchemePerPLPCReasonCode;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.customer.PDSeason;
import obvatia.dal.customer.PDSeasonType;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.customer.containerbilling.PDGeneralContainerDelPrice;
import obvatia.dal.customer.containerbilling.PDGeneralContainerRentPrice;
import obvatia.dal.customer.containerbilling.PDGeneralContainerRetCredit;
import obvatia.dal.customer.serviceevent.PDGeneralServiceEventPrice;
import obvatia.dal.customer.serviceevent.PDServiceEventCharge;
import obvatia.dal.delivery.PDInternetOrder;
import obvatia.dal.delivery.PDReferenceWeighing;
import obvatia.dal.delivery.PDReferenceWeighingDetails;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.delivery.PDStockCountSchedule;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.garment.PDFinishingCode;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.ors.PDTreatmentCheckScheme;
import obvatia.dal.plant.PDBusinessUnitActivities;
import obvatia.dal.price.PDCustomerInsurancePrice;
import obvatia.dal.price.PDCustomerRentDiscount;
import obvatia.dal.price.PDCustomerSalesPrice;
import obvatia.dal.price.PDCustomerWashDiscount;
import obvatia.dal.price.PDCustomerWeightDiscount;
import obvatia.dal.price.PDDiscountListPerCustomer;
import obvatia.dal.price.PDGeneralBgProtectionPrice;
import obvatia.dal.price.PDGeneralContainerRepPrice;
import obvatia.dal.price.PDGeneralDiscountList;
import obvatia.dal.price.PDGeneralEmblemPrice;
import obvatia.dal.price.PDGeneralInsurancePrice;
import obvatia.dal.price.PDGeneralPriceList;
import obvatia.dal.price.PDGeneralRentPrice;
import obvatia.dal.price.PDGeneralRepairPrice;
import obvatia.dal.price.PDGeneralReplacementPrice;
import obvatia.dal.price.PDGeneralSalesPrice;
import obvatia.dal.price.PDGeneralSpecSizeChargePrice;
import obvatia.dal.price.PDGeneralSpecialChargePrice;
import obvatia.dal.price.PDGeneralWashPrice;
import obvatia.dal.price.PDGeneralWeightPrice;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.dal.price.PDPriceListPerMarketSegment;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDWashingProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {
	private ContractPurchaseOrderService				contractPurchaseOrderService;
	private PDCompetitor								pdCompetitor;
	private PDTransportArticle					        pdTransportArticle;
	private PDWeighingCategoryPerCustomer				pdWeighingCategoryPerCustomer;
	private PDProductGroupPerCustomer					pdProductGroupPerCustomer;
	private PDStandardDelivery							pdStandardDelivery;
	private PDStandardDeliveryLine						pdStandardDeliveryLine;
	private PDProductListPerCustomer					pdProductListPerCustomer;
	private PDGainLostReason							pdGainLostReason;
	private PDDeliveryScheme							pdDeliveryScheme;
	private PDResidualValueScheme						pdResidualValueScheme;
	private PDRentalQuantityAdjustment					pdRentalQuantityAdjustment;
	private PDProductListPerDistributionPoint			pdProductListPerDistributionPoint;
	private PDContractsPerCustomer		                pdContractsPerCustomer;
	private PDDistributionPoint							pdDistributionPoint;
	private PDDepartment								pdDepartment;
	private PDCustomer									pdCustomer;
	private PDWearer									pdWearer;
    private PDInternetOrder                             pdInternetOrder;
	private PDProduct									pdProduct;
	private PDFinishingMethod							pdFinishingMethod;

	private PDProductSize								pdProductSize;
	private PDSizeDefinition							pdSizeDefinition;
	private PDTemporaryDeliveryStop						pdTemporaryDeliveryStop;
	private PDFreeOfChargeAdjustment					pdFreeOfChargeAdjustment;
	private PDGeneralPriceList							pdGeneralPriceList;
	private PDGeneralDiscountList						pdGeneralDiscountList;
	private PDGeneralWashPrice							pdGeneralWashPrice;

	private PDGeneralRentPrice							pdGeneralRentPrice;
	private PDGeneralReplacementPrice					pdGeneralReplacementPrice;
	private PDGeneralSalesPrice							pdGeneralSalesPrice;
	private PDGeneralEmblemPrice						pdGeneralEmblemPrice;
	private PDGeneralWeightPrice						pdGeneralWeightPrice;
	private PDGeneralRepairPrice						pdGeneralRepairPrice;
	private PDPriceListPerCustomer						pdPriceListPerCustomer;
	private PDCustomerSalesPrice						pdCustomerSalesPrice;
	private PDDiscountListPerCustomer					pdDiscountListPerCustomer;
	private PDCustomerWashDiscount						pdCustomerWashDiscount;
	private PDCustomerRentDiscount						pdCustomerRentDiscount;
	private PDCustomerWeightDiscount					pdCustomerWeightDiscount;
	private PDPriceListPerMarketSegment					pdPriceListPerMarketSegment;

	private PDSeasonType								pdSeasonType;
	private PDStockCountSchedule  						pdStockCountSchedule;
	private PDGeneralInsurancePrice                     pdGeneralInsurancePrice;

	private PDSeason									pdSeason;
	private PDWorkOrderLine								pdWorkOrderLine;
	private PDCustomerDeliveryScheme					pdCustomerDeliveryScheme;
	private PDStraightEvenReturn						pdStraightEvenReturn;
	private PDWearerInventory							pdWearerInventory;
	private PDWorkOrder									pdWorkOrder;
	private PDResValSchemePerPLPCReasonCode				pdResValSchemePerPLPCReasonCode;
	private PDDefResidualValueScheme					pdDefResidualValueScheme;
	private PDCustomerActivities						pdCustomerActivities;
	private PDBusinessUnitActivities					pdBusinessUnitActivities;
	private PDProductGroup								pdProductGroup;
	private PDWEBUser                                   pdWEBUser;
	private PDStop										pdStop;
	private PDContractType								pdContractType;
	private PDContractAmendment							pdContractAmendment;
	private PDContractCustomer							pdCustomerContracts;
	private PDContract									pdContract;
	private PDAddress									pdAddress;
	private PDContractPriceList							pdContractPriceList;

	private PDStatus 									pdStatus;
	private PDWashingProcess							pdWashingProcess;
	private PDFinishingCode								pdFinishingCode;
	private PDTreatmentCheckScheme						pdTreatmentCheckScheme;
	private PDLabelLayout								pdLabelLayout;
	private PDGeneralSpecialChargePrice                 pdGeneralSpecialChargePrice;
	private PDGeneralSpecSizeChargePrice				pdGeneralSpecSizeChargePrice;
	private PDEmailSetting                              pdEmailSetting;

	private PDCustomerCostReportPrice 					pdCustomerReportPrice;
	private PDContractCustomer							pdContractCustomer;
	private PDContractPurchaseOrder                     pdContractPurchaseOrder;
	private PDContractPurchaseOrderLine                 pdContractPurchaseOrderLine;
	private PDInvoiceLineType							pdInvoiceLineType;
	private PDReferenceWeighing							pdReferenceWeighing;
	private PDReferenceWeighingDetails					pdReferenceWeighingDetails;
	private PDContractCompliancy                        pdContractCompliancy;
	private PDCompliancyTemplateLine                    pdCompliancyTemplateLine;
	private PDContractAttribute		                    pdContractAttribute;
	private PDContractProductMiscellaneous 			    pdContractProductMiscellaneous;
	private PDContractDiscountList 						pdContractDiscountList;
	private PDGeneralBgProtectionPrice                  pdGeneralBgProtectionPrice;
	private PDCompliancyGroupAttributes 				pdCompliancyGroupAttributes ;

	private PDContractProductBilling					pdContractProductBilling;
	private PDContractProduct 							pdContractProduct;
	private PDContractProductPLPC						pdContractProductPLPC;
	private PDContractComponentGrmCharges 				pdContractComponentGrmCharges;
	private PDRouteTransaction							pdRouteTransaction;
	private PDContractPrimaryToSecLink					pdContractPrimaryToSecLink;
	private PDInvoiceLine								pdInvoiceLine;

	private PDContractProductBrand                      pdContractProductBrand;
	private PDContractCustomerBrand                     pdContractCustomerBrand;
	private PDContractEmbTemp                           pdContractEmbTemp;
	private PDContractWearerFunction                    pdContractWearerFunction;

	private PDContractBrand								pdContractBrand;
	private PDContractEmbTempBrand						pdContractEmbTempBrand;
	private PDContractWearerFuncBrand					pdContractWearerFuncBrand;
	private PDContractComponentQtyCtrl                  pdContractComponentQtyCtrl;
	private PDEDI_I_ContractPO                	  		pdEDI_I_ContractPO;
	private PDContractProductOrderDelivery				pdContractProductOrderDelivery;
	private PDContractProductBgProtection				pdContractProductBgProtection;
	private PDContractCustomerQM						pdContractCustomerQM;
	private PDCustomerExtraInfo                         pdCustomerExtraInfo;
	private PDCustomerBillingInfo                       pdCustomerBillingInfo;
	private PDCreditCardChargeSchedule                  pdCreditCardChargeSchedule;
	private PDCustomerInsurancePrice                    pdCustomerInsurancePrice;
	private PDUserGroup									pdUserGroup;
	private PDContractSpecialCharge                     pdContractSpecialCharge;
	private PDContractProductDelFreq					pdContractProductDelFreq;
	private PDContractProductDelFreqCompl				pdContractProductDelFreqCompl;
	private PDContractUserGroup                         pdContractUserGroup;
	private PDGeneralContainerRentPrice                 pdGeneralContainerRentPrice;
	private PDGeneralContainerDelPrice                  pdGeneralContainerDelPrice;
	private PDGeneralContainerRetCredit                 pdGeneralContainerRetCredit;
	private PDGeneralServiceEventPrice                  pdGeneralServiceEventPrice;
	private PDGeneralContainerRepPrice                  pdGeneralContainerRepPrice;

	private PDPLPCBM6									pdPlpcBM6;

	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDAutoSoilQuantity                          pdAutoSoilQuantity;

	private PDServiceEventCharge						pdServiceEventCharge;
	private PDCurrency                                  pdCurrency;
	private PDQualityGrade                              pdQualityGrade;
    private PDApplicationServer                         pdApplicationServer;

	/**
	 * @return <code>TransportArticle</code> object
	 * @throws ServerArchipelException
	 */
	public TransportArticle getDefaultTransportArticle()
			throws ServerArchipelException {
		return pdTransportArticle.getDefaultTransportArticle();
	}

	/**
	 * Checks if EANW Number is unique
	 */
	public boolean isEANWNumberUnique(long customerID, long wcpcID,
			long eanNumber) throws ServerArchipelException {
		return pdWeighingCategoryPerCustomer.isEANNumberUnique(customerID,
				wcpcID, eanNumber);
	}

	/**
	 * Checks if EANP Number is unique
	 */
	public boolean isEANPNumberUnique(long customerID, long plpcID,
			long eanNumber) throws ServerArchipelException {
		return pdProductListPerCustomer.isEANNumberUnique(customerID, plpcID,
				eanNumber);
	}

	public boolean isEANNumberUnique(long contractID, long contractProductID,
			long eanNumber) throws ServerArchipelException {
		return pdContractProductMiscellaneous.isEANNumberUnique(contractID,
				contractProductID, eanNumber);
	}

	public boolean isNANNumberUnique(long contractID, long productID,
			long contractProductID, long nanNumber)
					throws ServerArchipelException {
		return pdContractProductMiscellaneous.isNANNumberUnique(contractID,
				productID, contractProductID, nanNumber);
	}

	/**
	 * Returns the residential weighing category of a customer for the given
	 * delivery date.
	 */
	public WeighingCategory getResidentialWeighingCategory(long customerID,
			long deliveryDate) throws ServerArchipelException {
		return pdWeighingCategoryPerCustomer.getResidentialWeighingCategory(
				customerID, ABSDateUtils.fromLongToDate(deliveryDate));
	}

	/**
	 * Returns the list of <code>WeighingCategoryPerCustomer</code> belonging to
	 * a customer
	 */
	public List<WeighingCategoryPerCustomer> getAllWeighingCategoryPerCustomersByBU(
			long customer_id, long processBU_id, long invoiceBU_id,
			boolean callFromWeighingTicketTS, boolean checkInvoiceBU)
					throws ServerArchipelException {
		return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id,
				processBU_id, invoiceBU_id, -1, callFromWeighingTicketTS, false, checkInvoiceBU);
	}

	/**
	 * Returns the list of <code>WeighingCategoryPerCustomer</code> belonging to
	 * a customer
	 */
	public List<WeighingCategoryPerCustomer> getAllWeighingCategoryPerCustomersByBU(
			long customer_id, long processBU_id,
			boolean callFromWeighingTicketTS, boolean checkInvoiceBU)
					throws ServerArchipelException {
		return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id,
				processBU_id, callFromWeighingTicketTS, checkInvoiceBU);
	}

	/**
	 * Returns the list of <code>WeighingCategoryPerCustomer</code> belonging to
	 * a customer
	 */
	public List<WeighingCategoryPerCustomer> getAllWeighingCategoryPerCustomersByBU(
			long customer_id, long processBU_id, long invoiceBU_id)
					throws ServerArchipelException {
		return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id,
				processBU_id, invoiceBU_id, -1, false, false, false);
	}

	/**
	 * Checks the life span of a <code>WeighingCategoryPerCustomer</code>
	 */
	public boolean checkLifeSpanWeighingCategoryPerCustomer(long id,
			long lstartDate, long lendDate, List<String> additionalWhereFields,
			List<Long> additionalWhereValues) throws ServerArchipelException {
		Date startDate = ABSDateUtils.fromLongToDate(lstartDate);
		Date endDate = ABSDateUtils.fromLongToDate(lendDate);
		return pdWeighingCategoryPerCustomer.checkLifeSpan(id, startDate,
				endDate, additionalWhereFields, additionalWhereValues);
	}

	/**
	 * Returns the active <code>WeighingCategoryPerCustomer</code> based on
	 * weighing category and date
	 *
	 * @param customerID
	 *             The customer ID
	 * @param weighingCategoryID
	 *             The weighing category ID
	 * @param ldate The date
	 * @return The found <code>WeighingCategoryPerCustomer</code> or a new one
	 * @throws ServerArchipelException
	 */
	public WeighingCategoryPerCustomer getWeighingCategoryPerCustomerAndActivePrice(
			long customerID, long weighingCategoryID, long ldate)
					throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		WeighingCategoryPerCustomer weighingCategoryPerCustomer = null;
		weighingCategoryPerCustomer = pdWeighingCategoryPerCustomer
				.getWeighingCategoryPerCustomer(customerID,
						weighingCategoryID, date);
		if (weighingCategoryPerCustomer == null) {
			// none stored: build an unsaved one for this customer and category
			weighingCategoryPerCustomer = new WeighingCategoryPerCustomer();
			weighingCategoryPerCustomer
			.setCustomer(new Customer(customerID));
			weighingCategoryPerCustomer
			.setWeighingCategory(new WeighingCategory(weighingCategoryID));
			weighingCategoryPerCustomer.setInvoiceMethod(3);
		}
		weighingCategoryPerCustomer.setCurrentPrice(
				5,
				Main.getBean(PricesPDHelper.class).findPrice(
						5,
						weighingCategoryPerCustomer, date, false));
		weighingCategoryPerCustomer.setCurrentDiscount(
				5,
				Main.getBean(PricesPDHelper.class).findDiscount(
						5,
						weighingCategoryPerCustomer, date));
		return weighingCategoryPerCustomer;
	}

	/**
	 * Retrieves all <code>ProductGroupPerCustomer</code>
	 *
	 * @throws ServerArchipelException
	 */
	public List<ProductGroupPerCustomer> getAllProductGroupPerCustomers(
			SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdProductGroupPerCustomer.getCollection(sc);
	}

	/**
	 * Returns active <code>ProductGroup</code> as a filtered list
	 *
	 * @throws ServerArchipelException
	 */
	public List<ProductGroup> getAllActiveProductGroupsPerCustomer(
			long customerID, long languageID) throws ServerArchipelException {
		return pdProductGroupPerCustomer.getAllProductGroupsPerCustomer(
				customerID, languageID, true);
	}

	/**
	 * Returns the <code>ProductGroupPerCustomer</code> object with the given
	 * customer and product group
	 *
	 * @param customer_id
	 *             The customer id
	 * @param productgroup_id
	 *             The product group id
	 * @return The requested <code>ProductGroupPerCustomer</code>
	 * @throws ServerArchipelException
	 */
	public PersistentObject getProductGroupPerCustomer(long customer_id,
			long productgroup_id) throws ServerArchipelException {
		ProductGroupPerCustomer productGroupPerCustomer = new ProductGroupPerCustomer();
		productGroupPerCustomer.setCustomer(new Customer(customer_id));
		productGroupPerCustomer.setProductGroup(new ProductGroup(
				productgroup_id));
		pdProductGroupPerCustomer.load(productGroupPerCustomer);
		return productGroupPerCustomer;
	}

	/**
	 * Add <code>ProductGroupPerCustomer</code>
	 */
	@AbsTransactional(doCommit = true)
	public long addProductGroupPerCustomer(ProductGroupPerCustomer obj)
			throws ServerArchipelException {
		return pdProductGroupPerCustomer.create(obj);
	}

	/**
	 * Update <code>ProductGroupPerCustomer</code>
	 */
	@AbsTransactional(doCommit = true)
	public void updateProductGroupPerCustomer(ProductGroupPerCustomer obj) throws ServerArchipelException {
		pdProductGroupPerCustomer.store(obj);
	}

}
