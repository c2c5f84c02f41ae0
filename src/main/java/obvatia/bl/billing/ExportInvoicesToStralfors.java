/*
 * Exposes an invoice export for one invoice job schedule as a Spring @Service; the call only
 * writes a warning naming the skipped exchange, and sends nothing and throws nothing.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the interface with the Stralfors print and mail service, an outside system that is not available here: each exchange
 * only logs that the system is not reachable and exchanges nothing.
 */
@Service
public class ExportInvoicesToStralfors implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	public void exportInvoices(long invoiceJobScheduleID) throws ServerArchipelException {
		notAvailable("export of invoices");
	}

	/**
	 * The warning text is built in this one place, with the exchange in the {} placeholder.
	 */
	private void notAvailable(String exchange) {
		logger.warn("the Stralfors print and mail service is not available: {} skipped", exchange);
	}
}
