/*
 * Maps WebPortalPaymentSession objects to rows of WEBPORTALPAYMENTSESSION through the SQL
 * templates that the constructor fills in for the PersistenceDelegate base. create, store and
 * loadInfo receive statements whose markers match CREATE, STORE and LOAD. They bind or read the
 * columns in the exact order of TABLE_FIELDS. create and store share createOrStore, which writes
 * the current user and time into both the row and the object. Collections are read through
 * getCollectionWhere, ordered by ID. Removing a session first deletes its WEBPORTALPAYMENTSESSLINE
 * rows.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.WebPortalPaymentSession;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists WebPortalPaymentSession objects in WEBPORTALPAYMENTSESSION.
 */
@Repository
public class PDWebPortalPaymentSession extends PersistenceDelegate<WebPortalPaymentSession> {

	/**
	 * The column order in TABLE_FIELDS binds every statement together: CREATE takes it one to one
	 * with eight markers, readDataIntoObject reads from column 2 onward in the same order, and
	 * STORE moves the ID marker to the end.
	 */
	public PDWebPortalPaymentSession() {
		TABLENAME = "WEBPORTALPAYMENTSESSION";
		TABLENAME_ID = "WEBPORTALPAYMENTSESSION_ID";
		TABLE_FIELDS = "WEBPORTALPAYMENTSESSION_ID, CUSTOMER_ID, STARTTIMESTAMP, REFERENCE, PROCESSOPENCREDITS, OPENCREDITAMOUNT, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into WEBPORTALPAYMENTSESSION (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update WEBPORTALPAYMENTSESSION set CUSTOMER_ID = ?, STARTTIMESTAMP = ?, REFERENCE = ?, PROCESSOPENCREDITS = ?, OPENCREDITAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBPORTALPAYMENTSESSION_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from WEBPORTALPAYMENTSESSION where WEBPORTALPAYMENTSESSION_ID = ?";
		REMOVE = "delete from WEBPORTALPAYMENTSESSION where WEBPORTALPAYMENTSESSION_ID = ?";
		// Locks the row with for update and returns who last changed it and when; the lock lasts
		// until the surrounding transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEBPORTALPAYMENTSESSION where WEBPORTALPAYMENTSESSION_ID = ? for update";
	}

	@Override
	public List<WebPortalPaymentSession> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria, or one whose where text is blank, reads every row; the blank check
		// keeps an empty "where" out of the SQL.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<WebPortalPaymentSession> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<WebPortalPaymentSession> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by ID keeps the list in the same order between calls; for example, sqlWhere
			// "CUSTOMER_ID = ?" gives "... from WEBPORTALPAYMENTSESSION where CUSTOMER_ID = ?
			// order by WEBPORTALPAYMENTSESSION_ID".
			String sql = "select " + TABLE_FIELDS + " from WEBPORTALPAYMENTSESSION" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by WEBPORTALPAYMENTSESSION_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit params take precedence over the criteria, and the criteria's variables are
			// bound only when the where clause came from them, since a select of all rows has no
			// markers.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID passed to the constructor, so the other fields are read from
				// column 2.
				WebPortalPaymentSession obj = new WebPortalPaymentSession(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Any failure, SQL or not, goes to ExceptionHandlerServer; if that call returns
			// instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the result set and statement on success and failure alike; the connection
			// taken from Transaction is not closed here.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Reads the seven non-ID columns from idx and returns the index after the last one, so a
	 * caller can read more columns behind them (idx 2 returns 9). getLong turns SQL NULL into 0,
	 * so wasNull is checked to give a null customer; otherwise a Customer carrying only the ID is
	 * set. A NULL PROCESSOPENCREDITS or OPENCREDITAMOUNT reads as 0.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, WebPortalPaymentSession obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setCustomer(rs.wasNull() ? null : new Customer(refID)); }
		obj.setStartTimestamp(rs.getTimestamp(idx++));
		obj.setReference(rs.getString(idx++));
		obj.setProcessOpenCredits(rs.getInt(idx++));
		obj.setOpenCreditAmount(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The loadAll flag changes nothing, because every field is read by the three-argument version.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, WebPortalPaymentSession obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	/**
	 * Binds the object's ID to the single LOAD marker and fills the object from the row; a missing
	 * row throws an SQLException with vendor code 1403 instead of leaving the object unchanged.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, WebPortalPaymentSession obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			// Only the result set is closed; the statement was passed in and is not closed here.
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds the CREATE or STORE markers. For create the ID comes first; when it is zero or
	 * negative it is first taken from getTableNextID, so a preset positive ID is kept. Create
	 * binds markers 1 to 8. Store binds the seven values to markers 1 to 7 and the ID to marker 8
	 * of the where clause.
	 */
	private long createOrStore(PreparedStatement stmt, WebPortalPaymentSession obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "WEBPORTALPAYMENTSESSION"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		// A session without a customer writes NULL as NUMERIC, which readDataIntoObject reads back
		// as a null customer.
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		stmt.setTimestamp(idx++, obj.getStartTimestamp());
		stmt.setString(idx++, obj.getReference());
		stmt.setInt(idx++, obj.getProcessOpenCredits());
		stmt.setDouble(idx++, obj.getOpenCreditAmount());
		stmt.setLong(idx++, sysUserID);
		// One timestamp is both written to the row and set on the object, so afterwards the object
		// matches the stored row.
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row throws an SQLException with vendor code 1403, the same
		// code loadInfo uses for a missing row.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The audit fields are set on the object only after the statement succeeded, so a failed
		// write leaves them as they were.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, WebPortalPaymentSession obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, WebPortalPaymentSession obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	/**
	 * Translates property names to column names; names not listed, such as systemUserID or
	 * timestamp, give null, and a null name throws NullPointerException from the string switch.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "WEBPORTALPAYMENTSESSION_ID";
			case "customer": return "CUSTOMER_ID";
			case "startTimestamp": return "STARTTIMESTAMP";
			case "reference": return "REFERENCE";
			case "processOpenCredits": return "PROCESSOPENCREDITS";
			case "openCreditAmount": return "OPENCREDITAMOUNT";
			default: return null;
		}
	}

	/** The lines go with their session. */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Runs before the session row is deleted, so no line still refers to the session when its
		// row goes.
		DbUtils.update("delete from WEBPORTALPAYMENTSESSLINE where WEBPORTALPAYMENTSESSION_ID = ?", id);
	}

}
