/*
 * Copies the tax-service extra information rows of an invoice line onto the matching line of a
 * credit invoice, using one insert-select statement.
 */
package obvatia.dal.billing;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persists the extra (tax service) information of invoice lines (INVOICELINEEXTRAINFO).
 */
@Repository
public class PDInvoiceLineExtraInfo {

	/**
	 * Copies the extra information of the original invoice line to the line of the credit invoice;
	 * for a partly credited percentage special charge line the tax amounts are not copied.
	 */
	public void copyLinesForCreditInvoice(long origInvoiceLineID, long creditInvoiceLineID, boolean partlyCreditedPercentageSpecialCharge) throws ServerArchipelException {
		// Each copied row gets a new ID from SEQ_INVOICELINEEXTRAINFO and points to the credit
		// line, while keeping the original SYSTEMUSER_ID and TIMESTAMP. The tax amount is negated,
		// so 12.5 becomes -12.5, or set to null when the flag is passed as 'Y'.
		DbUtils.update("insert into INVOICELINEEXTRAINFO (INVOICELINEEXTRAINFO_ID, INVOICELINE_ID, INFOTYPE, INFOVALUE, TAXAMOUNT, SYSTEMUSER_ID, TIMESTAMP)"
				+ " select SEQ_INVOICELINEEXTRAINFO.nextval, ?, INFOTYPE, INFOVALUE, case when ? = 'Y' then null else -TAXAMOUNT end, SYSTEMUSER_ID, TIMESTAMP"
				+ " from INVOICELINEEXTRAINFO where INVOICELINE_ID = ?", creditInvoiceLineID, partlyCreditedPercentageSpecialCharge ? "Y" : "N", origInvoiceLineID);
	}
}
