/* Stand-in for the USAePay SOAP client (com.usaepay.api.jaxws), which no registry serves: a
 * payment gateway is not rebuilt; every transaction is declined. */
package com.usaepay.api.jaxws;

public class SystemInfo {

	private String environment;
	private String apiVersion;
	private String datacenter;

	public String getEnvironment() { return environment; }
	public void setEnvironment(String environment) { this.environment = environment; }
	public String getApiVersion() { return apiVersion; }
	public void setApiVersion(String apiVersion) { this.apiVersion = apiVersion; }
	public String getDatacenter() { return datacenter; }
	public void setDatacenter(String datacenter) { this.datacenter = datacenter; }
}
