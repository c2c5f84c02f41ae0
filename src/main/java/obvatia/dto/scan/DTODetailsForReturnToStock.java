/*
 * Groups an age in weeks, a ProductListPerCustomer and a uniqueOR flag into one mutable bean; the
 * age is 0, the list null and the flag false until set, with no checks.
 */
package obvatia.dto.scan;

import obvatia.bl.customer.ProductListPerCustomer;

public class DTODetailsForReturnToStock {

	private int ageInWeeks;
	private ProductListPerCustomer plpc;
	private boolean uniqueOR;

	public int getAgeInWeeks() {
		return ageInWeeks;
	}

	public void setAgeInWeeks(final int ageInWeeks) {
		this.ageInWeeks = ageInWeeks;
	}

	public ProductListPerCustomer getPlpc() {
		return plpc;
	}

	public void setPlpc(final ProductListPerCustomer plpc) {
		this.plpc = plpc;
	}

	public boolean isUniqueOR() {
		return uniqueOR;
	}

	public void setUniqueOR(final boolean uniqueOR) {
		this.uniqueOR = uniqueOR;
	}
}
