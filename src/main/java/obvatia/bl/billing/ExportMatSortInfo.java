/*
 * Exposes an export of mat sorting info for a list of route controls as a Spring @Service; the
 * call only writes a warning naming the skipped exchange, and sends nothing.
 */
package obvatia.bl.billing;

import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the mat sorting system, outside code or an outside system that is not available here: each call only logs
 * that it is not reachable and exchanges nothing.
 */
@Service
public class ExportMatSortInfo implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	public void exportMatSortInfo(ProxyCallbackProgressListener proxyPL, List<RouteControl> routes) throws ServerArchipelException {
		notAvailable("export of mat sorting info");
	}

	/**
	 * The exchange text fills the {} placeholder, and no exception reaches the caller.
	 */
	private void notAvailable(String exchange) {
		logger.warn("the mat sorting system is not available: {} skipped", exchange);
	}
}
