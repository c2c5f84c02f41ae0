/*
 * Maps the per-currency amounts of an invoice line to and from INVOICELINEVARIOUSCURRENCY. Reads
 * pass through getCollectionWhere, which binds its markers either from explicit values or from
 * selection criteria and builds objects with readDataIntoObject. loadAll uses explicit values to
 * read all rows of one invoice line. createOrStore binds the same values for insert and update,
 * writes the invoice line and currency as IDs or NULL, and stamps user and time on row and object.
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
import obvatia.bl.billing.InvoiceLineVariousCurrency;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists InvoiceLineVariousCurrency objects in INVOICELINEVARIOUSCURRENCY.
 */
@Repository
public class PDInvoiceLineVariousCurrency extends PersistenceDelegate<InvoiceLineVariousCurrency> {

	public PDInvoiceLineVariousCurrency() {
		TABLENAME = "INVOICELINEVARIOUSCURRENCY";
		TABLENAME_ID = "INVOICELINEVARIOUSCURRENCY_ID";
		TABLE_FIELDS = "INVOICELINEVARIOUSCURRENCY_ID, INVOICELINE_ID, CURRENCY_ID, EXCHANGERATE, BASEAMOUNT, OVERAMOUNT, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICELINEVARIOUSCURRENCY (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update INVOICELINEVARIOUSCURRENCY set INVOICELINE_ID = ?, CURRENCY_ID = ?, EXCHANGERATE = ?, BASEAMOUNT = ?, OVERAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINEVARIOUSCURRENCY_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINEVARIOUSCURRENCY where INVOICELINEVARIOUSCURRENCY_ID = ?";
		REMOVE = "delete from INVOICELINEVARIOUSCURRENCY where INVOICELINEVARIOUSCURRENCY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINEVARIOUSCURRENCY where INVOICELINEVARIOUSCURRENCY_ID = ? for update";
	}

	@Override
	public List<InvoiceLineVariousCurrency> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null or blank clause becomes null, so no bare where is appended and every row is read.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceLineVariousCurrency> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<InvoiceLineVariousCurrency> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from INVOICELINEVARIOUSCURRENCY" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INVOICELINEVARIOUSCURRENCY_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit values take precedence: when any are given they are bound with DbUtils.bind
			// and sc is ignored. Otherwise sc binds the clause only when both the clause and sc
			// exist.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID; the other columns follow from index 2.
				InvoiceLineVariousCurrency obj = new InvoiceLineVariousCurrency(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle, and the finally block closes the
			// result set and statement either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Reads from idx in TABLE_FIELDS order. The two reference columns check wasNull, because
	 * getLong gives 0 for NULL, so a missing invoice line or currency becomes null rather than an
	 * object with ID 0. Starting at 2, seven columns are read and 9 is returned.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineVariousCurrency obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setInvoiceLine(rs.wasNull() ? null : new InvoiceLine(refID)); }
		{ long refID = rs.getLong(idx++); obj.setCurrency(rs.wasNull() ? null : new Currency(refID)); }
		obj.setExchangeRate(rs.getDouble(idx++));
		obj.setBaseAmount(rs.getDouble(idx++));
		obj.setOverAmount(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineVariousCurrency obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineVariousCurrency obj) throws Exception {
		ResultSet rs = null;
		try {
			// Binds the ID to the one marker. No row gives an SQLException with vendor code 1403.
			// Only the result set is closed here.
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

	private long createOrStore(PreparedStatement stmt, InvoiceLineVariousCurrency obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of zero or less draws a new one; a positive ID is inserted as given.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICELINEVARIOUSCURRENCY"));
			}
			// On create the ID is marker 1 and INVOICELINE_ID marker 2. On store INVOICELINE_ID is
			// marker 1 and the ID is bound last, at 8.
			stmt.setLong(idx++, obj.getID());
		}
		// Null references are written as NUMERIC NULL, which readDataIntoObject reads back as
		// null.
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
		stmt.setDouble(idx++, obj.getBaseAmount());
		stmt.setDouble(idx++, obj.getOverAmount());
		stmt.setLong(idx++, sysUserID);
		// The same instant goes to the row and the object.
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update matching no row is reported as vendor code 1403; inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineVariousCurrency obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineVariousCurrency obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Properties not listed give null.
		switch (property) {
			case "ID": return "INVOICELINEVARIOUSCURRENCY_ID";
			case "invoiceLine": return "INVOICELINE_ID";
			case "currency": return "CURRENCY_ID";
			case "exchangeRate": return "EXCHANGERATE";
			case "baseAmount": return "BASEAMOUNT";
			case "overAmount": return "OVERAMOUNT";
			default: return null;
		}
	}

	public List<InvoiceLineVariousCurrency> loadAll(long invoiceLineID) throws ServerArchipelException {
		return getCollectionWhere("INVOICELINE_ID = ?", null, invoiceLineID);
	}

}
