/*
 * Runnable that asks ServerMgr to check the licence each time it is run.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.exceptions.ExceptionHandlerServer;

/** Checks, at the licence check interval, whether the server's licence has expired (ServerMgr.checkLicense logs it once). */
public class ServerLicenseCheckTimer implements Runnable {

	@Override
	public void run() {
		try {
			Main.getBean(ServerMgr.class).checkLicense();
		} catch (RuntimeException ex) {
			// Runtime failures are only logged, so an error does not escape run to its caller.
			ExceptionHandlerServer.handleWithLogOnly(ex, "Licence check");
		}
	}
}
