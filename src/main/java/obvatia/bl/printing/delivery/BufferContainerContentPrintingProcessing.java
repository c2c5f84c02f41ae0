/*
 * Builds the URL of the buffer container content report for one container. The container ID goes
 * into a one-element parameter list, which ReportParamCreator turns into a report run ID. A
 * ReportEngineNew for BufferContainerContent.rpt then receives the run ID, the reprint flag, the
 * container ID, the business unit ID and the language code. The workstation's report server
 * cluster is looked up last, and the URL is requested from the shared PrintingEngineManager while
 * its lock is held. Missing language, cluster failures and report server failures each surface as
 * a ServerArchipelException carrying a distinct PrintingStatusCode name.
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
import obvatia.rest.printing.dtos.LPSBufferContainerContentDTO;
import obvatia.spring.IABSInjectable;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class BufferContainerContentPrintingProcessing implements MethodObject, IABSInjectable {

	protected final Logger logger = LogManager.getLogger();

	/**
	 * Used only by getLanguage to map the business unit code to a Language.
	 */
	private PDLanguage pdLanguage;
	/**
	 * Used only by getWorkstation to find the report server cluster for the workstation code.
	 */
	private PDWorkstation pdWorkstation;

	public String getPDFForBufferContainerContent(LPSBufferContainerContentDTO dto) throws ServerArchipelException {

		List<ReportParam> parameters = getReportParameters(dto);
		return getReportURL(dto, parameters);
	}

	private String getReportURL(LPSBufferContainerContentDTO dto, List<ReportParam> parameters)
			throws ServerArchipelException {
		// Resolved first, so a business unit without a language throws NOLANGUAGE before
		// createReportParams is ever called.
		Language language = getLanguage(dto.getBuCode());

		long reportRunID = getBean(ReportParamCreator.class).createReportParams(parameters);

		ReportEngineNew ren = new ReportEngineNew("BufferContainerContent.rpt");
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		// String.valueOf on the boolean sends "true" or "false", so a reprint request reaches the
		// report as REPRINT = "true".
		ren.setParameter("{?REPRINT}", String.valueOf(dto.isReprint()));
		// The container ID reaches the report twice: as this parameter and as the single entry
		// behind the report run ID.
		ren.setParameter("{?PARAM_CONTAINER_ID}", String.valueOf(dto.getContainerID()));
		long businessUnitID = getIDByCode("BUSINESSUNIT", "CODE", "BUSINESSUNIT_ID", dto.getBuCode());
		ren.setParameter("{?PARAM_BUSINESSUNIT_ID}", String.valueOf(businessUnitID));
		ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());

		// Done after the engine is filled, so a cluster failure here discards ren and leaves the
		// shared manager untouched.
		Workstation workstation = getWorkstation(dto.getWsCode());

		// Workstation and cluster must be set on the shared manager before the URL is requested,
		// all while holding the manager's lock.
		synchronized (PrintingEngineManager.getInstance()) {
			PrintingEngineManager.getInstance().setWorkstationCode(workstation);
			PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
			try {
				// Any exception type from the manager is caught here and rethrown as
				// FAILEDREPORTSRV with the original message appended.
				PrintingEngineManager.getInstance().setReportURL(2, ren);
			} catch (Exception ex) {
				logger.error("An exception occurred while trying to get the URL for buffer container content: {}",
						ex.getMessage(), ex);
				throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(),
						"Failed to get the url. Reason: " + ex.getMessage());
			}
		}
		// The URL is read from ren, which was handed to setReportURL inside the lock.
		return ren.getReportURL();
	}

	/**
	 * Always returns one ReportParam built from the container ID.
	 */
	private List<ReportParam> getReportParameters(final LPSBufferContainerContentDTO dto) {
		List<ReportParam> parameters = new ArrayList<>();
		ReportParam reportParam = new ReportParam(dto.getContainerID());
		parameters.add(reportParam);
		return parameters;
	}

	private Workstation getWorkstation(final String workstationCode) throws ServerArchipelException {
		Workstation workstation = new Workstation();
		workstation.setCode(workstationCode);
		try {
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
		// A null language becomes NOLANGUAGE, naming the business unit code in the message.
		Language language = pdLanguage.getLanguageForBusinessUnitCode(businessUnitCode);
		if (language == null) {
			throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(),
					"Failed to get the language for Business Unit code: " + businessUnitCode);
		}
		return language;
	}
}
