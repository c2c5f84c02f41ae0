/*
 * Edits to a manual invoice go through this service, which rereads the invoice's lines from the
 * database at each step and rewrites the derived lines to match. The usual path is:
 * refreshDBInfoForManualIH loads the settings, the taxable country and the customer's currency; a
 * line is saved; the special charge lines are recomputed from the other lines; the minimum amount
 * line tops the total up; and the tax lines are rebuilt last, so they cover the special charge
 * lines too. Lines are recognised by their type number (the TYPE_ constants), and a derived line
 * is made only when an INVOICELINETYPE row of that type exists. State such as the customer
 * currency, which decides rounding, stays on the instance between calls.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.price.GenericSpecialChargePrice;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDPlantInvoiceLineType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Service;

/**
 * Keeps a manual invoice consistent while its lines are added or changed: the special charge lines
 * (percentages of the other lines and fixed amounts), the minimum invoice amount line, the tax lines per
 * tax group, the amounts in other currencies and the cost center records.
 */
@Service
public class InvoiceManualMaintenance implements MethodObject, IABSInjectable {

	/** Invoice line types that the maintenance makes. */
	public static final int TYPE_SPECIAL_CHARGE = 16;
	public static final int TYPE_MINIMUM_AMOUNT = 17;
	public static final int TYPE_TAX = 18;

	/** The special charge line that other special charges apply to, when there is one. */
	public InvoiceLine spChargeAppliedToSpChargeInvLine;

	/**
	 * Set only through setPlantCountryCurrency; it is the fallback currency of a new header and
	 * the currency for which no converted amounts are stored. While it is null, every header
	 * currency counts as foreign.
	 */
	private Currency plantCountryCurrency;
	/**
	 * Set by refreshDBInfoForManualIH(long) or the setters; its decimals decide how round() treats
	 * every amount, and null means 2 decimals.
	 */
	private Currency customerInvoiceCurrency;
	private Country taxableCountry;
	private States states;
	private boolean settlementActive;
	private boolean roundTotalAmountInvoice;

	/**
	 * Data access objects for lines, headers, customer special charges and plant line types; this
	 * class never assigns them, so they must be supplied before any method that uses them runs.
	 */
	private PDInvoiceLine pdInvoiceLine;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDCustomerSpecialCharge pdCustomerSpecialCharge;
	private PDPlantInvoiceLineType pdPlantInvoiceLineType;

	// ---- state of the maintenance

	public void refreshDBInfoForManualIH() throws ServerArchipelException {
		// Reads the settlement switch and takes the taxable country from the plant of the
		// session's current business unit; with no business unit or no plant the country becomes
		// null instead of failing.
		settlementActive = getBooleanSettingValue("SETTLEMENTACTIVE");
		BusinessUnit bu = ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit();
		taxableCountry = bu != null && bu.getPlant() != null ? bu.getPlant().getCountry() : null;
	}

	public void refreshDBInfoForManualIH(long customerID) throws ServerArchipelException {
		// Runs the plain refresh first, then looks up the customer's currency; a customer without
		// one (ID 0) clears customerInvoiceCurrency, which makes round() fall back to 2 decimals.
		refreshDBInfoForManualIH();
		long currencyID = DbUtils.queryLong(0, "select CURRENCY_ID from CUSTOMER where CUSTOMER_ID = ?", customerID);
		customerInvoiceCurrency = currencyID > 0 ? new Currency(currencyID) : null;
	}

	public boolean isSettlementActive() {
		return settlementActive;
	}

	public Country getTaxableCountry() {
		return taxableCountry;
	}

	public Currency getPlantCountryCurrency() {
		return plantCountryCurrency;
	}

	public void setPlantCountryCurrency(Currency plantCountryCurrency) {
		this.plantCountryCurrency = plantCountryCurrency;
	}

	public Currency getCustomerInvoiceCurrency() {
		return customerInvoiceCurrency;
	}

	public void setCustomerInvoiceCurrency(Currency customerInvoiceCurrency) {
		this.customerInvoiceCurrency = customerInvoiceCurrency;
	}

	/** Sets the customer's invoice currency by its code (null: none). */
	public void setCustomerInvoiceCurrency(String currencyCode) throws ServerArchipelException {
		// A null code skips the query and a code with no row yields 0; both leave no invoice
		// currency.
		long id = currencyCode == null ? 0 : DbUtils.queryLong(0, "select CURRENCY_ID from CURRENCY where CODE = ?", currencyCode);
		customerInvoiceCurrency = id > 0 ? new Currency(id) : null;
	}

	/** Totals are rounded to whole amounts for customers invoiced in their own currency. */
	public void setRoundTotalAmntInvoice(Customer customer) {
		// Only a non-null customer with an invoice currency turns the flag on; a null customer
		// turns it off.
		roundTotalAmountInvoice = customer != null && customer.getInvoiceCurrency() != null;
	}

	public void loadStatesTaxGroup(States states) {
		this.states = states;
	}

	public boolean isTaxInvoiceLineTypeDefinedForPlant() throws ServerArchipelException {
		// Asks the plant line type data whether the tax type is set up; the special charge and
		// minimum checks below do the same for their types.
		return pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(TYPE_TAX);
	}

	public boolean isSpecialChargeInvoiceLineTypeDefinedForPlant() throws ServerArchipelException {
		return pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(TYPE_SPECIAL_CHARGE);
	}

	public boolean isMinInvAmountInvoiceLineTypeDefinedForPlant() throws ServerArchipelException {
		return pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(TYPE_MINIMUM_AMOUNT);
	}

	// ---- the header and its lines

	/** Fills a new manual invoice header: business unit, date, currency of its customer. */
	public void fillManualInvoiceHeaderInfo(InvoiceHeader invoiceHeader, BusinessUnit invoiceBU) throws ServerArchipelException {
		// The business unit is always overwritten, while the date and currency are filled only
		// when missing, so a second call keeps a date or currency already chosen.
		invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
		if (invoiceHeader.getInvoiceDate() == null) {
			// Today's date from the system clock, as java.sql.Date.
			invoiceHeader.setInvoiceDate(new java.sql.Date(System.currentTimeMillis()));
		}
		if (invoiceHeader.getCurrency() == null && invoiceHeader.getCustomer() != null) {
			// The customer's own currency wins; without one the plant currency is used, which
			// stays null unless setPlantCountryCurrency was called.
			long currencyID = DbUtils.queryLong(0, "select CURRENCY_ID from CUSTOMER where CUSTOMER_ID = ?", invoiceHeader.getCustomer().getID());
			invoiceHeader.setCurrency(currencyID > 0 ? new Currency(currencyID) : plantCountryCurrency);
		}
	}

	public int getNextLineNumber(long invoiceHeaderID, int invoiceLineType) throws ServerArchipelException {
		// One more than the highest line number stored for the header, so a new line must be saved
		// before the next one is numbered, or both get the same number.
		return (int) DbUtils.queryLong(1, "select max(LINENUMBER) + 1 from INVOICELINE where INVOICEHEADER_ID = ?", invoiceHeaderID);
	}

	/** The header of the line with its lines as they would be with the changed line: nothing is stored. */
	public InvoiceHeader getVirtualInvoiceHeader(InvoiceLine changedLine, boolean newLine, boolean specialChargesGenerated) throws ServerArchipelException {
		// A fresh header is built from the ID and loaded, so the caller's header object is left
		// unchanged.
		InvoiceHeader ih = new InvoiceHeader(changedLine.getInvoiceHeader().getID());
		pdInvoiceHeader.load(ih);
		List<InvoiceLine> lines = lines(ih.getID());
		if (!newLine) {
			lines.removeIf(l -> l.getID() == changedLine.getID());
		}
		lines.add(changedLine);
		ih.setInvoiceLines(lines);
		return ih;
	}

	public InvoiceLineProduct addManualInvoiceLineProduct(InvoiceLineProduct line, boolean updateTaxLines, boolean updateSpecialCharges) throws ServerArchipelException {
		// Saved first, because the special charge and tax steps reload the lines from the database
		// and would not see an unsaved line.
		saveLine(line);
		// Special charges come before taxes because special charge lines carry their own tax group
		// and must be counted in the tax lines; with both flags set the tax lines are rebuilt
		// twice, and the second pass recreates them from the same lines.
		if (updateSpecialCharges) {
			updateSpecialChargesForInvoiceLine(line, true, updateTaxLines, null, false);
		}
		if (updateTaxLines) {
			createOrUpdateTaxGroupLines(line, true, true, null, null);
		}
		return line;
	}

	public InvoiceLineVarious addManualInvoiceLineVarious(InvoiceLineVarious line, boolean updateTaxLines, boolean updateSpecialCharges) throws ServerArchipelException {
		// Saved before the tax lines are rebuilt, for the same reason as in
		// addManualInvoiceLineProduct.
		saveLine(line);
		if (updateTaxLines) {
			createOrUpdateTaxGroupLines(line, true, true, null, null);
		}
		return line;
	}

	/** Code and description of a line of the type: a product (1, 2), a special charge or the line type itself. */
	public List<String> getInvoiceLineCodeAndDescription(int type, long itemID, long plpcID, long customerID) throws ServerArchipelException {
		// Types 1 and 2 look in PRODUCT, TYPE_SPECIAL_CHARGE in SPECIALCHARGE and any other type
		// in INVOICELINETYPE; itemID is the key in whichever table is chosen.
		String sql = type == 1 || type == 2 ? "select CODE, SHORTDESCRIPTION from PRODUCT where PRODUCT_ID = ?"
				: type == TYPE_SPECIAL_CHARGE ? "select CODE, DESCRIPTION from SPECIALCHARGE where SPECIALCHARGE_ID = ?"
				: "select CODE, DESCRIPTION from INVOICELINETYPE where INVOICELINETYPE_ID = ?";
		List<Object[]> rows = DbUtils.queryRows(sql, itemID);
		List<String> result = new ArrayList<>();
		// No matching row gives an empty list; otherwise the code comes first and the description
		// second.
		if (!rows.isEmpty()) {
			result.add((String) rows.get(0)[0]);
			result.add((String) rows.get(0)[1]);
		}
		return result;
	}

	/** Fills the code and description of a line that the user made, from its type. */
	public InvoiceLine fillVirtualInvoiceLineManual(InvoiceLine line) throws ServerArchipelException {
		// Only a line with no code yet and with a type is filled, using the type's own ID as the
		// lookup key; a code already on the line is kept.
		if (line.getCode() == null && line.getInvoiceLineType() != null) {
			List<String> cd = getInvoiceLineCodeAndDescription(line.getInvoiceLineType().getType(), line.getInvoiceLineType().getID(), -1, -1);
			if (!cd.isEmpty()) {
				line.setCode(cd.get(0));
				line.setDescription(cd.get(1));
			}
		}
		// The amount is always recomputed and overwrites any earlier value: price 3.333 times
		// quantity 3 is 9.999, which rounds to 10.0 at 2 decimals.
		line.setAmount(round(line.getPrice() * line.getBilledQty()));
		return line;
	}

	// ---- special charges

	/** The special charges of the customer of the line's invoice. */
	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine line) throws ServerArchipelException {
		// A new list over the same charge objects, so callers can add or remove entries without
		// touching the loaded collection; a header without a customer gives an empty list.
		return new ArrayList<>(customerSpecialCharges(line.getInvoiceHeader()));
	}

	public List<CustomerSpecialCharge> getAllFANotDepOnInvAmtSpecialCharges(InvoiceHeader ih) throws ServerArchipelException {
		List<CustomerSpecialCharge> result = new ArrayList<>();
		// Keeps only the fixed-amount charges, in the order the customer's charges were loaded.
		for (CustomerSpecialCharge sc : customerSpecialCharges(ih)) {
			if (sc.isFixedAmount()) {
				result.add(sc);
			}
		}
		return result;
	}

	/** The fixed-amount special charges; with the flag without those already on the invoice as manual lines. */
	public List<? extends SpecialCharge> getAllFASpecialChargeNoManualSpecCharge(InvoiceHeader ih, boolean removeManualSpecialCharges) throws ServerArchipelException {
		List<CustomerSpecialCharge> result = getAllFANotDepOnInvAmtSpecialCharges(ih);
		if (removeManualSpecialCharges) {
			List<String> onInvoice = new ArrayList<>();
			// A charge counts as already on the invoice when a special charge line has the same
			// code: with lines A and B and charges A, B and C, only C is left.
			for (InvoiceLine l : lines(ih.getID())) {
				if (isType(l, TYPE_SPECIAL_CHARGE)) {
					onInvoice.add(l.getCode());
				}
			}
			result.removeIf(sc -> onInvoice.contains(sc.getCode()));
		}
		return result;
	}

	/** The price of the special charge for the customer at the date: the new amount from its start date, else the old one. */
	public GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge, Customer customer, Date date, boolean searchPriorTo) throws ServerArchipelException {
		// The first of the customer's charges with the same code is used; a charge with a null
		// code never matches.
		for (CustomerSpecialCharge sc : pdCustomerSpecialCharge.loadAll(customer.getID())) {
			if (sc.getCode() != null && sc.getCode().equals(specialCharge.getCode())) {
				GenericSpecialChargePrice price = new GenericSpecialChargePrice();
				price.setSpecialCharge(sc);
				// Started when the start date is not after the given date, so on the start date
				// itself the new amount already applies and any earlier date gives the old one; a
				// null date or null start date counts as started.
				boolean started = sc.getStartDate() == null || date == null || !sc.getStartDate().after(date);
				price.setPrice(started ? sc.getNewAmount() : sc.getOldAmount());
				// The percentage and the limits always come from the current values; only the
				// fixed price switches between old and new.
				price.setPercentage(sc.getNewPercentage());
				price.setMinimumAmount(sc.getMinimumAmount());
				price.setMaximumAmount(sc.getMaximumAmount());
				return price;
			}
		}
		// null when the customer has no charge with that code; the customer itself must not be
		// null, as its ID is read first.
		return null;
	}

	public void updateSpecialChargesForInvoiceLine(InvoiceLine line, boolean store, boolean updateTaxLines, List<PriceListPerCustomer> priceLists, boolean b)
			throws ServerArchipelException {
		// Every one of these entry points ends in updateSpecialChargeLines; only
		// updateFixedAmountSpecialChargeLines includes the fixed-amount charges.
		updateSpecialChargeLines(line.getInvoiceHeader(), false, updateTaxLines);
	}

	public void updatePercentageSpecialChargeLines(InvoiceLine line, boolean store, boolean updateTaxLines, List<PriceListPerCustomer> priceLists,
			ArrayList<Currency> currencies, boolean b) throws ServerArchipelException {
		updateSpecialChargeLines(line.getInvoiceHeader(), false, updateTaxLines);
	}

	public void updatePercentageSpecialChargeLinesOfInvoice(InvoiceHeader ih) throws ServerArchipelException {
		// Always rebuilds the tax lines afterwards.
		updateSpecialChargeLines(ih, false, true);
	}

	public void updateSpChargeAppliedToSpecialChargeInvLine(InvoiceHeader ih, boolean store, boolean updateTaxLines, List<PriceListPerCustomer> priceLists, boolean b)
			throws ServerArchipelException {
		// Delegates with -1 as the processing business unit ID.
		updateSpChargeAppliedToSpecialChargeInvLine(ih, store, updateTaxLines, priceLists, -1, b);
	}

	/** Recomputes the special charge lines and remembers the first of them, which the others apply to. */
	public void updateSpChargeAppliedToSpecialChargeInvLine(InvoiceHeader ih, boolean store, boolean updateTaxLines, List<PriceListPerCustomer> priceLists,
			long processingBusinessUnitID, boolean b) throws ServerArchipelException {
		updateSpecialChargeLines(ih, false, updateTaxLines);
		// Cleared before the search so an invoice without special charge lines leaves it null
		// rather than holding a line from an earlier call.
		spChargeAppliedToSpChargeInvLine = null;
		// The lines are reloaded after the update so a special charge line created just now can be
		// found; the first one in load order is kept.
		for (InvoiceLine l : lines(ih.getID())) {
			if (isType(l, TYPE_SPECIAL_CHARGE)) {
				spChargeAppliedToSpChargeInvLine = l;
				break;
			}
		}
	}

	public void updateSpecialChargeInvoiceLineInvAmtDependent(InvoiceHeader ih, boolean store, boolean updateTaxLines, List<PriceListPerCustomer> priceLists)
			throws ServerArchipelException {
		updateSpecialChargeLines(ih, false, updateTaxLines);
	}

	public void updateFixedAmountSpecialChargeLines(InvoiceHeader ih, boolean store, boolean updateTaxLines, List<PriceListPerCustomer> priceLists, boolean b)
			throws ServerArchipelException {
		updateSpecialChargeLines(ih, true, updateTaxLines);
	}

	/**
	 * Makes the special charge lines of the invoice agree with the customer's special charges: a percentage
	 * charge is that percentage of the lines that are not special charge, minimum or tax lines (within its
	 * minimum and maximum); a fixed charge is its amount (only with fixedAmounts).
	 */
	private void updateSpecialChargeLines(InvoiceHeader ih, boolean fixedAmounts, boolean updateTaxLines) throws ServerArchipelException {
		long typeID = lineTypeID(TYPE_SPECIAL_CHARGE);
		// Without an INVOICELINETYPE row of the special charge type, no special charge line is
		// made or changed and the tax lines are not rebuilt either.
		if (typeID == 0) {
			return;
		}
		// Loaded once: lines created in the loop below are not added to this list, so they never
		// enter the base or the search for an existing line.
		List<InvoiceLine> lines = lines(ih.getID());
		double base = 0;
		for (InvoiceLine l : lines) {
			// Lines with no type count toward the base, since isType is false for them.
			if (!isType(l, TYPE_SPECIAL_CHARGE) && !isType(l, TYPE_MINIMUM_AMOUNT) && !isType(l, TYPE_TAX)) {
				base += l.getAmount();
			}
		}
		for (CustomerSpecialCharge sc : customerSpecialCharges(ih)) {
			// Fixed charges are skipped unless fixedAmounts is set, which leaves any existing
			// fixed-charge line as it is.
			if (sc.isFixedAmount() && !fixedAmounts) {
				continue;
			}
			// Example: a base of 200 at 5 percent gives 10; a minimum of 15 lifts it to 15, and a
			// maximum of 12 then cuts it to 12, because the maximum is applied last and wins when
			// the two conflict.
			double amount = sc.isFixedAmount() ? sc.getNewAmount() : base * sc.getNewPercentage() / 100;
			if (sc.isHasMinim()) {
				amount = Math.max(amount, sc.getMinimumAmount());
			}
			if (sc.isHasMaxim()) {
				amount = Math.min(amount, sc.getMaximumAmount());
			}
			// An existing special charge line is found by its code, so a charge's line is updated
			// in place instead of being added again.
			InvoiceLine line = lines.stream().filter(l -> isType(l, TYPE_SPECIAL_CHARGE) && sc.getCode() != null && sc.getCode().equals(l.getCode())).findFirst().orElse(null);
			if (line == null) {
				line = newLine(ih, typeID, sc.getCode(), sc.getDescription());
				// The tax group is set only when the line is created; an existing line keeps the
				// group it already has.
				line.setTaxGroup(sc.getTaxGroup());
			}
			// Stored as quantity 1, with price and amount both the rounded charge.
			line.setBilledQty(1);
			line.setPrice(round(amount));
			line.setAmount(round(amount));
			// Saved before the next charge is handled, so the next new line gets a fresh line
			// number.
			saveLine(line);
		}
		// Tax lines are rebuilt after all charges so they include the tax groups of the special
		// charge lines.
		if (updateTaxLines) {
			createOrUpdateTaxGroupLines(ih);
		}
	}

	// ---- minimum amount, taxes, currencies, cost centers

	/** Adds the difference to the customer's minimum invoice amount as a line, or removes that line when it is reached. */
	public void updateMinimumInvoiceAmountLines(InvoiceHeader ih, boolean store, boolean updateTaxLines, boolean b1, boolean b2, ArrayList<Currency> currencies)
			throws ServerArchipelException {
		long typeID = lineTypeID(TYPE_MINIMUM_AMOUNT);
		// Nothing happens without a minimum amount line type or a customer, and the tax lines are
		// not rebuilt then either.
		if (typeID == 0 || ih.getCustomer() == null) {
			return;
		}
		List<Object[]> rows = DbUtils.queryRows("select MINIMUMINVOICEAMOUNT from CUSTOMER where CUSTOMER_ID = ?", ih.getCustomer().getID());
		// A missing customer row gives a minimum of 0, which removes any minimum line.
		double minimum = rows.isEmpty() ? 0 : DbUtils.asDouble(rows.get(0)[0]);
		double total = 0;
		InvoiceLine minimumLine = null;
		for (InvoiceLine l : lines(ih.getID())) {
			// The total covers every line except tax lines and the minimum line itself, so special
			// charge lines help reach the minimum.
			if (isType(l, TYPE_MINIMUM_AMOUNT)) {
				minimumLine = l;
			} else if (!isType(l, TYPE_TAX)) {
				total += l.getAmount();
			}
		}
		// Example: a minimum of 100 and a total of 80 give a line of 20; a total of 120, or a
		// minimum of 0 or less, removes the line instead.
		if (total >= minimum || minimum <= 0) {
			if (minimumLine != null) {
				pdInvoiceLine.remove(minimumLine.getID());
			}
		} else {
			if (minimumLine == null) {
				// A new minimum line has no code, description or tax group, so it adds to no tax
				// line.
				minimumLine = newLine(ih, typeID, null, null);
			}
			minimumLine.setBilledQty(1);
			minimumLine.setPrice(round(minimum - total));
			minimumLine.setAmount(round(minimum - total));
			saveLine(minimumLine);
		}
		if (updateTaxLines) {
			createOrUpdateTaxGroupLines(ih);
		}
	}

	public void createOrUpdateTaxGroupLines(InvoiceLine line, boolean store, boolean updateTaxLines, CostCenter oldCostCenter, ArrayList<Currency> currencies)
			throws ServerArchipelException {
		// Only the updateTaxLines flag decides whether anything happens; the line serves to reach
		// its header.
		if (updateTaxLines) {
			createOrUpdateTaxGroupLines(line.getInvoiceHeader());
		}
	}

	/** Replaces the tax lines of the invoice by one per tax group of its other lines: their amount times the group's rate. */
	private void createOrUpdateTaxGroupLines(InvoiceHeader ih) throws ServerArchipelException {
		long typeID = lineTypeID(TYPE_TAX);
		// Without a tax line type nothing is removed or added.
		if (typeID == 0) {
			return;
		}
		// LinkedHashMap keeps the tax groups in the order they first appear among the lines, which
		// is also the order in which the tax lines are numbered.
		Map<Long, Double> amountPerTaxGroup = new LinkedHashMap<>();
		for (InvoiceLine l : lines(ih.getID())) {
			if (isType(l, TYPE_TAX)) {
				// Existing tax lines are deleted, not updated, so a group no longer in use loses
				// its tax line; the deletes come before any new line is numbered, so new tax lines
				// can reuse numbers freed at the end.
				pdInvoiceLine.remove(l.getID());
			} else if (l.getTaxGroup() != null) {
				// Lines without a tax group are left out of every tax line.
				amountPerTaxGroup.merge(l.getTaxGroup().getID(), l.getAmount(), Double::sum);
			}
		}
		for (Map.Entry<Long, Double> e : amountPerTaxGroup.entrySet()) {
			List<Object[]> group = DbUtils.queryRows("select CODE, DESCRIPTION, TAXRATE from TAXGROUP where TAXGROUP_ID = ?", e.getKey());
			// A tax group ID with no TAXGROUP row makes no tax line, and its sum is dropped.
			if (group.isEmpty()) {
				continue;
			}
			InvoiceLine tax = newLine(ih, typeID, (String) group.get(0)[0], (String) group.get(0)[1]);
			tax.setTaxGroup(new TaxGroup(e.getKey()));
			tax.setBilledQty(1);
			// Price holds the rounded taxable sum and amount the tax: lines of 100 and 50 in a
			// group with rate 21 give price 150 and amount 31.5.
			tax.setPrice(round(e.getValue()));
			tax.setAmount(round(e.getValue() * DbUtils.asDouble(group.get(0)[2]) / 100));
			saveLine(tax);
		}
	}

	/** Stores the amounts of all lines of the invoice in the invoice's currency, when it is not the plant's. */
	public void createOrUpdateInvoiceHeaderCurrencyWithLines(InvoiceHeader ih, boolean b) throws ServerArchipelException {
		Currency currency = ih.getCurrency();
		// No currency, or the plant currency (compared by ID), means nothing is converted; while
		// the plant currency is unknown, every header currency is converted.
		if (currency == null || (plantCountryCurrency != null && currency.getID() == plantCountryCurrency.getID())) {
			return;
		}
		int index = 0;
		for (InvoiceLine l : lines(ih.getID())) {
			// index is the running position of the line in load order.
			createOrUpdateInvoiceLineCurrency(l, false, currency, index++, false);
		}
	}

	/** Stores the line's price and amount in the currency at its exchange rate. */
	public void createOrUpdateInvoiceLineCurrency(InvoiceLine line, boolean b, Currency currency, int index, boolean sameCurrency) throws ServerArchipelException {
		// A zero rate would zero every figure, so 1 is used then, as for the same currency.
		// Example: price 10 and amount 30 at rate 1.1 are stored as 11 and 33, unrounded.
		double rate = sameCurrency || currency.getExchangeRate() == 0 ? 1 : currency.getExchangeRate();
		// Delete then insert keeps one row per line and currency, so a repeated call replaces the
		// figures.
		DbUtils.update("delete from INVOICELINECURRENCY where INVOICELINE_ID = ? and CURRENCY_ID = ?", line.getID(), currency.getID());
		DbUtils.update("insert into INVOICELINECURRENCY (INVOICELINECURRENCY_ID, INVOICELINE_ID, CURRENCY_ID, EXCHANGERATE, PRICE, AMOUNT, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (SEQ_INVOICELINECURRENCY.nextval, ?, ?, ?, ?, ?, ?, ?)", line.getID(), currency.getID(), rate, line.getPrice() * rate, line.getAmount() * rate,
				sysUserID(), new Timestamp(System.currentTimeMillis()));
	}

	/** Charges the whole line to its cost center. */
	public void createCostCenterRecords(InvoiceLine line) throws ServerArchipelException {
		// Replaces all cost center rows of the line with one row carrying its whole quantity and
		// amount; the line must have a cost center, as its ID is read.
		DbUtils.update("delete from COSTCENTERINVOICELINE where INVOICELINE_ID = ?", line.getID());
		DbUtils.update("insert into COSTCENTERINVOICELINE (COSTCENTERINVOICELINE_ID, INVOICELINE_ID, COSTCENTER_ID, QUANTITY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (SEQ_COSTCENTERINVOICELINE.nextval, ?, ?, ?, ?, ?, ?)", line.getID(), line.getCostCenter().getID(), line.getBilledQty(), line.getAmount(),
				sysUserID(), new Timestamp(System.currentTimeMillis()));
	}

	// ---- helpers

	private List<InvoiceLine> lines(long invoiceHeaderID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("INVOICEHEADER_ID", 1, invoiceHeaderID, 9);
		// Copied into a new ArrayList so callers can remove or add entries, as
		// getVirtualInvoiceHeader does.
		List<InvoiceLine> lines = new ArrayList<>(pdInvoiceLine.getCollection(sc));
		for (InvoiceLine l : lines) {
			// A type loaded with only its ID has number 0; the real number is read from
			// INVOICELINETYPE so isType can classify the line, and a type whose stored number is 0
			// is looked up on every load.
			if (l.getInvoiceLineType() != null && l.getInvoiceLineType().getType() == 0) {
				l.getInvoiceLineType().setType((int) DbUtils.queryLong(0, "select TYPE from INVOICELINETYPE where INVOICELINETYPE_ID = ?", l.getInvoiceLineType().getID()));
			}
		}
		return lines;
	}

	private static boolean isType(InvoiceLine line, int type) {
		// A line without a type matches no type.
		return line.getInvoiceLineType() != null && line.getInvoiceLineType().getType() == type;
	}

	private long lineTypeID(int type) throws ServerArchipelException {
		// The lowest INVOICELINETYPE ID with that type number; callers treat 0 as no such type set
		// up.
		return DbUtils.queryLong(0, "select min(INVOICELINETYPE_ID) from INVOICELINETYPE where TYPE = ?", type);
	}

	private InvoiceLine newLine(InvoiceHeader ih, long typeID, String code, String description) throws ServerArchipelException {
		// Built in memory only; the caller saves it.
		InvoiceLine line = new InvoiceLine();
		line.setInvoiceHeader(ih);
		InvoiceLineType type = new InvoiceLineType(typeID);
		type.setType((int) DbUtils.queryLong(0, "select TYPE from INVOICELINETYPE where INVOICELINETYPE_ID = ?", typeID));
		line.setInvoiceLineType(type);
		line.setCode(code);
		line.setDescription(description);
		// Numbered from the database right away, so the caller must save this line before building
		// another for the same header.
		line.setLineNumber(getNextLineNumber(ih.getID(), type.getType()));
		return line;
	}

	private void saveLine(InvoiceLine line) throws ServerArchipelException {
		// An unnumbered line gets the next free number, which needs the header to be set.
		if (line.getLineNumber() == 0) {
			line.setLineNumber(getNextLineNumber(line.getInvoiceHeader().getID(), 0));
		}
		// An ID above 0 means the line is already stored and is updated; otherwise it is inserted.
		if (line.getID() > 0) {
			pdInvoiceLine.store(line);
		} else {
			pdInvoiceLine.create(line);
		}
	}

	private List<CustomerSpecialCharge> customerSpecialCharges(InvoiceHeader ih) throws ServerArchipelException {
		// No header or no customer gives an empty list, so the special charge steps then change
		// nothing.
		if (ih == null || ih.getCustomer() == null) {
			return new ArrayList<>();
		}
		return pdCustomerSpecialCharge.loadAll(ih.getCustomer().getID());
	}

	private double round(double amount) {
		// Decimals come from the customer currency, or 2 when there is none or it reports 0 or
		// fewer. Example: 10.126 at 2 decimals becomes Math.round(1012.6) / 100 = 10.13; at 3
		// decimals 1.23456 becomes 1.235.
		int decimals = customerInvoiceCurrency != null && customerInvoiceCurrency.getDecimals() > 0 ? customerInvoiceCurrency.getDecimals() : 2;
		double factor = Math.pow(10, decimals);
		return Math.round(amount * factor) / factor;
	}

	private long sysUserID() {
		// The user of the current session, written on every currency and cost center row this
		// class inserts.
		return ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
	}
}
