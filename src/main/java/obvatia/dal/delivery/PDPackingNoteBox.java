/*
 * Maps the boxes of a packing note to rows of PACKINGNOTEBOX and back, and answers small questions
 * about a note's boxes. The constructor fills the inherited statement strings. create, store and
 * loadInfo bind parameters in the order those strings list the columns. bindColumns and
 * readColumns are shared so that writing and reading follow one column order. Lists come from
 * select, which turns every row into a box that holds only the IDs of its packing note and
 * container.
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
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteBox;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link PackingNoteBox} objects (table PACKINGNOTEBOX).
 */
@Repository
public class PDPackingNoteBox extends PersistenceDelegate<PackingNoteBox> {

	/**
	 * Column order is a contract: column 1 is the ID and readColumns starts at column 2. A new
	 * column must therefore go here, in CREATE and STORE, and in both helpers at the same
	 * position.
	 */
	private static final String SELECT = "select PACKINGNOTEBOX_ID, PACKINGNOTE_ID, CONTAINER_ID, BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTEBOX";

	public PDPackingNoteBox() {
		TABLENAME = "PACKINGNOTEBOX";
		TABLENAME_ID = "PACKINGNOTEBOX_ID";
		LOAD = SELECT + " where PACKINGNOTEBOX_ID = ?";
		CREATE = "insert into PACKINGNOTEBOX (PACKINGNOTEBOX_ID, PACKINGNOTE_ID, CONTAINER_ID, BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update PACKINGNOTEBOX set PACKINGNOTE_ID = ?, CONTAINER_ID = ?, BOXNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTEBOX_ID = ?";
		REMOVE = "delete from PACKINGNOTEBOX where PACKINGNOTEBOX_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, PackingNoteBox obj, long sysUserID, int idx) throws SQLException {
		// Giving the NUMERIC type explicitly lets setObject write SQL NULL when idOf yields null
		// for a missing reference.
		stmt.setObject(idx++, DbUtils.idOf(obj.getPackingNote()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getContainer()), Types.NUMERIC);
		stmt.setInt(idx++, obj.getBoxNumber());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is taken anew on every create and store, so the object's own timestamp is
		// never written. The user ID passed in likewise replaces the one the object holds.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, PackingNoteBox obj) throws SQLException {
		// Column 1 is the ID, which the caller has already put into the object.
		int idx = 2;
		long packingNoteID = rs.getLong(idx++);
		// getLong returns 0 for SQL NULL, so wasNull is what tells an absent reference from ID 0.
		// On NULL the field is left as it was.
		if (!rs.wasNull()) {
			obj.setPackingNote(new PackingNote(packingNoteID));
		}
		long containerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setContainer(new Container(containerID));
		}
		obj.setBoxNumber(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteBox obj, long sysUserID) throws Exception {
		// The new ID is set on the first placeholder and on the object, so after the insert the
		// caller's object carries its ID.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTEBOX");
		stmt.setLong(1, id);
		obj.setID(id);
		// Starting at 2 places the five columns on placeholders 2 to 6 of CREATE.
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteBox obj, long sysUserID) throws Exception {
		// Starting at 1 binds the five columns to placeholders 1 to 5 of STORE and returns 6, the
		// index of the ID in its where clause.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means no row has this ID. The method then throws an SQLException with
		// vendor code 1403 rather than returning quietly.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteBox obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("PACKINGNOTEBOX " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PackingNoteBox> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria are passed on only when they produced a where clause, so no variables are
		// bound to a statement without placeholders.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PACKINGNOTEBOX_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<PackingNoteBox> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNoteBox> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				// The loop below always starts at index 1, so callers give either criteria or
				// parameters, never both in one call.
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackingNoteBox obj = new PackingNoteBox(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer.handle. If it returns, the rows read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Whether the packing note has boxes. */
	public boolean existsPackingNoteBox(long packingNoteID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from PACKINGNOTEBOX where PACKINGNOTE_ID = ?", packingNoteID) > 0;
	}

	/** Whether the packing note has a box in the container. */
	public boolean existsPackingNoteBoxForContainer(long packingNoteID, long containerID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from PACKINGNOTEBOX where PACKINGNOTE_ID = ? and CONTAINER_ID = ?", packingNoteID, containerID) > 0;
	}

	/** The next box number of the packing note (its highest plus 1). */
	public int getNextAvailableBoxNrForPackingNote(long packingNoteID) throws ServerArchipelException {
		// Example: boxes numbered 1 to 3 give 4.
		return (int) DbUtils.queryLong(0, "select max(BOXNUMBER) from PACKINGNOTEBOX where PACKINGNOTE_ID = ?", packingNoteID) + 1;
	}

	/** The packing note's box with the number, or null. */
	public PackingNoteBox loadBoxLabelWithNumber(long packingNoteID, int boxNumber) throws ServerArchipelException {
		// The note ID binds to placeholder 1 and the box number to placeholder 2. If several rows
		// match, only the first one is returned.
		List<PackingNoteBox> boxes = select(SELECT + " where PACKINGNOTE_ID = ? and BOXNUMBER = ?", null, packingNoteID, boxNumber);
		return boxes.isEmpty() ? null : boxes.get(0);
	}
}
