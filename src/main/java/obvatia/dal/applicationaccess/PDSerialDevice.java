/*
 * Maps SERIALDEVICE rows, each a code and a description, to SerialDevice objects and back. The
 * constructor sets the SQL texts that the PersistenceDelegate base runs. create and store share
 * bind for the four data columns, and loadInfo and select share read. getCollection builds its
 * where clause from selection criteria through getDBColumnByProperty.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SerialDevice;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for SERIALDEVICE rows: the serial devices (scales, readers) that workstations use, by code. */
@Repository
public class PDSerialDevice extends PersistenceDelegate<SerialDevice> {

	/**
	 * read indexes by this order: the ID at 1, the code at 2, up to the timestamp at 5.
	 */
	protected static final String COLUMNS = "T.SERIALDEVICE_ID, T.CODE, T.DESCRIPTION, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDSerialDevice() {
		CREATE = "insert into SERIALDEVICE (SERIALDEVICE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update SERIALDEVICE set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SERIALDEVICE_ID = ?";
		LOAD = "select " + COLUMNS + " from SERIALDEVICE T where T.SERIALDEVICE_ID = ?";
		REMOVE = "delete from SERIALDEVICE where SERIALDEVICE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, SerialDevice po, long sysUserID) throws Exception {
		// The ID comes from getTableNextID before the insert and is set on the object only once
		// the insert has returned.
		long id = getTableNextID(Transaction.getConnection(), "SERIALDEVICE");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SerialDevice po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// No updated row means an unknown ID, which throws an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds code, description, user and the current time from index on and returns the next index.
	 * A start at 1 returns 5, where store puts the ID; a start at 2 returns 6, which is unused.
	 */
	private int bind(PreparedStatement stmt, int index, SerialDevice po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is the server's clock at the write, never the object's value.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SerialDevice po) throws Exception {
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

	/** Reads the columns of COLUMNS after the ID into the object. */
	protected void read(ResultSet rs, SerialDevice po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<SerialDevice> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		// Null criteria give no where clause, so every device is returned in ID order.
		return select("select " + COLUMNS + " from SERIALDEVICE T" + (where == null ? "" : " where " + where) + " order by T.SERIALDEVICE_ID", sc);
	}

	/** The objects of the query (its columns: COLUMNS), binding the criteria's values after the params. */
	protected List<SerialDevice> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<SerialDevice> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				// Criteria values are bound after the explicit params, and only when a where
				// clause exists.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SerialDevice po = new SerialDevice(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// If the handler returns, the devices read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "id": return "T.SERIALDEVICE_ID";
		case "code": return "T.CODE";
		case "description": return "T.DESCRIPTION";
		// Only id, code and description can be used in criteria; any other property maps to null.
		default: return null;
		}
	}
}

