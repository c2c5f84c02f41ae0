/* Stand-in for the USAePay SOAP client (com.usaepay.api.jaxws), which no registry serves: a
 * payment gateway is not rebuilt; every transaction is declined. */
package com.usaepay.api.jaxws;

/** What to run on a stored customer: command (sale, credit ...), amount, invoice and the caller. */
public class CustomerTransactionRequest {

	private String command;
	private String clientIP;
	private String software;
	private double amount;
	private String invoice;
	private String description;

	public String getCommand() { return command; }
	public void setCommand(String command) { this.command = command; }
	public String getClientIP() { return clientIP; }
	public void setClientIP(String clientIP) { this.clientIP = clientIP; }
	public String getSoftware() { return software; }
	public void setSoftware(String software) { this.software = software; }
	public double getAmount() { return amount; }
	public void setAmount(double amount) { this.amount = amount; }
	public String getInvoice() { return invoice; }
	public void setInvoice(String invoice) { this.invoice = invoice; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
