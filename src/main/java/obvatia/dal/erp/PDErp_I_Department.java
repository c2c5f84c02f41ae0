/*
 * Turns rows of ERP_I_DEPARTMENT into Department objects of the program. The shared code in
 * PDErp_I_General selects the rows, calls toAbsObject for each one and sets each object's
 * TRANSFER_ID, so only the column mapping lives here.
 */
package obvatia.dal.erp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.erp.Erp_I_Department;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.Map;

import org.springframework.stereotype.Repository;

/** ERP_I_DEPARTMENT: the departments (DEPARTMENTNUMBER, DESCRIPTION) the ERP system hands over for a customer. */
@Repository
public class PDErp_I_Department extends PDErp_I_General<Erp_I_Department> {

	public PDErp_I_Department() {
		// Erp_I_Department::new is the LongFunction that getCollection applies to the TRANSFER_ID
		// of each pending row.
		super("ERP_I_DEPARTMENT", Erp_I_Department::new);
	}

	@Override
	protected PersistentObject toAbsObject(Map<String, Object> row, Customer customer) throws ServerArchipelException {
		Department department = new Department();
		department.setCustomer(customer);
		// Row values arrive as plain Objects of whatever type the JDBC driver returned, so
		// DbUtils.asLong converts DEPARTMENTNUMBER to a long.
		department.setNumber(DbUtils.asLong(row.get("DEPARTMENTNUMBER")));
		department.setDescription(text(row, "DESCRIPTION"));
		department.setActive(true);
		return department;
	}
}
