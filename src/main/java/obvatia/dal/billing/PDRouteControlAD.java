/*
 * Maps the start-my-day record of a route control between RouteControlAD objects and rows of
 * ROUTECONTROLAD. The constructor fills the SQL texts that the base class works with. Reads go
 * through getCollectionWhere and readDataIntoObject, which share one column order that starts with
 * the ID. Writes go through createOrStore, which binds that same order for an insert and moves the
 * ID to the last marker for an update. The start-my-day helpers treat the lowest-ID row of a route
 * control as its record and insert that row when it is absent, while markStartMyDayReviewed writes
 * the flag column directly.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlAD;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists RouteControlAD objects in ROUTECONTROLAD.
 */
@Repository
public class PDRouteControlAD extends PersistenceDelegate<RouteControlAD> {

	public PDRouteControlAD() {
		TABLENAME = "ROUTECONTROLAD";
		TABLENAME_ID = "ROUTECONTROLAD_ID";
		// This column order is the order readDataIntoObject reads from index 2 on and the order
		// createOrStore binds on insert, so changing it means changing both; getParams(8) must
		// match the eight columns.
		TABLE_FIELDS = "ROUTECONTROLAD_ID, ROUTECONTROL_ID, STARTMYDAYUSER, STARTMYDAYTIMESTAMP, STARTMYDAYNOTES, STARTMYDAYREVIEWED, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into ROUTECONTROLAD (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		// The ID is the last marker here, which is why createOrStore binds it after the timestamp
		// when storing.
		STORE = "update ROUTECONTROLAD set ROUTECONTROL_ID = ?, STARTMYDAYUSER = ?, STARTMYDAYTIMESTAMP = ?, STARTMYDAYNOTES = ?, STARTMYDAYREVIEWED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTECONTROLAD_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from ROUTECONTROLAD where ROUTECONTROLAD_ID = ?";
		REMOVE = "delete from ROUTECONTROLAD where ROUTECONTROLAD_ID = ?";
		// Locks the row and returns the two audit columns that createOrStore sets on every write.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ROUTECONTROLAD where ROUTECONTROLAD_ID = ? for update";
	}

	@Override
	public List<RouteControlAD> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null or blank where clause counts as no filter, so every row is returned instead of
		// the SQL ending in a bare where.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<RouteControlAD> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<RouteControlAD> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by ID makes the first row predictable, and getStartMyDayInfo relies on that
			// when it takes the first row.
			String sql = "select " + TABLE_FIELDS + " from ROUTECONTROLAD" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ROUTECONTROLAD_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit params take priority over the criteria, and the criteria markers are bound
			// only when there is a where clause and no params; for example, getStartMyDayInfo
			// passes null criteria and one routeControlID.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, so the other fields are read from index 2 onward.
				RouteControlAD obj = new RouteControlAD(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RouteControlAD obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setRouteControl(rs.wasNull() ? null : new RouteControl(refID)); }
		obj.setStartMyDayUser(rs.getString(idx++));
		obj.setStartMyDayTimestamp(rs.getTimestamp(idx++));
		obj.setStartMyDayNotes(rs.getString(idx++));
		// Only the text Y reads as reviewed; N, null or any other value becomes false.
		obj.setStartMyDayReviewed("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next unread index, idx plus seven, so a caller can keep reading further
		// columns.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RouteControlAD obj, int idx, boolean loadAll) throws SQLException {
		// loadAll makes no difference here because the row has no further columns to load.
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteControlAD obj) throws Exception {
		ResultSet rs = null;
		try {
			// stmt must be the LOAD statement, whose only marker is the ID.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row throws an SQLException with vendor code 1403 instead of leaving
				// the object unchanged.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds in CREATE order when createOperation is true and in STORE order otherwise. The
	 * caller's user ID and the current time are always written, and they are copied onto the
	 * object only after the statement runs without error.
	 */
	private long createOrStore(PreparedStatement stmt, RouteControlAD obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of zero or less is replaced by the table's next ID, while a positive ID is
			// inserted as given.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "ROUTECONTROLAD"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getRouteControl() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRouteControl().getID());
		}
		stmt.setString(idx++, obj.getStartMyDayUser());
		stmt.setTimestamp(idx++, obj.getStartMyDayTimestamp());
		stmt.setString(idx++, obj.getStartMyDayNotes());
		stmt.setString(idx++, obj.isStartMyDayReviewed() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// Uses one value for both the row and the object, so both carry the same timestamp.
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row throws with code 1403, so storing a deleted object fails
		// instead of passing silently; inserts are not checked this way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, RouteControlAD obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteControlAD obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "ROUTECONTROLAD_ID";
			case "routeControl": return "ROUTECONTROL_ID";
			case "startMyDayUser": return "STARTMYDAYUSER";
			case "startMyDayTimestamp": return "STARTMYDAYTIMESTAMP";
			case "startMyDayNotes": return "STARTMYDAYNOTES";
			case "startMyDayReviewed": return "STARTMYDAYREVIEWED";
			default: return null;
		}
	}

	/** The start-my-day view of the route control of the plant's route on the driving date, or null. */
	public obvatia.dto.unf.StartMyDayDTO getRouteControlForStartMyDay(String plantCode, int routeNumber, LocalDate drivingDate) throws ServerArchipelException {
		// The left join keeps route controls that have no truck, and the truck code falls back to
		// RC.TRUCKCODE when no TRUCK row matches.
		List<Object[]> rows = DbUtils.queryRows("select RC.ROUTECONTROL_ID, R.CODE, RC.DRIVINGDATE, coalesce(T.CODE, RC.TRUCKCODE) from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID"
				+ " join PLANT P on P.PLANT_ID = R.PLANT_ID left join TRUCK T on T.TRUCK_ID = RC.TRUCK_ID where P.CODE = ? and R.ROUTENUMBER = ? and RC.DRIVINGDATE = ?",
				plantCode, routeNumber, java.sql.Date.valueOf(drivingDate));
		if (rows.isEmpty()) {
			return null;
		}
		// If several route controls match the plant, route number and date, only the first is
		// used, and the query has no order by to fix which one that is.
		Object[] row = rows.get(0);
		obvatia.dto.unf.StartMyDayDTO dto = new obvatia.dto.unf.StartMyDayDTO();
		dto.setRouteControlID(((Number) row[0]).longValue());
		dto.setRouteCode((String) row[1]);
		dto.setDrivingDate(DbUtils.asDate(row[2]));
		dto.setTruckCode((String) row[3]);
		return dto;
	}

	/** The start-my-day row of the route control, or null when the day was not started. */
	public RouteControlAD getStartMyDayInfo(long routeControlID) throws ServerArchipelException {
		// The ID is bound as a param and the criteria are bypassed; when a route control has
		// several rows, the one with the lowest ID is returned.
		List<RouteControlAD> rows = getCollectionWhere("ROUTECONTROL_ID = ?", null, routeControlID);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Records who started the day and when, reusing the existing row so its notes and review flag
	 * stay as they were, or building a new one linked to the route control.
	 */
	public void writeStartMyDayData(long routeControlID, String username, Timestamp timestamp) throws ServerArchipelException {
		RouteControlAD ad = getStartMyDayInfo(routeControlID);
		if (ad == null) {
			ad = new RouteControlAD();
			ad.setRouteControl(new RouteControl(routeControlID));
		}
		ad.setStartMyDayUser(username);
		ad.setStartMyDayTimestamp(timestamp);
		// A positive ID means the row was loaded, so it goes through the inherited one-argument
		// store; otherwise it goes through create.
		if (ad.getID() > 0) {
			store(ad);
		} else {
			create(ad);
		}
	}

	/** Saves the notes; with resetReview the day must be reviewed again. */
	public void saveStartMyDayNotes(long routeControlID, String notes, boolean resetReview) throws ServerArchipelException {
		RouteControlAD ad = getStartMyDayInfo(routeControlID);
		if (ad == null) {
			ad = new RouteControlAD();
			ad.setRouteControl(new RouteControl(routeControlID));
		}
		ad.setStartMyDayNotes(notes);
		// Without resetReview the loaded flag is kept, and for a new row createOrStore writes
		// whatever value the new object holds, as Y or N.
		if (resetReview) {
			ad.setStartMyDayReviewed(false);
		}
		if (ad.getID() > 0) {
			store(ad);
		} else {
			create(ad);
		}
	}

	/**
	 * Changes every row of the route control but not SYSTEMUSER_ID or TIMESTAMP; if the route
	 * control has no row yet, the statement matches nothing.
	 */
	public void markStartMyDayReviewed(long routeControlID, boolean reviewed) throws ServerArchipelException {
		DbUtils.update("update ROUTECONTROLAD set STARTMYDAYREVIEWED = ? where ROUTECONTROL_ID = ?", reviewed ? "Y" : "N", routeControlID);
	}

}
