/*
 * Stores an invoice header's amounts in one further currency: the currency, its exchange rate, the
 * pay-this and pre-billed amounts, a currency type, and the owning header's ID. InvoiceHeader
 * keeps these in allInvoiceHeaderCurrencies.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

/**
 * The amounts of an invoice header in one further currency.
 */
public class InvoiceHeaderCurrency extends PersistentObject {

	private Currency currency;
	/**
	 * Rate of this currency for the header; nothing here applies it to the amounts.
	 */
	private double exchangeRate;
	private double payThisAmount;
	private double preBilledAmount;
	/**
	 * Stored and returned unchanged; its values are defined by whoever sets it.
	 */
	private int invoiceCurrencyType;
	/**
	 * Refers to the header by ID only, not by object, so loading the header is left to the caller.
	 */
	private long invoiceHeaderID;

	public InvoiceHeaderCurrency() {
	}

	public InvoiceHeaderCurrency(long id) {
		super(id);
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public double getExchangeRate() {
		return exchangeRate;
	}

	public void setExchangeRate(double exchangeRate) {
		this.exchangeRate = exchangeRate;
	}

	public double getPayThisAmount() {
		return payThisAmount;
	}

	public void setPayThisAmount(double payThisAmount) {
		this.payThisAmount = payThisAmount;
	}

	public double getPreBilledAmount() {
		return preBilledAmount;
	}

	public void setPreBilledAmount(double preBilledAmount) {
		this.preBilledAmount = preBilledAmount;
	}

	public int getInvoiceCurrencyType() {
		return invoiceCurrencyType;
	}

	public void setInvoiceCurrencyType(int invoiceCurrencyType) {
		this.invoiceCurrencyType = invoiceCurrencyType;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}

}
