/*
 * Holds the shared machinery for generators that each produce the invoice lines of one fixed line
 * type and subtype. Before generating, a generator binds itself to the customer invoice generator
 * registered for the current thread, and takes its entities and settings reader from it.
 * Subclasses build lines with createLine or createProductLine, which fill in type, quantities,
 * price and rounded amount. They then append them with addLine. Prices come from the customer's
 * product list lines, and pool loss rows from the running generator's initial collections.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.Main;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.product.PDProduct;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the invoice line generators: each produces the lines of one invoice line type for the
 * customer invoice generator that is running on this thread.
 */
public abstract class AbstractInvoiceLineGenerator {

	/**
	 * Fixed at construction and used for every line this generator creates.
	 */
	protected final int invoiceLineType;
	protected final int invoiceLineSubType;
	/**
	 * Null until init runs; isLineDefined binds lazily, and other helpers assume binding has
	 * already happened.
	 */
	protected AbstractCustomerInvoiceGenerator<?> custInvGen;
	protected InvoiceEntities invoiceEntities;
	protected InvoiceSettingAndModulesReader settingsAndModules;
	/**
	 * Not set by init; it is left to whoever configures the instance.
	 */
	protected InvoiceLineUtilityBean invoiceLineUtilityBean;
	/**
	 * Used by createLine to load the line type's details on every line.
	 */
	protected PDInvoiceLineType pdInvoiceLineType;

	/**
	 * Subclasses pass their own fixed line type and subtype.
	 */
	protected AbstractInvoiceLineGenerator(int invoiceLineType, int invoiceLineSubType) {
		this.invoiceLineType = invoiceLineType;
		this.invoiceLineSubType = invoiceLineSubType;
	}

	/** Binds the generator to the given customer invoice generator. */
	public void init(AbstractCustomerInvoiceGenerator<?> custInvGen) {
		// Binding replaces any earlier binding, so the entities and settings always belong to the
		// given generator.
		this.custInvGen = custInvGen;
		this.invoiceEntities = custInvGen.getInvoiceEntities();
		this.settingsAndModules = custInvGen.getSettingOrModule();
	}

	/** Generates the lines for the customer invoice generator running on this thread. */
	public void doMainGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Rebinds on every call, so a reused instance always works for the thread's current
		// customer generator.
		init(AbstractCustomerInvoiceGenerator.getCurrent());
		doGenerateDirectLines(invoiceHeader);
	}

	public abstract void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/** True when this generator's line type is defined; binds the generator to the running one first if needed. */
	protected boolean isLineDefined() throws ServerArchipelException {
		// Binding only when unbound means a generator bound earlier keeps that binding here.
		if (custInvGen == null) {
			init(AbstractCustomerInvoiceGenerator.getCurrent());
		}
		return custInvGen.isInvoiceLineTypeDefined(invoiceLineType);
	}

	/** Writes the product list line that lines are generated for to the debug log. */
	protected void loggingPLPCDetails(ProductListPerCustomer plpc) {
		// The product, size and finishing method must all be set, or this throws a
		// NullPointerException.
		custInvGen.writeDebugMessage(3, "PLPC " + plpc.getID() + ": " + plpc.getProduct().getCode() + ", "
				+ plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode() + ", billing method " + plpc.getBillingMethod());
	}

	/** A generated, extended line of this generator's type: amount = qty x price, rounded. */
	protected InvoiceLineProduct createLine(InvoiceHeader invoiceHeader, String code, String description, double qty,
			double price) throws ServerArchipelException {
		// The line type is loaded once per line, so its includeInMinimumCalc flag sets whether the
		// line counts toward the minimum.
		InvoiceLineProduct line = new InvoiceLineProduct();
		line.setInvoiceHeader(invoiceHeader);
		InvoiceLineType type = new InvoiceLineType(invoiceLineType);
		pdInvoiceLineType.loadInfo(type);
		line.setInvoiceLineType(type);
		line.setInvoiceLineSubType((long) invoiceLineSubType);
		line.setCode(code);
		line.setDescription(description);
		line.setBilledQty(qty);
		// Delivered and billed quantity start out equal; subclasses can change either.
		line.setDeliveredQty(qty);
		line.setPrice(price);
		line.setExtend(true);
		line.setGenerated(true);
		line.setSubjectToMinimum(type.isIncludeInMinimumCalc());
		// Example: qty 3 at price 2.505 gives 7.515, rounded to the currency's decimals.
		// Subclasses that apply discounts overwrite this amount.
		line.setAmount(roundAmount(invoiceHeader, qty * price));
		return line;
	}

	/** A line of the product (size and finishing method when known) at qty x price, under the product's code and description. */
	protected InvoiceLineProduct createProductLine(InvoiceHeader invoiceHeader, Product product, SizeDefinition size, FinishingMethod fm, double qty,
			double price) throws ServerArchipelException {
		// A missing code is taken to mean the product is not loaded yet, so it is loaded here in
		// place, which changes the caller's object.
		if (product.getCode() == null) {
			Main.getBean(PDProduct.class).loadInfo(product);
		}
		InvoiceLineProduct line = createLine(invoiceHeader, product.getCode(), product.getShortDescription(), qty, price);
		line.setProduct(product);
		line.setSizeDefinition(size);
		line.setFinishingMethod(fm);
		return line;
	}

	/** The customer's price of the type (3 replacement ...) for the product and size on the invoice date, from its product list line; 0 when none. */
	protected double getCustomerPrice(InvoiceHeader invoiceHeader, int priceType, long productID, long sizeID) throws ServerArchipelException {
		// Returns 0 when there is no product list line for the customer, product and size, and
		// also when there is no price of the type on the invoice date.
		ProductListPerCustomer plpc = Main.getBean(PDProductListPerCustomer.class).getPLPCWithFirstFinishingMethod(invoiceHeader.getCustomer().getID(),
				productID, sizeID, true);
		GenericPrice price = plpc == null ? null : Main.getBean(PricesPDHelper.class).findPrice(priceType, plpc, invoiceHeader.getInvoiceDate(), false);
		return price == null ? 0 : price.getPrice();
	}

	/**
	 * One line per pool item loss of the collection (rows of loss id and item id), at the item's remaining value (its
	 * replacement price when it has none) times the sign; the rows invoiced go to the processed list.
	 */
	protected void addPoolLossLines(InvoiceHeader invoiceHeader, CustomerCollection name, int sign, List<Object> processed) throws ServerArchipelException {
		// A collection that was never read gives null, and then no lines are added.
		List<?> rows = custInvGen.getInitialCollection(name);
		if (rows == null) {
			return;
		}
		for (Object row : rows) {
			// Each row must be an Object[] with the pool item ID at index 1; the item is loaded
			// fresh from the database.
			UniqueItem item = loadUniqueItem(new UniqueItemPool(DbUtils.asLong(((Object[]) row)[1])));
			// Example: residual value 0 and replacement price 40 with sign -1 give one line of qty
			// 1 at -40.
			double value = item.getResidualValueAmount() > 0 ? item.getResidualValueAmount() : item.getReplacementPrice();
			// Skipped rows are not added to processed, so they remain uninvoiced for a later run.
			if (value == 0 || item.getProduct() == null) {
				continue;
			}
			InvoiceLineProduct line = createProductLine(invoiceHeader, item.getProduct(), item.getSizeDefinition(), item.getFinishingMethod(), 1, sign * value);
			// Adds the item's primary ID so each loss line can be told apart on the invoice.
			line.setDescription(line.getDescription() + " " + item.getPrimaryID());
			addLine(invoiceHeader, line);
			// Only rows that produced a line are recorded as processed.
			processed.add(row);
		}
	}

	protected UniqueItem loadUniqueItem(UniqueItem item) throws ServerArchipelException {
		Main.getBean(PDUniqueItem.class).loadInfo(item);
		return item;
	}

	/** The amount rounded to the invoice currency's decimals (2 without a currency). */
	protected static double roundAmount(InvoiceHeader invoiceHeader, double amount) {
		// The decimals value goes through its text form, so it must print as a plain integer or
		// parseInt throws.
		int decimals = invoiceHeader.getCurrency() != null ? Integer.parseInt(String.valueOf(invoiceHeader.getCurrency().getInvoiceAmountDecimals())) : 2;
		return ABSNumberUtils.round(amount, decimals);
	}

	protected void addLine(InvoiceHeader invoiceHeader, InvoiceLine line) {
		// Creates the list when it is missing, so a header that skipped createInvoiceHeaderObject
		// can still take lines.
		if (invoiceHeader.getInvoiceLines() == null) {
			invoiceHeader.setInvoiceLines(new ArrayList<>());
		}
		invoiceHeader.getInvoiceLines().add(line);
	}
}
