/*
 * Reads and writes invoice correction types, rows with a code, a description and a sequence
 * number, and keeps them in the order of that sequence. getCollection turns criteria into a where
 * clause for getCollectionWhere, which selects in SEQUENCE order, builds one object per row and
 * fills it through readDataIntoObject; loadInfo reads one row the same way. create and store share
 * createOrStore, which binds the fields, then sets the writer and time stamp on the object once
 * the write succeeded. swapSequence renumbers a list of types in the order given.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists InvoiceCorrectionType objects in INVOICECORRECTIONTYPE.
 */
@Repository
public class PDInvoiceCorrectionType extends PersistenceDelegate<InvoiceCorrectionType> {

	public PDInvoiceCorrectionType() {
		TABLENAME = "INVOICECORRECTIONTYPE";
		TABLENAME_ID = "INVOICECORRECTIONTYPE_ID";
		TABLE_FIELDS = "INVOICECORRECTIONTYPE_ID, CODE, DESCRIPTION, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICECORRECTIONTYPE (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		// The ID is the last marker of STORE but the first column of CREATE; createOrStore binds
		// in both orders.
		STORE = "update INVOICECORRECTIONTYPE set CODE = ?, DESCRIPTION = ?, SEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICECORRECTIONTYPE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICECORRECTIONTYPE where INVOICECORRECTIONTYPE_ID = ?";
		REMOVE = "delete from INVOICECORRECTIONTYPE where INVOICECORRECTIONTYPE_ID = ?";
		// Locks the row and reads the writer and time stamp that each write refreshes.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICECORRECTIONTYPE where INVOICECORRECTIONTYPE_ID = ? for update";
	}

	@Override
	public List<InvoiceCorrectionType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria and a blank where clause both select every row, so the SQL never ends with
		// an empty where.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceCorrectionType> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<InvoiceCorrectionType> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordered by SEQUENCE, not ID; types with the same sequence come in no fixed order.
			String sql = "select " + TABLE_FIELDS + " from INVOICECORRECTIONTYPE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by SEQUENCE";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit parameters win: when any are given, the criteria are not bound even if a
			// where clause exists.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID; the data columns start at 2.
				InvoiceCorrectionType obj = new InvoiceCorrectionType(rs.getLong(1));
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
	public int readDataIntoObject(ResultSet rs, InvoiceCorrectionType obj, int idx) throws SQLException {
		// Worked through: from index 2 the five data columns take 2 to 6 and the method returns 7.
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setSequence(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceCorrectionType obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceCorrectionType obj) throws Exception {
		ResultSet rs = null;
		try {
			// The statement must have the ID as its only marker and TABLE_FIELDS as its columns,
			// as LOAD has.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, InvoiceCorrectionType obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A new type with no ID (zero or less) gets the table's next ID before the insert; the
			// object keeps it even if the insert fails.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICECORRECTIONTYPE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		// The sequence goes to marker 4 on a create and 3 on a store; a store of sequence 5 binds
		// 5 at 3 and the ID at 6.
		stmt.setInt(idx++, obj.getSequence());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// Zero updated rows on a store means the row no longer exists.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceCorrectionType obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceCorrectionType obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "INVOICECORRECTIONTYPE_ID";
			case "code": return "CODE";
			case "description": return "DESCRIPTION";
			case "sequence": return "SEQUENCE";
			default: return null;
		}
	}

	/** Gives the types the sequence of their order in the list (1, 2, ...). */
	public void swapSequence(List<InvoiceCorrectionType> invCorrectionTypes) throws ServerArchipelException {
		// Example: the list [C, A, B] gives C sequence 1, A 2 and B 3, on the objects and in the
		// table alike.
		int sequence = 1;
		for (InvoiceCorrectionType type : invCorrectionTypes) {
			type.setSequence(sequence);
			// Each type is a separate update of SEQUENCE only, so SYSTEMUSER_ID and TIMESTAMP stay
			// as they were. The post-increment hands the next type the next number.
			DbUtils.update("update INVOICECORRECTIONTYPE set SEQUENCE = ? where INVOICECORRECTIONTYPE_ID = ?", sequence++, type.getID());
		}
	}

}
