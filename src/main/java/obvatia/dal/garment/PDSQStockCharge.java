/*
 * Stamps a customer's stock charges with an invoice in one update statement.
 */
package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** the status-quo stock charges (SQSTOCKCHARGE) of a customer. */
@Repository
public class PDSQStockCharge {

	/** Marks the customer's open stock charges of the business unit as invoiced on the invoice. */
	public void setLinesToInvoiced(long customerID, long businessUnitID, long invoiceHeaderID) throws ServerArchipelException {
		// Only charges whose header belongs to the business unit and that have no invoice yet are
		// touched. Repeating the call with another invoice ID therefore updates no rows.
		DbUtils.update("update SQSTOCKCHARGE set INVOICEHEADER_ID = ? where CUSTOMER_LINK_ID = ? and STATUSQUOHEADER_ID in "
				+ "(select STATUSQUOHEADER_ID from STATUSQUOHEADER where INVOICEBUSINESSUNIT_ID = ?) and INVOICEHEADER_ID is null",
				invoiceHeaderID, customerID, businessUnitID);
	}
}
