/*
 * Models a state as a persistent record: its name, code, tax authority code and country, flags for
 * active and for splitting tax on invoices, a turnover group, and four lists of cities, counties,
 * tax groups and tax rates. The accessors store and return the lists as given, so a caller works
 * on the same list instance the state holds. Nothing here creates a list, so each one is null
 * until set.
 */
package obvatia.bl.billing;

import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Country;

/**
 * A state (US tax authority): its tax rates, cities, counties and taxable tax groups.
 */
public class States extends PersistentObject {

	private String name;
	private String code;
	private String taxAuthorityCode;
	private Country country;
	private boolean splitTaxOnInvoice;
	private TurnoverGroup turnoverGroup;
	private boolean active;
	/**
	 * Cities and counties are both CityCounty objects; only the list that holds them tells them
	 * apart.
	 */
	private List<CityCounty> allCities;
	private List<CityCounty> allCounties;
	/**
	 * Each TaxDefinition links one tax group to this state and records which invoice line types it
	 * taxes; ask it through isInvoiceLineTaxable.
	 */
	private List<TaxDefinition> allTaxGroups;
	private List<StatesTaxRate> allTaxRates;

	public States() {
	}

	public States(long id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTaxAuthorityCode() {
		return taxAuthorityCode;
	}

	public void setTaxAuthorityCode(String taxAuthorityCode) {
		this.taxAuthorityCode = taxAuthorityCode;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public boolean isSplitTaxOnInvoice() {
		return splitTaxOnInvoice;
	}

	public void setSplitTaxOnInvoice(boolean splitTaxOnInvoice) {
		this.splitTaxOnInvoice = splitTaxOnInvoice;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List<CityCounty> getAllCities() {
		return allCities;
	}

	public void setAllCities(List<CityCounty> allCities) {
		this.allCities = allCities;
	}

	public List<CityCounty> getAllCounties() {
		return allCounties;
	}

	public void setAllCounties(List<CityCounty> allCounties) {
		this.allCounties = allCounties;
	}

	public List<TaxDefinition> getAllTaxGroups() {
		return allTaxGroups;
	}

	public void setAllTaxGroups(List<TaxDefinition> allTaxGroups) {
		this.allTaxGroups = allTaxGroups;
	}

	public List<StatesTaxRate> getAllTaxRates() {
		return allTaxRates;
	}

	public void setAllTaxRates(List<StatesTaxRate> allTaxRates) {
		this.allTaxRates = allTaxRates;
	}

}
