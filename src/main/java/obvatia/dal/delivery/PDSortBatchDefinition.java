/*
 * Reads and maintains the sort batch definition tables directly through DbUtils, with one count
 * query and one renumbering loop.
 */
package obvatia.dal.delivery;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** The sort batch definitions and their detail lines (tables SORTBATCHDEFINITION, SORTBATCHDEFINITIONDETAIL). */
@Repository
public class PDSortBatchDefinition {

	/** Whether any sort batch definition exists. */
	public boolean existsSortBatchDefinitions() throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from SORTBATCHDEFINITION") > 0;
	}

	/** Renumbers the detail lines of the definition 1, 2, 3 ... in the order of their sequence numbers. */
	public void autoOrderSequenceNumberOnSortBatchDefinitionDetailRecordsForSortBatch(long sortBatchDefinitionID) throws ServerArchipelException {
		int seq = 1;
		for (Long id : DbUtils.queryLongs("select SORTBATCHDEFINITIONDETAIL_ID from SORTBATCHDEFINITIONDETAIL where SORTBATCHDEFINITION_ID = ?"
				+ " order by SEQUENCENUMBER, SORTBATCHDEFINITIONDETAIL_ID", sortBatchDefinitionID)) {
			// Ties in SEQUENCENUMBER keep ID order. For example, numbers 10, 10 and 30 on IDs 7, 5
			// and 9 become 2, 1 and 3. Each line gets its own update.
			DbUtils.update("update SORTBATCHDEFINITIONDETAIL set SEQUENCENUMBER = ? where SORTBATCHDEFINITIONDETAIL_ID = ?", seq++, id);
		}
	}
}
