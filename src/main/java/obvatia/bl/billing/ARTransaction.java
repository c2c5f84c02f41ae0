/*
 * Holds the state of one receivables transaction: its type, amount and currency with exchange
 * rate, the invoice it came from, bill-to and deliver-to customer links, the business units
 * involved, and how much is still open and which payments were applied. Besides the
 * CashApplication list it keeps a list of other ARTransaction objects, so transactions can point
 * at each other. Every member is a plain getter or setter: no amount is recomputed, no field is
 * kept in step with another, and getters return the stored references rather than copies.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientLink;

/**
 * An accounts receivable transaction (invoice, payment, credit): its amounts, open amount and payments applied.
 */
public class ARTransaction extends PersistentObject {

	private ARTransactionType ARTransactionType;
	private double amount;
	/**
	 * Dates in this class are java.sql.Date, so callers holding java.util.Date values must convert
	 * them before setting.
	 */
	private Date artransactionDate;
	private Currency currency;
	/**
	 * A free string; nothing here ties it to the debitCredit of the ARTransactionType.
	 */
	private String debitCredit;
	private double exchangeRate;
	private Date exchangeRateDate;
	private InvoiceHeader invoiceHeader;
	/**
	 * Kept separately from invoiceHeader; setting one does not fill the other.
	 */
	private long invoiceNumber;
	/**
	 * Stored independently of amountOpen: a zero open amount does not clear this flag by itself.
	 */
	private boolean isOpen_YN;
	/**
	 * origin, paymenttype and exported are int codes whose values are set and read elsewhere; this
	 * class gives them no meaning or range.
	 */
	private int origin;
	/**
	 * Null until set; the getter hands out the same list, so adding to it changes this
	 * transaction's payments.
	 */
	private List<CashApplication> payments;
	private int paymenttype;
	private String remark;
	private RemitBatch remitBatch;
	private Route route;
	/**
	 * amount, totalAppliedAmount, amountOpen and amountOpenDifference are all set separately;
	 * nothing here keeps amountOpen equal to amount minus totalAppliedAmount, so whoever changes
	 * one must update the others.
	 */
	private double totalAppliedAmount;
	/**
	 * Set from outside; it is not derived here from artransactionDate.
	 */
	private int age;
	private double amountOpen;
	private CustomerLink billToCustomerLinK;
	private BusinessUnit businessUnit;
	private CreditCardTransaction creditCardTransaction;
	private BusinessUnit processBusinessUnit;
	private String remitIdentification;
	private ClientLink clientLink;
	private CustomerLink delToCustomerLink;
	/**
	 * A second currency next to currency; no conversion between them happens in this class, and
	 * exchangeRate is only stored.
	 */
	private Currency plantCountryCurrency;
	private boolean processed;
	private int exported;
	private double amountOpenDifference;
	/**
	 * Null until set, like payments; nothing here checks which transactions go into it.
	 */
	private List<ARTransaction> arTansactionsForPayments;
	/**
	 * A customer DTO kept beside billToCustomerLinK; the two are set independently and may
	 * disagree.
	 */
	private obvatia.dto.customer.DTOCustomer dTOBillToCustomerLinK;

	public ARTransaction() {
	}

	public ARTransaction(long id) {
		super(id);
	}

	public ARTransactionType getARTransactionType() {
		return ARTransactionType;
	}

	public void setARTransactionType(ARTransactionType ARTransactionType) {
		this.ARTransactionType = ARTransactionType;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public Date getArtransactionDate() {
		return artransactionDate;
	}

	public void setArtransactionDate(Date artransactionDate) {
		this.artransactionDate = artransactionDate;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public String getDebitCredit() {
		return debitCredit;
	}

	public void setDebitCredit(String debitCredit) {
		this.debitCredit = debitCredit;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(double exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public Date getExchangeRateDate() {
		return exchangeRateDate;
	}

	public void setExchangeRateDate(Date exchangeRateDate) {
		this.exchangeRateDate = exchangeRateDate;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public boolean isIsOpen_YN() {
		return isOpen_YN;
	}

	public void setIsOpen_YN(boolean isOpen_YN) {
		this.isOpen_YN = isOpen_YN;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public List<CashApplication> getPayments() {
		return payments;
	}

	public void setPayments(List<CashApplication> payments) {
		this.payments = payments;
	}

	public int getPaymenttype() {
		return paymenttype;
	}

	public void setPaymenttype(int paymenttype) {
		this.paymenttype = paymenttype;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public RemitBatch getRemitBatch() {
		return remitBatch;
	}

	public void setRemitBatch(RemitBatch remitBatch) {
		this.remitBatch = remitBatch;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public double getTotalAppliedAmount() {
		return totalAppliedAmount;
	}

	public void setTotalAppliedAmount(double totalAppliedAmount) {
		this.totalAppliedAmount = totalAppliedAmount;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public double getAmountOpen() {
		return amountOpen;
	}

	public void setAmountOpen(double amountOpen) {
		this.amountOpen = amountOpen;
	}

	public CustomerLink getBillToCustomerLinK() {
		return billToCustomerLinK;
	}

	public void setBillToCustomerLinK(CustomerLink billToCustomerLinK) {
		this.billToCustomerLinK = billToCustomerLinK;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public CreditCardTransaction getCreditCardTransaction() {
		return creditCardTransaction;
	}

	public void setCreditCardTransaction(CreditCardTransaction creditCardTransaction) {
		this.creditCardTransaction = creditCardTransaction;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public String getRemitIdentification() {
		return remitIdentification;
	}

	public void setRemitIdentification(String remitIdentification) {
		this.remitIdentification = remitIdentification;
	}

	public ClientLink getClientLink() {
		return clientLink;
	}

	public void setClientLink(ClientLink clientLink) {
		this.clientLink = clientLink;
	}

	public CustomerLink getDelToCustomerLink() {
		return delToCustomerLink;
	}

	public void setDelToCustomerLink(CustomerLink delToCustomerLink) {
		this.delToCustomerLink = delToCustomerLink;
	}

	public Currency getPlantCountryCurrency() {
		return plantCountryCurrency;
	}

	public void setPlantCountryCurrency(Currency plantCountryCurrency) {
		this.plantCountryCurrency = plantCountryCurrency;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public int getExported() {
		return exported;
	}

	public void setExported(int exported) {
		this.exported = exported;
	}

	/**
	 * Overload taking an int: the value widens to double and goes into the same field as the
	 * double setter, so either call replaces the other's value.
	 */
	public void setTotalAppliedAmount(int totalAppliedAmount) {
		this.totalAppliedAmount = totalAppliedAmount;
	}

	public double getAmountOpenDifference() {
		return amountOpenDifference;
	}

	public void setAmountOpenDifference(double amountOpenDifference) {
		this.amountOpenDifference = amountOpenDifference;
	}

	public obvatia.dto.customer.DTOCustomer getDTOBillToCustomerLinK() {
		return dTOBillToCustomerLinK;
	}

	public void setDTOBillToCustomerLinK(obvatia.dto.customer.DTOCustomer dTOBillToCustomerLinK) {
		this.dTOBillToCustomerLinK = dTOBillToCustomerLinK;
	}

	/**
	 * Returns the stored list itself, or null when it was never set.
	 */
	public List<ARTransaction> getArTansactionsForPayments() {
		return arTansactionsForPayments;
	}

	public void setArTansactionsForPayments(List<ARTransaction> arTansactionsForPayments) {
		this.arTansactionsForPayments = arTansactionsForPayments;
	}
}
