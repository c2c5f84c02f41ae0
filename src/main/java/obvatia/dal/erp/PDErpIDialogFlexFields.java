/*
 * Reads the ERP_I_DIALOGFLEXFIELDS rows of a customer number and turns each into a
 * DialogFlexFields bound to that customer's ID. It uses rows and text from PDErp_I_General for the
 * reading, ordered by dialog name and then by code.
 */
package obvatia.dal.erp;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.customer.Customer;
import obvatia.bl.erp.ErpIDialogFlexFields;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/** ERP_I_DIALOGFLEXFIELDS: the flex field values (DIALOGNAME, FLEXFIELDCODE, FLEXFIELDVALUE) the ERP system hands over for a customer; they are shown as they are. */
@Repository
public class PDErpIDialogFlexFields extends PDErp_I_General<ErpIDialogFlexFields> {

	public PDErpIDialogFlexFields() {
		super("ERP_I_DIALOGFLEXFIELDS", ErpIDialogFlexFields::new);
	}

	@Override
	protected PersistentObject toAbsObject(Map<String, Object> row, Customer customer) throws ServerArchipelException {
		DialogFlexFields flexField = new DialogFlexFields();
		flexField.setDialogName(text(row, "DIALOGNAME"));
		flexField.setObjectID(customer.getID());
		flexField.setFlexFieldCode(text(row, "FLEXFIELDCODE"));
		flexField.setFlexFieldValue(text(row, "FLEXFIELDVALUE"));
		return flexField;
	}

	/** All flex field values the ERP system handed over for the customer, for display. */
	public List<DialogFlexFields> getErpFlexFieldsForCustomer(long customerNumber) throws ServerArchipelException {
		// The CUSTOMER_ID is looked up from the number, with -1 passed first. The ERP rows are
		// still selected by the number itself, so the looked-up ID only fills each value's object
		// ID.
		long customerID = DbUtils.queryLong(-1, "select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?", customerNumber);
		Customer customer = new Customer(customerID);
		List<DialogFlexFields> flexFields = new ArrayList<>();
		for (Map<String, Object> row : rows("where CUSTOMERNUMBER = ? order by DIALOGNAME, FLEXFIELDCODE", customerNumber)) {
			// The cast holds because toAbsObject here always builds a DialogFlexFields.
			flexFields.add((DialogFlexFields) toAbsObject(row, customer));
		}
		return flexFields;
	}
}
