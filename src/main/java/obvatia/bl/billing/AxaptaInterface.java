/*
 * Every public method here takes a PlantProcess it never reads, throws nothing although
 * ServerArchipelException is declared, and only logs a warning through notAvailable. No import or
 * export of payment conditions, work orders, invoices or products takes place.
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
 * Stand-in for the interface with the Axapta ERP system, an outside system that is not available here: each exchange
 * only logs that the system is not reachable and exchanges nothing.
 */
@Service
public class AxaptaInterface implements MethodObject, IABSInjectable {

	/**
	 * Named after this class by the no-argument LogManager.getLogger().
	 */
	private static final Logger logger = LogManager.getLogger();

	public void importPaymentConditionsFromFromAxapta(PlantProcess plantProcess) throws ServerArchipelException {
		notAvailable("import of payment conditions");
	}

	public void importWorkOrdersFromAxapta(PlantProcess plantProcess) throws ServerArchipelException {
		notAvailable("import of work orders");
	}

	public void exportInvoicesToAxapta(PlantProcess plantProcess) throws ServerArchipelException {
		notAvailable("export of invoices");
	}

	public void importProductsFromAxapta(PlantProcess plantProcess) throws ServerArchipelException {
		notAvailable("import of products");
	}

	private void notAvailable(String exchange) {
		// Logged at warn level, with {} replaced by the exchange text, such as 'import of
		// products'.
		logger.warn("the Axapta ERP system is not available: {} skipped", exchange);
	}
}
