/* Stand-in for the USAePay SOAP client (com.usaepay.api.jaxws), which no registry serves: a
 * payment gateway is not rebuilt; every transaction is declined. */
package com.usaepay.api.jaxws;

public class UeHash {

	private String type;
	private String seed;
	private String hashValue;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getSeed() { return seed; }
	public void setSeed(String seed) { this.seed = seed; }
	public String getHashValue() { return hashValue; }
	public void setHashValue(String hashValue) { this.hashValue = hashValue; }
}
