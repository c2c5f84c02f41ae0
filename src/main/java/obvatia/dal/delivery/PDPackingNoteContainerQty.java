/*
 * Maps PACKINGNOTECONTAINERQTY rows to and from PackingNoteContainerQty objects for the inherited
 * persistence framework; each row ties a packing note line and a container to a delivered
 * quantity. The constructor fills in the SQL that the base class runs. create, store and loadInfo
 * work on statements the caller prepares, while getCollection prepares its own statement on the
 * transaction's connection. SELECT, bindColumns and readColumns share one column order, so the
 * three must change together.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteContainerQty;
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
 * The persistence delegate for {@link PackingNoteContainerQty} objects (table PACKINGNOTECONTAINERQTY).
 */
@Repository
public class PDPackingNoteContainerQty extends PersistenceDelegate<PackingNoteContainerQty> {

	/**
	 * The column order fixes the indexes: 1 ID, 2 line, 3 container, 4 quantity, 5 user, 6
	 * timestamp. The insert and readColumns rely on it.
	 */
	private static final String SELECT = "select PACKINGNOTECONTAINERQTY_ID, PACKINGNOTELINE_ID, PACKINGNOTECONTAINER_ID, DELIVEREDQTY, SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTECONTAINERQTY";

	public PDPackingNoteContainerQty() {
		TABLENAME = "PACKINGNOTECONTAINERQTY";
		TABLENAME_ID = "PACKINGNOTECONTAINERQTY_ID";
		LOAD = SELECT + " where PACKINGNOTECONTAINERQTY_ID = ?";
		CREATE = "insert into PACKINGNOTECONTAINERQTY (PACKINGNOTECONTAINERQTY_ID, PACKINGNOTELINE_ID, PACKINGNOTECONTAINER_ID, DELIVEREDQTY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update PACKINGNOTECONTAINERQTY set PACKINGNOTELINE_ID = ?, PACKINGNOTECONTAINER_ID = ?, DELIVEREDQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTECONTAINERQTY_ID = ?";
		REMOVE = "delete from PACKINGNOTECONTAINERQTY where PACKINGNOTECONTAINERQTY_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, PackingNoteContainerQty obj, long sysUserID, int idx) throws SQLException {
		// Five values go in: the object's three columns, then the caller's user ID and the current
		// time, so the stored timestamp is the moment of binding. From idx 2 (create) this fills
		// markers 2 to 6; from idx 1 (store) it fills 1 to 5 and returns 6 for the ID in the where
		// clause.
		stmt.setLong(idx++, obj.getPackingNoteLineID());
		stmt.setLong(idx++, obj.getPackingNoteContainerID());
		stmt.setInt(idx++, obj.getDeliveredQty());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, PackingNoteContainerQty obj) throws SQLException {
		// Starts at 2 because column 1, the ID, is read by select or is already on the object in
		// loadInfo.
		int idx = 2;
		obj.setPackingNoteLineID(rs.getLong(idx++));
		obj.setPackingNoteContainerID(rs.getLong(idx++));
		obj.setDeliveredQty(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteContainerQty obj, long sysUserID) throws Exception {
		// The ID comes from the transaction's connection and is set on the object before execute,
		// so a failing insert still leaves it on the object.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTECONTAINERQTY");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteContainerQty obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that matches no row, such as one for a deleted ID, fails as an SQLException
		// instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteContainerQty obj) throws Exception {
		// The statement belongs to the caller; only the result set is closed here, and the object
		// must already carry its ID.
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("PACKINGNOTECONTAINERQTY " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PackingNoteContainerQty> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria are bound only when they produced a where clause, since their markers
		// belong to it.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PACKINGNOTECONTAINERQTY_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<PackingNoteContainerQty> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNoteContainerQty> result = new ArrayList<>();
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
				PackingNoteContainerQty obj = new PackingNoteContainerQty(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read before the failure are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
