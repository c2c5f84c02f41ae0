/*
 * Maps FinanceCharge objects to FINANCECHARGE rows: a charge on a customer's overdue amount as of
 * a cut-off date, linked to an AR transaction and to an invoice header. loadInfo and createOrStore
 * read and bind the nine columns of TABLE_FIELDS, and lists come from getCollectionWhere. The
 * remaining queries treat a row with a null INVOICEHEADER_ID as outstanding. They find the latest
 * cut-off date of such rows, remove them, or list them for one customer.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.FinanceCharge;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists FinanceCharge objects in FINANCECHARGE.
 */
@Repository
public class PDFinanceCharge extends PersistenceDelegate<FinanceCharge> {

	public PDFinanceCharge() {
		TABLENAME = "FINANCECHARGE";
		TABLENAME_ID = "FINANCECHARGE_ID";
		TABLE_FIELDS = "FINANCECHARGE_ID, CUSTOMER_ID, ARTRANSACTION_ID, CUTOFFDATE, OVERDUEAMOUNT, AMOUNT, INVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into FINANCECHARGE (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		// The ID is the ninth marker here, after the eight data columns.
		STORE = "update FINANCECHARGE set CUSTOMER_ID = ?, ARTRANSACTION_ID = ?, CUTOFFDATE = ?, OVERDUEAMOUNT = ?, AMOUNT = ?, INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FINANCECHARGE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from FINANCECHARGE where FINANCECHARGE_ID = ?";
		REMOVE = "delete from FINANCECHARGE where FINANCECHARGE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from FINANCECHARGE where FINANCECHARGE_ID = ? for update";
	}

	@Override
	public List<FinanceCharge> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A blank where clause becomes null, so no where keyword is added.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<FinanceCharge> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<FinanceCharge> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from FINANCECHARGE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by FINANCECHARGE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// getOutstandingFinanceCharges uses this path, binding its customer ID from params
			// with null criteria.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID comes from column 1; the other columns follow from column 2.
				FinanceCharge obj = new FinanceCharge(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Errors go to the server exception handler; if the handler returns, the rows read so
			// far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Reads eight columns from idx: the two references, the cut-off date, the two amounts, the
	 * invoice header reference, the user and the time. With idx 2 it returns 10. getDouble gives 0
	 * for a NULL amount, while the references use wasNull to stay null.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, FinanceCharge obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setCustomer(rs.wasNull() ? null : new Customer(refID)); }
		{ long refID = rs.getLong(idx++); obj.setArTransaction(rs.wasNull() ? null : new ARTransaction(refID)); }
		// getDate returns null for a NULL cut-off date.
		obj.setCutOffDate(rs.getDate(idx++));
		obj.setOverdueAmount(rs.getDouble(idx++));
		obj.setAmount(rs.getDouble(idx++));
		{ long refID = rs.getLong(idx++); obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(refID)); }
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, FinanceCharge obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	/**
	 * Binds the ID to a LOAD statement, fails with vendor code 1403 when no row comes back, and
	 * otherwise fills the object from column 2; only the result set is closed.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, FinanceCharge obj) throws Exception {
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
	 * For CREATE the markers run from the ID at 1 to the timestamp at 9. For STORE they start with
	 * the customer at 1 and close with the ID at 9, matching the where clause.
	 */
	private long createOrStore(PreparedStatement stmt, FinanceCharge obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// Only a missing ID (0 or less) is replaced with the next table ID.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "FINANCECHARGE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		if (obj.getArTransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getArTransaction().getID());
		}
		// A null cut-off date is passed as a null java.sql.Date; otherwise its millisecond value
		// is wrapped in a java.sql.Date for the date column.
		stmt.setDate(idx++, obj.getCutOffDate() == null ? null : new java.sql.Date(obj.getCutOffDate().getTime()));
		// Amounts are bound as primitive doubles, so an unset amount is written as 0, never as
		// NULL.
		stmt.setDouble(idx++, obj.getOverdueAmount());
		stmt.setDouble(idx++, obj.getAmount());
		if (obj.getInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceHeader().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// One timestamp is written to both the row and the object.
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row fails with code 1403; an insert is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, FinanceCharge obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, FinanceCharge obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	/**
	 * Unknown properties, including the stamp columns, map to null.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "FINANCECHARGE_ID";
			case "customer": return "CUSTOMER_ID";
			case "arTransaction": return "ARTRANSACTION_ID";
			case "cutOffDate": return "CUTOFFDATE";
			case "overdueAmount": return "OVERDUEAMOUNT";
			case "amount": return "AMOUNT";
			case "invoiceHeader": return "INVOICEHEADER_ID";
			default: return null;
		}
	}

	/** The latest cut-off date that finance charges were generated for, or null. */
	public Date getMaxCutOffDate() throws ServerArchipelException {
		// max over no rows still returns one row that holds null, so an empty table gives null;
		// the isEmpty check covers a result with no row at all.
		List<Object[]> rows = DbUtils.queryRows("select max(CUTOFFDATE) from FINANCECHARGE");
		return rows.isEmpty() ? null : (Date) rows.get(0)[0];
	}

	/** The cut-off date of the finance charges that no statement has taken yet, or null when there are none. */
	public Date existOutstandingFinanceChargesForCustomer() throws ServerArchipelException {
		// Looks at every charge that has no invoice header and returns the latest of their cut-off
		// dates.
		List<Object[]> rows = DbUtils.queryRows("select max(CUTOFFDATE) from FINANCECHARGE where INVOICEHEADER_ID is null");
		return rows.isEmpty() ? null : (Date) rows.get(0)[0];
	}

	/** Removes the finance charges that no statement has taken yet. */
	public void removeFinanceChargesForCustomer() throws ServerArchipelException {
		// Deletes every row without an invoice header; rows linked to an invoice header stay.
		DbUtils.update("delete from FINANCECHARGE where INVOICEHEADER_ID is null");
	}

	/** The outstanding finance charges of a customer. */
	public List<FinanceCharge> getOutstandingFinanceCharges(long customerID) throws ServerArchipelException {
		// The customer ID is bound by position through params, and the rows come back in ID order.
		return getCollectionWhere("CUSTOMER_ID = ? and INVOICEHEADER_ID is null", null, customerID);
	}

}
