/*
 * Maps invoice appendix definitions between their table rows and objects, on top of the
 * persistence class it extends. The constructor fixes the SQL texts. getCollectionWhere runs a
 * select, builds each object from the ID column and hands the rest of the row to
 * readDataIntoObject; loadInfo uses the same reader for a single row. create and store share
 * createOrStore, which binds the fields in column order and only after the write puts the writing
 * user and time on the object. Two lookups find the module of an appendix type and the definition
 * of a user defined report.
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
import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists InvoiceAppendixDefinition objects in INVOICEAPPENDIXDEFINITION.
 */
@Repository
public class PDInvoiceAppendixDefinition extends PersistenceDelegate<InvoiceAppendixDefinition> {

	/**
	 * The column order of TABLE_FIELDS is the order readDataIntoObject reads and createOrStore
	 * binds, so a new column must go in at the same place in both, and in STORE. getParams gets
	 * the column count, eight here.
	 */
	public PDInvoiceAppendixDefinition() {
		TABLENAME = "INVOICEAPPENDIXDEFINITION";
		TABLENAME_ID = "INVOICEAPPENDIXDEFINITION_ID";
		TABLE_FIELDS = "INVOICEAPPENDIXDEFINITION_ID, CODE, DESCRIPTION, CUSTOMERCODE, MODULE, INVOICEAPPENDIXTYPE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICEAPPENDIXDEFINITION (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		// STORE binds the seven data columns first and the ID last, while CREATE binds the ID
		// first; createOrStore follows both orders.
		STORE = "update INVOICEAPPENDIXDEFINITION set CODE = ?, DESCRIPTION = ?, CUSTOMERCODE = ?, MODULE = ?, INVOICEAPPENDIXTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEAPPENDIXDEFINITION_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXDEFINITION_ID = ?";
		REMOVE = "delete from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXDEFINITION_ID = ?";
		// Locks the row and reads who last wrote it and when, the pair that every write through
		// createOrStore refreshes.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXDEFINITION_ID = ? for update";
	}

	@Override
	public List<InvoiceAppendixDefinition> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The where clause comes from the criteria through the inherited getSQLWhere, and
		// getCollectionWhere binds the same criteria to its markers.
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceAppendixDefinition> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceAppendixDefinition> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows come in ID order, so callers that take the first match get the lowest ID.
			String sql = "select " + TABLE_FIELDS + " from INVOICEAPPENDIXDEFINITION" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INVOICEAPPENDIXDEFINITION_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Without a where clause there are no markers, so nothing is bound even when criteria
			// are given.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, which the constructor takes; the data columns start at 2.
				InvoiceAppendixDefinition obj = new InvoiceAppendixDefinition(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Errors go to the server exception handler; the finally block closes the result set
			// and statement either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceAppendixDefinition obj, int idx) throws SQLException {
		// Worked through: starting at index 2, the seven data columns take 2 to 8 and the method
		// returns 9.
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setCustomerCode(rs.getString(idx++));
		obj.setModule(rs.getString(idx++));
		// getInt and getLong give 0 for SQL NULL, so a missing type or user reads as 0.
		obj.setInvoiceAppendixType(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceAppendixDefinition obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceAppendixDefinition obj) throws Exception {
		ResultSet rs = null;
		try {
			// The statement must have LOAD's shape: the ID as its one marker and TABLE_FIELDS as
			// its columns.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises an SQLException with vendor code 1403 instead of leaving
				// the object unfilled.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, InvoiceAppendixDefinition obj, long sysUserID, boolean createOperation) throws Exception {
		// For a create, marker 1 takes the ID and the data go to 2 to 8. For a store, the data go
		// to 1 to 7 and the ID to 8, the where marker of STORE.
		int idx = 1;
		if (createOperation) {
			// An ID of zero or less asks for the table's next ID. It is set on the object before
			// the insert runs, so the object keeps it even when the insert fails.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICEAPPENDIXDEFINITION"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getCustomerCode());
		stmt.setString(idx++, obj.getModule());
		stmt.setInt(idx++, obj.getInvoiceAppendixType());
		// The writer is the given user, not the one the object carries; the object takes it only
		// after the write succeeded.
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that hits no row means the row no longer exists; an insert is not checked this
		// way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceAppendixDefinition obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceAppendixDefinition obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps a property name used in selection criteria to its column. Unknown names give null,
		// and a null name throws NullPointerException in the switch.
		switch (property) {
			case "ID": return "INVOICEAPPENDIXDEFINITION_ID";
			case "code": return "CODE";
			case "description": return "DESCRIPTION";
			case "customerCode": return "CUSTOMERCODE";
			case "module": return "MODULE";
			case "invoiceAppendixType": return "INVOICEAPPENDIXTYPE";
			default: return null;
		}
	}

	private List<InvoiceAppendixDefinition> rowsWhere(String where, Object... values) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		for (Object value : values) {
			// The where text is used as given; the criteria only carry the values for its markers,
			// one condition per value, listed in marker order.
			sc.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, sc);
	}


	/** The module of the appendix definition of the appendix type, or null. */
	public String getAppendixModuleByInvoiceAppTypeId(long invoiceAppendixType) throws ServerArchipelException {
		// Takes the first row the database returns. Without an order by, it is not fixed which
		// definition wins when several share the type.
		List<Object[]> rows = DbUtils.queryRows("select MODULE from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXTYPE = ?", invoiceAppendixType);
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	/** The appendix definition of the user defined report, or null. */
	public InvoiceAppendixDefinition getInvoiceAppendixDefinitionByReport(long reportID) throws ServerArchipelException {
		// The report column is not among TABLE_FIELDS, so it only filters; of several matches the
		// lowest ID wins.
		List<InvoiceAppendixDefinition> found = rowsWhere("USERDEFINEDREPORT_ID = ?", reportID);
		return found.isEmpty() ? null : found.get(0);
	}
}
