/*
 * Calls a remote tax calculation SOAP service and turns its answer or its fault into something the
 * caller can use. The service URL comes from the `VERTEXTAXURL` system setting, and a new service
 * client and port are built on every call. Before the request is sent, `addLoggingHandler` appends
 * a SOAP logging handler to the port's binding, so the exchange passes through it. A SOAP fault is
 * parsed for its `rootCause` and `exceptionType` detail elements and rethrown as a
 * `VertexCustomException`. A malformed URL is handled here, and the method then returns null.
 */
package obvatia.ws.vertex;

import obvatia.bl.Main;
import obvatia.dto.ws.freedompay.LoggingDataDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.VertexCustomException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.ws.util.SOAPLoggingHandler;

import com.vertexinc.oseries.services.calculatetax90.CalculateTaxWS90;
import com.vertexinc.oseries.services.calculatetax90.CalculateTaxWSService90;
import com.vertexinc.oseries.services.types90.QuotationResponseType;
import com.vertexinc.oseries.services.types90.VertexEnvelope;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class VertexCalculateTaxWSClient {

	/**
	 * Sends the envelope to the Vertex calculate tax service and returns the
	 * quotation response.
	 * 
	 * @param loggingDataDTO
	 *            Data used by the SOAP logging handler
	 * @param envelope
	 *            The request envelope
	 * @return The quotation response, or null if the service URL is invalid
	 * @throws ServerArchipelException
	 * @throws TransformerException
	 * @throws TransformerFactoryConfigurationError
	 */
	public QuotationResponseType getQuotationResponse(LoggingDataDTO loggingDataDTO, VertexEnvelope envelope)
			throws ServerArchipelException, TransformerException, TransformerFactoryConfigurationError
	{
		
		try {

			// The setting is read on every call, so a change to the setting applies to the next
			// request without a restart.
			CalculateTaxWSService90 webServiceClient = new CalculateTaxWSService90(new URL(Main.getBean(SystemSettingsAndModulesMgr.class).getStringSettingValue("VERTEXTAXURL")));
			CalculateTaxWS90 webServiceSoap = webServiceClient.getCalculateTax90();
			// This must run before `calculateTax90`, because handlers added after the call would
			// not see this request.
			addLoggingHandler(loggingDataDTO, webServiceSoap);

			VertexEnvelope responseEnvelope = webServiceSoap.calculateTax90(envelope);
			return responseEnvelope.getQuotationResponse();

		} catch (MalformedURLException e) {

			// After handling, control falls through to the final `return null`, so the caller gets
			// null rather than an exception.
			ExceptionHandlerServer
					.handle(e,
							ABSResourceBundle.getBundle("MaintainInvoices_Res")
									.getString("msgWSDLLocationNotSet"));
		} catch (SOAPFaultException soe) {
			ExceptionHandlerServer.addToLog("Error getting Vertex Quotation Response: " + soe.getMessage());
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			DOMResult result = new DOMResult();
			// An empty string allows no protocols, so transforming the fault detail cannot fetch
			// external DTDs or stylesheets.
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

			// The identity transform copies the fault detail into a new DOM `Document`, which can
			// then be searched by tag name.
			transformerFactory.newTransformer()
					.transform(new DOMSource(soe.getFault().getDetail()), result);

			NodeList nlRootCause = ((Document) result.getNode()).getElementsByTagName("rootCause");
			NodeList nlExceptionType = ((Document) result.getNode()).getElementsByTagName("exceptionType");
			// Only the first `rootCause` and `exceptionType` elements are used, so the detail must
			// contain at least one of each. The original fault is kept as the cause.
			throw new VertexCustomException(nlRootCause.item(0).getTextContent(),
					nlExceptionType.item(0).getTextContent(), soe);

		}

		return null;
	}

	
	/**
	 * Appends the logging handler bean, carrying this request's logging data, to the port's
	 * handler chain. The chain is read, extended and written back, because changing the list alone
	 * does not install the handler on the binding.
	 */
	private void addLoggingHandler(LoggingDataDTO loggingDataDTO, CalculateTaxWS90 webServiceSoap) throws ServerArchipelException {
		
		List<Handler> handlerChain = ((BindingProvider) webServiceSoap).getBinding().getHandlerChain();
		SOAPLoggingHandler soapLoggingHandler = Main.getBean(SOAPLoggingHandler.class);
		soapLoggingHandler.setLoggingDataDTO(loggingDataDTO);
		handlerChain.add(soapLoggingHandler);
		((BindingProvider) webServiceSoap).getBinding().setHandlerChain(handlerChain);
	}
}
