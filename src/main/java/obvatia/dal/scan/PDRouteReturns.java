/*
 * Answers the route returns scan from the ROUTETRANSACTION rows of one route control. It records
 * and sums the processed count that each transaction keeps in NUMBERVALUE3, groups the announced
 * items by product, and lists them item by item. The class keeps no state: every method is a
 * single statement run through DbUtils.
 */
package obvatia.dal.scan;

import java.util.ArrayList;
import java.util.List;

import obvatia.dal.DbUtils;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTOItemDetailsRouteReturns;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The queries of the route returns scan: the returns that route transactions (ROUTETRANSACTION) announce. */
@Repository
public class PDRouteReturns implements IPersistenceDelegateBasic {

	/** Sets the number of items processed (NUMBERVALUE3) of the route transaction. */
	public void updateRouteTransactionForRouteReturns(long routeTransactionID, int numberValue3) throws ServerArchipelException {
		// An unknown transaction id updates nothing and raises no error.
		DbUtils.update("update ROUTETRANSACTION set NUMBERVALUE3 = ? where ROUTETRANSACTION_ID = ?", numberValue3, routeTransactionID);
	}

	/** The number of items processed (NUMBERVALUE3) in all route transactions of the route control. */
	public int getNumberOfItemsProcessedForRouteReturns(long routeControlID) throws ServerArchipelException {
		// coalesce makes a route control with no transactions, or with only NULL counts, report 0
		// instead of NULL.
		return (int) DbUtils.queryLong(0L, "select coalesce(sum(NUMBERVALUE3), 0) from ROUTETRANSACTION where ROUTECONTROL_ID = ?", routeControlID);
	}

	/** The products the route control's route transactions announce for return (ID: product), with their count. */
	public List<DTONumber> getDisplayedToScanProductsForRouteReturns(long routeControlID) throws ServerArchipelException {
		List<DTONumber> result = new ArrayList<>();
		// The inner join leaves out transactions whose wearer inventory row is missing. Example:
		// three transactions for product 12 and one for product 15 give (12, 3) and (15, 1).
		for (Object[] row : DbUtils.queryRows("select wi.PRODUCT_ID, count(*) from ROUTETRANSACTION rt join WEARERINVENTORY wi"
				+ " on wi.WEARERINVENTORY_ID = rt.WEARERINVENTORY_ID where rt.ROUTECONTROL_ID = ? group by wi.PRODUCT_ID order by wi.PRODUCT_ID", routeControlID)) {
			result.add(new DTONumber(DbUtils.asLong(row[0]), DbUtils.asLong(row[1])));
		}
		return result;
	}

	/** One line per item announced for return in the route control's route transactions. */
	public List<DTOItemDetailsRouteReturns> getItemsReturned(long routeControlID, long languageID, boolean showRouteCodeColumn) throws ServerArchipelException {
		List<DTOItemDetailsRouteReturns> result = new ArrayList<>();
		// Rows follow transaction id order, and the inner joins drop transactions without a
		// matching wearer inventory or route control.
		for (Object[] row : DbUtils.queryRows("select rt.WEARERINVENTORY_ID, wi.PRODUCT_ID, rc.CODE from ROUTETRANSACTION rt join WEARERINVENTORY wi"
				+ " on wi.WEARERINVENTORY_ID = rt.WEARERINVENTORY_ID join ROUTECONTROL rc on rc.ROUTECONTROL_ID = rt.ROUTECONTROL_ID"
				+ " where rt.ROUTECONTROL_ID = ? order by rt.ROUTETRANSACTION_ID", routeControlID)) {
			DTOItemDetailsRouteReturns item = new DTOItemDetailsRouteReturns();
			item.setWearerInventoryID(DbUtils.asLong(row[0]));
			item.setProductID(DbUtils.asLong(row[1]));
			// The route control's code is always read, but it is kept only when the column is
			// shown; otherwise it is null.
			item.setRouteCode(showRouteCodeColumn ? (String) row[2] : null);
			result.add(item);
		}
		return result;
	}
}
