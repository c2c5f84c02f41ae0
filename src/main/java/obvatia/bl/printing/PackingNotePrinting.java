package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSPackingNoteDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

@Service
public class PackingNotePrinting implements IPrintingBasics<LPSPackingNoteDTO> {

    private PrintingApiMgr printingApiMgr;


    /**
     * In case the notenr provided in the TDO was empty or not convertable to a long
     * @param pnDTO
     * @return the error response, or null if the dto is ok
     */
    @Override
    public PrinterResponseDTO validateDTO(LPSPackingNoteDTO pnDTO) {
        try {
            // Parsed only for validation; a null or non-numeric note number fails with
            // NumberFormatException.
            Long.parseLong(pnDTO.getNoteNr());
        } catch (NumberFormatException ex) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALIDNOTENR, "Note number could not be converted to a long value: " + pnDTO.getNoteNr());

        }
        return null;
    }


    /**
     * Validates the packing note dto and gets the pdf
     * @param pnDTO
     * @return the print result
     */
    @Override
    public PrinterResponseDTO getPDF(LPSPackingNoteDTO pnDTO) {
        PrinterResponseDTO response = validateDTO(pnDTO);
        if (response != null) {
            // On invalid input the printing api is skipped and the validation response returned.
            return response; //Something was wrong with the input ...
        }
        String pdfURL = null;
        try {
            pdfURL = printingApiMgr.getPdfUrlForNoteNr(pnDTO);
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
        // Only ServerArchipelException messages are matched against printing status codes.
        if (ex instanceof ServerArchipelException) {
            PrinterResponseDTO response = getErrorCodeFromExceptionMessage(ex);
            if (response != null) {
                return response;
            }

        }
        return IPrintingBasics.super.calculateResponse(ex);
    }

    /**
     * Maps the printing status code in the exception message to an error code
     * @param ex
     * @return the response, or null if the message is no handled printing status code
     */
    private PrinterResponseDTO getErrorCodeFromExceptionMessage(Exception ex) {
        PrinterResponseDTO response = new PrinterResponseDTO();
        // Keeps the original message as detail because the exception message holds the status code
        // name.
        response.setDetailMessage(((ServerArchipelException) ex).getOriginalMessage());
        try {
            // Unlike the other note types, packing notes also map FAILEDGETNRCONTAINERS; unknown
            // names yield null, a null message is not caught.
            switch (PrintingStatusCode.valueOf(ex.getMessage())) {
                case INVALIPNNR:
                    response.setErrorCode(PrinterResponseDTO.ErrorCode.NOTENRNOTFOUND);
                    return response;
                case FAILEDGETNRCONTAINERS:
                    response.setErrorCode(PrinterResponseDTO.ErrorCode.FAILEDGETNRCONTAINERS);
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
