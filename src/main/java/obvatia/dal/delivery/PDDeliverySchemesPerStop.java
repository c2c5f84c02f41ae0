/*
 * Maps DELIVERYSCHEMESPERSTOP rows, each linking a route stop, a delivery scheme and a day, to
 * DeliverySchemesPerStop objects for the generic PersistenceDelegate. The constructor fills the
 * base class's statement strings. create, store and loadInfo fill statements passed in and share
 * bindColumns and readColumns, so SELECT, CREATE, STORE and both helpers must keep one column
 * order. Every list query goes through the private select, which runs on the current Transaction's
 * connection and builds objects from the SELECT columns. The other queries return IDs or route
 * stop references straight from DbUtils.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link DeliverySchemesPerStop} objects (table DELIVERYSCHEMESPERSTOP).
 */
@Repository
public class PDDeliverySchemesPerStop extends PersistenceDelegate<DeliverySchemesPerStop> {

	/**
	 * Column 1 is always the ID, which callers read themselves, and readColumns starts at column
	 * 2. A new column must therefore go into SELECT, CREATE, STORE, bindColumns and readColumns at
	 * the same position.
	 */
	private static final String SELECT = "select DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, DELIVERYSCHEME_ID, DAY_ID, SYSTEMUSER_ID, TIMESTAMP from DELIVERYSCHEMESPERSTOP";

	public PDDeliverySchemesPerStop() {
		// These fields hold the base class's statements. CREATE has six markers: the ID plus the
		// five columns that bindColumns binds.
		TABLENAME = "DELIVERYSCHEMESPERSTOP";
		TABLENAME_ID = "DELIVERYSCHEMESPERSTOP_ID";
		LOAD = SELECT + " where DELIVERYSCHEMESPERSTOP_ID = ?";
		CREATE = "insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, DELIVERYSCHEME_ID, DAY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update DELIVERYSCHEMESPERSTOP set ROUTESTOP_ID = ?, DELIVERYSCHEME_ID = ?, DAY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYSCHEMESPERSTOP_ID = ?";
		REMOVE = "delete from DELIVERYSCHEMESPERSTOP where DELIVERYSCHEMESPERSTOP_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, DeliverySchemesPerStop obj, long sysUserID, int idx) throws SQLException {
		// Each referenced object is stored as its ID through DbUtils.idOf, bound with an explicit
		// NUMERIC SQL type.
		stmt.setObject(idx++, DbUtils.idOf(obj.getRouteStop()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDeliveryscheme()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDay()), Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The audit timestamp is the current time at binding, not the object's own timestamp, and
		// the object is not updated with it.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, DeliverySchemesPerStop obj) throws SQLException {
		// Starts at 2 because column 1 holds the ID, which select and loadInfo handle.
		int idx = 2;
		long routeStopID = rs.getLong(idx++);
		// getLong returns 0 for SQL NULL, so wasNull decides. A null key leaves the reference
		// unset instead of pointing at ID 0.
		if (!rs.wasNull()) {
			obj.setRouteStop(new RouteStop(routeStopID));
		}
		long deliveryschemeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDeliveryscheme(new DeliveryScheme(deliveryschemeID));
		}
		long dayID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDay(new Day(dayID));
		}
		// SYSTEMUSER_ID is read with getLong and no null check, so NULL becomes 0.
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, DeliverySchemesPerStop obj, long sysUserID) throws Exception {
		// The ID comes from getTableNextID on the current transaction's connection. It is set on
		// the object before the insert, so the caller has it both as the return value and on the
		// object.
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYSCHEMESPERSTOP");
		stmt.setLong(1, id);
		obj.setID(id);
		// Binding starts after the ID and fills markers 2 to 6.
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliverySchemesPerStop obj, long sysUserID) throws Exception {
		// In STORE the columns come first and the ID last. The five columns take markers 1 to 5,
		// so the returned index 6 is the WHERE marker.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// When no row was updated, no row has that ID, and this is reported as an SQLException
		// instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliverySchemesPerStop obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row throws NoDataFoundException. Only the result set is closed here,
			// because the statement belongs to the caller.
			if (!rs.next()) {
				throw new NoDataFoundException("DELIVERYSCHEMESPERSTOP " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<DeliverySchemesPerStop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The WHERE clause and the criteria binding are both skipped when getSQLWhere returns
		// null, so the markers and the bound values always match.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by DELIVERYSCHEMESPERSTOP_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<DeliverySchemesPerStop> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliverySchemesPerStop> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Criteria and params both bind from marker 1, so every caller here passes one or the
			// other.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The object is built with the ID from column 1 before readColumns fills the rest.
				DeliverySchemesPerStop obj = new DeliverySchemesPerStop(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer. If that call returns, the rows read so
			// far are returned, and the statement and result set are closed in every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The route stops of the customer (at the delivery point, or any when it is -2) on which the delivery scheme is delivered on the day. */
	public List<RouteStop> getRouteStopsForCustomer(long customerID, long deliverySchemeID, byte dayID, long deliveryPointID, Date date) throws ServerArchipelException {
		List<RouteStop> result = new ArrayList<>();
		// deliveryPointID is bound twice. With -2 the test "? = -2" is true, so every delivery
		// point passes. distinct keeps each stop once even when it has several matching rows.
		for (Long id : DbUtils.queryLongs("select distinct RS.ROUTESTOP_ID from ROUTESTOP RS, DELIVERYSCHEMESPERSTOP DSPS where DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID"
				+ " and RS.CUSTOMER_ID = ? and DSPS.DELIVERYSCHEME_ID = ? and DSPS.DAY_ID = ? and (? = -2 or RS.DELIVERYPOINT_ID = ?) order by 1", customerID,
				deliverySchemeID, dayID, deliveryPointID, deliveryPointID)) {
			result.add(new RouteStop(id));
		}
		return result;
	}

	/** The delivery schemes of the route stop. */
	public List<DeliverySchemesPerStop> geAllDeliverySchemePerRouteStop(long routeStopID) throws ServerArchipelException {
		return select(SELECT + " where ROUTESTOP_ID = ? order by DAY_ID", null, routeStopID);
	}

	/** The delivery scheme of the customer's route stop on the day with the highest frequency (the most days), or null. */
	public PersistentObject getMaxFreqDeliverySchemePerStopForDay(long customerID, int dayID, long routeStopID) throws ServerArchipelException {
		// For each scheme on the stop and day, the subquery counts that scheme's rows on the same
		// stop, that is, the days it is delivered. With scheme A on three days and B on one, both
		// delivered this day, A's row sorts first. Ties come back in the database's order.
		List<Object[]> rows = DbUtils.queryRows("select DSPS.DELIVERYSCHEME_ID, (select count(*) from DELIVERYSCHEMESPERSTOP D2 where D2.DELIVERYSCHEME_ID = DSPS.DELIVERYSCHEME_ID"
				+ " and D2.ROUTESTOP_ID = DSPS.ROUTESTOP_ID) from DELIVERYSCHEMESPERSTOP DSPS, ROUTESTOP RS where RS.ROUTESTOP_ID = DSPS.ROUTESTOP_ID and RS.CUSTOMER_ID = ?"
				+ " and DSPS.DAY_ID = ? and DSPS.ROUTESTOP_ID = ? order by 2 desc", customerID, dayID, routeStopID);
		// Only the scheme ID of the top row is used, wrapped in a new DeliveryScheme reference. No
		// row gives null.
		return rows.isEmpty() ? null : new DeliveryScheme(DbUtils.asLong(rows.get(0)[0]));
	}

	/** The delivery schemes of the customer's route stops (those of stops active from today on, when asked). */
	public List<DeliverySchemesPerStop> geAllDeliverySchemePerStop(long customerID, boolean activeTodayAndFuture, boolean isCallFromDashBoard) throws ServerArchipelException {
		// Today's date, taken from the system clock, is bound only when its clause is added, so
		// the parameter array always matches the markers.
		return select(SELECT + " where ROUTESTOP_ID in (select RS.ROUTESTOP_ID from ROUTESTOP RS where RS.CUSTOMER_ID = ?"
				+ (activeTodayAndFuture ? " and (RS.DATEINACTIVE is null or RS.DATEINACTIVE >= ?)" : "") + ") order by ROUTESTOP_ID, DAY_ID", null,
				activeTodayAndFuture ? new Object[] {customerID, new Date(System.currentTimeMillis())} : new Object[] {customerID});
	}

	/** The delivery scheme of the customer's stop with the number on the route and day, or null. */
	public DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(long customerID, long routeID, long dayID, int stopNumber) throws ServerArchipelException {
		// Parameters follow the marker order: the day in the outer query, then customer, route and
		// stop number in the subquery.
		List<DeliverySchemesPerStop> list = select(SELECT + " where DAY_ID = ? and ROUTESTOP_ID in (select RS.ROUTESTOP_ID from ROUTESTOP RS where RS.CUSTOMER_ID = ?"
				+ " and RS.ROUTE_ID = ? and RS.STOPNUMBER = ?)", null, dayID, customerID, routeID, stopNumber);
		// There is no ORDER BY, so when several rows match, the database decides which one comes
		// first.
		return list.isEmpty() ? null : list.get(0);
	}
}
