/*
 * Turns a correction note request into a printer response. getPDF checks that the note number is
 * all digits, then lets CorrectionNotePrintingProcessing build the URL from the whole DTO. The
 * number is not parsed here, so the digit check is the only guard on it. Only
 * ServerArchipelException is caught; other runtime exceptions reach the caller.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.printing.IPrintingBasics;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSCorrectionNoteDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * Entry point for correction note PDFs: it validates the request, then builds the URL.
 */
@Service
public class CorrectionNotePrinting implements IPrintingBasics<LPSCorrectionNoteDTO> {

    private CorrectionNotePrintingProcessing correctionNotePrintingProcessing;

    @Override
    public PrinterResponseDTO validateDTO(LPSCorrectionNoteDTO dto) {
        // Null, empty and non-digit numbers are rejected; digit strings of any length pass,
        // because nothing here calls parseLong.
        if (dto.getNoteNr() == null || !dto.getNoteNr().matches("\\d+")) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALIDNOTENR, "Note number could not be converted to a long value: " + dto.getNoteNr());
        }
        return null;
    }

    @Override
    public PrinterResponseDTO getPDF(LPSCorrectionNoteDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) {
            return response;
        }
        // Never returned as null by this method's own error paths; the OK response wraps the
        // processing result as given.
        String pdfURL = null;
        try {
            pdfURL = correctionNotePrintingProcessing.getPDFURLForCorrectionNote(dto);
        } catch (ServerArchipelException ex) {
            return calculateResponse(ex);
        }
        return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, pdfURL);
    }
}
