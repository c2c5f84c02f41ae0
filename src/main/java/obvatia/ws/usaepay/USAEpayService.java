package obvatia.ws.usaepay;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.plant.PlantCreditCardEBC;

import com.usaepay.api.jaxws.CustomerTransactionRequest;
import com.usaepay.api.jaxws.GeneralFault_Exception;
import com.usaepay.api.jaxws.SystemInfo;
import com.usaepay.api.jaxws.TransactionResponse;
import com.usaepay.api.jaxws.UeHash;
import com.usaepay.api.jaxws.UeSecurityToken;
import com.usaepay.api.jaxws.UeSoapServerPortType;
import com.usaepay.api.jaxws.usaepay;

import java.math.BigInteger;
import java.net.MalformedURLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps the USAePay SOAP client with one security token that is built once in the constructor. If
 * that construction fails, client or token stays null and later calls fail with a
 * NullPointerException.
 */
public class USAEpayService {

	private static final Logger logger = LogManager.getLogger();

	UeSoapServerPortType client;
	UeSecurityToken token;
	private String version;

	/**
	 * Empty Constructor
	 */
	public USAEpayService() {

	}

	/**
	 * Obtain the connection with the usaEpay service
	 * 
	 * @param creditCardDto the plantCreditCardEBC dto that's used to authenticate
	 * @param version the general version of the WS used
	 */
	public <T extends PersistentObject> USAEpayService(T creditCardDto, final String version) {
		// Throws ClassCastException for any PersistentObject that is not a PlantCreditCardEBC,
		// despite the generic signature.
		PlantCreditCardEBC cc = (PlantCreditCardEBC)creditCardDto;
		String apiURL = cc.getTestApi();
		String sourceKey = cc.getSourceKey();
		String pinHashString = cc.getPinCode();
		String clientIP = cc.getClientIP();
		long seed = cc.getID();
		try {
			this.version = version;
			// When a test API URL is configured it overrides the library's default endpoint; when
			// it is null the default endpoint is used.
			client = apiURL != null ? usaepay.getClient(apiURL) : usaepay.getClient();

			// Creates a token
			token = new UeSecurityToken();
			token.setClientIP(clientIP);
			token.setSourceKey(sourceKey);

			UeHash hash = new UeHash();
			// The pin code is passed through unchanged as the SHA1 hash value, with the record ID
			// as the seed. The stored pin code must already be the hash that matches that seed.
			hash.setType("SHA1");
			hash.setSeed(String.valueOf(seed));
			hash.setHashValue(pinHashString);

			token.setPinHash(hash);
		} catch (MalformedURLException e) {
			logger.error("URL is malformed!", e);
		} catch (Exception e) {
			logger.error("",e);
		}
	}

	/**
	 * 
	 * Call to the service run customer transaction
	 * 
	 * @param cctransaction the CCTransaction that will be performed, has the amount, sale type and profile number
	 * @return returns the response data adapted to a CreditCardTransaction object
	 * @throws Exception
	 */
	public <T extends  CreditCardTransaction> T runCustomerTransaction(T cctransaction) throws Exception {
		TransactionResponse response = null;
		// Adapt the CCTransaction
		try {
			// new BigInteger throws NumberFormatException if the profile number is not numeric.
			// The second argument is always zero.
			response = client.runCustomerTransaction(token, new BigInteger(cctransaction.getProfileNumber()), BigInteger.valueOf(0), createCustomerTransactionRequest(cctransaction));
		} catch (GeneralFault_Exception e) {
			// Only the fault's message and cause are kept; its stack trace is lost.
			throw new Exception(e.getMessage(), e.getCause());
		}
		// Send Response and convert to a Credit Card transaction
		IUsaEPayAdapter adaptedResponse = new UsaEPayResponseAdapter<T>(response);
		return (T) adaptedResponse.convert();

	}
	/**
	 * Call the service to perform a refund
	 * 
	 * @throws Exception
	 */
	public <T extends  CreditCardTransaction> T runRefundTransaction(BigInteger transactionRefNum, Double amount) throws Exception {
		TransactionResponse response = null;
		try {
			response = client.refundTransaction(token, transactionRefNum, amount);
		} catch (GeneralFault_Exception e) {
			throw new Exception(e.getMessage(), e.getCause());
		}
		IUsaEPayAdapter adaptedResponse = new UsaEPayResponseAdapter<T>(response);
		return (T) adaptedResponse.convert();

	}
	/**
	 * Test whether the security token is valid
	 * @return the system Info of the token (Ambient, datacentre and version)
	 * @throws Exception
	 */
	public String testSecurityToken() throws Exception{
		SystemInfo response = null;
		try {
			response = client.getSystemInfo(token);
		} catch (GeneralFault_Exception e) {
			throw new Exception(e.getMessage(), e.getCause());
		}
		return response.getEnvironment()+";"+response.getApiVersion()+";"+response.getDatacenter();
	}



	/**
	 * Creates a request of customer transaction from a CreditCardTransaction Object
	 */
	private <T extends CreditCardTransaction> CustomerTransactionRequest createCustomerTransactionRequest(T ccTransaction){
		// Every customer transaction is sent as a "sale". If the token has no client IP set, the
		// toString() call throws.
		IUsaEPayAdapter request = new UsaEPayRequestAdapter<T>(ccTransaction, "sale", token.getClientIP().toString(), this.version);
		return (CustomerTransactionRequest)request.convert();

	}	
}
