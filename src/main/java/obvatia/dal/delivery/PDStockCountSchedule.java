/*
 * Answers stock count questions by querying the schedule tables and INTERNETORDER. The two
 * customer lookups join schedule rows through distribution points to departments. The order
 * lookups all go through the private orders method. It appends the caller's fixed condition and
 * optional criteria, resolved by the injected internet order delegate, and returns only each
 * order's status and skipped flag. The two update methods flag a plant's orders of a date for a
 * mobile device.
 */
package obvatia.dal.delivery;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.StockCountOrder;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/** The stock count schedules of the customers and the internet orders they expect (tables STOCKCOUNTSCHEDULE, STOCKCOUNTSCHEDULEDIST, INTERNETORDER). */
@Repository
public class PDStockCountSchedule {

	@Autowired
	private PDInternetOrder pdInternetOrder;

	/** The days on which the customer's distribution points are counted. */
	public List<Day> getAllStockCountDaysForCustomer(long customerID) throws ServerArchipelException {
		List<Day> days = new ArrayList<>();
		// distinct removes repeats when several points are counted on the same day; order by 1
		// sorts by day ID.
		for (Long id : DbUtils.queryLongs("select distinct SCSD.DAY_ID from STOCKCOUNTSCHEDULEDIST SCSD, DISTRIBUTIONPOINT DP, DEPARTMENT D"
				+ " where DP.DISTRIBUTIONPOINT_ID = SCSD.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? order by 1", customerID)) {
			days.add(new Day(id));
		}
		return days;
	}

	/** The departments of the customer that have distribution points on a stock count schedule. */
	public List<Department> getAllDeptForCustomer(long customerID) throws ServerArchipelException {
		List<Department> departments = new ArrayList<>();
		// Same join, yielding each department once in ID order.
		for (Long id : DbUtils.queryLongs("select distinct D.DEPARTMENT_ID from STOCKCOUNTSCHEDULEDIST SCSD, DISTRIBUTIONPOINT DP, DEPARTMENT D"
				+ " where DP.DISTRIBUTIONPOINT_ID = SCSD.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? order by 1", customerID)) {
			departments.add(new Department(id));
		}
		return departments;
	}

	/** Marks the plant's orders of the date that are new (status 0) as pending insertion on the mobile device. */
	public void updateOrdersPendingRequestInsertInternetOrders(long plantID, String mobileDeviceCode, Date orderDate) throws ServerArchipelException {
		// Only status 0 orders get 'I' and the device code. Status 1 and 2 orders are flagged 'U'
		// by the next method, and orders with other statuses by neither.
		DbUtils.update("update INTERNETORDER set PENDINGREQUEST = 'I', MOBILEDEVICECODE = ? where ORDERDATE = ? and STATUS = 0 and PLANT_ID = ?",
				mobileDeviceCode, orderDate, plantID);
	}

	/** Marks the plant's orders of the date that are entered (status 1 or 2) as pending update on the mobile device. */
	public void updateOrdersPendingRequestUpdateInternetOrders(long plantID, String mobileDeviceCode, Date orderDate) throws ServerArchipelException {
		DbUtils.update("update INTERNETORDER set PENDINGREQUEST = 'U', MOBILEDEVICECODE = ? where ORDERDATE = ? and STATUS in (1, 2) and PLANT_ID = ?",
				mobileDeviceCode, orderDate, plantID);
	}

	/** The orders of the date that the condition and the criteria select, as stock count orders (status and skipped flag). */
	private List<StockCountOrder> orders(SelectionCriteria sc, String condition, Object... params) throws ServerArchipelException {
		List<StockCountOrder> result = new ArrayList<>();
		// The criteria are turned into SQL by the internet order delegate, so their property names
		// are resolved as for internet orders.
		String sqlWhere = sc == null ? null : pdInternetOrder.getSQLWhere(sc);
		java.sql.PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		try {
			// The caller's condition comes first and the criteria are added in brackets with and,
			// so an or inside the criteria cannot widen the condition.
			stmt = obvatia.dal.Transaction.getConnection().prepareStatement("select IO.STATUS, IO.SKIPPED from INTERNETORDER IO where " + condition
					+ (sqlWhere != null ? " and (" + sqlWhere + ")" : "") + " order by IO.INTERNETORDER_ID");
			// Parameters bind from index 1 and the criteria continue at params.length + 1,
			// matching their order in the SQL; with one date, the criteria start at 2.
			DbUtils.bind(stmt, params);
			if (sqlWhere != null) {
				pdInternetOrder.doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				StockCountOrder sco = new StockCountOrder();
				sco.setStatus(rs.getInt(1));
				// SKIPPED is read with getInt, so NULL becomes 0.
				sco.setSkippedOrder(rs.getInt(2));
				result.add(sco);
			}
		} catch (Exception e) {
			obvatia.exceptions.ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The orders of the date entered on a mobile device (origin 2). */
	public List<StockCountOrder> getPDAPERLStockCountOrders(SelectionCriteria sc, Date date) throws ServerArchipelException {
		return orders(sc, "IO.ORDERDATE = ? and IO.ORIGIN = 2", date);
	}

	/** The orders of the date that the schedules expect (a count day of the order's distribution point). */
	public List<StockCountOrder> getExpectedStockCountOrders(SelectionCriteria sc, Date date) throws ServerArchipelException {
		// Any schedule row for the order's distribution point is enough; the schedule's days are
		// not compared here.
		return orders(sc, "IO.ORDERDATE = ? and exists (select 1 from STOCKCOUNTSCHEDULEDIST SCSD where SCSD.DISTRIBUTIONPOINT_ID = IO.DISTRIBUTIONPOINT_ID)", date);
	}

	/** The orders of the date received (status 1 or more) that no schedule expects; only the processed ones (status 3) when asked. */
	public List<StockCountOrder> getReceivedAndNotExpectedStockCountOrders(SelectionCriteria sc, Date date, boolean processed) throws ServerArchipelException {
		// When processed is true, only status 3 is kept; when false, status 1 and above is kept.
		// Both exclude points that have any schedule row.
		return orders(sc, "IO.ORDERDATE = ? and IO.STATUS " + (processed ? "= 3" : ">= 1") + " and not exists (select 1 from STOCKCOUNTSCHEDULEDIST SCSD"
				+ " where SCSD.DISTRIBUTIONPOINT_ID = IO.DISTRIBUTIONPOINT_ID)", date);
	}

	/** The orders received on the date for another date than scheduled. */
	public List<StockCountOrder> getReceivedWrongDay(SelectionCriteria sc, Date date) throws ServerArchipelException {
		// Here the date is matched against RECEIVEDDATE, and an order received on its own order
		// date is excluded.
		return orders(sc, "IO.RECEIVEDDATE = ? and IO.ORDERDATE <> IO.RECEIVEDDATE", date);
	}

	/** The soil counts of the date (origin 3). */
	public List<StockCountOrder> getSoiledCounts(SelectionCriteria sc, Date date) throws ServerArchipelException {
		return orders(sc, "IO.ORDERDATE = ? and IO.ORIGIN = 3", date);
	}

	/** The processed orders (status 3) of the date. */
	public List<StockCountOrder> getAllProcessedInternetOrders(SelectionCriteria sc, Date date) throws ServerArchipelException {
		return orders(sc, "IO.ORDERDATE = ? and IO.STATUS = 3", date);
	}
}
