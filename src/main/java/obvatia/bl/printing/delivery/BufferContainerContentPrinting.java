/*
 * Turns a buffer container content request into a printer response. getPDF validates the container
 * ID, then lets BufferContainerContentPrintingProcessing build the URL from the whole DTO. Only
 * ServerArchipelException is caught and turned into a response; other runtime exceptions reach the
 * caller.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.printing.IPrintingBasics;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSBufferContainerContentDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * Entry point for buffer container content PDFs: it validates the request, then builds the URL.
 */
@Service
public class BufferContainerContentPrinting implements IPrintingBasics<LPSBufferContainerContentDTO> {

    private BufferContainerContentPrintingProcessing bufferContainerContentPrintingProcessing;

    @Override
    public PrinterResponseDTO validateDTO(LPSBufferContainerContentDTO dto) {
        // IDs of 0 or below are rejected with the dedicated INVALID_CONTAINER_ID code; a container
        // ID of -3, for example, gives the detail "Actual value: -3".
        if (dto.getContainerID() <= 0) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALID_CONTAINER_ID, "Container ID should be greater than 0. Actual value: " + dto.getContainerID());
        }
        return null;
    }

    @Override
    public PrinterResponseDTO getPDF(LPSBufferContainerContentDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) {
            return response;
        }
        // Stays null only on paths that already returned; the OK response carries whatever the
        // processing step gave back.
        String pdfURL = null;
        try {
            pdfURL = bufferContainerContentPrintingProcessing.getPDFForBufferContainerContent(dto);
        } catch (ServerArchipelException ex) {
            return calculateResponse(ex);
        }
        return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, pdfURL);
    }
}
