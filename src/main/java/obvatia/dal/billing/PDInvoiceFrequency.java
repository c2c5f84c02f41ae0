/*
 * Keeps invoice frequencies, each a code, a description and a frequency number, in their table and
 * reads them back. getCollectionWhere selects rows in ID order and fills each new object through
 * readDataIntoObject, the same reader that loadInfo uses for one row. create and store go through
 * createOrStore, which binds the fields in column order and records the writing user and time on
 * the object once the write succeeded. getInvoiceFrequencyForProduct finds the frequency number
 * that applies to a customer's product, falling back from the product's entry to the customer.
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
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists InvoiceFrequency objects in INVOICEFREQUENCY.
 */
@Repository
public class PDInvoiceFrequency extends PersistenceDelegate<InvoiceFrequency> {

	public PDInvoiceFrequency() {
		TABLENAME = "INVOICEFREQUENCY";
		TABLENAME_ID = "INVOICEFREQUENCY_ID";
		// This order is the read order of readDataIntoObject and the bind order of a create. STORE
		// lists the same data columns but puts the ID last. getParams gets the column count, six.
		TABLE_FIELDS = "INVOICEFREQUENCY_ID, CODE, DESCRIPTION, INVOICEFREQUENCYNUMBER, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICEFREQUENCY (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update INVOICEFREQUENCY set CODE = ?, DESCRIPTION = ?, INVOICEFREQUENCYNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEFREQUENCY_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEFREQUENCY where INVOICEFREQUENCY_ID = ?";
		REMOVE = "delete from INVOICEFREQUENCY where INVOICEFREQUENCY_ID = ?";
		// Locks the row and reads the writer and time stamp that each write refreshes.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEFREQUENCY where INVOICEFREQUENCY_ID = ? for update";
	}

	@Override
	public List<InvoiceFrequency> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceFrequency> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceFrequency> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from INVOICEFREQUENCY" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INVOICEFREQUENCY_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria are bound only when there is a where clause carrying their markers.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID in column 1 builds the object; its data start at column 2.
				InvoiceFrequency obj = new InvoiceFrequency(rs.getLong(1));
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
	public int readDataIntoObject(ResultSet rs, InvoiceFrequency obj, int idx) throws SQLException {
		// Worked through: from index 2 the five columns take 2 to 6 and 7 is returned.
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		// SQL NULL reads as 0 through getInt.
		obj.setInvoiceFrequencyNumber(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceFrequency obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceFrequency obj) throws Exception {
		ResultSet rs = null;
		try {
			// Binds the ID to the only marker, as LOAD has it.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row becomes an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, InvoiceFrequency obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// With an ID of zero or less, the table's next ID is taken and set on the object
			// before the insert.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICEFREQUENCY"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setInt(idx++, obj.getInvoiceFrequencyNumber());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			// On a store the ID goes last, to the where marker: after five data columns that is
			// index 6.
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// A store that updates nothing fails; a create is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceFrequency obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceFrequency obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "INVOICEFREQUENCY_ID";
			case "code": return "CODE";
			case "description": return "DESCRIPTION";
			case "invoiceFrequencyNumber": return "INVOICEFREQUENCYNUMBER";
			default: return null;
		}
	}

	/** The invoice frequency number of the customer's product (from its product list entry), else the customer's; 0 when none. */
	public int getInvoiceFrequencyForProduct(long customerID, long productID, boolean isPLPC) throws ServerArchipelException {
		// Example: a product entry whose frequency has number 4 gives 4. No entry, or one with
		// number 0, falls back to the customer's frequency. With neither, the result is 0, the
		// default passed to queryLong.
		long number = 0;
		if (isPLPC) {
			// The product entry is only looked up when isPLPC is set.
			number = DbUtils.queryLong(0, "select F.INVOICEFREQUENCYNUMBER from PRODUCTLISTPERCUSTOMER P join INVOICEFREQUENCY F on F.INVOICEFREQUENCY_ID = P.INVOICEFREQUENCY_ID"
					+ " where P.CUSTOMER_ID = ? and P.PRODUCT_ID = ?", customerID, productID);
		}
		if (number == 0) {
			number = DbUtils.queryLong(0, "select F.INVOICEFREQUENCYNUMBER from CUSTOMER C join INVOICEFREQUENCY F on F.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID"
					+ " where C.CUSTOMER_ID = ?", customerID);
		}
		// The number comes back as a long and is narrowed to int.
		return (int) number;
	}
}
