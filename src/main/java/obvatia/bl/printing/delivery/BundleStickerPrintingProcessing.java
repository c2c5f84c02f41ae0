/*
 * Builds the URL of the unique bundle sticker report. The bundle is loaded by ID first, then one
 * ReportParam is filled either for a normal sticker or, when the DTO carries an error code, for an
 * error sticker. ReportParamCreator turns that parameter into a report run ID. The engine for
 * UniqueBundleSticker.rpt receives only that run ID and the language code. The URL is then
 * requested from the shared PrintingEngineManager under its lock, after the workstation and its
 * report server cluster are set.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.printing.PrintingStatusCode;
import obvatia.bl.scan.UniqueBundle;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.rest.printing.dtos.LPSBundleStickerDTO;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BundleStickerPrintingProcessing implements MethodObject, IABSInjectable {

	/**
	 * Marker put in the first string slot instead of the bundle's primary ID when an error sticker
	 * is printed.
	 */
	public static final String ERROR_STICKER_MESSAGE = "ERRORSTICKER";

	/**
	 * Loads the bundle for sticker printing; a null result becomes INVALIDUNIQUEBUNDLEID.
	 */
	private PDUniqueBundle pdUniqueBundle;
	private PDLanguage pdLanguage;
	private PDWorkstation pdWorkstation;

	public String getPDFURLForBundleSticker(LPSBundleStickerDTO dto) throws ServerArchipelException {
		// Loaded first, so an unknown ID fails before the language, report run or workstation are
		// touched.
		final UniqueBundle uniqueBundle = getUniqueBundle(dto.getUniqueBundleID());
		List<ReportParam> parameters = getReportParameters(dto, uniqueBundle);
		return getReportURL(dto.getBuCode(), dto.getWsCode(), parameters);
	}

	private String getReportURL(final String businessUnitCode, final String workstationCode, List<ReportParam> parameters)
			throws ServerArchipelException {
		Language language = getLanguage(businessUnitCode);

		// The run ID carries all bundle data to the report, since no bundle field is set on the
		// engine directly.
		long reportRunID = getBean(ReportParamCreator.class).createReportParams(parameters);

		ReportEngineNew ren = new ReportEngineNew("UniqueBundleSticker.rpt");
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
		// Looked up after the engine is filled; a cluster failure here discards ren without
		// touching the shared manager.
		Workstation workstation = getWorkstation(workstationCode);

		// Workstation and cluster live on a shared manager, so they are set and the URL requested
		// while its lock is held.
		synchronized (PrintingEngineManager.getInstance()) {
			PrintingEngineManager.getInstance().setWorkstationCode(workstation);
			PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
			try {
				PrintingEngineManager.getInstance().setReportURL(2, ren);
			} catch (Exception ex) {
				// Only the failure's message is carried into the new exception, which uses code
				// FAILEDREPORTSRV.
				throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(),
						"Failed to get the url. Reason: " + ex.getMessage());
			}
		}
		return ren.getReportURL();
	}

	private List<ReportParam> getReportParameters(final LPSBundleStickerDTO dto, final UniqueBundle uniqueBundle) throws ServerArchipelException {
		ReportParam reportParam = new ReportParam();
		// Normal case: primary ID in the string slot and the bundle's own business unit ID as the
		// number. With error code "X1": the string slots become "ERRORSTICKER", "X1" and the
		// primary ID. The number is the business unit ID resolved from the DTO's code.
		if (ABSStringUtils.isEmpty(dto.getErrorCode())) {
			reportParam.setStringValue(uniqueBundle.getPrimaryID());
			reportParam.setNumberValue(uniqueBundle.getBusinessUnit().getID());
		} else {
			reportParam.setStringValue(ERROR_STICKER_MESSAGE);
			reportParam.setNumberValue(
					getIDByCode("BUSINESSUNIT", "CODE", "BUSINESSUNIT_ID", dto.getBuCode()));
			reportParam.setStringValue2(dto.getErrorCode());
			reportParam.setStringValue3(uniqueBundle.getPrimaryID());
		}
		List<ReportParam> parameters = new ArrayList<>();
		parameters.add(reportParam);
		return parameters;
	}

	private Workstation getWorkstation(final String workstationCode) throws ServerArchipelException {
		Workstation workstation = new Workstation();
		workstation.setCode(workstationCode);

		try {
			workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(workstation.getCode()));
		} catch (Exception ex) {
			throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(),
					"Failed to get the report server cluster for workstation code: " + workstation.getCode());
		}

		return workstation;
	}

	private Language getLanguage(final String businessUnitCode) throws ServerArchipelException {
		// A null language becomes NOLANGUAGE.
		Language language = pdLanguage.getLanguageForBusinessUnitCode(businessUnitCode);
		if (language == null) {
			throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(),
					"Failed to get the language for Business Unit code: " + businessUnitCode);
		}
		return language;
	}

	private UniqueBundle getUniqueBundle(long uniqueBundleID) throws ServerArchipelException {
		UniqueBundle ui;

		ui = pdUniqueBundle.getUniqueBundleForPrintingBundleSticker(uniqueBundleID);

		if (ui == null) {
			throw new ServerArchipelException(PrintingStatusCode.INVALIDUNIQUEBUNDLEID.name(),
					"Invalid Unique Bundle ID: " + uniqueBundleID);
		}
		return ui;
	}
}
