/*
 * Reopens a customer's billed wearer inventory movements for billing when an invoice goes away,
 * using one update through DbUtils.
 */
package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.Date;

import org.springframework.stereotype.Repository;

/** The movements of wearer inventories (WEARERINVENTORYMOVEMENT) and how they are billed (BILLTYPE). */
@Repository
public class PDWearerInventoryMovement {

	/** When an invoice is deleted or credited: the customer's movements billed up to its end date are open for billing again (bill type 0). */
	public void updateWearerInventoryMovementBillTypeWhenDeletingOrCreditingInvoice(Date invoiceEndDate, long customerID) throws ServerArchipelException {
		// Only movements dated on or before the end date and not already at 0 are touched, so a
		// repeated call changes nothing more.
		DbUtils.update("update WEARERINVENTORYMOVEMENT set BILLTYPE = 0 where CUSTOMER_ID = ? and MOVEMENTDATE <= ? and BILLTYPE <> 0", customerID, invoiceEndDate);
	}
}
