/* Stand-in for the USAePay SOAP client (com.usaepay.api.jaxws), which no registry serves: a
 * payment gateway is not rebuilt; every transaction is declined. */
package com.usaepay.api.jaxws;

import java.math.BigInteger;

/** The gateway's answer: result (Approved, Declined, Error), its code (A, D, E), reference and error. */
public class TransactionResponse {

	private String result;
	private String resultCode;
	private BigInteger refNum;
	private String authCode;
	private double authAmount;
	private String error;
	private BigInteger errorCode;

	public String getResult() { return result; }
	public void setResult(String result) { this.result = result; }
	public String getResultCode() { return resultCode; }
	public void setResultCode(String resultCode) { this.resultCode = resultCode; }
	public BigInteger getRefNum() { return refNum; }
	public void setRefNum(BigInteger refNum) { this.refNum = refNum; }
	public String getAuthCode() { return authCode; }
	public void setAuthCode(String authCode) { this.authCode = authCode; }
	public double getAuthAmount() { return authAmount; }
	public void setAuthAmount(double authAmount) { this.authAmount = authAmount; }
	public String getError() { return error; }
	public void setError(String error) { this.error = error; }
	public BigInteger getErrorCode() { return errorCode; }
	public void setErrorCode(BigInteger errorCode) { this.errorCode = errorCode; }
}
