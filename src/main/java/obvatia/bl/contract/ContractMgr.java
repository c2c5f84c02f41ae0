/*
 * Server-side service for contracts, customer product lists (PLPC), consumption points with their
 * standard delivery lines, rental and free-of-charge adjustments, seasons and price lists. Most
 * methods turn a long-encoded date into java.sql.Date and pass the work to a PD persistence field,
 * to contractService, or to a helper bean fetched with Main.getBean, such as PricesPDHelper or
 * DeliverySchemeProcedures. Methods that write mostly carry @AbsTransactional(doCommit = true).
 * Long batch jobs report progress through a ProxyCallbackProgressListener and call a REQUIRES_NEW
 * method through runThroughProxy(this), so each customer or retry commits on its own. Several
 * methods rely on call order, such as loading a delivery line before deleting it or reading a
 * row's parent id before removing the row. Methods keep no per-call data in fields; shared state
 * is the collaborator fields and the module and setting lookups done through
 * systemSettingsAndModulesMgr.
 */
package obvatia.bl.contract;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import obvatia.bl.billing.BillingService;
import obvatia.bl.product.ProductService;
import obvatia.bl.customer.CustomerService;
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
import obvatia.bl.ABSModules;
import obvatia.bl.AmountPerDay;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTONumberBoolean;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.WarningException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.ReturnToStockOrRagProcess;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.customer.ProductListPerCustomerPDHelper;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTODetailsForReturnToStock;
import obvatia.util.ABSNumberUtils;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import obvatia.bl.HelperService;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.LostBusiness;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.util.ArrayList;
import obvatia.bl.customer.ProductsInServiceTableRowHelper;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.price.CustomerWashPrice;
import obvatia.bl.price.DiscountListPerCustomer;
import obvatia.bl.price.GenericDiscount;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.price.GenericRentPrice;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.price.PriceListPerMarketSegment;
import obvatia.dal.product.ProductInServiceTableHelper;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.garment.DTOWearerProduct;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import java.io.File;
import java.util.Calendar;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.InheritPriceListFromMAInterface;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.customer.ContractTablePDHelper;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.ProductListPerCustomerAdditional;
import obvatia.bl.price.CustomerRentPrice;
import obvatia.bl.price.PriceIndex;
import obvatia.dal.AbsPropagation;
import obvatia.dto.DTOGeneralAndContractPriceListID;
import obvatia.dto.contract.DTOFixedInfoForContractScreen;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.util.FileEncodingWriter;
import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.garment.WorkOrder;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSEmailUtil;
import obvatia.bl.customer.CustomerSalesPriceTableRowHelper;
import obvatia.bl.customer.ProcessSaveContractCompliancyRule;
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.dto.price.DTOPriceRatification;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.price.CustomerInsurancePrice;
import obvatia.dal.price.PricePerChangesPerWeekAndMaxInventoryPDHelper;
import obvatia.dto.DTOCode;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTODeliveryCompliancyStatus;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.PriceSettingsForPLPCDTO;
import obvatia.bl.customer.WearerInventoryControlProcessing;
import obvatia.bl.customer.containerbilling.GeneralContainerDelPrice;
import obvatia.bl.customer.containerbilling.GeneralContainerRentPrice;
import obvatia.bl.customer.containerbilling.GeneralContainerRetCredit;
import obvatia.bl.customer.serviceevent.GeneralServiceEventPrice;
import obvatia.bl.price.GeneralBgProtectionPrice;
import obvatia.bl.price.GeneralContainerRepPrice;
import obvatia.bl.price.GeneralEmblemPrice;
import obvatia.bl.price.GeneralInsurancePrice;
import obvatia.bl.price.GeneralRentPrice;
import obvatia.bl.price.GeneralRepairPrice;
import obvatia.bl.price.GeneralReplacementPrice;
import obvatia.bl.price.GeneralSalesPrice;
import obvatia.bl.price.GeneralSpecialChargePrice;
import obvatia.bl.price.GeneralWashPrice;
import obvatia.bl.price.GeneralWeightPrice;
import obvatia.dto.contract.DTOContractPriceList;
import obvatia.dto.price.CurrentRentPricesForPLPCDTO;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {
	/**
	 * Handles contract purchase order add, update and PO changes on invoices; the plain
	 * purchase-order reads and removal go directly to pdContractPurchaseOrder instead.
	 */
	private ContractPurchaseOrderService				contractPurchaseOrderService;
	private PDCompetitor								pdCompetitor;
	private PDTransportArticle					        pdTransportArticle;
	private PDWeighingCategoryPerCustomer				pdWeighingCategoryPerCustomer;
	private PDProductGroupPerCustomer					pdProductGroupPerCustomer;
	private PDStandardDelivery							pdStandardDelivery;
	private PDStandardDeliveryLine						pdStandardDeliveryLine;
	/**
	 * The most used store in this class: PLPC lookups, EAN checks, standard-product flags,
	 * autosoil column updates, BM6 recalculation calls and season type lookups all go through it.
	 */
	private PDProductListPerCustomer					pdProductListPerCustomer;
	private PDGainLostReason							pdGainLostReason;
	private PDDeliveryScheme							pdDeliveryScheme;
	private PDResidualValueScheme						pdResidualValueScheme;
	private PDRentalQuantityAdjustment					pdRentalQuantityAdjustment;
	/**
	 * Holds the per-consumption-point product records (PLPD) that standard delivery lines point
	 * to; the delete, copy and swap methods below create, reuse or remove these rows.
	 */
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
	/**
	 * Same type as pdContractCustomer; the contract-customer list, store, end-date and
	 * master-account methods use this field, while the compliancy, quantity-control and
	 * special-charge queries use pdContractCustomer.
	 */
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
	/**
	 * Used for active-contract-customer loading, quantity control, overlap checks and
	 * special-charge availability; see pdCustomerContracts for the other calls made on this type.
	 */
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

	/**
	 * Reloads the stored BM6 row in updateStandardDeliveryLine, so the user's variable-delivery
	 * flag can be compared with the stored one.
	 */
	private PDPLPCBM6									pdPlpcBM6;

	/**
	 * Passed to the table row helpers for products in service and customer sales prices, and asked
	 * for auto flag 11 when emblem templates are connected or disconnected.
	 */
	private AppServerCache appServerCache;
	/**
	 * Answers module checks (ABSModules constants) and named integer or boolean settings; several
	 * callers wrap the setting reads in try blocks and fall back to false or 0 when a read throws.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDAutoSoilQuantity                          pdAutoSoilQuantity;

	private PDServiceEventCharge						pdServiceEventCharge;
	private PDCurrency                                  pdCurrency;
	private PDQualityGrade                              pdQualityGrade;
    private PDApplicationServer                         pdApplicationServer;
	/**
	 * Only used for the debug timing lines in getProductListPerCustomerAndProductSize.
	 */
	private static final Logger logger = LogManager.getLogger();
	/**
	 * Most multi-table work (adding delivery lines, PLPC updates, price lookups, contract
	 * termination and extension) is passed on to this service; this class mostly adds the
	 * transaction boundary and the date conversion.
	 */
	private ContractService contractService;
	private CustomerService customerService;
	private ProductService productService;
	private HelperService helperService;
	private BillingService billingService;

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
		// Same style of check as isEANPNumberUnique and isEANNumberUnique, but against
		// weighing-category-per-customer records; the wcpcID identifies the record being edited
		// and is passed on together with the customer id.
		return pdWeighingCategoryPerCustomer.isEANNumberUnique(customerID,
				wcpcID, eanNumber);
	}

	/**
	 * Checks if EANP Number is unique
	 */
	public boolean isEANPNumberUnique(long customerID, long plpcID,
			long eanNumber) throws ServerArchipelException {
		// Runs the EAN uniqueness check against product-list-per-customer records, keyed by
		// customer and PLPC id.
		return pdProductListPerCustomer.isEANNumberUnique(customerID, plpcID,
				eanNumber);
	}

	public boolean isEANNumberUnique(long contractID, long contractProductID,
			long eanNumber) throws ServerArchipelException {
		// The contract-level EAN check works on contract product miscellaneous records, keyed by
		// contract and contract product instead of by customer.
		return pdContractProductMiscellaneous.isEANNumberUnique(contractID,
				contractProductID, eanNumber);
	}

	public boolean isNANNumberUnique(long contractID, long productID,
			long contractProductID, long nanNumber)
					throws ServerArchipelException {
		// The NAN check also takes the product id, which the EAN check above does not.
		return pdContractProductMiscellaneous.isNANNumberUnique(contractID,
				productID, contractProductID, nanNumber);
	}

	/**
	 * Returns the residential weighing category of a customer for the given
	 * delivery date.
	 */
	public WeighingCategory getResidentialWeighingCategory(long customerID,
			long deliveryDate) throws ServerArchipelException {
		// The delivery date arrives as a long and is turned into a java.sql.Date before the
		// lookup, as in most methods of this class.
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
		// Passes -1 as internal processing business unit and false for the internal BU check, so
		// this overload equals the seven-argument version further down with those two values
		// fixed.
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
		// Goes to a different getCollectionByBU signature that takes no invoice business unit at
		// all.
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
		// All three flags are false and the internal business unit is -1: no weighing-ticket mode
		// and no invoice or internal BU filtering.
		return pdWeighingCategoryPerCustomer.getCollectionByBU(customer_id,
				processBU_id, invoiceBU_id, -1, false, false, false);
	}

	/**
	 * Checks the life span of a <code>WeighingCategoryPerCustomer</code>
	 */
	public boolean checkLifeSpanWeighingCategoryPerCustomer(long id,
			long lstartDate, long lendDate, List<String> additionalWhereFields,
			List<Long> additionalWhereValues) throws ServerArchipelException {
		// Both ends of the period are converted before the check; additionalWhereFields and
		// additionalWhereValues are passed on unchanged as paired lists.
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
		// Looks up the record active on the given date for this customer and weighing category;
		// null means none is stored.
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
			// Invoice method 3 is only set on the unsaved object built here; a stored record keeps
			// its own invoice method.
			weighingCategoryPerCustomer.setInvoiceMethod(3);
		}
		// Price and discount of type 5 at the requested date are attached whether the record was
		// found or just built, so callers always get current price fields; 5 is the code that
		// loadAllPriceLines routes to the general weight price store. findPrice gets false as its
		// last argument.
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
		// Object caching is started on the current transaction before the query;
		// getAllReferenceWeighingPerCustomers does the same before its collection read.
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
		// The trailing true restricts the result to active groups; languageID selects the
		// description language.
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
		// Builds a key object holding only the customer and product group ids; load then fills the
		// remaining fields from storage.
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
	
	// PRODUCT GROUP PER CUSTOMER
	
	/**
	 * Delete a product group per customer from the system
	 * 
	 * @param customer_id id of the customer
	 * @param productgroup_id id of the product group
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void deleteProductGroupPerCustomer(long customer_id, long productgroup_id) throws ServerArchipelException {
		// Counts PRODUCTLISTPERCUSTOMER rows that still use this customer and product group;
		// deletion is refused while any exist.
		long noOfPLPCRecords = this.pdProductGroupPerCustomer.checkForActiveLines ("PRODUCTLISTPERCUSTOMER", customer_id, productgroup_id);
		
		if (noOfPLPCRecords > 0) {
			// Example: 3 such rows give a message of a newline, "3", a space and the localized
			// "records found in" text, raised as a WarningException with an empty second argument;
			// nothing is removed in that case.
			String strWarningT = "\n" + noOfPLPCRecords + " " + getResourceBundle().getString("msgrecord_s_found_in");
			throw new WarningException(strWarningT, "");
		}
		 
		this.pdProductGroupPerCustomer.removeProductGroupPerCustomer(customer_id, productgroup_id);
	}
	
	/**
	 * Get all standard deliveries (consumption points) of a customer
	 * 
	 * @param customerID id of the customer
	 * @param onlyActive only return active records
	 * @return List of StandardDelivery objects
	 * @throws ServerArchipelException
	 */
	public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException {
		return this.pdStandardDelivery.getCollection(customerID, onlyActive);
	}

	/**
	 * Get all consumptionpoints of the selected customer.
	 * If the web user has no departments for this customer, the web user restriction is not applied.
	 * 
	 * @param customerID id of the customer
	 * @param onlyActive only return active records
	 * @param activeDeps only return active departments
	 * @param webUserID id of the web user, -1 for none
	 * @param fromWeb web call indicator
	 * @return List of StandardDelivery records
	 * @throws ServerArchipelException
	*/
	public List<StandardDelivery> getAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive, boolean activeDeps, long webUserID, int fromWeb) throws ServerArchipelException {
		// Resetting to -1 rather than returning an empty list means a web user with no department
		// links for this customer sees every consumption point of the customer.
		if (webUserID != -1 && !this.pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserID, customerID)) {
			webUserID = -1;
		}
		return this.pdStandardDelivery.getCollection(customerID, onlyActive, activeDeps, webUserID, fromWeb);
	}
	
	/**
	 * Get collection of consumption points with filled columns, used in the object filter table of the usersession form
	 * 
	 * @param customerID
	 * @param onlyActive
	 * @param sc
	 * @param visibleColumns
	 * @return
	 * @throws ServerArchipelException
	 */
	@SuppressWarnings("rawtypes")
	public List getDetailsAllStandardDeliverysPerCustomer(long customerID, boolean onlyActive, SelectionCriteria sc, String visibleColumns) throws ServerArchipelException {
		// A null or blank column list returns an empty list without a query; otherwise the dynamic
		// query runs with false and -1, -1 for the arguments after onlyActive.
		if (visibleColumns != null && !visibleColumns.isBlank()) {
			return this.pdStandardDelivery.dynamicGetCollection(customerID, onlyActive, false, -1, -1, sc, visibleColumns);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Get a loaded consumptionpoint from the database
	 * 
	 * @param id  id of the consumptionpoint
	 * @param customerID id of the customer
	 * @return PersistentObject (StandardDelivery)
	 * @throws ServerArchipelException
	 */
	public PersistentObject getStandardDeliveryForConsumptionPoint(long id, long customerID) throws ServerArchipelException {
		StandardDelivery standardDelivery = new StandardDelivery();
		standardDelivery.setID(id);
		
		// customerID is passed to the detail load next to the id set on the object, so the
		// consumption point is read in the context of that customer.
		this.pdStandardDelivery.loadDetailsForConsumptionPoint(standardDelivery, customerID);
		
		return standardDelivery;
	}
	
	/**
	 * Add a consumption point to the system
	 * 
	 * @param obj consumption point that will be added
	 * @return id of the new consumption point
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public long addStandardDelivery(StandardDelivery obj) throws ServerArchipelException {
		return this.pdStandardDelivery.create(obj);
	}

	/**
	 * The consumption point is already stored in the system and this method will only update the consumptionpoint itself, its linked SDLines will not be updated here
	 * 
	 * @param obj consumption
	 * @param updatePLPDforPlannedData sets if the planned data in PLPD for this consumption point needs to be updated
	 * @param updateSDLforRecalcMinStockQty sets if RECALCULATEMINSTOCKQTY in SDL in this consumption point will be N (No)
	 * @param updateSDLforRecalcStdDelQty sets if RECALCULATESTDDELIVERYQTY in SDL in this consumption point will be N (No)
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void updateStandardDelivery(StandardDelivery obj, boolean updatePLPDforPlannedData, boolean updateSDLforRecalcMinStockQty, boolean updateSDLforRecalcStdDelQty) throws ServerArchipelException {
		// The consumption point itself is stored first; the optional updates below only touch
		// related rows.
		this.pdStandardDelivery.store(obj);	
		if (updatePLPDforPlannedData) {	
			// Refreshes the planned-data figures of the delivery point products linked to this
			// consumption point.
			this.pdProductListPerDistributionPoint.updatePLPDForPlannedData(obj.getID());
		}
		if (updateSDLforRecalcMinStockQty) {
			// Sets RECALCULATEMINSTOCKQTY to 'N' on every STANDARDDELIVERYLINE row whose
			// STANDARDDELIVERY_ID is this consumption point, not only on lines the caller changed.
			this.pdStandardDeliveryLine.updateColumn("STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID", obj.getID(), "RECALCULATEMINSTOCKQTY", "N", Types.VARCHAR);
		}
		if (updateSDLforRecalcStdDelQty) {
			// Same bulk column update as above, for RECALCULATESTDDELIVERYQTY.
			this.pdStandardDeliveryLine.updateColumn("STANDARDDELIVERYLINE", "STANDARDDELIVERY_ID", obj.getID(), "RECALCULATESTDDELIVERYQTY", "N", Types.VARCHAR);
		}
	}


	/**
	 * Delete a consumption point from the system
	 * @param id id of standard delivery
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void deleteStandardDelivery(long id) throws ServerArchipelException {
		this.pdStandardDelivery.remove(id);
	}
	
	/**
	 * Get a list of sequences of consumptionpoints of a delivery point
	 * 
	 * @param distribution_point_id id of the delivery point
	 * @return List of Bytes, representing the sequences
	 * @throws ServerArchipelException
	 */
	public List<Byte> getAllSequencesStandardDelivery(long distribution_point_id) throws ServerArchipelException {
		// Sequences come back as bytes, the same type getStandardDelivery takes to pick one
		// consumption point by sequence.
		return this.pdStandardDelivery.getAllSequences(distribution_point_id);
	}
	
	/**
	 * Get a consumptionpoint of a delivery point filtered by its ordering sequence
	 * 
	 * @param distributionpointID id of the delivery point
	 * @param sequence the ordering sequence
	 * @return StandardDelivery(consumptionpoint)
	 * @throws ServerArchipelException
	 */
	public StandardDelivery getStandardDelivery(long distributionpointID, byte sequence) throws ServerArchipelException {
		return this.pdStandardDelivery.getDeliveryStandard(distributionpointID, sequence);
	}
	
	/**
	 * Get a full loaded SDLine from the database
	 *  
	 * @param id id of the sdline
	 * @return PersistentObject (StandardDeliveryLine)
	 * @throws ServerArchipelException
	 */
	public PersistentObject getStandardDeliveryLine(long id) throws ServerArchipelException {
		StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
		standardDeliveryLine.setID(id);
		
		// Each load step below reads an object filled by the step before it: line, then standard
		// delivery, then its distribution point, then that point's department, so the order cannot
		// change.
		this.pdStandardDeliveryLine.load(standardDeliveryLine);
		this.pdStandardDelivery.loadInfo(standardDeliveryLine.getStandardDelivery());
		this.pdDistributionPoint.loadInfo(standardDeliveryLine.getStandardDelivery().getDistributionPoint());
		this.pdDepartment.loadInfo(standardDeliveryLine.getStandardDelivery().getDistributionPoint().getDepartment());
		// A line can have no delivery scheme; only an existing one gets its info loaded.
		if (standardDeliveryLine.getDeliveryScheme() != null) {
			this.pdDeliveryScheme.loadInfo(standardDeliveryLine.getDeliveryScheme());
		}
		// Points the line's PLPD at the distribution point object loaded above, so callers see one
		// loaded instance with its department instead of a bare id holder.
		standardDeliveryLine.getProductListPerDistrPoint().setDistributionPoint(standardDeliveryLine.getStandardDelivery().getDistributionPoint());
		
		return standardDeliveryLine;
	}
	
	/**
	 * Add the sdline to the system
	 * 
	 * @param obj SDLine that will be added
	 * @param routeAssistantTransactionID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void addStandardDeliveryLine(StandardDeliveryLine obj, long routeAssistantTransactionID) throws ServerArchipelException {
		// The false second argument and the route assistant transaction id are passed straight to
		// contractService, which does the actual insert.
		this.contractService.addStandardDeliveryLine(obj, false, routeAssistantTransactionID);
	}
	
	/**
	 * Update the autosoil quantities
     * 
	 * @param plpcID main id of instance
	 * @param daySelectedList list of daynumbers
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void storeAutoSoilQuantities(long plpcID, List<Byte> daySelectedList) throws ServerArchipelException {
		// -1 is passed as the delivery point product id, so the autosoil quantities are stored for
		// the PLPC as a whole.
		this.contractService.storeAutoSoilQuantities(plpcID, -1, daySelectedList);
	}
	
	
	
	@AbsTransactional(doCommit=true)
	public DTONumberBoolean addStandardDeliveryLineWithAutosoilCheck(StandardDeliveryLine sdl, long routeAssistantTransactionID, long plpcID) throws ServerArchipelException {
		// Adds the line and checks autosoil in one contractService call; the returned
		// DTONumberBoolean carries that call's result.
		return this.contractService.addStandardDeliveryLineWithAutosoilCheck(sdl, routeAssistantTransactionID, plpcID);
	}
	
	
	
	
	
	/**
	 * Set Straight/Even Returns after modifying SDLine of an instance
	 * 
	 * @param sdl
	 * @param oldDeliverySchemeID
	 * @throws ServerArchipelException
	 */
	public void updateSDLStraightEvenReturun(StandardDeliveryLine sdl, long oldDeliverySchemeID) throws ServerArchipelException {
		
		// Pickup date stays null only if the delivery scheme lookup below returns null.
		Date pickUpDate = null;
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);

		// The next delivery date from today under the line's delivery scheme becomes the pickup
		// date; the line's PLPD must already hold its distribution point, department and customer,
		// since the chain is walked without null checks.
		pickUpDate = deliverySchemesProcedures.getNextDeliveryDate(Date.valueOf(LocalDate.now()), sdl.getDeliveryScheme(), sdl, true, sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getCustomer().getID(), false);
		
		// Outstanding straight/even returns for the current business unit, the line's distribution
		// point and its product, size and finishing method are moved from oldDeliverySchemeID to
		// the line's current scheme with the new pickup date.
		this.pdStraightEvenReturn.updateOutstandingStraightEvenReturns(getSession().getCurrentBusinessUnit().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID(), sdl.getDeliveryScheme().getID(), oldDeliverySchemeID, pickUpDate);
	}
	
	/**
	 * Collect all internetorders from a delivery point and update these orders based on modifications done in an SDLine
	 * 
	 * @param sdl SDLine to fetch clean information
	 * @throws ServerArchipelException
	 */
	public void updateSDLInternetOrder(StandardDeliveryLine sdl) throws ServerArchipelException {
		// Only orders not yet processed for the line's distribution point are candidates.
		List<InternetOrder> internetOrders = this.pdInternetOrder.getNotProcessedForDistrPoint(sdl.getProductListPerDistrPoint().getDistributionPoint().getID());

		if (internetOrders != null && !internetOrders.isEmpty()) {
			Iterator<InternetOrder> it = internetOrders.iterator();
			InternetOrder io;
			ProductListPerCustomer plpc;
			long languageID = -1;
			while (it.hasNext()) {
				io = it.next();
				// An order is touched only when its date falls inside the line's active period and
				// the PLPD is counted on that date.
				if (sdl.isActive(io.getDate()) && sdl.getProductListPerDistrPoint().isCounted(io.getDate())) {
				
					// The PLPC is reloaded for every matching order; its customer id is needed
					// below for returnStdAmount.
					plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID()); 
					this.pdProductListPerCustomer.loadInfo(plpc);
				
					// The customer's language is loaded only for the first matching order; the -1
					// start value marks "not loaded yet".
					if (languageID == -1) {
						this.pdCustomer.loadInfo(plpc.getCustomer());
						languageID = plpc.getCustomer().getLanguage().getID();
					}
	
					// The full order with its lines is loaded only after the date checks passed.
					this.pdInternetOrder.load(io);
	
					Iterator<InternetOrderLine> itIOL = (io.getInternetOrderLines() != null ? io.getInternetOrderLines().iterator() : null);
					InternetOrderLine iol;
					Iterator<AmountPerDay> itAmt;
					AmountPerDay amount;
					if (itIOL != null) {
						while (itIOL.hasNext()) {
							iol = itIOL.next();
							// check if al fields are the same
							if (iol.getProduct().getID() == sdl.getProductListPerDistrPoint().getProduct().getID() && iol.getSizeDefinition().getID() == sdl.getProductListPerDistrPoint().getSizeDefinition().getID() && iol.getFinishingMethod().getID() == sdl.getProductListPerDistrPoint().getFinishingMethod().getID()
									&& iol.getType() == sdl.getProductListPerDistrPoint().getOrderingMethod()) {
	
								// Set the standard delivery amount to the SDLine amount of the order's day of week
								if (sdl.getAllAmounts() != null) {
									itAmt = sdl.getAllAmounts().iterator();
									while (itAmt.hasNext()) {
										amount = itAmt.next();
										// The line's amount for the order's ABS day of week
										// becomes the order line's standard delivery amount;
										// example: an order dated on the day with ABS day number 3
										// takes the amount stored for day 3.
										if (amount.getDayNumber() == ABSDateUtils.getABSDayOfWeek(io.getDate())) {
											iol.setStandardDeliveryAmount(amount.getAmount());
										}
									}
								}
							}
	
							// This department load and the amount steps below run for every line
							// of the order, not only for the lines matched above.
							if (sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment() == null) {
								this.pdDistributionPoint.loadDepartmentInfo(sdl.getProductListPerDistrPoint().getDistributionPoint());
							}
	
							//scherp de stddeliveryamount zetten.
							int stdAmount = 0;
							// returnStdAmount is asked only when the order line already has a
							// positive standard amount; otherwise stdAmount stays 0.
							if (iol.getStandardDeliveryAmount() != null && iol.getStandardDeliveryAmount().intValue() > 0) {
								stdAmount = this.pdInternetOrder.returnStdAmount(sdl.getID(), io.getDate(), plpc.getCustomer().getID(), sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().getID(), iol.getStandardDeliveryAmount());
							}
	
							// A nonzero result from returnStdAmount leaves the line's amount as it
							// was; only a zero result, or a missing or non-positive amount, writes
							// 0 into the line.
							if (stdAmount == 0) {
								iol.setStandardDeliveryAmount(stdAmount);
							}
							try {
								// Each order line is stored on its own, and any failure is
								// swallowed so the remaining lines of the order are still stored.
								this.pdInternetOrder.createOrStoreLine(io.getID(), iol, false);
							} catch (Exception e) {
								//nothing to do
							}
						}
					}
				}
			}

		}

	}

	/**
	 * Runs only with the BILLINGMETHOD6 module and a non-null PLPCBM6; otherwise returns without
	 * any database call.
	 */
	public void updateBM6Qty(PLPCBM6 plpcBM6) throws ServerArchipelException {
		boolean hasBillingMethod6 = this.systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
		if (!hasBillingMethod6 || plpcBM6 == null) {
			return;
		}
		//Recalculate circulation inventory BM6 quantities
		this.pdProductListPerCustomer.callBM6RecalculateCircInv(plpcBM6);
		
		//Recalculate standard delivery quantity BM6 quantities
	    this.pdProductListPerCustomer.callBM6RecalculateStdDeliveryQty(plpcBM6);
	}
	
	/**
	 * Update this standard delivery line on the database. If requested it also updates pending StraightEven return records
	 * 
	 * @param obj dto that contains all necessary data on the SDLine
	 * @param updateStraightEvenReturnRecords whether the pending StraightEven return records need to be updated
	 * @param oldDeliverySchemeID id of the delivery scheme before the change, used when updating the pending straight/even return records
	 * @return null, unless the BM6 columns of the PLPCBM6 record were updated.
	 * In this case, the method returns the timestamp written to the database.
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public Timestamp updateStandardDeliveryLine(StandardDeliveryLine obj, boolean updateStraightEvenReturnRecords, long oldDeliverySchemeID, PLPCBM6 plpcBM6, boolean recalcBM6Qty) throws ServerArchipelException {
		// Both module checks are read once up front; FIXEDDELIVERYADJUSTCIRC forces the PLPD store
		// below even when the change flags do not ask for it.
		boolean hasFixedDeliveryAdjustCirc = this.systemSettingsAndModulesMgr.hasModule(ABSModules.FIXEDDELIVERYADJUSTCIRC);
		boolean hasBillingMethod6 = this.systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
		PLPCBM6 lplpcBM6;
		Timestamp tsBm6Record = null;
		
		// Bit value 1 of the change flags marks a changed PLPD; example: flags 5 (binary 101) has
		// it set, flags 4 does not.
		if ((obj.getChangeFlags() & (long) 1) != 0 || hasFixedDeliveryAdjustCirc) {
			//Fixed deliveries need to update the PLPD circulation inventory
			this.pdProductListPerDistributionPoint.store(obj.getProductListPerDistrPoint());
		}

		// The line is stored after its PLPD, so the line is written against the PLPD values just
		// saved.
		this.pdStandardDeliveryLine.store(obj);

		if (updateStraightEvenReturnRecords) {
			this.updateSDLStraightEvenReturun(obj, oldDeliverySchemeID);
		}

		// If there is an (not yet processed) InternetOrder for this delivery point then this order contains orderlines for this SDLine. So the corresponding orderline needs to be udpated with the new values from this SDLine
		this.updateSDLInternetOrder(obj);
		 
		//Billing method 6
		if (hasBillingMethod6 && plpcBM6 != null) {
			// The stored PLPCBM6 row is loaded into a fresh object so the user's variable-delivery
			// flag can be compared with the persisted one.
			lplpcBM6 = new PLPCBM6();
		    lplpcBM6.setID(plpcBM6.getID());
		    this.pdPlpcBM6.load(lplpcBM6);
		    
			//First update possibly changed data in the PLPCBM6 record
		    if (recalcBM6Qty || lplpcBM6.isVariableDeliveryQuantity() != plpcBM6.isVariableDeliveryQuantity()) {
		      // Only the columns that may be changed by the end-user are updated, not the whole PLPCBM6 record
		      boolean lVariableDeliveryQty = false;
		      // With recalcBM6Qty true the flag written is always false, whatever the caller's
		      // object holds; only without recalculation is the caller's value kept.
		      if (!recalcBM6Qty)  {
		    	  lVariableDeliveryQty  = plpcBM6.isVariableDeliveryQuantity();
		      }
		      // Milliseconds are cut to whole seconds: example 1700000000123 / 1000 = 1700000000,
		      // times 1000 = 1700000000000; the same value is written to TIMESTAMP and returned.
		      tsBm6Record = new Timestamp(System.currentTimeMillis() / 1000l * 1000l);
		      HashMap<String, Object> plpcBM6UpdatableFields = new HashMap<String, Object>();
		      plpcBM6UpdatableFields.put("VARIABLEDELIVERYQUANTITY", lVariableDeliveryQty);
		      plpcBM6UpdatableFields.put("TIMESTAMP", tsBm6Record);
		      // Only VARIABLEDELIVERYQUANTITY and TIMESTAMP are written, keyed by
		      // PRODUCTLISTPERCUSTOMER_ID, so other PLPCBM6 columns keep their stored values.
		      this.helperService.updateColumns("PLPCBM6", "PRODUCTLISTPERCUSTOMER_ID", plpcBM6.getID(), plpcBM6UpdatableFields);
		    }
			
			//Now do all additionnal BM6 actions
		    if (recalcBM6Qty) {
		    	// The object passed on is the one loaded before the column update above, so it
		    	// still holds the previously stored flag and timestamp.
		    	this.updateBM6Qty(lplpcBM6);
		    }
 
 
 
		}

		// Null unless the BM6 columns were rewritten; callers can use a non-null value as the
		// row's new timestamp.
		return tsBm6Record;
	}

	
	/**
	 * Remove the standard delivery line from the system, but first remove its linked autosoilquantities in PLPC (product list per customer) linked to PLPD in SDline
	 * 
	 * @param id id of the sdline to delete
	 * @param plpcID main id of PLPC instance linker to PLPD in SDLine
	 * @param daySelectedList (unused parameter)
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void deleteStandardDeliveryLine(long id,long plpcID, List<Byte> daySelectedList) throws ServerArchipelException {
		// Every autosoil quantity of the PLPC is removed before the line delete, which afterwards
		// also calls updateAutosoil.
		this.pdAutoSoilQuantity.removeAutoSoilQuantities(plpcID);
		this.deleteStandardDeliveryLine(id);
	}
	
	/**
	 * Delete the SDLine and, if the autosoil setting is active, update the linked autosoil quantities in PLPC
	 * 
	 * Also if it that is the only linked SDLine to a PLPD then also delete the PLPD 
	 *   
	 * @param id id of the sdline to delete
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void deleteStandardDeliveryLine(long id) throws ServerArchipelException {
		ProductListPerCustomer plpcForAutosoilUpdate = null;
		int autoSoilsystemSetting = 0;
		
		StandardDeliveryLine sdl = new StandardDeliveryLine(id);
		// The line must be loaded before removal, because its PLPD, distribution point, product,
		// size, finishing method and inactive date are read after the row is gone.
		this.pdStandardDeliveryLine.load(sdl);
		
		//Get system setting
		autoSoilsystemSetting = this.systemSettingsAndModulesMgr.getIntSettingValue("AUTOSOIL");
		
		// With the AUTOSOIL setting at 0 or below no PLPC is looked up, and updateAutosoil below
		// receives null.
		if (autoSoilsystemSetting > 0) {
			plpcForAutosoilUpdate = this.pdStandardDeliveryLine.getPLPCForAutosoilUpdate(sdl.getProductListPerDistrPoint().getID());
		}
		
		//remove selected SDLine
		this.pdStandardDeliveryLine.remove(sdl.getID());

		//Update linked autosoil quantities (in PLPC)
		this.pdAutoSoilQuantity.updateAutosoil(plpcForAutosoilUpdate);
		
		// If this Product Library (PLPD) was only used for this SDLine then we can also delete the PLPD
		if (this.pdProductListPerDistributionPoint.getNoOfDependentSDL(sdl.getProductListPerDistrPoint().getID()) == 0) {
			// A PLPD left with no standard delivery lines is removed as well.
			this.pdProductListPerDistributionPoint.remove(sdl.getProductListPerDistrPoint().getID());
		}

		// If the line was not yet inactive before today, delete the not processed internet orders for it
		if (ABSDateUtils.compareSQLDates(sdl.getDateInactive(), Date.valueOf(LocalDate.now())) >= 0) {
			// Only unprocessed orders of this distribution point for the line's product, size and
			// finishing method are deleted.
			this.pdInternetOrder.deleteNotProcessedForDistrPoint(sdl.getProductListPerDistrPoint().getDistributionPoint().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
		}
	}
	
	/**
	 * Get all SDLines linked to the PLPC (instance)
	 * 
	 * @param plpcID is the main id of the instance
	 * @return List of StandardDeliveryLine objects
	 * @throws ServerArchipelException
	 */
	public List<StandardDeliveryLine> getAllStandardDeliveryLinesForPLPC(long plpcID) throws ServerArchipelException {
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		// The id is read as a PLPC id because setLine(true) is set;
		// getAllStandardDeliveryLinesForSD leaves that flag off and passes a consumption point id
		// in the same field.
		sdlLoadDTO.setId(plpcID);
		sdlLoadDTO.setLine(true);
		sdlLoadDTO.setLoadAditional(true);
		return this.pdStandardDeliveryLine.loadAll(sdlLoadDTO);
	}

	/**
	 * Get all SDLines linked to the PLPC (instance), loaded for ending the PLPC
	 * 
	 * @param plpcID is the main id of the instance
	 * @param customerID id of the customer
	 * @return List of StandardDeliveryLine objects
	 * @throws ServerArchipelException
	 */
	public List<StandardDeliveryLine> getAllStandardDeliveryLinesForPLPCEndDate(long plpcID, long customerID) throws ServerArchipelException {
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		sdlLoadDTO.setId(plpcID);
		sdlLoadDTO.setLine(true);
		// A null date and -1 as web language leave out date and language filtering;
		// setEndPLPC(true) selects the variant used when ending the PLPC.
		sdlLoadDTO.setDate(null);
		sdlLoadDTO.setWebUserLanguageID(-1);
		sdlLoadDTO.setCustID(customerID);
		sdlLoadDTO.setLoadAditional(true);
		sdlLoadDTO.setEndPLPC(true);
		return this.pdStandardDeliveryLine.loadAll(sdlLoadDTO);
	}	
	
	/**
	 * Get all SDLines linked to the standard delivery (consumption point)
	 * 
	 * @param sdID is the id of the standard delivery
	 * @return List of StandardDeliveryLine objects
	 * @throws ServerArchipelException
	 */
	public List<StandardDeliveryLine> getAllStandardDeliveryLinesForSD(long sdID) throws ServerArchipelException {
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		sdlLoadDTO.setId(sdID);
		sdlLoadDTO.setLoadAditional(true);
		return this.pdStandardDeliveryLine.loadAll(sdlLoadDTO);
	}	
	
	/**
	 * Store a list of SDLines linked to a PLPC (instance) and update autosoil quantities (if there are any)
	 * 
	 * @param lines List of SDLines
	 * @param plpcAutosoilQuantityID main id of the instance to fetch autosoilquantity
	 * @param daySelectedList daynumbers of the days to set the delivery
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void saveAllStandardDeliveryLines(List<StandardDeliveryLine> lines, long plpcAutosoilQuantityID, List<Byte> daySelectedList) throws ServerArchipelException {
		// Autosoil quantities are stored before the lines; both run in the one committed call.
		this.storeAutoSoilQuantities(plpcAutosoilQuantityID, daySelectedList);
		this.saveAllStandardDeliveryLines(lines);
	}
	
	/**
	 * Store a list of SDLines to the database, using the standard delivery of the first line
	 *
	 * @param lines list of sdlines
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void saveAllStandardDeliveryLines(List<StandardDeliveryLine> lines) throws ServerArchipelException {
		StandardDeliveryLine sdl;
		// A null or empty list is a no-op; otherwise all lines are stored under the consumption
		// point of the first line, so the list must come from a single consumption point.
		if (lines != null && !lines.isEmpty()) {
			sdl = lines.get(0);
			this.pdStandardDeliveryLine.storeAll(sdl.getStandardDelivery().getID(), lines);
		}
	}
	
	/**
	 * Load the BDE info of a SDLine
	 *   
	 * @param sdl the SDLine
	 * @return StandardDeliveryLine
	 * @throws ServerArchipelException
	 */
	public StandardDeliveryLine loadInfoBDE(StandardDeliveryLine sdl) throws ServerArchipelException {
		// perform the call to the procedure to fill the fields
		return this.pdStandardDelivery.loadInfoBDE(sdl);
	}

	/**
	 * Get all active products of a customer
	 * 
	 * @param customerID id of the customer
	 * @param languages languages for the descriptions
	 * @param budgetRelevant budget relevance filter
	 * @return list of products
	 * @throws ServerArchipelException
	 */
	public List<Product> getAllActiveProductsPerCustomer(long customerID, WebLanguagesDTO languages, boolean budgetRelevant) throws ServerArchipelException {
		// true restricts the result to active products; budgetRelevant is passed on as a filter.
		return this.pdProductListPerCustomer.getAllProductsPerCustomer(customerID, languages, true, budgetRelevant);
	}

	public ProductListPerCustomer existsConvertedPlpc(long plpcId) throws ServerArchipelException {
		return this.pdProductListPerCustomer.existsConvertedPlpc(plpcId);
	}

	/**
	 * Get all contract sizes of the product, as of today
	 * 
	 * @param customerID id of the customer to which the product has to be linked 
	 * @param productID id of the product
	 * @param takeSizesFromProductWhenSizeStar take the sizes of the product when the size is a star size
	 * @param distributionPointID delivery point id
	 * @param excludeConvertedPlpc exclude converted PLPC records
	 * @return list of sizes
	 * @throws ServerArchipelException
	 */
	public List<? extends SizeDefinition> getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc, long fmID, Map<Long, ProductSize> productSizesMap) throws ServerArchipelException {
		// The delivery date is today, turned into the long form the contractService method
		// expects.
		return this.contractService.getAllProductContractSizes(customerID, productID, takeSizesFromProductWhenSizeStar, distributionPointID, excludeConvertedPlpc, fmID, ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now())), productSizesMap);
	}
	
	/**
	 * Get all sizes of the product
	 */
	public List<SizeDefinition> getAllProductContractSizesFast(long customerID, long productID) throws ServerArchipelException {
		return this.contractService.getAllProductContractSizesFast(customerID, productID);
	}

    	@Override
	public List<? extends SizeDefinition> getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc, long fmID, long deliveryDate) throws ServerArchipelException {
		// Same service call as the overload above, but with the caller's delivery date and no
		// product size map.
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
		// Loads the customer's info first, because the product group and activity links are
		// created from the loaded customer.
		if(createPgpcAndCustomerActivities) {
			pdCustomer.loadInfo(productListPerCustomer.getCustomer());
			customerService.createPgpcAndCustomerActivities(productListPerCustomer.getProduct(), productListPerCustomer.getCustomer());
		}
		
		// When the new entry is flagged as the standard product, the existing standard PLPC for
		// this customer and product loses its flag before the insert, so this path leaves only the
		// new entry flagged.
		if(productListPerCustomer.getClientFilterStandardProductFm() == 1) {
			// when adding a "Standard" product to the pricelists per customer,
			// the existing standard entry for that product loses its standard flag
			long standardPLPCID = pdProductListPerCustomer.getExistingStandardProduct(productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID());
			
			if(standardPLPCID > 0L)
				pdProductListPerCustomer.removeStandardFromProduct(standardPLPCID);
		}
		
		return pdProductListPerCustomer.create(productListPerCustomer);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public String updateProductListPerCustomer(ProductListPerCustomer obj, boolean updateUnderlyingSDLEndDate, boolean quitMat, boolean updateActualCostReportPrice, boolean updateInventoryExceedingControlMax) throws ServerArchipelException {
		// The string from contractService is the BM6 message returned to the caller.
		String msgBM6 = contractService.updateProductListPerCustomer(obj, updateUnderlyingSDLEndDate, quitMat, updateActualCostReportPrice);
		// optionally update the controlinventoryexceedingmax from the pricelist per customer detailed view
		if(updateInventoryExceedingControlMax){
			// Optional second step, using the PLPC's customer, product, finishing method and its
			// extra info's control maximum inventory.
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
		// The PLPC active on the date is looked up with the size, finishing method and flag
		// arguments shown; null means none matches.
		plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customerID, productID, sizeDefinitionID, finishingMethodID, -1, true, true, false, false);
		
		if(plpc != null) {
			// The residual value scheme is optional on a PLPC; only an existing one gets its info
			// loaded, while the size definition info is always loaded.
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
		// A null date means the lookup is not tied to a day.
		plpc = pdProductListPerCustomer.getProductListPerCustomer(null, customerID, productID, sizeDefinitionID, finishingMethodID, -1, false, true);
		LocalDateTime checkpointEnd1 = LocalDateTime.now();
		logger.debug("getProductListPerCustomer() took: " + checkpointStart1.until(checkpointEnd1, ChronoUnit.MILLIS) + " milliseconds (" + checkpointStart1 + "->" + checkpointEnd1 + ").");
		
		// When no PLPC matches the given finishing method, the lookup is retried with -1 for it;
		// example: finishing method 12 not found leads to a second search with -1.
		if(plpc == null && finishingMethodID > 0) {
			plpc = pdProductListPerCustomer.getProductListPerCustomer(null, customerID, productID, sizeDefinitionID, -1, -1, false, true);
		}
		
		if(plpc != null) {
			LocalDateTime checkpointStart2 = LocalDateTime.now();
			// The PLPC's size definition is replaced with the product size record for this product
			// and size, so callers get the product-specific size data.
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
		return pdProductListPerCustomer.getProductListPerCustomerForResValue(date, customerID, productID, sizeDefinitionID, finishingMethodID);
	}
	 	
	@Override
	public ProductListPerCustomer getProductListPerCustomerForIssue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForIssue(date, customerID, productID, sizeDefinitionID, finishingMethodID);
		
		// The residual value scheme is loaded only when a PLPC was found and has one.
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
		// The service works on java.sql.Date; the result goes back to the caller as a long.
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
		// When the adjustment has a mounting order, that work order and its status are loaded too.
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
		// The adjustment is created first; its PLPD id then decides which autosoil update runs.
		long rentalQuantityAdjustmentID = contractService.addRentalQuantityAdjustment(obj, routeAssistantTransactionID);
		
		long productListPerDistributionPointID = ((RentalQuantityAdjustment)obj).getProductListPerDistributionPoint().getID();
		// With a route assistant transaction the autosoil flag is updated; without one the
		// autosoil quantity records are rebuilt for the delivery days.
		if(routeAssistantTransactionID > 0) {
			updateAutosoilForPLPC(((RentalQuantityAdjustment)obj).getProductListPerDistributionPoint().getID());
		} else {
			deleteAndRecreateAutosoilQtyRecords(productListPerDistributionPointID);
		}
		
		return rentalQuantityAdjustmentID;
	}
	
	@Override
	public void deleteAndRecreateAutosoilQtyRecords(long plpdID) throws ServerArchipelException {
		// Null when no PLPC needs an autosoil update for this PLPD; then nothing is done.
		ProductListPerCustomer plpcForAutosoilUpdate = pdStandardDeliveryLine.getPLPCForAutosoilUpdate(plpdID);
		
		// when the autosoil quantity is activated, 
		// after adding a new adjustment, create if necessary a record for each delivery day.. 
		if(plpcForAutosoilUpdate != null) {
			// Delivery days are taken as of today for the PLPC's standard delivery lines.
			List<Byte> dayList = pdStandardDeliveryLine.getStandardDeliveryDayList(plpcForAutosoilUpdate.getID(),Date.valueOf(LocalDate.now()));
			
			// With autosoil records present, quantities are stored for those days; with none, the
			// PLPC's AUTOSOIL column is set to "0".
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
		// The update and its service-charge handling run first; the autosoil rebuild then uses the
		// adjustment's PLPD.
		updateRentalQuantityAdjustment(obj, initialReasonCode);
				
		RentalQuantityAdjustment rentalQuantityAdjustment = (RentalQuantityAdjustment)obj;
		
		deleteAndRecreateAutosoilQtyRecords(rentalQuantityAdjustment.getProductListPerDistributionPoint().getID());
	}
	
	@Override
	public void updateRentalQuantityAdjustment(PersistentObject obj, ReasonCode initialReasonCode) throws ServerArchipelException {
		// The adjustment is saved before any service event charge is deleted or created.
		genericUpdate(obj);
		
		RentalQuantityAdjustment rentalQuantityAdjustment = (RentalQuantityAdjustment)obj;
		
		// when the reason code is changed
		// the related ServiceEventCharge should either created or deleted
		ReasonCode newReasonCode = rentalQuantityAdjustment.getReasonCode();

		// Deletes the charge when the old reason code allowed the charge that fits the quantity's
		// sign and the new one does not: a negative quantity is checked against the restocking-fee
		// flag, a positive one against the prep-charge flag. Example: restocking allowed before,
		// quantity -5, not allowed now, so the charge goes.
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
		// The PLPD id is returned by the delete, because it can no longer be read once the row is
		// gone.
		long productListPerDistributionPointID = deleteRentalQtyAdjustment(rentalQuantityAdjustmentID);
		
		deleteAndRecreateAutosoilQtyRecords(productListPerDistributionPointID);
	}
	
	@Override
	public long deleteRentalQtyAdjustment(long rentalQuantityAdjustmentID) throws ServerArchipelException {
		// The PLPD id is selected before the delete; a missing row gives -1 through the toLong
		// default.
		String sqlStatement = "select PRODUCTLISTPERDISTRIBPOINT_ID from RENTALQTYADJUSTMENT where 1 = 1";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("RENTALQTYADJUSTMENT_ID" , 1, rentalQuantityAdjustmentID, 9);
		long productListPerDistributionPointID = ABSNumberUtils.toLong(pdRentalQuantityAdjustment.selectOneColumnGeneric(sqlStatement, sc), -1);
		genericDelete(rentalQuantityAdjustmentID, RentalQuantityAdjustment.class);
		
		return productListPerDistributionPointID;
	}
	
	@Override
	public void updateAutosoilForPLPC(long productListPerDistributionPointID) throws ServerArchipelException {
		// Null when no PLPC needs an autosoil update for this PLPD.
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
		// Returns every delivery point product for the customer's product, size and finishing
		// method.
		return pdProductListPerDistributionPoint.getAllPLPDP(customerID, productID, sizeDefinitionID, finishingMethodID);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public POUpdateInfo swapPLPDPCountSequences(long plpdpID1, long plpdpID2) throws ServerArchipelException { 
		// Swaps the count sequences of the two rows; the returned POUpdateInfo comes from the
		// swap.
		return pdProductListPerDistributionPoint.swapRows(plpdpID1, plpdpID2);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void swapPLPDPCountSequencesForWeb(long[] originalPlpdpIdOrder, long[] newPlpdpIdOrder, long webUserId) throws ServerArchipelException { 
		// newPlpdpIdOrder must hold the same ids as the original array, in the wanted order; both
		// are indexed by the same position.
		if ( originalPlpdpIdOrder != null ) {
			if ( originalPlpdpIdOrder.length > 0 ) {
				for ( int i = 0 ; i < originalPlpdpIdOrder.length ; i++ ) {
					long plpdpId1 = originalPlpdpIdOrder[i];
					long plpdpId2 = newPlpdpIdOrder[i];
					
					// Positions already holding the wanted id are skipped.
					if ( plpdpId1 != plpdpId2 ) {
						pdProductListPerDistributionPoint.swapRows(plpdpId1, plpdpId2, webUserId);
						// now correct the 'originalPlpdpIdOrder' list to reflect the changed location of the replaced plpdpid
						int idx = -1;
						// Finds where the wanted id sits in the original array, so the in-memory
						// order can mirror the swap just made in the database.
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
		// queryForCategory is passed on unchanged with the contract id and the date.
		return pdContractPrimaryToSecLink.getRelatedEndDate(valContractID, valDate, queryForCategory);
	}

	@Override
	public PersistentObject getActiveContract(long customerID, long lDate) throws ServerArchipelException {
		Date dDate = ABSDateUtils.fromLongToDate(lDate);
		
		return pdContractsPerCustomer.getActiveContract(customerID, dDate);
	}

    @AbsTransactional(doCommit = true)
    public void recordLostBusiness(CallbackObject pl, Customer customer, LostBusiness lostBusiness)
            throws ServerArchipelException {
        contractService.recordLostBusiness(pl, customer, lostBusiness);
    }

    @AbsTransactional(doCommit = true)
    public void copyProductListPerDistributionPoint(CallbackObject pl, long fromConsumptionPointID,
            long toConsumptionPointID, boolean copyDeliveryStandards, boolean copyNormStockLevels,
            boolean copyRentalQuantities, boolean copyTemporaryStops)
            throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;

        // The listener also logs under the "Consumption Point Logistics" process name; endProcess
        // in the finally block closes it on every path, including the early return.
        proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, "Consumption Point Logistics",
                "Copy consumption point logistics", getSession());

        proxyPL.startProcess();

        try {
            DistributionPoint fromDip = new DistributionPoint(fromConsumptionPointID);
            DistributionPoint toDip = new DistributionPoint(toConsumptionPointID);

            // read distribution point information for from consumption point
            pdDistributionPoint.loadInfo(fromDip);

            // read distribution point information for target consumption point
            pdDistributionPoint.loadInfo(toDip);

            // read departments information for from consumption point
            pdDepartment.loadInfo(fromDip.getDepartment());

            // read departments information for target consumption point
            pdDepartment.loadInfo(toDip.getDepartment());

            // if the department is the same, the amounts need no filtering
            boolean sameDepartment = fromDip.getDepartment().getID() == toDip.getDepartment().getID();

            // read customer information for from consumption point
            pdCustomer.loadInfo(fromDip.getDepartment().getCustomer());
            Customer customer = fromDip.getDepartment().getCustomer();
            // Customers with standard quantity definition 2 also keep all day amounts, like the
            // same-department case.
            boolean usageStandards = customer.getStandardQtyDefinition() == 2;

            // find from standard delivery
            StandardDelivery fromSD = pdStandardDelivery.getDeliveryStandard(fromDip.getID(),
                    (byte) 1);

            // find destination standard delivery
            StandardDelivery toSD = pdStandardDelivery.getDeliveryStandard(toDip.getID(),
                    (byte) 1);

            // Get the current date
            Date today = Date.valueOf(LocalDate.now());

            // read all standard delivery lines for origin consumption point!
            List<StandardDeliveryLine> standardDeliveryLines = null;

            // read all standard delivery lines for target consumption point
            List<StandardDeliveryLine> standardDeliveryLinesTo = null;

            standardDeliveryLines = pdStandardDeliveryLine.loadAll(fromSD.getID());
            
            // sort on plpd countsequence
            contractService.sortbyPlpdCountSequence(standardDeliveryLines);
          
            // read all standard delivery lines for target consumption point
            standardDeliveryLinesTo = pdStandardDeliveryLine.loadAll(toSD.getID());
            
            // With no source lines only a message is shown; the finally block still ends the
            // process.
            if ( standardDeliveryLines == null || standardDeliveryLines.isEmpty())
            {
                // indicate it !
                proxyPL.setMessage("No lines found !");
                return;
            }

            proxyPL.setNoOfUnitsBar(standardDeliveryLines.size());

            // for all standard delivery lines create destination standard
            // delivery line
            List<AmountPerDay> amounts = null;
            Iterator<StandardDeliveryLine> it = standardDeliveryLines.iterator();
            while (it.hasNext()) {
                proxyPL.incrementBar();
                StandardDeliveryLine sdl = it.next();
                
                ProductListPerDistributionPoint oldPLPDP = sdl.getProductListPerDistrPoint();
                long oldPLPDP_ID = oldPLPDP.getID();
                
                // only copy lines that are active today
                if ((ABSDateUtils.compareSQLDates(sdl.getDateActive(), today) <= 0)
                        && (ABSDateUtils.compareSQLDates(sdl.getDateInactive(), today) >= 0)) {
                    
                    boolean isFound = false;
                    
                    // don't copy when a duplicate product is found
                    Iterator<StandardDeliveryLine> itx = standardDeliveryLinesTo.iterator();
                    while (itx.hasNext()) {
                        StandardDeliveryLine sdlTo = itx.next();
                        long productID1 = sdl.getProductListPerDistrPoint().getProduct().getID();
                        long productID2 = sdlTo.getProductListPerDistrPoint().getProduct().getID();
                        long sizeID1 = sdl.getProductListPerDistrPoint().getSizeDefinition().getID();
                        long sizeID2 = sdlTo.getProductListPerDistrPoint().getSizeDefinition().getID();
                        long fmID1 = sdl.getProductListPerDistrPoint().getFinishingMethod().getID();
                        long fmID2 = sdlTo.getProductListPerDistrPoint().getFinishingMethod().getID();
                        
                        // A target line with the same product, size and finishing method blocks
                        // the copy, and a message names the skipped combination.
                        if ((productID1 == productID2) && (sizeID1 == sizeID2) && (fmID1 == fmID2)) {
                            // message
                            isFound = true;
                            proxyPL.setMessage(getResourceBundle().getString("msgNotCopiedDuplicateFound") + 
                                    " "+ 
                                    sdl.getProductListPerDistrPoint().getProduct().getCode() +
                                    " / " +
                                    sdl.getProductListPerDistrPoint().getSizeDefinition().getCode() +
                                    " / " +
                                    sdl.getProductListPerDistrPoint().getFinishingMethod().getCode() +
                                    ".");
                            break;
                        }
                    }
                   
                    if(!isFound){        
                    // The loaded source line object is changed in place and then inserted as a new
                    // target line.
                    try {
                        // change the pdStandardDeliveryID
                        sdl.setStandardDelivery(toSD);

                        // change the date active backdate to today
                        sdl.setDateActive(today);

                        // Without copyDeliveryStandards the day amounts are cleared.
                        if (!copyDeliveryStandards) {
                            sdl.setAllAmounts(null);
                        }
                        else if (!sameDepartment && !usageStandards) {
                            // get all amounts
                            amounts = sdl.getAllAmounts();

                            if (amounts != null) {
                                // new amounts
                                List<AmountPerDay> newAmounts = new ArrayList<AmountPerDay>();

                                // keep only the amounts for the days the
                                // target department is delivered on
                                Iterator<AmountPerDay> it1 = amounts.iterator();
                                while (it1.hasNext()) {
                                    AmountPerDay am = it1.next();
                                    // Only days the target department is delivered on keep their
                                    // amount; example: source amounts Mon, Wed, Fri and a target
                                    // delivered Mon and Fri keep Mon and Fri.
                                    if (toDip.getDepartment().isDeliveredOn(am.getDayNumber())) {
                                        // keep this amount
                                        newAmounts.add(am);
                                    }
                                }

                                // set entire amounts here !
                                sdl.setAllAmounts(newAmounts);
                            }
                        }

                        // set the new standard delivery line distribution
                        // point
                        sdl.getProductListPerDistrPoint().setDistributionPoint(toDip);

                        // reset prevYear and delQtyPrevYear !
                        sdl.getProductListPerDistrPoint().setDelQtyPrevYear(0);
                        // Previous-year and planned quantities start at zero on the target
                        // delivery point.
                        sdl.getProductListPerDistrPoint().setPrevYear(0);
                        sdl.getProductListPerDistrPoint().setPlannedDelQtyCurrentYear(0);

                        // set countSequence
                        sdl.getProductListPerDistrPoint().setCountSequence(
                                (short) (pdProductListPerDistributionPoint
                                        .getMaxSequenceForDistributionPoint(toDip.getID()) + 1));

                        if (!copyNormStockLevels) {
                            sdl.getProductListPerDistrPoint().setAllAmounts(null);
                        }

                        // rely on unique constraint to see if this record
                        // already
                        // exists, and if so, fetch the associated PLPDP
                        boolean skipRentalQuantitiesCopy = false;
                        try {
                            // The PLPD is created first, because the new line has to reference its
                            // id.
                            sdl.getProductListPerDistrPoint().setID(
                                    pdProductListPerDistributionPoint.create(sdl
                                            .getProductListPerDistrPoint()));
                        }
                        catch (UniqueConstrainedException ex) {
                            // When the target already has this product, size and finishing method,
                            // its existing PLPD is reused and no rental quantities are copied.
                            sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(pdProductListPerDistributionPoint.getPLPDPID(
                                    toDip.getID(), sdl.getProductListPerDistrPoint().getProduct().getID(), 
                                    sdl.getProductListPerDistrPoint().getSizeDefinition().getID(), 
                                    sdl.getProductListPerDistrPoint().getFinishingMethod().getID())));
                            
                            skipRentalQuantitiesCopy = true;
                        }

                        // if needed , do rental quantities too !
                        // and only if this is the record will actually create
                        // in database and not in case of 'duplicate' product !!!
                        if (copyRentalQuantities && !skipRentalQuantitiesCopy) {
                            // rentalQuantities
                            List<RentalQuantityAdjustment> rentalQuantities = pdRentalQuantityAdjustment
                                    .loadAll(oldPLPDP_ID);

                            // check rentalQuantities is Null
                            if ((rentalQuantities != null) && !rentalQuantities.isEmpty()) {
                                RentalQuantityAdjustment rqa = new RentalQuantityAdjustment();

                                // set ProductListPerDistributionPoint for RQA
                                rqa.setProductListPerDistributionPoint(sdl
                                        .getProductListPerDistrPoint());

                                // set adjustment date
                                rqa.setAdjustmentDate(Date.valueOf(LocalDate.now()));

                                // set remark
                                rqa.setRemark(getResourceBundle().getString("msgCopyfrom_another"));
                                
                                //set information from the other adjustments
                                int amount = 0;
                                // All source adjustments are merged into one: the first non-null
                                // reason code is kept and the quantities are summed; example 5, -2
                                // and 3 give 6.
                                for (RentalQuantityAdjustment r : rentalQuantities) {
                                    
                                    if (rqa.getReasonCode() == null)
                                        rqa.setReasonCode(r.getReasonCode());
                                    
                                    amount = amount + r.getQuantity();
                                }
                                
                                // add all the quantities
                                rqa.setQuantity(amount);

                                // add to database
                                pdRentalQuantityAdjustment.create(rqa);

                                // update the autosoil for the product
                                productService.updateAutosoilForPLPC(rqa
                                        .getProductListPerDistributionPoint().getID());
                            }
                        }

                        // if needed, do temporaryStops too !
                        if (copyTemporaryStops) {
                            // temporaryStops
                            List<TemporaryDeliveryStop> temporaryDeliveryStops = sdl
                                    .getTemporaryDeliveryStops();

                            List<TemporaryDeliveryStop> tempDeliveryStops = new ArrayList<TemporaryDeliveryStop>();
                            if (temporaryDeliveryStops != null) {
                                for (TemporaryDeliveryStop temporaryDeliveryStop : temporaryDeliveryStops) {
                                    // set dbflag to insert
                                    temporaryDeliveryStop.setDbFlag('I');

                                    // add all lines
                                    tempDeliveryStops.add(temporaryDeliveryStop);
                                }
                            }

                            // set lines
                            sdl.setTemporaryDeliveryStops(tempDeliveryStops);
                        }

                        // insert the data record !
                        pdStandardDeliveryLine.create(sdl);
                        proxyPL.setMessage("Create Product " + oldPLPDP.getProduct().getCode());
                    }
                    catch (Exception ex) {
                        proxyPL.setMessage("Fail to add Product " + oldPLPDP.getProduct().getCode()
                                + " " + ex.getMessage());
                        // A failing line is reported and logged, and the loop goes on with the
                        // next line.
                        ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
                    }
                    }
                }
            }
        }
        catch (ServerArchipelException | ProcessCancelledException ex) {
            // Cancellation and server errors end the whole copy; lines already inserted are not
            // undone here.
            proxyPL.setMessage(ex.getMessage());
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            // End process
            proxyPL.endProcess(getSession());
        }
    }

    @AbsTransactional(doCommit = true)
    public void copyFromProductListPerCustomer(CallbackObject pl,
            long destinationConsumptionPointID, long customerID, boolean includeDEEProducts)
            throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = null;

        String errorMessage = "";
        String msgProd = "";
        String msgOK = "OK";
        String msgNotOK = "Not OK";
        boolean createrecord = false;

        int noCopiedProducts = 0;

        try {
            proxyPL = new ProxyCallbackProgressListener(pl);

            proxyPL.startProcess();

            // find_source
            errorMessage = getResourceBundle().getString("msgFailed_to_find_source");
            long toDepartmentID = HelperService.getIDByCode(
                    "DISTRIBUTIONPOINT",
                    "DISTRIBUTIONPOINT_ID",
                    "DEPARTMENT_ID", 
                    destinationConsumptionPointID);

            // stock Count Schedule.
            errorMessage = getResourceBundle().getString("msgFailed_to_find5");
            List<Department> stockCountScheduleDep = pdStockCountSchedule
                    .getAllDeptForCustomer(customerID);

            // Department membership decides the ordering method of every new PLPD: 1 when the
            // target department has a stock count schedule, 2 otherwise.
            boolean isDepartmentStockSchedule = stockCountScheduleDep.contains(new Department(
                    toDepartmentID));

            // find_6
            errorMessage = getResourceBundle().getString("msgFailed_to_find6");
            List<ProductListPerCustomer> products = pdProductListPerCustomer.getCollection(null,
                    customerID, true, false, false, false);

            // A customer without PLPC records throws a RuntimeException; only
            // ServerArchipelException is caught below, so just the finally block runs before it
            // leaves.
            if ((products == null) || products.isEmpty()) {
                // there is no product list for this customer !
                throw new RuntimeException(getResourceBundle().getString("msgNoPLPCFound"));

            }

            // sort by product code and size code for a more readable
            // result printout
            products = contractService.sortByProductCodes(products);

            // get all delivery schemes available for this customer.
            List<CustomerDeliverySchemePerWeek> delSchemes = pdCustomerDeliveryScheme
                    .loadAllInfo(customerID);

            CustomerDeliverySchemePerWeek cds = null;

            if ((delSchemes != null) && !delSchemes.isEmpty()) {
                // get the first one.
                cds = delSchemes.get(0);
            }
            else {
                // show message no delivery scheme
                proxyPL.setMessage(getResourceBundle().getString("msgNoDelScheme"));
            }

            // find_7
            errorMessage = getResourceBundle().getString("msgFailed_to_find7");
            long toCPStdDelivID = pdStandardDelivery
                    .getDeliveryStandardForDistributionPoint(destinationConsumptionPointID);

            proxyPL.setNoOfUnitsBar(products.size());

            // Prepare message to print
            String msg = ABSStringUtils.rightPad(getResourceBundle().getString("msgProductCode"),
                    12, ' ')
                    + " "
                    + ABSStringUtils
                            .rightPad(getResourceBundle().getString("msgSizeCode"), 9, ' ')
                    + " "
                    + ABSStringUtils.rightPad(getResourceBundle().getString("msgFinMethod"), 10,
                            ' ')
                    + " "
                    + ABSStringUtils.rightPad(getResourceBundle().getString("msgCopy"), 9, ' ')
                    + " "
                    + ABSStringUtils.rightPad(getResourceBundle().getString("msgRemark"), 10,
                            ' ')
                    + " ";

            proxyPL.setMessage(msg);

            // 2nd line
            proxyPL.setMessage(ABSStringUtils.rightPad("", 75, '-'));

            for (ProductListPerCustomer plpc : products) {
                proxyPL.incrementBar();

                msgProd = ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + " "
                        + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ')
                        + " "
                        + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 10, ' ')
                        + " ";

                // Check if the sizecode is *, don't create a record
                if ("*".equals(plpc.getSizeDefinition().getCode())) {

                    // Error in adding the product
                    msg = msgProd;

                    msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ') + " "

                    + ABSStringUtils.rightPad(getResourceBundle().getString("msgSize*"), 10, ' ');

                    proxyPL.setMessage(msg);
                    continue;
                }

                try {

                    ProductListPerDistributionPoint newPlpd = new ProductListPerDistributionPoint();

                    newPlpd.setDistributionPoint(new DistributionPoint(destinationConsumptionPointID));

                    // set countSequence
                    newPlpd.setCountSequence((short) (pdProductListPerDistributionPoint
                            .getMaxSequenceForDistributionPoint(destinationConsumptionPointID) + 1));
                    newPlpd.setProduct(plpc.getProduct());
                    newPlpd.setSizeDefinition(plpc.getSizeDefinition());
                    newPlpd.setFinishingMethod(plpc.getFinishingMethod());
                    newPlpd.setOrderingMethod((byte) (isDepartmentStockSchedule ? 1 : 2));
                    // New PLPDs start with holiday usage factor 100 and zeroed previous-year and
                    // planned quantities.
                    newPlpd.setHolydayUsageFactor(100);
                    newPlpd.setDelQtyPrevYear(0);
                    newPlpd.setPrevYear(0);
                    newPlpd.setPlannedDelQtyCurrentYear(0);

                    errorMessage = getResourceBundle().getString("msgFailed_to_create");

                    // Check if fixed elements needed to be copied !
                    // if the product has fixed units and its not selected
                    // the product will not be added
                    if (!includeDEEProducts) {
                        // A nonzero delayed even exchange marks a product with fixed units; such
                        // products are skipped unless includeDEEProducts is set.
                        if (plpc.getDelayedEvenExchange() != 0) {
                            msg = msgProd;

                            msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ')

                            + " "
                                    + ABSStringUtils.rightPad(
                                            getResourceBundle().getString("msgNoFixedDelivery"),
                                            10, ' ');

                            proxyPL.setMessage(msg);
                            continue;
                        }
                    }

                    // Check if product exists for this consumption point in the
                    // plpd table
                    // if exists assign the plpdid to sdh and dont create the
                    // product !

                    long plpdID = pdProductListPerDistributionPoint.getPLPDPID(
                            destinationConsumptionPointID, newPlpd.getProduct().getID(), newPlpd
                                    .getSizeDefinition().getID(), newPlpd.getFinishingMethod()
                                    .getID());

                    // An existing PLPD for this point, product, size and finishing method is
                    // reused; otherwise one is created and counted as a created record.
                    if (plpdID <= 0) {
                        newPlpd.setID(pdProductListPerDistributionPoint.create(newPlpd));
                        createrecord = true;
                    }
                    else {
                        // product already exists, reuse its ID
                        msg = msgProd;
                        newPlpd.setID(plpdID);
                    }

                    // Check if Season Type is null !
                    if (plpc.getSeasonType() != null) {
                        // get all the seasons !
                        List<Season> seasons = pdSeason.loadAll(plpc.getSeasonType().getID());

                        // check if Season List is not null !
                        if (seasons != null) {
                            // create building a multi-line message
                            StringBuilder sb = new StringBuilder(msg);

                            // Loop throught all the seasons!
                            for (Season season : seasons) {

                                StandardDeliveryLine sdh = new StandardDeliveryLine();
                                sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
                                sdh.setProductListPerDistrPoint(newPlpd);
                                sdh.setDateActive(Date.valueOf(LocalDate.now()));
                                // The new line runs from today to the PLPC's inactive date and
                                // records the PLPC id.
                                sdh.setDateInactive(plpc.getDateInactive());
                                sdh.setProductListPerCustomerID(plpc.getID());
                                sdh.setSeason(season);

                                // set the delivery Scheme unless the product
                                // has fixed units and these are not included
                                if (includeDEEProducts || (plpc.getDelayedEvenExchange() == 0)) {
                                    sdh.setDeliveryScheme(cds);
                                }

                                errorMessage = getResourceBundle().getString(
                                        "msgFailed_to_create4");

                                // Check if fixed elements needed to be copied !
                                // don't add the record if the delivery Scheme is
                                // null and the records are deselected from the
                                // selection !.
                                if ((includeDEEProducts) || (plpc.getDelayedEvenExchange() == 0)
                                        || (sdh.getDeliveryScheme() != null)) {
                                    // check if sdl exists ?
                                    boolean sdlExists = pdStandardDeliveryLine
                                            .existsLinesForProductListDistributionPoint(newPlpd
                                                    .getID());

                                    // Lines already on this PLPD block the insert, and the row is
                                    // reported as already existing.
                                    if (sdlExists) {
                                        sb.append(ABSStringUtils.rightPad(msgNotOK, 9, ' ') + " "

                                        + ABSStringUtils.rightPad(getResourceBundle().getString(
                                                "msgAlreadyExist"), 10, ' '));

                                        proxyPL.setMessage(String.valueOf(sb));
                                    }
                                    else {
                                        pdStandardDeliveryLine.create(sdh);
                                        createrecord = true;
                                    }

                                }
                                else {
                                    sb = new StringBuilder(msgProd);
                                    sb.append(ABSStringUtils.rightPad(msgNotOK, 9, ' ') + " "

                                    + ABSStringUtils.rightPad(getResourceBundle().getString(
                                            "msgNoFixedDelivery"), 10, ' '));

                                    proxyPL.setMessage(String.valueOf(sb));
                                    createrecord = false;
                                    break;
                                }
                            }

                            msg = String.valueOf(sb);

                        }

                    }
                    else {
                        // No season Type Found, create record with an empty
                        // season field!
                        StandardDeliveryLine sdh = new StandardDeliveryLine();
                        sdh.setStandardDelivery(new StandardDelivery(toCPStdDelivID));
                        sdh.setProductListPerDistrPoint(newPlpd);
                        sdh.setDateActive(Date.valueOf(LocalDate.now()));
                        sdh.setDateInactive(plpc.getDateInactive());
                        sdh.setProductListPerCustomerID(plpc.getID());

                        // set the delivery Scheme unless the product
                        // has fixed units and these are not included
                        if (includeDEEProducts || (plpc.getDelayedEvenExchange() == 0)) {
                            sdh.setDeliveryScheme(cds);
                        }

                        errorMessage = getResourceBundle().getString("msgFailed_to_create4");

                        // Check if fixed elements needed to be copied !
                        // don't add the record if the delivery Scheme is null
                        // and the records are deselected from the selection !.
                        if ((includeDEEProducts) || (plpc.getDelayedEvenExchange() == 0)
                                || (sdh.getDeliveryScheme() != null)) {
                            // check if sdl exists ?
                            boolean sdlExists = pdStandardDeliveryLine
                                    .existsLinesForProductListDistributionPoint(newPlpd.getID());

                            if (sdlExists) {
                                msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ')

                                + " "
                                        + ABSStringUtils.rightPad(getResourceBundle().getString(
                                                "msgAlreadyExist"), 10, ' ');

                                proxyPL.setMessage(msg);
                                continue;
                            }
                            else {
                                pdStandardDeliveryLine.create(sdh);
                                createrecord = true;
                            }

                        }
                        else {
                            msg = msgProd;
                            msg += ABSStringUtils.rightPad(msgNotOK, 9, ' ')

                            + " "
                                    + ABSStringUtils.rightPad(getResourceBundle().getString(
                                            "msgNoFixedDelivery"), 10, ' ');
                            proxyPL.setMessage(msg);
                            createrecord = false;
                            continue;
                        }
                    }

                    // if there is create a record both in plpd and sdh tables,
                    // only then increment the count copied products !
                    if (createrecord) {
                        proxyPL.setMessage(msgProd + " " + ABSStringUtils.rightPad(msgOK, 9, ' '));
                        createrecord = false;
                        noCopiedProducts++;
                    }

                }
                catch (Exception ex) {
                    // A failing product is reported and logged; the loop continues.
                    proxyPL.setMessage(getResourceBundle().getString("msgFailProduct")
                            + plpc.getProduct().getCode() + " " + ex.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Copy Standard Deliveries");
                }
            }
        }
        catch (ServerArchipelException ex) {
            // Server errors are reported with the message of the step that was running.
            proxyPL.setMessage(errorMessage);
        }
        finally {
            // Display the total number of products that are copied !
            proxyPL.setMessage(getResourceBundle().getString("msgTotalProductsCopied") + " "
                    + noCopiedProducts);
            // End process
            proxyPL.endProcess(getSession());
        }

    }

	public long getPLPCFinishingMethod(long customerID, long productID, long sizeID)
			throws ServerArchipelException {
		// Returns the finishing method id the customer's PLPC uses for this product and size.
		return pdProductListPerCustomer.getPLPCFinishingMethod(customerID, productID, sizeID);
	}

	public long getFinishingMethodForProductSizeFM(long customerID, long productID, long sizeID,
			long finishingMethodID) throws ServerArchipelException {
		return pdProductListPerCustomer.getFinishingMethodForProductSizeFM(customerID, productID,
				sizeID, finishingMethodID);
	}

	public List getAllGeneralPriceLists(String visibleColumn, SelectionCriteria sc)
			throws ServerArchipelException {
		return pdGeneralPriceList.getCollectionForGrid(visibleColumn, sc);
	}

	public List<PriceListPerCustomer> getAllPriceListPerCustomers(SelectionCriteria sc,
			boolean onlyActive) throws ServerArchipelException {
		return pdPriceListPerCustomer.getCollection(sc, onlyActive);
	}

	public boolean checkLifeSpanPriceListPerCustomer(long id, long lstartDate, long lendDate,
			List<String> additionalWhereFields, List<Long> additionalWhereValues)
			throws ServerArchipelException {
		Date startDate = ABSDateUtils.fromLongToDate(lstartDate);
		Date endDate = ABSDateUtils.fromLongToDate(lendDate);
		// Dates are converted, and the extra where-clause names and values are passed on as paired
		// lists.
		return pdPriceListPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields,
				additionalWhereValues);
	}

	public List<DiscountListPerCustomer> getAllDiscountListPerCustomers(SelectionCriteria sc,
			boolean onlyActive) throws ServerArchipelException {
		return pdDiscountListPerCustomer.getCollection(sc, onlyActive);
	}

	public boolean existsCustomerSpecificPrice(long customerId, int priceListType)
			throws ServerArchipelException {
		return pdPriceListPerCustomer.existsCustomerSpecificPrice(customerId, priceListType);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveAllCustomerDiscounts(int priceType, List<? extends GenericDiscount> lines)
			throws ServerArchipelException {

		// Only types 1, 2 and 5 are stored (wash, rent and weight discounts); any other type
		// returns without storing anything.
		switch (priceType) {
		case 1:
			pdCustomerWashDiscount.storeAllCustomerWashDiscounts(lines);
			break;
		case 2:
			pdCustomerRentDiscount.storeAllCustomerRentDiscounts(lines);
			break;
		case 5:
			pdCustomerWeightDiscount.storeAllCustomerWeightDiscounts(lines);
			break;
		}

	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveAllCustomerPrices(int priceType, PersistentObject parentPO, List prices)
			throws ServerArchipelException {

		// Prices count as contract prices only when the parent is a contract emblem template or
		// one of its lines.
		boolean contractPrices = (parentPO instanceof ContractEmbTemp)
				|| (parentPO instanceof ContractEmbTempLine);

		Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(priceType, parentPO, prices,
				contractPrices);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveAllCustomerDiscounts(int priceType, PersistentObject parentPO, List discounts)
			throws ServerArchipelException {
		Main.getBean(PricesPDHelper.class).saveAllCustomerDiscounts(priceType, parentPO, discounts);
	}

	@Override
	public List getAllCustomerPrices(int priceType, PersistentObject parentPO)
			throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllCustomerPrices(priceType, parentPO);
	}

	@Override
	public List getAllCustomerDiscounts(int priceType, PersistentObject parentPO)
			throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllCustomerDiscounts(priceType, parentPO);
	}

	@Override
	public List getAllBudgetProtectionCustomerPrices(PersistentObject parentPO, int priceComponent)
			throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllBudgetProtectionCustomerPrices(parentPO,
				priceComponent);
	}

	@Override
	public GenericPrice findPrice(int priceType, PersistentObject po, long ldate)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		// Goes through contractService, while findDiscount and most other lookups call
		// PricesPDHelper directly.
		return contractService.findPrice(priceType, po, date);
	}

	@Override
	public GenericPrice findPriceWithVolume(int priceType, PersistentObject po, long ldate, int qty)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		// Have the helper look up the wash COG price separately.
		Main.getBean(PricesPDHelper.class).setWashCOGPriceSeparate(true);
		return Main.getBean(PricesPDHelper.class).findPriceWithVolume(priceType, po, date, qty);
	}

	@Override
	public CustomerWashPrice findCustomerWashPrice(ProductListPerCustomer plpc, long ldate,
			int washPriceType) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		// The helper returns a generic price-discount result that is cast to CustomerWashPrice;
		// the three true flags and the wash price type are passed on unchanged.
		return (CustomerWashPrice) Main.getBean(PricesPDHelper.class).findCustomerWashPriceDiscount(
				plpc, date, true, true, true, washPriceType);
	}

	@Override
	public GenericDiscount findDiscount(int priceType, PersistentObject po, long ldate)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).findDiscount(priceType, po, date);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteCustomerPrice(int priceType, GenericPrice price)
			throws ServerArchipelException {
		Main.getBean(PricesPDHelper.class).deleteCustomerPrice(priceType, price);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteCustomerDiscount(int priceType, GenericDiscount discount)
			throws ServerArchipelException {
		Main.getBean(PricesPDHelper.class).deleteCustomerDiscount(priceType, discount);
	}

	@Override
	public Map<Integer, Integer> getSpecificPriceListPriorities(long customerID, long ldate)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).getSpecificPriceListPriorities(customerID, date);
	}

	@Override
	public Map<Integer, Integer> getSpecificDiscountListPriorities(long customerID, long ldate)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).getSpecificDiscountListPriorities(customerID,
				date);
	}

	/*
	 * Finds the changes-per-week rent prices of the product list per customer that apply today.
	 */
	public List getCurrentCWRentPrices(ProductListPerCustomer plpc,
			boolean matchExactCustomerFrequency) throws ServerArchipelException {
		// Prices are looked up for today; the true flag and matchExactCustomerFrequency are passed
		// on as given.
		return Main.getBean(PricesPDHelper.class).findChangesPerWeekPrices(plpc,
				Date.valueOf(LocalDate.now()), true, matchExactCustomerFrequency);
	}

	public List getCurrentWashPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).findWashPrices(plpc,
				Date.valueOf(LocalDate.now()));
	}

	public Map<Integer, GenericPrice> getAllProductListPerCustomerPrices(ProductListPerCustomer plpc)
			throws ServerArchipelException {
		return contractService.getAllProductListPerCustomerPrices(plpc);
	}

	public GenericRentPrice getDefaultWearerInventoryPrice(int noOfChanges, long customerID,
			long productID, long sizeDefinitionID, long finishingMethodID, long ldate,
			boolean useSysSettingSetPricePerChange, boolean fromWearerInv)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);

		try {
			// The caller's wish only holds when the SETPRICEPERCHANGE setting is also on; any
			// failure reading it turns the flag off.
			useSysSettingSetPricePerChange = useSysSettingSetPricePerChange
					&& systemSettingsAndModulesMgr.getBooleanSettingValue("SETPRICEPERCHANGE");

		} catch (Exception e) {
			useSysSettingSetPricePerChange = false;
		}

		// Type 2 is the code loadAllPriceLines routes to the general rent price store; false is
		// passed before the two flags.
		return Main.getBean(PricesPDHelper.class).findChangesPerWeekPrice(2,
				noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date,
				false, useSysSettingSetPricePerChange, fromWearerInv);
	}

	public PersistentObject getPriceListPerMarketSegment(long id) throws ServerArchipelException {
		PriceListPerMarketSegment obj = new PriceListPerMarketSegment(id);
		pdPriceListPerMarketSegment.load(obj);
		return obj;
	}

	@AbsTransactional(doCommit = true)
	public long addPriceListPerMarketSegment(PriceListPerMarketSegment obj)
			throws ServerArchipelException {
		return pdPriceListPerMarketSegment.create(obj);
	}

	@AbsTransactional(doCommit = true)
	public void updatePriceListPerMarketSegment(PriceListPerMarketSegment obj)
			throws ServerArchipelException {
		pdPriceListPerMarketSegment.store(obj);
	}

	@AbsTransactional(doCommit = true)
	public void deletePriceListPerMarketSegment(long id) throws ServerArchipelException {
		pdPriceListPerMarketSegment.remove(id);
	}

	public int getSpecificPriceListPriority(long customerID, int priceType, long ldate)
			throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).getSpecificPriceListPriority(customerID,
				priceType, date);
	}

	public List<Season> getAllSeasonsForSeasonType(long seasonTypeID)
			throws ServerArchipelException {

		SeasonType st = new SeasonType(seasonTypeID);
		// The season type is loaded once and the same object is set on every season, so callers
		// can read type details without another query.
		pdSeasonType.loadInfo(st);

		List<Season> seasons = pdSeason.loadAll(seasonTypeID);

		Iterator<Season> it = seasons.iterator();
		while (it.hasNext()) {
			Season s = it.next();
			s.setSeasonType(st);
		}

		return seasons;
	}

	/*
	 * Returns all seasons for the given product/size/finishing method
	 */
	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID,
			long finishingMethodID) throws ServerArchipelException {
		return pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID);
	}

	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID,
			long finishingMethodID, boolean filterDate) throws ServerArchipelException {
		return pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID,
				filterDate);
	}

	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID,
			long finishingMethodID, boolean filterDate, boolean checkSize)
			throws ServerArchipelException {
		return pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID,
				filterDate, checkSize);
	}

	public List<Season> getSeasonsForPLPC(long customerID, long productID, long sizeID,
			long finishingMethodID, boolean filterDate, boolean checkSize)
			throws ServerArchipelException {

		return pdSeason.getSeasonsForPLPC(customerID, productID, sizeID, finishingMethodID,
				filterDate, checkSize);
	}

	@Override
	public boolean existsPLPCForSeasonType(long seasonTypeID) throws ServerArchipelException {
		return pdSeasonType.existsPLPCForSeasonType(seasonTypeID);
	}

	public List<Season> getAllPLPCSeasons(long plpcID) throws ServerArchipelException {

		long seasonTypeID = pdProductListPerCustomer.getSeasonTypeID(plpcID);

		// Returns null, not an empty list, when the PLPC has no season type.
		if (seasonTypeID <= 0) {
			return null;
		}

		SeasonType st = new SeasonType(seasonTypeID);
		pdSeasonType.loadInfo(st);

		List<Season> seasons = pdSeason.loadAll(seasonTypeID);

		Iterator<Season> it = seasons.iterator();
		while (it.hasNext()) {
			Season s = it.next();
			s.setSeasonType(st);
		}

		return seasons;
	}

	public boolean isCustomerVisited(long lvisitDate, long customerID, boolean checkNonBusinessDays)
			throws ServerArchipelException {

		Date visitDate = ABSDateUtils.fromLongToDate(lvisitDate);

		DeliverySchemeProcedures deliverySchemesProcedures = Main
				.getBean(DeliverySchemeProcedures.class);

		return deliverySchemesProcedures.isCustomerVisited(visitDate, customerID,
				checkNonBusinessDays);
	}

	public boolean isCustomerVisitedOrHasMovedInStop(long lvisitDate, long customerID,
			boolean checkNonBusinessDays, boolean weekCheck) throws ServerArchipelException {

		Date visitDate = ABSDateUtils.fromLongToDate(lvisitDate);

		DeliverySchemeProcedures deliverySchemesProcedures = Main
				.getBean(DeliverySchemeProcedures.class);

		return deliverySchemesProcedures.isCustomerVisitedOrHasMovedInStop(visitDate, customerID,
				checkNonBusinessDays, weekCheck);
	}

	@Override
	public List getProductsInServiceDataContainer(SelectionCriteria sc, boolean loadPrices,
			boolean loadRentalQuantity, boolean loadOnlyActivePlpc) throws ServerArchipelException {

		// Stays false when either setting read fails; both the COG charge setting and the value 2
		// for CHANGESWEEKRELATEDTOMAX are needed.
		boolean ssCOGEnabled = false;
		try {
			// The flag is only set to true if it is in effect. Otherwise, it stays false.
			ssCOGEnabled = systemSettingsAndModulesMgr
					.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK")
					&& systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") == 2;
		} catch (Exception e) {
		}

		int access = 0;
		try {
			access = systemSettingsAndModulesMgr.getIntSettingValue("PRICEACCESS");
		} catch (Exception e) {
		}
		// Prices are shown for a PRICEACCESS value above 1; a failed read leaves 0, hiding them.
		boolean displayPrices = access > 1;
		try {
			access = systemSettingsAndModulesMgr.getIntSettingValue("DISCOUNTACCESS");
		} catch (Exception e) {
		}
		// Discounts are shown only for DISCOUNTACCESS values 2 or 3.
		boolean displayDiscounts = (access == 2) || (access == 3);

		boolean recordOnSite = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");

		// The row helper gets the cache, the session language, the UNDERUSE module state and the
		// flags above, and formats each row of the result.
		ProductsInServiceTableRowHelper tableRowHelper = new ProductsInServiceTableRowHelper(
				appServerCache, getSession().getCurrentLanguage(),
				systemSettingsAndModulesMgr.hasModule(ABSModules.UNDERUSE), recordOnSite,
				ssCOGEnabled, displayPrices, displayDiscounts);

		ProductInServiceTableHelper helper = Main.getBean(ProductInServiceTableHelper.class);
		// The helper must be initialized with the row helper and load options before
		// dynamicGetCollection runs.
		helper.initialize(tableRowHelper, loadPrices, loadRentalQuantity, recordOnSite,
				loadOnlyActivePlpc);

		return helper.dynamicGetCollection(sc);
	}

	public List<String> getPriceIndexCodes(SelectionCriteria sc) throws ServerArchipelException {
		return pdGeneralPriceList.getPriceIndexCodes(sc);
	}

	public double getRentProductPricePerCustomer(long customerID, long productID)
			throws ServerArchipelException {
		// The rent price of the product for this customer is looked up for today.
		return Main.getBean(PricesPDHelper.class).findCustomerProductPrice(customerID, productID,
				Date.valueOf(LocalDate.now()));
	}

	public List existsProductListPerCustomer(ProductListPerCustomer plpc)
			throws ServerArchipelException {
		// Returns a two-element list: index 0 holds the integer result of the check, index 1 the
		// same plpc object that was passed in.
		int val = pdProductListPerCustomer.existsProductListPerCustomer(plpc);
		List al = new ArrayList(2);
		al.add(val);
		al.add(plpc);
		return al;
	}

	@Override
	public int existsPLPC(ProductListPerCustomer plpc) throws ServerArchipelException {
		// false is passed to the check; the overload below also passes sizeStar.
		return pdProductListPerCustomer.existsProductListPerCustomer(plpc, false);
	}

	@Override
	public int existsPLPC(ProductListPerCustomer plpc, boolean sizeStar)
			throws ServerArchipelException {
		return pdProductListPerCustomer.existsProductListPerCustomer(plpc, false, sizeStar);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void changeFinishingMethod(CallbackObject pl, String dialogCode,
			List<ProductListPerCustomer> plpcOld, List<ProductListPerCustomer> plpcNew,
			List<Integer> val, long minDepID, long maxDepID, long minDepCode, long maxDepCode,
			long minDipID, long maxDipID, long minDipCode, long maxDipCode, long minFunctionID,
			long maxFunctionID, String minFunctionCode, String maxFunctionCode, long reasonCodeID,
			String reasonCode, boolean includeAlsoPrices) throws ServerArchipelException {

		// All range bounds, reason code and the includeAlsoPrices flag go unchanged to
		// contractService.
		contractService.changeFinishingMethod(pl, dialogCode, plpcOld, plpcNew, val, minDepID,
				maxDepID, minDepCode, maxDepCode, minDipID, maxDipID, minDipCode, maxDipCode,
				minFunctionID, maxFunctionID, minFunctionCode, maxFunctionCode, reasonCodeID,
				reasonCode, includeAlsoPrices);
	}

    @Override
    @AbsTransactional(doCommit = true)
    public void connectTemplateMethod(CallbackObject pl, String dialogCode,
            ProductListPerCustomer plpc, WearerFunction wf,
            boolean bOverwriteExisting, boolean bAddFlagForMisingEmblem,
            boolean bRemoveFlagForMisingEmblem, Department min_Dep,
            Department max_Dep, boolean connectYN) throws ServerArchipelException {
        String LOG_DIRECTORY_CONNECTTMP = "Processes";
        ScheduledProcessLogFile processingLog = null;
        ProxyCallbackProgressListener proxyPL = null;
        try {
            //Message resources for process log file
            ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
            proxyPL = new ProxyCallbackProgressListener(pl);
            //Scheduled processing log
            int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
            long absLogProcessJobID = -1;
            AbsLogProcessJob absLogProcessJob = null;
            if (settingLogDestination > -1 && settingLogDestination != 1) {
                LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
                ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
                absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                absLogProcessJobID = absLogProcessJob != null ? absLogProcessJob.getID() : -1;
            }
            String logMask = ABSFileUtils.getUniqueMaskForLogFile();
            String folder = LOG_DIRECTORY_CONNECTTMP;
            // When a log folder is configured, the log goes into its Processes subfolder;
            // otherwise into a relative Processes folder.
            if (ABSFolders.getInstance().getLogFolder().length() > 0) {
                folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY_CONNECTTMP;
            }
            // The log file name tells connecting and disconnecting runs apart.
            if (connectYN) {
                processingLog = new ScheduledProcessLogFile("ConnectTemplateToWearer", logMask, absLogProcessJobID, settingLogDestination, folder);
            } else {
                processingLog = new ScheduledProcessLogFile("DisconnectTemplateFromWearer", logMask, absLogProcessJobID, settingLogDestination, folder);
            }
            proxyPL.startProcess();

            //Info for current entry
            contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblCustomer_Text"), 35, ' ') + ": " + ABSStringUtils.rightPad(String.valueOf(plpc.getCustomer().getNumber()), 12, ' ') + " " + plpc.getCustomer().getName());
            contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblProduct_Text2"), 35, ' ') + ": " + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + " " + String.valueOf(plpc.getProduct().getDescription(getSession().getCurrentLanguage())));
            contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblSizeDefinition_Text"), 35, ' ') + ": " + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 12, ' ') + " " + String.valueOf(plpc.getSizeDefinition().getDescription(getSession().getCurrentLanguage())));
            contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblFinishingMethod_Text"), 35, ' ') + ": " + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 12, ' ') + " " + String.valueOf(plpc.getFinishingMethod().getDescription(getSession().getCurrentLanguage())));
            contractService.showMessage(proxyPL, processingLog, "");

            contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblFromDepartment_Text"), 35, ' ') + ": " + ABSStringUtils.rightPad(String.valueOf(min_Dep.getNumber()), 12, ' ') + " " + min_Dep.getDescription());
            contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblToDepartment_Text"), 35, ' ') + ": " + ABSStringUtils.rightPad(String.valueOf(max_Dep.getNumber()), 12, ' ') + " " + max_Dep.getDescription());

            String swearerfunction = ABSStringUtils.rightPad(resPLPC.getString("msgWearerFunction"), 35, ' ') + ": ";
            // A null wearer function means all wearer functions, and the header says so.
            if (wf == null) {
                swearerfunction += resPLPC.getString("rbAllWearerFunction");
            } else {
                swearerfunction += " " + ABSStringUtils.rightPad(wf.getCode(), 12, ' ') + " " + wf.getDescription();
            }
            contractService.showMessage(proxyPL, processingLog, swearerfunction);

            if (connectYN) {
                if (bOverwriteExisting) {
                    contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("cbOverwriteExistingEmblem"), 35, ' ') + ": " + resPLPC.getString("msgYes"));
                } else {
                    contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("cbOverwriteExistingEmblem"), 35, ' ') + ": " + resPLPC.getString("msgNo"));
                }
                if (bAddFlagForMisingEmblem) {
                    contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("cbAddFlagforMissingEmblems"), 35, ' ') + ": " + resPLPC.getString("msgYes"));
                } else {
                    contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("cbAddFlagforMissingEmblems"), 35, ' ') + ": " + resPLPC.getString("msgNo"));
                }

            } else {
                if (bRemoveFlagForMisingEmblem) {
                    contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("cbRemoveFlagforMissingEmblems"), 35, ' ') + ": " + resPLPC.getString("msgYes"));
                } else {
                    contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("cbRemoveFlagforMissingEmblems"), 35, ' ') + ": " + resPLPC.getString("msgNo"));
                }
            }
            contractService.showMessage(proxyPL, processingLog, "   ");
            contractService.showMessage(proxyPL, processingLog, "   ");

            Flag flagMissingEmblem = null;
            // Adding or removing the missing-emblem flag needs auto flag 11; without it the run
            // stops with an error before any inventory is touched.
            if (bAddFlagForMisingEmblem || bRemoveFlagForMisingEmblem) {
                flagMissingEmblem = appServerCache.getAutoFlag(11);

                if (flagMissingEmblem == null) {
                    contractService.showErrorMessage(null, processingLog, resPLPC.getString("msgMissingFlagEmblem"));
                    throw new ServerArchipelException(resPLPC.getString("msgMissingFlagEmblem"));
                }
            }
            // -1 stands for no wearer function filter.
            long wfID = -1;
            if (wf != null) {
                wfID = wf.getID();
            }

            long sizeID = -1;
            // Size "*" searches all sizes, passed as -1.
            if (!"*".equals(plpc.getSizeDefinition().getCode())) {
                sizeID = plpc.getSizeDefinition().getID();
            }
            List winvForEmblem = pdWearerInventory.getAllWearerInventoriesForUpdateEmblem(
                    plpc.getCustomer().getID(), plpc.getProduct().getID(),
                    sizeID,
                    plpc.getFinishingMethod().getID(),
                    wfID, bOverwriteExisting, min_Dep.getNumber(),
                    max_Dep.getNumber(), connectYN);
            // No matching wearer inventories ends the run with an error message.
            if (winvForEmblem == null || winvForEmblem.isEmpty()) {
                String msg = resPLPC.getString("msgNoWearerInvForEmployee");
                contractService.showErrorMessage(null, processingLog, msg);
                throw new ServerArchipelException("", msg);
            }
            proxyPL.setNoOfUnitsBar(winvForEmblem.size());
            Iterator it = winvForEmblem.iterator();
            long lastWearerID = -1;
            while (it.hasNext()) {
                proxyPL.incrementBar();
                WearerInventory winv = (WearerInventory) it.next();
                // The wearer heading is printed only when the wearer changes from the previous
                // inventory, so one heading appears per run of consecutive inventories of the same
                // wearer.
                if (lastWearerID != winv.getWearerEmployment().getWearer().getID()) {
                    contractService.showMessage(proxyPL, processingLog, resPLPC.getString("msgWearer") + " " + winv.getWearerEmployment().getWearer().getWearerNumber() + " " + winv.getWearerEmployment().getWearer().getFullName());
                    lastWearerID = winv.getWearerEmployment().getWearer().getID();

                }
                long emblemTemplateID;
                if (connectYN) {
                    // Connecting sets the PLPC's emblem template; disconnecting passes -999
                    // instead of a template id.
                    emblemTemplateID = plpc.getEmblemTemplate().getID();
                } else {
                    emblemTemplateID = -999;
                }
                String sizeCode = plpc.getSizeDefinition().getCode();
                // With a "*" PLPC size the message shows the inventory's own size code.
                if ("*".equals(plpc.getSizeDefinition().getCode())) {
                    sizeCode = winv.getSizeDefinition().getCode();
                }
                String productSizeFm = resPLPC.getString("lblProduct_Text2") + ": " + plpc.getProduct().getCode() + ", "
                        + resPLPC.getString("lblSizeDefinition_Text") + ": " + sizeCode + ", "
                        + resPLPC.getString("lblFinishingMethod_Text") + ": " + plpc.getFinishingMethod().getCode();
                if (pdWearerInventory.updateEmblem(winv.getID(), emblemTemplateID)) {
                    contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgWearerInvForEmployee") + " " + winv.getWearerEmployment().getSequenceNumber() + " " + productSizeFm + " " + resPLPC.getString("msgUpdated"));
                } else {
                    contractService.showErrorMessage(proxyPL, processingLog, resPLPC.getString("msgWearerInvForEmployee") + " " + winv.getWearerEmployment().getSequenceNumber() + " " + productSizeFm + " " + resPLPC.getString("msgErrorUpdate"));
                }
                // Open work orders for this employment and product are listed, separated by "; ".
                List wolist = pdWorkOrder.existsNotCompletedWorkOrders(winv.getWearerEmployment().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
                String workorder = "";
                StringBuilder sb = new StringBuilder(workorder);
                if (wolist != null) {
                    Iterator it1 = wolist.iterator();
                    while (it1.hasNext()) {
                        sb = sb.append(it1.next() + "; ");
                    }
                    workorder = String.valueOf(sb);
                    if (!"".equals(workorder)) {
                        contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgWorkOrders") + " " + workorder);
                    }
                }
                if (bAddFlagForMisingEmblem || bRemoveFlagForMisingEmblem) {
                    // The unique items affected by the flag change are returned as a string and
                    // printed when it is not empty.
                    String uniqueitems = pdWearerInventory.getUniqueItemForUpdateEmblem(
                            winv.getID(), flagMissingEmblem.getID(), connectYN);
                    if (!"".equals(uniqueitems)) {
                        contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgUniqueItems") + " " + uniqueitems);
                    }
                }
            }
            contractService.showMessage(proxyPL, processingLog, "  ");
            contractService.showMessage(proxyPL, processingLog, "  ");
        } finally {
            // Listener and log file are closed in separate try blocks, so a failure closing one
            // still lets the other close.
            try {
                if (proxyPL != null) {
                    proxyPL.endProcess(getSession());
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
            try {
                if (processingLog != null) {
                    processingLog.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
            }

        }

    }

    @Override
    public boolean existsNotCompletedWorkOrders(List<DTOWearerProduct> wearerInvetories) {
        // A null or empty list returns false at once.
        if (wearerInvetories == null || wearerInvetories.isEmpty()) {
            return false;
        }
        boolean b =  false;
        try {
            DTOWearerProduct wi = null;
            List data = null;
            Iterator it = wearerInvetories.iterator();
            // Stops at the first inventory with open work orders.
            while (!b && it.hasNext()) {
                wi = (DTOWearerProduct)it.next();
                data = pdWorkOrder.existsNotCompletedWorkOrders(wi.getID(), wi.getProductId(), wi.getSizeId(), wi.getFinshingMethodId());
                b = data != null && !data.isEmpty();
            }
        } catch (Exception e) {
            // A failure is logged and the result found so far is returned, false if none was found
            // yet.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        return b;
    }

    public long getNextDeliveryDateForRouteStop(long ldate, long routeStopID, int dayOfWeek, long customerId) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        List deliverySchemes = pdDeliveryScheme.getDeliverySchemesPerRouteStop(routeStopID);
        // The search starts at the first date after the given date that falls on dayOfWeek.
        Date startDate = ABSDateUtils.getNextDayAfterDate(date, dayOfWeek);
        // A route stop without delivery schemes gives that start date directly.
        if (deliverySchemes == null || deliverySchemes.isEmpty()) {
            return ABSDateUtils.fromDateToLong(startDate);
        }
        Date currentDate = Date.valueOf(LocalDate.now());
        Date firstDate = startDate;
        int startYear = ABSDateUtils.getYearNumber(startDate);
        // As RouteAndDateDeterminationService walks the scheme weeks: two calendar years at most, then the start date
        while (ABSDateUtils.getYearNumber(startDate) <= startYear + 2) {
            Iterator it = deliverySchemes.iterator();
            while (it.hasNext()) {
                DeliveryScheme ds = (DeliveryScheme) it.next();
                int year = ABSDateUtils.getYearNumberOfWeek(startDate);
                int week = ABSDateUtils.getWeekNumber(startDate);
                // For each week, each scheme is asked whether the week's year and week number is a
                // delivery week under its frequency and offset.
                if (deliverySchemesProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())) {
                    Calendar cal = ABSCalendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.WEEK_OF_YEAR, week);
                    cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                    // Only dates from today on are accepted; earlier delivery weeks are skipped.
                    if (ABSDateUtils.compareSQLDates(cal.getTime(), currentDate) >= 0) {
                        long deliveryDate = ABSDateUtils.fromDateToLong(new Date(cal.getTime().getTime()));
                        //no customer as filter for delivery date but in general
                        if(customerId == -1) {
                            return deliveryDate;
                        } else if (customerId > 0 && customerService.isCustomerDeliveredOnDate(customerId, deliveryDate)) {
                            return deliveryDate;
                        }
                    }

                }
            }
            // Each round moves one week on; the first matching scheme and week wins.
            startDate = ABSDateUtils.getDatePlusWeeks(startDate, 1);
        }
        // Without any match within the limit the first start date is returned.
        return ABSDateUtils.fromDateToLong(firstDate);
    }

    @Override
    public long getNextDeliveryDateWithRouteStop(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);

        return ABSDateUtils.fromDateToLong(contractService.getNextDeliveryDateWithRouteStop(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID));
    }

    @Override
    public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException {
        // Wearer, PLPC and the plant fallback flag go unchanged to contractService, which builds
        // the DTO.
        return contractService.getNextDeliveryDateWithRouteStopFromWearer(ldate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, wearerID, plpcID, useCustomerPlantWhenNoPlpc);
    }

    @Override
    public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(long startDateL, long processingPlantID, long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        Date startDate = ABSDateUtils.fromLongToDate(startDateL);
        // Only the start date is converted; everything else goes to the service as received.
        return contractService.getNextDeliveryDateAndRouteStop(startDate, processingPlantID, customerID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void copyPLPCFromPriceList(long customerID, long generalPriceListID, long startDate) throws ServerArchipelException {
        // Copies the general price list's lines into the customer's PLPC from the given start date
        // on.
        pdProductListPerCustomer.copyPLPCFromPriceList(customerID, generalPriceListID, ABSDateUtils.fromLongToDate(startDate));
    }
	
	@Override
	public List loadAllPriceLines(GeneralPriceList priceList, SelectionCriteria sc) throws ServerArchipelException{
		List generalPriceLines;
		// pick the price line store that matches the price list type
		switch (priceList.getPriceType()) {
			case 1:
				generalPriceLines = pdGeneralWashPrice.loadAll(priceList.getID(), sc);
			break;
			case 2:
				generalPriceLines = pdGeneralRentPrice.loadAll(priceList.getID(), sc);
			break;
			case 3:
				generalPriceLines = pdGeneralReplacementPrice.loadAll(priceList.getID(), sc);
			break;
			case 4:
				generalPriceLines = pdGeneralSalesPrice.loadAll(priceList.getID(), sc);
			break;
			case 5:
				generalPriceLines = pdGeneralWeightPrice.loadAll(priceList.getID(), sc);
			break;			
			case 6:
				generalPriceLines = pdGeneralRepairPrice.loadAll(priceList.getID(), sc);
			break;
			case 7:
				generalPriceLines = pdGeneralEmblemPrice.loadAll(priceList.getID(), sc);
			break;
			case 9:
				generalPriceLines = pdGeneralInsurancePrice.loadAll(priceList.getID(), sc);
			break;			
			case 10:
				generalPriceLines = pdGeneralSpecialChargePrice.loadAll(priceList.getID(), sc);
			break;
			case 12:
				generalPriceLines = pdGeneralSpecSizeChargePrice.loadAll(priceList.getID(), sc);
			break;
			case 13:
				generalPriceLines = pdGeneralContainerRentPrice.loadAll(priceList.getID(), sc);
			break;
			case 14:
				generalPriceLines = pdGeneralContainerDelPrice.loadAll(priceList.getID(), sc);
			break;
			case 15:
				generalPriceLines = pdGeneralContainerRetCredit.loadAll(priceList.getID(), sc);
			break;
			case 16:
				generalPriceLines = pdGeneralServiceEventPrice.loadAll(priceList.getID(), sc);
			break;
			case 17:
				generalPriceLines = pdGeneralContainerRepPrice.loadAll(priceList.getID(), sc);
			break;
			// Codes not listed, such as 8 and 11, give null rather than an empty list.
			default:
				generalPriceLines = null;
			break;
		}
		return generalPriceLines;
	}

	public void inheritPriceListMA(CallbackObject pl, boolean firstCall, boolean commitSuccesFull, boolean rollback,
                                   PriceListPerCustomer priceListPerCustomerMA,PriceListPerCustomer priceListPerCustomer) throws ServerArchipelException {

		// Argument order differs from this method's: the callback goes third to the inherit
		// process.
		Main.getBean(InheritPriceListFromMAInterface.class).inheritPriceListMA(firstCall, commitSuccesFull, rollback,
				pl, priceListPerCustomerMA, priceListPerCustomer);

	}

	@Override
	@AbsTransactional(doCommit=true)
	public long addResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode resValSchemePerPLPCReasonCode)
			throws ServerArchipelException {
		return pdResValSchemePerPLPCReasonCode.create(resValSchemePerPLPCReasonCode);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void updateResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode resValSchemePerPLPCReasonCode)
			throws ServerArchipelException {
		pdResValSchemePerPLPCReasonCode.store(resValSchemePerPLPCReasonCode);
		
	}

	@Override
	public PersistentObject getResValSchemePerPLPCReasonCode(long id) throws ServerArchipelException {
		ResValSchemePerPLPCReasonCode obj = new ResValSchemePerPLPCReasonCode();
		obj.setID(id);
		pdResValSchemePerPLPCReasonCode.load(obj);
		return obj;
	}
	
	@Override
	public List<ResValSchemePerPLPCReasonCode> loadAllResValSchemePerPLPCReasonCode(long plpcID)
			throws ServerArchipelException {
		return pdResValSchemePerPLPCReasonCode.loadAllResValSchemePerPLPCReasonCodes(plpcID);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void deleteResValSchemePerPLPCReasonCode(long id)
			throws ServerArchipelException {
		pdResValSchemePerPLPCReasonCode.remove(id);

	}

	@Override
	public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long resValSchemePerPLPCReasonCodeID, long reasonCodeID)
			throws ServerArchipelException {
		return pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(resValSchemePerPLPCReasonCodeID, reasonCodeID);
	}

	@Override
	public boolean isWashCOGPriceDefined() throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).isWashCOGPriceDefined();
	}

	@Override
	public List<Product> getAllProductsWithCOGPrice(long customerID, boolean filterForInternalCalcAndBatchJob)
			throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllProductsWithCOGPrice(customerID,filterForInternalCalcAndBatchJob);
	}

	@Override
	public List<SizeDefinition> getAllSizesWithCOGPrice(long productID) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllSizesWithCOGPrice(productID);
	}

	@Override
	public List<FinishingMethod> getAllFinMethodsWithCOGPrice(long productID, long sizeDefinitionID)
			throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllFinMethodsWithCOGPrice(productID, sizeDefinitionID);
	}

	@Override
	public List<ProductListPerCustomer> getAllProductListPerCustomer(long customerID, List<Integer> merchanType, List<Integer> billType, boolean filterForInternalCalcAndBatchJob) throws ServerArchipelException {
		return pdProductListPerCustomer.getAllProductListPerCustomer(customerID, merchanType, billType, filterForInternalCalcAndBatchJob);
	}

	/**
	 * Adds a new uniquely coded plpc for a customer with the below parameters, and makes sure the
	 * product group and the activity of the product are linked to the customer.
	 * Some values needed are taken from configuration.
	 * 
	 * @param customerID
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 * @return the new plpc.
	 * @throws ServerArchipelException if no business unit activity is defined for the product's activity
	 */
	@Override
	@AbsTransactional(doCommit=true)
	public ProductListPerCustomer createPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		
		// Today is used as the active date and again for the optional contact record at the end.
		Date date = Date.valueOf(LocalDate.now());
		
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(customer);

		Product product = new Product(productID);
		// The product's group is loaded as well, because residual value, product group and
		// activity links below read it.
		pdProduct.loadInfo(product);
		
		//fill in product group
		pdProductGroup.loadInfo(product.getProductGroup());
		
		ProductListPerCustomer plpc = new ProductListPerCustomer();

		//setting customer info in plpc
		plpc.setCustomer(customer);
		
		//setting product info in plpc
		plpc.setProduct(product);
		
		//setting sizeDefinition info in plpc
		SizeDefinition sizeDefinition = new SizeDefinition(sizeDefinitionID);
		pdSizeDefinition.loadInfo(sizeDefinition);
		plpc.setSizeDefinition(sizeDefinition);
		
		// setting finishingMethod info in plpc
		FinishingMethod finishingMethod = new FinishingMethod(finishingMethodID);
		pdFinishingMethod.loadInfo(finishingMethod);
		plpc.setFinishingMethod(finishingMethod);
		
		// setting other information for plpc
		plpc.setDateActive(date);
		plpc.setDateInactive(ABSDateUtils.getABSMaxDate());
		plpc.setCodeUniquely(true);
		plpc.setBillingMethod(4);
		// Delayed even exchange comes from the customer's return-garments value, and the
		// customer-related flag is set when that customer value is nonzero.
		plpc.setDelayedEvenExchange(customer.getReturnGarments());
		plpc.setCustomerRelated(customer.getCustomerRelated()!=0);
		
		//setting residual value information for plpc
		long rvsID = pdDefResidualValueScheme.getDefaultResidualValueID(customer.getMarketSegment().getID(), product.getProductGroup().getID());
		if (rvsID>0) plpc.setResidualValueScheme(new ResidualValueScheme(rvsID));
		
		//setting onSiteInventory & other fields for plpc
		plpc.setOnSiteInventoryCount(false);
		plpc.setPercentageAfterDepreciation(0);
		plpc.setSoilCountMethod(0);
		plpc.setInventoryBillingType(1);
		plpc.setReturnStockAllowed(false);
		plpc.setChargeWashesOnlyForCOG(3);
		
		// create a new plpc and store it
		pdProductListPerCustomer.create(plpc);
		
		//setting and storing product group per customer
		ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
		pgpc.setCustomer(customer);
		pgpc.setProductGroup(product.getProductGroup());
		try {
			// NoDataFoundException means the customer has no link to this product group yet, so an
			// active link is created.
			pdProductGroupPerCustomer.loadInfo(pgpc,false);
		} catch (NoDataFoundException ndfe) {
			pgpc.setActive(true);
			pdProductGroupPerCustomer.create(pgpc);
		}
		
		//setting and storing activity per customer
		CustomerActivities ca = new CustomerActivities();
		ca.setCustomer(customer);
		ca.setActivity(product.getProductGroup().getActivity());
		ca.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
		try {
			// A missing customer activity for the current business unit is created from the
			// business unit activity.
			pdCustomerActivities.loadInfo(ca);
		} catch (NoDataFoundException ndfe) {
			BusinessUnitActivities bua = pdBusinessUnitActivities.loadBUA(product.getProductGroup().getActivity().getID(), getSession().getCurrentBusinessUnit().getID());
			// The invoice business unit comes from the business unit activity; without one an
			// exception is raised after the PLPC insert above.
			if (bua!=null) {
				ca.setInvoiceBusinessUnit(bua.getInvoicedbyBussinesUnit());
				ca.setCutOffDate(null);
				ca.setFinalInvoiceCreated(false);
				pdCustomerActivities.create(ca);				
			} else throw new ServerArchipelException("Plpc not created, business unit activity not defined for activity ID "+product.getProductGroup().getActivity().getID(), ndfe);
		}
		
		// The stored PLPC is reloaded so the returned object carries the values as saved.
		pdProductListPerCustomer.load(plpc);
		
		//creating the cog per contact right after the creation of new plpc if the contact manager module is enabled and the business unit is set up for it
		if (contractService.hasModuleContactManager()) {
			BusinessUnit businessUnit = getSession().getCurrentBusinessUnit();
			// A contact for the soil count is created only with the contact manager module and a
			// business unit set to 2 or 3.
			if (businessUnit.getCreateContactCOG() == 2 || businessUnit.getCreateContactCOG() == 3) {
				billingService.createContactForSoilCount(plpc.getCustomer(), date, plpc.getProduct().getCode(), 
						plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getCode(), 1, 1);	
			}
		}
		
		return plpc;
	}

	// ******** StandardDelivery ********

	/** Retrieve min info of standard delivery, its min fields needed in web:
	 *  id, deliveryPointID, customerID, all standard delivery history lines with products:
	 *  product code and description.
	 */
	@Override
	public PersistentObject getStandardDeliveryMinInfoForWeb(long id, WebLanguagesDTO webLanguagesDTO, boolean onlyForNormStock) throws ServerArchipelException {
		Date cDate = Date.valueOf(LocalDate.now());

		// standard del
		StandardDelivery standardDelivery = pdStandardDelivery.getStandardDeliveryMinInfoForWeb(id);
		
		// load the del lines with their products
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		sdlLoadDTO.setId(id);
		sdlLoadDTO.setDate(cDate);
		sdlLoadDTO.setWebUserLanguageID(webLanguagesDTO.getWebUserLanguageID());
		sdlLoadDTO.setWebUserPlantLanguageID(webLanguagesDTO.getWebUserPlantLanguageID());
		sdlLoadDTO.setEndPLPC(true);
		// Lines are loaded for today in the web user's and plant languages.
		sdlLoadDTO.setFromWeb(true);
		
		standardDelivery.setAllStandardDeliveryHistories(pdStandardDeliveryLine.loadAll(sdlLoadDTO));
		
		if (standardDelivery.getAllStandardDeliveryHistories()!=null) {
			Iterator it = standardDelivery.getAllStandardDeliveryHistories().iterator();
			StandardDeliveryLine sdl = null;
			ProductListPerCustomer plpc = null;
			while (it.hasNext()) {
				sdl = (StandardDeliveryLine)it.next();
				
				// if only norm stock order is requested then remove the delivery PCs with order method different from norm stock
				if (onlyForNormStock && sdl.getProductListPerDistrPoint().getOrderingMethod()!=1) {
					it.remove();
					continue;
				}
				
				// A line linked to a PLPC uses it directly; otherwise the PLPC active today for
				// the customer, product, size and finishing method is looked up.
				if (sdl.getProductListPerCustomerID()>0) {
					plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
					pdProductListPerCustomer.loadInfo(plpc);
				} else {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(
							cDate, 
							standardDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
							sdl.getProductListPerDistrPoint().getProduct().getID(),
							sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
							sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
				}
				
				if (plpc!=null) {
					// A PLPC custom code replaces the product code shown.
					if (plpc.getCustomCode()!=null) {
						sdl.getProductListPerDistrPoint().getProduct().setCode(plpc.getCustomCode());
					}
					if (plpc.getCustomDescription()!=null) {
						// A custom description replaces all descriptions with type 'X' entries in
						// both the web user and plant languages.
						sdl.getProductListPerDistrPoint().getProduct().removeAllDescriptions();
						sdl.getProductListPerDistrPoint().getProduct().addDescription(
								new DescriptionObject('X', new Language(webLanguagesDTO.getWebUserLanguageID()), plpc.getCustomDescription()));		
						sdl.getProductListPerDistrPoint().getProduct().addDescription(
								new DescriptionObject('X', new Language(webLanguagesDTO.getWebUserPlantLanguageID()), plpc.getCustomDescription()));		
					}
				}	
			}

			// Only one line per PLPD is kept in norm-stock mode, the first in load order; an empty
			// result becomes null.
			if (onlyForNormStock) {
				List allLines = standardDelivery.getAllStandardDeliveryHistories();
				if (allLines == null) allLines = new ArrayList<StandardDeliveryLine>();
				List<Long> newLines = new ArrayList<Long>();
				it = allLines.iterator();
				while (it.hasNext()) {
					sdl = (StandardDeliveryLine)it.next();
					if (newLines.contains(sdl.getProductListPerDistrPoint().getID())) {
						it.remove();//here the standard delivery line is removed
					} else {
						newLines.add(sdl.getProductListPerDistrPoint().getID());
					}
				}
				if (allLines.isEmpty()) allLines = null;
				standardDelivery.setAllStandardDeliveryHistories(allLines);
			}
		}
		return standardDelivery;
	}


	@Override
	public boolean isPLPCUniqueCoded(long customerID) throws ServerArchipelException {
		return pdProductListPerCustomer.isPLPCUniqueCoded(customerID);
	}

	@Override
	public List<ContractCustomer> loadAllContractCustomers(long customerID, boolean onlyShowActive) throws ServerArchipelException {
		return pdCustomerContracts.loadAll(customerID, onlyShowActive);
	}

	@Override
	public List<Contract> loadAllAvailableContracts(SelectionCriteria sc, int filterBy, String value,
			long currentCustomerID, long loggedInCustomerID) throws ServerArchipelException{
		return pdCustomerContracts.loadAllAvailableContracts(sc, filterBy, value, currentCustomerID, loggedInCustomerID);
	}

	@Override
	@AbsTransactional (doCommit = true)
	public void storeAllContractCustomer(long customerID, List<ContractCustomer> contracts) throws ServerArchipelException {
		// The customer id is not passed on; the list is stored as given.
		pdCustomerContracts.storeContractCustomer(contracts);
	}

	@Override
	@AbsTransactional (doCommit = true)
	public void putEndDateOnCustPriceLists(ContractCustomer contractCust, boolean insertEndDate) throws ServerArchipelException {
		pdCustomerContracts.putEndDateOnCustPriceLists(contractCust, insertEndDate);
	}
	
	@Override
	public List getAllContractsForSearchFieldTable(SelectionCriteria sc) throws ServerArchipelException {
		ContractTablePDHelper pdContractTableHelper = Main.getBean(ContractTablePDHelper.class);
		return pdContractTableHelper.dynamicGetCollectionForSearchField(sc);
	}

	@Override
	public PersistentObject getContract(long id) throws ServerArchipelException {
		Contract contract = new Contract();
		contract.setID(id);
		pdContract.load(contract);
		return contract;
	}

	@Override
	public List<GeneralPriceList> getAllGeneralPriceListsForCombo_MA(SelectionCriteria sc) throws ServerArchipelException {
		return pdGeneralPriceList.getCollectionForCombo_MAManagement(sc);
	}

	@Override
	public List<ContractPriceList> getAllContractPriceLists(long generalPriceListID) throws ServerArchipelException{
		return pdContractPriceList.getAllContractPriceLists(generalPriceListID);
	}

	@Override
	public boolean isProductDefinedInCustomerContract(long productID, long customerID) throws ServerArchipelException {
		return pdContractPriceList.isProductDefinedInCustomerContract(productID, customerID);
	}

	@Override
	public boolean isProductDefinedInPriceListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		return pdPriceListPerCustomer.isProductDefinedInPriceListPerCustomer(customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	@Override
	public List<GeneralPriceList> getContractPriceLists(SelectionCriteria sc,  long contractID) throws ServerArchipelException {
		return contractService.getContractPriceLists(sc, contractID);
	}

    public PersistentObject getContractAndBothPricelists(long contractCustID, long contractID) throws ServerArchipelException
    {
        Contract contract = new Contract( );
        ContractCustomer contractC = null;
        // A positive contract customer id takes priority: the contract id is read from it and the
        // argument is ignored.
        if (contractCustID > 0L) {
            contractC = new ContractCustomer();
            contractC.setID(contractCustID);
            try {
                pdCustomerContracts.loadInfo(contractC);
                contractID = contractC.getContractID( );
            } catch (Exception e) {
                // A failed contract customer load is handled and null is returned.
                ExceptionHandlerServer.handle(e);
                return null;
            }
        }
        contract.setID(contractID);
        // Info, details, address and employee data are loaded into the same contract object in
        // sequence.
        pdContract.loadInfo( contract );

        pdContract.loadDetails( contract );
        if (contract.getAddress() != null){
            pdAddress.load(contract.getAddress());
        }
        pdContract.loadEmployeeData(contract);
        SelectionCriteria sc = new SelectionCriteria( );
        // Amendments and purchase orders are filtered by contract id.
        sc.addCondition( "CONTRACT_ID", 1, Long.valueOf(contract.getID( )), 9 );
        contract.setContractAmendments( pdContractAmendment.getCollection( sc ) );
        sc = new SelectionCriteria( );
        sc.addCondition( "code", 1, contract.getCode( ), 9 );
        if (contractC != null) {
            contract.setCustomerContractCache(contractC);
        }
        sc = new SelectionCriteria();
        sc.addCondition("CONTRACT_ID", 1, Long.valueOf(contract.getID()), 9);
        contract.setContractPurchaseOrderList(pdContractPurchaseOrder.getCollection(sc));
        // The active contract customers are attached last.
        contract.setContractCustomer(pdContractCustomer.getAlInfoForActiveContractCustomersByContractID(contract.getID()));
        return contract;
    }

    public ContractCustomer getActiveCustomerContract(long customerID, long lDate) throws ServerArchipelException
    {
        Date dDate = ABSDateUtils.fromLongToDate(lDate);
        return pdCustomerContracts.getActiveContractCustomer(customerID, dDate);
    }

    @AbsTransactional(doCommit = true)
    public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException
    {
        contractService.updateContractAndBothPricelists(contract);
    }

    @AbsTransactional(doCommit = true)
    public String addContractAndBothPricelists(Contract contract) throws ServerArchipelException
    {
        return contractService.addContractAndBothPricelists(contract);
    }

    public PersistentObject getContractAmendment( long id ) throws ServerArchipelException
    {
        ContractAmendment obj = new ContractAmendment( id );
        pdContractAmendment.load( obj );
        return obj;
    }

    @AbsTransactional(doCommit = true)
    public void updateContractAmendment( ContractAmendment obj ) throws ServerArchipelException
    {
        pdContractAmendment.store( obj );
    }

    @AbsTransactional(doCommit = true)
    public long addContractAmendment( ContractAmendment obj ) throws ServerArchipelException
    {
        return pdContractAmendment.create( obj );
    }

    @AbsTransactional( doCommit = true )
    public void deleteContractAmendment( long id ) throws ServerArchipelException
    {
        pdContractAmendment.remove( id );
    }

    public List<GeneralPriceList> getAllGeneralPriceListsForContractPriceListCombo(int priceType, long contractID, long contractCurrencyID) throws ServerArchipelException
    {
        return pdGeneralPriceList.getAllGeneralPriceListsForContractPriceListCombo(priceType, contractID, contractCurrencyID);
    }


    public String getMaxNumericCodeForType(int priceType) throws ServerArchipelException
    {
        return pdGeneralPriceList.getMaxNumericCodeForType(priceType);
    }

    @AbsTransactional(doCommit = true)
    public void inactivateContractPriceList(ContractPriceList cpl, boolean putEndDateOnCustomerPriceList) throws ServerArchipelException
    {
        // Dates and flags are passed as ids from the contract price list.
        pdGeneralPriceList.inactivateContractPriceList(cpl.getID(), cpl.getContract().getID(), cpl.getGeneralPriceList().getID(), cpl.getEndDate(), putEndDateOnCustomerPriceList);
    }

    @AbsTransactional(doCommit = true)
    public long connectGeneralPriceList(ContractPriceList cpl, long gplID) throws ServerArchipelException
    {
        GeneralPriceList gpl = new GeneralPriceList(gplID);
        pdGeneralPriceList.loadInfo(gpl);
        // The general price list's usage is set to 0 before the link is created; a list already at
        // 0 is not stored again.
        if(gpl.getUsage() != 0) {
            gpl.setUsage(0);
            pdGeneralPriceList.store(gpl);
        }
        return pdContractPriceList.create(cpl);
    }

    @AbsTransactional(doCommit = true)
    public void updateGeneralAndContractPriceList(PersistentObject obj) throws ServerArchipelException
    {
        GeneralPriceList gpl = (GeneralPriceList)obj;
        ContractPriceList cpl = gpl.getContractPriceList();
        pdGeneralPriceList.store(gpl);

        if(cpl != null) {
            cpl.setGeneralPriceList(gpl);
            ContractPriceList oldCpl = new ContractPriceList(cpl.getID());
            // The old contract price list is loaded before the store, so its start date can still
            // be compared.
            pdContractPriceList.loadContractPriceList(oldCpl, false);

            pdContractPriceList.store(cpl);

            // A changed start date is passed on to customer price lists that use this general
            // price list.
            if(ABSDateUtils.compareSQLDates(oldCpl.getStartDate(), cpl.getStartDate()) != 0) {
                pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(gpl.getID(), cpl.getStartDate());
            }
        }
    }

    @AbsTransactional(doCommit = true)
    public DTOGeneralAndContractPriceListID addGeneralAndContractPriceList(PersistentObject obj) throws ServerArchipelException
    {
        boolean hasMasterAccountManagementModule = systemSettingsAndModulesMgr.hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
        // With master account management up to 10 save attempts are made, otherwise 1.
        int saveMaxNR = hasMasterAccountManagementModule ? 10 : 1;

        GeneralPriceList gpl = (GeneralPriceList) obj;
        DTONumber result = new DTONumber(0L, -1L, String.valueOf(false));
        int currentSaveNr = 0;

        // each attempt runs in its own transaction; a duplicate code triggers a retry with a new code
        while(!Boolean.parseBoolean(result.getName())) {
            try {
                // Calling through the proxy lets the REQUIRES_NEW setting of
                // processGeneralPriceList apply to each attempt.
                currentSaveNr =  runThroughProxy(this).processGeneralPriceList(saveMaxNR, gpl, result, currentSaveNr);
            } catch (TransactionShouldNotBeCommittedException e){
                // A TransactionShouldNotBeCommittedException marks a retry: the counter goes up
                // and the loop runs again with the new code.
                currentSaveNr++;
            }
            catch (ServerArchipelException ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        if (!Boolean.parseBoolean(result.getName())) {
            return new DTOGeneralAndContractPriceListID( result.getID(), -1L);
        }

        // After success the contract price list, if any, is linked to the new general price list
        // and customer lists get its start date.
        gpl.setID(result.getID());
        ContractPriceList cpl = gpl.getContractPriceList();

        if(cpl != null) {
            cpl.setGeneralPriceList(gpl);
            pdContractPriceList.create(cpl);
            pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(gpl.getID(), cpl.getStartDate());
        }
        return new DTOGeneralAndContractPriceListID(gpl.getID(), cpl != null ? cpl.getID() : -1L);
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public int processGeneralPriceList(int saveMaxNR, GeneralPriceList gpl, DTONumber result, int currentSaveNr) throws ServerArchipelException
    {
        try {
            // The id is stored in result before the special-size prices are created, so result can
            // carry an id even if a later step fails.
            result.setID(pdGeneralPriceList.create(gpl));
            gpl.setID(result.getID());
            contractService.createSpecialSizePrices(gpl);
            // "true" as result name is what ends the retry loop in addGeneralAndContractPriceList.
            result.setName(String.valueOf(true));
        } catch (UniqueConstrainedException ex) {
            // Example with saveMaxNR 10: the first 9 duplicates fetch a new numeric code and
            // signal a retry; the 10th is handled as an error. With saveMaxNR 1 the first
            // duplicate is handled at once.
            if(++currentSaveNr != saveMaxNR) {
                gpl.setCode(getMaxNumericCodeForType(gpl.getPriceType()));
                throw new TransactionShouldNotBeCommittedException();
            } else {
                ExceptionHandlerServer.handle(ex);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return currentSaveNr;
    }

    public boolean matchDeliveryScheme(DeliveryScheme dScheme1, DeliveryScheme dScheme2) throws ServerArchipelException
    {
        return pdDeliveryScheme.matchDeliveryScheme(dScheme1, dScheme2);
    }

    public List<Stop> getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, long processingBusinessUnitID) throws ServerArchipelException
    {
        // false is passed for checking stops without distribution point.
        return pdStop.getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, false, processingBusinessUnitID);
    }

    public List<Stop> getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, boolean checkStopsWihtoutDistributionPoint, long processingBusinessUnitID) throws ServerArchipelException
    {
        return pdStop.getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, checkStopsWihtoutDistributionPoint, processingBusinessUnitID);
    }

    public boolean getStopForCustomerForDate(long customerID, long drivingDate, boolean checkRouteStop) throws ServerArchipelException
    {
        Stop stopOnDate = pdStop.getStopForCustomerForDate(customerID, ABSDateUtils.fromLongToDate(drivingDate), checkRouteStop);
        // True when the customer has a stop on the driving date.
        return stopOnDate != null;
    }

    public List<PriceListPerCustomer> getPriceListsPerContractCustomer(SelectionCriteria sc) throws ServerArchipelException
    {
        return pdPriceListPerCustomer.getPriceListsPerContractCustomer(sc);
    }

    public void copyProductListPerCustomer(CallbackObject pl, long fromCustomerID, long fromProductGroupID,
            boolean allProductGroups, boolean allProducts, String fromProductCode,
            String toProductCode, boolean nonGarments, boolean garments, boolean sales,
            boolean emblems, boolean residential, long minCustomerNo, long maxCustomerNo, boolean onlyChain,
            long chainID, boolean onlyMarketSegment, long marketSegmentID, boolean onlyBU, long businessUnitID, int createOrCopy, boolean customerSpecificPrices, boolean canCommit) throws ServerArchipelException
    {
        String LOG_DIRECTORY_CONNECTTMP = "Processes";

        FileWriter logProcessing = null;
        ABSResourceBundle resCopyPLPC = ABSResourceBundle.getBundle("CopyProductListPerCustomer_Res");

        ProxyCallbackProgressListener proxyPL = null;
        // Without a callback there is no listener; the null is passed to showMessage and the copy
        // process.
        if (pl != null) proxyPL = new ProxyCallbackProgressListener(pl);

        try
        {
            if(proxyPL != null) {
                proxyPL.startProcess();
            }

            // The log is written through FileEncodingWriter into a new file in Processes.
            logProcessing = new FileEncodingWriter(ContractService.createLogFile("CopyProductListPerCustomer", LOG_DIRECTORY_CONNECTTMP));

            contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("titleCopyProductListPerCustomer"));
            contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgDateTime")+": "+Timestamp.valueOf(LocalDateTime.now()));
            contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgSystemuser")+": "+getSession().getSysUserProfile().getName());

            Main.getBean(ProductListPerCustomerAdditional.class).copyProductListPerCustomer(proxyPL, logProcessing, fromCustomerID, fromProductGroupID,
                    allProductGroups, allProducts, fromProductCode,
                    toProductCode, nonGarments, garments, sales,
                    emblems, residential, minCustomerNo, maxCustomerNo, onlyChain,
                    chainID, onlyMarketSegment, marketSegmentID, onlyBU, businessUnitID, createOrCopy, customerSpecificPrices, canCommit);
        }
        catch(Exception e)
        {
            if(proxyPL != null) {
                String errStr = "Error: ";
                if(e instanceof ServerArchipelException) {
                    try {
                        // For server exceptions only the first line of the original message is
                        // shown.
                        errStr = new BufferedReader(new StringReader(((ServerArchipelException)e).getOriginalMessage())).readLine();
                    } catch (IOException e1) {}
                } else {
                    errStr = e.getMessage();
                }
                proxyPL.setErrorMessage("Error: " + errStr);
            }
            ExceptionHandlerServer.handleWithLogOnly(e, "Copy ProductListPerCustomer");
        }
        finally
        {
            try
            {
                // The log file is closed in the finally block, with any close error logged.
                if (logProcessing != null) logProcessing.close();
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
            }
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    public long createReportParamsForCustomerPrices(CallbackObject progressBar, long forDateLongValue, long minCustomerNumber, long maxCustomerNumber, long buID) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progressBar);
        try {
            Date forDate = ABSDateUtils.fromLongToDate(forDateLongValue);
            proxyPL.startProcess();

            // The listener reports the price query's progress; the created report parameter id is
            // returned.
            List<ReportParam> reportParams = pdProductListPerCustomer.getPricesPerCustomerForReport(proxyPL, forDate, minCustomerNumber, maxCustomerNumber, buID);
            return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
        } finally {
            if (proxyPL != null) proxyPL.endProcess(getSession());
        }
    }

    public boolean existsWOsForPurchaseOrderHeaders(List<Long> pohIDs) throws ServerArchipelException
    {
        return pdWorkOrderLine.existsWOsForPurchaseOrderHeaders(pohIDs);
    }

    public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException {
        return pdCustomerContracts.hasCustomerDefinedAnyContract(customerID);
    }

    public boolean getAllActivePriceLists(Customer customer, int priceType, long date) throws ServerArchipelException
    {
        List<PriceListPerCustomer> ar = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(customer, priceType, ABSDateUtils.fromLongToDate(date), PriceListPerCustomer.class);
        // True when the customer has any active price list of this type on the date.
        return ar != null && !ar.isEmpty();
    }

    public CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, long date) throws ServerArchipelException {
        return Main.getBean(PricesPDHelper.class).findCustomerChangesPerWeekFrequency(plpc, ABSDateUtils.fromLongToDate(date));
    }

    public GenericRentPrice findPricePerPLPCAndFrequency(ProductListPerCustomer plpc, long date, int changesPerWeek, Boolean findBestFitPriceForGivenNoOfChanges) throws ServerArchipelException {
        boolean useSysSettingSetPricePerChange = false;
        try {
            useSysSettingSetPricePerChange =  systemSettingsAndModulesMgr.getBooleanSettingValue("SETPRICEPERCHANGE");
        } catch(Exception e) {
            useSysSettingSetPricePerChange =false;
        }
        // With no caller choice the best-fit search is the reverse of SETPRICEPERCHANGE: example
        // setting true gives false; a caller value overrides the setting.
        boolean findBestFitPriceForGivenNoOfChangesPerWeek = findBestFitPriceForGivenNoOfChanges == null ? !useSysSettingSetPricePerChange : findBestFitPriceForGivenNoOfChanges.booleanValue();
        // The rent type comes from the PLPC, and the last argument is false.
        return Main.getBean(PricesPDHelper.class).findChangesPerWeekPrice(plpc.getRentType(false), changesPerWeek, plpc.getCustomer().getID(), plpc.getProduct().getID(),
                plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), ABSDateUtils.fromLongToDate(date), findBestFitPriceForGivenNoOfChangesPerWeek, useSysSettingSetPricePerChange, false);
    }

    public DTOFixedInfoForContractScreen getFixedInfoForCombosInContractScreen() throws ServerArchipelException
    {
        DTOFixedInfoForContractScreen fixedInfo = new DTOFixedInfoForContractScreen();
        SelectionCriteria sc = new SelectionCriteria();
        // Each combo list is loaded in its own try block, so a failed lookup leaves that list null
        // without affecting the others.
        try {
            fixedInfo.setContractUserGroups(pdUserGroup.getUserGroupsForContract());
        } catch(ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setContractUserGroups(null);
        }
        try {
            fixedInfo.setContractTypes(pdContractType.getCollection(null));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setContractTypes(null);
        }
        try {
            fixedInfo.setCountries(contractService.genericGetAll(null, Country.class));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setCountries(null);
        }
        try {
            sc.addCondition("gainreason", 1, "Y", 9);
            fixedInfo.setGainReasons(pdGainLostReason.getCollection(sc));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setGainReasons(null);
        }
        try {
            fixedInfo.setCompetitors(pdCompetitor.getCollection(null));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setCompetitors(null);
        }
        try {
            // The criteria object is reused, so conditions are reset before the lost-reason
            // filter.
            sc.resetConditions();
            sc.addCondition("lostreason", 1, "Y", 9);
            fixedInfo.setLostReasons(pdGainLostReason.getCollection(sc));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setLostReasons(null);
        }
        try {
            fixedInfo.setPriceIndexes(customerService.genericGetAll(null, PriceIndex.class));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setPriceIndexes(null);
        }

        return fixedInfo;
    }

    @Override
    public List getFixedInfoForCombosInPLPCScreen() throws ServerArchipelException {
        // The list positions are fixed: residual value schemes, season types, washing processes,
        // finishing codes, treatment schemes, gain reasons, competitors, lost reasons, label
        // layouts type 5, quality grades, label layouts type 1 and type 2; callers read them by
        // index.
        List info = new ArrayList(12);
        SelectionCriteria scDummy = new SelectionCriteria();
        try {
            info.add(pdResidualValueScheme.getCollection(null));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            // A failed lookup adds null, so later entries keep their index.
            info.add(null);
        }
        try {
            scDummy.addCondition("active", 1, "Y", 9);
            info.add(pdSeasonType.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("type", 1, Integer.valueOf(0), 9);
            info.add(pdWashingProcess.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("active", 1, "Y", 9);
            info.add(pdFinishingCode.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("active_YN", 1, true, 9);
            info.add(pdTreatmentCheckScheme.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("gainreason", 1, "Y", 9);
            info.add(pdGainLostReason.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        try {
            info.add(pdCompetitor.getCollection(null));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("lostreason", 1, "Y", 9);
            info.add(pdGainLostReason.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("labelType", 1, Integer.valueOf(5), 9);
            info.add(pdLabelLayout.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            info.add(pdQualityGrade.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("labelType", 1, Integer.valueOf(1), 9);
            // Label types 1 and 2 are limited to non-sterile layouts.
            scDummy.addCondition("sterile", 1, false, 9);
            info.add(pdLabelLayout.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("labelType", 1, Integer.valueOf(2), 9);
            scDummy.addCondition("sterile", 1, false, 9);
            info.add(pdLabelLayout.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        return info; // NOSONAR
    }

    @Override
    public long getDeliveryStandardForDistributionPoint(long distributionpointID)
            throws ServerArchipelException {
        return pdStandardDelivery.getDeliveryStandardForDistributionPoint(distributionpointID);
    }

    @Override
    public boolean existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // True when the returned list of open work orders is not empty.
        return !pdWorkOrder.existsNotCompletedWorkOrders(wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID).isEmpty();
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void addTempDelStops(PersistentObject obj, long customerID, long productID, long sizeID, long fmID, long tempDelStopStartDate, long tempDelStopEndDate, List overlappingTempDelStop_ids) throws ServerArchipelException {
        TemporaryDeliveryStop tempDelStop = (TemporaryDeliveryStop) obj;
        boolean mustReplaceOverlappingStops = true;
        // The first element of the overlap list is a Boolean telling whether the overlapping stops
        // are replaced; it is removed from the caller's list here.
        if (overlappingTempDelStop_ids != null) {
            // the first element tells whether the overlapping stops are replaced
            mustReplaceOverlappingStops = (Boolean) overlappingTempDelStop_ids.get(0);
            overlappingTempDelStop_ids.remove(0);
            if (mustReplaceOverlappingStops) {
                //delete the existing overlapping temp. delivery stops
                pdTemporaryDeliveryStop.removeOverlappingTempStops(overlappingTempDelStop_ids);
            }
        }

        // The ids still in the list are passed only when not replacing; replacing passes null.
        List<StandardDeliveryLine> SD_lines = pdStandardDeliveryLine.getStandardDeliveriesLinesWithoutOverlappingTempDelStop(customerID, productID, sizeID, fmID, ABSDateUtils.fromLongToDate(tempDelStopStartDate), ABSDateUtils.fromLongToDate(tempDelStopEndDate), (mustReplaceOverlappingStops ? null : overlappingTempDelStop_ids));
        for (StandardDeliveryLine sdl : SD_lines) {
            tempDelStop.setStandardDeliveryLine(sdl);
            // One stop object is reused: id -1 and flag 'I' make each create insert a new row for
            // the next line.
            tempDelStop.setID(-1L);
            tempDelStop.setDbFlag('I');
            pdTemporaryDeliveryStop.create(tempDelStop);
        }
        // Example [false, 17, 42]: stops 17 and 42 are kept and get the new start and end dates.
        if (!mustReplaceOverlappingStops && overlappingTempDelStop_ids != null && overlappingTempDelStop_ids.isEmpty() == false) {
            pdTemporaryDeliveryStop.updateOverlappingTempDelStops(overlappingTempDelStop_ids, ABSDateUtils.fromLongToDate(tempDelStopStartDate), ABSDateUtils.fromLongToDate(tempDelStopEndDate));
        }
    }

    @Override
    public List<TemporaryDeliveryStop> getOverlappingTemporaryDelStops(long customerID, long productID, long sizeID, long fmID, long tempDelStopStartDate, long tempDelStopEndDate) throws ServerArchipelException {
        return pdTemporaryDeliveryStop.getOverlappingTemporaryDelStops(customerID, productID, sizeID, fmID, ABSDateUtils.fromLongToDate(tempDelStopStartDate), ABSDateUtils.fromLongToDate(tempDelStopEndDate));
    }

    @Override
    public List<Long> getWorkOrderIDsPerPurchaseOrderIDs(long poID) throws ServerArchipelException {
        return pdWorkOrderLine.getWorkOrderIDsPerPurchaseOrderIDs(poID);
    }

    @Override
    public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException {
        return pdWorkOrder.existsWorkOrderLine(wi);
    }

    @Override
    public List<Long> getWorkOrderIDsForReport(long stockRoomID, String languageCode, List<WorkOrder> worders) throws ServerArchipelException {
        return pdWorkOrderLine.getWorkOrderIDsForReport(stockRoomID, languageCode, worders);
    }
    

    @Override
    public List<GeneralPriceList> notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException {
        return pdGeneralPriceList.notAllowedPriceListsDefined(sc);
    }

    @Override
    public List<GeneralPriceList> notAllowedPriceListsDefined(SelectionCriteria sc, boolean isForCurrentCustomerOnly) throws ServerArchipelException {
        return pdGeneralPriceList.notAllowedPriceListsDefined(sc, isForCurrentCustomerOnly);
    }

    @Override
    public int getCountSequencePLPDP(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getSeqPLPDP_PDA(distributionPointID, productID, sizeDefinitionID, finishingMethodID);
    }

    @Override
    public PriceListPerCustomer getPriceListPerCustomer(long cust_id, int priceType, long gpl_id, long dateActive) throws ServerArchipelException {
    	return pdPriceListPerCustomer.getPriceListPerCustomer(cust_id, priceType, gpl_id, ABSDateUtils.fromLongToDate(dateActive));
    }
    
    @Override
    public List<WeighingCategoryPerCustomer> getAllWeighingCategoryPerCustomersByBU(long customerID, long processBuID, long invoiceBuID, long internalProcessingBuID, boolean callFromWeighingTicketTS, boolean checkInternalBU, boolean checkInvoiceBU) throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customerID, processBuID, invoiceBuID, internalProcessingBuID, callFromWeighingTicketTS, checkInternalBU, checkInvoiceBU);
    }

    @Override
    public List getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException {
        return pdCustomerActivities.getCutOffDateAndInvoicingBU(customerID);
    }

    @Override
    public boolean hasDifferentMasterAccount(long contractID, long newOwnerMasterAccountID) throws ServerArchipelException {
        return pdCustomerContracts.hasDifferentMasterAccount(contractID, newOwnerMasterAccountID);
    }

    @Override
    public List<String> sendEmail(List<Long> conatctIDs) throws ServerArchipelException {
        Contact contact;
        String body;
        DTOEmail dtoEmail;
        List<String> withoutEmail = new ArrayList<String>();
        for (Long contactID : conatctIDs) {
            contact = (Contact) genericLoad(contactID.longValue(), Contact.class);

            ABSEmailUtil absEmailUtil = Main.getBean(obvatia.util.ABSEmailUtil.class);
            // Mail settings are checked for the contact's follow-up user, or -1 when there is
            // none.
            dtoEmail = absEmailUtil.emailSettingValidations(getSession(), 
                    contact.getFollowUpByUser() != null
                            ? contact.getFollowUpByUser().getID() : -1L);

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("PLANT_ID", 1, Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().getID()), 9);
            sc.addCondition("documentType", 1, Long.valueOf(8L), 9);
            List<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(sc);
            // Exactly one email setting of document type 8 must exist for the plant; otherwise the
            // whole run stops with an exception.
            if (alEmailSettings == null || alEmailSettings.size() != 1) {
                throw new ServerArchipelException(getResourceBundle().getString("msgEmail1") + " " + getResourceBundle().getString("msgGenStatementsPlant") + " " + getSession().getCurrentBusinessUnit().getPlant().getCode() + " " + getResourceBundle().getString("msgTypeLog") + " " + getResourceBundle().getString("msgEmail2") + " " + getResourceBundle().getString("msgAddSettings"));
            }
            EmailSetting emailSetting = alEmailSettings.get(0);
            MailSender mailSender = dtoEmail.getMailSender();
            mailSender.setSmtpServer(dtoEmail.getSmtpServerName());
            mailSender.setMailPort(dtoEmail.getMailPort());
            mailSender.setUserName(dtoEmail.getMailUserName());
            mailSender.setPassword(dtoEmail.getMailUserPass());
            mailSender.setUseSTARTTLS(dtoEmail.isEmailViaSecureSMTPs());
            String status;
            // Status codes 1 to 4 get a localized text; any other code gives an empty status.
            switch (contact.getStatus()) {
                case 1:
                    status = getResourceBundle().getString("msgContactStatus1");
                    break;
                case 2:
                    status = getResourceBundle().getString("msgContactStatus2");
                    break;
                case 3:
                    status = getResourceBundle().getString("msgContactStatus3");
                    break;
                case 4:
                    status = getResourceBundle().getString("msgContactStatus4");
                    break;
                default:
                    status = "";
            }
            body = getResourceBundle().getString("msgCustomer") + "  -  " + contact.getCustomerLink().getCustomerNumber() + " "
                    + contact.getCustomerLink().getName() + "\r\n"
                    + getResourceBundle().getString("msgContact") + contact.getCallNumber()
                    + (contact.getContactCategory() != null && contact.getContactCategory().getDescription(getSession().getCurrentLanguage()) != null
                            ? contact.getContactCategory().getDescription(getSession().getCurrentLanguage()).getDescription() : "") + "\r\n"
                    + getResourceBundle().getString("msgCause") + (contact.getContactCause() != null && contact.getContactCause().getDescription(getSession().getCurrentLanguage()) != null
                            ? contact.getContactCause().getDescription(getSession().getCurrentLanguage()).getDescription() : "") + "\r\n"
                    + getResourceBundle().getString("msgStatus") + status + "\r\n"
                    + getResourceBundle().getString("msgReportedby") + contact.getContactPersonName() + "\r\n"
                    + getResourceBundle().getString("msgPriority") + contact.getPriority() + "\r\n"
                    + getResourceBundle().getString("msgFollowUpRequiredBy") + contact.getFollowUpByUserName() + "\r\n"
                    + getResourceBundle().getString("msgContactNotes") + contact.getContactNotes() + "\r\n"
                    + getResourceBundle().getString("msgFollowUpNotes") + (contact.getFollowUpNotes() != null
                            ? contact.getFollowUpNotes() : "");
            try {
                // A follow-up user without an address is listed once; later contacts of the same
                // user are skipped without being listed again.
                if (dtoEmail.getMailTo() == null && !withoutEmail.contains(contact.getFollowUpByUserName())) {
                    withoutEmail.add(contact.getFollowUpByUserName());
                    continue;
                } else if (dtoEmail.getMailTo() != null) {
                    // The setting's delay is waited out before each mail, in milliseconds as
                    // Thread.sleep takes them.
                    if (emailSetting.getDelay() > 0) {
                        Thread.sleep(emailSetting.getDelay());
                    }
                    mailSender.sendEmail(absEmailUtil.getEmailAddresses(dtoEmail.getMailTo()),
                            null,
                            null,
                            emailSetting.getFromAccount(),
                            getResourceBundle().getString("msgContact") + " " + contact.getCallNumber() + " - "
                            + contact.getCustomerLink().getCustomerNumber()
                            + " " + contact.getCustomerLink().getName() + " " + (contact.getContactCategory() != null
                            && contact.getContactCategory().getDescription(getSession().getCurrentLanguage()) != null
                            ? contact.getContactCategory().getDescription(getSession().getCurrentLanguage()).getDescription() : ""),
                            body,
                            (String[]) null);
                }
            } catch (SendEmailException see) {
                // A failed send is handled per contact, so the remaining contacts are still
                // mailed.
                ExceptionHandlerServer.handle(see);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so callers can see the interruption.
                Thread.currentThread().interrupt();
            }
        }
        // Returns the names of follow-up users for whom no address was found.
        return withoutEmail;

    }

    @Override
    public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long customerID, long prodID, long sizeID, long fmID) throws ServerArchipelException {
        return pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(customerID, prodID, sizeID, fmID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateDeeDeliveryScheme(long plpcID, long deliverySchemeID) throws ServerArchipelException {
        pdProductListPerCustomer.updateDeeDeliveryScheme(plpcID, deliverySchemeID);
    }

    @Override
    public List<Long> getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException {
        return pdProductListPerCustomer.getAllOtherPLPCs(plpcID, sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateChargeExcess(int chargeExcess, List<Long> plpcIDs) throws ServerArchipelException {
        pdProductListPerCustomer.updateChargeExcess(chargeExcess, plpcIDs);
    }

    @Override
    public List getPLPCDeliveryHistory(SelectionCriteria sc) throws ServerArchipelException {
        return pdProductListPerCustomer.getPLPCDeliveryHistory(sc);
    }

    @Override
    public List<RentalQuantityAdjustment> getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException {
        return pdRentalQuantityAdjustment.getCollectionForRelatedLoanBilling(sc);
    }

    @Override
    public List<ResidualValueScheme> getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customer_ID) throws ServerArchipelException {
        return pdResidualValueScheme.getCollectionForReportResidualPoolItems(sc, customer_ID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateEndDateOnCustContract(ContractCustomer contractCust) throws ServerArchipelException {
        pdCustomerContracts.updateEndDateOnCustContract(contractCust);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void disconnectPriceListFromContract(long gpl_ID, long cpl_ID, int pricetype) throws ServerArchipelException {
        // Unlinking sets AGREED to 'N', the general list's USAGE to 0, and detaches customer price
        // lists of this type.
        pdContractPriceList.updateColumn("CONTRACTPRICELIST", "AGREED", cpl_ID, "N");
        pdGeneralPriceList.updateColumn("GENERALPRICELIST", "USAGE", gpl_ID, Integer.valueOf(0));
        pdPriceListPerCustomer.disconnectPriceListFromContract(gpl_ID, pricetype);
    }

    @Override
    public boolean isPriceListInUseByCustomers(long gpl_id, int priceType) throws ServerArchipelException {
        return pdPriceListPerCustomer.isPriceListInUseByCustomers(gpl_id, priceType);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deletePriceListFromContractAndGeneralPriceList(long cplID, long gplID) throws ServerArchipelException {
        // Delete from ContractPriceList AND GeneralPriceList
        pdContractPriceList.remove(cplID);
        pdGeneralPriceList.remove(gplID);
    }

	public boolean arePricesDefinedForPriceList(long generalPriceListID, int priceType) throws ServerArchipelException{
		return pdGeneralPriceList.arePricesDefinedForPriceList(generalPriceListID, priceType);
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
		// The activity cut-off date is returned in long form.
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
		
		// The first page (begin row 0) is returned as raw data without row mapping.
		data = pdCustomerSalesPrice.getCollection(sc);
		if(sc.getBeginRow() == 0)
			return data;
		
		Iterator it = data.iterator();
		while (it.hasNext()) {
			GenericPrice gp = (GenericPrice) it.next();
			// Later pages are mapped one price at a time through a row helper built per price.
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
		// The next delivery date from today is sought with -1 for the delivery point.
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
		// Only the first parent id is used; the link table rows are added or removed for that
		// purchase order.
		pdInvoiceLineType.updateRelatedChildren(addSqlStatement, removeSqlStatement, (Long)parentIDs.get(0), contractPOInvLineType);
	}

	public List loadContractPOInvLineTypeCollection(List parentIDs) throws ServerArchipelException{
		String loadSqlStatement = "select CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPOINVOICELINETYPE where CONTRACTPURCHASEORDER_ID = ? ";
		// Loads the invoice line types linked to the first purchase order id.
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
		// Writes the planned delivery quantity for the current year on one PLPD.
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
		// Each compliancy row gets its contract attribute and contract info loaded.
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
		// The contract is loaded before the prices are saved under it.
		pdContract.load(contract);
		return contractService.saveAllGeneralContractPrices(priceType, contract, prices);
	}
	
	@Override
	public GenericPrice findGeneralContractPrice(int priceType,GeneralPriceList priceList,PersistentObject po, long ldate) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		// The general price is looked up with true and false as the last two flags.
		return Main.getBean(PricesPDHelper.class).findGeneralPrice(priceType, priceList, po, date, true, false);
	}



	/**
	 * Add new Customer to an existing Contract
	 *
	 * @param pl
	 * @param contract
	 * @param customer
	 * @param dfStartDateLong
	 * @param dfEndDateLong
	 * @param rbCopyPOSelected
	 * @param contractPurchaseOrders
	 * @param rbCopyPriceListSelected
	 * @param contractPriceLists
	 * @param rbCopyProductSelected
	 * @param contractProductIDs
	 *
	 * @throws ServerArchipelException
	 */
    public void processAddCustomerToContract(CallbackObject pl, Contract contract, Customer customer, long dfStartDateLong, long dfEndDateLong, int rbCopyPOSelected, List<ContractPurchaseOrder> contractPurchaseOrders, int rbCopyPriceListSelected, List<ContractPriceList> contractPriceLists, int rbCopyProductSelected, List<Long> contractProductIDs) throws ServerArchipelException {
        //prepare the "add customer" process object
        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        // A single customer is wrapped in a list; emblem templates, wearer functions and special
        // charges get selection 1 with no list, and the last flag is false.
        processAddCustomerToContract.initialize(pl,contract,List.of(new ContractCustomer(customer)), null, dfStartDateLong, dfEndDateLong, rbCopyPOSelected, contractPurchaseOrders, rbCopyPriceListSelected, contractPriceLists, rbCopyProductSelected, contractProductIDs, 1, null, 1, null, 1, null,false);
        // initialize must run before doProcess, which does the actual adding.
        processAddCustomerToContract.doProcess();
    }

    public void processAddCustomersToContract(CallbackObject pl, Contract contract, List<ContractCustomer> contractCustomers, ContractBrand contractBrand, long dfStartDateLong, long dfEndDateLong, int rbCopyPOSelected, List<ContractPurchaseOrder> contractPurchaseOrders, int rbCopyPriceListSelected, List<ContractPriceList> contractPriceLists, int rbCopyProductSelected, List<Long> contractProductIDs, int rbCopyEmblemTemplatesSelected, List<Long> contractEmblemTemplatesIDs, int rbContractWearerFunctions, List<ContractWearerFunction> selectedContractWearerFunctions, int specialChargesCopySelection, List<Long> specialChargesToCopy) throws ServerArchipelException {
        //prepare the "add customer" process object
        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        processAddCustomerToContract.initialize(pl, contract, contractCustomers, contractBrand, dfStartDateLong, dfEndDateLong, rbCopyPOSelected, contractPurchaseOrders, rbCopyPriceListSelected, contractPriceLists, rbCopyProductSelected, contractProductIDs, rbCopyEmblemTemplatesSelected, contractEmblemTemplatesIDs, rbContractWearerFunctions, selectedContractWearerFunctions, specialChargesCopySelection, specialChargesToCopy, false);
        processAddCustomerToContract.doProcess();
    }

	/**
	 * Process Add PLPC
	 *
	 * @param pl
	 * @param contract
	 * @param cbCopyPrices
	 * @param rbCopyProductSelected
	 * @param contractProductIDs
	 * @param createNew
	 *
	 * @throws ServerArchipelException
	 */
	public void processAddProductsToContract(CallbackObject pl, Contract contract, boolean cbCopyPrices, int rbCopyProductSelected, List<Long> contractProductIDs, boolean createNew) throws ServerArchipelException
	{
		// create a processing object based on the above information
		ProcessAddPLPCToContract processAddPLPCToContract = Main.getBean(ProcessAddPLPCToContract.class);
		// The process object is filled first; doProcess then does the work.
		processAddPLPCToContract.initialize(pl, contract, cbCopyPrices, rbCopyProductSelected, contractProductIDs, createNew);

		// call the actual processing code
		processAddPLPCToContract.doProcess();
	}

    /**
    *
    * Add a contract product to the given customers, each customer in its own transaction
    *
    * @param pl
    * @param contractProduct
    * @param contractCustomers
    * @throws ServerArchipelException
    */
   public void processAddProductToCustomers(CallbackObject pl, ContractProduct contractProduct, List<ContractCustomer> contractCustomers) throws ServerArchipelException {
       ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
       ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
       try {
           proxyPL.startProcess();
           proxyPL.setNoOfUnitsBar(contractCustomers.size());

           ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
           // System settings and modules are read once before the loop and reused for every
           // customer.
           processAddCustomerToContract.readSystemSettingsAndModules();

           proxyPL.setMessage(res.getString("msgAddingContractProduct") + " " + contractProduct.getProduct().getCode());

           //we pass -1 because we want all the parts of the contract product
           Map<ContractProduct, List<IContractProduct>> contractProductParts = pdContractProduct.getContractProductsForCopyPLPC(contractProduct.getContract().getID(), List.of(contractProduct.getID()), false, -1l);

           boolean hasMerchandiseBuyOutCharge = systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
           boolean hasWearerInventoryControl = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERINVENTORYCONTROL);

           for (ContractCustomer contractCustomer : contractCustomers) {
               try {
                   pdCustomer.loadInfo(contractCustomer.getCustomer());
                   // Customer extra info is needed only with the merchandise buy-out or wearer
                   // inventory control module; a missing one is created in memory before loading.
                   if (hasMerchandiseBuyOutCharge || hasWearerInventoryControl) {
                       if (contractCustomer.getCustomer().getCustomerExtraInfo() == null) {
                           contractCustomer.getCustomer().setCustomerExtraInfo(new CustomerExtraInfo(contractCustomer.getCustomer().getID()));
                       }
                       pdCustomerExtraInfo.loadAttributesForContractCopy(contractCustomer.getCustomer().getCustomerExtraInfo());
                   }
                   // Each customer runs in its own transaction through the proxy, so one failing
                   // customer does not undo the others.
                   this.runThroughProxy(this).addProductToOneCustomer(contractProduct, res, proxyPL, processAddCustomerToContract, contractProductParts, contractCustomer);
               } catch (Exception e) {
                   // The error is shown and logged, and the progress bar still advances.
                   proxyPL.setErrorMessage(e.getMessage());
                   ExceptionHandlerServer.handleWithLogOnly(e, "Error");
               }
               proxyPL.incrementBar();
           }
       } catch (ProcessCancelledException e) {
           // Cancellation stops the loop; customers done so far stay committed.
           if (proxyPL != null) {
               proxyPL.setErrorMessage(e.getMessage());
           }
           ExceptionHandlerServer.handle(e);
       } finally {
           if (proxyPL != null) {
               proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
           }
       }
   }

   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public void addProductToOneCustomer(ContractProduct contractProduct, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, ProcessAddCustomerToContract processAddCustomerToContract, Map<ContractProduct, List<IContractProduct>> contractProductParts, ContractCustomer contractCustomer) throws ServerArchipelException {
       //persist the list to DB
       proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber());

       List<IContractProduct> productParts = contractProductParts.get(contractProduct);
       // The product parts are copied when needed before the PLPC is created and inserted.
       processAddCustomerToContract.copyListIfNecessary(contractProduct, processAddCustomerToContract, contractCustomer,  productParts, contractService);
       Main.getBean(AddContractProductToCustomerProcess.class).createAndInsertToDBProductListPerCustomer(contractProduct, productParts, contractCustomer, false, res, proxyPL);
   }

   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public void updateProductToOneCustomer(ContractProduct contractProduct, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, ProcessAddCustomerToContract processAddCustomerToContract, List<IContractProduct> contractProductParts, ContractCustomer contractCustomer) throws ServerArchipelException {
       proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber());
       try {
           // Errors are caught here, so the caller's loop goes on with the next customer.
           processAddCustomerToContract.updatePLPCForContractProduct(contractProduct, contractProductParts, contractCustomer, res, proxyPL);
       } catch (Exception e) {
           proxyPL.setErrorMessage(e.getMessage());
           ExceptionHandlerServer.handleWithLogOnly(e, "Error");
       }
   }

	/**
	 * Retrieves the active contract for a product list per customer.
	 *
	 * @param productListPerCustomerID
	 * @return the active contract for a product list per customer.
	 * @throws ServerArchipelException
	 */
	public ContractProduct getActiveContractForPLPC(long productListPerCustomerID) throws ServerArchipelException {
		return pdContractProduct.getActiveContractForPLPC(productListPerCustomerID);
	}

	 /**
     * Retrieves the compliancy rules for a single specific contract attribute, on Contract Product level.
     *
     * @param contractID
     * @param contractProductID
     * @return
     * @throws ServerArchipelException
     */
	public Map<Integer, DTOCompliancyProductAttributes> getComplianceRulesForContractAttribute(long contractID, long contractProductID) throws ServerArchipelException{
		return contractService.getComplianceRulesForContractAttribute(contractID, contractProductID);
	}

	/**
	 * Retrieves the products that are not covered by a contract, for a given contract.
	 *
	 * @param contractID
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<DTOContractProductPLPC> getNonContractProducts(long contractID) throws ServerArchipelException {
		return pdContractProductPLPC.getNonContractProducts(contractID);
	}

	/**
     * gets all customers which can be added to a Contract
     * @param contractID
     * @param currencyID
     * @param nationalAccountID
     * @param chainID
     * @param customerName
     * @param customerNumber
     * @param fromStartDate
     * @return
     * @throws ServerArchipelException
     */
    public List<ContractCustomer> getAvailableCustomersForAddingToContract(long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber, long fromStartDate) throws ServerArchipelException{
        return contractService.getAvailableCustomersForAddingToPrimaryContract(contractID, currencyID ,  nationalAccountID, chainID, customerName, customerNumber, ABSDateUtils.fromLongToDate(fromStartDate));
    }
	/**
	 * Checks whether a customer's active contract(s) permit products in accounts that are not covered by a contract.
	 *
	 * @param customerID
	 * @return
	 */
	public boolean isContractAllowNotContractProductsForPLPC(long customerID) throws ServerArchipelException {
		return pdContract.isContractAllowNotContractProductsForPLPC(customerID);
	}

	/**
	 *
	 * @param beforeDate start date of the period for which the new assignment is created
	 * @param plpdID the plpc for which the new assignment is created
	 * @return the date the reference contract has ended, or -999 when there is none
	 */
	public long getExpirationDateOfReferenceContract(long beforeDate, long plpdID) throws ServerArchipelException{
		Date adjDate = pdFreeOfChargeAdjustment.getExpirationDateOfReferenceContract(ABSDateUtils.fromLongToDate(beforeDate), plpdID);
		//default return value
		if(adjDate == null){
			// -999 is returned when no reference contract end date exists.
			return -999L;
		}
		return ABSDateUtils.fromDateToLong(adjDate);
	}

    public FreeOfChargeAdjustment getFreeOfChargeAdjustment(int adjustmentType, long plpdID, long fcaID) throws ServerArchipelException {
        return pdFreeOfChargeAdjustment.getFreeOfChargeAdjustment(adjustmentType, plpdID, fcaID);
    }

    /**
     * Tries to find if there is an existing FreeOfChargeAdjustment of type 1 or 4 for a plpc at a certain time
     * @param adjustmentDate
     * @param plpdID
     * @return
     */
    public boolean existsFreeOfChargeAdjustmentType1or4(long adjustmentDate, long plpdID) throws ServerArchipelException {
       return pdFreeOfChargeAdjustment.existsFreeOfChargeAdjustmentType1or4(ABSDateUtils.fromLongToDate(adjustmentDate) , plpdID);
    }

	@AbsTransactional(doCommit = true)
	/**
	 * Mark route transactions as "Approved".
	 */
	public void approveRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
		// Status 1 is written as the approval status of the route transactions.
		pdRouteTransaction.updateRouteTransactionsApprovalStatus(routeTransactions, 1);
	}
	
	public Contract getPrimaryContract(long secondaryId) throws ServerArchipelException{
		return pdContractPrimaryToSecLink.getPrimaryContract(secondaryId);
	}

    public boolean existCustomersLinkedToContract(long contractId) throws ServerArchipelException{
        return pdContractCustomer.existCustomersLinkedToContract(contractId);
    }

    @AbsTransactional(doCommit = true)
    /**
     * Mark route transactions as "Rejected".
     */
    public void rejectRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
        // Status 2 is written as the approval status of the route transactions.
        pdRouteTransaction.updateRouteTransactionsApprovalStatus(routeTransactions, 2);
    }
    
    @AbsTransactional(doCommit = true)
    public void actionsAfterCreateFromDialog(FreeOfChargeAdjustment fca) throws ServerArchipelException{
        pdFreeOfChargeAdjustment.actionsAfterCreateFromDialog(fca);
    }

    public List<ContractDTO> getSecondaryContractsPerContract(SelectionCriteria sc) throws ServerArchipelException{
        return contractService.getSecondaryContracts(sc);
    }

    @AbsTransactional(doCommit = true)
    public void storeContractComponents(PersistentObject component) throws ServerArchipelException{
        contractService.storeContractComponents(component);
    }

    /**
     * Confirm changes into a ContractBillingComments
     *
     * @param component ContractsBillingComments
     * @throws ServerArchipelException ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void storeContractBillingComments(ContractBillingComments component) throws ServerArchipelException {
        contractService.storeContractBillingComments(component);
    }

    @AbsTransactional(doCommit = true)
    public void terminateContract(CallbackObject pl, Contract contract, long lostReasonCodeID, long lostCompetitorID, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException {
        contractService.terminateContract(pl, contract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);
    }

    @AbsTransactional(doCommit = true)
    public void extendContract(CallbackObject pl, Contract contract, long contractEndDateLong, int newDuration, long newEndDateLong, long newRenegotiatedDateLong) throws ServerArchipelException {
        contractService.extendContract(pl, null, contract, contractEndDateLong, newDuration, newEndDateLong, newRenegotiatedDateLong);
    }

    @AbsTransactional(doCommit = true)
    public void createContractComponents(PersistentObject component) throws ServerArchipelException {
        contractService.createContractComponents(component);
    }

    public List<DTOContractPurchaseOrderUsage> getCollectionForContractPurchaseOrderUsage(long contractPurchaseOrderID) throws ServerArchipelException {
        return pdContractPurchaseOrder.getCollectionForContractPurchaseOrderUsage(contractPurchaseOrderID);
    }

    @AbsTransactional(doCommit = true)
    public void changeContractPO(HashMap<DTOContractPONumber, DTOContractPONumber> contractPoList, long invoiceHeaderID, String invoiceNumber, long invoiceStatus, String parentDialog) throws ServerArchipelException {
        contractPurchaseOrderService.changeContractPO(contractPoList, invoiceHeaderID, invoiceNumber, invoiceStatus, parentDialog);
    }

    @AbsTransactional(doCommit = true)
    public void changeContractPOOnMultipleInvoices(DTOContractPONumber oldContractPurchaseOrder, DTOContractPONumber newContractPurchaseOrder, List<DTOContractPurchaseOrderUsage> selectedInvoicesIds) throws ServerArchipelException {
        contractPurchaseOrderService.changeContractPOOnMultipleInvoices(oldContractPurchaseOrder, newContractPurchaseOrder, selectedInvoicesIds);
    }

    public List<DTOContractPONumber> getAllCPOsLinkedToInvoiceIncludingBlank(long invoiceHeaderID, long customerID, long invoiceNumber, long lInvoiceDate) throws ServerArchipelException {
        return contractPurchaseOrderService.getAllCPOsLinkedToInvoiceIncludingBlank(invoiceHeaderID, customerID, invoiceNumber, lInvoiceDate);
    }

    public boolean isContractAllowNonContractProducts(long customerID) throws ServerArchipelException {
        return pdContract.isContractAllowNonContractProducts(customerID);
    }

	/**
	 * Return true if the non contract embTemp is not allowed
	 *
	 * @param customerID
	 * @return
	 */
	public boolean isContractNotAllowNonContractEmbTemp(long customerID) throws ServerArchipelException {
		return pdContract.isContractNotAllowNonContractEmbTemp(customerID);
	}

	/**
	 * Return true if the contract does not allow non contract wearer function
	 *
	 * @param customerID
	 * @return
	 */
	public boolean isContractNotAllowNonContractWearerFunc(long customerID) throws ServerArchipelException {
		return pdContract.isContractNotAllowNonContractWearerFunc(customerID);
	}

    public List<ContractProductBrand> getAvailableContractProductsForBrand(long contractID, long brandID) throws ServerArchipelException {
        return pdContractProductBrand.getAvailableContractProductsForBrand(contractID, brandID);
    }

    public List<ContractCustomerBrand> getAvailableContractCustomersForBrand(long contractID, long brandID) throws ServerArchipelException {
        return pdContractCustomerBrand.getAvailableContractCustomersForBrand(contractID, brandID);
    }

    public List<ContractCustomerQM> getAvailableContractCustomersForQM(long contractID, long brandID) throws ServerArchipelException {
        return pdContractCustomerQM.getAvailableContractCustomersForQM(contractID, brandID);
    }

    public boolean existCustomersUsingBrand(long brandID) throws ServerArchipelException {
        return pdContractCustomerBrand.existCustomersUsingBrand(brandID);
    }

    /**
     * Checks whether the customer's products for the given contract products belong to the brand or are brandless.
     *
     * @param customerID
     * @param contractID
     * @param contractProductIDs
     */
    public boolean checkIfCustomerProductsAreInThisBrandOrBrandLess(long customerID, long contractID, List<Long> contractProductIDs) throws ServerArchipelException {
        return pdContractCustomerBrand.checkIfCustomerProductsAreInThisBrandOrBrandLess(customerID, contractID, contractProductIDs);
    }

    public boolean checkIfCustomersHavePLPCForThisContractProduct(ContractProductBrand contractProductBrand, List<Long> contractCustomersIDs) throws ServerArchipelException {
        return pdContractCustomerBrand.checkIfCustomersHavePLPCForThisContractProduct(contractProductBrand, contractCustomersIDs);
    }

    public boolean customerHasBrandedContract(long customerID) throws ServerArchipelException {
        return pdContract.customerHasBrandedContract(customerID);
    }

    @AbsTransactional(doCommit = true)
    public void storeContractComponentsForEmblemTemplates(long contractID, boolean allowNonContractEmbTemp) throws ServerArchipelException {
        pdContract.updateContractForEmblemTemplate(contractID, allowNonContractEmbTemp);
    }

    public List<ContractEmbTemp> getAvailableContractEmblemTemplates(long contractID) throws ServerArchipelException {
        return pdContractEmbTemp.getAvailableContractEmblemTemplates(contractID);
    }

    public boolean existsEmblemTemplateUsingWorkOrder(long id) throws ServerArchipelException {
        return pdContractEmbTemp.existsEmblemTemplateUsingWorkOrder(id);
    }

    @AbsTransactional(doCommit = true)
    public void storeContractComponentsForWearerFunctions(long contractID, boolean allowNonContractWearerFunction) throws ServerArchipelException {
        pdContract.updateContractForWearerFunctions(contractID, allowNonContractWearerFunction);
    }

    public List<Product> getAvailableMerchandiseGarmentsForContract(long contractID) throws ServerArchipelException {
        // The contract's garment rent specification narrows which merchandise garments are
        // returned.
        int contractGarmentRentSpecification = pdContractComponentGrmCharges.getContractGarmentRentSpecification(contractID);

        return pdProduct.getAvailableMerchandiseGarmentsForContract(contractID, contractGarmentRentSpecification);
    }

    public List<FinishingMethod> getAvailableFinishingMethodsForContractProduct(long contractID, long productID) throws ServerArchipelException {
        return pdFinishingMethod.getAvailableFinishingMethodsForContractProduct(contractID, productID);
    }

    public List<ContractWearerFunction> getAvailableContractWearerFunctions(long contractID) throws ServerArchipelException {
        return pdContractWearerFunction.getAvailableContractWearerFunctions(contractID);
    }

    /**
    * Returns true if exists at least 1 contract compliancy rule for this customer and the contract attribute, with a Billing Comment check, and true for this rule.
    * Returns false if there are no compliancy rules with billing comment check true (not active), or if there is no rule for that customer and that contract attribute.
    *
    * @param customerId
    * @param contractAttributeId
    * @param customerBillingCommentType
    * @return boolean - exists a correlation or not
    * @throws ServerArchipelException
    */
    public boolean isCommentFromContractCompliancyRuleBased(long customerId, long contractAttributeId, int customerBillingCommentType) throws ServerArchipelException{
        return pdContract.isCommentFromContractCompliancyRuleBased(customerId, contractAttributeId, customerBillingCommentType);
    }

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
		// The quantity control component is created before the contract customers are updated.
		pdContractComponentQtyCtrl.create(contractComponentQtyCtrl);
		pdContractCustomer.updateContractCustomersForQuantityControl(contractCustomersForQuantityControl);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void storeContractComponentsForQuantityControl(ContractComponentQtyCtrl contractComponentQtyCtrl,
			List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl)
			throws ServerArchipelException {
		// Same as the create path, with a store instead of a create.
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
		// -999 means no rent price was found and is also the loop's "not found yet" marker.
		double rentPrice = -999;
		PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
		long contractProductID = -1;
		// A dummy PLPC for the contract and product carries the finishing method and billing
		// method 3 into the price lookup.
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

		// Only contract price lists within the contract's start and end dates are considered.
		List<ContractPriceList> contractList = pdContractPriceList.getAvailableContractPriceLists(contract.getID(),
				contract.getStartDate(), contract.getEndDate());

		for (ContractPriceList cp : contractList) {
			if (cp != null) {
				// Only rent price lists (type 2) are tried; the first one giving a price other
				// than -999 ends the loop.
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
			// Turning the charge off for a customer who uses it first resets the PLPC no-charge
			// buy-out values.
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

	@Override
	@AbsTransactional(doCommit = true)
	public void setEANNumberAndNANNumberToNullForCPM(long contractID) throws ServerArchipelException {
		pdContractProductMiscellaneous.setEANNumberAndNANNumberToNullForCPM(contractID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void enforceCustomerPaymentTypeAndMethod(long custID, int paymentMethod, int paymentType) throws ServerArchipelException {
		pdCustomer.updateCustomerPaymentTypeAndMethod(custID, paymentMethod, paymentType);
		// Any payment type other than 2 switches payment generation to manual and removes the
		// credit-card schedule link.
		if (paymentType != 2) {
			pdCustomerBillingInfo.updateGeneratePaymentToManual(custID);
			pdCreditCardChargeSchedule.deleteCustomerCCChargeScheduleLink(custID);
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public boolean enforceCustomerGeneratePayment(long custID, int creditCardPayment) throws ServerArchipelException {
		// Allowed when the customer's payment type is 2 or the new value is 0; example: payment
		// type 1 with value 2 returns false and changes nothing.
		if (pdCustomer.getCustomerPaymentType(custID) == 2 || creditCardPayment == 0) {

			pdCustomerBillingInfo.updateColumn("CUSTOMERBILLINGINFO", "CUSTOMER_ID", custID, "GENERATEPAYMENT",
					creditCardPayment, 2);

			// Any value other than 2 also removes the credit-card schedule link.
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
		return pdCustomerInsurancePrice.getActualPrice(customerID, invoiceDate);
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
		// The contract holding this special charge for the customer decides whether editing is
		// allowed.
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
		// At customer level each eligible customer loses the charge, then its contract link; -1
		// otherwise removes the contract charge for all.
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
			// Charges are added before they are removed, within one listener run.
			contractService.addContractSpecialChargeToCustomers(proxyPL, contractSpecialCharge, addChargesForCustomers);
			contractService.removeContractSpecialChargesFromCustomer(proxyPL, contractSpecialCharge,
					removeChargesForCustomers);
		} catch (ProcessCancelledException e) {
			// Cancellation is shown and logged; the listener is ended in finally.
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
		
		// The quantity management module decides the last argument of the query.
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

			// Each customer is updated in its own transaction; updateProductToOneCustomer catches
			// its own errors.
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
			// Any ServerArchipelException from the lookup, not only a missing row, gives false.
			helperService.getIdByCode("CONTRACTCOMPLIANCY", "CONTRACTCOMPLIANCY_ID", "CONTRACT_ID", contractID);
			return true;
		} catch (ServerArchipelException e) {
			return false;
		}
	}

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

		// Both priority maps are read for today; the currency is loaded in full.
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
		// The first matching price class picks the store that checks for duplicates.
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
		// A price of any other class is reported as not existing.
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
		// With all set, null is passed so every customer of the contract is processed.
		boolean wicUpdated = wicProcessing.updateWearerInventoryGroupForCompliancy(dialogCode, contractID,
				(all ? null : customerIDList));

		// Wearer function compliancy is updated only if contract wearer functions exist and the
		// customer has wearer functions.
		if (pdApplicationServer.getNumberOfLines("CONTRACTWEARERFUNCTION", null, null) > 0 && customerIDList != null) {
			for (String customerID : customerIDList) {
				if (pdApplicationServer.getNumberOfLines("WEARERFUNCTION", "CUSTOMER_ID", customerID) > 0) {
					// Each customer's update goes through the proxy so its transaction setting
					// applies.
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
			// The error is logged and false is returned.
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
