/*
 * A JAX-WS handler that serializes each SOAP envelope passing through a client, in either
 * direction or as a fault, and logs it at info level with the call's logging data. Because it is a
 * prototype bean, each lookup gives a new instance, so each client keeps its own logging data.
 */
package obvatia.ws.util;

import obvatia.dto.ws.freedompay.LoggingDataDTO;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Writes the SOAP requests and answers of a web service client to the log, with what the call belongs to. */
@Component
@Scope("prototype")
public class SOAPLoggingHandler implements SOAPHandler<SOAPMessageContext> {

	private static final Logger logger = LogManager.getLogger();
	private LoggingDataDTO loggingDataDTO;

	public void setLoggingDataDTO(LoggingDataDTO loggingDataDTO) {
		this.loggingDataDTO = loggingDataDTO;
	}

	@Override
	public boolean handleMessage(SOAPMessageContext context) {
		log(context);
		// Returning true lets the handler chain and the call go on, so logging never stops a
		// message.
		return true;
	}

	@Override
	public boolean handleFault(SOAPMessageContext context) {
		log(context);
		return true;
	}

	private void log(SOAPMessageContext context) {
		// A missing direction property counts as inbound and is logged as a response.
		boolean outbound = Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			context.getMessage().writeTo(out);
			// The stream is logged through its toString, which decodes the bytes in the platform's
			// default charset; null logging data shows as null.
			logger.info("SOAP {} [{}]: {}", outbound ? "request" : "response", loggingDataDTO, out);
		} catch (Exception e) {
			logger.warn("Cannot log SOAP message", e);
		}
	}

	@Override
	public void close(MessageContext context) {
		// nothing to release
	}

	@Override
	public Set<QName> getHeaders() {
		return Collections.emptySet();
	}
}
