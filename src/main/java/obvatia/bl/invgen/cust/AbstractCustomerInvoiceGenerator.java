/*
 * Drives the invoicing of one customer for one input object. doGenerate registers the generator in
 * a thread-local so line generators can reach it through getCurrent, and resets the per-customer
 * state. It then calls the subclass hooks in a fixed order: validate, create the header, make any
 * separate sales invoices, generate lines, save, mark processed data, and finally the credit-loss
 * hook. The hooks read their data through getInitialCollection, which calls collect once per name
 * and caches the result until the next doGenerate or resetDataToProcess. Log messages and module
 * lookups go to the parent run generator when one is set.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.price.GenericDiscount;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.AbstractInvoiceGenerator;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceLogger;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDMiscellaneousCharge;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCostCenterGroup;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.delivery.PDWeighingTicketLine;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.garment.PDSQItemInCirculation;
import obvatia.dal.garment.PDSQLease;
import obvatia.dal.garment.PDSQStockCharge;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.price.PDLastCustomerPriceUsed;
import obvatia.dal.price.PDLastEmblemPriceUsed;
import obvatia.dal.price.PDLastPrepChargePriceUsed;
import obvatia.dal.price.PDLastProductPriceUsed;
import obvatia.dal.price.PDLastRepairPriceUsed;
import obvatia.dal.price.PDLastSpecialChargePercUsed;
import obvatia.dal.price.PDLastSpecialChargePriceUsed;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDEmblemHistory;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDNonGarmentMBYO;
import obvatia.dal.scan.PDNonUniqueItemMBYO;
import obvatia.dal.scan.PDOutOfCirculationHistory;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.scan.PDUniqueItemMBYO;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates the invoice of one customer for one input object of a run (the customer itself, a
 * route stop, an invoice to credit ...): it checks the customer, builds the header, lets the line
 * generators add the lines, saves the invoice and marks what it invoiced.
 */
public abstract class AbstractCustomerInvoiceGenerator<T extends PersistentObject> {

	/** The customer invoice generator at work on this thread; the line generators work for it. */
	private static final ThreadLocal<AbstractCustomerInvoiceGenerator<?>> CURRENT = new ThreadLocal<>();

	/**
	 * Replaced during doGenerate: first the hook's new header, then the sales hook's header if one
	 * is returned, then the saved header.
	 */
	protected InvoiceHeader invoiceHeader;
	protected InvoiceEntities invoiceEntities;
	protected InvoiceParametersForCustomerDTO parameters;
	/**
	 * Must be set through setGlobalParam before doGenerate, which reads its invoice date without a
	 * null check.
	 */
	protected InvoiceParametersForGlobalUseDTO globalParam;
	/**
	 * Optional; when it is null the log methods drop their messages and nothing is reported back
	 * to a run.
	 */
	protected AbstractInvoiceGenerator<? extends PersistentObject> parentInvoiceGenerator;
	protected CustomerInvoiceUtillityBean utilityBean;
	/**
	 * Taken from the session that is current when the generator is constructed, not when
	 * doGenerate runs.
	 */
	protected Session session = ServerSessionMgr.getCurrentSession();
	protected ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res");

	protected PDARTransaction pdARTransaction;
	protected PDInvoiceHeader pdInvoiceHeader;
	protected PDMiscellaneousCharge pdMiscellaneousCharge;
	protected PDStop pdStop;
	protected PDCustomerBillingComment pdCustomerBillingComment;
	protected PDCustomerSpecialCharge pdCustomerSpecialCharge;
	protected PDCustomer pdCustomer;
	protected PDCustomerBillingInfo pdCustomerBillingInfo;
	protected PDProductListPerCustomer pdProductListPerCustomer;
	protected PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	protected PDCostCenter pdCostCenter;
	protected PDCostCenterGroup pdCostCenterGroup;
	protected PDDeliveryScan pdDeliveryScan;
	protected PDEmblemHistory pdEmblemHistory;
	protected PDIssueHistory pdIssueHistory;
	protected PDNonGarmentMBYO pdNonGarmentMBYO;
	protected PDNonUniqueItemMBYO pdNonUniqueItemMBYO;
	protected PDOutOfCirculationHistory pdOutOfCirculationHistory;
	protected PDRepairHistory pdRepairHistory;
	protected PDUniqueItemMBYO pdUniqueItemMBYO;
	protected PDGarmentSalesHistory pdGarmentSalesHistory;
	protected PDSQItemInCirculation pdSQItemInCirculation;
	protected PDSQLease pdSQLease;
	protected PDSQStockCharge pdSQStockCharge;
	protected PDWearerInventory pdWearerInventory;
	protected PDWorkOrder pdWorkOrder;
	protected PDWorkOrderLine pdWorkOrderLine;
	protected PDLastCustomerPriceUsed pdLastCustomerPriceUsed;
	protected PDLastEmblemPriceUsed pdLastEmblemPriceUsed;
	protected PDLastPrepChargePriceUsed pdLastPrepChargePriceUsed;
	protected PDLastProductPriceUsed pdLastProductPriceUsed;
	protected PDLastRepairPriceUsed pdLastRepairPriceUsed;
	protected PDLastSpecialChargePercUsed pdLastSpecialChargePercUsed;
	protected PDLastSpecialChargePriceUsed pdLastSpecialChargePriceUsed;
	protected PDPackingNote pdPackingNote;
	protected PDPackingNoteLine pdPackingNoteLine;
	protected PDWeighingTicket pdWeighingTicket;
	protected PDWeighingTicketLine pdWeighingTicketLine;

	/** The collections read for the current customer, each read once. */
	private final Map<CustomerCollection, List<?>> initialCollections = new EnumMap<>(CustomerCollection.class);

	public static AbstractCustomerInvoiceGenerator<?> getCurrent() {
		return CURRENT.get();
	}

	/** Generates (and saves) the invoice of the parameters' customer for the given object; null when none is made. */
	public InvoiceHeader doGenerate(T po, InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO param) throws ServerArchipelException {
		// The previous value is kept so a nested doGenerate on the same thread restores the outer
		// generator afterwards rather than clearing it.
		AbstractCustomerInvoiceGenerator<?> previous = CURRENT.get();
		CURRENT.set(this);
		try {
			this.invoiceEntities = invoiceEntities;
			this.parameters = param;
			// Clears collections cached for the previous customer; without this a reused prototype
			// would invoice the old customer's data.
			initialCollections.clear();
			resetInvoiceEntities();
			Customer customer = param.getCustomer();
			Date invoiceDate = getGlobalParam().getInvoiceDate();
			// When validation fails, no header is built and null is returned, so nothing is saved
			// or marked.
			if (!validateCustomerAndLogInfo(po, customer, invoiceDate)) {
				return null;
			}
			invoiceHeader = createInvoiceHeaderObject(param, customer, Main.getBean(InvoiceHeaderCreator.class));
			if (invoiceHeader == null) {
				return null;
			}
			// separate sales invoices come first; the hook hands back the header of the main invoice
			InvoiceHeader standardInvoiceHeader = createSalesInvoice(invoiceEntities, param);
			if (standardInvoiceHeader != null) {
				invoiceHeader = standardInvoiceHeader;
			}
			// Line generators add to this list, so it must exist before doGenerateInvoiceLines
			// runs.
			if (invoiceHeader.getInvoiceLines() == null) {
				invoiceHeader.setInvoiceLines(new ArrayList<>());
			}
			doGenerateInvoiceLines(po);
			InvoiceHeader created = saveInvoiceHeaderAndLines(invoiceEntities, param);
			// A null result from the save hook (no lines, or nothing saved) skips marking, parent
			// notification, progress reporting and the credit-loss hook.
			if (created != null) {
				invoiceHeader = created;
				// Runs after the save so that what was invoiced is marked against the saved
				// header.
				updateProcessedCustomerCollection(created, invoiceEntities.getProcessedInvoiceEntities());
				if (parentInvoiceGenerator != null) {
					parentInvoiceGenerator.addInvoiceGenerated(created);
				}
				addObjectToProxyPL(created.getInvoiceNumber());
				// Only called after a header was saved.
				createAnOtherInvoiceHeader_for_CREDIT_LOSS();
			}
			return created;
		} finally {
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		}
	}

	protected abstract void resetInvoiceEntities();

	protected abstract void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException;

	protected abstract InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters)
			throws ServerArchipelException;

	protected abstract void doGenerateInvoiceLines(T po) throws ServerArchipelException;

	protected abstract InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO param, Customer customer,
			InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException;

	protected abstract boolean validateCustomerAndLogInfo(T po, Customer customer, Date invoiceDate) throws ServerArchipelException;

	/**
	 * Called by getInitialCollection at most once per name for each doGenerate, unless
	 * resetDataToProcess forgets that name in between.
	 */
	protected abstract Collection<?> collect(CustomerCollection name) throws ServerArchipelException;

	/**
	 * Called only when saveInvoiceHeaderAndLines returned a header.
	 */
	protected abstract void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader,
			ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException;

	/**
	 * Makes the customer's separate sales invoices before the main one and returns the header that
	 * the main invoice goes on (null: the current one); none by default.
	 */
	protected InvoiceHeader createSalesInvoice(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters)
			throws ServerArchipelException {
		return null;
	}

	/**
	 * The collection, read on first use for the current customer (null when there is none). Its
	 * elements are persistent objects, except for REPL_WI_ID, which holds IDs.
	 */
	@SuppressWarnings("unchecked")
	public List<? extends PersistentObject> getInitialCollection(CustomerCollection name) throws ServerArchipelException {
		// containsKey, not a null check on get, so a null collection is cached too and collect is
		// not called again for it.
		if (!initialCollections.containsKey(name)) {
			Collection<?> c = collect(name);
			// A non-list result is copied into an ArrayList in its iteration order; a List is
			// cached as is.
			initialCollections.put(name, c == null || c instanceof List ? (List<?>) c : new ArrayList<>(c));
			// Prices are loaded only for the three product-list collections and only on the first
			// read, and every element is cast to ProductListPerCustomer.
			if (c != null && (name == CustomerCollection.PLPC || name == CustomerCollection.OLD_PLPC || name == CustomerCollection.PLPCFORLOSSPOOL)) {
				loadCurrentPrices(c);
			}
		}
		return (List<? extends PersistentObject>) initialCollections.get(name);
	}

	/**
	 * Gives each product list line without prices its prices and discounts (wash, rent, replacement, sales) of the invoice
	 * date, and its chargeable inventory in circulation: the rental quantities (not of samples) adjusted by that date at the
	 * customer's distribution points.
	 */
	private void loadCurrentPrices(Collection<?> plpcs) throws ServerArchipelException {
		PricesPDHelper helper = Main.getBean(PricesPDHelper.class);
		// Falls back to the current time when the run has no invoice date.
		Date date = getGlobalParam().getInvoiceDate() != null ? getGlobalParam().getInvoiceDate() : new Date(System.currentTimeMillis());
		for (Object o : plpcs) {
			ProductListPerCustomer plpc = (ProductListPerCustomer) o;
			// A line that already has prices is skipped, so lines shared between collections are
			// priced once.
			if (plpc.getCurrPrices() != null) {
				continue;
			}
			Map<Integer, GenericPrice> prices = new HashMap<>();
			Map<Integer, GenericDiscount> discounts = new HashMap<>();
			// Price types 1 to 4 are looked up; a type with no price or no discount leaves its key
			// absent, so readers get null for it.
			for (int priceType = 1; priceType <= 4; priceType++) {
				GenericPrice price = helper.findPrice(priceType, plpc, date, false);
				if (price != null) {
					prices.put(priceType, price);
				}
				GenericDiscount discount = helper.findDiscount(priceType, plpc, date);
				if (discount != null) {
					discounts.put(priceType, discount);
				}
			}
			plpc.setCurrPrices(prices);
			plpc.setCurrDiscounts(discounts);
			// The line's customer, product, size definition and finishing method must all be set,
			// or the ID lookups fail. The sum counts adjustments on or before the date, leaves out
			// ORIGIN 2 and sample items, and only covers departments of the line's customer. The
			// long result is narrowed to int.
			plpc.setChargeableCircInv((int) DbUtils.queryLong(0, "select sum(RQA.QUANTITY) from RENTALQTYADJUSTMENT RQA"
					+ " join PRODUCTLISTPERDISTRIBPOINT PLPD on RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID"
					+ " join DISTRIBUTIONPOINT CP on CP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID join DEPARTMENT DP on DP.DEPARTMENT_ID = CP.DEPARTMENT_ID"
					+ " where RQA.ADJUSTMENTDATE <= ? and RQA.ORIGIN <> 2 and RQA.SAMPLEITEM = 'N' and DP.CUSTOMER_ID = ? and PLPD.PRODUCT_ID = ?"
					+ " and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ?", date, plpc.getCustomer().getID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
		}
	}

	/** Forgets the collection, so that it is read again on next use. */
	protected void resetDataToProcess(CustomerCollection name) {
		// The next getInitialCollection for this name calls collect again, and for product lists
		// it loads prices again only on lines that still have none.
		initialCollections.remove(name);
	}

	public InvoiceParametersForCustomerDTO getParam() {
		return parameters;
	}

	public InvoiceParametersForGlobalUseDTO getGlobalParam() {
		return globalParam;
	}

	public void setGlobalParam(InvoiceParametersForGlobalUseDTO globalParam) {
		this.globalParam = globalParam;
	}

	public void setParentAbstractInvoiceGenerator(AbstractInvoiceGenerator<? extends PersistentObject> parent) {
		this.parentInvoiceGenerator = parent;
	}

	public AbstractInvoiceGenerator<? extends PersistentObject> getParentInvoiceGenerator() {
		return parentInvoiceGenerator;
	}

	public InvoiceEntities getInvoiceEntities() {
		return invoiceEntities;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public InvoiceSettingAndModulesReader getSettingOrModule() {
		// Falls back to a bean from Main when there is no parent run generator.
		return parentInvoiceGenerator != null ? parentInvoiceGenerator.getInvoiceSettingAndModulesReader()
				: Main.getBean(InvoiceSettingAndModulesReader.class);
	}

	public boolean hasModule(ABSModules module) {
		return getSettingOrModule().hasModule(module);
	}

	/** True when the invoice line type is defined for the run's plant. */
	public boolean isInvoiceLineTypeDefined(int type) throws ServerArchipelException {
		// Looks the type up in the invoice entities' map of line types; a type with no entry gives
		// false.
		return getInvoiceEntities().getInvoiceLineTypes().get(type) != null;
	}

	/** True when the customer is billed (linen or garments) on the date. */
	protected boolean isBilledOnDay(Customer customer, Date date) {
		// Either kind of billing on the date is enough.
		return customer.isBilledLinenOnDate(date) || customer.isBilledGarmOnDate(date);
	}

	/**
	 * Marks in the invoice entities whether this run already created an invoice for the customer
	 * in the week of the date.
	 */
	protected void checkIfExistsAnOtherGenerateInvoiceForThisWeek(Customer customer, Date date) {
		// The week bounds come from ABSDateUtils, which decides which day starts the week.
		java.util.Date first = ABSDateUtils.getDateFirstDayOfWeek(date);
		java.util.Date last = ABSDateUtils.getDateLastDayOfWeek(date);
		boolean exists = false;
		for (InvoiceHeader ih : invoiceEntities.getInvoiceCreated()) {
			// Both bounds are inclusive, e.g. an invoice from this run for the same customer dated
			// on the week's last day counts. Only invoices already in getInvoiceCreated are
			// checked, and headers with no customer or date are ignored.
			if (ih.getCustomer() != null && ih.getCustomer().getID() == customer.getID() && ih.getInvoiceDate() != null
					&& ABSDateUtils.compareSQLDates(ih.getInvoiceDate(), first) >= 0 && ABSDateUtils.compareSQLDates(ih.getInvoiceDate(), last) <= 0) {
				exists = true;
				break;
			}
		}
		// The flag is always overwritten, so false clears a value left by an earlier customer.
		invoiceEntities.setOtherGenerateInvoiceForThisWeek(exists);
	}

	/** Loads the wearer inventory's wearer, product, size and finishing method when they are not there yet. */
	protected void loadWearerInvntoryFromLists(WearerInventory wInv) throws ServerArchipelException {
		// Loads when either the employment or the product is missing, even if the other is set.
		if (wInv.getWearerEmployment() == null || wInv.getProduct() == null) {
			pdWearerInventory.loadInfo(wInv);
		}
	}

	/** Reports the invoice number to the caller's progress object. */
	protected void addObjectToProxyPL(Object obj) {
		// Without global parameters or a callback object, the invoice number is not reported.
		if (globalParam != null && globalParam.getCallbackobject() != null) {
			globalParam.getCallbackobject().addProcessedObject(obj);
		}
	}

	/** Adds the line to the given log with the priority (1 information, 2 warning, 3 error). */
	protected void addToLog(InvoiceLogger log, String line, int priority) {
		// A null log is ignored, so callers need not check it.
		if (log != null) {
			log.addLine(line, priority);
		}
	}

	public void writeMessageLOG(String message) {
		if (parentInvoiceGenerator != null) {
			parentInvoiceGenerator.writeMessageLOG(message);
		}
	}

	public void writeWarningLOG(String message) {
		if (parentInvoiceGenerator != null) {
			parentInvoiceGenerator.writeWarningLOG(message);
		}
	}

	public void writeErrorLOG(String message) {
		if (parentInvoiceGenerator != null) {
			parentInvoiceGenerator.writeErrorLOG(message);
		}
	}

	public void writeDebugMessage(int level, String message) {
		if (parentInvoiceGenerator != null) {
			parentInvoiceGenerator.writeDebugMessage(level, message);
		}
	}
}
