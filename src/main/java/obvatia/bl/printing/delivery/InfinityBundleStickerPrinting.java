/*
 * Request entry point for Infinity bundle sticker PDFs. getPDF rejects non-positive unique bundle
 * IDs via validateDTO, delegates to InfinityBundleStickerPrintingProcessing, and wraps the URL in
 * an OK PrinterResponseDTO.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.printing.IPrintingBasics;
import obvatia.rest.printing.dtos.LPSInfinityBundleStickerDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

@Service
public class InfinityBundleStickerPrinting implements IPrintingBasics<LPSInfinityBundleStickerDTO> {

    private InfinityBundleStickerPrintingProcessing infinityBundleStickerPrintingProcessing;

    @Override
    public PrinterResponseDTO validateDTO(LPSInfinityBundleStickerDTO bundleStickerDTO) {
        long uniqueBundleID = bundleStickerDTO.getUniqueBundleID();
        if (uniqueBundleID <= 0) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALID_BUNDLE_STICKER_ID,
                    "Unique Bundle ID for bundle sticker should be greater than 0. Actual value: " + uniqueBundleID);
        }
        // A null result signals a valid DTO, and getPDF continues only in that case. Example: ID 0
        // yields INVALID_BUNDLE_STICKER_ID with "Actual value: 0".
        return null;
    }

    @Override
    public PrinterResponseDTO getPDF(LPSInfinityBundleStickerDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if(response != null){
            return response;
        }

        String pdfURL = null;
        try{
            pdfURL = infinityBundleStickerPrintingProcessing.getPDFURLForBundleSticker(dto);
        }catch(Exception ex){
            // Any exception, checked or runtime, is turned into an error response by
            // calculateResponse from IPrintingBasics, so processing failures come back as a
            // response rather than being thrown.
            return calculateResponse(ex);
        }
        return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, pdfURL);
    }
}
