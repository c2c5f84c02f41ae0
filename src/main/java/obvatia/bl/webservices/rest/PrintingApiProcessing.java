/*
 * Turns print requests into report URLs for parked, packing and delivery notes, client delivery
 * notes, work orders, material shipment lists, container stickers, consignment notes and ECA
 * packing notes. It also returns form print configurations and builds label print jobs. Most URL
 * methods follow one path: resolve a business unit code to a plant ID and a note number to a row
 * ID through HelperService, then pick a language. They store ReportParam rows through
 * ReportParamCreator to get a report run ID, load that ID and other values into a ReportEngineNew,
 * and finish in getReportURL. getReportURL and setReportURLForCDN configure the shared
 * PrintingEngineManager singleton while holding its lock, because the workstation, cluster and SSL
 * settings are written to it before the URL is built.
 */
package obvatia.bl.webservices.rest;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.LabelPrintersManagerCommon;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.printing.PrintingStatusCode;
import obvatia.bl.pwb.PWBMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDFormPrintConfiguration;
import obvatia.dal.applicationaccess.PDLocalPrintServer;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOCodeDescription;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.exceptions.RestValidationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.rest.printing.dtos.LPSECAPackingNoteDTO;
import obvatia.rest.printing.dtos.LPSPackingNoteDTO;
import obvatia.util.ABSDateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Spring service whose DAO and manager fields are read by the public methods; the class itself
 * keeps no per-request state, but several methods write settings onto the shared
 * PrintingEngineManager singleton.
 */
@Service
public class PrintingApiProcessing implements MethodObject {
    private PDFormPrintConfiguration pdFormPrintConfiguration;
    /**
     * Used to map a local print server code to its plant and to check that it has linked
     * workstations.
     */
    private PDLocalPrintServer pdLocalPrintServer;
    private PDPackingNote pdPackingNote;
    private PDPlant pdPlant;
    /**
     * Supplies the report server cluster for a workstation code, and in setReportURLForCDN also
     * loads the workstation's info.
     */
    private PDWorkstation pdWorkstation;
    private PDSysUserProfile pdSysUserProfile;
    private PDPrintQueue pdPrintQueue;
    private PDConsignmentNote pdConsignmentNote;
    /**
     * Source of the report server SSL flag and of the module list for a plant.
     */
    private ServerMgr serverMgr;

    /**
     * Checks run in this order: empty code, unknown code, then no linked workstations. Each check
     * fails with a RestValidationException carrying NOT_FOUND or NO_CONTENT, so a caller can tell
     * a bad code apart from a print server that has nothing linked.
     */
    public DTOListFormPrintConfiguration getListFormPrintConfiguration(String localPrintServerCode) throws ServerArchipelException {
        if (localPrintServerCode == null || localPrintServerCode.length() == 0) {
            throw new RestValidationException(RestApiStatusCode.NOT_FOUND, "Local Print Server code cannot be empty!");
        }
        // A null plant is taken to mean the code does not exist, so this lookup also serves as the
        // existence check.
        String plant = pdLocalPrintServer.getPlantFromLocalPrintServer(localPrintServerCode);
        if(plant == null) {
            throw new RestValidationException(RestApiStatusCode.NOT_FOUND, "Local Print Server code " + localPrintServerCode + " does not exist in database!");
        }
        if (!pdLocalPrintServer.isLocalPrintServerLinkedToWorkstations(localPrintServerCode)) {
            throw new RestValidationException(RestApiStatusCode.NO_CONTENT, "Local Print Server code " + localPrintServerCode + " does not have any workstations linked to it!");
        }
        DTOListFormPrintConfiguration list =  pdFormPrintConfiguration.getListFormPrintConfiguration(localPrintServerCode);
        // The list from the DAO is given the plant from the lookup above before it is returned.
        list.setPlant(plant);
        return list;
    }

    /**
     * Unlike the print server variant, this does no validation; the workstation ID goes straight
     * to the DAO.
     */
    public DTOListFormPrintConfiguration getListFormPrintConfigurationForWS(long wsID) throws ServerArchipelException {
        return pdFormPrintConfiguration.getListFormPrintConfigurationForWorkStation(wsID);
    }

    /**
     * Builds the URL for a parked, packing or delivery note. Example: a parked note with
     * suppressBulkPutUp true uses ParkedNote.rpt and sets PARAM_EXCLUDEBULKPUTUP to true. A plain
     * delivery note uses DeliveryNote.rpt and leaves that parameter unset.
     */
    public String getPdfUrlForNoteNr(LPSPackingNoteDTO lpsNoteDTO) throws ServerArchipelException {
        long plantID = -1;
        // Exceptions can be thrown when the BU code can't be found
        String buCode = lpsNoteDTO.getBuCode();
        try {
            plantID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "PLANT_ID", buCode);
        } catch (obvatia.exceptions.ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALIDBUCODE.name(), "Invalid Business Unit code: " + buCode, ex);
        }

        // Exceptions is thrown when a non-existing packingnote nr is given
        long pnID = -1;
        // The note number arrives as a string; a non-numeric value makes Long.parseLong throw
        // NumberFormatException, which is not wrapped as a ServerArchipelException.
        long noteNr = Long.parseLong(lpsNoteDTO.getNoteNr());
        try {
            pnID = HelperService.getIDByCode("PACKINGNOTE", "NOTENUMBER", "PACKINGNOTE_ID", noteNr);
        } catch (obvatia.exceptions.ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALIPNNR.name(), "Packing note was not found in database: " + noteNr, ex);
        }

        // Stays true only when the packing note has its own language and that language allows
        // translated descriptions. Falling back to the plant language clears it, and the flag goes
        // to the report as PARAM_FILTER_ON_CUST_LANGUAGECODE.
        boolean filterOnCustLanguage = true;
        Language language = pdPackingNote.getLanguageFromPackingNoteID(pnID);
        if (language == null || !language.isTranslateDescription()) {
            // if no customer language is found or translations are not allowed for accounts accepting translations - fetch plant language
            language = pdPlant.getLanguageFromPlantID(plantID);
            filterOnCustLanguage = false;
        }

        if (language == null) {
            // An exception needs to be thrown when no language is found
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(), "Failed to get the language !");
        }

        //The "usePointOfSale" should have Y/N value, not the boolean value; Y when the plant has the point of sale module
        boolean usePointOfSale = serverMgr.getModulesPerPlant(plantID).stream().anyMatch(p -> ABSModules.POINTOFSALE.name().equals(p.getCode()));
        // A single parameter row is stored, and createReportParams returns the run ID that is
        // passed below as PARAM_REPORT_RUN_ID.
        List<ReportParam> parameters = new ArrayList<>();
        // The row is keyed by the note number with copy 1 and the language code, while the other
        // builders here key their rows by a database ID.
        ReportParam rp = new ReportParam(noteNr, 1, language.getCode());
        rp.setStringValue1(usePointOfSale ? "Y" : "N");
        parameters.add(rp);
        long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);

        ReportEngineNew ren = new ReportEngineNew(getReportName(lpsNoteDTO));
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?REPRINT}", String.valueOf(lpsNoteDTO.isReprint()));
        ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(filterOnCustLanguage));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
        // Set only for parked notes or packing note prints. A packing note print gives true; a
        // parked note gives true when suppressBulkPutUp is set and false when it is not.
        if (lpsNoteDTO.isParked() || lpsNoteDTO.isPrintPackingNote()) {
            ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", String.valueOf((lpsNoteDTO.isParked() && lpsNoteDTO.isSuppressBulkPutUp()) || lpsNoteDTO.isPrintPackingNote()));
        }
        // The printer name on the engine is overridden only when the request carries one.
        if(lpsNoteDTO.getPrinterName() != null) {
            ren.setPrinterName(lpsNoteDTO.getPrinterName());
        }

        // Now start getting the url from the reportengine
            return getReportURL(ren, lpsNoteDTO.getWsCode());

    }

    /**
     * Parked takes priority: a DTO that is both parked and printPackingNote still gets
     * ParkedNote.rpt. Otherwise printPackingNote selects Packingnote.rpt and every other case gets
     * DeliveryNote.rpt.
     */
    private static String getReportName(LPSPackingNoteDTO packingNoteDTO){
        if(packingNoteDTO.isParked()){
            return "ParkedNote.rpt";
        }else{
            return packingNoteDTO.isPrintPackingNote()? "Packingnote.rpt" : "DeliveryNote.rpt";
        }
    }

    /**
     * Unlike the other URL methods, this one takes the workstation from the current session
     * instead of a caller-supplied code. It returns whatever setReportURL returns for the given
     * operation, rather than reading the URL off the engine. Any exception, including the
     * FAILEDCLUSTER one built below, is wrapped again by the outer catch as FAILEDREPORTSRV.
     */
    public String setReportURLForCDN(int operation, long languageID, long cdnID) throws ServerArchipelException {
        try {

            Session session = ServerSessionMgr.getCurrentSession();
            // Create the needed objects
            Workstation workstation = new Workstation(session.getWorkstationID());
            // loadInfo fills the workstation from the DAO by its ID, and the code is then taken
            // from the session.
            pdWorkstation.loadInfo(workstation);
            workstation.setCode(session.getWorkstationCode());

            // Set the cluster
            try {
                workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(session.getWorkstationCode()));
            } catch (ServerArchipelException ex) {
                throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(), "Failed to get the report server cluster for workstation code: " + session.getWorkstationCode(), ex);
            }

            // Read outside the synchronized block, so the lock covers only the
            // PrintingEngineManager setters and the URL call.
            boolean reportServerSSLEnabled = serverMgr.retrieveReportServerSSLConnection();
            ReportEngineNew ren = createReportEngineForCDN(languageID, cdnID);

            // set the workstation code and the report server cluster
            synchronized (PrintingEngineManager.getInstance()) {
                // The setters and setReportURL run under one lock on the singleton, so a
                // concurrent request cannot change the workstation, cluster or SSL flag between
                // their being set and the URL being built.
                PrintingEngineManager.getInstance().setWorkstationCode(workstation);
                PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
                // SSL Connection
                PrintingEngineManager.getInstance().setReportServerSSLEnabled(reportServerSSLEnabled);

                return PrintingEngineManager.getInstance().setReportURL(operation, ren);
            }
        } catch (Exception e) {
            throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(), "Failed to get the url. Reason: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the ClientDeliveryNote.rpt engine. With the RESIDENTDELNOTE module, it stores one
     * parameter row per outscan workstation code of the note, or one row with the session's
     * workstation code when there are none. Without the module it stores one bare row. Example:
     * two outscan workstations give two rows sharing one cdnID and one run ID.
     */
    private ReportEngineNew createReportEngineForCDN(long languageID, Long cdnID) throws ServerArchipelException {
        Session session = ServerSessionMgr.getCurrentSession();
        PWBMgr pwbMgr = Main.getBean(PWBMgr.class);
        ReportEngineNew ren = new ReportEngineNew("ClientDeliveryNote.rpt");
        // The language is loaded by ID through PWBMgr, and only its code is passed to the report.
        Language language = pwbMgr.genericLoad(languageID, Language.class);
        ReportParam rp = null;
        List<ReportParam> parameters = new ArrayList<>();
        boolean hasResidentDelNote = hasModule(ABSModules.RESIDENTDELNOTE);

        if (hasResidentDelNote) {
            List<String> workstations = pwbMgr.getOutscanWorkstationsCodes(cdnID);
            if (workstations == null || workstations.isEmpty()) {
                rp = new ReportParam(cdnID);
                rp.setStringValue(session.getWorkstationCode());
                parameters.add(rp);
            } else {
                for (int i = 0; i < workstations.size(); i++) {
                    rp = new ReportParam(cdnID);
                    rp.setStringValue(String.valueOf(workstations.get(i)));
                    parameters.add(rp);
                }
            }
        } else {
            rp = new ReportParam(cdnID);
            parameters.add(rp);
        }

        long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);

        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
        // The workstation ID always comes from the current session, even when getCDNprintURL was
        // called with its own workstation code.
        ren.setParameter("{?PARAM_WORKSTATION_ID}", String.valueOf(session.getWorkstationID()));
        // Adds the fixed range parameters after the run ID, language and workstation ID.
        fillDummyParameters(ren);
        return ren;
    }

    /**
     * Sets the customer, department, client, year, week, batch, note and delivery-date parameters
     * to fixed values that do not depend on the delivery note. Both delivery-date bounds use the
     * same ABS max date.
     */
    private static void fillDummyParameters(ReportEngineNew ren) {
        ren.setParameter("{?PARAM_CUSTOMER_ID}", String.valueOf(-1));
        ren.setParameter("{?PARAM_FROM_DEPARTMENT}", String.valueOf(0));
        ren.setParameter("{?PARAM_TO_DEPARTMENT}", String.valueOf(999999));
        ren.setParameter("{?PARAM_FROM_CLIENT}", String.valueOf(0));
        ren.setParameter("{?PARAM_TO_CLIENT}", String.valueOf(999999));
        ren.setParameter("{?PARAM_YEAR}", String.valueOf(0));
        ren.setParameter("{?PARAM_WEEK}", String.valueOf(0));
        ren.setParameter("{?PARAM_FROM_BATCHNR}", String.valueOf(0));
        ren.setParameter("{?PARAM_TO_BATCHNR}", String.valueOf(999999));
        ren.setParameter("{?PARAM_FROM_NOTENR}", String.valueOf(0));
        ren.setParameter("{?PARAM_TO_NOTENR}", String.valueOf(999999999999L));
        ren.setParameter("{?PARAM_FROM_DELIVERYDATE}", String.valueOf(ABSDateUtils.getABSMaxDate()));
        ren.setParameter("{?PARAM_TO_DELIVERYDATE}", String.valueOf(ABSDateUtils.getABSMaxDate()));
    }

    /**
     * Resolves the business unit to a plant only to find the plant language, and the note number
     * to its ID. The report and its stored parameter rows are then built by
     * createReportEngineForCDN.
     */
    public String getCDNprintURL(long cdnNr, String buCode, String wsCode) throws ServerArchipelException {
        long plantID = -1;
        try {
            plantID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "PLANT_ID", buCode);
        } catch (obvatia.exceptions.ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALIDBUCODE.name(), "Invalid Business Unit code: " + buCode, ex);
        }

        long cdnID = -1;
        try {
            cdnID = HelperService.getIDByCode("CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTENUMBER", "CLIENTDELIVERYNOTE_ID", cdnNr);
        } catch (obvatia.exceptions.ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALICDNNR.name(), "ClientDeliveryNote was not found in database: " + cdnNr, ex);
        }

        // The plant language is used directly; no customer language is tried for client delivery
        // notes.
        Language language = pdPlant.getLanguageFromPlantID(plantID);
        if (language == null) {
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(), "Failed to get the language !");
        }

        ArrayList<ReportParam> parameters = new ArrayList<>();
        ReportParam rp = new ReportParam(cdnID);
        parameters.add(rp);

        ReportEngineNew ren = createReportEngineForCDN(language.getID(), cdnID);

        // Now start getting the url from the reportengine
        return getReportURL(ren, wsCode);
    }
    /**
     * Builds WorkOrder.rpt for one work order. The row is keyed by the work order ID, split is set
     * to false, and the plant description is passed as PARAM_PLANT.
     */
    public String getPdfUrlForWorkOrderNr(long woNr, String buCode, String wsCode) throws ServerArchipelException {
        long plantID = -1;
        try {
            plantID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "PLANT_ID", buCode);
        } catch (obvatia.exceptions.ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALIDBUCODE.name(), "Invalid Business Unit code: " + buCode, ex);
        }

        long woId = -1;
        try {
            woId = HelperService.getIDByCode("WORKORDER", "WORKORDERNUMBER", "WORKORDER_ID", woNr);
        } catch (obvatia.exceptions.ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALIWONR.name(), "Workorder was not found in database: " + woNr, ex);
        }

        Language language = pdPlant.getLanguageFromPlantID(plantID);
        if (language == null) {
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(), "Failed to get the language !");
        }

        List<ReportParam> parameters = new ArrayList<>();
        ReportParam rp = new ReportParam(woId);
        parameters.add(rp);
        long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);

        ReportEngineNew ren = new ReportEngineNew("WorkOrder.rpt");
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
        ren.setParameter("{?PARAM_SPLITWORKORDER}", String.valueOf(false));
        // PARAM_PLANT takes the description part of the plant code-and-name lookup.
        ren.setParameter("{?PARAM_PLANT}", pdPlant.getPlantCodeAndNameByID(plantID).getDescription());

        // Now start getting the url from the reportengine
        return getReportURL(ren, wsCode);
    }

    /**
     * Passes the shipment list ID straight to the report as PARAM_SHIPMENTLISTMAT_ID, with no
     * report run ID and no lookup of the list. The language comes from the system user's profile
     * when it allows translated descriptions, and from the plant otherwise. Both the code and the
     * ID of that language are sent.
     */
    public String getPdfUrlForMatShipmentList(long matShipmentListID, String buCode, String sysUser, String wsCode, String printerName) throws ServerArchipelException {

        long plantID = -1;
        try {
            plantID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "PLANT_ID", buCode);
        } catch (obvatia.exceptions.ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALIDBUCODE.name(), "Invalid Business Unit code: " + buCode, ex);
        }

        Language language = pdSysUserProfile.getLanguageFromSystemUser(sysUser);
        if (language == null || !language.isTranslateDescription()) {
            language = pdPlant.getLanguageFromPlantID(plantID);
        }
        if (language == null) {
            // The error code is the literal NOLANGUAGE, the same text the other methods get from
            // PrintingStatusCode.NOLANGUAGE.name().
            throw new ServerArchipelException("NOLANGUAGE", "Failed to get the language !");
        }

        int noCopies = 1;

        ReportEngineNew ren = new ReportEngineNew("MatShipmentList.rpt");
        ren.setParameter("{?PARAM_SHIPMENTLISTMAT_ID}", String.valueOf(matShipmentListID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
        ren.setParameter("{?PARAM_LANGUAGE_ID}", String.valueOf(language.getID()));
        if(printerName != null) {
            ren.setPrinterName(printerName);
        }
        ren.setNoOfCopies(noCopies);

        // User, workstation and business unit logging info is set on the shared
        // PrintingEngineManager before getReportURL takes its lock and builds the URL.
        PrintingEngineManager.DbLoggingInfo dbLoggingInfo = new PrintingEngineManager.DbLoggingInfo(sysUser, wsCode, buCode);
        PrintingEngineManager.getInstance().setDbLoggingInfo(dbLoggingInfo);

        // Now start getting the url from the reportengine
        return getReportURL(ren, wsCode);
    }

    /**
     * Loads the print queue entry's base row, details and info before reading anything from it.
     * Returns a DTOCodeDescription with ID -1 that holds the label text, the printer directory
     * with a trailing separator, and the label file name.
     */
    public DTOCodeDescription getlabelPrintJob(long printQueueID) throws ServerArchipelException {
        PrintQueue printQueue = new PrintQueue(printQueueID);
        pdPrintQueue.load(printQueue);
        pdPrintQueue.loadDetails(printQueue);
        pdPrintQueue.loadInfo(printQueue);

        final String stringToPrint = Main.getBean(ApplicationAccessService.class).getLineToPrintLabel(printQueue).toString();
        String labelPrinterPath = printQueue.getLabelPrinter().getPrintDirectory() + File.separator;
        // The file name is built from the queue's label type and station number, with the first
        // argument fixed at 1.
        final String filename = LabelPrintersManagerCommon.getLabelsFileNameLPS(1, printQueue.getLabelType(), printQueue.getStationNumber());

        return new DTOCodeDescription(-1, stringToPrint, labelPrinterPath, filename);
    }

    /**
     * Stores one parameter row for the packing note. The sticker's sequence number is the copy
     * number, the container count goes in number8 and 1.0 in number9. Example: sticker 2 of 5
     * gives copy number 2 and number8 5.
     */
    public String getPDFURLForContainerSticker(long noteNumber, int sequenceNumber, String businessUnitCode, String workstationCode, int numberOfContainersOnNote) throws ServerArchipelException {
        long plantID = -1;
        try {
            plantID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "PLANT_ID", businessUnitCode);
        } catch (obvatia.exceptions.ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALIDBUCODE.name(), "Invalid Business Unit code: " + businessUnitCode, ex);
        }

        long packingNoteID = -1;
        try {
            packingNoteID = HelperService.getIDByCode("PACKINGNOTE", "NOTENUMBER", "PACKINGNOTE_ID", noteNumber);
        } catch (obvatia.exceptions.ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALIPNNR.name(), "Packing note was not found in database: " + noteNumber, ex);
        }

        Language language = pdPlant.getLanguageFromPlantID(plantID);
        if (language == null) {
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(), "Failed to get the language !");
        }
        List<ReportParam> parameters = new ArrayList<>();
        ReportParam reportParam = new ReportParam(packingNoteID);
        reportParam.setCopyNumber(sequenceNumber);
        reportParam.setNumber8Value(numberOfContainersOnNote);
        reportParam.setNumber9Value(1.0);
        parameters.add(reportParam);
        long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
        ReportEngineNew ren = new ReportEngineNew("ContainerSticker.rpt");
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
        DTOCode plant = pdPlant.getPlantCodeAndNameByID(plantID);
        // PARAM_PLANT is set only when the plant lookup returns a row.
        if(plant != null){
            ren.setParameter("{?PARAM_PLANT}", plant.getDescription());
        }
        // Now start getting the url from the reportengine
        return getReportURL(ren, workstationCode);
    }

    /**
     * No business unit lookup is done here. The language code is read from the consignment note
     * itself, looked up by its number rather than by the resolved ID.
     */
    public String getPDFURLForConsignmentNote(long consignmentNoteNumber, String businessUnitCode, String workstationCode) throws ServerArchipelException {

        long consignmentNoteID = -1;
        try {
            consignmentNoteID = HelperService.getIDByCode("CONSIGNMENTNOTE", "CONSIGNMENTNOTENUMBER", "CONSIGNMENTNOTE_ID", consignmentNoteNumber);
        } catch (obvatia.exceptions.ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALIDCNNR.name(), "Consignment note was not found in database: " + consignmentNoteNumber, ex);
        }

        String languageCode = pdConsignmentNote.getLanguageCodeForConsignmentNote(consignmentNoteNumber);
        if (languageCode == null) {
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(), "Failed to get the language !");
        }
        List<ReportParam> parameters = new ArrayList<>();
        // The row carries the consignment note ID, copy 1 and the language code.
        ReportParam reportParam = new ReportParam(consignmentNoteID, 1, languageCode);
        parameters.add(reportParam);
        long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);

        ReportEngineNew ren = new ReportEngineNew("ConsignmentNote.rpt");

        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
        // The min and max business unit, department and delivery point parameters get fixed values
        // independent of the note, and the external order number is an empty string.
        ren.setParameter("{?PARAM_CORRECTIONTICKETS}", String.valueOf(Boolean.TRUE));
        ren.setParameter("{?PARAM_MIN_BUSINESSUNIT}", String.valueOf(" "));
        ren.setParameter("{?PARAM_MAX_BUSINESSUNIT}", String.valueOf("ZZZZZZZZZZZZ"));
        ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(0));
        ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(999999));
        ren.setParameter("{?PARAM_MIN_DELIVERYPOINT}", String.valueOf(" "));
        ren.setParameter("{?PARAM_MAX_DELIVERYPOINT}", String.valueOf("ZZZZZZZZZZZZ"));
        ren.setParameter("{?PARAM_EXTERNAL_ORDER_NUMBER}", String.valueOf(""));


        // Now start getting the url from the reportengine
        return getReportURL(ren, workstationCode);
    }

    /**
     * Resolves the business unit, note and language the same way as getPdfUrlForNoteNr. The
     * parameter row is keyed by the packing note ID with the language code as its string value,
     * and the ID is also passed directly as PARAM_PACKINGNOTE_ID.
     */
    public String getPdfUrlForECANoteNr(LPSECAPackingNoteDTO lpsECANoteDTO) throws ServerArchipelException {
        long plantID = -1;
        // Exceptions can be thrown when the BU code can't be found
        String buCode = lpsECANoteDTO.getBuCode();
        try {
            plantID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "PLANT_ID", buCode);
        } catch (obvatia.exceptions.ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALIDBUCODE.name(), "Invalid Business Unit code: " + buCode, ex);
        }

        // Exceptions is thrown when a non-existing packingnote nr is given
        long pnID = -1;
        // A non-numeric note number makes Long.parseLong throw NumberFormatException, which is not
        // wrapped as a ServerArchipelException.
        long noteNr = Long.parseLong(lpsECANoteDTO.getNoteNr());
        try {
            pnID = HelperService.getIDByCode("PACKINGNOTE", "NOTENUMBER", "PACKINGNOTE_ID", noteNr);
        } catch (obvatia.exceptions.ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.INVALIPNNR.name(), "Packing note was not found in database: " + noteNr, ex);
        }

        boolean filterOnCustLanguage = true;
        Language language = pdPackingNote.getLanguageFromPackingNoteID(pnID);
        if (language == null || !language.isTranslateDescription()) {
            // if no customer language is found or translations are not allowed for accounts accepting translations - fetch plant language
            language = pdPlant.getLanguageFromPlantID(plantID);
            filterOnCustLanguage = false;
        }

        if (language == null) {
            // An exception needs to be thrown when no language is found
            throw new ServerArchipelException(PrintingStatusCode.NOLANGUAGE.name(), "Failed to get the language !");
        }

        List<ReportParam> parameters = new ArrayList<>();
        ReportParam rp = new ReportParam(pnID);
        rp.setStringValue(language.getCode());
        parameters.add(rp);
        long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);

        ReportEngineNew ren = new ReportEngineNew("ECAPackingNote.rpt");
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
        ren.setParameter("{?PARAM_PACKINGNOTE_ID}", String.valueOf(pnID));
        ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());

        // Now start getting the url from the reportengine
        return getReportURL(ren, lpsECANoteDTO.getWsCode());

    }

    /**
     * Shared last step of most URL methods. A new Workstation carries only the code and its
     * cluster. The PrintingEngineManager singleton is configured and asked to build the URL under
     * its lock, and the URL is then read back from the engine object.
     */
    private String getReportURL(ReportEngineNew ren, String wsCode) throws ServerArchipelException {
        Workstation workstation = new Workstation();
        workstation.setCode(wsCode);

        try {
            // Any failure to look up the cluster becomes FAILEDCLUSTER, with the workstation code
            // in the message.
            workstation.setReportServerCluster(pdWorkstation.getSpecificReportServerCluster(wsCode));
        } catch (ServerArchipelException ex) {
            throw new ServerArchipelException(PrintingStatusCode.FAILEDCLUSTER.name(), "Failed to get the report server cluster for workstation code: " + wsCode, ex);
        }

        boolean reportServerSSLEnabled = serverMgr.retrieveReportServerSSLConnection();
        // set the workstation code and the report server cluster
        synchronized (PrintingEngineManager.getInstance()) {
            PrintingEngineManager.getInstance().setWorkstationCode(workstation);
            PrintingEngineManager.getInstance().setWorkstationCluster(workstation.getReportServerCluster());
            PrintingEngineManager.getInstance().setReportServerSSLEnabled(reportServerSSLEnabled);
            try {
                // Operation 2 only builds the report URL on the engine
                PrintingEngineManager.getInstance().setReportURL(2, ren);
            } catch (Exception ex) {
                // Any failure while building the URL is wrapped as FAILEDREPORTSRV, with the
                // cause's message appended.
                throw new ServerArchipelException(PrintingStatusCode.FAILEDREPORTSRV.name(), "Failed to get the url. Reason: " + ex.getMessage(), ex);
            }
        }

        // Read after the lock is released; the URL is held on this request's own engine object,
        // not on the shared manager.
        return ren.getReportURL();
    }
}
