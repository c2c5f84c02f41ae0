/*
 * Turns a client delivery note request into a printer response. getPDF first runs validateDTO and
 * returns any error unchanged, then parses the note number and asks PrintingApiMgr for the report
 * URL, wrapping it in an OK response. Any exception from that call becomes an OTHERERROR response
 * through calculateResponse instead of being thrown.
 */
package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.rest.printing.dtos.LPSClientDeliveryNoteDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/** Entry point for client delivery note PDFs: it validates the note number, then gets its report URL from the printing API. */
@Service
public class ClientDeliveryNotePrinting implements IPrintingBasics<LPSClientDeliveryNoteDTO> {

	private PrintingApiMgr printingApiMgr;

	@Override
	public PrinterResponseDTO validateDTO(LPSClientDeliveryNoteDTO dto) {
		// Accepts only one or more digits, so null, "", "-5" and "12a" are rejected. A digit
		// string too long for a long, such as 20 nines, still passes here; parseLong then throws
		// and the catch in getPDF turns that into an error response.
		if (dto.getNoteNr() == null || !dto.getNoteNr().matches("\\d+")) {
			return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALIDNOTENR, "Note number could not be converted to a long value: " + dto.getNoteNr());
		}
		return null;
	}

	@Override
	public PrinterResponseDTO getPDF(LPSClientDeliveryNoteDTO dto) {
		PrinterResponseDTO response = validateDTO(dto);
		if (response != null) {
			return response;
		}
		try {
			return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, printingApiMgr.getCDNprintURL(Long.parseLong(dto.getNoteNr()), dto.getBuCode(), dto.getWsCode()));
		} catch (Exception ex) {
			return calculateResponse(ex);
		}
	}
}
