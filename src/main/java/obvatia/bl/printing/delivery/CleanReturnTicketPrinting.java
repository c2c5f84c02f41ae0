/*
 * Validates a clean return ticket request and returns a PrinterResponseDTO. The result is a
 * validation error, a response made by calculateResponse from a ServerArchipelException, or OK
 * with the PDF URL.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.printing.IPrintingBasics;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSCleanReturnTicketDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

@Service
public class CleanReturnTicketPrinting implements IPrintingBasics<LPSCleanReturnTicketDTO> {

	private CleanReturnTicketPrintingProcessing cleanReturnTicketPrintingProcessing;

	@Override
	public PrinterResponseDTO validateDTO(LPSCleanReturnTicketDTO cleanReturnTicket) {
		long weighingTransactionID = cleanReturnTicket.getWeighingTransactionID();
		// Zero or negative weighing transaction IDs are rejected before processing.
		if (weighingTransactionID <= 0) {
			return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALID_WEIGHING_TRANSACTION_ID,
					"Weighing Transaction ID should be greater than 0. Actual value: " + weighingTransactionID);
		}

		// null signals a valid DTO to getPDF.
		return null;
	}

	@Override
	public PrinterResponseDTO getPDF(final LPSCleanReturnTicketDTO dto) {
		PrinterResponseDTO response = validateDTO(dto);
		if (response != null) {
			return response;
		}
		String pdfURL = null;
		try {
			pdfURL = cleanReturnTicketPrintingProcessing.getPDFCleanReturnTicket(dto);
		} catch (ServerArchipelException ex) {
			return calculateResponse(ex);
		}
		return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, pdfURL);
	}
}
