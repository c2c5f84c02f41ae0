/*
 * Consolidates a debtor's waiting invoices into one new parent invoice. Waiting invoices are
 * INVOICEHEADER rows flagged ADDTOCONSOLIDATEDINV = 'Y' that have no parent yet. generateInvoices
 * finds the distinct debtors with such invoices in a customer-number range and hands each one to
 * processCustomer. processCustomer collects the child IDs, draws a new row ID and invoice number,
 * and sums the children's totals excluding VAT. It then inserts the parent row, points every child
 * at it, and reloads the parent through pdInvoiceHeader. All reads and writes go through DbUtils
 * and the connection returned by Transaction, and the current server session supplies the system
 * user stamped on the new row.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Makes consolidated invoices: the invoices of a debtor that are to be added to its consolidated invoice
 * (ADDTOCONSOLIDATEDINV) become the children of one new invoice of the debtor, dated on the invoice date,
 * whose total is theirs.
 */
@Service
public class InvoiceConsolidatedGenerator implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Used for the next table ID, the next invoice-number sequence value and reloading the stored
	 * parent; processCustomer needs it for any non-empty, non-simulated run.
	 */
	private PDInvoiceHeader pdInvoiceHeader;

	/** The invoice line types are read from the database as each invoice is made. */
	public void initializeInvoiceLineTypes() {
	}

	/** Consolidates the invoices of the debtors in the number range; the consolidated invoices. */
	public List<InvoiceHeader> generateInvoices(ProxyCallbackProgressListener proxyPL, Date invoiceDate, long clusterID, long frequencyID, long minCustomerNumber,
			long maxCustomerNumber, boolean excludeCustomersInCluster, Date testInvoicesDate, boolean printInvoices, boolean includeExternalInvoices,
			boolean includePayByInvoices, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean b1, boolean b2) throws ServerArchipelException {
		// Collects the parents made for every debtor; a debtor with nothing waiting adds an empty
		// list and so contributes nothing.
		List<InvoiceHeader> result = new ArrayList<>();
		// BETWEEN includes both ends of the customer-number range. Only invoices without a parent
		// qualify, so invoices consolidated by an earlier run are not picked up again. The join on
		// CUSTOMER lets the range filter apply to the debtor's customer number.
		for (Long debtorID : DbUtils.queryLongs("select distinct IH.DEBTOR_ID from INVOICEHEADER IH join CUSTOMER C on C.CUSTOMER_ID = IH.DEBTOR_ID"
				+ " where IH.ADDTOCONSOLIDATEDINV = 'Y' and IH.PARENTINVOICEHEADER_ID is null and C.CUSTOMERNUMBER between ? and ?", minCustomerNumber, maxCustomerNumber)) {
			// Passing null child invoices makes processCustomer query the waiting invoices itself.
			// Simulation is false, so rows are written. A job schedule ID of -1 leaves the
			// parent's INVOICEJOBSCHEDULE_ID null.
			result.addAll(processCustomer(proxyPL, new Customer(debtorID), invoiceDate, null, null, false, null, false, -1, false));
		}
		return result;
	}

	/** Consolidates the given child invoices (null: all waiting ones) of the debtor; the new invoice in a list. */
	public ArrayList processCustomer(ProxyCallbackProgressListener proxyPL, Customer debtor, Date invoiceDate, Cluster cluster, InvoiceFrequency frequency,
			boolean b, ArrayList childInvoices, boolean simulation, long invoiceJobScheduleID, boolean weekStatistics) throws ServerArchipelException {
		// Holds only the IDs of the children, whichever way they are obtained.
		List<Long> children = new ArrayList<>();
		if (childInvoices != null) {
			// Every item of a given list must be an InvoiceHeader, or the cast throws. A given
			// list is used as it stands: its invoices are linked without checking their flag or an
			// existing parent.
			for (Object o : childInvoices) {
				children.add(((InvoiceHeader) o).getID());
			}
		} else {
			// Same filter as the debtor query in generateInvoices, narrowed to this debtor.
			children = DbUtils.queryLongs("select INVOICEHEADER_ID from INVOICEHEADER where DEBTOR_ID = ? and ADDTOCONSOLIDATEDINV = 'Y' and PARENTINVOICEHEADER_ID is null",
					debtor.getID());
		}
		ArrayList result = new ArrayList();
		// With no children, or in a simulation, an empty list comes back before any ID or invoice
		// number is drawn and before anything is written.
		if (children.isEmpty() || simulation) {
			return result;
		}
		long parentID;
		long number;
		try {
			// Both the new row ID and the invoice number come from the same connection, and a
			// SQLException from either is rethrown as ServerArchipelException.
			parentID = pdInvoiceHeader.getTableNextID(Transaction.getConnection(), "INVOICEHEADER");
			number = pdInvoiceHeader.getSequenceNextVal(Transaction.getConnection(), "SEQ_INVOICENUMBER");
		} catch (java.sql.SQLException e) {
			throw new ServerArchipelException(e.getMessage(), e);
		}
		// The parent's total is the plain double sum of the children's totals excluding VAT; for
		// example, children of 100.00 and 25.50 give a parent total of 125.50.
		double total = 0;
		for (Long child : children) {
			// Takes the first column of the first row, so a child ID with no INVOICEHEADER row
			// makes get(0) throw instead of adding zero.
			total += DbUtils.asDouble(DbUtils.queryRows("select TOTALAMOUNTEXCLVAT from INVOICEHEADER where INVOICEHEADER_ID = ?", child).get(0)[0]);
		}
		// Writes DOCUMENTTYPE 1 and uses the debtor's ID as both DEBTOR_ID and
		// BILLTOCUSTOMER_LINK_ID. A null invoice date is stored as null, and the job schedule ID
		// is stored only when it is above zero. The user and timestamp come from the current
		// session and clock.
		DbUtils.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, INVOICEDATE, DEBTOR_ID, BILLTOCUSTOMER_LINK_ID, TOTALAMOUNTEXCLVAT,"
				+ " INVOICEJOBSCHEDULE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 1, ?, ?, ?, ?, ?, ?, ?)", parentID, number,
				invoiceDate == null ? null : new java.sql.Date(invoiceDate.getTime()), debtor.getID(), debtor.getID(), total, invoiceJobScheduleID > 0 ? invoiceJobScheduleID : null,
				ServerSessionMgr.getCurrentSession().getSysUserProfile().getID(), new Timestamp(System.currentTimeMillis()));
		// Each child gets both the parent's ID and its invoice number. Once PARENTINVOICEHEADER_ID
		// is set, the child no longer matches the "is null" queries above.
		for (Long child : children) {
			DbUtils.update("update INVOICEHEADER set PARENTINVOICEHEADER_ID = ?, PARENTINVOICEHEADERNUMBER = ? where INVOICEHEADER_ID = ?", parentID, number, child);
		}
		InvoiceHeader parent = new InvoiceHeader(parentID);
		// Reloads the parent row just inserted, so the returned object holds what the database
		// stored rather than the values assembled here.
		pdInvoiceHeader.load(parent);
		result.add(parent);
		// Logs the parent's invoice number, not its row ID.
		logger.info("Consolidated invoice {} made of {} invoices", number, children.size());
		return result;
	}

	/**
	 * Shows the run's selection as a message on the progress listener, and does nothing when there
	 * is no listener. The cluster, frequency and invoice-date range arguments do not appear in the
	 * message.
	 */
	public void writeSelections(ProxyCallbackProgressListener proxyPL, Date invoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber,
			long fromInvoiceNumber, long toInvoiceNumber, Date fromInvoiceDate, Date toInvoiceDate) {
		if (proxyPL != null) {
			proxyPL.setMessage("Invoice date " + invoiceDate + ", customers " + minCustomerNumber + "-" + maxCustomerNumber + ", invoices " + fromInvoiceNumber + "-"
					+ toInvoiceNumber);
		}
	}
}
