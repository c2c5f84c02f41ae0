/*
 * Request entry point for soil reception ticket PDFs. It rejects a non-positive weighing
 * transaction ID, delegates to SoilReceptionTicketPrintingProcessing, and wraps the returned URL
 * in an OK PrinterResponseDTO.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.printing.IPrintingBasics;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSSoilReceptionTicketDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

@Service
public class SoilReceptionTicketPrinting implements IPrintingBasics<LPSSoilReceptionTicketDTO> {

    private SoilReceptionTicketPrintingProcessing soilReceptionTicketPrintingProcessing;

    @Override
    public PrinterResponseDTO validateDTO(LPSSoilReceptionTicketDTO soilReceptionTicket) {
        long weighingTransactionID = soilReceptionTicket.getWeighingTransactionID();
        if (weighingTransactionID <= 0) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALID_WEIGHING_TRANSACTION_ID,
                    "Weighing Transaction ID should be greater than 0. Actual value: " + weighingTransactionID);
        }
        // A null result means the DTO passed. For ID 0 the response carries
        // INVALID_WEIGHING_TRANSACTION_ID and "Actual value: 0".
        return null;
    }

    @Override
    public PrinterResponseDTO getPDF(LPSSoilReceptionTicketDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if(response != null){
            return response;
        }

        String pdfURL = null;
        try{
            pdfURL = soilReceptionTicketPrintingProcessing.getPDFForSoilReceptionTicket(dto);
        }catch(ServerArchipelException ex){
            return calculateResponse(ex);
        }
        return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, pdfURL);
    }
}
