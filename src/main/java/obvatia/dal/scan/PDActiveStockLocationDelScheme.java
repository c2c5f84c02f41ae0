/*
 * Reads and writes ACTIVESTOCKLOCATIONDELSCHEME rows for ActiveStockLocationDelScheme objects,
 * following the same pattern as the other delegates in this package. The constructor sets the
 * inherited SQL texts. create, store and loadInfo bind values into statements they are handed and
 * execute them. Every write and read goes through bind and read, which share the FIELDS column
 * order. All list lookups run through query, which combines the criteria's own bind values with
 * any extra positional params.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockLocationDelScheme;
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

/** Persistence for ACTIVESTOCKLOCATIONDELSCHEME: rows of an active stock location (ACTIVESTOCKLOCATION_ID). */
@Repository
public class PDActiveStockLocationDelScheme extends PersistenceDelegate<ActiveStockLocationDelScheme> {

	/**
	 * This order is the contract between STORE, bind and read. A new column has to be added to all
	 * of them and to the getParams count.
	 */
	static final String FIELDS = "SYSTEMUSER_ID, TIMESTAMP";

	public PDActiveStockLocationDelScheme() {
		// Three placeholders: the id first, then SYSTEMUSER_ID and TIMESTAMP.
		CREATE = "insert into ACTIVESTOCKLOCATIONDELSCHEME (ACTIVESTOCKLOCATIONDELSCHEME_ID, " + FIELDS + ") values (" + getParams(3) + ")";
		STORE = "update ACTIVESTOCKLOCATIONDELSCHEME set SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKLOCATIONDELSCHEME_ID = ?";
		LOAD = "select ACTIVESTOCKLOCATIONDELSCHEME_ID, " + FIELDS + " from ACTIVESTOCKLOCATIONDELSCHEME where ACTIVESTOCKLOCATIONDELSCHEME_ID = ?";
		REMOVE = "delete from ACTIVESTOCKLOCATIONDELSCHEME where ACTIVESTOCKLOCATIONDELSCHEME_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockLocationDelScheme po, long sysUserID) throws Exception {
		// The id is fetched from the table's next-id source on the current transaction's
		// connection before insert, and takes position 1.
		long id = getTableNextID(Transaction.getConnection(), "ACTIVESTOCKLOCATIONDELSCHEME");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The id is set on the object only once the insert has executed, so an exception leaves
		// the object without it.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockLocationDelScheme po, long sysUserID) throws Exception {
		// bind returns the first free position, which is 3 here. The id is bound there to match
		// the where clause of STORE.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// An update that touches no row is turned into an SQLException carrying vendor code 1403,
		// so a missing row is not silently ignored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, ActiveStockLocationDelScheme po, long sysUserID) throws SQLException {

		stmt.setLong(idx++, sysUserID);
		// Every write stamps the row with the current JVM time and the given sysUserID. The
		// object's own timestamp and user are not written.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, ActiveStockLocationDelScheme po) throws SQLException {

		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockLocationDelScheme po) throws Exception {
		// The id fills the single placeholder of LOAD. This method closes the result set but not
		// the statement it was given.
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// read starts at column 2 because column 1 of LOAD is the id.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ActiveStockLocationDelScheme> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// A null where from getSQLWhere drops the where clause entirely. The rows always come
		// sorted by ACTIVESTOCKLOCATIONDELSCHEME_ID.
		return query("select ACTIVESTOCKLOCATIONDELSCHEME_ID, " + FIELDS + " from ACTIVESTOCKLOCATIONDELSCHEME" + (where == null ? "" : " where " + where) + " order by ACTIVESTOCKLOCATIONDELSCHEME_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<ActiveStockLocationDelScheme> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ActiveStockLocationDelScheme> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// doBindVariables fills the first sc.getNoConditions() positions. For example, with
			// one condition, params[0] goes to position 2.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The id comes from column 1 and the remaining columns are read from 2 on, so the
				// SQL must select the id first and then FIELDS.
				ActiveStockLocationDelScheme po = new ActiveStockLocationDelScheme(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Exceptions are not thrown from here directly; they are handed to
			// ExceptionHandlerServer.handle, and the result set and statement are closed
			// afterwards.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The rows of the active stock location. */
	public List<ActiveStockLocationDelScheme> loadAll(long activeStockLocationID) throws ServerArchipelException {
		// With null criteria, the location id is the only parameter, at position 1.
		return query("select ACTIVESTOCKLOCATIONDELSCHEME_ID, " + FIELDS + " from ACTIVESTOCKLOCATIONDELSCHEME where ACTIVESTOCKLOCATION_ID = ? order by ACTIVESTOCKLOCATIONDELSCHEME_ID", null, activeStockLocationID);
	}
}
