/*
 * Maps ARBalance objects onto ARBALANCE rows. Each row holds a customer and a business unit
 * reference, a balance date, the five amounts AMOUNTCURRENT to AMOUNT120, and the user and time of
 * the last write. The constructor sets the SQL the base class runs. create and store share one
 * binding routine, and every read path, single or collection, goes through readDataIntoObject
 * starting at the column after the ID. References come back as objects holding only their IDs.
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
import obvatia.bl.billing.ARBalance;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists ARBalance objects in ARBALANCE.
 */
@Repository
public class PDARBalance extends PersistenceDelegate<ARBalance> {

	public PDARBalance() {
		TABLENAME = "ARBALANCE";
		TABLENAME_ID = "ARBALANCE_ID";
		TABLE_FIELDS = "ARBALANCE_ID, CUSTOMER_ID, BUSINESSUNIT_ID, BALANCEDATE, AMOUNTCURRENT, AMOUNT30, AMOUNT60, AMOUNT90, AMOUNT120, SYSTEMUSER_ID, TIMESTAMP";
		// The 11 passed to getParams is the number of columns in TABLE_FIELDS, and the two must
		// change together.
		CREATE = "insert into ARBALANCE (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		STORE = "update ARBALANCE set CUSTOMER_ID = ?, BUSINESSUNIT_ID = ?, BALANCEDATE = ?, AMOUNTCURRENT = ?, AMOUNT30 = ?, AMOUNT60 = ?, AMOUNT90 = ?, AMOUNT120 = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARBALANCE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from ARBALANCE where ARBALANCE_ID = ?";
		REMOVE = "delete from ARBALANCE where ARBALANCE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARBALANCE where ARBALANCE_ID = ? for update";
	}

	@Override
	public List<ARBalance> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria, or one that yields a blank clause, reads the whole table.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<ARBalance> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ARBalance> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows always come ordered by ID, so the same data gives the same list order on every
			// call.
			String sql = "select " + TABLE_FIELDS + " from ARBALANCE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ARBALANCE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit params win over the criteria: when any are given, the criteria's variables
			// are not bound, and the clause's markers must match params in number and order.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ARBalance obj = new ARBalance(rs.getLong(1));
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

	/**
	 * Reads ten columns from idx on, in TABLE_FIELDS order after the ID, and returns the next
	 * index; from 2 it reads columns 2 to 11 and returns 12. A null customer or business unit
	 * column, detected by wasNull right after its getLong, gives a null reference rather than an
	 * object with ID 0.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, ARBalance obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setCustomer(rs.wasNull() ? null : new Customer(refID)); }
		{ long refID = rs.getLong(idx++); obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(refID)); }
		obj.setBalanceDate(rs.getDate(idx++));
		obj.setAmountCurrent(rs.getDouble(idx++));
		obj.setAmount30(rs.getDouble(idx++));
		obj.setAmount60(rs.getDouble(idx++));
		obj.setAmount90(rs.getDouble(idx++));
		obj.setAmount120(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ARBalance obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARBalance obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// LOAD selects the ID too, so the fields start at column 2. No matching row throws.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds the insert or the update in one pass. For create, the ID is marker 1 and the fields
	 * are 2 to 11. For store, the fields are 1 to 10 and the ID is marker 11, for the where
	 * clause, which is why it is bound after the fields.
	 */
	private long createOrStore(PreparedStatement stmt, ARBalance obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID already above zero is kept, so an object can be inserted with a chosen ID;
			// otherwise the next table ID is taken and set on the object.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "ARBALANCE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		if (obj.getBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getBusinessUnit().getID());
		}
		// The balance date is converted to a java.sql.Date from its millisecond value, and null is
		// bound as null.
		stmt.setDate(idx++, obj.getBalanceDate() == null ? null : new java.sql.Date(obj.getBalanceDate().getTime()));
		stmt.setDouble(idx++, obj.getAmountCurrent());
		stmt.setDouble(idx++, obj.getAmount30());
		stmt.setDouble(idx++, obj.getAmount60());
		stmt.setDouble(idx++, obj.getAmount90());
		stmt.setDouble(idx++, obj.getAmount120());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update can find no row; an insert that fails throws from executeUpdate itself.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object gets the same user and stamp that were written, and only after the statement
		// succeeded.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, ARBalance obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ARBalance obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps property names used in selection criteria to columns; an unmapped name gives null.
		switch (property) {
			case "ID": return "ARBALANCE_ID";
			case "customer": return "CUSTOMER_ID";
			case "businessUnit": return "BUSINESSUNIT_ID";
			case "balanceDate": return "BALANCEDATE";
			case "amountCurrent": return "AMOUNTCURRENT";
			case "amount30": return "AMOUNT30";
			case "amount60": return "AMOUNT60";
			case "amount90": return "AMOUNT90";
			case "amount120": return "AMOUNT120";
			default: return null;
		}
	}

}
