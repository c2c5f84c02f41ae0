/*
 * Manages customer master data on the server: it creates, updates and deletes customers and their
 * child records, and offers many lookups that pass straight to the pd* data-access objects. Most
 * methods forward to one pd* field or to CustomerService. The larger ones, such as addCustomer,
 * addDepartment, updatePrices and getDistributionPointForCustomerDelPointDelivScan, combine
 * several of them in a fixed order, where later steps use IDs and objects made by earlier ones.
 * Behaviour depends on licensed modules and system settings, which are read from
 * systemSettingsAndModulesMgr on each call and never kept in fields. Long-running jobs wrap a
 * CallbackObject in a progress listener that is started and always ended. Their committing part is
 * called through runThroughProxy, so the proxy applies its @AbsTransactional settings.
 */
package obvatia.bl.customer;

import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.billing.BillingService;
import obvatia.bl.contract.ContractService;
import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.erp.ErpUtils;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.price.PriceListPerMarketSegment;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDCustomerInvoiceAppendix;
import obvatia.dal.billing.PDStop;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDCustomerCoverPageInfo;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDCustomerEDIInfo;
import obvatia.dal.customer.PDCustomerSurveyType;
import obvatia.dal.customer.PDCustomerTransportArticle;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.dal.price.PDPriceListPerMarketSegment;
import obvatia.dal.pwb.PDCustomerClientDelNoteRemark;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.invgen.InvoiceGeneratorFromInArrearToInAdvance;
import obvatia.bl.invgen.InvoiceGeneratorPeriodical;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.contract.PDCreditCardChargeSchedule;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.garment.PDCustomerGarmentDispenser;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dto.DTOCode;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.customer.DTOAddress;
import obvatia.dto.customer.DTOMasterAccount;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.WarningException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ProcessCancelledException;
import java.time.LocalDate;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Activity;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.customer.CustomerTablePDHelper;
import obvatia.dal.customer.DashboardCustomerTablePDHelper;
import obvatia.dal.customer.PDCostCenterGroup;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dto.DTONumber;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.util.ABSCollectionsUtils;
import java.util.Collections;
import obvatia.bl.billing.CustomerInvoiceAppendix;
import obvatia.bl.billing.Stop;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.customer.PDCluster;
import obvatia.dal.customer.PDDefResidualValueScheme;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.pwb.PDDepartmentRoom;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.Wearer;
import obvatia.bl.price.PriceUpdates;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDPatientDay;
import obvatia.dal.customer.PDWEBUserCustomer;
import obvatia.dal.garment.PDWearer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.delivery.ContainersPerStop;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.customer.PDBudget;
import obvatia.dal.customer.PDCustomerInterface;
import obvatia.dal.customer.PDCustomerInvoiceBudget;
import obvatia.dal.customer.PDCustomerLockerManagement;
import obvatia.dal.customer.PDCustomerMonth;
import obvatia.dal.customer.PDSurveyScore;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.bl.billing.ExportToProteus;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.price.PriceIndexHistory;
import obvatia.dal.billing.PDInvoiceFrequency;
import obvatia.dal.billing.PDInvoiceJobSchedule;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCustomersPerCluster;
import obvatia.dal.customer.PDPhoneFaxDefinition;
import obvatia.dal.customer.PDPostalCodeDefinition;
import obvatia.dal.customer.PDProductConvWrInventory;
import obvatia.dal.price.PDPriceIndexHistory;
import obvatia.dto.customer.DTOCustomer;
import obvatia.util.ABSNumberUtils;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.pwb.DepartmentRoomWeb;
import obvatia.dal.billing.PDStates;
import obvatia.dal.customer.PDAcquisitionCode;
import obvatia.dal.customer.PDChain;
import obvatia.dal.customer.PDCommunicationMethod;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomerRanking;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDMarketSegment;
import obvatia.dal.customer.PDMunicipality;
import obvatia.dal.customer.PDNationalAccount;
import obvatia.dal.customer.PDPaymentTerms;
import obvatia.dal.customer.PDPredefinedContactNotes;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.customer.PDSalesArea;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDWasteSite;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDFormLayout;
import obvatia.dal.product.PDMISTurnoverSegment;
import obvatia.util.ABSResourceBundle;
import obvatia.bl.HelperService;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.scan.ScanAndCount;
import obvatia.dal.applicationaccess.PDWebUserDialog;
import obvatia.dal.customer.InvoiceClusterTablePDHelper;
import obvatia.dal.customer.PDCustomerBudgetDefinition;
import obvatia.dal.customer.PDNoBudgetDepartment;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.customer.PayByCustomerTablePDHelper;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.delivery.DTOGenerateDeliveryNote;
import obvatia.dto.delivery.DTORoute;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.garment.Budget2;
import obvatia.bl.garment.CustomerBudgetUnit;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.contract.PDContractPurchaseOrderLine;
import obvatia.dal.customer.PDCostCenterSpecialCharge;
import obvatia.dal.customer.PDCustomerBudgetDefInvoiceLineType;
import obvatia.dal.customer.PDCustomerEfficiencyCheck;
import obvatia.dal.customer.PDCustomerInternetOptions;
import obvatia.dal.customer.PDImpContractPO;
import obvatia.dal.customer.PDImpContractPOInvLineType;
import obvatia.dal.customer.PDTargetUsagePerBudgetUnit;
import obvatia.dal.garment.PDBudget2;
import obvatia.dal.garment.PDCustomerBudgetUnit;
import obvatia.dal.garment.PDReasonCode;
import java.util.Locale;
import java.util.stream.Collectors;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.CompliancyTemplate;
import obvatia.bl.contract.CompliancyTemplateLine;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractAttribute;
import obvatia.bl.contract.ContractBillingComments;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPOCustomer;
import obvatia.bl.contract.ContractPriceList;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.contract.PDCompliancyTemplate;
import obvatia.dal.contract.PDCompliancyTemplateLine;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractAttribute;
import obvatia.dal.contract.PDContractBillingComments;
import obvatia.dal.contract.PDContractCustomerGainLoss;
import obvatia.dal.contract.PDContractPOCustomer;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.customer.PDPLPCDistribPointNoBudget;
import obvatia.dal.customer.PDPeriod;
import obvatia.dal.price.PDCustomerRentPrice;
import obvatia.dal.price.PDGeneralPriceList;
import obvatia.dto.customer.DTOBudgetProductsPerConsPoint;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.bl.garment.mua.MUASettings;
import obvatia.dal.contract.PDContractCompliancy;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductBilling;
import obvatia.dal.customer.PDAddressTaxArea;
import obvatia.dal.customer.PDCustomerCashDelayCharge;
import obvatia.dal.customer.PDCustomerExchangeCharge;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.customer.PDCustomerLabelLayoutPrice;
import obvatia.dal.customer.PDCustomerPrepCharge;
import obvatia.dal.customer.PDPlantDeptPerCustAct;
import obvatia.dal.delivery.PDStockCountSchedule;
import obvatia.dal.erp.PDErpIDialogFlexFields;
import obvatia.dal.garment.PDCharacteristicPredefValue;
import obvatia.dal.product.PDActivity;
import obvatia.dal.scan.PDNonGarmentMBYO;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.customer.DTOTaxAreaResult;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.net.MalformedURLException;
import java.util.Map;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.customer.PDCustomerACH;
import obvatia.dal.customer.PDCustomerBudgetProtection;
import obvatia.dal.customer.PDCustomerContainerType;
import obvatia.dal.customer.PDCustomerCreditCard;
import obvatia.dal.customer.PDDeliveryPointImage;
import obvatia.dal.customer.PDGender;
import obvatia.dal.customer.PDPlantPredefinedContactNotes;
import obvatia.dal.customer.PDPostalCode;
import obvatia.dal.garment.PDWearerFunction;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.mua.PDMUACustomerSettings;
import obvatia.dal.price.PDCustomerSpecialChargePrice;
import obvatia.dal.price.PDPriceIndex;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.pwb.PDClient;
import obvatia.dto.billing.DTOCustomersHold;
import obvatia.dto.customer.DTOCustomerSortingDefinitionInfo;
import obvatia.dto.multiread.VariableServiceShortcutDetails;
import obvatia.dto.price.PriceIndexHistoryInUseByDTO;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr {

    /**
     * pdCustomer and the other pd* fields are the data-access objects the methods delegate to. No
     * method here assigns them or checks them for null, so each must be set before the bean is
     * used.
     */
    private PDCustomer pdCustomer;

    private PDCostCenter pdCostCenter;

    private PDContactPerson pdContactPerson;

    private PDDeliveryPoint pdDeliveryPoint;

    private PDDistributionPoint pdDistributionPoint;

    private PDDepartment pdDepartment;

    private PDStandardDelivery pdStandardDelivery;

    private PDCustomerBillingInfo pdCustomerBillingInfo;

    private PDPriceListPerMarketSegment pdPriceListPerMarketSegment;

    private PDPriceListPerCustomer pdPriceListPerCustomer;

    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    private PDContractsPerCustomer pdContractsPerCustomer;

    private PDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;

    private PDCustomerCoverPageInfo pdCustomerCoverPageInfo;

    private PDCustomerEDIInfo pdCustomerEDIInfo;

    private PDCustomerSurveyType pdCustomerSurveyType;

    private PDCustomerClientDelNoteRemark pdCustomerClientDelNoteRemark;

    private PDContractCustomer pdContractCustomer;

    private PDStop pdStop;

    private PDCustomerTransportArticle pdCustomerTransportArticle;

    /**
     * Source of module licences (hasModule, hasOneOfModules, getModuleValue) and of system
     * settings. Methods query it on every call and never keep the answers in fields.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    /**
     * Shared customer logic. Its static helpers (updateContactPersonIDs, getWearerByEmail) are
     * called on the class; everything else is called on this instance.
     */
    private CustomerService customerService;
    private ContractService contractService;
    private HelperService helperService;
    private BillingService billingService;
    private DeliveryService deliveryService;
    /**
     * Used, together with pdGDTransaction below, only by updateCustomerInformation when garment
     * dispenser data is to be deleted.
     */
    private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private PDGDTransaction pdGDTransaction;
    /**
     * Product list per customer (PLPC) rows: delivery days, locations, prices, budget and
     * restriction lookups.
     */
    private PDProductListPerCustomer pdProductListPerCustomer;
    /**
     * Invoice headers: pay-by updates after a customer change, the in-advance invoices to credit
     * in correction runs, and direct-invoice checks.
     */
    private PDInvoiceHeader pdInvoiceheader;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDCreditCardChargeSchedule pdCreditCardChargeSchedule;
    /**
     * Passed only into the CustomerDetailsTableRowHelper built in getCustomerDetailsDataContainer.
     */
    private AppServerCache appServerCache;
    /**
     * Supplies the company short name. Methods compare it with CustomerCode values to switch on
     * company-specific behaviour.
     */
    private DatabaseSettingsCache databaseSettingsCache;
	private PDCostCenterGroup pdCostCenterGroup;
	private PDCustomerActivities pdCustomerActivities;
	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private PDProductGroupPerCustomer pdProductGroupPerCustomer;
    private PDNonBusinessDay pdNonBusinessDay;
    private PDDefResidualValueScheme pdDefResidualValueScheme;
    private PDCluster pdCluster;
    private PDWEBUser pdWEBUser;
    private PDDepartmentRoom pdDepartmentRoom;
    private PDRouteStop pdRouteStop;

	private PDAddress pdAddress;
	private PDPatientDay pdPatientDay;
	private PDWEBUserCustomer pdWEBUserCustomer;
	private PDWearer pdWearer;

    private PDBudget pdBudget;

    private PDCustomerInvoiceBudget pdCustomerInvoiceBudget;

    private PDCustomerLockerManagement pdCustomerLockerManagement;

    private PDCustomerMonth pdCustomerMonth;

    private PDSurveyScore pdSurveyScore;

    private PDCustomerInterface pdCustomerInterface;
	private PDCountry pdCountry;
	private PDProductConvWrInventory pdProductConvWrInventory;
	private PDContractPurchaseOrder pdContractPurchaseOrder;
	private PDPriceIndexHistory pdPriceIndexHistory;
	private PDPhoneFaxDefinition pdPhoneFaxDefinition;
	private PDPostalCodeDefinition pdPostalCodeDefinition;
	private PDCustomersPerCluster pdCustomersPerCluster;
	private PDInvoiceFrequency pdInvoiceFrequency;
	private PDInvoiceJobSchedule pdInvoiceJobSchedule;

    private PDLanguage pdLanguage;
    private PDDay pdDay;
    private PDMarketSegment pdMarketSegment;
    private PDSalesArea pdSalesArea;
    private PDCommunicationMethod pdCommunicationMethod;
	private PDCurrency pdCurrency;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDPaymentTerms pdPaymentTerms;
    private PDChain pdChain;
    private PDNationalAccount pdNationalAccount;
    private PDAcquisitionCode pdAcquisitionCode;
    private PDWasteSite pdWasteSite;
    private PDMunicipality pdMunicipality;
    private PDCustomerRanking pdCustomerRanking;
    private PDBusinessUnit pdBusinessUnit;
    private PDFormLayout pdFormLayout;
    private PDLabelLayout pdLabelLayout;
    private PDMISTurnoverSegment pdMISTurnoverSegment;
    private PDStates pdStates;
    private PDQualityGrade pdQualityGrade;
    private PDPredefinedContactNotes pdPredefinedContactNotes;
    private PDResidualValueScheme pdResidualValueScheme;
	
	/**
	 * Creates the automatic temporary stops in storeNonBusinessDaysAndTempStops.
	 */
	private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private PDNoBudgetDepartment pdNoBudgetDepartment;
	private PDCustomerBudgetDefinition pdCustomerBudgetDefinition;
	private PDWebUserDialog pdWebUserDialog;

	private PDContractPurchaseOrderLine pdContractPurchaseOrderLine;

	private PDCustomerInternetOptions pdCustomerInternetOptions;

	private PDImpContractPOInvLineType pdImpContractPOInvLineType;

	private PDImpContractPO pdImpContractPO;

	private PDCustomerBudgetUnit pdCustomerBudgetUnit;

	private PDReasonCode pdReasonCode;

	private PDCustomerBudgetDefInvoiceLineType pdCustomerBudgetDefInvoiceLineType;

	private PDCostCenterSpecialCharge pdCostCenterSpecialCharge;

	private PDBudget2 pdBudget2;

	private PDCustomerEfficiencyCheck pdCustomerEfficiencyCheck;

	private PDTargetUsagePerBudgetUnit pdTargetUsagePerBudgetUnit;
    private PDSysUserProfile pdSysUserProfile;
    private PDPLPCDistribPointNoBudget pdPLPCDistribPointNoBudget;
    private PDContract pdContract;
    private PDCompliancyTemplateLine pdCompliancyTemplateLine;
    private PDCompliancyTemplate pdCompliancyTemplate;
    private PDContractAttribute pdContractAttribute;
    private PDContractPriceList pdContractPriceList;
    private PDPeriod pdPeriod;
    private PDContractPOCustomer pdContractPOCustomer;
    private PDGeneralPriceList pdGeneralPriceList;
    private PDCustomerRentPrice pdCustomerRentPrice;
    private PDContractBillingComments pdContractBillingComments;
    private PDContractCustomerGainLoss pdContractCustomerGainLoss;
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
    private PDPostalCode pdPostalCode;
    private PDMUACustomerSettings pdMUACustomerSettings;
    private PDDeliveryPointImage pdDeliveryPointImage;
    private PDCustomerSpecialChargePrice pdCustomerSpecialChargePrice;
    private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
    private PDPriceIndex pdPriceIndex;
    private PDWorkOrder pdWorkOrder;
    private PDPlantPredefinedContactNotes pdPlantPredefinedContactNotes;
    private PDClient pdClient;
    private PDSpecialCharge pdSpecialCharge;
    private PDCustomerCreditCard pdCustomerCreditCard;
    private PDWearerFunction pdWearerFunction;
    private PDCustomerACH pdCustomerACH;
    private PDCustomerContainerType pdCustomerContainerType;
    private PDGender pdGender;
    private PDCustomerBudgetProtection pdCustomerBudgetProtection;

    /**
     * Creates a customer and, when allowed, its default structure in one call marked doCommit.
     * Returns the new ID, or 0 when no customer number could be saved. The order matters. The
     * customer row comes first. Then come the delivery points, and the default cost center,
     * department, distribution point and standard delivery that point at it. After that come price
     * lists, delivery schemes, contacts, contracts and the other child lists, each stored under
     * the new ID. pl may be null, and then no service-start stop is made.
     */
    @AbsTransactional(doCommit = true)
    public long addCustomer(CallbackObject pl, Customer customer, List deliveryPoints, List contactPersons, List contracts, List invoiceAppendixes, CustomerCoverPageInfo coverPage, List surveyTypes, List clientDelNoteRemarks, CustomerEDIInfo customerEdiInfo, long lServiceStartDate, List specialCharges, boolean autoCreateErpObjects) throws ServerArchipelException {
        // Converted once here. The stop for the service start is created further down only when
        // this is non-null and a callback was given.
        Date serviceStartDate = ABSDateUtils.fromLongToDate(lServiceStartDate);
        // Stays 0 until a create succeeds. Every early return hands back this 0.
        long id = 0;
        // Module flags are read once at the start, so every step below sees the same licensing
        // state.
        boolean hasCRM = systemSettingsAndModulesMgr.hasModule(ABSModules.CRMINTERFACE);
        boolean hasErpIntegration = systemSettingsAndModulesMgr.hasModule(ABSModules.ERPINTEGRATION);
        // True without ERP integration, or with it when the customer's transfer ID is 0 or less.
        // Example: ERP on and transferId 57 gives false. Then no default delivery point, cost
        // center, department, distribution point or standard delivery is made, and CRM renumbering
        // retries stay off.
        boolean allowAddDefaultDepartmentForNewCustomer = !hasErpIntegration || (hasErpIntegration && customer.getTransferId() <= 0);
        boolean hasMyUniformAssistant = systemSettingsAndModulesMgr.hasModule(ABSModules.MYUNIFORMASSISTANT);
        boolean hasEDIFAKTOIO = systemSettingsAndModulesMgr.hasModule(ABSModules.EDIFAKTOIO);
        boolean hasPeppol = systemSettingsAndModulesMgr.hasModule(ABSModules.PEPPOL);

        // saveNr counts failed attempts. saveTrue turns true on the first create that succeeds.
        int saveNr = 0;
        boolean saveTrue = false;
        int maxSaveNr = 1;
        // Only CRM-linked customers that may get defaults get retries. Every other customer gets a
        // single create attempt.
        if (hasCRM && allowAddDefaultDepartmentForNewCustomer) {
            maxSaveNr = 10; // If CRM Connection possible, retry saving 10 times to keep customer number identical as in CRM as long as possible
        }

        // The invoice and statement contact lists are taken off the billing info before the
        // customer row is created, and kept in these locals. They are linked only after
        // pdContactPerson.storeAll has stored the customer's contact persons, through
        // updateContactPersonIDs and updateCustomerContactPersons.
        List<ContactPerson> cbiInvoiceContactPersons = null;
        if (customer.getCustomerBillingInfo() != null && customer.getCustomerBillingInfo().getContactPersons() != null) {
            cbiInvoiceContactPersons = customer.getCustomerBillingInfo().getContactPersons();
            customer.getCustomerBillingInfo().setContactPersons(null);
        }
        List<ContactPerson> cbiStatementContactPersons = null;
        if (customer.getCustomerBillingInfo() != null && customer.getCustomerBillingInfo().getStatementContactPersons() != null) {
            cbiStatementContactPersons = customer.getCustomerBillingInfo().getStatementContactPersons();
            customer.getCustomerBillingInfo().setStatementContactPersons(null);
        }

        // Garment insurance is derived only with the budget protection module and a protection
        // object. A protection flagged 'D' gives BudgetProtectionHelper.NO_PROTECTION. Any other
        // flag lets BudgetProtectionHelper compute the value from the protection settings. Without
        // the module, the customer's own value is stored unchanged.
        if (hasBudgetProtection() && customer.getCustomerBudgetProtection() != null) {
            //Setting customers garment insurance only in case of budget protection module
            CustomerBudgetProtection customerBGProtection = customer.getCustomerBudgetProtection();
            if (customerBGProtection.getDbFlag() == 'D') {
                //Budget protection is disabled, set default garment insurance value.
                customer.setGarmentInsurance(BudgetProtectionHelper.NO_PROTECTION);
            } else {
                //Budget protection is not disabled.
                customer.setGarmentInsurance(Main.getBean(BudgetProtectionHelper.class)
                        .calculateCustomerGarmentInsuranceForBudgetProtection(customerBGProtection));
            }
        }
        // Special charges are attached before create, so pdCustomer.create receives them. A null
        // list leaves whatever the customer already holds.
        if (specialCharges != null) {
            customer.setAllSpecialCharges(specialCharges);
        }
        // Retry loop for unique-key clashes on create. Trace with maxSaveNr 10: each
        // UniqueConstrainedException raises saveNr and takes a new number. The tenth clash makes
        // saveNr 10, hands the exception to ExceptionHandlerServer.handle and returns 0. With
        // maxSaveNr 1, the first clash ends the method. Other exceptions from create are not
        // caught and leave the method.
        while (saveNr < maxSaveNr && !saveTrue) {
            try {
                // The ID returned here becomes the parent key of everything stored below.
                id = pdCustomer.create(customer, false);
                saveTrue = true;
            } catch (UniqueConstrainedException ex) { // new customer number must be acquired
                saveNr++; // try at most maxSaveNr times
                // Reached on the last allowed attempt. If the handler returns, 0 comes back and no
                // child record has been stored.
                if (saveNr == maxSaveNr) {
                    ExceptionHandlerServer.handle(ex);
                    return id;
                }

                // The old number is kept so that a debtor carrying the same number can follow the
                // customer to the new one. Example: customer and debtor both 1200 and a new free
                // number 1207 make both 1207, while a debtor numbered 900 keeps 900.
                long prevNumber = customer.getNumber();
                // A fresh number from the CRM numbering is set on the customer before the next
                // attempt.
                customer.setNumber(pdCustomer.getFirstFreeCustomerNumberCRM());

                if (customer.getDebtor() != null && customer.getDebtor().getNumber() == prevNumber) {
                    customer.getDebtor().setNumber(customer.getNumber());
                }
            }
        }

        // Hands back the untouched 0 when no attempt succeeded, so callers can read 0 as not
        // created.
        if (!saveTrue) {//customer not saved
            return id;
        }
        // The ID is set before any child is built, because the children below are given this
        // customer object as their parent.
        customer.setID(id);

        // For an ERP import, the transfer record is marked as processed once the customer exists.
        // The numeric object type argument is passed as it stands.
        if (hasErpIntegration && customer.getTransferId() > 0) {
            ErpUtils erpUtils = Main.getBean(ErpUtils.class);
            erpUtils.updateSuccessfullyTransferredObject(customer.getTransferId(), 3,
                    "Add customer " + customer.getNumber());
        }

        // Cover page info is optional and is keyed by the new customer ID.
        if (coverPage != null) {
            coverPage.setCustomerID(id);
            pdCustomerCoverPageInfo.create(coverPage);
        }

        //If no deliverypoints: add 1 default deliverypoint
        if (allowAddDefaultDepartmentForNewCustomer && (deliveryPoints == null || deliveryPoints.isEmpty())) {
            // Default delivery point, made only when defaults are allowed and none were supplied.
            // It gets code "1", description "-", and the visit address as delivery address. It is
            // appended to deliveryPoints, so the default distribution point below can use
            // deliveryPoints.get(0).
            DeliveryPoint deliveryp = new DeliveryPoint();
            deliveryp.setCode("1");
            deliveryp.setDescription("-");
            deliveryp.setCustomer(customer);
            deliveryp.setDeliveryAddress(customer.getVisitAddress());
            pdDeliveryPoint.create(deliveryp);
            // A null list is replaced so the default point can be appended.
            if (deliveryPoints == null) {
                deliveryPoints = new ArrayList();
            }
            deliveryPoints.add(deliveryp);
        }
        // Stores the supplied list under the new ID. The list can still be null when defaults are
        // not allowed and nothing was supplied, and then pdDeliveryPoint.storeAll receives null.
        pdDeliveryPoint.storeAll(id, deliveryPoints);

        // days is the list returned by getLinenDeliveryDays, with the garment days appended to
        // that same list object. It becomes the default department's delivery days.
        List<DeliveryDay> days = customer.getLinenDeliveryDays();
        days.addAll(customer.getGarmentDeliveryDays());

        //Add 1 default cost center
        if (allowAddDefaultDepartmentForNewCustomer) {
            // The default chain is cost center, department, distribution point and standard
            // delivery. Each gets number or code 1 and description "-", and each needs the one
            // before it as its parent.
            CostCenter cc = new CostCenter();
            cc.setCode("1");
            cc.setDescription("-");
            cc.setCustomer(customer);
            // The cost center gets the customer's default address as invoice address when
            // splitInvoices is 2, or when the EDIFAKTOIO or PEPPOL module is present. Otherwise it
            // has none.
            if (customer.getSplitInvoices() == 2 || hasEDIFAKTOIO || hasPeppol) {
                cc.setInvoiceAddress(pdCostCenter.getDefaultAddressForCostCenter(customer.getID()));
            }
            pdCostCenter.create(cc);
            // With splitInvoices 4, cost centers without a group are connected to a cost center
            // group. This runs after pdCostCenter.create, so the new cost center is already stored
            // when unlinked ones are looked up.
            if (customer.getSplitInvoices() == 4) {
                pdCostCenter.connectUnlinkedCostCentersToCostCenterGroup(customer.getID());
            }
            //Add 1 default department
            Department dep = new Department();
            dep.setCustomer(customer);
            dep.setNumber(1L);
            dep.setDescription("-");
            dep.setCostCenter(cc);
            // The standard pack amount follows whether the customer uses bundles. Occupancy starts
            // at 100, and the department is active, with no e-mailed delivery notes and no bulk
            // deliveries.
            dep.setStandardPackAmount(customer.isUsesBundles());
            dep.setOccupancy((short) 100);
            dep.setActive(true);
            dep.setDelNoteToEmail(false);
            dep.setDistributionPoints(null);
            // map(o -> o) with Stream.toList builds a new, unmodifiable list of the same days, so
            // the department does not hold the days list object itself.
            dep.setAllDeliveryDays(days.stream().map(o -> o).toList());
            dep.setBulkDeliveries(false);
            pdDepartment.create(dep);

            //Add distributionpoint
            DistributionPoint dp = new DistributionPoint();
            // The distribution point hangs under the default department with number 1 and takes
            // the department's cost center.
            dp.setDepartment(dep);
            dp.setDistributionPointNumber(1L);
            dp.setDescription("-");
            dp.setActive(true);
            // Both remark end dates get ABSDateUtils.getABSMaxDate, the same value addDepartment
            // uses for an open-ended remark.
            dp.setPackRemarkEndDate(ABSDateUtils.getABSMaxDate());
            dp.setDeliverRemarkEndDate(ABSDateUtils.getABSMaxDate());
            // get(0) cannot fail here. This block runs only when defaults are allowed, and in that
            // case an empty or null deliveryPoints received the default point above.
            dp.setDeliveryPoint((DeliveryPoint) deliveryPoints.get(0));
            dp.setCostCenter(dep.getCostCenter());
            // With budget protection, the distribution point's protection flags follow the
            // customer's settings. Percentage-based flags become true when the percentage is above
            // 0: material loss 0% gives false and MBYO 5% gives true. The boolean flags are copied
            // as they are.
            if (hasBudgetProtection() && customer.getCustomerBudgetProtection() != null) {
                CustomerBudgetProtection customerBGProtecton = customer.getCustomerBudgetProtection();
                DistribPointBgProtection dbgp = new DistribPointBgProtection();
                dbgp.setMaterialMaintenance(customerBGProtecton.getMaterialMaintenancePercentage() > 0);
                dbgp.setMaterialLoss(customerBGProtecton.getMaterialLossPercentage() > 0);
                dbgp.setGarmentSetup(customerBGProtecton.isGarmentSetup());
                dbgp.setGarmentMaintenance(customerBGProtecton.isGarmentMaintenance());
                dbgp.setGarmentLoss(customerBGProtecton.isGarmentLoss());
                dbgp.setGarmentRepair(customerBGProtecton.isGarmentRepair());
                dbgp.setMBYOProtection(customerBGProtecton.getMBYOPercentage() > 0);
                dbgp.setGarmentEmblem(customerBGProtecton.isGarmentEmblem());
                dp.setDistributionPointBgProtection(dbgp);
            }
            // Created before the standard delivery, which refers to it.
            pdDistributionPoint.create(dp);
            //Add standard delivery, using default transport article
            StandardDelivery sd = new StandardDelivery();
            sd.setDistributionPoint(dp);
            sd.setPlantDepartment(null);
            // The default transport article is found in two steps. helperService gives the default
            // TRANSPORTARTICLE entry for the session locale, and its ID is read through a
            // TransportArticle. pdCustomerTransportArticle then picks the customer's default, with
            // that ID passed in. addDistributionPoint, addDepartment and
            // getDefaultCustomerTransportArticle repeat the same lookup.
            TransportArticle defaultTransportArticle = pdCustomerTransportArticle.getDefaultCustomerTransportArticle(customer.getID(), (new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE", getSession().getLocale()))).getID());
            sd.setTransportArticle(defaultTransportArticle);
            sd.setSequenceNumber((byte) 1);
            sd.setDeliverSterile(false);
            sd.setCleanReturn(false);
            sd.setGeneratingZeroLines(false);
            // Sequence 1 and one transport article, with no sterile delivery, no clean return and
            // no zero lines. Shortage and over-delivery correction copy the customer's flags.
            sd.setNumberOfTransportArticles((byte) 1);
            sd.setCorrectShortages(customer.isCorrectShortages());
            sd.setCorrectOverDeliveries(customer.isCorrectOverDeliveries());

            // Linen reduction maps the customer's reduce factor: a factor of 0 or less stays as it
            // is, 4 or 6 become 2, and any other positive factor becomes 1. Examples: 4 gives 2, 3
            // gives 1, 0 gives 0. addDistributionPoint and addDepartment apply the same mapping.
            int linenReduction = customer.getLinenReduceFactor();
            if (linenReduction > 0) {
                linenReduction = (customer.getLinenReduceFactor() == 4 || customer.getLinenReduceFactor() == 6) ? 2 : 1;
            }
            // The mapped value, not the raw factor, is stored on the standard delivery.
            sd.setLinenReduction(linenReduction);
            pdStandardDelivery.create(sd);
        }

        // Check whether customer specific price lists are allowed
        boolean settingAllowCustomerSpecificPrice = false;
        // If the setting cannot be read, the failure is only logged and customer-specific prices
        // stay disallowed (false).
        try {
            settingAllowCustomerSpecificPrice
                    = systemSettingsAndModulesMgr.getBooleanSettingValue("ALLOWCUSTSPECIFICPRICE");
        } catch (Exception e) {//Failed to load SS.
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting SS BILLINGTAB");
        }

        // With useMasterAccount 3 and a master account that passes on its price list, the master's
        // price-list rows are copied to this customer. getMasterAccount() must then be non-null,
        // since its ID is read without a check.
        if (customer.getUseMasterAccount() == 3 && pdCustomer.isMasterAccountInheritPriceList((customer.getMasterAccount()).getID())) {
            SelectionCriteria sc = new SelectionCriteria();
            // Selects the price-list rows whose customer_id is the master account's ID.
            sc.addCondition("customer_id", 1, customer.getMasterAccount().getID(), 9);
            List<PriceListPerCustomer> pricelists = pdPriceListPerCustomer.getCollection(sc);
            if (pricelists != null) {
                Iterator<PriceListPerCustomer> it = pricelists.iterator();
                while (it.hasNext()) {
                    // The loaded rows are reused as new records. Only the customer is changed
                    // before create, so price type, list, dates and priority stay the master's.
                    PriceListPerCustomer plpc = it.next();
                    plpc.setCustomer(customer);
                    pdPriceListPerCustomer.create(plpc);
                }
            }
        } else {
            //-Add all price list items from marketsegment having default price list, loaded from marketsegment,
            List<PriceListPerMarketSegment> allPriceListsPerMarketSegment = pdPriceListPerMarketSegment.loadAll(customer.getMarketSegment().getID());
            if (allPriceListsPerMarketSegment != null) {
                // Skip special contract price lists when the customer has its own special charges and no master account
                boolean existsSpecialCharges = (specialCharges != null && !specialCharges.isEmpty() && customer.getMasterAccount() == null && settingAllowCustomerSpecificPrice);

                for (PriceListPerMarketSegment plpms : allPriceListsPerMarketSegment) {
                    // A segment list is copied only when its currency equals the customer's, and
                    // lists of price type 10 are skipped when existsSpecialCharges holds. Example:
                    // an EUR customer with its own special charges, no master account and the
                    // setting on. An EUR type-10 list is skipped, an EUR type-3 list is copied,
                    // and a USD list is never copied.
                    if (plpms.getCurrency().equals(customer.getCurrency()) && (!existsSpecialCharges || (plpms.getPriceType() != 10))) {
                        PriceListPerCustomer plpc = new PriceListPerCustomer();
                        plpc.setCustomer(customer);
                        plpc.setPriceType(plpms.getPriceType());
                        plpc.setGeneralPriceList(plpms.getGeneralPriceList());
                        // Copied lists take the customer's active and inactive dates.
                        plpc.setDateActive(customer.getDateActive());
                        plpc.setDateInactive(customer.getDateInactive());
                        // Priority comes from the segment row, so copied lists keep the segment's
                        // ranking among themselves.
                        plpc.setPriority(plpms.getPriority());
                        pdPriceListPerCustomer.create(plpc);
                    }
                }
            }
        }

        // Each weekly delivery scheme is expanded into one CustomerDeliveryScheme per scheme day.
        // Each one carries the route stops whose route drives on that day.
        if (customer.getAllDeliverySchemes() != null) {
            Iterator<CustomerDeliverySchemePerWeek> it = customer.getAllDeliverySchemes().iterator();
            while (it.hasNext()) {
                CustomerDeliverySchemePerWeek cdsw = it.next();
                // ID of the weekly scheme. Every per-day object and the store call below use it.
                long deliverySchemeID = cdsw.getID();
                List<Day> customerDeliverySchemeDays = cdsw.getAllDays();

                List<CustomerDeliveryScheme> deliverySchemes = new ArrayList();
                // Guards the per-day expansion. When it is skipped, an empty list is stored for
                // this scheme.
                if (days != null) {
                    for (var day : customerDeliverySchemeDays) {
                        // One object per scheme day, built with the scheme ID and given the new
                        // customer ID.
                        CustomerDeliveryScheme cds = new CustomerDeliveryScheme(deliverySchemeID);
                        cds.setCustomerID(id);
                        cds.setDay(day);
                        if (cdsw.getAllRoutes() != null) {
                            Iterator<RouteStop> it3 = cdsw.getAllRoutes().iterator();
                            List<RouteStop> routes = new ArrayList<>();
                            while (it3.hasNext()) {
                                RouteStop rs = it3.next();
                                // A route stop belongs to the day when its route's driving day has
                                // the same ID and the stop is not flagged 'D'. Kept stops are
                                // reflagged 'I', the flag getCustomerCoverPageInfo gives to
                                // objects not yet stored.
                                if (rs.getRoute().getDrivingDay().getID() == day.getID() && rs.getDbFlag() != 'D') {
                                    rs.setDbFlag('I');
                                    routes.add(rs);
                                }
                            }
                            cds.setAllRoutes(routes);
                        }
                        deliverySchemes.add(cds);
                    }
                }
                // Called once per weekly scheme with the customer's active date. It passes true
                // where storeCustomerDeliverySchemes further down passes false.
                pdCustomerDeliveryScheme.storeCustomerDeliverySchemes(id, deliverySchemeID, deliverySchemes, true, customer.getDateActive());
            }
        }

        // Contact persons are stored first. The two calls after this one map the held-back billing
        // contact lists onto them, and the third stores the links, so these steps cannot be
        // reordered.
        pdContactPerson.storeAll(id, contactPersons);
        // Both helpers are static on CustomerService. They also receive null when the billing info
        // carried no such list.
        CustomerService.updateContactPersonIDs(contactPersons, cbiInvoiceContactPersons);
        CustomerService.updateContactPersonIDs(contactPersons, cbiStatementContactPersons);
        pdCustomerBillingInfo.updateCustomerContactPersons(id, cbiInvoiceContactPersons, cbiStatementContactPersons);

        // Without master-account management, contracts go to pdContractsPerCustomer. With it,
        // contract usage 0 still uses pdContractsPerCustomer, and any other usage stores them
        // through pdContractCustomer.
        boolean useMasterAccountMan = systemSettingsAndModulesMgr.hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
        if (!useMasterAccountMan) {
            pdContractsPerCustomer.storeAll(id, contracts);
        } else {
            if (customer.getContractUsage() == 0) {
                pdContractsPerCustomer.storeAll(id, contracts);
            } else {
                pdContractCustomer.storeAll(id, contracts);
            }
        }
        // Invoice appendixes, survey types and delivery-note remarks are each stored under the new
        // ID. None of these calls uses the result of another.
        pdCustomerInvoiceAppendix.storeCustomerInvoiceAppendix(id, invoiceAppendixes);
        pdCustomerSurveyType.storeAll(id, surveyTypes);
        pdCustomerClientDelNoteRemark.storeAll(id, clientDelNoteRemarks);
        // The customer's special price list is added only when all of these hold: the setting
        // allows it, special charges were given, and either there is no master account with usage
        // other than 3, or there is a master account with usage 3.
        if (settingAllowCustomerSpecificPrice && specialCharges != null && !specialCharges.isEmpty() && ((customer.getUseMasterAccount() != 3 && customer.getMasterAccount() == null) || (customer.getUseMasterAccount() == 3 && customer.getMasterAccount() != null))) {
            pdCustomer.addCustomerSpecialPriceList(customer.getID());
        }
        // addCogPrice() decides whether a COG price list row is created for the customer. It runs
        // after the price lists above are stored.
        if (customer.addCogPrice()) {
            pdCustomer.createCogPriceListPerCustomer(customer.getID());
        }
        customer.setID(id);
        // EDI info is optional and keyed by customer ID, like the cover page.
        if (customerEdiInfo != null) {
            customerEdiInfo.setCustomerID(id);
            pdCustomerEDIInfo.create(customerEdiInfo);
        }

        // The stop for the service start date needs both a date and a progress callback. A null
        // callback skips it even when a date was given.
        if (serviceStartDate != null && pl != null) {
            pdStop.createStopForCustomer(pl, id, serviceStartDate, customer.getNumber());
        }

        // The ERP child objects are created last, after every list above is stored, and only when
        // the caller asks for them.
        if (autoCreateErpObjects) {
            autoCreateCustChildObjects(customer);
        }

        // The MyUniformAssistant system user is created only when the module is licensed and the
        // customer's extra info allows it. updateCustomerInformation repeats the same test.
        if (hasMyUniformAssistant && customer.getCustomerExtraInfo() != null && customer.getCustomerExtraInfo().isMyUniformAssistAllow()) {
            createMUASystemUser(customer.getID());
        }

        return id;
    }

    /**
     * Reads the BUDGETPROTECTION module on each call. Used by addCustomer,
     * updateCustomerInformation and the details table helper.
     */
    public boolean hasBudgetProtection() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
    }

    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void updateCustomer(Customer customer, boolean updateInvFrequencyForCustomerActivities, boolean deleteGDTransactions, boolean updateArTransactions, boolean paymentTermChanged, String calledFromDialog, boolean updatePLPDforPlannedData, boolean updateDelToCustomersILNNrForPeppol) throws ServerArchipelException {
        runThroughProxy(this).updateCustomerInformation(customer, updateInvFrequencyForCustomerActivities, deleteGDTransactions, updateArTransactions, paymentTermChanged, updatePLPDforPlannedData, updateDelToCustomersILNNrForPeppol);
        runThroughProxy(this).createCorrectionInvoiceAfterUpdatingCustomer(customer, calledFromDialog);
    }

    /**
     * Stores the customer and then applies whichever follow-up changes the flags ask for; each
     * follow-up is independent of the others. The budget-protection preparation and the ID
     * alignment must run before pdCustomer.store, so that the stored data includes them.
     */
    @AbsTransactional(doCommit = true)
    public void updateCustomerInformation(final Customer customer, final boolean updateInvFrequencyForCustomerActivities, final boolean deleteGDTransactions,
                                          final boolean updateArTransactions, final boolean paymentTermChanged, final boolean updatePLPDforPlannedData,
                                          final boolean updateDelToCustomersILNNrForPeppol) throws ServerArchipelException {

        // Read once for the MyUniformAssistant check at the end.
        boolean hasMyUniformAssistant = systemSettingsAndModulesMgr.hasModule(ABSModules.MYUNIFORMASSISTANT);

        if (hasBudgetProtection() && (customer.getCustomerBudgetProtection() != null)) {
            // The budget protection and the stock charge info share the customer's ID, so they get
            // it before BudgetProtectionHelper runs and before the customer is stored.
            customer.getCustomerBudgetProtection().setID(customer.getID());
            Main.getBean(BudgetProtectionHelper.class).actionsBeforeStoreCustomer(customer);
        }

        if (customer.getCustomerStockChargeInfo() != null) {
            customer.getCustomerStockChargeInfo().setID(customer.getID());
        }

        // create/update basic customer info
        pdCustomer.store(customer);
        // pdCustomer.store has already run above this block. With deleteGDTransactions, garment
        // dispenser transactions are deleted first, then the customer's dispenser links.
        if (deleteGDTransactions) {
            // delete gd transactions
            pdGDTransaction.deleteAllGDTransactions(customer.getID());

            // delete cgd for customer
            try {
                // A failure here is logged with an empty message and not rethrown, so the
                // transactions deleted just before stay deleted.
                pdCustomerGarmentDispenser.removeAllCGDForCustomer(customer.getID());
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }

        // create lost business object for customer
        if (customer.getLostBusiness() != null) {
            // A lost-business object on the customer is recorded through contractService, with the
            // callback object it carries.
            LostBusiness lb = customer.getLostBusiness();
            contractService.recordLostBusiness(lb.getCallbackObject(), customer, lb);
        }

        // copy the customer's new delivery days to its products (1 = linen, 2 = garments)
        if (customer.isAddedNewLinenDeliveryDay()) {
            // Products first get the customer's new delivery days, then lose days the customer no
            // longer has. Both calls use the same type, 1 or 2.
            pdProductListPerCustomer.copyProductDeliveryDaysFromCustomer(customer.getID(), 1);
            pdProductListPerCustomer.removeProductDeliveryDaysWhenNotInCustomerDeliveryDays(customer.getID(), 1);
        }
        if (customer.isAddedNewGarmentDeliveryDay()) {
            pdProductListPerCustomer.copyProductDeliveryDaysFromCustomer(customer.getID(), 2);
            pdProductListPerCustomer.removeProductDeliveryDaysWhenNotInCustomerDeliveryDays(customer.getID(), 2);
        }

        //handle update values in invoice frequency in Customer activity
        if (updateInvFrequencyForCustomerActivities) {
            // The customer's invoice frequency is pushed to its customer activities only when
            // asked.
            customerService.updateInvoiceFrequencyInCustomerActivities(customer);
        }

        // payByCustomer is -1 when there is no billing info or no pay-by customer, otherwise the
        // pay-by customer's ID. Example: billing info with pay-by ID 4711 passes 4711, and a null
        // billing info passes -1. The customer's invoices are then updated with that value.
        if (updateArTransactions) {
            // update the invoices for the customer that pays for this customer
            long payByCustomer = ((customer.getCustomerBillingInfo() == null) ? -1 :
                    ((customer.getCustomerBillingInfo().getPayByCustomer() == null) ? -1 :
                            customer.getCustomerBillingInfo().getPayByCustomer().getID()));

            // Also runs with -1, which is passed on as the pay-by value.
            pdInvoiceheader.updateInvoicesForPayByCustomer(customer.getID(), payByCustomer);
        }

        if (paymentTermChanged) {
            // With paymentTermChanged, the billing info and its payment terms must be non-null.
            // The update is skipped for a customer ID of -1 or payment terms with ID -1.
            if ((customer.getID() != -1) && (customer.getCustomerBillingInfo().getPaymentTerms().getID() != -1)) {
                pdCustomerBillingInfo.updatePaymentTermForTheCustomerPaidBy(customer.getID(), customer.getCustomerBillingInfo().getPaymentTerms().getID());
            }
        }

        // The planned-data update touches the customer's standard deliveries first, then the
        // product lists per distribution point.
        if (updatePLPDforPlannedData) {
            pdStandardDelivery.updateSDForPlannedData(customer.getID());
            pdProductListPerDistributionPoint.updatePLPDForPlannedDataByCustomer(customer.getID());
        }

        // The credit card charge schedule link is removed when a schedule with a positive ID is
        // set and the payment type is neither 2 nor 12.
        if ((customer.getCreditCardChargeSchedule() != null) && (customer.getCreditCardChargeSchedule().getID() > 0)
                && ((customer.getPaymentType() != 2) && (customer.getPaymentType() != 12))) {
            pdCreditCardChargeSchedule.deleteCustomerCCChargeScheduleLink(customer.getID());
        }

        if (hasMyUniformAssistant && (customer.getCustomerExtraInfo() != null) && customer.getCustomerExtraInfo().isMyUniformAssistAllow()) {
            createMUASystemUser(customer.getID());
        }

        // The ILN number is passed on only when asked and when it is positive. A value of 0 or
        // less is never propagated.
        if (updateDelToCustomersILNNrForPeppol && customer.getIlnNumber() > 0) {
            pdCustomer.updateDelToCustomerILNNr(customer);
        }

    }

    /**
     * Creates correction invoices only when the customer carries a new cut-off date. Without
     * invoice-per-activity the periodical generator is used; otherwise the credit path of
     * createCreditCorrectionInvoicesHTS is used. A ProcessCancelledException is swallowed and ends
     * the method quietly. Any other ServerArchipelException becomes a WarningException with the
     * msgCorrInvNotCreated text as both messages and the original as cause.
     */
    @AbsTransactional(doCommit = true)
    public void createCorrectionInvoiceAfterUpdatingCustomer(Customer customer, String calledFromDialog) throws WarningException {

        if (customer.getNewCutOffDate() != null) {
            try {

                try {
                    // The path is chosen on every call from CustomerService's invoice-per-activity
                    // answer.
                    if (!customerService.hasInvoicePerActivity()) {
                        createCorrectionInvoice(customer);
                    } else {
                        createCreditCorrectionInvoicesHTS(customer, calledFromDialog);
                    }

                } catch (ProcessCancelledException e) {
                }

            } catch (ServerArchipelException ex) {
                throw new WarningException(getResourceBundle().getString("msgCorrInvNotCreated"),
                        getResourceBundle().getString("msgCorrInvNotCreated"), ex);
            }
        }
    }

    /**
     * Builds periodical-invoice parameters that restrict the run to this customer and starts it.
     * The cut-off date is the customer's new one and the invoice frequency its own. The from/to
     * dates, the in-advance dates and the cluster are set to null.
     */
    public void createCorrectionInvoice(Customer customer) throws ServerArchipelException {
        InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();

        dto.setCalledFromCreateCorrectionInvoice(true);
        // Marks the run as a correction-invoice run going from in advance to in arrear, covering
        // more than sales.
        dto.setFromInAdvanceToInArrear(true);
        dto.setCutOffDate(customer.getNewCutOffDate());
        // Date.valueOf(LocalDate.now()) takes today in the server's default time zone as the
        // invoice date.
        dto.setInvoiceDate(Date.valueOf(LocalDate.now()));
        dto.setFromDate(null);
        dto.setToDate(null);
        dto.setCluster(null);
        dto.setInvoiceFrequency(customer.getInvoiceFrequency());
        dto.setFromDateInAdvance(null);
        dto.setToDateInAdvance(null);
        dto.setOnlySales(false);

        // Activity 'Who must be billed?'
        dto.setPwbCustomers(true);
        // Customers and clients are both billed. The client range 0 to 0 comes with
        // setAllClients(true), and PWB selection 2 is passed as it stands.
        dto.setPwbSelection(2);
        dto.setPwbClients(true);
        dto.setMinClientNo(0);
        dto.setMaxClientNo(0);
        // Minimum and maximum customer number are equal, so only this customer is selected.
        dto.setMinCustomerNo(customer.getNumber());
        dto.setMaxCustomerNo(customer.getNumber());
        dto.setAllClients(true);

        // The invoicing business unit is the session's current one, so the caller's session
        // decides whose invoices are corrected.
        dto.setInvoiceBU(getSession().getCurrentBusinessUnit());

        // The same fixed processing file name is used by createCreditCorrectionInvoicesHTS.
        dto.setProcessingFileName("GenerateTestInvoices");
        // Called on this, so it runs in the caller's transaction and not through the proxy.
        generatePeriodicalInvoice(dto);
    }

    /**
     * Fetches the periodical generator bean on each call and runs it with null as first argument
     * and the DTO as second.
     */
    public void generatePeriodicalInvoice(InvoiceParametersForPeriodicalInvoiceDTO dto) throws ServerArchipelException {
        InvoiceGeneratorPeriodical invoiceGenerator = Main.getBean(InvoiceGeneratorPeriodical.class);
        invoiceGenerator.doGenerate(null, dto);
    }

    /**
     * Loads the customer's earlier in-advance invoices to be credited. It passes them to the
     * in-arrear-to-in-advance generator, with the dialog code and the same processing file name as
     * createCorrectionInvoice.
     */
    public void createCreditCorrectionInvoicesHTS(Customer customer, String calledFromDialog) throws ServerArchipelException {
        InvoiceGeneratorFromInArrearToInAdvance invoiceGeneratorArrearAdvance = Main.getBean(InvoiceGeneratorFromInArrearToInAdvance.class);
        InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO = new InvoiceParametersForGlobalUseDTO();
        List<InvoiceHeader> invoicesInAdvToBeCredited = pdInvoiceheader.getPrevInvoicesInAdvToBeCredited(customer.getID());
        invoiceParametersForGlobalUseDTO.setDialogcode(calledFromDialog);
        invoiceParametersForGlobalUseDTO.setProcessingFileName("GenerateTestInvoices");

        invoiceGeneratorArrearAdvance.doGenerate(invoicesInAdvToBeCredited, invoiceParametersForGlobalUseDTO);
    }

    /**
     * Refuses to delete a customer with outstanding work orders. Types 1, 2 and 3 each throw a
     * ServerArchipelException with their own resource message. Any other value, such as 0, lets
     * pdCustomer.remove run.
     */
    @AbsTransactional(doCommit = true)
    public void deleteCustomer(long id) throws ServerArchipelException {
        switch (pdCustomer.getOutstandingWOTypePerCustomer(id)) {
            case 1:
                throw new ServerArchipelException(getResourceBundle().getString("msgDeleteCustomerSN"));
            case 2:
                throw new ServerArchipelException(getResourceBundle().getString("msgDeleteCustomerSDO"));
            case 3:
                throw new ServerArchipelException(getResourceBundle().getString("msgDeleteCustomerMO"));
        }
        pdCustomer.remove(id);

    }

    /**
     * Any exception, not only ServerArchipelException, is logged and turned into a null result, so
     * callers must treat null as no list.
     */
    public List<DTOCustomerContractCompliancy> getAllCustomersForContract(long contractID) throws ServerArchipelException {
        try {
            return pdContractCustomer.getCustomerContractCompliancyList(contractID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            return null;
        }
    }

    /**
     * Passes false for the two flags before the weighing-category flags.
     */
    public List getAllWCustomers(SelectionCriteria sc, boolean haveSoilWCateg, boolean haveCleanWCateg) throws ServerArchipelException {
        return pdCustomer.getCollectionForSearchField(sc, false, false, haveSoilWCateg, haveCleanWCateg);
    }

    /**
     * Builds the customer details table. Module flags and settings are gathered into a
     * CustomerDetailsTableRowHelper, and marker conditions are taken out of the criteria. A
     * placeholder first row is added for the dashboard or limited-access case, and
     * getDetailsCollectionForTable runs the query.
     */
    public List getCustomerDetailsDataContainer(SelectionCriteria sc) throws ServerArchipelException {

        // Each setting read inside a try keeps its default when reading fails: BILLINGTAB stays 0,
        // ACTIVATEMAINORDER 0, ALLOWCUSTLOCKERSHARING -1 and ROUTECODECHECK 0, and
        // SHOWCRMCUSTOMERNO leaves the CRM number off.
        int settingBillingTab = 0;
        try {
            settingBillingTab = systemSettingsAndModulesMgr.getIntSettingValue("BILLINGTAB");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting SS BILLINGTAB");
        }
        boolean containerModuleActive = systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
        boolean useModuleEdiFaktLgr = systemSettingsAndModulesMgr.hasModule(ABSModules.EDIFAKTLGR);
        boolean useMISInterface = systemSettingsAndModulesMgr.hasModule(ABSModules.MISINTERFACE);
        // Either route assistant module variant turns route assistance on.
        boolean useRouteAssistant = systemSettingsAndModulesMgr.hasOneOfModules(ABSModules.ROUTEASSISTANT, ABSModules.ROUTEASSISTANTANDROID);
        boolean hasRouteAssistantEU = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTEU);
        boolean useDepositStock = systemSettingsAndModulesMgr.hasModule(ABSModules.DEPOSITSTOCK);
        boolean useRentOnStock = systemSettingsAndModulesMgr.hasModule(ABSModules.RENTONSTOCK);
        // True only when the SORTINGSYSTEM module value equals "DVT". The constant is on the left,
        // so a null value gives false.
        boolean useSortingSystemDVT = "DVT".equals(systemSettingsAndModulesMgr.getModuleValue(ABSModules.SORTINGSYSTEM));
        boolean useMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
        boolean usePointOfSale = systemSettingsAndModulesMgr.hasModule(ABSModules.POINTOFSALE);
        boolean useLoadOptimizer = systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);
        boolean useBatchJob = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
        // Container completeness needs both the KNT and KNTCOMPLETENESS modules.
        boolean useKntCompleteness = systemSettingsAndModulesMgr.hasModule(ABSModules.KNT) && systemSettingsAndModulesMgr.hasModule(ABSModules.KNTCOMPLETENESS);
        boolean useExtendedCodeUniqueCog = systemSettingsAndModulesMgr.hasModule(ABSModules.EXTENDEDCODEUNIQUECOG);
        boolean useWearerGarmentsBudget = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
        boolean useMAG = systemSettingsAndModulesMgr.hasModule(ABSModules.MAG);
        // Company-specific switches compare the company short name, ignoring case, with the
        // CustomerCode codes.
        boolean isMAL = CustomerCode.MAL.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
        boolean hasInvoicePerActivity = customerService.hasInvoicePerActivity();
        // Read without a try, so a failure here propagates to the caller, unlike the settings
        // around it.
        boolean hasMinInvoiceAmntToBeReached = systemSettingsAndModulesMgr.getBooleanSettingValue("MININVOICEAMNTTOBEREACHED");
        boolean hasImageCare = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
        boolean hasZipSalesEmpl = systemSettingsAndModulesMgr.hasModule(ABSModules.ZIPSALESEMPLOYEE);
        boolean hasExportDelNoteInfo = systemSettingsAndModulesMgr.hasModule(ABSModules.EXPORTDELNOTEINFO);
        boolean hasPrintTransportLabelsInAdv = systemSettingsAndModulesMgr.hasModule(ABSModules.PRINTTRANSPORTLABELSINADV);

        boolean useCRMCustomerNumber = false;
        try {
            int showCRMCustomerNumber = systemSettingsAndModulesMgr.getIntSettingValue("SHOWCRMCUSTOMERNO");
            // Setting 1 or 2 turns the CRM customer number on. Any other value, such as 0, leaves
            // it off.
            useCRMCustomerNumber = (showCRMCustomerNumber == 1 || showCRMCustomerNumber == 2);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }

        boolean useModuleKnt = systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
        boolean hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        boolean hasTRADE = systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);
        boolean hasORS = systemSettingsAndModulesMgr.hasModule(ABSModules.ORS);

        boolean hasBKLINTERNET = systemSettingsAndModulesMgr.hasModule(ABSModules.BKLINTERNET);
        boolean hasCUSTOMERBONUS = systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERBONUS);
        boolean hasBKLINTERMAINORDERS = systemSettingsAndModulesMgr.hasModule(ABSModules.BKLINTERNETMAINORDERS);
        int ssACTIVATEMAINORDER = 0;
        try {
            ssACTIVATEMAINORDER = systemSettingsAndModulesMgr.getIntSettingValue("ACTIVATEMAINORDER");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        int ssALLOWCUSTLOCKERSHARING = -1;
        try {
            ssALLOWCUSTLOCKERSHARING = systemSettingsAndModulesMgr.getIntSettingValue("ALLOWCUSTLOCKERSHARING");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        boolean hasEDIFaktUS = systemSettingsAndModulesMgr.hasModule(ABSModules.EDIFAKTUS);

        boolean hasIntertrade = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERTRADE);
        boolean hasContractPOSubcontractor = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPOSUBCONTRACTOR);
        boolean hasShipmentCheckScan = systemSettingsAndModulesMgr.hasModule(ABSModules.SHIPMENTCHECKSCAN);
        // co is reused for both marker lookups.
        SelectionCriteria.ConditionObject co = null;
        boolean forDashBoard = false;
        // RowHelperForDashBoard is a marker, not a filter. When present it turns on dashboard
        // mode, and it is removed from sc before sc reaches the query.
        if (sc != null) {
            co = sc.getConditionForField("RowHelperForDashBoard");
            if (co != null) {
                forDashBoard = true;
                // The marker condition is removed in place, so the caller's SelectionCriteria no
                // longer contains it afterwards.
                sc.removeCondition(co);
            }
        }
        boolean limitedUserGroupAccess = false;
        if (sc != null) {
            // RowHelperForCustomerLimitedAccess is handled the same way. It only triggers the
            // placeholder first row.
            co = sc.getConditionForField("RowHelperForCustomerLimitedAccess");
            if (co != null) {
                limitedUserGroupAccess = true;
                sc.removeCondition(co);
            }
        }
        boolean isAMM = (CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()));
        boolean hasRENTBASEDONRETURNWEEKS = systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBASEDONRETURNWEEKS);
        boolean hasWebPlannedData = systemSettingsAndModulesMgr.hasModule(ABSModules.WEBPLANNEDDATA);
        boolean hasWSFullPaymentOnDelivery = systemSettingsAndModulesMgr.hasModule(ABSModules.WS_FULLPAYMENTONDELIVERY);
        boolean hasCustomGarmentCharge = systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMGARMENTCHARGE);
        boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
        int ssROUTECODECHECK = 0;
        try {
            ssROUTECODECHECK = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        // The constructor arguments are positional and mostly booleans. The argument order must
        // match the constructor's declaration, because a swapped pair still compiles. The null
        // first argument, the literal true and the combined hasIntertrade || hasEDIFaktUS each sit
        // in a fixed slot.
        CustomerDetailsTableRowHelper helper = new CustomerDetailsTableRowHelper(
                null, appServerCache, settingBillingTab, containerModuleActive, useModuleEdiFaktLgr, useMISInterface,
                useRouteAssistant, hasRouteAssistantEU, useDepositStock, useSortingSystemDVT, useMicross, usePointOfSale, useLoadOptimizer,
                useBatchJob, useKntCompleteness, useExtendedCodeUniqueCog, useWearerGarmentsBudget, useMAG, isMAL,
                hasMinInvoiceAmntToBeReached, hasInvoicePerActivity, hasImageCare, hasZipSalesEmpl, hasExportDelNoteInfo, hasPrintTransportLabelsInAdv, useCRMCustomerNumber,
                useRentOnStock, useModuleKnt, hasBDE, hasInternalCalc, hasTRADE, hasBKLINTERNET, hasCUSTOMERBONUS, hasBKLINTERMAINORDERS, ssACTIVATEMAINORDER, isAMM,
                ssALLOWCUSTLOCKERSHARING, hasRENTBASEDONRETURNWEEKS, true, hasORS, hasIntertrade || hasEDIFaktUS, hasShipmentCheckScan, hasWebPlannedData,
                hasContractPOSubcontractor, hasWSFullPaymentOnDelivery, hasCustomGarmentCharge, hasBudgetProtection(), hasUNFCUSTOM, ssROUTECODECHECK);
        // Only the dashboard flag is set on the helper. The limited-access marker has no effect
        // beyond the placeholder row.
        if (forDashBoard) {
            helper.setIsForDashboard(forDashBoard);
        }

        // For dashboard or limited access, a placeholder Customer with ID -1, empty strings and -1
        // codes is mapped as the first row. resetIndexes runs just before, and the real rows come
        // after it.
        if (forDashBoard || limitedUserGroupAccess) {
            //map a dummy customer to the first row
            DTOCode dtoCode = new DTOCode(-1L, "", "");
            DTOMasterAccount dtoMasterAccount = new DTOMasterAccount(-1L, -1L, -1, -1);
            DTOAddress dtoAddress = new DTOAddress("", "", "", "", "", "");
            helper.resetIndexes();
            Customer dummyCustomer = new Customer(
                    -1L, -1L, "", "", "", "", "",
                    null, null, false, "", "", "", "", false, dtoMasterAccount,
                    dtoCode, dtoMasterAccount, -1, dtoCode,
                    dtoCode, dtoCode, dtoCode, dtoCode, dtoAddress, false, false, dtoCode,
                    false, dtoCode, false, -1, dtoCode, null, false, dtoCode);

            helper.mapObjectToRow(dummyCustomer, true);
        }

        // The EDI flag is passed as hasEDIFaktUS || hasIntertrade, the same combination the row
        // helper received.
        return getDetailsCollectionForTable(helper, sc, hasInvoicePerActivity, isMAL, hasMinInvoiceAmntToBeReached, hasZipSalesEmpl,
                hasExportDelNoteInfo, hasPrintTransportLabelsInAdv, hasInternalCalc, hasTRADE, isAMM, hasEDIFaktUS || hasIntertrade, hasContractPOSubcontractor);
    }

	/**
	 * Chooses the query helper by the row helper's dashboard flag. Both helper beans are fetched
	 * on each call and given the row helper before dynamicGetCollection, so the rows are mapped
	 * with this request's flags.
	 */
	@Override
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public List getDetailsCollectionForTable(CustomerDetailsTableRowHelper customerDetailsTableRowHelper, SelectionCriteria sc, boolean hasInvoicePerActivity, boolean isMAL,
			boolean hasMinInvoiceAmntToBeReached, boolean hasZipSalesEmpl, boolean hasExportDelNoteInfo, boolean hasPrintTransportLabelsInAdv, boolean hasInternalCalc, boolean hasTRADE,
			boolean isAMM, boolean hasEDIFaktUS, boolean hasContractPOSubcontractor) throws ServerArchipelException {

		// The dashboard query takes only sc. The extra boolean flags are used only by the normal
		// table helper.
		if (customerDetailsTableRowHelper.isForDashboard()) {
			DashboardCustomerTablePDHelper pdDashboardCustomerTableHelper = Main.getBean(DashboardCustomerTablePDHelper.class);
			pdDashboardCustomerTableHelper.setRowHelper(customerDetailsTableRowHelper);
			return pdDashboardCustomerTableHelper.dynamicGetCollection(sc);
		} else {
			CustomerTablePDHelper pdCustomerTableHelper = Main.getBean(CustomerTablePDHelper.class);
			pdCustomerTableHelper.setRowHelper(customerDetailsTableRowHelper);
			return pdCustomerTableHelper.dynamicGetCollection(sc, hasInvoicePerActivity, isMAL, hasMinInvoiceAmntToBeReached, hasExportDelNoteInfo, hasPrintTransportLabelsInAdv,
					isAMM, hasEDIFaktUS, hasContractPOSubcontractor);
		}
	}

	@Override
	public Customer getMinInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
		return pdCustomer.getMinInvCustomer(invBusinessUnitID, invoiceFrequencyID);
	}

	@Override
	public Customer getMaxInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
		return pdCustomer.getMaxInvCustomer(invBusinessUnitID, invoiceFrequencyID);
	}

	@Override
	public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
		return pdCustomer.getMaxInvConsolidatedCustomer(invBusinessUnitID, invoiceFrequencyID);
	}

	@Override
	public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA)
			throws ServerArchipelException {
		return pdCustomer.getMinInvConsolidatedCustomer(invBusinessUnitID, invoiceFrequencyID, filterForNullCluster, filterInvBUOrNotCA);
	}

	@Override
	public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA)
			throws ServerArchipelException {
		return pdCustomer.getMaxInvConsolidatedCustomer(invBusinessUnitID, invoiceFrequencyID, filterForNullCluster, filterInvBUOrNotCA);
	}

	@Override
	public DTONumber getCustomerForCrmNumber(long exceptThisID, String crmNo) throws ServerArchipelException {
		return pdCustomer.getCustomerForCrmNumber(exceptThisID, crmNo);
	}

	@Override
	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunitID, boolean defaultBU, SelectionCriteria sc)
			throws ServerArchipelException {
		return pdCustomer.getMinCustomer(processedbusinessunit, invoicedbusinessunit, businessunitID, defaultBU, sc);
	}

	@Override
	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunitID, boolean defaultBU, SelectionCriteria sc,
			List<Integer> allowedGarmentInsurances) throws ServerArchipelException {
		return pdCustomer.getMinCustomer(processedbusinessunit, invoicedbusinessunit, businessunitID, defaultBU, sc, allowedGarmentInsurances);
	}

	@Override
	public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunitID, boolean defaultBU, boolean onlyActive)
			throws ServerArchipelException {
		return pdCustomer.getMinCustomer(processedbusinessunit, invoicedbusinessunit, businessunitID, defaultBU, onlyActive);
	}

	@Override
	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID, boolean defaultBU, SelectionCriteria sc)
			throws ServerArchipelException {
		return pdCustomer.getMaxCustomer(processedbusinessunit, invoicedbusinessunit, businessUnitID, defaultBU, sc);
	}

	@Override
	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID, boolean defaultBU, SelectionCriteria sc,
			List<Integer> allowedGarmentInsurances) throws ServerArchipelException {
		return pdCustomer.getMaxCustomer(processedbusinessunit, invoicedbusinessunit, businessUnitID, defaultBU, sc, allowedGarmentInsurances);
	}

	@Override
	public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID, boolean defaultBU, boolean onlyActive)
			throws ServerArchipelException {
		return pdCustomer.getMaxCustomer(processedbusinessunit, invoicedbusinessunit, businessUnitID, defaultBU, onlyActive);
	}

	@Override
	public PersistentObject getMinDebtor(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID) throws ServerArchipelException {
		return pdCustomer.getMinDebtor(processedbusinessunit, invoicedbusinessunit, businessUnitID);
	}

	@Override
	public PersistentObject getMaxDebtor(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID) throws ServerArchipelException {
		return pdCustomer.getMaxDebtor(processedbusinessunit, invoicedbusinessunit, businessUnitID);
	}

	@Override
	public List<Activity> getAllCustomerActivitiesForWEB(List<Long> customerIds, WebLanguagesDTO languages) throws ServerArchipelException {
		return pdCustomerActivities.getAllCustomerActivitiesForWeb(customerIds, languages);
	}

	@Override
	public List getAllCustomersForSearchField(SelectionCriteria sc, boolean justDebtors, boolean alsoNotExisting, String visibleColumns, List<Integer> allowedGarmentInsurances)
			throws ServerArchipelException {
		return pdCustomer.getCollectionForSearchField(sc, justDebtors, alsoNotExisting, visibleColumns, allowedGarmentInsurances);
	}

	/**
	 * Runs the search with an empty visible-column string. For debtor searches it puts
	 * extraCustomer at index 0, so it is listed first. The list returned by the search must accept
	 * add. extraCustomer is ignored for non-debtor searches and when it is null.
	 */
	@Override
	public List getCustomerSRCData(SelectionCriteria sc, boolean justDebtors, boolean alsoNotExisting, Customer extraCustomer, List allowedGarmentInsurances)
			throws ServerArchipelException {

		List foundCustomers = getAllCustomersForSearchField(sc, justDebtors, alsoNotExisting, "", allowedGarmentInsurances);

		if (justDebtors && extraCustomer != null) {
			foundCustomers.add(0, extraCustomer);
		}
		return foundCustomers;
	}

	@Override
	public List<Customer> getAllPayByCustomersForSearchField(SelectionCriteria sc) throws ServerArchipelException {
		return pdCustomer.getAllPayByCustomersForSearchField(sc);

	}

	@Override
	public List<DeliveryDay> getDeliveryDaysPerCustomer(long customerID, int typeOfDelDay) throws ServerArchipelException {
		return pdCustomer.getAllDeliveryDays(customerID, typeOfDelDay);
	}

	@Override
	public List<Day> getSchemeDeliveryDaysOnCustomer(long customerID) throws ServerArchipelException {
		return pdCustomer.getSchemeDeliveryDaysOnCustomer(customerID);
	}

	@Override
	public boolean isCustomerDeliveredOnDate(long customerID, long ldate) throws ServerArchipelException {
		return customerService.isCustomerDeliveredOnDate(customerID, ldate);
	}

	@Override
	public long getNoCustomersUsingGarmentDispenser() throws ServerArchipelException {
		return pdCustomer.getNoCustomersUsingGarmentDispenser();
	}

	public long getProcessBUForProduct(long customerID, long productID) throws ServerArchipelException {
		return pdCustomerActivities.getProcessBUForProduct(customerID, productID);

	}

	/**
	 * A positive productID looks up the process business unit for that product. 0 or less uses the
	 * PWB lookup for the customer instead. The initial -1 is always overwritten.
	 */
	@Override
	public long getProcessBUForPWBProduct(long customerID, long productID) throws ServerArchipelException {
		long buID = -1;
		if (productID > 0)
			buID = pdCustomerActivities.getProcessBUForProduct(customerID, productID);
		else
			buID = pdCustomerActivities.getProcessBUForPWBProduct(customerID);
		return buID;
	}

	/**
	 * Returns true when the customer has no activities invoiced by the given unit, or when none of
	 * them has a final invoice. Returns false as soon as one final invoice is found. Example:
	 * three activities with the second one final-invoiced return false after two checks.
	 */
	@Override
	public boolean canChangeCutOffDate(long customerID, long invBusinessUnitID) throws ServerArchipelException {
		List<CustomerActivities> al = pdCustomerActivities.getAllActivitiesInvoicedByBU(customerID, invBusinessUnitID);
		if (al == null || al.isEmpty())
			return true;
		Iterator<CustomerActivities> it = al.iterator();
		while (it.hasNext()) {
			CustomerActivities ca = it.next();
			if (ca.isFinalInvoiceCreated()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Forwards with orderByCutOffDate false.
	 */
	@Override
	public long getCutOffDate(long customerID, long invBusinessUnitID, Boolean separateInvoice, InvoiceFrequency frequency, boolean hasInvoicePerActivity) throws ServerArchipelException {
		return getCutOffDate(customerID, invBusinessUnitID, separateInvoice, frequency, hasInvoicePerActivity, false);
	}

	@Override
	public long getCutOffDate(long customerID, long invBusinessUnitID, Boolean separateInvoice, InvoiceFrequency frequency, boolean hasInvoicePerActivity, boolean orderByCutOffDate)
			throws ServerArchipelException {
		return customerService.getCutOffDate(customerID, invBusinessUnitID, separateInvoice, frequency, hasInvoicePerActivity, orderByCutOffDate);
	}

	/**
	 * Builds an object keyed by customer, activity and processing business unit, loads it in
	 * place, and returns it.
	 */
	@Override
	public PersistentObject getCustomerActivities(long id, long activityID, long processBusinessUnitID) throws ServerArchipelException {
		CustomerActivities ob = new CustomerActivities();
		ob.setCustomer(new Customer(id));
		ob.setActivity(new Activity(activityID));
		ob.setProcessBusinessUnit(new BusinessUnit(processBusinessUnitID));
		pdCustomerActivities.load(ob);
		return ob;
	}

	/**
	 * Returns the ID produced by pdCustomerActivities.create.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public long addCustomerActivities(CustomerActivities obj) throws ServerArchipelException {
		return pdCustomerActivities.create(obj);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateCustomerActivities(CustomerActivities obj) throws ServerArchipelException {
		pdCustomerActivities.store(obj);
	}

	@Override
	public boolean isAnyWeighingCategoryDefinedForCustomer(long customerId, long processingBuID, long internalBuID) throws ServerArchipelException {
		return pdWeighingCategoryPerCustomer.isAnyWeighingCategoryDefinedForCustomer(customerId, processingBuID, internalBuID);
	}

	/**
	 * Removes one customer activity for a processing unit, together with its plant departments.
	 * With checkPGandWC, when this activity appears only once for the customer across processing
	 * units, product groups or weighing categories still linked to the customer and activity block
	 * the removal with an exception. Example: an activity on two processing units can be removed
	 * from one of them without the check. On a single unit with product groups linked, it throws
	 * msgRelatedProductGroups.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public void deleteCustomerActivities(long customerID, long activityID, long processingBuID, boolean checkPGandWC) throws ServerArchipelException {

		if (checkPGandWC) {
			// Object caching is started before the three lookups that share one criteria object.
			Transaction.startCaching(CacheManager.OBJECTS);

			// One criteria object with customer_id and activity_id serves all three collections
			// below, so each of those tables is queried on the same two columns.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customer_id", 1, Long.valueOf(customerID), 9);
			sc.addCondition("activity_id", 1, Long.valueOf(activityID), 9);

			List<CustomerActivities> customerActivities = pdCustomerActivities.getCollection(sc);

			// the last remaining activity may not be removed while product groups or weighing categories still refer to it
			if (customerActivities.size() == 1) {

				List<ProductGroupPerCustomer> relatedProductGroupRecords = pdProductGroupPerCustomer.getCollection(sc);
				if (relatedProductGroupRecords != null && !relatedProductGroupRecords.isEmpty())
					throw new ServerArchipelException(getResourceBundle().getString("msgRelatedProductGroups"));

				List<WeighingCategoryPerCustomer> relatedWeighingCategoryRecords = pdWeighingCategoryPerCustomer.getCollection(sc);
				if (relatedWeighingCategoryRecords != null && !relatedWeighingCategoryRecords.isEmpty())
					throw new ServerArchipelException(getResourceBundle().getString("msgRelatedWeighingCategories"));
			}
		}

		// The activity rows go first; then CustomerService removes the plant departments linked to
		// the same customer, activity and unit.
		pdCustomerActivities.removeCustomerActivities(customerID, activityID, processingBuID);
		customerService.removePlantDeptsPerCustAct(customerID, activityID, processingBuID);

	}

	/**
	 * Null criteria, or criteria without conditions, give an empty list instead of loading every
	 * customer activity.
	 */
	@Override
	public List<CustomerActivities> getAllCustomerActivities(SelectionCriteria sc) throws ServerArchipelException {
		if (sc != null && !ABSCollectionsUtils.isEmpty(sc.getConditions())) {
			Transaction.startCaching(CacheManager.OBJECTS);
			return pdCustomerActivities.getCollection(sc);
		}

		return new ArrayList<CustomerActivities>();
	}

	@Override
	public List<Activity> getAllCustomerActivitiess(long customerID) throws ServerArchipelException {
		return pdCustomerActivities.getAllCustomerActivities(customerID);
	}

	@Override
	public List<CustomerActivities> getAllCustomerActivities(long customerID, long currentBUID) throws ServerArchipelException {
		return pdCustomerActivities.getAllCustomerActivities(customerID, currentBUID);
	}

	@Override
	public List<CustomerActivities> getAllCustomerActivitiesProcessedByBu(long customerId, long plantId) throws ServerArchipelException {
		return pdCustomerActivities.getAllCustomerActivitiesProcessedByPlantId(customerId, plantId);
	}

	@Override
	public CustomerActivities getFirstCustomerActivities(long customerID) throws ServerArchipelException {
		return pdCustomerActivities.getFirstCustomerActivities(customerID);
	}

	/**
	 * Creates the cost center and sets the new ID on it. For an ERP import (transfer ID above 0)
	 * the transfer is marked as processed with object type 2.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public long addCostCenter(PersistentObject obj) throws ServerArchipelException {
		long id = -1;

		CostCenter cc = (CostCenter) obj;
		id = pdCostCenter.create(cc);
		cc.setID(id);

		if (cc.getTransferId() > 0) {
			ErpUtils erpUtils = Main.getBean(ErpUtils.class);
			erpUtils.updateSuccessfullyTransferredObject(cc.getTransferId(), 2);
		}

		return id;
	}

	/**
	 * Same pattern as addCostCenter, with ERP object type 4.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public long addDeliveryPoint(PersistentObject obj) throws ServerArchipelException {
		long id = -1;

		DeliveryPoint deliveryPoint = (DeliveryPoint) obj;
		id = pdDeliveryPoint.create(deliveryPoint);
		deliveryPoint.setID(id);

		if (deliveryPoint.getTransferId() > 0) {
			ErpUtils erpUtils = Main.getBean(ErpUtils.class);
			erpUtils.updateSuccessfullyTransferredObject(deliveryPoint.getTransferId(), 4);
		}

		return id;
	}

	/**
	 * The collection is reversed in place before returning, so callers get the opposite of
	 * pdCostCenter's order. The returned list must be mutable for Collections.reverse.
	 */
	@Override
	public List<CostCenter> getAllCostCentersPerCustomer(long customerID) throws ServerArchipelException {
		List<CostCenter> res = pdCostCenter.getInfoCollection(customerID);
		Collections.reverse(res);
		return res;
	}

	@Override
	public List<CostCenter> getAllCostCentersPerCustomerAndCostCenterGroup(long customerID, long costCenterGroupID) throws ServerArchipelException {
		return pdCostCenter.getAllCostCentersPerCustomerAndCostCenterGroup(customerID, costCenterGroupID);
	}

	@Override
	public List<CostCenterGroup> getAllCostCenterGroupsPerCustomer(long customerID) throws ServerArchipelException {
		return pdCostCenterGroup.getInfoCollection(customerID);
	}

	/**
	 * Passes -1L as the cost center group and reverses the result, like the overload above.
	 */
	@Override
	public List<? extends PersistentObject> getAllCostCentersPerCustomer(long customerID, boolean additionalInfo) throws ServerArchipelException {
		List<CostCenter> res = pdCostCenter.getInfoCollection(customerID, additionalInfo, -1L);
		Collections.reverse(res);
		return res;
	}

	/**
	 * Passes -1L as the second argument; only the customer and the active flag are set.
	 */
	@Override
	public List<ContactPerson> getAllContactPersonsPerCustomer(long customerID, boolean showActiveOnly) throws ServerArchipelException {
		return pdContactPerson.getInfoCollection(customerID, -1L, showActiveOnly);
	}

	@Override
	public List<ContactPerson> getInvoiceContactPersons(long customerID) throws ServerArchipelException {
		return pdContactPerson.getInvoiceContactPersons(customerID);
	}

	@Override
	public List<ContactPerson> getCustomerInvoiceContactPersons(long customerID, boolean activeOnly) throws ServerArchipelException {
		return pdContactPerson.getCustomerInvoiceContactPersons(customerID, activeOnly);
	}

	@Override
	public List<DeliveryPoint> getAllDeliveryPointsPerCustomer(long customerID, String activeYN, boolean withoutRouteStops) throws ServerArchipelException {

		return pdDeliveryPoint.getInfoCollection(customerID, activeYN, withoutRouteStops);
	}

	@Override
	public List<DeliveryPoint> getAllDeliveryPointsPerCustomerForMainCustomerDeliveryPoints(long customerId, SelectionCriteria sc) throws ServerArchipelException {
		return pdDeliveryPoint.getCollectionForMainCustomerDeliveryPoints(customerId, sc);
	}

	/**
	 * Loads the delivery point, then its main-customer data, onto the same object. Both calls fill
	 * ret in place.
	 */
	@Override
	public DeliveryPoint loadDeliveryPointInfoInclMainCustomer(long deliveryPointId) throws ServerArchipelException {

		DeliveryPoint ret = null;
		ret = new DeliveryPoint(deliveryPointId);

		pdDeliveryPoint.load(ret);
		pdDeliveryPoint.loadMainCustomerInfo(ret);

		return ret;
	}

	@Override
	public int getNoDistrPointsPerCustomer(long customerID) throws ServerArchipelException {

		return pdDistributionPoint.getNoDistrPointsPerCustomer(customerID);
	}

	@Override
	public int getNoDistrPointsPerCustomer(long customerID, boolean isDistrPointActive) throws ServerArchipelException {

		return pdDistributionPoint.getNoDistrPointsPerCustomer(customerID, isDistrPointActive);
	}

	/**
	 * Forwards with onlyActive false. The service receives -999L as delivery date when no date is
	 * given.
	 */
	@Override
	public List<DistributionPoint> getAllDistributionPointsPerCustomer(long customerID) throws ServerArchipelException {
		return getAllDistributionPointsPerCustomer(customerID, false);
	}

	@Override
	public List<DistributionPoint> getAllDistributionPointsPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException {
		return customerService.getAllDistributionPointsPerCustomer(customerID, onlyActive, -999L);
	}

	@Override
	public List<DistributionPoint> getAllDistributionPointsPerCustomer(long customerID, boolean onlyActive, long deliveryDate) throws ServerArchipelException {
		return customerService.getAllDistributionPointsPerCustomer(customerID, onlyActive, deliveryDate);
	}

	@Override
	public List<DistributionPoint> getAllLinkDistributionPointsPerDepartment(long customerNumber, long departmentNumber) throws ServerArchipelException {
		return pdDistributionPoint.getAllLinkDistributionPointsForDepartment(customerNumber, departmentNumber);
	}

	/**
	 * Each shorter overload fills one default (loadExtraInfo true, then fromSalesOrder false) and
	 * calls the next.
	 */
	@Override
	public List<DistributionPoint> getAllDistributionPointsPerDepartment(long departmentID, boolean onlyActive) throws ServerArchipelException {
		return getAllDistributionPointsPerDepartment(departmentID, onlyActive, true);
	}

	@Override
	public List<DistributionPoint> getAllDistributionPointsPerDepartment(long departmentID, boolean onlyActive, boolean loadExtraInfo) throws ServerArchipelException {
		return getAllDistributionPointsPerDepartment(departmentID, onlyActive, loadExtraInfo, false);
	}

	@Override
	public List<DistributionPoint> getAllDistributionPointsPerDepartment(long departmentID, boolean onlyActive, boolean loadExtraInfo, boolean fromSalesOrder)
			throws ServerArchipelException {
		return pdDistributionPoint.loadAll(departmentID, onlyActive, loadExtraInfo, fromSalesOrder);
	}

	@Override
	public List<DistributionPoint> getDistributionPointsForMultipleDepartments(List<Long> departmentIDs, boolean onlyActive) throws ServerArchipelException {
		return pdDistributionPoint.getDistributionPointsforMultipleDepartments(departmentIDs, onlyActive, true);
	}
	
    /**
     * Adds one distribution point with defaults taken from its customer. The department is loaded
     * first, because its customer is reached through it; both loads fill the objects in place.
     * CustomerService receives the customer's correction flags, the default transport article and
     * the mapped linen reduction (4 or 6 give 2, other positive factors give 1).
     */
    @AbsTransactional(doCommit = true)
    public long addDistributionPoint(DistributionPoint distributionPoint) throws ServerArchipelException
    {
    	pdDepartment.loadInfo(distributionPoint.getDepartment());
    	pdCustomer.loadInfo(distributionPoint.getDepartment().getCustomer());
		TransportArticle defaultTransportArticle = pdCustomerTransportArticle.getDefaultCustomerTransportArticle(distributionPoint.getDepartment().getCustomer().getID(), 
				new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE", this.getSession().getLocale())).getID());
        //reduction on 2 for factor 4 or 6, otherwise on 1, on linen only
		int linenReduction = distributionPoint.getDepartment().getCustomer().getLinenReduceFactor();
		if(linenReduction > 0)
			linenReduction = (distributionPoint.getDepartment().getCustomer().getLinenReduceFactor() == 4 || 
						distributionPoint.getDepartment().getCustomer().getLinenReduceFactor() == 6) ? 2 : 1;
		return customerService.addDistributionPoint(distributionPoint, distributionPoint.getDepartment().getCustomer().isCorrectShortages(), 
					distributionPoint.getDepartment().getCustomer().isCorrectOverDeliveries(), defaultTransportArticle, linenReduction);
    }

    
	public long getNextAvailableDistributionPointNumber(long departmentID) throws ServerArchipelException{
    	return pdDistributionPoint.getNextAvailableDistributionPointNumber(departmentID);
    }
    
    /**
     * Converts both long dates and checks for deliveries on non-business days at the given level
     * for the given parent.
     */
    public boolean hasDeliveriesForNonBusinessDays(int level, long parentId, long startDateL, long endDateL) throws ServerArchipelException{
    	Date startDate = ABSDateUtils.fromLongToDate(startDateL);
    	Date endDate = ABSDateUtils.fromLongToDate(endDateL);
    	return pdNonBusinessDay.hasDeliveriesForNonBusinessDays(level, parentId, startDate, endDate);
    }
    
    /**
     * Checks whether the given day is a non-business day on plant level.
     */
	public boolean isNonBusinessDayForPlant(long plantId, long dateL) throws ServerArchipelException{
    	// Level 1 is passed here for a plant. getCustomerWithNonBusinessDay passes level 2 with a
    	// customer ID.
    	Date date = ABSDateUtils.fromLongToDate(dateL);
    	return pdNonBusinessDay.isNonBusinessDay(1, plantId, date);
	}
	
	/**
	 * Go through all Stops to find the customer with nonbusiness day for specific Date.
	 * If found one, the stopId of the Stop is returned, else -1L
	 */
	public long getCustomerWithNonBusinessDay(List<Stop> stops, long dateL) throws ServerArchipelException{
    	Date date = ABSDateUtils.fromLongToDate(dateL);
    	long ret = -1L;
		// Stops at the first stop whose customer has a non-business day on the date, because the
		// loop requires ret <= 0. Example: for stops 11, 12 and 13 where only 12's customer is
		// closed, it returns 12 and never checks 13. With no match it returns -1.
		for(Iterator<Stop> it = stops.iterator(); it.hasNext() && ret <= 0L; ) {
			Stop s = it.next();
			boolean b = pdNonBusinessDay.isNonBusinessDay(2, s.getCustomer().getID(), date);
			if(b)
				ret = s.getID();
		}
		return ret;
	}

    public List<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID) throws ServerArchipelException
    {
    	// Forwards with sortOnDescription false.
    	return getAllActiveDistrPointsForCust(customerID, webUserID, false);
    }
    
    public List<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID, boolean sortOnDescription) throws ServerArchipelException
    {
    	// When the web user has no department links for the customer, -1L is passed instead of the
    	// user's ID.
    	if(!pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserID, customerID))
    		webUserID = -1L;
        return pdDistributionPoint.getAllActiveDistrPointsForCust(customerID, webUserID, false, sortOnDescription);
    }

    public List<DistributionPoint> getAllActiveDistrPointsForCust(long customerID, long webUserID, boolean sortOnDescription, boolean stockRelevant) throws ServerArchipelException
    {
    	if(!pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserID, customerID))
    		webUserID = -1L;
        return pdDistributionPoint.getAllActiveDistrPointsForCust(customerID, webUserID, false, sortOnDescription, stockRelevant);
    }
    
    @AbsTransactional(doCommit = true)
    public void updateOccupancy(long depID, short occupancy) throws ServerArchipelException
    {
    	pdDepartment.updateOccupancy(depID, occupancy);
    }

    /**
     * Creates a department, then its distribution points and rooms, and returns the department ID.
     * The customer must already have a delivery point; otherwise the method throws with the
     * customer number, after the department row was already created. Each distribution point is
     * added through CustomerService with the customer's correction flags, the default transport
     * article and the mapped linen reduction.
     */
    @AbsTransactional(doCommit = true)
    public long addDepartment(Department dep) throws ServerArchipelException
    {
        long id = -1;
        List<DistributionPoint> distributionPointsList = dep.getDistributionPoints();
        // Taken off the department before create, so the department row is created without them;
        // they are added one by one after the create.
        dep.setDistributionPoints(null);
        id = pdDepartment.create(dep);
        
        // Customer info is loaded into dep.getCustomer() in place, so its flags, number and reduce
        // factor are current for the steps below.
        pdCustomer.loadInfo(dep.getCustomer());
        TransportArticle ta = new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE", this.getSession().getLocale()));
        
        TransportArticle defaultTransportArticle = pdCustomerTransportArticle.getDefaultCustomerTransportArticle(dep.getCustomer().getID(), ta.getID());
        // All delivery points of the customer are loaded. The first one is the fallback for
        // distribution points that have none.
        List<DeliveryPoint> al = pdDeliveryPoint.loadAll(dep.getCustomer().getID());
        if(al == null || al.isEmpty())
            throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_delivery") + " " + dep.getCustomer().getNumber(), "");
        else
        {
        	// Same rule as addCustomer: with ERP integration, a department with a positive
        	// transfer ID gets no default distribution point.
        	boolean hasErpIntegration = systemSettingsAndModulesMgr.hasModule(ABSModules.ERPINTEGRATION);
        	// When the import is from ERP we do not automatically add a default distribution point
        	boolean allowAddDefaultDepartmentForNewCustomer = !hasErpIntegration || (hasErpIntegration && (dep.getTransferId() <= 0));
            //reduction on 2 for factor 4 or 6, otherwise on 1, on linen only
			int linenReduction = dep.getCustomer().getLinenReduceFactor();
			if(linenReduction > 0)
				linenReduction = (dep.getCustomer().getLinenReduceFactor() == 4 || 
							dep.getCustomer().getLinenReduceFactor() == 6) ? 2 : 1;
            // When no points were supplied and defaults are allowed, one default point is made. It
            // gets number 1, the localized msgdip_Description text, an empty legacy number and
            // open-ended remark dates, on the first delivery point. When defaults are not allowed
            // and none were supplied, no point is created.
            if(allowAddDefaultDepartmentForNewCustomer && (distributionPointsList == null || distributionPointsList.isEmpty()))
            {
                DistributionPoint dip = new DistributionPoint();
                dip.setDepartment(dep);
                dip.setDistributionPointNumber(1L);
                dip.setCostCenter(dep.getCostCenter());
                dip.setActive(true);
                dip.setDeliverRemarkEndDate(ABSDateUtils.getABSMaxDate());
                dip.setDeliveryPoint(al.get(0));
                // The customer's first delivery point object gets the department's customer. Every
                // defaulted point refers to this same object.
                dip.getDeliveryPoint().setCustomer(dep.getCustomer());
                dip.setDescription(getResourceBundle().getString("msgdip_Description"));
                dip.setLegacyDistributionPointNumber("");
                dip.setPackRemarkEndDate(ABSDateUtils.getABSMaxDate());
                // The default point goes through the same CustomerService call as supplied points,
                // with the same flags and defaults.
                customerService.addDistributionPoint(dip, dep.getCustomer().isCorrectShortages(), dep.getCustomer().isCorrectOverDeliveries(),  defaultTransportArticle, linenReduction);
            }
            else if(distributionPointsList != null)
            {
                for(DistributionPoint dip : distributionPointsList)
                {
                    // Supplied points keep their own delivery point. Only points without one get
                    // the customer's first delivery point.
                    if(dip.getDeliveryPoint() == null)
                    {
                        dip.setDeliveryPoint(al.get(0));
                        dip.getDeliveryPoint().setCustomer(dep.getCustomer());
                    }
                    dip.setDepartment(dep);
                    customerService.addDistributionPoint(dip,  dep.getCustomer().isCorrectShortages(), dep.getCustomer().isCorrectOverDeliveries(), defaultTransportArticle, linenReduction);
                }
            }
            
            // Rooms are linked to the department object before pdDepartmentRoom.storeAll, which
            // receives the department's ID and its room list (possibly null).
            if(dep.getAllDepartmentRooms() != null)
			{
				for(Object dro : dep.getAllDepartmentRooms())
				{
					DepartmentRoom dr = (DepartmentRoom) dro;
					dr.setDepartment(dep);
				}
			}
            pdDepartmentRoom.storeAll(dep.getID(), dep.getAllDepartmentRooms());
            
        	// An ERP import is marked as processed, with object type 5, after all children exist.
        	if(dep.getTransferId() > 0)
        	{
        		ErpUtils erpUtils = Main.getBean(ErpUtils.class);
        		erpUtils.updateSuccessfullyTransferredObject(dep.getTransferId(), 5);
        	}
            return id;
        }
    }

    @AbsTransactional(doCommit = true)
    public void deleteDepartment(long id) throws ServerArchipelException
    {
        pdDepartment.remove(id);
    }
    
    public List<Department> getAllDepartmentsPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException
    {
        return pdDepartment.getInfoCollection(customerID, onlyActive);
    }
    
    public List<Department> getAllDepartmentsPerCustomer(long customerID, boolean onlyActive, long plantDepartmentID) throws ServerArchipelException
    {
        return pdDepartment.getInfoCollection(customerID, onlyActive, plantDepartmentID);
    }
    
    public List<Department> getAllDepartmentsPerCustomerPerPlantDep(long customerID, boolean onlyActive, long plantDepartmentID) throws ServerArchipelException
    {
        return pdDepartment.getCollectionPerPlantDep(customerID, onlyActive, plantDepartmentID);
    }

	@AbsTransactional(doCommit = true)
	public void storeAllNonBusinessDays(List<NonBusinessDay> list) throws ServerArchipelException
	{
		pdNonBusinessDay.storeAllNonBusinessDays(list);
	}
	
    public List<NonBusinessDay> getAllCustomerNonBusinessDays(long customerID, int year) throws ServerArchipelException
    {
        return pdNonBusinessDay.getCustomerCollection(customerID, year);
    }
    
    public List<NonBusinessDay> getAllDepartmentNonBusinessDays(long customerID, long departmentID, int year) throws ServerArchipelException
    {
        return pdNonBusinessDay.getDepartmentCollection(customerID, departmentID, year);
    }
    
    public List<NonBusinessDay> getAllPlantNonBusinessDays(long plantID, int year) throws ServerArchipelException
    {
        return pdNonBusinessDay.getPlantCollection(plantID, year);
    }
    
    @AbsTransactional(doCommit = true)
	public void updateDefResidualValueScheme(DefResidualValueScheme obj) throws ServerArchipelException{
    	pdDefResidualValueScheme.store(obj);
    }
    
    @AbsTransactional(doCommit = true)
	public void updateAllDefResidualValueSchemes(long marketSegmentID, List<DefResidualValueScheme> defResidualValues) throws ServerArchipelException{
    	pdDefResidualValueScheme.storeAll(marketSegmentID, defResidualValues);
    }
    
    public PersistentObject getInfoCustomerForWorkOrder(Customer customer) throws ServerArchipelException{
    	return pdCustomer.getInfoCustomerForWorkOrder(customer);
    }
    
    public Customer getCustomerRelatedInfo(long id) throws ServerArchipelException{
    	return pdCustomer.getCustomerRelatedInfo(id);
    }

    public List<CustomerDeliverySchemePerWeek> getAllCustomerDeliverySchemes(long customerID) throws ServerArchipelException
	{
		return pdCustomerDeliveryScheme.loadAllInfo(customerID);
	}

	public List<CustomerDeliverySchemePerWeek> getAllCustomerDeliverySchemes(long customerID, boolean loadRouteStops, long deliveryDate) throws ServerArchipelException
	{
		return pdCustomerDeliveryScheme.loadAllInfo(customerID, loadRouteStops, ABSDateUtils.fromLongToDate(deliveryDate));
	}

	public List<CustomerDeliveryScheme> getCustomerDeliverySchemes(long customerID) throws ServerArchipelException
	{
		return pdCustomerDeliveryScheme.loadAll(customerID);
	}
	
	/**
	 * Returns null for IDs of 0 or less. Otherwise it loads the customer, its delivery schemes
	 * (false, -1) and its garment delivery days (type 2) onto a new Customer.
	 */
	public Customer getCustomerAndDeliverySchemes(long customerID) throws ServerArchipelException{
		if (customerID <= 0L)
			return null;
		Customer cust = new Customer(customerID);
		pdCustomer.loadInfo(cust);
		List<CustomerDeliveryScheme> lines = pdCustomerDeliveryScheme.loadAll(customerID, false, -1);
		cust.setAllDeliverySchemes(lines);
		cust.setGarmentDeliveryDays(pdCustomer.loadDeliveryDays(cust.getID(), 2));
		return cust;
	}
	
	/**
	 * Like getCustomerAndDeliverySchemes, but the schemes come from the route stops with -1L as
	 * second argument, and no delivery days are loaded.
	 */
	public Customer getCustomerAndDeliverySchemesForDateField(long parentID) throws ServerArchipelException{
		if (parentID <= 0L)
			return null;
		Customer cust = new Customer(parentID);
		pdCustomer.loadInfo(cust);
		List<CustomerDeliveryScheme> lines = pdRouteStop.getCustomerAndDeliverySchemesForDateField(parentID, -1L);
		cust.setAllDeliverySchemes(lines);
		return cust;
	}
	
	
	/**
	 * Stores one weekly scheme and then its delivery days. It passes false where addCustomer
	 * passes true, and stores the delivery days with type 1. Returns the result of the scheme
	 * store.
	 */
	@AbsTransactional(doCommit = true)
	public boolean storeCustomerDeliverySchemes(long customerID, long deliverySchemeID, List<CustomerDeliveryScheme> deliverySchemes, List<DeliveryDay> deliveryDays,
			long customerDateActive) throws ServerArchipelException
	{
		boolean isNewRSCreated = false;
		isNewRSCreated = pdCustomerDeliveryScheme.storeCustomerDeliverySchemes(customerID, deliverySchemeID, deliverySchemes, false, ABSDateUtils.fromLongToDate(customerDateActive));
    	pdCustomerDeliveryScheme.storeDeliveryDays(customerID, deliverySchemeID, 1,  deliveryDays);
		return isNewRSCreated;
	}
	
	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(long customerID, long deliverySchemeID) throws ServerArchipelException
	{
		return pdCustomerDeliveryScheme.getCustomerDeliverySchemePerWeek(customerID, deliverySchemeID);
	}
	
	public List<DeliveryScheme> getCustomerDeliverySchemeForDay(long customerID, int dayID, boolean activeOnly) throws ServerArchipelException{
		return pdCustomerDeliveryScheme.getCustomerDeliverySchemeForDay(customerID, dayID, activeOnly);
	}

	public DeliveryScheme getMaxFreqCustomerDeliverySchemeForDay(long customerID, int dayID) throws ServerArchipelException{
		return pdCustomerDeliveryScheme.getMaxFreqCustomerDeliverySchemeForDay(customerID, dayID);
	}

	
	public List<Cluster> getClustersForPlant(long plantID) throws ServerArchipelException
	{
		return pdCluster.getClustersForPlant(plantID);
	}	
	
	public List<CustomerInvoiceAppendix> loadAllCustomerInvoiceAppendixes(long customerID) throws ServerArchipelException
	{
		return pdCustomerInvoiceAppendix.loadAll(customerID);
	}
	
	@AbsTransactional(doCommit = true)
	public void storeAllCustomerInvoiceAppendixes(long customerID, List<CustomerInvoiceAppendix> appendixes) throws ServerArchipelException
	{
		pdCustomerInvoiceAppendix.storeCustomerInvoiceAppendix(customerID, appendixes);
	}
	
    @AbsTransactional(doCommit = true)
	public void deleteCustomerInvoiceAppendix(long customerID, long invoiceAppendixID) throws ServerArchipelException
	{
		pdCustomerInvoiceAppendix.removeCustomerInvoiceAppendix(customerID, invoiceAppendixID);
	}

	public Currency getCustomerCurrency(long customerID) throws ServerArchipelException{
		return pdCustomer.getCustomerCurrency(customerID);
	}

	/**
	 * Passes -999L as the inactive date. The overload converts it like any other long date.
	 */
	public boolean existsCustomersForDebtor(long debtorID, boolean onlyActiveDeliveryCust) throws ServerArchipelException {
		return existsCustomersForDebtor(debtorID, onlyActiveDeliveryCust, -999L);
	}

	public boolean existsCustomersForDebtor(long debtorID, boolean onlyActiveDeliveryCust, long dateInactive)
			throws ServerArchipelException {
		return pdCustomer.existsCustomersForDebtor(debtorID, onlyActiveDeliveryCust, ABSDateUtils.fromLongToDate(dateInactive));
	}

	/**
	 * Runs a price update job with an optional progress listener and log job. The listener exists
	 * only when pl is given and is always ended in finally. With canCommit, the work goes through
	 * runThroughProxy to the REQUIRES_NEW, doCommit overload. Without canCommit, that overload is
	 * called directly on this, so the proxy does not apply its annotation. A
	 * ServerArchipelException is only logged, and the caller is not told.
	 */
	public void updatePrices(CallbackObject pl, long businessUnitID, boolean updateGeneralPriceList, int priceUpdateListType, boolean allPriceIndexCode, String fromPriceIndexCode, String toPriceIndexCode, boolean allPriceList, String fromPriceCode, String toPriceCode, boolean allMarketSegments, String fromMarketSegmentCode, String toMarketSegmentCode, boolean allChains, String fromChainCode, String toChainCode, boolean allCustomers, long minCustomerNumber, long maxCustomerNumber, boolean allProductGroups, boolean allProducts, boolean allSizes, boolean allFinishingMethods, boolean allWeighingCategories, boolean allRepairTypes, boolean allChanges, boolean allSpecialCharges, boolean allWearerFunction, String fromProductGroupCode, String toProductGroupCode, String fromProductCode, String toProductCode, String fromSizeCode, String toSizeCode, String fromFinishingMethodCode, String toFinishingMethodCode, String fromWeighingCategoryCode, String toWeighingCategoryCode, long fromChanges, long toChanges, long fromFrequency, long toFrequency, String fromRepairType, String toRepairType, String fromSpecialChargeCode, String toSpecialChargeCode, String fromWearerFunctionCode, String toWearerFunctionCode, boolean updateFixedRepairPrice, boolean updatePerMinutePrice, boolean applyPercentage, double percentage, boolean applyFixedAmount, double fixedAmount, boolean applyCurrency, long currencyID, long lstartDate, boolean skipProduct, boolean excludeAniversary, boolean includeInactive, boolean canCommit, String dialogCode, boolean allBudgetProtectionComponents, int fromBudgetProtectionComponent, int toBudgetProtectionComponent) throws ServerArchipelException {

		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null)	proxyPL = new ProxyCallbackProgressListener(pl);
		AbsLogProcessJob absLogProcessJob;
		long absLogProcessJobID = -1;
		int settingLogDestination;
		try {
			if(proxyPL!=null)
				proxyPL.startProcess();	
			// The session must have a current business unit, because the log destination setting
			// is read for its plant.
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

			// A log job is created only when the log destination setting is above -1 and not 1.
			// Otherwise absLogProcessJobID stays -1.
			if(settingLogDestination > -1 && settingLogDestination != 1){
				LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
				ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);			
				absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);	
				// A null job leaves -1 as the job ID passed on.
				if(absLogProcessJob!=null)
					absLogProcessJobID = absLogProcessJob.getID();				
			}
			
			// Both branches pass the same arguments except the final canCommit. lstartDate moves
			// near the end of the list, just before canCommit.
			if (canCommit)
				runThroughProxy(this).updatePrices(businessUnitID, updateGeneralPriceList, priceUpdateListType, allPriceIndexCode, fromPriceIndexCode, toPriceIndexCode, allPriceList, fromPriceCode, toPriceCode, allMarketSegments, fromMarketSegmentCode, toMarketSegmentCode, allChains, fromChainCode, toChainCode, allCustomers, minCustomerNumber, maxCustomerNumber, allProductGroups, allProducts, allSizes, allFinishingMethods, allWeighingCategories, allRepairTypes, allChanges, allSpecialCharges, allWearerFunction, fromProductGroupCode, toProductGroupCode, fromProductCode, toProductCode, fromSizeCode, toSizeCode, fromFinishingMethodCode, toFinishingMethodCode, fromWeighingCategoryCode, toWeighingCategoryCode, fromChanges, toChanges, fromFrequency, toFrequency, fromRepairType, toRepairType, fromSpecialChargeCode, toSpecialChargeCode, fromWearerFunctionCode, toWearerFunctionCode, updateFixedRepairPrice, updatePerMinutePrice, applyPercentage, percentage, applyFixedAmount, fixedAmount, applyCurrency, currencyID, skipProduct, excludeAniversary, includeInactive, allBudgetProtectionComponents, fromBudgetProtectionComponent, toBudgetProtectionComponent, proxyPL, settingLogDestination, absLogProcessJobID, lstartDate, true);

			else
				updatePrices(businessUnitID, updateGeneralPriceList, priceUpdateListType, allPriceIndexCode, fromPriceIndexCode, toPriceIndexCode, allPriceList, fromPriceCode, toPriceCode, allMarketSegments, fromMarketSegmentCode, toMarketSegmentCode, allChains, fromChainCode, toChainCode, allCustomers, minCustomerNumber, maxCustomerNumber, allProductGroups, allProducts, allSizes, allFinishingMethods, allWeighingCategories, allRepairTypes, allChanges, allSpecialCharges, allWearerFunction, fromProductGroupCode, toProductGroupCode, fromProductCode, toProductCode, fromSizeCode, toSizeCode, fromFinishingMethodCode, toFinishingMethodCode, fromWeighingCategoryCode, toWeighingCategoryCode, fromChanges, toChanges, fromFrequency, toFrequency, fromRepairType, toRepairType, fromSpecialChargeCode, toSpecialChargeCode, fromWearerFunctionCode, toWearerFunctionCode, updateFixedRepairPrice, updatePerMinutePrice, applyPercentage, percentage, applyFixedAmount, fixedAmount, applyCurrency, currencyID, skipProduct, excludeAniversary, includeInactive, allBudgetProtectionComponents, fromBudgetProtectionComponent, toBudgetProtectionComponent, proxyPL, settingLogDestination, absLogProcessJobID, lstartDate, false);

		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Update prices");
		}
		finally {
			// Runs whether or not the update failed, so the client's progress display is always
			// closed.
			if(proxyPL!=null)
				proxyPL.endProcess(getSession());
		}
	}


	/**
	 * Hands everything to the PriceUpdates bean. The argument order differs from this signature:
	 * startDate goes after currencyID, and canCommit after includeInactive, ahead of the
	 * budget-protection arguments. The two lists must stay aligned when a parameter is added.
	 */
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

	/**
	 * For each department it stores the occupancy, then rebuilds the delivery days. The customer's
	 * linen (1) and garment (2) days are kept only where the department lists a day with the same
	 * ID, and they are stored without duplicates. A department whose day list is null keeps all
	 * customer days. Example: customer linen Mon and Wed, garment Mon, department Mon. Both Mon
	 * entries pass the filter, and one remains if DeliveryDay.equals matches them.
	 */
	@Override
	@AbsTransactional(doCommit =true)
	public void updateDepartments(List<Department> departments) throws ServerArchipelException {
		List<DeliveryDay> resultDeliveryDays;
		List<DeliveryDay> depDD;

		for (Department dep : departments) {
			pdDepartment.updateOccupancy(dep.getID(), dep.getOccupancy());
			// The linen list from pdCustomer is extended with addAll, so that list must be
			// mutable.
			resultDeliveryDays = pdCustomer.getAllDeliveryDays(dep.getCustomer().getID(), 1);
			resultDeliveryDays.addAll(pdCustomer.getAllDeliveryDays(dep.getCustomer().getID(), 2));

			if (dep.getAllDeliveryDays() != null) {
				// removeIf keeps a customer day when any department day has the same ID.
				resultDeliveryDays.removeIf(day1 -> dep.getAllDeliveryDays().stream().noneMatch(day -> day.getID() == day1.getID()));
			}

			// Duplicate removal that keeps order; contains relies on DeliveryDay.equals.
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
	
	/**
	 * The cost center is stored first, so it no longer points at the old address when usage is
	 * checked. The old address row is removed only if no cost center and no customer still uses
	 * it.
	 */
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
		// The budget-control-without-reallocation flag comes from CustomerService and is passed
		// into the query. The weekly variant below does the same.
		boolean hasBudgetControlNoReallocate = customerService.hasBudgetControlModuleNoReallocate();
		return pdPatientDay.getAllMonthlyPatientDaysPerYearCustomer(year, customerID, webUserID, hasBudgetControlNoReallocate, adjust);
	}

	@Override
	public List<PatientDays> getAllWeeklyPatientDaysPerYearCustomer(int year, long customerID, int fromWeek, int toWeek, long webUserID, boolean adjust) throws ServerArchipelException {
		boolean hasBudgetControlNoReallocate = customerService.hasBudgetControlModuleNoReallocate();
		return pdPatientDay.getAllWeeklyPatientDaysPerYearCustomer(year, customerID, fromWeek, toWeek, webUserID, hasBudgetControlNoReallocate, adjust);
	}

	/**
	 * Stores the lines. A RecordChangedException is rethrown as a new RecordChangedException
	 * carrying the same update info, with the original as cause. When the customer ID is not -1,
	 * the budget-relevant patient info for that year is refreshed afterwards.
	 */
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
		// Passes -1 as customer, so the budget-relevance refresh is skipped, and 0 as year.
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
		// Passes year as both minimum and maximum, so only one year is counted.
		return pdPatientDay.getNoOfPatientDaysPerCostCentre(webUserID, customerID, year, year, fromMonth, toMonth, fromDepNo, toDepNo);
	}

	@Override
	public List<CostCenter> getNoOfPatientDaysPerCostCentreNewWeb(long webUserID, long customerID, int minYear, int maxYear, int fromMonth, int toMonth, long[] departmentsList) throws ServerArchipelException {
		return pdPatientDay.getNoOfPatientDaysPerCostCentreNewWeb(webUserID, customerID, minYear, maxYear, fromMonth, toMonth, departmentsList);
	}

	/**
	 * Never returns null. An existing row is loaded; otherwise a new object for the customer ID,
	 * flagged 'I', is returned for the caller to insert.
	 */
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
		
		// Skipped when no cover page exists, so deleting twice never reaches
		// pdCustomerCoverPageInfo.remove.
		if (pdCustomerCoverPageInfo.existsCustomerCoverPageInfo(id)) {
			pdCustomerCoverPageInfo.remove(id);
		}
	}

	/**
	 * Same pattern as getCustomerCoverPageInfo, for EDI info.
	 */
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
	
	/**
	 * Changes the e-mail of the web user (wearerID -1) or of a wearer, and returns the validator's
	 * result code. Only a result of 0 leads to the change. The wearer is loaded only for wearerID
	 * above 0, and a missing wearer is passed to ExceptionHandlerServer.handle.
	 */
	@AbsTransactional(doCommit =true)
	public int changeEmailAddress(long webUserID, String oldEmail, String newEmail, long wearerID) throws ServerArchipelException{
		WEBUser wu = new WEBUser(webUserID);		
		// The web user is loaded even when a wearer's e-mail is changed.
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
			
		// A non-zero code from validateEmail is returned as it is, and nothing is stored.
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

    /**
     * Returns null when no locker management row exists for the ID, instead of passing on the
     * NoDataFoundException.
     */
    @Override
    public PersistentObject getCustomerLockerManagement(long id) throws ServerArchipelException {
        PersistentObject pob = null;
        try {
            CustomerLockerManagement obj = new CustomerLockerManagement();
            obj.setID(id);
            pdCustomerLockerManagement.loadInfo(obj, false);
            pob = obj;
        } catch (NoDataFoundException e) {
            pob = null;
        }
        return pob;
    }

    @Override
    public long getBulkDeliveryDepartment(long customerID) throws ServerArchipelException {
        return pdCustomer.getBulkDeliveryDepartment(customerID);
    }

    @Override
    public List<Activity> getAllActiveActivitiesPerCustomer(long customerID, WebLanguagesDTO languages)
            throws ServerArchipelException {
        return pdCustomerActivities.getAllActiveActivitiesPerCustomer(customerID, languages);
    }

    @Override
    public List<CustomerActivities> getAllCustomerActivitiesExtraInfo(long customerID, long activityID,
            boolean checkDefaultBU) throws ServerArchipelException {
        return pdCustomerActivities.getAllCustomerActivitiesExtraInfo(customerID, activityID, checkDefaultBU);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateMonthsPerYear(long customerID, List<CustomerMonth> months) throws ServerArchipelException {
        pdCustomerMonth.updateMonthsPerYear(customerID, months);
    }

    /**
     * Marked doCommit because it may create rows. When fewer than 12 months exist for the year,
     * the months are created and the list is read again. Example: 10 stored months trigger
     * createMonthsPerYear, and the second read returns what is then stored.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public List<CustomerMonth> getMonthsPerYear(long customerID, int year) throws ServerArchipelException {
        List<CustomerMonth> result = pdCustomerMonth.getMonthsPerYear(customerID, year);
        if (result == null || result.size() < 12) {
            pdCustomerMonth.createMonthsPerYear(customerID, year);
        }
        return pdCustomerMonth.getMonthsPerYear(customerID, year);
    }

    /**
     * check if all months of the year are defined
     * 
     * @param customerID
     * @param year
     * @return true when at least 12 months exist
     */
    @Override
    public boolean areCustomerMonthsDefined(long customerID, int year) throws ServerArchipelException {
        List<CustomerMonth> result = pdCustomerMonth.getMonthsPerYear(customerID, year);
        // Counts rows only: 12 or more rows for the year count as defined, whichever months they
        // are.
        return (result != null && result.size() >= 12);
    }

    /**
     * check if months defined
     * 
     * @param customerID
     * @return boolean
     */
    @Override
    public boolean areMonthsDefinedforCustomer(long customerID) throws ServerArchipelException {
        return pdCustomerMonth.areMonthsDefinedforCustomer(customerID);
    }

    @Override
    public List<BudgetPerYearCustomer> getAllWeeklyBudgetsPerYearCustomer(int year, long customerID, int fromWeek,
            int toWeek, long webUserID) throws ServerArchipelException {
        return pdBudget.getAllWeeklyBudgetsPerYearCustomer(year, customerID, fromWeek, toWeek, webUserID);
    }

    public List<BudgetPerYearCustomer> getAllMonthlyBudgetsPerYearCustomer(int year, long customerID, long webUserID,
            boolean isPeriod) throws ServerArchipelException {
        // isPeriod picks the per-period budget query instead of the monthly one.
        if (isPeriod) {
            return pdBudget.getAllBudgetsPerPeriodCustomer(year, customerID, webUserID);
        } else {
            return pdBudget.getAllMonthlyBudgetsPerYearCustomer(year, customerID, webUserID);
        }
    }

    @Override
    public List<CustomerBudgetDefinition> getAllCustomerInvoiceBudgetsPerYear(SelectionCriteria sc)
            throws ServerArchipelException {
        return pdCustomerInvoiceBudget.loadAllCustomerInvoiceBudgets(sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void saveCustomerInvoiceBudgets(List<CustomerBudgetDefinition> definitions) throws ServerArchipelException {
        // A null or empty input does nothing. Definitions without invoice budgets are skipped, and
        // the rest are stored per definition ID.
        if (definitions == null || definitions.isEmpty()) {
            return;
        }
        for (CustomerBudgetDefinition definition : definitions) {
            if (definition.getAllCustomerInvoiceBudgets() == null || definition.getAllCustomerInvoiceBudgets().isEmpty()) {
                continue;
            }
            pdCustomerInvoiceBudget.storeAll(definition.getID(), definition.getAllCustomerInvoiceBudgets());
        }
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateBudgets(List<BudgetPerYearCustomer> lines, long webUserId) throws ServerArchipelException {
        pdBudget.updateBudgets(lines, webUserId);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void cleanUpWEBSessions(boolean newWebApp) throws ServerArchipelException {
        pdWEBUser.cleanUpWEBSessions(newWebApp);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void cleanUpWEBSession(String sessionID, boolean newWebApp) throws ServerArchipelException {
        pdWEBUser.cleanUpWEBSession(sessionID, newWebApp);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void webUserLoggedOff(long webUserId) throws ServerArchipelException {
        pdWEBUser.updateWebUserForLogInLogOff(webUserId, false);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void webUserCustomerSelected(long webUserSessionId, long customerId) throws ServerArchipelException {
        pdWEBUser.webUserCustomerSelected(webUserSessionId, customerId);
    }

    @Override
    public long getFirstFreeCustomerNumber() throws ServerArchipelException {
        return pdCustomer.getFirstFreeCustomerNumber();
    }

    @Override
    public long getFirstFreeCustomerNumber(long custMin, long custMax) throws ServerArchipelException {
        return pdCustomer.getFirstFreeCustomerNumber(custMin, custMax);
    }

    @Override
    public long getMaxCustomerNumber() throws ServerArchipelException {
        return pdCustomer.getMaxCustomerNumber();
    }

    @Override
    public List<Customer> existsCustomersForMasterAccount(long masterAccountID) throws ServerArchipelException {
        return pdCustomer.existsCustomersForMasterAccount(masterAccountID);
    }

    /**
     * Runs the transfer in a separate transaction through the proxy. When that method throws
     * TransactionShouldNotBeCommittedException, this returns false; other exceptions propagate.
     */
    @Override
    public boolean transferCustomer(CallbackObject pl, Customer customer, BusinessUnit fromBU, BusinessUnit toBU,
            PlantDepartment plantDep, boolean isProcessBU, boolean testRun) throws ServerArchipelException {
        try {
            return runThroughProxy(this).transferCustomerTransactional(pl, customer, fromBU, toBU, plantDep, isProcessBU,
                    testRun);
        } catch (TransactionShouldNotBeCommittedException e) {
            return false;
        }
    }

    /**
     * Throws TransactionShouldNotBeCommittedException when TransferCustomerProcedures reports
     * failure, so the failed work is not committed. testRun is passed to the procedure, but here
     * it does not force the exception, unlike in transferRouteTransactional.
     */
    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public boolean transferCustomerTransactional(CallbackObject pl, Customer customer, BusinessUnit fromBU,
            BusinessUnit toBU, PlantDepartment plantDep, boolean isProcessBU, boolean testRun)
            throws ServerArchipelException {
        TransferCustomerProcedures transferCustomerProcedures = Main.getBean(TransferCustomerProcedures.class);
        boolean transferSuccesfull = transferCustomerProcedures.transferCustomer(pl, customer, fromBU, toBU, plantDep,
                isProcessBU, testRun);
        if (!transferSuccesfull) {
            throw new TransactionShouldNotBeCommittedException(
                    "Transaction should not be committed! [transferSuccesfull = " + transferSuccesfull + "]");
        }
        return transferSuccesfull;
    }

    @Override
    public boolean transferRoute(CallbackObject pl, Route route, BusinessUnit fromBU, BusinessUnit toBU, boolean testRun,
            boolean isProcessBU) throws ServerArchipelException {
        try {
            return runThroughProxy(this).transferRouteTransactional(pl, route, fromBU, toBU, testRun, isProcessBU);
        } catch (TransactionShouldNotBeCommittedException e) {
            return false;
        }
    }

    /**
     * Throws on failure and also on any test run, so a successful test run ends in the exception
     * too, and transferRoute returns false for it.
     */
    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public boolean transferRouteTransactional(CallbackObject pl, Route route, BusinessUnit fromBU, BusinessUnit toBU,
            boolean testRun, boolean isProcessBU) throws ServerArchipelException {
        TransferCustomerProcedures transferCustomerProcedures = Main.getBean(TransferCustomerProcedures.class);
        boolean transferSuccesfull = transferCustomerProcedures.transferRoute(pl, route, fromBU, toBU, testRun, isProcessBU);
        if (!transferSuccesfull || testRun) {
            throw new TransactionShouldNotBeCommittedException(
                    "Transaction should not be committed! [transferSuccesfull = " + transferSuccesfull + ", testRun = "
                            + testRun + "]");
        }
        return transferSuccesfull;
    }

    /**
     * inactivates a list of customers that match the given condition
     * 
     * @param pl
     *            progress listener
     * @param minCustomer
     *            lowest customer to inactivate
     * @param maxCustomer
     *            highest customer to inactivate
     * @param sc
     *            the selection criteria
     * @param testRun
     *            make a test run without actually saving anything to the database
     * @throws ServerArchipelException
     */
    @Override
    public void inactivateCustomers(CallbackObject pl, long minCustomer, long maxCustomer, SelectionCriteria sc,
            boolean testRun) throws ServerArchipelException {

        // Any exception, including unchecked ones, is handed to ExceptionHandlerServer.handle.
        try {
            TransferCustomerProcedures transferCustomerProcedures = Main.getBean(TransferCustomerProcedures.class);
            transferCustomerProcedures.inactivateCustomers(pl, minCustomer, maxCustomer, sc, testRun);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    @Override
    public List<CustomerSurveyType> getAllCustomerSurveyTypes(long customerID) throws ServerArchipelException {
        return pdCustomerSurveyType.loadAll(customerID);
    }

    @Override
    public PersistentObject getContactPerson(long custID, long surveyTypeID) throws ServerArchipelException {
        return pdCustomerSurveyType.getContactPerson(custID, surveyTypeID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateCustomerSurveyTypeDate(long custID, long contactPersonID, long surveyTypeID, long ldate)
            throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        pdCustomerSurveyType.updateCustomerSurveyTypeDate(custID, contactPersonID, surveyTypeID, date);
    }

    @Override
    public List<SurveyScore> getAllSurveyScores(long ldate, long custID, long surveyTypeID, long contactPersonID,
            boolean hasSurveyContactPers, String surveyContactPers) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        return pdSurveyScore.getAllSurveyScores(date, custID, surveyTypeID, contactPersonID, hasSurveyContactPers,
                surveyContactPers);
    }

    @Override
    public List<String> getRandomSurveyContactPerson(long custID) throws ServerArchipelException {
        return pdSurveyScore.getRandomSurveyContactPerson(custID);
    }

    public long getFirstDepartmentIdForCustomer(long custId) throws ServerArchipelException {
        return pdDepartment.getFirstDepartmentIdForCustomer(custId);
    }

    public long getFirstDistribPointIdForDepartment(long departmentId) throws ServerArchipelException {
        return pdDepartment.getFirstDistribPointIdForDepartment(departmentId);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void changeChainAndNationalAccount(CustomerInterface custInterface, Plant plant, Customer cust)
            throws ServerArchipelException {
        pdCustomerInterface.changeChainAndNationalAccount(custInterface, plant, cust);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void addChainAndNationalAccount(CustomerInterface custInterface) throws ServerArchipelException {
        customerService.addChainAndNationalAccount(custInterface);
    }

    @Override
    public long getMaxLegacyCustomerNumber() throws ServerArchipelException {
        return pdCustomer.getMaxLegacyCustomerNumber();
    }

    @Override
    public boolean isMasterAccountInheritPriceList(long custID) throws ServerArchipelException {
        return pdCustomer.isMasterAccountInheritPriceList(custID);
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public SelectionCriteria recordLostCustomer_calcResValAndCreateInvoice(CallbackObject pl, SelectionCriteria sc)
            throws ServerArchipelException {
        // Exceptions go to ExceptionHandlerServer.handle. If that returns, the method returns
        // null. The next method follows the same pattern.
        try {
            return Main.getBean(RecordLostCustomerProcedures.class).recordLostCustomer_calcResValAndCreateInvoice(pl, sc);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return null;
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public InvoiceHeader recordLostCust_FinalizeInvAndRagGarments(CallbackObject pl, SelectionCriteria sc)
            throws ServerArchipelException {
        try {
            return Main.getBean(RecordLostCustomerProcedures.class).recordLostCust_FinalizeInvAndRagGarments(pl, sc);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return null;
    }

    /**
     * Prints only for the company whose short name equals CustomerCode.NAF's code and does nothing
     * for others. The three methods after it use the same check.
     */
    @Override
    public void printASCIIOrderForm(List<RouteControl> routeControls) throws ServerArchipelException {
        String companyName = databaseSettingsCache.getCompanyShortName();
        if (CustomerCode.NAF.getCode().equalsIgnoreCase(companyName)) {
            Main.getBean(PrintASCIIOrderForm.class).printOrderFormReportsForRouteControls(routeControls);
        }
    }

    @Override
    public void printASCIIOrderForm(RouteControl rc, List<Long> stops) throws ServerArchipelException {
        String companyName = databaseSettingsCache.getCompanyShortName();
        if (CustomerCode.NAF.getCode().equalsIgnoreCase(companyName)) {
            Main.getBean(PrintASCIIOrderForm.class).printOrderFormReportsForRouteControlAndStops(rc, stops);
        }
    }

    @Override
    public void printXMLOrderForm(List<RouteControl> routeControls, String printerLocation)
            throws ServerArchipelException {
        String companyName = databaseSettingsCache.getCompanyShortName();
        if (CustomerCode.NAF.getCode().equalsIgnoreCase(companyName)) {
            Main.getBean(PrintXMLOrderForm.class).exportOrderFormReportsToXML(routeControls, printerLocation);
        }
    }

    @Override
    public boolean printXMLOrderForm(RouteControl rc, String printerLocation, List<Long> stopIDs)
            throws ServerArchipelException {
        // Returns false both when nothing was exported and when the company check fails.
        boolean hasDataToExport = false;
        String companyName = databaseSettingsCache.getCompanyShortName();
        if (CustomerCode.NAF.getCode().equalsIgnoreCase(companyName)) {
            hasDataToExport = Main.getBean(PrintXMLOrderForm.class).exportOrderFormReportsToXML(rc, printerLocation,
                    stopIDs);
        }
        return hasDataToExport;
    }

    /**
     * Retrieve the distributionPoint info to be used in the Container Sticker when all container labels are printed in
     * advance
     * 
     * @param custoemrID
     * @param deliverypointID
     * @param stopID
     * @param distributionPointID
     * @param departmentId
     * @param afterStickerPrint
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<ContainersPerStop> getDeliveryPointsForContainerStickerInAdvance(long custoemrID, long deliverypointID,
            long stopID, long distributionPointID, long departmentId, boolean afterStickerPrint)
            throws ServerArchipelException {
        return pdDeliveryPoint.getDeliveryPointsForContainerStickerInAdvance(custoemrID, deliverypointID, stopID,
                distributionPointID, departmentId, afterStickerPrint);
    }

    @Override
    public long getInvoiceBUForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException {
        return pdCustomerActivities.getInvoiceBUForWeighingCategory(customerID, weighingCategoryID);
    }

    public long getInternalBUForWeighingCategory(long processingBusinessUnitId, long customerID, long weighingCategoryID)
            throws ServerArchipelException {
        return pdCustomerActivities.getInternalBUForWeighingCategory(processingBusinessUnitId, customerID,
                weighingCategoryID);
    }

    @Override
    public long getInvoiceBUForActivity(long customerID, long activityID) throws ServerArchipelException {
        return pdCustomerActivities.getInvoiceBUForActivity(customerID, activityID);
    }

    @Override
    public List<Customer> getAllPayByCustomersForComboPerBU(long customerID, boolean sendPayByList, String minBUCode,
            String maxBUCode) throws ServerArchipelException {
        return pdCustomerBillingInfo.getAllPayByCustomersForComboPerBU(customerID, sendPayByList, minBUCode, maxBUCode);
    }

    @Override
    public DistributionPoint getDistributionPointForProofOfVisitBarcode(String barcode, boolean onlyActive)
            throws ServerArchipelException {
        return pdDistributionPoint.getDistributionPointForProofOfVisitBarcode(barcode, onlyActive);
    }

    @Override
    public boolean isBarcodeUniquePerCustomer(long customerID, String barcode, long distributionpointID)
            throws ServerArchipelException {
        return pdDepartment.isBarcodeUniquePerCustomer(customerID, barcode, distributionpointID);
    }

    @Override
    public boolean isGarmentCust(long customerID) throws ServerArchipelException {
        return pdCustomer.isGarmentCust(customerID);
    }

    @Override
    public int getCustForEDIFAKTOIO(long id, int type) throws ServerArchipelException {
        return pdCustomer.getCustForEDIFAKTOIO(id, type);
    }

    /**
     * overviewType 1 to 6 select contact persons, cost centers, delivery points, departments,
     * products and wearers. Any other value returns null.
     */
    @Override
    public List getTransparencyOverview(long customerNumber, int custType, int overviewType)
            throws ServerArchipelException {
        if (overviewType == 1) {
            return pdContactPerson.getContactPersonOverview(customerNumber, custType);
        } else if (overviewType == 2) {
            return pdCostCenter.getCostCenterOverview(customerNumber, custType);
        } else if (overviewType == 3) {
            return pdDeliveryPoint.getDeliveryPointOverview(customerNumber, custType);
        } else if (overviewType == 4) {
            return pdDepartment.getDepartmentOverview(customerNumber, custType);
        } else if (overviewType == 5) {
            return pdProductListPerCustomer.getProductOverview(customerNumber, custType);
        } else if (overviewType == 6) {
            return pdWearer.getWearerOverview(customerNumber, custType);
        } else {
            return null;
        }
    }

    /**
     * Builds a six-character flag string with one '1' or '0' per overview, in the order of
     * getTransparencyOverview types 1 to 6. Example: contact persons and wearers present and the
     * rest absent give "100001".
     */
    public String existsTransparencyOverview(long customerNumber, int custType) throws ServerArchipelException {
        String res = null;
        boolean b = pdContactPerson.existsContactPersonOverview(customerNumber, custType);
        if (b) {
            res = "1";
        } else {
            res = "0";
        }
        b = pdCostCenter.existsCostCenterOverview(customerNumber, custType);
        if (b) {
            res = res + "1";
        } else {
            res = res + "0";
        }
        b = pdDeliveryPoint.existsDeliveryPointOverview(customerNumber, custType);
        if (b) {
            res = res + "1";
        } else {
            res = res + "0";
        }
        b = pdDepartment.existsDepartmentOverview(customerNumber, custType);
        if (b) {
            res = res + "1";
        } else {
            res = res + "0";
        }
        b = pdProductListPerCustomer.existsProductOverview(customerNumber, custType);
        if (b) {
            res = res + "1";
        } else {
            res = res + "0";
        }
        b = pdWearer.existsWearerOverview(customerNumber, custType);
        if (b) {
            res = res + "1";
        } else {
            res = res + "0";
        }
        return res;
    }
	
	
	
	/**
	 * Loads the customer and fills in the number and name of its debtor, its master account and,
	 * with BDE, its common customer, each from a minimal-info load.
	 */
	public PersistentObject getCustomerOverviewInfo(long id) throws ServerArchipelException
	{
		Customer customer = new Customer();
		customer.setID(id);
		pdCustomer.loadInfo(customer);
		
		if (customer.getDebtor() != null)
		{
			// The debtor must be found, since its number and name are read without a check.
			Customer debtor = pdCustomer.getCustomerMinimalInfo(customer.getDebtor().getID());
			customer.getDebtor().setNumber(debtor.getNumber());
			customer.getDebtor().setName(debtor.getName());
		}
		
		// The master account is cleared when usage is 1 or none is set.
		if (customer.getUseMasterAccount() == 1 || customer.getMasterAccount() == null)
			customer.setMasterAccount(null);
		else
		{		
			// When the customer is its own master account, its own number and name are copied,
			// which saves a load.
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

	/**
	 * Checks the location among the PLPC lines of the product's processing unit. The first call
	 * passes false as fifth argument; only if nothing was found, a second call passes true. True
	 * from either call is the result.
	 */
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
	
		
	/**
	 * Runs the export with a progress listener that is always ended. A cancellation ends quietly;
	 * other exceptions are logged and their message set on the listener. The listener wraps pl
	 * without a null check.
	 */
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

	/**
	 * A test run executes directly on this. A real run goes through the proxy to the REQUIRES_NEW,
	 * doCommit variant. A cancellation is written to the log; other exceptions are logged and put
	 * on the listener, which is always ended.
	 */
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
	
	/**
	 * The two renewal variants run the same code and differ only in the annotation. Only this one
	 * is reached through the proxy.
	 */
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

	/**
	 * Counts the customer's activity rows with SQL built by concatenating the numeric ID. A count
	 * of 0 returns true, and so does a result that toInt turns into its default of 0.
	 */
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
	
	/**
	 * Passes -1 and false for the two missing arguments. The five-argument version passes its own
	 * values.
	 */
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
	
	/**
	 * Runs UpdateSalesPerson with an optional listener. Any exception is only logged, and the
	 * listener is ended when it exists.
	 */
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
	
	/*
	 * Each index of the returned list holds the data for one combo of the customer screen;
	 * when loading one of them fails, the error is logged and its slot is left null.
	 */
	@SuppressWarnings("unchecked")
	public List getFixedInfoForCombosInCustomerScreen() throws ServerArchipelException {
    	// Slots are filled strictly in order with add(index, ...), which needs the index to equal
    	// the current size. Every branch therefore adds its slot, as null when loading fails or a
    	// module or setting turns it off, so the later indices stay right. The capacity 21 is only
    	// a starting size; 22 slots (0 to 21) are filled.
    	List info = new ArrayList(21);
    	// One criteria object is reused. resetConditions clears it between slots that set their
    	// own conditions.
    	SelectionCriteria sc = new SelectionCriteria();
		
		try {
	        // A failure is logged through addToLogOnly, and only that slot becomes null.
	        info.add(0, pdBusinessUnit.getAllBusinessUnits());
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
	        info.add(0, null);
		}

		try {
	        info.add(1, pdCountry.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
	        info.add(1, null);
		}
		
		try {
        	List<Language> languages;
        	
        	languages = pdLanguage.getCollection(null);

	        info.add(2, languages);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
	        info.add(2, null);
		}

		try {
        	// Market segments, sales areas, communication methods and payment terms are loaded
        	// with only their current description. Sales areas also skip employee info, and
        	// payment terms are limited to active ones.
        	sc.addCondition("loadOnlyCurrentDescription", 1, Boolean.TRUE, 9);
	        info.add(3, pdMarketSegment.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
	        info.add(3, null);
		}
		sc.resetConditions();

		try {
        	sc.addCondition("loadOnlyCurrentDescription", 1, Boolean.TRUE, 9);
        	sc.addCondition("doNotLoadEmployeeInfo", 1, Boolean.TRUE, 9);
	        info.add(4, pdSalesArea.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
	        info.add(4, null);
		}

		try {
	        info.add(5, pdChain.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
	        info.add(5, null);
		}
		sc.resetConditions();

		try {
        	sc.addCondition("loadOnlyCurrentDescription", 1, Boolean.TRUE, 9);
			info.add(6, pdCommunicationMethod.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(6, null);
		}
		sc.resetConditions();
		
		try {
        	sc.addCondition("loadOnlyCurrentDescription", 1, Boolean.TRUE, 9);
        	sc.addCondition("active", 1, Boolean.TRUE, 9);
			info.add(7, pdPaymentTerms.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(7, null);
		}
		sc.resetConditions();
		
		try {
			sc.addCondition("loadOnlyCurrentDescription", 1, Boolean.TRUE, 9);
			// Form layouts come back as a map by layout type rather than a list.
			info.add(8, pdFormLayout.getMapByFormLayoutType(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(8, null);
		}
		
		try {
			info.add(9, pdCurrency.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(9, null);
		}
		
		// Bank institutions fill slot 10 only with the BANKINSTITUTION setting. Reading that
		// setting is not inside a try, so a failure to read it ends the whole method.
		if (systemSettingsAndModulesMgr.getBooleanSettingValue("BANKINSTITUTION")) {
			try {
				info.add(10, billingService.getAllBankInstitutionsForCombo(null));
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.addToLogOnly(ex.getMessage());
				info.add(10, null);
			}
		} else {
			info.add(10, null);
		}
		
		try {
			info.add(11, pdLabelLayout.getCollectionForCustomerScreen());
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(11, null);
		}
		
		// Slot 12 needs the MISINTERFACE module.
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.MISINTERFACE)) {
			try {			
				info.add(12, pdMISTurnoverSegment.getCollection(null));
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.addToLogOnly(ex.getMessage());
				info.add(12, null);
			}
		} else {
			info.add(12, null);
		}
		
		// Reset here because the condition from slot 8 is still set.
		sc.resetConditions();
		try {
			sc.addCondition("doNotLoadTurnoverInfo", 1, Boolean.TRUE, 9);
			sc.addCondition("doNotLoadTaxRatesInfo", 1, Boolean.TRUE, 9);
			info.add(13, pdStates.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(13, null);
		}
		sc.resetConditions();
		
		try {
			// Quality grades are limited to defectItem "Y" and loaded without descriptions.
			sc.addCondition("defectItem", 2, "Y", 9);
			sc.addCondition("doNotLoadDescriptions", 1, Boolean.TRUE, 9);
			info.add(14, pdQualityGrade.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(14, null);
		}
		
		try {
			info.add(15, pdAcquisitionCode.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(15, null);
		}
		
		try {
			info.add(16, pdNationalAccount.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(16, null);
		}

		// Slots 17 and 18 need the ENVIRONMENTALSERVICES module; both are null without it.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.ENVIRONMENTALSERVICES)) {
			try {
				info.add(17, pdWasteSite.getCollection(null));
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.addToLogOnly(ex.getMessage());
				info.add(17, null);
			}
			
			try {
				info.add(18, pdMunicipality.getCollection(null));
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.addToLogOnly(ex.getMessage());
				info.add(18, null);
			}
		} else {
			info.add(17, null);
			info.add(18, null);
		}	
		
		try {
			info.add(19, pdCustomerRanking.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(19, null);
		}
		
		try {
			info.add(20, pdResidualValueScheme.getCollection(null));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(20, null);
		}
		
		sc.resetConditions();
		try {
			// Days are loaded with one description each.
			sc.addCondition("justOneDescription", 1, Boolean.TRUE, 9);
			info.add(21, pdDay.getCollection(sc));
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly(ex.getMessage());
			info.add(21, null);
		}
		
    	return info;
    }
	
	public boolean existsInvBUForCustButNotDebtor(long customerID, long debtorID) throws ServerArchipelException {
		return pdCustomer.existsInvBUForCustButNotDebtor(customerID, debtorID);
	}
	
	public boolean isRestrictOnMAProducts(long customerID) throws ServerArchipelException {
		return pdCustomer.isRestrictOnMAProducts(customerID);		
	}
		
    /**
     * The billing info is loaded only when the customer is its own debtor, so getDebtor() must be
     * non-null. With loadCurrency, the customer's currency object is filled in place.
     */
    public Customer getCustomerWithCBI(long id, boolean loadCurrency) throws ServerArchipelException {

        Customer customer = new Customer();
        customer.setID(id);
        pdCustomer.loadInfo(customer);
        
        CustomerBillingInfo cbi = new CustomerBillingInfo();
        if (customer.getID() == customer.getDebtor().getID()) {
            cbi.setID(customer.getID()); 
            pdCustomerBillingInfo.loadInfo(cbi);
            customer.setCustomerBillingInfo(cbi);
        }
        
        if (loadCurrency) {
            pdCurrency.loadInfo(customer.getCurrency());
        }
                
        return customer;
    }
    
    public List getCustomerInfoForCFD(long id) throws ServerArchipelException {
        return pdCustomer.getCustomerInfoForCFD(id);
    }
    
    public ProductListPerCustomer loadPLPCminInfo(long plpcID) throws ServerArchipelException {
    	return pdProductListPerCustomer.loadPLPCminInfo(plpcID);
    }

    public Customer getCustomerRelatedInfo(long id, boolean loadMinimalInfo) throws ServerArchipelException {
    	return pdCustomer.getCustomerRelatedInfo(id, loadMinimalInfo);
    }

    public Address getAddressForCustomer(long customerID, String addressType) throws ServerArchipelException {
    	return pdCustomer.getAddressForCustomer(customerID, addressType);
    }
    
	public boolean existsCBIForCustomer(long customerID) throws ServerArchipelException {
		return pdCustomerBillingInfo.existsCBIForCustomer(customerID);
	}
	
	public int getCountCustomerCostSpecificationForPLPC(long customerID, long customerCostSpecificationID) throws ServerArchipelException {
		return pdCustomer.getCountCustomerCostSpecificationForPLPC(customerID, customerCostSpecificationID);
	}
	
	public int getCountCustomerCostSpecificationForActive(long customerID, long customerCostSpecificationID) throws ServerArchipelException {
		return pdCustomer.getCountCustomerCostSpecificationForActive(customerID, customerCostSpecificationID);
	}
	
	public boolean isPayByCustomerForOthers(long customerID) throws ServerArchipelException {
		return pdCustomer.isPayByCustomerForOthers(customerID);		
	}

    public long getCustomerDefaultBusinessUnitID(long custID) throws ServerArchipelException {
    	return pdCustomer.getCustomerDefaultBusinessUnitID(custID);
    }

    public long getCustomerPlantID(long custID) throws ServerArchipelException {
    	return pdCustomer.getCustomerPlantID(custID);
    }
    
    // Sequence 0 serves as a temporary slot while the two notes swap their sequence numbers.
    @AbsTransactional(doCommit = true)
    public void switchSequenceSpeedNotes(PredefinedContactNotes pcn1, PredefinedContactNotes pcn2) throws ServerArchipelException {
    	// Worked trace with pcn1 at 2 and pcn2 at 5: step one moves pcn2 from 5 to 0, step two
    	// moves pcn1 from 2 to 5, step three moves pcn2 from 0 to 2. Each call receives the ID,
    	// the current sequence and the new one, so the three calls must keep this order.
    	pdPredefinedContactNotes.switchSequence(pcn2.getID(), pcn2.getSequenceNumber(), (short) 0);
    	pdPredefinedContactNotes.switchSequence(pcn1.getID(), pcn1.getSequenceNumber(), pcn2.getSequenceNumber());
    	pdPredefinedContactNotes.switchSequence(pcn2.getID(), (short)0, pcn1.getSequenceNumber());
    }
    
    public Customer getCustomerForLCTTransaction() throws ServerArchipelException {
    	// The code string and the ServerMessages_Res bundle are fixed arguments.
    	return pdCustomer.getCustomerForLCTTransaction("KLM", ABSResourceBundle.getBundle("ServerMessages_Res"), true);
    }

    /**
     * Updates a department and its standard delivery lines. The removed delivery days are taken
     * before pdDepartment.store runs. After the store, either every line of the department is
     * inactivated, or only the lines for removed days are updated. With updAllDIP, every
     * distribution point of the department gets the department's cost center.
     */
    @AbsTransactional(doCommit = true)
    public void updateDepartment(Department dept, boolean updAllDIP, boolean inactivateSDL) throws ServerArchipelException {
        List<Day> deletedDaysFromDepartment = deliveryService.getRemovedDeliveryDays(dept);
        pdDepartment.store(dept);
        if (updAllDIP) {
            // Loads the department's points with false as second argument and stores each one
            // again.
            List<DistributionPoint> allDip = pdDistributionPoint.loadAll(dept.getID(),false);
            if (allDip != null) {
                for (DistributionPoint dip : allDip) {
                    dip.setCostCenter(dept.getCostCenter());
                    dip.setDepartment(dept);
                    pdDistributionPoint.store(dip);
                }
            }
        }
        if (inactivateSDL) {
            // -1L as distribution point ID covers the whole department.
            // updateDistributionPointInactivateSDL passes -1L for the department instead.
            pdStandardDeliveryLine.inactivateSDLForDepartmentDistributionPoint(dept.getID(), -1L);
        } else {
            deliveryService.updateSDLsForDepartment(dept.getID(), deletedDaysFromDepartment);
        }
    }

    @AbsTransactional(doCommit = true)
    public void updateDistributionPointInactivateSDL(DistributionPoint dip, boolean inactivateSDL) throws ServerArchipelException {
        pdDistributionPoint.store(dip);
        if (inactivateSDL) {
            pdStandardDeliveryLine.inactivateSDLForDepartmentDistributionPoint(-1L, dip.getID());
        }
    }
    
    public long getHighstCustNoForInternalBU(long internalBUID, long exceptCustNo) throws ServerArchipelException {
    	return pdCustomer.getHighstCustNoForInternalBU(internalBUID, exceptCustNo);
    }
    
    public List<CustomerActivities> getAllActivitiesInvoicedByBU(long customerID, long invoiceBusinessUnitID) throws ServerArchipelException {
    	return pdCustomerActivities.getAllActivitiesInvoicedByBU(customerID, invoiceBusinessUnitID);
    }
    
    public List<Department> getInfoCollectionConsiderAllocationMethod(long customerID, boolean onlyActive, long plantDepartmentID, boolean considerAllocationMethod, boolean checkPWB, boolean loadDeliveryDays) throws ServerArchipelException {
    	// ALLOWNONBULKDEPDELVAR is read without a try, so a read failure propagates.
    	int allowNonBulkDepDelVar = systemSettingsAndModulesMgr.getIntSettingValue("ALLOWNONBULKDEPDELVAR");
    	return pdDepartment.getInfoCollectionConsiderAllocationMethod(customerID, onlyActive, plantDepartmentID, considerAllocationMethod, allowNonBulkDepDelVar, checkPWB, loadDeliveryDays);
    }
    
    public String existsDepartmentsForWebUsers(long customerID, long departmentID) throws ServerArchipelException {
    	return pdDepartment.existsDepartmentsForWebUsers(customerID, departmentID);
    }
    
    public PersistentObject getCustomerInfoForCostCenter(long id) throws ServerArchipelException {
    	return pdCustomer.getCustomerInfoForCostCenter(id);
    }
    
    public ProductListPerCustomer getPLPCWithSameShortCountCode(long customerID, String shortCountCode, long productID, long sizeID, long fmID) throws ServerArchipelException {
    	return pdProductListPerCustomer.getPLPCWithSameShortCountCode(customerID, shortCountCode, productID, sizeID, fmID);
    }
	
	public boolean existCOGItemsInCirculation(long customerID, long debtorID, long masterAccountID, long commonCustomerID, long otherCustomerID) throws ServerArchipelException{
		return pdCustomer.existCOGItemsInCirculation(customerID, debtorID, masterAccountID, commonCustomerID, otherCustomerID);
	}
	
    @AbsTransactional(doCommit = true)
    public void updateCustomerRelated(long customerID) throws ServerArchipelException {
    	pdProductListPerCustomer.updateCustomerRelated(customerID);
    }
    
    @AbsTransactional(doCommit = true)
	public List<SpecialCharge> storeAllCustomerSpecialCharges(long customerID, List<? extends SpecialCharge> specialCharges) throws ServerArchipelException {
		return customerService.storeAllCustomerSpecialCharges(customerID, specialCharges);
	}
    
    public List<Department> getDepartmentsWithRooms(long customerID) throws ServerArchipelException {
        return pdDepartment.getDepartmentsWithRooms(customerID);
    }
    
    public List<DepartmentRoomWeb> getDepartmentRoomsForWeb(long customerID, long departmentID, int status, boolean activeOnly) throws ServerArchipelException {
        return pdDepartmentRoom.getDepartmentRoomsForWeb(customerID,departmentID, status, activeOnly);
    }
    
    public boolean existsClientResident(long roomID) throws ServerArchipelException {
        return pdDepartmentRoom.existsClientResident(roomID);
    }
    
    public List<Department> getDepartmentsWithActiveRooms(long customerID, boolean active) throws ServerArchipelException {
        return pdDepartment.getDepartmentsWithActiveRooms(customerID, active);
    }
    
    public boolean isInvoicedByDifferentBU(long custId, long invBUID) throws ServerArchipelException{
    	return pdCustomerActivities.isInvoicedByDifferentBU(custId, invBUID);
    }

    public List<Department> getAllDepartmentsForPwbWeb(long customerID, long webUserID) throws ServerArchipelException{
        return pdDepartment.getAllDepartmentsForPwbWeb(customerID, webUserID);
    }
    
	public List<Department> getDepartmentsByCostCenter(long customerID, long costcenterID, long webUserID) throws ServerArchipelException{
		return pdDepartment.getDepartmentsByCostCenter(customerID, costcenterID, webUserID);
	}
	
	public int countDepartmentsForWebMoveEmployment(long webUserId, long customerID) throws ServerArchipelException{
		return pdDepartment.countDepartmentsForWebMoveEmployment(webUserId, customerID);
	}
    
	public List<Department> getDepartmentsByCostCenterForWeb(long customerID, long webUserID, long costcenterID) throws ServerArchipelException{
	    return pdDepartment.getDepartmentsByCostCenterForWeb(customerID, webUserID, costcenterID);
	}
	
    public List<CostCenter> getAllCostCentersForCustomerForWeb(long customerID, long webUserID) throws ServerArchipelException{
    	return pdCostCenter.getAllCostCentersForCustomerForWeb(customerID, webUserID);
    }
    
    public List<DepartmentRoom> getDepartmentRoomsByDepartment(long departmentID)throws ServerArchipelException{	
    	return pdDepartmentRoom.getDepartmentRoomsByDepartment(departmentID);
	}
	
	public List<FinishingMethod> getPLPCFinishingMethods(long customerID, long productID, long sizeID, boolean checkClean, long deliveryDate) throws ServerArchipelException{
		return pdProductListPerCustomer.getPLPCFinishingMethods(customerID, productID, sizeID, checkClean, ABSDateUtils.fromLongToDate(deliveryDate));
	}
	
	public boolean isNANNumberUnique(ProductListPerCustomer plpc, long nanNumber) throws ServerArchipelException {
		return pdProductListPerCustomer.isNANNumberUnique(plpc, nanNumber);
	}

    public Customer loadCustomerGarmentDispenserAndLockerManagement(Customer cu) throws ServerArchipelException {
		pdCustomer.loadInfo(cu);
		pdCustomer.loadCustomerGrades(cu);
    	return pdCustomer.loadCustomerGarmentDispenserAndLockerManagement(cu);
    }
	
	
	@Override
	public boolean canInactivateContactPerson(long contactPersonID) throws ServerArchipelException{	
		return pdContactPerson.canInactivateContactPerson(contactPersonID);
	}

	@Override
	public List getAllCustomersForPayBySearchFieldTable(SelectionCriteria sc) throws ServerArchipelException {
		PayByCustomerTablePDHelper pdPayByCustomerTableHelper = Main.getBean(PayByCustomerTablePDHelper.class);
		return pdPayByCustomerTableHelper.dynamicGetCollectionForSearchField(sc);
	}
	
	@Override
	public PersistentObject getAbsObjectForErpObject(long erpObjectId, int erpObjectType)throws ServerArchipelException {
        ErpUtils erpUtils = Main.getBean(ErpUtils.class);
        return erpUtils.getAbsObjectForErpObject(erpObjectId, erpObjectType);
	}
	
	@Override
	public List getCustomersForInvoiceCluster(SelectionCriteria sc) throws ServerArchipelException {
		InvoiceClusterTablePDHelper helper = Main.getBean(InvoiceClusterTablePDHelper.class);
		return helper.getDynamicCollection(sc, pdCustomer);
	}
	
	/**
	 * 
	 * @param sc : selection criteria
	 * 
	 * @return Collection of MarketSegment objects
	 * @throws ServerArchipelException 
	 */
	@Override
	public List getMarketSegmentCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException{
		return pdMarketSegment.getCollectionForCombo(sc);
	}
	
	/**
	 * Checks whether the activities of the customer share the same cut-off date.
	 * @param customerID Customer ID
	 * @throws ServerArchipelException
	 */
	@Override
	public boolean sameCutOffDate(long customerID) throws ServerArchipelException{
		return pdCustomerActivities.sameCutOffDate(customerID);
	}
	
	/**
	 * This method load the available delivery days for the department and the type of merchandise
	 * @param departmentID
	 * @param typeOfMerchandise 	type of merchandise
	 * @return
	 */
	@Override
	public List<Day> loadDepartmentDeliveryDays(long departmentID, int typeOfMerchandise) throws ServerArchipelException {
		// A positive merchandise type loads only the days for that type; 0 or less loads all
		// department days.
		List<Day> deliveryDaysList = null;;
		if (typeOfMerchandise > 0) {			
			deliveryDaysList = pdDepartment.loadDeliveryDaysWithMerchandise(departmentID, typeOfMerchandise);
		} else
			deliveryDaysList = pdDepartment.loadDeliveryDays(departmentID);
		
		return deliveryDaysList;
	}
	
	/**
	 * This method will save the list of non business days and it will create the temporary
	 * delivery stops according to input parameter
	 * @param list := holds the NonBusinessDay objects
	 * @param createTempStops := the flag that shows if the temporary delivery stops will
	 * 									 be generated or not
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void storeNonBusinessDaysAndTempStops(List<NonBusinessDay> list, boolean createTempStops) throws ServerArchipelException {
		// store all non business days
		pdNonBusinessDay.storeAllNonBusinessDays(list);
		
		// Temporary stops are handled only on request, after all non-business days have been
		// stored.
		if (createTempStops) {
			int week;
			int year;
			
			// go through the list of non business days, in order to create the temporary stops
			Iterator it = list.iterator();
			while (it.hasNext()) {
				NonBusinessDay bd = (NonBusinessDay) it.next();
				
				// skip the objects flagged with 'X'
				if (bd.getDbFlag() != 'X') {
					// a close status of 3 marks the non business day as deleted
					if (bd.getCloseStatus() == 3) {
						// The flag is set after storeAllNonBusinessDays has run, so it only tells
						// the temporary-stop call below that the day is being removed.
						bd.setDbFlag('D');
					}

					// The day's week and year bound the lookup from ABS day 1 to ABS day 7 of that
					// week. -1 stands for no department, and -3 is passed as it stands.
					week = ABSDateUtils.getWeekNumber(bd.getNonBusinessDay());
					year = ABSDateUtils.getYearNumber(bd.getNonBusinessDay());
					
					// check if in the week of the non business day does not already exists a non business day
					// in order to decide if the temporary stop will be created or not
					List<NonBusinessDay> nbList = pdNonBusinessDay.getNonBusinessDaysForCustomer(bd.getCustomer().getID(),
																								 (bd.getDepartment() != null ? bd.getDepartment().getID() : -1), 
																								 -3, 
																								 ABSDateUtils.getDateFromYearWeekDay(year, week, ABSDateUtils.fromABSToJavaDayOfWeek(1)),
																								 ABSDateUtils.getDateFromYearWeekDay(year, week, ABSDateUtils.fromABSToJavaDayOfWeek(7)));
					
					// First call: creates or removes the temporary stop for the day, removing it
					// when the day is flagged 'D'.
					pdTemporaryDeliveryStop.createAutomaticTemporaryStopForCustomer(bd.getCustomer().getID(), 
																    		 		(bd.getDepartment() != null ? bd.getDepartment().getID() : -1), 
																    		 		bd.getNonBusinessDay(),
																    		 		(bd.getDbFlag() == 'D'));
				
					// Second call, with false, made only when the lookup found non-business days
					// in the same week.
					if ((nbList != null) && !nbList.isEmpty()) {
						// if there were at least one non business day for the week of the non business date,
						// let's create the new temporary stop
						pdTemporaryDeliveryStop.createAutomaticTemporaryStopForCustomer(bd.getCustomer().getID(), 
													    		 		(bd.getDepartment() != null ? bd.getDepartment().getID() : -1), 
													    		 		bd.getNonBusinessDay(),
													    		 		false);
					}
				}
			}
				
		}
	}

	/**
	 * This method returns true if for the consumption point there is at least 1 customer transport article
	 * and false otherwise
	 * @param customerID
	 * @param articles
	 * @return
	 */
	@Override
	public boolean existsTransportArticleForConsumptionPoint(long customerID, List<CustomerTransportArticle> articles) throws ServerArchipelException {
		return pdCustomerTransportArticle.existsTransportArticleForConsumptionPoint(customerID, articles);
	}
	
	/**
	 * Method to return the default transport article assigned for a particular customer
	 * if exists.
	 * @param customerID customer ID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public TransportArticle getDefaultCustomerTransportArticle(long customerID) throws ServerArchipelException {
		return pdCustomerTransportArticle.getDefaultCustomerTransportArticle(customerID, new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE", getSession().getLocale())).getID());
	}
	
	@Override
	public List<Day> getDeliveryDaysForOrderDeadLine(long plantID) throws ServerArchipelException{
		return pdDay.getDeliveryDaysForOrderDeadLine(plantID);
	}
	
	@Override
	public Customer getDebtorForCustomer(long custID) throws ServerArchipelException{
		return pdCustomer.getDebtorForCustomer(custID);
	}
	@Override
	public Customer getCustomerMinimalInfoForWO(long id) throws ServerArchipelException{
		return pdCustomer.getCustomerMinimalInfoForWO(id);
	}
	

	
	@AbsTransactional(doCommit = true)
	@Override
	public void updateStatusForCRMI(long delToCustomer, String plantNumber,	long recnum, int status) throws ServerArchipelException{
		pdCustomerInterface.updateStatusForCRMI(delToCustomer, plantNumber, recnum, status);
		
	}

	@Override
	public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit,
			long businessunitID, boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID,
			boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU,
			SelectionCriteria sc, boolean filterInvBUOrNotCA) throws ServerArchipelException {
		return pdCustomer.getMinMaxCustomer(min, processedbusinessunit, invoicedbusinessunit, businessunitID, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, 
				onlyConsolidatedInvoice, filterForNullCluster, defaultOrInvoicedBU, sc, filterInvBUOrNotCA);
	}
		
	@Override
	public BusinessUnit getProcessingBUFOrWebLabelPrinter(long plantID, long customerID) throws ServerArchipelException{
		return pdCustomerActivities.getProcessingBUFOrWebLabelPrinter(plantID, customerID);
	}
	
	
	@Override
	public List<Customer> getCustomersPerSicCode(long sicCodeID) throws ServerArchipelException{
		return pdCustomer.getCustomersPerSicCode(sicCodeID);
	}
	


	@Override
	public boolean hasCustomerActivitiesProcessedAndInternal(long customerID, long processbusinessunitID, long internalprocessingbuID)
			throws ServerArchipelException {
		return pdCustomerActivities.hasCustomerActivitiesProcessedAndInternal(customerID, processbusinessunitID, internalprocessingbuID);
	}


	/**
	 * For scanned stops, collects the distribution points, their departments, and the delivery
	 * points per customer that the delivery note generation should process. Null entries are
	 * skipped. Delivery points come from the stop's route stop when it has one; otherwise they are
	 * all active ('Y') delivery points of the stop's customer, which needs a non-null stop.
	 */
	@Override
	public DTOGenerateDeliveryNote getDistributionPointForCustomerDelPointDelivScan(List<ScanAndCount> scanAndCountList,
			long procBuId, long drivingDateL) throws ServerArchipelException {
		DTOGenerateDeliveryNote dtoGenerateDeliveryNote =  new DTOGenerateDeliveryNote();
		for (ScanAndCount scanAndCount : scanAndCountList) {
			if (scanAndCount == null) {
				continue;
			}
			// One Case suppose that we should fetch deliverypoint for the stop located on routestop
			// second case is with mass deliveryScan...  here not the routestop is available for the existing stops, so we need to fetch all deliverypoints 
			// for the stop and check if any has distribution points
			List<DeliveryPoint> deliveryPointList = new ArrayList();
			// first case
			if (scanAndCount.getStop()!=null && scanAndCount.getStop().getRouteStop() != null && scanAndCount.getStop().getRouteStop().getDeliveryPoint() != null) {
				deliveryPointList.add(scanAndCount.getStop().getRouteStop().getDeliveryPoint());
			} else {
				// second case
				deliveryPointList = pdDeliveryPoint.getInfoCollection(scanAndCount.getStop().getCustomer().getID(), "Y", false);
			}
			
			for (DeliveryPoint crtDeliveryPoint : deliveryPointList) {
				
				// A stop without a route stop gets one by looking up ROUTESTOP_ID from its STOP
				// row. A lookup failure is ignored and leaves the stop without a route stop.
				if(scanAndCount.getStop().getRouteStop() == null) {
					long rsID = -1l;
					try {
						rsID = HelperService.getIDByCode("STOP", "STOP_ID", "ROUTESTOP_ID", scanAndCount.getStop().getID());
					} catch (ServerArchipelException e) {}
					if(rsID != -1l) {
						scanAndCount.getStop().setRouteStop(new RouteStop(rsID));
					}
				}

					
				// Only stops that now have a route stop contribute; the others add nothing.
				if (scanAndCount.getStop().getRouteStop() != null) {
					List<DistributionPoint> dips = pdDistributionPoint.getDistributionPointForCustomerDelivPoint(scanAndCount.getStop().getCustomer().getID(), crtDeliveryPoint.getID(), true,false);
					// The scan-based lookup also needs the stop's route control and the processing
					// business unit.
					Date drivingDate = ABSDateUtils.fromLongToDate(drivingDateL);
					List<DistributionPoint> dipsPerDs = pdDistributionPoint.getDistributionPointForDeliveryScan(scanAndCount.getStop().getCustomer().getID(), crtDeliveryPoint.getID(), 
							drivingDate, scanAndCount.getStop().getRouteControl().getID(), procBuId);
					
					// Scan-based points are merged only when active points exist for the delivery
					// point. With no active points, the scan-based ones are dropped too.
					if (dips != null && !dips.isEmpty()) {
						// add the distribution points for the current stop Delivery Point per delivery scan
						if (dipsPerDs != null && !dipsPerDs.isEmpty()) {
							dips.addAll(dipsPerDs);
						}
						
						for (DistributionPoint dp : dips ) {
							DistributionPointLink newDip = new DistributionPointLink(dp.getID());
							// contains relies on DistributionPointLink.equals. When it matches,
							// neither the point nor its department link is added again.
							// Departments are added once per new point, so one department can
							// appear several times.
							if(!dtoGenerateDeliveryNote.getDistributionPoints().contains(newDip)) {
								DepartmentLink newDep = dp.getDepartment().makeDepartmentLink();
								newDip.setDistributionPointNumber(dp.getDistributionPointNumber());
								newDip.setDescription(dp.getDescription());
								newDip.setDepartmentLink(newDep);
								newDip.setDeliveryPoint(dp.getDeliveryPoint());
								dtoGenerateDeliveryNote.getDistributionPoints().add(newDip);
								dtoGenerateDeliveryNote.getDepartments().add(newDep);								
							}
						}
					}

					DeliveryPoint delPoint = new DeliveryPoint(crtDeliveryPoint.getID());
					delPoint.setCode(crtDeliveryPoint.getCode());
					delPoint.setCustomer(new Customer(scanAndCount.getStop().getCustomer().getID()));
					Long key = scanAndCount.getStop().getCustomer().getID();
					// The result map holds, per customer ID, a list of delivery points to process.
					// A list holding a single delivery point with ID -1 is left unchanged, and
					// this delivery point is not added.
					List<DeliveryPoint> list = (List) dtoGenerateDeliveryNote.getCustomerDeliverypointsToBeProcessed().get(key);
					if (list != null && list.size() == 1 && list.get(0).getID() == -1) {
						continue;
					}
					if (list == null) {
						list = new ArrayList<DeliveryPoint>();
					}
					
				
					// The new point is appended and the list is put back, which creates the entry
					// on first use.
					list.add(delPoint);
					dtoGenerateDeliveryNote.getCustomerDeliverypointsToBeProcessed().put(key, list);
					
				}
			}
		}
		return dtoGenerateDeliveryNote;
	}
	
	@Override
	public ProductListPerCustomer loadPLPForWeb(long productID, long sizeID, long fmID, long customerID) throws ServerArchipelException {
		return pdProductListPerCustomer.loadPLPForWeb(productID, sizeID, fmID, customerID);
	}

	@Override
	public List<Customer> getCustomersWithSpecialScan(long batchID) throws ServerArchipelException{
		return pdCustomer.getCustomersWithSpecialScan(batchID);
	}
	
	@Override
	public List<NoBudgetDepartment> getAllBudgetsOrNoBudgetsDepartment(SelectionCriteria sc) throws ServerArchipelException{
		return pdNoBudgetDepartment.getAllBudgetsOrNoBudgetsDepartment(sc);
	}
	
	@Override
	public boolean existsCustomerBudgetDefForCust(long customerID, long lstartDate, long lendDate) throws ServerArchipelException{
		Date startDate = ABSDateUtils.fromLongToDate(lstartDate);
		Date endDate = ABSDateUtils.fromLongToDate(lendDate);
		return pdCustomerBudgetDefinition.existsCustomerBudgetDefForCust(customerID, startDate, endDate);
	}
	@Override
	public boolean existCustomerBudgetUnit(SelectionCriteria sc) throws ServerArchipelException{
		return pdCustomerBudgetDefinition.existCustomerBudgetUnit(sc);
	}



	@Override
	public boolean existsCustomersForLockerMainCustomer(long customerID) throws ServerArchipelException {
		return pdCustomer.existsCustomersForLockerMainCustomer(customerID);
	}

	@Override
	public List<DistributionPoint> getAllDistributionPointsForDeliveryPoint(long deliveryPointID) throws ServerArchipelException{
		return pdDistributionPoint.getAllDistributionPointsForDeliveryPoint(deliveryPointID);
	}

	/**
	 * Wraps the ID in List.of for the multi-customer query, with no department description filter
	 * and false.
	 */
	@Override
	public List<DistributionPoint> getAllDistributionPointsForCustomer(long customerID) throws ServerArchipelException{
		return pdDistributionPoint.getAllDistributionPointsForCustomer(List.of(customerID),null,false);		
	}

	
	@Override
	public List<DistributionPoint> getAllDistributionPointsForCustomer(long customerID,String departemntDesc) throws ServerArchipelException{
		return pdDistributionPoint.getAllDistributionPointsForCustomer(List.of(customerID),departemntDesc,false);
	}



	@Override
	public List<DTORoute> existsRoutesForLockerSubCustomer(long subCustomerID) throws ServerArchipelException{
		return pdCustomer.existsRoutesForLockerSubCustomer(subCustomerID, -1l);
	}
	
	@Override
	public List<DTORoute> existsRoutesForLockerMainCustomer(long mainCustomerID) throws ServerArchipelException{
		return pdCustomer.existsRoutesForLockerMainCustomer(mainCustomerID, -1l);
	}
	
	@Override
	public boolean areLockersLinkedToSubCustomer(long subCustomerID) throws ServerArchipelException{
		return pdCustomer.areLockersLinkedToSubCustomer(subCustomerID);
	}
	
	@Override
	public List<DTOCodeDesc> existsConnectedDeliveryPointsForSubCustomer(long subCustomerID) throws ServerArchipelException{
		return pdCustomer.existsConnectedDeliveryPointsForSubCustomer(subCustomerID);
	}

	
	@AbsTransactional(doCommit = true)
	@Override
	public void createStopForCustomer(CallbackObject pl, long customerID, long serviceStartDate, long number,
									  boolean forExistingCustomer, boolean forNewCustomer) throws ServerArchipelException{
		pdStop.createStopForCustomer(pl, customerID, ABSDateUtils.fromLongToDate(serviceStartDate), number, forExistingCustomer, forNewCustomer);
		
	}
	
	
	@Override
	public boolean existsCustomersForBUPerUserGroup(long customerID) throws ServerArchipelException{
		return pdCustomer.existsCustomersForBUPerUserGroup(customerID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateWEbUserDetails(WEBUser webuser) throws ServerArchipelException{
		// The web user is stored first; then the dialogs not licensed for the plant are deleted
		// for that user.
		pdWEBUser.store(webuser);
		pdWebUserDialog.deleteNotLicensedDialogsForPlant(webuser);
	}

	@Override
	public List<DeliveryPoint> getMainCustDelPointForDelPoint(long delPointID, String activeYN)throws ServerArchipelException{
		return pdDeliveryPoint.getMainCustDelPointForDelPoint(delPointID, activeYN);
	}


	@Override
	public DTORoute findRouteAtMainCustomer(long subCustomerID, long routeID, long deliveryPointID)throws ServerArchipelException{
		return pdCustomer.findRouteAtMainCustomer(subCustomerID, routeID, deliveryPointID);
	}
	
	@Override
	public DTORoute findRouteAtSubCustomer(long mainCustomerID, long routeID)throws ServerArchipelException{
		return pdCustomer.findRouteAtSubCustomer(mainCustomerID, routeID);
	}


	@Override
	public String getPathToOpenFile(long customerID) throws ServerArchipelException {
		return pdCustomer.getPathToOpenFile(customerID);
	}

	

	/**
	 * Same structure as updatePrices: an optional listener, and a log job named
	 * PriceUpdatePerChain when the plant's log destination is above -1 and not 1. With canCommit
	 * it calls the REQUIRES_NEW overload through the proxy, otherwise directly on this. A
	 * ServerArchipelException is only logged.
	 */
	@Override
	public void updatePricePerChain(CallbackObject pl, long businessUnitID, boolean updateChainPriceList, boolean allChains,
									String fromChainCode, String toChainCode, long currencyID, boolean allCustomers,
									long minCustomerNumber, long maxCustomerNumber, List<GeneralPriceList> priceUpdateListType,
									List<GeneralPriceList> availablePriceTypes, boolean allPriceIndexCode, String priceIndexCode,
									boolean applyPercentage, double percentage, long startDate, String newPriceIndexCode, long newLockDate,
									long undoPriceUpdateDate, boolean skipProduct, boolean includeInactive, boolean canCommit) {
		
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		
		long absLogProcessJobID = -1;
		
		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
			}
			
			int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
			
			if(settingLogDestination > -1 && settingLogDestination != 1) {
	    		 LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
	    		ContextAbsLogProcessJobCreation contextAbsLogprocess=new ContextAbsLogProcessJobCreation("PriceUpdatePerChain");
	    		AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
				if(absLogProcessJob != null) {
					absLogProcessJobID = absLogProcessJob.getID();
				}
			}
			
			if (canCommit) {
				runThroughProxy(this).updatePricePerChain(businessUnitID, updateChainPriceList, allChains, fromChainCode, toChainCode, 
						currencyID, allCustomers, minCustomerNumber, maxCustomerNumber, priceUpdateListType, availablePriceTypes, 
						allPriceIndexCode, priceIndexCode, applyPercentage, percentage, startDate, newPriceIndexCode, newLockDate, 
						undoPriceUpdateDate, skipProduct, includeInactive, proxyPL, settingLogDestination, absLogProcessJobID, true);
			} else {
				updatePricePerChain(businessUnitID, updateChainPriceList, allChains, fromChainCode, toChainCode, 
						currencyID, allCustomers, minCustomerNumber, maxCustomerNumber, priceUpdateListType, availablePriceTypes, 
						allPriceIndexCode, priceIndexCode, applyPercentage, percentage, startDate, newPriceIndexCode, newLockDate, 
						undoPriceUpdateDate, skipProduct, includeInactive, proxyPL, settingLogDestination, absLogProcessJobID, false);
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Update prices");
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}
	}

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

		// The start, new lock and undo dates are converted from long here, before PriceUpdates
		// receives them.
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
		// Uses the customer's first weighing category. A positive ID returns the code and
		// description of the unit invoicing that category; otherwise the method returns null.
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
		// Creates one WEBUserCustomer per given customer for the web user. A customer listed twice
		// is created twice, since no existing link is checked here.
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
			// Returns null when no internet options exist for the customer.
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
		// Never returns null. The ID found for the distribution point is wrapped in a Customer,
		// which is loaded only when the ID is above -1; -1 gives an unloaded Customer with ID -1.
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

			// Delegates the whole store to the CostCenterSpecialChargeProcessor bean and returns
			// its list.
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
		// The long date goes through LocalDate to java.sql.Date here.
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

		// Converts both dates and calls CustomerService in its own argument order, with -1 and the
		// customer ID before two false flags.
		return customerService.getTargetUsagePerBudgetUnit(startDate, validAtDate, departmentID, budgetUnitID, webUserLanguageId, plantLanguageId, productID, sizeDefID, finishingMethodID, -1, customerID, false, false);

	}

	@AbsTransactional(doCommit = true)
	public void updateTargetUsagesPerBudgetUnit(List<TargetUsagePerBudgetUnit> list) throws ServerArchipelException {

		customerService.updateTargetUsagesPerBudgetUnit(list);

	}

	public List<TargetUsagePerBudgetUnit> getTargetUsagePerBudgetUnitHistory(TargetUsagePerBudgetUnit tubu) throws ServerArchipelException {

		// History rows must match the same department, budget unit, product, size and finishing
		// method. All five must be set on tubu, since their IDs are read without checks.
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


    public List<PersistentObjectDesc> getProductsSizesFinishingMethodsFromSDL(long endDateL, final long customerID, final long productID, final long sizeID, WebLanguagesDTO languages, boolean showLongDescription) throws ServerArchipelException {
        return pdTargetUsagePerBudgetUnit.getActiveProductsFromSDL(Date.valueOf(ABSDateUtils.fromLongToLocalDate(endDateL)), customerID, productID, sizeID, languages, showLongDescription);
    }

    public SysUserProfile getSystemUserByEmployee(long value, boolean checkMobileDevice) throws ServerArchipelException {
        return pdSysUserProfile.getSystemUserByEmployee(value, checkMobileDevice);
    }

    public List getPLPCBudgetProducts(long customerID, long distributionPointID, long departmentID, boolean countOnly) throws ServerArchipelException {
        return pdPLPCDistribPointNoBudget.getPLPCBudgetProducts(customerID, distributionPointID, departmentID, countOnly);
    }

    @AbsTransactional(doCommit = true)
    public void updatePLPCBudgetProducts(long distributionPointID, List<DTOBudgetProductsPerConsPoint> budgetProducts) throws ServerArchipelException {
        pdPLPCDistribPointNoBudget.updatePLPCBudgetProducts(distributionPointID, budgetProducts);
    }

    public boolean existsContractsWithOldScheduledEndDate(long masterAgreementID, long oldScheduledEndDateLong) throws ServerArchipelException {
        return pdContract.existsContractsWithOldScheduledEndDate(masterAgreementID, oldScheduledEndDateLong);
    }

    public boolean existsActiveContractsWithOldScheduledEndDate(long masterAgreementID, long oldScheduledEndDateLong) throws ServerArchipelException {
        return pdContract.existsActiveContractsWithOldScheduledEndDate(masterAgreementID, oldScheduledEndDateLong);
    }

    /**
     * Stores an existing template (ID above 0) or creates a new one, then replaces all its lines.
     * The old lines are removed, and each given line is created against the template. ctlList must
     * not be null. The returned ID is read from the template after the store or create.
     */
    @AbsTransactional(doCommit = true)
    public long processCompliancyTemplateLines(CompliancyTemplate ct, List<CompliancyTemplateLine> ctlList) throws ServerArchipelException {
        long id = -1;

        if (ct.getID() > 0) {
            pdCompliancyTemplate.store(ct);
        } else {
            pdCompliancyTemplate.create(ct);
        }
        id = ct.getID();
        pdCompliancyTemplateLine.removeAll(ct.getID());

        for (CompliancyTemplateLine ctl : ctlList) {
            ctl.setCompliancyTemplate(ct);
            pdCompliancyTemplateLine.create(ctl);
        }
        return id;
    }

    public List<ContractAttribute> getContractAttributes(long compliancyTemplateID) throws ServerArchipelException {
        return pdContractAttribute.getContractAttrCollection(compliancyTemplateID);
    }

    public List<CompliancyTemplateLine> getCompliancyTemplateLines(long parentId) throws ServerArchipelException {
        // Each line's contract attribute is filled in place after the lines are loaded.
        List<CompliancyTemplateLine> ctlList = pdCompliancyTemplateLine.loadAllWithDetails(parentId);
        for (CompliancyTemplateLine ctl : ctlList) {
            pdContractAttribute.loadInfo(ctl.getContractAttribute());
        }
        return ctlList;
    }


    public List<Integer> getYears(long customerID) throws ServerArchipelException {
        return pdCustomerMonth.getYears(customerID);
    }

    public List<TargetUsagePerBudgetUnit> getTargetUsagePerBudgetUnitForCustomer(long startDate, long customerID, long budgetUnitID) throws ServerArchipelException {
        return pdTargetUsagePerBudgetUnit.getTargetUsagePerBudgetUnitForCustomer(startDate, customerID, budgetUnitID);
    }

    /**
     * Returns if the periods are defined
     */
    public boolean arePeriodsDefined() throws ServerArchipelException {
        return pdPeriod.arePeriodsDefined();
    }

    /**
     * Method for retrieving the years that define the periods
     */
    public List<Integer> getPeriodYears() throws ServerArchipelException {
        return pdPeriod.getPeriodYears();
    }

    /**
     * Gets the period available for a year
     */
    public List<Integer> getPeriodsForYear(int year) throws ServerArchipelException {
        return pdPeriod.getPeriodsForYear(year);
    }

    /**
     * Creates a log job for target generation and runs the generation in
     * pdTargetUsagePerBudgetUnit with the session user's ID. Returns the job ID, or -1 when no job
     * was created.
     */
    public long generateUsageTargets(long customerID, long budgetUnitID, long targetUsageDate, int adjustmentPercentage, int periodType, int startYear, int endYear, int startMonth, int endMonth) throws ServerArchipelException {
        long absLogProcessJobID = -1;

        LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);

        ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("GenerateTargetsBasedOnActualUsage");
        AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
        if (absLogProcessJob != null)
            absLogProcessJobID = absLogProcessJob.getID();

        pdTargetUsagePerBudgetUnit.generateUsageTargets(customerID, budgetUnitID, targetUsageDate, adjustmentPercentage, periodType, startYear, endYear, startMonth, endMonth, getSession().getSysUserProfile().getID(), absLogProcessJobID);

        return absLogProcessJobID;
    }

    public long getPeriodStartDate(int year, int period) throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdPeriod.getPeriodStartDate(year, period));
    }

    public long getCustomerNumberById(long customerID) throws ServerArchipelException {
        return pdCustomer.getCustomerNumberById(customerID);
    }

    public long getPeriodEndDate(int year, int period) throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdPeriod.getPeriodEndDate(year, period));
    }

    public long getCustomerMonthEndDate(long customerID, int year, int month) throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdCustomerMonth.getCustomerMonthEndDate(customerID, year, month));
    }

    public long getCustomerMonthStartDate(long customerID, int year, int month) throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdCustomerMonth.getCustomerMonthStartDate(customerID, year, month));
    }

    public List<ContractCustomer> getContractCustomerCollectionForCombo(long cpoID, long cpoStartDateLong, long cpoEndDateLong) throws ServerArchipelException {
        return pdContractCustomer.getContractCustomerCollectionForCombo(cpoID, cpoStartDateLong, cpoEndDateLong);
    }

    public List<ContractPurchaseOrder> getAvailableContractPurchaseOrders(long contractID, long contractStartDateLong, long contractEndDateLong, final List<Long> customerBUIDList) throws ServerArchipelException {
        return pdContractPurchaseOrder.getAvailableContractPurchaseOrders(contractID, ABSDateUtils.fromLongToDate(contractStartDateLong), ABSDateUtils.fromLongToDate(contractEndDateLong), customerBUIDList);
    }

    public List<ContractPriceList> getAvailableContractPriceLists(long contractID, long contractStartDateLong, long contractEndDateLong) throws ServerArchipelException {
        return pdContractPriceList.getAvailableContractPriceLists(contractID, ABSDateUtils.fromLongToDate(contractStartDateLong), ABSDateUtils.fromLongToDate(contractEndDateLong));
    }

    public List<ContractPOCustomer> getContractPurchaseOrdersForContractCustomerID(long contractCustomerID) throws ServerArchipelException {
        return pdContractPOCustomer.getContractPurchaseOrdersForContractCustomerID(contractCustomerID);
    }

    public List<ContractPurchaseOrder> getContractPurchaseOrdersForPurchaseOrderToCustomerCombo(ContractCustomer contractCustomer) throws ServerArchipelException {
        return pdContractPurchaseOrder.getContractPurchaseOrdersForPurchaseOrderToCustomerCombo(contractCustomer);
    }

    public ContractPOCustomer loadContractPOCustomer(long contractPurchaseOrderID, long contractCustomerID) throws ServerArchipelException {
        ContractPOCustomer cpoc = new ContractPOCustomer(contractPurchaseOrderID);
        cpoc.setContractCustomer(new ContractCustomer(contractCustomerID));
        pdContractPOCustomer.load(cpoc);
        return cpoc;
    }

    @AbsTransactional(doCommit = true)
    public void deleteContractPOCustomer(long contractPurchaseOrderID, long contractCustomerID) throws ServerArchipelException {
        pdContractPOCustomer.removeContractPOCustomer(contractPurchaseOrderID, contractCustomerID);
    }

    @AbsTransactional(doCommit = true)
    public void updateContractCustomer(ContractCustomer contractCustomer) throws ServerArchipelException {
        pdContractCustomer.updateContractCustomer(contractCustomer);
        // Gain/loss data is optional. When present, it is created or stored after the contract
        // customer update.
        if (contractCustomer.getContractCustomerGainLoss() != null) {
            pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(contractCustomer.getContractCustomerGainLoss());
        }
    }

    @AbsTransactional(doCommit = true)
    public void processEndCustomerContract(CallbackObject pl, ContractCustomer contractCustomer, long dfEndDateLong, Competitor lostCompetitor, GainLostReason lostReason) throws ServerArchipelException {
        ProcessEndCustomerContract processEndCustomerContract = Main.getBean(ProcessEndCustomerContract.class);
        processEndCustomerContract.doProcess(pl, contractCustomer, dfEndDateLong, lostCompetitor, lostReason);
    }

    public List<PriceListPerCustomer> populatePriceListsPerContractTable(long contractID, long customerID) throws ServerArchipelException {
        return pdPriceListPerCustomer.populatePriceListsPerContractTable(contractID, customerID);
    }

    public List<Integer> getAllPriceTypeAvailable() throws ServerArchipelException {
        return pdPriceListPerCustomer.getAllPriceTypeAvailable();
    }

    public List<GeneralPriceList> getAllGeneralPriceListForCombo(long contractID, int priceType) throws ServerArchipelException {
        return pdGeneralPriceList.getAllGeneralPriceListForCombo(contractID, priceType);
    }

    @AbsTransactional(doCommit = true)
    public void updatePriceListsPerCustomersEndDate(long priceListPerCustomerID, long newEndDateLong) throws ServerArchipelException {
        pdPriceListPerCustomer.updatePriceListsPerCustomersEndDate(priceListPerCustomerID, newEndDateLong);
    }

    public List<Contract> getAllActiveContractAs(long customerID, long ccStartDateLong, long ccEndDateLong, long contractID) throws ServerArchipelException {
        return pdContractCustomer.getAllActiveContractAs(customerID, ccStartDateLong, ccEndDateLong, contractID);
    }

    /**
     * Creates a log job and a log file part, then runs the external general price update against
     * that part. When the log file cannot be created, the failure is only logged and no update
     * runs, but the job ID is still returned. An SQLException goes to
     * ExceptionHandlerServer.handle. The returned ID is -1 when no job exists.
     */
    public long externalUpdatePrices(long generalWashPriceListID, long generalRentPriceListID, long generalReplacementPriceListID, long generalSalesPriceListID, long generalWeightsPriceListID, long generalRepairPriceListID) throws ServerArchipelException {
        int settingLogDestination = -1;
        long absLogProcessJobID = -1;
        long absLogProcessJobPartID = -1;
        ScheduledProcessLogFile logProcessing = null;
        // String.valueOf passes the start time in Timestamp.toString form to the log file.
        Timestamp startTimestamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ExternalPriceUpdate");
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();
            try {
                logProcessing = new ScheduledProcessLogFile("Export External General Prices", String.valueOf(startTimestamp), null, 0, absLogProcessJobID, settingLogDestination, null);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            if (logProcessing != null) {
                absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();
                pdGeneralPriceList.externalUpdatePrices(generalWashPriceListID, generalRentPriceListID, generalReplacementPriceListID, generalSalesPriceListID, generalWeightsPriceListID, generalRepairPriceListID, absLogProcessJobPartID);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }

        return absLogProcessJobID;

    }

    /**
     * Customer-specific variant of the method above, with the same log handling.
     */
    public long externalUpdatePrices(final long customerID) throws ServerArchipelException {
        int settingLogDestination = -1;
        long absLogProcessJobID = -1;
        long absLogProcessJobPartID = -1;
        ScheduledProcessLogFile logProcessing = null;
        Timestamp startTimestamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ExternalPriceUpdate");
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();
            try {
                logProcessing = new ScheduledProcessLogFile("Export External Customer Specific Prices", String.valueOf(startTimestamp), null, 0, absLogProcessJobID, settingLogDestination, null);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            if (logProcessing != null) {
                absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();
                pdGeneralPriceList.externalUpdatePrices(customerID, absLogProcessJobPartID);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }

        return absLogProcessJobID;
    }

    /**
     * Import variant, with the same log handling as externalUpdatePrices.
     */
    public long importExternalPrices() throws ServerArchipelException {
        int settingLogDestination = -1;
        long absLogProcessJobID = -1;
        long absLogProcessJobPartID = -1;
        ScheduledProcessLogFile logProcessing = null;
        Timestamp startTimestamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ExternalPriceUpdate");
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();
            try {
                logProcessing = new ScheduledProcessLogFile("Import External Prices", String.valueOf(startTimestamp), null, 0, absLogProcessJobID, settingLogDestination, null);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            if (logProcessing != null) {
                absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();
                pdGeneralPriceList.importExternalPrices(absLogProcessJobPartID);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }

        return absLogProcessJobID;
    }

    @AbsTransactional(doCommit = true)
    public void updateCustomerRentPriceCoefficient(long customerId, double coefficient) throws ServerArchipelException {
        pdCustomerRentPrice.updateCustomerRentPriceCoefficient(customerId, coefficient);
    }

    public ContractBillingComments getContractBillingCommentsForIDAndType(long contractID, int type) throws ServerArchipelException {
        return pdContractBillingComments.getContractBillingCommentsForIDAndType(contractID, type);
    }

    /**
     * Replaces one kind of future price for a customer, chosen by class. The future rows are
     * removed, then each given price is created or updated. Both steps go through the proxy, so
     * each runs under its own doCommit annotation. An unknown class does nothing. The raw (List)
     * casts rely on the caller passing prices of the given class.
     */
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void enforceCustomerPrices(long customerID, List<? extends PersistentObject> priceList, Class poclass) throws ServerArchipelException {
        if (poclass.equals(CustomerPrepCharge.class)) {
            runThroughProxy(this).removeCustomerPrepChargeForFuture(customerID);
            runThroughProxy(this).createOrUpdateCustomerPrepChargePrice((List)priceList);
        } else if (poclass.equals(CustomerLabelLayoutPrice.class)) {
            runThroughProxy(this).removeCustomerLabelLayoutPriceForFuture(customerID);
            runThroughProxy(this).createOrUpdateCustomerLabelLayoutPricePrice((List)priceList);
        } else if (poclass.equals(CustomerCashDelayCharge.class)) {
            runThroughProxy(this).removeCustomerCashdDelayChargeForFuture(customerID);
            runThroughProxy(this).createOrUpdateCustomerCashDelayChargePrice((List)priceList);
        } else if (poclass.equals(CustomerExchangeCharge.class)) {
            runThroughProxy(this).removeCustomerExchangeChargeForFuture(customerID);
            runThroughProxy(this).createOrUpdateCustomerExchangeChargePrice((List)priceList);
        }
    }
	
	/**
	 * Creates or updates customerPrepCharge 
	 * 
	 * @param priceList
	 * @throws ServerArchipelException
	 */	
	@AbsTransactional(doCommit=true)
	public void createOrUpdateCustomerPrepChargePrice(List<CustomerPrepCharge> priceList) throws ServerArchipelException {
		// A null list does nothing. Each price is inserted, and a unique-key clash turns it into
		// an update of the existing row. The three methods of the same shape below work the same
		// way.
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
	    // Errors are logged and reported as false, the same answer as no overlap.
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
        // The bean is fetched on each call and does all the work.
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
		// genericLoad from GenericManager loads by customer ID and class.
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
		// A MalformedURLException from VertexService is wrapped in a ServerArchipelException with
		// an empty first message and the exception's text.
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
		// Returns null when no billing info exists. Otherwise it returns the loaded info with the
		// invoice contact persons attached.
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
		// Loads the stored row for the address, changes the tax area and confidence, and stores
		// it. The row must already exist.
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
		// Builds the row with createAddressTaxArea and inserts it.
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
		// Builds an unsaved AddressTaxArea keyed by the address ID.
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
		// Runs one insert or update with a logging listener set to one progress unit.
		// insertCleanedTaxAreaID and updateCleanedTaxAreaID are called on this, not through the
		// proxy, so they run inside this call's transaction. The listener is ended in finally when
		// it exists; exceptions are not caught.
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

    public String getMuaCustomerSettingByName(long customerID, String settingName) throws ServerArchipelException {
        return pdMUACustomerSettings.getMuaCustomerSettingByName(customerID, settingName);
    }

    public List<DeliveryScheme> getAllowedCustomerDeliverySchemes(long customerID, boolean loadRouteStops, long deliveryDate, long plpcID, boolean onlyActiveCustomerDeliverySchemes) throws ServerArchipelException {
        return pdCustomerDeliveryScheme.getAllowedCustomerDeliverySchemes(customerID, loadRouteStops, ABSDateUtils.fromLongToDate(deliveryDate), plpcID, onlyActiveCustomerDeliverySchemes);
    }

    @AbsTransactional(doCommit = true)
    public void deleteMultipleDeliveryPointImages(List<Long> deliveryPointImageList) throws ServerArchipelException {
        pdDeliveryPointImage.deleteMultipleDeliveryPointImages(deliveryPointImageList);
    }

    public List<VariableServiceShortcutDetails> fillVSButtonInfo(List<VariableServiceShortcutDetails> list) throws ServerArchipelException {
        return customerService.fillVSButtonInfo(list);
    }

    public String getDayDescriptionForDay(long dayID) throws ServerArchipelException {
        return pdDay.getDayDescription(dayID);
    }

    public List<DeliveryPointImage> getAllDeliveryPointImages(long deliveryPointID, boolean onlyActive) throws ServerArchipelException {
        return pdDeliveryPointImage.loadAll(deliveryPointID, onlyActive);
    }

    public Customer getCustomerShortInfo(long customerID) throws ServerArchipelException {
        Customer customer = new Customer(customerID);
        // Fills only the short info onto a new Customer and returns it.
        pdCustomer.loadCustomerShortInfo(customer);
        return customer;
    }

    public BusinessUnit getProcessingBUForCustomer(long customerID, boolean filterAllowedBUs) throws ServerArchipelException {
        return pdCustomerActivities.getProcessingBUForCustomer(customerID, filterAllowedBUs);
    }

    public long createCustomerExtraInfo(CustomerExtraInfo cei) throws ServerArchipelException {
        return pdCustomerExtraInfo.create(cei);
    }

    public boolean existsCustomerSpecialChargePrice(long customerID) throws ServerArchipelException {
        return pdCustomerSpecialChargePrice.existsCustomerSpecialChargePrice(customerID);
    }

    public boolean isBusinessUnitDefinedForUser(long systemUserID, long businessUnitID) throws ServerArchipelException {
        return pdBusinessUnitPerUserGroup.isBusinessUnitDefinedForUser(systemUserID, businessUnitID);
    }

    public List<Customer> getCustomersListForDebtor(long debtorID) throws ServerArchipelException {
        return pdCustomer.getCustomersListForDebtor(debtorID);
    }

    public List<ContactPerson> getStatementContactPersons(long customerID, boolean activeOnly) throws ServerArchipelException {
        return pdContactPerson.getStatementContactPersons(customerID, activeOnly);
    }

    public boolean existActivePLPCLinesWithRentBM1CPWMax(long customerID) throws ServerArchipelException {
        return pdProductListPerCustomer.existActivePLPCLinesWithRentBM1CPWMax(customerID);
    }

    @AbsTransactional(doCommit = true)
    public void updateRemarkOnDistributionPoint(boolean isPackingNoteRemark, long distrPointID, long depID, String remark, long endDate) throws ServerArchipelException {
        pdDistributionPoint.updateRemarkOnDistributionPoint(isPackingNoteRemark, distrPointID, depID, remark, ABSDateUtils.fromLongToDate(endDate));
    }

    public List<ProductListPerCustomer> getPLPCShortInfoForIDs(List<Long> plpcIDs) throws ServerArchipelException {
        return pdProductListPerCustomer.getPLPCShortInfoForIDs(plpcIDs);
    }

    public List<String> getExtranamesByCustomerId(long customerId) throws ServerArchipelException {
        return pdCustomer.getExtranamesByCustomerId(customerId);
    }

    public Customer getCustomerMinimalInfoForWO(long id, boolean fillReferenceNumber) throws ServerArchipelException {
        return customerService.getCustomerMinimalInfoForWO(id, fillReferenceNumber);
    }

    public List<Customer> getCustomersForProductConversionWizard(long buID, long marketSegmentID, long masterAccountID, long chainID, String partialName, long custNumber, List<Long> selectedBUsIDsList) throws ServerArchipelException {
        return pdCustomer.getCustomersForProductConversionWizard(buID, marketSegmentID, masterAccountID, chainID, partialName, custNumber, selectedBUsIDsList);
    }

    public List<Long> getCustomerIDsFromNationalAccountsList(List<Long> nationalAccountIDsList) throws ServerArchipelException {
        return pdNationalAccount.getCustomerIDsFromNationalAccountsList(nationalAccountIDsList);
    }

    public boolean hasCustomerDeliveryScheme(long customerID) throws ServerArchipelException {
        return pdCustomerDeliveryScheme.hasCustomerDeliveryScheme(customerID);
    }

    public List<Customer> getCustomersNotAssignedToTruck() throws ServerArchipelException {
        return pdCustomer.getCustomersNotAssignedToTruck();
    }

    @AbsTransactional(doCommit = true)
    public void storeCustomerInfoForSortingDefinition(DTOCustomerSortingDefinitionInfo dtoCustomerSortingDefinitionInfo) throws ServerArchipelException {
        Main.getBean(CustomerSortingDefinitionProcessing.class).storeCustomerInfoForSortingDefinition(dtoCustomerSortingDefinitionInfo);
    }

    public PostalCode getPostalCodeForCountry(String postalCode, long countryID) throws ServerArchipelException {
        return pdPostalCode.getPostalCodeForCountry(postalCode, countryID);
    }

    public List<PriceIndexHistoryInUseByDTO> getContractsThatUsePriceIndex(long priceIndexID, boolean isActive) throws ServerArchipelException {
        return pdPriceIndex.getContractsThatUsePriceIndex(priceIndexID, isActive);
    }

    public List<Department> getDepartmentsForWebUserCustomer(long webUserID, long customerID) throws ServerArchipelException {
        return pdDepartment.getDepartmentsForWebUserCustomer(webUserID, customerID);
    }

    public long getPlpcId(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return pdProductListPerCustomer.getPlpcId(customerID, productID, sizeDefinitionID, finishingMethodID);
    }

    public Customer loadCustomerNumberAndName(long customerId) throws ServerArchipelException {
        Customer customer = new Customer(customerId);
        pdCustomer.loadCustomerNumberAndName(customer);
        return customer;
    }

    public boolean isCustomerUsingContactsWebPortal(long customerID) throws ServerArchipelException {
        return pdCustomer.isCustomerUsingContactsWebPortal(customerID);
    }

    public List<WebUserInfoDTO> getWebUserInfoListForCustomerID(long customerID) throws ServerArchipelException {
        return pdCustomer.getWebUserInfoListForCustomerID(customerID);
    }

    public ProductListPerCustomer fillPLPCPrices(ProductListPerCustomer plpc, boolean matchExactCustomerFrequency) throws ServerArchipelException {
        // Most lookups use the copy made by makeCopy, while the results are set on plpc itself;
        // the replacement-price lookup is the one that reads plpc directly. The same plpc object
        // is returned.
        ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
        PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
        plpc.setCurrPrices(contractService.getAllProductListPerCustomerPrices(plpcCopy));
        // Sales, change-per-week and wash prices are looked up for today's date.
        plpc.setAllSalesPrices(pricesPDHelper.findAllSalesPrices(plpcCopy, Date.valueOf(LocalDate.now())));
        plpc.setAllPrices(3, pricesPDHelper.getAllCustomerReplacementSalesPrice(plpc, true));  // 3 is Replacement Price
        plpc.setAllPrices(4, plpc.getAllSalesPrices());  // 4 is salesprice
        // 9 is passed as the price type both to setAllPrices and to the lookup.
        plpc.setAllPrices(9, pricesPDHelper.getAllCustomerPrices(9, plpcCopy));
        plpc.setCurrDiscounts(pricesPDHelper.getAllProductListPerCustomerDiscounts(plpcCopy));
        // matchExactCustomerFrequency is used only by the change-per-week lookup.
        plpc.setAllChangePerWeekCurrentPrices(pricesPDHelper.findChangesPerWeekPrices(plpcCopy, Date.valueOf(LocalDate.now()), true, matchExactCustomerFrequency));
        plpc.setAllWashCurrentPrices(pricesPDHelper.findWashPrices(plpcCopy, Date.valueOf(LocalDate.now())));
        return plpc;
    }

    public boolean hasCleanroomCustomerType(long customerID) throws ServerArchipelException {
        return pdCustomerExtraInfo.hasCleanroomCustomerType(customerID);
    }

    public boolean existsPLPCWithChargeRentStock(long customerID) throws ServerArchipelException {
        return pdProductListPerCustomer.existsPLPCWithChargeRentStock(customerID);
    }

    public List<Long> getOutstandingWorkOrdersForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        return pdWorkOrder.getOutstandingWorkOrdersForDistributionPoint(distributionPointID);
    }

    public List<Long> getDelToCustomerListWithoutInvoiceContactPersonAndEmail(long debtorId) throws ServerArchipelException {
        return pdCustomer.getDelToCustomerListWithoutInvoiceContactPersonAndEmail(debtorId);
    }

    public boolean isMyUniformAssistAllowForCustomer(long customerID) throws ServerArchipelException {
        return pdCustomerExtraInfo.isMyUniformAssistAllowForCustomer(customerID);
    }

    public List<PlantPredefinedContactNotes> getAllPlantsForPredefinedContactNotes(long predefinedContactNoteID) throws ServerArchipelException {
        return pdPlantPredefinedContactNotes.loadAll(predefinedContactNoteID);
    }

    @AbsTransactional(doCommit = true)
    public void updateCostCenterGroupDeleteOldAddress(CostCenterGroup obj, long prevAddressID) throws ServerArchipelException {
        pdCostCenterGroup.store(obj);
        // Same order as updateCostCenterDeleteOldAddress: store first, then remove the old address
        // only if no group and no customer uses it.
        if (!pdCostCenterGroup.existsCostCenterGroupWithAddress(prevAddressID) && !pdCustomer.existsCustomerWithAddress(prevAddressID)) {
            pdAddress.remove(prevAddressID);
        }
    }

    public boolean existNullClientCategoryIDs(long customerID) throws ServerArchipelException {
        return pdClient.existNullClientCategoryIDs(customerID);
    }

    public List<DistributionPoint> getAllDistributionPointsPerDepartment(long customerNumber, long departmentNumber) throws ServerArchipelException {
        return pdDistributionPoint.getAllDistributionPointsForDepartment(customerNumber, departmentNumber);
    }

    public List<DTOCustomerInfo> getCustomersForSearchForConsNoteScreen(String customerSearchName, long date, boolean forGenerate) throws ServerArchipelException {
        return pdCustomer.getCustomersForSearchForConsNote(customerSearchName, ABSDateUtils.fromLongToDate(date), forGenerate);
    }

    public int getSendInvoiceByFromDebtorOfCustomer(long customerID) throws ServerArchipelException {
        return pdCustomerBillingInfo.getSendInvoiceByFromDebtorOfCustomer(customerID);
    }

    public boolean allWearersInactivated(long customerID) throws ServerArchipelException {
        return pdWearer.allWearersInactivated(customerID);
    }

    public Map<String, Long> specialChargesWithAutoAddNewCustAndInvoiceLineTypeSpecial(long custStateId) {
        return pdSpecialCharge.specialChargesWithAutoAddNewCustAndInvoiceLineTypeSpecial(custStateId);
    }

    public boolean existsGeneralPriceListAndNotActive(String code, int priceType) throws ServerArchipelException {
        return pdCustomerSpecialChargePrice.existsGeneralPriceListAndNotActive(code, priceType);
    }

    public boolean hasDeliveryPointsLinkedToCustomerAddress(long customerID, long deliveryAddressID) throws ServerArchipelException {
        return pdDeliveryPoint.hasDeliveryPointsLinkedToCustomerAddres(customerID, deliveryAddressID);
    }

    public boolean isCustomerDefaultOrProcessedBusinessUnit(long customerId, long businessUnitId) throws ServerArchipelException {
        return pdCustomer.isCustomerDefaultOrProcessedBusinessUnit(customerId, businessUnitId);
    }

    public long getDeliveryPointForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        return pdDistributionPoint.getDeliveryPointForDistributionPoint(distributionPointID);
    }

    public String getLanguageCode(long customerId) throws ServerArchipelException {
        return customerService.getLanguageCode(customerId);
    }

    @AbsTransactional(doCommit = true)
    public void updateOrCreateCustomerCreditCardDetails(long customerID, String token, String expiry) throws ServerArchipelException {
        pdCustomerCreditCard.updateOrCreateCustomerCreditCardDetails(customerID, token, expiry);
    }

    @AbsTransactional(doCommit = true)
    public void updateOrCreateCustomerACHDetails(long customerID, String accountNumber, String routingNumber) throws ServerArchipelException {
        pdCustomerACH.updateOrCreateCustomerACHDetails(customerID, accountNumber, routingNumber);
    }

    public boolean isDateNonBusinessDateForCustomer(long customerID, long dateL) {
        Date date = ABSDateUtils.fromLongToDate(dateL);
        try {
            // Errors are logged and read as not a non-business date.
            return pdNonBusinessDay.isDateNonBusinessDateForCustomer(customerID, date);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return false;
        }
    }

    public boolean hasInventoryExceedingControlMax(long customerID, long productID, long fmID, int newControlMaxInventory) {
        try {
            // Errors are logged and read as not exceeding the maximum.
            return pdWearerFunction.hasInventoryExceedingControlMax(customerID, productID, fmID, newControlMaxInventory);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return false;
        }
    }

    public int getPlpcExtraInfoControlMaxInventory(long customerID, long productID, long sizeDefinitionID, long fmID) {
        return customerService.getPlpcExtraInfoControlMaxInventory(customerID, productID, sizeDefinitionID, fmID);
    }

    public Customer getPayByCustomer(long customerID) throws ServerArchipelException {
        // Passes -1L as the first argument, with the customer ID as the second.
        return pdCustomerBillingInfo.getPayByCustomerMinimalInfo(-1L, customerID);
    }

    @AbsTransactional(doCommit = true)
    public void updateCustomerContainerRecord(Customer customer) throws ServerArchipelException {
        pdCustomer.updateCustomerContainerRecord(customer);
        // A null container-type list is replaced by an empty one before storeAll.
        pdCustomerContainerType.storeAll(customer.getID(), customer.getCustomerContainerTypes() != null ? customer.getCustomerContainerTypes() : new ArrayList<>());
    }

    public ContactPerson getContactPersonMinInfo(long contactPersonID) throws ServerArchipelException {
        return pdContactPerson.getContactPersonMinInfo(contactPersonID);
    }

    public boolean isWeighingCategoryOverlappingAnotherOne(long customerID, long weighingCategoryPerCustomerID, long startDate, long endDate) throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.isWeighingCategoryOverlappingAnotherOne(customerID, weighingCategoryPerCustomerID, startDate, endDate);
    }

    public Gender getGenderByCode(String genderCode) throws ServerArchipelException {
        return pdGender.getGenderByCode(genderCode);
    }

    public List<DTOCustomersHold> getCustomersHoldForCheckInScreen(long routeControlId) throws ServerArchipelException {
        return pdNonBusinessDay.getCustomersHoldForCheckInScreen(routeControlId);
    }

    @AbsTransactional(doCommit = true)
    public void saveCustomersHold(List<DTOCustomersHold> linesChanged, List<DTOCustomersHold> objectList) throws ServerArchipelException {
        pdNonBusinessDay.saveCustomersHold(linesChanged);
    }

    @AbsTransactional(doCommit = true)
    public void updateSelectedContactPersons(boolean forInvoice, List<ContactPerson> selectedContactPersons, List<ContactPerson> availableContactPersons) throws ServerArchipelException {
        // forInvoice chooses between invoice and statement contact persons; both lists are passed
        // on.
        if (forInvoice) {
            pdContactPerson.updateInvoiceContactPersons(selectedContactPersons, availableContactPersons);
        } else {
            pdContactPerson.updateStatementContactPersons(selectedContactPersons, availableContactPersons);
        }
    }

    @AbsTransactional(doCommit = true)
    public void removeProtectionSetupsForPLPCAndDIP(long customerID, int budgetProtectionType) throws ServerArchipelException {
        pdCustomerBudgetProtection.removeProtectionSetupsForPLPCAndDIP(customerID, budgetProtectionType);
    }

    public List<String> getRestrictedProductsByMasterAccount(long customerId, long masterAccountId) throws ServerArchipelException {
        // Uses the master account's own restriction flag. When it is off, an empty list is
        // returned without querying.
        if (!isRestrictOnMAProducts(masterAccountId)) {
            return new ArrayList<>();
        }
        return pdProductListPerCustomer.getRestrictedProductsByMasterAccount(customerId, masterAccountId);
    }

}
