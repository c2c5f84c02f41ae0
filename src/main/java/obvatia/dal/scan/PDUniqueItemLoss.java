/*
 * Records and invoices the losses of unique items. An inscan closes the item's open loss by
 * setting its returned date. getUniqueItemLossToDirectInvoice picks the pool-item losses to
 * charge, or to credit once the item is back. setLinesInvoiced then writes the invoice id onto
 * those same rows, so it takes the rows that the query returned.
 */
package obvatia.dal.scan;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.stereotype.Repository;

/** Losses of unique items (UNIQUEITEMLOSS) and their invoicing. */
@Repository
public class PDUniqueItemLoss implements IPersistenceDelegateBasic {

	/** Marks the item's open loss (one without a returned date) as returned on the date of its inscan. */
	public void updateReturnedDateForInscan(long uniqueItemID, Date returnedDate) throws ServerArchipelException {
		// The RETURNEDDATE null test limits the update to the loss still open. Losses already
		// closed keep their first returned date, and an item with no open loss changes nothing.
		DbUtils.update("update UNIQUEITEMLOSS set RETURNEDDATE = ? where UNIQUEITEM_ID = ? and RETURNEDDATE is null", returnedDate, uniqueItemID);
	}

	/**
	 * The losses of the customer's pool items to invoice by the invoice date (rows of loss id, item id and loss date): loss true,
	 * the losses not invoiced yet whose item is still away; loss false, the invoiced losses whose item came back and that are
	 * not credited yet.
	 */
	public java.util.List<Object[]> getUniqueItemLossToDirectInvoice(long customerID, java.util.Date invoiceDate, boolean loss, int lossForPoolMethod) throws ServerArchipelException {
		// The loss flag switches the whole state filter. With true it takes rows with no invoice
		// and no return; with false it takes rows that are invoiced and returned but have no
		// credit invoice. Rows come in loss id order.
		return DbUtils.queryRows("select L.UNIQUEITEMLOSS_ID, L.UNIQUEITEM_ID, L.LOSSDATE from UNIQUEITEMLOSS L, UNIQUEITEM UI where UI.UNIQUEITEM_ID = L.UNIQUEITEM_ID"
				+ " and L.CUSTOMER_ID = ? and L.LOSSDATE <= ? and UI.POOLITEM = 1 and " + (loss ? "L.RETURNEDDATE is null and L.INVOICEHEADER_ID is null"
						: "L.RETURNEDDATE is not null and L.INVOICEHEADER_ID is not null and L.CREDITINVOICEHEADER_ID is null")
				+ " order by L.UNIQUEITEMLOSS_ID", customerID, new Date(invoiceDate.getTime()));
	}

	/** The losses (rows as getUniqueItemLossToDirectInvoice gives them) are on the invoice (loss), or credited on it. */
	public void setLinesInvoiced(java.util.ArrayList<Object> lines, long invoiceHeaderID, boolean loss) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		// Each line is either a query row with the loss id at index 0 or a persistent object that
		// supplies its own id. The loss flag then picks which invoice column takes the header id.
		for (Object line : lines) {
			long id = line instanceof Object[] ? DbUtils.asLong(((Object[]) line)[0]) : ((obvatia.bl.PersistentObject) line).getID();
			DbUtils.update("update UNIQUEITEMLOSS set " + (loss ? "INVOICEHEADER_ID" : "CREDITINVOICEHEADER_ID") + " = ? where UNIQUEITEMLOSS_ID = ?", invoiceHeaderID, id);
		}
	}
}
