/* Stand-in for the EBizCharge SOAP client (soap.servicemodel.ebizcharge), which no registry serves:
 * the payment web forms are not rebuilt; no customer is added, no form is made and no payment is ever received. */
package soap.servicemodel.ebizcharge;

public class Customer {

	private String customerId;
	private String customerInternalId;
	private String companyName;
	private String email;

	public String getCustomerId() { return customerId; }
	public void setCustomerId(String customerId) { this.customerId = customerId; }
	public String getCustomerInternalId() { return customerInternalId; }
	public void setCustomerInternalId(String customerInternalId) { this.customerInternalId = customerInternalId; }
	public String getCompanyName() { return companyName; }
	public void setCompanyName(String companyName) { this.companyName = companyName; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
}
