/*
 * Applies incoming payments to invoices, as part of the shared base class for invoice header
 * persistence. Both public methods find the invoice's open debit AR transaction through
 * findOpenInvoice and change open amounts through reduceOpenAmount. Both always end in
 * updatePaymentTransaction, which derives the status from the message number and writes both to
 * PAYMENTTRANSACTION. processPaymentTransaction books the payment as a new, closed credit
 * transaction; processOpenCredit instead uses the customer's existing open credits, oldest first.
 */
package obvatia.dal.billing;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.PaymentTransaction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * What all persistence delegates of invoice headers share: applying imported payments and open credits
 * to the invoices (INVOICEHEADER, ARTRANSACTION, PAYMENTTRANSACTION).
 */
public abstract class PDGenericInvoiceHeader extends PersistenceDelegate<InvoiceHeader> {

	/** Message numbers of a payment transaction (see PaymentTransactionProcedures.getMessageText). */
	public static final int MSG_OK = 0;
	public static final int MSG_NOT_FOUND = 1;
	public static final int MSG_CUSTOMER = 2;
	public static final int MSG_DETAILS = 3;
	public static final int MSG_SUM = 4;

	/** Status of a payment transaction once processed, and after an error. */
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_PROCESSED = 3;

	/**
	 * Applies the payment to the invoice that it names: books a credit AR transaction and lowers the
	 * invoice's open amount. The transaction gets its message number and status.
	 */
	public void processPaymentTransaction(PaymentTransaction pt, long absLogProcessJobPartID, String remark, long systemUserID) throws ServerArchipelException {
		Object[] open = findOpenInvoice(pt);
		if (open != null) {
			double amountOpen = DbUtils.asDouble(open[2]);
			// Allows half a cent of tolerance: with 100.00 open, a payment of 100.004 is booked
			// and one of 100.01 gets MSG_SUM. An overpayment is rejected as a whole, never split.
			if (pt.getAmount() > amountOpen + 0.005) {
				pt.setMessageNumber(MSG_SUM);
			} else {
				long customerID = DbUtils.asLong(open[1]);
				// open holds the AR transaction ID, the customer, the open amount and the invoice
				// header ID, in that order.
				bookCredit(DbUtils.asLong(open[0]), DbUtils.asLong(open[3]), customerID, pt.getAmount(), pt.getPaymentDate(), remark, systemUserID);
				pt.setMessageNumber(MSG_OK);
			}
		}
		// Runs on every path, so a payment that was not found or did not match is stored as an
		// error too.
		updatePaymentTransaction(pt);
	}

	/**
	 * Pays the invoice that the transaction names with the open credits of its bill-to customer, as far
	 * as they reach.
	 */
	public void processOpenCredit(PaymentTransaction pt, long absLogProcessJobPartID, String remark, long systemUserID) throws ServerArchipelException {
		Object[] open = findOpenInvoice(pt);
		if (open != null) {
			// toPay starts at the invoice's open amount and counts down as credits are used.
			double toPay = DbUtils.asDouble(open[2]);
			long customerID = DbUtils.asLong(open[1]);
			// Credits are taken oldest first, by transaction date and then by ID.
			for (Object[] credit : DbUtils.queryRows("select ARTRANSACTION_ID, AMOUNTOPEN from ARTRANSACTION where BILLTOCUSTOMERLINK_ID = ? and DEBITCREDIT = 'C'"
					+ " and ISOPEN_YN = 'Y' and AMOUNTOPEN > 0 order by ARTRANSACTIONDATE, ARTRANSACTION_ID", customerID)) {
				if (toPay <= 0) {
					break;
				}
				// With 150 to pay and credits of 100 and 80, the first credit gives 100 and the
				// second gives 50. The loop then stops with toPay at 0, leaving 30 open on the
				// second credit.
				double used = Math.min(toPay, DbUtils.asDouble(credit[1]));
				// In standard SQL the case expression reads AMOUNTOPEN as it was before the
				// update, so subtracting the amount again tests the new value; the credit closes
				// at zero or below.
				DbUtils.update("update ARTRANSACTION set AMOUNTOPEN = AMOUNTOPEN - ?, TOTALAPPLIEDAMOUNT = coalesce(TOTALAPPLIEDAMOUNT, 0) + ?,"
						+ " ISOPEN_YN = case when AMOUNTOPEN - ? <= 0 then 'N' else 'Y' end, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTION_ID = ?",
						used, used, used, systemUserID, new Timestamp(System.currentTimeMillis()), credit[0]);
				reduceOpenAmount(DbUtils.asLong(open[0]), used, systemUserID);
				toPay -= used;
			}
			// Gives MSG_OK if any credit was used, even partly. With no usable credit, toPay is
			// unchanged and the result is MSG_DETAILS.
			pt.setMessageNumber(toPay < DbUtils.asDouble(open[2]) ? MSG_OK : MSG_DETAILS);
		}
		updatePaymentTransaction(pt);
	}

	/** The open AR transaction (ID, bill-to customer, open amount, invoice header ID) of the payment's invoice, or null with the message set. */
	private Object[] findOpenInvoice(PaymentTransaction pt) throws ServerArchipelException {
		// Headers of document type 2 are excluded, and only the first matching header is used.
		List<Object[]> invoices = DbUtils.queryRows("select INVOICEHEADER_ID, BILLTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICENUMBER = ? and DOCUMENTTYPE <> 2", pt.getInvoiceNumber());
		if (invoices.isEmpty()) {
			pt.setMessageNumber(MSG_NOT_FOUND);
			return null;
		}
		long billTo = DbUtils.asLong(invoices.get(0)[1]);
		// A customer link on the payment must match the invoice's bill-to customer; a missing link
		// or an ID of 0 skips this check.
		if (pt.getCustomerLink() != null && pt.getCustomerLink().getID() > 0 && pt.getCustomerLink().getID() != billTo) {
			pt.setMessageNumber(MSG_CUSTOMER);
			return null;
		}
		// Only an open debit row counts; when there is none, the result is MSG_DETAILS.
		List<Object[]> ar = DbUtils.queryRows("select ARTRANSACTION_ID, BILLTOCUSTOMERLINK_ID, AMOUNTOPEN, INVOICEHEADER_ID from ARTRANSACTION"
				+ " where INVOICEHEADER_ID = ? and DEBITCREDIT = 'D' and ISOPEN_YN = 'Y'", invoices.get(0)[0]);
		if (ar.isEmpty()) {
			pt.setMessageNumber(MSG_DETAILS);
			return null;
		}
		return ar.get(0);
	}

	private void bookCredit(long invoiceARTransactionID, long invoiceHeaderID, long customerID, double amount, Date paymentDate, String remark, long systemUserID)
			throws ServerArchipelException {
		try {
			// The credit row is created already closed: AMOUNTOPEN is 0, the applied amount equals
			// the payment, and it is dated with the payment date, or today when none is given.
			long id = getTableNextID(Transaction.getConnection(), "ARTRANSACTION");
			DbUtils.update("insert into ARTRANSACTION (ARTRANSACTION_ID, AMOUNT, AMOUNTOPEN, TOTALAPPLIEDAMOUNT, ARTRANSACTIONDATE, DEBITCREDIT, INVOICEHEADER_ID,"
					+ " BILLTOCUSTOMERLINK_ID, ISOPEN_YN, REMARK, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 0, ?, ?, 'C', ?, ?, 'N', ?, ?, ?)",
					id, amount, amount, paymentDate == null ? new java.sql.Date(System.currentTimeMillis()) : new java.sql.Date(paymentDate.getTime()),
					invoiceHeaderID, customerID, remark, systemUserID, new Timestamp(System.currentTimeMillis()));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		// After the credit row is inserted, the invoice's debit row is reduced by the same amount.
		reduceOpenAmount(invoiceARTransactionID, amount, systemUserID);
	}

	private void reduceOpenAmount(long arTransactionID, double amount, long systemUserID) throws ServerArchipelException {
		// Closes the row when the new open amount is at most 0.005; for example, 100 open minus
		// 99.996 leaves 0.004 and marks the row 'N'. TOTALAPPLIEDAMOUNT treats NULL as 0.
		DbUtils.update("update ARTRANSACTION set AMOUNTOPEN = AMOUNTOPEN - ?, TOTALAPPLIEDAMOUNT = coalesce(TOTALAPPLIEDAMOUNT, 0) + ?,"
				+ " ISOPEN_YN = case when AMOUNTOPEN - ? <= 0.005 then 'N' else 'Y' end, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTION_ID = ?",
				amount, amount, amount, systemUserID, new Timestamp(System.currentTimeMillis()), arTransactionID);
	}

	private void updatePaymentTransaction(PaymentTransaction pt) throws ServerArchipelException {
		// Any message number other than MSG_OK gives STATUS_ERROR.
		pt.setStatus(pt.getMessageNumber() == MSG_OK ? STATUS_PROCESSED : STATUS_ERROR);
		DbUtils.update("update PAYMENTTRANSACTION set STATUS = ?, MESSAGENUMBER = ? where PAYMENTTRANSACTION_ID = ?", pt.getStatus(), pt.getMessageNumber(), pt.getID());
	}
}
