/*
 * Maps each ERP_I_CONTACTPERSON row to an active ContactPerson of the given customer, with its
 * number and name.
 */
package obvatia.dal.erp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.erp.Erp_I_ContactPerson;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.Map;

import org.springframework.stereotype.Repository;

/** ERP_I_CONTACTPERSON: the contact persons (CONTACTPERSONNUMBER, NAME) the ERP system hands over for a customer. */
@Repository
public class PDErp_I_ContactPerson extends PDErp_I_General<Erp_I_ContactPerson> {

	public PDErp_I_ContactPerson() {
		super("ERP_I_CONTACTPERSON", Erp_I_ContactPerson::new);
	}

	@Override
	protected PersistentObject toAbsObject(Map<String, Object> row, Customer customer) throws ServerArchipelException {
		ContactPerson contactPerson = new ContactPerson();
		contactPerson.setCustomer(customer);
		// The number is narrowed from long to int, so a value beyond int's range would wrap.
		contactPerson.setContactPersonNumber((int) DbUtils.asLong(row.get("CONTACTPERSONNUMBER")));
		contactPerson.setName(text(row, "NAME"));
		contactPerson.setActive(true);
		return contactPerson;
	}
}
