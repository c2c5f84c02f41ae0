/*
 * Builds the URL of the bill of lading report for one route control. getPDFForBillOfLading wraps
 * the route control ID in a one-element parameter list. getReportURL then resolves the business
 * unit's language and passes the list to ReportParamCreator to get a report run ID. It fills a
 * ReportEngineNew for BillOfLading.rpt and looks up the workstation's report server cluster.
 * Holding the lock of the shared PrintingEngineManager, it sets workstation and cluster, then
 * requests the URL. Every failure leaves as a ServerArchipelException whose code is a
 * PrintingStatusCode name.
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
import obvatia.rest.printing.dtos.LPSBillOfLadingDTO;
import obvatia.spring.IABSInjectable;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class BillOfLadingPrintingProcessing implements MethodObject, IABSInjectable {

	protected final Logger logger = LogManager.getLogger();

	/**
	 * Gives the language for a business unit code; a null answer ends the request with NOLANGUAGE.
	 */
	private PDLanguage pdLanguage;
	/**
	 * Gives the report server cluster for a workstation code; getWorkstation is its only user
	 * here.
	 */
	private PDWorkstation pdWorkstation;

	public String getPDFForBillOfLading(LPSBillOfLadingDTO dto) throws ServerArchipelException {
		List<ReportParam> parameters = getReportParameters(dto);
		return getReportURL(dto, parameters);
	}

	private String getReportURL(LPSBillOfLadingDTO dto, List<ReportParam> parameters) throws ServerArchipelException {
		// The language is resolved before createReportParams runs, so a business unit without a
		// language fails before any report run ID is made.
		Language language = getLanguage(dto.getBuCode());
		// The returned run ID goes to the report as PARAM_REPORT_RUN_ID, tying the report to the
		// parameter list built from the DTO.
		long reportRunID = getBean(ReportParamCreator.class).createReportParams(parameters);

		ReportEngineNew ren = new ReportEngineNew("BillOfLading.rpt");
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?PARAM_ROUTECONTROL_ID}", String.valueOf(dto.getRouteControlID()));
		// Engine parameters are strings, so a business unit ID of 17 is sent as "17".
		long businessUnitID = getIDByCode("BUSINESSUNIT", "CODE", "BUSINESSUNIT_ID", dto.getBuCode());
		ren.setParameter("{?PARAM_BUSINESSUNIT_ID}", String.valueOf(businessUnitID));
		ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());

		Workstation workstation = getWorkstation(dto.getWsCode());

		PrintingEngineManager manager = PrintingEngineManager.getInstance();
		// Workstation and cluster are stored on one shared manager, so setting them and requesting
		// the URL under its lock stops another request from switching them in between.
		synchronized (manager) {
			manager.setWorkstationCode(workstation);
			manager.setWorkstationCluster(workstation.getReportServerCluster());
			try {
				manager.setReportURL(2, ren);
			} catch (Exception ex) {
				logger.error("An exception occurred while trying to get the URL for bill of lading: {}", ex.getMessage(),
						ex);
				throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(),
						"Failed to get the url. Reason: " + ex.getMessage());
			}
		}
		// Read from ren, the engine handed to setReportURL, after the lock is released.
		return ren.getReportURL();
	}

	/**
	 * Returns a list holding exactly one ReportParam, built from the route control ID.
	 */
	private static List<ReportParam> getReportParameters(final LPSBillOfLadingDTO dto) {
		List<ReportParam> parameters = new ArrayList<>();
		ReportParam reportParam = new ReportParam(dto.getRouteControlID());
		parameters.add(reportParam);
		return parameters;
	}

	private Workstation getWorkstation(final String workstationCode) throws ServerArchipelException {
		Workstation workstation = new Workstation();
		workstation.setCode(workstationCode);
		try {
			// Only ServerArchipelException is rewrapped as FAILEDCLUSTER; the original message and
			// stack trace go to the log, not to the caller.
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
