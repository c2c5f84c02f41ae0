/*
 * Answers web payment form calls without contacting any service. Each call logs a warning that
 * names the exchange as skipped. The form URL and payment info calls return null, and the two
 * payment calls return a DTOPaymentInfo whose message is "Declined". None of the arguments are
 * read.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebPaymentProcessException;
import obvatia.spring.IABSInjectable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the USAePay/EBizCharge web payment form (a billing service: it declines), outside code or an outside system that is not available here: each call only logs
 * that it is not reachable and exchanges nothing.
 */
@Service
public class ProcessCreditCardTransactionUSAEPayWeb implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Returns null, so callers must check before using the URL.
	 */
	public DTONumber getEbizWebFormURL(DTOCardPaymentRequest request) throws WebPaymentProcessException {
		notAvailable("web form");
		return null;
	}

	/**
	 * Returns null, not an empty info object.
	 */
	public DTOCardPaymentInfo getPaymentInfo(DTOCardPaymentRequest request) throws ServerArchipelException {
		notAvailable("payment info");
		return null;
	}

	/**
	 * The customer, lookup key and web user are not read; the result is always the same decline.
	 */
	public DTOPaymentInfo processEBIZPayment(Customer customer, long transactionLookupKey, long webUserID) throws ServerArchipelException {
		notAvailable("payment");
		return declined();
	}

	/**
	 * Returns the same decline as processEBIZPayment, whatever the amount.
	 */
	public DTOPaymentInfo processingPaymentDeclined(Customer customer, long transactionLookupKey, long transRefNum, double authAmount) throws ServerArchipelException {
		notAvailable("declined payment");
		return declined();
	}

	/**
	 * A new object on each call, so callers may change it freely.
	 */
	private static DTOPaymentInfo declined() {
		DTOPaymentInfo info = new DTOPaymentInfo();
		info.setMessage("Declined");
		return info;
	}

	private void notAvailable(String exchange) {
		logger.warn("the USAePay/EBizCharge web payment form (a billing service: it declines) is not available: {} skipped", exchange);
	}
}
