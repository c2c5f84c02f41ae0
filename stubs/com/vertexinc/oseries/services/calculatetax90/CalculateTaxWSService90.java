/* Stand-in for the Vertex O Series tax calculation client (com.vertexinc.oseries), which no registry
 * serves: the tax engine is not rebuilt; a quotation request gets an envelope without a quotation. */
package com.vertexinc.oseries.services.calculatetax90;

import com.vertexinc.oseries.services.types90.VertexEnvelope;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.handler.Handler;

/** The service at the given address; its port keeps the handler chain and answers without a quotation. */
public class CalculateTaxWSService90 {

	private final URL url;

	public CalculateTaxWSService90(URL url) {
		this.url = url;
	}

	public CalculateTaxWS90 getCalculateTax90() {
		return new Port(url);
	}

	private static class Port implements CalculateTaxWS90, BindingProvider, Binding {
		private final Map<String, Object> requestContext = new HashMap<>();
		private List<Handler> handlers = new ArrayList<>();

		Port(URL url) {
			requestContext.put(ENDPOINT_ADDRESS_PROPERTY, String.valueOf(url));
		}

		@Override
		public VertexEnvelope calculateTax90(VertexEnvelope request) {
			// Ignores the request and returns an empty envelope, where a JAX-WS port would send it
			// to the endpoint.
			return new VertexEnvelope();
		}

		@Override
		public Map<String, Object> getRequestContext() { return requestContext; }
		@Override
		public Map<String, Object> getResponseContext() { return new HashMap<>(); }
		@Override
		public Binding getBinding() { return this; }
		@Override
		public EndpointReference getEndpointReference() { return null; }
		@Override
		public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) { return null; }
		@Override
		public List<Handler> getHandlerChain() { return new ArrayList<>(handlers); }
		@Override
		public void setHandlerChain(List<Handler> chain) { handlers = new ArrayList<>(chain); }
		@Override
		public String getBindingID() { return "http://schemas.xmlsoap.org/wsdl/soap/http"; }
	}
}
