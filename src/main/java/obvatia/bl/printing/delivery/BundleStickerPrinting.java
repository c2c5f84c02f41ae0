/*
 * Validates a bundle sticker request and returns a PrinterResponseDTO. validateDTO checks the
 * unique bundle ID and any error code. getPDF returns the validation failure, a response built by
 * calculateResponse from a thrown exception, or OK with the PDF URL.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.printing.IPrintingBasics;
import obvatia.bl.scan.UniqueBundleReasonCode;
import obvatia.rest.printing.dtos.LPSBundleStickerDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;
import obvatia.util.ABSStringUtils;

import org.springframework.stereotype.Service;

@Service
public class BundleStickerPrinting implements IPrintingBasics<LPSBundleStickerDTO> {

	private BundleStickerPrintingProcessing bundleStickerPrintingProcessing;

	@Override
	public PrinterResponseDTO validateDTO(LPSBundleStickerDTO bundleStickerDTO) {
		long uniqueBundleID = bundleStickerDTO.getUniqueBundleID();
		// Zero or negative IDs, such as -3, are rejected before any lookup.
		if (uniqueBundleID <= 0) {
			return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALID_BUNDLE_STICKER_ID,
					"Bundle Sticker ID should be greater than 0. Actual value: " + uniqueBundleID);
		}

		String errorCode = bundleStickerDTO.getErrorCode();
		// An empty error code skips this check; a non-empty one must map to a
		// UniqueBundleReasonCode value.
		if (!ABSStringUtils.isEmpty(errorCode)) {
			if (UniqueBundleReasonCode.getUniqueBundleReasonCodeValueByErrorCode(errorCode) == null) {
				return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALID_BUNDLE_STICKER_ERROR_CODE,
						UniqueBundleReasonCode.getMessageForInvalidValue(errorCode));
			}
		}

		// null means the DTO passed every check, which getPDF tests for.
		return null;
	}

	@Override
	public PrinterResponseDTO getPDF(LPSBundleStickerDTO dto) {
		PrinterResponseDTO response = validateDTO(dto);
		if (response != null) {
			return response;
		}
		String pdfURL = null;
		try {
			pdfURL = bundleStickerPrintingProcessing.getPDFURLForBundleSticker(dto);
		} catch (Exception ex) {
			return calculateResponse(ex);
		}

		return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, pdfURL);
	}

}
