/*
 * Maps WebPortalEvent objects to WEBPORTALEVENT rows and reads back the latest event of each web
 * user with an open session. The constructor sets the insert, update, load and delete SQL, and the
 * overrides bind values into the statements they are given. create and store share bind, which
 * starts at a different index because the ID comes first in the insert and last in the update.
 * loadInfo and getActiveWebUserSessions share read, which depends on the column order of COLUMNS.
 * getCollection first collects matching IDs and then loads each event with its own query.
 */
package obvatia.dal.applicationaccess;

import obvatia.util.SelectionCriteria;
import obvatia.bl.applicationaccess.WebEventType;
import obvatia.bl.applicationaccess.WebPortalEvent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for WEBPORTALEVENT: the logins and actions of web users in the web portal and its apps. */
@Repository
public class PDWebPortalEvent extends PersistenceDelegate<WebPortalEvent> {

	/**
	 * Column positions are fixed: the ID is 1, and read takes 2 to 7. getActiveWebUserSessions
	 * adds LOGINNAME after these, as column 8.
	 */
	private static final String COLUMNS = "E.WEBPORTALEVENT_ID, E.WEBUSER_ID, E.EVENTTYPE, E.DESCRIPTION, E.EVENTTIMESTAMP, E.SYSTEMUSER_ID, E.TIMESTAMP";

	public PDWebPortalEvent() {
		// The count passed to getParams must stay equal to the seven listed columns.
		CREATE = "insert into WEBPORTALEVENT (WEBPORTALEVENT_ID, WEBUSER_ID, EVENTTYPE, DESCRIPTION, EVENTTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update WEBPORTALEVENT set WEBUSER_ID = ?, EVENTTYPE = ?, DESCRIPTION = ?, EVENTTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBPORTALEVENT_ID = ?";
		LOAD = "select " + COLUMNS + " from WEBPORTALEVENT E where E.WEBPORTALEVENT_ID = ?";
		REMOVE = "delete from WEBPORTALEVENT where WEBPORTALEVENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WebPortalEvent po, long sysUserID) throws Exception {
		// The new ID is taken before the insert. It is bound at index 1, so bind starts at 2 and
		// fills indices 2 to 7.
		long id = getTableNextID(Transaction.getConnection(), "WEBPORTALEVENT");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The object gets its ID only after executeUpdate returns. If the insert fails, the object
		// keeps its old ID.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebPortalEvent po, long sysUserID) throws Exception {
		// Starting at 1, bind fills indices 1 to 6 and returns 7. That is the index of the
		// WEBPORTALEVENT_ID placeholder in the where clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// An update that changes no row, because the ID is not in the table, fails with an
		// SQLException carrying vendor code 1403, the same code that loadInfo uses for a missing
		// row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Returns the next free index, so each caller can bind what follows. SYSTEMUSER_ID comes from
	 * the sysUserID argument and not from the object, and TIMESTAMP is always the current time,
	 * even on an update.
	 */
	private static int bind(PreparedStatement stmt, int index, WebPortalEvent po, long sysUserID) throws SQLException {
		stmt.setLong(index++, po.getWebUserID());
		stmt.setString(index++, po.getEventType());
		stmt.setString(index++, po.getDescription());
		stmt.setTimestamp(index++, po.getEventTimestamp());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebPortalEvent po) throws Exception {
		// The statement belongs to the caller, so only the result set is closed here, in the
		// finally block.
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Starts at column 2 because the ID in column 1 is already on the object. Both the load query
	 * and the session query put the same columns at 2 to 7.
	 */
	private static void read(ResultSet rs, WebPortalEvent po) throws SQLException {
		po.setWebUserID(rs.getLong(2));
		po.setEventType(rs.getString(3));
		po.setDescription(rs.getString(4));
		po.setEventTimestamp(rs.getTimestamp(5));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
	}

	/** Logs an event of the SI tag mobile app for the web user, at this moment. */
	public long createWebPortalEventForSITagMobileApp(long webUserID, WebEventType eventType, String description) throws ServerArchipelException {
		WebPortalEvent event = new WebPortalEvent();
		event.setWebUserID(webUserID);
		// The stored event type is the enum constant's name. A null eventType throws a
		// NullPointerException before anything is written.
		event.setEventType(eventType.name());
		event.setDescription(description);
		event.setEventTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		return create(event);
	}

	/**
	 * The last event of each web user that has an open session (a WEBUSERSESSION row), with the
	 * login name; onlyCurrentPlant: only the web users of the session's plant.
	 */
	public List<WebPortalEvent> getActiveWebUserSessions(boolean onlyCurrentPlant) throws ServerArchipelException {
		// The correlated subquery treats the event with the highest ID as the user's last one. For
		// example, if a user has events 10, 14 and 12, only 14 is returned. Users with no
		// WEBUSERSESSION row are excluded.
		String sql = "select " + COLUMNS + ", U.LOGINNAME from WEBPORTALEVENT E join WEBUSER U on U.WEBUSER_ID = E.WEBUSER_ID "
				+ "where exists (select 1 from WEBUSERSESSION S where S.WEBUSER_ID = E.WEBUSER_ID) "
				+ "and E.WEBPORTALEVENT_ID = (select max(E2.WEBPORTALEVENT_ID) from WEBPORTALEVENT E2 where E2.WEBUSER_ID = E.WEBUSER_ID)"
				+ (onlyCurrentPlant ? " and U.PLANT_ID = ?" : "") + " order by U.LOGINNAME";
		List<WebPortalEvent> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The plant placeholder exists only when onlyCurrentPlant is true, so it is always
			// parameter 1.
			if (onlyCurrentPlant) {
				stmt.setLong(1, getSession().getCurrentPlantID());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WebPortalEvent po = new WebPortalEvent(rs.getLong(1));
				read(rs, po);
				po.setLoginName(rs.getString(8));
				list.add(po);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the method returns the events read
			// before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public List<WebPortalEvent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<WebPortalEvent> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// This query selects only the IDs. The full rows are loaded afterwards by load, one
			// query per event.
			stmt = Transaction.getConnection().prepareStatement("select WEBPORTALEVENT_ID from WEBPORTALEVENT" + (where == null ? "" : " where " + where) + " order by WEBPORTALEVENT_ID");
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new WebPortalEvent(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Loading runs after the finally block, so the ID query's statement and result set are
		// already closed before the per-row loads open their own.
		for (WebPortalEvent po : list) {
			load(po);
		}
		return list;
	}
}
