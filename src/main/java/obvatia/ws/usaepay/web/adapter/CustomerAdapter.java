/*
 * Builds a new web service customer per call: customer number 1500 becomes the id text 1500, and a
 * null customer throws a NullPointerException.
 */
package obvatia.ws.usaepay.web.adapter;

import obvatia.bl.customer.Customer;

/** Turns a customer into the web service's customer: number as its id, and name. */
public class CustomerAdapter {

	public soap.servicemodel.ebizcharge.Customer convert(Customer customer) {
		soap.servicemodel.ebizcharge.Customer webCustomer = new soap.servicemodel.ebizcharge.Customer();
		webCustomer.setCustomerId(String.valueOf(customer.getNumber()));
		webCustomer.setCompanyName(customer.getName());
		return webCustomer;
	}
}
