/*
 * A persistent emblem template with a code and the customer it belongs to. Its fields are declared
 * after the constructors.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

public class EmblemTemplate extends PersistentObject {



	public EmblemTemplate() {
		super();
	}

	public EmblemTemplate(final long id) {
		super(id);
	}


	/**
	 * May be null, since neither constructor sets it.
	 */
	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	private Customer customer;

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}
}
