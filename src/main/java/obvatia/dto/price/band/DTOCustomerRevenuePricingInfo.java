/*
 * Mutable row with a customer's number and name and its revenue pricing settings, on top of the ID
 * from PersistentObject.
 */
package obvatia.dto.price.band;

import obvatia.bl.PersistentObject;

/**
 * The revenue pricing settings of a customer: how its revenue is calculated and over how many periods.
 */
public class DTOCustomerRevenuePricingInfo extends PersistentObject {

	/**
	 * Customer number as a long, unlike the String customerNumber of DTOPriceRatification.
	 */
	private long customerNumber;
	private String customerName;
	private boolean hasMasterAccount;
	/**
	 * Count of periods, 0 until set; no range is enforced.
	 */
	private int numberOfPeriods;
	/**
	 * Int value of the calculation method, stored as given and not interpreted here.
	 */
	private int revenueCalcMethod;

	public DTOCustomerRevenuePricingInfo() {
	}

	public DTOCustomerRevenuePricingInfo(long id) {
		super(id);
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	/**
	 * Named isHasMasterAccount, so bean-style tools see a property called hasMasterAccount.
	 */
	public boolean isHasMasterAccount() {
		return hasMasterAccount;
	}

	public void setHasMasterAccount(boolean hasMasterAccount) {
		this.hasMasterAccount = hasMasterAccount;
	}

	public int getNumberOfPeriods() {
		return numberOfPeriods;
	}

	public void setNumberOfPeriods(int numberOfPeriods) {
		this.numberOfPeriods = numberOfPeriods;
	}

	public int getRevenueCalcMethod() {
		return revenueCalcMethod;
	}

	public void setRevenueCalcMethod(int revenueCalcMethod) {
		this.revenueCalcMethod = revenueCalcMethod;
	}

}
