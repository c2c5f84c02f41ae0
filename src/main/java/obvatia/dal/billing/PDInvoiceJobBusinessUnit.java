/*
 * Stores one business unit's part in an invoice job in INVOICEJOBBUSINESSUNIT: run flags, mail
 * address, invoice number range, counts and VAT totals. Reading a row also loads its business
 * unit, that unit's plant and the plant's language through their own delegates, so each row read
 * can cost three more loads. create and store go through createOrStore, which binds in the column
 * order of CREATE or STORE and stamps the user and the time on the row and on the object.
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
import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.bl.Main;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists InvoiceJobBusinessUnit objects in INVOICEJOBBUSINESSUNIT.
 */
@Repository
public class PDInvoiceJobBusinessUnit extends PersistenceDelegate<InvoiceJobBusinessUnit> {

	public PDInvoiceJobBusinessUnit() {
		TABLENAME = "INVOICEJOBBUSINESSUNIT";
		TABLENAME_ID = "INVOICEJOBBUSINESSUNIT_ID";
		// These sixteen columns fix the reading order from column 2 in readDataIntoObject and the
		// binding order in createOrStore. INVOICEJOB_ID and BUSINESSUNIT_ID sit just before the
		// user and the timestamp.
		TABLE_FIELDS = "INVOICEJOBBUSINESSUNIT_ID, SIMULATIONRUN, GENERATIONRUN, EMAILADDRESS, DBFLAG, FIRSTINVNO, LASTINVNO, NOOFINVOICECREATED, NOOFINVOICEFAILED, NOOFCHILDINVOICES, TOTALAMOUNTEXCLVATFORBU, TOTALAMOUNTINCLVATFORBU, INVOICEJOB_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICEJOBBUSINESSUNIT (" + TABLE_FIELDS + ") values (" + getParams(16) + ")";
		STORE = "update INVOICEJOBBUSINESSUNIT set SIMULATIONRUN = ?, GENERATIONRUN = ?, EMAILADDRESS = ?, DBFLAG = ?, FIRSTINVNO = ?, LASTINVNO = ?, NOOFINVOICECREATED = ?, NOOFINVOICEFAILED = ?, NOOFCHILDINVOICES = ?, TOTALAMOUNTEXCLVATFORBU = ?, TOTALAMOUNTINCLVATFORBU = ?, INVOICEJOB_ID = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEJOBBUSINESSUNIT_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEJOBBUSINESSUNIT where INVOICEJOBBUSINESSUNIT_ID = ?";
		REMOVE = "delete from INVOICEJOBBUSINESSUNIT where INVOICEJOBBUSINESSUNIT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEJOBBUSINESSUNIT where INVOICEJOBBUSINESSUNIT_ID = ? for update";
	}

	@Override
	public List<InvoiceJobBusinessUnit> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceJobBusinessUnit> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceJobBusinessUnit> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows are ordered by their own key, not by job or business unit.
			String sql = "select " + TABLE_FIELDS + " from INVOICEJOBBUSINESSUNIT" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INVOICEJOBBUSINESSUNIT_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				InvoiceJobBusinessUnit obj = new InvoiceJobBusinessUnit(rs.getLong(1));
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
	public int readDataIntoObject(ResultSet rs, InvoiceJobBusinessUnit obj, int idx) throws SQLException {
		// Only "Y" reads as true; NULL or any other value reads as false, and false is written
		// back as "N".
		obj.setSimulationRun("Y".equals(rs.getString(idx++)));
		obj.setGenerationRun("Y".equals(rs.getString(idx++)));
		obj.setEmailAddress(rs.getString(idx++));
		String dbFlagStr = rs.getString(idx++);
		// A NULL or empty DBFLAG becomes a blank. createOrStore writes that back as the
		// one-character string " ", so a NULL column holds " " after the next store.
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		obj.setFirstInvNo(rs.getLong(idx++));
		obj.setLastInvNo(rs.getLong(idx++));
		obj.setNoOfInvoiceCreated(rs.getInt(idx++));
		obj.setNoOfInvoiceFailed(rs.getInt(idx++));
		obj.setNoOfChildInvoices(rs.getInt(idx++));
		obj.setTotalAmountExclVATforBU(rs.getDouble(idx++));
		obj.setTotalAmountInclVATforBU(rs.getDouble(idx++));
		// The job is kept as a plain ID; a NULL column reads as 0.
		obj.setInvoiceJobID(rs.getLong(idx++));
		long businessUnitID = rs.getLong(idx++);
		// When BUSINESSUNIT_ID is NULL, no business unit is set on the object.
		if (!rs.wasNull()) {
			// the job runs for the business unit in a session of its plant (and the plant's language)
			BusinessUnit businessUnit = new BusinessUnit(businessUnitID);
			try {
				// Each load depends on the one before: the plant exists only after the business
				// unit is loaded, and the language only after the plant, so the order cannot
				// change.
				Main.getBean(PDBusinessUnit.class).loadInfo(businessUnit);
				if (businessUnit.getPlant() != null) {
					Main.getBean(PDPlant.class).loadInfo(businessUnit.getPlant());
					if (businessUnit.getPlant().getLanguage() != null) {
						Main.getBean(PDLanguage.class).loadInfo(businessUnit.getPlant().getLanguage());
					}
				}
			} catch (ServerArchipelException e) {
				// This method may only throw SQLException, so a delegate's failure is wrapped,
				// keeping its message and cause.
				throw new SQLException(e.getMessage(), e);
			}
			// The business unit is set only after all three loads succeeded.
			obj.setBusinessUnit(businessUnit);
		}
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Fifteen columns are read, so idx 2 returns 17.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceJobBusinessUnit obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceJobBusinessUnit obj) throws Exception {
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

	private long createOrStore(PreparedStatement stmt, InvoiceJobBusinessUnit obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				// An ID of 0 or less is replaced by the next table ID before the insert; a
				// positive ID is inserted as given.
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICEJOBBUSINESSUNIT"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.isSimulationRun() ? "Y" : "N");
		stmt.setString(idx++, obj.isGenerationRun() ? "Y" : "N");
		stmt.setString(idx++, obj.getEmailAddress());
		// String.valueOf always gives one character, so a blank flag is stored as " ", not NULL.
		stmt.setString(idx++, String.valueOf(obj.getDbFlag()));
		stmt.setLong(idx++, obj.getFirstInvNo());
		stmt.setLong(idx++, obj.getLastInvNo());
		stmt.setInt(idx++, obj.getNoOfInvoiceCreated());
		stmt.setInt(idx++, obj.getNoOfInvoiceFailed());
		stmt.setInt(idx++, obj.getNoOfChildInvoices());
		stmt.setDouble(idx++, obj.getTotalAmountExclVATforBU());
		stmt.setDouble(idx++, obj.getTotalAmountInclVATforBU());
		// The job ID is always bound as a number, so an unset ID is stored as 0, not NULL.
		stmt.setLong(idx++, obj.getInvoiceJobID());
		// The business unit is bound through DbUtils.idOf with the NUMERIC type given explicitly,
		// instead of the long binding the other references use.
		stmt.setObject(idx++, DbUtils.idOf(obj.getBusinessUnit()), Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		// On update the key follows the timestamp, as the last marker of STORE.
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// Zero updated rows means no row had this ID, and it raises the same SQLException with
		// error code 1403 that loadInfo raises.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceJobBusinessUnit obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceJobBusinessUnit obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "INVOICEJOBBUSINESSUNIT_ID";
			case "simulationRun": return "SIMULATIONRUN";
			case "generationRun": return "GENERATIONRUN";
			case "emailAddress": return "EMAILADDRESS";
			case "businessUnit": return "BUSINESSUNIT_ID";
			case "dbFlag": return "DBFLAG";
			case "firstInvNo": return "FIRSTINVNO";
			case "lastInvNo": return "LASTINVNO";
			case "noOfInvoiceCreated": return "NOOFINVOICECREATED";
			case "noOfInvoiceFailed": return "NOOFINVOICEFAILED";
			case "noOfChildInvoices": return "NOOFCHILDINVOICES";
			case "totalAmountExclVATforBU": return "TOTALAMOUNTEXCLVATFORBU";
			case "totalAmountInclVATforBU": return "TOTALAMOUNTINCLVATFORBU";
			case "invoiceJobID": return "INVOICEJOB_ID";
			// Both the ID property and the object property map to the same column.
			case "invoiceJob": return "INVOICEJOB_ID";
			default: return null;
		}
	}

}
