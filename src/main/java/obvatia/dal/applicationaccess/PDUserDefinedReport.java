/*
 * Stores user-defined reports in one table: each has a description, a report name and an
 * invoice-appendix flag, plus who saved it last and when. Every SQL statement is built in the
 * constructor from TABLE_FIELDS, whose order fixes both the bind order of an insert and the read
 * order of a row. readDataIntoObject is shared by single loads and getCollection and always starts
 * after the ID column. create and store share createOrStore, which differs only in where the ID is
 * bound and whether a missing row is an error.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.applicationaccess.UserDefinedReport;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists UserDefinedReport objects in USERDEFINEDRPT (whose user groups are in USRGRPPERUSERDEFINEDRPT).
 */
@Repository
public class PDUserDefinedReport extends PersistenceDelegate<UserDefinedReport> {

	public PDUserDefinedReport() {
		TABLENAME = "USERDEFINEDRPT";
		TABLENAME_ID = "USERDEFINEDRPT_ID";
		TABLE_FIELDS = "USERDEFINEDRPT_ID, DESCRIPTION, REPORTNAME, USEASINVOICEAPPENDIX, SYSTEMUSER_ID, TIMESTAMP";
		// getParams(6) gives one placeholder per TABLE_FIELDS column; createOrStore binds them 1
		// to 6 in that same order.
		CREATE = "insert into USERDEFINEDRPT (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update USERDEFINEDRPT set DESCRIPTION = ?, REPORTNAME = ?, USEASINVOICEAPPENDIX = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERDEFINEDRPT_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from USERDEFINEDRPT where USERDEFINEDRPT_ID = ?";
		REMOVE = "delete from USERDEFINEDRPT where USERDEFINEDRPT_ID = ?";
		// The "for update" locks the row while reading who changed it last and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from USERDEFINEDRPT where USERDEFINEDRPT_ID = ? for update";
	}

	@Override
	public List<UserDefinedReport> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		List<UserDefinedReport> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The select has no table alias, so getDBColumnByProperty must give bare column names.
			// Ordering by ID keeps the list's order stable.
			stmt = Transaction.getConnection().prepareStatement("select " + TABLE_FIELDS + " from USERDEFINEDRPT" + (sqlWhere != null ? " where " + sqlWhere : "")
					+ " order by USERDEFINEDRPT_ID");
			// The criteria's values are bound only when there is a where clause to hold them.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UserDefinedReport obj = new UserDefinedReport(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Any failure goes to the handler; if the handler returns, the rows read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, UserDefinedReport obj, int idx) throws SQLException {
		// Reads the five columns after the ID, starting at idx, and gives back the next index:
		// from 2 it reads 2 to 6 and returns 7.
		obj.setDescription(rs.getString(idx++));
		obj.setReportName(rs.getString(idx++));
		// Only "Y" means true; "N" or null gives false.
		obj.setUseAsInvoiceAppendix("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, UserDefinedReport obj, int idx, boolean loadAll) throws SQLException {
		// The loadAll flag is ignored: both forms read the same five columns.
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UserDefinedReport obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An unknown ID throws SQLException with code 1403 rather than leaving the object
				// unfilled.
				throw new SQLException("", "", 1403);
			}
			// Column 1 of LOAD is the ID the object already has, so reading starts at 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, UserDefinedReport obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID already set on the object is kept; only a zero or negative ID gets the table's
			// next ID.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "USERDEFINEDRPT"));
			}
			// Only the insert binds the ID first. The update binds it last, after the five values,
			// at index 6.
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getReportName());
		stmt.setString(idx++, obj.isUseAsInvoiceAppendix() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The same instant is written to the row and to the object, so the object matches what was
		// stored.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that hits no row throws code 1403, like a failed load. An insert is not
		// checked this way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object's editor and time change only after the statement has succeeded.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, UserDefinedReport obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, UserDefinedReport obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown properties give null. The names are case-sensitive, so "ID" maps but "id" gives
		// null. A null property throws NullPointerException in the switch.
		switch (property) {
			case "ID": return "USERDEFINEDRPT_ID";
			case "description": return "DESCRIPTION";
			case "reportName": return "REPORTNAME";
			case "useAsInvoiceAppendix": return "USEASINVOICEAPPENDIX";
			default: return null;
		}
	}
}
