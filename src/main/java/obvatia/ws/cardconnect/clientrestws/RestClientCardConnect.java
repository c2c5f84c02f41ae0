/*
 * Builds authorization requests for a card payment gateway, posts them, and turns the replies into
 * WSResponseInfo results. The constructor decrypts the plant's stored username and password once
 * into a Basic Authorization header, which every later post reuses along with the plant URL. There
 * are two parallel paths. The recurring path runs createAuthorizationRequestObject, then
 * authentication, then buildResponse, for merchant-initiated scheduled charges. The web path runs
 * createAuthorizationRequestObjectFromWeb, then authenticationFromWeb, then buildResponseForWEB,
 * for customer-initiated one-off payments. On either path, callers build the request, post it, and
 * hand the returned ResponseEntity to the matching build method, which maps the gateway outcome
 * onto numeric status codes through fillResponse.
 */
package obvatia.ws.cardconnect.clientrestws;

import obvatia.bl.billing.DTOCardPaymentRequest;
import obvatia.bl.plant.PlantPaymentCredentials;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSAES128Encryption;
import obvatia.util.ABSCripto;
import obvatia.util.ABSResourceBundle;
import obvatia.ws.cardconnect.clientrestws.dto.CreditCardTransactionsInfo;
import obvatia.ws.cardconnect.clientrestws.dto.CustomerCardConnectInfo;
import obvatia.ws.cardconnect.clientrestws.dto.WSResponseInfo;
import obvatia.ws.cardconnect.types.CardConnectAuthorizationRequestObject;
import obvatia.ws.cardconnect.types.CardConnectAuthorizationResponseObject;
import obvatia.ws.cardconnect.types.CardConnectWebAuthorizationRequestObject;
import obvatia.ws.cardconnect.types.UserFieldsNode;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Each instance is bound to one set of plant credentials, and its RestTemplate and headers are
 * created in the constructor and not replaced afterwards.
 */
public class RestClientCardConnect {

    private static final Logger logger = LogManager.getLogger();

    /**
     * Sent as the account type, in place of an expiry date, when the customer payment type is 12.
     */
    private static final String CHECKING_ACCOUNT = "ECHK";

    /**
     * The recurring path sends RECURRING_PAYMENT as ecomind, while the web path sends
     * ONE_TIME_PAYMENT.
     */
    private static final String RECURRING_PAYMENT="R";

    private static final String ONE_TIME_PAYMENT="E";

    private static final String NO="N";

    private static final String YES="Y";

    /**
     * Compared against the response status in both build methods; any value other than APPROVAL or
     * RETRY is handled as a decline.
     */
    private static final String APPROVAL = "A";

    private static final String RETRY = "B";

    /**
     * Sent as cof: MERCHANT_INITIATED_TRANSACTION goes with cofScheduled YES on the recurring
     * path, and CUSTOMER_INITIATED_TRANSACTION goes with cofScheduled NO on the web path.
     */
    private static final String MERCHANT_INITIATED_TRANSACTION = "M";

    private static final String CUSTOMER_INITIATED_TRANSACTION = "C";



    private RestTemplate restTemplate;
    private PlantPaymentCredentials plantPaymentCredentials;

   /**
    * Shared by both post methods, so the Authorization header built at construction applies to
    * every request this instance sends.
    */
   private HttpHeaders headers;

    public RestClientCardConnect(PlantPaymentCredentials plantPaymentCredentials) throws ServerArchipelException {

        this.plantPaymentCredentials = plantPaymentCredentials;
        this.restTemplate = new RestTemplate();
        String credentials = getCredentials(plantPaymentCredentials);

        this.headers = new HttpHeaders();
        // The user and password are joined with a colon and Base64 encoded; for example, "u" and
        // "p" become "u:p", which is sent as "Basic dTpw". getBytes uses the platform default
        // charset, so non-ASCII credentials depend on the running platform.
        headers.set("Authorization", "Basic " + DatatypeConverter.printBase64Binary(credentials.getBytes()));
        headers.set("Accept", "application/json");
        headers.set("Content-Type", "application/json");

    }

    private static String getCredentials(PlantPaymentCredentials plantPaymentCredentials) throws ServerArchipelException {
        String credentials;

        try {
            // Both parts are stored encrypted and are decrypted separately before joining, and a
            // decryption failure in either part goes to the handler.
            credentials = ABSCripto.decryptPassword(plantPaymentCredentials.getUsername()) + ":"
                    + ABSCripto.decryptPassword(plantPaymentCredentials.getPassword());

        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // The handler receives a fixed message, and the following return is reached only if
            // the handler does not throw.
            ExceptionHandlerServer.handle(e, "Wrong credentials!");
            return "";
        }
        return credentials;
    }


    public ResponseEntity<CardConnectAuthorizationResponseObject> authentication(CardConnectAuthorizationRequestObject requestObject) throws Exception {
            try {
                HttpEntity<CardConnectAuthorizationRequestObject> entity = new HttpEntity<>(requestObject, headers);

                 // Posts to the plant URL plus "/auth"; any exception is logged and rethrown
                 // unchanged, so the caller sees its original type.
                 return restTemplate.postForEntity(plantPaymentCredentials.getUrl() + "/auth", entity, CardConnectAuthorizationResponseObject.class);

            } catch (Exception e) {
                logger.error("", e);
               throw e;
            }
    }

    /**
     * Maps the reply onto fillResponse codes. A null body gives 3/0 with a bundle message and
     * amount 0. An OK status with APPROVAL gives 2/1 with the retrieval reference and
     * authorization code. An OK status with RETRY gives 3/2, any other OK gives 3/0, and a non-OK
     * status gives 3/0 with the status text. For example, status OK, response status "B" and
     * amount "10.00" yield responseStatus 3, approvalStatus 2 and amount 10.0.
     */
    public WSResponseInfo buildResponse(ResponseEntity<CardConnectAuthorizationResponseObject>  resultObject) {
        CardConnectAuthorizationResponseObject resultBody = resultObject.getBody();
        // This check must come first, because every later branch reads fields from the body.
        if (resultBody == null) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");
            return fillResponse(3, 0, null, null,
                    res.getString("msgNullResponseBody"),null,0);
        }

        if (HttpStatus.OK == resultObject.getStatusCode()) {
            if(APPROVAL.equals(resultBody.getResponseStatus())){
                return fillResponse(2, 1, resultBody.getRetrievalReferenceNumber(),
                        resultBody.getAuthorizationCode(),null,
                        resultBody.getResponseCode(), Double.valueOf(resultBody.getAmount()));
            } else if(RETRY.equals(resultBody.getResponseStatus())){
                return fillResponse(3, 2, null, null,
                        resultBody.getResponseText(),
                        resultBody.getResponseCode(), Double.valueOf(resultBody.getAmount()));
            } else {
                return fillResponse(3, 0, null, null,
                        resultBody.getResponseText(),
                        resultBody.getResponseCode(), Double.valueOf(resultBody.getAmount()));
            }
        } else {
            // The HTTP status text becomes the response message here, because no gateway response
            // text is used on this branch.
            return fillResponse(3, 0, null, null, resultObject.getStatusCode().toString(),
                    resultBody.getResponseCode(), Double.valueOf(resultBody.getAmount()));
        }
    }

    /**
     * Copies its arguments into a new WSResponseInfo without checking them; it is static so that
     * buildWebResponseAuth can call it too.
     */
    public static WSResponseInfo fillResponse(int responseStatus,int approvalStatus, String retRef, String authorisationCode, String respText, String respCode, double amount) {
        WSResponseInfo wsResponseInfo = new WSResponseInfo();
        wsResponseInfo.setResponseStatus(responseStatus);
        wsResponseInfo.setApprovalStatus(approvalStatus);
        wsResponseInfo.setRetref(retRef);
        wsResponseInfo.setAuthorisationCode(authorisationCode);
        wsResponseInfo.setResponseMessage(respText);
        wsResponseInfo.setRespCode(respCode);
        wsResponseInfo.setAmount(amount);
        return wsResponseInfo;
    }

    /**
     * Payment type 12 sends CHECKING_ACCOUNT with the routing number and no expiry date, and every
     * other type sends the card expiry instead. Capture is always YES and tokenize is always NO.
     */
    public CardConnectAuthorizationRequestObject createAuthorizationRequestObject(CreditCardTransactionsInfo creditCardTransactionsInfo) throws Exception {
        CardConnectAuthorizationRequestObject request = new CardConnectAuthorizationRequestObject();
        // The merchant ID is stored encrypted and decrypted on each build; a decryption failure
        // propagates to the caller because this method declares Exception.
        request.setMerchantId(ABSCripto.decryptPassword(plantPaymentCredentials.getMerchantID()));
        request.setAccountNumber(creditCardTransactionsInfo.getCustomerCardConnectInfo().getAccount());
        if (creditCardTransactionsInfo.getCustomerCardConnectInfo().getCustomerPaymentType() == 12) {
            request.setAccttype(CHECKING_ACCOUNT);
            request.setBankaba(creditCardTransactionsInfo.getCustomerCardConnectInfo().getRoutingNumber());
        } else {
            request.setExpiryDate(creditCardTransactionsInfo.getCustomerCardConnectInfo().getCardExpiry());

        }
        request.setAmount(String.valueOf(creditCardTransactionsInfo.getAmount()));
        request.setCurrency(creditCardTransactionsInfo.getCustomerCardConnectInfo().getCurrency());
        request.setCapture(YES);

        request.setEcomind(RECURRING_PAYMENT);
        request.setTokenize(NO);
        request.setName(creditCardTransactionsInfo.getCustomerCardConnectInfo().getCustomerName());
        request.setAddress(creditCardTransactionsInfo.getCustomerCardConnectInfo().getAddress());
        request.setCity(creditCardTransactionsInfo.getCustomerCardConnectInfo().getCity());
        request.setRegion(creditCardTransactionsInfo.getCustomerCardConnectInfo().getRegion());
        request.setPostal(creditCardTransactionsInfo.getCustomerCardConnectInfo().getZipCode());
        request.setCof(MERCHANT_INITIATED_TRANSACTION);
        request.setCofScheduled(YES);
        UserFieldsNode userFields = new UserFieldsNode();
        userFields.setCustomerNumber(creditCardTransactionsInfo.getCustomerCardConnectInfo().getCustomerNumber());
        request.setUserfields(userFields);

        return request;
    }





    /**
     * Unlike the recurring builder, this one catches decryption failures, takes the order ID from
     * the payment request, and leaves the account number unset for pay-by types other than 2 and
     * 12.
     */
    public CardConnectWebAuthorizationRequestObject createAuthorizationRequestObjectFromWeb(DTOCardPaymentRequest dtoCardPaymentRequest, CustomerCardConnectInfo ccci) throws ServerArchipelException {
        CardConnectWebAuthorizationRequestObject request = new CardConnectWebAuthorizationRequestObject();
        request.setCapture(YES);
        request.setTokenize(NO);
        // Type 12 only sets the account type here; its account and routing numbers are set later,
        // inside the try, after AES decryption.
        if (Integer.valueOf(dtoCardPaymentRequest.getPayByType()) == 12) {
            request.setAccttype(CHECKING_ACCOUNT);
        }
        // Type 2 sends the stored account and card expiry as they are, with no decryption.
        if (Integer.valueOf(dtoCardPaymentRequest.getPayByType()) == 2) {
            request.setAccountNumber(ccci.getAccount());
            request.setExpiryDate(ccci.getCardExpiry());
        }
        try {
            request.setMerchantId(ABSCripto.decryptPassword(plantPaymentCredentials.getMerchantID()));
            // For type 12 the stored account and routing numbers are AES-decrypted, and any
            // failure here, including merchant ID decryption, reaches the handler below.
            if (Integer.valueOf(dtoCardPaymentRequest.getPayByType()) == 12) {
                ABSAES128Encryption absAESEncryption = ABSAES128Encryption.getInstance();
                request.setAccountNumber(absAESEncryption.decrypt(ccci.getAccount(), "AES_KEY_PLACEHOLDER", false));
                request.setBankaba(absAESEncryption.decrypt(ccci.getRoutingNumber(), "AES_KEY_PLACEHOLDER", false));
            }
        } catch (Exception ex) {
            // If the handler returns instead of throwing, building continues without whichever of
            // merchant ID, account number or routing number had not yet been set.
            ExceptionHandlerServer.handle(ex);
        }
        request.setCurrency(ccci.getCurrency());
        // The order ID is the ID of the first AR transaction, so the transaction list must not be
        // empty.
        request.setOrderId(String.valueOf(dtoCardPaymentRequest.getArTransactions().get(0).getID()));
        request.setAmount(String.valueOf(dtoCardPaymentRequest.getPaidAmount()));
        request.setEcomind(ONE_TIME_PAYMENT);

        request.setName(ccci.getCustomerName());
        request.setAddress(ccci.getAddress());
        request.setCity(ccci.getCity());
        request.setRegion(ccci.getRegion());

        // The web path reads getPostal here, while the recurring path reads getZipCode.
        request.setPostal(ccci.getPostal());
        UserFieldsNode userFields = new UserFieldsNode();
        userFields.setCustomerNumber(ccci.getCustomerNumber());
        request.setUserfields(userFields);
        request.setCof(CUSTOMER_INITIATED_TRANSACTION);
        request.setCofScheduled(NO);

        return request;
    }

    /**
     * Builds the approval result in the same way as buildResponse, then adds the returned account
     * and the request's merchant ID parsed as a Long.
     */
    private static WSResponseInfo buildWebResponseAuth(CardConnectAuthorizationResponseObject resultBody, CardConnectWebAuthorizationRequestObject request) {
        WSResponseInfo wsResponseInfo = fillResponse(2, 1, resultBody.getRetrievalReferenceNumber(),
                resultBody.getAuthorizationCode(),null,
                resultBody.getResponseCode(), Double.valueOf(resultBody.getAmount()));
        wsResponseInfo.setAccount(resultBody.getAccount());
        wsResponseInfo.setMerchantId(Long.valueOf(request.getMerchantId()));
        return wsResponseInfo;
    }

    /**
     * Only RestClientException is caught; it is logged and rethrown, and other runtime exceptions
     * pass through without being logged here.
     */
    public ResponseEntity<CardConnectAuthorizationResponseObject> authenticationFromWeb(CardConnectWebAuthorizationRequestObject request) throws ServerArchipelException {

        try {


            return restTemplate.postForEntity(plantPaymentCredentials.getUrl() + "/auth", new HttpEntity<>(request, headers), CardConnectAuthorizationResponseObject.class);

        } catch (RestClientException e) {
            logger.error("", e);
            throw e;
        }

    }

    /**
     * Uses the same code mapping as buildResponse, except that an approval is delegated to
     * buildWebResponseAuth so the result also carries the account and merchant ID.
     */
    public WSResponseInfo buildResponseForWEB(CardConnectWebAuthorizationRequestObject request, ResponseEntity<CardConnectAuthorizationResponseObject> resultObject) {
        CardConnectAuthorizationResponseObject resultBody = resultObject.getBody();
        if (resultBody == null) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");

            return fillResponse(3, 0, null, null,
                    res.getString("msgNullResponseBody"),null,0);
        }

        if (HttpStatus.OK == resultObject.getStatusCode()) {
            if(APPROVAL.equals(resultBody.getResponseStatus())){
                return buildWebResponseAuth(resultBody, request);

            } else if(RETRY.equals(resultBody.getResponseStatus())){
                return fillResponse(3, 2, null, null,
                        resultBody.getResponseText(),
                        resultBody.getResponseCode(), Double.valueOf(resultBody.getAmount()));
            } else {
                return fillResponse(3, 0, null, null,
                        resultBody.getResponseText(),
                        resultBody.getResponseCode(), Double.valueOf(resultBody.getAmount()));
            }
        } else {
            return fillResponse(3, 0, null, null,
                    resultObject.getStatusCode().toString(),
                    resultBody.getResponseCode(), Double.valueOf(resultBody.getAmount()));
        }

    }

}
