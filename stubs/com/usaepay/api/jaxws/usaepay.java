/* Stand-in for the USAePay SOAP client (com.usaepay.api.jaxws), which no registry serves: a
 * payment gateway is not rebuilt; every transaction is declined. */
package com.usaepay.api.jaxws;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;

/** Makes the gateway clients; the stand-in client declines every sale and refund. */
public class usaepay {

	private usaepay() {
	}

	public static UeSoapServerPortType getClient() throws MalformedURLException {
		return getClient("https://localhost/soap/gate");
	}

	public static UeSoapServerPortType getClient(String url) throws MalformedURLException {
		new URL(url);
		return new UeSoapServerPortType() {
			@Override
			public TransactionResponse runCustomerTransaction(UeSecurityToken token, BigInteger custNum, BigInteger paymentMethodID,
					CustomerTransactionRequest parameters) {
				return declined();
			}

			@Override
			public TransactionResponse refundTransaction(UeSecurityToken token, BigInteger refNum, Double amount) {
				return declined();
			}

			@Override
			public SystemInfo getSystemInfo(UeSecurityToken token) {
				SystemInfo info = new SystemInfo();
				info.setEnvironment("stand-in");
				info.setApiVersion("0");
				info.setDatacenter("none");
				return info;
			}
		};
	}

	private static TransactionResponse declined() {
		TransactionResponse r = new TransactionResponse();
		r.setResult("Declined");
		r.setResultCode("D");
		r.setError("Declined: no payment gateway is connected");
		r.setErrorCode(BigInteger.ZERO);
		r.setRefNum(BigInteger.ZERO);
		return r;
	}
}
