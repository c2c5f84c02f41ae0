/*
 * Links a customer to an invoice appendix, together with a flag char, as a plain bean.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * An invoice appendix that a customer gets with its invoices.
 */
public class CustomerInvoiceAppendix extends PersistentObject {

	private Customer customer;
	private InvoiceAppendix invoiceAppendix;
	private char dbFlag;

	public CustomerInvoiceAppendix() {
	}

	public CustomerInvoiceAppendix(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public InvoiceAppendix getInvoiceAppendix() {
		return invoiceAppendix;
	}

	public void setInvoiceAppendix(InvoiceAppendix invoiceAppendix) {
		this.invoiceAppendix = invoiceAppendix;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
