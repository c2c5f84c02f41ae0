/*
 * Maps the exceptions of mobile web-service calls to the string error codes sent back to the apps,
 * testing the known types in a fixed order and logging only the exceptions it does not recognise.
 */
package obvatia.bl.webservices.util;

import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidWebServiceWorkstationException;
import obvatia.exceptions.WebServicesException;

import org.apache.logging.log4j.LogManager;

/**
 * Helpers of the mobile web services.
 */
public final class HelperServiceWS {

	/**
	 * The class holds only static helpers, so the private constructor stops instances from being
	 * made.
	 */
	private HelperServiceWS() {
	}

	/**
	 * Maps an exception to the error code that the mobile apps know: the same codes as the
	 * assistants' login (1002 invalid user, 1003 inactive user, 1001 invalid workstation), the
	 * code of a WebServicesException, else GENERICERROR (logged, as the app learns nothing more).
	 */
	public static String parseException(Exception ex) {
		// The checks run top to bottom, so an exception that matches an earlier branch never
		// reaches the WebServicesException branch, even if it is also of that type.
		if (ex instanceof InvalidSysUserException) {
			return "1002";
		} else if (ex instanceof InactiveSysUserException) {
			return "1003";
		} else if (ex instanceof InvalidWebServiceWorkstationException) {
			return "1001";
		} else if (ex instanceof WebServicesException) {
			return ((WebServicesException) ex).getErrorCode();
		}
		// Only the fallback is logged, with its stack trace, because the returned code carries no
		// detail; the recognised cases return without logging.
		LogManager.getLogger(HelperServiceWS.class).error("Mobile call failed", ex);
		return "GENERICERROR";
	}
}
