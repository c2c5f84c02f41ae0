/*
 * Maps CLEANROOMBATCHPKBOXQTY rows, each pointing at one box through CLEANROOMBATCHPKBOX_ID, to
 * CleanroomBatchPKBoxQty objects and back. The constructor supplies the SQL the base class
 * prepares. bindColumns serves create and store, and readColumns serves loadInfo and select, all
 * in the column order of SELECT with the ID always in column 1.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.ors.CleanroomBatchPKBox;
import obvatia.bl.ors.CleanroomBatchPKBoxQty;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link CleanroomBatchPKBoxQty} objects (table CLEANROOMBATCHPKBOXQTY).
 */
@Repository
public class PDCleanroomBatchPKBoxQty extends PersistenceDelegate<CleanroomBatchPKBoxQty> {

	private static final String SELECT = "select CLEANROOMBATCHPKBOXQTY_ID, CLEANROOMBATCHPKBOX_ID, SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCHPKBOXQTY";

	public PDCleanroomBatchPKBoxQty() {
		TABLENAME = "CLEANROOMBATCHPKBOXQTY";
		TABLENAME_ID = "CLEANROOMBATCHPKBOXQTY_ID";
		LOAD = SELECT + " where CLEANROOMBATCHPKBOXQTY_ID = ?";
		// Four placeholders: the ID, the box, the system user and the timestamp.
		CREATE = "insert into CLEANROOMBATCHPKBOXQTY (CLEANROOMBATCHPKBOXQTY_ID, CLEANROOMBATCHPKBOX_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update CLEANROOMBATCHPKBOXQTY set CLEANROOMBATCHPKBOX_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCHPKBOXQTY_ID = ?";
		REMOVE = "delete from CLEANROOMBATCHPKBOXQTY where CLEANROOMBATCHPKBOXQTY_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, CleanroomBatchPKBoxQty obj, long sysUserID, int idx) throws SQLException {
		// The box reference goes through idOf and is bound as NUMERIC, so a missing box can be
		// written as a typed NULL instead of 0.
		stmt.setObject(idx++, DbUtils.idOf(obj.getCleanroomBatchPKBox()), Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The timestamp is always the current time, whatever the object holds.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, CleanroomBatchPKBoxQty obj) throws SQLException {
		int idx = 2;
		long cleanroomBatchPKBoxID = rs.getLong(idx++);
		// getLong gives 0 for NULL; wasNull keeps a NULL box column from becoming a reference to
		// box 0.
		if (!rs.wasNull()) {
			obj.setCleanroomBatchPKBox(new CleanroomBatchPKBox(cleanroomBatchPKBoxID));
		}
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	/**
	 * Takes the next ID and binds it at index 1 and onto the object, then the three data columns
	 * at indexes 2 to 4.
	 */
	@Override
	public long create(PreparedStatement stmt, CleanroomBatchPKBoxQty obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CLEANROOMBATCHPKBOXQTY");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatchPKBoxQty obj, long sysUserID) throws Exception {
		// bindColumns fills indexes 1 to 3 and returns 4 for the where ID.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that changes no row means the ID is gone; that is reported as an SQLException
		// with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatchPKBoxQty obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("CLEANROOMBATCHPKBOXQTY " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<CleanroomBatchPKBoxQty> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// A null where clause reads all rows and binds nothing; rows are always ordered by ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CLEANROOMBATCHPKBOXQTY_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<CleanroomBatchPKBoxQty> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanroomBatchPKBoxQty> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CleanroomBatchPKBoxQty obj = new CleanroomBatchPKBoxQty(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the caller gets the rows read so far;
			// the finally block closes the result set and statement either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
