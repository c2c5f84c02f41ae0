/*
 * Turns a mat shipment list request into a printer response. getPDF first runs validateDTO and
 * returns any error unchanged, then parses the note number and asks PrintingApiMgr for the PDF
 * URL. Any exception from that call becomes an OTHERERROR response through calculateResponse
 * instead of being thrown.
 */
package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.rest.printing.dtos.LPSMatShipmentListDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/** Entry point for mat shipment list PDFs: it validates the note number, then gets its report URL from the printing API. */
@Service
public class MatShipmentListPrinting implements IPrintingBasics<LPSMatShipmentListDTO> {

	private PrintingApiMgr printingApiMgr;

	@Override
	public PrinterResponseDTO validateDTO(LPSMatShipmentListDTO dto) {
		// Digits only: "007" passes and parses to 7, while " 7" with a space fails. A digit string
		// longer than a long passes here, and parseLong then throws into the catch below.
		if (dto.getNoteNr() == null || !dto.getNoteNr().matches("\\d+")) {
			return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALIDNOTENR, "Note number could not be converted to a long value: " + dto.getNoteNr());
		}
		return null;
	}

	@Override
	public PrinterResponseDTO getPDF(LPSMatShipmentListDTO dto) {
		PrinterResponseDTO response = validateDTO(dto);
		if (response != null) {
			return response;
		}
		try {
			// Business unit code, system user, workstation code and printer name are passed on
			// unchecked; only the note number was validated.
			return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK,
					printingApiMgr.getPdfUrlForMatShipmentListNumber(Long.parseLong(dto.getNoteNr()), dto.getBuCode(), dto.getSysUser(), dto.getWsCode(), dto.getPrinterName()));
		} catch (Exception ex) {
			return calculateResponse(ex);
		}
	}
}
