/*
 * Contacts no card gateway: each card call logs a warning that names the exchange as skipped and
 * returns a new, empty ResponseDTO. The customer and card arguments are never read.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.dto.ws.freedompay.BillToCustomerDTO;
import obvatia.dto.ws.freedompay.ResponseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the FreedomPay card gateway (a billing service: it declines), outside code or an outside system that is not available here: each call only logs
 * that it is not reachable and exchanges nothing.
 */
@Service
public class ProcessCreditCardTransactionFreedomPay implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Returns a fresh ResponseDTO rather than null, so callers can read it without a null check.
	 */
	public ResponseDTO processNewCard(BillToCustomerDTO billToCustomer, CustomerCreditCard card) throws ServerArchipelException {
		notAvailable("new card");
		return new ResponseDTO();
	}

	/**
	 * Same as processNewCard apart from the name in the warning.
	 */
	public ResponseDTO processTestCard(BillToCustomerDTO billToCustomer, CustomerCreditCard card) throws ServerArchipelException {
		notAvailable("test card");
		return new ResponseDTO();
	}

	/**
	 * The argument only fills the {} placeholder of the warning.
	 */
	private void notAvailable(String exchange) {
		logger.warn("the FreedomPay card gateway (a billing service: it declines) is not available: {} skipped", exchange);
	}
}
