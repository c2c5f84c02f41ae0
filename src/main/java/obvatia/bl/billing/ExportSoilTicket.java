/*
 * Exposes an export of soil tickets for route control IDs and a dialog code as a Spring @Service;
 * the call only logs a warning and sends nothing.
 */
package obvatia.bl.billing;

import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the soil ticket terminals, outside code or an outside system that is not available here: each call only logs
 * that it is not reachable and exchanges nothing.
 */
@Service
public class ExportSoilTicket implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	public void exportSoilTicketsFromRouteControlList(CallbackObject pl, List<Long> routeControlIDs, String dialogCode) throws ServerArchipelException {
		notAvailable("export of soil tickets");
	}

	/**
	 * Logs at WARN level with the exchange in the {} placeholder; nothing is thrown.
	 */
	private void notAvailable(String exchange) {
		logger.warn("the soil ticket terminals is not available: {} skipped", exchange);
	}
}
