package obvatia.bl.garment;

import obvatia.dto.garment.DTOCorrectReceivedQtySDO;
import obvatia.dto.garment.DTOStockTransaction;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Corrects what was received from a stock delivery order: the quantity to correct is added to the
 * stock of the receipts' reservations in the locations they went into (less when negative), each
 * booked as a correction.
 */
@Service
public class CorrectReceivedQtyFromSDOProcessing {

	private StockRoomService stockRoomService;

	public void processCorrection(DTOCorrectReceivedQtySDO dto, long reasonCodeID, int qtyToCorrect, List<DTOStockTransaction> lines)
			throws ServerArchipelException {
		ReasonCode reasonCode = reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null;
		for (DTOStockTransaction line : lines) {
			if (line.getToStockRoomLocationID() > 0) {
				stockRoomService.correctStockReservation(new StockReservationPerGrade(line.getStockReservationPerGradeID()), qtyToCorrect, reasonCode,
						line.getToStockRoomLocationID(), true);
			}
		}
	}
}
