/*
 * Answers route control questions for invoice adjustments with direct SQL through DbUtils; its one
 * method finds the default start date of an invoice line adjustment from the line's invoice
 * header.
 */
package obvatia.dal.billing;

import java.util.Date;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Component;

/**
 * Route control questions that the invoice adjustments ask.
 */
@Component
public class RouteControlProcessor {

	/**
	 * The date from which an adjustment of the invoice line starts by default: the start of the period of
	 * the line's invoice, or its invoice date when it has no period.
	 */
	public java.sql.Date getDefaultStartDateForInvoiceLineAdjust(long invoiceLineID) throws ServerArchipelException {
		// An unknown invoice line gives null.
		List<Object[]> rows = DbUtils.queryRows("select IH.STARTDATE, IH.INVOICEDATE from INVOICELINE IL join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID"
				+ " where IL.INVOICELINE_ID = ?", invoiceLineID);
		if (rows.isEmpty()) {
			return null;
		}
		// STARTDATE is used when set, otherwise INVOICEDATE; when both are null the result is
		// null.
		Date date = (Date) (rows.get(0)[0] != null ? rows.get(0)[0] : rows.get(0)[1]);
		// The value is rebuilt as a java.sql.Date from its milliseconds, whichever Date subtype
		// the driver returned.
		return date == null ? null : new java.sql.Date(date.getTime());
	}
}
