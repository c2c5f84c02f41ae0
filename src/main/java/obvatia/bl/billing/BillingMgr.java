package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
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

}
