/*
 * Maps CustomerBillingComment objects to rows of CUSTOMERBILLINGCOMMENT through JDBC, with the
 * comment text held in the DESCRIPTION column. Load, list and write follow the shared delegate
 * pattern: the constructor's SQL, readDataIntoObject from column 2, and createOrStore binding in
 * CREATE or STORE order. The customer-level methods all start from getComments, which selects one
 * customer's comments of one type in ID order. The other methods either take the first match, test
 * whether any exists, or remove each one.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists CustomerBillingComment objects in CUSTOMERBILLINGCOMMENT.
 */
@Repository
public class PDCustomerBillingComment extends PersistenceDelegate<CustomerBillingComment> {

	public PDCustomerBillingComment() {
		TABLENAME = "CUSTOMERBILLINGCOMMENT";
		TABLENAME_ID = "CUSTOMERBILLINGCOMMENT_ID";
		// The comment's text lives in DESCRIPTION, and getDBColumnByProperty maps the "comment"
		// property to that column.
		TABLE_FIELDS = "CUSTOMERBILLINGCOMMENT_ID, CUSTOMER_ID, TYPE, DESCRIPTION, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CUSTOMERBILLINGCOMMENT (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update CUSTOMERBILLINGCOMMENT set CUSTOMER_ID = ?, TYPE = ?, DESCRIPTION = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERBILLINGCOMMENT_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERBILLINGCOMMENT where CUSTOMERBILLINGCOMMENT_ID = ?";
		REMOVE = "delete from CUSTOMERBILLINGCOMMENT where CUSTOMERBILLINGCOMMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBILLINGCOMMENT where CUSTOMERBILLINGCOMMENT_ID = ? for update";
	}

	@Override
	public List<CustomerBillingComment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<CustomerBillingComment> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<CustomerBillingComment> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by ID is what makes "the first comment" in loadInvoiceComment and
			// loadComment mean the one with the lowest ID.
			String sql = "select " + TABLE_FIELDS + " from CUSTOMERBILLINGCOMMENT" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CUSTOMERBILLINGCOMMENT_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerBillingComment obj = new CustomerBillingComment(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// The result set and statement are closed in finally either way; if handle returns,
			// the rows read before the failure are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, CustomerBillingComment obj, int idx) throws SQLException {
		long customerID = rs.getLong(idx++);
		// getLong gives 0 for SQL NULL, so wasNull decides between no customer and a Customer stub
		// with that ID.
		obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		obj.setType(rs.getInt(idx++));
		obj.setComment(rs.getString(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerBillingComment obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerBillingComment obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID raises SQLException and leaves the object unfilled.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Inserts bind ID at 1 through TIMESTAMP at 8. Updates bind CUSTOMER_ID at 1 through TIMESTAMP
	 * at 7 and the ID at 8 for the where clause.
	 */
	private long createOrStore(PreparedStatement stmt, CustomerBillingComment obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of 0 or less gets the next table ID before the insert; a positive ID is kept.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERBILLINGCOMMENT"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		stmt.setInt(idx++, obj.getType());
		stmt.setString(idx++, obj.getComment());
		// Null start or end dates are stored as SQL NULL, and loadComment reads a null as an open
		// bound.
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getEndDate());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// A store that changes no row throws, so updating a deleted or unknown ID fails.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, CustomerBillingComment obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerBillingComment obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "CUSTOMERBILLINGCOMMENT_ID";
			case "customer": return "CUSTOMER_ID";
			case "type": return "TYPE";
			case "comment": return "DESCRIPTION";
			case "startDate": return "STARTDATE";
			case "endDate": return "ENDDATE";
			// Only these six properties can be filtered on; any other gives null, and a null
			// property throws NullPointerException.
			default: return null;
		}
	}

	/** Comment types: 1 invoice comment. */
	public static final int INVOICE_COMMENT = 1;

	/**
	 * The two conditions are combined by getSQLWhere, and the rows come back in ID order.
	 */
	private List<CustomerBillingComment> getComments(long customerID, int type) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CUSTOMER_ID", 1, customerID, 9);
		sc.addCondition("TYPE", 1, type, 9);
		return getCollection(sc);
	}

	/** The invoice comment of the customer, or null. */
	public CustomerBillingComment loadInvoiceComment(long customerID) throws ServerArchipelException {
		List<CustomerBillingComment> found = getComments(customerID, INVOICE_COMMENT);
		// When a customer has several invoice comments, the one with the lowest ID wins.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The comment of the type of the customer, or null; with onlyActive, only a comment that is in
	 * force on the date (its start date not after it, its end date not before it).
	 */
	public CustomerBillingComment loadComment(long customerID, int type, boolean onlyActive, Date date) throws ServerArchipelException {
		for (CustomerBillingComment c : getComments(customerID, type)) {
			// Both bounds are inclusive: a comment that ends or starts on the date itself is in
			// force. One starting the day after is skipped. With onlyActive false or a null date,
			// the first comment by ID is returned whatever its dates.
			if (!onlyActive || date == null
					|| ((c.getStartDate() == null || !c.getStartDate().after(date)) && (c.getEndDate() == null || !c.getEndDate().before(date)))) {
				return c;
			}
		}
		return null;
	}

	public boolean checkIfCustomerBillingCommentExists(long customerID, int type) throws ServerArchipelException {
		return !getComments(customerID, type).isEmpty();
	}

	public void removeCustomerBillingComment(long customerID, int type) throws ServerArchipelException {
		for (CustomerBillingComment c : getComments(customerID, type)) {
			// Each comment is removed by its own remove call, so a customer with three comments of
			// the type costs three deletes; none found means nothing happens.
			remove(c.getID());
		}
	}
}
