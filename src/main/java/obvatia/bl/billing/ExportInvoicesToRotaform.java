/*
 * Offers two invoice export overloads as a Spring @Service: one by date range with a callback, and
 * one by a list of invoice IDs with a log flag. Both only log the same warning and send nothing.
 */
package obvatia.bl.billing;

import java.util.Date;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the Rotaform print service, outside code or an outside system that is not available here: each call only logs
 * that it is not reachable and exchanges nothing.
 */
@Service
public class ExportInvoicesToRotaform implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Callers must still handle the declared IOException, even though the body only logs.
	 */
	public void exportInvoices(CallbackObject pl, Date fromDate, Date toDate) throws ServerArchipelException, java.io.IOException {
		notAvailable("export of invoices");
	}

	public void exportInvoices(List<Long> invoiceIDs, boolean createLog) throws ServerArchipelException, java.io.IOException {
		notAvailable("export of invoices");
	}

	private void notAvailable(String exchange) {
		logger.warn("the Rotaform print service is not available: {} skipped", exchange);
	}
}
