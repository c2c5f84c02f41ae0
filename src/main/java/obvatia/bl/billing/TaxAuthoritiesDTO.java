/*
 * Groups the state, the city or county record and the applicable tax groups into one Serializable
 * value that callers pass around together. Each field is a plain reference set by the caller and
 * may stay null.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.List;

/**
 * The tax authorities (state, city and county) whose taxes apply to an invoice in the US.
 */
public class TaxAuthoritiesDTO implements Serializable {

	private States states;
	private CityCounty cityCounty;
	private List<TaxGroup> taxGroups;

	public States getStates() {
		return states;
	}

	public void setStates(States states) {
		this.states = states;
	}

	public CityCounty getCityCounty() {
		return cityCounty;
	}

	public void setCityCounty(CityCounty cityCounty) {
		this.cityCounty = cityCounty;
	}

	public List<TaxGroup> getTaxGroups() {
		return taxGroups;
	}

	public void setTaxGroups(List<TaxGroup> taxGroups) {
		this.taxGroups = taxGroups;
	}

}
