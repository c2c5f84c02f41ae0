/* Stand-in for the EBizCharge SOAP client (soap.servicemodel.ebizcharge), which no registry serves:
 * the payment web forms are not rebuilt; no customer is added, no form is made and no payment is ever received. */
package soap.servicemodel.ebizcharge;

import java.net.URL;

import javax.xml.datatype.XMLGregorianCalendar;

/** The service; its stand-in port refuses customers and forms and finds no payments. */
public class EBizService {

	public EBizService(URL wsdlLocation) {
	}

	public IeBizService getEBizService() {
		return new IeBizService() {
			@Override
			public CustomerResponse addCustomer(SecurityToken token, Customer customer) {
				CustomerResponse r = new CustomerResponse();
				r.setError("No payment service is connected");
				r.setErrorCode(1);
				return r;
			}

			@Override
			public Customer getCustomer(SecurityToken token, String customerId, String customerInternalId) {
				throw new IllegalStateException("No payment service is connected");
			}

			@Override
			public String getEbizWebFormURL(SecurityToken token, EbizWebForm form) {
				throw new IllegalStateException("No payment service is connected");
			}

			@Override
			public ArrayOfPayment searchEbizWebFormReceivedPayments(SecurityToken token, String customerId, XMLGregorianCalendar from,
					XMLGregorianCalendar to, ArrayOfSearchFilter filters, int start, int limit, String sort) {
				return new ArrayOfPayment();
			}
		};
	}
}
