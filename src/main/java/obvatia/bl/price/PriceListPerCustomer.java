/*
 * Links a Customer to a GeneralPriceList for the span from dateActive to dateInactive, with a
 * priority, a price type, a coefficient, a price index code and a date until which price updates
 * are locked. The class only holds these values. Nothing here checks the dates against each other
 * or applies the coefficient, so choosing among several lists of one customer is left to the code
 * that reads them.
 */
package obvatia.bl.price;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * A price list that applies to a customer in a period, with a priority and coefficient.
 */
public class PriceListPerCustomer extends PersistentObject {

	private Customer customer;
	private GeneralPriceList generalPriceList;
	private Date dateActive;
	private Date dateInactive;
	/**
	 * A plain boolean that defaults to false; nothing in this class resolves an inherited list
	 * from it.
	 */
	private boolean inheritMAPriceList;
	/**
	 * Defaults to 0 when never set, not 1, so code that multiplies by it gets 0 for a list built
	 * without it.
	 */
	private double priceCoefficient;
	/**
	 * The price index is referred to by its code string, not by a PriceIndex object.
	 */
	private String priceIndexCode;
	private short priceType;
	private Date priceUpdateLockDate;
	private short priority;

	public PriceListPerCustomer() {
	}

	public PriceListPerCustomer(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public GeneralPriceList getGeneralPriceList() {
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList) {
		this.generalPriceList = generalPriceList;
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

	public boolean isInheritMAPriceList() {
		return inheritMAPriceList;
	}

	public void setInheritMAPriceList(boolean inheritMAPriceList) {
		this.inheritMAPriceList = inheritMAPriceList;
	}

	public double getPriceCoefficient() {
		return priceCoefficient;
	}

	public void setPriceCoefficient(double priceCoefficient) {
		this.priceCoefficient = priceCoefficient;
	}

	public String getPriceIndexCode() {
		return priceIndexCode;
	}

	public void setPriceIndexCode(String priceIndexCode) {
		this.priceIndexCode = priceIndexCode;
	}

	public short getPriceType() {
		return priceType;
	}

	public void setPriceType(short priceType) {
		this.priceType = priceType;
	}

	public Date getPriceUpdateLockDate() {
		return priceUpdateLockDate;
	}

	public void setPriceUpdateLockDate(Date priceUpdateLockDate) {
		this.priceUpdateLockDate = priceUpdateLockDate;
	}

	public short getPriority() {
		return priority;
	}

	public void setPriority(short priority) {
		this.priority = priority;
	}

}
