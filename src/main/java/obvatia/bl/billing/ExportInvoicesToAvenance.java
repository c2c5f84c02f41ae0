/*
 * Exposes an invoice export by master account and date range as a Spring @Service; the call only
 * logs a warning naming the skipped exchange, and sends nothing, throws nothing and returns
 * nothing.
 */
package obvatia.bl.billing;

import java.util.Date;
import obvatia.bl.MethodObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the Avenance invoice interface, outside code or an outside system that is not available here: each call only logs
 * that it is not reachable and exchanges nothing.
 */
@Service
public class ExportInvoicesToAvenance implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	public void exportInvoicesToAvenance(ProxyCallbackProgressListener proxyPL, long masterAccountID, Date fromDate, Date toDate) throws ServerArchipelException {
		notAvailable("export of invoices");
	}

	/**
	 * The exchange text fills the {} placeholder, giving "...not available: export of invoices
	 * skipped".
	 */
	private void notAvailable(String exchange) {
		logger.warn("the Avenance invoice interface is not available: {} skipped", exchange);
	}
}
