package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSECAPackingNoteDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

@Service
public class ECAPackingNotePrinting implements IPrintingBasics<LPSECAPackingNoteDTO> {

    private PrintingApiMgr printingApiMgr;

    /**
     * Method to validate the eca pn dto retrieved in the request body and get the pdf
     *
     * @param ecaPnDTO: the dto
     * @return the print result
     */
    @Override
    public PrinterResponseDTO getPDF(LPSECAPackingNoteDTO ecaPnDTO) {
        // The dto is validated first so an unparseable note number never reaches the printing api.
        PrinterResponseDTO response = validateDTO(ecaPnDTO);
        if (response != null) {
            return response; //input was wrong
        }
        String pdfURL = null;
        try {
            pdfURL = printingApiMgr.getPdfUrlForECANoteNr(ecaPnDTO);
        } catch (Exception ex) {
            return calculateResponse(ex);
        }
        return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, pdfURL);
    }


    /**
     * Transforms an exception into a more detailed error code
     *
     * @param ex : the exception
     * @return the printer reponse DTO
     */
    @Override
    public PrinterResponseDTO calculateResponse(Exception ex) {
        // Only ServerArchipelException is inspected for a status code; everything else uses the
        // interface default.
        if (ex instanceof ServerArchipelException) {
            PrinterResponseDTO response = getErrorCodeFromExceptionMessage(ex);
            if (response != null) {
                return response;
            }

        }
        return IPrintingBasics.super.calculateResponse(ex);
    }

    /**
     * Transforms an exception into a more detailed error code for an invalid note nr or a missing language
     *
     * @param ex
     * @return the response, or null if the message is no handled printing status code
     */
    private PrinterResponseDTO getErrorCodeFromExceptionMessage(Exception ex) {
        PrinterResponseDTO response = new PrinterResponseDTO();
        // The original message becomes the detail text, while the exception message is read as the
        // status code name.
        response.setDetailMessage(((ServerArchipelException) ex).getOriginalMessage());
        try {
            // Unknown status names throw IllegalArgumentException and lead to null; a null message
            // is not caught.
            switch (PrintingStatusCode.valueOf(ex.getMessage())) {
                case INVALIPNNR:
                    response.setErrorCode(PrinterResponseDTO.ErrorCode.NOTENRNOTFOUND);
                    return response;
                case NOLANGUAGE:
                    response.setErrorCode(PrinterResponseDTO.ErrorCode.NOLANGUAGE);
                    return response;
            }
        } catch (IllegalArgumentException iae) {
            ; //ignore no printer status code
        }
        return null;
    }

    /**
     * In case the notenr provided in the TDO was empty or not convertable to a long
     *
     * @param pnDTO
     * @return the error response, or null if the dto is ok
     */
    @Override
    public PrinterResponseDTO validateDTO(LPSECAPackingNoteDTO pnDTO) {
        try {
            // The result is discarded; this only proves the note number is a valid long, rejecting
            // null as well.
            Long.parseLong(pnDTO.getNoteNr());
        } catch (NumberFormatException ex) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALIDNOTENR, "Note number could not be converted to a long value: " + pnDTO.getNoteNr());

        }
        return null;
    }




}
