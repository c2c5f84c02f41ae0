/*
 * Sends nothing: exportToTeapps writes one warning with the number of invoices passed and returns,
 * leaving proxyPL untouched.
 */
package obvatia.bl.billing.teapps;

import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the TEAPPS invoice exchange, an outside system that is not available here: the export only
 * logs the invoices that it would send.
 */
@Service
public class TeappsExport implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	public void exportToTeapps(ProxyCallbackProgressListener proxyPL, List invoices) throws ServerArchipelException {
		// A null list is logged as 0 invoices rather than failing; no exception is thrown for any
		// input.
		logger.warn("TEAPPS is not available: {} invoices not exported", invoices == null ? 0 : invoices.size());
	}
}
