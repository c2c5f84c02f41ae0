/*
 * Detaches proof of visit history rows from cancelled stops, one update per stop: STOP_ID is set
 * to null and the rows stay.
 */
package obvatia.dal.scan;

import obvatia.bl.billing.Stop;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

/** The proof of visit history (PROOFOFVISITHISTORY) of route stops. */
@Repository
public class PDProofOfVisitHistory implements IPersistenceDelegateBasic {

	/** Frees the proof of visit rows of the stops that are removed. */
	public void updateProofOfVisitForCancelStop(List<Stop> stops) throws ServerArchipelException {
		// A null list fails; an empty one changes nothing.
		for (Stop stop : stops) {
			DbUtils.update("update PROOFOFVISITHISTORY set STOP_ID = null where STOP_ID = ?", stop.getID());
		}
	}
}
