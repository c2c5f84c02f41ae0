/*
 * Maps VertexBatchControl rows (plant, batch status, start time and audit fields) to and from
 * objects for the PersistenceDelegate base class. The constructor supplies the SQL that the base
 * class prepares for loadInfo, create and store. Reads go through getCollectionWhere, which takes
 * its bind values either from explicit parameters or from the SelectionCriteria. One shared binder
 * writes the fields for both insert and update.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.VertexBatchControl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists VertexBatchControl objects in VERTEXBATCHCONTROL.
 */
@Repository
public class PDVertexBatchControl extends PersistenceDelegate<VertexBatchControl> {

	/**
	 * TABLE_FIELDS fixes the column order that readDataIntoObject and createOrStore rely on.
	 */
	public PDVertexBatchControl() {
		TABLENAME = "VERTEXBATCHCONTROL";
		TABLENAME_ID = "VERTEXBATCHCONTROL_ID";
		TABLE_FIELDS = "VERTEXBATCHCONTROL_ID, PLANTID, BATCHSTATUS, STARTTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into VERTEXBATCHCONTROL (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update VERTEXBATCHCONTROL set PLANTID = ?, BATCHSTATUS = ?, STARTTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where VERTEXBATCHCONTROL_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from VERTEXBATCHCONTROL where VERTEXBATCHCONTROL_ID = ?";
		REMOVE = "delete from VERTEXBATCHCONTROL where VERTEXBATCHCONTROL_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from VERTEXBATCHCONTROL where VERTEXBATCHCONTROL_ID = ? for update";
	}

	@Override
	public List<VertexBatchControl> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria, or criteria that produce a blank where clause, select every row.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<VertexBatchControl> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<VertexBatchControl> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from VERTEXBATCHCONTROL" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by VERTEXBATCHCONTROL_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit parameters take priority. When any are given, the criteria are not bound
			// even if they are not null.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 holds the ID, and the fields are read from column 2 on.
				VertexBatchControl obj = new VertexBatchControl(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, VertexBatchControl obj, int idx) throws SQLException {
		// The order must match TABLE_FIELDS after the ID: plant, status, start time, user,
		// timestamp.
		obj.setPlantID(rs.getLong(idx++));
		obj.setBatchStatus(rs.getInt(idx++));
		obj.setStartTimestamp(rs.getTimestamp(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, VertexBatchControl obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, VertexBatchControl obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// Vendor code 1403 is raised when no row has the object's ID.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * On create the ID is marker 1, followed by the five fields. On store the five fields come
	 * first and the ID is marker 6, for the where clause. An ID of zero or less is replaced by the
	 * table's next ID.
	 */
	private long createOrStore(PreparedStatement stmt, VertexBatchControl obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "VERTEXBATCHCONTROL"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setLong(idx++, obj.getPlantID());
		stmt.setInt(idx++, obj.getBatchStatus());
		// The start timestamp is written as the object holds it. The audit timestamp below is
		// always the current server time.
		stmt.setTimestamp(idx++, obj.getStartTimestamp());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// A store that matches no row fails with code 1403. After either operation the object
		// carries the user and timestamp that were written.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, VertexBatchControl obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, VertexBatchControl obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown properties map to null. The audit columns have no property mapping here.
		switch (property) {
			case "ID": return "VERTEXBATCHCONTROL_ID";
			case "plantID": return "PLANTID";
			case "batchStatus": return "BATCHSTATUS";
			case "startTimestamp": return "STARTTIMESTAMP";
			default: return null;
		}
	}

}
