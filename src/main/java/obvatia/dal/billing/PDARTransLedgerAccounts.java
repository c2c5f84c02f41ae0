/*
 * Maps ARTransLedgerAccounts objects onto ARTRANSLEDGERACCOUNTS rows, each an amount booked
 * against one AR transaction and one ledger account. The constructor sets the SQL the base class
 * runs. create and store share createOrStore, and all reads go through readDataIntoObject from the
 * column after the ID, with references rebuilt as ID-only objects. loadAll returns one
 * transaction's rows and then fills in each ledger account's number, export code and tax group
 * with one extra query per row.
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
import obvatia.bl.billing.ARTransLedgerAccounts;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.LedgerAccount;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists ARTransLedgerAccounts objects in ARTRANSLEDGERACCOUNTS.
 */
@Repository
public class PDARTransLedgerAccounts extends PersistenceDelegate<ARTransLedgerAccounts> {

	public PDARTransLedgerAccounts() {
		TABLENAME = "ARTRANSLEDGERACCOUNTS";
		TABLENAME_ID = "ARTRANSLEDGERACCOUNTS_ID";
		TABLE_FIELDS = "ARTRANSLEDGERACCOUNTS_ID, ARTRANSACTION_ID, LEDGERACCOUNT_ID, AMOUNT, SYSTEMUSER_ID, TIMESTAMP";
		// The 6 passed to getParams is the number of columns in TABLE_FIELDS, and the two must
		// change together.
		CREATE = "insert into ARTRANSLEDGERACCOUNTS (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update ARTRANSLEDGERACCOUNTS set ARTRANSACTION_ID = ?, LEDGERACCOUNT_ID = ?, AMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSLEDGERACCOUNTS_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from ARTRANSLEDGERACCOUNTS where ARTRANSLEDGERACCOUNTS_ID = ?";
		REMOVE = "delete from ARTRANSLEDGERACCOUNTS where ARTRANSLEDGERACCOUNTS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARTRANSLEDGERACCOUNTS where ARTRANSLEDGERACCOUNTS_ID = ? for update";
	}

	@Override
	public List<ARTransLedgerAccounts> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria, or one that yields a blank clause, reads the whole table.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<ARTransLedgerAccounts> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ARTransLedgerAccounts> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from ARTRANSLEDGERACCOUNTS" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ARTRANSLEDGERACCOUNTS_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit params win over the criteria: when any are given, the criteria are not
			// bound, and the clause's markers must match params in number and order.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ARTransLedgerAccounts obj = new ARTransLedgerAccounts(rs.getLong(1));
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
	 * Reads five columns from idx on: from 2 it reads the transaction, ledger account, amount,
	 * user and stamp in columns 2 to 6 and returns 7. A null reference column, detected by wasNull
	 * right after its getLong, gives a null reference.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, ARTransLedgerAccounts obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setArTransaction(rs.wasNull() ? null : new ARTransaction(refID)); }
		{ long refID = rs.getLong(idx++); obj.setLedgerAccount(rs.wasNull() ? null : new LedgerAccount(refID)); }
		obj.setAmount(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ARTransLedgerAccounts obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARTransLedgerAccounts obj) throws Exception {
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
	 * For create, the ID is marker 1 and the fields are 2 to 6. For store, the fields are 1 to 5
	 * and the ID is marker 6, for the where clause, so it is bound after the fields.
	 */
	private long createOrStore(PreparedStatement stmt, ARTransLedgerAccounts obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID already above zero is kept; otherwise the next table ID is taken and set on
			// the object.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "ARTRANSLEDGERACCOUNTS"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getArTransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getArTransaction().getID());
		}
		if (obj.getLedgerAccount() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getLedgerAccount().getID());
		}
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		// Only an update can match no row, and that case throws. On success the object gets the
		// user and the same stamp that were written.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, ARTransLedgerAccounts obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ARTransLedgerAccounts obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps property names used in selection criteria to columns; an unmapped name gives null.
		switch (property) {
			case "ID": return "ARTRANSLEDGERACCOUNTS_ID";
			case "arTransaction": return "ARTRANSACTION_ID";
			case "ledgerAccount": return "LEDGERACCOUNT_ID";
			case "amount": return "AMOUNT";
			default: return null;
		}
	}

	/** The ledger account amounts of an AR transaction. */
	public List<ARTransLedgerAccounts> loadAll(long arTransactionID) throws ServerArchipelException {
		// The transaction ID is bound through params, so no criteria are needed, and rows come
		// ordered by ID.
		List<ARTransLedgerAccounts> result = getCollectionWhere("ARTRANSACTION_ID = ?", null, arTransactionID);
		for (ARTransLedgerAccounts la : result) {
			// with the ledger account's number, export code and tax group
			for (Object[] row : DbUtils.queryRows("select ACCOUNTNUMBER, EXPORTCODE, TAXGROUP_ID from LEDGERACCOUNT where LEDGERACCOUNT_ID = ?", la.getLedgerAccount().getID())) {
				la.getLedgerAccount().setAccountNumber((String) row[0]);
				la.getLedgerAccount().setExportCode((String) row[1]);
				// A null tax group column gives a null tax group; otherwise the tax group is an
				// object holding only its ID.
				la.getLedgerAccount().setTaxGroup(row[2] == null ? null : new obvatia.bl.billing.TaxGroup(DbUtils.asLong(row[2])));
			}
		}
		return result;
	}

}
