/*
 * Reads and writes ACTIVESTOCKLOCATIONDAY rows for ActiveStockLocationDay objects. The constructor
 * fills the inherited CREATE, STORE, LOAD and REMOVE texts. create, store and loadInfo receive a
 * statement already prepared from those texts and only bind and execute it. bind and read both
 * follow the column order of FIELDS, so the insert, the update and every select agree on
 * positions. getCollection and loadAll pass their own select text to query, which builds the list.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockLocationDay;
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

/** Persistence for ACTIVESTOCKLOCATIONDAY: rows of an active stock location (ACTIVESTOCKLOCATION_ID). */
@Repository
public class PDActiveStockLocationDay extends PersistenceDelegate<ActiveStockLocationDay> {

	/**
	 * bind writes and read reads in this column order. Adding a column means changing FIELDS,
	 * STORE, the getParams count, bind and read together.
	 */
	static final String FIELDS = "SYSTEMUSER_ID, TIMESTAMP";

	public PDActiveStockLocationDay() {
		// getParams(3) gives one placeholder for the id plus one for each of the two FIELDS
		// columns.
		CREATE = "insert into ACTIVESTOCKLOCATIONDAY (ACTIVESTOCKLOCATIONDAY_ID, " + FIELDS + ") values (" + getParams(3) + ")";
		STORE = "update ACTIVESTOCKLOCATIONDAY set SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKLOCATIONDAY_ID = ?";
		LOAD = "select ACTIVESTOCKLOCATIONDAY_ID, " + FIELDS + " from ACTIVESTOCKLOCATIONDAY where ACTIVESTOCKLOCATIONDAY_ID = ?";
		REMOVE = "delete from ACTIVESTOCKLOCATIONDAY where ACTIVESTOCKLOCATIONDAY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockLocationDay po, long sysUserID) throws Exception {
		// The new id is taken from getTableNextID on the transaction's connection and bound as
		// parameter 1, so bind starts at 2.
		long id = getTableNextID(Transaction.getConnection(), "ACTIVESTOCKLOCATIONDAY");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The object gets its id only after executeUpdate returns, so a failed insert leaves the
		// object unchanged.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockLocationDay po, long sysUserID) throws Exception {
		// For STORE, bind fills positions 1 and 2 and returns 3, which is where the id in the
		// where clause goes.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// Zero updated rows means no row has this id. That case is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, ActiveStockLocationDay po, long sysUserID) throws SQLException {

		stmt.setLong(idx++, sysUserID);
		// SYSTEMUSER_ID is the caller's sysUserID and TIMESTAMP is always the current JVM time;
		// neither is taken from the object.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, ActiveStockLocationDay po) throws SQLException {

		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockLocationDay po) throws Exception {
		// stmt is the prepared LOAD and belongs to the caller. Only the result set is closed here.
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id, which the object already holds, so reading starts at column 2.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ActiveStockLocationDay> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// When the criteria give no condition, the select has no where clause and returns every
		// row, ordered by id.
		return query("select ACTIVESTOCKLOCATIONDAY_ID, " + FIELDS + " from ACTIVESTOCKLOCATIONDAY" + (where == null ? "" : " where " + where) + " order by ACTIVESTOCKLOCATIONDAY_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<ActiveStockLocationDay> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ActiveStockLocationDay> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// The criteria placeholders come first in the SQL, so the extra params start after
			// sc.getNoConditions() of them. With two conditions, the first param goes to position
			// 3.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ActiveStockLocationDay po = new ActiveStockLocationDay(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Any failure while preparing, binding or reading goes to
			// ExceptionHandlerServer.handle. The finally block closes rs and stmt either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The rows of the active stock location. */
	public List<ActiveStockLocationDay> loadAll(long activeStockLocationID) throws ServerArchipelException {
		// The criteria are null here, so the location id is bound as parameter 1.
		return query("select ACTIVESTOCKLOCATIONDAY_ID, " + FIELDS + " from ACTIVESTOCKLOCATIONDAY where ACTIVESTOCKLOCATION_ID = ? order by ACTIVESTOCKLOCATIONDAY_ID", null, activeStockLocationID);
	}
}
