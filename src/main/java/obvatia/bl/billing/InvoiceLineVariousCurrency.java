/*
 * Data holder for a various invoice line's base and over amounts in another currency, with the
 * exchange rate and the line they belong to.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

/**
 * The base and over amounts of a various invoice line in another currency.
 */
public class InvoiceLineVariousCurrency extends PersistentObject {

	private InvoiceLine invoiceLine;
	private Currency currency;
	/**
	 * The converted amounts are not computed from the rate here: a base of 100 at rate 1.1 stays
	 * whatever was set, not 110.
	 */
	private double exchangeRate;
	private double baseAmount;
	private double overAmount;

	public InvoiceLineVariousCurrency() {
	}

	public InvoiceLineVariousCurrency(long id) {
		super(id);
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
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

	public double getBaseAmount() {
		return baseAmount;
	}

	public void setBaseAmount(double baseAmount) {
		this.baseAmount = baseAmount;
	}

	public double getOverAmount() {
		return overAmount;
	}

	public void setOverAmount(double overAmount) {
		this.overAmount = overAmount;
	}

}
