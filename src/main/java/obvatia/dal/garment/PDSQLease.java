/*
 * Reads the status-quo lease lines of a customer whose header is invoiced by a given business unit
 * and that have no INVOICEHEADER_ID yet, and stamps such lines with an invoice. Once
 * setLinesToInvoiced has set the invoice ID, the null test in the query no longer returns those
 * lines.
 */
package obvatia.dal.garment;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.SQLease;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** The status-quo lease lines (SQLEASE) of a customer that no invoice has taken in yet. */
@Repository
public class PDSQLease {

	public List<SQLease> getLinesToInvoiceForCustomer(long customerID, long businessUnitID) throws ServerArchipelException {
		List<SQLease> lines = new ArrayList<>();
		// Lines come in SQLEASE_ID order and hold only their ID.
		for (Object[] row : DbUtils.queryRows("select L.SQLEASE_ID from SQLEASE L join STATUSQUOHEADER H on H.STATUSQUOHEADER_ID = L.STATUSQUOHEADER_ID "
				+ "where L.CUSTOMER_LINK_ID = ? and H.INVOICEBUSINESSUNIT_ID = ? and L.INVOICEHEADER_ID is null order by L.SQLEASE_ID", customerID, businessUnitID)) {
			lines.add(new SQLease(DbUtils.asLong(row[0])));
		}
		return lines;
	}

	/**
	 * One update per line, so an empty list changes nothing; the invoice header must already have
	 * its ID.
	 */
	public void setLinesToInvoiced(List<SQLease> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		for (SQLease line : lines) {
			DbUtils.update("update SQLEASE set INVOICEHEADER_ID = ? where SQLEASE_ID = ?", invoiceHeader.getID(), line.getID());
		}
	}
}
