/*
 * Maps PRODUCTIONPROCESSBUFFER rows, which hold only a sequence number besides the audit columns,
 * to ProductionProcessBuffer objects. The constructor's SQL strings are the statements that
 * create, store and loadInfo bind, while bind and read keep the column order of FIELDS;
 * getCollection builds a select from criteria and hands it to query.
 * getScanStationsFeedingThisBuffer reads the link from the other side, through the workstations
 * whose PRODUCTIONPROCESSBUFFER_ID points at the buffer.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.ProductionProcessBuffer;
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

/** Persistence for PRODUCTIONPROCESSBUFFER: the buffers between the production processes of a plant, which UHF readers watch. */
@Repository
public class PDProductionProcessBuffer extends PersistenceDelegate<ProductionProcessBuffer> {

	/**
	 * Column order shared by bind and read; CREATE and LOAD are built from it, while STORE lists
	 * its columns again.
	 */
	static final String FIELDS = "SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP";

	public PDProductionProcessBuffer() {
		// getParams(4) is the id plus the three FIELDS columns.
		CREATE = "insert into PRODUCTIONPROCESSBUFFER (PRODUCTIONPROCESSBUFFER_ID, " + FIELDS + ") values (" + getParams(4) + ")";
		STORE = "update PRODUCTIONPROCESSBUFFER set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTIONPROCESSBUFFER_ID = ?";
		LOAD = "select PRODUCTIONPROCESSBUFFER_ID, " + FIELDS + " from PRODUCTIONPROCESSBUFFER where PRODUCTIONPROCESSBUFFER_ID = ?";
		REMOVE = "delete from PRODUCTIONPROCESSBUFFER where PRODUCTIONPROCESSBUFFER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ProductionProcessBuffer po, long sysUserID) throws Exception {
		// The id is taken before the insert and set on the object only once the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTIONPROCESSBUFFER");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductionProcessBuffer po, long sysUserID) throws Exception {
		// bind fills 1 to 3 and returns 4, the index of the id in STORE's where clause.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// An update of no row means the id is not in the table, reported as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * The sequence number is bound as an int, so that column is never null; the user and timestamp
	 * come from the caller and the clock.
	 */
	private static int bind(PreparedStatement stmt, int idx, ProductionProcessBuffer po, long sysUserID) throws SQLException {
		stmt.setInt(idx++, po.getSequenceNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, ProductionProcessBuffer po) throws SQLException {
		po.setSequenceNumber(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductionProcessBuffer po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// LOAD puts the id first, so the fields are read from index 2.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ProductionProcessBuffer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select PRODUCTIONPROCESSBUFFER_ID, " + FIELDS + " from PRODUCTIONPROCESSBUFFER" + (where == null ? "" : " where " + where) + " order by PRODUCTIONPROCESSBUFFER_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<ProductionProcessBuffer> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ProductionProcessBuffer> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria values take the first placeholders and the params follow: with one
			// condition, params[0] goes to index 2.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProductionProcessBuffer po = new ProductionProcessBuffer(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// On a failure the rows read so far are returned when the handler does not throw.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The workstations whose scans feed the buffer (WORKSTATION.PRODUCTIONPROCESSBUFFER_ID). */
	public List<Workstation> getScanStationsFeedingThisBuffer(long productionProcessBufferID) throws ServerArchipelException {
		List<Workstation> result = new ArrayList<>();
		// Only ids are read, in id order, and each Workstation is built from its id alone.
		for (Long id : DbUtils.queryLongs("select WORKSTATION_ID from WORKSTATION where PRODUCTIONPROCESSBUFFER_ID = ? order by WORKSTATION_ID", productionProcessBufferID)) {
			result.add(new Workstation(id));
		}
		return result;
	}
}
