package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.streamline.CreditFlowService;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.applicationaccess.PDContactFollowUpNote;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDRouteDocumentGenerationQ;
import obvatia.dal.billing.PDARBalance;
import obvatia.dal.billing.PDARTransLedgerAccounts;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDBankInstitution;
import obvatia.dal.billing.PDCSVExport;
import obvatia.dal.billing.PDCityCounty;
import obvatia.dal.billing.PDClientInvoiceHeader;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDEmployeeTurnoverGroup;
import obvatia.dal.billing.PDFinanceCharge;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.PDInvoiceAppendix;
import obvatia.dal.billing.PDInvoiceAppendixDefinition;
import obvatia.dal.billing.PDInvoiceCorrectionType;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceHeaderCurrency;
import obvatia.dal.billing.PDInvoiceJobSchedule;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineSubType;
import obvatia.dal.billing.PDInvoiceLineTax;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDLedgerAccountsPerProduct;
import obvatia.dal.billing.PDLedgerAcctsPerTurnovergroup;
import obvatia.dal.billing.PDLegalEntity;
import obvatia.dal.billing.PDMiscellaneousCharge;
import obvatia.dal.billing.PDPaymentTransaction;
import obvatia.dal.billing.PDPlantInvoiceFrequency;
import obvatia.dal.billing.PDPlantInvoiceLineType;
import obvatia.dal.billing.PDPlantTurnoverGroup;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.billing.PDRouteAssistantTransaction;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDRouteTransTypeReasonCode;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDRouteTransactionForWebX;
import obvatia.dal.billing.PDSafetyCheckPerTruck;
import obvatia.dal.billing.PDSoilBagTag;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.billing.PDStatementHeader;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dal.billing.PDStates;
import obvatia.dal.billing.PDStop;
import obvatia.dal.billing.PDTurnoverForecastHeader;
import obvatia.dal.billing.PDTurnoverGroup;
import obvatia.dal.billing.PDVertexTransactionLog;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDCreditCardChargeSchedule;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDCustomerCreditCardHist;
import obvatia.dal.customer.PDCustomerDownPayment;
import obvatia.dal.customer.PDCustomerDownPaymentInvLine;
import obvatia.dal.customer.PDCustomerInvLineTypeTaxDef;
import obvatia.dal.customer.PDCustomerInvLineTypeTogDef;
import obvatia.dal.customer.PDCustomerProductTaxDef;
import obvatia.dal.customer.PDCustomerProductTogDef;
import obvatia.dal.customer.PDCustomerPurchaseOrder;
import obvatia.dal.customer.PDPaymentTerms;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.customer.serviceevent.PDServiceEventCharge;
import obvatia.dal.database.PDDatabaseScriptCustomer;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDCleanCountDelivery;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearerInventoryMovement;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDDepot;
import obvatia.dal.plant.PDDivision;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDWeekStatistics;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDProofOfVisitHistory;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.Plant;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsPropagation;
import obvatia.dal.Transaction;
import obvatia.dal.billing.RouteControlProcessor;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Collectors;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.pwb.Client;
import obvatia.dal.price.PricesPDHelper;
import obvatia.exceptions.RecordChangedException;
import obvatia.dto.invgen.CreditIHinstallDateLoggingDTO;
import obvatia.exceptions.SeqNextValFailure;
import java.util.HashSet;
import java.util.Set;
import obvatia.bl.customer.Language;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import java.sql.Types;
import java.time.LocalDate;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.teapps.TeappsExport;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.invgen.InvoiceGeneratorDirectEU;
import obvatia.callback.CallbackObject;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.time.LocalDateTime;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.exceptions.ExceptionTypeEnum;
import obvatia.exceptions.ResourceBusyException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.util.Map;
import obvatia.bl.customer.CustomerPurchaseOrder;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.util.ABSCollectionsUtils;
import java.text.MessageFormat;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.StopProcessor;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.applicationaccess.SendDeliveryNotesByEmail;
import obvatia.bl.customer.CustomerProductTaxTurnoverDef;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.exceptions.ExhaustedResultSetException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerInvLineTypeTogDef;
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.invgen.InvoiceGeneratorSalesNoteEU;
import obvatia.bl.invgen.InvoiceGeneratorSalesNoteUS;
import obvatia.bl.invgen.InvoiceGeneratorTurnoverForecast;
import obvatia.bl.invgen.InvoiceParametersForDirectInvoiceEUDTO;
import obvatia.bl.invgen.InvoiceParametersForTurnoverDTO;
import obvatia.exceptions.ABSSecurityException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.IApplicationAccessMgr;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.ExportRoutePlanningInfo;
import obvatia.bl.invgen.InvoiceGeneratorDeliveryNoteEU;
import obvatia.bl.invgen.InvoiceGeneratorSalesOrderFromDelNote;
import obvatia.bl.session.Session;
import obvatia.dto.customer.DTOCustomer;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.InvoiceGeneratorDirectClientInvoicesForBatches;
import obvatia.bl.pwb.Batch;
import obvatia.util.ABSCalendar;
import java.util.HashMap;
import obvatia.bl.invgen.InvoiceGeneratorClientExcessAmounts;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.plant.Employee;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.dto.billing.DTOServiceRouteTransaction;
import obvatia.mail.MailSender;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.util.ABSStringUtils;
import java.io.File;
import java.util.Calendar;
import obvatia.bl.customer.CurrencyExchangeRate;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.invgen.InvoiceGeneratorDownPayment;
import obvatia.bl.invgen.InvoiceGeneratorForCorrections;
import obvatia.bl.invgen.InvoiceGeneratorPeriodical;
import obvatia.bl.invgen.InvoiceGeneratorSampleDirectUS;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.dto.ws.freedompay.BillToCustomerDTO;
import obvatia.dto.ws.freedompay.ResponseDTO;
import obvatia.exceptions.WebPaymentProcessException;
import obvatia.bl.invgen.line.InvoiceLineBudgetProtection;
import obvatia.bl.price.GenericSpecialChargePrice;
import obvatia.dto.DTOAccountsReceivable;
import obvatia.dto.billing.DTOCashInSummary;
import obvatia.dto.billing.DTOInvoiceHeaderDetails;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus;
import obvatia.dto.invgen.CreditFlowDTO;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.dto.billing.DTOBlockSettlement;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.dto.billing.DTOStatement;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.dto.ra.RouteTransactionForCountDTO;

/**
 * Billing service facade. Most methods hand off to a data-access object with little logic of their
 * own. The class-level AbsTransactional applies to every method, and methods that write add
 * doCommit = true.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

	private PDStates pdStates;
	private PDCityCounty pdCityCounty;
	private PDSpecialCharge pdSpecialCharge;
	private PDCustomerSpecialCharge pdCustomerSpecialCharge;
	private PDCustomerBillingComment pdCustomerBillingComment;
	private PDInvoiceLineType pdInvoiceLineType;
	private PDProductFinishingMethod pdProductFinishingMethod;
	private PDRouteControl pdRouteControl;
	private PDRouteStop pdRouteStop;
	private PDTurnoverGroup pdTurnoverGroup;
	private PDPlantTurnoverGroup pdPlantTurnoverGroup;
	private PDEmployee pdEmployee;
	private PDEmployeeTurnoverGroup pdEmployeeTurnoverGroup;
	private PDPlantInvoiceLineType pdPlantInvoiceLineType;
	private PDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private PDStatus pdStatus;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDClientInvoiceHeader pdClientInvoiceHeader;
	private PDInvoiceLine pdInvoiceLine;
	private PDARTransaction pdARTransaction;
	private PDRemitBatch pdRemitBatch;
	private PDARTransactionType pdARTransactionType;
	private PDCustomer pdCustomer;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDStatementLine pdStatementLine;
	private PDStatementHeader pdStatementHeader;
	private PDSoilTicket pdSoilTicket;
	private PDFinanceCharge pdFinanceCharge;
	private PDARBalance pdARBalance;
	private PDSoilCount pdSoilCount;
	private PDSoilCountLine pdSoilCountLine;
	private PDDepot pdDepot;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDCustomerActivities pdCustomerActivities;
	private PDInvoiceJobSchedule pdInvoiceJobSchedule;
	private PDInvoiceAppendix pdInvoiceAppendix;
	private PDInvoiceAppendixDefinition pdInvoiceAppendixDefinition;
	private PDLedgerAcctsPerTurnovergroup pdLedgerAcctsPerTurnovergroup;
	private PDARTransLedgerAccounts pdARTransLedgerAccounts;
	private PDBankInstitution pdBankInstitution;
	private PDStop pdStop;
	private PDMiscellaneousCharge pdMiscellaneousCharge;
	private PDPaymentTerms pdPaymentTerms;
	private PDPlant pdPlant;
	private PDCurrency pdCurrency;
	private PDRoute pdRoute;
	private PDStraightEvenReturn pdStraightEvenReturn;
	private PDPackingNote pdPackingNote;
	private PDDeliveryScan pdDeliveryScan;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDSafetyCheckPerTruck pdSafetyCheckPerTruck;
	private PDCreditCardTransaction pdCreditCardTransaction;
	private PDProduct pdProduct;
	private PDContact pdContact;
	private PDReasonCode pdReasonCode;
	private PDEmailSetting pdEmailSetting;
	private PDCustomerProductTaxDef pdCustomerProductTaxDef;
	private PDCustomerProductTogDef pdCustomerProductTogDef;
	private PDTurnoverForecastHeader pdTurnoverForecastHeader;
	private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private PDCustomerInvLineTypeTaxDef pdCustomerInvLineTypeTaxDef;
	private PDCustomerInvLineTypeTogDef pdCustomerInvLineTypeTogDef;
	private PDCustomerBillingInfo pdCustomerBillingInfo;
	private PDBusinessUnit pdBusinessUnit;
	private PDDivision pdDivision;
	private PDProofOfVisitHistory pdProofOfVisitHistory;
	private PDLedgerAccountsPerProduct pdLedgerAccntsPerProduct;
	private PDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	private PDInvoiceCorrectionType pdInvoiceCorrectionType;
	private PDWorkOrder pdWorkOrder;
	private PDCSVExport pdCSVExport;
	private PDWeekStatistics pdWeekStatistics;
	private PDRouteAssistantTransaction pdRouteAssistantTransaction;
	private PDPaymentTransaction pdPaymentTransaction;
	private PDBagTag pdBagTag;
	private PDCleanCountDelivery pdCleanCountDelivery;
	private PDRouteTransTypeReasonCode pdRouteTransTypeReasonCode;
	private PDRouteTransaction pdRouteTransaction;
	private PDRouteTransactionForWebX pdRouteTransactionForWebX;
	private PDSoilBagTag pdSoilBagTag;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDLegalEntity pdLegalEntity;
	private PDCustomerDownPayment pdCustomerDownPayment;
	private PDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;
	private PDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
	private PDCurrencyExchangeRate pdCurrencyExchangeRate;
	private PDDatabaseScriptCustomer pdDatabaseScriptCustomer;
	private PDPlantProcess pdPlantProcess;
	private PDCreditCardChargeSchedule pdCreditCardChargeSchedule;
	private PDCustomerCreditCardHist pdCustomerCreditCardHist;
	private PDContactFollowUpNote pdContactFollowUpNote;
	private PDInvoiceLineTax pdInvoiceLineTax;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDInvoiceLineSubType pdInvoiceLineSubType;
	private PDVertexTransactionLog pdVertexTransactionLog;
	private PDPriceListPerCustomer pdPriceListPerCustomer;
	private PDRouteReturns pdRouteReturns;
	private ServerMgr serverMgr;
	private PDWearerInventoryMovement pdWearerInventoryMovement;
	private PDRouteDocumentGenerationQ pdRouteDocumentGenerationQ;
	private PDServiceEventCharge pdServiceEventCharge;
	private PDContract pdContract;
	private PDCustomerPurchaseOrder pdCustomerPurchaseOrder;
	private RouteControlFinalizationService routeControlFinalizationService;
	/**
	 * Formats timestamps as day.month.year followed by a 24-hour time with seconds. The colons are
	 * quoted so they are always output as literal characters.
	 */
	private final DateTimeFormatter sdfTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH':'mm':'ss");
    /**
     * Produces a compact sortable stamp with no spaces or colons, such as year, month and day, an
     * underscore, then hours, a literal h, and minutes. Two calls within the same minute produce
     * the same text.
     */
    private final DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm");

	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private HelperService helperService;
	private CreditFlowService creditFlowService;
	private BillingService billingService;
	private ApplicationAccessService applicationAccessService;

	
	/**
	 * Delegates to the two-argument loadAll with the flag fixed to false, so callers cannot change
	 * that setting here.
	 */
	public List<CustomerSpecialCharge> getAllCustomerSpecialCharges(long customerID) throws ServerArchipelException {
		return pdCustomerSpecialCharge.loadAll(customerID, false);
	}


	/**
	 * Same as the single-argument overload, but onlyPerWeight is passed through so the data layer
	 * can restrict the result.
	 */
	public List<CustomerSpecialCharge> getAllCustomerSpecialCharges(long customerID, boolean onlyPerWeight)
			throws ServerArchipelException {
		return pdCustomerSpecialCharge.loadAll(customerID, false, onlyPerWeight);
	}


	/**
	 * The record is addressed by both the customer and the special charge ID. The returned object
	 * is the one load filled in, so its fields depend entirely on what load finds for that pair.
	 */
	public PersistentObject getCustomerSpecialCharge(long customerID, long specialchargeID)
			throws ServerArchipelException {
		CustomerSpecialCharge obj = new CustomerSpecialCharge();
		obj.setCustomer(new Customer(customerID));
		obj.setID(specialchargeID);
		pdCustomerSpecialCharge.load(obj);
		return obj;
	}


	/**
	 * Committed as its own unit of work, so the delete is persisted once this call returns without
	 * an exception.
	 */
	@AbsTransactional(doCommit = true)
	public void deleteCustomerSpecialCharge(long customerID, long specialchargeID) throws ServerArchipelException {
		billingService.deleteCustomerSpecialCharge(customerID, specialchargeID);
	}


	/**
	 * The type argument is passed through unchanged and selects which kind of billing comment is
	 * removed together with the id.
	 */
	@AbsTransactional(doCommit = true)
	public void deleteCustomerBillingComment(long id, int type) throws ServerArchipelException {
		pdCustomerBillingComment.removeCustomerBillingComment(id, type);
	}


	public InvoiceLineType getInvoiceLineTypeForType(int type) throws ServerArchipelException {
		return pdInvoiceLineType.getInvoiceLineTypeForType(type);
	}


	/**
	 * Replaces the special charges linked to one parent, choosing the link table by collectionType
	 * (1 to 6). parentIDs must hold Long values. Type 2 needs two entries, product then finishing
	 * method, and every other type needs one. Any other collectionType returns without touching
	 * the database.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void updateSpecialChargesCollection(int collectionType, List parentIDs, List specialCharges)
			throws ServerArchipelException {

		// Left empty so the switch decides both statements. The default branch returns before they
		// are used, so an empty statement never reaches the data layer.
		String addSqlStatement = "";
		String removeSqlStatement = "";

		switch (collectionType) {
			case 1:
				// Placeholder order must match the binding order used by updateRelatedChildren:
				// parent ID, special charge ID, user, timestamp.
				addSqlStatement = "insert into PRODUCTGROUPCHARGE(PRODUCTGROUP_ID, "
						+ "SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?)";
				removeSqlStatement = "delete from PRODUCTGROUPCHARGE where PRODUCTGROUP_ID = ? and SPECIALCHARGE_ID = ?";
				break;

			case 2:
				// This table has a two-part parent key. The special charge comes first in the
				// insert, but the delete lists the special charge, then the product, then the
				// finishing method.
				addSqlStatement = "insert into PRODUCTFINISHINGMETHODCHARGE(SPECIALCHARGE_ID, "
						+ "PRODUCT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
				removeSqlStatement = "delete from PRODUCTFINISHINGMETHODCHARGE where SPECIALCHARGE_ID = ? and PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?";
				break;

			case 3:
				addSqlStatement = "insert into FINISHINGMETHODCHARGE(FINISHINGMETHOD_ID, "
						+ "SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
				removeSqlStatement = "delete from FINISHINGMETHODCHARGE where FINISHINGMETHOD_ID = ? and SPECIALCHARGE_ID = ?";
				break;

			case 4:
				addSqlStatement = "insert into WEIGHINGCATEGORYCHARGE (WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, "
						+ "SYSTEMUSER_ID, TIMESTAMP)  values (?, ?, ?, ?)";
				removeSqlStatement = "delete from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ? and SPECIALCHARGE_ID = ?";
				break;

			case 5:
				// Same table as type 6, but keyed from the special charge side. The parent ID is a
				// special charge and the children are invoice line types, so the special charge
				// column comes first.
				addSqlStatement = "insert into INVOICELINETYPECHARGE(SPECIALCHARGE_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
				removeSqlStatement = "delete from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ? and INVOICELINETYPE_ID = ? ";
				break;

			case 6:
				// Same table as type 5, keyed from the invoice line type side. The parent ID is
				// the invoice line type and the children are special charges.
				addSqlStatement = "insert into INVOICELINETYPECHARGE(INVOICELINETYPE_ID, "
						+ "SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
				removeSqlStatement = "delete from INVOICELINETYPECHARGE where INVOICELINETYPE_ID = ? and SPECIALCHARGE_ID = ?";
				break;

			default:
				return;
		}

		// Type 2 is the only type with a composite parent, so it is routed to the
		// product/finishing-method store with both IDs. If parentIDs holds fewer than two entries,
		// get(1) throws IndexOutOfBoundsException.
		if (collectionType == 2) {
			pdProductFinishingMethod.updateRelatedSpecialCharges(addSqlStatement, removeSqlStatement,
					(Long) parentIDs.get(0), (Long) parentIDs.get(1), specialCharges);

		} else if (collectionType == 5
				|| collectionType == 6) {

			pdInvoiceLineType.updateRelatedChildren(addSqlStatement, removeSqlStatement, (Long) parentIDs.get(0),
					specialCharges);

		} else {
			// Types 1, 3 and 4 are single-parent link tables handled by the special charge store.
			pdSpecialCharge.updateRelatedChildren(addSqlStatement, removeSqlStatement, (Long) parentIDs.get(0),
					specialCharges);
		}
	}

	@Override
	public List loadSpecialCharges(int collectionType, List parentIDs) throws ServerArchipelException {
		String loadSqlStatement = "";

		switch (collectionType) {
			case 1:
				loadSqlStatement = "select PRODUCTGROUP_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP  from PRODUCTGROUPCHARGE where PRODUCTGROUP_ID = ?";
				break;

			case 2:
				// product/finishing method charges are loaded by pdProductFinishingMethod without a statement
				loadSqlStatement = null;
				break;

			case 3:
				loadSqlStatement = "select FINISHINGMETHOD_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP from FINISHINGMETHODCHARGE where FINISHINGMETHOD_ID = ?";
				break;

			case 4:
				loadSqlStatement = "select WEIGHINGCATEGORY_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP  from WEIGHINGCATEGORYCHARGE where WEIGHINGCATEGORY_ID = ?";
				break;

			case 5:
				loadSqlStatement = "select SPECIALCHARGE_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ? ";
				break;

			case 6:
				// Unlike the other types, this load joins SPECIALCHARGE and keeps only charges
				// whose FIXEDAMOUNT is 'N'. Fixed-amount charges linked to the line type are
				// therefore not returned here, although updates for type 6 still write the full
				// link table.
				loadSqlStatement = "select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, "
						+ "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP from INVOICELINETYPECHARGE, SPECIALCHARGE "
						+ "where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? "
						+ "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "
						+ "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' ";
				break;

			default:
				return null;
		}

		// Type 2 ignores loadSqlStatement, which is null for this type, and passes both parent IDs
		// plus the constant 1 to the finishing-method store.
		if (collectionType == 2) {
			return pdProductFinishingMethod.loadRelatedSpecialCharges(
					((Long) parentIDs.get(0)).longValue(),
					((Long) parentIDs.get(1)).longValue(), 1);

		} else if (collectionType == 5) {
			return pdInvoiceLineType.loadRelatedChildren(loadSqlStatement, (Long) parentIDs.get(0),
					"obvatia.bl.billing.InvoiceLineType");

		} else {
			// Types 1, 3, 4 and 6 all return SpecialCharge objects built from the selected rows.
			return pdSpecialCharge.loadRelatedChildren(loadSqlStatement, (Long) parentIDs.get(0),
					"obvatia.bl.billing.SpecialCharge");
		}
	}


	/**
	 * Returns the special charges linked to a product group and finishing method pair.
	 */
	public List<SpecialCharge> getAllPGFMSpecialCharges(long productGroupID, long finMethodID)
			throws ServerArchipelException {
		// A data-layer failure is only logged and the method returns null instead of throwing, so
		// callers cannot tell a failure apart from a missing result except by the null.
		try {
			return pdSpecialCharge.getAllPGFMSpecialCharges(productGroupID, finMethodID);

		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}


	@Override
	public List<InvoiceLineType> getAllInvoiceLineTypeChild(SelectionCriteria sc) throws ServerArchipelException {
		// Same log-and-return-null handling as getAllPGFMSpecialCharges. A ServerArchipelException
		// never propagates from this call, despite the throws clause.
		try {
			return pdInvoiceLineType.getAllInvoiceLineTypeChild(sc);

		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}
	
	@Override
	public List<InvoiceLineType> getAllInvoiceLineTypeChildPerPlant(SelectionCriteria sc, long plantId, long customerBudgetDefStartDate, long customerBudgetDefEndDate, long customerID) throws ServerArchipelException {
		// Any ServerArchipelException from the lookup is logged and swallowed. Callers receive
		// null, never the exception, so they must handle a null list.
		try {
			return pdInvoiceLineType.getAllInvoiceLineTypeChildPerPlant(sc, plantId, ABSDateUtils.fromLongToDate(customerBudgetDefStartDate), ABSDateUtils.fromLongToDate(customerBudgetDefEndDate), customerID);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}
	
	@Override
	public List<InvoiceLineType> getAllInvoiceLineTypeChild(SelectionCriteria sc,long contractPurchaseOrderID) throws ServerArchipelException {
		return pdInvoiceLineType.getAllInvoiceLineTypeChild(sc, contractPurchaseOrderID);
	}

	public List<RouteControl> getRouteControls(List<RouteControl> rcList)throws ServerArchipelException{
		return getRouteControls(rcList,false);
	}
	
	public List<RouteControl> getRouteControls(List<RouteControl> rcList,boolean loadDnNotAssignedInfo)throws ServerArchipelException{
		// A null or empty input yields an empty list, and pdRouteControl is never queried. Only
		// the IDs of the given route controls are sent to the lookup.
		if(rcList != null && !rcList.isEmpty()){
			List<RouteControl> routeControls = pdRouteControl.getRouteControls(rcList.parallelStream().map(rc -> rc.getID()).collect(Collectors.toList()));
			// The not-linked delivery note information is calculated on the caller's rcList
			// objects, not on the freshly loaded list that is returned.
			if(loadDnNotAssignedInfo) pdRouteControl.calculateDnNotLinked(rcList);
			return routeControls; 
		}
		return new ArrayList<>();
	}
	
	@AbsTransactional(propagation=AbsPropagation.SUPPORTS)
	public List<RouteControl> addRouteControl(List<RouteControl> objList) throws ServerArchipelException {
		// Each route control is processed through the proxy so that updatePackingStatusFromRC runs
		// under its own REQUIRES_NEW transaction. A direct call on this would skip the proxy and
		// with it the per-item commit. The outer method only SUPPORTS a transaction, so items
		// already handled stay committed even when a later one throws.
		Iterator<RouteControl> itList = objList.iterator();
		while (itList.hasNext()) {
			RouteControl rc = itList.next();
			runThroughProxy(this).updatePackingStatusFromRC(rc);
		}
		return objList;
	}

	/**
	 * Runs in a new transaction that commits on its own. It must be reached through
	 * runThroughProxy for the annotation to take effect.
	 */
	@AbsTransactional(doCommit=true,propagation=AbsPropagation.REQUIRES_NEW)
	public void updatePackingStatusFromRC(RouteControl rc) throws ServerArchipelException {
		billingService.updatePackingStatusFromRCoperations(rc);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateRouteControl(RouteControl obj) throws ServerArchipelException {
		pdRouteControl.store(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateRouteControlDriverNb(RouteControl obj) throws ServerArchipelException {
		billingService.updateRouteControlDriverNb(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateRouteListPrintedToYes(long routeControlId) throws ServerArchipelException {
		billingService.updateRouteListPrintedToYes(routeControlId);
	}

	@AbsTransactional(doCommit=true)
	public void updateRouteSettlementPrintedToYes(long routeControlId) throws ServerArchipelException {
		billingService.updateRouteSettlementPrintedToYes(routeControlId);
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteRouteControl(long id) throws ServerArchipelException {
		pdRouteControl.remove(id);
	}

	@Override
	public long getDefaultStartDateForInvoiceLineAdjust(long invoiceLineID) throws ServerArchipelException {
		return ABSDateUtils.fromDateToLong(Main.getBean(RouteControlProcessor.class).getDefaultStartDateForInvoiceLineAdjust(invoiceLineID));
	}
	
	@Override
	public PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate) throws ServerArchipelException {
		return billingService.getRouteControlForRouteAndDate(routeID, ABSDateUtils.fromLongToDate(ldeliveryDate));
	}

	public RouteControlsArray getRouteControlsForRouteAndDate(RouteControlsArray routeControls) throws ServerArchipelException{
		
		// Returns null, not an empty wrapper, when the input or its list is null or empty.
		// Otherwise the result holds one entry per input, in the same order, each looked up by
		// route ID and driving date.
		if(routeControls != null && routeControls.getRouteControls() != null && !routeControls.getRouteControls().isEmpty()){
			RouteControlsArray newData = new RouteControlsArray();
			newData.setRouteControls(new ArrayList<RouteControl>(routeControls.getRouteControls().size()));
			RouteControl rc = null;
			for(Iterator<RouteControl> it = routeControls.getRouteControls().iterator();it.hasNext();){
				rc = it.next();
				newData.getRouteControls().add(billingService.getRouteControlForRouteAndDate(rc.getRoute().getID(), rc.getDrivingDate()));
			}
			return newData;
		}
		return null;
	}
	
	@Override
	public PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate, boolean excludeCompletedRouteControl) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		// Totals from invoice headers are filled in only when a route control is found; null is
		// returned as is.
		RouteControl routecontrol = pdRouteControl.getRouteControlForRouteAndDate(routeID, deliveryDate, excludeCompletedRouteControl);
		if(routecontrol != null)
			routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(routecontrol);
		return routecontrol;
	}

	@Override
    public PersistentObject getRouteControlForRouteAndDateC(long routeID, long ldeliveryDate) throws ServerArchipelException {
		return billingService.getRouteControlForRouteAndDateC(routeID, ldeliveryDate);
	}

	public List<TurnoverGroup> getAllTurnoverGroupsCombo(SelectionCriteria sc) throws ServerArchipelException {
		return pdTurnoverGroup.getCollection(sc, false, false);
	}
	
	@Override
	public List<TurnoverGroup> getTurnoverGroupsNotAllocatable() throws ServerArchipelException {
		return pdTurnoverGroup.getTurnoverGroupsNotTaxableByStates();
	}
	
	@Override
	public List<TurnoverGroup> getTurnoverGroupsForPlant(long plantID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// The selection restricts the query to the given plant ID. The result holds the turnover
		// group of each matching plant-turnover-group link, in query order.
		sc.addCondition("plant", 1, plantID, 9);

		List<TurnoverGroup> res = new ArrayList<TurnoverGroup>();
		// Turns on object caching for the current transaction before the collection is loaded.
		Transaction.startCaching(CacheManager.OBJECTS);
		List<PlantTurnoverGroup> plantTurnoverGroups = pdPlantTurnoverGroup.getCollection(sc);
		Iterator<PlantTurnoverGroup> it =  plantTurnoverGroups.iterator();
		while (it.hasNext()) {
			PlantTurnoverGroup tg = it.next();
			res.add(tg.getTurnoverGroup());
		}
		
		return res;
	}
	
	public List<PlantTurnoverGroup> getAllPlantTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdPlantTurnoverGroup.getCollection(sc);
	}
	
	@Override
	public PersistentObject getPlantTurnoverGroup(long plantID, long turnoverGroupID) throws ServerArchipelException {
		// The object is built with only the plant and turnover group keys set, and load fills the
		// remaining fields. The same key-then-load pattern is used for plant invoice line types
		// and frequencies.
		PlantTurnoverGroup obj=new PlantTurnoverGroup();
		obj.setPlant(new Plant(plantID));
		obj.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
		pdPlantTurnoverGroup.load(obj);
		return obj;
	}
	
	@AbsTransactional(doCommit=true)
	public long addPlantTurnoverGroup(PlantTurnoverGroup obj) throws ServerArchipelException {
		return pdPlantTurnoverGroup.create(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updatePlantTurnoverGroup(PlantTurnoverGroup obj) throws ServerArchipelException {
		pdPlantTurnoverGroup.store(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void deletePlantTurnoverGroup(long plantID, long turnoverGroupID,boolean bDeleteEmpTurnOverGroup) throws ServerArchipelException {
		pdPlantTurnoverGroup.removePlantTurnoverGroup(plantID, turnoverGroupID,bDeleteEmpTurnOverGroup);
	}

	public List<EmployeeTurnoverGroup> getAllEmployeeTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdEmployeeTurnoverGroup.getCollection(sc);
	}
	
	@AbsTransactional(doCommit=true)
	public long addEmployeeTurnoverGroup(EmployeeTurnoverGroup obj) throws ServerArchipelException {
		return pdEmployeeTurnoverGroup.create(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateEmployeeTurnoverGroup(EmployeeTurnoverGroup obj) throws ServerArchipelException {
		pdEmployeeTurnoverGroup.store(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteEmployeeTurnoverGroup(long empID, long turnoverGroupID) throws ServerArchipelException {
		pdEmployeeTurnoverGroup.removeEmployeeTurnoverGroup(empID, turnoverGroupID);
	}

	public List<PlantInvoiceLineType> getAllPlantInvoiceLineTypes(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdPlantInvoiceLineType.getCollection(sc);
	}
	
	@Override
	public List<Integer> getLineTypesNotAllowedOnManualInvoice() throws ServerArchipelException {
		return pdPlantInvoiceLineType.getLineTypesNotAllowedOnManualInvoice();
	}
	
	public PersistentObject getPlantInvoiceLineType(long plantID, long invoiceLineTypeID) throws ServerArchipelException {
		PlantInvoiceLineType obj = null;
		obj=new PlantInvoiceLineType();
		obj.setPlant(new Plant(plantID));
		obj.setInvoiceLineType(new InvoiceLineType(invoiceLineTypeID));
		// Loads the plant invoice line type with the true flag, whereas the turnover group and
		// frequency getters call plain load.
		pdPlantInvoiceLineType.loadInfo(obj, true);
		return obj;
	}
	
	@AbsTransactional(doCommit=true)
	public long addPlantInvoiceLineType(PlantInvoiceLineType obj) throws ServerArchipelException {
		return pdPlantInvoiceLineType.create(obj, true);
	}
	
	@AbsTransactional(doCommit=true)
	public void updatePlantInvoiceLineType(PlantInvoiceLineType obj) throws ServerArchipelException {
		pdPlantInvoiceLineType.store(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updatePlantInvoiceLineTypes( long plantID, List invoiceLineTypes) throws ServerArchipelException {
		// All invoice line types for the plant are stored in one call, within a single committing
		// transaction.
		pdPlantInvoiceLineType.storeAll(plantID, invoiceLineTypes);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("plant", 1, plantID, 9);
	}

	public List<PlantInvoiceFrequency> getAllPlantInvoiceFrequencys(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdPlantInvoiceFrequency.getCollection(sc);
	}
	
	public PersistentObject getPlantInvoiceFrequency(long plantID, long invoiceFrequencyID) throws ServerArchipelException {
		PlantInvoiceFrequency obj = new PlantInvoiceFrequency();
		obj.setPlant(new Plant(plantID));
		obj.setInvoiceFrequency(new InvoiceFrequency(invoiceFrequencyID));
		pdPlantInvoiceFrequency.load(obj);
		return obj;
	}
	
	@AbsTransactional(doCommit=true)
	public long addPlantInvoiceFrequency(PlantInvoiceFrequency obj) throws ServerArchipelException {
		return pdPlantInvoiceFrequency.create(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updatePlantInvoiceFrequency(PlantInvoiceFrequency obj) throws ServerArchipelException {
		pdPlantInvoiceFrequency.store(obj);
	}
	@AbsTransactional(doCommit=true)
	public void deletePlantInvoiceFrequency(long plantID, long invoiceFrequencyID,
			int documenttype) throws ServerArchipelException {
		pdPlantInvoiceFrequency.removePlantInvoiceFrequency(plantID, invoiceFrequencyID, documenttype);
	}
	
	public List<Long> getInvoiceNumbersForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
		return billingService.getInvoiceNumbersForRouteControls(routeControls);
	}
	
	public List<InvoiceHeader> getInvoicesToPrintForRouteControls(List<RouteControl> routeControls, boolean orderByStopNrAsc) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoicesToPrintForRouteControls(routeControls, orderByStopNrAsc);
	}
	
	public List<InvoiceHeader> getInvoicesToPrintForDeliveryNotes(List<PackingNote> deliveryNotes) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoicesToPrintForDeliveryNotes(deliveryNotes);
	}
	
	@Override
    public List<Long> getSoilTicketIDsForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
		return billingService.getSoilTicketIDsForRouteControls(routeControls);
	}

	public PersistentObject getInvoiceHeader(long id) throws ServerArchipelException {
		return billingService.getInvoiceHeader(id);
	}
	
	@Override
	public List getInvoiceInfoAfterUpdateOfSpecialOrder(long invoiceID) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceInfoAfterUpdateOfSpecialOrder(invoiceID);
	}

	/**
	 * Storing the header is followed by recalculating the linked route control's prebill and pay
	 * amounts, when one is set. The subset extra info is then refreshed.
	 */
	@AbsTransactional(doCommit=true)
	public void updateInvoiceHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		pdInvoiceHeader.store(invoiceHeader);
		if (invoiceHeader.getRouteControl() != null)
			pdInvoiceHeader.updateRCPrebillAndPayThisAmount(invoiceHeader.getRouteControl().getID());
		pdInvoiceHeader.updateSubsetExtraInfo(invoiceHeader.getID(), null);
		
		// Only when the SIMPLEINVOICEPO setting equals 1 and the header carries a purchase order
		// are its lines updated with -1L as the first argument.
		if (systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 1) { 
			if (invoiceHeader.getPurchaseOrder() != null) {
				pdInvoiceLine.updateInvoiceLinesNoContractPO(-1L, invoiceHeader.getID());
			}
		}
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteInvoiceHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		
		// The invoice may already have been removed, for example as part of another invoice's
		// split-up or consolidated group. In that case the method returns without touching route
		// controls or packing notes.
		long id = invoiceHeader.getID();
        //first check if invoice still exists.
        if (!pdInvoiceHeader.existsInvoice(invoiceHeader.getID()))
			return;
        // addInvoices collects every header that must be deleted together with this one. When both
        // the split-up and the credited-invoice conditions hold, the consolidated brothers replace
        // the split-up list rather than being merged with it.
        List<InvoiceHeader> addInvoices = null;
        // loadInfo must run before the split-up, customer and credited-header checks below,
        // because those fields are read from the loaded state.
        pdInvoiceHeader.loadInfo(invoiceHeader);
        // collect the invoice headers bound with the split up code
        if (invoiceHeader.getSplitUpCode() != null && invoiceHeader.getCustomer() != null) {
			addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(id, invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate(), invoiceHeader.getInvoiceFrequency().getID(), invoiceHeader.getInvoiceBusinessUnit().getID(), 0, "1");
		}
		// get brother invoice headers of the consolidated invoice
        if (invoiceHeader.getCreditedInvoiceHeader() != null)
			addInvoices = pdInvoiceHeader.getBrothersPartofConsolidatedInvoice(id, "1");
		
		// With neither a split-up code nor a credited header, only the invoice itself is deleted.
		if (addInvoices == null)
			addInvoices = new ArrayList<>();
		addInvoices.add(invoiceHeader);

		// cleaning the additional info
		pdInvoiceHeader.cleanAdditionalInfo(addInvoices, false);
		
		// Order matters here. Additional info and service event charges are reset before the
		// headers are removed. Route control amounts, route control status and packing notes are
		// recomputed only after removal, so they reflect the remaining invoices.
		pdServiceEventCharge.resetServiceEventCharges(addInvoices);
		
		// remove from db
		pdInvoiceHeader.removeInvoiceHeaders(addInvoices);
		
		// update routecontrols
		pdInvoiceHeader.updateRCPrebillAndPayThisAmount(addInvoices);

		// update routecontrol invoice status
		pdInvoiceHeader.resetRCInvoiceStatus(addInvoices);
		
		//update packing notes invoice status
		List <Long> packingNotesIDs = pdPackingNote.getPackingNotesForDeletedTestInvoices(addInvoices);
		pdPackingNote.updateInvoiceStatus(packingNotesIDs);
		
		// This step runs only when the RENTBM1CPWMAX module is present. It uses the end date and
		// customer of the requested invoice only, not those of the other grouped headers.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBM1CPWMAX))
			pdWearerInventoryMovement.updateWearerInventoryMovementBillTypeWhenDeletingOrCreditingInvoice(invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getID());

	}
	
	@Override
	public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(RouteControl rc) throws ServerArchipelException {
		return pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(rc);
	}
	
	@AbsTransactional(doCommit=true)
	public String updateInvoiceHeaderRouteControl(List<InvoiceHeader> invoiceHeaders, RouteControl rc, boolean checkInvoiceDate) throws ServerArchipelException{
		return billingService.updateInvoiceHeaderRouteControl(invoiceHeaders, rc, checkInvoiceDate, false, false,false);
	}
   
	@AbsTransactional(doCommit=true)
	public String updateInvoiceHeaderRouteControlWhenMoveStop(List<InvoiceHeader> invoiceHeaderList,long routeID,long lfromDate)throws ServerArchipelException{
		// The target route control is looked up with completed route controls excluded and its
		// total amounts filled in. The invoices are then moved to it with invoice-date checking
		// always on.
		RouteControl routeControlFilledWithTotalAmounts = (RouteControl)getRouteControlForRouteAndDate(routeID,lfromDate,true);
		return billingService.updateInvoiceHeaderRouteControl(invoiceHeaderList, routeControlFilledWithTotalAmounts, true, false, true,false);
	}

	@AbsTransactional(doCommit=true)
	public <T extends PersistentObject> String updateRouteControlForSelection(List<T> list, RouteControl rc, boolean checkInvoiceDate)
			throws ServerArchipelException {
		return billingService.updateRouteControlForSelection(list, rc, checkInvoiceDate, false, false);
	}
	
	@AbsTransactional(doCommit=true)
	public <T extends PersistentObject> String updateRouteControlForSelectionRO(List<T> list, RouteControl rc, boolean checkInvoiceDate)
			throws ServerArchipelException {
		return billingService.updateRouteControlForSelection(list, rc, checkInvoiceDate, false, false);
	}
	
	@Override
	public List<InvoiceHeader> getAllInvoiceHeadersByMissingPrice(SelectionCriteria sc, String orderByColumn, boolean missingPrice) throws ServerArchipelException {
		// The integer 3 is the route-control filter mode.
		// getAllInvoiceHeadersByRouteControlNotNull passes 1 or 2 in the same position.
		return pdInvoiceHeader.dynamicGetCollection(sc, true, null, true, 3, false, null, missingPrice);
	}
	
	@Override
	public List<InvoiceHeader> getAllClientInvoiceHeadersByMissingPrice(SelectionCriteria sc, String orderByColumn, boolean missingPrice) throws ServerArchipelException {
		return pdClientInvoiceHeader.dynamicGetCollection(sc, true, null, true, 3, false, null, missingPrice);
	}
	
	@Override
	public List<InvoiceHeader> getAllClientInvoiceHeaders(SelectionCriteria sc, String orderByColumn) throws ServerArchipelException {
		return pdClientInvoiceHeader.getCollectionByMissingPrice(sc, orderByColumn, true);
	} 
	
	@Override
	public List getAllInvoiceHeadersByRouteControlNotNull(SelectionCriteria sc, boolean filterForRouteControlNotNull) throws ServerArchipelException {
		// Filter mode 1 is used when filterForRouteControlNotNull is true and 2 otherwise.
		// Missing-price is always passed as true.
		return pdInvoiceHeader.dynamicGetCollection(sc, true, null, true, filterForRouteControlNotNull?1:2, false, null, true);
	}

   @AbsTransactional(doCommit = true)
   public void changeVisitStatusForStop(Stop stop, boolean unableToDeliver, ReasonCode reasonCode, long routeControlID, boolean rejectRTWearerMaintenance) throws ServerArchipelException {
      billingService.changeVisitStatusForStop(stop, unableToDeliver, reasonCode, routeControlID, rejectRTWearerMaintenance);
   }

   /**
    * Stores the header, then applies line changes and recalculates the header amounts, all in one
    * committed transaction.
    */
   @AbsTransactional(doCommit = true)
   public void adjustInvoiceHeader(InvoiceHeader obj) throws ServerArchipelException {
      boolean wasRejected = false;
      // The adjustment reason ID is read from the database before the store, because after the
      // store the old value can no longer be seen.
      long previousAdjReasonID = 0;
      //checks if the ih was rejected before
      //previousAdjReasonID represents the value of ADJUSTMENTREASON_ID before the update from databse
      previousAdjReasonID = HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "ADJUSTMENTREASON_ID", obj.getID());
      pdInvoiceHeader.store(obj);
      InvoiceHeader invoiceHeader = obj;

      // The header counts as newly rejected only when it had no adjustment reason before and now
      // has one. A header that was already rejected does not reject its lines or reset route
      // control again.
      if (previousAdjReasonID == 0 && invoiceHeader.getAdjustmentReason() != null) {
         wasRejected = true;
      }

      if (wasRejected) {
         pdInvoiceLine.rejectAllInvoiceLineAdjustments(invoiceHeader.getID());
         pdSoilTicket.updateRouteControl(invoiceHeader.getInvoiceNumber(), null, null);
      }

      // Without lines there is nothing to insert or update, so the amount update at the end is
      // skipped too.
      if (invoiceHeader.getInvoiceLines() == null)
         return;

      //Need to initialize certain info from database for the manual invoice maintenance
      InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
      invoiceManualMaintenance.refreshDBInfoForManualIH();

      boolean autoRecalculate = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTAUTORECALC");
      Iterator itInvLines = invoiceHeader.getInvoiceLines().iterator();
      // Lines are only inserted or stored while the header has no adjustment reason. A rejected
      // header gets just the amount recalculation.
      if (invoiceHeader.getAdjustmentReason() == null) {
         while (itInvLines.hasNext()) {
            InvoiceLine invLine = (InvoiceLine) itInvLines.next();
            //if the line is to be inserted in the database => too:
            //- add the resource for it in the case when autorecalculate settlement is not active
            //- or add only the line if autorecalculate is active
            if (invLine.getDbFlag() == 'I' || (invLine.getDbFlag() == 'U' && invLine.getID() < 0)) {

               // With auto recalculation on, only the line is created, with the next line number
               // for its type. Otherwise the maintenance add methods are used, and they also add
               // the line's resource.
               if (autoRecalculate) {
                  int lineNumber = invoiceManualMaintenance.getNextLineNumber(invoiceHeader.getID(),
                        invLine.getInvoiceLineType().getType());

                  invLine.setLineNumber(lineNumber);
                  pdInvoiceLine.create(invLine);
               } else {
                  if (invLine instanceof InvoiceLineProduct)
                     invoiceManualMaintenance.addManualInvoiceLineProduct((InvoiceLineProduct) invLine, false, false);
                  if (invLine instanceof InvoiceLineVarious)
                     invoiceManualMaintenance.addManualInvoiceLineVarious((InvoiceLineVarious) invLine, false, false);
               }

            } else if (invLine.getDbFlag() == 'U') {
               pdInvoiceLine.store(invLine);
            }
         }
      }
      //update the InvoiceHeader TotalAmountinvoice
      boolean updateCreditSqueezeAmount = false;
      // Without a debtor the credit squeeze amount is not updated. With one, it is updated only
      // when the debtor is not on consolidated invoicing.
      if (invoiceHeader.getDebtor() != null)
         updateCreditSqueezeAmount = !invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice();

      pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader, true, false, false, updateCreditSqueezeAmount);

   }

   /**
    * Refreshes the manual-invoice database info, and loads the customer's states tax group when
    * states are set, before the virtual header is built from the changed line.
    */
   public InvoiceHeader getVirtualInvoiceHeader(InvoiceLine changedInvoiceLine, boolean newLine, boolean specialChargesGenerated) throws ServerArchipelException {

      InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
      invoiceManualMaintenance.refreshDBInfoForManualIH();
      if (changedInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
         invoiceManualMaintenance.loadStatesTaxGroup(changedInvoiceLine.getInvoiceHeader().getCustomer().getStates());
      }
      return invoiceManualMaintenance.getVirtualInvoiceHeader(changedInvoiceLine, newLine, specialChargesGenerated);
   }

   /**
    * Builds the virtual header line by line: from the second line on, each line is attached to the
    * header returned for the previous one, so the changes add up on one header.
    */
   public InvoiceHeader getVirtualInvoiceHeaderAddedInvoiceLine(List<InvoiceLine> changedInvoiceLines, boolean newLine) throws ServerArchipelException {
      InvoiceHeader ih = null;

      InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
      invoiceManualMaintenance.refreshDBInfoForManualIH();
      boolean newObjAdded = false;
      for (InvoiceLine changedInvoiceLine : changedInvoiceLines) {
         if (ih != null)
            changedInvoiceLine.setInvoiceHeader(ih);
         if (changedInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
            invoiceManualMaintenance.loadStatesTaxGroup(changedInvoiceLine.getInvoiceHeader().getCustomer().getStates());
         }
         ih = invoiceManualMaintenance.getVirtualInvoiceHeader(changedInvoiceLine, newLine, false);
         // The first changed line is put at position 0 of the resulting header's lines only once.
         // It is removed again after the loop, so the returned header does not keep that extra
         // copy.
         if (!newObjAdded) {
            ih.getInvoiceLines().add(0, changedInvoiceLine);
            newObjAdded = true;
         }

      }
      // An empty list never enters the loop, so this is skipped and null is returned.
      if (newObjAdded) {
         ih.getInvoiceLines().remove(0);
      }
      return ih;
   }

   public PersistentObject getInvoiceLine(long id) throws ServerArchipelException {
      return billingService.getInvoiceLine(id);
   }

   /**
    * Maps the lookup result: a positive value loads that invoice line; -1 gives a placeholder
    * InvoiceLineProduct with ID -1; zero and any other negative value give null.
    */
   public PersistentObject getInvoiceLineForLossCharge(long wiID) throws ServerArchipelException {
      long invId = pdInvoiceLine.getInvoiceLineForLossCharge(wiID);
      if (invId > 0) {
         return billingService.getInvoiceLine(invId);
      } else if (invId == 0) {
         return null;
      } else if (invId == -1L) {
         return new InvoiceLineProduct(-1L);
      } else {
         return null;
      }
   }

   /**
    * Any failure while loading is only logged, and null is returned instead of throwing.
    */
   public PersistentObject getInvoiceLineExcessAmount(long id) throws ServerArchipelException {
      try {
         InvoiceLine obj = new InvoiceLineExcessAmount(id);
         pdInvoiceLine.load(obj);
         return obj;
      } catch (Exception ex) {
         ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
      return null;
   }

   /**
    * Runs as one committed transaction. A RecordChangedException is thrown again with the
    * invoice-changed message, so the caller learns that someone else changed the header.
    */
   @AbsTransactional(doCommit = true)
   public void deleteInvoiceLineWithUpdatingAmounts(InvoiceLine invoiceLine, boolean updateMinInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
      try {
         InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
         InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
         invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceHeader.getCustomer().getID());
         //ERP tax are  untaxed, empty states and zero tax amount.
         boolean isERPInvoiceUntaxed = systemSettingsAndModulesMgr.hasModule(ABSModules.UNTAXEDINVOICEIMPORT) && invoiceHeader.getInvoiceType() == 10;

         /*If the customer has set in the Customer Maintenance, features/details, states, tax group
          * then the tax group is available on the customer. If not, the tax group is loaded  
          * when postal address changed in customer maintenance (i.e.: case prepared invoices: 
          * customer previously active, and then made inactive,
          * customer is reactivated and the posted address changed)*/
         if (invoiceHeader.getCustomer().getStates() != null) {
            invoiceManualMaintenance.loadStatesTaxGroup(invoiceHeader.getCustomer().getStates());
         }
         boolean isPWBClientInvoice = invoiceHeader.getInvoiceHeaderClient() != null;
         // When settlement is not active, the cost center is reloaded from the database before the
         // delete, because the tax-line update below needs the line's old cost center.
         if (!invoiceManualMaintenance.isSettlementActive()) {
            invoiceLine.setCostCenter(pdInvoiceLine.getCostCenter(invoiceLine.getID()));
         }

         // for invoices that have Vertex based taxes, we need to store the old version 
         actionsForVertexWhenChangingAnInvoice(invoiceLine);

         // delete the invoice line
         pdInvoiceLine.remove(invoiceLine.getID());

         Currency plantCountryCurrency = null;
         Currency customerInvoiceCurrency = null;
         ArrayList<Currency> currencies = null;
         // Currency data is loaded only with the invoice currency module. Otherwise currencies
         // stays null for the update calls below.
         if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
            invoiceManualMaintenance.setRoundTotalAmntInvoice(invoiceHeader.getCustomer());
            customerInvoiceCurrency = invoiceHeader.getCustomer().getInvoiceCurrency();
            plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(invoiceHeader.getInvoiceBusinessUnit().getID());
            invoiceManualMaintenance.setCustomerInvoiceCurrency(customerInvoiceCurrency);
            invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
            // The list is built in this order: header currency, customer invoice currency, plant
            // country currency.
            currencies = new ArrayList<Currency>();
            currencies.add(invoiceHeader.getCurrency());
            currencies.add(customerInvoiceCurrency);
            currencies.add(plantCountryCurrency);
         }
         // Client invoices always update the credit squeeze amount. For others it is skipped only
         // when the debtor invoices consolidated and the header is added to the consolidated
         // invoice.
         boolean updateCreditSqueezeAmount = true;
         //the consolidated invoice check applies only to non-client invoices
         if (!isPWBClientInvoice)
            updateCreditSqueezeAmount = updateCreditSqueezeAmount && (!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() || !invoiceHeader.isAddtoConsolidatedInv());

         // Tax lines are recalculated here only when none of these hold: Vertex tax, legacy
         // conversion, ERP untaxed import, or no tax line type for the plant.
         boolean updateTaxLines = updateCreditSqueezeAmount && !invoiceHeader.isConvertedFromLegacy() && invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant() && !systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)
               && !isERPInvoiceUntaxed;
         //set the amount of the deleted line back to 0
         invoiceLine.setAmount(0);
         invoiceLine.setAdjustmentAmount(0);
         invoiceLine.setAdjustmentReason(null);

         // The timestamp check runs before any dependent line is touched, so a concurrently
         // changed header aborts the work before it starts.
         pdInvoiceHeader.checkTimestamp(invoiceHeader);

         if (!isPWBClientInvoice && updateSpecialCharges && invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant()) {
            // Special charges are loaded from the database only when the customer has none in
            // memory, whether null or empty.
            if (invoiceHeader.getCustomer().getAllSpecialCharges() == null || invoiceHeader.getCustomer().getAllSpecialCharges().isEmpty())
               invoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(invoiceHeader.getCustomer().getID()));
            //assign the special charge calculated base and percentage to the sc line to be deleted
            invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine));
            List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 10, invoiceHeader.getEndDate(),
                  PriceListPerCustomer.class);
            invoiceManualMaintenance.updatePercentageSpecialChargeLines(invoiceLine, true, updateTaxLines, specialChargePriceLists, currencies, false);
            //use for plant in amounts the processing business unit of the invoice line
            long processBUid = invoiceLine.getProcessingBusinessUnit() == null ? invoiceLine.getInvoiceHeader().getInvoiceBusinessUnit().getID() : invoiceLine.getProcessingBusinessUnit().getID();
            invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceLine.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists, processBUid, false);
            invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceHeader, true, updateTaxLines, specialChargePriceLists);
         }

         // Type 17 lines are excluded here, and type 18 lines are excluded from the tax update
         // below.
         if (updateMinInvoiceAmount && invoiceLine.getInvoiceLineType().getType() != 17 && invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant()) {
            invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceHeader, true, updateTaxLines, false, false, currencies);
         }
         if (updateTaxLines && invoiceLine.getInvoiceLineType().getType() != 18 && invoiceLine.getTaxGroup() != null) {
            CostCenter oldCostCenter = null;
            //when an adjustment product is deleted, we need to remove  the old tax line
            if (invoiceLine.getInvoiceLineType().getType() == 15
                  && invoiceLine.getCostCenter() != null)
               oldCostCenter = invoiceLine.getCostCenter();
            invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLine, true, !invoiceHeader.isConvertedFromLegacy(), oldCostCenter, currencies);
         }

         //update the header total amount and the amount used for consolidated invoices
         pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLine.getInvoiceHeader(), true, true, true, updateCreditSqueezeAmount);
         // The header is reloaded after the amount update, so the currency lines are built from
         // the stored totals.
         if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
            pdInvoiceHeader.load(invoiceHeader);
            invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceHeader, false);
         }
      } catch (RecordChangedException ex) {
         throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("msgInvoiceChanged"), ex);
      }

   }

   public boolean isInvoiceLineTypeDefinedForPlant(int type) throws ServerArchipelException {

      return isInvoiceLineTypeDefinedForPlant(type, true);
   }

   public boolean isInvoiceLineTypeDefinedForPlant(int type, boolean refresh) throws ServerArchipelException {

      return billingService.isInvoiceLineTypeDefinedForPlant(type, refresh);
   }

   public boolean shouldAddMinInvAmountLine(InvoiceLine invoiceLine, boolean isCalledForDelete) throws ServerArchipelException {
      Customer customer = invoiceLine.getInvoiceHeader().getCustomer();

      InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
      invoiceManualMaintenance.refreshDBInfoForManualIH(customer.getID());
      if (!invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant()) {
         return false;
      }
      double minInvoiceAmountPerCustomer = 0;
      // check if it's not a client invoice
      if (invoiceLine.getInvoiceHeader().getInvoiceHeaderClient() == null) {
         minInvoiceAmountPerCustomer = customer.getMinimumInvoiceAmount(invoiceLine.getInvoiceHeader());
      } else {
         Client client = invoiceLine.getInvoiceHeader().getInvoiceHeaderClient().getClient();
         minInvoiceAmountPerCustomer = client.getBillingInfo().getInvoiceCategory().getMinInvoiceAmount();
      }
      //if minimum not defined or the amount of the new invoice line is not below the minimum amount
      if (minInvoiceAmountPerCustomer <= 0 || minInvoiceAmountPerCustomer <= invoiceLine.getAmount()) {
         return false;
      }
      return pdInvoiceLine.shouldAddMinInvAmountLine(minInvoiceAmountPerCustomer, invoiceLine, isCalledForDelete);
   }

   public double getSumOfInvoiceLineAmountsOrAdjustments(long invoiceHeaderID) throws ServerArchipelException {

      return pdInvoiceLine.getSumOfAmountsOrAdjustments(invoiceHeaderID);
   }

   /**
    * Runs in a new, separate transaction, so its commit does not depend on the caller's
    * transaction.
    */
   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public List addManualInvoiceHeader(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, BusinessUnit invoiceBU) throws ServerArchipelException {
      return Main.getBean(ManualInvoiceService.class).addManualInvoiceHeader(obj, updateForMinimumInvoiceAmount, updateSpecialCharges, invoiceBU);
   }

   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public void callVertexCalculateTax(InvoiceHeader obj) throws ServerArchipelException {
      Main.getBean(VertexCalculateTaxService.class).processingForNewInvoice(obj);
   }

   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public void updateTaxesWithVertex(InvoiceHeader obj) throws ServerArchipelException {
      Main.getBean(VertexCalculateTaxService.class).processingForExistingInvoice(obj);
   }

   /**
    * Fills newInvoiceLine in place and returns that same object.
    */
   public InvoiceLineProduct getInfoForInvoiceLineProduct(InvoiceLineProduct invLine, InvoiceLineProduct newInvoiceLine) throws ServerArchipelException {
      billingService.fillInfoForInvoiceLineProduct(invLine, newInvoiceLine);
      return newInvoiceLine;
   }

    /**
     * *******************************************
     * Manual Invoice & Credit Invoice Operation
     */
    //////////////
    // Add manual credit invoice header
    //////////////
    @AbsTransactional(doCommit = true)
    @Override
    public CreditIHinstallDateLoggingDTO addManualCreditInvoiceHeader(List<InvoiceHeader> invoiceHeaders,
            boolean restoreCutOff) throws ServerArchipelException {
        long id = -1;
        List<InvoiceHeader> invoiceHeadersToCredit = new ArrayList<>();
        Iterator<InvoiceHeader> iterator = invoiceHeaders.iterator();
        boolean restoreCutOffDate = false;
        String invoiceRemark = null;
        String internalRemark = null;
        ReasonCode creditReasonCode = null;
        CreditIHinstallDateLoggingDTO creditIHinstallDateLoggingDTO = null;

        while (iterator.hasNext()) {
            // The values the caller edited (already-paid flag, both remarks, credit reason) are
            // captured before load(), because load() refreshes the header from the database and
            // would overwrite them.
            InvoiceHeader originalInvoiceHeader = iterator.next();
            //get Cut off date
            restoreCutOffDate = originalInvoiceHeader.isAlreadyPaid();
            //keep comments
            invoiceRemark = originalInvoiceHeader.getInvoiceComments();
            internalRemark = originalInvoiceHeader.getInternalRemark();
            creditReasonCode = originalInvoiceHeader.getInvoiceHeaderReason() != null
                    ? originalInvoiceHeader.getInvoiceHeaderReason().getCreditReasonCode() : null;

            // refresh the inv. header from DB
            pdInvoiceHeader.load(originalInvoiceHeader);
            // update the cut off date to have the previous date
            originalInvoiceHeader.setAlreadyPaid(restoreCutOffDate);
            //restore comments
            originalInvoiceHeader.setInvoiceComments(invoiceRemark);
            originalInvoiceHeader.setInternalRemark(internalRemark);

            //set credit reason code
            if (creditReasonCode != null) {
                // A reason object is created only when there is a credit reason to store, so
                // headers without one keep a null reason.
                if (originalInvoiceHeader.getInvoiceHeaderReason() == null) {
                    originalInvoiceHeader.setInvoiceHeaderReason(new InvoiceHeaderReason());
                }
                originalInvoiceHeader.getInvoiceHeaderReason().setCreditReasonCode(creditReasonCode);
            }
            invoiceHeadersToCredit.add(originalInvoiceHeader);
        }

        // Headers that billingService reports as split-up invoices of another header in the list
        // are dropped, so each split group is credited only once. A Set is used so a header
        // matched several times is removed only once.
        Set<InvoiceHeader> splitInvoicesToRemove = new HashSet<>();
        for (int i = 0; i < invoiceHeadersToCredit.size(); i++) {
            for (int y = 1; y < invoiceHeadersToCredit.size(); y++) {
                if (billingService.isSplitUpInvoice(invoiceHeadersToCredit.get(i), invoiceHeadersToCredit.get(y))) {
                    splitInvoicesToRemove.add(invoiceHeadersToCredit.get(y));
                }
            }
        }
        if (!splitInvoicesToRemove.isEmpty()) {
            invoiceHeadersToCredit.removeAll(splitInvoicesToRemove);
        }

        iterator = invoiceHeadersToCredit.iterator();

        List<String> comments = new ArrayList<>();
        while (iterator.hasNext()) {
            InvoiceHeader originalInvoiceHeader = iterator.next();
            // The same list instance is reused for every header, so it is cleared first to hold
            // exactly [invoice comments, internal remark] for this header.
            comments.clear();
            comments.add(originalInvoiceHeader.getInvoiceComments());
            comments.add(originalInvoiceHeader.getInternalRemark());
            creditReasonCode = null;
            if (originalInvoiceHeader.getInvoiceHeaderReason() != null && originalInvoiceHeader.getInvoiceHeaderReason().getCreditReasonCode() != null) {
                creditReasonCode = originalInvoiceHeader.getInvoiceHeaderReason().getCreditReasonCode();
            }

            // A header whose ID equals its own parent ID is the consolidated parent; its children
            // are credited first, and the parent itself is credited last with the third argument
            // false, while every other header passes true.
            if (originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID()) {//invoice must be consolidated
                // if there is parent - credit also child
                List childInvoices = pdInvoiceHeader.getChildsOfConsolidatedInvoice(originalInvoiceHeader.getID());
                if (childInvoices != null && !childInvoices.isEmpty()) {
                    Iterator iteratorChild = childInvoices.iterator();
                    while (iteratorChild.hasNext()) {
                        // The list from getChildsOfConsolidatedInvoice is read two values at a
                        // time: a long child ID, then one value that is skipped. An odd-length
                        // list would make the second next() throw NoSuchElementException.
                        long childInvoiceID = (long) iteratorChild.next();
                        // each child ID is followed by a second value that is skipped
                        iteratorChild.next();
                        InvoiceHeader currIH = new InvoiceHeader(childInvoiceID);
                        pdInvoiceHeader.load(currIH);
                        List<String> commentsChild = new ArrayList<>();
                        //calculate invoice comments for child invoices
                        String invoiceCommentsChild = originalInvoiceHeader.getInvoiceComments().
                                replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(currIH.getInvoiceNumber()));
                        String internalRemarkChild = originalInvoiceHeader.getInternalRemark().
                                replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(currIH.getInvoiceNumber()));
                        commentsChild.add(invoiceCommentsChild);
                        commentsChild.add(internalRemarkChild);

                        billingService.addManualCreditInvoiceHeaderAndAddInvoices(currIH,
                                originalInvoiceHeader.isAlreadyPaid(), true, commentsChild, creditReasonCode);
                    }

                }
                // Only the DTO from the last credited non-child header is returned. It stays null
                // when the input list is empty.
                creditIHinstallDateLoggingDTO = billingService.addManualCreditInvoiceHeaderAndAddInvoices(originalInvoiceHeader,
                        originalInvoiceHeader.isAlreadyPaid(), false, comments, creditReasonCode);
            } else {
                creditIHinstallDateLoggingDTO = billingService.addManualCreditInvoiceHeaderAndAddInvoices(originalInvoiceHeader,
                        originalInvoiceHeader.isAlreadyPaid(), true, comments, creditReasonCode);
            }
        }
        return creditIHinstallDateLoggingDTO;
    }

    /**
     * This method will update the invoice line and then recalculate invoice
     * header amounts only if the flag(with corresponding param) is true
     *
     * @param obj
     * @param updateForMinimumInvoiceAmount
     * @param updateSpecialCharges
     * @param updateTaxLines
     * @param updateCreditSqueezeAmount
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void updateManualInvoiceLine(InvoiceLine obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges,
            boolean updateTaxLines, boolean updateCreditSqueezeAmount) throws ServerArchipelException {
        try {
            InvoiceLine invoiceLine = obj;
            InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
            //---------------Clearing the map to get fresh object from DB---------------------
            invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceLine.getInvoiceHeader().getCustomer().getID());

            //---------------Initialize Local info - START----------------------------------
            if (invoiceLine.getInvoiceHeader().getCustomer().getStates() != null) {
                invoiceManualMaintenance.loadStatesTaxGroup(invoiceLine.getInvoiceHeader().getCustomer().getStates());
            }
            //---------------Initialize Local info - END------------------------------------
            pdInvoiceHeader.checkTimestamp(invoiceLine.getInvoiceHeader());
            boolean isPWBClientInvoice = invoiceLine.getInvoiceHeader().getInvoiceHeaderClient() != null;
            //Save the previous Cost Center
            CostCenter oldCostCenter = null;
            // The old cost center is read only for non-client lines of type 15 when settlement is
            // off. When it differs from the new one, the stored cost center info is deleted before
            // store(), so the new one can be added as a fresh record.
            if (!isPWBClientInvoice && !invoiceManualMaintenance.isSettlementActive() && invoiceLine.getInvoiceLineType().getType() == 15) {
                oldCostCenter = pdInvoiceLine.getCostCenter(invoiceLine.getID());
                if (oldCostCenter != null && invoiceLine.getCostCenter() != null && !oldCostCenter.equals(invoiceLine.getCostCenter())) {
                    // CostCenter has changed and should be updated (deleted first, than added as a new one)
                    pdInvoiceLine.deleteCostCenterInfo(invoiceLine.getID());
                }
            }

            // The line is stored before any currency, special-charge, minimum-amount or tax
            // recalculation, because those steps work from the saved line.
            pdInvoiceLine.store(invoiceLine);

            // check currencies
            Currency plantCountryCurrency = null;
            Currency customerInvoiceCurrency = null;
            ArrayList<Currency> currencies = null;
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {

                // invoice currency for customer
                customerInvoiceCurrency = invoiceLine.getInvoiceHeader().getCustomer().getInvoiceCurrency();
                // plant country - should be from Plant (in BU)
                plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(invoiceLine.getInvoiceHeader().getInvoiceBusinessUnit().getID());

                invoiceManualMaintenance.setRoundTotalAmntInvoice(invoiceLine.getInvoiceHeader().getCustomer());
                invoiceManualMaintenance.setCustomerInvoiceCurrency(customerInvoiceCurrency);
                invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);

                currencies = new ArrayList<>();
                currencies.add(invoiceLine.getInvoiceHeader().getCurrency());
                currencies.add(customerInvoiceCurrency);
                currencies.add(plantCountryCurrency);

                // ----- CREATE 3 and/or 2 currencies for the Invoice Header
                for (int i = 0; i <= 2; i++) {
                    Currency currency = currencies.get(i);
                    if (currency != null) {
                        // same currency ?
                        boolean sameCurrency = currency.equals(invoiceLine.getInvoiceHeader().getCurrency());
                        // reload the invoice currency again
                        InvoiceHeaderCurrency ihc = new InvoiceHeaderCurrency(invoiceLine.getInvoiceHeader().getID());
                        ihc.setCurrency(currency);
                        ihc.setInvoiceCurrencyType(i);
                        pdInvoiceHeaderCurrency.load(ihc);
                        // set the exchange rate
                        currency.setExchangeRate(ihc.getExchangeRate());
                        invoiceManualMaintenance.createOrUpdateInvoiceLineCurrency(invoiceLine, false, currency, i, sameCurrency);
                    }
                }
            }

            if (!isPWBClientInvoice) {
                // Only for service sites - Create also record in table invoice line cost center when exist cost center
                if (!invoiceManualMaintenance.isSettlementActive() && invoiceLine.getCostCenter() != null) {
                    invoiceManualMaintenance.createCostCenterRecords(invoiceLine);
                }
                // set all special charges related to this invline
                invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine));

                if (updateSpecialCharges) {
                    List<PriceListPerCustomer> specialChargePriceLists
                            = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceLine.getInvoiceHeader().getCustomer(),
                                    10, invoiceLine.getInvoiceHeader().getEndDate(), PriceListPerCustomer.class);

                    //------------------------ START: update special charge lines for credit invoice line -------------
                    // and Add new Special Charge invoice lines to the invoice header
                    invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(invoiceLine, true, updateTaxLines,
                            specialChargePriceLists, false);
                    //------------------------ END: update special charge lines for cr -------------------------------
                    //-------- START: add/update the special charges applied on previously created other special charges for cr
                    boolean isPartialCredit = false;
                    if (invoiceLine.getInvoiceHeader().getCreditedInvoiceHeader() != null) {
                        // The credit counts as partial only when the credited header's credited
                        // value is 3.
                        isPartialCredit = invoiceLine.getInvoiceHeader().getCreditedInvoiceHeader().getCredited() == 3;

                    }
                    // The processing business unit falls back to the header's invoice business
                    // unit when the line has none.
                    long processBUid = invoiceLine.getProcessingBusinessUnit() == null
                            ? invoiceLine.getInvoiceHeader().getInvoiceBusinessUnit().getID()
                            : invoiceLine.getProcessingBusinessUnit().getID();

                    invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceLine.getInvoiceHeader(),
                            true, updateTaxLines, specialChargePriceLists, processBUid, isPartialCredit);
                    //-------- END: add/update the special charges applied on previously created other special charges for cr inv
                    //--------------- Start: Special Charges Inv Amount Dependent: ADD/UPDATE/DELETE when needed for cr invoice
                    invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceLine.
                            getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
                    //-------------- End: Special Charges Inv Amount Dependent: ADD/UPDATE/DELETE when needed for cr invoice
                }
            }
            //Create/update the minimum amount line for the invoice header again after add line
            if (updateForMinimumInvoiceAmount) {
                // Runs after the special-charge updates so that the minimum-amount line sees their
                // amounts. currencies is null when the invoice-currency module is off.
                invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceLine.getInvoiceHeader(), true,
                        updateTaxLines, false, false, currencies);
            }

            if (!isPWBClientInvoice) {
                // Only for service sites - Create also record in table invoice line cost center when exist cost center
                if (!invoiceManualMaintenance.isSettlementActive() && invoiceLine.getCostCenter() != null) {
                    // Cost center records are created again after the special-charge and
                    // minimum-amount steps, under the same non-client and no-settlement
                    // conditions.
                    invoiceManualMaintenance.createCostCenterRecords(invoiceLine);
                }
            }
            // create/update TAX group lines - if necessary
            if (updateTaxLines) {
                // oldCostCenter is passed so tax group lines can be moved off a replaced cost
                // center. It is null unless the type 15 branch above set it.
                invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLine, true, true, oldCostCenter, currencies);
            }
            //--------Vertex integration---------------------
            actionsForVertexWhenChangingAnInvoice(invoiceLine);
            //---------------------------------------------------------------
            // Calculate invoice header amounts after add lines
            pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLine.getInvoiceHeader(), true, true,
                    true, updateCreditSqueezeAmount);
            InvoiceHeader invoiceHeader = invoiceLine.getInvoiceHeader();
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
                //---------RELOAD INVOICE HEADER----------
                pdInvoiceHeader.load(invoiceHeader);
                // update invoice header currency and related and Invoice Line Currency only when needed
                invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceHeader, false);
            }
        } catch (RecordChangedException ex) {
            // The exception is rethrown with the localized invoice-changed message while keeping
            // the update info and the cause.
            throw new RecordChangedException(ex.getPOUpdateInfo(),
                    getResourceBundle().getString("msgInvoiceChanged"), ex);
        }
    }

    /**
     * Does nothing unless the VERTEXTAX module is enabled; otherwise it notifies the Vertex tax
     * service with the header ID.
     */
    public void actionsForVertexWhenChangingAnInvoice(InvoiceLine invoiceLine) throws ServerArchipelException {
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)) {
            Main.getBean(VertexCalculateTaxService.class).actionsWhenChangingAnInvoice(invoiceLine.getInvoiceHeader().getID());
        }

    }

    /**
     * ---------Add manual product invoice line to invoice------------------
     * Start manual product Invoice Line algorithm, based on model
     * @param invoiceLineProduct
     * @param updateForMinimumInvoiceAmount
     * @param updateSpecialCharges
     * @param updateTaxLines
     * @return
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public InvoiceLineProduct addManualInvoiceLineProduct(InvoiceLineProduct invoiceLineProduct, boolean updateForMinimumInvoiceAmount,
            boolean updateSpecialCharges, boolean updateTaxLines) throws ServerArchipelException {
        InvoiceLineProduct ilp = null;
        ArrayList<Currency> currencies = null;
        try {
            pdInvoiceHeader.checkTimestamp(invoiceLineProduct.getInvoiceHeader());

            boolean isPWBClientInvoice = invoiceLineProduct.getInvoiceHeader().getInvoiceHeaderClient() != null;

            // This must be checked before the new line is added; afterwards the check would also
            // count lines created by this call.
            boolean hasSpecialChargesLine = updateSpecialCharges && this.hasInvoiceLineSpecialChargeAlreadyCreated(invoiceLineProduct);

            InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
            //---------------Clearing the map to get fresh object from DB---------------------
            invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceLineProduct.getInvoiceHeader().getCustomer().getID());
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
                invoiceManualMaintenance.setRoundTotalAmntInvoice(invoiceLineProduct.getInvoiceHeader().getCustomer());
                //----Reload plant country currency and customer invoice currency ONLY if they are NULL
                if (invoiceManualMaintenance.getPlantCountryCurrency() == null) {
                    // plant country - should be from Plant (in BU)
                    Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(invoiceLineProduct.getInvoiceHeader().getInvoiceBusinessUnit().getID());
                    invoiceManualMaintenance.setCustomerInvoiceCurrency(invoiceLineProduct.getInvoiceHeader().getCustomer().getInvoiceCurrency());
                    invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
                }
                // The list order header, customer, plant must match the currency type indexes used
                // elsewhere.
                currencies = new ArrayList<>();
                currencies.add(invoiceLineProduct.getInvoiceHeader().getCurrency());
                currencies.add(invoiceManualMaintenance.getCustomerInvoiceCurrency());
                currencies.add(invoiceManualMaintenance.getPlantCountryCurrency());
            }
            //--------------Load TAX state for customer state - START-------------
            if (invoiceLineProduct.getInvoiceHeader().getCustomer().getStates() != null) {
                invoiceManualMaintenance.loadStatesTaxGroup(invoiceLineProduct.getInvoiceHeader().getCustomer().getStates());
            }
            //--------------Load TAX state for customer state - END-------------
            ilp = invoiceManualMaintenance.addManualInvoiceLineProduct(invoiceLineProduct, updateTaxLines,
                    systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY));
            if (!isPWBClientInvoice) {
                if (updateSpecialCharges) {
                    List<PriceListPerCustomer> specialChargePriceLists
                            = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceLineProduct.getInvoiceHeader().getCustomer(),
                                    10, invoiceLineProduct.getInvoiceHeader().getEndDate(), PriceListPerCustomer.class);

                    //------ START: update special charge lines for this invoice line ----
                    invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(ilp, true, updateTaxLines,
                            specialChargePriceLists, false);

                    //------ END: update special charge lines for this invoice line -----
                    //------ START: System should add following lines (again) which are dependent on the amount of this new invoice line ----
                    if (updateSpecialCharges && !hasSpecialChargesLine) {
                        invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(ilp, false, updateTaxLines,
                                specialChargePriceLists, false);
                    }

                    // add/update the special charges applied on previously created other special charges
                    invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(invoiceLineProduct.getInvoiceHeader(),
                            true, updateTaxLines, specialChargePriceLists, false);
                    //------------------------START - Special Charges Inv Amount Dependent: add/update/delete (having into consideration the invoice amount) ----------------
                    invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceLineProduct.getInvoiceHeader(),
                            true, updateTaxLines, specialChargePriceLists);
                    //------------------------END - Special Charges Inv Amount Dependent: add/update/delete (having into consideration the invoice amount) ----------------
                }
            }
            //------------Create/update the minimum amount line for the invoice header again after add line
            if (updateForMinimumInvoiceAmount) {
                invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceLineProduct.
                        getInvoiceHeader(), true, updateTaxLines, false, false, currencies);
            }
            // create/update TAX group lines - if necessary
            if (updateTaxLines) {
                invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLineProduct, true,
                        updateTaxLines, null, currencies);
            }
            //--------Vertex integration---------------------
            actionsForVertexWhenChangingAnInvoice(invoiceLineProduct);
            //---------------------------------------------------------------
            //------------RELOAD INVOICE HEADER-------------------------
            pdInvoiceHeader.load(invoiceLineProduct.getInvoiceHeader());
            // updateTaxLines is passed where updateManualInvoiceLine passes
            // updateCreditSqueezeAmount.
            pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLineProduct.getInvoiceHeader(), true, true,
                    true, updateTaxLines);
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
                // update invoice header currency and related and Invoice Line Currency only when needed
                invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceLineProduct.getInvoiceHeader(), false);
            }
            return ilp;
        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo(),
                    getResourceBundle().getString("msgInvoiceChanged"), ex);
        } catch (SeqNextValFailure snvfe) {
            // SeqNextValFailure is rethrown unchanged, so it is not wrapped by the
            // RecordChangedException handler above.
            throw snvfe;
        }
    }
    // End manual Invoice product Line algorithm ***************************************************************

    public boolean hasInvoiceLineSpecialChargeAlreadyCreated(InvoiceLineProduct invoiceLineProduct) {
        // Checks whether the header already has lines of type 16.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("invoiceHeader", 1, Long.valueOf(invoiceLineProduct.getInvoiceHeader().getID()), 9);
        sc.addCondition("invoiceLineType", 1, Integer.valueOf(16), 9);

        List<?> allSpecialChargeLines = null;
        try {
            // A lookup failure is only logged, so the method returns false and the caller treats
            // the header as having no such lines.
            allSpecialChargeLines = pdInvoiceLine.getCollection(sc);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        return allSpecialChargeLines != null && !allSpecialChargeLines.isEmpty();
    }

	@Override
	@AbsTransactional(doCommit = true)
	public InvoiceLineVarious addManualInvoiceLineVarious(InvoiceLineVarious invoiceLineVarious,
			boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateTaxLines)
			throws ServerArchipelException {
		InvoiceLineVarious ilv = null;
		try {
			// An invoice with a client header is a PWB client invoice. Special charge lines are
			// not recalculated for it.
			boolean isPWBClientInvoice = invoiceLineVarious.getInvoiceHeader().getInvoiceHeaderClient() != null;

			// The timestamp is checked first, so a concurrently changed invoice fails before
			// anything is written. The RecordChangedException is rethrown below with the
			// invoice-changed message.
			pdInvoiceHeader.checkTimestamp(invoiceLineVarious.getInvoiceHeader());

			InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);

			invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceLineVarious.getInvoiceHeader().getCustomer().getID());

			ArrayList<Currency> currencies = null;
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
				// set the rule for rounding the invoices depending on the
				// customer's country currency
				invoiceManualMaintenance.setRoundTotalAmntInvoice(invoiceLineVarious.getInvoiceHeader().getCustomer());
				// load the plant country currency and the invoice currency of
				// the customer with which the plant must generate the invoice
				if (invoiceManualMaintenance.getPlantCountryCurrency() == null) {
					Currency plantCountryCurrency = pdCurrency
							.getPlantCurrencyByBU(invoiceLineVarious.getInvoiceHeader().getInvoiceBusinessUnit().getID());
					invoiceManualMaintenance
							.setCustomerInvoiceCurrency(invoiceLineVarious.getInvoiceHeader().getCustomer().getInvoiceCurrency());
					invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
					// The list order is invoice currency, customer invoice currency, then plant
					// country currency.
					currencies = new ArrayList<Currency>();
					currencies.add(invoiceLineVarious.getInvoiceHeader().getCurrency());
					currencies.add(invoiceLineVarious.getInvoiceHeader().getCustomer().getInvoiceCurrency());
					currencies.add(plantCountryCurrency);
				}
			}

			if (invoiceLineVarious.getInvoiceHeader().getCustomer().getStates() != null) {
				invoiceManualMaintenance.loadStatesTaxGroup(invoiceLineVarious.getInvoiceHeader().getCustomer().getStates());
			}
			ilv = invoiceManualMaintenance.addManualInvoiceLineVarious(invoiceLineVarious, updateTaxLines,
					systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY));

			if (!isPWBClientInvoice && updateSpecialCharges) {

				// The value 10 selects the price list kind passed to getAllActivePriceLists. Price
				// lists are taken as active at the invoice end date.
				List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(
						invoiceLineVarious.getInvoiceHeader().getCustomer(), 10,
						invoiceLineVarious.getInvoiceHeader().getEndDate(), PriceListPerCustomer.class);

				invoiceManualMaintenance
						.updatePercentageSpecialChargeLines(ilv, true, updateTaxLines, specialChargePriceLists,
								currencies, false);
				// Falls back to the invoice's business unit when the line has no processing
				// business unit.
				long processBUid = invoiceLineVarious.getProcessingBusinessUnit() == null
						? invoiceLineVarious.getInvoiceHeader().getInvoiceBusinessUnit().getID()
						: invoiceLineVarious.getProcessingBusinessUnit().getID();
				invoiceManualMaintenance
						.updateSpChargeAppliedToSpecialChargeInvLine(invoiceLineVarious.getInvoiceHeader(), true,
								updateTaxLines, specialChargePriceLists, processBUid, false);
				invoiceManualMaintenance
						.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceLineVarious.getInvoiceHeader(), true,
								updateTaxLines, specialChargePriceLists);
			}

			if (updateForMinimumInvoiceAmount) {
				invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceLineVarious.getInvoiceHeader(), true,
						updateTaxLines, false, false, currencies);
			}
			if (updateTaxLines) {
				invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLineVarious, true, updateTaxLines, null, currencies);
			}

			// Vertex actions run before the header amounts are recomputed.
			actionsForVertexWhenChangingAnInvoice(invoiceLineVarious);

			pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLineVarious.getInvoiceHeader(), true, true, true,
					updateTaxLines);
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
				InvoiceHeader invoiceHeader = invoiceLineVarious.getInvoiceHeader();
				// The header is reloaded after its amounts are updated, so the currency lines are
				// built from the stored totals.
				pdInvoiceHeader.load(invoiceHeader);
				invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceHeader, false);
			}
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("msgInvoiceChanged"), ex);
		} catch (SeqNextValFailure snvfe) {
			throw snvfe;
		}
		return ilv;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void cancelInvoiceHeader(InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
		// The order here matters. The cancel must run first, because updateVertexBatchStatus
		// checks the invoice statuses for cancellation. Route control totals are recomputed last,
		// from the updated invoice headers.
		billingService.cancelInvoiceHeader(invoiceHeaderToCancel);
		updateVertexBatchStatus(invoiceHeaderToCancel);
		List<RouteControl> routeControls = new ArrayList<>();
		if (invoiceHeaderToCancel.getRouteControl() != null)
			routeControls.add(invoiceHeaderToCancel.getRouteControl());
		// Called even with an empty list when the invoice has no route control.
		pdInvoiceHeader.updateRouteControlTotalAmountsFromInvoiceHeader(routeControls);
	}

	@Override
	public void updateVertexBatchStatus(InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)) {
			// The status lookup uses "IN"/"3", which this method treats as the cancelled invoice
			// status.
			long invoiceStatusIdCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());
			List<InvoiceHeader> listOfInvoicesFromVertexTransactionLog = pdVertexTransactionLog
					.getListOfInvoicesFromVertexTransactionLog(invoiceHeaderToCancel);
			List<InvoiceHeader> filteredInvoicesList = listOfInvoicesFromVertexTransactionLog.stream()
					.filter(invoice -> invoice.getStatus().getID() == invoiceStatusIdCancelled).collect(Collectors.toList());
			// The batch status is only reset when every invoice in the Vertex transaction log is
			// cancelled. An empty log also leaves it untouched, because of the isEmpty check.
			if (!filteredInvoicesList.isEmpty()
					&& filteredInvoicesList.size() == listOfInvoicesFromVertexTransactionLog.size()) {
				pdInvoiceHeader.updateVertexBatchStatus(List.of(invoiceHeaderToCancel.getInvoiceNumber()));
				if (invoiceHeaderToCancel.getRouteControl() != null) {
					// Clears the route control's Vertex quote batch id as well, so the batch is no
					// longer linked once all of its invoices are cancelled.
					pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID",
							invoiceHeaderToCancel.getRouteControl().getID(), "VERTEXQUOTEBATCHID", null,
							Types.CHAR);
				}
			}
		}
	}

	@Override
	public List<String> getInvoiceLineCodeAndDescription(int type, long itemID, long plpcID, long customerID)
			throws ServerArchipelException {
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		// Reloads the manual-invoice database info before each lookup, since the bean from
		// Main.getBean may hold earlier state.
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		return invoiceManualMaintenance.getInvoiceLineCodeAndDescription(type, itemID, plpcID, customerID);
	}

	// gets all the Special Charges that can be applied to the invoice line, refreshing them first
	@Override
	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException {
		return getSpecialChargeCollection(invoiceLine, true);
	}

	@Override
	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine, boolean refresh)
			throws ServerArchipelException {
		return billingService.getSpecialChargeCollection(invoiceLine, refresh);
	}

	@Override
	public InvoiceLine fillVirtualInvoiceLineManual(InvoiceLine invLine) throws ServerArchipelException {
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		return invoiceManualMaintenance.fillVirtualInvoiceLineManual(invLine);
	}

	@Override
	public List getARTransactionsForCustomerFinancialDetails(SelectionCriteria sc, Language language,
			boolean allBusinessUnits) throws ServerArchipelException {
		return pdARTransaction.getARTransactionsForCustomerFinancialDetails(sc, allBusinessUnits, language);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addARTransaction(ARTransaction obj, List<ARTransaction> payments, double difference, boolean discount)
			throws ServerArchipelException {
		// The parent transaction is created first, so its new id can be passed to applyCash.
		long parentID = addARTransaction(obj);
		billingService.applyCash(payments, obj.getID(), difference, discount, null, (byte) 1);
		return parentID;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addARTransaction(ARTransaction obj) throws ServerArchipelException {
		long id = pdARTransaction.create(obj);
		// The id is set on the object before the card transaction is created, so that the AR
		// transaction's id is available when creating it.
		obj.setID(id);
		if (obj.getCreditCardTransaction() != null)
			pdCreditCardTransaction.create(obj.getCreditCardTransaction());
		return id;

	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addCreditCardOnDemandTransaction(BusinessUnit businessUnit, String profileNumber, double amount)
			throws ServerArchipelException {
		CreditCardTransaction cct = new CreditCardTransaction();
		cct.setBusinessUnit(businessUnit);
		cct.setCreationDate(Date.valueOf(LocalDate.now()));
		// A new on-demand card transaction is created with origin 6 and status 0 and dated today.
		// It returns the id of the card transaction.
		cct.setOrigin(6);
		cct.setStatus(0);
		cct.setProfileNumber(profileNumber);
		cct.setMerchantID(businessUnit.getMerchantId());
		cct.setAmount(amount);
		return pdCreditCardTransaction.create(cct);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateARTransaction(PersistentObject obj) throws ServerArchipelException {
		ARTransaction at = (ARTransaction) obj;
		pdARTransaction.store(at);
		if (at.getCreditCardTransaction() != null) {
			// A 'D' flag removes the card transaction. An id of 0 or less means it is new and gets
			// created. Otherwise the existing one is stored.
			if (at.getCreditCardTransaction().getDBFlag() == 'D')
				pdCreditCardTransaction.remove(at.getCreditCardTransaction().getID());
			else if (at.getCreditCardTransaction().getID() <= 0)
				pdCreditCardTransaction.create(at.getCreditCardTransaction());
			else
				pdCreditCardTransaction.store(at.getCreditCardTransaction());
		}
	}

	@Override
	public List<ARTransaction> getDebitARTransactions(boolean filterOpen, long customerID, long lFromDate, long lToDate,
			boolean allBusinessUnits) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lFromDate);
		Date toDate = ABSDateUtils.fromLongToDate(lToDate);
		try {
			if (filterOpen)
				return pdARTransaction.getOpenDebitARTransactions(customerID, allBusinessUnits, true, false, true, -1);
			else
				return pdARTransaction.getDebitARTransactions(customerID, fromDate, toDate, allBusinessUnits, true, false, true, -1);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

	@Override
	public List<ARTransaction> getCreditARTransactions(long customerID, long lFromDate, long lToDate,
			boolean allBusinessUnits) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lFromDate);
		Date toDate = ABSDateUtils.fromLongToDate(lToDate);
		try {
			return pdARTransaction.getCreditARTransactions(customerID, fromDate, toDate, allBusinessUnits, true);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

	@Override
	public List<ARTransaction> getFromDateCreditARTransactionsForWeb(long customerLinkID, long lFromDate)
			throws ServerArchipelException {
		List<ARTransaction> transactions = pdARTransaction.getCreditARTransactions(customerLinkID,
				Date.valueOf(ABSDateUtils.fromLongToLocalDate(lFromDate)), null, true, false);

		if (transactions != null && !transactions.isEmpty()) {
			Iterator<ARTransaction> it = transactions.iterator();
			while (it.hasNext()) {
				ARTransaction at = it.next();
				String savRemitt = at.getRemitIdentification();
				List<CashApplication> data = pdARTransaction.getDebitsForCredit(at.getID(), at.getBillToCustomerLinK().getID(),
						savRemitt, at.getArtransactionDate(), -1);

				if (data != null && !data.isEmpty()) {
					Iterator<CashApplication> itt = data.iterator();
					while (itt.hasNext()) {
						CashApplication detCA = itt.next();
						ARTransaction det = detCA.getDebitARTransaction();
						InvoiceHeader ih = det.getInvoiceHeader();
						// Skips unapplied applications, and debits whose invoice is a child of
						// another invoice (it has a parent id that differs from its own id), so
						// each payment lists only top-level invoices.
						if (detCA.isUnapplied_YN() || (ih != null && ih.getParentInvoiceHeaderID() > 0
								&& ih.getID() != ih.getParentInvoiceHeaderID())) {
							itt.remove();
							continue;
						}
						if (det.getARTransactionType() != null)
							pdARTransactionType.loadInfo(det.getARTransactionType());
					}
					at.setPayments(data);
					// The continue avoids falling through to the setPayments(null) below, which is
					// reached only when no debits were found.
					continue;
				}

				at.setPayments(null);
			}
			return transactions;
		}
		// Returns null, not an empty list, when there are no credits since the from date.
		return null;
	}

	@Override
	public List<ARTransaction> getOpenCreditARTransactions(long customerLinkID, boolean allBusinessUnits)
			throws ServerArchipelException {
		try {
			return pdARTransaction.getOpenCreditARTransactions(customerLinkID, allBusinessUnits);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

	@Override
	public List<CashApplication> getDebitsForCredit(long paymentID, long custID, String remitID, long ldate,
			long businessUnitID) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		try {
			return pdARTransaction.getDebitsForCredit(paymentID, custID, remitID, date, businessUnitID);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

	@Override
	public List<ARTransaction> getDebitARTransactionsForWEB(long custID, long lFromDate, int type, long languageID,
			long webUserID) throws ServerArchipelException {
		LocalDate fromDate = ABSDateUtils.fromLongToLocalDate(lFromDate);
		List<ARTransaction> transactions = null;
		// Type -1 lists all debits from the from date onward. Any other type starts from the open
		// debits only and then filters them by age.
		if (type == -1)
			transactions = pdARTransaction.getDebitARTransactions(custID, fromDate != null ? Date.valueOf(fromDate)
					: null, null, true, false, true, false, webUserID);
		else
			transactions = pdARTransaction.getOpenDebitARTransactions(custID, true, false, true, false, webUserID);

		if (transactions != null && !transactions.isEmpty()) {
			int arAgingMethod = billingService.getARAggingMethod();
			int age = 0;
			// The three period start dates are only computed for aging method 2. With any other
			// method they stay null, and the date comparisons below are only reached when the
			// method is not 1.
			Date startDate = null, startDate30 = null, startDate60 = null;
			int currentMonth = LocalDate.now().getMonthValue();
			int currentYear = LocalDate.now().getYear();

			if (arAgingMethod == 2) {
				startDate = billingService.getStartDate(1, currentMonth, currentYear);
				startDate30 = billingService.getStartDate(2, currentMonth, currentYear);
				startDate60 = billingService.getStartDate(3, currentMonth, currentYear);
			}
			Iterator<ARTransaction> it = transactions.iterator();
			while (it.hasNext()) {
				ARTransaction at = it.next();
				boolean ok = true;
				// Age filtering only applies when a from date was given. Without one every
				// transaction is kept regardless of type, even one with no open amount. A type
				// other than 0, 30, 60 or 90 also keeps everything.
				if (fromDate != null) {
					if (arAgingMethod == 1) {
						// Types are cumulative, not disjoint: for example an age of 95 passes type
						// 30, 60 and 90. Type 0 keeps ages up to 30. Every type also drops
						// transactions whose open amount is exactly zero.
						if (type == 0)
							ok = at.getAge() <= 30 && at.getAmountOpen() != 0;
						if (type == 30)
							ok = at.getAge() > 30 && at.getAmountOpen() != 0;
						if (type == 60)
							ok = at.getAge() > 60 && at.getAmountOpen() != 0;
						if (type == 90)
							ok = at.getAge() > 90 && at.getAmountOpen() != 0;
					} else {
						// With aging method 2 the age is a bucket rather than a day count: after
						// startDate gives 1, after startDate30 up to startDate gives 31, after
						// startDate60 up to startDate30 gives 61, otherwise 91. The type filters
						// below then treat these like day ages.
						if (ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate) > 0)
							age = 1;
						else {
							if (ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate30) > 0
									&& ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate) <= 0)
								age = 31;
							else if (ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate60) > 0
									&& ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate30) <= 0)
								age = 61;
							else if (ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate60) <= 0)
								age = 91;
						}
						if (type == 0)
							ok = age <= 30 && at.getAmountOpen() != 0;
						if (type == 30)
							ok = age > 30 && at.getAmountOpen() != 0;
						if (type == 60)
							ok = age > 60 && at.getAmountOpen() != 0;
						if (type == 90)
							ok = age > 90 && at.getAmountOpen() != 0;
					}
				}

				if (!ok) {
					it.remove();
					continue;
				}

				List<CashApplication> data = pdARTransaction.getCreditsForDebit(at.getID(), languageID);
				if (data != null && !data.isEmpty()) {

					Iterator<CashApplication> itt = data.iterator();
					while (itt.hasNext()) {
						CashApplication detCA = itt.next();
						// Unapplied cash applications are dropped, so payments holds only applied
						// credits. It is set to null rather than an empty list when the lookup
						// returns nothing.
						if (detCA.isUnapplied_YN())
							itt.remove();
					}
					at.setPayments(data);
				} else
					at.setPayments(null);
			}
		}
		return transactions;
	}

	@Override
	public List<CashApplication> getCreditsForDebit(long arTransactionID) throws ServerArchipelException {
		try {
			return pdARTransaction.getCreditsForDebit(arTransactionID);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

	@Override
	public boolean generateRCInvoices(InvoiceParametersForDirectDTO invoiceParametersForDirectDTO)
			throws ServerArchipelException {

		RCInvoicesProcessing rcInvoicesProcessing = Main.getBean(RCInvoicesProcessing.class);
		return rcInvoicesProcessing.generateRCInvoices(invoiceParametersForDirectDTO);
	}

	@Override
	@AbsTransactional
	public List<InvoiceHeader> generateDirectEUInvoices(CallbackObject pl, BusinessUnit invoiceBU, List<RouteControl> routeControls, int sortingType, boolean routeList, String dialogCode)
			throws ServerArchipelException {
		try {

			InvoiceGeneratorDirectEU invoiceGeneratorDirectEU = Main.getBean(InvoiceGeneratorDirectEU.class);

			InvoiceParametersForDirectDTO invoiceParametersForGlobalUseDTO = new InvoiceParametersForDirectDTO();
			invoiceParametersForGlobalUseDTO.setCallbackobject(pl);
			invoiceParametersForGlobalUseDTO.setSorttype(sortingType);
			invoiceParametersForGlobalUseDTO.setRoutelist(routeList);
			invoiceParametersForGlobalUseDTO.setInvoiceBU(invoiceBU);
			invoiceParametersForGlobalUseDTO.setDialogcode(dialogCode);
			invoiceParametersForGlobalUseDTO.setProcessingFileName("GenerateTestInvoices");

			return invoiceGeneratorDirectEU.doGenerate(routeControls, invoiceParametersForGlobalUseDTO);

		} catch (ProcessCancelledException pce) {
			ExceptionHandlerServer.handleWithLogOnly(pce, dialogCode);
		}
		return null;
	}

	@Override
	public boolean existsCurrency(long currencyID, long customerInvoiceCurrencyID, long startdate) throws ServerArchipelException {

		Date d = ABSDateUtils.fromLongToDate(startdate);
		try {
			return !pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(currencyID, customerInvoiceCurrencyID, d).isEmpty();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return false;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void generateRevenueForecastAndWeekStatistics(CallbackObject pl, BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency, long minCustomerNo, long maxCustomerNo,
			boolean allCustomers, long lcutOffDate, long ltoDate, boolean excludeCustomersInCluster, boolean pwbCustomers, int pwbSelection,
			boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients, Boolean isEndOfYearInvoicing, String dialogName,
			boolean weekStatistics, boolean postRevenueToLedger) throws ServerArchipelException {

		Date dcutOffDate = ABSDateUtils.fromLongToDate(lcutOffDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();

		// A log process job is created only when the setting is 0 or greater and not 1; otherwise
		// the ID stays -1 and the log file is created without a job.
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
		long absLogProcessJobID = -1;
		if (settingLogDestination > -1 && settingLogDestination != 1) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogName);
			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}
		String name = "GenerateRevenueInvoices";
		// The file name carries a timestamp in the form yyyyMMdd_HHhmm, for example
		// 20240131_14h05.
		ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile(name, sdf.format(LocalDateTime.now()), absLogProcessJobID, settingLogDestination);

		boolean areRevenueInvoices = true;
		long lgenerationDateOfInvoices = -1;
		List<InvoiceHeader> generatedInvoices = null;
		//Generate revenue test invoices.
		try {
			billingService.showMessage(proxyPL, logProcessing, "STARTED 'STEP1: Generate revenue (test) invoices'. START Time: " + sdfTime.format(LocalDateTime.now()));
			InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
			dto.setCallbackobject(pl);
			dto.setInvoiceBU(invoiceBU);
			dto.setCluster(cluster);
			dto.setInvoiceFrequency(invoiceFrequency);
			dto.setMinCustomerNo(minCustomerNo);
			dto.setMaxCustomerNo(maxCustomerNo);
			dto.setAllCustomers(allCustomers);
			dto.setCutOffDate(dcutOffDate);
			dto.setInvoiceDate(toDate);
			dto.setExcludeCustomersInCluster(excludeCustomersInCluster);
			dto.setPwbCustomers(pwbCustomers);
			dto.setPwbSelection(pwbSelection);
			dto.setPwbClients(pwbClients);
			dto.setMinClientNo(minClientNo);
			dto.setMaxClientNo(maxClientNo);
			dto.setAllClients(allClients);
			dto.setProcessingFileName("GenerateTestInvoicesForRevenue");
			dto.setGenerateRevenueInvoices(true);
			generatedInvoices = generatePeriodicalInvoice(dto);

			// The generation date is taken as today's date and is later used as the from-date
			// filter to find exactly the invoices generated in this run for finalizing and
			// removal.
			lgenerationDateOfInvoices = ABSDateUtils.fromDateToLong(java.sql.Date.valueOf(LocalDate.now()));
			billingService.showMessage(proxyPL, logProcessing, "ENDED 'STEP1: Generate revenue (test) invoices'. END Time: " + sdfTime.format(LocalDateTime.now()));
		} catch (Exception ex) {
			billingService.showErrorMessage(proxyPL, logProcessing, "Error while generating revenue test invoices: " + ex.getMessage() + "  Check error log!");
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error while generating revenue test invoices.");
			// If generating the test invoices fails the whole run stops here, and the listener and
			// log file are not ended.
			return;
		}

		//Finalize the revenue test invoices, normal ones first, then consolidated ones.
		List<InvoiceHeader> finalizedNormalInvoices = null;
		List<InvoiceHeader> finalizedConsolidatedInvoices = null;
		// A missing cluster or invoice frequency is passed on as -1.
		long clusterID = cluster != null ? cluster.getID() : -1;
		long invoiceFrequencyID = invoiceFrequency != null ? invoiceFrequency.getID() : -1;
		try {
			billingService.showMessage(proxyPL, logProcessing, "STARTED 'STEP2: Finalize revenue invoices'. Time: " + sdfTime.format(LocalDateTime.now()));
			billingService.showMessage(proxyPL, logProcessing, "FIRST FINALIZE 'NORMAL' INVOICES IF ANY: ");

			// Action type 2 finalizes; -999L as to-date, together with today's generation date as
			// from-date, restricts selection to this run's revenue invoices.
			finalizedNormalInvoices = getInvoicesToPrint(proxyPL, 2, clusterID, invoiceFrequencyID, minCustomerNo, maxCustomerNo,
					-1, -1, lgenerationDateOfInvoices, -999L, false, false, true,
					pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, false, false, false, invoiceBU, false, areRevenueInvoices,
					postRevenueToLedger, false);
			if (finalizedNormalInvoices == null || finalizedNormalInvoices.isEmpty()) {
				billingService.showMessage(proxyPL, logProcessing, "NO FINALIZED NORMAL INVOICES!");
			}

			billingService.showMessage(proxyPL, logProcessing, "NEXT FINALIZE CONSOLIDATED INVOICES IF ANY: ");
			finalizedConsolidatedInvoices = getConsolidatedInvoicesToPrint(proxyPL, false, lgenerationDateOfInvoices,
					clusterID, invoiceFrequencyID, minCustomerNo, maxCustomerNo, -1, -1,
					-999L, -999L, false, -999L, false, false, true, false,
					areRevenueInvoices, postRevenueToLedger, false);
			// Consolidated invoices that are not allowable for revenue finalization are filtered
			// out of the list before it is used for export and statistics.
			InvoiceHeader.filterAllowableFor(finalizedConsolidatedInvoices, InvoiceHeader.ALLOWABLE_FOR.finalizeRevenueInvoices);
			if (finalizedConsolidatedInvoices == null || finalizedConsolidatedInvoices.isEmpty()) {
				billingService.showMessage(proxyPL, logProcessing, "NO FINALIZED CONSOLIDATED INVOICES!");
			}

			billingService.showMessage(proxyPL, logProcessing, "ENDED 'STEP2: Finalize revenue (test) invoices'. END Time: " + sdfTime.format(LocalDateTime.now()));
		} catch (Exception ex) {
			billingService.showErrorMessage(proxyPL, logProcessing, "Error while finalizing revenue test invoices." + ex.getMessage() + "  Check error log!");
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error while finalizing revenue test invoices.");
			// A failed finalization also stops the run before posting, statistics and cleanup.
			return;
		}

		// Posting to the ledger and filling the week statistics each catch their own errors, so a
		// failure in one does not prevent the later steps or the cleanup of the test invoices.
		if (postRevenueToLedger) {
			try {
				billingService.showMessage(proxyPL, logProcessing, "STARTED 'STEP3: Post the revenue to the ledger'. START Time: " + sdfTime.format(LocalDateTime.now()));
				if ((finalizedNormalInvoices != null && !finalizedNormalInvoices.isEmpty()) || (finalizedConsolidatedInvoices != null && !finalizedConsolidatedInvoices.isEmpty()))  {
					ExportRevenueInvoices exportRevenueInvoices = Main.getBean(ExportRevenueInvoices.class);
					exportRevenueInvoices.exportInvoices(proxyPL, finalizedNormalInvoices, finalizedConsolidatedInvoices);
				} else {
					billingService.showMessage(proxyPL, logProcessing, "NO FINALIZED INVOICES FOUND TO EXPORT !");
				}
				billingService.showMessage(proxyPL, logProcessing, "ENDED 'STEP3: Post the revenue to the ledger'. END Time: " + sdfTime.format(LocalDateTime.now()));
			} catch (Exception ex) {
				billingService.showErrorMessage(proxyPL, logProcessing, "Error while Posting the revenue to the ledger." + ex.getMessage() + "  Check error log!");
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error while Posting the revenue to the ledger.");
			}
		}

		if (weekStatistics) {
			try {
				billingService.showMessage(proxyPL, logProcessing, "STARTED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. START Time: " + sdfTime.format(LocalDateTime.now()));

				if (finalizedNormalInvoices != null && !finalizedNormalInvoices.isEmpty()) {

					// Called through the proxy so the REQUIRES_NEW transaction of
					// fillWeekStatistics applies; normal and consolidated invoices are written in
					// two separate commits.
					runThroughProxy(this).fillWeekStatistics(finalizedNormalInvoices, areRevenueInvoices);
				} else {
					billingService.showMessage(proxyPL, logProcessing, "NO finalized normal invoices found to write to WEEKSTATISTICS! ");
				}

				if (finalizedConsolidatedInvoices != null && !finalizedConsolidatedInvoices.isEmpty()) {
					runThroughProxy(this).fillWeekStatistics(finalizedConsolidatedInvoices, areRevenueInvoices);
				} else {
					billingService.showMessage(proxyPL, logProcessing, "NO finalized consolidated invoices found to write to WEEKSTATISTICS! ");
				}
				billingService.showMessage(proxyPL, logProcessing, "ENDED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. END Time: " + sdfTime.format(LocalDateTime.now()));
			} catch (Exception ex) {
				billingService.showErrorMessage(proxyPL, logProcessing, "Error while filling WeekStatistics table" + ex.getMessage() + "  Check error log!");
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error while filling WeekStatistics table");
			}
		}


		//Remove the revenue invoices that were generated as test invoices.
		if (generatedInvoices != null && (generatedInvoices == null || !generatedInvoices.isEmpty())) {

			// Action type 2 is used when any invoice was finalized, and a second pass with action
			// type 1 follows so that both finalized and still-unfinalized revenue test invoices of
			// this run are removed; with nothing finalized only the type 1 pass runs.
			int cleanActionType = ((finalizedNormalInvoices != null && !finalizedNormalInvoices.isEmpty()) || (finalizedConsolidatedInvoices != null && !finalizedConsolidatedInvoices.isEmpty())) ? 2 : 1;
			try {
				billingService.showMessage(proxyPL, logProcessing, "Started 'Step6: Remove the revenue invoices'. START Time: " + sdfTime.format(LocalDateTime.now()));

				cleanupInvoices(proxyPL, cleanActionType, clusterID, invoiceFrequencyID, minCustomerNo, maxCustomerNo, -1, -1, lgenerationDateOfInvoices,
						-999L, false, false, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, areRevenueInvoices);
				if (cleanActionType == 2) {
					cleanActionType = 1;
					cleanupInvoices(proxyPL, cleanActionType, clusterID, invoiceFrequencyID, minCustomerNo, maxCustomerNo, -1, -1, lgenerationDateOfInvoices,
							-999L, false, false, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, areRevenueInvoices);
				}

			} catch (Exception ex) {
				billingService.showErrorMessage(proxyPL, logProcessing, "Error while removing the revenue invoices" + ex.getMessage() + "  Check error log!");
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error while removing the revenue invoices");
			}
		} else {
			billingService.showMessage(proxyPL, logProcessing, " 'Step6: Remove the revenue invoices' : No invoices were generated so nothing to clean up! ");
		}

		if (proxyPL != null)
			proxyPL.endProcess(getSession());

		if (logProcessing != null)
			logProcessing.end();
	}

	/**
	 * Runs in its own transaction and commits, so each batch of week statistics is persisted even
	 * if a later step of the caller fails; callers invoke it via runThroughProxy(this) because a
	 * plain this-call would bypass the proxy and its transactional settings.
	 */
	@Override @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void fillWeekStatistics(List<InvoiceHeader> invoiceHeaders, boolean generateRevenueInvoices) throws ServerArchipelException {
		pdWeekStatistics.fillWeekStatistics(invoiceHeaders, generateRevenueInvoices);
	}

	@Override
	public List<InvoiceHeader> getInvoicesToPrint(ProxyCallbackProgressListener proxyPL, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr,
			long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean hasExportSystem,
			boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers, int pwbSelection, boolean allCustomers,
			boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo, boolean printInvoices,
			boolean includeExternalInvoices, boolean includePayByInvoices, BusinessUnit startBusinessUnit, boolean fillWeekStatistics,
			boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException {

		// A null business unit falls back to the session's current business unit.
		if (startBusinessUnit == null) {
			startBusinessUnit = getSession().getCurrentBusinessUnit();
		}

		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);

		try {
			// The listener may already have been started by a caller that runs several steps, so
			// it is started only when it is not yet running.
			if (proxyPL != null && !proxyPL.isProcessStarted()) {
				proxyPL.startProcess();
			}
			// Action types 1 and 2 select invoices with status code "1" of group "IN"; every other
			// action type selects status code "2".
			long statusID = (actionType == 1 || actionType == 2)
					? appServerCache.getStatusID("IN", "1", getSession().getLocale())
					: appServerCache.getStatusID("IN", "2", getSession().getLocale());

			boolean checkConsolidatedInvoice = (actionType == 2 || actionType == 3);
			boolean consolidatedInvoice = false;
			boolean sortByDelToCustomerNumber = (actionType == 1);
			List<InvoiceHeader> data;
			boolean isUnd = CustomerCode.UND.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
			boolean hasTeapps = systemSettingsAndModulesMgr.hasModule(ABSModules.TEAPPS);

			// For action type 4 with the UND company no invoice list is loaded, so data stays null
			// and the UND export receives null together with fromDate.
			if (isUnd && actionType == 4) {
				data = null;
			} else {
				data = pdInvoiceHeader.getInvoicesToPrint(clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr
						, fromDate, toDate, statusID, checkConsolidatedInvoice, consolidatedInvoice, sortByDelToCustomerNumber, actionType == 2, excludeCustInACluster,
						excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo,
						includeExternalInvoices, includePayByInvoices, actionType, startBusinessUnit.getID(), finalizeRevenueInvoices, downPaymentInvoices);
			}
			// Only action types 2 (finalize) and 4 (export) do more than return the selected
			// invoices; every other type returns the query result unchanged.
			if (actionType != 2 && actionType != 4) {
				return data;
			} else {
				if (actionType == 4) {
					if (isUnd) {
						proxyPL.setNoOfUnitsBar(1);
						ExportInvoicesToUnd und = Main.getBean(ExportInvoicesToUnd.class);
						und.exportInvoices(proxyPL, data, fromDate);
					} else {
						//EDI
						proxyPL.setNoOfUnitsBar(1);
						if (!hasTeapps) {
							EDIFaktSystem ediFaktSystem = Main.getBean(EDIFaktSystem.class);
							// Without the TEAPPS module the EDI export does its own selection from
							// the filter arguments, and its result is returned instead of the
							// loaded invoices.
							return ediFaktSystem.exportInvoicesToEDI(proxyPL, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, excludeCustInACluster, excludeManualInvoices);
						} else {
							TeappsExport teapps = Main.getBean(TeappsExport.class);
							teapps.exportToTeapps(proxyPL, data);
							proxyPL.incrementBar();
						}
					}
				} else {
					// Finalization takes the invoice IDs rather than the headers, so the headers
					// are reduced to their IDs first.
					ArrayList<Object> invoiceIDs = new ArrayList<>();
					for (InvoiceHeader obj : data) {
						invoiceIDs.add(obj.getID());
					}

					// The progress bar gets two units when an export step follows finalization
					// (UND company or an export system), otherwise one.
					if (!hasExportSystem && !isUnd) {
						proxyPL.setNoOfUnitsBar(1);
					} else {
						proxyPL.setNoOfUnitsBar(2);
					}

					InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);
					List<InvoiceHeader> result = invoiceFinalization.finalizeInvoices(proxyPL, invoiceIDs, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
							printInvoices, fromDate, toDate, pwbCustomers, pwbClients, minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, startBusinessUnit,
							finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics);

					if (isUnd) {
						proxyPL.incrementBar();
						ExportInvoicesToUnd und = Main.getBean(ExportInvoicesToUnd.class);
						und.exportInvoices(proxyPL, result, null);
						proxyPL.incrementBar();
					} else {
						if (hasExportSystem) {
							proxyPL.incrementBar();
							if (hasTeapps) {
								TeappsExport teapps = Main.getBean(TeappsExport.class);
								teapps.exportToTeapps(proxyPL, data);

							} else {
								EDIFaktSystem ediFaktSystem = Main.getBean(EDIFaktSystem.class);
								ediFaktSystem.exportInvoicesToEDI(proxyPL, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, excludeCustInACluster, excludeManualInvoices);
							}
							proxyPL.incrementBar();
						}
					}
					// Week statistics are written here only when both flags are set and
					// finalization returned at least one invoice.
					if (fillWeekStatistics && finalizeRevenueInvoices) {
						if (result != null && !result.isEmpty()) {
							runThroughProxy(this).fillWeekStatistics(result, finalizeRevenueInvoices);
						}
					}
					return result;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
			if (proxyPL != null) {
				proxyPL.setErrorMessage("ERROR " + e.getMessage());
			}
		} finally {
			// The process is not ended here when finalizing revenue invoices, because
			// generateRevenueForecastAndWeekStatistics shares the same listener across all its
			// steps and ends it itself at the very end.
			if (proxyPL != null && !finalizeRevenueInvoices) {
				proxyPL.endProcess(getSession());
			}
		}

		return null;
	}

	/**
	 * Generates periodical or correction invoices for the given selection.
	 *
	 * @param lDownPaymentsDate when != null => call generateDownPaymentInvoice() instead
	 */
	@Override
    public List<InvoiceHeader> generateInvoices(CallbackObject pl, BusinessUnit invoiceBU,
                                		        Cluster cluster, InvoiceFrequency invoiceFrequency,
												long minCustomerNo, long maxCustomerNo, boolean allCustomers,
												long lcutOffDate, long lfromDate, long ltoDate, long linvoiceDate,
												boolean excludeCustomersInCluster,
												long lfromDateInAdvance, long ltoDateInAdvance, boolean onlySales,
												boolean pwbCustomers, int pwbSelection, boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients,
												boolean onlyGenerateCorectionInv, boolean generateCreditInvoice, Boolean isEndOfYearInvoicing, boolean corectionsOnly,
												String dialogCode, boolean generateRevenueInvoices, boolean closeActivitiesForPeriod, boolean directInvoiceAllServices,
												RouteControl rc, RouteStop routeStop, Stop stop, long lDownPaymentsDate) throws ServerArchipelException {

		Date cutOffDate = ABSDateUtils.fromLongToDate(lcutOffDate);
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		Date invoiceDate = ABSDateUtils.fromLongToDate(linvoiceDate);
		Date fromDateInAdvance = ABSDateUtils.fromLongToDate(lfromDateInAdvance);
		Date toDateInAdvance = ABSDateUtils.fromLongToDate(ltoDateInAdvance);
		Date downPaymentsDate = ABSDateUtils.fromLongToDate(lDownPaymentsDate);

		// generate down payment
		if(downPaymentsDate != null)
			return generateDownPaymentInvoice(pl, dialogCode, invoiceFrequency, minCustomerNo, maxCustomerNo,
								  			  allCustomers, linvoiceDate, lDownPaymentsDate, invoiceBU);

		InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
 		dto.setCallbackobject(pl);
		dto.setInvoiceDate(invoiceDate);
 		dto.setInvoiceBU(invoiceBU);
 		dto.setCluster(cluster);
		dto.setInvoiceFrequency(invoiceFrequency);
		dto.setMinCustomerNo(minCustomerNo);
		dto.setMaxCustomerNo(maxCustomerNo);
		dto.setAllCustomers(allCustomers);
		dto.setCutOffDate(cutOffDate);
		dto.setFromDate(fromDate);
		dto.setToDate(toDate);
 		dto.setExcludeCustomersInCluster(excludeCustomersInCluster);
 		dto.setFromDateInAdvance(fromDateInAdvance);
 		dto.setToDateInAdvance(toDateInAdvance);
 		dto.setOnlySales(onlySales);
 		dto.setPwbCustomers(pwbCustomers);
 		dto.setPwbSelection(pwbSelection);
 		dto.setPwbClients(pwbClients);
 		dto.setMinClientNo(minClientNo);
 		dto.setMaxClientNo(maxClientNo);
 		dto.setAllClients(allClients);
 		dto.setOnlyGenerateCorectionInv(onlyGenerateCorectionInv);
 		dto.setCorectionsOnly(corectionsOnly);
 		dto.setGenerateCreditInvoice(generateCreditInvoice);
 		dto.setCloseActivitiesForPeriod(closeActivitiesForPeriod);
 		dto.setProcessingFileName("GenerateTestInvoices");
 		dto.setDialogcode(dialogCode);
		dto.setDirectInvoiceAllServices(directInvoiceAllServices);
		dto.setRouteControl(rc);
		dto.setRouteStop(routeStop);
		dto.setStop(stop);

 		// Either correction flag routes to correction invoicing; otherwise the same parameters
 		// drive periodical invoicing.
 		if (onlyGenerateCorectionInv || corectionsOnly) {
			return generateCorrectionInvoice(dto);
		} else {
			return generatePeriodicalInvoice(dto);
		}

	}

	@Override
    public void exportSoilTickets(CallbackObject progress, List<Long> routeControlIDs, String dialogCode) throws ServerArchipelException {
    	Main.getBean(ExportSoilTicket.class).exportSoilTicketsFromRouteControlList(progress, routeControlIDs, dialogCode);
	}

	@Override
    public PersistentObject getARTransactionType(String debitCredit, int typeNumber) throws ServerArchipelException {
		// Lookup errors are logged and turned into a null result instead of being thrown, so
		// callers must check for null.
		try {
			return pdARTransactionType.getARTransactionType(debitCredit, typeNumber);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

	/**
	 * Returns the transaction type for the given usage.
	 *
	 * @param excludingArTransactionTypeId type ID that must not be returned
	 * @return the transaction type, or null when the lookup fails
	 * @throws ServerArchipelException
	 */
	@Override
    public ARTransactionType getARTransactionTypeForUsage(int usage, String debitCredit, long excludingArTransactionTypeId) throws ServerArchipelException {
		// Stays null when the lookup throws; the exception is only logged.
		ARTransactionType tt = null;
		try {
			tt = pdARTransactionType.getARTransactionTypeForUsage(usage, debitCredit, excludingArTransactionTypeId);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return tt;
	}

	@Override
    public int getDefaultTypeNumber() throws ServerArchipelException {
		return pdARTransactionType.getDefaultTypeNumber();
	}

	@AbsTransactional(doCommit = true)
    @Override
	public void applyCash(List debits, long parentTransactionID, double difference, boolean discount) throws ServerArchipelException {
		billingService.applyCash(debits, parentTransactionID, difference, discount, null, (byte) 1);
	}

	@Override
    public List<ARTransaction> getAppliedDebits(long artransactionID, long remitbatchID) throws ServerArchipelException {
		// A failed lookup returns null, not an empty list.
		try {
			return pdARTransaction.getAppliedDebits(artransactionID, remitbatchID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

    @Override
	public void generateStatement(CallbackObject pl, boolean genFinanceCharge, long lcutOffDateFinance,
			long layoutID, String dialogCode, DTOGenerateStatementsDlgFilter generateStatementsDlgFilterDTO) throws ServerArchipelException {

		Date cutOffDateFinance = ABSDateUtils.fromLongToDate(lcutOffDateFinance);
		StatementGenerator sg = Main.getBean(StatementGenerator.class);

		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "GenerateStatement", getSession(), true);

		try {
			proxyPL.startProcess();
			if (genFinanceCharge) {
				sg.generateFinanceChargesOnTrans(proxyPL, cutOffDateFinance);
			}
			// A sort value of -1 means only finance charges are wanted and no statements are
			// generated.
			if (generateStatementsDlgFilterDTO.getSortOn() != -1) {
				// Statement generation is called through the proxy so it commits in its own new
				// transaction, separate from the finance charge step above; a failure in it does
				// not undo finance charges already generated.
				runThroughProxy(this).generateStatement(layoutID, sg, proxyPL, generateStatementsDlgFilterDTO);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			proxyPL.setMessage("Error: " + e.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void generateStatement(long layoutID, StatementGenerator sg, ProxyCallbackProgressListenerWithLogger proxyPL, DTOGenerateStatementsDlgFilter generateStatementsDlgFilterDTO) throws ServerArchipelException {
		sg.generateStatementsOnTrans(proxyPL, generateStatementsDlgFilterDTO, layoutID, 0);
	}

	@Override
    public PersistentObject getStatementHeader(long id) throws ServerArchipelException {
		InvoiceHeader invoiceHeader = new InvoiceHeader(id);
		pdInvoiceHeader.loadInfo(invoiceHeader);
		pdInvoiceHeader.getInvoiceExtraInfo(invoiceHeader);
		SelectionCriteria sc1 = new SelectionCriteria();
		// Lines are loaded by the header ID after loadInfo, so an ID that matches no header still
		// returns an object, with an empty line list.
		sc1.addCondition("statementHeader", 1, Long.valueOf(invoiceHeader.getID()), 9);
		invoiceHeader.setInvoiceLines(pdStatementLine.getCollection(sc1));
		return invoiceHeader;
	}

	@Override
    public List<InvoiceHeader> getStatementsForOpenCharges(List<Long> openCharges, long billToCustomerLink_ID) throws ServerArchipelException {
		return pdStatementHeader.getStatementsForOpenCharges(openCharges, billToCustomerLink_ID);
	}

	/**
	 * A list of all statements that qualify with the selection criteria
	 */
	@Override
    public List<Long> getStatementsForReprint(long ldate, long minCustNo, long maxCustNo, int sortOn, long frequencyID, String minChainCode, String maxChainCode, long layoutID, long defaultBUId)throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdStatementHeader.getStatementsForReprint(date, minCustNo, maxCustNo, sortOn, frequencyID, minChainCode, maxChainCode, layoutID, defaultBUId);
	}

	@AbsTransactional(doCommit = true)
    @Override
	public List<InvoiceHeader> getInvoicesToPrintForStatement(List<Long> statements, List<Long> printStatementCutOffDateList) throws ServerArchipelException {
		return billingService.getInvoicesToPrintForStatement(statements, ABSDateUtils.fromLongListToDateList(printStatementCutOffDateList));
	}

	@Override
    public PersistentObject getInvoiceInfoForPrinting(long invoiceId) throws ServerArchipelException {
    	return pdInvoiceHeader.getInvoiceInfoForPrinting(invoiceId, 1);
	}

	/**
	 * Completes the soil tickets of each given route control; errors on one route control are logged
	 * and the next one is processed, a cancel stops the whole run.
	 */
	@Override
    public void completeSoilTicket(CallbackObject pl, List routeControls, String dialogCode) throws ServerArchipelException {

		ProxyCallbackProgressListenerWithLogger proxyPL = null;

		try {

			proxyPL  = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CompleteSoilTicket", getSession(), true);
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(routeControls.size());
			for (Iterator it = routeControls.iterator(); it.hasNext();) {
				RouteControl rc = (RouteControl)it.next();
	    		try {
	    			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
	    			settlementAndSoilCountProcessing.completeSoilTicketsForOneRouteControl(proxyPL, rc, false, false);
		    	} catch (ProcessCancelledException pce) {
		    		return;
		    	} catch (ServerArchipelException sae) {
		    		proxyPL.setErrorMessage("An exception has occurred: route control: " + rc.getID() + " message: " + sae.getMessage());
					ExceptionHandlerServer.handleWithLogOnly(sae, sae.getMessage());
		    	}
	    		// The bar is advanced for failed route controls as well, so it reaches the total
	    		// set from the list size.
	    		proxyPL.incrementBar();
	    	}
		} finally {
			// The listener is null only when its constructor failed, so endProcess is skipped in
			// that case.
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}

    }

	@Override
    public List<AbsLogProcessJobLine> completeSettlementForWebX(long routeControlID, String dialogCode) throws ServerArchipelException {

		if (pdRouteControl.isRouteControlSettledForWebX(routeControlID)) {
			throw new ServerArchipelException(ExceptionTypeEnum.ROUTE_CONTROL_SETTLED.getType());
		} else {
			try {
				// Before settling, the route control is locked and stamped with status 2 and
				// origin 2 in a separate committed transaction through the proxy, so the stamp
				// survives even if the settlement work below rolls back.
				runThroughProxy(this).stampCompleteSettlement(List.of(routeControlID), 2, 2, true);
				return applicationAccessService.getLinesOfFirstLogPart(billingService.completeSettlementForWebX(routeControlID, dialogCode));
			} catch (ResourceBusyException rbe) {
				throw rbe;
			} catch (ServerArchipelException e) {
				// reset the settlement stamp so the route control can be settled again
				runThroughProxy(this).stampCompleteSettlement(List.of(routeControlID), 1, 0, false);
				throw e;
			}
		}

	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void stampCompleteSettlement(List<Long> routeControlIDs, int settlementStatus, int settlementOrigin, boolean lockRouteControls) throws ServerArchipelException {
		if (lockRouteControls) {
			pdRouteControl.lockRouteControls(routeControlIDs);
		}
		pdRouteControl.stampCompleteSettlement(routeControlIDs, settlementStatus, settlementOrigin);
	}

	/**
	 * The message is only set when a listener exists; the exception is then always handed to the
	 * server handler.
	 */
	public void setMessageAndHandleException(ProxyCallbackProgressListenerWithLogger proxyPL, Exception e) throws ServerArchipelException {
		if (proxyPL != null) {
			proxyPL.setMessage("Error: " + e.getMessage());
		}
		ExceptionHandlerServer.handle(e);
	}

	@AbsTransactional(doCommit = true)
	@Override
    public List<InvoiceHeader> completeSettlement(CallbackObject pl, List<RouteControl> routeControlList, String dialogCode) throws ServerArchipelException {

		List<InvoiceHeader> result = new ArrayList<InvoiceHeader>();
		// Get the id of the route controls so we can run the complete process in a new scope
		List<Long> routeControlIDs = routeControlList.stream().map(PersistentObject::getID).collect(Collectors.toList());
		ProxyCallbackProgressListenerWithLogger proxyPL = null;

		try {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CompleteSettlement", getSession(), true);
			proxyPL.startProcess();
			// Stamping goes through runThroughProxy so the REQUIRES_NEW transaction on
			// stampCompleteSettlement applies; a plain this-call would bypass the proxy and join
			// the outer transaction instead. Status 2 with origin 1 marks a settlement started
			// from this method.
			runThroughProxy(this).stampCompleteSettlement(routeControlIDs, 2, 1, true);
			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
			result = settlementAndSoilCountProcessing.completeSettlement(proxyPL, routeControlIDs);
		} catch (ResourceBusyException e) {
			setMessageAndHandleException(proxyPL, e);
			/*finally ONLY DOES CALL ENDPROCESS SO THIS IS OK!*/ return result;
		} catch (Exception e) {
			// The reset to status 1, origin 0 runs in its own transaction so it is committed even
			// though the outer one may roll back.
			runThroughProxy(this).stampCompleteSettlement(routeControlIDs, 1, 0, false);
			setMessageAndHandleException(proxyPL, e);
			/*finally ONLY DOES CALL ENDPROCESS SO THIS IS OK!*/ return result;
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}

		return result;

	}

	@Override
    public List<InvoiceHeader> getAllStatementsForWeb(SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceHeader> statements = null;
		statements = pdStatementHeader.getCollection(sc);
		if (statements != null && !statements.isEmpty()) {
			InvoiceHeader s;
			for (Iterator<InvoiceHeader> it = statements.iterator(); it.hasNext();) {
				s = it.next();
				SelectionCriteria sc1 = new SelectionCriteria();
				// Each statement gets its lines through a separate query, one per header found.
				sc1.addCondition("statementHeader", 1, Long.valueOf(s.getID()), 9);
				s.setInvoiceLines(pdStatementLine.getCollection(sc1));
			}
		}
		return statements;
	}

	@AbsTransactional(doCommit = true)
    @Override
	public void unapplyPayment(long artransactionID, Map debitTransWithNeutralizingWriteOffs) throws ServerArchipelException {
		pdARTransaction.unapplyPayment(artransactionID, debitTransWithNeutralizingWriteOffs);
	}

	@AbsTransactional(doCommit = true)
    @Override
	public void reversePayment(long artransactionID, long transactionTypeID, boolean recordNsfFee, String remark) throws ServerArchipelException {
		pdARTransaction.reversePayment(artransactionID, transactionTypeID, recordNsfFee, remark);
	}

	@Override
    public boolean isPaymentReversed(long arTransactionID) throws ServerArchipelException {
		return pdARTransaction.isPaymentReversed(arTransactionID);
	}



    @Override
    public long getMaxCutOffDate() throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdFinanceCharge.getMaxCutOffDate());
    }


	/**
	 * Saves the soil ticket and updates its soil reasonability
	 *
	 *@param soilTicket
	 *@throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
    @Override
	public void processCompleteSoilTicket(long routeControlID, SoilTicket soilTicket) throws ServerArchipelException {

	    int countMode = 0;

		// retry logic to reload while getting a Record changed exception
		try {
			pdSoilTicket.store(soilTicket);
		} catch (RecordChangedException rce) {
			billingService.reloadSoilQuantities(soilTicket, countMode);
			pdSoilTicket.store(soilTicket);
		}

		pdSoilTicket.updateSoilReasonability(soilTicket);


		// A route control in soil count status 1 is moved to status 2 once one of its tickets is
		// stored; the NOWAIT lock makes a concurrent holder fail fast instead of blocking.
		if (soilTicket.getRouteControl() != null && soilTicket.getRouteControl().getSoilcountstatus() == 1) {
			pdRouteControl.lockRouteControl(routeControlID,"NOWAIT");
			pdRouteControl.updateColumn("ROUTECONTROL","SOILCOUNTSTATUS",routeControlID,Integer.valueOf(2));
		}

		// Settlement work for the ticket runs only when the ticket is already marked processed.
		if (soilTicket.isProcessed()) {
	    	SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
	    	settlementAndSoilCountProcessing.processCompleteSoilTicket(routeControlID, soilTicket);
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, boolean fromClient, long cleanroomBatchID, String customerContainer, long sterilizationDate) throws ServerArchipelException {
	    billingService.processCompleteSoilCount(soilCount, useBatchJob, fromClient, cleanroomBatchID, customerContainer, sterilizationDate);
	}

	@Override
    public List<InvoiceAppendixDefinition> getAllInvoiceAppendixDefinitions(SelectionCriteria sc) throws ServerArchipelException {

		List<InvoiceAppendixDefinition> all = null;
		// Caching is switched on before the lookup so repeated object loads within this
		// transaction can be served from the object cache.
		Transaction.startCaching(CacheManager.OBJECTS);
		all = pdInvoiceAppendixDefinition.getCollection(sc);
		if (all != null && !all.isEmpty()) {

			String companyShortName = databaseSettingsCache.getCompanyShortName();
			// A missing company short name becomes an empty string so the comparison below never
			// hits null; any definition with a customer code then gets removed unless that code is
			// empty too.
			if (companyShortName == null) {
				companyShortName = "";
			}

			// drop definitions meant for another company or for a module that is not installed
			InvoiceAppendixDefinition iadef = null;
			for (Iterator<InvoiceAppendixDefinition> it = all.iterator(); it.hasNext();) {
				iadef = it.next();
				// A definition with no customer code and no module is kept for every company.
				if (iadef.getCustomerCode() != null &&
					!companyShortName.equalsIgnoreCase(iadef.getCustomerCode())) {
					it.remove();
				} else if (iadef.getModule() != null &&
					!systemSettingsAndModulesMgr.hasModule(ABSModules.valueOf(iadef.getModule()))) {
					it.remove();
				}
			}
			return all;
		}
		return all;
	}

	/**
	 * @param sc selectioncriteria used for retrieval
	 * @return collection of records
	 * @exception ServerArchipelException
	 */
	@Override
    public List<LedgerAcctsPerTurnovergroup> getAllLedgerAccountsPerTournoverGroups(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdLedgerAcctsPerTurnovergroup.getCollection(sc);
	}

	@Override
    public List getCostCenterReports(long invoiceLineID) throws ServerArchipelException {
    	return pdInvoiceLine.getCostCenterReports(invoiceLineID);
	}

	@Override
    public List<CostCenterReport> getCostCenterReportLines(long invoiceLineID) throws ServerArchipelException {
    	return pdInvoiceLine.getCostCenterReportLines(invoiceLineID);
	}


	@Override
    public Customer loadCustomerInfoForInvoice(Customer customer) throws ServerArchipelException {
		// Passes false and -999 as the defaults for the overload's extra arguments.
		return loadCustomerInfoForInvoice(customer, false, -999L);
	}

	@Override
	public Customer loadCustomerInfoForInvoice(Customer customer, boolean activeInvoiceComments, long dateForComments) throws ServerArchipelException {
		pdCustomer.loadCustomerInfoForInvoice(customer);
		// Payment terms are loaded only when the debtor has billing info. getDebtor() itself is
		// dereferenced without a null check, so the customer load must always supply a debtor.
		if(customer.getDebtor().getCustomerBillingInfo() != null) {
			pdPaymentTerms.loadInfo(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
		}
		customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID(), false, false, true, true, false, null));
		// Comment type 1 is loaded, filtered by activeInvoiceComments and by the comment date
		// converted from epoch millis.
		customer.setInvoiceComment(pdCustomerBillingComment.loadComment(customer.getID(), PDCustomerBillingComment.INVOICE_COMMENT, activeInvoiceComments, ABSDateUtils.fromLongToDate(dateForComments)));
		if(customer.getStates() != null) {
			pdStates.load(customer.getStates());
		}
		if(customer.getCityTaxAuthority() != null) {
			pdCityCounty.load(customer.getCityTaxAuthority());
		}
		if(customer.getCountyTaxAuthority() != null) {
			pdCityCounty.load(customer.getCountyTaxAuthority());
		}

        // The contract purchase order type is filled only when the CONTRACTPO module is licensed;
        // otherwise it is left as loaded.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO)) {
            customer.setContractPurchaseOrderType(pdContract.getPurchaseOrderTypeForCustomer(customer.getID()));
        }

        // A setting value of exactly 1 enables a per-customer purchase order, built from the
        // customer ID and then loaded; any other value skips it.
        if (systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 1) {
            CustomerPurchaseOrder customerPurchaseOrder = new CustomerPurchaseOrder(customer.getID());
            pdCustomerPurchaseOrder.loadInfo(customerPurchaseOrder);
            customer.setCustomerPurchaseOrder(customerPurchaseOrder);
        }

		// The same customer instance passed in is filled in place and returned.
		return customer;
	}

	@Override
	public void processInvoicesAll(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			List<ARTransaction> data = pdARTransaction.getCollection(sc);
			proxyPL.startProcess();
			Main.getBean(BookkeepingSystem.class).processTransactions(proxyPL, data);
		} catch(Exception e) {
			// Any failure, including one while loading the collection, is only logged and shown to
			// the listener; the method never throws it.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			proxyPL.setMessage("Error: " + e.getMessage());
			return;
		} finally {
			// Always runs, on success or error, so the client's progress dialog is closed in both
			// cases.
			proxyPL.endProcess(getSession());
		}
	}

	@Override
	public void processInvoices(CallbackObject pl, List arTransactions) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		processInvoices(proxyPL, arTransactions);
	}

	public void processInvoices(ProxyCallbackProgressListener proxyPL, List arTransactions) {
		try {
			// The process is started only when it has not been started yet, so a listener that a
			// caller already started is reused without a second start call.
			if(proxyPL != null && !proxyPL.isProcessStarted()) proxyPL.startProcess();
			Main.getBean(BookkeepingSystem.class).processTransactions(proxyPL, arTransactions);
		} catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			if(proxyPL != null) proxyPL.setMessage("Error: " + e.getMessage());
			// Errors are logged and reported through the listener message instead of being thrown,
			// so callers cannot tell success from failure by exceptions. The finally block still
			// runs after this return.
			return;
		} finally {
			// Both the session and the listener can be null here; endProcess is skipped in either
			// case.
			if(getSession() != null && proxyPL != null) proxyPL.endProcess(getSession());
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportTransactionsExact(CallbackObject pl, int period, int exportAccount, SelectionCriteria sc) throws ServerArchipelException {
		// Object caching is switched on before the collection is loaded, so the objects loaded for
		// the export are held in the transaction cache.
		Transaction.startCaching(CacheManager.OBJECTS);
		List<ARTransaction> arTransactions = pdARTransaction.getCollection(sc);
		Main.getBean(BookkeepingSystem.class).exportTransactionsExact(pl, arTransactions, period, exportAccount);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportTransactionsExact(CallbackObject pl, List arTransactions, int period, int exportAccount) throws ServerArchipelException {
		Main.getBean(BookkeepingSystem.class).exportTransactionsExact(pl, arTransactions, period, exportAccount);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportTransactionsFibu(CallbackObject pl, int period, int exportAccount, SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		List<ARTransaction> arTransactions = pdARTransaction.getCollection(sc);
		Main.getBean(BookkeepingSystem.class).exportTransactionsFibu(pl, arTransactions, period, exportAccount);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportTransactionsFibu(CallbackObject pl, List arTransactions, int period, int exportAccount) throws ServerArchipelException {
		Main.getBean(BookkeepingSystem.class).exportTransactionsFibu(pl, arTransactions, period, exportAccount);
	}

	@Override
	public List getInvoiceAppendixesToPrint(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, List appendixes, boolean excludeCustInACluster,boolean applyAppendixFrequency) throws ServerArchipelException {
		// Epoch-millis bounds are converted to SQL dates before the query; the same conversion is
		// used in the other range-based lookups.
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		return pdInvoiceHeader.getInvoiceAppendixesToPrint(clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, appendixes, excludeCustInACluster,applyAppendixFrequency);
	}

	@Override
	public List getInvoicesToPrintWithoutAppendix(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean excludeCustInACluster) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		return pdInvoiceHeader.getInvoicesToPrintWithoutAppendix(clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr,fromDate, toDate, excludeCustInACluster);
	}

	@Override
	public List getInvoiceAppendixesToPrint(List<InvoiceAppendix> appendixes, List<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceAppendixesToPrint(appendixes, invoiceHeaders);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void resetProcessedFlag(List transactions) throws ServerArchipelException {
		pdARTransaction.resetProcessedFlag(transactions);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public List<Long> resetExportedFlag(SelectionCriteria sc) throws ServerArchipelException {
		// Caching is enabled before the selection is loaded, as for the exports; the list overload
		// below leaves caching off.
		Transaction.startCaching(CacheManager.OBJECTS);
		return billingService.resetExportedFlag(pdARTransaction.getCollection(sc));
	}

	@Override
	@AbsTransactional(doCommit = true)
	public List<Long> resetExportedFlag(List transactions) throws ServerArchipelException {
		return billingService.resetExportedFlag(transactions);
	}

	@Override
	public List<ARTransLedgerAccounts> getARTransactionLedgerAcc(long arTransactionID) throws ServerArchipelException {
		return pdARTransLedgerAccounts.loadAll(arTransactionID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public List<InvoiceHeader> getInvoicesToPrint(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean hasExportSystem, boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, BusinessUnit startBusinessUnit, String dialogCode, boolean fillWeekStatistics, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException {
		// The logging listener is built only when the client passed a callback; otherwise null
		// goes down to the worker.
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		if(pl != null) {
			// The fixed code "PrintEUInvoices" is passed to the logging listener together with the
			// caller's dialog code and the current session.
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "PrintEUInvoices", getSession(), true);
		}
		return getInvoicesToPrint(proxyPL,actionType,clusterID,invoiceFrequencyID,minCustomerNr,maxCustomerNr,minInvoiceNr,maxInvoiceNr,lfromDate,ltoDate,hasExportSystem,excludeCustInACluster,excludeManualInvoices,pwbCustomers,pwbSelection,allCustomers,pwbClients,allClients,minClientNo,maxClientNo,printInvoices,includeExternalInvoices,includePayByInvoices,startBusinessUnit,fillWeekStatistics,finalizeRevenueInvoices,postRevenueToLedger,downPaymentInvoices);
	}

	@Override
	public PersistentObject getCustomerInfoForPrint(long invoiceHeaderId) throws ServerArchipelException {
		return pdInvoiceHeader.getCustomerInfoForPrint(invoiceHeaderId);
	}

	@Override
	public PersistentObject getInvoiceInfoForExport(PersistentObject obj) throws ServerArchipelException {
		return billingService.getInvoiceInfoForExport(obj);
	}

	@Override
	public InvoiceHeader getInvoiceInfoAppendixForExport(InvoiceHeader obj) throws ServerArchipelException {
		pdInvoiceHeader.getInvoiceInfoForExport(obj);
		// Delivery note appendixes for a direct invoice are attached to the header after its
		// export info is loaded; the same object is returned.
		List<InvoiceAppendix> alApp = pdInvoiceAppendix.getDNAppendixesForDirectInvoice(obj.getID());
		obj.setAllAppendixes(alApp);
		return obj;
	}

	@Override
	public PersistentObject getStatementInfoForExport(long statementNumber) throws ServerArchipelException {
		return pdInvoiceHeader.getStatementInfoForExport(statementNumber);
	}

	@Override
	public long countInvoicesToDelete(int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean excludeCustInACluster, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		// The final false is passed through as a fixed argument on every count call.
		List invoiceHeaderList = pdInvoiceHeader.getInvoicesToDelete(actionType,clusterID,invoiceFrequencyID,minCustomerNr,maxCustomerNr,minInvoiceNr, maxInvoiceNr,fromDate,toDate, excludeCustInACluster, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, false);
		// A null result from the query counts as zero invoices.
		if(invoiceHeaderList == null) return 0;
		return invoiceHeaderList.size();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void cleanupInvoices(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean isRestore, boolean excludeCustInACluster, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;
		if(pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		// Revenue invoices are never cleaned through this entry point: cleanRevenueInvoices is
		// always false here. A null client callback gives a null listener.
		cleanupInvoices(proxyPL, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, isRestore, excludeCustInACluster, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, false);
	}

	public void cleanupInvoices(ProxyCallbackProgressListener proxyPL, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean isRestore, boolean excludeCustInACluster, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo,boolean cleanRevenueInvoices) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		Main.getBean(CleanupInvoices.class).cleanupInvoices(proxyPL, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, isRestore, excludeCustInACluster, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, cleanRevenueInvoices);
	}

	@Override
	public List<ARBalance> getAllARBalances(SelectionCriteria sc) throws ServerArchipelException {
		// Caching is turned on before the balances are loaded; this method has no commit flag,
		// unlike the exporting methods.
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdARBalance.getCollection(sc);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void closeFinancialPeriod(CallbackObject pl) throws ServerArchipelException {
		MaintainARBalance mairb = Main.getBean(MaintainARBalance.class);
		try {
			mairb.closeFinancialPeriod(pl);
		} catch(ProcessCancelledException pce) {
			ExceptionHandlerServer.addToLog("Process CloseFinancialPeriod cancelled by user!");
			throw pce;
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void reopenFinancialPeriod(CallbackObject pl, long arBalanceID) throws ServerArchipelException {
		MaintainARBalance mairb = Main.getBean(MaintainARBalance.class);
		try {
			mairb.reopenFinancialPeriod(pl, arBalanceID);
		} catch(ProcessCancelledException pce) {
			ExceptionHandlerServer.addToLog("Process ReopenFinancialPeriod cancelled by user!");
			throw pce;
		}
	}

	@Override
	public PackingNote getPackingNoteForSpecialOrder(long packingNoteID) throws ServerArchipelException {
		PackingNote packingNote = new PackingNote(packingNoteID);
		pdPackingNote.load(packingNote);
		List pnlLines = pdPackingNoteLine.loadAll(packingNote.getID());
		// Returns null unless the packing note has invoice status 2 and
		// billingService.checkInvoiceHeader accepts its lines; callers must handle a null result.
		if(packingNote.getInvoiceStatus() == 2 && billingService.checkInvoiceHeader(pnlLines)) {
			// Only the first packing note line is read for the invoice header, so every line of
			// the note is expected to point to the same header. get(0) needs the list to be
			// non-empty, which the checkInvoiceHeader call above is relied on to ensure.
			PackingNoteLine pnLine = (PackingNoteLine) pnlLines.get(0);
			if(pnLine.getInvoiceHeader() != null) {
				InvoiceHeader invoiceHeader = billingService.getInvoiceHeader(pnLine.getInvoiceHeader().getID());
				invoiceHeader.setSpecial(true);
				pdInvoiceHeader.getInvoiceExtraInfo(invoiceHeader);
				// If the first line has no invoice header, the note is still returned, but without
				// an invoice header shortcut.
				packingNote.setInvoiceHeaderShortCut(invoiceHeader);
			}
			return packingNote;
		}
		return null;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public PackingNote createSpecialOrder(PackingNote packingNote, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean loadAllspecialCharges) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		// Runs before the special charges are loaded below, so getSpecialChargeCollection reads
		// refreshed database info rather than stale data.
		invoiceManualMaintenance.refreshDBInfoForManualIH();

		// load the special charges of every invoice line of the packing note
		if(loadAllspecialCharges) {
			// Needs packingNote to carry an invoice header shortcut whenever loadAllspecialCharges
			// is true; the header is dereferenced without a null check.
			Iterator it = packingNote.getInvoiceHeaderShortCut().getInvoiceLines().iterator();
			while(it.hasNext()) {
				InvoiceLine invoiceLine = (InvoiceLine) it.next();
				// Replaces each line's special charges with the full collection, overwriting
				// whatever the client sent for that line.
				invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine));
			}
		}

		return specialOrderMaintenance.createSpecialOrderAndCommitChanges(packingNote, updateForMinimumInvoiceAmount, updateSpecialCharges);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateSpecialOrder(PackingNote packingNote) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		specialOrderMaintenance.updateSpecialOrder(packingNote);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public InvoiceLine createSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		return specialOrderMaintenance.createSpecialOrderLine(packingNote, invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		specialOrderMaintenance.updateSpecialOrderLine(packingNote, invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateSpecialCharges) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		specialOrderMaintenance.deleteSpecialOrderLine(packingNote, invoiceLine, updateSpecialCharges);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public PackingNote updateSpecialOrderStatus(PackingNote packingNote, String statusCode) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		specialOrderMaintenance.updateSpecialOrderStatus(packingNote, statusCode);
		// Reloads through getPackingNoteForSpecialOrder so the caller gets the state after the
		// status change. This can be null if the new status no longer matches the invoice status
		// that lookup requires.
		return getPackingNoteForSpecialOrder(packingNote.getID());
	}

    /**
     * Gets a special order ID for a particular delivery date of a customer
     * 
     * @param customerID      The customer ID
     * @param ldeliveryDate   The delivery date for which to return the special order
     *                        reference
     * @param referenceNumber The reference number of the special order
     * @return The ID of the special order reference
     * @throws ServerArchipelException
     */
    public long getSpecialOrderID(long customerID, long ldeliveryDate, String referenceNumber)
            throws ServerArchipelException {
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);

        SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
        return specialOrderMaintenance.getSpecialOrderID(customerID, deliveryDate, referenceNumber);
    }

    /**
     * Gets the smallest invoice date.
     * 
     * @return The smallest invoice date.
     * @throws ServerArchipelException
     */
    public long getMinInvoiceDate() throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdInvoiceHeader.getMinInvoiceDate());
    }

    /**
     * Calls printInvoices method with null as dialog code
     * 
     * @param pl            Progress Listener Object
     * @param invoiceIDList List of invoices to print
     * @param sortingType   Sorting type
     * @param passIDs       Passed on to the invoice printer
     * @throws ServerArchipelException
     */
    public void printInvoices(CallbackObject pl, List<Long> invoiceIDList, boolean sortingType, boolean passIDs)
            throws ServerArchipelException {
        printInvoices(pl, invoiceIDList, sortingType, passIDs, null);
    }

    /**
     * Print Invoices with the invoice printer of the current company
     * 
     * @param pl            Progress Listener Object
     * @param invoiceIDList List of invoices to print
     * @param sortingType   Sorting type
     * @param passIDs       Passed on to the invoice printer
     * @param dialogCode    Dialog code passed on to the invoice printer
     * @throws ServerArchipelException
     */
    public void printInvoices(CallbackObject pl, List<Long> invoiceIDList, boolean sortingType, boolean passIDs,
            String dialogCode) throws ServerArchipelException {
        String companyName = databaseSettingsCache.getCompanyShortName();
        // The invoice printer is chosen by the company short name, case-insensitively; any other
        // company uses the default text file printer.
        if (CustomerCode.AMM.getCode().equalsIgnoreCase(companyName)) {
            Main.getBean(PrintAmeriPrideInvoiceToTextFile.class).printInvoices(pl, invoiceIDList, sortingType, passIDs,
                    dialogCode);
        } else if (CustomerCode.PCO.getCode().equalsIgnoreCase(companyName)) {
            Main.getBean(PrintInvoiceToTextFileParis.class).printInvoices(pl, invoiceIDList, sortingType, passIDs,
                    dialogCode);
        } else {
            Main.getBean(PrintInvoiceToTextFile.class).printInvoices(pl, invoiceIDList, sortingType, passIDs,
                    dialogCode);
        }
    }

    /**
     * Print the settlement report for a given route control
     * 
     * @param pl                  Progress Listener Object
     * @param routeControlIDList  List of route control IDs
     * @param sortingType         Not used
     * @param dialogCode          Dialog code passed on to the report generator
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void printRouteSettlement(CallbackObject pl, final List<Long> routeControlIDList, final boolean sortingType, String dialogCode)
            throws ServerArchipelException {
        try {
            final RouteSettlementReportGenerator routeSettlementReportGenerator = Main
                    .getBean(RouteSettlementReportGenerator.class);
            routeSettlementReportGenerator.printRouteSettlement(pl, routeControlIDList, dialogCode);
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process PrintRouteSettlement cancelled by user!");
            throw pce;
        }
    }

    /**
     * Print Soil Tickets with a selected language
     * 
     * @param pl                 Progress Listener Object
     * @param soilTicketIDList   List of soil ticket IDs
     * @param languageID         ID of selected Language
     * @param dialogCode         Dialog code passed on to the printer
     * @throws ServerArchipelException
     */
    public void printSoilTicket(CallbackObject pl, List<Long> soilTicketIDList, long languageID,
            String dialogCode) throws ServerArchipelException {
        String companyName = databaseSettingsCache.getCompanyShortName();
        // The HUE soil ticket printer does not take the language ID; only the default report
        // generator uses it.
        if (CustomerCode.HUE.getCode().equalsIgnoreCase(companyName)) {
            Main.getBean(PrintSoilTicketToTextFileHUE.class).printSoilTicket(pl, soilTicketIDList, dialogCode);
        } else {
            SoilTicketReportGenerator soilTicketReportGenerator = Main.getBean(SoilTicketReportGenerator.class);
            soilTicketReportGenerator.printSoilTicket(pl, soilTicketIDList, languageID, dialogCode);
        }
    }

    /**
     * Prints the given statements; attachInvoices and printInvoiceDate are not used
     */
    public void printStatements(CallbackObject pl, List<Long> statementNumberList, int sortingType,
            boolean attachInvoices, long printInvoiceDate, String dialogCode) throws ServerArchipelException {
        // The attachInvoices and printInvoiceDate arguments are not passed on.
        Main.getBean(PrintStatementToTextFile.class).printStatements(pl, statementNumberList, sortingType,
                dialogCode);
    }

    /**
     * Get stops based on a list of route controls (from the interface)
     * 
     * @param sc          The selection criteria from the interface
     * @param rcIds       the list of route controls IDs
     * @return the list of stops
     * @throws ServerArchipelException
     */
    @Override
    public List<StopVO> getStopsForRCList(SelectionCriteria sc, List<Long> rcIds) throws ServerArchipelException {
        return billingService.getStopsForRCList(sc, rcIds);
    }

    @Override
    public List<Stop> getAllStopsForMaps(SelectionCriteria sc, long deliveredForRcID, boolean isSettlementActive)
            throws ServerArchipelException {
        return billingService.getAllStopsForMaps(sc, deliveredForRcID, isSettlementActive);
    }

    /**
     * Creates soil tickets for a list of route controls
     * 
     * @param pl            Progress Listener Object
     * @param routeControls List of route controls for which to create soil tickets
     * @param dialogCode    Dialog code passed on to the soil count processing
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void createSoilTickets(CallbackObject pl, List<RouteControl> routeControls, String dialogCode)
            throws ServerArchipelException {
        SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main
                .getBean(SettlementAndSoilCountProcessing.class);
        settlementAndSoilCountProcessing.createSoilTickets(pl, routeControls, dialogCode);
    }

    /**
     * Get all the turnover groups with the specific ledger accounts for the
     * given country and market segment - show only the active turnover groups.
     * 
     * @param countryID       - the country ID for which get ledger accounts
     * @param marketSegmentID - the market segment ID to which get the specific
     *                        ledger accounts
     * @return List of Turnover Groups with their specific ledger accounts
     * @throws ServerArchipelException
     */
    @Override
    public List<TurnoverGroup> getAllTurnoverGroupsWithSpLedgerAcc(long countryID, long marketSegmentID)
            throws ServerArchipelException {
        List<TurnoverGroup> allTurnoverGroupsWithSpLedgerAcc = new ArrayList<>();

        SelectionCriteria sc = new SelectionCriteria();
        // Only active turnover groups are returned; each gets its own specific ledger accounts for
        // the given country and market segment.
        sc.addCondition("active", 1, "Y", 9);
        List<TurnoverGroup> allTurnoverGroups = pdTurnoverGroup.getCollection(sc, false);
        Iterator<TurnoverGroup> it = allTurnoverGroups.iterator();
        while (it.hasNext()) {
            TurnoverGroup tg = it.next();
            tg.setLedgerAccounts(
                    pdLedgerAcctsPerTurnovergroup.loadAllSpecific(countryID, marketSegmentID, tg.getID()));
            allTurnoverGroupsWithSpLedgerAcc.add(tg);
        }
        return allTurnoverGroupsWithSpLedgerAcc;
    }

    /**
     * Insert or update all the specific ledger accounts specified in list.
     * 
     * @param specificLedgerAccounts - the specific ledger accounts to insert or
     *                               update
     * @throws ServerArchipelException
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void storeAllSpecificLedgerAccounts(List specificLedgerAccounts) throws ServerArchipelException {
        pdLedgerAcctsPerTurnovergroup.storeAllSpecific(specificLedgerAccounts);
    }

    /**
     * Get one Turnover Group with the specific ledger accounts for the given
     * TurnoverGroup, country and market segment.
     * 
     * @param countryID       - the country ID for which get ledger accounts
     * @param marketSegmentID - the market segment ID to which get the specific ledger
     *                        accounts
     * @param turnoverGroupID - the turnover group ID
     * @return Turnover Group with their specific ledger accounts
     * @throws ServerArchipelException
     */
    @Override
    public TurnoverGroup getTurnoverGroupWithSpLedgerAcc(long countryID, long marketSegmentID, long turnoverGroupID)
            throws ServerArchipelException {
        TurnoverGroup tg = new TurnoverGroup(turnoverGroupID);
        pdTurnoverGroup.loadInfo(tg);
        tg.setLedgerAccounts(
                pdLedgerAcctsPerTurnovergroup.loadAllSpecific(countryID, marketSegmentID, tg.getID()));
        return tg;
    }

    /**
     * Cancel generated Invoices for a List Route Controls
     * 
     * @param pl            Progress Listener Object
     * @param routeControls List of Route Controls
     * @param dialogCode    Dialog code for the progress listener
     * @return the number of manual invoices, -1 if the list of route controls is
     *         empty
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public int cancelGeneratedInvoices(CallbackObject pl, List<RouteControl> routeControls, String dialogCode)
            throws ServerArchipelException {
        final ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl,
                dialogCode, "CancelGeneratedInvoices", getSession(), true);
        int countManualInvoices = 0;
        int cancelRedeliveryInvoice = 0;
        final boolean hasModuleVertexTax = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
        final boolean hasModuleCreditFlow = systemSettingsAndModulesMgr.hasModule(ABSModules.CREDITFLOW);
        final boolean isSettlementActive = systemSettingsAndModulesMgr
                .getBooleanSettingValue("SETTLEMENTACTIVE");

        /*
         * 0 redelivery invoices are not handled separately, 1 disconnect redelivery
         * invoices, other positive values skip redelivery invoices
         */
        try {
            cancelRedeliveryInvoice = systemSettingsAndModulesMgr
                    .getIntSettingValue("CANCELREDELIVERYINVOICE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "Error getting system setting CANCELREDELIVERYINVOICE");
            cancelRedeliveryInvoice = 0;
        }

        try {
            proxyPL.startProcess();
            countManualInvoices = cancelGeneratedInvoicesTraitement(proxyPL, routeControls, countManualInvoices,
                                                                        cancelRedeliveryInvoice, hasModuleVertexTax, hasModuleCreditFlow, isSettlementActive);
        } catch (ResourceBusyException ex) {
            String message = "Error: Invoice Cancellation Process was already started"
                    + (hasModuleVertexTax ? " or route is being processed by Vertex" : "") + ". ";
            proxyPL.setErrorMessage(message + ex.getMessage());
            ExceptionHandlerServer.handle(new ServerArchipelException(message));
            return countManualInvoices;
        } catch (ServerArchipelException e) {
            proxyPL.setMessage("Error: " + e.getMessage());
            ExceptionHandlerServer.handle(e);
            return countManualInvoices;
        } finally {
            // The process is ended in every case, including on the early returns above.
            proxyPL.endProcess(getSession());
        }
        return countManualInvoices;
    }

    /**
     * Cancels the generated invoices of each route control in the list.
     * 
     * @return the number of manual invoices, -1 if the list of route controls is
     *         empty
     * @throws ServerArchipelException
     */
    public int cancelGeneratedInvoicesTraitement(ProxyCallbackProgressListenerWithLogger proxyPL, List<RouteControl> routeControls,
                                                    int countManualInvoices, int cancelRedeliveryInvoice, boolean hasModuleVertexTax, 
                                                    boolean hasModuleCreditFlow, boolean isSettlementActive) throws ServerArchipelException {

        // An empty or null list returns -1 before any lock is taken or progress bar set, so
        // callers can tell it apart from zero manual invoices.
        if (ABSCollectionsUtils.isEmpty(routeControls)) {
            return -1;
        }

        final boolean hasUnfCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
        proxyPL.setNoOfUnitsBar(routeControls.size());

        List<Long> routeControlIDList = routeControls.stream().map(rc -> rc.getID()).collect(Collectors.toList());
        // All route controls are locked before any is processed; a lock held elsewhere surfaces as
        // ResourceBusyException in cancelGeneratedInvoices, which reports it and returns the count
        // so far.
        pdRouteControl.lockRouteControls(routeControlIDList);

        for (RouteControl routeControl : routeControls) {
            proxyPL.setRouteControlID(routeControl.getID());
            // Route controls already transferred to a PDA are reported and skipped; the progress
            // bar is not advanced for them.
            if (billingService.hasTransferredtoPDA(routeControl)) {
                proxyPL.setErrorMessage(MessageFormat.format(getResourceBundle().getString("msgFailed_to_Cancel_Route_PDA_Transferred"),
                                                                routeControl.getRoute().getRouteNumber(),
                                                                routeControl.getDrivingDate().toString()));
                continue;
            }
            // skip cancellation while the route's finalization is in progress
            if (hasUnfCustom && routeControlFinalizationService.hasFinalizationInProgress(routeControl.getID())) {
                proxyPL.setErrorMessage(MessageFormat.format(getResourceBundle().getString("msgRouteSkippedCancellationFinalizationInProgress"),
                                                                routeControl.getRoute().getRouteNumber(),
                                                                routeControl.getDrivingDate().toString()));
                continue;
            }
            pdRoute.loadInfo(routeControl.getRoute());
            proxyPL.setMessage(
                    getResourceBundle().getString("msgRoute_control_from_date") + " "
                            + routeControl.getDrivingDate() + " " +
                            getResourceBundle().getString("msgRoute") + " "
                            + routeControl.getRoute().getRouteNumber());
            List<InvoiceHeader> generatedInvoices = null;
            List<InvoiceHeader> manualInvoices = null;
            List<InvoiceHeader> reDelivInvoices = null;
            // With setting 0, invoices are fetched by route control only and no redelivery list is
            // built; otherwise the driving date is also passed and, for positive values,
            // redelivery invoices are fetched separately.
            if (cancelRedeliveryInvoice == 0) {
                generatedInvoices = pdInvoiceHeader
                        .getGeneratedInvoiceHeaders(routeControl.getID());
                manualInvoices = pdInvoiceHeader
                        .getManualInvoiceHeaders(routeControl.getID());
            } else {
                generatedInvoices = pdInvoiceHeader
                        .getGeneratedInvoiceHeaders(routeControl.getID(),
                                routeControl.getDrivingDate(), false);
                manualInvoices = pdInvoiceHeader
                        .getManualInvoiceHeaders(routeControl.getID(), routeControl.getDrivingDate(),
                                false);
                if (cancelRedeliveryInvoice > 0) {
                    reDelivInvoices = pdInvoiceHeader
                            .getRedelivInvoiceHeaders(routeControl.getID(),
                                    routeControl.getDrivingDate());
                }
            }

            final boolean existGeneratedInvoices = generatedInvoices != null && !generatedInvoices.isEmpty();
            final boolean existManualInvoices = manualInvoices != null && !manualInvoices.isEmpty();
            final boolean existRedeliverInvoices = reDelivInvoices != null && !reDelivInvoices.isEmpty();
            // A route control with nothing to cancel still gets its after-cancel update, so its
            // status moves on even without invoices.
            if (!existGeneratedInvoices && !existManualInvoices && !existRedeliverInvoices) {
                proxyPL.setMessage("\t" + getResourceBundle().getString("msgNo_generated_invoices."));
                pdRouteControl.updateRouteControlAfterCancelInvoice(routeControl);
                proxyPL.incrementBar();
                continue;
            }
            // The subunit bar counts every invoice of the three lists so each processed or skipped
            // invoice advances it once.
            int countInvoices = 0;
            if (existGeneratedInvoices) {
                countInvoices += generatedInvoices.size();
            }
            if (existManualInvoices) {
                countInvoices += manualInvoices.size();
                countManualInvoices += manualInvoices.size();
            }
            if (existRedeliverInvoices) {
                countInvoices += reDelivInvoices.size();
            }
            proxyPL.setNoOfSubunitsBar(countInvoices);
            // Any failure for this route control leaves it unchanged: the after-cancel update,
            // soil count start date reset and document queue removal only run when every step
            // succeeded.
            boolean error = false;
            if (existManualInvoices) {
                try {
                    if (!hasModuleCreditFlow && !hasModuleVertexTax) {
                        disconnectInvoicesAndShowMessage(proxyPL, manualInvoices);
                    } else {
                        // With a credit flow or Vertex tax module active, manual invoices whose
                        // tax status is 5 are left connected; only the rest are disconnected.
                        List<InvoiceHeader> invoiceWithTaxStatusDifferentThanSuccessful = manualInvoices
                                .parallelStream().filter(ih -> ih.getTaxStatus() != 5)
                                .collect(Collectors.toList());
                        if (!invoiceWithTaxStatusDifferentThanSuccessful.isEmpty()) {
                            disconnectInvoicesAndShowMessage(proxyPL, invoiceWithTaxStatusDifferentThanSuccessful);
                            if (hasModuleVertexTax) {
                                updateVertexBatchStatusAndVertexQuoteBatchID(
                                        invoiceWithTaxStatusDifferentThanSuccessful,
                                        routeControl.getID());
                            }
                        }
                        // Only invoices whose tax status is not 5 were disconnected above, so
                        // those left connected are taken back out of the manual count. Example: 4
                        // manual invoices, 1 with status 5, gives 4 - 3 = 1 subtracted.
                        countManualInvoices -= manualInvoices.size() - invoiceWithTaxStatusDifferentThanSuccessful.size();
                    }
                } catch (Exception e) {
                    error = true;
                    proxyPL.setMessage(getResourceBundle()
                            .getString("msgFailed_to_disconnect_invoice") + " " + e.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(e,
                             getResourceBundle().getString("msgFailed_to_disconnect_invoice"));
                }

            }
            if (existGeneratedInvoices) {
                List<InvoiceHeader> invoiceHeadersToUpdateForVertex = new ArrayList<>();
                // Each generated invoice is cancelled on its own; one failure marks the route
                // control as failed but the loop goes on with the next invoice.
                for (InvoiceHeader invoiceHeader : generatedInvoices) {
                    try {
                        billingService.cancelInvoiceHeader(invoiceHeader);
                        if (hasModuleVertexTax) {
                            invoiceHeadersToUpdateForVertex.add(invoiceHeader);
                        }
                        proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " "
                                + invoiceHeader.getInvoiceNumber() + " "
                                + getResourceBundle().getString("msgCancelled"));
                    } catch (Exception e) {
                        error = true;
                        proxyPL.setMessage(getResourceBundle()
                                .getString("msgFailed_to_cancel_invoice") + " "
                                + invoiceHeader.getInvoiceNumber() + " " + e.getMessage());
                        ExceptionHandlerServer.handleWithLogOnly(e,
                                 getResourceBundle().getString("msgFailed_to_cancel_invoice"));
                    }
                    proxyPL.incrementSubUnitsBar();
                }
                // Vertex batch status is updated once per route control, only for invoices that
                // were actually cancelled.
                if (hasModuleVertexTax && !invoiceHeadersToUpdateForVertex.isEmpty()) {
                    updateVertexBatchStatusAndVertexQuoteBatchID(invoiceHeadersToUpdateForVertex,
                            routeControl.getID());
                }
            }
            // Setting value 1 disconnects redelivery invoices; any larger value only lists them as
            // skipped and leaves them attached.
            if (existRedeliverInvoices && cancelRedeliveryInvoice > 0) {
                if (cancelRedeliveryInvoice == 1) {
                    try {
                        disconnectInvoicesAndShowMessage(proxyPL, reDelivInvoices);
                    } catch (Exception e) {
                        error = true;
                        proxyPL.setMessage(getResourceBundle()
                                .getString("msgFailed_to_disconnect_invoice") + " " + e.getMessage());
                        ExceptionHandlerServer.handleWithLogOnly(e,
                                 getResourceBundle().getString("msgFailed_to_disconnect_invoice"));
                    }
                } else {
                    printMessageForEachInvoiceHeader(proxyPL, reDelivInvoices,
                            getResourceBundle().getString("msgSkipped"));
                }
            }
            if (!error) {
                pdRouteControl.updateRouteControlAfterCancelInvoice(routeControl);
                // The soil count start date is reset only when the soil count status is not 1.
                if (routeControl.getSoilcountstatus() != 1) {
                    pdStop.updateSoilCountStartDateByRouteControlId(routeControl.getID());
                }
                if (isSettlementActive) {
                    pdRouteDocumentGenerationQ.deleteRouteAfterCancelInvoice(routeControl);
                }
            }
            proxyPL.incrementBar();
        }
        // Totals are recomputed for every route control in the list, including those skipped or
        // failed, after the loop.
        pdInvoiceHeader.updateRouteControlTotalAmountsFromInvoiceHeader(routeControls);
        return countManualInvoices;
    }

    /**
     * Adds the given message for each invoiceHeader in the list to the progress listener
     *
     * @param proxyPL listener
     * @param invoices list of invoice
     * @param message string
     */
    public void printMessageForEachInvoiceHeader(ProxyCallbackProgressListenerWithLogger proxyPL, List<InvoiceHeader> invoices, String message){
        for (InvoiceHeader ih : invoices) {
            proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " "
                    + ih.getInvoiceNumber() + " " + message);
        }
        // The subunit bar moves by the whole list size at once, matching one step per invoice in
        // the count set by the caller.
        proxyPL.incrementSubUnitsBar(invoices.size());
    }

    /**
     * Disconnects the invoices and adds a message for each invoiceHeader to the progress listener
     *
     * @param proxyPL listener
     * @param invoices list of invoice
     */
    public void disconnectInvoicesAndShowMessage(ProxyCallbackProgressListenerWithLogger proxyPL, List<InvoiceHeader> invoices) throws ServerArchipelException {
        // Messages are written before the disconnect, so they show up even if the disconnect then
        // fails.
        printMessageForEachInvoiceHeader(proxyPL, invoices, getResourceBundle().getString("msgDisconnected"));
        pdInvoiceHeader.disconnectListOfIHFromRCAndStop(
                invoices.parallelStream().map(PersistentObject::getID).collect(Collectors.toList()), true);

    }
    /**
     * <ul>
     * <li>Update the vertex batch status of the IH which are being canceled</li>
     * <li>Set the routeControl_extraInfo.vertexquotebatchid to null so we can generate the quote again</li>
     * </ul>
     * 
     * @param invoiceHeadersList
     * @param routeControlID 
     * @throws ServerArchipelException
     */
    public void updateVertexBatchStatusAndVertexQuoteBatchID(List<InvoiceHeader> invoiceHeadersList, long routeControlID)
            throws ServerArchipelException {

        // Update the vertex batch status of the IH which are being canceled
        int rowsUpdated = pdInvoiceHeader.updateVertexBatchStatus(
                invoiceHeadersList.parallelStream().map(InvoiceHeader::getInvoiceNumber).collect(Collectors.toList()));
        // Set the routeControl_extraInfo.vertexquotebatchid to null so we can generate
        // the quote again
        if (rowsUpdated > 0) {
            pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", Long.valueOf(routeControlID), "VERTEXQUOTEBATCHID", null, 1);
        }
    }
    
     /**
     * Returns the first route stop for the given route and customer
     *
     * @param customerID
     * @param routeID
     * @return The route stop
     * @throws ServerArchipelException
     */
    public RouteStop getFirstRouteStopForRouteAndCustomer(long customerID, long routeID)
            throws ServerArchipelException {
        RouteStop rs = pdRouteStop.getRouteStopForCustomerForRoute(customerID, routeID);
        // Returns null when the customer has no stop on the route; the depot is loaded only when
        // the route has one.
        if (rs != null) {
            pdRouteStop.load(rs);
            if (rs.getRoute().getDepot() != null) {
                pdDepot.loadInfo(rs.getRoute().getDepot());
            }
        }
        return rs;
    }
    
     /**
     * Wraps the callback in a progress listener and calls getConsolidatedInvoicesToPrint
     * with the two additional flags set to false.
     *
     * @throws ServerArchipelException
     */
    public List<InvoiceHeader> getConsolidatedInvoicesToPrint(CallbackObject pl, boolean onlyPrint, long linvoiceDate,
            long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber,
            long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate,
            long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate,
            boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices,
            boolean fillWeekStatistics, boolean downPaymentInvoices) throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        // Both added flags are passed as false.
        return getConsolidatedInvoicesToPrint(proxyPL, onlyPrint, linvoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber,
                fromInvoiceNumber, toInvoiceNumber, lfromInvoiceDate, ltoInvoiceDate, excludeCustomersInCluster, lTestInvoicesDate,
                printInvoices, includeExternalInvoices, includePayByInvoices, fillWeekStatistics, false, false, downPaymentInvoices);
    }
	
	/**
	 * This method gets all invoices that already exist in the DB.
	 * If not, calls to generate them.
	 * @param linvoiceDate Invoices Date.
	 * @param clusterID Cluster ID
	 * @param frequencyID Frequency ID
	 * @param minCustomerNumber Minimum Customer Number
	 * @param maxCustomerNumber Maximum Customer Number
	 * @param onlyPrint If true does not generate the invoices,
	 * 					only gets already generated invoices
	 * @param fromInvoiceNumber From Invoice Number
	 * @param toInvoiceNumber To Invoice Number
	 * @param fromInvoiceDate From Invoice Date
	 * @param toInvoiceDate To Invoice date
	 * @param includeExternalInvoices If additional external invoices will be generated
	 * @param testInvoicesDate If user wishes to print test invoices for hidden lines
	 * @param fillWeekStatistics If week statistics will be filled
	 * @param printInvoices If process will print invoices.
	 * @param finalizeRevenueInvoices if flag is set a revenue invoice is to be finilized.
	 * @param postRevenueToLedger parameter for posting invoices to ledger in the invoices printing process.
	 * @param proxyPL ProxyCallbackProgressListener - Thread clone and for this reason
	 * 					The object is passed as a parameter 
	 * 					to the method called with the proxy.
	 * @return  List of invoices
	 * @throws ServerArchipelException
	 */
	public List<InvoiceHeader> getConsolidatedInvoicesToPrint(ProxyCallbackProgressListener proxyPL,
			                                                  boolean onlyPrint,
			                                                  long linvoiceDate,
			                                                  long clusterID,
			                                                  long frequencyID,
			                                                  long minCustomerNumber,
			                                                  long maxCustomerNumber,
			                                                  long fromInvoiceNumber,
			                                                  long toInvoiceNumber,
			                                                  long lfromInvoiceDate,
			                                                  long ltoInvoiceDate,
			                                                  boolean excludeCustomersInCluster,
			                                                  long lTestInvoicesDate,
			                                                  boolean printInvoices,
			                                                  boolean includeExternalInvoices,
			                                                  boolean includePayByInvoices,
			                                                  boolean fillWeekStatistics,
			                                                  boolean finalizeRevenueInvoices,
			                                                  boolean postRevenueToLedger,
			                                                  boolean downPaymentInvoices)
			                                                  throws ServerArchipelException{
		Date invoiceDate		    = ABSDateUtils.fromLongToDate(linvoiceDate);
		Date fromInvoiceDate	    = ABSDateUtils.fromLongToDate(lfromInvoiceDate);
		Date toInvoiceDate		    = ABSDateUtils.fromLongToDate(ltoInvoiceDate);
		Date testInvoicesDate      = ABSDateUtils.fromLongToDate(lTestInvoicesDate);
		
		InvoiceConsolidatedGenerator invGenerator = Main.getBean(InvoiceConsolidatedGenerator.class);
		invGenerator.initializeInvoiceLineTypes();
		
		if (!onlyPrint){
			List<InvoiceHeader> genInvoices = invGenerator.generateInvoices(proxyPL, 
					                                                        invoiceDate,
							                                                clusterID,
							                                                frequencyID,
							                                                minCustomerNumber,
							                                                maxCustomerNumber,
							                                                excludeCustomersInCluster,
							                                                testInvoicesDate,
							                                                printInvoices,
							                                                includeExternalInvoices,
							                                                includePayByInvoices,
							                                                finalizeRevenueInvoices,
							                                                postRevenueToLedger,
							                                                fillWeekStatistics,
							                                                downPaymentInvoices);
			// fillWeekStatistics is called through the proxy so that it runs the transactional way,
			// and only once invoices have been generated
			if (fillWeekStatistics && finalizeRevenueInvoices && genInvoices != null && !genInvoices.isEmpty()){
				// The call goes through the proxy rather than this, so that the fillWeekStatistics
				// transactional settings apply. It runs only when both flags are set and at least
				// one invoice was generated, so a null or empty result never reaches it.
				runThroughProxy(this).fillWeekStatistics(genInvoices, finalizeRevenueInvoices);				
			}
			return genInvoices;
		}
		else {
			// In print-only mode with printing switched off there is nothing to do, so callers
			// must handle a null result.
			if (!printInvoices){
				return null;
			}
			
			// The progress process is started here only if the caller has not already started one.
			// This lets the listener be shared with an earlier generation step.
			try {
				// open the process if it is not started yet
				if (!proxyPL.isProcessStarted()) proxyPL.startProcess();
				
				invGenerator.writeSelections(proxyPL, invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber, toInvoiceNumber, fromInvoiceDate, toInvoiceDate);
				
				proxyPL.setMessage(getResourceBundle().getString("msgFindInvoices"));
				// The bar has one unit, and it is advanced once after the single query, which
				// fills it.
				proxyPL.setNoOfUnitsBar(1); // only one unit
				List data = pdInvoiceHeader.getConsolidatedInvoicesToPrint(invoiceDate, 
	                                                                       clusterID, 
	                                                                       frequencyID, 
	                                                                       minCustomerNumber, 
	                                                                       maxCustomerNumber, 
	                                                                       fromInvoiceNumber, 
	                                                                       toInvoiceNumber, 
	                                                                       fromInvoiceDate, 
	                                                                       toInvoiceDate,
	                                                                       appServerCache.getStatusID("IN", "2", getSession().getLocale()),
	                                                                       excludeCustomersInCluster,
	                                                                       includeExternalInvoices, 
	                                                                       includePayByInvoices, 
	                                                                       finalizeRevenueInvoices);	
				proxyPL.incrementBar();                                                         
				// An empty or null result is still returned as is. Only a message is shown, and no
				// exception is thrown.
				if(data == null || data.isEmpty()){
					proxyPL.setMessage(getResourceBundle().getString("msgNoInvoiceFound"));
				}
				return data;
			}finally{
				// the process stays open when revenue invoices are finalized
				if (!finalizeRevenueInvoices) proxyPL.endProcess(getSession());
			}
		}
	}
	
	/**
	 * This method only gets already existing invoices from DB.
	 * @param linvoiceDate Invoices date
	 * @param clusterID Cluster ID
	 * @param frequencyID Frequency ID
	 * @param minCustomerNumber Minimum Customer Number
	 * @param maxCustomerNumber Maximum Customer Number
	 * @param fromInvoiceNumber From Invoice Number
	 * @param toInvoiceNumber To Invoice Number
	 * @param lfromInvoiceDate From Invoice Date
	 * @param ltoInvoiceDate To Invoice Date
	 * @param includeExternalInvoices If additional external invoices will be generated
	 * @param invoiceBusinessUnitId Business unit id if invoices are to be created only for this business unit.
	 *        user is allowed to choose (and is existing in a single plant environment) "-1" business
	 *        unit for all invoices without commercial cases.
	 * @param finalizeRevenueInvoices if flag is set a revenue invoice is to be finilized.
	 * @return List of invoices
	 * @throws ServerArchipelException
	 */
	public List<InvoiceHeader> getConsolidatedInvoices(long linvoiceDate, 
			                                  long clusterID,
			                                  long frequencyID,
	                                          long minCustomerNumber,
	                                          long maxCustomerNumber,
	                                          long fromInvoiceNumber,
	                                          long toInvoiceNumber,
	                                          long lfromInvoiceDate,
	                                          long ltoInvoiceDate,
			                                  boolean excludeCustomersInCluster,
			                                  boolean includeExternalInvoices,
			                                  boolean includePayByInvoices,
			                                  boolean finalizeRevenueInvoices,
			                                  boolean emailInvoiceProcess,
			                                  long invoiceBusinessUnitId)
			                                  throws ServerArchipelException{
		Date fromInvoiceDate = ABSDateUtils.fromLongToDate(lfromInvoiceDate);
		Date toInvoiceDate = ABSDateUtils.fromLongToDate(ltoInvoiceDate);
		Date invoiceDate = ABSDateUtils.fromLongToDate(linvoiceDate);
		
		return pdInvoiceHeader.getConsolidatedInvoicesToPrint(invoiceDate, 
				                                              clusterID,
				                                              frequencyID,
				                                              minCustomerNumber,
				                                              maxCustomerNumber,
				                                              fromInvoiceNumber,
				                                              toInvoiceNumber,
				                                              fromInvoiceDate,
				                                              toInvoiceDate,
				                                              appServerCache.getStatusID("IN", "2", getSession().getLocale()),
				                                              excludeCustomersInCluster, 
				                                              includeExternalInvoices, 
				                                              includePayByInvoices, 
				                                              finalizeRevenueInvoices,
				                                              emailInvoiceProcess,
				                                              invoiceBusinessUnitId
				                                              );
	}
	
	/**
	 * Cancels the miscellaneous charge
	 * @param id Miscellaneous Charge ID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void cancelMiscellaneousCharge(long id)throws ServerArchipelException{
		// A cancel does not delete the row. It sets CHARGESTATUS to 1, which marks the charge as
		// cancelled.
		pdMiscellaneousCharge.updateColumn("MISCELLANEOUSCHARGE", "CHARGESTATUS", id, Integer.valueOf(PDMiscellaneousCharge.STATUS_CANCELLED));
	}
	
	/**
	 * Gets all information about a Soil Count
	 * @param scID Soil Count ID
     * @param loadCirculatingInventory if the soil count is for cirrculating inventory 
     * @param fromSoilCountEntryPerConsPoint boolean if this method is called
     *        from Soil Count Entry per Consumption Point
	 * @return Soil Count object
	 * @throws ServerArchipelException
	 */
	public PersistentObject getSoilCount(long scID, 
                                         boolean loadCirculatingInventory,
                                         boolean fromSoilCountEntryPerConsPoint,
                                         boolean calledFromCleanroomBatch,
                                         long washingProcessID,
                                         long cleanroomBatchID) 
                                         throws ServerArchipelException{

		SoilCount obj = new SoilCount(scID);
		pdSoilCount.loadInfo(obj);
		List<SoilCountLine> allLines = pdSoilCountLine.loadAll(obj.getID(), true, -1L,  
                                                               obj.getDistributionPoint().getID(), 
                                                               obj.getCountDate(),
                                                               false,
                                                               calledFromCleanroomBatch,
                                                               washingProcessID, 
                                                               cleanroomBatchID,
                                                               fromSoilCountEntryPerConsPoint);
		obj.setAllSoilLines(allLines);
		
		return obj;
	}
	
	/**
	 * Gets the products that can be in the soil count
	 * @param customerID Customer ID
     * @param ldate Counting date
	 * @return List of products
	 * @throws ServerArchipelException
	 */
	public List<Product> getProductsForSoilCount(long customerID, 
			                               long ldate) throws ServerArchipelException{
		return  pdProductListPerCustomer.getProductsForSoilCount(customerID, ABSDateUtils.fromLongToDate(ldate));
	}
	
	/**
	 * Gets the sizes that can be in the soil count
	 * @param customerID Customer ID
     * @param ldate Counting date
	 * @return List of sizes
	 * @throws ServerArchipelException
	 */
	public List<SizeDefinition> getSizesForSoilCount(long customerID,
			                                         long ldate,
			                                         long productID) throws ServerArchipelException{
		return  pdProductListPerCustomer.getSizesForSoilCount(customerID, ABSDateUtils.fromLongToDate(ldate), productID);
	}
	
	/**
	 * Gets the products that can be in the soil count from wash price table
	 * @param customerID Customer ID
     * @param ldate Counting date
	 * @return List of products
	 * @throws ServerArchipelException
	 */
	public List<Product> getProductsForSoilCountFromWashPriceTable(long customerID, 
			                               long ldate) throws ServerArchipelException{
		return  pdProductListPerCustomer.getProductsForSoilCountFromWashPriceTable(customerID, ABSDateUtils.fromLongToDate(ldate));
	}
	public List<SizeDefinition> getSizesForSoilCountFromWashPriceTable(long customerID,
			                                         long ldate,
			                                         long productID) throws ServerArchipelException{
		return  pdProductListPerCustomer.getSizesForSoilCountFromWashPriceTable(customerID, ABSDateUtils.fromLongToDate(ldate), productID);
	}
	
	/**
	 * Gets the soil count for this distribution point and date and calculates.
	 * If it does not exist it will create a new soil count.
	 * @param dipID Distribution Point ID
	 * @param customerID Customer ID
	 * @param ldate Count Date
     * @param loadCirculatingInventory if the soil count is for cirrculating inventory
	 * @return Soil Count Object
	 * @throws ServerArchipelException
	 */
	public SoilCount getSoilCount(long dipID, 
			                      long customerID,
			                      long ldate,
			                      boolean loadCirculatingInventory) 
			                      throws ServerArchipelException{
		// get database settings
		String companyShortName = databaseSettingsCache.getCompanyShortName();
		if (companyShortName == null) {
			companyShortName = "";
		}
		boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
		
		SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
		return settlementAndSoilCountProcessing.getSoilCount(dipID, customerID, ldate, loadCirculatingInventory, isBDE);
	}
	
	/**
	 * Create Soil Count if it's not already exist.
	 * Called from Touch Screen program
	 * @param bagTagID bag Tag ID
	 * @param distributionPointID
	 * @return Soil Count Object
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public SoilCount getOrCreateSoilCountForBagTagScan(long bagTagID, long distributionPointID) throws ServerArchipelException{
		return pdSoilCount.getOrCreateSoilCountForBagTagScan(bagTagID, distributionPointID);
	}
	
	/**
	 * Updates the soil count lines 
	 * @param soilCount List of soil count lines
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)	
	public void updateAndProcessSoilCountLinesForTs(SoilCount soilCount) throws ServerArchipelException{
		if (soilCount == null){
			return;
		}
		Iterator<SoilCountLine> it = soilCount.getAllSoilLines().iterator();
		while (it.hasNext()){
			SoilCountLine scl = it.next();
			if (scl.getDbFlag() == 'I'){
				scl.setID(pdSoilCountLine.create(scl));
			}
			if (scl.getCounted() > 0){
				pdSoilCountLine.updateSoilCountLine(scl.getID(), 3, scl.getCounted()); 
			}
			if (scl.getAbused() > 0){
				pdSoilCountLine.updateSoilCountLine(scl.getID(), 4, scl.getAbused());
			}
		}
		// The second pass runs over the same lines after the database writes are done. It copies
		// the counts into the keypad and abuse totals and flags every line 'U', so
		// processCompleteSoilCount treats them as updates and not new inserts.
		Iterator<SoilCountLine> ite = soilCount.getAllSoilLines().iterator();		
		while (ite.hasNext()){
			SoilLine stl = ite.next();
			//Copy KeyPad count to SoilCount object in case of doing directly an update
			if (stl.getCountKeyPad() == -999){
				stl.setCountKeyPad(stl.getCounted());
			}else if(stl.getCounted() != -999){
				stl.setCountKeyPad(stl.getCountKeyPad() + stl.getCounted());
			}
            // The abuse total follows the same -999 rule, but the abused value is always added
            // when the total is set. There is no -999 guard on abused here.
            if (stl.getCountAbused() == -999){
				stl.setCountAbused(stl.getAbused());
			}else{
				stl.setCountAbused(stl.getCountAbused() + stl.getAbused());
			}
            stl.setDbFlag('U');
		}
		billingService.processCompleteSoilCount(soilCount, false, false, -1, null, -1);
	}
	

	/**
	 * Calculates and processes the soil count lines of a bag tag soil count
	 * @param soilCount List of soil count lines
	 * @param customerID if customerID =-1 the customerID 
     * will be taken from department    
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)	
	public void updateAndProcessSoilCountLinesForTsBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException{
		
		this.billingService.calculateSoilCountLines(soilCount, customerID);
		billingService.processCompleteSoilCountBagTag(soilCount, customerID);
	}
	
	/**
	 * Updates the soil count lines for the given place and date
	 * @param soilCount List of soil count lines
	 * @param customerID if customer ID -1 the customer id 
     * will be taken from department
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)	
	public void updateSoilCountLinesForTsBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException{
		// The steps run in this order. Lines are calculated, then stored, and then the bag tag is
		// marked sorted and its stop processed. Finally the route control's SOILCOUNTSTATUS is set
		// to 2, but only if the bag tag has a route control.
		this.billingService.calculateSoilCountLines(soilCount, customerID);
		pdSoilCountLine.storeAll(soilCount.getID(), soilCount.getAllSoilLines());
		pdBagTag.updateSortedBagTag(soilCount.getBagTag().getID());
		pdStop.processScanBagTag(soilCount.getBagTag().getID());
		RouteControl rc = pdBagTag.getBagTagRouteControl(soilCount.getBagTag().getID());
		if(rc != null){
			pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", rc.getID(),Integer.valueOf(2));
		}
	}
	
	/**
	 * Updates soil count line for a TS
	 * @param slID Soil Count line ID
	 * @param col Type column to update (2-Reserve, 3-Counted, 4-Abused)
	 * @param qty Qty to update
	 * @return The updated Soil Count Line
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public SoilCountLine updateSoilCountLine(long slID, int col, int qty)
                                             throws ServerArchipelException{
			return pdSoilCountLine.updateSoilCountLine(slID, col, qty);  
	}
	
	/**
	 * Adds a soil count line and creates a contact manager record based on the value of col parameter.
	 * This is used from the Soil Count screen in Regular Mode
	 * @param obj SoilCountLine to create
	 * @return Soil Count Line Id
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public long addSoilCountLine(PersistentObject obj, boolean createContactRecord, boolean createSoilCountRecord) throws ServerArchipelException{
		// we should only use this method if only either the soil count
		// or the contact record is created (otherwise we call genericCreate)
		if (!createContactRecord && !createSoilCountRecord){
			// When neither flag is set, this is a plain generic create with no header lookup and
			// no contact record.
			return genericCreate(obj);
		}
		
		SoilCountLine scl = (SoilCountLine)obj;
		long id = -1;
		
		//In case of creation of a Soil Count we need to create also
		//the Soil Count Header
		if (createSoilCountRecord && scl.getSoilCount().getID() <= 0){
			SoilCount soilCount = scl.getSoilCount();
			long scID = pdSoilCount.getUnique(soilCount);
			if(scID <= 0){
				scID = pdSoilCount.create(soilCount);
			}
			soilCount.setID(scID);
			scl.setSoilCount(soilCount);
		}
		
		id = pdSoilCountLine.create(scl);
		scl.setID(id);
		if (createContactRecord){
			// The keypad quantity is read before scl is reloaded below, because the reloaded line
			// for the contact manager replaces this object.
			int qty = scl.getCountKeyPad();
			//Crete Contact Manager record for this product/size/sorting method
			BusinessUnit bu = getSession().getCurrentBusinessUnit();
			boolean hasCMgr = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTACTMANAGER);
			// A contact record is created only when the contact manager module is present and the
			// business unit's CreateContactCOG setting is 1 or 3. It is also skipped when the
			// customer already has a product list entry for this product, size and finishing
			// method on the count date.
			if (hasCMgr && (bu.getCreateContactCOG() == 1 || bu.getCreateContactCOG() == 3)){
				scl = pdSoilCountLine.getLineForContactManager(id);
				//Check if there is a SLA for this product for this customer
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(scl.getSoilCount().getCountDate(),
																									 scl.getSoilCount().getDistributionPoint().getDepartment().getCustomer().getID(),
																									 scl.getProduct().getID(),
																									 scl.getSizeDefinition().getID(),
																									 scl.getFinishingMethod().getID(),
																									 -1, 
																									 false);
				if (plpc == null){
					billingService.createContactForSoilCount(scl.getSoilCount().getDistributionPoint(), 
							                                 scl.getSoilCount().getCountDate(), 
	                                                         scl.getProduct().getCode(),
	                                                         scl.getSizeDefinition().getCode(),
	                                                         scl.getFinishingMethod().getCode(),
	                                                         qty, 0);
				}
			}
		}
		return id;
	}
	
	/**
	 * Update route to "ready for transfer" which status is marked so we can change the 'readyForTran' flag.
	 * 
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
    public void updateRoutesReadyForMarkedTransfer(List<RouteControl> routes, int option, boolean packingNoteObligated)
    		throws ServerArchipelException {    	
		billingService.updateRoutesReadyForMarkedTransfer(routes, option, packingNoteObligated);
	}
    
	/**
	 * Update route to "ready for transfer" which status is marked so we can change the 'readyForTran' flag.
	 */
	@AbsTransactional(doCommit=true)
	public void updateRoutesReadyForMarkedTransferRO(List<RouteControl> routes, int option, 
		boolean packingNoteObligated)
		throws ServerArchipelException {    	
		billingService.updateRoutesReadyForMarkedTransfer(routes, option, packingNoteObligated);
	}
	
	/**
	 * 
	 * @param stops: stops for be moved.
	 * @param ldestDate: destination driving date.
	 * @param destRoute: destination route.
	 * @param originalRoutPackingStatus: Route packing status, packing status before stops are moved.
	 * @param originalRCDrivingDate: original driving date.
	 * @param sourceStockroomLocID: Source stockroom location ID,
	 * 					it is used on moving INCOMINGS or OUTGOINGS, -1 for otherwise move
	 * @param targetStockroomLocID: Target stockroom location ID,
	 * 					it is used on moving INCOMINGS or OUTGOINGS, -1 for otherwise move
	 * @return true if exists any packing note or work order that which will be resetet to status 1 
	 * 			as a result of moving stops to another driving date OR true if exists any PN or WO that 
	 * 			was in status 1 before (without stop move). In both cases the packing notes/work orders must be
	 * 			relased by another user. In other cases method returns false. 
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public boolean moveStopsAndCheckIfExistsAnyLinkedPNsOrWOs(List<Stop> stops, 
			                                                  long ldestDate, 
			                                                  Route destRoute,
			                                                  int originalRoutPackingStatus,
			                                                  long originalRCDrivingDate,
			                                                  long sourceStockroomLocID,
			                                                  long targetStockroomLocID) 
			                                                  throws ServerArchipelException{
		return Main.getBean(StopProcessor.class).moveStopsAndCheckIfExistsAnyLinkedPNsOrWOs(stops, ldestDate, destRoute, originalRoutPackingStatus, originalRCDrivingDate, sourceStockroomLocID, targetStockroomLocID);
	}
	
	/**
	 * Cancels a stop.
	 * @param stopID Stop ID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void cancelStop(long stopID, boolean reactivateStop) throws ServerArchipelException{
		Main.getBean(StopProcessor.class).cancelStop(stopID, reactivateStop);
	}
	
	/**
	 * This method verify if the information in the routes have stops for delete
	 * When exist work orders or packing notes linked to this stops are not deleted
	 * @param routeControlList list of routes
	 * @param msgStop String
	 * @param msgForCustomer String
	 * @param msg String
	 * @param settingActionForBringStops user's setting how to handle stops with BRING by cancel a packing note 
	 * @return list of stops that can be delete
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public List<Stop> cancelBringStopNoDelivery(List<RouteControl> routeControlList, String msgStop, String msgForCustomer,
			String msg, int settingActionForBringStops) throws ServerArchipelException{
		
		List<Stop> list = new ArrayList<Stop>();
		// A setting of 1 asks the query for cancellable bring stops, while 2 and 3 use the other
		// query mode. Stops that still have linked work orders or packing notes are never
		// collected.
		List<Stop> stopList = pdRouteStop.getStopsSatusBring(routeControlList, settingActionForBringStops == 1);
		Iterator<Stop> it = stopList.iterator();
		while (it.hasNext()){
			Stop stop = it.next();	
			boolean existStop = pdWorkOrder.existWorkOrdersAndPackNotesForCancelStop(stop);
			if(!existStop){				
				// write a warning message to the database
				if(settingActionForBringStops == 3){
					String msgWarning = msgStop + " " + stop.getStopNumber() + " " + msgForCustomer + " " + stop.getCustomer().getNumber() + " " + msg;
					ExceptionHandlerServer.writeMessageToDatabase(2, getSession().getSysUserProfile().getName(), msgWarning, null, null);
				}
				list.add(stop);
			}
		}
		// With setting 1 the collected stops are cancelled, and with setting 2 they are deleted.
		// In both cases an empty list is returned, because nothing is left for the caller to
		// handle.
		if((settingActionForBringStops == 1 || settingActionForBringStops == 2) && !list.isEmpty()){
			cancelOrDeleteStop(list, settingActionForBringStops == 1);
			list = new ArrayList<>();
		}
		return list;
	}
	
	/**
	 * Cancels or deletes stops from list.
	 * Clean all tables with FK by stop id
	 * @param stopList stops for cancel or delete
	 * @param cancelOrDelete true to only update the stop status, false to remove the stops
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void cancelOrDeleteStop(List<Stop> stopList, boolean cancelOrDelete) throws ServerArchipelException{
		// Records linked to the stops are updated first and the stops themselves last. On delete,
		// the stop rows are removed only after every referencing table has been released, so
		// foreign keys do not block the removal.
		int sysSettingDeliveryDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
		boolean hasPWBBasis = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
		boolean ssPWBScanByRoute = systemSettingsAndModulesMgr.getBooleanSettingValue("PWBSCANBYROUTE"); 
		
		// update straightEvenRecords
		pdStraightEvenReturn.updateRecordsForCancelStop(stopList);
		// update Packing notes
		pdPackingNote.updatePackingNotesForCancelStop(stopList);
		// update delivery scans
		pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(stopList, -1);
		
		// Client delivery notes are touched only when the PWB basis module is present and scanning
		// by route is enabled.
		if(hasPWBBasis && ssPWBScanByRoute){
			// update client delivery notes
			pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(stopList);
		}
		
		// update unique items if DD is by uniqueItemsa
		if(sysSettingDeliveryDateDetermination == 1){
			pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(stopList, false, -1, -1, null, false);	
		}	
		
		// update work order
		pdWorkOrder.updateWorkOrdersForCancelStop(stopList);
		
		// cancel: only update the status of the stops; delete: free linked records and remove the stops
		if (cancelOrDelete){
			pdStop.updateStopsStatus(stopList, 1);
		}else{
			// free contact records
			pdContact.updateContactForCancelStop(stopList);
			// free invoice lines
			pdInvoiceHeader.updateInvoiceHeaderForCancelStop(stopList);
			// free pov histories
			pdProofOfVisitHistory.updateProofOfVisitForCancelStop(stopList);
			// unlink soil count
			pdStop.unlinkFromStop(stopList, "SOILTICKET");
			// remove stops
			pdStop.removeStops(stopList);
		}
	}
	
	/**
	 * Reactivates a stop.
	 * @param stopID Stop ID
	 * @param ldrivingDate stop's driving date
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void reactivateStop(long stopID, long ldrivingDate) throws ServerArchipelException{
		Date drivingDate = ABSDateUtils.fromLongToDate(ldrivingDate);
		Stop stop = new Stop(stopID);
		pdStop.loadInfo(stop);
		// reset the stop status
		stop.setStatus(0);
		pdStop.store(stop);
		
		// The route stop is optional and is loaded only if present. The route control must be
		// loaded because its plant is used below.
		if(stop.getRouteStop() != null){
			pdRouteStop.loadInfo(stop.getRouteStop());
		}
		pdRouteControl.loadInfo(stop.getRouteControl());
		
		pdStraightEvenReturn.updateRecordsForStop(stop.getCustomer().getID(), drivingDate, 
				stop.getID(), stop.getDeliveryPoint(), stop.getRouteControl().getPlant().getID());
	}
	
	//Sets the stopNumber for a given list of Stops
	@AbsTransactional(doCommit = true)
	public void autoOrderStops(List col) throws ServerArchipelException {
		// Sorting comes before the null check, so a null list fails here rather than returning
		// quietly. Stops with number 0 sort to the front, which the loop below relies on.
		Collections.sort(col, new StopComparator());

		if ((col == null) || (col.isEmpty())) return;

		for (int i = 0; i < col.size(); i++) {
			Stop stop = (Stop) col.get(i);

			if (stop.getStopNumber() == 0) { //No valid number
				int found = 0;
				long dp1 = 0;
				long dp2 = 0;
				if (stop.getDeliveryPoint() != null)
					dp1 = stop.getDeliveryPoint().getID();
				
				// Scanning runs from the end toward i, so the last assignment wins. A
				// same-customer, same-delivery-point match is taken whenever one exists. Otherwise
				// found falls back to the customer's last stop, because that one is seen first.
				for (int j = col.size() - 1; j > i; j--) {
					Stop movableStop = (Stop) col.get(j);
					// dp2 is not reset for each candidate, so a stop without a delivery point
					// keeps the previous candidate's ID.
					if (movableStop.getDeliveryPoint() != null)
						dp2 = movableStop.getDeliveryPoint().getID();
						
					if ((stop.getCustomer().getID() == movableStop.getCustomer().getID()) && (dp1 == dp2)) {
						found = j + 1;
					} else if ((stop.getCustomer().getID() == movableStop.getCustomer().getID()) && (found == 0)) { //If there is no stop for the same delivery point, use the customer's last stop
						found = j + 1;
					}
				}
				// found is one past the index of the target stop, so inserting at found puts this
				// stop directly after it. Removing at i afterwards still hits the right element
				// because found is always greater than i. The i-- then revisits the element that
				// slid into position i.
				if (found > 0) {
					// Setting -1 marks the stop as handled, so it is not picked up again after
					// being moved further down the list.
					stop.setStopNumber(-1);
					col.add(found,stop);
					col.remove(i);
					i--;
				}
			}
		}
		
		Iterator it = col.iterator();
		int j = 0;
		while (it.hasNext()) {
			Stop stop = (Stop) it.next();

			// Numbers go up in steps of 5 to leave gaps for later inserts, but the first two both
			// get 1: j=0 gives max(1,0)=1 and j=1 gives 5. The sequence is 1, 5, 10, 15.
			stop.setStopNumber(Math.max(1, j * 5));
			pdStop.store(stop);
			// The stop number is copied onto the packing notes, client delivery notes and work
			// orders of this stop. Every place that changes a stop number repeats these three
			// updates.
			pdPackingNote.updatePackingNotesForStopNumber(stop.getID(), stop.getStopNumber());
			pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop.getID(), stop.getStopNumber());
			pdWorkOrder.updateWorkOrderForStopNumber(stop.getID(), stop.getStopNumber());
			j++;
		}
	}

	/**
	 * Orders stops by ascending stop number. Equal numbers compare as 0, so their relative order
	 * comes from the stable Collections.sort.
	 */
	private static class StopComparator implements Comparator, Serializable {

		public int compare(Object o1, Object o2) {
			Stop stop1 = (Stop) o1;
			Stop stop2 = (Stop) o2;
			
			if (stop1.getStopNumber() > stop2.getStopNumber())
				return 1;
			else if (stop1.getStopNumber() < stop2.getStopNumber())
				return -1;
			else
				return 0;
		}
	}

	//Swaps two stops
	@AbsTransactional(doCommit = true)
	public void swapStops(Stop stop1, Stop stop2) throws ServerArchipelException {
		try {
			int stopnr1 = stop1.getStopNumber();
			int stopnr2 = stop2.getStopNumber();

			// Both stops are stored and their dependent documents updated within one committed
			// transaction. A RecordChangedException on either stop is rethrown with the
			// locked-stop message.
			stop1.setStopNumber(stopnr2);
			pdStop.store(stop1);
			pdPackingNote.updatePackingNotesForStopNumber(stop1.getID(), stopnr2);
			pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop1.getID(), stopnr2);
			pdWorkOrder.updateWorkOrderForStopNumber(stop1.getID(), stopnr2);

			stop2.setStopNumber(stopnr1);
			pdStop.store(stop2);
			pdPackingNote.updatePackingNotesForStopNumber(stop2.getID(), stopnr1);
			pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop2.getID(), stopnr1);
			pdWorkOrder.updateWorkOrderForStopNumber(stop2.getID(), stopnr1);

		} catch (RecordChangedException rce) {
			throw new RecordChangedException(rce.getPOUpdateInfo(), getResourceBundle().getString("Stop_is_locked"), rce);
		}
	}

	/**
	 * Returns null when the customer has no route stop for the date, or when it has no unassigned
	 * stops. Returns new RouteStop(0) when one of the customer's stops on that route stop has
	 * status 1 or 2. Returns new RouteStop(-1) when stops exist but none is in that state and
	 * stops with route stop -1 exist. Returns the route stop itself when it has no stops yet.
	 */
	public RouteStop getFirstRouteStopWithoutStop(long routeControlID, long visitDate, long customerID, long deliveryPointID,
		long routeID) throws ServerArchipelException {
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		//Check if there is a RouteStop today for this customer and this deliverypoint
		RouteStop routeStop = deliverySchemesProcedures.getRouteStopForCustomer(ABSDateUtils.fromLongToDate(visitDate), customerID,
			deliveryPointID, routeID);

		if (routeStop == null) {
			return (null);
		} else {
			RouteStop emptyRs = null;
			//Read all Stops for this truckRouteControl with the routestop and customer of the selected order
			List stops = this.pdStop.getStopsPerRouteStop(routeStop.getID(), routeControlID, customerID); //Check if there are RouteStops with stop
			if ((stops == null) || stops.isEmpty()) //No Stops on the corresponding routestop
				emptyRs = routeStop;
			else {
				for (Object o : stops) {
					Stop stop = (Stop) o;
					if (stop.getStatus() == 1 || stop.getStatus() == 2)
						return (new RouteStop(0)); //A stop of customer is in delivery
				}
			}
			if (emptyRs == null) {
				// A route stop ID of -1 looks up this customer's stops on the route control that
				// are not tied to a route stop.
				stops = this.pdStop.getStopsPerRouteStop(-1, routeControlID, customerID);
				if ((stops != null) && !stops.isEmpty())
					return (new RouteStop(-1));
				else return null;
			} else {
			return (emptyRs); // There is no stop of the customer that has been delivered
			}
		}
	}

	//Set the order for all stops of a truckroutecontrol
	@AbsTransactional(doCommit = true)
	public void renumberStops(long routeControlID) throws ServerArchipelException {
		// Stops with a number greater than 0 keep it. Each stop numbered 0 gets the next free
		// number above the previous one assigned, skipping numbers already in use. For example,
		// with used numbers {1,2,5} and three unnumbered stops, those stops get 3, 4 and 6.
		List<Stop> stops = this.pdStop.getCollectionToAutoOrder(routeControlID, false);
		if ((stops == null) || stops.isEmpty())
			return;

		Iterator<Stop> it = stops.iterator();
		// Holds boxed Integers, so contains(prevStopNr) compares by value against the autoboxed
		// int.
		List<Object> stopsNr = new ArrayList<Object>();

		while (it.hasNext()) {
			Stop stop = it.next();
			if (stop.getStopNumber() > 0)
				stopsNr.add(stop.getStopNumber());
		}

		it = stops.iterator();
		int prevStopNr = 0;

		while (it.hasNext()) {
			Stop stop = it.next();
			if (stop.getStopNumber() == 0) {
				prevStopNr++;
				while (stopsNr.contains(prevStopNr))
					prevStopNr++;
				stop.setStopNumber(prevStopNr);
				// Recording the new number keeps later unnumbered stops from reusing it.
				stopsNr.add(prevStopNr);
				this.pdStop.store(stop);
				pdPackingNote.updatePackingNotesForStopNumber(stop.getID(), prevStopNr);
				pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop.getID(), prevStopNr);
				pdWorkOrder.updateWorkOrderForStopNumber(stop.getID(), prevStopNr);
			}
		}
	}

	public boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException {
		return billingService.checkAppendixGarmentCharges(invHeaderID);
	}

	public List<Boolean> checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException {
		return billingService.checkAppendixGarmentCharges(invHeaderID, languageCode);
	}

	public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException {
		return billingService.checkAppendixToBeReturnedGarments(customerNumber, languageCode, invHeaderId);
	}

	public boolean checkAppendixInvoiceAdditions(long invHeaderID, String languageCode) throws ServerArchipelException {
		return billingService.checkAppendixInvoiceAdditions(invHeaderID, languageCode);
	}

	public void exportInvoicesToEDIFakt(CallbackObject pl, long masterAccountID, long lfromDate, long ltoDate) throws ServerArchipelException {
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		
		// The progress listener is always ended, even after cancellation or failure. Cancellation
		// is swallowed so that it ends the export without an error.
		try {
			proxyPL.startProcess();
			EDIFaktSystem ediFaktSystem = Main.getBean(EDIFaktSystem.class);
			ediFaktSystem.exportInvoicesToEDIFakt(proxyPL, masterAccountID, ABSDateUtils.fromLongToDate(lfromDate), toDate);
		} catch (ProcessCancelledException e) {
			// nothing to do
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	public void exportInvoicesToEDIFaktOIO(CallbackObject pl, boolean exportedFromScheduledProcess, int ediMethod, long newFromDate,
		long newToDate, long minDebtorNr, long maxDebtorNR, long minPayByNR, long maxPayByNR, long minInvoiceFrequency, long maxInvoiceFrequency,
		String minCluster, String maxCluster) throws ServerArchipelException {

		Date fromDate = ABSDateUtils.fromLongToDate(newFromDate);
		Date toDate = ABSDateUtils.fromLongToDate(newToDate);

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			EDIFaktSystem ediFaktSystem = Main.getBean(EDIFaktSystem.class);
			ediFaktSystem.exportInvoicesToEDIFaktOIO(proxyPL, null, ediMethod, fromDate, toDate, minDebtorNr, maxDebtorNR, minPayByNR,
					maxPayByNR, minInvoiceFrequency, maxInvoiceFrequency, minCluster, maxCluster, -1);
		} catch (ProcessCancelledException e) {
			// nothing to do
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	public void exportInvoicesToAvenance(CallbackObject pl, long masterAccountID, long lfromDate, long ltoDate)
			throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		try {
			proxyPL.startProcess();
			ExportInvoicesToAvenance exportInvoicesToAvenance = Main.getBean(ExportInvoicesToAvenance.class);
			exportInvoicesToAvenance.exportInvoicesToAvenance(proxyPL, masterAccountID, ABSDateUtils.fromLongToDate(lfromDate),
					ABSDateUtils.fromLongToDate(ltoDate));
		} catch (ProcessCancelledException e) {
			// nothing to do
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	public InvoiceHeader getMinSplitupInvoice(long invoiceHeaderID) throws ServerArchipelException {
		InvoiceHeader minInvoice = new InvoiceHeader(invoiceHeaderID);
		this.pdInvoiceHeader.loadInfo(minInvoice);
		// Only invoices with a split-up code belong to a split-up group. Otherwise there is
		// nothing to resolve.
		if (minInvoice.getSplitUpCode() == null)
			return (null);
		
		List<InvoiceHeader> invoicesSplitUp = this.pdInvoiceHeader.getAddSplitUpInvoices(minInvoice.getID(),
			minInvoice.getCustomer().getID(), minInvoice.getInvoiceDate(), minInvoice.getInvoiceFrequency().getID(), minInvoice
				.getInvoiceBusinessUnit().getID());

		// Picks the group member with the lowest invoice number, starting from the requested
		// invoice itself.
		Iterator<InvoiceHeader> it = invoicesSplitUp.iterator();
		while (it.hasNext()) {
			InvoiceHeader ih = it.next();
			if (ih.getInvoiceNumber() < minInvoice.getInvoiceNumber())
				minInvoice = ih;
		}
		
		minInvoice = (InvoiceHeader) this.pdInvoiceHeader.getInvoiceInfoForExport(minInvoice);
		
		return (minInvoice);
	}

	@AbsTransactional(doCommit = true)
	public List<InvoiceAppendix> getAppendixesToPrintForInvoice(long invoiceID, boolean reprint, boolean exceptAcceptGiro) throws ServerArchipelException {
		return this.pdInvoiceHeader.getAppendixesToPrintForInvoice(invoiceID, 0, reprint, exceptAcceptGiro);
	}
	
	@AbsTransactional(doCommit = true)
	public List<InvoiceAppendix> getAppendixesToPrintForInvoice(long invoiceID, int appendixType, boolean reprint, boolean exceptAcceptGiro) throws ServerArchipelException {
		return this.pdInvoiceHeader.getAppendixesToPrintForInvoice(invoiceID, appendixType, reprint, exceptAcceptGiro);
	}
	
	@AbsTransactional(doCommit = true)
	public List<InvoiceAppendix> getAppendixesToPrintForInvoice(long invoiceID, boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect) throws ServerArchipelException {
		return this.pdInvoiceHeader.getAppendixesToPrintForInvoice(invoiceID, 0, reprint, exceptAcceptGiro, onlyDirect);
	}
	
	@AbsTransactional(doCommit = true)
	public void deleteSafetyCheckPerTruck(long parentID, long safetyCheckID) throws ServerArchipelException {
		this.pdSafetyCheckPerTruck.removeSafetyCheckPerTruck(parentID, safetyCheckID);
	}

	public int settleCreditCardTransactions(CallbackObject pl, Map<RemitBatch, List<Long>> cctsPerRB, long buID)
			throws ServerArchipelException {
		try {

			// Returns the processor's result code. A cancelled run is reported as 3.
			int result = ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().settleTransactions(pl, cctsPerRB, buID, null, null);
			return (result);
		} catch (ProcessCancelledException e) {
			return 3;
		}
	}

	@AbsTransactional(doCommit = true)
	public List<InvoiceHeader> finalizeInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		try {
			ArrayList<Object> oneInvoice = new ArrayList<Object>();
			oneInvoice.add(invoiceHeader.getID());
			InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);
			BusinessUnit invoiceBU = getSession().getCurrentBusinessUnit();
			// When the invoice belongs to another business unit, its unit and plant are loaded so
			// that finalization runs with the invoice's unit rather than the session's.
			if (invoiceHeader.getInvoiceBusinessUnit().getID() != getSession().getCurrentBusinessUnit().getID()) {
				pdBusinessUnit.loadInfo(invoiceHeader.getInvoiceBusinessUnit());
				pdPlant.loadInfo(invoiceHeader.getInvoiceBusinessUnit().getPlant());
				invoiceBU = invoiceHeader.getInvoiceBusinessUnit();
			}
			return invoiceFinalization.finalizeInvoices(null, oneInvoice, -1, -1, -1, -1, null, true, true, true, null, true, false, -1, -1, false, false, false, -1, invoiceBU, false, false, false);
		} catch (IOException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
			return new ArrayList<>();
		}
	}

	public CreditCardTransaction findCreditCardTransaction(long arTransactionID) throws ServerArchipelException {
		try {
			return billingService.findCreditCardTransaction(arTransactionID);
		} catch (ExhaustedResultSetException e) {
			return null;
		}
	}
	
	public boolean isLastGeneratedInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		return this.pdInvoiceHeader.isLastGeneratedInvoice(invoiceHeader);
	}

	public boolean isOpenCashApplication(long creditInvoiceID, InvoiceHeader originalInvoiceHeader) throws ServerArchipelException {
		return this.pdInvoiceHeader.isOpenCashApplication(creditInvoiceID, originalInvoiceHeader);
	}
	
	public boolean hasHouseRouteOnCurrentPlant() throws ServerArchipelException {
		return this.pdRoute.hasHouseRouteOnCurrentPlant();
	}
	
	public boolean hasSpecialInvoiceLineType(long customerID, long specialChargeID) throws ServerArchipelException {
		return this.pdCustomerSpecialCharge.hasSpecialInvoiceLineType(customerID, specialChargeID);
	}

	public boolean hasUnSettledInvoiceLine(String specialChargeCode) throws ServerArchipelException {
		return this.pdInvoiceLine.hasUnSettledInvoiceLine(specialChargeCode);
	}
	
	public InvoiceHeader getInvoiceHeaderByNumber(long nr) throws ServerArchipelException {
		return billingService.getInvoiceHeaderByNumber(nr);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateColumn(String tableName, String columnName, long id, Object value, int sqlType) throws ServerArchipelException {
		this.pdCustomer.updateColumn(tableName, columnName, id, value, sqlType);
	}
	
	public void updateEmailStatusReadyToBeSent(long id) throws ServerArchipelException {
		SendDeliveryNotesByEmail sendReportsByEmail = Main.getBean(SendDeliveryNotesByEmail.class);
		sendReportsByEmail.updateEmailStatusForPackingNote(new PackingNote(id));
	}

	public String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, int documentType)
	throws ServerArchipelException {
		return this.writeSendInvoicesLog(pl, logName, msg, documentType, false);
	}
	
	public String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, int documentType, boolean addCallbackMessage)
		throws ServerArchipelException {

		return EmailInvoicesProcess.writeSendInvoicesLog(pl, logName, msg, documentType, addCallbackMessage);
	}

	public List<MailMessage> sendInvoice(CallbackObject pl, String logName, long invoiceHeaderID, int documentType)
		throws ServerArchipelException {
		EmailInvoicesProcess emailInvoicesProcess = Main.getBean(EmailInvoicesProcess.class);
		ArrayList<MailMessage> mailMessageLog = new ArrayList<MailMessage>();
		// run with transaction
		int status = runThroughProxy(this).sendInvoice(pl, logName, invoiceHeaderID, documentType, emailInvoicesProcess, mailMessageLog);
		// update email status
		if (status > 0) {
			// A status of 0 or less leaves the email status unchanged.
			emailInvoicesProcess.updateEmailStatus(invoiceHeaderID, status);
		}
		return mailMessageLog;
	}

	@AbsTransactional(doCommit = true)
	public int sendInvoice(CallbackObject pl, String logName, long invoiceHeaderID, int documentType,
		EmailInvoicesProcess emailInvoicesProcess, List<MailMessage> mailMessageLog) throws ServerArchipelException {
		return emailInvoicesProcess.sendInvoice(pl, logName, invoiceHeaderID, documentType, mailMessageLog);
	}

	@AbsTransactional(doCommit = true)
	public List<MailMessage> sendAllInvoices(CallbackObject pl, String logName, List<InvoiceHeader> invoices, int documentType,
		String dlgName) throws ServerArchipelException {
		EmailInvoicesProcess emailInvoicesProcess = Main.getBean(EmailInvoicesProcess.class);
		return emailInvoicesProcess.sendAllInvoices(pl, logName, invoices, documentType, getSession(), pdInvoiceHeader,
				pdBusinessUnit, dlgName, null, null, null, pdCustomer);
	}

	public List<InvoiceHeader> getAddSplitUpInvoices(long invoiceHeaderID, long delToCustomerID, long linvoiceDate, long invoiceFrequencyID,
		long invoiceBusinessUnitID, int actionType, String statusCode, boolean checkInvoiceDate, boolean ignoreInvoiceNumberZero) throws ServerArchipelException {

		Date invoiceDate = ABSDateUtils.fromLongToDate(linvoiceDate);
		return this.pdInvoiceHeader.getAddSplitUpInvoices(invoiceHeaderID, delToCustomerID, invoiceDate, invoiceFrequencyID,
			invoiceBusinessUnitID, actionType, statusCode, checkInvoiceDate, ignoreInvoiceNumberZero);
	}

	public List<CustomerProductTaxTurnoverDef> getAllCustomerProductTaxTurnoverDefs(long customerID, long productID) throws ServerArchipelException {
		return pdCustomerProductTaxDef.getAllCustomerProductTaxTurnoverDefs(customerID, productID);
	}

    //-----------------------------------------------------------------
    // Mutators
    //-----------------------------------------------------------------

    /**
     * This method stores the customer tax and turnover definition for
     * a specific customer and product
     *
     * @param po is the <code>CustomerProductTaxTurnoverDef</code> object
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void storeCustomerProductTaxTurnoverDefs(PersistentObject po)
            throws ServerArchipelException {
        CustomerProductTaxTurnoverDef cpttd =
                (CustomerProductTaxTurnoverDef) po;
        // Replace-all for tax rows: every tax definition for this customer and product is deleted
        // first, then one row is recreated per non-null tax. A tax left null therefore ends up
        // with no row.
        pdCustomerProductTaxDef.deleteCustomerProductTax(cpttd.getCustomerID(),
                cpttd.getProduct().getID());
        if (cpttd.getRentTax() != null) {
            CustomerProductTaxDef cptd = new CustomerProductTaxDef();
            cptd.setCustomer(new Customer(cpttd.getCustomerID()));
            cptd.setProduct(cpttd.getProduct());
            // Type codes 1 to 5 stand for rent, wash, replacement, sales and wash COG, in that
            // order. The same codes appear on the turnover group rows, so both must stay in step.
            cptd.setType(1);
            cptd.setTaxGroup(cpttd.getRentTax());

            pdCustomerProductTaxDef.create(cptd);
        }
        if (cpttd.getWashTax() != null) {
            CustomerProductTaxDef cptd = new CustomerProductTaxDef();
            cptd.setCustomer(new Customer(cpttd.getCustomerID()));
            cptd.setProduct(cpttd.getProduct());
            cptd.setType(2);
            cptd.setTaxGroup(cpttd.getWashTax());

            pdCustomerProductTaxDef.create(cptd);
        }
        if (cpttd.getReplacementTax() != null) {
            CustomerProductTaxDef cptd = new CustomerProductTaxDef();
            cptd.setCustomer(new Customer(cpttd.getCustomerID()));
            cptd.setProduct(cpttd.getProduct());
            cptd.setType(3);
            cptd.setTaxGroup(cpttd.getReplacementTax());

            pdCustomerProductTaxDef.create(cptd);
        }
        if (cpttd.getSalesTax() != null) {
            CustomerProductTaxDef cptd = new CustomerProductTaxDef();
            cptd.setCustomer(new Customer(cpttd.getCustomerID()));
            cptd.setProduct(cpttd.getProduct());
            cptd.setType(4);
            cptd.setTaxGroup(cpttd.getSalesTax());

            pdCustomerProductTaxDef.create(cptd);
        }
        if (cpttd.getWashCOGTax() != null) {
            CustomerProductTaxDef cptd = new CustomerProductTaxDef();
            cptd.setCustomer(new Customer(cpttd.getCustomerID()));
            cptd.setProduct(cpttd.getProduct());
            cptd.setType(5);
            cptd.setTaxGroup(cpttd.getWashCOGTax());

            pdCustomerProductTaxDef.create(cptd);
        }

        //Update turnover
        List<Object> turnovers = new ArrayList<Object>();

        if (cpttd.getRentTurnoverGroups() != null) {
            turnovers.addAll(cpttd.getRentTurnoverGroups());
        }

        if (cpttd.getWashTurnoverGroups() != null) {
            turnovers.addAll(cpttd.getWashTurnoverGroups());
        }

        if (cpttd.getReplacementTurnoverGroups() != null) {
            turnovers.addAll(cpttd.getReplacementTurnoverGroups());
        }

        if (cpttd.getSalesTurnoverGroups() != null) {
            turnovers.addAll(cpttd.getSalesTurnoverGroups());
        }

        if (cpttd.getWashCOGTurnoverGroups() != null) {
            turnovers.addAll(cpttd.getWashCOGTurnoverGroups());
        }

        for (Iterator<Object> it = turnovers.iterator(); it.hasNext();) {
            CustomerProductTogDef cptd = (CustomerProductTogDef) it.next();
            // A 'D' delete goes by customer, product, type and turnover group, so those four
            // values must identify one row.
            switch (cptd.getDbFlag()) {
            case 'D':
                pdCustomerProductTogDef.deleteCustomerProductTog(cptd
                        .getCustomer().getID(), cptd.getProduct().getID(),
                        cptd.getType(), cptd.getTurnoverGroup().getID());
                break;
            case 'I':
                pdCustomerProductTogDef.create(cptd);
                break;
            case 'U':
                pdCustomerProductTogDef.store(cptd);
                break;
            }
        }
    }

    public long getNoOfCustGDefTaxChangedForProduct(long productID,
            long newTaxID) throws ServerArchipelException {
        return pdProduct.getNoOfCustGDefTaxChangedForProduct(productID,
                newTaxID);
    }

    public long getNoOfCustGDefTaxChangedForInvoiceLineType(long invLineTypeID,
            long newTaxID) throws ServerArchipelException {
        return pdInvoiceLineType.getNoOfCustGDefTaxChangedForInvoiceLineType(
                invLineTypeID, newTaxID);
    }

    public long getNoOfCustGDefTaxChangedForSpecialCharge(
            long specialChargeID, long newTaxID) throws ServerArchipelException {
        return pdSpecialCharge.getNoOfCustGDefTaxChangedForSpecialCharge(
                specialChargeID, newTaxID);
    }

    /**
     * Method that generates the <code>TurnoverForecastHeaders</code>.
     *
     * @param pl
     * @param year
     * @param fromWeekNo
     * @param toWeekNo
     * @param skip
     * @param calledFromDialog
     * @throws ServerArchipelException
     */
    public void generateTurnoverForecast(CallbackObject pl, int year,
            int fromWeekNo, int toWeekNo, boolean skip, String calledFromDialog)
            throws ServerArchipelException {
        InvoiceGeneratorTurnoverForecast invoiceGeneratorTurnoverForecast = Main
                .getBean(InvoiceGeneratorTurnoverForecast.class);

        InvoiceParametersForTurnoverDTO invoiceParamForTurnoverDTO = new InvoiceParametersForTurnoverDTO();
        invoiceParamForTurnoverDTO.setCallbackobject(pl);
        invoiceParamForTurnoverDTO.setYear(year);
        invoiceParamForTurnoverDTO.setFromWeekNo(fromWeekNo);
        invoiceParamForTurnoverDTO.setToWeekNo(toWeekNo);
        invoiceParamForTurnoverDTO.setSkip(skip);

        invoiceParamForTurnoverDTO.setBusinessUnit(getSession()
                .getCurrentBusinessUnit());
        // The forecast date is today's server date, not taken from the week range.
        invoiceParamForTurnoverDTO.setForecastDate(Date.valueOf(LocalDate.now()));
        invoiceParamForTurnoverDTO.setProcessingFileName("GenerateTurnoverForecast");

        // Every customer of the current business unit is selected. The range 0 to 999999999999
        // acts as no bound on customer number.
        List customers = pdCustomer.getCustomersToInvoice(-1L, 0L, 999999999999L,
                false, false, null, getSession().getCurrentBusinessUnit(), false);

        invoiceGeneratorTurnoverForecast.doGenerate(customers,
                invoiceParamForTurnoverDTO);
    }

    public boolean hasTurnoverGroups(BusinessUnit businessUnit, int year,
            int fromWeek, int toWeek) throws ServerArchipelException {
        return pdTurnoverForecastHeader.hasTurnoverGroups(businessUnit, year,
                fromWeek, toWeek);
    }

    public PersistentObject getWeighingCategPerCustomerTaxDefinition(
            long weighingCategPerCustID) throws ServerArchipelException {
        WeighingCategoryPerCustomer wc = new WeighingCategoryPerCustomer(
                weighingCategPerCustID);
        pdWeighingCategoryPerCustomer.loadInfo(wc);
        pdWeighingCategoryPerCustomer.loadWeighingCategoryPerCustomerDetails(
                wc, true);
        return wc;
    }

    public List<CustomerSpecialCharge> getAllCustomerSpecialChargesTaxes(
            long customerID) throws ServerArchipelException {
        return pdCustomerSpecialCharge.loadAll(customerID, true);
    }

    public PersistentObject getCustomerSpecialChargeAndTaxes(long customerID,
            long specialChargeID) throws ServerArchipelException {
        CustomerSpecialCharge csc = new CustomerSpecialCharge(specialChargeID);
        csc.setCustomer(new Customer(customerID));
        pdCustomerSpecialCharge.loadCustomerSpecialCharge(csc, true);
        return csc;
    }

    public List<CustomerInvLineTypeTaxTurnoverDef> getCustomerInvLineTypeTaxTurnoverDef(
            long customerID, long invoiceLineTypeID)
            throws ServerArchipelException {
        return pdInvoiceLineType.getCustomerInvLineTypeTaxTurnoverDef(
                customerID, invoiceLineTypeID);
    }

    /**
     * Method that retrieves the last collected <code>ARTransaction</code>.
     */
    public ARTransaction getLastCollectedARTransaction(long customerID)
            throws ServerArchipelException {
        // Defaults to not-WMU.
        return getLastCollectedARTransaction(customerID, false);
    }

    /**
     * Method that retrieves the last collected <code>ARTransaction</code>.
     */
    public ARTransaction getLastCollectedARTransaction(long customerID,
            boolean isWMU) throws ServerArchipelException {
        return billingService
                .getLastCollectedARTransaction(customerID, isWMU);
    }

    /**
     * Method that retrieves the Aging for the selecting customers.
     */
    public ARAgingControlDTO getFinancialAggingInformation(SelectionCriteria sc)
            throws ServerArchipelException {
        return billingService.getFinancialAggingInformation(sc);
    }

    /**
     * This method stores customer invoiceLineType TAX and Turnover group
     * definitions.
     *
     * @param po is the <code>CustomerInvLineTypeTaxTurnoverDef</code> object
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void storeCustomerInvLineTypeTaxTurnoverDef(PersistentObject po)
            throws ServerArchipelException {

        CustomerInvLineTypeTaxTurnoverDef obj = (CustomerInvLineTypeTaxTurnoverDef) po;
        // The tax definition for this customer and invoice line type is always removed. It is
        // recreated only when a tax is supplied, so a null tax clears it.
        pdCustomerInvLineTypeTaxDef.removeCustomerInvLineTypeTaxDef(obj
                .getCustomer().getID(), obj.getInvLineType().getID());
        if (obj.getTax() != null) {
            pdCustomerInvLineTypeTaxDef.create(obj.getTax());
        }

        if (obj.getTurnovergroups() != null) {
            for (Iterator it = obj.getTurnovergroups().iterator(); it.hasNext();) {
                CustomerInvLineTypeTogDef tg = (CustomerInvLineTypeTogDef) it.next();
                // Turnover groups follow the same 'D'/'I'/'U' flag rules as for products. A delete
                // uses the header's customer and line type, not the values on the row itself.
                switch (tg.getDbFlag()) {
                case 'D':
                    pdCustomerInvLineTypeTogDef
                            .removeCustomerInvLineTypeTogDef(obj.getCustomer()
                                    .getID(), obj.getInvLineType().getID(), tg
                                    .getTurnoverGroup().getID());
                    break;
                case 'I':
                    pdCustomerInvLineTypeTogDef.create(tg);
                    break;
                case 'U':
                    pdCustomerInvLineTypeTogDef.store(tg);
                    break;
                }
            }
        }
    }

    public void checkInvoicePrintingForWebSecurity(int invoiceType,
            long invoiceNumber, long webCustomerID)
            throws ServerArchipelException {
        long custID = -1;
        long payByCustID = -1;
        long arTransBillTo = -1;

        // look up the customers linked to the invoice
        try {
            custID = pdInvoiceHeader.getCustomerInvoiceByNumberAndType(
                    invoiceType, invoiceNumber);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        try {
            payByCustID = pdInvoiceHeader.getPayByCustomerFromInvoiceNumberAndType(invoiceType,
                    invoiceNumber);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        try {
            arTransBillTo = pdARTransaction
                    .getARTransBillToCustID(invoiceNumber);
        } catch (ServerArchipelException awex) {
            ExceptionHandlerServer.handleWithLogOnly(awex, "");
        }
        // The three lookups fail independently: a failed lookup is only logged and leaves its id
        // at -1. Access is refused only when none of the three ids matches, so one match out of
        // three is enough.
        if (custID <= 0 && payByCustID <= 0 && arTransBillTo < 0) {
            // No data only when every lookup came back empty. The invoice and pay-by ids also
            // count as empty at 0, while the AR bill-to id counts as empty only below 0.
            throw new NoDataFoundException("", "");
        }

        // The web customer may print the invoice if it is the invoice customer, the pay-by
        // customer or the AR bill-to customer. Any other caller gets a security exception, even
        // though the invoice exists.
        if (custID != webCustomerID && payByCustID != webCustomerID
                && arTransBillTo != webCustomerID) {
            throw new ABSSecurityException();
        }

    }

    /**
     * Generates <code>Invoice</code> for <code>CustomerSalesNote</code>.
     *
     * @param pl
     * @param workOrders
     * @param invoiceDate
     * @param calledFromDialog
     * @throws ServerArchipelException
     */
    public List<InvoiceHeader> generateSalesNotesInvoices(CallbackObject pl, List workOrders, long invoiceDate, String calledFromDialog) throws ServerArchipelException
    {
        try
        {
            // Settlement active sends the work orders to the US sales-note generator; otherwise
            // they go to the EU one. Any exception is passed to the handler and an empty list is
            // returned instead of an error.
            if (systemSettingsAndModulesMgr.isSettlementActive(getSession()))
            {
                return generateSalesNotesInvoicesUS(pl, workOrders, invoiceDate);
            }
            else
            {
                return generateSalesNotesInvoices(pl, workOrders, invoiceDate);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            return new ArrayList<InvoiceHeader>();
        }
    }

    public List<InvoiceHeader> generateSalesNotesInvoices(CallbackObject pl,List workOrders, long invoiceDate) throws ServerArchipelException {
        InvoiceGeneratorSalesNoteEU invoiceGeneratorSalesNote = Main.getBean(InvoiceGeneratorSalesNoteEU.class);

        InvoiceParametersForDirectInvoiceEUDTO invoiceParamForInvoiceGenSalesNoteDTO = new InvoiceParametersForDirectInvoiceEUDTO();
        invoiceParamForInvoiceGenSalesNoteDTO.setCallbackobject(pl);
        invoiceParamForInvoiceGenSalesNoteDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(invoiceDate));
        invoiceParamForInvoiceGenSalesNoteDTO.setProcessingFileName("CustomerSalesNoteInvoices");

        invoiceGeneratorSalesNote.doGenerate(workOrders, invoiceParamForInvoiceGenSalesNoteDTO);

        return invoiceGeneratorSalesNote.getInvoices();
    }

    public List<InvoiceHeader> generateSalesNotesInvoicesUS(CallbackObject pl,List workOrders, long invoiceDate) throws ServerArchipelException {
        InvoiceGeneratorSalesNoteUS invoiceGeneratorSalesNoteUS = Main.getBean(InvoiceGeneratorSalesNoteUS.class);

        InvoiceParametersForDirectInvoiceEUDTO invoiceParamForInvoiceGenSalesNoteDTO = new InvoiceParametersForDirectInvoiceEUDTO();
        invoiceParamForInvoiceGenSalesNoteDTO.setCallbackobject(pl);
        invoiceParamForInvoiceGenSalesNoteDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(invoiceDate));
        invoiceParamForInvoiceGenSalesNoteDTO.setProcessingFileName("GenerateSalesNotesInvoices");

        return invoiceGeneratorSalesNoteUS.doGenerate(workOrders, invoiceParamForInvoiceGenSalesNoteDTO);
    }

    /**
     * Builds an <code>ARTransaction</code> around the invoice or statement
     * header with the given number, with its debtor and billing info loaded.
     *
     * @param invoiceNr
     * @param invoice
     * @return
     * @throws ServerArchipelException
     */
    public PersistentObject getInvoiceHeaderStatementForRemittance(long invoiceNr, boolean invoice) throws ServerArchipelException {
        boolean debtorChanged = false;
        long id = 0;
        if (invoice) {
            // Document type 1 is an invoice and 2 is a statement. The id is looked up within the
            // session's current business unit.
            id = HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "INVOICENUMBER", invoiceNr, "DOCUMENTTYPE", 1, "INVOICEBUSINESSUNIT_ID", getSession().getCurrentBusinessUnit().getID());
        } else {
            id = HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "INVOICENUMBER", invoiceNr, "DOCUMENTTYPE", 2, "INVOICEBUSINESSUNIT_ID", getSession().getCurrentBusinessUnit().getID());
        }
        ARTransaction arTrans = new ARTransaction();

        InvoiceHeader obj = new InvoiceHeader(id);
        pdInvoiceHeader.loadInfo(obj);
        pdCustomer.loadInfo(obj.getDebtor());

        // get customerBillingInfo
        CustomerBillingInfo cbi = new CustomerBillingInfo(obj.getDebtor()
                .getID());
        try {
            pdCustomerBillingInfo.loadInfo(cbi);
        } catch (NoDataFoundException ndfe) {
            // nothing found
            cbi = null;
        }

        // With no billing info of its own, the debtor is switched to its bill-to customer, and
        // that customer's billing info must exist. Own debtor is then marked false.
        if (cbi == null) {
            obj.setDebtor(new Debtor(pdCustomer.getBillToCustomerID(obj
                    .getDebtor().getID())));
            pdCustomer.loadInfo(obj.getDebtor());
            cbi = new CustomerBillingInfo(obj.getDebtor().getID());
            pdCustomerBillingInfo.loadInfo(cbi);
            debtorChanged = true;
        } else {
            debtorChanged = false;
        }

        // pay by customer
        if (cbi.getPayByCustomer() != null) {
            pdCustomer.loadInfo(cbi.getPayByCustomer());
            Debtor debtor = cbi.getPayByCustomer().getDebtor();
            pdCustomer.loadInfo(debtor);
            obj.setDebtor(debtor);

            cbi = new CustomerBillingInfo(debtor.getID());
            pdCustomerBillingInfo.loadInfo(cbi);
        }

        obj.getDebtor().setCustomerBillingInfo(cbi);
        pdCurrency.loadInfo(obj.getDebtor().getCurrency());
        obj.getDebtor().setOwnDebtor(!debtorChanged);
        arTrans.setInvoiceHeader(obj);
        arTrans.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
        // Only statements gather their payments. With no payments found, the statement is marked
        // already paid before it is checked for apply.
        if (obj.getDocumentType() == PDStatementHeader.DOCUMENTTYPE_STATEMENT) {
            arTrans.setArTansactionsForPayments(pdARTransaction
                    .findPaymentsForStatement(invoiceNr));
            if (arTrans.getPayments() == null) {
                obj.setAlreadyPaid(true);
            }
            pdARTransaction.checkStatementForApply(obj);
        }
        return arTrans;

    }

    /**
     * Get the ArTrans from the database, or build one when none is found
     *
     * @param invoiceNr
     * @param invoice
     *            true: invoice, false: statement
     * @param loadArtrans
     * @param filterForBU
     * @return
     * @throws ServerArchipelException
     */
    public ARTransaction getInvoiceHeaderFromARTransactionForRemittance(
            long invoiceNr, boolean invoice, boolean loadArtrans, int filterForBU)
            throws ServerArchipelException {
        ARTransaction ar = null;
        if (invoice) {
            ar = pdARTransaction.getInvoiceHeaderFromARTransactionForRemittance(invoiceNr, 1, getSession().getCurrentBusinessUnit().getID(), loadArtrans, filterForBU);
        } else {
            ar = pdARTransaction.getInvoiceHeaderFromARTransactionForRemittance(invoiceNr, 2, getSession().getCurrentBusinessUnit().getID(), loadArtrans, filterForBU);
        }
        // If no AR transaction is stored, one is built from the invoice or statement header
        // instead.
        if (ar == null) {
            return (ARTransaction) getInvoiceHeaderStatementForRemittance(invoiceNr, invoice);
        }
        return ar;
    }

    @Override
	public boolean generateDirectEUInvoicesForDeliveryNotesNew(CallbackObject pl, boolean oneInvoiceForAll, BusinessUnit invoiceBU, List deliveryNotes, long linvoiceDate, String calledFromDialog, int tabNr, long debtorID) throws ServerArchipelException {
        // Sales-order handling applies when the caller is the SalesOrder dialog, or tab 4 of
        // MaintainDeliveryNotes. Every other caller gets the delivery-note generator.
        if (calledFromDialog.equals("SalesOrder") || (calledFromDialog.equals("MaintainDeliveryNotes") && tabNr == 4)) {
            InvoiceGeneratorSalesOrderFromDelNote invGenSalesOrder = Main.getBean(InvoiceGeneratorSalesOrderFromDelNote.class);
            InvoiceParametersForDirectInvoiceEUDTO invParamForSalesOrderDTO = new InvoiceParametersForDirectInvoiceEUDTO();
            invParamForSalesOrderDTO.setCallbackobject(pl);
            invParamForSalesOrderDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(linvoiceDate));
            invParamForSalesOrderDTO.setInvoiceBU(invoiceBU);
            // This flag separates a sales-order run from the delivery-note run below, which never
            // sets it. Here the notes go only as the doGenerate argument and are not stored on the
            // DTO.
            invParamForSalesOrderDTO.setForSalesOrder(true);
            invParamForSalesOrderDTO.setDebtorID(debtorID);
            invParamForSalesOrderDTO.setOneInvoiceForAll(oneInvoiceForAll);
            invParamForSalesOrderDTO.setProcessingFileName("GenerateDirectInvoices");
            invGenSalesOrder.doGenerate(deliveryNotes, invParamForSalesOrderDTO);

        } else {
            InvoiceGeneratorDeliveryNoteEU invoiceGeneratorDN = Main.getBean(InvoiceGeneratorDeliveryNoteEU.class);

            InvoiceParametersForDirectInvoiceEUDTO invParamForInvGenDelNoteDTO = new InvoiceParametersForDirectInvoiceEUDTO();
            // Unlike the sales-order branch, the notes are also stored on the DTO as well as
            // passed to doGenerate.
            invParamForInvGenDelNoteDTO.setDeliveryNotes(deliveryNotes);
            invParamForInvGenDelNoteDTO.setCallbackobject(pl);
            invParamForInvGenDelNoteDTO.setDebtorID(debtorID);
            invParamForInvGenDelNoteDTO.setOneInvoiceForAll(oneInvoiceForAll);
            invParamForInvGenDelNoteDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(linvoiceDate));
            invParamForInvGenDelNoteDTO.setInvoiceBU(invoiceBU);
            invParamForInvGenDelNoteDTO.setProcessingFileName("GenerateDirectInvoices");
            invoiceGeneratorDN.doGenerate(deliveryNotes, invParamForInvGenDelNoteDTO);
        }
        // The result is false on every path, whatever the generators did.
        return false;
    }

    @Override
	public boolean generateDirectEUInvoicesForDeliveryNotes(CallbackObject pl, boolean oneInvoiceForAll, BusinessUnit invoiceBU, List deliveryNotes, long linvoiceDate, String calledFromDialog, int tabNr, long debtorID) throws ServerArchipelException {

        // Only the first delivery note is inspected. If its invoice business unit differs from the
        // one passed in, that note's unit replaces it for the whole list. Later notes are never
        // compared. An empty list goes straight through with the caller's unit.
        Iterator<PackingNote> it = deliveryNotes.iterator();
        if (it.hasNext()) {
            PackingNote deliveryNote = it.next();
            if (invoiceBU.getID() != deliveryNote.getInvoiceBU().getID()) {
                // Loads the note's business unit before a session is built for it, so the session
                // is made from the unit's stored data.
                pdBusinessUnit.load(deliveryNote.getInvoiceBU());
                Session ds = billingService.makeDummySession(deliveryNote.getInvoiceBU());
                // Copies the caller's user profile onto the session built for the other business
                // unit, so both run under the same profile.
                ds.setSysUserProfile(getSession().getSysUserProfile());
                invoiceBU = deliveryNote.getInvoiceBU();
                return generateDirectEUInvoicesForDeliveryNotesNew(pl, oneInvoiceForAll, invoiceBU, deliveryNotes, linvoiceDate, calledFromDialog, tabNr, debtorID);
            }
        }
        return generateDirectEUInvoicesForDeliveryNotesNew(pl, oneInvoiceForAll, invoiceBU, deliveryNotes, linvoiceDate, calledFromDialog, tabNr, debtorID);
    }

	@Override
	@AbsTransactional(doCommit = true)
	public void autoOrderRouteStops(long routeID) throws ServerArchipelException {
		List<RouteStop> routeStops = pdRouteStop.loadAll(routeID);
		// A null or empty route stores nothing and leaves the route untouched.
		if ((routeStops != null) && (!routeStops.isEmpty())) {
			Iterator<RouteStop> it = routeStops.iterator();
			List<RouteStop> renumberredRouteStops = new ArrayList<RouteStop>();

			// Renumbers stops in the order returned by loadAll as 1, 5, 10, 15, and so on. Four
			// stops become 1, 5, 10, 15. The gaps of five leave room to insert stops later without
			// renumbering the whole route.
			int crtStopNr = 1;
			while (it.hasNext()) {
				RouteStop routeStop = it.next();
				routeStop.setStopNumber(crtStopNr);
				// The 'U' flag marks each stop as an update, so storeAll rewrites the existing
				// rows instead of inserting new ones.
				routeStop.setDbFlag('U');

				renumberredRouteStops.add(routeStop);

				// The first stop stays at 1 and jumps to 5, not 6, so every later stop number is a
				// multiple of five.
				if (crtStopNr == 1)
					crtStopNr = 5;
				else
					crtStopNr += 5;
			}

			pdRouteStop.storeAll(routeID, renumberredRouteStops, true);
		}
	}

	@Override
	public String getConsolidatedInvoiceLayout(long invoiceID) throws ServerArchipelException {
		return pdInvoiceHeader.getConsolidatedInvoiceLayout(invoiceID);
	}

	@Override
	public String getInvoiceLayout(long invoiceID) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceLayout(invoiceID);
	}

	@Override
	public boolean existsInvoice(SelectionCriteria sc) throws ServerArchipelException {
		return pdInvoiceHeader.existsInvoice(sc);
	}

	@Override
	public List<SpecialCharge> getAllSpecialChargesForClientInvoiceCategory(long customerID) throws ServerArchipelException {
		return pdSpecialCharge.getAllSpecialChargesForClientInvoiceCategory(customerID);
	}

	@Override
	public boolean hasEmployeeTurnOverGroup(long turnoverGroupID) throws ServerArchipelException {
		return pdPlantTurnoverGroup.hasEmployeeTurnOverGroup(turnoverGroupID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportInvoicesToRotaform(CallbackObject pl, long minDateL, long maxDateL) throws ServerArchipelException {
		try {
            Main.getBean(ExportInvoicesToRotaform.class).exportInvoices(pl, ABSDateUtils.fromLongToDate(minDateL),
            ABSDateUtils.fromLongToDate(maxDateL));
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process ExportInvoicesToRotaform cancelled by user!");
            throw pce;
        } catch (ServerArchipelException | IOException ex) {
            ExceptionHandlerServer.handle(ex);
        }
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportInvoicesToRotaform(List<Long> invoiceIDs, boolean createLog) throws ServerArchipelException {
		try {
            Main.getBean(ExportInvoicesToRotaform.class).exportInvoices(invoiceIDs,createLog);
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process ExportInvoicesToRotaform cancelled by user!");
            throw pce;
        } catch (IOException | ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
        }
	}

	@Override
	public boolean isRouteControlNotImportedFromPocketPC(long routeControlID) throws ServerArchipelException {
		return pdRouteControl.isRouteControlNotImportedFromPocketPC(routeControlID);		
	}

	@Override
	public List getAdditionalPwbDataForInvoiceAppendix(long invoiceID) throws ServerArchipelException {
		return billingService.getAdditionalPwbDataForInvoiceAppendix(invoiceID);
	}

	@Override
	public int getPaymenttypeForPayByCustomer(long payByCustID) throws ServerArchipelException {
		return pdInvoiceHeader.getPaymenttypeForPayByCustomer(payByCustID);
	}

	@Override
	public List<InvoiceHeader> getInvoiceInfoFromPayByListForPrinting(long minCustomerNo, long maxCustomerNo, long minInvoiceDate, long maxInvoiceDate, String minBU, String maxBU) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceInfoFromPayByListForPrinting(minCustomerNo, maxCustomerNo,
				ABSDateUtils.fromLongToDate(minInvoiceDate), ABSDateUtils.fromLongToDate(maxInvoiceDate), minBU, maxBU);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateInvoicesForPaidAmount(List<InvoiceHeader> invoices) throws ServerArchipelException {
		pdInvoiceHeader.updateInvoicesForPaidAmount(invoices);
	}

	@Override
	public void resendPostingsToAxapta(CallbackObject pl, long minInvoiceNr, long maxInvoiceNr, long lminDate, long lmaxDate, boolean ballInvoices) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			// Exporting all invoices replaces both invoice number bounds with -1. The date bounds
			// still apply.
			if (ballInvoices) {
				minInvoiceNr = -1;
				maxInvoiceNr = -1;
			}
			List<InvoiceHeader> invoiceList = pdInvoiceHeader.getExportResendPostingToAxapta(minInvoiceNr, maxInvoiceNr, ABSDateUtils.fromLongToDate(lminDate), ABSDateUtils.fromLongToDate(lmaxDate));
			// With nothing to export, the bar is given one unit and filled, so the progress
			// display still reaches completion. The finally block still ends the process.
			if (invoiceList == null || invoiceList.isEmpty()) {
				proxyPL.setNoOfUnitsBar(1);
				proxyPL.incrementBar();
				return;
			}
			proxyPL.setMessage(getResourceBundle().getString("msgExportPostingsAxapta"));
			Iterator<InvoiceHeader> it = invoiceList.iterator();
			// The bar has one unit per invoice and advances only after that invoice is exported.
			proxyPL.setNoOfUnitsBar(invoiceList.size());
			while (it.hasNext()) {
				InvoiceHeader ih = it.next();
				proxyPL.setMessage(getResourceBundle().getString("msgExportInvNumber") + " : " + ih.getInvoiceNumber());
				pdInvoiceHeader.export_AxaptaDK(ih);
				proxyPL.incrementBar();
			}
		} catch (ProcessCancelledException pce) {
			return;
		} catch (Exception ex) {
			proxyPL.setErrorMessage(ex.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void transferTransactionToBillTo(List<Long> arTransactionIDs, long newDebtorID, List<Long> invoiceheaderIDs, List<ARTransaction> previousARBillTo, long parentCustomerNumber) throws ServerArchipelException {
		Customer c = pdARTransaction.updateForTransferBillTo(arTransactionIDs, newDebtorID, invoiceheaderIDs);

		IApplicationAccessMgr applicationAccessMgr = getBean(ApplicationAccessMgr.class);
		// Writes one priority log line per previous transaction. The "from" number is each
		// transaction's current bill-to link, and the "to" number is the customer returned by the
		// update.
		previousARBillTo.stream().forEach(arInv -> {
			try {
				applicationAccessMgr.createClientLogPriorityMessage("Customer "+parentCustomerNumber+" invoice "+arInv.getInvoiceNumber()+
						" Transferred from Bill To "+arInv.getDTOBillToCustomerLinK().getNumber()+" to "+c.getNumber()+
						" amount "+arInv.getAmountOpen(),
						"Transfer Bill To in Customer Financials");
			} catch (ServerArchipelException e) {
				e.printStackTrace();
			}

		});

	}

	@Override
	@AbsTransactional(doCommit = true)
	public void automaticTransferTransactionToBillTo(DTOCustomer dtoDelToCustomer, DTOCustomer dtoBillToCustomer) throws ServerArchipelException {
		List<ARTransaction> openARTransactionList = pdARTransaction.getOpenARTransactionsIdList(dtoDelToCustomer.getID());
		// update customer on open ARTransactions
		openARTransactionList.stream().forEach(arTransaction -> arTransaction.setBillToCustomerLinK(dtoDelToCustomer));
		
		// collect the AR transaction ids and the ids of their invoice headers
		List<Long> openARTransactionIDList = openARTransactionList.stream().mapToLong(PersistentObject::getID).boxed().collect(Collectors.toList());
		// Transactions without an invoice header are left out, so this list can be shorter than
		// the transaction ID list.
		List<Long> invoiceHeaderIDList = openARTransactionList.stream()
				.filter(ar -> ar.getInvoiceHeader()!=null)
				.mapToLong(ar -> ar.getInvoiceHeader().getID()).boxed().collect(Collectors.toList());
		// Calls the method on this instance directly, so the transfer runs inside this method's
		// transaction.
		transferTransactionToBillTo(openARTransactionIDList,
				dtoBillToCustomer.getID(),
				invoiceHeaderIDList,
				openARTransactionList,
				dtoDelToCustomer.getNumber());
	}
    
    @Override
    @AbsTransactional(doCommit = true)
    public void exportRoutePlanningInfo(CallbackObject pl, int year, int minWeek, int maxWeek) throws ServerArchipelException {
    	Main.getBean(ExportRoutePlanningInfo.class).doExport(pl, year, minWeek, maxWeek);
    }

	@Override
	@AbsTransactional(doCommit = true)
	public void exportProducts(CallbackObject pl, boolean expProducts, boolean expWeighingCat, String minProduct,
							   String maxProduct, String minWeighingCat, String maxWeighingCat, int select,
							   boolean activeOnly) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		// Cancellation is logged and rethrown. The finally block still ends the progress process
		// first.
		try {
			proxyPL.startProcess();
			ExportToProteus exportToProteus = Main.getBean(ExportToProteus.class);
			exportToProteus.exportProductsAndWeighingCat(proxyPL, expProducts, expWeighingCat, minProduct, maxProduct,
					minWeighingCat, maxWeighingCat, select, activeOnly);
		} catch (ProcessCancelledException pce) {
			ExceptionHandlerServer.addToLog("Process ExportProducts cancelled by user!");
			throw pce;
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportInvoicesToProteus(CallbackObject pl, Cluster cluster, long minCustomerNr, long maxCustomerNr,
									   int year, int period, long invDate, boolean onlyNotExported) throws ServerArchipelException {
		// The long invoice date is converted here, and the cluster and ranges are passed to the
		// exporter unchanged.
		Date invoiceDate = ABSDateUtils.fromLongToDate(invDate);
		ExportToProteus exportToProteus = Main.getBean(ExportToProteus.class);
		exportToProteus.exportInvoices(pl, cluster, minCustomerNr, maxCustomerNr, year, period, invoiceDate,
				onlyNotExported);
	}

	@Override
	public void exportMatSortInfo(CallbackObject pl, List<RouteControl> routes) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			ExportMatSortInfo exportMatSortInfo =  Main.getBean(ExportMatSortInfo.class);
			exportMatSortInfo.exportMatSortInfo(proxyPL, routes);
		} catch (ProcessCancelledException e) {
		} finally {
			proxyPL.endProcess(getSession());
		}
	}
	
	@Override
	public void exportMatSortInfoPositek(CallbackObject pl, List<RouteControl> routes) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			ExportMatSortInfoPositek exportMatSortInfoPositek =  Main.getBean(ExportMatSortInfoPositek.class);
			exportMatSortInfoPositek.exportMatSortInfoPositek(proxyPL, routes);
		} catch (ProcessCancelledException e) {
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

    @Override
    public InvoiceHeader getPreviousGeneratedInvoice(long customerID) throws ServerArchipelException {
        // Looks up by customer alone, with every other filter passed as -1, null or false.
        return pdInvoiceHeader.getPreviousGeneratedInvoice(customerID, -1, null, false, -1);
    }

    @Override
    public List<PlantInvoiceFrequency> getInvoiceFrequenciesForBDE(long plantID) throws ServerArchipelException {
        return pdPlantInvoiceFrequency.getInvoiceFrequenciesForBDE(plantID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void removeLedgerAccProduct(long prodID, long stockID, long accTypeID) throws ServerArchipelException {
    	pdLedgerAccntsPerProduct.removeLedgerAccProduct(prodID, stockID, accTypeID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deleteLedgerAccntsPerProductStock(long prodID, long stockID) throws ServerArchipelException {
    	pdLedgerAccntsPerProduct.deleteLedgerAccntsPerProductStock(prodID, stockID);
    }

    @Override
    public List<LedgerAccountsPerProduct> getAllLedgerAccPerProd(long prodID) throws ServerArchipelException {
    	return pdLedgerAccntsPerProduct.getAllLedgerAccPerProd(prodID);
    }

    @Override
    public List<LedgerAccountsPerProduct> getAllLedgerAccPerProdStock(long prodID, long stockID, long ledgerAccTypeID) throws ServerArchipelException {
    	return pdLedgerAccntsPerProduct.getAllLedgerAccPerProdStock(prodID, stockID, ledgerAccTypeID);
    }

    @Override
    public boolean existLedgerAccPerProdStock(long prodID, long stockID) throws ServerArchipelException {
    	return pdLedgerAccntsPerProduct.existLedgerAccPerProdStock(prodID, stockID);
    }
    @Override
	public List<String> getReasonGroupsForCombo() throws ServerArchipelException {
		return pdReasonCode.getReasonGroupsForCombo();
	}
        @Override
	public List<Stop> getStopsForVisits(SelectionCriteria sc, StandardDelivery sd, Customer cust, long stopID) throws ServerArchipelException {
		return pdStop.getStopsForVisits(sc, sd, cust, stopID);
	}
        @Override
	public Stop getStopAndInfo(long stopID) throws ServerArchipelException{
		// If the lookup returns null, the caller gets a bare Stop that carries only the ID.
		Stop stop = new Stop(stopID);
		// With no criteria, delivery or customer, the lookup is narrowed by stop ID alone. Only
		// the first row returned is used.
		List data = pdStop.getStopsForVisits(null, null, null, stopID);
		if(data != null){
			stop = (Stop)data.get(0);
		}
		return stop;
	}
     @Override
    public boolean existLedgerAccPerProd(long ledAccTypeID, long stockID) throws ServerArchipelException{
            return pdLedgerAccntsPerProduct.existLedgerAccPerProd(ledAccTypeID, stockID);
    }

    /**
     *
     * @param sc SelectionCriteria structure
     * @return List with two elements. In the first position is the list with
     * results and in the second position is a list holding the stop number and
     * the route for the delivery date ("<multiple>" when there are several)
     * @throws ServerArchipelException
     */
    public List getPendingDeliveries(SelectionCriteria sc, long distributionPointID, long customerID,
            long deliveryPointID, long fromVisitDateL, long toVisitDateL) throws ServerArchipelException {
        List data = null;
        // Two placeholders, one per slot: slot 0 becomes the stop number, slot 1 the Route. Each
        // slot keeps "" when no matching stop or route is found, so callers always receive a
        // two-element list.
        List<Object> stopRouteInfo = new ArrayList<Object>(2);
        stopRouteInfo.add("");
        stopRouteInfo.add("");
        ArrayList<Object> result = new ArrayList<Object>(2);

        Date fromVisitDate = ABSDateUtils.fromLongToDate(fromVisitDateL);
        Date toVisitDate = ABSDateUtils.fromLongToDate(toVisitDateL);

        data = pdProductListPerCustomer.getPendingDeliveries(sc, distributionPointID, customerID, fromVisitDate, toVisitDate);

        // The stop lookup takes the end of the visit-date range, round-tripped through Date. Stops
        // and routes are resolved for the last visit date only, not for every date in the range.
        List<Stop> stopInfo = getStopsForPendingDeliveries(ABSDateUtils.fromDateToLong(toVisitDate),
                customerID, deliveryPointID);

        // Exactly one stop yields its number as a String. Several stops collapse to "<multiple>"
        // instead of any one number.
        if (stopInfo != null && !stopInfo.isEmpty()) {
            if (stopInfo.size() == 1) {
                Stop s = stopInfo.get(0);
                stopRouteInfo.set(0, String.valueOf(s.getStopNumber()));
            } else {
                stopRouteInfo.set(0, "<multiple>");
            }
        }
        // Unlike the stop lookup, this passes the raw long, so both lookups must keep the same
        // date conversion.
        List<Route> routeInfo = getRoutesForPendingDeliveries(toVisitDateL, customerID, deliveryPointID);
        
        if (routeInfo != null && !routeInfo.isEmpty()) {
            if (routeInfo.size() == 1) {
                Route r = routeInfo.get(0);
                // Slot 1 holds the Route object itself when there is a single route, but a String
                // otherwise. Readers of this list must check the type before casting.
                stopRouteInfo.set(1, r);
            } else {
                stopRouteInfo.set(1, "<multiple>");
            }
        }
        // The order is fixed: query results at index 0, stop and route info at index 1.
        result.add(data);
        result.add(stopRouteInfo);
        return result;
    }

    public BankInstitution getDefaultLaundryBankInstitution() throws ServerArchipelException {
        return pdBankInstitution.getDefaultLaundryBankInstitution();
    }

    public List<InvoiceHeader> getChildInvoicesForPrintInvoiceJob(long consInvoiceID) throws ServerArchipelException {
        return pdGenericInvoiceHeaderForExport.getChildInvoicesForPrintInvoiceJob(consInvoiceID);
    }

    public List<InvoiceHeader> getInvoicesForPrintInvoiceJob(String minInvoiceJobCode, String maxInvoiceJobCode,
            String minBUCode, String maxBUCode, long minDateL, long maxDateL) throws ServerArchipelException {

        Date minDate = ABSDateUtils.fromLongToDate(minDateL);
        Date maxDate = ABSDateUtils.fromLongToDate(maxDateL);

        return pdGenericInvoiceHeaderForExport.getInvoicesForPrintInvoiceJob(minInvoiceJobCode, maxInvoiceJobCode,
                minBUCode, maxBUCode, getSession().getSysUserProfile().getID(), minDate, maxDate);
    }

    public List<InvoiceJobSchedule> getInvoiceJobSchedules(SelectionCriteria sc, long processingDate, boolean onlyScheduledJobs) throws ServerArchipelException {
        return pdInvoiceJobSchedule.getInvoiceJobSchedules(sc, ABSDateUtils.fromLongToDate(processingDate), onlyScheduledJobs);
    }

    public boolean existsARTransactionsForCustomer(long customerID) throws ServerArchipelException {
        return pdARTransaction.existsARTransactionsForCustomer(customerID);
    }

    public int checkOpenARTransactionsForCustomer(long customerID) throws ServerArchipelException {
        return pdARTransaction.checkOpenARTransactionsForCustomer(customerID);
    }

    public List<Stop> getStopsForPendingDeliveries(long deliveryDate, long customerID, long deliveryPointID)
            throws ServerArchipelException {
        return pdStop.getStopsForPendingDeliveries(ABSDateUtils.fromLongToDate(deliveryDate), customerID, deliveryPointID);
    }

    public void updatePrintDate(List invoiceHeaders, boolean updateExternalRUN) throws ServerArchipelException {
        // Calling through the proxy is needed so the REQUIRES_NEW annotation on the inner method
        // takes effect. A direct this-call would bypass the proxy and stay in the caller's
        // transaction.
        runThroughProxy(this).innerUpdatePrintDate(invoiceHeaders, updateExternalRUN);
    }

    /**
     * The print date commits in its own transaction, so it persists even if the surrounding work
     * later rolls back.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void innerUpdatePrintDate(List<InvoiceHeader> invoiceHeaders, boolean updateExternalRUN) throws ServerArchipelException {
        pdInvoiceHeader.updatePrintDate(invoiceHeaders, updateExternalRUN);
    }

    public long getNoOfCreditedChildrenForConsolidatedInvoices(long parentInvoiceID) throws ServerArchipelException {
        // Failures are logged and swallowed, and the method then returns 0. A 0 result therefore
        // cannot tell "no credited children" apart from a failed lookup.
        try {
            return pdInvoiceHeader.getNoOfCreditedChildrenForConsolidatedInvoices(parentInvoiceID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return 0;
    }

    public boolean checkNotFinalizedInvoices(long customerID, long fromBUID, long invoiceFrequencyID) throws ServerArchipelException {
        //If there are no NotFinalized Invoices we can load Invoices for payment
        //otherwise we can not load Invoices for payment
        List lst = pdInvoiceHeader.getNotFinalizedInvoices(customerID, fromBUID, invoiceFrequencyID);
        // A null list counts the same as an empty one, so true means that invoices may be loaded
        // for payment.
        return ((lst == null) || (lst.isEmpty()));
    }

    public boolean getNotFinalizedInvoicesPerActivity(long customerID, long fromBUID, long activityID) throws ServerArchipelException {
        return pdInvoiceHeader.getNotFinalizedInvoicesPerActivity(customerID, fromBUID, activityID);
    }

    public boolean existsInvoiceWithEndDateBiggerThanCutOffDate(long cutOffDate,
            long customerID, long invoiceFreqID, long buID) throws ServerArchipelException {
        return pdInvoiceHeader.existsInvoiceWithEndDateBiggerThanCutOffDate(
                ABSDateUtils.fromLongToDate(cutOffDate), customerID, invoiceFreqID, buID);
    }

    public boolean existsInvoicePerActivWithEndDateBiggerThanCutOffDate(
            long cutOffDate, long customerID, long activityID, long buID) throws ServerArchipelException {
        return pdInvoiceHeader.existsInvoicePerActivWithEndDateBiggerThanCutOffDate(
                ABSDateUtils.fromLongToDate(cutOffDate), customerID, activityID, buID);
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteControlSortingStatus(List<Long> routes, int option) throws ServerArchipelException {
        pdRouteControl.updateRouteControlSortingStatus(routes, option);
    }

    public PersistentObject getInvoiceCorrectionType(long id) throws ServerArchipelException {
        InvoiceCorrectionType ilt = new InvoiceCorrectionType(id);
        pdInvoiceCorrectionType.loadInfo(ilt);
        return ilt;
    }

    @AbsTransactional(doCommit = true)
    public void swapSequence(List<InvoiceCorrectionType> invCorrectionTypes) throws ServerArchipelException {
        pdInvoiceCorrectionType.swapSequence(invCorrectionTypes);
    }

    //Delegated functions to Billing Service, preparing the data for reporting
    public long getARAgingDueDate(long invoiceHeaderID) throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(billingService.getARAgingDueDate(invoiceHeaderID));
    }

    public List<ReportParam> calculateCancellationFee(long dateCancellation, long custID,
            long minDepartmentCode, long maxDepartmentCode, long minDistPoinCode, long maxDistPoinCode,
            String minProdCode, String maxProdCode, String minSizeCode, String maxSizeCode, String minFMCode, String maxFMCode) throws ServerArchipelException {
        List<ReportParam> result = new ArrayList<ReportParam>();
        try {
            // Any exception is only logged, and the caller then gets the empty list created above
            // instead of an error.
            result = Main.getBean(CalculateCancellationFee.class).calculateCancellationFee(dateCancellation,
                    custID, minDepartmentCode, maxDepartmentCode, minDistPoinCode, maxDistPoinCode, minProdCode, maxProdCode, minSizeCode, maxSizeCode, minFMCode, maxFMCode);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return result;
    }

    public List<ARTransaction> getPaymentForUnapply(long arTransactionID) throws ServerArchipelException {
        return pdARTransaction.getPaymentForUnapply(arTransactionID);
    }

    @AbsTransactional(doCommit = true)
    public void unapplySelectedPayment(long artransactionID, long paymentID, Map debitTransWithNeutralizingWriteOffs,
            long cashApplicationID) throws ServerArchipelException {
        pdARTransaction.unapplySelectedPayment(artransactionID, paymentID, debitTransWithNeutralizingWriteOffs, cashApplicationID);
    }

    public CostCenter getFirstCostCenterInvLineForInvHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        return pdInvoiceLine.getFirstCostCenterInvLineForInvHeader(invoiceHeader);
    }

    @AbsTransactional(doCommit = true)
    public void updateCostCenterInvLines(long invoiceHeaderID, long costCenterID) throws ServerArchipelException {
        pdInvoiceLine.updateCostCenterInvLines(invoiceHeaderID, costCenterID);
    }

    public List<ReportParam> paramReportsPrintDirectInvoice(List invoices, boolean passNumbers, boolean useInvoiceCopies, boolean sampleInvoice) throws ServerArchipelException {
        return paramReportsPrintDirectInvoice(invoices, passNumbers, useInvoiceCopies, 0, sampleInvoice);
    }

    public List<ReportParam> paramReportsPrintDirectInvoice(List invoices,
            boolean passNumbers, boolean useInvoiceCopies, int noOfCopies, boolean sampleInvoice) throws ServerArchipelException {
        return billingService.paramReportsPrintDirectInvoice(invoices, passNumbers, useInvoiceCopies, noOfCopies, sampleInvoice);
    }

    public List<Double> getFinancialAmountsForInvoice(long invoiceNumber) throws ServerArchipelException {
        Customer cust = pdInvoiceHeader.getCustInfoForFinancialDetails(invoiceNumber);
        return billingService.getFinancialAmounts(cust);
    }

    public boolean checkInvoicesForPayByCustomer(long customerID) throws ServerArchipelException {
        return pdInvoiceHeader.checkInvoicesForPayByCustomer(customerID);
    }

    public List<String> getWorkOrdersAndPackNotesForCancelStop(long stopID) throws ServerArchipelException {
        return pdWorkOrder.getWorkOrdersAndPackNotesForCancelStop(stopID);
    }

    public List<ARTransactionType> getARTransactionTypesForWriteOff(boolean credit) throws ServerArchipelException {
        return pdARTransactionType.getARTransactionTypesForWriteOff(credit);
    }

    public List<Route> getRoutesForPendingDeliveries(long deliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException {
        return pdRoute.getRoutesForPendingDeliveries(ABSDateUtils.fromLongToDate(deliveryDate), customerID, deliveryPointID);
    }

    public List<PlantInvoiceFrequency> getInfoForComboBox(SelectionCriteria sc) throws ServerArchipelException {
        return pdPlantInvoiceFrequency.getInfoForComboBox(sc);
    }

    public long getBillToCustomerID(long delToCustomerID) throws ServerArchipelException {
        // A failed lookup is logged only and yields -1. Callers must treat -1 as "no bill-to
        // customer".
        try {
            return pdCustomer.getBillToCustomerID(delToCustomerID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return -1;
    }

    public List<ARTransaction> getARTransSimpleCollection(SelectionCriteria sc) throws ServerArchipelException {
        return pdARTransaction.getARTransSimpleCollection(sc);
    }

    public Customer getCustomerFromInvoiceNumber(long invoiceNr) throws ServerArchipelException {
        return pdInvoiceHeader.getCustomerFromInvoiceNumber(invoiceNr);
    }

    public boolean isValidCombination(SelectionCriteria sc) throws ServerArchipelException {
        // A combination is valid only when no AR transaction matches the criteria.
        return (!pdARTransaction.existsARTransactions(sc));
    }

    public List<InvoiceHeader> getSimpleCollection(SelectionCriteria sc, long customerID, boolean allBusinessUnits) throws ServerArchipelException {
        return pdInvoiceHeader.getSimpleCollection(sc, customerID, allBusinessUnits);
    }

    @AbsTransactional(doCommit = true)
    public RemitBatch addAndGetRemitBatch(long statusID) throws ServerArchipelException {
        RemitBatch rb = new RemitBatch();
        rb.setBusinessUnit(getSession().getCurrentBusinessUnit());
        rb.setStatus(new Status(statusID));
        rb.setBatchDate(new Date(ABSCalendar.getInstance().getTime().getTime()));
        rb.setTotalAmount(0.0);

        long id = 0;
        id = pdRemitBatch.create(rb);

        // The ID from create must be set before loadInfo, because the reload is keyed by it.
        rb.setID(id);

        pdRemitBatch.loadInfo(rb);
        pdStatus.loadInfo(rb.getStatus());

        return rb;
    }

    public RemitBatch getRemitBatchWithRoute(long remitBatchID) throws ServerArchipelException {
        RemitBatch rb = new RemitBatch(remitBatchID);
        pdRemitBatch.load(rb);
        // Run after load, so the minimum route is added to an already-populated batch.
        pdRemitBatch.getMinRouteForRemitBatch(rb);
        return rb;
    }

    public List<InvoiceHeader> generateDirectClientInvoicesForBatches(CallbackObject pl,
            BusinessUnit invoiceBU, List batches, long linvoiceDate, String calledFromDialog) throws ServerArchipelException {
        try {
            InvoiceGeneratorDirectClientInvoicesForBatches invoiceGenerator = Main.getBean(InvoiceGeneratorDirectClientInvoicesForBatches.class);

            InvoiceParametersForDirectInvoiceEUDTO invoiceParametersDTO = new InvoiceParametersForDirectInvoiceEUDTO();
            //Set the Callback
            invoiceParametersDTO.setCallbackobject(pl);
            //Set the Date
            invoiceParametersDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(linvoiceDate));
            //Set the Process File Name
            invoiceParametersDTO.setProcessingFileName("GenerateTestInvoices");
            //Set the Business Unit
            invoiceParametersDTO.setInvoiceBU(invoiceBU);
            //Set the calling dialog code
            invoiceParametersDTO.setDialogcode(calledFromDialog);

            //Call the actual Generation
            invoiceGenerator.doGenerate(batches, invoiceParametersDTO);
            // Invoices are read from the generator after doGenerate, so the same bean instance
            // must be used for both calls.
            return invoiceGenerator.getInvoices();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        }
    }

    public List<InvoiceHeader> getInvoicesToPrintForBatches(List<Batch> batches) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoicesToPrintForBatches(batches);
    }

    public Map<Long, List<ARTransaction>> getWriteOffTransForUnappyPayment(long artransID, boolean isPayment,
            long debitARTransactionID) throws ServerArchipelException {
        // The result stays null when the non-payment lookup returns null. In the payment case it
        // is an empty map when nothing is found.
        Map<Long, List<ARTransaction>> debitTransWithWriteOffs = null;
        List<ARTransaction> arWriteOffs = null;
        // For a payment, every debit it was applied to is checked. Only debits that actually have
        // write-offs get an entry, keyed by the debit's ID.
        if (isPayment) {
            debitTransWithWriteOffs = new HashMap<Long, List<ARTransaction>>();
            // Must find debit here
            List<ARTransaction> appliedDebits = pdARTransaction.getAppliedDebits(artransID, 0L);
            if (appliedDebits != null) {
                Iterator<ARTransaction> it = appliedDebits.iterator();
                while (it.hasNext()) {
                    ARTransaction at = it.next();
                    arWriteOffs = pdARTransaction.getWriteOffTransaction(at.getID(), false);
                    if (arWriteOffs != null && !arWriteOffs.isEmpty()) {
                        debitTransWithWriteOffs.put(at.getID(), arWriteOffs);
                    }
                }
            }
        } else {
            // For a non-payment only the given debit is checked. Its entry is added even when the
            // returned list is empty.
            List<ARTransaction> atCredit = pdARTransaction.getWriteOffTransaction(debitARTransactionID, false);
            if (atCredit != null) {
                debitTransWithWriteOffs = new HashMap<Long, List<ARTransaction>>();
                debitTransWithWriteOffs.put(debitARTransactionID, atCredit);
            }
        }

        return debitTransWithWriteOffs;
    }

    public List<ARTransaction> getARTransactionsForOpenChargesInApplyCash(SelectionCriteria sc) throws ServerArchipelException {
        return pdARTransaction.getARTransactionsForOpenChargesInApplyCash(sc);
    }

    @AbsTransactional(doCommit = true)
    public void prepareCSVExport(InvoiceHeader invoiceHeader, long csvExportSessionNo,
            int decimals, int appendixCsvType) throws ServerArchipelException {
        ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = Main.getBean(ExportInvoiceAppendixToCSV.class);
        exportInvoiceAppendixToCSV.prepareExport(
                invoiceHeader,
                csvExportSessionNo,
                decimals,
                appendixCsvType
        );
    }

    @AbsTransactional(doCommit = true)
    public void exportToCSV(long csvExportSessionNo) throws ServerArchipelException {
        // The values are reset before exporting, so each export starts from a fresh state on the
        // bean returned by Main.getBean.
        ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = Main.getBean(ExportInvoiceAppendixToCSV.class);
        exportInvoiceAppendixToCSV.resetValuesForExportToCostsPerWearerCSV();
        exportInvoiceAppendixToCSV.exportToCSV(csvExportSessionNo);
    }

    public long getCsvExportSessionNo() throws ServerArchipelException {
        return pdCSVExport.getCsvExportSessionNo();
    }

    public DTOExportData getRecordsForExportWeekStatistics(CallbackObject co, List<BusinessUnit> allBuIDs,
            long minBillTo, long maxBillTo, int rWeek, int year) throws ServerArchipelException {
        // Set up first so the progress listener exists before the query runs.
        ProxyCallbackProgressListenerWithLogger proxy = null;
        DTOExportData data = null;
        try {
            proxy = new ProxyCallbackProgressListenerWithLogger(co,
                    "ExportWeekStatistics",
                    "ExportWeekStatistics", getSession(), true);

            data = pdWeekStatistics.getRecordsForExportWeekStatistics(allBuIDs, minBillTo, maxBillTo, rWeek, year);
        } catch (Exception ex) {
            // On failure the progress process is ended and the error handled only if the proxy was
            // created. An exception thrown while building the proxy is swallowed, and null is
            // returned.
            if (proxy != null) {
                proxy.endProcess(getSession());
                ExceptionHandlerServer.handle(ex);
            }
        }

        // This is null when the query failed and the handler did not throw.
        return data;
    }

    public List<CostCenterInvoiceLine> getCostCenterInvoiceLines(long invoiceLineID) throws ServerArchipelException {
        return pdInvoiceLine.getCostCenterInvoiceLines(invoiceLineID);
    }

    public long getCostCenterIdFromCostCenterInvoiceLines(long invoiceHeaderID) throws ServerArchipelException {
        return pdInvoiceLine.getCostCenterIdFromCostCenterInvoiceLines(invoiceHeaderID);
    }

    @AbsTransactional(doCommit = true)
    public void removeFinanceChargesForCustomer() throws ServerArchipelException {
        pdFinanceCharge.removeFinanceChargesForCustomer();
    }

    public long existOutstandingFinanceChargesForCustomer() throws ServerArchipelException {
        // The outstanding-charge result is converted from a Date to a long for the caller, not
        // returned as a count or a flag.
        return ABSDateUtils.fromDateToLong(pdFinanceCharge.existOutstandingFinanceChargesForCustomer());
    }


    @Override
    public RouteAssistantTransaction loadRATforPermanentStopChange(long ratID)
            throws ServerArchipelException {
        return pdRouteAssistantTransaction.loadRATforPermanentStopChange(ratID);
    }

    @Override
    public List<RouteStop> getRouteStops(long routeID, long dateActive)
            throws ServerArchipelException {
        // The date arrives as a long and is converted with ABSDateUtils before the query, as in
        // the other date-taking methods here.
        return pdRouteAssistantTransaction.getRouteStops(routeID, ABSDateUtils
                .fromLongToDate(dateActive));
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void createNewPermanentRouteStop(RouteAssistantTransaction rat)
            throws ServerArchipelException {
        pdRouteStop.createNewPermanentRouteStop(rat);

    }

    @Override
    public PersistentObject getPaymentTransaction(long id)
            throws ServerArchipelException {
        // The object is created with only its ID and filled in place by load, so the returned
        // instance is the one passed to the DAO.
        PaymentTransaction pt = new PaymentTransaction(id);
        pdPaymentTransaction.load(pt);
        return pt;
    }

    @Override
    public List<PaymentTransaction> getAllPaymentTransactions(
            SelectionCriteria sc, boolean isNew, boolean isCorrected,
            boolean isError, boolean isProcessed)
            throws ServerArchipelException {
        return pdPaymentTransaction.getCollection(sc, isNew, isCorrected,
                isError, isProcessed);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void updatePaymentTransaction(PersistentObject obj)
            throws ServerArchipelException {
        // The cast throws ClassCastException for any PersistentObject that is not a
        // PaymentTransaction.
        PaymentTransaction pt = (PaymentTransaction) obj;
        pdPaymentTransaction.store(pt);
    }


    public void importReconciliationFile(String remark, long dialogID)
            throws ServerArchipelException {
        pdInvoiceHeader.importReconciliationFile(remark, dialogID);
    }

    public void importNotReconciliatedPayments(String remark, long dialogID)
            throws ServerArchipelException {
        pdInvoiceHeader.importNotReconciliatedPayments(remark, dialogID);
    }


    public long exportCustomerData(long dialogID, boolean notexported,
                                   String minbucode, String maxbucode, long mincustomer,
                                   long maxcustomer, long mindate, long maxdate)
            throws ServerArchipelException {

        return pdInvoiceHeader.exportCustomerData(dialogID, notexported,
                minbucode, maxbucode, mincustomer, maxcustomer, ABSDateUtils
                        .fromLongToDate(mindate), ABSDateUtils.fromLongToDate(maxdate));

    }

    public void exportInvoiceData(boolean notexported, String minbucode,
                                  String maxbucode, long mincustomer, long maxcustomer, long mindate,
                                  long maxdate, long abslogprocessjobid)
            throws ServerArchipelException {
        pdGenericInvoiceHeaderForExport.exportInvoiceData(notexported, minbucode, maxbucode, mincustomer, maxcustomer, ABSDateUtils
                .fromLongToDate(mindate), ABSDateUtils.fromLongToDate(maxdate), abslogprocessjobid);

    }

    @Override
    public void processPaymentTransaction(CallbackObject pl,
                                          List<PaymentTransaction> paymentTransactions, String remark)
            throws ServerArchipelException {
        new PaymentTransactionProcedures(getSession())
                .processPaymentTransaction(pl, paymentTransactions, remark, pdInvoiceHeader);

    }

    @Override
    public void processOpenCredit(CallbackObject pl,
                                  List<PaymentTransaction> paymentTransactions, String remark)
            throws ServerArchipelException {
        new PaymentTransactionProcedures(getSession())
                .processOpenCredit(paymentTransactions, remark, pdInvoiceHeader);
    }

    @Override
    public boolean hasCreditedInvoiceLines(long parentInvoiceID,
                                           boolean useForPartialCrediting) throws ServerArchipelException {
        // Any failure is logged and reported as false, so a caller cannot tell "no credited lines"
        // from a failed lookup.
        try {
            return pdInvoiceHeader.hasCreditedInvoiceLines(parentInvoiceID,
                    useForPartialCrediting);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return false;
        }
    }

    /**
     * Creates a credit invoice header for the given original invoice header.
     * If the original invoice header has no invoice lines, nothing is created.
     *
     * @param originalInvoiceHeader
     * @param creditReasonCode      Credit reason code.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public CreditIHinstallDateLoggingDTO addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader,
                                                                      List<String> invoiceComments, ReasonCode creditReasonCode) throws ServerArchipelException {
        // An original invoice without lines yields a DTO holding -1 instead of a credit header,
        // and CreditInvoiceService is never called.
        if (ABSCollectionsUtils.isEmpty(originalInvoiceHeader.getInvoiceLines())) {
            return new CreditIHinstallDateLoggingDTO(-1L);
        }
        return Main.getBean(CreditInvoiceService.class).addManualCreditInvoiceHeader(originalInvoiceHeader, false,
                true, invoiceComments, true, creditReasonCode);


    }


    @Override
    public ARTransactionType getARTransactionTypeForUsage(int usage,
                                                          boolean credit) throws ServerArchipelException {
        // Stays null when the lookup throws, so callers get null both for a missing type and for
        // an error.
        ARTransactionType tt = null;
        try {
            tt = pdARTransactionType.getARTransactionTypeForUsage(usage,
                    credit);

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return tt;
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void resendBatch(CallbackObject pl, List credicardTransactions,
                            long buID, RemitBatch rb, String dialogCode)
            throws ServerArchipelException {
        // Cancellation by the user is logged and then rethrown, so the caller still sees the
        // ProcessCancelledException. Other exceptions pass through unlogged here.
        try {
            ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction()
                    .resendBatch(pl, credicardTransactions, buID, rb, null, dialogCode);
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process ResendBatch cancelled by user!");
            throw pce;
        }


    }

    @AbsTransactional(doCommit = true)
    @Override
    public void refundTransactions(CallbackObject pl, List<Long> transactions,
                                   long buID, List<ARTransaction> refundARTrans, boolean fullRefund,
                                   double refundAmount, String remark, String dialogCode) throws ServerArchipelException {
        // Same cancellation handling as resendBatch: log, then rethrow.
        try {
            ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().refundTransactions(pl,
                    transactions, buID, refundARTrans, fullRefund, refundAmount, remark, null, dialogCode);
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process RefundTransactions cancelled by user!");
            throw pce;
        }
    }

    @Override
    public <T extends PersistentObject> String testCreditCardCredentials(T creditCardDto)
            throws ServerArchipelException {
        return ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().testCredentials(creditCardDto);
    }

    @AbsTransactional(doCommit = true)
    public boolean changePasswordForSFTPAccount(long buID, String password,
                                                String oldPassword, Timestamp currentTimestamp) throws ServerArchipelException {

        return pdBusinessUnit.changePasswordForSFTPAccount(buID, password,
                oldPassword, currentTimestamp);

    }

    public boolean existNotExportedInvStralfors(long oldDebtorID) throws ServerArchipelException {

        return pdInvoiceHeader.existNotExportedInvStralfors(oldDebtorID);

    }

    public boolean existNotExportedInvItella(long oldDebtorID) throws ServerArchipelException {

        return pdInvoiceHeader.existNotExportedInvItella(oldDebtorID);

    }

    public boolean isInvoiceLineCredited(long invLineID) throws ServerArchipelException {

        return pdInvoiceLine.isInvoiceLineCredited(invLineID);

    }

    public boolean checkIfExistsRouteStop(int stopNumber, long dateActive,
                                          long routeID) throws ServerArchipelException {
        return pdRouteStop.checkIfExistsRouteStop(stopNumber, ABSDateUtils
                .fromLongToDate(dateActive), routeID);

    }


    @AbsTransactional(doCommit = true)
    @Override
    public List<InvoiceHeader> finalizeInvoices(CallbackObject pl, List selectedManualInvoices,
                                                boolean hasWeekStatistics, boolean fromMaintainInvoices,
                                                boolean includeExternalInvoices,
                                                boolean shouldExportToTEAPPS) throws ServerArchipelException {

        // The proxy wraps the caller's listener so progress can be driven here and by the
        // finalization and export steps.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            // One bar unit for finalization and one more only when the TEAPPS export runs, so the
            // bar reaches its end in both cases.
            proxyPL.setNoOfUnitsBar(shouldExportToTEAPPS ? 2 : 1);
            InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);
            // The export below receives exactly the headers returned by finalization, so it runs
            // only after finalization completes.
            List<InvoiceHeader> result = invoiceFinalization.finalizeInvoices(proxyPL, selectedManualInvoices, -1, -1, -1, -1,
                    null, true, true, false, null, true, false, -1, -1, includeExternalInvoices,
                    false, false, -1, null, false, false, hasWeekStatistics, fromMaintainInvoices);
            if (shouldExportToTEAPPS) {
                TeappsExport teapps = Main.getBean(TeappsExport.class);
                teapps.exportToTeapps(proxyPL, result);
                proxyPL.incrementBar();
            }
            return result;
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
            return null;
        }
    }

    @Override
    public List<ARTransaction> getARTransactionForComboBox(long cctArtransID)
            throws ServerArchipelException {

        // Errors are logged and answered with null instead of an empty list.
        try {
            return pdARTransaction.getARTransactionForComboBox(cctArtransID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        }
    }

    @Override
    public int checkInvoiceNumber(long invoiceNumber, long customerID)
            throws ServerArchipelException {
        // On failure this returns 1, the same value the DAO may return for a real result, so an
        // error is not distinguishable by the caller.
        try {
            return pdInvoiceHeader.checkInvoiceNumber(invoiceNumber, customerID);

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return 1;
        }
    }

    @Override
    public RemitBatch checkRemitBatchContainingNewCCT(Map<RemitBatch, Integer> noOfCCTPerRB)
            throws ServerArchipelException {
        try {
            // Returns the first batch, in map iteration order, whose stored count is now exceeded.
            // The order is whatever the map's implementation gives.
            if (!noOfCCTPerRB.isEmpty()) {
                Iterator iterator = noOfCCTPerRB.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<RemitBatch, Integer> pairs = (Map.Entry) iterator.next();
                    // If the count lookup fails, x stays -1, so that batch is returned only if its
                    // expected count is below -1, which effectively skips it.
                    int x = -1;
                    try {
                        x = pdCreditCardTransaction.getNumberOfNewCCTInARemitBatch(pairs.getKey().getID());
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    }
                    // the first remit batch that now holds more new transactions than counted
                    if (pairs.getValue() < x) {
                        return pairs.getKey();
                    }


                }
            }

        } catch (Exception ex) {
            // Any other failure, such as a null map, is logged and ends in the null return below.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");

        }
        // Null means no batch gained new transactions, or the check could not run.
        return null;
    }

    @Override
    public BusinessUnit loadBUforCreditCard(long buID)
            throws ServerArchipelException {
        return pdBusinessUnit.loadBUforCreditCard(buID);
    }

    @AbsTransactional(doCommit = true)
    public void cancelCreditCardTransaction(CallbackObject pl, CreditCardTransaction parentCreditCardTrans,
                                            ARTransactionType arTransType, String remarkText, int action,
                                            boolean cancelStatement, long buID) throws ServerArchipelException {
        try {
            ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction()
                    .cancelTransaction(pl, parentCreditCardTrans, arTransType, remarkText, action, cancelStatement, buID);
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process CancelCreditCardTransaction cancelled by user!");
            throw pce;
        }


    }

    @Override
    public SoilCount getSoilCountForInternalCalc(long dipID, long customerID, long ldate,
                                                 boolean calledFromCleanroomBatch, long washingProcessID,
                                                 long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {

        SettlementAndSoilCountProcessing settlementAndSoilCountProcessing =
                Main.getBean(SettlementAndSoilCountProcessing.class);

        return settlementAndSoilCountProcessing.getSoilCountForInternalCalc(dipID, customerID, ldate,
                calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, fromInscan);

    }

    @Override
    public List<InvoiceAppendix> getCollectionForDirectInvoiceAppendixes(SelectionCriteria sc)
            throws ServerArchipelException {
        return pdInvoiceAppendix.getCollectionForDirectInvoiceAppendixes(sc);

    }

    @Override
    public void exportAccPac(CallbackObject pl) throws ServerArchipelException {
        // Starts at -1 and keeps that value if no job object is created; the log file is then
        // opened with -1 as its job ID.
        long absLogProcessJobID = -1L;
        int settingLogDestination = -1;
        ScheduledProcessLogFile logProcessing = null;
        String folderName = null;
        // The start time is taken before any work so the log file name or header reflects when the
        // export began.
        Timestamp startTimestamp = Timestamp
                .valueOf(LocalDateTime.now());
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(1);
            // The log destination comes from the plant of the current session's business unit.
            settingLogDestination = ScheduledProcessLogFile
                    .getSettingLogDestination(getSession()
                            .getCurrentBusinessUnit().getPlant());

            folderName = systemSettingsAndModulesMgr
                    .getStringSettingValue("FINEXPORTDIRECTORY");

            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("MaintainARInvoices");
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
            // A failure to open the log file is only logged, so the export still runs without a
            // log file.
            try {
                logProcessing = new ScheduledProcessLogFile(
                        "Export invoices to Accpac",
                        String.valueOf(startTimestamp), null,
                        0, absLogProcessJobID,
                        settingLogDestination, folderName);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            // Without a log file the export is called with part ID -1.
            long absLogProcessJobPartID = logProcessing != null ? logProcessing.getAbsLogProcessJobPartID() : -1L;
            Map<Integer, Object> mapResult = pdInvoiceHeader.callAccPacExport(absLogProcessJobPartID);
            //result MO_OK 0
            int result = (Integer) mapResult.get(5);
            if (result != 0) {
                // On failure key 4 holds the message shown to the user.
                proxyPL.setMessage((String) mapResult.get(4));
            } else {
                // On success key 6 is shown after the export file message and key 7 after the
                // invoice message.
                proxyPL.setMessage(getResourceBundle()
                        .getString("msgCreateExportFile")
                        + " "
                        + mapResult.get(6)
                        + ".");
                proxyPL.setMessage(getResourceBundle().getString(
                        "msgInvoiceExp")
                        + mapResult.get(7));
            }
            proxyPL.incrementBar();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Runs on success and failure alike so the progress dialog is closed and an opened log
            // file is ended.
            proxyPL.endProcess(getSession());
            if (logProcessing != null) {
                logProcessing.end();
            }
        }
    }

    @Override
    public boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(
            long businessUnitID, long customerID)
            throws ServerArchipelException {
        return pdRemitBatch
                .isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(
                        businessUnitID, customerID);

    }

    @Override
    public List<InvoiceHeader> getCollectionForClientRestExcessAmounts(SelectionCriteria sc)
            throws ServerArchipelException {
        try {
            // Errors are logged and answered with null instead of an empty list.
            return pdInvoiceLine.getCollectionForClientRestExcessAmounts(sc);


        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        }
    }

    @Override
    public void generateClientExcessAmountInvoices(CallbackObject pl, List customers,
                                                   long invoiceDate) throws ServerArchipelException {
        try {
            InvoiceGeneratorClientExcessAmounts invoiceGeneratorClientExcessAmounts =
                    Main.getBean(InvoiceGeneratorClientExcessAmounts.class);

            // The direct-invoice EU parameter DTO is reused to carry the excess-amount settings.
            // The dialog code and file name identify this run.
            InvoiceParametersForDirectInvoiceEUDTO invoiceParametersForClientExcessAmountsDTO =
                    new InvoiceParametersForDirectInvoiceEUDTO();
            invoiceParametersForClientExcessAmountsDTO.setCallbackobject(pl);
            invoiceParametersForClientExcessAmountsDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(invoiceDate));
            invoiceParametersForClientExcessAmountsDTO.setProcessingFileName("ClientExcessAmountInvoices");
            invoiceParametersForClientExcessAmountsDTO.setDialogcode("ClientExcessAmount");

            invoiceGeneratorClientExcessAmounts.doGenerate(customers, invoiceParametersForClientExcessAmountsDTO);

        } catch (Exception ex) {
            // Unlike the lookups, errors here go to the full handler instead of being logged only.
            ExceptionHandlerServer.handle(ex);
        }
    }

    @Override
    public List<InvoiceLineExcessAmount> getCollectionInvoiceLineExcessAmount(SelectionCriteria sc)
            throws ServerArchipelException {
        try {
            // Errors are logged and answered with null.
            return pdInvoiceLine.getCollectionInvoiceLineExcessAmount(sc);


        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        }
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void saveApprovalStatusForRouteTransactions(List<RouteTransaction> list) throws ServerArchipelException {
        // Transactions are grouped by status so each status needs one bulk update instead of one
        // update per row.
        List<RouteTransaction> approvedRouteTransactions = new ArrayList<>();
        List<RouteTransaction> rejectedRouteTransactions = new ArrayList<>();
        List<RouteTransaction> pendingRouteTransactions = new ArrayList<>();

        // approval status: 1 approved, 2 rejected, 0 pending
        for (RouteTransaction rt :
                list) {
            // Statuses other than 0, 1 and 2 fall into no list and are not written.
            if (rt.getApprovalStatus() == 1) {
                approvedRouteTransactions.add(rt);
            }
            if (rt.getApprovalStatus() == 2) {
                rejectedRouteTransactions.add(rt);

            }

            if (rt.getApprovalStatus() == 0) {
                pendingRouteTransactions.add(rt);

            }

        }
        // Empty groups are skipped so no update is issued with an empty list.
        if (!approvedRouteTransactions.isEmpty()) {
            pdRouteTransaction.updateRouteTransactionsApprovalStatus(approvedRouteTransactions, 1);
        }
        if (!rejectedRouteTransactions.isEmpty()) {
            pdRouteTransaction.updateRouteTransactionsApprovalStatus(rejectedRouteTransactions, 2);

        }
        if (!pendingRouteTransactions.isEmpty()) {
            pdRouteTransaction.updateRouteTransactionsApprovalStatus(pendingRouteTransactions, 0);

        }

    }

    @Override
    public InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(long ihID) throws ServerArchipelException {
        return pdInvoiceLine.getInvoiceLineExcessAmountDummy(ihID);
    }

    @Override
    public PersistentObject getSoilCountAfterProcessingForInternalCalc(SoilHeader soilCount,
                                                                       boolean loadCirculatingInventory, boolean fromSoilCountEntryPerConsPoint,
                                                                       boolean calledFromCleanroomBatch, long washingProcessID,
                                                                       long cleanroomBatchID) throws ServerArchipelException {
        // Delegates to the overload, passing false as its last argument.
        return getSoilCountAfterProcessingForInternalCalc(soilCount, loadCirculatingInventory,
                fromSoilCountEntryPerConsPoint, calledFromCleanroomBatch,
                washingProcessID, cleanroomBatchID, false);

    }

	@Override
	public PersistentObject getSoilCountAfterProcessingForInternalCalc(SoilHeader soilCount,
	        boolean loadCirculatingInventory, boolean fromSoilCountEntryPerConsPoint, boolean calledFromCleanroomBatch,
	        long washingProcessID, long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {
		if (soilCount == null) {
			return null;
		}

		// The incoming lines are taken off the header, and the header gets a new empty list. The
		// header is then refilled with fully loaded lines for every distinct soil count that the
		// original lines point to. If the original lines are null or empty, the header is returned
		// with an empty line list.
		List allLines = soilCount.getAllSoilLines();
		soilCount.setAllSoilLines(new ArrayList<SoilCountLine>());

		List<Object> soilCountIDs = new ArrayList<>();

		// Lines are loaded in the batch-job plus internal-calc mode only when both modules are
		// installed and the call comes from inscan.
		boolean internalCalcAndBatchJobCombination = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB)
		        && systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) && fromInscan;

		if (allLines != null && !allLines.isEmpty()) {
			long soilCountID = -1;
			SoilCount soilCountTemp = null;
			for (int j = 0; j < allLines.size(); j++) {
				SoilCountLine sclTemp = (SoilCountLine) allLines.get(j);
				// The first check skips the common case where consecutive lines share a soil
				// count. The list check catches soil counts that come back later out of order.
				// Together they load each soil count once. For example, lines pointing to counts
				// 5,5,7,5 load count 5 and count 7 once each.
				if (sclTemp.getSoilCount().getID() != soilCountID
				        && !soilCountIDs.contains(sclTemp.getSoilCount().getID())) {
					// IDs are stored boxed as Long, so contains() compares them as Long with a
					// boxed long and matches by value.
					soilCountIDs.add(Long.valueOf(sclTemp.getSoilCount().getID()));
					soilCountID = sclTemp.getSoilCount().getID();
					soilCountTemp = new SoilCount(sclTemp.getSoilCount().getID());
					pdSoilCount.loadInfo(soilCountTemp);
					List<SoilCountLine> soilLinesTemp = pdSoilCountLine.loadAll(soilCountTemp.getID(), true, -1,
					        soilCountTemp.getDistributionPoint().getID(), soilCountTemp.getCountDate(), true,
					        calledFromCleanroomBatch, washingProcessID, cleanroomBatchID,
					        fromSoilCountEntryPerConsPoint, internalCalcAndBatchJobCombination);
					soilCountTemp.setAllSoilLines(soilLinesTemp);

					// Lines are added to the header in the order each soil count is first met, not
					// in the original line order.
					soilCount.getAllSoilLines().addAll(soilLinesTemp);
				}
			}
		}

		return soilCount;
	}

	/** {@inheritDoc} */
	@Override
	@AbsTransactional(doCommit = true)
	public <T extends PersistentObject> void resetPassword(T creditcardResObj) throws ServerArchipelException {
		ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().resetPassword(creditcardResObj);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unused")
	@Override
	public List<SoilCountLine> getSoilCountsLinesForBagTag(long bagTagId) throws ServerArchipelException {
		long soilCountId = 0;

		try {
			// Any failure in the lookup, including when no soil count has this bag tag, gives an
			// empty list rather than an exception.
			soilCountId = HelperService.getIDByCode("SOILCOUNT", "BAGTAG_ID", "SOILCOUNT_ID", Long.valueOf(bagTagId));
		} catch (Exception e) {
			return new ArrayList<>();
		}

		// Only a positive ID loads lines; zero or a negative ID gives an empty list.
		if (soilCountId > 0) {
			return pdSoilCountLine.loadAll(soilCountId);
		} else {
			return new ArrayList<>();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void exportARExchecker(CallbackObject pl, List<ARTransaction> arTransactions, SelectionCriteria sc)
	        throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();

			proxyPL.setNoOfUnitsBar(1);

			// The user ID is -1 when the session has no system user profile.
			long systemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID()
			        : -1;

			BusinessUnit bu = pdBusinessUnit.loadMinimalInfo(getSession().getCurrentBusinessUnit().getID());
			pdDivision.load(bu.getDivision());
			String divisionCode = bu.getDivision().getCode();

			// Division codes "1", "2" and "3" are sent to the export as "L", "C" and "W". Any
			// other code is sent unchanged.
			if ("1".equals(bu.getDivision().getCode())) {
				divisionCode = "L";
			} else if ("2".equals(bu.getDivision().getCode())) {
				divisionCode = "C";
			} else if ("3".equals(bu.getDivision().getCode())) {
				divisionCode = "W";
			}

			// When selection criteria are given, the transactions are reloaded from them and the
			// list passed in is ignored. An empty result ends the export early, but the finally
			// block still closes the progress listener.
			if (sc != null) {
				arTransactions = pdARTransaction.getCollection(sc);
				if (arTransactions == null || arTransactions.isEmpty()) {
					return;
				}
			}

			Iterator<ARTransaction> it = arTransactions.iterator();
			ReportParam rp = null;
			ARTransaction ar = null;
			String msg = null;
			List<ReportParam> parameters = new ArrayList<>();

			while (it.hasNext()) {
				ar = it.next();
				// Each transaction becomes one report parameter row holding its ID. The export
				// procedure reads these rows through the report run ID instead of taking the list
				// directly.
				rp = new ReportParam(ar.getID(), 0);
				rp.setNumber1Value(ar.getID());
				parameters.add(rp);
			}

			long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
			Map<Integer, Object> map = pdGenericInvoiceHeaderForExport.exportARExchecker(reportRunID, divisionCode,
			        systemUserID);
			// In the result map, key 6 holds the result code, key 5 holds the error message and
			// key 7 holds the success message. A non-zero code shows key 5 as it is; otherwise the
			// message at key 7 is formatted with new lines before it is shown.
			int result = ((Integer) map.get(6));
			if (result != 0) {
				proxyPL.setMessage((String) map.get(5));
			} else {
				msg = (String) map.get(7);
				proxyPL.setMessage(billingService.formatStringWithNewLine(msg));
			}
			proxyPL.incrementBar();
		} catch (ProcessCancelledException e) {
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasInvoiceAppendixesForSalesNote(long customerCode) throws ServerArchipelException {
		return pdInvoiceAppendix.hasInvoiceAppendixesForSalesNote(customerCode);
	}

	/** {@inheritDoc} */
	@Override
	@AbsTransactional(doCommit = true)
	public List<InvoiceAppendix> getAppendixesToPrintForInvoiceWithSC(long invoiceID, SelectionCriteria sc,
	        boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect) throws ServerArchipelException {
		return pdInvoiceHeader.getAppendixesToPrintForInvoiceWithSC(invoiceID, sc, reprint, exceptAcceptGiro,
		        onlyDirect);
	}

	@Override
	public List<SoilTicket> getSoilTicketsForRouteControls(List<RouteControl> routeControls)
	        throws ServerArchipelException {
		List<SoilTicket> soilTicketList = null;

		try {
			List<Long> soilTicketIDList = getSoilTicketIDsForRouteControls(routeControls);
			soilTicketList = new ArrayList<SoilTicket>();
			for (int i = 0; i < soilTicketIDList.size(); i++) {
				long soilTicketID = soilTicketIDList.get(i);
				// IDs that are zero or negative are skipped, so the result can have fewer tickets
				// than route controls.
				if (soilTicketID > 0) {
					SoilTicket st = new SoilTicket(soilTicketID);
					try {
						pdSoilTicket.load(st);
					} catch (NoDataFoundException e) {
						ExceptionHandlerServer.addToLogOnly("Soil Ticket " + soilTicketID + " not found");
						// The missing ticket is logged and the exception is rethrown. The outer
						// handler then passes it to ExceptionHandlerServer, and the method returns
						// null instead of a partial list.
						throw e;
					}
					soilTicketList.add(st);
				}
			}

			for (int i = 0; i < soilTicketList.size(); i++) {
				SoilTicket st = soilTicketList.get(i);
				int soilTicketNo = 0;
				boolean hasRouteNumber = false;
				boolean hasCustomer = false;

				if (st.getRouteControl() != null) {
					pdRouteControl.loadInfo(st.getRouteControl());
					pdRoute.loadInfo(st.getRouteControl().getRoute());
					hasRouteNumber = true;
				}

				if (st.getCustomer() != null) {
					pdCustomer.loadInfo(st.getCustomer());
					hasCustomer = true;
				}

				// The soil ticket count from the route stop is looked up only when the ticket has
				// both a route control and a customer. Otherwise NoSoilTicketsFromRS is left
				// unset.
				if (hasRouteNumber && hasCustomer) {
					long routeStopID = 0;
					try {
						// The route stop is found by customer, route and stop number. If no row
						// matches, the lookup falls back to the route stop linked from the
						// ticket's stop.
						routeStopID = HelperService.getIDByCode("ROUTESTOP", "ROUTESTOP_ID", "CUSTOMER_ID",
						        Long.valueOf(st.getCustomer().getID()),
						        "ROUTE_ID", Long.valueOf(st.getRouteControl().getRoute().getID()), "STOPNUMBER",
						        Integer.valueOf(st.getRouteStopNumber()));
						RouteStop rs = new RouteStop(routeStopID);
						pdRouteStop.loadInfo(rs);
						soilTicketNo = rs.getSoilTickets();
						st.setNoSoilTicketsFromRS(soilTicketNo);
					} catch (ExhaustedResultSetException ers) {
						// no route stop for customer, route and stop number: fall back to the stop's route stop
						try {
							Stop s = new Stop(st.getStop().getID());
							pdStop.loadInfo(s);
							if (s.getRouteStop() != null) {
								RouteStop rs = new RouteStop(s.getRouteStop().getID());
								pdRouteStop.loadInfo(rs);
								soilTicketNo = rs.getSoilTickets();
								st.setNoSoilTicketsFromRS(soilTicketNo);
							}
						} catch (ExhaustedResultSetException ers2) {
						}
					}
				}
			}
			return soilTicketList;
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public DTOExportData getRecordsForExportWeekStatisticsPerWeek(CallbackObject co, List<BusinessUnit> allBuIDs,
	        long minBillTo, long maxBillTo, int fromWeek, int fromYear, int toWeek, int toYear)
	        throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxy = null;
		DTOExportData data = null;
		try {
			proxy = new ProxyCallbackProgressListenerWithLogger(co, "ExportWeekStatistics", "ExportWeekStatistics",
			        getSession(), true);

			data = pdWeekStatistics.getRecordsForExportWeekStatisticsPerWeek(allBuIDs, minBillTo, maxBillTo, fromWeek,
			        fromYear, toWeek, toYear);
		} catch (Exception ex) {
			// On failure the progress listener is closed here and null is returned. On success the
			// listener is left open by this method.
			if (proxy != null) {
				proxy.endProcess(getSession());
			}
		}
		return data;
	}

	/** {@inheritDoc} */
	@Override
	public List<RouteControl> getRouteControlsForRouteRangeAndDate(long minRouteNo, long maxRouteNo,
	        long ldeliveryDate) throws ServerArchipelException {
		Date ddeliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdRouteControl.getRouteControlsForRouteRangeAndDate(minRouteNo, maxRouteNo, ddeliveryDate);
	}

	/** {@inheritDoc} */
	@Override
	public long getNextAvailableDateToBeCredited(long plantId, long customerId, boolean houseRoute)
	        throws ServerArchipelException {
		// The house-route flag only selects which of the two route-control queries gives the next
		// date that can be credited.
		if (houseRoute) {
			return pdRouteControl.getNextAvailableDateToBeCreditedWithHouseRouteChecked(plantId, customerId);
		} else {
			return pdRouteControl.getNextAvailableDateToBeCreditedWithHouseRouteUnchecked(plantId, customerId);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean existsSDLForPLPC(long plpcID) throws ServerArchipelException {
		return pdProductListPerCustomer.existsSDLForPLPC(plpcID);
	}

	/** {@inheritDoc} */
	@Override
	@AbsTransactional(doCommit = true)
	public void updateInvoiceHeadersForShowOnWeb(List<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
		pdInvoiceHeader.updateInvoiceHeadersForShowOnWeb(invoiceHeaders);
	}

	/** {@inheritDoc} */
	@Override
	@AbsTransactional(doCommit = true)
	public void updateEmailStatusToNotApplicable(long customerID) throws ServerArchipelException {
		pdInvoiceHeader.updateEmailStatusToNotApplicable(customerID);
	}

	/** {@inheritDoc} */
	@Override
	public List<InvoiceHeader> getChildrenForConsolidatedInvoices(long parentInvoiceID)
	        throws ServerArchipelException {
		return pdInvoiceHeader.getChildrenForConsolidatedInvoices(parentInvoiceID);
	}

	/** {@inheritDoc} */
	@Override
	public void exportToFinance(CallbackObject pl, List<ARTransaction> arTransactions, int period,
	        int bookKeepingSystem) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		try {
			// The call goes through runThroughProxy so that the @AbsTransactional settings on
			// innerExportToFinance take effect. A direct call on this would skip the proxy, and
			// the new transaction would not be started.
			runThroughProxy(this).innerExportToFinance(arTransactions, period, bookKeepingSystem, proxyPL);
		} catch (TransactionShouldNotBeCommittedException e) {
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Exports the AR transactions to the finance system chosen by the book keeping
	 * system, in a new transaction
	 * 
	 * @param arTransactions
	 *            the {@link ARTransaction} to export
	 * @param period
	 *            the period to export
	 * @param bookKeepingSystem
	 *            the book keeping system
	 * @param proxyPL
	 *            {@link ProxyCallbackProgressListener}
	 * @throws SQLException
	 * @throws ServerArchipelException
	 *             {@link TransactionShouldNotBeCommittedException} when the export
	 *             reports a non-zero result
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void innerExportToFinance(List<ARTransaction> arTransactions, int period, int bookKeepingSystem,
	        ProxyCallbackProgressListener proxyPL) throws ServerArchipelException, SQLException {
		proxyPL.startProcess();

		proxyPL.setNoOfUnitsBar(1);

		long systemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1;

		// The exported flags are reset before the export procedure runs, so the procedure sees the
		// flag state set here. Both steps are inside the same new transaction.
		pdARTransaction.resetExportedFlagOther(arTransactions, 7);
		Map<Integer, Object> map = null;
		// Each book keeping system calls its own export procedure, and any system not listed here
		// falls through to exportToFinanceSun. Only the BGG, STDABSREST and Sun exports take the
		// period argument.
		if (bookKeepingSystem == 11) {
			map = pdGenericInvoiceHeaderForExport.exportToBGG(systemUserID, period);
		} else if (bookKeepingSystem == 15) {
			map = pdGenericInvoiceHeaderForExport.exportToSTDABSREST(systemUserID, period);
		} else if (bookKeepingSystem == 13) {
			map = pdGenericInvoiceHeaderForExport.exportARToMamut(systemUserID);
		} else {
			map = pdGenericInvoiceHeaderForExport.exportToFinanceSun(systemUserID, period);
		}

		// The export result map is keyed by position, and the layout differs by export: for book
		// keeping system 13 the result code is at key 3 and the message at key 4, while every
		// other system uses keys 4 and 5. The key for the message must be changed together with
		// the key for the result.
		int result = ((Integer) map.get(bookKeepingSystem == 13 ? 3 : 4));
		proxyPL.setMessage((String) map.get(bookKeepingSystem == 13 ? 4 : 5));
		proxyPL.incrementBar();
		// A non-zero result throws after the message and progress bar have been updated, so the
		// caller still shows the message. Because this method runs in its own transaction
		// (REQUIRES_NEW), the exception keeps the reset of exported flags and the export from
		// being committed. The caller in exportToFinance catches it.
		if (result != 0) {
			throw new TransactionShouldNotBeCommittedException();
		}
	}

	@Override
	public Timestamp getTimestampFromPLPC(long plpcID) throws ServerArchipelException {
		return pdProductListPerCustomer.getTimestampFromPLPC(plpcID);
	}

	/** {@inheritDoc} */
	@Override
	@AbsTransactional(doCommit = true)
	public void updateNotConnectedNotes(long routeControlId) throws ServerArchipelException {
		pdRouteControl.updateNotConnectedNotes(routeControlId);

	}

	/** {@inheritDoc} */
	@Override
	@AbsTransactional(doCommit = true)
	public void exportToPocWin4(CallbackObject pl, List arTransactions, String exportCustomers, String exportInvoices)
	        throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();

			proxyPL.setNoOfUnitsBar(1);

			long systemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID()
			        : -1;

			// Exported flags are reset before the PocWin4 export runs, and both steps share the
			// transaction that commits when this method ends.
			pdARTransaction.resetExportedFlagOther(arTransactions, 8);
			pdGenericInvoiceHeaderForExport.exportToPocWin4(systemUserID, exportCustomers,
			        exportInvoices);
			proxyPL.incrementBar();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	/** {@inheritDoc} */
	@Override
	public InvoiceLineProduct getInvoiceLineProductTypeAutoReplacement(long invoiceHeaderID, long productID,
	        long sizeID, long fmID, int lineNumber) throws ServerArchipelException {

		InvoiceLineProduct autoReplacementLine = pdInvoiceLine.getInvoiceLineProductTypeAutoReplacement(invoiceHeaderID,
		        productID, sizeID, fmID, lineNumber);

		// Special charges are loaded only when the line has none yet, so charges already attached
		// are kept.
		if (autoReplacementLine != null && autoReplacementLine.getAllSpecialCharges() == null) {
			autoReplacementLine.setAllSpecialCharges(getSpecialChargeCollection(autoReplacementLine));
		}

		return autoReplacementLine;
	}

	/** {@inheritDoc} */
	@Override
	public BusinessUnit getInvoiceBUForCustomer(long debtorID) throws ServerArchipelException {
		long invoiceBUID = pdCustomerActivities.getInvoiceBUForCustomer(debtorID);

		// -1 means the customer has no invoice business unit, and debtorID itself is then used as
		// the business unit ID.
		if (invoiceBUID != -1) {
			return pdBusinessUnit.loadMinimalInfoWithDescription(invoiceBUID);
		} else {
			return pdBusinessUnit.loadMinimalInfoWithDescription(debtorID);
		}
	}

	@Override
	public List<ReasonCode> getAvailableReasonCodesForRouteTrans(long routeTransactionTypeID)
	        throws ServerArchipelException {
		return pdRouteTransTypeReasonCode.getAvailableReasonCodesForRouteTrans(routeTransactionTypeID);
	}

	public List<ReasonCode> getReasonCodesForSpecificRouteTransactionType(long routeTransactionTypeID)
	        throws ServerArchipelException {
		return pdRouteTransTypeReasonCode.getReasonCodesForSpecificRouteTransactionType(routeTransactionTypeID);
	}

	@Override
	public Map<Long, List<ReasonCode>> getReasonCodesForSpecificRouteTransactionTypes(
	        List<Long> routeTransactionTypeIDList) throws ServerArchipelException {
		return pdReasonCode.getReasonCodesForSpecificRouteTransactionTypes(routeTransactionTypeIDList);
	}

	@Override
	public List<RouteControl> getRoutesForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdRouteControl.getRoutesForCheckInScreen(conditions);
	}

	@Override
	public List<Stop> getStopsPerRouteForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdStop.getStopsPerRouteForCheckInScreen(conditions);
	}

	@Override
	public List<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions)
	        throws ServerArchipelException {
		return pdRouteTransaction.getInvoiceAdjustmentsTransactionsForCheckInScreen(conditions);
	}

	@Override
	public List<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions)
	        throws ServerArchipelException {
		return pdRouteTransaction.getContractAdjustmentsTransactionsForCheckInScreen(conditions);
	}

	@Override
	public RouteTransaction getContractAdjustmentsTransaction(long routeControlID, long routeTransactionID)
	        throws ServerArchipelException {
		RouteTransaction rt = null;
		SelectionCriteria conditions = new SelectionCriteria();
		// Both conditions narrow the check-in query to a single route control and route
		// transaction. When more rows match, only the first one is returned, and null is returned
		// when none match.
		conditions.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(routeControlID), 9);
		conditions.addCondition("route_transaction_ID", 1, Long.valueOf(routeTransactionID), 9);

		List<RouteTransaction> rtList = pdRouteTransaction.getContractAdjustmentsTransactionsForCheckInScreen(
		        conditions);

		if (rtList != null && !rtList.isEmpty()) {
			rt = rtList.get(0);
		}

		return rt;
	}

	/** {@inheritDoc} */
	@Override
	public List<Employee> getCollectionForRouteDistrictManagerCombo(SelectionCriteria conditions)
	        throws ServerArchipelException {
		return pdRouteControl.getCollectionForRouteDistrictManagerCombo(conditions);
	}

   
	@Override
	@AbsTransactional(doCommit=true)
	public void exportInvoicesOIOUBL(CallbackObject pl, List<InvoiceHeader> selectedInvoices) throws ServerArchipelException {
        // Defaults of -1 are passed on when the job or log file cannot be created, so the export
        // still runs without a log job part.
        long absLogProcessJobID = -1;
        int settingLogDestination = -1;
        ScheduledProcessLogFile logProcessing = null;
        String folderName = null;

        Timestamp startTimestamp = Timestamp.valueOf(LocalDateTime.now());

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

        try {

            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(1);

            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
            folderName = systemSettingsAndModulesMgr.getStringSettingValue("FINEXPORTDIRECTORY");

            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("MaintainInvoices");

            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();

            // A failing log file is only logged; logProcessing stays null and the part ID falls
            // back to -1.
            try {
                logProcessing = new ScheduledProcessLogFile("Export OIOUBL", String.valueOf(startTimestamp), null, 0, absLogProcessJobID, settingLogDestination, folderName);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            long absLogProcessJobPartID = (logProcessing != null)?logProcessing.getAbsLogProcessJobPartID() : -1;

            /** resend oioubl invoices have first the edi info adjusted */
            if (selectedInvoices != null && !selectedInvoices.isEmpty()){
                pdGenericInvoiceHeaderForExport.updateInvoiceHeaderEdiInfoForResendOIOUBL(selectedInvoices);
            }
            /** then the oioubl invoices are exported */
            pdGenericInvoiceHeaderForExport.exportInvoicesOIOUBL(absLogProcessJobPartID);

            proxyPL.incrementBar();

        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process ExportInvoicesOIOUBL cancelled by user!");
            throw pce;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
		} finally {
            proxyPL.endProcess(getSession());
        }
	}

    @Override
    public void exportCommissionBySalesPersonReport(CallbackObject pl, long plantID,
                                                    long minDate, long maxDate,
                                                    long minRoute, long maxRoute,
                                                    boolean showDrivers, boolean showSalesPersons,
                                                    boolean showAccountManagers, int showLevel,
                                                    boolean showTotalsPerEmployee, boolean preview,
                                                    boolean printSelections, String langCode,
                                                    boolean showInvoiceDetails, boolean emailReport,
                                                    boolean exportReport) throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

        try {
            long absLogProcessJobID = -1;
            int settingLogDestination = -1;
            ScheduledProcessLogFile logProcessing = null;
            String folderName = null;

            proxyPL.startProcess();
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
            folderName = systemSettingsAndModulesMgr.getStringSettingValue("COMMISSIONEXPORTDIR");

            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ReportCommissionBySalesPerson");

            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();

            try {
                logProcessing = new ScheduledProcessLogFile("Email_Export_CommissionReport", "", null, 0, absLogProcessJobID, settingLogDestination, folderName);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            List<Employee> employeeList = pdEmployee.getAllEmployeeForCommissionReport(plantID, langCode, ABSDateUtils.fromLongToDate(minDate), ABSDateUtils.fromLongToDate(maxDate));
            // An empty employee list still sets a one-unit bar and increments it, so the progress
            // listener ends at 100% instead of hanging at zero.
            if(!employeeList.isEmpty())
                proxyPL.setNoOfUnitsBar(employeeList.size());
            else {
                proxyPL.setNoOfUnitsBar(1);
                billingService.showMessage(proxyPL, logProcessing, "No Employee to send email / export.\r\n");
                proxyPL.incrementBar();
                return;
            }
            Iterator<Employee> it = employeeList.iterator();

            // The folder is recreated from the setting on each call and must exist before any
            // employee's export, so one failure aborts the whole run through the generic handler.
            String pathExportPDF = systemSettingsAndModulesMgr.getStringSettingValue("COMMISSIONEXPORTDIR") + File.separatorChar + "COMMISSION";
            File dir = new File(pathExportPDF);
            boolean f = false;
            if (!dir.isDirectory()) {
                f = dir.mkdirs();
                if(!f)throw new Exception("Failed to create file!");
            }

            MailSender mailSender = billingService.getMailSender(plantID);

            SelectionCriteria sc = new SelectionCriteria();
            // Filters on PLANT_ID and documentType 15 using condition codes 1 and 9 as passed to
            // SelectionCriteria.
            sc.addCondition("PLANT_ID", 1, plantID, 9);
            sc.addCondition("documentType", 1, (long) 15, 9);
            List<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(sc);

            EmailSetting emailSetting;
            // Exactly one email setting with document type 15 for the plant is required; none or
            // several stops the run before any employee is processed, even when emailReport is
            // false.
            if((alEmailSettings == null) || (alEmailSettings.size() !=1)) {
                billingService.showMessage(proxyPL, logProcessing, "There is no email setting defined for commission document type!\r\n");
                throw new Exception();
            }
            else
                emailSetting = alEmailSettings.get(0);

            while (it.hasNext()) {
                Employee empl = it.next();

                ReportEngineNew ren = new ReportEngineNew("CommissionBySalesPerson.rpt");

                ren.setParameter("{?PARAM_EXPORT}", String.valueOf(true));
                ren.setParameter("{?PARAM_EMPLOYEENUMBER}", String.valueOf(empl.getEmployeeNumber()));
                ren.setParameter("{?PARAM_PLANT}", String.valueOf(plantID));
                ren.setParameter("{?PARAM_STARTDATE}", "" + String.valueOf(ABSDateUtils.fromLongToDate(minDate)));
                ren.setParameter("{?PARAM_ENDDATE}", "" + String.valueOf(ABSDateUtils.fromLongToDate(maxDate)));
                ren.setParameter("{?PARAM_FROM_ROUTE}", String.valueOf(minRoute) );
                ren.setParameter("{?PARAM_TO_ROUTE}", String.valueOf(maxRoute));

                ren.setParameter("{?PARAM_SHOW_DRIVERS}", String.valueOf(showDrivers));
                ren.setParameter("{?PARAM_SHOW_SALESPERSONS}", String.valueOf(showSalesPersons));
                ren.setParameter("{?PARAM_SHOW_ACCOUNTMANAGERS}", String.valueOf(showAccountManagers));
                // The turnover group totals are shown only for level 2; other levels pass false.
                ren.setParameter("{?PARAM_TOTALS_PER_TURNOVERGROUP}", String.valueOf(showLevel == 2));
                ren.setParameter("{?PARAM_TOTALS_PER_EMPLOYEE}", String.valueOf(showTotalsPerEmployee));
                ren.setParameter("{?PARAM_PRINT_SELECTIONS}", String.valueOf(printSelections));
                ren.setParameter("{?PARAM_LANGUAGE_CODE}", String.valueOf(langCode));
                ren.setParameter("{?PARAM_SHOW_INVOICE_DETAILS}", String.valueOf(showInvoiceDetails));

                /** Setting Server names and RMI Port numbers for Printing Report Engine */
                PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
                PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());

                /** Connect the report engine to the report server */
                PrintingEngineManager.getInstance().connectReportServer();

                if (emailReport) {
                    billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgEmailEmployee") + empl.getEmployeeNumber() + "\r\n");
                    String pathExportPDFEmail = systemSettingsAndModulesMgr.getStringSettingValue("PDFEXPORTPATH") + File.separatorChar + "COMMISSION";
                    Calendar cal = ABSCalendar.getInstance();
                    // Builds a yyyyMMddHHmmss stamp; the year already has four digits and
                    // fill2chars pads the other fields, e.g. 5 minutes becomes 05, giving
                    // 20240305081502 style names.
                    String nameDate = ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) +
                            ABSStringUtils.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.DATE))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));

                    // Email PDFs go to PDFEXPORTPATH/COMMISSION/<employee number>, separate from
                    // the export folder used below.
                    String path = pathExportPDFEmail + File.separatorChar + String.valueOf(empl.getEmployeeNumber());
                    ren.setFileNameForExport(String.valueOf(empl.getEmployeeNumber() + " - " + nameDate));
                    ren.setPdfExportPath(path);
                    ren.setInvoiceInfo(new ReportInvoiceInfo(1,
                            4, 1,
                            systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"),
                            0));
                    PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, getSession().getWorkstationCode(), "PDF", null, 2);

                    // This name must match the setFileNameForExport value plus ".pdf"; if they
                    // differ the file check below fails and no email is sent.
                    String fileName = path + File.separatorChar + String.valueOf(empl.getEmployeeNumber()) + " - " + nameDate + ".pdf";
                    File fileToSend = new File(fileName);

                    // check if pdf has been generated.
                    if (fileToSend.exists()) {

                        String employeeMailAddress = pdEmployee.getEmployeeEmailAddressForEmpNumberAndPlant(empl.getEmployeeNumber(), plantID);
                        if (employeeMailAddress == null) {
                            billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgNotSentToEmployee") + String.valueOf(empl.getEmployeeNumber()) + " because there is no email address specified.\r\n");

                            // This increment comes on top of the one at the end of the loop, so an
                            // employee without an address advances the bar twice.
                            proxyPL.incrementBar();
                        } else {
                            String to[] = {employeeMailAddress};
                            String cc[] = {emailSetting.getToCC()};
                            String bcc[] = {emailSetting.getToBCC()};
                            // A non-zero delay from the email setting throttles sending, one pause
                            // before each mail.
                            if (emailSetting.getDelay() != 0) {
                                Thread.sleep(emailSetting.getDelay());
                            }
                            mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileName);
                            billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgSuccessfulSentToEmployee") + empl.getEmployeeNumber() + "\r\n");
                        }
                    }
                }
                if (exportReport) {
                    billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgExportEmployee") + empl.getEmployeeNumber() + "\r\n");
                    String pathExportPDFEmail = systemSettingsAndModulesMgr.getStringSettingValue("COMMISSIONEXPORTDIR") + File.separatorChar + "COMMISSION";
                    String path = pathExportPDFEmail + File.separatorChar + String.valueOf(empl.getEmployeeNumber());
                    Calendar cal = ABSCalendar.getInstance();
                    String nameDate = ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) +
                            ABSStringUtils.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.DATE))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));
                    // The exported file name also carries the employee name, unlike the emailed
                    // file.
                    ren.setFileNameForExport(String.valueOf(empl.getEmployeeNumber()) + "-" + empl.getName() + "-" + nameDate);
                    ren.setPdfExportPath(path);
                    ren.setInvoiceInfo(new ReportInvoiceInfo(1,
                            4, 1,
                            systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"),
                            0));
                    PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, getSession().getWorkstationCode(), "PDF", null, 2);
                    billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgSuccessfulExportedToEmployee") + empl.getEmployeeNumber() + "\r\n");
                    billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgFolder") + path + "\r\n");
                }

                proxyPL.incrementBar();
            }

        }
        catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // endProcess is guarded separately so a failure while closing the progress listener is
            // logged and not thrown over an earlier exception.
            try {
                proxyPL.endProcess(getSession());
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    public List<RouteTransaction> getOrderTransactionsForCheckInScreen(SelectionCriteria conditions, boolean isCalledFromWebX) throws ServerArchipelException{
        return pdRouteTransaction.getOrderTransactionsForCheckInScreen(conditions, isCalledFromWebX);
    }

    public List<DTOServiceRouteTransaction> getServiceTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException{
        return pdRouteTransactionForWebX.getServiceTransactionsForCheckInScreen(conditions);
    }
    
    @Override
    public int countRouteTransPerCategory(long routeControlID, long routeTransCategoryID, boolean approveManually) throws ServerArchipelException {
    	return pdRouteTransaction.countRouteTransPerCategory(routeControlID, routeTransCategoryID, approveManually);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeAllRouteTransactions(List<RouteTransaction> routeTransactionList) throws ServerArchipelException {

        // Each transaction is saved before its follow-up notes are created, all in one committed
        // transaction.
        for (RouteTransaction rt : routeTransactionList){
            pdRouteTransaction.updateRouteTransaction(rt);
            /** create note for wearer */
            if (rt.getRouteTransactionType().getID() == 350L &&
                    rt.getApprovalStatus() > 0 &&
                    rt.getNumberValue11() > 0){

                pdContactFollowUpNote.createFollowUpNoteForApprovedOrRejectedWearerTransferTransaction(rt.getNumberValue11(), rt.getApprovalStatus());

                /** update wearer contact for a rejected transaction */
                if (rt.getApprovalStatus() == 2){
                    pdContact.updateWearerContactForRejectedWearerTransferTransaction(rt.getNumberValue11());
                }
            }
        }
    }

    @Override
    public PersistentObject getSoilBagTag(String soilBagTagNumber) throws ServerArchipelException {
        SoilBagTag sbt = null;
        try {
            sbt = pdSoilBagTag.getSoilBagTag(soilBagTagNumber);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;   
        }
        return sbt;
    }

    @Override
    public List<Long> getSoilBagTagNumbersForSoilTicket(long soilTicketID) throws ServerArchipelException {
        return pdSoilBagTag.getSoilBagTagNumbersForSoilTicket(soilTicketID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateStatus(String scannedSoilBagTag) throws ServerArchipelException {
        pdSoilBagTag.updateStatus(scannedSoilBagTag);
    }

    @Override
    public boolean existsInvoiceFinalized(List<Long> invoiceHeaderIDs) throws ServerArchipelException {
        return pdInvoiceHeader.existsInvoiceFinalized(invoiceHeaderIDs);
    }

    @Override
    public String getEmailAddressForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException{
        return pdInvoiceHeader.getEmailAddressForInvoiceHeader(invoiceHeaderID);
    }

    @Override
    public TaxGroup getDefaultMiscTaxGroup(long invLineTypeID) throws ServerArchipelException {
        return pdInvoiceLineType.getDefaultMiscTaxGroup(invLineTypeID);
    }

    @Override
    public TurnoverGroup getDefaultMiscTurnoverGroup() throws ServerArchipelException {
        // Uses invoice line type 15 for the miscellaneous turnover group.
        return pdInvoiceLineType.getTurnoverGroupOfInvoiceLineType(15);
    }

    @Override
    public int hasRouteTransactionInPending(long routeControlID, long routeTransCategoryID) throws ServerArchipelException {
        return pdRouteTransaction.hasRouteTransactionInPending(routeControlID, routeTransCategoryID);
    }

    @Override
    public boolean existsInvoiceLineForContractPOCustomer(long contractPurchaseOrderID, long customerID) throws ServerArchipelException {
        return pdInvoiceLine.existsInvoiceLineForContractPOCustomer(contractPurchaseOrderID, customerID);
    }

    @Override
    public List<Stop> getAllStops(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop, boolean isSettlementActive) throws ServerArchipelException {
        return pdStop.getCollection(sc, minimalInfo, deliveredForRcID, isToBeDeliveredStop, isSettlementActive);
    }

    @Override
    public List<Boolean> existNotesForCancelStop(long stopId) throws ServerArchipelException {
        return pdPackingNote.existNotesForCancelStop(stopId);
    }

    @Override
    public boolean existsLegalEntity() throws ServerArchipelException {
        return pdLegalEntity.existsLegalEntity();
    }
    

	@AbsTransactional(doCommit = true)
	public void updateStop(Stop stop, boolean updateRouteControlEmailStatusCNT) throws ServerArchipelException 
	{
		// The stop is stored before the route control flag is updated. Both happen in one
		// committed transaction.
		pdStop.store(stop);
	    if (updateRouteControlEmailStatusCNT) 
	    {
	    	// Sets the CNT email usage report flag on the stop's route control; the stop must have
	    	// a route control.
	    	pdRouteControl.updateEmailCNTUsageRpt(stop.getRouteControl().getID(), true); // set CNT
	    }
	  }
	
	  public boolean areRoutesUnlinked(List<RouteControl> routes) throws ServerArchipelException 
	  {
	    return pdRouteControl.calculateDnNotLinked(routes);
	  }
		  
	/**
	 * This method loads a down payment and all its lines
	 * @param customerID				The down payment customer ID
	 * @param customerDownPaymentID		The down payment ID
	 * @return							The down payment
	 * @throws ServerArchipelException
	 */
	public PersistentObject getCustomerDownPayment(long customerID, long customerDownPaymentID) throws ServerArchipelException
	{
		// Only the customer and ID are set before loading. loadDetails then fills in the lines, so
		// it must run after load.
		CustomerDownPayment obj = new CustomerDownPayment();
		obj.setCustomer(new Customer(customerID));
		obj.setID(customerDownPaymentID);
		pdCustomerDownPayment.load(obj);
		pdCustomerDownPayment.loadDetails(obj);
		return obj;
	}

	/**
	 * This method deletes a down payment with the given ID
	 * @param customerDownPaymentID		The down payment ID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void deleteCustomerDownPayment(long customerDownPaymentID) throws ServerArchipelException
	{
		pdCustomerDownPayment.remove(customerDownPaymentID);
	}

	/**
	 * This method checks if a invoice line type is defined per plant or not
	 * @param	type				The type to be checked
	 * @return 						True if invoice line type is defined per plant
	 * @throws ServerArchipelException
	 */
	public boolean isInvoiceLineTypeDefinedPerPlant(int type) throws ServerArchipelException
	{
		return pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(type);
	}

	/**
	 * This method loads downpayment and line history lines
	 * @param	sc					Filter criteria for loading history lines
	 * @return 						The list of system invoice lines history lines
	 * @throws ServerArchipelException
	 */
	public List<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdCustomerDownPaymentInvLine.getCustomerDownPaymentHistoryLines(sc);
	}		

	/**
	 * This method checks if a existsCustomerDownPaymentOverlap
	 * @param	customerDownPaymentID		The down payment to be excluded from check
	 * @param 	customerID					The customer ID
	 * @param 	costCenterID
	 * @param 	lStartDate					The start date
	 * @param 	lEndDate					The end date
	 * @return 								true if yes
	 * @throws ServerArchipelException		ServerArchipelException
	 */
	public boolean existsCustomerDownPaymentOverlap(long customerDownPaymentID, long customerID, long costCenterID, long lStartDate, long lEndDate) throws ServerArchipelException
	{
		// Both bounds are turned from epoch longs into SQL dates before the overlap check. The
		// given down payment ID is left out of the check so an edited record does not overlap with
		// itself.
		Date startDate = ABSDateUtils.fromLongToDate(lStartDate);
		Date endDate = ABSDateUtils.fromLongToDate(lEndDate);
		return pdCustomerDownPayment.existsCustomerDownPaymentOverlap(customerDownPaymentID, customerID, costCenterID, startDate, endDate);
	}

	/**
	 * This method checks if a customer has multiple payment terms
	 * @param 	customerID					The customer ID
	 * @param 	customerDownPaymentID		The down payment to be excluded from check
	 * @param 	paymentTermsID
	 * @return 								true if yes
	 * @throws ServerArchipelException		ServerArchipelException
	 */
	public boolean existsMultiplePaymentTerms(long customerDownPaymentID, long customerID, long paymentTermsID) throws ServerArchipelException
	{
		return pdCustomerDownPayment.existsMultiplePaymentTerms(customerDownPaymentID, customerID, paymentTermsID);
	}

	/**
	 * Returns if customer is a debitor
	 * @param custID		The customer ID
	 * @return 				true of yes
	 * @throws ServerArchipelException 
	 */
	public boolean isCustDebtor(long custID) throws ServerArchipelException
	{
		return pdCustomer.isCustDebtor(custID);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateBusinessUnitInvoicePeriodCloseDate(long buId, long invoicePeriodCloseDate) throws ServerArchipelException{
		// The close date is stored on the business unit first and then copied as cut-off date to
		// its customer activities, both in one committed transaction.
		pdBusinessUnit.updateBusinessUnitInvoicePeriodCloseDate(buId, ABSDateUtils.fromLongToDate(invoicePeriodCloseDate));
		pdCustomerActivities.updateCutOffDateForCustomerActivities(ABSDateUtils.fromLongToDate(invoicePeriodCloseDate), buId);
	}
	public boolean areThereCustomerActivitiesNotInvoced(long buId, long invoicePeriodCloseDate) throws ServerArchipelException
	{
		// A null list from the data layer means there is nothing left to invoice. A non-null list,
		// even an empty one, is logged and counts as true.
		ArrayList<CustomerActivities> custActiv = pdCustomerActivities.getCustomerActivitiesNotInvoced(buId, ABSDateUtils.fromLongToDate(invoicePeriodCloseDate));
		//Log all these customers and activities in Log file
		if (custActiv == null)
		{
			return false;
		}
		else
		{
			billingService.logCustomerActivitiesNotInvoced(custActiv);
			return true;
		}
		
	}
	public long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException{
		return pdCustomerActivities.getMinimumCutOffDateForCurrentBusinessUnit();
	}
	/**
	 * 
	 * @param id      Invoice header ID
	 * @return All statement lines for specified invoice header
	 * @throws ServerArchipelException
	 */
	public List<StatementLine> getStatementLinesForInvoiceHeaderID(long id) throws ServerArchipelException
	{
		SelectionCriteria sc1 = new SelectionCriteria();
		// Selects the statement lines whose statementHeader equals the given invoice header ID.
		// The numeric arguments are condition codes of SelectionCriteria.
		sc1.addCondition("statementHeader", 1, Long.valueOf(id), 9);
		return pdStatementLine.getCollection(sc1);
	}
	
	/**
	 * This method returns a list of InvoiceHeaderCurrency for the given selection criteria
	 * @param sc							The criteria for which to load entries
	 * @return 								The resulting list of invoice header currency
	 * @throws ServerArchipelException 
	 */
	public List<InvoiceHeaderCurrency> getInvoiceHeaderCurrencies(SelectionCriteria sc) throws ServerArchipelException
	{
		// On failure the exception goes to ExceptionHandlerServer and the list stays null, unless
		// that handler throws.
		List<InvoiceHeaderCurrency> list = null;
		try
		{
			list = pdInvoiceHeaderCurrency.getInvoiceHeaderCurrencies(sc);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		return list;
	}
	
	/**
	  * This method gets all special charges for the special charge control of a customer. 
	  * @return	List of special charges, or null on error.
	  * @throws ServerArchipelException If unable to get List <SpecialCharge>
	  */
	public List<SpecialCharge> getAllSpecialChargesForSpecialChargeControl(long customerID) throws ServerArchipelException
	{
		List<SpecialCharge> specialCharges = null;
		try
		{
			specialCharges = pdSpecialCharge.getAllSpecialChargesForSpecialChargeControl(customerID);
		}
		catch(Exception ex)
		{
			// Errors are only logged here, never rethrown, so callers must handle a null result.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			specialCharges = null; 
		}	  
		return specialCharges;
	}
	
	/** 
	 * This method returns exchange rate for customer invoice currency to plant currency for customer activity date 
	 * @param currentExchangeRate	CurrencyExchangeRate
	 * @return double - exchange rate
	 * @throws ServerArchipelException 
	 * */
	public double getExchangeRateForCurrency(CurrencyExchangeRate currentExchangeRate) throws ServerArchipelException
	{
		return pdCurrencyExchangeRate.getExchangeRateForCurrency(currentExchangeRate);
	}
	
	/**
	 * Returns if customer has test invoices
	 * @param customerID		The customer ID
	 * @return					True if customer has any test invoices
	 * @throws ServerArchipelException 
	 */
	public boolean hasTestInvoices(long customerID) throws ServerArchipelException
	{
		return pdInvoiceHeader.hasTestInvoices(customerID);
	}
	
	/**
	 * Creates sample invoices for the route controls of the selected customers
	 * @param pl				
	 * @param minCustomerNumber
	 * @param maxCustomerNumber
	 * @param chainID			ChainID of customers whose invoices should be generated
	 * @param masterAccountID   Master Account ID of customers whose invoices should be generated
	 * @param deliveryDate		DeliveryDate whose invoices should be generated
	 * @return					True if the process has been run (false if the user pressed cancel)
	 * @throws ServerArchipelException 
	 */
	@AbsTransactional(batchMode=true)
	public boolean generateSampleInvoices(CallbackObject pl, long minCustomerNumber, long maxCustomerNumber, long chainID, long masterAccountID, long deliveryDate) throws ServerArchipelException
	{
		try
		{
    		InvoiceGeneratorSampleDirectUS invoiceGeneratorSample = Main.getBean(InvoiceGeneratorSampleDirectUS.class);
    		InvoiceParametersForDirectDTO invoiceParam = new InvoiceParametersForDirectDTO();
	      	invoiceParam.setCallbackobject(pl);
	      	invoiceParam.setInvoices(true);
	      	invoiceParam.setDialogcode("GenerateSampleInvoices");
	      	invoiceParam.setProcessingFileName("GenerateSampleInvoices");
	      	invoiceParam.setMinCustomerNo(minCustomerNumber);
	      	invoiceParam.setMaxCustomerNo(maxCustomerNumber);
	      	invoiceParam.setChainID(chainID);
	      	invoiceParam.setMasterAccountID(masterAccountID);
	      	// The route controls are loaded with the same customer range, chain, master account
	      	// and delivery date that are put into the parameters, and the same list is passed both
	      	// in the DTO and as the generator input.
	      	List<RouteControl> routeControls = pdRouteControl.getCollectionForSampleInvoices(minCustomerNumber, 
	      			maxCustomerNumber, chainID, masterAccountID, ABSDateUtils.fromLongToDate(deliveryDate));
	      	invoiceParam.setRouteControls(routeControls);
    		invoiceGeneratorSample.doGenerate(routeControls, invoiceParam);
    		return true;
		}
		catch (ProcessCancelledException e)
		{
			return false;
		}
	}
	
	/**
	 * Returns list of Invoice IDs of sample invoices created for the given route controls
	 * @return					The list
	 * @throws ServerArchipelException 
	 */
	public List<Long> getSampleInvoicesForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException
	{
	  return pdInvoiceHeader.getSampleInvoicesForRouteControls(routeControls);
	}
	
	/**
	 * Returns list of Route Controls of sample invoices
	 * @return The list
	 * @throws ServerArchipelException 
	 */
	public List<RouteControl> getCollectionForSampleInvoices(long minCustomerNumber, long maxCustomerNumber, long chainID, long masterAccountID, long deliveryDateDate) throws ServerArchipelException {
		return pdRouteControl.getCollectionForSampleInvoices(minCustomerNumber, maxCustomerNumber, chainID, masterAccountID, ABSDateUtils.fromLongToDate(deliveryDateDate));
	}
	
	/**
	 * Returns sample invoice with the given number
	 * @param nr				The invoice number
	 * @return 					Invoice header or null if not found
	 * @throws ServerArchipelException 
	 */
	public InvoiceHeader getSampleInvoiceHeaderByNumber(long nr) throws ServerArchipelException
	{
		// The 8 selects the document kind used for sample invoices in the invoice header data
		// layer.
		return pdInvoiceHeader.getDocumentHeaderByNumber(nr, 8);
	}
	
	/**
	 * Removes all sample invoices
	 * @throws ServerArchipelException 
	 */
	@AbsTransactional(doCommit = true)
	public void removeAllSampleInvoices() throws ServerArchipelException
	{
		pdInvoiceHeader.removeAllSampleInvoices();
	}
	
	/**
	 * Runs the whole chain of database scripts specific for the given invoice and customer
	 * @param pl						The callback progress
	 * @param invoiceHeader				The invoice
	 * @param languageCode				The client's language code 
	 * @param comment					Client comment
	 * @param reference					Client reference
	 * @return							True if the process has been run (false if cancelled by user)
	 * @throws ServerArchipelException 
	 */
	@AbsTransactional(doCommit = true)
	public boolean runInvoiceScript(CallbackObject pl, InvoiceHeader invoiceHeader, String languageCode, String reference, String comment, String filePath, char fileSeparatorFromClientEnv) throws ServerArchipelException{
		boolean result = false;
		
		ProxyCallbackProgressListener proxyPL = null;
		// Without a callback object no progress is reported, and the start and end calls below are
		// skipped.
		if (pl != null){
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		try 
		{
	        if (proxyPL != null){
	        	proxyPL.startProcess();
	        }
			// The script chain gets the wrapped listener, or null when the caller gave no
			// callback. Any other exception is handed to ExceptionHandlerServer after the result
			// is set to false.
			result =  Main.getBean(RunInvoiceDatabaseScripts.class).runInvoiceScript(proxyPL, invoiceHeader, languageCode, reference, comment, filePath, fileSeparatorFromClientEnv);
		}
		catch (ProcessCancelledException pce){
			// A user cancel is not an error: the method just reports false.
			result = false;
		}
		catch (Exception e){
			result = false;
			ExceptionHandlerServer.handle(e);
		}
		finally 
		{
			// The progress process is ended in every outcome, including cancel and failure, so the
			// client listener is never left waiting.
			if (proxyPL != null)
			{
				proxyPL.endProcess(getSession());
			}	
		}
		return result;
	}
	/**
	 * Returns assigned database scripts which should be run for invoice
	 * @param customerID	The customer ID
	 * @return				The list of assigned database scripts related to customer
	 * @throws ServerArchipelException 
	 */
	public List<DatabaseScript> getDatabaseScriptsForInvoice(long customerID) throws ServerArchipelException
	{
		return pdDatabaseScriptCustomer.getDatabaseScriptsForInvoice(customerID);
	}
	
	/**
	 * Returns currency for current business unit
	 * @return		The currency
	 * @throws ServerArchipelException 
	 */
	public Currency getCurrencyForCurrentBU() throws ServerArchipelException
	{
		// Needs a session with a current business unit set; the plant currency is looked up by
		// that unit's ID.
		return pdCurrency.getPlantCurrencyByBU(getSession().getCurrentBusinessUnit().getID());
	}
	
	/**
	 * Generates Down Payment down invoices
	 * @param pl					The callback object
	 * @param dialogCode			The dialog
	 * @param invoiceFrequency		The selected invoice frequency
	 * @param minCustomerNo			The minimum customer number
	 * @param maxCustomerNo			The maximum customer number
	 * @param allCustomers			True if for all customers
	 * @param lInvoiceDate			The invoice date
	 * @param lDownPaymentsDate		The down payments date
	 * @throws ServerArchipelException 
	 */
	public List<InvoiceHeader> generateDownPaymentInvoice(CallbackObject pl,
														  String dialogCode, 
														  InvoiceFrequency invoiceFrequency, 
														  long minCustomerNo, 
														  long maxCustomerNo, 
														  boolean allCustomers, 
														  long lInvoiceDate, 
														  long lDownPaymentsDate, 
														  BusinessUnit invoiceBU) throws ServerArchipelException
	{
		InvoiceGeneratorDownPayment invoiceGenerator = Main.getBean(InvoiceGeneratorDownPayment.class);
		Date downPaymentsDate = ABSDateUtils.fromLongToDate(lDownPaymentsDate);
		Date invoiceDate = ABSDateUtils.fromLongToDate(lInvoiceDate);
		
		// prepare and call invoice generator
		InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
		dto.setCallbackobject(pl);
		dto.setInvoiceDate(invoiceDate);
		dto.setDownPaymentsDate(downPaymentsDate);
		dto.setInvoiceBU(invoiceBU);
		dto.setDialogcode(dialogCode);
		dto.setProcessingFileName("GenerateTestInvoices");
		// Customers come from the invoice business unit, frequency and customer number range, or
		// from all customers when allCustomers is set. The other arguments are passed as fixed
		// defaults.
		List<Customer> customers = invoiceGenerator.getCustomersToInvoice(invoiceBU, null, invoiceFrequency, minCustomerNo, maxCustomerNo,
			  allCustomers, false, 0, false, false, null);
		return invoiceGenerator.doGenerate(customers, dto);
	}
	/**
	 * Generates periodical invoices
	 * @param dto					Object with parameters for invoice generator
	 * @throws ServerArchipelException 
	 */
	
	public List<InvoiceHeader> generatePeriodicalInvoice(InvoiceParametersForPeriodicalInvoiceDTO dto) throws ServerArchipelException
	{
		InvoiceGeneratorPeriodical invoiceGenerator = Main.getBean(InvoiceGeneratorPeriodical.class);
		// The flag is cleared so the shared DTO type is treated as a normal periodical run, not a
		// correction.
		dto.setCalledFromCreateCorrectionInvoice(false);
		// A null customer list leaves the selection to the generator, based on the DTO.
		return invoiceGenerator.doGenerate(null, dto);
	}
	
	public List generateCorrectionInvoice(
  		InvoiceParametersForPeriodicalInvoiceDTO dto
	) throws ServerArchipelException 
  	{
      InvoiceGeneratorForCorrections invoiceGenerator = Main.getBean(InvoiceGeneratorForCorrections.class);
      // Marks the run as a correction before generating. The generated list is dropped and callers
      // always get null.
      dto.setCalledFromCreateCorrectionInvoice(true);
      invoiceGenerator.doGenerate(null, dto);
      return null; //return not needed  
    }

	public List<BusinessUnit> getAllProcessingBUForCustomer(long customerID) throws ServerArchipelException
	{
		return pdCustomerActivities.getAllProcessingBUForCustomer(customerID);
	}
	
	public CustomerBillingComment loadInvoiceComment(long parentID) throws ServerArchipelException
	{
		return pdCustomerBillingComment.loadInvoiceComment(parentID);
	}
	@AbsTransactional(doCommit = true)
	public DTONumber getEbizWebFormURL(DTOCardPaymentRequest dtoCardPaymentRequest) throws WebPaymentProcessException
	{
		return	Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class).getEbizWebFormURL(dtoCardPaymentRequest);
	}

	public DTOCardPaymentInfo getPaymentInfo(DTOCardPaymentRequest dtoCardPaymentRequest) throws ServerArchipelException
	{
		// The gateway setting picks the provider: 1 uses the USAePay web processor and 3 uses
		// CardConnect. Any other value returns null.
		if (systemSettingsAndModulesMgr.getIntSettingValue("CREDITCARDGATEWAY") == 1) {
			return	Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class).getPaymentInfo(dtoCardPaymentRequest);
		}
		else if(systemSettingsAndModulesMgr.getIntSettingValue("CREDITCARDGATEWAY") == 3) {
			return	Main.getBean(ProcessPaymentFromWebForCardConnect.class).getPaymentInfo(dtoCardPaymentRequest);
		}
		return null;
	}
	
	@AbsTransactional(doCommit = true)
	public DTOPaymentInfo processEBIZPayment(Customer customer, long transactionLookupKey, long webUserId) throws ServerArchipelException
	{
		return	Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class).processEBIZPayment(customer, transactionLookupKey, webUserId);
	}
	
	@AbsTransactional(doCommit = true)
	public DTOPaymentInfo proceedToPaymentCardConnectFromWeb(DTOCardPaymentRequest dtoCardPaymentRequest, Customer customer) throws ServerArchipelException
	{
		return	Main.getBean(ProcessPaymentFromWebForCardConnect.class).proceedToPayment(dtoCardPaymentRequest, customer);
	}
	
	public int getNumberOfItemsScannedForReturn(long routeControlID) throws ServerArchipelException {
		return pdRouteTransaction.getNumberOfItemsScannedForReturn(routeControlID);
	}
	public int getNumberOfItemsProcessedForRouteReturns(long routeControlID) throws ServerArchipelException {
		return pdRouteReturns.getNumberOfItemsProcessedForRouteReturns(routeControlID);
	}
	public List<DTONumber> getDisplayedToScanProductsForRouteReturns(long routeControlID) throws ServerArchipelException{
		return pdRouteReturns.getDisplayedToScanProductsForRouteReturns(routeControlID);
	}
	public List<RouteControl> getRouteControlWithPAStatusImported(long drivingDate, long plantID, long depotID) throws ServerArchipelException{
		return pdRouteControl.getRouteControlWithPAStatusImported(ABSDateUtils.fromLongToDate(drivingDate), plantID, depotID);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateRouteTransactionForRouteReturns(long routeTransactionId, int numberValue3) throws ServerArchipelException{
		pdRouteReturns.updateRouteTransactionForRouteReturns(routeTransactionId, numberValue3);
	}

	public List<DTOLossChargesMonitor> getCollectionForLossChargesMonitor(SelectionCriteria sc) throws ServerArchipelException
	{
	  return billingService.getCollectionForLossChargesMonitor(sc);
	}
	
	/**
	 * Cancels each given loss charge in turn. An empty list does nothing; a null list throws
	 * before any charge is touched.
	 */
	public void cancelLossCharges(List<DTOLossChargesMonitor> lossChargesMonitorDTOs) throws ServerArchipelException
	{
	  for (DTOLossChargesMonitor dto: lossChargesMonitorDTOs)
	  {
	  	// Each loss charge goes through the proxy so that cancelOneLossCharge runs in its own
	  	// REQUIRES_NEW transaction. A plain this-call would skip the proxy and its transaction
	  	// attribute. Each charge commits or fails on its own, and a failure stops the loop,
	  	// leaving the charges already cancelled committed.
	  	runThroughProxy(this).cancelOneLossCharge(dto);
	  }
  }
	/**
	 * Runs in a new transaction that is committed on return, separate from any transaction of the
	 * caller, so one cancelled charge stays cancelled even if a later one fails.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void cancelOneLossCharge(DTOLossChargesMonitor dtoLossChargesMonitor) throws ServerArchipelException
	{
		// call LossChargesService methods AFTER this method has started its new transaction 
	  LossChargesService service = Main.getBean(LossChargesService.class);
	  // Items are marked first and then handled by invoice line ID. Both calls and the column
	  // update below share this method's transaction.
	  service.markItemsChargedForLoss(dtoLossChargesMonitor);
	  service.ragOrMakeCOGItems(dtoLossChargesMonitor.getID());
	  
	  // record the cancelling user and time on the invoice line
	  HashMap<Object, Object> updateColumns = new HashMap<>();
	  // The cancelling user is the one bound to the current server session; the timestamp is the
	  // server's local time at the moment of cancelling.
	  updateColumns.put("LOSSRECHARGECANCELUSER_ID", ServerSessionMgr.getCurrentSysUserID());
	  updateColumns.put("LOSSRECHARGECANCELTIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
	  // Only the two cancel columns of the one INVOICELINE row matched by the DTO's invoice line
	  // ID are written.
	  helperService.updateColumns(
	  		"INVOICELINE",
	  		"INVOICELINE_ID",
	  		dtoLossChargesMonitor.getInvoiceLineID(),
	  		updateColumns
	  );
  }

	public CreditCardChargeSchedule getCustomerCCChargeSchedule(long customerID) throws ServerArchipelException 
	{
		return pdCreditCardChargeSchedule.getCustomerCCChargeSchedule(customerID);
	}

	@AbsTransactional(doCommit=true)
	public long createCustomerCreditCardChargeSchedule(long customerID, CreditCardChargeSchedule cccSch)
			throws ServerArchipelException 
	{
		return billingService.createCustomerCreditCardChargeSchedule(customerID, cccSch);
	}

	@AbsTransactional(doCommit=true)
	public long enforceCreditCardChargeSchedule(long customerID, CreditCardChargeSchedule cccSch)
			throws ServerArchipelException 
	{
		int customerPaymentType = pdCustomer.getCustomerPaymentType(customerID);
		// only customers paying by payment types 2 or 12 get a charge schedule
		if ((customerPaymentType != 2) && (customerPaymentType != 12))
		{
			return 0;
		}
		return billingService.createCustomerCreditCardChargeSchedule(customerID, cccSch);
	}
	@AbsTransactional(doCommit = true)
	public ResponseDTO processNewCard(BillToCustomerDTO creditCardDto, CustomerCreditCard customerCreditCard) throws ServerArchipelException {
		return Main.getBean(ProcessCreditCardTransactionFreedomPay.class).processNewCard(creditCardDto, customerCreditCard); 
	}
	@AbsTransactional(doCommit = true)
	public ResponseDTO processTestCard(BillToCustomerDTO creditCardDto, CustomerCreditCard customerCreditCard) throws ServerArchipelException {
		return Main.getBean(ProcessCreditCardTransactionFreedomPay.class).processTestCard(creditCardDto, customerCreditCard);
	}

    public boolean hasCreditCardHistory(long customerID) throws ServerArchipelException {
        return pdCustomerCreditCardHist.hasCreditCardHistory(customerID);
    }

    public List<CreditCardTransaction> getUnsettledOrCancelledTransactionsWithNoARTrans(SelectionCriteria sc) throws ServerArchipelException {
        return pdCreditCardTransaction.getUnsettledOrCancelledTransactionsWithNoARTrans(sc);
    }

    public CreditCardTransaction loadCreditCardTransaction(long creditCardTransactionID) throws ServerArchipelException {
        return billingService.loadCreditCardTransaction(creditCardTransactionID);
    }

    @AbsTransactional(doCommit = true)
    public DTOPaymentInfo processEBIZPaymentFailed(Customer cust, long transactionLookupKey, long transRefNum, double authAmount)
            throws ServerArchipelException {
        // The decline is handled by the USA ePay web processor bean, fetched at call time. The
        // result is committed with this method's transaction.
        return Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class).processingPaymentDeclined(cust, transactionLookupKey,
                transRefNum, authAmount);
    }

    public List<InvoiceLineTax> getInvoiceLineTaxDetails(long invoiceLineID) throws ServerArchipelException {
        return pdInvoiceLineTax.getInvoiceLineTaxDetails(invoiceLineID);
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteTransactionWithNewRouteControlForUndeliverableStop(long stopId, long routeControlId)
            throws ServerArchipelException {
        // The route transaction found for the stop gets the new route control ID written into its
        // numbervalue3 column.
        long routeTransactionID = pdRouteTransaction.getRouteTransactionWithNewRouteControlForUndeliverableStop(stopId);
        this.genericUpdateColumn(RouteTransaction.class, "routeTransaction",
                "numbervalue3", "routetransaction_id", routeTransactionID, routeControlId);
    }

    public DTOCashInSummary getDTOCashInSummary(long routeControlID) throws ServerArchipelException {
        return billingService.getDTOCashInSummary(routeControlID);
    }

    public DTORouteCheckInCounts getTabsCountsForRouteCheckInScreen(long routeControlID, String routeCode) throws ServerArchipelException {
        // The counts from the route transactions come first. The contacts and the A/R count are
        // then added on top of that same object.
        DTORouteCheckInCounts dto = getDTORouteCheckInCounts(routeControlID);

        dto.setContacts(pdContact.getCountForContactsTab(routeControlID, routeCode));
        // The contact count is taken from the size of the list that was just loaded, so the two
        // always agree.
        dto.setNoOfContacts(dto.getContacts().size());

        // The A/R count comes from a separate query, not from the size of a loaded list.
        dto.setNoOfAccountsReceivables(billingService.getOpenDebitARTransactionsCount(routeControlID));

        return dto;
    }

    public DTORouteCheckInCounts getDTORouteCheckInCounts(long routeControlID) throws ServerArchipelException {
        return pdRouteTransaction.getTabsCountsForRouteCheckInScreen(routeControlID);
    }

    public List<CustomerSpecialCharge> getCustomerSpecialCharges(long customerID) throws ServerArchipelException {
        return pdCustomerSpecialCharge.getCustomerSpecialCharges(customerID);
    }

    public GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge, Customer customer,  long lInvoiceDate, boolean searchPriorTo) throws ServerArchipelException {
        // The invoice date arrives as a long and is converted to a SQL date before the price
        // lookup. searchPriorTo is passed through unchanged.
        Date invoiceDate = ABSDateUtils.fromLongToDate(lInvoiceDate);
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        return invoiceManualMaintenance.findCustomerSpecialChargePrice(specialCharge, customer, invoiceDate, searchPriorTo);
    }

    public List<InvoiceLineSubType> getDescriptionForInvoiceLineSubtypeBasedOnTypes(int invoicelineType, int invoicelineSubTypeMin, int invoicelineSubTypeMax, long plantLanguageID) throws ServerArchipelException {
        return pdInvoiceLineSubType.getDescriptionForInvoiceLineSubtypeBasedOnTypes(invoicelineType, invoicelineSubTypeMin,
                invoicelineSubTypeMax, plantLanguageID);
    }

    public List<CustomerSpecialCharge> getAllFANotDepOnInvAmtSpecialCharges(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        return invoiceManualMaintenance.getAllFANotDepOnInvAmtSpecialCharges(invoiceHeader);
    }

    public List<? extends SpecialCharge> getAllFASpecialChargeNoManualSpecCharge(InvoiceHeader invoiceHeader, boolean removeManualSpecialCharges)throws ServerArchipelException {
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        return invoiceManualMaintenance.getAllFASpecialChargeNoManualSpecCharge(invoiceHeader, removeManualSpecialCharges);
    }

    @AbsTransactional(doCommit = true)
    public void markRouteControlExtraInfoFieldReviewed(DTORouteCheckInReviewStatus.ReviewCategory reviewCategory, long routeControlID, boolean isReviewed) throws ServerArchipelException {
        // An existing row is updated column by column. Otherwise a new row is created that carries
        // only the requested flag, and every other review flag keeps the constructor's default.
        if (pdRouteControlExtraInfo.existsRouteControlExtraInfo(routeControlID)) {
            pdRouteControlExtraInfo.markRouteControlExtraInfoFieldReviewed(reviewCategory, routeControlID, isReviewed);
        }
        else {
            RouteControlExtraInfo routeControlExtraInfo = new RouteControlExtraInfo(routeControlID);
            // A category not listed here still creates the row, but with no flag set from
            // isReviewed.
            switch (reviewCategory) {
                case INVOICEADJUSTMENTREVIEW:
                    routeControlExtraInfo.setInvoiceAdjustmentReview(isReviewed);
                    break;
                case WEARERMAINTENANCEREVIEW:
                    routeControlExtraInfo.setWearerMaintenanceReview(isReviewed);
                    break;
                case SOILCOUNTREVIEW:
                    routeControlExtraInfo.setSoilCountReview(isReviewed);
                    break;
                case CONTACTSREVIEW:
                    routeControlExtraInfo.setContactsReview(isReviewed);
                    break;
                case ARDEBTREVIEW:
                    routeControlExtraInfo.setAccountsReceivableReview(isReviewed);
                    break;
                case NEXTROUTEREVIEW:
                    routeControlExtraInfo.setNextRoutePreview(isReviewed);
                    break;
                case CUSTOMERHOLDREVIEW:
                    routeControlExtraInfo.setCustomerHoldReview(isReviewed);
                    break;
            }

            pdRouteControlExtraInfo.create(routeControlExtraInfo);
        }
    }

    public List<WorkOrderLineRouteCheckInDTO> getWorkOrderLinesForWebOrdersTab(long routeID, SelectionCriteria conditions, String routeCode, long plantID) throws ServerArchipelException {
        return pdWorkOrderLine.getWorkOrderLinesForWebOrdersTab(routeID, conditions, routeCode, plantID);
    }

    @AbsTransactional(doCommit = true)
    public void updateWorkOrdersFromWebX(List<WorkOrderLineRouteCheckInDTO> linesChanged) throws ServerArchipelException {
        billingService.updateWorkOrdersFromWebX(linesChanged);
    }

    public List<DTOAccountsReceivable> getOpenDebitARTransactions(RouteControl rc) throws ServerArchipelException {
        return billingService.getOpenDebitARTransactions(rc);
    }

    public List<ReasonCode> getBillingAdjustmentReasonCodes() throws ServerArchipelException {
        return pdReasonCode.getBillingAdjustmentReasonCodes();
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteTransactionsFromWebX(List<RouteTransaction> linesChanged, List<RouteTransaction> approveRejectRouteTransactionsChanged) throws ServerArchipelException {
        // The approve/reject list is prepared before any update runs. The same list then drives
        // the approve/reject step and the additional step. The reason-code and rebill list is
        // updated in between and is never prepared.
        billingService.prepareRTBeforeUpdateFromWebX(approveRejectRouteTransactionsChanged);
        billingService.updateRouteTransactionsFromWebXReasonCodeAndRebill(linesChanged);
        billingService.updateRouteTransactionsFromWebXApproveReject(approveRejectRouteTransactionsChanged);
        billingService.updateRouteTransactionAdditionalFromWebX(approveRejectRouteTransactionsChanged, true);
    }

    public boolean existsNextRouteControl(String routeCode, long currentDrivingDate) throws ServerArchipelException {
        // This runs the same lookup as getNextRouteControlByCode but only tests it for null, which
        // avoids the reload that method does for the check-in screen.
        return pdRouteControl.getNextRouteControlByCode(routeCode,
                ABSDateUtils.fromLongToDate(currentDrivingDate)) != null;
    }

    public RouteControl getNextRouteControlByCode(String routeCode, long currentDrivingDate) throws ServerArchipelException {
        RouteControl nextDeliveryRoute = pdRouteControl.getNextRouteControlByCode(routeCode, ABSDateUtils.fromLongToDate(currentDrivingDate));
        // When a next route exists, it is reloaded through the check-in screen query so that the
        // caller gets the same fields as that screen. When none exists, null is returned.
        if(nextDeliveryRoute!=null) {
            SelectionCriteria selectionCriteria = new SelectionCriteria();
            selectionCriteria.addCondition("routeControlID", 1, nextDeliveryRoute.getID(), 9);
            List<RouteControl> routeControlList = getRoutesForCheckInScreen(selectionCriteria);
            // The lookup filters on the ID of a route control that was just found, so at least one
            // row is expected. An empty result would throw here instead of returning null.
            return routeControlList.get(0);
        }
        return nextDeliveryRoute;
    }

    @AbsTransactional(doCommit = true)
    public void startCreditFlowProcess(CallbackObject pl, CreditFlowDTO dto) throws ServerArchipelException {
        final ProxyCallbackProgressListenerWithLogger proxyPL;
        // A null callback is allowed. Every progress call below is then skipped and the credit
        // flow runs without reporting.
        if(pl == null) {
            proxyPL = null;
        }
        else {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, "CreditFlow", "CreditFlowLog", getSession());
        }
        try {
            if(proxyPL != null) {
                proxyPL.startProcess();
            }
            // The negative manual invoice flow and the regular credit flow are mutually exclusive
            // and share the same listener.
            if(dto.isNegativeManualInvoiceFlow()) {
                creditFlowService.startNegativeManualInvoiceFlowProcess(proxyPL, dto);
            }
            else {
                creditFlowService.startCreditFlowProcess(proxyPL, dto);
            }
        }
        catch(ProcessCancelledException | ServerArchipelException ex) {
            // The listener gets the failure message before the exception is logged and replaced.
            // Callers only see an unchecked exception with no message or cause, and that exception
            // also rolls back the committing transaction.
            if(proxyPL != null) {
                proxyPL.setMessage(ex.getMessage());
            }
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            throw new RuntimeException();
        } finally {
            // The process is ended on success, on cancellation and on failure alike, so the
            // progress log is always closed once it has been started.
            if(proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    public boolean hasAllInvoicesTaxed(long selectedRouteControlID) throws ServerArchipelException {
        return pdInvoiceHeader.hasAllInvoicesTaxed(selectedRouteControlID);
    }

    public boolean hasAllInvoicesGeneratedAndTaxComplete(long selectedRouteID) throws ServerArchipelException {
        return pdInvoiceHeader.hasAllInvoicesGeneratedAndTaxComplete(selectedRouteID);
    }

    public boolean existsInvoiceNotSuccessfullyTaxed(List<RouteControl> routeList) throws ServerArchipelException {
        return pdInvoiceHeader.existsInvoiceNotSuccessfullyTaxed(routeList);
    }

    @AbsTransactional(doCommit = true)
    public void updateInvoiceCommentsForCredit(String originalComment, String internalRemark, long invoiceHeaderID)
            throws ServerArchipelException {
        pdInvoiceHeader.updateInvoiceCommentsForCredit(originalComment, internalRemark, invoiceHeaderID);
    }

    public boolean existsCustomerSpecificPriceListPerCustomerForType(long customerID, int priceType) throws ServerArchipelException {
        return pdPriceListPerCustomer.existsCustomerSpecificPriceListPerCustomerForType(customerID, priceType);
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteControlPackingStatus(long routeControlID, int packingStatus) throws ServerArchipelException {
        pdRouteControl.updateRouteControlPackingStatus(routeControlID, packingStatus);
    }

    public List<InvoiceHeader> loadPrintDate(List<InvoiceHeader> invoices) throws ServerArchipelException {
        return pdInvoiceHeader.loadPrintDate(invoices);
    }

    public List<CustomerSpecialCharge> refreshAllSpecialCharges(long customerID) throws ServerArchipelException {
        return pdCustomerSpecialCharge.refreshAllSpecialCharges(customerID);
    }

    public boolean existsCustomerUsingSpecialCharge(long specialChargeID) throws ServerArchipelException {
        return pdCustomerSpecialCharge.existsCustomerUsingSpecialCharge(specialChargeID);
    }

    public boolean existsSpecialChargeWithEnableBillAssure() throws ServerArchipelException {
        return pdSpecialCharge.existsSpecialChargeWithEnableBillAssure();
    }

    public long existsSpecialChargeForBM6MultipleDeliveryDays(int deliveriesPerWeek) throws ServerArchipelException {
        return pdSpecialCharge.existsSpecialChargeForBM6MultipleDeliveryDays(deliveriesPerWeek);
    }

    public boolean hasCustomerOpenPaymentsAndIsBeingProcessed(long customerID) throws ServerArchipelException {
        // The open-payment check runs first. The route lookup is done only when the customer has
        // open payments.
        return pdARTransaction.hasCustomerOpenPayments(customerID) &&
                pdRouteControl.hasCustomerAnUnsettledGeneratedInvoiceOnARouteOnRA(customerID);
    }

    public boolean isInvoiceHeaderSalesType(long invoiceHeaderID) throws ServerArchipelException {
        return pdWorkOrder.isInvoiceHeaderSalesType(invoiceHeaderID);
    }

    public List<InvoiceLineSubType> getSubtypesForOveruse(long customerID, long productID, long sizeID, long finishingMethodID, long plantLanguageID) throws ServerArchipelException {
        return pdInvoiceLineSubType.getSubtypesForOveruse(customerID, productID, sizeID, finishingMethodID, plantLanguageID);
    }

    public List<InvoiceLineSubType> getSubtypesForRuin(long plantLanguageID) throws ServerArchipelException {
        return pdInvoiceLineSubType.getSubtypesForRuin(plantLanguageID);
    }

    public Double getBudgetProtectionPrice(Customer customer, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, int budgetProtectionType) throws ServerArchipelException {
        InvoiceLineBudgetProtection invoiceLineBudgetProtection = Main.getBean(InvoiceLineBudgetProtection.class);
        return invoiceLineBudgetProtection.getBudgetProtectionPrice(customer, invoiceHeader, plpc, budgetProtectionType);
    }

    public boolean existNullTaxAreaIdsForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException {
        return pdInvoiceHeader.existNullTaxAreaIdsForInvoiceLines(invoiceHeaderID);
    }

    public List<DTONumber> getInvoiceNumberLinkedToCustomerForMissingPO(RouteControl routeControl) throws ServerArchipelException {
        // The single route control is wrapped in a list to reuse the multi-route query. The false
        // flag matches the one used in areInvoicesWithPrebillingTaxFailedOrInprogress.
        List<InvoiceHeader> invoices = pdInvoiceHeader.getInvoicesToPrintForRouteControls(Collections.singletonList(routeControl), false);
        return pdInvoiceHeader.getCustomerAndInvoiceNumberForMissingPO(invoices);
    }

    public boolean areInvoicesWithPrebillingTaxFailedOrInprogress(List<RouteControl> routeControls) throws ServerArchipelException {
        // Any tax status other than 2, 4, 5 or 6 counts as failed or still in progress. One such
        // invoice is enough to return true, and an empty invoice list returns false.
        return pdInvoiceHeader.getInvoicesToPrintForRouteControls(routeControls, false).stream()
                .anyMatch(invoice ->    invoice.getTaxStatus() != 2 &&
                                        invoice.getTaxStatus() != 5 &&
                                        invoice.getTaxStatus() != 4 &&
                                        invoice.getTaxStatus() != 6);
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteControlRouteListPrinted(long routeControlID) throws ServerArchipelException {
        // The flag is stored as the character "Y". Nothing here ever writes it back to another
        // value.
        pdRouteControl.updateColumn("ROUTECONTROL", "ROUTELISTPRINTED", routeControlID, "Y");
    }

    public int getRouteNumberForCancelInvoiceMoveToSelectedDay(final List<Long> routeControlIDs) throws ServerArchipelException {
        // The first route control, in list order, with a positive route number wins. The remaining
        // IDs are not queried.
        for (long routeControlID : routeControlIDs) {
            int routeNumber = getRouteNumberForCancelInvoiceMoveToSelectedDay(routeControlID);
            if (routeNumber > 0){
                return routeNumber;
            }
        }

        // -1 means no route control gave a positive number, which also covers an empty list.
        return -1;
    }

    public int getRouteNumberForCancelInvoiceMoveToSelectedDay(long routeControlID) throws ServerArchipelException {
        return pdInvoiceHeader.getRouteNumberForCancelInvoiceMoveToSelectedDay(routeControlID);
    }

    public List<RouteControl> getMissingSoilTicketRouteControls(List<Long> routeControls) throws ServerArchipelException {
        return pdSoilTicket.getMissingSoilTicketRouteControls(routeControls);
    }

    public boolean hasCreditedInvoiceLines(List<Long> invoiceLineIds) throws ServerArchipelException {
        // Any exception, not only the declared one, is logged and reported as "no credited lines".
        // A lookup failure therefore cannot be told apart from a clean false.
        try {
            return pdInvoiceHeader.hasCreditedInvoiceLines(invoiceLineIds);
        }
        catch (Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return false;
        }
    }

    public List<DTOInvoiceHeaderDetails> getInvoicesWithRouteControlStatus(List<Long> idOfselectedInvoicesToAssign) throws ServerArchipelException{
        return pdRouteControl.getInvoicesWithRouteControlStatus(idOfselectedInvoicesToAssign);
    }

    public List<InvoiceFrequency> getInvoiceFrequenciesForCurrentPlant() throws ServerArchipelException {
        return pdPlantInvoiceFrequency.getInvoiceFrequenciesForCurrentPlant();
    }

    public Timestamp getBulkPutUpTimestampOneWeekEarlier(RouteControl routeControl) throws ServerArchipelException {
        return pdRouteControl.getBulkPutUpTimestampOneWeekEarlier(routeControl);
    }
    public boolean existsInvoiceLineLossAdjustmentTransaction(long stopID, long wearerInventoryID) throws ServerArchipelException {
        return pdRouteTransaction.existsInvoiceLineLossAdjustmentTransaction(stopID, wearerInventoryID);
    }

    public boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException {
        return pdRouteControl.isRouteControlSettled(routeControlID);
    }
    public List<RouteControl> getRouteControlsWithAttachedInvoiceForCustomer(long customerID, List<Long> routeIDs) throws ServerArchipelException {
        return pdRouteControl.getRouteControlsWithAttachedInvoiceForCustomer(customerID, routeIDs);
    }

    public RouteControl getRouteControlForSettlementFromRSC(long routeControlId) throws ServerArchipelException{
        return billingService.getRouteControlForSettlementForm(routeControlId);
    }

    public void validateStatementsExportPathOnServer(final String exportPath) throws ServerArchipelException {
        Main.getBean(StatementExportPathValidator.class).validatePath(exportPath);
    }

    /**
     * The result joins the loads for types 2 and 9, type 2 entries first.
     */
    public List<RouteTransactionType> loadReasonCodesListForRouteTransactionOrdersAndGarmentScans() throws ServerArchipelException {
        // route transaction types 2 and 9 (orders and garment scans)
        List<RouteTransactionType> data = genericLoadAll(2L, RouteTransactionType.class);
        // The list from the first load has entries appended here, so it must be a modifiable list.
        data.addAll(genericLoadAll(9L, RouteTransactionType.class));
        return data;
    }

    @Override
    public List<CreditCardTransaction> getCreditCardTransactionList(SelectionCriteria sc)
            throws ServerArchipelException {
        return pdCreditCardTransaction.getCreditCardTransactionList(sc);
    }

    @Override
    public List<Long> getCustomersBusinessUnitIDsFromRoute(long routeID, java.util.Date drivingDate)
            throws ServerArchipelException {
        return pdRouteControl.getCustomersBusinessUnitIDsFromRoute(routeID, drivingDate);
    }

    @Override
    public boolean isArTransHugeDebtorWithActiveDelCustomer(long customerID)
            throws ServerArchipelException {
        return pdARTransaction.isArTransHugeDebtorWithActiveDelCustomer(customerID);
    }

    @Override
    public List<DTOStatement> getStatementsForCustomerFinancialDetails(long fromDate, long customerID,
            boolean allBusinessUnits) throws ServerArchipelException {
        // The date arrives as a long and is converted before the query; the same conversion is
        // used for the cut-off date below.
        return pdInvoiceHeader.getStatementsForCustomerFinancialDetails(ABSDateUtils.fromLongToDate(fromDate), customerID,
                allBusinessUnits);
    }

    @Override
    public int getRouteControlSettlementstatus(long rcID) throws ServerArchipelException {
        // The settlement status is read straight from the ROUTECONTROL row and narrowed from long
        // to int.
        return (int) helperService.getFirstID("ROUTECONTROL", "SETTLEMENTSTATUS", "ROUTECONTROL_ID", rcID);
    }

    @Override
    public DTOBlockSettlement getDTOBlockSettlement(List<Long> routeControlIDList)
            throws ServerArchipelException {
        return billingService.getDTOBlockSettlement(routeControlIDList);
    }

    @Override
    public List<DTOInvoiceHeaderForInvoiceAdj> getInvoiceHeaderForInvoiceAdjustmentsFromWebX(
            long routeControlId) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceHeaderForInvoiceAdjustementsFromWebX(routeControlId);
    }

    @Override
    public List<DTOInvoiceLineForInvoiceAdj> getInvoiceLinesForInvoiceAdjustmentsFromWebX(
            long routeControlId, boolean showAdjustedLinesOnly, boolean showTaxLines)
            throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceLinesForInvoiceAdjustmentsFromWebX(routeControlId,
                showAdjustedLinesOnly, showTaxLines);
    }

    @Override
    public Map<RouteTransactionForCountDTO.Type, Long> getCountsForReviewedDialog(long routeControlId)
            throws ServerArchipelException {
        // Each row counts once under the type mapToType gives it, so a type with no rows has no
        // key in the map rather than a zero entry.
        return pdRouteTransaction.getCountsForReviewedDialog(routeControlId).parallelStream().collect(
                Collectors.groupingBy(RouteTransactionForCountDTO::mapToType, Collectors.counting()));
    }

    @Override
    public Map<Integer, RouteTransactionType> getRTTypesForAddModifyDialog()
            throws ServerArchipelException {
        return pdRouteTransaction.getRTTypesForAddModifyDialog();
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long createRouteTransactionFromWebX(RouteTransaction obj, long origRouteTransactionId)
            throws ServerArchipelException {
        // The current session user becomes both approver and creator, with approval stamped now;
        // the mobile device is cleared because this transaction comes from WebX, not from a
        // device.
        long sysUserID = getSession().getSysUserProfile().getID();
        obj.setApprovedBySystemUserID(sysUserID);
        obj.setApprovalTimestamp(LocalDateTime.now());
        obj.setCreationSystemUserID(sysUserID);
        obj.setMobileDevice(null);

        // The new ID is taken before the follow-up updates, and the original route transaction's
        // approval status changes only after the new one exists.
        long id = pdRouteTransaction.create(obj);

        // The percentage special charge adjustment runs only with the UNFCUSTOM module and only
        // when the invoice line type ID is 16; a missing invoice line or line type skips it
        // instead of failing.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM)) {
            if (obj.getInvoiceLine() != null && obj.getInvoiceLine().getInvoiceLineType() != null
                    && obj.getInvoiceLine().getInvoiceLineType().getID() == 16L) {
                billingService.processAdjustmentOnPercentageSpecialCharge(obj);
            }
        }
        billingService.updateRouteTransactionAdditionalFromWebX(List.of(obj), false);
        // The approval status change is made on origRouteTransactionId, not on the transaction
        // just created.
        pdRouteTransaction.updateApprovalStatusRouteTransaction(origRouteTransactionId);
        return id;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeRouteTransactionFromWebX(RouteTransaction obj, long origRouteTransactionId)
            throws ServerArchipelException {
        // Only the approver and approval time are set here; the creator recorded at creation stays
        // as it was.
        long sysUserID = getSession().getSysUserProfile().getID();
        obj.setApprovedBySystemUserID(sysUserID);
        obj.setApprovalTimestamp(LocalDateTime.now());
        pdRouteTransaction.updateInvoiceAdjustmentRouteTransaction(obj);
        billingService.updateRouteTransactionAdditionalFromWebX(List.of(obj), false);
        pdRouteTransaction.updateApprovalStatusRouteTransaction(origRouteTransactionId);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateRouteTransactionStringValue10(List<Long> routeTransactionRebillIDList)
            throws ServerArchipelException {
        pdRouteTransaction.updateRouteTransactionStringValue10(routeTransactionRebillIDList);
    }

    @Override
    public List<ReasonCode> getAdjustmentReasonCodes(boolean filterTransaction)
            throws ServerArchipelException {
        return pdReasonCode.getAdjustmentReasonCodes(filterTransaction);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void processAdjustAllTo0(RouteTransaction routeTransaction) throws ServerArchipelException {
        billingService.processAdjustAllTo0(routeTransaction);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public double cancelFullCreditTransaction(DTOInvoiceHeaderForInvoiceAdj invoiceHeaderDto)
            throws ServerArchipelException {
        return billingService.cancelFullCreditTransaction(invoiceHeaderDto);
    }

    @Override
    public boolean areRouteControlsFinalized(Set<Long> routeControlIDs) throws ServerArchipelException {
        return pdRouteControlExtraInfo.areRouteControlsFinalized(routeControlIDs);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateOrdersReview(long routeControlID) throws ServerArchipelException {
        pdRouteControl.updateOrdersReview(routeControlID);
    }

    @Override
    public List<DTOInvoiceWithSignature> getInvoicesWithSignaturePerStop(long stopID)
            throws ServerArchipelException {
        return pdInvoiceHeader.getInvoicesWithSignaturePerStop(stopID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateServiceRouteTransactionsFromWebX(
            List<DTOServiceRouteTransaction> approveRejectRouteTransactionsChanged)
            throws ServerArchipelException {
        pdRouteTransaction
                .updateRouteTransactionsMultipleApprovalStatus(approveRejectRouteTransactionsChanged);
    }

    @Override
    public double getInvoiceHeaderPayThisAmount(long invoiceHeaderId) throws ServerArchipelException {
        return billingService.getInvoiceHeaderPayThisAmount(invoiceHeaderId);
    }

    @Override
    public List<DTONumber> getDTOCountsOfRouteTransactionsToBeCancelledList(long stopID)
            throws ServerArchipelException {
        return pdRouteTransaction.getDTOCountsOfRouteTransactionsToBeCancelledList(stopID);
    }

    @Override
    public boolean isSettlementNotStarted(long routeControlID) throws ServerArchipelException {
        // Only a status of exactly 1 means settlement has not started; any other value returns
        // false.
        return pdRouteControl.getUpdatedSettlementStatus(routeControlID) == 1;
    }

    @Override
    public List<DTOUndeliverableInfo> checkAndUpdateUndeliverableStopsWithWrongNewRoute(long routeControlID)
            throws ServerArchipelException {
        // The stops are returned whether or not any were found; the update runs only when the list
        // is non-empty, so an empty result causes no write.
        List<DTOUndeliverableInfo> undeliverableWithWrongNewRoute = pdStop
                .getUndeliverableWithWrongNewRoute(routeControlID);
        if (ABSCollectionsUtils.isNotEmpty(undeliverableWithWrongNewRoute)) {
            // Called through the proxy rather than directly so the REQUIRES_NEW transaction on
            // updateNewRouteForUndeliverableStop applies; a plain this-call would skip the proxy
            // and run in the caller's transaction. The repair commits separately, while the list
            // returned here still holds the stops as they were found.
            runThroughProxy(this).updateNewRouteForUndeliverableStop(
                    DTOUndeliverableInfo.extractRTIds(undeliverableWithWrongNewRoute));
        }
        return undeliverableWithWrongNewRoute;
    }

    /**
     * Runs in its own committed transaction, so the route updates persist even if the caller's
     * transaction later rolls back.
     */
    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
        billingService.updateNewRouteForUndeliverableStop(rtIds);
    }

    @Override
    public Map<Integer, List<Long>> getCustomerNumbersByRouteTransactionCategory(long rcId)
            throws ServerArchipelException {
        return pdRouteTransaction.getCustomerNumbersByRouteTransactionCategory(rcId);
    }

    @Override
    public Long getMinutesInProgressForActiveFinalization(long routeControlID)
            throws ServerArchipelException {
        return routeControlFinalizationService.getMinutesInProgressForActiveFinalization(routeControlID);
    }

    @Override
    public boolean areThereCustomerActivitiesNotInvocedForWI(long businessUnitId, long cutOffDate,
            long wearerInventoryId) throws ServerArchipelException {
        return pdCustomerActivities.areThereCustomerActivitiesNotInvocedForWI(businessUnitId,
                ABSDateUtils.fromLongToDate(cutOffDate), wearerInventoryId);
    }

    @Override
    public List<RouteControl> loadRouteControlChooser(SelectionCriteria sc) throws ServerArchipelException {
        return pdRouteControl.loadRouteControlChooser(sc);
    }

}
