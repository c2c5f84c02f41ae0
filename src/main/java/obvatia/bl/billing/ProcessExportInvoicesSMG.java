/*
 * Exports no invoices: exportInvoices logs a warning that names the exchange as skipped and
 * returns, leaving the plant process untouched.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the interface with the SMG invoice service, an outside system that is not available here: each exchange
 * only logs that the system is not reachable and exchanges nothing.
 */
@Service
public class ProcessExportInvoicesSMG implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * plantProcess is not read.
	 */
	public void exportInvoices(PlantProcess plantProcess) throws ServerArchipelException {
		notAvailable("export of invoices");
	}

	/**
	 * The argument only fills the {} placeholder of the warning.
	 */
	private void notAvailable(String exchange) {
		logger.warn("the SMG invoice service is not available: {} skipped", exchange);
	}
}
