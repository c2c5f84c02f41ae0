/*
 * Validates a container label request and returns a PrinterResponseDTO. With a positive container
 * ID, it returns OK with the URL from getPDFContainerLabel. A ServerArchipelException is turned
 * into a response by calculateResponse.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.printing.IPrintingBasics;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSContainerLabelDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

@Service
public class ContainerLabelPrinting implements IPrintingBasics<LPSContainerLabelDTO> {

	private ContainerLabelPrintingProcessing containerLabelPrintingProcessing;

	@Override
	public PrinterResponseDTO validateDTO(LPSContainerLabelDTO containerLabel) {
		long containerID = containerLabel.getContainerID();
		// Zero or negative container IDs return INVALID_CONTAINER_ID without calling the
		// processing service.
		if (containerID <= 0) {
			return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALID_CONTAINER_ID,
					"Container ID should be greater than 0. Actual value: " + containerID);
		}
		return null;
	}

	@Override
	public PrinterResponseDTO getPDF(final LPSContainerLabelDTO dto) {
		PrinterResponseDTO response = validateDTO(dto);
		if (response != null) {
			return response;
		}
		try {
			// The OK response is built only if the URL call returns; on exception control goes to
			// the catch.
			return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, containerLabelPrintingProcessing.getPDFContainerLabel(dto));
		} catch (ServerArchipelException ex) {
			return calculateResponse(ex);
		}
	}
}
