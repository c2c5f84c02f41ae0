/* Stand-in for the EBizCharge SOAP client (soap.servicemodel.ebizcharge), which no registry serves:
 * the payment web forms are not rebuilt; no customer is added, no form is made and no payment is ever received. */
package soap.servicemodel.ebizcharge;

public class CustomerResponse {

	private String customerInternalId;
	private String error;
	private int errorCode;

	public String getCustomerInternalId() { return customerInternalId; }
	public void setCustomerInternalId(String customerInternalId) { this.customerInternalId = customerInternalId; }
	public String getError() { return error; }
	public void setError(String error) { this.error = error; }
	public int getErrorCode() { return errorCode; }
	public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
}
