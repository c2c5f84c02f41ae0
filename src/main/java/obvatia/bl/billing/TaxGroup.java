/*
 * Describes a tax group of a country by code and description. It names the turnover group its
 * amounts go to, and a second turnover group for amounts marked not allocatable. Because it
 * extends TaxRate, it also carries dated old and new rates, which getActiveTaxRate chooses
 * between.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.Country;

/**
 * A tax group of a country: its rates and the turnover groups that its amounts are booked on.
 */
public class TaxGroup extends TaxRate {

	private String code;
	private String description;
	private Country country;
	private TurnoverGroup turnoverGroup;
	private TurnoverGroup notAllocatableTurnoverGroup;
	/**
	 * A single rate of its own, separate from the inherited old and new rates; getActiveTaxRate
	 * never reads it.
	 */
	private double taxRate;

	public TaxGroup() {
	}

	public TaxGroup(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public TurnoverGroup getNotAllocatableTurnoverGroup() {
		return notAllocatableTurnoverGroup;
	}

	public void setNotAllocatableTurnoverGroup(TurnoverGroup notAllocatableTurnoverGroup) {
		this.notAllocatableTurnoverGroup = notAllocatableTurnoverGroup;
	}

	public double getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(double taxRate) {
		this.taxRate = taxRate;
	}

}
