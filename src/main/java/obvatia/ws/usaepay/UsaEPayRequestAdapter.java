/*
 * Holds a transaction together with the command, client IP and software version fixed at
 * construction. Each convert call builds a new gateway request from them.
 */
package obvatia.ws.usaepay;

import obvatia.bl.billing.CreditCardTransaction;

import com.usaepay.api.jaxws.CustomerTransactionRequest;

/** The gateway request (command, amount, caller) that runs a credit card transaction on a stored customer. */
public class UsaEPayRequestAdapter<T extends CreditCardTransaction> implements IUsaEPayAdapter {

	private final T transaction;
	private final String command;
	private final String clientIP;
	private final String version;

	public UsaEPayRequestAdapter(T transaction, String command, String clientIP, String version) {
		this.transaction = transaction;
		this.command = command;
		this.clientIP = clientIP;
		this.version = version;
	}

	@Override
	public CustomerTransactionRequest convert() {
		CustomerTransactionRequest request = new CustomerTransactionRequest();
		request.setCommand(command);
		request.setClientIP(clientIP);
		request.setSoftware(version);
		request.setAmount(transaction.getAmount());
		// The invoice is the transaction ID as decimal text, so ID 1234 is sent as 1234; the
		// amount and ID are read when convert runs, not at construction.
		request.setInvoice(String.valueOf(transaction.getID()));
		return request;
	}
}
