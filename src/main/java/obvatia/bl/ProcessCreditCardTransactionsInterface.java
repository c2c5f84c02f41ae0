/*
 * Declares the credit card operations: cancelling one transaction, refunding selected rows against
 * an invoice, resending and settling remit batches, and resetting or testing gateway credentials.
 * Because it extends MethodObject, implementations get that interface's default helpers for
 * settings, session data and bean lookup.
 */
package obvatia.bl;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.RemitBatch;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Map;

public interface ProcessCreditCardTransactionsInterface extends MethodObject {
    void cancelTransaction(CallbackObject callbackObj, CreditCardTransaction c, ARTransactionType type, String message, int simulationMode, boolean fillComments, long creditMemoID) throws ServerArchipelException;

    void refundTransactions(CallbackObject callbackObj, List<Long> selectedRows, long invoiceID, List<ARTransaction> remitBatch, boolean fromOpenTransactions, double totalPayment, String comment, PlantProcess plantProcess, String methodName) throws ServerArchipelException;

    void resendBatch(CallbackObject callbackObj, List<Long> selectedRows, long userID, RemitBatch remitBatch, PlantProcess plantProcess, String logPart) throws ServerArchipelException;

    /**
     * Each remit batch in the map is paired with the list of transaction IDs chosen for it, and
     * the int result is defined by the implementation.
     */
    int settleTransactions(CallbackObject callbackObj, Map<RemitBatch, List<Long>> mapBatchList, long userID, PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException;

    <T extends PersistentObject> void resetPassword(T t) throws ServerArchipelException;

    <T extends PersistentObject> String testCredentials(T creditCardGateway) throws ServerArchipelException;

    /**
     * The default body is empty, so an implementation that does not override it does nothing when
     * this method is called for a plant process.
     */
    default void processCreditCardTransactions(PlantProcess plantProcess) throws ServerArchipelException {

    }
}
