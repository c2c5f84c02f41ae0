/*
 * Pairs an exchange cart with a customer, a delivery scheme and a Day, as a plain persisted holder
 * with getters and setters only.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;

/** The delivery scheme on which an exchange cart is exchanged, per day (table EXCHANGECARTSCHEDULE). */
public class ExchangeCartSchedule extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ExchangeCart exchangeCart;
	/**
	 * Kept apart from the cart's own customer, so nothing here keeps the two equal or non-null.
	 */
	private Customer customer;
	private DeliveryScheme deliveryScheme;
	private Day day;

	public ExchangeCartSchedule() {
	}

	public ExchangeCartSchedule(long id) {
		super(id);
	}

	public ExchangeCart getExchangeCart() {
		return exchangeCart;
	}

	public void setExchangeCart(ExchangeCart exchangeCart) {
		this.exchangeCart = exchangeCart;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}
}
