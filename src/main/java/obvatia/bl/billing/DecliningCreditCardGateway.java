/*
 * Gives a declining answer to every credit card gateway operation, for gateway processes that
 * extend it and pass in their gateway name. Processing and settling move CREDITCARDTRANSACTION
 * rows from status 0 to status 2 through DbUtils, and resending declines the chosen rows. Refund,
 * cancel and password reset throw ServerArchipelException, while the credential test returns a
 * declined message. All state lives in the database rows; the only field is the name used in logs
 * and messages.
 */
package obvatia.bl.billing;

import java.util.List;
import java.util.Map;
import obvatia.bl.PersistentObject;
import obvatia.bl.ProcessCreditCardTransactionsInterface;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A credit card gateway whose client is outside code that is not available here: as a billing
 * stand-in it answers every request as declined. The gateways' processes extend it.
 */
public abstract class DecliningCreditCardGateway implements ProcessCreditCardTransactionsInterface {

	/** Status of a credit card transaction that the gateway declined. */
	public static final int STATUS_DECLINED = 2;
	/** Status of a credit card transaction waiting for the gateway. */
	public static final int STATUS_NEW = 0;

	private static final Logger logger = LogManager.getLogger();

	/** The gateway's name in log lines and answers. */
	protected final String gateway;

	/**
	 * The name is fixed at construction and is put in front of every log line, log file line and
	 * exception message.
	 */
	protected DecliningCreditCardGateway(String gateway) {
		this.gateway = gateway;
	}

	/**
	 * Sends the new transactions of the plant's business units to the gateway. No gateway client is
	 * available here: the gateway answers every transaction as declined.
	 */
	@Override
	public void processCreditCardTransactions(PlantProcess plantProcess) throws ServerArchipelException {
		// A single statement declines every row still at STATUS_NEW that has a MERCHANTID; rows
		// without a merchant ID stay at STATUS_NEW. The count that is logged is the value
		// DbUtils.update returns.
		int declined = DbUtils.update("update CREDITCARDTRANSACTION set STATUS = ? where STATUS = ? and MERCHANTID is not null", STATUS_DECLINED, STATUS_NEW);
		logger.info("{}: {} credit card transactions declined by the gateway", gateway, declined);
	}

	/** Settles the transactions of the batches; the gateway declines them: 1 (not settled). */
	@Override
	public int settleTransactions(CallbackObject callbackObj, Map<RemitBatch, List<Long>> mapBatchList, long userID, PlantProcess plantProcess,
			ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The IDs of each batch are declined row by row; an empty map declines nothing, and the
		// method still returns 1.
		for (List<Long> ids : mapBatchList.values()) {
			decline(ids);
		}
		// logFile may be null, and then no line is written.
		if (logFile != null) {
			logFile.addMessageLine(gateway + ": transactions declined");
		}
		return 1;
	}

	@Override
	public void resendBatch(CallbackObject callbackObj, List<Long> selectedRows, long userID, RemitBatch remitBatch, PlantProcess plantProcess, String logPart)
			throws ServerArchipelException {
		// Declines exactly the selected IDs, with one update for each.
		decline(selectedRows);
	}

	/** Refunds need the gateway, which declines them: nothing is booked. */
	@Override
	public void refundTransactions(CallbackObject callbackObj, List<Long> selectedRows, long invoiceID, List<ARTransaction> remitBatch, boolean fromOpenTransactions,
			double totalPayment, String comment, PlantProcess plantProcess, String methodName) throws ServerArchipelException {
		throw new ServerArchipelException(gateway + ": refund declined");
	}

	/** Cancelling (voiding) needs the gateway, which declines it: the transaction stays as it is. */
	@Override
	public void cancelTransaction(CallbackObject callbackObj, CreditCardTransaction c, ARTransactionType type, String message, int simulationMode, boolean fillComments,
			long creditMemoID) throws ServerArchipelException {
		throw new ServerArchipelException(gateway + ": cancel declined");
	}

	@Override
	public <T extends PersistentObject> void resetPassword(T t) throws ServerArchipelException {
		throw new ServerArchipelException(gateway + ": password reset declined");
	}

	@Override
	public <T extends PersistentObject> String testCredentials(T creditCardGateway) throws ServerArchipelException {
		// Unlike refund, cancel and password reset, this does not throw: for a gateway named X the
		// caller gets the text "X: declined".
		return gateway + ": declined";
	}

	/**
	 * Issues one UPDATE per ID, setting STATUS_DECLINED by CREDITCARDTRANSACTION_ID; an ID that
	 * matches no row updates zero rows.
	 */
	private void decline(List<Long> ids) throws ServerArchipelException {
		for (Long id : ids) {
			DbUtils.update("update CREDITCARDTRANSACTION set STATUS = ? where CREDITCARDTRANSACTION_ID = ?", STATUS_DECLINED, id);
		}
	}
}
