/* Stand-in for the EBizCharge SOAP client (soap.servicemodel.ebizcharge), which no registry serves:
 * the payment web forms are not rebuilt; no customer is added, no form is made and no payment is ever received. */
package soap.servicemodel.ebizcharge;

public class Payment {

	private String customerId;
	private String refNum;
	private double paidAmount;
	private String last4;
	private String paymentMethod;

	public String getCustomerId() { return customerId; }
	public void setCustomerId(String customerId) { this.customerId = customerId; }
	public String getRefNum() { return refNum; }
	public void setRefNum(String refNum) { this.refNum = refNum; }
	public double getPaidAmount() { return paidAmount; }
	public void setPaidAmount(double paidAmount) { this.paidAmount = paidAmount; }
	public String getLast4() { return last4; }
	public void setLast4(String last4) { this.last4 = last4; }
	public String getPaymentMethod() { return paymentMethod; }
	public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }
}
