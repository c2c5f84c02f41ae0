/*
 * Returns the URL of the test report for the label printing service's workstation. getPDF checks
 * that a workstation code is present, then calls LPSReportURL with the report
 * "TestReportForLPS.rpt" and no parameters. A ServerArchipelException from the lookup becomes an
 * OTHERERROR response.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.printing.IPrintingBasics;
import obvatia.bl.printing.LPSReportURL;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSBasicDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import java.util.LinkedHashMap;

import org.springframework.stereotype.Service;

/** Entry point for the test report of the label printing service: the URL of the test report for the workstation. */
@Service
public class TestReportForLPSPrinting implements IPrintingBasics<LPSBasicDTO> {

	private PDWorkstation pdWorkstation;

	@Override
	public PrinterResponseDTO validateDTO(LPSBasicDTO dto) {
		// Null or empty codes are rejected; a blank code such as " " passes and reaches the
		// cluster lookup, which is where an unknown code fails.
		if (dto.getWsCode() == null || dto.getWsCode().isEmpty()) {
			return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OTHERERROR, "No workstation code given");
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
			return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK,
					LPSReportURL.getReportURL(pdWorkstation, dto.getWsCode(), "TestReportForLPS.rpt", new LinkedHashMap<>()));
		} catch (ServerArchipelException ex) {
			return calculateResponse(ex);
		}
	}
}
