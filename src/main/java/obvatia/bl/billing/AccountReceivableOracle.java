/*
 * Each public exchange method ignores its PlantProcess, changes no data and throws nothing despite
 * the declared ServerArchipelException. It only writes one warning through notAvailable, naming
 * the exchange that was skipped.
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
 * Stand-in for the interface with the Oracle accounts receivable system, an outside system that is not available here: each exchange
 * only logs that the system is not reachable and exchanges nothing.
 */
@Service
public class AccountReceivableOracle implements MethodObject, IABSInjectable {

	/**
	 * LogManager.getLogger() with no argument names the logger after this class.
	 */
	private static final Logger logger = LogManager.getLogger();

	public void importOracleAccountReceivableLateCharge(PlantProcess plantProcess) throws ServerArchipelException {
		notAvailable("import of late charges");
	}

	public void exportOracleAccountReceivableCustomerInfo(PlantProcess plantProcess) throws ServerArchipelException {
		notAvailable("export of customer info");
	}

	public void exportOracleAccountReceivableInvoiceInfo(PlantProcess plantProcess) throws ServerArchipelException {
		notAvailable("export of invoice info");
	}

	private void notAvailable(String exchange) {
		// The {} placeholder is filled with the exchange text, such as 'export of invoice info',
		// at warn level.
		logger.warn("the Oracle accounts receivable system is not available: {} skipped", exchange);
	}
}
