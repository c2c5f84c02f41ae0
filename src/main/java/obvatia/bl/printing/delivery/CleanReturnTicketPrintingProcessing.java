/*
 * Builds the URL of the clean return ticket report for one weighing transaction. The transaction
 * ID goes into a one-element parameter list, which ReportParamCreator turns into a report run ID.
 * A ReportEngineNew for CleanReturnTicket.rpt receives the run ID, the transaction ID, the
 * language's numeric ID and the reprint flag. After the workstation's report server cluster is
 * found, the URL is requested from the shared PrintingEngineManager under its lock. Failures are
 * rethrown as ServerArchipelException with codes NOLANGUAGE, FAILEDCLUSTER or FAILEDREPORTSRV.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.printing.PrintingStatusCode;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.customer.PDLanguage;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.rest.printing.dtos.LPSCleanReturnTicketDTO;
import obvatia.spring.IABSInjectable;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class CleanReturnTicketPrintingProcessing implements MethodObject, IABSInjectable {

	protected final Logger logger = LogManager.getLogger();

	/**
	 * Used by getLanguage; null from it means the business unit has no language.
	 */
	private PDLanguage pdLanguage;
	/**
	 * Used by getWorkstation to find the report server cluster for a workstation code.
	 */
	private PDWorkstation pdWorkstation;

	public String getPDFCleanReturnTicket(LPSCleanReturnTicketDTO dto) throws ServerArchipelException {
		List<ReportParam> parameters = getReportParameters(dto);
		return getReportURL(dto, parameters);
	}

	private String getReportURL(LPSCleanReturnTicketDTO dto, List<ReportParam> parameters)
			throws ServerArchipelException {
		// Resolved before createReportParams, so a missing language stops the request before a run
		// ID exists.
		Language language = getLanguage(dto.getBuCode());
		long reportRunID = getBean(ReportParamCreator.class).createReportParams(parameters);

		ReportEngineNew ren = new ReportEngineNew("CleanReturnTicket.rpt");
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?PARAM_WEIGHINGTRANSACTION_ID}", String.valueOf(dto.getWeighingTransactionID()));
		// This report takes the language's numeric ID, not its code; an ID of 3 is sent as "3".
		ren.setParameter("{?PARAM_LANGUAGE_ID}", String.valueOf(language.getID()));
		// The boolean becomes "true" or "false".
		ren.setParameter("{?PARAM_REPRINT}", String.valueOf(dto.isReprint()));

		// Fetched after the engine is filled, so a cluster failure leaves the shared manager
		// unchanged.
		Workstation workstation = getWorkstation(dto.getWsCode());

		// Workstation and cluster live on a shared manager, so they are set and the URL requested
		// under its lock.
		synchronized (PrintingEngineManager.getInstance()) {
			PrintingEngineManager.getInstance().setWorkstationCode(workstation);
			PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
			try {
				PrintingEngineManager.getInstance().setReportURL(2, ren);
			} catch (Exception ex) {
				logger.error("An exception occurred while trying to get the URL for clean return ticket: {}",
						ex.getMessage(), ex);
				throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(),
						"Failed to get the url. Reason: " + ex.getMessage());
			}
		}
		// Read from ren, which setReportURL received inside the lock.
		return ren.getReportURL();
	}

	private static List<ReportParam> getReportParameters(final LPSCleanReturnTicketDTO dto) {
		List<ReportParam> parameters = new ArrayList<>();
		// The weighing transaction ID is both this sole parameter and
		// PARAM_WEIGHINGTRANSACTION_ID.
		ReportParam reportParam = new ReportParam(dto.getWeighingTransactionID());
		parameters.add(reportParam);
		return parameters;
	}

	private Workstation getWorkstation(final String workstationCode) throws ServerArchipelException {
		Workstation workstation = new Workstation();
		workstation.setCode(workstationCode);
		try {
			// Only ServerArchipelException is rewrapped as FAILEDCLUSTER; its details go to the
			// log.
			workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(workstation.getCode()));
		} catch (ServerArchipelException ex) {
			logger.error(
					"An exception occurred while trying to get the report server cluster for workstation code {}: {}",
					workstation.getCode(), ex.getMessage(), ex);
			throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(),
					"Failed to get the report server cluster for workstation code: " + workstation.getCode());
		}
		return workstation;
	}

	private Language getLanguage(final String businessUnitCode) throws ServerArchipelException {
		Language language = pdLanguage.getLanguageForBusinessUnitCode(businessUnitCode);
		if (language == null) {
			throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(),
					"Failed to get the language for Business Unit code: " + businessUnitCode);
		}
		return language;
	}
}
