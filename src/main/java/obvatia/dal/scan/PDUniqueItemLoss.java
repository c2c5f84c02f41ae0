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
		DbUtils.update("update UNIQUEITEMLOSS set RETURNEDDATE = ? where UNIQUEITEM_ID = ? and RETURNEDDATE is null", returnedDate, uniqueItemID);
	}

	/** The customer's losses up to the invoice date not invoiced yet and not returned, of pool items (forPool) or wearer items: rows of loss id, item id and loss date. */
	public java.util.List<Object[]> getUniqueItemLossToDirectInvoice(long customerID, java.util.Date invoiceDate, boolean forPool, int lossForPoolMethod) throws ServerArchipelException {
		return DbUtils.queryRows("select L.UNIQUEITEMLOSS_ID, L.UNIQUEITEM_ID, L.LOSSDATE from UNIQUEITEMLOSS L, UNIQUEITEM UI where UI.UNIQUEITEM_ID = L.UNIQUEITEM_ID"
				+ " and L.CUSTOMER_ID = ? and L.LOSSDATE <= ? and L.RETURNEDDATE is null and L.INVOICEHEADER_ID is null and " + (forPool ? "UI.POOLITEM = 1" : "UI.POOLITEM <> 1")
				+ " order by L.UNIQUEITEMLOSS_ID", customerID, new Date(invoiceDate.getTime()));
	}

	/** The losses (rows as getUniqueItemLossToDirectInvoice gives them) are on the invoice, or on its credit lines when credit. */
	public void setLinesInvoiced(java.util.ArrayList<Object> lines, long invoiceHeaderID, boolean credit) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (Object line : lines) {
			long id = line instanceof Object[] ? DbUtils.asLong(((Object[]) line)[0]) : ((obvatia.bl.PersistentObject) line).getID();
			DbUtils.update("update UNIQUEITEMLOSS set " + (credit ? "CREDITINVOICEHEADER_ID" : "INVOICEHEADER_ID") + " = ? where UNIQUEITEMLOSS_ID = ?", invoiceHeaderID, id);
		}
	}
}
