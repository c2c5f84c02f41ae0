/*
 * Records make-buy-outs of unique items and marks them invoiced. The invoice run reads the lines
 * with getLinesToInvoice and passes the invoiced ones back to updateMBYOInvoiceLine, which sets
 * their INVOICED flag so the next run skips them.
 */
package obvatia.dal.scan;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Make-buy-outs of unique items (UNIQUEITEMMBYO): the charge when a customer buys a ragged item. */
@Repository
public class PDUniqueItemMBYO implements IPersistenceDelegateBasic {

	/** Copies the reason code onto the item's make-buy-out. */
	public void updateReasonCode(long uniqueItemID, long reasonCodeID) throws ServerArchipelException {
		// Every make-buy-out row of the item takes the reason code, not just the latest one.
		DbUtils.update("update UNIQUEITEMMBYO set REASONCODE_ID = ? where UNIQUEITEM_ID = ?", reasonCodeID, uniqueItemID);
	}

	/** The customer's make-buy-outs up to the invoice date not invoiced yet: rows of id and the item. */
	public java.util.List<Object[]> getLinesToInvoice(long customerID, java.util.Date invoiceDate) throws ServerArchipelException {
		// A null INVOICED counts as 'N', so rows never flagged are included. Rows come in id
		// order, and the date is bound as java.sql.Date.
		return DbUtils.queryRows("select UNIQUEITEMMBYO_ID, UNIQUEITEM_ID from UNIQUEITEMMBYO where CUSTOMER_ID = ? and MBYODATE <= ? and coalesce(INVOICED, 'N') = 'N' order by UNIQUEITEMMBYO_ID",
				customerID, new java.sql.Date(invoiceDate.getTime()));
	}

	/** The make-buy-outs that were invoiced (rows as getLinesToInvoice gives them) are invoiced. */
	public void updateMBYOInvoiceLine(java.util.ArrayList<Object> lines) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		// A line is either a row from getLinesToInvoice with the id at index 0 or a persistent
		// object. Each line marks one row 'Y' and needs its own update.
		for (Object line : lines) {
			long id = line instanceof Object[] ? DbUtils.asLong(((Object[]) line)[0]) : ((obvatia.bl.PersistentObject) line).getID();
			DbUtils.update("update UNIQUEITEMMBYO set INVOICED = 'Y' where UNIQUEITEMMBYO_ID = ?", id);
		}
	}
}
