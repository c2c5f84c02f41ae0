/*
 * Maps rows of PACKINGNOTELINENONCONF to PackingNoteLineNonConf objects for the
 * PersistenceDelegate base, which uses the statements set in the constructor and hands prepared
 * statements to create, store and loadInfo. A packing note line can have one row per reject
 * reason, so a row is identified by the line's ID together with its reject reason. bindColumns and
 * readColumns both follow the column order of SELECT, so the write and read paths stay in step
 * only while that order is unchanged. The list queries go through select, which runs on the
 * current Transaction connection.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.delivery.PackingNoteLineNonConf;
import obvatia.bl.garment.RejectReason;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link PackingNoteLineNonConf} objects (table PACKINGNOTELINENONCONF).
 */
@Repository
public class PDPackingNoteLineNonConf extends PersistenceDelegate<PackingNoteLineNonConf> {

	/**
	 * Column 1 is the line ID, which callers use to construct the object, and columns 2 to 5 are
	 * the ones bindColumns writes and readColumns reads.
	 */
	private static final String SELECT = "select PACKINGNOTELINE_ID, QUANTITY, REJECTREASON_ID, SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTELINENONCONF";

	public PDPackingNoteLineNonConf() {
		TABLENAME = "PACKINGNOTELINENONCONF";
		TABLENAME_ID = "PACKINGNOTELINE_ID";
		LOAD = SELECT + " where PACKINGNOTELINE_ID = ?";
		CREATE = "insert into PACKINGNOTELINENONCONF (PACKINGNOTELINE_ID, QUANTITY, REJECTREASON_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		// The reject reason is both set and used as a key, and store binds the same value to both,
		// so an update never moves a row to another reject reason.
		STORE = "update PACKINGNOTELINENONCONF set QUANTITY = ?, REJECTREASON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINE_ID = ? and REJECTREASON_ID = ?";
		// Keyed on the line ID alone, so this deletes the rows for every reject reason of the
		// line.
		REMOVE = "delete from PACKINGNOTELINENONCONF where PACKINGNOTELINE_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, PackingNoteLineNonConf obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getQuantity());
		// A missing reject reason goes through DbUtils.idOf and is bound as NUMERIC so that the
		// driver knows the column type.
		stmt.setObject(idx++, DbUtils.idOf(obj.getRejectReason()), Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The timestamp is always the current time of the write, not the object's value, and the
		// object itself is not updated.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, PackingNoteLineNonConf obj) throws SQLException {
		// Starts at 2 because column 1, the line ID, is read by the caller.
		int idx = 2;
		obj.setQuantity(rs.getInt(idx++));
		long rejectReasonID = rs.getLong(idx++);
		// getLong gives 0 for SQL NULL, so wasNull keeps a missing reject reason unset instead of
		// creating RejectReason(0).
		if (!rs.wasNull()) {
			obj.setRejectReason(new RejectReason(rejectReasonID));
		}
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteLineNonConf obj, long sysUserID) throws Exception {
		// the ID is the packing note line's: a line has a row per reject reason
		long id = obj.getID();
		stmt.setLong(1, id);
		// Fills parameters 2 to 5 after the ID in parameter 1.
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteLineNonConf obj, long sysUserID) throws Exception {
		// QUANTITY through TIMESTAMP fill parameters 1 to 4, which leaves idx at 5 for the two key
		// parameters.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx++, obj.getID());
		stmt.setObject(idx, DbUtils.idOf(obj.getRejectReason()), Types.NUMERIC);
		// If no row matched the line ID and reject reason, store throws rather than silently
		// inserting or doing nothing.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteLineNonConf obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// An unknown ID is reported as NoDataFoundException rather than leaving the object
			// unfilled.
			if (!rs.next()) {
				throw new NoDataFoundException("PACKINGNOTELINENONCONF " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PackingNoteLineNonConf> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria are bound only when they produced a where clause.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PACKINGNOTELINE_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<PackingNoteLineNonConf> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNoteLineNonConf> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Plain parameters start at index 1, and the callers in this class pass either
			// criteria or parameters, never both.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackingNoteLineNonConf obj = new PackingNoteLineNonConf(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer, and the rows read so far are returned
			// only if handle returns.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The first non-conformity of the packing note line (its ID is the line's), or null. */
	public PackingNoteLineNonConf getPackingNoteLineNonConf(long packingNoteLineID) throws ServerArchipelException {
		List<PackingNoteLineNonConf> list = select(SELECT + " where PACKINGNOTELINE_ID = ?", null, packingNoteLineID);
		// The query has no order, so with several reject reasons the row returned is whichever the
		// database yields first.
		return list.isEmpty() ? null : list.get(0);
	}

	/** The non-conformities of the packing note line, by the priority of their reject reasons. */
	public List<PackingNoteLineNonConf> loadAllByRejectReasonPriority(long packingNoteLineID) throws ServerArchipelException {
		// The NC alias follows the table name at the end of SELECT, and the correlated subquery
		// orders each row by its reject reason's PRIORITY.
		return select(SELECT + " NC where NC.PACKINGNOTELINE_ID = ? order by (select RR.PRIORITY from REJECTREASON RR"
				+ " where RR.REJECTREASON_ID = NC.REJECTREASON_ID)", null, packingNoteLineID);
	}
}
