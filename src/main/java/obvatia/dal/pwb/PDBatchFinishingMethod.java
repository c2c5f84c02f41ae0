/*
 * Answers completion questions about the finishing methods attached to batches in
 * BATCHFINISHINGMETHOD, and marks them completed, each method running a single statement through
 * DbUtils. COMPLETED holds 'Y' or 'N': the status and closed checks read it, and
 * markAllFinishingMethodsAsCompleted sets every row of a batch to 'Y'.
 */
package obvatia.dal.pwb;

import obvatia.dal.DbUtils;
import java.util.List;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDBatchFinishingMethod {

	public int getOutscanStatusForBatches(List<Long> batchesIDs) throws ServerArchipelException {
		// 0 when no finishing method of the batches is out-scanned, 2 when all are, 1 in between.
		if (batchesIDs == null || batchesIDs.isEmpty()) {
			return 0;
		}
		List<Object[]> rows = DbUtils.queryRows("select count(*), sum(case when COMPLETED = 'Y' then 1 else 0 end) from BATCHFINISHINGMETHOD where BATCH_ID in ("
				+ PersistenceDelegate.getParams(batchesIDs.size()) + ")", batchesIDs.toArray());
		long all = ((Number) rows.get(0)[0]).longValue();
		// sum(...) is null when no row matches, so done becomes 0 and the status is 0. For
		// example, four rows with one 'Y' give all 4 and done 1, so the status is 1.
		long done = rows.get(0)[1] == null ? 0 : ((Number) rows.get(0)[1]).longValue();
		return done == 0 ? 0 : done == all ? 2 : 1;
	}

	public boolean isBatchClosedForThisWorkstation(long batchID, long workstationID) throws ServerArchipelException {
		// The finishing methods that the workstation handles are all completed for the batch.
		return DbUtils.queryLong(0, "select count(*) from BATCHFINISHINGMETHOD BFM join WORKSTATIONFINISHINGMETHOD WFM on WFM.FINISHINGMETHOD_ID = BFM.FINISHINGMETHOD_ID "
				+ "where BFM.BATCH_ID = ? and WFM.WORKSTATION_ID = ? and BFM.COMPLETED = 'N'", batchID, workstationID) == 0;
	}

	public void markAllFinishingMethodsAsCompleted(long batchID) throws ServerArchipelException {
		DbUtils.update("update BATCHFINISHINGMETHOD set COMPLETED = 'Y' where BATCH_ID = ?", batchID);
	}
}
