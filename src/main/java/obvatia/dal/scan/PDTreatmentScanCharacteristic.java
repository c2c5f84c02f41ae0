/*
 * Persists treatment scan characteristics in table TREATMENTSCANCHARACTERISTIC. Each row holds an
 * id, the owning treatment scan and audit columns. FIELDS fixes the column order shared by the
 * insert, update and select. The private bind writes that order and the package-level read reads
 * it back. create draws a new id, store updates by id and loadInfo fills an object from LOAD.
 * getCollection and query return lists filtered by selection criteria.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.TreatmentScan;
import obvatia.bl.scan.TreatmentScanCharacteristic;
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

/** Persistence for TREATMENTSCANCHARACTERISTIC: the characteristics recorded with a treatment scan. */
@Repository
public class PDTreatmentScanCharacteristic extends PersistenceDelegate<TreatmentScanCharacteristic> {

	/**
	 * Package-private so other delegates in the package can select these columns and read them
	 * with read.
	 */
	static final String FIELDS = "TREATMENTSCAN_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDTreatmentScanCharacteristic() {
		// Four placeholders: the id, then the three FIELDS columns.
		CREATE = "insert into TREATMENTSCANCHARACTERISTIC (TREATMENTSCANCHARACTERISTIC_ID, " + FIELDS + ") values (" + getParams(4) + ")";
		STORE = "update TREATMENTSCANCHARACTERISTIC set TREATMENTSCAN_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTSCANCHARACTERISTIC_ID = ?";
		LOAD = "select TREATMENTSCANCHARACTERISTIC_ID, " + FIELDS + " from TREATMENTSCANCHARACTERISTIC where TREATMENTSCANCHARACTERISTIC_ID = ?";
		REMOVE = "delete from TREATMENTSCANCHARACTERISTIC where TREATMENTSCANCHARACTERISTIC_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentScanCharacteristic po, long sysUserID) throws Exception {
		// The next id is taken on the transaction's connection, in the same transaction as the
		// insert.
		long id = getTableNextID(Transaction.getConnection(), "TREATMENTSCANCHARACTERISTIC");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The id is set on the object only after the insert ran without an exception.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentScanCharacteristic po, long sysUserID) throws Exception {
		// bind fills parameters 1 to 3 and returns 4, which binds the WHERE id. A zero update
		// count becomes an SQLException.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, TreatmentScanCharacteristic po, long sysUserID) throws SQLException {
		// The owner is stored by the id that DbUtils.idOf gives for it, bound with setObject.
		stmt.setObject(idx++, DbUtils.idOf(po.getTreatmentScan()));
		stmt.setLong(idx++, sysUserID);
		// The audit timestamp is always the current server time. Starting at 2 in create, bind
		// returns 5.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, TreatmentScanCharacteristic po) throws SQLException {
		// wasNull tells a NULL column apart from the 0 that getLong returns for it. The owner is
		// then either null or an id-only TreatmentScan.
		long treatmentScanID = rs.getLong(idx++);
		po.setTreatmentScan(rs.wasNull() ? null : new TreatmentScan(treatmentScanID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentScanCharacteristic po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 of LOAD is the id, so reading starts at 2.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<TreatmentScanCharacteristic> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// A null WHERE selects every characteristic, ordered by id.
		return query("select TREATMENTSCANCHARACTERISTIC_ID, " + FIELDS + " from TREATMENTSCANCHARACTERISTIC" + (where == null ? "" : " where " + where) + " order by TREATMENTSCANCHARACTERISTIC_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<TreatmentScanCharacteristic> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<TreatmentScanCharacteristic> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// The criteria values are bound only when a WHERE clause exists, and they take the
			// first placeholders. With 1 condition, the extra params start at index 2.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				TreatmentScanCharacteristic po = new TreatmentScanCharacteristic(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
