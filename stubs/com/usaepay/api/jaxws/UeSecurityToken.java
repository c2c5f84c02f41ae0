/* Stand-in for the USAePay SOAP client (com.usaepay.api.jaxws), which no registry serves: a
 * payment gateway is not rebuilt; every transaction is declined. */
package com.usaepay.api.jaxws;

public class UeSecurityToken {

	private String clientIP;
	private String sourceKey;
	private UeHash pinHash;

	public String getClientIP() { return clientIP; }
	public void setClientIP(String clientIP) { this.clientIP = clientIP; }
	public String getSourceKey() { return sourceKey; }
	public void setSourceKey(String sourceKey) { this.sourceKey = sourceKey; }
	public UeHash getPinHash() { return pinHash; }
	public void setPinHash(UeHash pinHash) { this.pinHash = pinHash; }
}
