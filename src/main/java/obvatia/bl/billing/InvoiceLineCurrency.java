/*
 * Data holder for the price and amount of one invoice line in another currency, together with the
 * exchange rate; the fields are independent, so nothing here checks that price or amount equal the
 * line's values times the rate.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

/**
 * The price and amount of an invoice line in another currency.
 */
public class InvoiceLineCurrency extends PersistentObject {

	private InvoiceLine invoiceLine;
	private Currency currency;
	/**
	 * A rate of 0 is stored as given here; when InvoiceManualMaintenance converts line figures it
	 * uses 1 in place of a zero currency rate.
	 */
	private double exchangeRate;
	private double price;
	private double amount;

	public InvoiceLineCurrency() {
	}

	public InvoiceLineCurrency(long id) {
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

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

}
