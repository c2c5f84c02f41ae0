/*
 * Builds a printing engine report URL for one workstation. getReportURL copies the parameters into
 * a ReportEngineNew and looks up the workstation's report server cluster. It then points the
 * shared PrintingEngineManager singleton at that workstation and cluster and asks it to fill in
 * the URL. Failures come back as ServerArchipelException carrying the name of a
 * PrintingStatusCode.
 */
package obvatia.bl.printing;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The URL of a report of the printing engine for a workstation, as the LPS printing services ask for it. */
public final class LPSReportURL {

	private static final Logger logger = LogManager.getLogger();

	private LPSReportURL() {
	}

	/** The URL of the report with the parameters, on the report server cluster of the workstation. */
	public static String getReportURL(PDWorkstation pdWorkstation, String workstationCode, String reportName, Map<String, String> parameters)
			throws ServerArchipelException {
		ReportEngineNew ren = new ReportEngineNew(reportName);
		// Parameters are handed on in the map's iteration order; the callers pass a LinkedHashMap,
		// so that order is the order of insertion.
		parameters.forEach(ren::setParameter);
		Workstation workstation = new Workstation();
		workstation.setCode(workstationCode);
		try {
			workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(workstationCode));
		} catch (ServerArchipelException ex) {
			// The lookup's own exception is replaced by one with code FAILEDCLUSTER, so its
			// message and cause are not passed on.
			throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(),
					"Failed to get the report server cluster for workstation code: " + workstationCode);
		}
		// The singleton keeps the workstation and cluster as shared state. Setting them and asking
		// for the URL under one lock stops another call of this method from swapping the
		// workstation in between and getting a URL for the wrong cluster.
		synchronized (PrintingEngineManager.getInstance()) {
			PrintingEngineManager.getInstance().setWorkstationCode(workstation);
			PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
			try {
				PrintingEngineManager.getInstance().setReportURL(2, ren);
			} catch (Exception ex) {
				logger.error("An exception occurred while trying to get the URL for {}: {}", reportName, ex.getMessage(), ex);
				// Every failure here is rethrown with code FAILEDREPORTSRV and the original
				// message; the stack trace reaches only the log on the line above.
				throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(), "Failed to get the url. Reason: " + ex.getMessage());
			}
		}
		// Read after the lock is released; setReportURL has already filled ren, and ren is local
		// to this call.
		return ren.getReportURL();
	}
}
