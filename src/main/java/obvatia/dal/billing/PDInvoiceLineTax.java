/*
 * Maps the tax lines of invoice lines to and from INVOICELINETAX. Reads pass through
 * getCollectionWhere, which selects by a where clause built from selection criteria and fills each
 * object with readDataIntoObject. Writes pass through createOrStore, which serves both the insert
 * and the update and stamps user and time. On top of these, the tax lines of one invoice line can
 * be fetched, or copied with negated amounts to the line of a credit invoice.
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
import obvatia.bl.billing.InvoiceLineTax;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists InvoiceLineTax objects in INVOICELINETAX.
 */
@Repository
public class PDInvoiceLineTax extends PersistenceDelegate<InvoiceLineTax> {

	public PDInvoiceLineTax() {
		TABLENAME = "INVOICELINETAX";
		TABLENAME_ID = "INVOICELINETAX_ID";
		TABLE_FIELDS = "INVOICELINETAX_ID, TAXTYPE, PERCENTAGE, AMOUNT, TAXABLEAMOUNT, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICELINETAX (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update INVOICELINETAX set TAXTYPE = ?, PERCENTAGE = ?, AMOUNT = ?, TAXABLEAMOUNT = ?, INVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINETAX_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINETAX where INVOICELINETAX_ID = ?";
		REMOVE = "delete from INVOICELINETAX where INVOICELINETAX_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINETAX where INVOICELINETAX_ID = ? for update";
	}

	@Override
	public List<InvoiceLineTax> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceLineTax> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceLineTax> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Without a clause every row is read. Rows always come back in ID order.
			String sql = "select " + TABLE_FIELDS + " from INVOICELINETAX" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INVOICELINETAX_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, taken by the constructor; the other columns follow from
				// index 2.
				InvoiceLineTax obj = new InvoiceLineTax(rs.getLong(1));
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
	public int readDataIntoObject(ResultSet rs, InvoiceLineTax obj, int idx) throws SQLException {
		// Columns are read in TABLE_FIELDS order from idx. INVOICELINE_ID is read as a plain long,
		// so a NULL there comes back as 0. Starting at 2, the returned index is 9.
		obj.setTaxType(rs.getInt(idx++));
		obj.setPercentage(rs.getDouble(idx++));
		obj.setAmount(rs.getDouble(idx++));
		obj.setTaxableAmount(rs.getDouble(idx++));
		obj.setInvoiceLineID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineTax obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineTax obj) throws Exception {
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

	private long createOrStore(PreparedStatement stmt, InvoiceLineTax obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of zero or less draws a new one; this is what gives the credit copies their
			// own IDs.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICELINETAX"));
			}
			// On create the ID is marker 1 and TAXTYPE marker 2, through TIMESTAMP at 8. On store
			// TAXTYPE is marker 1 and the ID is bound last, at 8.
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setInt(idx++, obj.getTaxType());
		stmt.setDouble(idx++, obj.getPercentage());
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setDouble(idx++, obj.getTaxableAmount());
		stmt.setLong(idx++, obj.getInvoiceLineID());
		stmt.setLong(idx++, sysUserID);
		// One instant goes to both the row and the object, so they agree after the write.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update is checked: no matched row means the ID is absent, reported as vendor
		// code 1403.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineTax obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineTax obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Properties not listed give null.
		switch (property) {
			case "ID": return "INVOICELINETAX_ID";
			case "taxType": return "TAXTYPE";
			case "percentage": return "PERCENTAGE";
			case "amount": return "AMOUNT";
			case "taxableAmount": return "TAXABLEAMOUNT";
			case "invoiceLineID": return "INVOICELINE_ID";
			default: return null;
		}
	}

	/** The tax lines of the invoice line. */
	public List<InvoiceLineTax> getInvoiceLineTaxDetails(long invoiceLineID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Runs through getCollection, so the where clause is what getSQLWhere makes of this one
		// condition.
		sc.addCondition("INVOICELINE_ID", 1, invoiceLineID, 9);
		return getCollection(sc);
	}

	/** Copies the tax lines of the original line to its credit line, amounts negated. */
	public void copyLinesForCreditInvoice(long originalInvoiceLineID, long creditInvoiceLineID) throws ServerArchipelException {
		for (InvoiceLineTax tax : getInvoiceLineTaxDetails(originalInvoiceLineID)) {
			// ID -1 makes createOrStore draw a new ID, so each copy is inserted as a new row. The
			// original rows are read, not changed.
			tax.setID(-1);
			tax.setInvoiceLineID(creditInvoiceLineID);
			// Amount and taxable amount are negated, while tax type and percentage are kept. A tax
			// line of 21.0 on 100.0 becomes -21.0 on -100.0 under the credit line.
			tax.setAmount(-tax.getAmount());
			tax.setTaxableAmount(-tax.getTaxableAmount());
			// Each copy is written through the inherited one-argument create. An original line
			// with no tax lines copies nothing.
			create(tax);
		}
	}

	/** Copies the tax lines of an original special charge line to its credit line, amounts negated. */
	public void copyLinesForCreditInvoiceSpecialChargeLine(long originalInvoiceLineID, long creditInvoiceLineID) throws ServerArchipelException {
		copyLinesForCreditInvoice(originalInvoiceLineID, creditInvoiceLineID);
	}
}
