/*
 * Wraps the eBizCharge SOAP service for web payments: the constructor builds the port from a WSDL
 * on the classpath and a security token from decrypted plant credentials, and each later call
 * reuses that port and token. Each method converts local objects through an adapter, calls one
 * service operation and turns failures into a WebPaymentProcessException carrying a message from
 * the resource bundle. It registers or finds customers, fetches a hosted form URL and searches
 * payments received through that form.
 */
package obvatia.ws.usaepay.web;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.exceptions.WebPaymentProcessException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.ws.usaepay.web.adapter.CustomerAdapter;
import obvatia.ws.usaepay.web.adapter.EbizWebFormAdapter;
import obvatia.ws.usaepay.web.adapter.PaymentAdapter;
import obvatia.ws.usaepay.web.domain.EbizWebFormDto;
import obvatia.ws.usaepay.web.domain.PaymentDto;

import java.net.URL;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import soap.servicemodel.ebizcharge.ArrayOfPayment;
import soap.servicemodel.ebizcharge.ArrayOfSearchFilter;
import soap.servicemodel.ebizcharge.CustomerResponse;
import soap.servicemodel.ebizcharge.EBizService;
import soap.servicemodel.ebizcharge.EbizWebForm;
import soap.servicemodel.ebizcharge.IeBizService;
import soap.servicemodel.ebizcharge.Payment;
import soap.servicemodel.ebizcharge.SearchFilter;
import soap.servicemodel.ebizcharge.SecurityToken;

public class USAEPayWebClient {
	
	/**
	 * When addCustomer gets this error code back, it fetches the already registered customer
	 * instead of failing.
	 */
	public static final int ERROR_CODE_CUSTOMER_EXISTS = 2;

	private IeBizService eBizService;
	private SecurityToken securityToken;
	private ABSResourceBundle res;

	public USAEPayWebClient(PlantCreditCardEBC plantCreditCardEBC) throws Exception {

		// Read through the thread's context class loader, so the WSDL must be packaged as a
		// resource named eBizService.wsdl; if it is absent this URL is null.
		URL wsdlLocation = Thread.currentThread().getContextClassLoader().getResource("eBizService.wsdl");
		EBizService service = new EBizService(wsdlLocation);
		eBizService = service.getEBizService();

		securityToken = new SecurityToken();
		// Environment 1 uses the production credentials, anything else the test ones
		if(plantCreditCardEBC.getEnvironment() == 1) {
			// Each stored credential is decrypted before use, and the token then carries all three
			// values on every call.
			securityToken.setSecurityId(ABSCripto.decryptPassword(plantCreditCardEBC.getSecurityID()));
			securityToken.setUserId(ABSCripto.decryptPassword(plantCreditCardEBC.getUserID()));
			securityToken.setPassword(ABSCripto.decryptPassword(plantCreditCardEBC.getPassword()));
		} else {
			securityToken.setSecurityId(ABSCripto.decryptPassword(plantCreditCardEBC.getTestSecurityID()));
			securityToken.setUserId(ABSCripto.decryptPassword(plantCreditCardEBC.getTestUserID()));
			securityToken.setPassword(ABSCripto.decryptPassword(plantCreditCardEBC.getTestPassword()));
		}
		// Loaded last, so an exception earlier in the constructor throws before the bundle exists;
		// every error message below reads from it.
		res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");
	}

	/**
	 * Returns the service's internal id for the customer, either newly created or, when the
	 * service reports the customer exists, the id of the existing record.
	 */
	public String addCustomer(Customer customer) throws WebPaymentProcessException {
		CustomerAdapter customerAdapter = new CustomerAdapter();
		String customerInternalId = null;
		// Conversion runs outside the try, so an adapter exception reaches the caller unwrapped.
		soap.servicemodel.ebizcharge.Customer webCustomer = customerAdapter.convert(customer);
		try {
			CustomerResponse response = eBizService.addCustomer(securityToken, webCustomer);

			// A null or empty error text counts as success.
			if(response.getError() == null || response.getError().isEmpty())
				customerInternalId = response.getCustomerInternalId();
			else if(response.getErrorCode() == ERROR_CODE_CUSTOMER_EXISTS){
                // The existing record is looked up by customer number as text, e.g. number 1042 is
                // sent as "1042".
                soap.servicemodel.ebizcharge.Customer ebizCustomer = 
                		eBizService.getCustomer(securityToken, String.valueOf(customer.getNumber()), null);
                customerInternalId = ebizCustomer.getCustomerInternalId();
            } else
            	throw new WebPaymentProcessException(res.getString("msgExceptionOccurredWhileTryingToAddCustomer"), 
                		response.getErrorCode() + " / " + response.getError());
			
			return customerInternalId;
		} catch (Exception exc) {
			// This also catches the exception thrown in the else branch above, so that one reaches
			// the caller wrapped again, with its message as the outer message.
			throw new WebPaymentProcessException(exc.getMessage(), exc);
		}
	}

	public String getEbizWebFormURL(EbizWebFormDto ebizWebFormDto) throws WebPaymentProcessException {
		EbizWebFormAdapter ebizWebFormAdapter = new EbizWebFormAdapter();
		// Conversion runs outside the try, so adapter failures are not wrapped.
		EbizWebForm ebizWebForm = ebizWebFormAdapter.convert(ebizWebFormDto);
		try {
			return eBizService.getEbizWebFormURL(securityToken, ebizWebForm);
		} catch (Exception exc) {
			// Bundle text and service message are passed as separate arguments here, unlike the
			// search below, which joins them.
			throw new WebPaymentProcessException(res.getString("msgExceptionOccurredWhileTryingToGetEbizWebFormURL"), 
					exc.getMessage(), exc);
		}
	}

	/**
	 * Returns payments for one customer and one transaction lookup key made between the given time
	 * and one minute after now, each converted to a PaymentDto.
	 */
	public List<PaymentDto> searchEbizWebFormReceivedPayments(long customerNumber, 
			Timestamp fromPaymentRequestDateTime, 
			long transactionLookupKey) throws WebPaymentProcessException {
		List<PaymentDto> paymentList = new ArrayList<PaymentDto>();
		try {
			ArrayOfSearchFilter searchFilters = new ArrayOfSearchFilter();
			SearchFilter searchFilter = new SearchFilter();
			// Single equality filter on the lookup key, e.g. key 77 is sent as "77".
			searchFilter.setFieldName("TransactionLookupKey");
			searchFilter.setComparisonOperator("eq");
			searchFilter.setFieldValue(String.valueOf(transactionLookupKey));
			searchFilters.getSearchFilter().add(searchFilter);
			// The upper bound is now plus one minute, so payments recorded up to a minute past the
			// call still fall inside the range.
			ArrayOfPayment payments = eBizService.searchEbizWebFormReceivedPayments(
					securityToken, 
					String.valueOf(customerNumber), 
					ABSServerUtils.fromTimestampToXMLGregorianCalendar(fromPaymentRequestDateTime), 
					ABSServerUtils.fromTimestampToXMLGregorianCalendar(Timestamp.valueOf(LocalDateTime.now().plusMinutes(1))), 
					searchFilters, 0, 1000, null);
			PaymentAdapter paymentAdapter = new PaymentAdapter();
			// When the service returns no payment, the list stays empty.
			for(Payment payment : payments.getPayment())
				paymentList.add(paymentAdapter.convert(payment));
			return paymentList;
		} catch (Exception exc) {
			// The bundle text and the exception message are joined with no separator.
			throw new WebPaymentProcessException(res.getString("msgExceptionOccurredWhileTryingToSearchEbizWebFormReceivedPayments") + exc.getMessage(), exc);
		}
	}

}
