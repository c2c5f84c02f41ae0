/*
 * Reads and marks non-garment make-buy-out rows with plain SQL through DbUtils, keeping no state
 * between calls. Invoicing takes a customer's open rows from getLinesToInvoice and passes the same
 * rows back to updateMBYOInvoiceLine, whose INVOICED = 'Y' keeps them out of later calls.
 */
package obvatia.dal.scan;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Non-garment make-buy-outs (NONGARMENTMBYO): charges for non-garment items of a garment working order (RQA_ID). */
@Repository
public class PDNonGarmentMBYO implements IPersistenceDelegateBasic {

	/** Whether a make-buy-out of the garment working order was invoiced already. */
	public boolean existsInvoicedNonGarmentMBYO(long rqaID) throws ServerArchipelException {
		// A row counts as invoiced by its flag or by a link to an invoice header, so either one
		// alone makes the answer true.
		return DbUtils.queryLong(0L, "select count(*) from NONGARMENTMBYO where RQA_ID = ? and (INVOICED = 'Y' or INVOICEHEADER_ID is not null)", rqaID) > 0;
	}

	/** The customer's make-buy-outs up to the invoice date not invoiced yet: rows of id and the item. */
	public java.util.List<Object[]> getLinesToInvoice(long customerID, java.util.Date invoiceDate) throws ServerArchipelException {
		return DbUtils.queryRows("select NONGARMENTMBYO_ID, RQA_ID from NONGARMENTMBYO where CUSTOMER_ID = ? and MBYODATE <= ? and coalesce(INVOICED, 'N') = 'N' order by NONGARMENTMBYO_ID",
				customerID, new java.sql.Date(invoiceDate.getTime()));
	}

	/** The make-buy-outs that were invoiced (rows as getLinesToInvoice gives them) are invoiced. */
	public void updateMBYOInvoiceLine(java.util.ArrayList<Object> lines) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (Object line : lines) {
			// A line is either a row from getLinesToInvoice, whose first element is the id, or a
			// persistent object whose own id is used; any other type fails on the cast.
			long id = line instanceof Object[] ? DbUtils.asLong(((Object[]) line)[0]) : ((obvatia.bl.PersistentObject) line).getID();
			DbUtils.update("update NONGARMENTMBYO set INVOICED = 'Y' where NONGARMENTMBYO_ID = ?", id);
		}
	}
}
