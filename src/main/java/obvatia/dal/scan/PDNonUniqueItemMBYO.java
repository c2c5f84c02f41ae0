/*
 * Gives the invoicing a customer's open non-unique item make-buy-outs and then marks the rows it
 * invoiced, with plain DbUtils statements and no state. A row returned by getLinesToInvoice and
 * passed back to updateMBYOInvoiceLine gets INVOICED = 'Y', so the next call no longer returns it.
 */
package obvatia.dal.scan;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Make-buy-outs (NONUNIQUEITEMMBYO) of garments without ID code, as the invoicing charges them. */
@Repository
public class PDNonUniqueItemMBYO implements IPersistenceDelegateBasic {

	/** The customer's make-buy-outs up to the invoice date not invoiced yet: rows of id and the item. */
	public java.util.List<Object[]> getLinesToInvoice(long customerID, java.util.Date invoiceDate) throws ServerArchipelException {
		return DbUtils.queryRows("select NONUNIQUEITEMMBYO_ID, NONUNIQUEITEM_ID from NONUNIQUEITEMMBYO where CUSTOMER_ID = ? and MBYODATE <= ? and coalesce(INVOICED, 'N') = 'N' order by NONUNIQUEITEMMBYO_ID",
				customerID, new java.sql.Date(invoiceDate.getTime()));
	}

	/** The make-buy-outs that were invoiced (rows as getLinesToInvoice gives them) are invoiced. */
	public void updateMBYOInvoiceLine(java.util.ArrayList<Object> lines) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (Object line : lines) {
			// A row's first element is the make-buy-out id; a persistent object gives its own id
			// instead.
			long id = line instanceof Object[] ? DbUtils.asLong(((Object[]) line)[0]) : ((obvatia.bl.PersistentObject) line).getID();
			DbUtils.update("update NONUNIQUEITEMMBYO set INVOICED = 'Y' where NONUNIQUEITEMMBYO_ID = ?", id);
		}
	}
}
