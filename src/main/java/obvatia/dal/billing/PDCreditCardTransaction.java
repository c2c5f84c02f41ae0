/*
 * Maps CreditCardTransaction objects to rows of CREDITCARDTRANSACTION through JDBC, along the same
 * paths as the other billing delegates. The constructor builds the SQL from TABLE_FIELDS,
 * readDataIntoObject reads the row from column 2 on, and createOrStore binds the same fourteen
 * columns for inserts and updates. Four columns are foreign keys (AR transaction, customer link,
 * bill-to link, invoice); each is read back into a stub object holding only its ID, or null. On
 * top of this sit lookups by invoice, a count per remit batch and an in-memory filter, all built
 * on getCollection, plus one set-based delete of duplicate new transactions.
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
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists CreditCardTransaction objects in CREDITCARDTRANSACTION.
 */
@Repository
public class PDCreditCardTransaction extends PersistenceDelegate<CreditCardTransaction> {

	public PDCreditCardTransaction() {
		TABLENAME = "CREDITCARDTRANSACTION";
		TABLENAME_ID = "CREDITCARDTRANSACTION_ID";
		TABLE_FIELDS = "CREDITCARDTRANSACTION_ID, AMOUNT, CREATIONDATE, ORIGIN, PROFILENUMBER, STATUS, ARTRANSACTION_ID, CUSTOMER_LINK_ID, DBFLAG, BILLTOCUSTOMERLINK_ID, INVOICEHEADER_ID, MERCHANTID, SYSTEMUSER_ID, TIMESTAMP";
		// getParams(14) gives one marker per TABLE_FIELDS column; createOrStore must bind them in
		// that exact order.
		CREATE = "insert into CREDITCARDTRANSACTION (" + TABLE_FIELDS + ") values (" + getParams(14) + ")";
		STORE = "update CREDITCARDTRANSACTION set AMOUNT = ?, CREATIONDATE = ?, ORIGIN = ?, PROFILENUMBER = ?, STATUS = ?, ARTRANSACTION_ID = ?, CUSTOMER_LINK_ID = ?, DBFLAG = ?, BILLTOCUSTOMERLINK_ID = ?, INVOICEHEADER_ID = ?, MERCHANTID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ?";
		REMOVE = "delete from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ?";
		// The for update clause holds a row lock on this transaction until it commits or rolls
		// back.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ? for update";
	}

	@Override
	public List<CreditCardTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<CreditCardTransaction> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<CreditCardTransaction> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by ID makes the lowest ID come first whenever several rows match.
			String sql = "select " + TABLE_FIELDS + " from CREDITCARDTRANSACTION" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CREDITCARDTRANSACTION_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CreditCardTransaction obj = new CreditCardTransaction(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// The result set and statement are closed in finally either way; if handle returns,
			// the list holds the rows read before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, CreditCardTransaction obj, int idx) throws SQLException {
		obj.setAmount(rs.getDouble(idx++));
		// CREATIONDATE is read as a date, and the written value comes from the object's
		// java.sql.Date in createOrStore.
		obj.setCreationDate(rs.getDate(idx++));
		obj.setOrigin(rs.getInt(idx++));
		obj.setProfileNumber(rs.getString(idx++));
		obj.setStatus(rs.getInt(idx++));
		// getLong gives 0 for SQL NULL, so each foreign key is checked with wasNull right after
		// it; only a non-null column produces a stub object.
		long arTransactionID = rs.getLong(idx++);
		obj.setArTransaction(rs.wasNull() ? null : new ARTransaction(arTransactionID));
		// CUSTOMER_LINK_ID is read into the customer property as a Customer holding that ID, and
		// getDBColumnByProperty maps "customer" back to the same column.
		long customerID = rs.getLong(idx++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		String DBFlagStr = rs.getString(idx++);
		// A null or empty DBFLAG becomes a blank character; otherwise only its first character is
		// kept.
		obj.setDBFlag(DBFlagStr == null || DBFlagStr.isEmpty() ? ' ' : DBFlagStr.charAt(0));
		long billToCustomerLinkID = rs.getLong(idx++);
		obj.setBillToCustomerLink(rs.wasNull() ? null : new CustomerLink(billToCustomerLinkID));
		long invoiceHeaderID = rs.getLong(idx++);
		obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
		obj.setMerchantID(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CreditCardTransaction obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CreditCardTransaction obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises SQLException instead of returning an unfilled object.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Inserts bind ID at 1 through TIMESTAMP at 14. Updates bind AMOUNT at 1 through TIMESTAMP at
	 * 13 and the ID at 14 for the where clause.
	 */
	private long createOrStore(PreparedStatement stmt, CreditCardTransaction obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// Only an ID of 0 or less draws a new one from getTableNextID; a preset positive ID is
			// inserted unchanged.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "CREDITCARDTRANSACTION"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setDate(idx++, obj.getCreationDate());
		stmt.setInt(idx++, obj.getOrigin());
		stmt.setString(idx++, obj.getProfileNumber());
		stmt.setInt(idx++, obj.getStatus());
		if (obj.getArTransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getArTransaction().getID());
		}
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		stmt.setString(idx++, String.valueOf(obj.getDBFlag()));
		if (obj.getBillToCustomerLink() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getBillToCustomerLink().getID());
		}
		if (obj.getInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceHeader().getID());
		}
		stmt.setString(idx++, obj.getMerchantID());
		stmt.setLong(idx++, sysUserID);
		// The same instant is written to the row and set on the object, so the object matches the
		// stored TIMESTAMP.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that changes no row throws, so a store of an ID that isn't in the table fails.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, CreditCardTransaction obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CreditCardTransaction obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "CREDITCARDTRANSACTION_ID";
			case "amount": return "AMOUNT";
			case "creationDate": return "CREATIONDATE";
			case "origin": return "ORIGIN";
			case "profileNumber": return "PROFILENUMBER";
			case "status": return "STATUS";
			case "arTransaction": return "ARTRANSACTION_ID";
			case "customer": return "CUSTOMER_LINK_ID";
			case "DBFlag": return "DBFLAG";
			case "billToCustomerLink": return "BILLTOCUSTOMERLINK_ID";
			case "invoiceHeader": return "INVOICEHEADER_ID";
			case "merchantID": return "MERCHANTID";
			// Properties with no column return null; a null property throws NullPointerException
			// from the switch.
			default: return null;
		}
	}

	public List<CreditCardTransaction> getCreditCardTransactionList(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** Whether a credit card charge exists for the invoice. */
	public boolean existsCCTForInvoice(long invoiceHeaderID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Full rows are loaded only to test whether the list is empty; any matching row, whatever
		// its status, gives true.
		sc.addCondition("INVOICEHEADER_ID", 1, invoiceHeaderID, 9);
		return !getCollection(sc).isEmpty();
	}

	/** Removes new transactions (status 0) that repeat another one (same customer, invoice and amount); returns the number removed. */
	public int deleteDuplicateRecords() throws ServerArchipelException {
		// A row is deleted only if it has status 0 and an older row (lower ID) shares its customer
		// link, invoice and amount. With IDs 5 (status 1) and 8 (status 0), row 8 goes. With 5 at
		// status 0 and 8 at status 1, nothing goes. Under SQL equality, rows with a null in any of
		// the three columns never match.
		return DbUtils.update("delete from CREDITCARDTRANSACTION C where C.STATUS = 0 and exists (select 1 from CREDITCARDTRANSACTION O where O.CREDITCARDTRANSACTION_ID < C.CREDITCARDTRANSACTION_ID"
				+ " and O.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID and O.INVOICEHEADER_ID = C.INVOICEHEADER_ID and O.AMOUNT = C.AMOUNT)");
	}

	/** The number of new transactions (status 0) of the remit batch. */
	public int getNumberOfNewCCTInARemitBatch(long remitBatchID) throws ServerArchipelException {
		// The inner join counts only transactions that have an AR transaction in that remit batch;
		// rows without one are never counted.
		return (int) DbUtils.queryLong(0, "select count(*) from CREDITCARDTRANSACTION C join ARTRANSACTION A on A.ARTRANSACTION_ID = C.ARTRANSACTION_ID"
				+ " where A.REMITBATCH_ID = ? and C.STATUS = 0", remitBatchID);
	}

	/** The transactions of the criteria that are not settled or were cancelled (status other than 3) and have no AR transaction. */
	public List<CreditCardTransaction> getUnsettledOrCancelledTransactionsWithNoARTrans(SelectionCriteria sc) throws ServerArchipelException {
		List<CreditCardTransaction> result = new ArrayList<>();
		// The filter runs in Java after getCollection, so every row of the criteria is read first;
		// the result keeps ID order.
		for (CreditCardTransaction cct : getCollection(sc)) {
			if (cct.getArTransaction() == null && cct.getStatus() != 3) {
				result.add(cct);
			}
		}
		return result;
	}
}
