/*
 * The shared base for web portal card payments. A payment runs through checkWebPortalSession, then
 * createWEBPortalPaymentSession, then getRemitBatch and buildARTransaction, then
 * createCreditCardTransaction, updateRemitBatchAmount and the two apply methods, which write
 * CASHAPPLICATION rows and lower open amounts. Subclasses do the authorization and call these
 * steps. State lives in the database tables, not in the object, except for the two data access
 * fields. Cancel, refund and password reset throw. Resend and settle only mark card transactions
 * declined, and testCredentials returns a text saying so.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import obvatia.bl.PersistentObject;
import obvatia.bl.ProcessCreditCardTransactionsInterface;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDWebPortalPaymentSessLine;
import obvatia.dal.billing.PDWebPortalPaymentSession;
import obvatia.dto.DTODouble;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebPaymentProcessException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSResourceBundle;
import obvatia.ws.usaepay.web.domain.PaymentDto;

/**
 * Payments that customers make on the web portal through a card gateway: the portal session with the
 * transactions to pay, the remit batch, the payment's AR and credit card transactions and the cash
 * applications. The gateway-specific subclass does the authorization. Batch operations of the gateway
 * (settling, refunds, voids) need the gateway's client, which is not available: they are declined.
 */
public abstract class ProcessPaymentFromWeb implements ProcessCreditCardTransactionsInterface, IABSInjectable {

	/** Status of a credit card transaction that the gateway authorized (web payments are taken at once). */
	public static final int CCT_STATUS_AUTHORIZED = 1;
	/** Status of a credit card transaction that the gateway declined. */
	public static final int CCT_STATUS_DECLINED = 2;
	/** Origin of credit card transactions and cash applications made from the web portal. */
	public static final int ORIGIN_WEB = 5;

	/**
	 * Data access for sessions and their lines, used only by createWEBPortalPaymentSession.
	 */
	private PDWebPortalPaymentSession pdWebPortalPaymentSession;
	private PDWebPortalPaymentSessLine pdWebPortalPaymentSessLine;

	/** Refuses a new payment while the customer has a session in progress (started within the last 15 minutes). */
	protected void checkWebPortalSession(long customerID, long webUserID, ABSResourceBundle res) throws ServerArchipelException {
		// The cutoff is now minus 900000 ms (15 × 60 × 1000). At 10:20, a session started at 10:10
		// counts and one started at 10:04 does not. The query's default of 0 means no payment is
		// in progress.
		long open = DbUtils.queryLong(0, "select count(*) from WEBPORTALPAYMENTSESSION where CUSTOMER_ID = ? and STARTTIMESTAMP > ?", customerID,
				new Timestamp(System.currentTimeMillis() - 15 * 60 * 1000L));
		if (open > 0) {
			// The message comes from the caller's bundle, so it is in the user's language.
			throw new WebPaymentProcessException(res.getString("msgPaymentInProgress"));
		}
	}

	/** Stores the session of the request with one line per transaction to pay (its open amount); returns the session's ID. */
	protected long createWEBPortalPaymentSession(DTOCardPaymentRequest request) throws ServerArchipelException {
		WebPortalPaymentSession session = new WebPortalPaymentSession();
		session.setCustomer(new Customer(request.getCustomerID()));
		session.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
		session.setReference(request.getWebUserName());
		// The ID comes from create. The lines below point at the session object, not at this ID.
		long sessionID = pdWebPortalPaymentSession.create(session);
		// A request without transactions still gets a session, with no lines.
		if (request.getArTransactions() != null) {
			for (ARTransaction ar : request.getArTransactions()) {
				WebPortalPaymentSessLine line = new WebPortalPaymentSessLine();
				line.setWebPortalPaymentSession(session);
				line.setArTransation(ar);
				// Stores the open amount as it stands at the start of the session, so later
				// changes to the transaction do not change the line.
				line.setAmount(ar.getAmountOpen());
				pdWebPortalPaymentSessLine.create(line);
			}
		}
		return sessionID;
	}

	/** What the customer is about to pay: the open amounts and invoice numbers of the request's transactions. */
	public DTOCardPaymentInfo getPaymentInfo(DTOCardPaymentRequest request) throws ServerArchipelException {
		DTOCardPaymentInfo info = new DTOCardPaymentInfo();
		info.setCustomerID(request.getCustomerID());
		// Example: transactions open at 100.00 and 50.25 give a total of 150.25 and both invoice
		// numbers, in request order.
		double total = 0;
		List<Long> numbers = new java.util.ArrayList<>();
		if (request.getArTransactions() != null) {
			for (ARTransaction ar : request.getArTransactions()) {
				total += ar.getAmountOpen();
				numbers.add(ar.getInvoiceNumber());
			}
		}
		info.setTotalAmount(total);
		info.setInvoiceNumbers(numbers);
		Customer customer = new Customer(request.getCustomerID());
		// Loaded only to find the currency that supplies the number of amount decimals.
		getBean(obvatia.dal.customer.PDCustomer.class).load(customer);
		if (customer.getCurrency() != null) {
			// Goes through String.valueOf and parseInt; if the customer has no currency, the info
			// keeps its default decimals.
			info.setInvoiceAmountDecimals(Integer.parseInt(String.valueOf(customer.getCurrency().getInvoiceAmountDecimals())));
		}
		return info;
	}

	/** Today's remit batch of the payment type, created when there is none: ID, batch number and total amount. */
	protected DTODouble getRemitBatch(int paymentType, Customer customer) throws ServerArchipelException {
		// Batches are found by date and payment type only, so all web payments of one type on one
		// day share a batch.
		java.sql.Date today = java.sql.Date.valueOf(java.time.LocalDate.now());
		List<Object[]> rows = DbUtils.queryRows("select REMITBATCH_ID, BATCHNUMBER, TOTALAMOUNT from REMITBATCH where BATCHDATE = ? and PAYMENTTYPE = ? order by REMITBATCH_ID",
				today, paymentType);
		// If several batches match, the lowest ID wins.
		if (!rows.isEmpty()) {
			return new DTODouble(DbUtils.asLong(rows.get(0)[0]), DbUtils.asLong(rows.get(0)[1]), DbUtils.asDouble(rows.get(0)[2]));
		}
		// One sequence value serves as both the batch ID and the batch number, hence DTODouble(id,
		// id, 0).
		long id = DbUtils.queryLong(0, "select SEQ_REMITBATCH.nextval from DUAL");
		DbUtils.update("insert into REMITBATCH (REMITBATCH_ID, BATCHDATE, PAYMENTTYPE, TOTALAMOUNT, CODE, BATCHNUMBER) values (?, ?, ?, 0, ?, ?)", id, today, paymentType,
				"WEB", id);
		return new DTODouble(id, id, 0);
	}

	/** Adds the payment to the remit batch's total. */
	protected void updateRemitBatchAmount(PaymentDto payment, DTODouble remitBatch) throws ServerArchipelException {
		// coalesce makes a null total start from 0. The update adds the amount to the stored
		// total, so calling it twice for one payment counts the payment twice.
		DbUtils.update("update REMITBATCH set TOTALAMOUNT = coalesce(TOTALAMOUNT, 0) + ? where REMITBATCH_ID = ?", payment.getPaidAmount(), remitBatch.getID());
	}

	/** A payment (credit) transaction of the customer in the remit batch, open, not stored yet. */
	protected ARTransaction buildARTransaction(long arTransactionTypeID, long remitBatchID, Customer customer) {
		ARTransaction ar = new ARTransaction();
		ar.setARTransactionType(new ARTransactionType(arTransactionTypeID));
		ar.setRemitBatch(new RemitBatch(remitBatchID));
		// "C" marks a credit, the kind that applyInvoicesWithPaymentTransactions later applies to
		// debits.
		ar.setDebitCredit("C");
		// Both links are built from the customer's own ID.
		ar.setBillToCustomerLinK(new CustomerLink(customer.getID()));
		ar.setDelToCustomerLink(new CustomerLink(customer.getID()));
		ar.setCurrency(customer.getCurrency());
		ar.setOrigin(ORIGIN_WEB);
		// Open with no amount set here; the caller fills the amount and stores the transaction.
		ar.setIsOpen_YN(true);
		return ar;
	}

	/** Records the gateway's authorization of the payment as the customer's credit card transaction. */
	protected void createCreditCardTransaction(PaymentDto payment, Customer customer, long arTransactionID, long webUserID, long invoiceHeaderID) throws ServerArchipelException {
		long id = DbUtils.queryLong(0, "select SEQ_CREDITCARDTRANSACTION.nextval from DUAL");
		// An invoiceHeaderID of 0 or less is stored as null. The status is always
		// CCT_STATUS_AUTHORIZED, and the merchant ID is stored as text.
		DbUtils.update("insert into CREDITCARDTRANSACTION (CREDITCARDTRANSACTION_ID, AMOUNT, CREATIONDATE, ORIGIN, PROFILENUMBER, STATUS, ARTRANSACTION_ID, CUSTOMER_LINK_ID,"
				+ " BILLTOCUSTOMERLINK_ID, INVOICEHEADER_ID, MERCHANTID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, payment.getPaidAmount(),
				payment.getDatePaid(), ORIGIN_WEB, payment.getRefNum(), CCT_STATUS_AUTHORIZED, arTransactionID, customer.getID(), customer.getID(),
				invoiceHeaderID > 0 ? invoiceHeaderID : null, String.valueOf(payment.getMerchantId()), webUserID, new Timestamp(System.currentTimeMillis()));
		// Links the AR transaction back to the new card transaction, so each row points at the
		// other.
		DbUtils.update("update ARTRANSACTION set CREDITCARDTRANSACTION_ID = ? where ARTRANSACTION_ID = ?", id, arTransactionID);
	}

	/** Applies the customer's open credits to the lines' transactions, oldest credit first. */
	protected void applyOpenCreditsWithPaymentTransactions(List<WebPortalPaymentSessLine> lines, Customer customer) throws ServerArchipelException {
		// Only open credits with a positive open amount, oldest date first and then lowest ID.
		List<Object[]> credits = DbUtils.queryRows("select ARTRANSACTION_ID, AMOUNTOPEN from ARTRANSACTION where BILLTOCUSTOMERLINK_ID = ? and DEBITCREDIT = 'C'"
				+ " and ISOPEN_YN = 'Y' and AMOUNTOPEN > 0 order by ARTRANSACTIONDATE, ARTRANSACTION_ID", customer.getID());
		for (Object[] credit : credits) {
			// A local copy of the open amount; apply updates the stored row, and this copy tracks
			// what is left for the loop.
			double creditOpen = DbUtils.asDouble(credit[1]);
			for (WebPortalPaymentSessLine line : lines) {
				if (creditOpen <= 0) {
					break;
				}
				double applied = apply(DbUtils.asLong(credit[0]), line.getArTransation().getID(), creditOpen);
				creditOpen -= applied;
			}
		}
	}

	/** Applies the payment to the lines' transactions, each up to its open amount, as far as the payment goes. */
	protected void applyInvoicesWithPaymentTransactions(List<WebPortalPaymentSessLine> lines, PaymentDto payment, long arTransactionID, Customer customer)
			throws ServerArchipelException {
		// The amount to spread is the TOTALAPPLIEDAMOUNT stored on the payment's transaction. It
		// must be read before the reset below sets it to 0.
		double left = DbUtils.asDouble(DbUtils.queryRows("select TOTALAPPLIEDAMOUNT from ARTRANSACTION where ARTRANSACTION_ID = ?", arTransactionID).get(0)[0]);
		// Restores the payment to fully open, so the apply calls below subtract from AMOUNT and
		// rebuild TOTALAPPLIEDAMOUNT from 0.
		DbUtils.update("update ARTRANSACTION set TOTALAPPLIEDAMOUNT = 0, AMOUNTOPEN = AMOUNT where ARTRANSACTION_ID = ?", arTransactionID);
		for (WebPortalPaymentSessLine line : lines) {
			if (left <= 0) {
				break;
			}
			// Example: 120 left against lines open at 100 and 50 applies 100 and then 20, and the
			// loop stops at 0.
			left -= apply(arTransactionID, line.getArTransation().getID(), left);
		}
	}

	/** Applies at most the amount of the credit to the debit's open amount; returns what was applied. */
	private double apply(long creditID, long debitID, double amount) throws ServerArchipelException {
		// A debit with a null open amount counts as 0 and gets nothing; a missing row makes get(0)
		// throw.
		double debitOpen = DbUtils.asDouble(DbUtils.queryRows("select coalesce(AMOUNTOPEN, 0) from ARTRANSACTION where ARTRANSACTION_ID = ?", debitID).get(0)[0]);
		// Never more than the credit offers or the debit still owes.
		double applied = Math.min(amount, debitOpen);
		// Nothing is written for a zero or negative amount, and the caller's remaining amount
		// stays unchanged.
		if (applied <= 0) {
			return 0;
		}
		java.sql.Date today = java.sql.Date.valueOf(java.time.LocalDate.now());
		// One cash application row per apply, marked not unapplied, with today's date and the web
		// origin.
		DbUtils.update("insert into CASHAPPLICATION (CASHAPPLICATION_ID, CREDITARTRANSACTION_ID, DEBITARTRANSACTION_ID, AMOUNT, APPLYDATE, ORIGIN, UNAPPLIED_YN,"
				+ " APPLYTIMESTAMP) values (SEQ_CASHAPPLICATION.nextval, ?, ?, ?, ?, ?, 'N', ?)", creditID, debitID, applied, today, ORIGIN_WEB,
				new Timestamp(System.currentTimeMillis()));
		// Both sides drop by the same amount. The case clause uses the values from before the
		// update, so open 50 minus applied 50 gives 0 and closes the row with 'N'.
		for (long id : new long[] {creditID, debitID}) {
			DbUtils.update("update ARTRANSACTION set AMOUNTOPEN = coalesce(AMOUNTOPEN, AMOUNT) - ?, TOTALAPPLIEDAMOUNT = coalesce(TOTALAPPLIEDAMOUNT, 0) + ?,"
					+ " ISOPEN_YN = case when coalesce(AMOUNTOPEN, AMOUNT) - ? <= 0 then 'N' else 'Y' end where ARTRANSACTION_ID = ?", applied, applied, applied, id);
		}
		return applied;
	}

	// ---- batch operations of the gateway: not available here, declined

	@Override
	public void cancelTransaction(CallbackObject callbackObj, CreditCardTransaction c, ARTransactionType type, String message, int simulationMode, boolean fillComments,
			long creditMemoID) throws ServerArchipelException {
		// Always throws; no transaction is changed.
		throw new ServerArchipelException(getClass().getSimpleName() + ": cancel declined");
	}

	@Override
	public void refundTransactions(CallbackObject callbackObj, List<Long> selectedRows, long invoiceID, List<ARTransaction> remitBatch, boolean fromOpenTransactions,
			double totalPayment, String comment, PlantProcess plantProcess, String methodName) throws ServerArchipelException {
		// Always throws, whatever was selected.
		throw new ServerArchipelException(getClass().getSimpleName() + ": refund declined");
	}

	@Override
	public void resendBatch(CallbackObject callbackObj, List<Long> selectedRows, long userID, RemitBatch remitBatch, PlantProcess plantProcess, String logPart)
			throws ServerArchipelException {
		// Marks each selected card transaction CCT_STATUS_DECLINED; userID, remitBatch,
		// plantProcess and logPart are not read.
		for (Long id : selectedRows) {
			DbUtils.update("update CREDITCARDTRANSACTION set STATUS = ? where CREDITCARDTRANSACTION_ID = ?", CCT_STATUS_DECLINED, id);
		}
	}

	/** Settling needs the gateway, which declines: 1 (not settled). */
	@Override
	public int settleTransactions(CallbackObject callbackObj, Map<RemitBatch, List<Long>> mapBatchList, long userID, PlantProcess plantProcess, ScheduledProcessLogFile logFile)
			throws ServerArchipelException {
		// Each batch's list goes through resendBatch with a null batch, so every listed
		// transaction ends up declined.
		for (List<Long> ids : mapBatchList.values()) {
			resendBatch(callbackObj, ids, userID, null, plantProcess, null);
		}
		// Always 1, even for an empty map, where nothing is updated.
		return 1;
	}

	@Override
	public <T extends PersistentObject> void resetPassword(T t) throws ServerArchipelException {
		// Always throws.
		throw new ServerArchipelException(getClass().getSimpleName() + ": password reset declined");
	}

	@Override
	public <T extends PersistentObject> String testCredentials(T creditCardGateway) throws ServerArchipelException {
		// Returns text instead of throwing, so callers get a result to show.
		return getClass().getSimpleName() + ": declined";
	}
}
