/*
 * Reads the schedule rows of each distribution point through DbUtils to decide whether a point is
 * counted, which days it is counted on, and how and when its deliveries fall.
 */
package obvatia.dal.delivery;

import java.sql.Date;
import java.util.List;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** The count days of the distribution points per stock count schedule (table STOCKCOUNTSCHEDULEDIST). */
@Repository
public class PDStockCountScheduleDist {

	/** Whether the distribution point is on a stock count schedule. */
	public boolean isDistribuionPointCounted(long distributionPointID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from STOCKCOUNTSCHEDULEDIST where DISTRIBUTIONPOINT_ID = ?", distributionPointID) > 0;
	}

	/** The count days of the distribution point for the order day. */
	public List<Integer> getCountDaysForDistributionPointIDAndDayID(long distributionPointID, int dayID) throws ServerArchipelException {
		List<Integer> days = new java.util.ArrayList<>();
		for (Long day : DbUtils.queryLongs("select COUNTDAY_ID from STOCKCOUNTSCHEDULEDIST where DISTRIBUTIONPOINT_ID = ? and DAY_ID = ? order by COUNTDAY_ID",
				distributionPointID, dayID)) {
			// COUNTDAY_ID values come back as longs and are narrowed to int, in ascending order.
			days.add(day.intValue());
		}
		return days;
	}

	/** How the delivery day of the customer's order on the day is determined (1 automatically, 2 manually), 2 when not set. */
	public int getDeliveryDayDetermination(long customerID, int dayID, long distributionPointID) throws ServerArchipelException {
		// 2 is the fallback passed to queryLong for the case without a value.
		return (int) DbUtils.queryLong(2, "select SCSD.DELIVERYDAYDETERMINATION from STOCKCOUNTSCHEDULEDIST SCSD where SCSD.DISTRIBUTIONPOINT_ID = ? and SCSD.DAY_ID = ?",
				distributionPointID, dayID);
	}

	/** The delivery date of the variation for a manually determined day: the order date plus the days set for the distribution point (1 when not set). */
	public Date getDeliveryDateVarManualDetermination(DistributionPoint distributionPoint, Date orderDate) throws ServerArchipelException {
		// max returns a single row, NULL when nothing matches, and 1 is the fallback passed to
		// queryLong for that case. An order date D with a largest DELIVERYDAYS of 3 gives D plus 3
		// days.
		long days = DbUtils.queryLong(1, "select max(DELIVERYDAYS) from STOCKCOUNTSCHEDULEDIST where DISTRIBUTIONPOINT_ID = ?", distributionPoint.getID());
		return Date.valueOf(orderDate.toLocalDate().plusDays(days));
	}

	/** The delivery date of the variation for an automatically determined day: the next delivery of the distribution point after the order date. */
	public Date getDeliveryVarAutomaticalDetermination(long customerID, int mode, Date orderDate, long departmentID, long distributionPointID)
			throws ServerArchipelException {
		// min is an aggregate, so the query returns one row whose value is NULL when no driving
		// date lies strictly after the order date. Both that case and an empty result raise
		// ServerArchipelException.
		List<Object[]> rows = DbUtils.queryRows("select min(RC.DRIVINGDATE) from ROUTECONTROL RC, STOP S, DISTRIBUTIONPOINT DP where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
				+ " and S.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID and DP.DISTRIBUTIONPOINT_ID = ? and RC.DRIVINGDATE > ?", distributionPointID, orderDate);
		if (rows.isEmpty() || rows.get(0)[0] == null) {
			throw new ServerArchipelException("No delivery after " + orderDate + " for distribution point " + distributionPointID);
		}
		// The earliest later driving date of any route stopping at the point's delivery point
		// becomes the delivery date.
		return DbUtils.asDate(rows.get(0)[0]);
	}
}
