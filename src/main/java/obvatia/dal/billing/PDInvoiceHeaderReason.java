/*
 * Maps an invoice header to a credit reason code in INVOICEHEADERREASON, with the header's own ID
 * as the row key. The constructor fixes the SQL texts. getCollection turns criteria into a where
 * clause and reads each row through readDataIntoObject, which loadInfo also uses for a single row.
 * create and store both go through createOrStore, which binds in the marker order of CREATE or
 * STORE, stamps the row with the user and the current time, and copies both onto the object.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.InvoiceHeaderReason;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists InvoiceHeaderReason objects in INVOICEHEADERREASON.
 */
@Repository
public class PDInvoiceHeaderReason extends PersistenceDelegate<InvoiceHeaderReason> {

	/**
	 * Fills the inherited SQL fields. createOrStore binds in the marker order of CREATE and STORE,
	 * so a column added here must be added there at the same position.
	 */
	public PDInvoiceHeaderReason() {
		TABLENAME = "INVOICEHEADERREASON";
		TABLENAME_ID = "INVOICEHEADER_ID";
		TABLE_FIELDS = "INVOICEHEADER_ID, CREDITREASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICEHEADERREASON (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		// Unlike CREATE, the key comes last here as the where marker, so createOrStore binds the
		// ID after the timestamp when it stores.
		STORE = "update INVOICEHEADERREASON set CREDITREASONCODE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEHEADERREASON where INVOICEHEADER_ID = ?";
		REMOVE = "delete from INVOICEHEADERREASON where INVOICEHEADER_ID = ?";
		// The for update clause locks the row while it returns who wrote it last and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEHEADERREASON where INVOICEHEADER_ID = ? for update";
	}

	@Override
	public List<InvoiceHeaderReason> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceHeaderReason> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceHeaderReason> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Sorting by the header ID gives callers the same order on every call.
			String sql = "select " + TABLE_FIELDS + " from INVOICEHEADERREASON" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INVOICEHEADER_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Markers are bound only when a where clause was built from criteria; without a clause
			// the statement has none.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the key, which the constructor takes, so the remaining columns are
				// read from index 2.
				InvoiceHeaderReason obj = new InvoiceHeaderReason(rs.getLong(1));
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

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceHeaderReason obj, int idx) throws SQLException {
		// getLong gives 0 for a NULL column, so wasNull is what tells a missing reason code apart
		// from an ID of 0.
		long creditReasonCodeID = rs.getLong(idx++);
		obj.setCreditReasonCode(rs.wasNull() ? null : new ReasonCode(creditReasonCodeID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Three columns are read, so a call with idx 2 returns 5, the index where a caller reading
		// a wider row goes on.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceHeaderReason obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceHeaderReason obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises the same SQLException, with error code 1403, that store
				// raises when no row was updated.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			// Only the result set is closed; the statement was passed in and stays open for its
			// owner.
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, InvoiceHeaderReason obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of 0 or less counts as not set, so a new one comes from getTableNextID; a
			// positive ID is inserted as given.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICEHEADERREASON"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getCreditReasonCode() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCreditReasonCode().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// One timestamp serves both the row and the object, so after the call the object holds
		// exactly the stored time.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update checks the count: zero rows means no row had this ID. An insert is not
		// checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The user and the time reach the object only after executeUpdate returned, so a failed
		// statement leaves them unchanged.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceHeaderReason obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceHeaderReason obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the ID and the reason code have a column here; any other property, including the
		// user and the timestamp, gives null.
		switch (property) {
			case "ID": return "INVOICEHEADER_ID";
			case "creditReasonCode": return "CREDITREASONCODE_ID";
			default: return null;
		}
	}

}
