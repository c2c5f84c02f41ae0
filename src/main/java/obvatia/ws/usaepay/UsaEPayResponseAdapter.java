/*
 * Builds a new transaction from the gateway response each time convert is called, taking only the
 * status, the amount and the reference.
 */
package obvatia.ws.usaepay;

import obvatia.bl.billing.CreditCardTransaction;

import com.usaepay.api.jaxws.TransactionResponse;

/**
 * The credit card transaction that a gateway answer describes: its reference number as profile
 * number, the authorized amount, and status 1 when approved (result code A), else 2.
 */
public class UsaEPayResponseAdapter<T extends CreditCardTransaction> implements IUsaEPayAdapter {

	private final TransactionResponse response;

	public UsaEPayResponseAdapter(TransactionResponse response) {
		this.response = response;
	}

	@Override
	public CreditCardTransaction convert() {
		CreditCardTransaction transaction = new CreditCardTransaction();
		// Calling equals on the literal lets a null result code fall through to status 2, like any
		// code other than A.
		transaction.setStatus("A".equals(response.getResultCode()) ? 1 : 2);
		transaction.setAmount(response.getAuthAmount());
		transaction.setProfileNumber(response.getRefNum() == null ? null : response.getRefNum().toString());
		return transaction;
	}
}
