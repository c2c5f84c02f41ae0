/*
 * Turns rows of ERP_I_DELIVERYPOINT into DeliveryPoint objects of the program. Only the
 * row-to-object mapping is specific to this table: PDErp_I_General selects the rows, calls
 * toAbsObject for each one and stamps the result with the row's TRANSFER_ID.
 */
package obvatia.dal.erp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.erp.Erp_I_DeliveryPoint;
import obvatia.exceptions.ServerArchipelException;

import java.util.Map;

import org.springframework.stereotype.Repository;

/** ERP_I_DELIVERYPOINT: the delivery points (CODE, DESCRIPTION) the ERP system hands over for a customer. */
@Repository
public class PDErp_I_DeliveryPoint extends PDErp_I_General<Erp_I_DeliveryPoint> {

	public PDErp_I_DeliveryPoint() {
		// The constructor reference is the LongFunction that getCollection uses to build one
		// Erp_I_DeliveryPoint from the TRANSFER_ID of each pending row.
		super("ERP_I_DELIVERYPOINT", Erp_I_DeliveryPoint::new);
	}

	@Override
	protected PersistentObject toAbsObject(Map<String, Object> row, Customer customer) throws ServerArchipelException {
		DeliveryPoint deliveryPoint = new DeliveryPoint();
		deliveryPoint.setCustomer(customer);
		deliveryPoint.setCode(text(row, "CODE"));
		deliveryPoint.setDescription(text(row, "DESCRIPTION"));
		// Every delivery point taken over this way starts active, whatever else the row holds.
		deliveryPoint.setActive(true);
		return deliveryPoint;
	}
}
