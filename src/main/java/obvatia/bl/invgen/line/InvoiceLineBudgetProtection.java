/*
 * Generates budget protection lines. For each product list line with deliveries, the delivered
 * quantity is charged at the customer's per-item budget protection price. It only runs with the
 * module on and with budget protection set on the customer. The price lookup prefers a price for
 * the line's size over one without a size.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.price.CustomerBgProtectionPrice;
import obvatia.dal.price.PDCustomerBgProtectionPrice;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Budget protection lines (invoice line type 11): the delivered quantity of each product list
 * line charged at the customer's budget protection price of the product and size.
 */
@Service
@Scope("prototype")
public class InvoiceLineBudgetProtection extends AbstractInvoiceLineGenerator_PLPCbased {

	/** The price component of the budget protection price that is charged per delivered item. */
	private static final int PRICE_COMPONENT_PER_ITEM = 1;

	/**
	 * Supplies the candidate prices for getBudgetProtectionPrice.
	 */
	private PDCustomerBgProtectionPrice pdCustomerBgProtectionPrice;

	/**
	 * Line type 11, subtype 0.
	 */
	public InvoiceLineBudgetProtection() {
		super(11, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Budget Protection";
	}

	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// customer and deliveredAmount are inherited and must already be set for this product list
		// line; module, customer setup and a positive delivered quantity are all required.
		if (!settingsAndModules.isModuleBudgetProtection() || customer.getCustomerBudgetProtection() == null || deliveredAmount <= 0) {
			return;
		}
		Double bpPrice = getBudgetProtectionPrice(customer, invoiceHeader, plpc, PRICE_COMPONENT_PER_ITEM);
		// A missing or zero price produces no line rather than a line of zero.
		if (bpPrice == null || bpPrice == 0) {
			return;
		}
		// The code is the product code, and the description is that code followed by the
		// generator's name.
		InvoiceLineProduct line = createLine(invoiceHeader, plpc.getProduct().getCode(), plpc.getProduct().getCode() + " "
				+ getInvoiceLineGeneratorName(), deliveredAmount, bpPrice);
		line.setProduct(plpc.getProduct());
		line.setSizeDefinition(plpc.getSizeDefinition());
		line.setFinishingMethod(plpc.getFinishingMethod());
		line.setTaxGroup(taxGroup);
		addLine(invoiceHeader, line);
	}

	/**
	 * The customer's budget protection price of the product list line's product and size with the
	 * price component, active on the invoice date (a price without size applies to every size);
	 * null when there is none.
	 */
	public Double getBudgetProtectionPrice(Customer customer, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, int budgetProtectionType)
			throws ServerArchipelException {
		// Filters by customer, product and price component only; dates and size are checked in the
		// loop below.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("customer", customer.getID());
		sc.addEqualCondition("product", plpc.getProduct().getID());
		sc.addEqualCondition("priceComponent", budgetProtectionType);
		Date date = invoiceHeader.getInvoiceDate();
		CustomerBgProtectionPrice found = null;
		for (CustomerBgProtectionPrice p : pdCustomerBgProtectionPrice.getCollection(sc)) {
			// Both bounds are inclusive, and a null bound is open.
			boolean active = (p.getStartDate() == null || ABSDateUtils.compareSQLDates(p.getStartDate(), date) <= 0)
					&& (p.getEndDate() == null || ABSDateUtils.compareSQLDates(p.getEndDate(), date) >= 0);
			boolean size = p.getSizeDefinition() == null || p.getSizeDefinition().getID() == plpc.getSizeDefinition().getID();
			// A sized match is never replaced, but one without a size gives way to any later
			// match. Example: a no-size price of 2.00, then a size M price of 3.00, gives 3.00 for
			// size M. Two sized matches keep the first one.
			if (active && size && (found == null || found.getSizeDefinition() == null)) {
				found = p;
			}
		}
		return found != null ? found.getPrice() : null;
	}
}
