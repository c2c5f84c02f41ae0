/*
 * Adds nothing to TaxRate; only its type marks the rate as a state's.
 */
package obvatia.bl.billing;


/**
 * A tax rate of a state (the ID is the state's).
 */
public class StatesTaxRate extends TaxRate {


	public StatesTaxRate() {
	}

	public StatesTaxRate(long id) {
		super(id);
	}

}
