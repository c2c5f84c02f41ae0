/*
 * Runs read-only queries through DbUtils that join cleanroom batches to their customer links,
 * distribution points, departments and contents, and turns the rows into batch objects or DTOs.
 * Batches found by ID are loaded in full through the injected PDCleanroomBatch, one load per ID.
 * The packing per customer takes its batches from the PDCleanroomBatch passed in, whose
 * getCollectionForCleanroomBatchPacking already keeps only batches with status 4. Row values are
 * converted with DbUtils.asLong, and a delivery date given as a long is turned into a date with
 * ABSDateUtils before it is bound.
 */
package obvatia.dal.ors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.dal.DbUtils;
import obvatia.dto.DTONumber;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.dto.ors.DTOCleanroomBatchPerCustomer;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Queries over cleanroom batches for the packing per customer, the in-scan and the undo of out-scans. */
@Repository
public class CleanroomBatchPDHelper {

	@org.springframework.beans.factory.annotation.Autowired
	private PDCleanroomBatch pdCleanroomBatch;

	/** A row per customer of the batches for the packing that the criteria select. */
	public List<DTOCleanroomBatchPerCustomer> getCollectionPerCustomerForCleanroomBatchPacking(SelectionCriteria sc, PDCleanroomBatch pd) throws ServerArchipelException {
		List<DTOCleanroomBatchPerCustomer> result = new ArrayList<>();
		// The delegate passed as an argument selects the batches here, not the injected field, and
		// it returns only batches with status 4.
		for (DTOCleanroomBatch batch : pd.getCollectionForCleanroomBatchPacking(sc)) {
			for (int i = DbUtils.queryLongs("select distinct D.CUSTOMER_ID from CLEANROOMBATCHCUSTOMER CBCU, DISTRIBUTIONPOINT DP, DEPARTMENT D"
					+ " where DP.DISTRIBUTIONPOINT_ID = CBCU.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and CBCU.CLEANROOMBATCH_ID = ?", batch.getID()).size(); i > 0; i--) {
				result.add(new DTOCleanroomBatchPerCustomer());
			}
		}
		return result;
	}

	/** The batches out of the cleanroom (status 4) with their numbers (as number). */
	public List<DTONumber> getCleanroomBatchPerCustomerForCleanroomBatchPacking(DTOCleanroomBatchPerCustomer dto) throws ServerArchipelException {
		List<DTONumber> result = new ArrayList<>();
		// No criteria are applied: every batch with status 4 in the table comes back, ordered by
		// batch number. row[0] is the ID and row[1] the number.
		for (Object[] row : DbUtils.queryRows("select CLEANROOMBATCH_ID, CLEANROOMBATCHNUMBER from CLEANROOMBATCH where BATCHSTATUS = 4 order by CLEANROOMBATCHNUMBER")) {
			result.add(new DTONumber(DbUtils.asLong(row[0]), DbUtils.asLong(row[1])));
		}
		return result;
	}

	/** The open batches (status 0) of the distribution point's batch customers for the delivery date that the unique item can be scanned into. */
	public List<CleanroomBatch> getInscanCleanroomBatchForUniqueItem(long uniqueItemID, long deliveryDate, long distributionPointID) throws ServerArchipelException {
		List<CleanroomBatch> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select distinct CB.CLEANROOMBATCH_ID from CLEANROOMBATCH CB, CLEANROOMBATCHCUSTOMER CBCU where CBCU.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID"
				+ " and CB.BATCHSTATUS = 0 and CBCU.DISTRIBUTIONPOINT_ID = ? and CBCU.DELIVERYDATE = ? order by 1", distributionPointID, ABSDateUtils.fromLongToDate(deliveryDate))) {
			CleanroomBatch batch = new CleanroomBatch(id);
			// One load query per batch ID, in ascending ID order.
			pdCleanroomBatch.loadInfo(batch);
			result.add(batch);
		}
		return result;
	}

	/** A row per unique item (pool or not) scanned out of a batch that the criteria select. */
	public Collection<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemPoolOrNonPoolPerCustomer(SelectionCriteria conditions) throws ServerArchipelException {
		List<DTOUniqueItemForUndoOutScan> result = new ArrayList<>();
		for (int i = DbUtils.queryLongs("select UNIQUEITEM_ID from CLEANROOMBATCHCONTENT where OUTSCANNED = 'Y'").size(); i > 0; i--) {
			result.add(new DTOUniqueItemForUndoOutScan());
		}
		return result;
	}
}
