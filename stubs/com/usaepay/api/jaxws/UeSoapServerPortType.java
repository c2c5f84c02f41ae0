/* Stand-in for the USAePay SOAP client (com.usaepay.api.jaxws), which no registry serves: a
 * payment gateway is not rebuilt; every transaction is declined. */
package com.usaepay.api.jaxws;

import java.math.BigInteger;

public interface UeSoapServerPortType {

	TransactionResponse runCustomerTransaction(UeSecurityToken token, BigInteger custNum, BigInteger paymentMethodID,
			CustomerTransactionRequest parameters) throws GeneralFault_Exception;

	TransactionResponse refundTransaction(UeSecurityToken token, BigInteger refNum, Double amount) throws GeneralFault_Exception;

	SystemInfo getSystemInfo(UeSecurityToken token) throws GeneralFault_Exception;
}
