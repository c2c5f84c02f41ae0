package obvatia.bl.printing;

import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dto.DTOActive;
import obvatia.dto.DTOCodeDescription;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LabelPrintJobDTO;
import obvatia.rest.printing.dtos.LabelPrinterResponseDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;
import obvatia.spring.IABSInjectable;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Rest api for getting the labels for a note of a printQueue
 *
 */
@Service
public class RestLabelPrinting implements IABSInjectable {

    private PrintingApiMgr printingApiMgr;
    private AppServerCache appServerCache;
    private PDPrintQueue pdPrintQueue;

    /**
     * Rest api for getting the labels
     * @param labelPrintDTO: contains the print queue id to focus on
     * @return the labels
     */
    public LabelPrinterResponseDTO getlabelPrintJob(@RequestBody LabelPrintJobDTO labelPrintDTO) {
        LabelPrinterResponseDTO response = new LabelPrinterResponseDTO();
        try {
            // Must run before getlabelPrintJob, which needs the business unit and workstation on
            // the session.
            configureSession(labelPrintDTO); //bu + ws needed : provided by session ...
            DTOCodeDescription result = printingApiMgr.getlabelPrintJob(labelPrintDTO.getPrintQueueID());
            response.setFileContentString(result.getCode());
            response.setLabelPrinterPath(result.getDescription());
            response.setFileName(result.getLongDescription());
            response.setErrorCode(PrinterResponseDTO.ErrorCode.OK);
        } catch (ServerArchipelException e) {
            // Only ServerArchipelException is caught; a runtime exception, such as a null result,
            // propagates to the caller.
            response.setErrorCode(PrinterResponseDTO.ErrorCode.FAILEDTOGETLABELFILE);
            response.setDetailMessage(e.getMessage());
        }
        return response;
    }


    /**
     * Method to call the actions after the labels of the print queue were printed
     * @param printOK: the print queue id and whether printing succeeded
     * @return the response
     */
    public PrinterResponseDTO actionsAfterPrintLabels(@RequestBody DTOActive printOK) {
        PrinterResponseDTO response = new PrinterResponseDTO();
        try {
            // The id is the print queue id and isActive tells whether printing succeeded.
            printingApiMgr.actionsAfterPrintingLabels(printOK.getID(), printOK.isActive());
            response.setErrorCode(PrinterResponseDTO.ErrorCode.OK);
        } catch (ServerArchipelException e) {
            response.setDetailMessage(e.getMessage());
            response.setErrorCode(PrinterResponseDTO.ErrorCode.OTHERERROR);
        }
        return response;
    }


    /**
     * Based on the printQueue, we can guess the bu + ws of the session;
     *
     * @param labelPrintDTO: contains the id of the print queue
     * @throws ServerArchipelException: if something is not ok
     */
    private void configureSession(LabelPrintJobDTO labelPrintDTO) throws ServerArchipelException {
        //bucode
        if (ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit() != null) {
            // An existing business unit means the session is already configured, so the
            // workstation lookup is skipped as well.
            return;
        }
        long businessUnitID = -1l;

        try {
            // Reads BUSINESSUNIT_ID from the PRINTQUEUE row whose PRINTQUEUE_ID is the given id.
            businessUnitID = HelperService.getIDByCode("PRINTQUEUE", "PRINTQUEUE_ID", "BUSINESSUNIT_ID", labelPrintDTO.getPrintQueueID());
        } catch (Exception ex) {
            // The status code name is the exception message, so callers can map it with
            // PrintingStatusCode.valueOf.
            throw new ServerArchipelException(PrintingStatusCode.INVALIDBUCODE.name(), "No business unit defined for print queue: " + labelPrintDTO.getPrintQueueID(), ex);
        }

        BusinessUnit businessUnit = appServerCache.getBusinessUnit(businessUnitID);
        // The business unit is set before the workstation check, so it stays on the session even
        // if the workstation lookup fails.
        ServerSessionMgr.getCurrentSession().updateBusinessUnit(businessUnit);

        //workstation
        if (ServerSessionMgr.getCurrentSession().getWorkstation() != null) {
            // A workstation already on the session is kept and not replaced by the print queue's
            // one.
            return;
        }
        long workstationID = -1l;

        try {
            workstationID = pdPrintQueue.getWorkstation(labelPrintDTO.getPrintQueueID());
        } catch (Exception ex) {
            // Uses INVALIDWKSTCODE as the message, matching the status code convention used for
            // the business unit.
            throw new ServerArchipelException(PrintingStatusCode.INVALIDWKSTCODE.name(), "No station number defined for print queue: " + labelPrintDTO.getPrintQueueID(), ex);
        }

        Workstation workstation = appServerCache.getWorkstation(workstationID);
        ServerSessionMgr.getCurrentSession().setWorkstation(workstation);


    }

}
