/*
 * Stores and reads INTERNALVALUEHISTORY rows, each holding an item's internal value and its
 * calculation date, for the generic persistence framework. The constructor's statements are bound
 * through bind and read, which follow FIELDS in the same order. query runs every finder and binds
 * the criteria values before any extra parameters. getLastInternalValueHistory reuses query with a
 * descending sort to pick the most recent value.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.InternalValueHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for INTERNALVALUEHISTORY: the internal value of a unique item as the internal value calculation set it on a date. */
@Repository
public class PDInternalValueHistory extends PersistenceDelegate<InternalValueHistory> {

	/**
	 * This order is fixed for CREATE, STORE, bind and read; getParams(6) is the id plus these five
	 * columns.
	 */
	static final String FIELDS = "UNIQUEITEMID, INTERNALVALUE, CALCULATIONDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDInternalValueHistory() {
		CREATE = "insert into INTERNALVALUEHISTORY (INTERNALVALUEHISTORY_ID, " + FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update INTERNALVALUEHISTORY set UNIQUEITEMID = ?, INTERNALVALUE = ?, CALCULATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INTERNALVALUEHISTORY_ID = ?";
		LOAD = "select INTERNALVALUEHISTORY_ID, " + FIELDS + " from INTERNALVALUEHISTORY where INTERNALVALUEHISTORY_ID = ?";
		REMOVE = "delete from INTERNALVALUEHISTORY where INTERNALVALUEHISTORY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, InternalValueHistory po, long sysUserID) throws Exception {
		// The id is drawn before the insert, bound at 1, and set on po only once executeUpdate
		// returns.
		long id = getTableNextID(Transaction.getConnection(), "INTERNALVALUEHISTORY");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, InternalValueHistory po, long sysUserID) throws Exception {
		// bind fills parameters 1 to 5 and returns 6, the position of the where-clause id. An
		// update that touches no row is raised as an SQLException.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, InternalValueHistory po, long sysUserID) throws SQLException {
		stmt.setLong(idx++, po.getUniqueItemID());
		stmt.setDouble(idx++, po.getInternalValue());
		// The calculation date is bound as given; a null date is passed on to the driver as is.
		stmt.setDate(idx++, po.getCalculationDate());
		stmt.setLong(idx++, sysUserID);
		// SYSTEMUSER_ID and TIMESTAMP come from the caller and the clock, not from po, so they are
		// replaced on every write.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, InternalValueHistory po) throws SQLException {
		// getLong and getDouble give 0 for an SQL NULL, so a missing item id or value reads as 0.
		// getDate and getTimestamp give null instead.
		po.setUniqueItemID(rs.getLong(idx++));
		po.setInternalValue(rs.getDouble(idx++));
		po.setCalculationDate(rs.getDate(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InternalValueHistory po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id, so the fields start at 2; the statement is the caller's and
			// stays open.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<InternalValueHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select INTERNALVALUEHISTORY_ID, " + FIELDS + " from INTERNALVALUEHISTORY" + (where == null ? "" : " where " + where) + " order by INTERNALVALUEHISTORY_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<InternalValueHistory> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<InternalValueHistory> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria values take parameters 1 to getNoConditions(), then the params follow. For
			// example, one condition puts the first param at 2. Criteria that yield no where
			// clause bind nothing.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				InternalValueHistory po = new InternalValueHistory(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer; the result set and statement are closed
			// either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The latest value of the criteria (UNIQUEITEMID selects an item), null when there is none. */
	public InternalValueHistory getLastInternalValueHistory(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Rows are sorted newest calculation date first, with ties broken by the higher id, so row
		// 0 is the latest value. For example, two rows on the same date with ids 7 and 9 return id
		// 9. The whole matching set is still fetched. With no criteria there is no where clause,
		// and the latest row of the whole table is returned.
		List<InternalValueHistory> list = query("select INTERNALVALUEHISTORY_ID, " + FIELDS + " from INTERNALVALUEHISTORY" + (where == null ? "" : " where " + where)
				+ " order by CALCULATIONDATE desc, INTERNALVALUEHISTORY_ID desc", sc);
		return list.isEmpty() ? null : list.get(0);
	}
}
