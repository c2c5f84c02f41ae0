/*
 * Writes audit rows for card and ACH authorization requests, each in its own committed
 * transaction, and later attaches the response to the same row. logRequestFromClient and
 * logRequestFromWeb each build a RestWebServiceLog through a static builder, pass it to
 * pdWebServiceLog.create and return the id that create gives back. updateResponsePayment takes
 * that id to write the authorization response onto the row. A caller therefore logs the request
 * first, keeps the id, and calls the update once the authorization call returns.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservices.rest.RestWebServiceLog;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDWebServiceLog;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSRestUtils;
import obvatia.util.ABSStringUtils;
import obvatia.ws.cardconnect.clientrestws.dto.CreditCardTransactionsInfo;
import obvatia.ws.cardconnect.types.CardConnectAuthorizationRequestObject;
import obvatia.ws.cardconnect.types.CardConnectAuthorizationResponseObject;
import obvatia.ws.cardconnect.types.CardConnectWebAuthorizationRequestObject;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class WEBServiceLogProcessing implements MethodObject {

	/**
	 * Transaction type labels: a payment type of 12 is logged as ACH, and any other value as
	 * CreditCard.
	 */
	private static final String  ACH = "ACH";
	private static final String CREDIT_CARD = "CreditCard";
	/**
	 * Shared by all three public methods: create returns the new log id, and
	 * updateResponseFromClient rewrites that row by id.
	 */
	private PDWebServiceLog pdWebServiceLog;
	
	/**
	 * Runs in a new transaction that commits on return, apart from any transaction the caller
	 * holds.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public long logRequestFromClient(CreditCardTransactionsInfo creditCardTransactionsInfo, CardConnectAuthorizationRequestObject requestBody)
			throws ServerArchipelException {
		RestWebServiceLog rwLog = buildWebServiceLogForClientRequest(creditCardTransactionsInfo, requestBody);
		return pdWebServiceLog.create(rwLog);
	}
 
	/**
	 * The function text comes from the origin code, and the web user is the current server
	 * session's user name cut to 20 characters. The message ID is the first invoice number, so the
	 * invoice list must not be empty.
	 */
	private static RestWebServiceLog buildWebServiceLogForClientRequest(
			CreditCardTransactionsInfo cctInfo, CardConnectAuthorizationRequestObject requestBody) {
		RestWebServiceLog wsl = new RestWebServiceLog();
		wsl.setTransactionType( cctInfo.getCustomerCardConnectInfo().getCustomerPaymentType() == 12    ? ACH : CREDIT_CARD );
		wsl.setFunction( getCreditCardTransactionOriginText(cctInfo.getOrigin()));
		wsl.setWebUser(ABSStringUtils.truncate(ServerSessionMgr.getCurrentSession().getSysUserProfile().getName(), 20));
		wsl.setCustomer(String.valueOf(cctInfo.getCustomerCardConnectInfo().getCustomerNumber()));
		wsl.setMessageID(String.valueOf(cctInfo.getInvoiceNumbers().get(0)));
		// The joined invoice list is written only when there is more than one credit card
		// transaction id; for invoices 101 and 102 it reads "101 , 102".
		if ( cctInfo.getCreditCardTransactionIds().size() > 1) {
			wsl.setTransactionList( new StringBuilder(String.join(" , ", cctInfo.getInvoiceNumbers().stream().map(String::valueOf).toList())  ) );
		}
		wsl.setRequestBody(new StringBuilder(ABSRestUtils.getValue(requestBody)));
		wsl.setRequestTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		// The return code is preset to HttpStatus OK's text ("200 OK") when the request is logged,
		// and updateResponsePayment records the actual response later.
		wsl.setReturnCode(HttpStatus.OK.toString());	
		return wsl;
	}
	
	
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public long logRequestFromWeb(DTOCardPaymentRequest dtoCardPaymentRequest, CardConnectWebAuthorizationRequestObject requestBody, long customerNumber)
			throws ServerArchipelException {
		RestWebServiceLog rwLog = buildWebServiceLogForWebRequest(dtoCardPaymentRequest, requestBody, customerNumber);
		return pdWebServiceLog.create(rwLog);
	}

	/**
	 * Same layout as the client builder, but the web user name is taken from the request without
	 * truncation and the customer number is passed in.
	 */
	private static RestWebServiceLog buildWebServiceLogForWebRequest(DTOCardPaymentRequest dtoCardPaymentRequest,
			CardConnectWebAuthorizationRequestObject requestBody, long customerNumber) {
		RestWebServiceLog wsl = new RestWebServiceLog();
		wsl.setTransactionType(Integer.valueOf(dtoCardPaymentRequest.getPayByType()) == 12    ? ACH : CREDIT_CARD);
		// 7 = web portal credit card payment origin
		wsl.setFunction(getCreditCardTransactionOriginText(7));
		wsl.setWebUser(dtoCardPaymentRequest.getWebUserName());
		wsl.setCustomer( String.valueOf(customerNumber));
		wsl.setMessageID(String.valueOf (dtoCardPaymentRequest.getArTransactions().get(0).getInvoiceNumber()));
		// Both the condition and the joined values come from the AR transactions here, so a single
		// AR transaction leaves the list unset.
		if ( dtoCardPaymentRequest.getArTransactions().size() > 1) {
			wsl.setTransactionList( new StringBuilder(String.join(" , ",
					dtoCardPaymentRequest.getArTransactions().stream().map (ar -> String.valueOf(ar.getInvoiceNumber())  ).toList()
					)) );
		}
		wsl.setRequestBody(new StringBuilder(ABSRestUtils.getValue(requestBody)));
		wsl.setRequestTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		wsl.setReturnCode(HttpStatus.OK.toString());
		return wsl;
	}

	/**
	 * Maps an origin code to its label from the CreditCardTransaction_Res bundle, looking the
	 * bundle up on every call. Codes 1 to 9 each have a key, and any other code yields an empty
	 * string rather than an error.
	 */
	private static String getCreditCardTransactionOriginText(int origin) {
		ABSResourceBundle bundle = ABSResourceBundle.getBundle("CreditCardTransaction_Res");
	
		String string;
		
		switch (origin) {
		case 1:
			string = bundle.getString("Remittance");
			break;
		case 2:
			string = bundle.getString("Refund");
			break;
		case 3:
			string = bundle.getString("Miscellaneous");
			break;
		case 4:
			string = bundle.getString("Statement");
			break;
		case 5:
			string = bundle.getString("Settlement");
			break;
		case 6:
			string = bundle.getString("CreditCardOnDemand");
			break;
		case 7:
			string = bundle.getString("WEBPortalCreditCardPayment");
			break;
		case 8:
			string = bundle.getString("ScheduledCreditCardPayment");
			break;
		case 9:
			string = bundle.getString("CardTestTransaction");
			break;
		default:
			string = "";
		}

        return string;
    }

	/**
	 * Also runs in its own committed transaction, so the response is stored even when the request
	 * row was committed earlier in a separate transaction.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void updateResponsePayment(long webServiceLogId, ResponseEntity<CardConnectAuthorizationResponseObject> resultObject) throws ServerArchipelException {
		pdWebServiceLog.updateResponseFromClient(webServiceLogId, resultObject);
	}
}
