package obvatia.dal.scan;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The queries of the route returns scan: the returns that route transactions (ROUTETRANSACTION) announce. */
@Repository
public class PDRouteReturns implements IPersistenceDelegateBasic {

	/** Sets the number of items processed (NUMBERVALUE3) of the route transaction. */
	public void updateRouteTransactionForRouteReturns(long routeTransactionID, int numberValue3) throws ServerArchipelException {
		DbUtils.update("update ROUTETRANSACTION set NUMBERVALUE3 = ? where ROUTETRANSACTION_ID = ?", numberValue3, routeTransactionID);
	}

	/** The number of items processed (NUMBERVALUE3) in all route transactions of the route control. */
	public int getNumberOfItemsProcessedForRouteReturns(long routeControlID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0L, "select coalesce(sum(NUMBERVALUE3), 0) from ROUTETRANSACTION where ROUTECONTROL_ID = ?", routeControlID);
	}
}
