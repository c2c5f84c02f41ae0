/* Stand-in for the USAePay SOAP client (com.usaepay.api.jaxws), which no registry serves: a
 * payment gateway is not rebuilt; every transaction is declined. */
package com.usaepay.api.jaxws;

public class GeneralFault_Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public GeneralFault_Exception(String message) {
		super(message);
	}
}
