/*
 * Chooses the card processing bean on each call from the CREDITCARDGATEWAY setting, so a changed
 * setting takes effect on the next lookup.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.ProcessCreditCardTransactionsInterface;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

/**
 * Picks the credit card processing of the gateway that the CREDITCARDGATEWAY setting names: 1 USAePay,
 * 2 Orbital, 3 CardConnect.
 */
public final class ProcessCreditCardTransactionsFactory {

	private ProcessCreditCardTransactionsFactory() {
	}

	public static ProcessCreditCardTransactionsInterface getProcessCreditCardTransaction() throws ServerArchipelException {
		// Read fresh from SystemSettingsAndModulesMgr on each call; nothing is cached.
		int gateway = Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue("CREDITCARDGATEWAY");
		// Any value other than 2 or 3, including 1, 0 or an unset setting, falls to the default
		// branch.
		switch (gateway) {
			case 2:
				return Main.getBean(ProcessCreditCardTransactionOrbital.class);
			case 3:
				// Cast because getBean returns the bean's own class; if that bean does not
				// implement the interface, this throws ClassCastException.
				return (ProcessCreditCardTransactionsInterface) Main.getBean(ProcessPaymentFromWebForCardConnect.class);
			default:
				return Main.getBean(ProcessCreditCardTransactionUSAEPay.class);
		}
	}
}
