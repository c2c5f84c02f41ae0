package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSContainerStickerDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 *
 * Printing service for getting the pdf for the container sticker
 *
 */
@Service
public class ContainerStickerPrinting implements IPrintingBasics<LPSContainerStickerDTO> {
    private PrintingApiMgr printingApiMgr;


    /**
     * When the notenr is not a number ...
     * @param containerSticker
     * @return the error response, or null if the dto is ok
     */
    @Override
    public PrinterResponseDTO validateDTO(LPSContainerStickerDTO containerSticker) {
        try {
            // Only checks that the note number is numeric; the parsed value is thrown away and
            // parsed again in getPDF.
            Long.parseLong(containerSticker.getNoteNr());
        } catch (NumberFormatException ex) {
            // A null note number also ends up here, as Long.parseLong throws NumberFormatException
            // for null.
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALIDNOTENR, "Note number could not be converted to a long value: " + containerSticker.getNoteNr());

        }
        return null;
    }

    /**
     * Return the pdf containging the container * number of containers stickers for the note numbr
     * @param containerSticker: contains th enote nr, the number of containers, ...
     * @return the print result
     */
    @Override
    public PrinterResponseDTO getPDF(LPSContainerStickerDTO containerSticker) {
        PrinterResponseDTO response = validateDTO(containerSticker);
        if (response != null) {
            // Invalid input short-circuits before the printing api is called.
            return response;
        }
        String pdfURL = null;
        try {
            pdfURL = printingApiMgr.getPDFURLForContainerSticker(Long.parseLong(containerSticker.getNoteNr()), containerSticker.getSequenceNr(), containerSticker.getBuCode(),
                    containerSticker.getWsCode(), containerSticker.getNumberOfContainersOnNote());
        } catch (Exception ex) {
            return calculateResponse(ex);
        }
        return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, pdfURL);
    }


    /**
     * Pick up more detailed information when getting a note nr not found exception
     * @param ex : the exception to deal with
     * @return the response
     */
    @Override
    public PrinterResponseDTO calculateResponse(Exception ex) {
        // Non-ServerArchipelException failures skip the status code lookup and use the interface
        // default.
        if (ex instanceof ServerArchipelException) {
            PrinterResponseDTO response = getErrorCodeFromExceptionMessage(ex);
            if (response != null) {
                return response;
            }

        }
        return IPrintingBasics.super.calculateResponse(ex);
    }

    /**
     * Intercept special cases
     * @param ex
     * @return the response, or null if the message is no handled printing status code
     */
    private PrinterResponseDTO getErrorCodeFromExceptionMessage(Exception ex) {
        PrinterResponseDTO response = new PrinterResponseDTO();
        // The detail keeps the original message since the exception message is expected to be a
        // status code name.
        response.setDetailMessage(((ServerArchipelException) ex).getOriginalMessage());
        try {
            // A message that is not a PrintingStatusCode name throws IllegalArgumentException and
            // yields null; a null message is not caught.
            switch (PrintingStatusCode.valueOf(ex.getMessage())) {
                // This switch maps INVALIPNNR, not INVALIDCNNR, to note number not found.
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
}
