/*
 * Holds one line of a customer statement as a plain bean. It inherits all invoice line data and
 * adds the statement it belongs to, the receivable it stems from, and that item's number, dates
 * and open amount. Every field is set and read through its accessor pair without checks, so nulls
 * and any values pass through unchanged.
 */
package obvatia.bl.billing;

import java.util.Date;

/**
 * A line of a statement: one open invoice or charge of the bill-to customer.
 */
public class StatementLine extends InvoiceLine {

	private InvoiceHeader statementHeader;
	private ARTransaction arTransaction;
	private long invoiceNumber;
	private Date invoiceDate;
	private Date dueDate;
	/**
	 * Amount still owed on the item, held as a double; 0 until set.
	 */
	private double openAmount;

	public StatementLine() {
	}

	public StatementLine(long id) {
		super(id);
	}

	public ARTransaction getArTransaction() {
		return arTransaction;
	}

	public void setArTransaction(ARTransaction arTransaction) {
		this.arTransaction = arTransaction;
	}

	public InvoiceHeader getStatementHeader() {
		return statementHeader;
	}

	public void setStatementHeader(InvoiceHeader statementHeader) {
		this.statementHeader = statementHeader;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public double getOpenAmount() {
		return openAmount;
	}

	public void setOpenAmount(double openAmount) {
		this.openAmount = openAmount;
	}

}
