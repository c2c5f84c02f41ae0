package obvatia.dal.pwb;

import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDReserveBoxesInBatch {

	public int getNumberOfCDNsInBatchWithoutReservations(long batchID) throws ServerArchipelException {
		//BODY getNumberOfCDNsInBatchWithoutReservations
		throw new UnsupportedOperationException("PDReserveBoxesInBatch.getNumberOfCDNsInBatchWithoutReservations");
	}

	public int getNumberOfReservedBoxesPerBatch(long batchID) throws ServerArchipelException {
		//BODY getNumberOfReservedBoxesPerBatch
		throw new UnsupportedOperationException("PDReserveBoxesInBatch.getNumberOfReservedBoxesPerBatch");
	}
}
