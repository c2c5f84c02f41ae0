/*
 * Records a finance charge as a persistent bean: the customer, the AR transaction, the cut-off
 * date, the overdue amount, the charge amount and the invoice header; getters return what setters
 * stored.
 */
package obvatia.bl.billing;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * A finance charge on the overdue amount of a customer at a cut-off date; outstanding until a statement takes it (invoiceHeader set).
 */
public class FinanceCharge extends PersistentObject {

	private Customer customer;
	private ARTransaction arTransaction;
	/**
	 * The Date is kept by reference, so changing the caller's Date object later also changes this
	 * charge's cut-off date.
	 */
	private Date cutOffDate;
	/**
	 * Both amounts are doubles stored separately; nothing here derives amount from overdueAmount
	 * or rounds either one.
	 */
	private double overdueAmount;
	private double amount;
	private InvoiceHeader invoiceHeader;

	public FinanceCharge() {
	}

	public FinanceCharge(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public ARTransaction getArTransaction() {
		return arTransaction;
	}

	public void setArTransaction(ARTransaction arTransaction) {
		this.arTransaction = arTransaction;
	}

	public Date getCutOffDate() {
		return cutOffDate;
	}

	public void setCutOffDate(Date cutOffDate) {
		this.cutOffDate = cutOffDate;
	}

	public double getOverdueAmount() {
		return overdueAmount;
	}

	public void setOverdueAmount(double overdueAmount) {
		this.overdueAmount = overdueAmount;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

}
