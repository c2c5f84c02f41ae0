package obvatia.bl.printing;

import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSBasicDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/** Entry point for work order PDFs: it validates the note number, then builds the report URL. */
@Service
public class WorkOrderPrinting implements IPrintingBasics<LPSBasicDTO> {

	private PDWorkstation pdWorkstation;

	@Override
	public PrinterResponseDTO validateDTO(LPSBasicDTO dto) {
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
		Map<String, String> parameters = new LinkedHashMap<>();
		parameters.put("{?PARAM_WORKORDERNUMBER}", dto.getNoteNr());
		parameters.put("{?REPRINT}", String.valueOf(dto.isReprint()));
		try {
			return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, LPSReportURL.getReportURL(pdWorkstation, dto.getWsCode(), "WorkOrder.rpt", parameters));
		} catch (ServerArchipelException ex) {
			return calculateResponse(ex);
		}
	}
}
