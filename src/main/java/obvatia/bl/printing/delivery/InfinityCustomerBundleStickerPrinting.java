/*
 * Request entry point for Infinity customer bundle sticker PDFs. It validates the unique bundle ID
 * and delegates to InfinityCustomerBundleStickerPrintingProcessing. It then wraps the URL in an OK
 * PrinterResponseDTO, or returns an error response.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.printing.IPrintingBasics;
import obvatia.rest.printing.dtos.LPSInfinityCustomerBundleStickerDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

@Service
public class InfinityCustomerBundleStickerPrinting implements IPrintingBasics<LPSInfinityCustomerBundleStickerDTO> {

    private InfinityCustomerBundleStickerPrintingProcessing infinityCustomerBundleStickerPrintingProcessing;

    @Override
    public PrinterResponseDTO validateDTO(LPSInfinityCustomerBundleStickerDTO bundleStickerDTO) {
        long uniqueBundleID = bundleStickerDTO.getUniqueBundleID();
        if (uniqueBundleID <= 0) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALID_BUNDLE_STICKER_ID,
                    "Unique Bundle ID for customer bundle sticker should be greater than 0. Actual value: " + uniqueBundleID);
        }
        // A null result means the DTO is valid. For example, an ID of -5 yields
        // INVALID_BUNDLE_STICKER_ID, the same code the plain bundle sticker uses.
        return null;
    }

    @Override
    public PrinterResponseDTO getPDF(LPSInfinityCustomerBundleStickerDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) {
            return response;
        }

        String pdfURL = null;
        try {
            pdfURL = infinityCustomerBundleStickerPrintingProcessing.getPDFURLForCustomerBundleSticker(dto);
        } catch (Exception ex) {
            // Every caught exception becomes a response through the inherited calculateResponse,
            // so processing failures come back as a PrinterResponseDTO rather than an exception.
            return calculateResponse(ex);
        }
        return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, pdfURL);
    }
}
