/*
 * Exports nothing: export logs a warning that names the exchange as skipped and reports success,
 * so scheduled callers go on as if the export ran.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the interface with the point-of-sale financial system, an outside system that is not available here: each exchange
 * only logs that the system is not reachable and exchanges nothing.
 */
@Service
public class PosFinancialInterface implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * exportType and plant are not read; it always returns true.
	 */
	public boolean export(int exportType, Plant plant) throws ServerArchipelException {
		notAvailable("financial export");
		return true;
	}

	/**
	 * The argument only fills the {} placeholder of the warning.
	 */
	private void notAvailable(String exchange) {
		logger.warn("the point-of-sale financial system is not available: {} skipped", exchange);
	}
}
