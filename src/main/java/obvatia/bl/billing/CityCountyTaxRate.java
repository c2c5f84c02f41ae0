/*
 * Adds nothing to TaxRate except its own type and the two constructors.
 */
package obvatia.bl.billing;


/**
 * A tax rate of a city or county (the ID is the city's or county's).
 */
public class CityCountyTaxRate extends TaxRate {


	public CityCountyTaxRate() {
	}

	public CityCountyTaxRate(long id) {
		super(id);
	}

}
