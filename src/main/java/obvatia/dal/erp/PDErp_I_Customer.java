/*
 * Maps ERP_I_CUSTOMER rows to the customer itself: toAbsObject hands back the Customer it was
 * given.
 */
package obvatia.dal.erp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.erp.Erp_I_Customer;
import obvatia.exceptions.ServerArchipelException;

import java.util.Map;

import org.springframework.stereotype.Repository;

/** ERP_I_CUSTOMER: the customers (CUSTOMERNUMBER) the ERP system hands over; a row stands for the customer with its number. */
@Repository
public class PDErp_I_Customer extends PDErp_I_General<Erp_I_Customer> {

	public PDErp_I_Customer() {
		super("ERP_I_CUSTOMER", Erp_I_Customer::new);
	}

	@Override
	protected PersistentObject toAbsObject(Map<String, Object> row, Customer customer) throws ServerArchipelException {
		// None of the row's columns are read; the customer is returned exactly as it was passed
		// in.
		return customer;
	}
}
