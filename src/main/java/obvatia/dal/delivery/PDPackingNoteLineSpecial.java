/*
 * Stores and reads the special quantities of a packing note line in PACKINGNOTELINESPECIAL, one
 * row keyed by the line's own ID. The constructor fills the inherited statement strings. create,
 * store and loadInfo receive prepared statements and bind them by position through bindColumns and
 * readColumns, which share the column order of SELECT. Every write stamps the row with the given
 * system user and the current time, not with the object's own timestamp. getCollection and
 * createForPackingNoteLine prepare their own statements on the connection of the current
 * Transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLineSpecial;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link PackingNoteLineSpecial} objects (table PACKINGNOTELINESPECIAL).
 */
@Repository
public class PDPackingNoteLineSpecial extends PersistenceDelegate<PackingNoteLineSpecial> {

	/**
	 * Column 1 is the ID, which select passes to the constructor. readColumns expects the other
	 * six columns in exactly this order, starting at index 2.
	 */
	private static final String SELECT = "select PACKINGNOTELINE_ID, QTYNEWITEM, QTYREPAIRNEEDEDCOG, QTYREWASHNEEDEDCOG, QTYRAGGINGNEEDEDCOG, SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTELINESPECIAL";

	public PDPackingNoteLineSpecial() {
		TABLENAME = "PACKINGNOTELINESPECIAL";
		TABLENAME_ID = "PACKINGNOTELINE_ID";
		LOAD = SELECT + " where PACKINGNOTELINE_ID = ?";
		// getParams(7) supplies the seven placeholders: create binds the ID at 1, and bindColumns
		// binds the rest from 2 to 7.
		CREATE = "insert into PACKINGNOTELINESPECIAL (PACKINGNOTELINE_ID, QTYNEWITEM, QTYREPAIRNEEDEDCOG, QTYREWASHNEEDEDCOG, QTYRAGGINGNEEDEDCOG, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		// Unlike in CREATE, the ID comes last here, so store binds the columns from index 1 and
		// puts the ID at the index bindColumns returns, which is 7.
		STORE = "update PACKINGNOTELINESPECIAL set QTYNEWITEM = ?, QTYREPAIRNEEDEDCOG = ?, QTYREWASHNEEDEDCOG = ?, QTYRAGGINGNEEDEDCOG = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINE_ID = ?";
		REMOVE = "delete from PACKINGNOTELINESPECIAL where PACKINGNOTELINE_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, PackingNoteLineSpecial obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getQtyNewItem());
		stmt.setInt(idx++, obj.getQtyRepairNeededCOG());
		stmt.setInt(idx++, obj.getQtyRewashNeededCOG());
		stmt.setInt(idx++, obj.getQtyRaggingNeededCOG());
		stmt.setLong(idx++, sysUserID);
		// Always the current time rather than the object's timestamp, so the row shows when it was
		// last written.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// Started at 2 this returns 8; started at 1 it returns 7, the next free placeholder.
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, PackingNoteLineSpecial obj) throws SQLException {
		// Index 1 holds the ID, which the callers already have, so reading starts at 2.
		int idx = 2;
		obj.setQtyNewItem(rs.getInt(idx++));
		obj.setQtyRepairNeededCOG(rs.getInt(idx++));
		obj.setQtyRewashNeededCOG(rs.getInt(idx++));
		obj.setQtyRaggingNeededCOG(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteLineSpecial obj, long sysUserID) throws Exception {
		// The ID comes from getTableNextID rather than from the packing note line, unlike in
		// createForPackingNoteLine, and it is set on the object before the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTELINESPECIAL");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteLineSpecial obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that touches no row means there is no row with this ID. It is reported as an
		// SQLException with error code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteLineSpecial obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// If no row has the ID, NoDataFoundException is thrown. Only the result set is closed
			// here; the statement stays with the caller that passed it.
			if (!rs.next()) {
				throw new NoDataFoundException("PACKINGNOTELINESPECIAL " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PackingNoteLineSpecial> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// When getSQLWhere gives null, the query has no where clause and the criteria are not
		// passed on, so nothing is bound. Rows always come ordered by ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PACKINGNOTELINE_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<PackingNoteLineSpecial> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNoteLineSpecial> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Criteria are bound only when a where clause was built from them.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackingNoteLineSpecial obj = new PackingNoteLineSpecial(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Any failure, including one during binding, goes to ExceptionHandlerServer. If the
			// handler returns without throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Runs an insert, update or delete with the given parameters; returns the number of rows. */
	private int execute(String sqlStatement, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// Reached only when the handler returns after a failure, so 0 also stands for a failed
		// statement.
		return 0;
	}

	/** Creates the special quantities of the packing note line; their ID is the ID of the line. */
	public void createForPackingNoteLine(long packingNoteLineID, PackingNoteLineSpecial special) throws ServerArchipelException {
		// The line's ID becomes this row's ID and is set on the object first, so the object and
		// the inserted row share it.
		special.setID(packingNoteLineID);
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(CREATE);
			stmt.setLong(1, packingNoteLineID);
			// The system user comes from getSysUserID, not from a caller as in create.
			bindColumns(stmt, special, getSysUserID(), 2);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
