/*
 * Turns a work order request into a printer response. getPDF runs validateDTO and returns any
 * error unchanged, then parses the note number as the work order number and asks PrintingApiMgr
 * for the PDF URL. Any exception becomes an OTHERERROR response through calculateResponse.
 */
package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.rest.printing.dtos.LPSBasicDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/** Entry point for work order PDFs: it validates the note number, then gets its report URL from the printing API. */
@Service
public class WorkOrderPrinting implements IPrintingBasics<LPSBasicDTO> {

	private PrintingApiMgr printingApiMgr;

	@Override
	public PrinterResponseDTO validateDTO(LPSBasicDTO dto) {
		// Same digits-only rule as the other note printers: "-1" and "" fail here, and an overlong
		// digit string fails later in parseLong.
		if (dto.getNoteNr() == null || !dto.getNoteNr().matches("\\d+")) {
			return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALIDNOTENR, "Note number could not be converted to a long value: " + dto.getNoteNr());
		}
		return null;
	}

	@Override
	public PrinterResponseDTO getPDF(LPSBasicDTO dto) {
		PrinterResponseDTO response = validateDTO(dto);
		if (response != null) {
			return response;
		}
		try {
			// Only the business unit and workstation codes travel with the number; neither is
			// checked here.
			return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, printingApiMgr.getPdfUrlForWorkOrderNr(Long.parseLong(dto.getNoteNr()), dto.getBuCode(), dto.getWsCode()));
		} catch (Exception ex) {
			return calculateResponse(ex);
		}
	}
}
