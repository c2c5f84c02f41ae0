/*
 * Removes one truck's link to one safety check.
 */
package obvatia.dal.billing;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persists the safety checks that a truck must pass (SAFETYCHECKPERTRUCK).
 */
@Repository
public class PDSafetyCheckPerTruck {

	public void removeSafetyCheckPerTruck(long truckID, long safetyCheckID) throws ServerArchipelException {
		// Only the exact truck and check pair is deleted, so other trucks keep their link to that
		// check.
		DbUtils.update("delete from SAFETYCHECKPERTRUCK where TRUCK_ID = ? and SAFETYCHECK_ID = ?", truckID, safetyCheckID);
	}
}
