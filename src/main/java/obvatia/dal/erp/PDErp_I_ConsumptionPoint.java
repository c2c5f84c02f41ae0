/*
 * Turns ERP_I_CONSUMPTIONPOINT rows into active DistributionPoint objects. Each is placed under
 * the department found by the customer's ID and the row's DEPARTMENTNUMBER, and carries the row's
 * number and description.
 */
package obvatia.dal.erp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.erp.Erp_I_ConsumptionPoint;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.Map;

import org.springframework.stereotype.Repository;

/** ERP_I_CONSUMPTIONPOINT: the consumption (distribution) points (DISTRIBUTIONPOINTNUMBER, DESCRIPTION) of a department (DEPARTMENTNUMBER) of a customer that the ERP system hands over; a row of an unknown department is left. */
@Repository
public class PDErp_I_ConsumptionPoint extends PDErp_I_General<Erp_I_ConsumptionPoint> {

	public PDErp_I_ConsumptionPoint() {
		super("ERP_I_CONSUMPTIONPOINT", Erp_I_ConsumptionPoint::new);
	}

	@Override
	protected PersistentObject toAbsObject(Map<String, Object> row, Customer customer) throws ServerArchipelException {
		// Runs one query per row to map the department number to its ID within this customer only.
		long departmentID = DbUtils.queryLong(-1, "select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ? and DEPARTMENTNUMBER = ?", customer.getID(),
				row.get("DEPARTMENTNUMBER"));
		// A negative ID, such as the -1 passed first, means there is no such department; the row
		// then maps to null rather than to a point without a department.
		if (departmentID < 0) {
			return null;
		}
		DistributionPoint distributionPoint = new DistributionPoint();
		distributionPoint.setDepartment(new Department(departmentID));
		distributionPoint.setCustomerID(customer.getID());
		distributionPoint.setDistributionPointNumber(DbUtils.asLong(row.get("DISTRIBUTIONPOINTNUMBER")));
		distributionPoint.setDescription(text(row, "DESCRIPTION"));
		// Every handed-over point starts out active.
		distributionPoint.setActive(true);
		return distributionPoint;
	}
}
