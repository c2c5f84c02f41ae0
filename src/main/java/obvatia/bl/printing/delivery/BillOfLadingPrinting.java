/*
 * Turns a bill of lading request into a printer response. getPDF validates the route control ID,
 * then lets BillOfLadingPrintingProcessing build the URL from the whole DTO. Only
 * ServerArchipelException is caught and turned into a response, so any other runtime exception
 * reaches the caller, unlike the note printers that catch Exception.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.printing.IPrintingBasics;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSBillOfLadingDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * Entry point for bill of lading PDFs: it validates the request, then builds the URL.
 */
@Service
public class BillOfLadingPrinting implements IPrintingBasics<LPSBillOfLadingDTO> {

    private BillOfLadingPrintingProcessing billOfLadingPrintingProcessing;

    @Override
    public PrinterResponseDTO validateDTO(LPSBillOfLadingDTO dto) {
        // Zero and negative IDs are rejected; for an ID of 0 the detail ends in "Actual value: 0".
        // The code is OTHERERROR, not a dedicated one.
        if (dto.getRouteControlID() <= 0) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OTHERERROR, "Route control ID should be greater than 0. Actual value: " + dto.getRouteControlID());
        }
        return null;
    }

    @Override
    public PrinterResponseDTO getPDF(LPSBillOfLadingDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) {
            return response;
        }
        // The null start is never returned; every path either returns an error or assigns the
        // processing result, which itself may be null.
        String pdfURL = null;
        try {
            pdfURL = billOfLadingPrintingProcessing.getPDFForBillOfLading(dto);
        } catch (ServerArchipelException ex) {
            return calculateResponse(ex);
        }
        return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, pdfURL);
    }
}
