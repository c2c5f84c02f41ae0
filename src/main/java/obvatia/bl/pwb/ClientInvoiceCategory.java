/*
 * Carries the settings of one client invoice category as mutable state with no logic: its owning
 * customer, business unit and payment terms, flags, integer codes, amount and weight limits, and
 * the product and special-charge lists that belong to it. Nothing here checks a value, and the
 * meaning of the integer codes is left to the code that reads them. The setters store the given
 * list and the getters return that same list, so a caller that changes a returned list changes the
 * category's own list.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.BusinessUnit;

import java.util.List;

/**
 * An invoice category of the clients of a customer: how, to whom and from what amount they are invoiced.
 */
public class ClientInvoiceCategory extends PersistentObject {

	private Customer customer;
	private BusinessUnit businessUnit;
	private PaymentTerms paymentTerms;
	private String code;
	private String description;
	private boolean active;
	private boolean defaultCategory;
	private boolean markClientPaidProducts;
	/**
	 * A bare int code rather than an enum; each ClientInvoiceCategoryCharge has an invoiceTo of
	 * its own as well, so a charge can carry a code that differs from its category's.
	 */
	private int invoiceTo;
	/**
	 * Like invoiceTo, invoiceLabels, invoiceRepairs and clientInvoiceType are bare int codes that
	 * are 0 on a new object, and no check limits them to known values.
	 */
	private int invoiceLabels;
	private int invoiceRepairs;
	private int clientInvoiceType;
	/**
	 * Plain doubles start at 0.0, so a new category has a zero minimum amount and zero weights
	 * until they are set.
	 */
	private double minInvoiceAmount;
	private double invoiceWeight;
	private double minimumInvoiceWeight;
	/**
	 * Kept as a raw double with no range check, so a value below 0 or above 100 is stored as
	 * given.
	 */
	private double creditSqueezePerc;
	/**
	 * Both lists are null on a new object rather than empty, so code that loops over them must
	 * handle null until a setter has run.
	 */
	private List<ClientInvoiceCategoryProduct> allClientInvoiceCategoryProducts;
	private List<ClientInvoiceCategoryCharge> allClientInvoiceCategorySpecialCharges;

	public ClientInvoiceCategory() {
	}

	public ClientInvoiceCategory(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public PaymentTerms getPaymentTerms() {
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms) {
		this.paymentTerms = paymentTerms;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDefaultCategory() {
		return defaultCategory;
	}

	public void setDefaultCategory(boolean defaultCategory) {
		this.defaultCategory = defaultCategory;
	}

	public boolean isMarkClientPaidProducts() {
		return markClientPaidProducts;
	}

	public void setMarkClientPaidProducts(boolean markClientPaidProducts) {
		this.markClientPaidProducts = markClientPaidProducts;
	}

	public int getInvoiceTo() {
		return invoiceTo;
	}

	public void setInvoiceTo(int invoiceTo) {
		this.invoiceTo = invoiceTo;
	}

	public int getInvoiceLabels() {
		return invoiceLabels;
	}

	public void setInvoiceLabels(int invoiceLabels) {
		this.invoiceLabels = invoiceLabels;
	}

	public int getInvoiceRepairs() {
		return invoiceRepairs;
	}

	public void setInvoiceRepairs(int invoiceRepairs) {
		this.invoiceRepairs = invoiceRepairs;
	}

	public int getClientInvoiceType() {
		return clientInvoiceType;
	}

	public void setClientInvoiceType(int clientInvoiceType) {
		this.clientInvoiceType = clientInvoiceType;
	}

	public double getMinInvoiceAmount() {
		return minInvoiceAmount;
	}

	public void setMinInvoiceAmount(double minInvoiceAmount) {
		this.minInvoiceAmount = minInvoiceAmount;
	}

	public double getInvoiceWeight() {
		return invoiceWeight;
	}

	public void setInvoiceWeight(double invoiceWeight) {
		this.invoiceWeight = invoiceWeight;
	}

	public double getMinimumInvoiceWeight() {
		return minimumInvoiceWeight;
	}

	public void setMinimumInvoiceWeight(double minimumInvoiceWeight) {
		this.minimumInvoiceWeight = minimumInvoiceWeight;
	}

	public double getCreditSqueezePerc() {
		return creditSqueezePerc;
	}

	public void setCreditSqueezePerc(double creditSqueezePerc) {
		this.creditSqueezePerc = creditSqueezePerc;
	}

	public List<ClientInvoiceCategoryProduct> getAllClientInvoiceCategoryProducts() {
		return allClientInvoiceCategoryProducts;
	}

	public void setAllClientInvoiceCategoryProducts(List<ClientInvoiceCategoryProduct> allClientInvoiceCategoryProducts) {
		this.allClientInvoiceCategoryProducts = allClientInvoiceCategoryProducts;
	}

	public List<ClientInvoiceCategoryCharge> getAllClientInvoiceCategorySpecialCharges() {
		return allClientInvoiceCategorySpecialCharges;
	}

	public void setAllClientInvoiceCategorySpecialCharges(List<ClientInvoiceCategoryCharge> allClientInvoiceCategorySpecialCharges) {
		this.allClientInvoiceCategorySpecialCharges = allClientInvoiceCategorySpecialCharges;
	}
}
