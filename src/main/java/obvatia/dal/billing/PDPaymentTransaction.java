/*
 * Maps payment transactions between PaymentTransaction objects and PAYMENTTRANSACTION rows. The
 * constructor sets the SQL for the inherited operations, getCollectionWhere runs selects,
 * readDataIntoObject reads each row from column 2 on, and createOrStore handles inserts and
 * updates in CREATE or STORE bind order. The status overload of getCollection runs the criteria
 * query and then filters its rows by status in memory.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.billing.PaymentTransaction;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists PaymentTransaction objects in PAYMENTTRANSACTION.
 */
@Repository
public class PDPaymentTransaction extends PersistenceDelegate<PaymentTransaction> {

	public PDPaymentTransaction() {
		TABLENAME = "PAYMENTTRANSACTION";
		TABLENAME_ID = "PAYMENTTRANSACTION_ID";
		// This column order is the read order of readDataIntoObject and the insert bind order of
		// createOrStore, so all three change together.
		TABLE_FIELDS = "PAYMENTTRANSACTION_ID, CUSTOMERLINK_ID, INVOICENUMBER, PAYMENTDATE, REFERENCE, AMOUNT, STATUS, MESSAGENUMBER, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PAYMENTTRANSACTION (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		// The ID is the last marker here but the first in CREATE, which is why createOrStore binds
		// it at the end only when storing.
		STORE = "update PAYMENTTRANSACTION set CUSTOMERLINK_ID = ?, INVOICENUMBER = ?, PAYMENTDATE = ?, REFERENCE = ?, AMOUNT = ?, STATUS = ?, MESSAGENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PAYMENTTRANSACTION_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from PAYMENTTRANSACTION where PAYMENTTRANSACTION_ID = ?";
		REMOVE = "delete from PAYMENTTRANSACTION where PAYMENTTRANSACTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PAYMENTTRANSACTION where PAYMENTTRANSACTION_ID = ? for update";
	}

	@Override
	public List<PaymentTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		// A blank where clause is treated as no criteria, so the select never ends in a bare where
		// keyword.
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<PaymentTransaction> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PaymentTransaction> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from PAYMENTTRANSACTION" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PAYMENTTRANSACTION_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit values take precedence over the criteria; the criteria are bound only when
			// there is a where clause whose markers they can fill.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PaymentTransaction obj = new PaymentTransaction(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Exceptions go to ExceptionHandlerServer instead of being thrown from here, and the
			// finally block closes the result set and statement in either case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Reads the nine columns after the ID and returns the next index, which is 11 when it starts
	 * at 2. Only the customer link is checked with wasNull, so a NULL invoice number, amount,
	 * status or message number reads as 0.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, PaymentTransaction obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setCustomerLink(rs.wasNull() ? null : new Customer(refID)); }
		obj.setInvoiceNumber(rs.getLong(idx++));
		obj.setPaymentDate(rs.getDate(idx++));
		obj.setReference(rs.getString(idx++));
		obj.setAmount(rs.getDouble(idx++));
		obj.setStatus(rs.getInt(idx++));
		obj.setMessageNumber(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PaymentTransaction obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PaymentTransaction obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported as an SQLException with vendor code 1403, the same
				// signal createOrStore raises when an update finds no row.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * For a create the markers run from ID at 1 and CUSTOMERLINK_ID at 2 to TIMESTAMP at 10; for a
	 * store CUSTOMERLINK_ID is 1, TIMESTAMP is 9 and the ID is 10.
	 */
	private long createOrStore(PreparedStatement stmt, PaymentTransaction obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of zero or less is replaced by the table's next ID, while a positive ID set by
			// the caller is kept.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "PAYMENTTRANSACTION"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getCustomerLink() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomerLink().getID());
		}
		stmt.setLong(idx++, obj.getInvoiceNumber());
		// The payment date is converted to an SQL date, so its time of day is dropped; a null date
		// is bound as null.
		stmt.setDate(idx++, obj.getPaymentDate() == null ? null : new java.sql.Date(obj.getPaymentDate().getTime()));
		stmt.setString(idx++, obj.getReference());
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setInt(idx++, obj.getStatus());
		stmt.setInt(idx++, obj.getMessageNumber());
		stmt.setLong(idx++, sysUserID);
		// One timestamp is written to the row and copied onto the object, so the object matches
		// what LOCK_AND_GET_UPD_INFO reads back.
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// Only a store checks the row count, raising the 1403 error when the row no longer exists.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, PaymentTransaction obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PaymentTransaction obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "PAYMENTTRANSACTION_ID";
			case "customerLink": return "CUSTOMERLINK_ID";
			case "invoiceNumber": return "INVOICENUMBER";
			case "paymentDate": return "PAYMENTDATE";
			case "reference": return "REFERENCE";
			case "amount": return "AMOUNT";
			case "status": return "STATUS";
			case "messageNumber": return "MESSAGENUMBER";
			// Properties not listed here, such as the system user and timestamp, map to null.
			default: return null;
		}
	}

	/** The transactions of the criteria that have one of the chosen statuses. */
	public List<PaymentTransaction> getCollection(SelectionCriteria sc, boolean isNew, boolean isCorrected, boolean isError, boolean isProcessed) throws ServerArchipelException {
		List<PaymentTransaction> result = new ArrayList<>();
		// Keeps each row whose status is 0, 1, 2 or 3 and whose flag for that status is set. With
		// isNew and isError set, a row with status 2 is kept and a row with status 3 is dropped.
		// With every flag false the result is empty, and a status outside 0 to 3 is never kept.
		for (PaymentTransaction pt : getCollection(sc)) {
			int s = pt.getStatus();
			if ((isNew && s == 0) || (isCorrected && s == 1) || (isError && s == 2) || (isProcessed && s == 3)) {
				result.add(pt);
			}
		}
		return result;
	}

}
