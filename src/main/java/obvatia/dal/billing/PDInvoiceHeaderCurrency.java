/*
 * Maps invoice-header currency rows to InvoiceHeaderCurrency objects and back, using the SQL
 * templates set up in the constructor and the inherited PersistenceDelegate machinery. Queries go
 * through getCollectionWhere, which builds the select, binds the criteria markers and hands each
 * row to readDataIntoObject, starting after the ID column. loadInfo uses the same reader for a
 * single row. create and store share createOrStore, whose binding order must follow the column
 * order in TABLE_FIELDS and STORE. Every statement runs on the connection held by Transaction.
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
import obvatia.bl.billing.InvoiceHeaderCurrency;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists InvoiceHeaderCurrency objects in INVOICEHEADERCURRENCY.
 */
@Repository
public class PDInvoiceHeaderCurrency extends PersistenceDelegate<InvoiceHeaderCurrency> {

	public PDInvoiceHeaderCurrency() {
		TABLENAME = "INVOICEHEADERCURRENCY";
		TABLENAME_ID = "INVOICEHEADERCURRENCY_ID";
		TABLE_FIELDS = "INVOICEHEADERCURRENCY_ID, CURRENCY_ID, EXCHANGERATE, PAYTHISAMOUNT, PREBILLEDAMOUNT, INVOICECURRENCYTYPE, INVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP";
		// TABLE_FIELDS names nine columns, so the insert needs nine markers. Adding a column means
		// changing this count, STORE, createOrStore and readDataIntoObject together.
		CREATE = "insert into INVOICEHEADERCURRENCY (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update INVOICEHEADERCURRENCY set CURRENCY_ID = ?, EXCHANGERATE = ?, PAYTHISAMOUNT = ?, PREBILLEDAMOUNT = ?, INVOICECURRENCYTYPE = ?, INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADERCURRENCY_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEHEADERCURRENCY where INVOICEHEADERCURRENCY_ID = ?";
		REMOVE = "delete from INVOICEHEADERCURRENCY where INVOICEHEADERCURRENCY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEHEADERCURRENCY where INVOICEHEADERCURRENCY_ID = ? for update";
	}

	@Override
	public List<InvoiceHeaderCurrency> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceHeaderCurrency> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceHeaderCurrency> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Sorting by ID keeps the result order the same from one call to the next.
			String sql = "select " + TABLE_FIELDS + " from INVOICEHEADERCURRENCY" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INVOICEHEADERCURRENCY_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria are bound only when there is a where clause, because without one the
			// statement has no markers to fill.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, which goes to the constructor, so the remaining columns are
				// read starting at index 2.
				InvoiceHeaderCurrency obj = new InvoiceHeaderCurrency(rs.getLong(1));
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
	public int readDataIntoObject(ResultSet rs, InvoiceHeaderCurrency obj, int idx) throws SQLException {
		// Example: called with idx 2, it reads columns 2 through 9 and returns 10, one past the
		// TIMESTAMP column.
		long currencyID = rs.getLong(idx++);
		// getLong gives 0 for SQL NULL, so wasNull is what tells a missing currency apart from ID
		// 0. The double and int columns below have no such check and read NULL as 0.
		obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		obj.setExchangeRate(rs.getDouble(idx++));
		obj.setPayThisAmount(rs.getDouble(idx++));
		obj.setPreBilledAmount(rs.getDouble(idx++));
		obj.setInvoiceCurrencyType(rs.getInt(idx++));
		obj.setInvoiceHeaderID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceHeaderCurrency obj, int idx, boolean loadAll) throws SQLException {
		// loadAll changes nothing here, because every column is read either way.
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceHeaderCurrency obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises an SQLException instead of leaving obj with only its ID set.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, InvoiceHeaderCurrency obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of zero or less gets a new one from getTableNextID. A positive ID set by the
			// caller is inserted as given.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICEHEADERCURRENCY"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getCurrency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCurrency().getID());
		}
		stmt.setDouble(idx++, obj.getExchangeRate());
		stmt.setDouble(idx++, obj.getPayThisAmount());
		stmt.setDouble(idx++, obj.getPreBilledAmount());
		stmt.setInt(idx++, obj.getInvoiceCurrencyType());
		stmt.setLong(idx++, obj.getInvoiceHeaderID());
		stmt.setLong(idx++, sysUserID);
		// The same timestamp is written to the row and copied into obj below, so the object
		// matches the stored row without a reread.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		// In STORE the ID fills the ninth and last marker, the one in the where clause, while in
		// CREATE it fills the first.
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row throws, so storing an object whose row is gone fails
		// loudly. In that case the object's user and timestamp stay unchanged.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceHeaderCurrency obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceHeaderCurrency obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// SYSTEMUSER_ID and TIMESTAMP have no property name here, and like any unknown property
		// they map to null. A null property throws NullPointerException from the string switch.
		switch (property) {
			case "ID": return "INVOICEHEADERCURRENCY_ID";
			case "currency": return "CURRENCY_ID";
			case "exchangeRate": return "EXCHANGERATE";
			case "payThisAmount": return "PAYTHISAMOUNT";
			case "preBilledAmount": return "PREBILLEDAMOUNT";
			case "invoiceCurrencyType": return "INVOICECURRENCYTYPE";
			case "invoiceHeaderID": return "INVOICEHEADER_ID";
			default: return null;
		}
	}

	/** The further currencies of the invoice. */
	public List<InvoiceHeaderCurrency> loadAll(long invoiceHeaderID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("INVOICEHEADER_ID", 1, invoiceHeaderID, 9);
		return getCollection(sc);
	}

	public List<InvoiceHeaderCurrency> getInvoiceHeaderCurrencies(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	public boolean existsInvoiceHeaderCurrencies(long invoiceHeaderID) throws ServerArchipelException {
		// Existence is tested by loading and building every matching row, so the cost grows with
		// the number of currencies on the invoice.
		return !loadAll(invoiceHeaderID).isEmpty();
	}
}
