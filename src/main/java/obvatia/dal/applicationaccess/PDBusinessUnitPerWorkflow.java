/*
 * Deletes the BUSINESSUNITPERWORKFLOW link rows that tie one business unit to one workflow.
 */
package obvatia.dal.applicationaccess;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Persistence for BUSINESSUNITPERWORKFLOW: the business units that use a workflow. */
@Repository
public class PDBusinessUnitPerWorkflow implements IPersistenceDelegateBasic {

	public void removeBusinessUnitPerWorkflow(long workflowID, long businessUnitID) throws ServerArchipelException {
		// Both IDs must match, so only that single pairing goes and other units of the workflow
		// keep their rows.
		DbUtils.update("delete from BUSINESSUNITPERWORKFLOW where WORKFLOW_ID = ? and BUSINESSUNIT_ID = ?", workflowID, businessUnitID);
	}
}
