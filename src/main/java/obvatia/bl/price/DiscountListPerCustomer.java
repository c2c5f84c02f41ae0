/*
 * Links a customer to a general discount list for the period between an active and an inactive
 * date, with a price type and a priority. All state is plain fields with getters and setters, and
 * no setter checks the values it stores.
 */
package obvatia.bl.price;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * A discount list that applies to a customer in a period, with a priority.
 */
public class DiscountListPerCustomer extends PersistentObject {

	private Customer customer;
	private GeneralDiscountList generalDiscountList;
	/**
	 * Both dates start null and are stored as given, with no check that the active date comes
	 * before the inactive one.
	 */
	private Date dateActive;
	private Date dateInactive;
	/**
	 * Kept as a short, as in GeneralDiscountList, whereas GeneralPriceList and GenericPrice use
	 * int for their price type.
	 */
	private short priceType;
	private short priority;

	public DiscountListPerCustomer() {
	}

	public DiscountListPerCustomer(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public GeneralDiscountList getGeneralDiscountList() {
		return generalDiscountList;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList) {
		this.generalDiscountList = generalDiscountList;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public short getPriceType() {
		return priceType;
	}

	public void setPriceType(short priceType) {
		this.priceType = priceType;
	}

	public short getPriority() {
		return priority;
	}

	public void setPriority(short priority) {
		this.priority = priority;
	}

}
