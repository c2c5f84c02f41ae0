/*
 * Maps workstation printer rows between PrinterPerWorkstation objects and PRINTERPERWORKSTATION.
 * The queries built here and in PDPrinter all select COLUMNS and go through select, which binds
 * positional params first, binds the selection criteria after them, and reads each row with read.
 * getDBColumnByProperty gives the columns that criteria on the object's properties are translated
 * to.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PrinterPerWorkstation;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for PRINTERPERWORKSTATION rows: the printers (PRINTERNAME) a workstation may print on, DEFAULTPRINTER 'Y' for its default. */
@Repository
public class PDPrinterPerWorkstation extends PersistenceDelegate<PrinterPerWorkstation> {

	/**
	 * read depends on this order: ID, workstation, printer name, default flag, user, timestamp.
	 * Queries must alias the table as T.
	 */
	protected static final String COLUMNS = "T.PRINTERPERWORKSTATION_ID, T.WORKSTATION_ID, T.PRINTERNAME, T.DEFAULTPRINTER, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDPrinterPerWorkstation() {
		// There are six placeholders: the ID and the five columns that bind writes.
		CREATE = "insert into PRINTERPERWORKSTATION (PRINTERPERWORKSTATION_ID, WORKSTATION_ID, PRINTERNAME, DEFAULTPRINTER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update PRINTERPERWORKSTATION set WORKSTATION_ID = ?, PRINTERNAME = ?, DEFAULTPRINTER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRINTERPERWORKSTATION_ID = ?";
		LOAD = "select " + COLUMNS + " from PRINTERPERWORKSTATION T where T.PRINTERPERWORKSTATION_ID = ?";
		REMOVE = "delete from PRINTERPERWORKSTATION where PRINTERPERWORKSTATION_ID = ?";
	}

	/**
	 * The ID goes to 1 and the data to 2 to 6. The ID is set on the object only after the insert
	 * has run.
	 */
	@Override
	public long create(PreparedStatement stmt, PrinterPerWorkstation po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PRINTERPERWORKSTATION");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	/**
	 * bind returns 6, the position of the ID in the where clause. An update that matches no row
	 * raises an SQLException with vendor code 1403.
	 */
	@Override
	public void store(PreparedStatement stmt, PrinterPerWorkstation po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * The workstation ID is produced by DbUtils.idOf, and the timestamp is always the current
	 * time. Returns the index after the last column.
	 */
	private int bind(PreparedStatement stmt, int index, PrinterPerWorkstation po, long sysUserID) throws SQLException {
		stmt.setObject(index++, DbUtils.idOf(po.getWorkstation()));
		stmt.setString(index++, po.getPrinterName());
		stmt.setString(index++, po.isDefaultPrinter() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PrinterPerWorkstation po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS after the ID into the object. */
	protected void read(ResultSet rs, PrinterPerWorkstation po) throws SQLException {
		// A workstation ID of 0, which is also what getLong returns for NULL, means there is no
		// workstation.
		po.setWorkstation(rs.getLong(2) == 0 ? null : new Workstation(rs.getLong(2)));
		po.setPrinterName(rs.getString(3));
		// Any value other than "Y" reads as false.
		po.setDefaultPrinter("Y".equals(rs.getString(4)));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<PrinterPerWorkstation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		// Without criteria there is no where clause, and select binds nothing.
		return select("select " + COLUMNS + " from PRINTERPERWORKSTATION T" + (where == null ? "" : " where " + where) + " order by T.PRINTERPERWORKSTATION_ID", sc);
	}

	/** The objects of the query (its columns: COLUMNS), binding the criteria's values after the params. */
	protected List<PrinterPerWorkstation> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PrinterPerWorkstation> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The params take positions 1 to params.length, and the criteria start right after
			// them; with one workstation ID, for example, the criteria start at 2.
			DbUtils.bind(stmt, params);
			// Criteria that yield no where clause have no placeholders, so they are skipped.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PrinterPerWorkstation po = new PrinterPerWorkstation(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps the property names used in selection criteria to the columns of the queries above.
		// An unknown property gives null.
		switch (property) {
		case "id": return "T.PRINTERPERWORKSTATION_ID";
		case "workstation": return "T.WORKSTATION_ID";
		case "printerName": return "T.PRINTERNAME";
		case "defaultPrinter": return "T.DEFAULTPRINTER";
		default: return null;
		}
	}

	/** The printers of the workstation, the default first. */
	public List<PrinterPerWorkstation> loadAll(long workstationID) throws ServerArchipelException {
		// The same query and order as PDPrinter but without criteria, so the default printer comes
		// first.
		return select("select " + COLUMNS + " from PRINTERPERWORKSTATION T where T.WORKSTATION_ID = ? order by T.DEFAULTPRINTER desc, T.PRINTERNAME", null,
				workstationID);
	}
}
