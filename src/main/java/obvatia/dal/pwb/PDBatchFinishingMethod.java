package obvatia.dal.pwb;

import java.util.List;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDBatchFinishingMethod {

	public int getOutscanStatusForBatches(List<Long> batchesIDs) throws ServerArchipelException {
		//BODY getOutscanStatusForBatches
		throw new UnsupportedOperationException("PDBatchFinishingMethod.getOutscanStatusForBatches");
	}

	public boolean isBatchClosedForThisWorkstation(long batchID, long workstationID) throws ServerArchipelException {
		//BODY isBatchClosedForThisWorkstation
		throw new UnsupportedOperationException("PDBatchFinishingMethod.isBatchClosedForThisWorkstation");
	}

	public void markAllFinishingMethodsAsCompleted(long batchID) throws ServerArchipelException {
		//BODY markAllFinishingMethodsAsCompleted
		throw new UnsupportedOperationException("PDBatchFinishingMethod.markAllFinishingMethodsAsCompleted");
	}
}
