package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSConsignmentNoteDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

@Service
public class ConsignmentNotePrinting implements IPrintingBasics<LPSConsignmentNoteDTO> {

    private PrintingApiMgr printingApiMgr;

    /**
     * Method to validate a consignment note dto retrieved in the request body.
     * Returns the printer response status if there is a problem, null if the dto is ok
     *
     * @param consignmentNote: the dto
     * @return the error response, or null if the dto is ok
     */
    @Override
    public PrinterResponseDTO validateDTO(LPSConsignmentNoteDTO consignmentNote) {
        // Parsed only to check the note number; the value is discarded and parsed again in getPDF.
        try {
            Long.parseLong(consignmentNote.getNoteNr());
        } catch (NumberFormatException ex) {
            // A null note number also lands here, since Long.parseLong throws
            // NumberFormatException for null as well as for text like "12A".
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALIDNOTENR, "Consignment note number could not be converted to a long value: " + consignmentNote.getNoteNr());

        }
        return null;
    }

    /**
     * Method to validate the consignment note dto and get the pdf
     * @param consignmentNote: the dto
     * @return the print result
     */
    @Override
    public PrinterResponseDTO getPDF(LPSConsignmentNoteDTO consignmentNote) {
        PrinterResponseDTO response = validateDTO(consignmentNote);
        if (response != null) {
            // Validation failures are returned as a response and the printing api is never called.
            return response; //input was wrong
        }
        String pdfURL = null;
        try {
            pdfURL = printingApiMgr.getPDFURLForConsignmentNote(Long.parseLong(consignmentNote.getNoteNr()), consignmentNote.getBuCode(), consignmentNote.getWsCode());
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
        // Only ServerArchipelException carries a printing status code in its message; other
        // exceptions go straight to the interface default.
        if (ex instanceof ServerArchipelException) {
            PrinterResponseDTO response = getErrorCodeFromExceptionMessage(ex);
            if (response != null) {
                return response;
            }

        }
        return IPrintingBasics.super.calculateResponse(ex);
    }

    /**
     * Transforms an exception into a more detailed error code
     *
     * @param ex : the exception
     * @return the response, or null if the message is no handled printing status code
     */
    private PrinterResponseDTO getErrorCodeFromExceptionMessage(Exception ex) {
        PrinterResponseDTO response = new PrinterResponseDTO();
        // The original message is kept as detail, because the exception message itself holds only
        // the status code name.
        response.setDetailMessage(((ServerArchipelException) ex).getOriginalMessage());
        try {
            // valueOf needs an exact enum constant name; a free text message throws
            // IllegalArgumentException, and a null message would throw NullPointerException, which
            // is not caught here.
            switch (PrintingStatusCode.valueOf(ex.getMessage())) {
                // Only INVALIDCNNR and NOLANGUAGE get a specific code; any other known status
                // falls through to null and the default mapping.
                case INVALIDCNNR:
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


}
