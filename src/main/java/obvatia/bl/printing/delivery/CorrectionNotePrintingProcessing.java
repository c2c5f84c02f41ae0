/*
 * Produces the URL of a correction ticket PDF for a packing note. getPDFURLForCorrectionNote turns
 * the note number into a single ReportParam. getReportURL then stores it through
 * ReportParamCreator to get a report run ID, picks the language via getLanguage, and requests the
 * URL from the shared PrintingEngineManager for the workstation's report server cluster. Failed
 * business unit, packing note and cluster lookups become ServerArchipelException with
 * INVALIDBUCODE, INVALIPNNR or FAILEDCLUSTER, and a failed URL request becomes FAILEDREPORTSRV.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.printing.PrintingStatusCode;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.rest.printing.dtos.LPSCorrectionNoteDTO;
import obvatia.spring.IABSInjectable;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class CorrectionNotePrintingProcessing implements MethodObject, IABSInjectable {
    //<editor-fold defaultstate="collapsed" desc="Fields">

    protected final Logger logger = LogManager.getLogger();

    private PDPackingNote pdPackingNote;
    private PDPlant pdPlant;
    private PDWorkstation pdWorkstation;
    //</editor-fold>
    
    public CorrectionNotePrintingProcessing() {
    }

    //<editor-fold defaultstate="collapsed" desc="Generate PDF">      
    public String getPDFURLForCorrectionNote(LPSCorrectionNoteDTO dto) throws ServerArchipelException {
        // Parameters are built before any lookup, so a note number that is not a decimal long
        // fails here with NumberFormatException from Long.parseLong, ahead of the language and
        // workstation lookups.
        List<ReportParam> parameters = getReportParameters(dto);
        return getReportURL(dto, parameters);
    }

    private String getReportURL(LPSCorrectionNoteDTO dto, List<ReportParam> parameters) throws ServerArchipelException {

        // The language is resolved before createReportParams, so a bad business unit code or an
        // unknown note number stops the call before any report parameters are handed over.
        Language language = getLanguage(dto);

        // The note number reaches the report only indirectly: it goes into createReportParams, and
        // the report receives just the returned run ID.
        long reportRunID = getBean(ReportParamCreator.class).createReportParams(parameters);

        ReportEngineNew ren = new ReportEngineNew("CorrectionTicket.rpt");
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?REPRINT}", String.valueOf(dto.isReprint()));
        // This is "true" only when the packing note's own language has translateDescription set;
        // the plant fallback in getLanguage forces it to "false".
        ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(language.isTranslateDescription()));
        ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(language.getCode()));

        Workstation workstation = getWorkstation(dto.getWsCode());

        // Locking the singleton keeps the workstation setters and the URL request together as one
        // unit against other threads that lock the same instance.
        synchronized (PrintingEngineManager.getInstance()) {
            PrintingEngineManager.getInstance().setWorkstationCode(workstation);
            PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());

            try {
                PrintingEngineManager.getInstance().setReportURL(2, ren);
            } catch (Exception ex) {

                logger.error("An exception occurred while trying to get the URL for correction ticket: {}", ex.getMessage(), ex);
                throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(),
                        "Failed to get the url. Reason: " + ex.getMessage());
            }
        }

        return ren.getReportURL();
    }

    private static List<ReportParam> getReportParameters(LPSCorrectionNoteDTO dto) {
        List<ReportParam> parameters = new ArrayList<>();
        // The note number becomes the only parameter value; for example, note number "1234" yields
        // ReportParam(1234L).
        ReportParam rp = new ReportParam(Long.parseLong(dto.getNoteNr()));
        parameters.add(rp);

        return parameters;
    }

    private Workstation getWorkstation(String workstationCode) throws ServerArchipelException {

        Workstation workstation = new Workstation();
        workstation.setCode(workstationCode);
        try {
            workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(workstation.getCode()));
        } catch (ServerArchipelException ex) {
            logger.error("An exception occurred while trying to get the report server cluster for workstation code {}: {}", workstation.getCode(), ex.getMessage(), ex);
            throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name()
                    , "Failed to get the report server cluster for workstation code: " + workstation.getCode());
        }
        return workstation;
    }

    private Language getLanguage(LPSCorrectionNoteDTO dto) throws ServerArchipelException {

        // The plant ID is looked up first, so an unknown business unit code fails with
        // INVALIDBUCODE even when the note number is also bad.
        long plantID = getPlantID(dto.getBuCode());

        long packingNoteID = getPackingNoteID(dto.getNoteNr());
        Language language = pdPackingNote.getLanguageFromPackingNoteID(packingNoteID);

        // Example: if the packing note has no language, or has one with translateDescription
        // false, the plant's language is used with the flag cleared. Only a packing-note language
        // with the flag true is kept.
        if (language == null || !language.isTranslateDescription()) {
            language = pdPlant.getLanguageFromPlantID(plantID);
            language.setTranslateDescription(false);
        }
        return language;
    }

    private static long getPackingNoteID(String noteNr) throws ServerArchipelException {
        // The -1 is never returned, because a failed lookup throws. Long.valueOf on a non-numeric
        // note number throws NumberFormatException, which this catch does not remap.
        long packingNoteID = -1;
        try {
            packingNoteID = HelperService.getIDByCode("PACKINGNOTE", "NOTENUMBER"
                    , "PACKINGNOTE_ID", Long.valueOf(noteNr));
        } catch (ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALIPNNR.name()
                    , "Packing note was not found in database: " + noteNr, ex);
        }
        return packingNoteID;
    }

    private static long getPlantID(String buCode) throws ServerArchipelException {
        long plantID = -1;
        try {
            plantID = HelperService.getIDByCode("BUSINESSUNIT", "CODE"
                    , "PLANT_ID", buCode);
        } catch (ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALIDBUCODE.name()
                    , "Invalid Business Unit code: " + buCode, ex);
        }
        return plantID;
    }

    //</editor-fold>
}
