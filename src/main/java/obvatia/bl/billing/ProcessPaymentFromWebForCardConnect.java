/*
 * Takes a card payment submitted from the web portal, gets it authorized by CardConnect and, when
 * it is approved, posts it to the customer's receivables. proceedToPayment checks the pay-by type,
 * creates a web-portal payment session and keeps its ID as the lookup key. It then builds and logs
 * an authorization request with a client set up from the current plant's credentials. Every
 * outcome, including a thrown client exception, becomes a WSResponseInfo. Approval status 1 leads
 * to processPaymentAuthorized, which records the payment and applies it to the session's invoices.
 * Any other status leads to processPaymentFailed.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.message.MessageWebPortalService;
import obvatia.bl.plant.PlantPaymentCredentials;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDWebPortalPaymentSessLine;
import obvatia.dal.billing.PDWebPortalPaymentSession;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.plant.PDPlantPaymentCredentials;
import obvatia.dto.DTODouble;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebPaymentProcessException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.ws.cardconnect.clientrestws.RestClientCardConnect;
import obvatia.ws.cardconnect.clientrestws.dto.CustomerCardConnectInfo;
import obvatia.ws.cardconnect.clientrestws.dto.WSResponseInfo;
import obvatia.ws.cardconnect.types.CardConnectAuthorizationResponseObject;
import obvatia.ws.cardconnect.types.CardConnectWebAuthorizationRequestObject;
import obvatia.ws.usaepay.web.domain.PaymentDto;

import java.sql.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class ProcessPaymentFromWebForCardConnect extends ProcessPaymentFromWeb {

    private PDARTransactionType pdARTransactionType;
    private PDWebPortalPaymentSessLine pdWebPortalPaymentSessLine;
    private PDWebPortalPaymentSession pdWebPortalPaymentSession;
    /**
     * Filled with the current plant's payment credentials each time a CardConnect client is built.
     */
    private PDPlantPaymentCredentials pdPlantPaymentCredentials;
    private PDCustomer pdCustomer;
    private PDARTransaction pdARTransaction;

    /**
     * Builds a new client on every call, so a change to the plant's credentials takes effect on
     * the next payment. The credentials object is passed to load before the client is constructed
     * from it.
     */
    private RestClientCardConnect getWebServiceClient() throws ServerArchipelException {
        PlantPaymentCredentials plantPaymentCredentials = new PlantPaymentCredentials(getCurrentPlant().getID());
        pdPlantPaymentCredentials.load(plantPaymentCredentials);
        return new RestClientCardConnect(plantPaymentCredentials);
    }

    /**
     * Runs validation, session creation, the gateway call and the posting in order. The session ID
     * created here is needed later by both outcome methods to load the session lines and to remove
     * the session.
     */
    public DTOPaymentInfo proceedToPayment(DTOCardPaymentRequest dtoCardPaymentRequest, Customer customer) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");

        // Pay-by types are compared as strings, so only the exact values "12" and "2" pass, and a
        // null pay-by type fails with a NullPointerException.
        if (!dtoCardPaymentRequest.getPayByType().equals(String.valueOf(12)) &&
            !dtoCardPaymentRequest.getPayByType().equals(String.valueOf(2))) {
            throw new WebPaymentProcessException(res.getString("msgInvalidPaymentMethod"));
        }

        // Runs before the session is created, so if it throws, there is no session left to remove.
        checkWebPortalSession(dtoCardPaymentRequest.getCustomerID(), dtoCardPaymentRequest.getWebUserID(), res);

        long transactionLookupKey = createWEBPortalPaymentSession(dtoCardPaymentRequest); // the id of the session

        CustomerCardConnectInfo ccci = pdCustomer.loadCustInfoForCardConnectWeb(customer.getID(), dtoCardPaymentRequest.getPayByType());

        RestClientCardConnect webServiceClient = getWebServiceClient();

        CardConnectWebAuthorizationRequestObject request = webServiceClient.createAuthorizationRequestObjectFromWeb(dtoCardPaymentRequest, ccci);

        // The request is logged before the gateway call, so a log record exists even when the call
        // throws.
        long webServiceLogId = Main.getBean(WEBServiceLogProcessing.class).logRequestFromWeb(dtoCardPaymentRequest, request, customer.getNumber());
        ResponseEntity<CardConnectAuthorizationResponseObject> resultObject = null;
        WSResponseInfo response = null;
        // Any exception from the call is caught and turned into a synthetic response whose message
        // starts with "Exception:", so the method goes on to the outcome handling instead of
        // propagating the error.
        try {
            resultObject = webServiceClient.authenticationFromWeb(request);
        } catch (Exception e) {
            // no exception thrown -> instead we create a response object
            response = RestClientCardConnect.fillResponse(3, 0, null, null, "Exception:" + e.getMessage(), null,0.0);
        }

        // Called with a null result when the call threw, so the log entry is updated in both
        // cases.
        Main.getBean(WEBServiceLogProcessing.class).updateResponsePayment(webServiceLogId, resultObject);

        if (resultObject == null) {
            // Covers a call that returned null without throwing. An earlier exception response is
            // kept and not overwritten.
            if (response == null) {
                response = RestClientCardConnect.fillResponse(3, 0, null, null, "Exception: no response", null,0.0);
            }
        } else {
            response = webServiceClient.buildResponseForWEB(request, resultObject);
        }

        // Only approval status 1 posts the payment. Every other status just removes the session
        // and reports the response.
        if (response.getApprovalStatus() == 1) {
            return processPaymentAuthorized(dtoCardPaymentRequest, customer, response, transactionLookupKey);
        } else {
            return processPaymentFailed(customer, transactionLookupKey, response);
        }
    }

    /**
     * Loads the session lines and builds a PaymentDto from the gateway response, then posts it
     * through processPayment. The session is removed only after posting succeeds, so a posting
     * failure leaves the session in place. Any ServerArchipelException inside is rethrown wrapped
     * as a WebPaymentProcessException.
     */
    public DTOPaymentInfo processPaymentAuthorized(DTOCardPaymentRequest dtoCardPaymentRequest, Customer customer, WSResponseInfo response, long transactionLookupKey) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");

        try {
            List<WebPortalPaymentSessLine> webPortalPaymentSessLines = pdWebPortalPaymentSessLine.loadAllForProcessPayments(transactionLookupKey);
            if (webPortalPaymentSessLines == null || webPortalPaymentSessLines.isEmpty()) {
                throw new WebPaymentProcessException(res.getString("msgNoWebPortalSessLine"));
            }

            PaymentDto payment = new PaymentDto();

            // The paid date is the session's start timestamp, taken from the first line and
            // truncated to a java.sql.Date, not the time of authorization.
            payment.setDatePaid(new java.sql.Date(webPortalPaymentSessLines.get(0).getWebPortalPaymentSession().getStartTimestamp().getTime()));
            payment.setPaidAmount(response.getAmount());
            payment.setPaymentMethod(dtoCardPaymentRequest.getPayByType());

            payment.setRefNum(response.getRetref());
            payment.setMerchantId(response.getMerchantId());
            // Keeps the last four characters of the returned account, for example "abcd9876" gives
            // "9876". An account that is null or shorter than four characters leaves last4 unset.
            if (response.getAccount() != null && response.getAccount().length() >= 4) {
                payment.setLast4(response.getAccount().substring(response.getAccount().length() - 4));
            }
            processPayment(payment, webPortalPaymentSessLines, dtoCardPaymentRequest, customer);

            pdWebPortalPaymentSession.remove(transactionLookupKey);

            DTOPaymentInfo paymentInfo = getPaymentInfoAfterPayment(response, customer);
            // Distinct invoice numbers in first-seen order, used for the receipt message.
            List<Long> invoiceNo = webPortalPaymentSessLines
                    .stream()
                    .map(l -> l.getArTransation().getInvoiceNumber())
                    .distinct()
                    .toList();

            getBean(MessageWebPortalService.class).fillMessageDetailsForCreditCardPaymentReceipt(paymentInfo, payment, customer, invoiceNo);

            return paymentInfo;

        } catch (ServerArchipelException exc) {
            throw new WebPaymentProcessException(exc.getMessage(), exc);
        }
    }

    /**
     * Removes the session and reports the response. Nothing is posted to receivables.
     */
    public DTOPaymentInfo processPaymentFailed(Customer cust, long transactionLookupKey, WSResponseInfo response) throws ServerArchipelException {
        pdWebPortalPaymentSession.remove(transactionLookupKey);

        return getPaymentInfoAfterPayment(response, cust);
    }

    /**
     * Copies the amount, message, reference and status from the response. The decimal count comes
     * from the customer's currency, for display of the amount.
     */
    protected DTOPaymentInfo getPaymentInfoAfterPayment(WSResponseInfo response, Customer customer) {
        DTOPaymentInfo dtoPaymentInfo = new DTOPaymentInfo();
        dtoPaymentInfo.setTotalPaidAmount(response.getAmount());
        dtoPaymentInfo.setInvoiceAmountDecimals(customer.getCurrency().getInvoiceAmountDecimals());
        dtoPaymentInfo.setMessage(response.getResponseMessage());
        dtoPaymentInfo.setTransRefNumber(response.getRetref());
        dtoPaymentInfo.setStatus(response.getApprovalStatus());

        return dtoPaymentInfo;
    }

    protected void processPayment(PaymentDto payment, List<WebPortalPaymentSessLine> webPortalPaymentSessLineList,
                                  DTOCardPaymentRequest dtoCardPaymentRequest, Customer customer) throws ServerArchipelException {
        // Maps method "2" to remit-batch type 10 and every other method to 13. This mapping
        // differs from the AR payment type chosen in createARTransaction.
        int paymentType = payment.getPaymentMethod().equals(String.valueOf(2)) ? 10
                : 13;

        DTODouble remitBatchIdAndAmount = getRemitBatch(paymentType, customer);
        updateRemitBatchAmount(payment, remitBatchIdAndAmount);
        WebPortalPaymentSession webPortalPaymentSession = webPortalPaymentSessLineList.get(0).getWebPortalPaymentSession();

        long arTransactionTypeID = pdARTransactionType.getARTransactionTypeID("C", 5);
        // The amount due is the sum of the open differences of the AR transactions behind all
        // session lines.
        double amountToPay = webPortalPaymentSessLineList.stream().mapToDouble(line -> line.getArTransation().getAmountOpenDifference()).sum();
        boolean processOpenCredits = webPortalPaymentSession.getProcessOpenCredits() == 1;
        double openCreditAmount = processOpenCredits ? webPortalPaymentSession.getOpenCreditAmount() : 0.0;
        // The applied amount is the amount due minus any open credit, rounded to the currency's
        // decimals and capped at the paid amount. For example, lines of 50.00 and 30.00 with 20.00
        // open credit give 60.00. A payment of 75.00 then applies 60.00, and a payment of 55.00
        // applies 55.00.
        double toBeAppliedAmount = Math.min(ABSNumberUtils.round(amountToPay - openCreditAmount, customer.getCurrency().getInvoiceAmountDecimals()), payment.getPaidAmount());

        // The session's reference becomes the remark on the new AR transaction.
        long arTransactionId = createARTransaction(arTransactionTypeID, remitBatchIdAndAmount.getID(), payment, customer, webPortalPaymentSession.getReference(), toBeAppliedAmount);

        List<Long> invoiceHeaderIDList = webPortalPaymentSessLineList.stream().map(wpsl -> wpsl.getArTransation().getInvoiceHeader().getID()).distinct().collect(Collectors.toList());
        // The credit card transaction is linked to an invoice header only when all lines share one
        // header. Otherwise -1 is passed.
        createCreditCardTransaction(payment, customer, arTransactionId, dtoCardPaymentRequest.getWebUserID(), invoiceHeaderIDList.size() == 1 ? invoiceHeaderIDList.get(0) : -1L);

        // Open credits are applied before the payment is spread over the invoices.
        if (processOpenCredits) {
            applyOpenCreditsWithPaymentTransactions(webPortalPaymentSessLineList, customer);
        }

        applyInvoicesWithPaymentTransactions(webPortalPaymentSessLineList, payment, arTransactionId, customer);
    }

    /**
     * Records the full paid amount as the transaction amount and the capped value as the total
     * applied. Method "2" gives payment type 2 and anything else gives 13. The transaction is
     * created closed and with invoice number 0.
     */
    protected long createARTransaction(long artTypeID, long remitBatchId, PaymentDto payment, Customer customer, String remark, double appliedAmount) throws ServerArchipelException {
        ARTransaction arTransaction = buildARTransaction(artTypeID, remitBatchId, customer);
        arTransaction.setArtransactionDate(payment.getDatePaid());
        arTransaction.setAmount(payment.getPaidAmount());
        arTransaction.setPaymenttype(payment.getPaymentMethod().equals(String.valueOf(2)) ? 2
                : 13);
        arTransaction.setRemitIdentification(payment.getLast4());
        arTransaction.setInvoiceNumber(0);
        arTransaction.setRemark(remark);
        arTransaction.setTotalAppliedAmount(appliedAmount);
        arTransaction.setIsOpen_YN(false);

        return pdARTransaction.create(arTransaction);
    }

}
