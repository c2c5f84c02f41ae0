/*
 * Maps each ERP_I_COSTCENTER row to a CostCenter that holds both the customer object and its ID,
 * with the code and description read as text.
 */
package obvatia.dal.erp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.erp.Erp_I_CostCenter;
import obvatia.exceptions.ServerArchipelException;

import java.util.Map;

import org.springframework.stereotype.Repository;

/** ERP_I_COSTCENTER: the cost centers (CODE, DESCRIPTION) the ERP system hands over for a customer. */
@Repository
public class PDErp_I_CostCenter extends PDErp_I_General<Erp_I_CostCenter> {

	public PDErp_I_CostCenter() {
		super("ERP_I_COSTCENTER", Erp_I_CostCenter::new);
	}

	@Override
	protected PersistentObject toAbsObject(Map<String, Object> row, Customer customer) throws ServerArchipelException {
		CostCenter costCenter = new CostCenter();
		costCenter.setCustomer(customer);
		costCenter.setCustomerID(customer.getID());
		costCenter.setCode(text(row, "CODE"));
		costCenter.setDescription(text(row, "DESCRIPTION"));
		return costCenter;
	}
}
