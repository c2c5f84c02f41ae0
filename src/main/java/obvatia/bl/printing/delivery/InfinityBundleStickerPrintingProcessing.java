/*
 * Produces the URL of an Infinity unique bundle sticker PDF. getPDFURLForBundleSticker loads the
 * bundle and builds one ReportParam describing either a normal sticker or an error sticker.
 * getReportURL stores that parameter via ReportParamCreator, adds the business unit's language,
 * and requests the URL from the shared PrintingEngineManager for the workstation's cluster. A
 * missing bundle, a missing language, a cluster failure or a URL failure surfaces as
 * ServerArchipelException with INVALIDUNIQUEBUNDLEID, NOLANGUAGE, FAILEDCLUSTER or
 * FAILEDREPORTSRV.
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
import obvatia.rest.printing.dtos.LPSInfinityBundleStickerDTO;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class InfinityBundleStickerPrintingProcessing implements MethodObject, IABSInjectable {

    /**
     * Marker written into the first string value of the report parameter to flag an error sticker.
     */
    public static final String ERROR_STICKER_MESSAGE = "ERRORSTICKER";

    private PDUniqueBundle pdUniqueBundle;
    private PDLanguage pdLanguage;
    private PDWorkstation pdWorkstation;

    //<editor-fold defaultstate="collapsed" desc="Generate PDF">

    public String getPDFURLForBundleSticker(LPSInfinityBundleStickerDTO dto) throws ServerArchipelException{

        // The bundle must exist even for an error sticker, since both branches of
        // getReportParameters print its primary ID.
        UniqueBundle uniqueBundle = getUniqueBundle(dto.getUniqueBundleID());

        List<ReportParam> parameters = getReportParameters(dto, uniqueBundle);

        return getReportURL(dto.getBuCode(), dto.getWsCode(), parameters);
    }

    private String getReportURL(String businessUnitCode, String workstationCode, List<ReportParam> parameters) throws ServerArchipelException{

        Language language = getLanguage(businessUnitCode);

        // Parameters are handed over after the language check but before the workstation lookup,
        // so a cluster failure happens after a run ID already exists.
        long reportRunID = getBean(ReportParamCreator.class).createReportParams(parameters);

        ReportEngineNew ren = new ReportEngineNew("InfinityUniqueBundleSticker.rpt");
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());

        Workstation workstation = getWorkstation(workstationCode);

        // Locking the singleton keeps the workstation setters and the URL request together. A
        // failure here is rethrown as FAILEDREPORTSRV without logging and without the cause.
        synchronized (PrintingEngineManager.getInstance()) {
            PrintingEngineManager.getInstance().setWorkstationCode(workstation);
            PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
            try {
                PrintingEngineManager.getInstance().setReportURL(2, ren);
            } catch (Exception ex) {
                throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(),
                        "Failed to get the url. Reason: " + ex.getMessage());
            }
        }

        return ren.getReportURL();
    }

    private List<ReportParam> getReportParameters(LPSInfinityBundleStickerDTO dto, UniqueBundle uniqueBundle) throws ServerArchipelException{

        ReportParam reportParam = new ReportParam();

        // An empty error code selects a normal sticker, whose business unit ID comes from the
        // bundle itself. In the error branch the business unit ID is instead looked up from the
        // DTO's business unit code.
        if (ABSStringUtils.isEmpty(dto.getErrorCode())) {
            reportParam.setStringValue(uniqueBundle.getPrimaryID());
            reportParam.setNumberValue(uniqueBundle.getBusinessUnit().getID());
        } else {
            // Error sticker: marker text first, error code and bundle primary ID in the extra values
            reportParam.setStringValue(ERROR_STICKER_MESSAGE);
            reportParam.setNumberValue(getIDByCode("BUSINESSUNIT", "CODE"
                    , "BUSINESSUNIT_ID", dto.getBuCode()));
            reportParam.setStringValue2(dto.getErrorCode());
            reportParam.setStringValue3(uniqueBundle.getPrimaryID());
        }

        List<ReportParam> parameters = new ArrayList<>();
        parameters.add(reportParam);

        return parameters;
    }

    private Workstation getWorkstation(String workstationCode) throws ServerArchipelException{

        Workstation workstation = new Workstation();
        workstation.setCode(workstationCode);
        try{
            workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(workstation.getCode()));
        }catch (Exception ex) {
            throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name()
                    , "Failed to get the report server cluster for workstation code: " + workstation.getCode());
        }
        return workstation;
    }

    private Language getLanguage(String businessUnitCode) throws ServerArchipelException{

        Language language = pdLanguage.getLanguageForBusinessUnitCode(businessUnitCode);

        // A business unit with no language stops the request before any report parameter is handed
        // over.
        if (language == null) {
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(),
                    "Failed to get the language for Business Unit code: " + businessUnitCode);
        }

        return language;
    }

    private UniqueBundle getUniqueBundle(long uniqueBundleID) throws ServerArchipelException{

        UniqueBundle ui = pdUniqueBundle.getUniqueBundleForPrintingBundleSticker(uniqueBundleID);

        // A null result is the only not-found case handled here, and it maps to
        // INVALIDUNIQUEBUNDLEID.
        if (ui == null) {
            throw new ServerArchipelException(PrintingStatusCode.INVALIDUNIQUEBUNDLEID.name(),
                    "Invalid Unique Bundle ID: " + uniqueBundleID);
        }

        return ui;
    }
    //</editor-fold>
}
