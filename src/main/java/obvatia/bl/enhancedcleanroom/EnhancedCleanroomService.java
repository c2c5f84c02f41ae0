/*
 * Writes a new status onto a cleanroom batch with a single SQL update, keyed by the batch's ID.
 */
package obvatia.bl.enhancedcleanroom;

import obvatia.bl.GenericService;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/** The cleanroom batch states that the shipping of the batches changes. */
@Service
public class EnhancedCleanroomService extends GenericService {

	/** Sets the status of the shipped cleanroom batch (6 when its delivery is undone and not invoiced). */
	public void shippingUpdateCleanroomBatchStatus(long cleanroomBatchID, int status) throws ServerArchipelException {
		// The status is written as given, with no range check, and the code does not look at how
		// many rows were changed.
		DbUtils.update("update CLEANROOMBATCH set BATCHSTATUS = ? where CLEANROOMBATCH_ID = ?", status, cleanroomBatchID);
	}
}
