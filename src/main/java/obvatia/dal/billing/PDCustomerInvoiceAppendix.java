/*
 * Maps CustomerInvoiceAppendix objects to rows of CUSTOMERINVOICEAPPENDIX, each a link between a
 * customer and an invoice appendix, stamped with the system user and time of the last change. The
 * constructor fills the inherited SQL templates. loadInfo, create and store each receive a
 * prepared statement and bind or read the columns in the order of TABLE_FIELDS, and every read
 * goes through readDataIntoObject. Lists come from getCollectionWhere.
 * storeCustomerInvoiceAppendix applies a customer's edited list row by row, according to each
 * row's flag.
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
import obvatia.bl.billing.CustomerInvoiceAppendix;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists CustomerInvoiceAppendix objects in CUSTOMERINVOICEAPPENDIX.
 */
@Repository
public class PDCustomerInvoiceAppendix extends PersistenceDelegate<CustomerInvoiceAppendix> {

	public PDCustomerInvoiceAppendix() {
		TABLENAME = "CUSTOMERINVOICEAPPENDIX";
		TABLENAME_ID = "CUSTOMERINVOICEAPPENDIX_ID";
		TABLE_FIELDS = "CUSTOMERINVOICEAPPENDIX_ID, CUSTOMER_ID, INVOICEAPPENDIX_ID, SYSTEMUSER_ID, TIMESTAMP";
		// The 5 given to getParams matches the five columns of TABLE_FIELDS, so the insert binds
		// the ID first and the timestamp last. Adding a column means changing this count,
		// TABLE_FIELDS, STORE and both the read and bind methods together.
		CREATE = "insert into CUSTOMERINVOICEAPPENDIX (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		// STORE puts the ID marker last, after the four data columns, which is why createOrStore
		// binds the ID at the end when updating.
		STORE = "update CUSTOMERINVOICEAPPENDIX set CUSTOMER_ID = ?, INVOICEAPPENDIX_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERINVOICEAPPENDIX_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERINVOICEAPPENDIX where CUSTOMERINVOICEAPPENDIX_ID = ?";
		REMOVE = "delete from CUSTOMERINVOICEAPPENDIX where CUSTOMERINVOICEAPPENDIX_ID = ?";
		// The for update clause locks the selected row until the surrounding transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINVOICEAPPENDIX where CUSTOMERINVOICEAPPENDIX_ID = ? for update";
	}

	@Override
	public List<CustomerInvoiceAppendix> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A blank where clause is turned into null, so the query gets no where keyword and returns
		// every row; null criteria also give all rows.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<CustomerInvoiceAppendix> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<CustomerInvoiceAppendix> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows always come in ID order, so repeated calls list the same rows in the same
			// order.
			String sql = "select " + TABLE_FIELDS + " from CUSTOMERINVOICEAPPENDIX" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CUSTOMERINVOICEAPPENDIX_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit params take precedence over the criteria. loadAll passes its customer ID
			// here with null criteria, so the marker in its clause is bound from params and
			// doBindVariables is skipped.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, which the constructor takes; the remaining columns start at
				// column 2 in TABLE_FIELDS order.
				CustomerInvoiceAppendix obj = new CustomerInvoiceAppendix(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Any failure, from preparing the statement to reading rows, goes to the server
			// exception handler; if the handler returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Reads the four columns after the ID, starting at idx, and returns the next free index; a
	 * call with idx 2 returns 6. getLong yields 0 for SQL NULL, so wasNull decides whether a
	 * reference object, holding only the ID, is set or left null.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, CustomerInvoiceAppendix obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setCustomer(rs.wasNull() ? null : new Customer(refID)); }
		{ long refID = rs.getLong(idx++); obj.setInvoiceAppendix(rs.wasNull() ? null : new InvoiceAppendix(refID)); }
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The loadAll flag is ignored; both overloads read the same columns.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, CustomerInvoiceAppendix obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	/**
	 * Expects a statement prepared from LOAD. It binds the object's ID to the only marker and
	 * fills the object from column 2. A missing row raises an SQLException with vendor code 1403.
	 * Only the result set is closed here; the statement stays with the caller.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerInvoiceAppendix obj) throws Exception {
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
	 * Shared by create and store, which differ only in where the ID marker sits. For CREATE the
	 * markers are ID 1, customer 2, appendix 3, user 4 and time 5. For STORE they are customer 1,
	 * appendix 2, user 3, time 4 and ID 5.
	 */
	private long createOrStore(PreparedStatement stmt, CustomerInvoiceAppendix obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID already above zero is kept; only an object with ID 0 or less draws the next
			// table ID, on the same connection as the insert.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERINVOICEAPPENDIX"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		// A missing reference is written as SQL NULL rather than 0, which readDataIntoObject turns
		// back into null.
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		if (obj.getInvoiceAppendix() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceAppendix().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// One timestamp serves both the row and the object, so afterwards the object matches what
		// was written.
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row means the ID is not in the table; it fails with code 1403
		// rather than passing silently. Inserts are not checked this way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object gets the new stamp only after the statement has succeeded.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, CustomerInvoiceAppendix obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerInvoiceAppendix obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "CUSTOMERINVOICEAPPENDIX_ID";
			case "customer": return "CUSTOMER_ID";
			case "invoiceAppendix": return "INVOICEAPPENDIX_ID";
			default: return null;
		}
	}

	/** The invoice appendixes of a customer. */
	public List<CustomerInvoiceAppendix> loadAll(long customerID) throws ServerArchipelException {
		return getCollectionWhere("CUSTOMER_ID = ?", null, customerID);
	}

	/** Stores the customer's appendixes by their flags: 'I' insert, 'U' update, 'D' delete. */
	public void storeCustomerInvoiceAppendix(long customerID, List appendixes) throws ServerArchipelException {
		// A null list is a no-op.
		if (appendixes == null) {
			return;
		}
		for (Object o : appendixes) {
			CustomerInvoiceAppendix cia = (CustomerInvoiceAppendix) o;
			// Every row is tied to the given customer before it is written, whatever customer it
			// held before.
			cia.setCustomer(new Customer(customerID));
			switch (cia.getDbFlag()) {
				case 'I': create(cia); break;
				case 'U': store(cia); break;
				// Deletion goes by the customer and appendix pair, not by the row ID, so every row
				// linking that pair is removed. Flags other than I, U and D leave the row
				// untouched.
				case 'D': removeCustomerInvoiceAppendix(customerID, cia.getInvoiceAppendix().getID()); break;
				default: break;
			}
		}
	}

	public void removeCustomerInvoiceAppendix(long customerID, long invoiceAppendixID) throws ServerArchipelException {
		DbUtils.update("delete from CUSTOMERINVOICEAPPENDIX where CUSTOMER_ID = ? and INVOICEAPPENDIX_ID = ?", customerID, invoiceAppendixID);
	}

}
