/* Stand-in for the EBizCharge SOAP client (soap.servicemodel.ebizcharge), which no registry serves:
 * the payment web forms are not rebuilt; no customer is added, no form is made and no payment is ever received. */
package soap.servicemodel.ebizcharge;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfPayment {

	private final List<Payment> payment = new ArrayList<>();

	public List<Payment> getPayment() { return payment; }
}
