/*
 * Ties one exchange cart to a billing stop, with the date of delivery and a withdrawn flag, as a
 * plain persisted holder with no checks.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;

/** The delivery of an exchange cart on a stop (table EXCHANGECARTDELIVERYSTOP). */
public class ExchangeCartDeliveryStop extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ExchangeCart exchangeCart;
	private Stop stop;
	private Date deliveryDate;
	/**
	 * False for a new object; it is only stored, and nothing in this class reacts to it.
	 */
	private boolean withdrawn;

	public ExchangeCartDeliveryStop() {
	}

	public ExchangeCartDeliveryStop(long id) {
		super(id);
	}

	public ExchangeCart getExchangeCart() {
		return exchangeCart;
	}

	public void setExchangeCart(ExchangeCart exchangeCart) {
		this.exchangeCart = exchangeCart;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public boolean isWithdrawn() {
		return withdrawn;
	}

	public void setWithdrawn(boolean withdrawn) {
		this.withdrawn = withdrawn;
	}
}
