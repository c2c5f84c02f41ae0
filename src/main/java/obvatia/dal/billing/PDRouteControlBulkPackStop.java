/*
 * Moves a stop's bulk packing rows to another stop with one update, which also sets them to that
 * stop's route control.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.Stop;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persists the bulk packing state per stop of a route control (ROUTECONTROLBULKPACKSTOP).
 */
@Repository
public class PDRouteControlBulkPackStop {

	/** Moves the bulk packing rows of a stop to the stop that replaces it. */
	public void moveRouteControlBulkPackStopToAnotherStop(Stop fromStop, Stop toStop) throws ServerArchipelException {
		// The route control ID is taken from the target stop, NULL when it has none; rows are
		// matched by the old stop only, so their previous route control is replaced.
		DbUtils.update("update ROUTECONTROLBULKPACKSTOP set STOP_ID = ?, ROUTECONTROL_ID = ? where STOP_ID = ?",
				toStop.getID(), toStop.getRouteControl() == null ? null : toStop.getRouteControl().getID(), fromStop.getID());
	}
}
