/*
 * Maps StatementLine objects to STATEMENTLINE rows for the PersistenceDelegate base class. The
 * constructor supplies the SQL texts. readDataIntoObject and createOrStore must follow the column
 * order those texts fix, and getDBColumnByProperty lets selection criteria name properties instead
 * of columns. Two extra queries link a statement to its invoices through invoice numbers, for
 * printing.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.StatementLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists the lines of statements in STATEMENTLINE; a statement is an INVOICEHEADER of document type 2.
 */
@Repository
public class PDStatementLine extends PersistenceDelegate<StatementLine> {

	/**
	 * TABLE_FIELDS sets one column order for everything. LOAD returns the ID as column 1 and the
	 * rest from column 2 on, as readDataIntoObject reads them. CREATE takes the ID first, while
	 * STORE takes the same columns with the ID moved to the last marker.
	 */
	public PDStatementLine() {
		TABLENAME = "STATEMENTLINE";
		TABLENAME_ID = "STATEMENTLINE_ID";
		TABLE_FIELDS = "STATEMENTLINE_ID, STATEMENTHEADER_ID, ARTRANSACTION_ID, LINENUMBER, INVOICENUMBER, INVOICEDATE, DUEDATE, DESCRIPTION, AMOUNT, OPENAMOUNT, SYSTEMUSER_ID, TIMESTAMP";
		// The 12 matches the twelve columns of TABLE_FIELDS, so adding a column means raising it
		// here and in createOrStore.
		CREATE = "insert into STATEMENTLINE (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		STORE = "update STATEMENTLINE set STATEMENTHEADER_ID = ?, ARTRANSACTION_ID = ?, LINENUMBER = ?, INVOICENUMBER = ?, INVOICEDATE = ?, DUEDATE = ?, DESCRIPTION = ?, AMOUNT = ?, OPENAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STATEMENTLINE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from STATEMENTLINE where STATEMENTLINE_ID = ?";
		REMOVE = "delete from STATEMENTLINE where STATEMENTLINE_ID = ?";
		// "for update" locks the row while its user and timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STATEMENTLINE where STATEMENTLINE_ID = ? for update";
	}

	@Override
	public List getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria, or criteria that produce a blank where text, become a null clause, so
		// every row is returned.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<StatementLine> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<StatementLine> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows come back in LINENUMBER order, and that order is not split by statement.
			String sql = "select " + TABLE_FIELDS + " from STATEMENTLINE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by LINENUMBER";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit params take precedence. The criteria are bound only when there is no
			// explicit param, there is a where clause, and there are criteria to bind.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, used to build the object. The remaining columns are read
				// from index 2.
				StatementLine obj = new StatementLine(rs.getLong(1));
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
	 * After each getLong, wasNull is checked because getLong returns 0 for SQL NULL. Without the
	 * check, an empty link would become a reference with ID 0 instead of null. The method returns
	 * the next free index, which is 13 when started at 2.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, StatementLine obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setStatementHeader(rs.wasNull() ? null : new InvoiceHeader(refID)); }
		{ long refID = rs.getLong(idx++); obj.setArTransaction(rs.wasNull() ? null : new ARTransaction(refID)); }
		obj.setLineNumber(rs.getInt(idx++));
		obj.setInvoiceNumber(rs.getLong(idx++));
		obj.setInvoiceDate(rs.getDate(idx++));
		obj.setDueDate(rs.getDate(idx++));
		obj.setDescription(rs.getString(idx++));
		// getDouble reads a NULL amount as 0.
		obj.setAmount(rs.getDouble(idx++));
		obj.setOpenAmount(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, StatementLine obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	/**
	 * Binds the ID into LOAD. A missing row throws an SQLException instead of leaving the object
	 * half filled. Reading starts at index 2 because the object already holds the ID.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, StatementLine obj) throws Exception {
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
	 * Both insert and update share this one binder. On create the ID is marker 1 and the timestamp
	 * marker 12. On store the header is marker 1, the timestamp marker 11 and the ID marker 12, to
	 * match the order of STORE.
	 */
	private long createOrStore(PreparedStatement stmt, StatementLine obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A new line with an ID of 0 or less gets the next table ID before binding. A positive
			// ID set by the caller is kept.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "STATEMENTLINE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		// An unset reference is written as a NUMERIC null rather than as 0.
		if (obj.getStatementHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getStatementHeader().getID());
		}
		if (obj.getArTransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getArTransaction().getID());
		}
		stmt.setInt(idx++, obj.getLineNumber());
		stmt.setLong(idx++, obj.getInvoiceNumber());
		stmt.setDate(idx++, obj.getInvoiceDate() == null ? null : new java.sql.Date(obj.getInvoiceDate().getTime()));
		stmt.setDate(idx++, obj.getDueDate() == null ? null : new java.sql.Date(obj.getDueDate().getTime()));
		stmt.setString(idx++, obj.getDescription());
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setDouble(idx++, obj.getOpenAmount());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is taken once, so the row and the object get the same value.
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row means the line is gone, and this fails the store. An
		// insert is not checked this way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object's audit fields change only after the statement has run without error.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, StatementLine obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, StatementLine obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "STATEMENTLINE_ID";
			case "statementHeader": return "STATEMENTHEADER_ID";
			case "arTransaction": return "ARTRANSACTION_ID";
			case "lineNumber": return "LINENUMBER";
			case "invoiceNumber": return "INVOICENUMBER";
			case "invoiceDate": return "INVOICEDATE";
			case "dueDate": return "DUEDATE";
			case "description": return "DESCRIPTION";
			case "amount": return "AMOUNT";
			case "openAmount": return "OPENAMOUNT";
			default: return null;
		}
	}

	/** The numbers of the invoices on the statement with the given number, to be printed with it. */
	public List<Long> getInvoiceNumbersToPrintForStatement(long statementNumber) throws ServerArchipelException {
		// Lines whose invoice number is 0 or less carry no invoice and are skipped. "distinct"
		// lists each invoice once, even when it appears on several lines.
		return DbUtils.queryLongs("select distinct SL.INVOICENUMBER from STATEMENTLINE SL join INVOICEHEADER S on S.INVOICEHEADER_ID = SL.STATEMENTHEADER_ID"
				+ " where S.INVOICENUMBER = ? and S.DOCUMENTTYPE = 2 and SL.INVOICENUMBER > 0 order by SL.INVOICENUMBER", statementNumber);
	}

	/** The number of invoice lines of the invoices on the statement with the given number. */
	public long getCountInvoiceLinesToPrintForStatement(long statementNumber) throws ServerArchipelException {
		// Counts the lines of the non-statement headers whose invoice numbers appear on the
		// statement. count(*) always returns a row, so the result is 0 when nothing matches.
		return DbUtils.queryLong(0, "select count(*) from INVOICELINE IL join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID"
				+ " where IH.DOCUMENTTYPE <> 2 and IH.INVOICENUMBER in (select SL.INVOICENUMBER from STATEMENTLINE SL join INVOICEHEADER S on S.INVOICEHEADER_ID = SL.STATEMENTHEADER_ID"
				+ " where S.INVOICENUMBER = ? and S.DOCUMENTTYPE = 2)", statementNumber);
	}

}
