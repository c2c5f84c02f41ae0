/*
 * Maps InvoiceLineCurrency objects to and from INVOICELINECURRENCY rows. The constructor sets the
 * SQL texts the PersistenceDelegate base works with, and create, store and loadInfo bind values
 * into, or read from, a statement prepared from them. Every read goes through readDataIntoObject,
 * which expects the columns in TABLE_FIELDS order after the ID. Every write goes through
 * createOrStore, whose binding order must follow CREATE and STORE. Each write stamps both the row
 * and the object with the caller's user ID and the current time.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineCurrency;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists InvoiceLineCurrency objects in INVOICELINECURRENCY.
 */
@Repository
public class PDInvoiceLineCurrency extends PersistenceDelegate<InvoiceLineCurrency> {

	public PDInvoiceLineCurrency() {
		TABLENAME = "INVOICELINECURRENCY";
		TABLENAME_ID = "INVOICELINECURRENCY_ID";
		TABLE_FIELDS = "INVOICELINECURRENCY_ID, INVOICELINE_ID, CURRENCY_ID, EXCHANGERATE, PRICE, AMOUNT, SYSTEMUSER_ID, TIMESTAMP";
		// The eight markers from getParams(8) must match the eight columns of TABLE_FIELDS. Adding
		// a column means changing this count, STORE, readDataIntoObject and createOrStore
		// together.
		CREATE = "insert into INVOICELINECURRENCY (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update INVOICELINECURRENCY set INVOICELINE_ID = ?, CURRENCY_ID = ?, EXCHANGERATE = ?, PRICE = ?, AMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINECURRENCY_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINECURRENCY where INVOICELINECURRENCY_ID = ?";
		REMOVE = "delete from INVOICELINECURRENCY where INVOICELINECURRENCY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINECURRENCY where INVOICELINECURRENCY_ID = ? for update";
	}

	@Override
	public List<InvoiceLineCurrency> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria, or criteria that yield a blank clause, give a null where. The query then
		// has no where part and returns every row.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceLineCurrency> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<InvoiceLineCurrency> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from INVOICELINECURRENCY" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INVOICELINECURRENCY_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit params take precedence over the criteria, so doBindVariables only runs when
			// none are passed.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, so the remaining fields are read starting at index 2.
				InvoiceLineCurrency obj = new InvoiceLineCurrency(rs.getLong(1));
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
	 * Reads seven consecutive columns starting at idx and returns the index after them. For
	 * example, idx 2 returns 9. A reference column that is SQL NULL gives a null reference;
	 * otherwise the reference is an object built from the ID alone.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineCurrency obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setInvoiceLine(rs.wasNull() ? null : new InvoiceLine(refID)); }
		{ long refID = rs.getLong(idx++); obj.setCurrency(rs.wasNull() ? null : new Currency(refID)); }
		// The three amounts come back as 0 when the column is SQL NULL, because getDouble returns
		// 0 in that case.
		obj.setExchangeRate(rs.getDouble(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setAmount(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * loadAll is ignored, since the record has no further data to load.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineCurrency obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	/**
	 * Expects a statement built from LOAD. If no row exists for the object's ID, an SQLException
	 * is raised instead of leaving the object unchanged.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineCurrency obj) throws Exception {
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
	 * For a create, the ID is bound first, giving eight markers in CREATE order. For a store, the
	 * ID is bound last, as the where marker of STORE.
	 */
	private long createOrStore(PreparedStatement stmt, InvoiceLineCurrency obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of zero or less is replaced by the next table ID. A positive ID is inserted as
			// it is.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICELINECURRENCY"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getInvoiceLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceLine().getID());
		}
		if (obj.getCurrency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCurrency().getID());
		}
		stmt.setDouble(idx++, obj.getExchangeRate());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setLong(idx++, sysUserID);
		// The same instant is written to the row and to the object, so both hold an identical
		// timestamp.
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row means the ID does not exist, and this raises an
		// SQLException. An insert is not checked this way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object is updated only after executeUpdate succeeds.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineCurrency obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineCurrency obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	/**
	 * Translates property names used in selection criteria into column names. Any other name,
	 * including the user ID and timestamp, gives null.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "INVOICELINECURRENCY_ID";
			case "invoiceLine": return "INVOICELINE_ID";
			case "currency": return "CURRENCY_ID";
			case "exchangeRate": return "EXCHANGERATE";
			case "price": return "PRICE";
			case "amount": return "AMOUNT";
			default: return null;
		}
	}

}
