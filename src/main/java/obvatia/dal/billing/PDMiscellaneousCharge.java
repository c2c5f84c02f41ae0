/*
 * Maps miscellaneous charges between MiscellaneousCharge objects and MISCELLANEOUSCHARGE rows,
 * with the SQL for the inherited create, store, load, remove and lock paths set up in the
 * constructor. Reads go through getCollectionWhere, which builds the select, binds either explicit
 * values or the criteria, and passes each row to readDataIntoObject from column 2 on. Writes go
 * through createOrStore, whose bind order must follow the column order of CREATE and STORE. The
 * billing helpers at the end attach open or cancelled charges to an invoice by setting
 * CHARGESTATUS and INVOICEHEADER_ID.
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
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists MiscellaneousCharge objects in MISCELLANEOUSCHARGE.
 */
@Repository
public class PDMiscellaneousCharge extends PersistenceDelegate<MiscellaneousCharge> {

	public PDMiscellaneousCharge() {
		TABLENAME = "MISCELLANEOUSCHARGE";
		TABLENAME_ID = "MISCELLANEOUSCHARGE_ID";
		// This column order is the read order of readDataIntoObject and the insert bind order of
		// createOrStore, so adding a column means changing all three together, along with the
		// placeholder count in CREATE.
		TABLE_FIELDS = "MISCELLANEOUSCHARGE_ID, CUSTOMER_ID, INVOICELINETYPE_ID, DESCRIPTION, CHARGEDATE, QUANTITY, PRICE, AMOUNT, CHARGESTATUS, INVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into MISCELLANEOUSCHARGE (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		// The ID is the last marker here but the first in CREATE, which is why createOrStore binds
		// it at the end only when storing.
		STORE = "update MISCELLANEOUSCHARGE set CUSTOMER_ID = ?, INVOICELINETYPE_ID = ?, DESCRIPTION = ?, CHARGEDATE = ?, QUANTITY = ?, PRICE = ?, AMOUNT = ?, CHARGESTATUS = ?, INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MISCELLANEOUSCHARGE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = ?";
		REMOVE = "delete from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = ?";
		// Reads the last writer and write time of a row while locking it; createOrStore refreshes
		// both on every create and store.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = ? for update";
	}

	@Override
	public List<MiscellaneousCharge> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A blank where clause is treated as no criteria, so the select never ends in a bare where
		// keyword.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<MiscellaneousCharge> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<MiscellaneousCharge> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from MISCELLANEOUSCHARGE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by MISCELLANEOUSCHARGE_ID";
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
				// Column 1 is the ID and the remaining columns start at 2, which is the index
				// readDataIntoObject is given.
				MiscellaneousCharge obj = new MiscellaneousCharge(rs.getLong(1));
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
	 * Reads the eleven columns after the ID, starting at idx, and returns the index after the last
	 * one, so a call with idx 2 returns 13. The wasNull checks are needed because getLong yields 0
	 * for SQL NULL; without them a missing reference would become an object with ID 0 instead of
	 * null.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, MiscellaneousCharge obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setCustomer(rs.wasNull() ? null : new Customer(refID)); }
		{ long refID = rs.getLong(idx++); obj.setInvoiceLineType(rs.wasNull() ? null : new InvoiceLineType(refID)); }
		obj.setDescription(rs.getString(idx++));
		obj.setChargeDate(rs.getDate(idx++));
		obj.setQuantity(rs.getDouble(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setAmount(rs.getDouble(idx++));
		obj.setChargeStatus(rs.getInt(idx++));
		{ long refID = rs.getLong(idx++); obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(refID)); }
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The loadAll flag makes no difference for this type, because every column is read in all
	 * cases.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, MiscellaneousCharge obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MiscellaneousCharge obj) throws Exception {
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
	 * Binds the fields in CREATE order with the ID first when creating, or in STORE order with the
	 * ID last when storing. For a create the markers run from ID at 1 and CUSTOMER_ID at 2 to
	 * TIMESTAMP at 12; for a store CUSTOMER_ID is 1, TIMESTAMP is 11 and the ID is 12.
	 */
	private long createOrStore(PreparedStatement stmt, MiscellaneousCharge obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of zero or less is replaced by the table's next ID, while a positive ID set by
			// the caller is kept.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "MISCELLANEOUSCHARGE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		if (obj.getInvoiceLineType() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceLineType().getID());
		}
		stmt.setString(idx++, obj.getDescription());
		// The charge date is converted to an SQL date, so its time of day is dropped; a null date
		// is bound as null.
		stmt.setDate(idx++, obj.getChargeDate() == null ? null : new java.sql.Date(obj.getChargeDate().getTime()));
		stmt.setDouble(idx++, obj.getQuantity());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setInt(idx++, obj.getChargeStatus());
		if (obj.getInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceHeader().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// One timestamp is written to the row and copied onto the object, so the object matches
		// what LOCK_AND_GET_UPD_INFO reads back.
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// Only a store checks the row count: an update of a row that no longer exists raises the
		// 1403 error, while an insert depends on the driver to report a failure.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The writer and time are copied onto the object only after the statement has succeeded.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, MiscellaneousCharge obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, MiscellaneousCharge obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "MISCELLANEOUSCHARGE_ID";
			case "customer": return "CUSTOMER_ID";
			case "invoiceLineType": return "INVOICELINETYPE_ID";
			case "description": return "DESCRIPTION";
			case "chargeDate": return "CHARGEDATE";
			case "quantity": return "QUANTITY";
			case "price": return "PRICE";
			case "amount": return "AMOUNT";
			case "chargeStatus": return "CHARGESTATUS";
			case "invoiceHeader": return "INVOICEHEADER_ID";
			// Properties not listed here, such as the system user and timestamp, map to null.
			default: return null;
		}
	}


	/** Charge status of an open, a cancelled and an invoiced charge. */
	public static final int STATUS_OPEN = 0;
	public static final int STATUS_CANCELLED = 1;
	public static final int STATUS_INVOICED = 2;

	/** The charges of the customer with the status that are due at the invoice date and not invoiced. */
	public ArrayList<MiscellaneousCharge> getNotInvoicedLines(long customerID, int chargeStatus, long businessUnitID, Date invoiceDate, boolean fromProcess)
			throws ServerArchipelException {
		// Passes no criteria, so the three explicit values fill the three markers in order. A null
		// invoice date is replaced by today, which returns the charges dated today or earlier and
		// those with no date. The result is copied into an ArrayList to match the declared return
		// type.
		return new ArrayList<>(getCollectionWhere("CUSTOMER_ID = ? and CHARGESTATUS = ? and INVOICEHEADER_ID is null and (CHARGEDATE is null or CHARGEDATE <= ?)", null,
				customerID, chargeStatus, invoiceDate == null ? new java.sql.Date(System.currentTimeMillis()) : new java.sql.Date(invoiceDate.getTime())));
	}

	/**
	 * Marks each given charge as invoiced by the header with one update per charge. An empty list
	 * runs no statement, and the charge objects in memory keep their old status.
	 */
	public void setLinesToInvoiced(List<MiscellaneousCharge> charges, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		for (MiscellaneousCharge charge : charges) {
			DbUtils.update("update MISCELLANEOUSCHARGE set CHARGESTATUS = ?, INVOICEHEADER_ID = ? where MISCELLANEOUSCHARGE_ID = ?", STATUS_INVOICED, invoiceHeader.getID(), charge.getID());
		}
	}

	/** The cancelled charges of the invoice's customer that no invoice has taken are taken by this one. */
	public void setCancelledLinesToInvoiced(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A header without a customer has nothing to match, so no row is changed.
		if (invoiceHeader.getCustomer() == null) {
			return;
		}
		// Only the invoice link is set, so these charges keep their cancelled status. Cancelled
		// rows already linked to another invoice are left alone.
		DbUtils.update("update MISCELLANEOUSCHARGE set INVOICEHEADER_ID = ? where CUSTOMER_ID = ? and CHARGESTATUS = ? and INVOICEHEADER_ID is null",
				invoiceHeader.getID(), invoiceHeader.getCustomer().getID(), STATUS_CANCELLED);
	}
}
