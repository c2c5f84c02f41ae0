/*
 * Gives DecliningCreditCardGateway its gateway name and otherwise inherits all of its processing.
 */
package obvatia.bl.billing;

import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * Processes credit card transactions through the USAePay gateway. The gateway's client is outside code
 * that is not available: as a billing stand-in it answers every request as declined.
 */
@Service
public class ProcessCreditCardTransactionUSAEPay extends DecliningCreditCardGateway implements IABSInjectable {

	public ProcessCreditCardTransactionUSAEPay() {
		super("USAePay");
	}
}
