/*
 * Records one card charge with its customer and bill-to link, business unit, invoice, AR
 * transaction and status. The bean's setters store values unchanged.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;

/**
 * A charge on a customer credit card: its amount, profile and status.
 */
public class CreditCardTransaction extends PersistentObject {

	private double amount;
	private BusinessUnit businessUnit;
	/**
	 * java.sql.Date, so the creation day is kept without a time.
	 */
	private Date creationDate;
	/**
	 * Origin and status are ints whose values are not interpreted in this class.
	 */
	private int origin;
	/**
	 * The profile number and merchant ID are text and null until set.
	 */
	private String profileNumber;
	private int status;
	/**
	 * Null until set; both invoiceHeader and arTransaction are held, and nothing keeps them
	 * consistent with each other.
	 */
	private ARTransaction arTransaction;
	private Customer customer;
	/**
	 * Starts as 'X' for every new instance. Its accessors are getDBFlag and setDBFlag, spelled
	 * differently from getDbFlag in the other beans here.
	 */
	private char DBFlag = 'X';
	private CustomerLink billToCustomerLink;
	private InvoiceHeader invoiceHeader;
	private String merchantID;

	public CreditCardTransaction() {
	}

	public CreditCardTransaction(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public String getProfileNumber() {
		return profileNumber;
	}

	public void setProfileNumber(String profileNumber) {
		this.profileNumber = profileNumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public ARTransaction getArTransaction() {
		return arTransaction;
	}

	public void setArTransaction(ARTransaction arTransaction) {
		this.arTransaction = arTransaction;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public char getDBFlag() {
		return DBFlag;
	}

	public void setDBFlag(char DBFlag) {
		this.DBFlag = DBFlag;
	}

	public CustomerLink getBillToCustomerLink() {
		return billToCustomerLink;
	}

	public void setBillToCustomerLink(CustomerLink billToCustomerLink) {
		this.billToCustomerLink = billToCustomerLink;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public String getMerchantID() {
		return merchantID;
	}

	public void setMerchantID(String merchantID) {
		this.merchantID = merchantID;
	}

}
