/*
 * Maps UserInstructionType objects to and from USERINSTRUCTIONTYPE rows. The constructor sets the
 * inherited CREATE, STORE, LOAD and REMOVE statements. Those statements arrive prepared in create,
 * store and loadInfo, which fill their parameters by position. bind writes the same block of
 * fields for both insert and update, and read fills an object from a row laid out as COLUMNS.
 * Every query goes through select on the current Transaction connection and builds one new object
 * per row.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UserInstructionType;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for USERINSTRUCTIONTYPE rows: the kinds of user instruction, per clean room batch step. */
@Repository
public class PDUserInstructionType extends PersistenceDelegate<UserInstructionType> {

	/**
	 * Column order is the contract for select and read: the ID must come first, because select
	 * takes it from column 1, and read expects CODE, DESCRIPTION, CLEANROOMSTEP_ID, SYSTEMUSER_ID
	 * and TIMESTAMP from column 2 on, in this order.
	 */
	protected static final String COLUMNS = "T.USERINSTRUCTIONTYPE_ID, T.CODE, T.DESCRIPTION, T.CLEANROOMSTEP_ID, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDUserInstructionType() {
		// getParams(6) supplies a placeholder for each of the six columns; create binds the ID to
		// parameter 1 and bind fills parameters 2 to 6.
		CREATE = "insert into USERINSTRUCTIONTYPE (USERINSTRUCTIONTYPE_ID, CODE, DESCRIPTION, CLEANROOMSTEP_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		// The key is the last parameter here, so store binds the fields from index 1 and puts the
		// ID at the index that bind returns.
		STORE = "update USERINSTRUCTIONTYPE set CODE = ?, DESCRIPTION = ?, CLEANROOMSTEP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERINSTRUCTIONTYPE_ID = ?";
		LOAD = "select " + COLUMNS + " from USERINSTRUCTIONTYPE T where T.USERINSTRUCTIONTYPE_ID = ?";
		REMOVE = "delete from USERINSTRUCTIONTYPE where USERINSTRUCTIONTYPE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UserInstructionType po, long sysUserID) throws Exception {
		// The new ID is taken before the insert, and the object receives it only after
		// executeUpdate returns, so a failed insert leaves the object's ID unchanged.
		long id = getTableNextID(Transaction.getConnection(), "USERINSTRUCTIONTYPE");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UserInstructionType po, long sysUserID) throws Exception {
		// bind returns the next free index: starting at 1 it fills parameters 1 to 5 and returns
		// 6, which is the ID's placeholder.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// Zero updated rows means no row has this ID; the code reports it as an SQLException with
		// vendor code 1403, the same one loadInfo throws for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the five non-key fields from index on and returns index + 5. SYSTEMUSER_ID comes from
	 * the caller's sysUserID, not from po, and TIMESTAMP is always the server's current time, so
	 * the object's own values for these two are never written.
	 */
	private static int bind(PreparedStatement stmt, int index, UserInstructionType po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		// Written with setLong, so the step ID is always stored as a number and never as NULL.
		stmt.setLong(index++, po.getCleanRoomStepID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UserInstructionType po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An ID with no row throws instead of leaving po unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			// Only the result set is closed here; the statement was passed in and stays with the
			// caller.
			DbUtils.close(rs);
		}
	}

	/** Reads a row of COLUMNS. */
	protected static void read(ResultSet rs, UserInstructionType po) throws SQLException {
		// Starts at column 2 because column 1, the ID, is already known: callers build po from it.
		int index = 2;
		po.setCode(rs.getString(index++));
		po.setDescription(rs.getString(index++));
		po.setCleanRoomStepID(rs.getLong(index++));
		po.setSystemUserID(rs.getLong(index++));
		// index has reached 6, the last column, so it is not advanced.
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<UserInstructionType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// getSQLWhere turns the criteria into a condition with placeholders, naming columns
		// through getDBColumnByProperty; a null result means no condition and so all rows.
		String where = getSQLWhere(sc);
		return select("select " + COLUMNS + " from USERINSTRUCTIONTYPE T" + (where == null ? "" : " where " + where) + " order by T.USERINSTRUCTIONTYPE_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<UserInstructionType> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UserInstructionType> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria values are bound first and params also start at parameter 1, so each caller
			// passes either criteria or params but not both.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UserInstructionType po = new UserInstructionType(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Any failure goes to the handler; if the handler returns, the rows read so far are
			// still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "code": return "T.CODE";
		case "description": return "T.DESCRIPTION";
		case "cleanRoomStepID": return "T.CLEANROOMSTEP_ID";
		// Other properties become an upper-cased column, e.g. "systemUserID" gives
		// "T.SYSTEMUSERID".
		default: return "T." + property.toUpperCase();
		}
	}

	public List<UserInstructionType> getInstructionTypesForCleanRoomBatchStepDialog(long cleanRoomStepID) throws ServerArchipelException {
		// No criteria are passed, so the step ID binds to parameter 1; the rows are sorted by CODE
		// instead of by ID.
		return select("select " + COLUMNS + " from USERINSTRUCTIONTYPE T where T.CLEANROOMSTEP_ID = ? order by T.CODE", null, cleanRoomStepID);
	}
}
