/*
 * Finds the invoice headers that match the selection in one query, then deletes each header's
 * lines and the header itself. It reports how many invoices were removed.
 */
package obvatia.bl.billing;

import java.util.Date;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListener;
import org.springframework.stereotype.Service;

/**
 * Removes invoices that were generated but not finalized (no AR transaction books them) in the selection:
 * invoice dates, debtor numbers and invoice numbers (-1: any), with their lines; with cleanRevenueInvoices only the
 * invoices of the revenue runs of invoice jobs.
 */
@Service
public class CleanupInvoices implements MethodObject, IABSInjectable {

	public int cleanupInvoices(ProxyCallbackProgressListener proxyPL, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr,
			long minInvoiceNr, long maxInvoiceNr, Date fromDate, Date toDate, boolean isRestore, boolean excludeCustInACluster, boolean pwbCustomers, int pwbSelection,
			boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo, boolean cleanRevenueInvoices) throws ServerArchipelException {
		// Each date is bound twice because it appears twice in the SQL, and a null date makes its
		// test true. The customer range applies only when maxCustomerNr >= 0, the invoice range
		// only when minInvoiceNr >= 0, and the frequency only when invoiceFrequencyID >= 0. For
		// example, maxCustomerNr -1 keeps every customer. Debtors without a customer count as
		// number 0, and type 2 documents are never selected.
		List<Long> ids = DbUtils.queryLongs("select IH.INVOICEHEADER_ID from INVOICEHEADER IH left join CUSTOMER C on C.CUSTOMER_ID = IH.DEBTOR_ID"
				+ " where IH.DOCUMENTTYPE <> 2 and (? is null or IH.INVOICEDATE >= ?) and (? is null or IH.INVOICEDATE <= ?)"
				+ " and (? < 0 or coalesce(C.CUSTOMERNUMBER, 0) between ? and ?) and (? < 0 or IH.INVOICENUMBER between ? and ?)"
				+ " and (? < 0 or IH.INVOICEFREQUENCY_ID = ?)"
				+ " and not exists (select 1 from ARTRANSACTION A where A.INVOICEHEADER_ID = IH.INVOICEHEADER_ID)"
				// revenue invoices: those of the revenue runs (type run 2) of invoice jobs
				+ (cleanRevenueInvoices ? " and IH.INVOICEJOBSCHEDULE_ID in (select S.INVOICEJOBSCHEDULE_ID from INVOICEJOBSCHEDULE S where S.TYPERUN = 2)" : ""),
				sqlDate(fromDate), sqlDate(fromDate), sqlDate(toDate), sqlDate(toDate), maxCustomerNr, minCustomerNr, maxCustomerNr, minInvoiceNr, minInvoiceNr,
				maxInvoiceNr, invoiceFrequencyID, invoiceFrequencyID);
		// Lines are deleted before their header so that no line is left pointing to a removed
		// header.
		for (Long id : ids) {
			DbUtils.update("delete from INVOICELINE where INVOICEHEADER_ID = ?", id);
			DbUtils.update("delete from INVOICEHEADER where INVOICEHEADER_ID = ?", id);
		}
		// Without a listener no message is shown, but the count is still returned.
		if (proxyPL != null) {
			proxyPL.setMessage(ids.size() + " invoices removed");
		}
		return ids.size();
	}

	/**
	 * Converts the date for JDBC; null stays null, which the query reads as no bound.
	 */
	private static java.sql.Date sqlDate(Date date) {
		return date == null ? null : new java.sql.Date(date.getTime());
	}
}
