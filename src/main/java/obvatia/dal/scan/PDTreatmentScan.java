/*
 * Persists treatment scans in table TREATMENTSCAN: notes, the scan and treatment type they refer
 * to, the treatment date and audit columns. FIELDS fixes the column order used by the insert,
 * update and select. The private bind writes that order and the package-level read reads it back,
 * so the three must stay aligned. Related scan and treatment type are stored as ids and loaded
 * back as objects holding only their id. Collections come from query, which binds criteria values
 * before any extra parameters. getCollectionForMaintainTreatmentScan puts the newest first and
 * trims the result.
 */
package obvatia.dal.scan;

import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TreatmentScan;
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

/** Persistence for TREATMENTSCAN: a treatment (of a treatment type) that a scan recorded, with its notes. */
@Repository
public class PDTreatmentScan extends PersistenceDelegate<TreatmentScan> {

	/**
	 * Package-private so other delegates in this package can select these columns and read them
	 * with read.
	 */
	static final String FIELDS = "NOTES, SCAN_ID, TREATMENTDATE, TREATMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDTreatmentScan() {
		// Seven placeholders: the id, then the six FIELDS columns.
		CREATE = "insert into TREATMENTSCAN (TREATMENTSCAN_ID, " + FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update TREATMENTSCAN set NOTES = ?, SCAN_ID = ?, TREATMENTDATE = ?, TREATMENTTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTSCAN_ID = ?";
		LOAD = "select TREATMENTSCAN_ID, " + FIELDS + " from TREATMENTSCAN where TREATMENTSCAN_ID = ?";
		REMOVE = "delete from TREATMENTSCAN where TREATMENTSCAN_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentScan po, long sysUserID) throws Exception {
		// The id is drawn on the transaction's connection so it belongs to the same transaction as
		// the insert.
		long id = getTableNextID(Transaction.getConnection(), "TREATMENTSCAN");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentScan po, long sysUserID) throws Exception {
		// bind fills parameters 1 to 6 and returns 7, the WHERE id placeholder. A zero update
		// count is reported as an SQLException.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, TreatmentScan po, long sysUserID) throws SQLException {
		stmt.setString(idx++, po.getNotes());
		// The related object is stored by its id, obtained through DbUtils.idOf. It is bound with
		// setObject, not setLong.
		stmt.setObject(idx++, DbUtils.idOf(po.getScan()));
		// A null treatment date stays null. Otherwise its millisecond value is copied into a new
		// Timestamp.
		stmt.setTimestamp(idx++, po.getTreatmentDate() == null ? null : new Timestamp(po.getTreatmentDate().getTime()));
		stmt.setObject(idx++, DbUtils.idOf(po.getTreatmentType()));
		stmt.setLong(idx++, sysUserID);
		// The audit timestamp is always the current server time. Called from create at index 2,
		// bind returns 8.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, TreatmentScan po) throws SQLException {
		po.setNotes(rs.getString(idx++));
		// getLong gives 0 for SQL NULL, so wasNull decides between no scan and a scan reference.
		// The reference carries only the id and no loaded data.
		long scanID = rs.getLong(idx++);
		po.setScan(rs.wasNull() ? null : new Scan(scanID));
		po.setTreatmentDate(rs.getTimestamp(idx++));
		long treatmentTypeID = rs.getLong(idx++);
		// The same NULL check as for the scan. The type object holds only the id.
		po.setTreatmentType(rs.wasNull() ? null : new TreatmentType(treatmentTypeID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentScan po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<TreatmentScan> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// A null WHERE selects all rows, ordered by id.
		return query("select TREATMENTSCAN_ID, " + FIELDS + " from TREATMENTSCAN" + (where == null ? "" : " where " + where) + " order by TREATMENTSCAN_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<TreatmentScan> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<TreatmentScan> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// The criteria are bound only when a WHERE clause exists. Its placeholders come first,
			// so with 3 conditions the extra params start at index 4.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				TreatmentScan po = new TreatmentScan(rs.getLong(1));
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

	/** The treatment scan with the id, loaded. */
	public TreatmentScan getTreatmentScan(long treatmentScanID) throws ServerArchipelException {
		TreatmentScan ts = new TreatmentScan(treatmentScanID);
		// The object holds only the id until the inherited load fills it in.
		load(ts);
		return ts;
	}

	/** The treatment scans of the criteria, the latest first, at most maxNoOfRecords (all when it is 0 or less). */
	public List<Object> getCollectionForMaintainTreatmentScan(SelectionCriteria sc, int maxNoOfRecords) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<Object> result = new ArrayList<>();
		// Sorts by newest treatment date, then by highest id among equal dates. Every matching row
		// is fetched, and the limit is applied here rather than in SQL.
		for (TreatmentScan ts : query("select TREATMENTSCAN_ID, " + FIELDS + " from TREATMENTSCAN" + (where == null ? "" : " where " + where) + " order by TREATMENTDATE desc, TREATMENTSCAN_ID desc", sc)) {
			// With a limit of 2 and 5 rows, the list stops after the first two. A limit of 0 or
			// less never breaks, so all rows are returned.
			if (maxNoOfRecords > 0 && result.size() >= maxNoOfRecords) {
				break;
			}
			result.add(ts);
		}
		return result;
	}
}
