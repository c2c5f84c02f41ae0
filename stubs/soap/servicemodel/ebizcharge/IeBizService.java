/* Stand-in for the EBizCharge SOAP client (soap.servicemodel.ebizcharge), which no registry serves:
 * the payment web forms are not rebuilt; no customer is added, no form is made and no payment is ever received. */
package soap.servicemodel.ebizcharge;

import javax.xml.datatype.XMLGregorianCalendar;

public interface IeBizService {

	CustomerResponse addCustomer(SecurityToken token, Customer customer);

	Customer getCustomer(SecurityToken token, String customerId, String customerInternalId);

	String getEbizWebFormURL(SecurityToken token, EbizWebForm form);

	ArrayOfPayment searchEbizWebFormReceivedPayments(SecurityToken token, String customerId, XMLGregorianCalendar from,
			XMLGregorianCalendar to, ArrayOfSearchFilter filters, int start, int limit, String sort);
}
