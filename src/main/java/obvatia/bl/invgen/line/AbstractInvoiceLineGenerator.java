package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;

import java.util.ArrayList;

/**
 * Base of the invoice line generators: each produces the lines of one invoice line type for the
 * customer invoice generator that is running on this thread.
 */
public abstract class AbstractInvoiceLineGenerator {

	protected final int invoiceLineType;
	protected final int invoiceLineSubType;
	protected AbstractCustomerInvoiceGenerator<?> custInvGen;
	protected InvoiceEntities invoiceEntities;
	protected InvoiceSettingAndModulesReader settingsAndModules;
	protected InvoiceLineUtilityBean invoiceLineUtilityBean;
	protected PDInvoiceLineType pdInvoiceLineType;

	protected AbstractInvoiceLineGenerator(int invoiceLineType, int invoiceLineSubType) {
		this.invoiceLineType = invoiceLineType;
		this.invoiceLineSubType = invoiceLineSubType;
	}

	/** Binds the generator to the given customer invoice generator. */
	public void init(AbstractCustomerInvoiceGenerator<?> custInvGen) {
		this.custInvGen = custInvGen;
		this.invoiceEntities = custInvGen.getInvoiceEntities();
		this.settingsAndModules = custInvGen.getSettingOrModule();
	}

	/** Generates the lines for the customer invoice generator running on this thread. */
	public void doMainGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		init(AbstractCustomerInvoiceGenerator.getCurrent());
		doGenerateDirectLines(invoiceHeader);
	}

	public abstract void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/** True when this generator's line type is defined; binds the generator to the running one first if needed. */
	protected boolean isLineDefined() throws ServerArchipelException {
		if (custInvGen == null) {
			init(AbstractCustomerInvoiceGenerator.getCurrent());
		}
		return custInvGen.isInvoiceLineTypeDefined(invoiceLineType);
	}

	/** Writes the product list line that lines are generated for to the debug log. */
	protected void loggingPLPCDetails(ProductListPerCustomer plpc) {
		custInvGen.writeDebugMessage(3, "PLPC " + plpc.getID() + ": " + plpc.getProduct().getCode() + ", "
				+ plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode() + ", billing method " + plpc.getBillingMethod());
	}

	/** A generated, extended line of this generator's type: amount = qty x price, rounded. */
	protected InvoiceLineProduct createLine(InvoiceHeader invoiceHeader, String code, String description, double qty,
			double price) throws ServerArchipelException {
		InvoiceLineProduct line = new InvoiceLineProduct();
		line.setInvoiceHeader(invoiceHeader);
		InvoiceLineType type = new InvoiceLineType(invoiceLineType);
		pdInvoiceLineType.loadInfo(type);
		line.setInvoiceLineType(type);
		line.setInvoiceLineSubType((long) invoiceLineSubType);
		line.setCode(code);
		line.setDescription(description);
		line.setBilledQty(qty);
		line.setDeliveredQty(qty);
		line.setPrice(price);
		line.setExtend(true);
		line.setGenerated(true);
		line.setSubjectToMinimum(type.isIncludeInMinimumCalc());
		line.setAmount(roundAmount(invoiceHeader, qty * price));
		return line;
	}

	/** The amount rounded to the invoice currency's decimals (2 without a currency). */
	protected static double roundAmount(InvoiceHeader invoiceHeader, double amount) {
		int decimals = invoiceHeader.getCurrency() != null ? Integer.parseInt(String.valueOf(invoiceHeader.getCurrency().getInvoiceAmountDecimals())) : 2;
		return ABSNumberUtils.round(amount, decimals);
	}

	protected void addLine(InvoiceHeader invoiceHeader, InvoiceLine line) {
		if (invoiceHeader.getInvoiceLines() == null) {
			invoiceHeader.setInvoiceLines(new ArrayList<>());
		}
		invoiceHeader.getInvoiceLines().add(line);
	}
}
