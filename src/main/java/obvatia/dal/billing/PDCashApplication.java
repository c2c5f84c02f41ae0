/*
 * Stores cash applications in CASHAPPLICATION; each one links a credit and a debit AR transaction
 * with an amount. The constructor fills the SQL texts used by the PersistenceDelegate base class.
 * getCollectionWhere reads rows ordered by ID through readDataIntoObject, and create and store
 * share createOrStore, whose marker order follows TABLE_FIELDS. Both transaction links may be null
 * and are read back as null, not as transactions with ID 0.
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
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CashApplication;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists CashApplication objects in CASHAPPLICATION.
 */
@Repository
public class PDCashApplication extends PersistenceDelegate<CashApplication> {

	/**
	 * There are twelve columns, the ID first, so CREATE needs twelve markers, and STORE binds
	 * eleven set markers plus the ID in its where clause. readDataIntoObject and createOrStore
	 * must keep this same order.
	 */
	public PDCashApplication() {
		TABLENAME = "CASHAPPLICATION";
		TABLENAME_ID = "CASHAPPLICATION_ID";
		TABLE_FIELDS = "CASHAPPLICATION_ID, CREDITARTRANSACTION_ID, DEBITARTRANSACTION_ID, AMOUNT, APPLYDATE, APPLYSYSTEMUSER_ID, APPLYTIMESTAMP, ORIGIN, UNAPPLIED_YN, TODATEINADVANCE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CASHAPPLICATION (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		STORE = "update CASHAPPLICATION set CREDITARTRANSACTION_ID = ?, DEBITARTRANSACTION_ID = ?, AMOUNT = ?, APPLYDATE = ?, APPLYSYSTEMUSER_ID = ?, APPLYTIMESTAMP = ?, ORIGIN = ?, UNAPPLIED_YN = ?, TODATEINADVANCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CASHAPPLICATION_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from CASHAPPLICATION where CASHAPPLICATION_ID = ?";
		REMOVE = "delete from CASHAPPLICATION where CASHAPPLICATION_ID = ?";
		// Locks the row with for update while reading who changed it last and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CASHAPPLICATION where CASHAPPLICATION_ID = ? for update";
	}

	@Override
	public List<CashApplication> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The clause built from the criteria goes straight to getCollectionWhere, which binds the
		// criteria into its markers.
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<CashApplication> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<CashApplication> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from CASHAPPLICATION" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CASHAPPLICATION_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The criteria are bound only when there is a where clause to hold their markers.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, handed to the constructor, so data reading starts at index
				// 2.
				CashApplication obj = new CashApplication(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// If ExceptionHandlerServer.handle returns rather than throws, the caller gets the
			// rows read before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, CashApplication obj, int idx) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull must be checked right after each read to tell
		// whether a link is set. Moving another read in between would test the wrong column.
		long creditARTransactionID = rs.getLong(idx++);
		obj.setCreditARTransaction(rs.wasNull() ? null : new ARTransaction(creditARTransactionID));
		long debitARTransactionID = rs.getLong(idx++);
		obj.setDebitARTransaction(rs.wasNull() ? null : new ARTransaction(debitARTransactionID));
		obj.setAmount(rs.getDouble(idx++));
		obj.setApplyDate(rs.getDate(idx++));
		obj.setApplySystemUserID(rs.getLong(idx++));
		obj.setApplyTimestamp(rs.getTimestamp(idx++));
		obj.setOrigin(rs.getByte(idx++));
		// Only exactly "Y" marks the application as unapplied; null or other text gives false.
		// With 2 as the starting index, the return value is 13.
		obj.setUnapplied_YN("Y".equals(rs.getString(idx++)));
		obj.setToDateInAdvance(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * loadAll makes no difference here: both overloads read the same columns.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, CashApplication obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	/**
	 * Binds the ID to the LOAD statement. An empty result raises an SQLException with vendor code
	 * 1403 instead of leaving the object unfilled.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CashApplication obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * On create, the ID fills the first marker, and a new one is drawn only when the object has
	 * none (ID 0 or below). On store, the ID goes last for the where marker. The apply date, apply
	 * user and apply timestamp are written from the object as they are, while SYSTEMUSER_ID and
	 * TIMESTAMP always take sysUserID and the current local time.
	 */
	private long createOrStore(PreparedStatement stmt, CashApplication obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "CASHAPPLICATION"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		// A missing link is written as a NUMERIC NULL, matching the wasNull checks on read.
		if (obj.getCreditARTransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCreditARTransaction().getID());
		}
		if (obj.getDebitARTransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDebitARTransaction().getID());
		}
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setDate(idx++, obj.getApplyDate());
		stmt.setLong(idx++, obj.getApplySystemUserID());
		stmt.setTimestamp(idx++, obj.getApplyTimestamp());
		stmt.setByte(idx++, obj.getOrigin());
		stmt.setString(idx++, obj.isUnapplied_YN() ? "Y" : "N");
		stmt.setDate(idx++, obj.getToDateInAdvance());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row is raised as an SQLException, while a create is not
		// checked this way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The audit values are copied into the object only after the write succeeded, so it
		// matches the stored row.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, CashApplication obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CashApplication obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	/**
	 * Maps bean properties to columns. systemUserID, timestamp and unknown names yield null, and a
	 * null property throws NullPointerException from the string switch.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "CASHAPPLICATION_ID";
			case "creditARTransaction": return "CREDITARTRANSACTION_ID";
			case "debitARTransaction": return "DEBITARTRANSACTION_ID";
			case "amount": return "AMOUNT";
			case "applyDate": return "APPLYDATE";
			case "applySystemUserID": return "APPLYSYSTEMUSER_ID";
			case "applyTimestamp": return "APPLYTIMESTAMP";
			case "origin": return "ORIGIN";
			case "unapplied_YN": return "UNAPPLIED_YN";
			case "toDateInAdvance": return "TODATEINADVANCE";
			default: return null;
		}
	}

}
