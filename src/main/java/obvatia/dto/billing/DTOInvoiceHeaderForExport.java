/*
 * Extends InvoiceHeader with what an export reads about the customer and the debtor: e-mail
 * addresses, numbers, the debtor's name, three customer billing settings and a PDF template. All
 * of these start null, 0 or false and are filled through setters after construction. Customer and
 * debtor each have an ID and a number in separate fields, so one must not stand in for the other.
 */
package obvatia.dto.billing;

import obvatia.bl.billing.InvoiceHeader;

/**
 * An invoice as the e-mail and PDF export needs it: the addresses and settings of its customer and debtor.
 */
public class DTOInvoiceHeaderForExport extends InvoiceHeader {

	/**
	 * Held apart from the customer and debtor contact-person addresses below; this holder does not
	 * choose among them.
	 */
	private String contactPersonEmail;
	/**
	 * An int rather than a flag, so it can hold more than two choices of where the invoice e-mail
	 * goes; its codes are not defined here.
	 */
	private int custBillingInfoEmailDirectInvoiceTo;
	/**
	 * Both booleans start false until their setters run.
	 */
	private boolean custBillingInfoAttachInvoiceCopies;
	private boolean custBillingInfoMergePDF;
	/**
	 * Starts at 0 like the other IDs and numbers here, so 0 is what a field that was never set
	 * reads as.
	 */
	private long customerId;
	private long customerNumber;
	private String customerEmail;
	private String customerContactPersonEmail;
	private long debtorId;
	private long debtorNumber;
	private String debtorName;
	private String debtorEmail;
	private String debtorContactPersonEmail;
	/**
	 * Held apart from customerNumber and debtorNumber, so the three can differ on one invoice.
	 */
	private long ihClientNumber;
	/**
	 * Null until set; nothing here falls back to a default template.
	 */
	private String invoicePdfTemplate;

	public DTOInvoiceHeaderForExport() {
	}

	/**
	 * Passes the ID to InvoiceHeader; the export fields stay unset.
	 */
	public DTOInvoiceHeaderForExport(long id) {
		super(id);
	}

	public String getContactPersonEmail() {
		return contactPersonEmail;
	}

	public void setContactPersonEmail(String contactPersonEmail) {
		this.contactPersonEmail = contactPersonEmail;
	}

	public int getCustBillingInfoEmailDirectInvoiceTo() {
		return custBillingInfoEmailDirectInvoiceTo;
	}

	public void setCustBillingInfoEmailDirectInvoiceTo(int custBillingInfoEmailDirectInvoiceTo) {
		this.custBillingInfoEmailDirectInvoiceTo = custBillingInfoEmailDirectInvoiceTo;
	}

	public boolean isCustBillingInfoAttachInvoiceCopies() {
		return custBillingInfoAttachInvoiceCopies;
	}

	public void setCustBillingInfoAttachInvoiceCopies(boolean custBillingInfoAttachInvoiceCopies) {
		this.custBillingInfoAttachInvoiceCopies = custBillingInfoAttachInvoiceCopies;
	}

	public boolean isCustBillingInfoMergePDF() {
		return custBillingInfoMergePDF;
	}

	public void setCustBillingInfoMergePDF(boolean custBillingInfoMergePDF) {
		this.custBillingInfoMergePDF = custBillingInfoMergePDF;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerEmail() {
		return customerEmail;
	}

	public void setCustomerEmail(String customerEmail) {
		this.customerEmail = customerEmail;
	}

	public String getCustomerContactPersonEmail() {
		return customerContactPersonEmail;
	}

	public void setCustomerContactPersonEmail(String customerContactPersonEmail) {
		this.customerContactPersonEmail = customerContactPersonEmail;
	}

	public long getDebtorId() {
		return debtorId;
	}

	public void setDebtorId(long debtorId) {
		this.debtorId = debtorId;
	}

	public long getDebtorNumber() {
		return debtorNumber;
	}

	public void setDebtorNumber(long debtorNumber) {
		this.debtorNumber = debtorNumber;
	}

	public String getDebtorName() {
		return debtorName;
	}

	public void setDebtorName(String debtorName) {
		this.debtorName = debtorName;
	}

	public String getDebtorEmail() {
		return debtorEmail;
	}

	public void setDebtorEmail(String debtorEmail) {
		this.debtorEmail = debtorEmail;
	}

	public String getDebtorContactPersonEmail() {
		return debtorContactPersonEmail;
	}

	public void setDebtorContactPersonEmail(String debtorContactPersonEmail) {
		this.debtorContactPersonEmail = debtorContactPersonEmail;
	}

	public long getIhClientNumber() {
		return ihClientNumber;
	}

	public void setIhClientNumber(long ihClientNumber) {
		this.ihClientNumber = ihClientNumber;
	}

	public String getInvoicePdfTemplate() {
		return invoicePdfTemplate;
	}

	public void setInvoicePdfTemplate(String invoicePdfTemplate) {
		this.invoicePdfTemplate = invoicePdfTemplate;
	}

}
