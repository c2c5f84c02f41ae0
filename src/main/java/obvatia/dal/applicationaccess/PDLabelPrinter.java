/*
 * Maps LabelPrinter objects to LABELPRINTER rows and runs the printer queries. create and store
 * share bind, which fills the data parameters in order and returns the next free index for the ID.
 * Every query selects COLUMNS, so select and loadInfo can pass each row to read, which begins
 * after the ID. getConfiguredLabelPrinter goes through LABELPRINTERCONFIG to find the printer
 * linked to a layout and a workstation.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.plant.Plant;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for LABELPRINTER rows: the label printers of the plants, and which one a workstation prints a label layout on. */
@Repository
public class PDLabelPrinter extends PersistenceDelegate<LabelPrinter> {

	/**
	 * read walks these columns by position after the ID, so any change here must be matched there.
	 */
	protected static final String COLUMNS = "T.LABELPRINTER_ID, T.CODE, T.DESCRIPTION, T.PLANT_ID, T.PRINTDIRECTORY, T.GENERATEPRINTFILE, T.ACTIVE, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDLabelPrinter() {
		CREATE = "insert into LABELPRINTER (LABELPRINTER_ID, CODE, DESCRIPTION, PLANT_ID, PRINTDIRECTORY, GENERATEPRINTFILE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update LABELPRINTER set CODE = ?, DESCRIPTION = ?, PLANT_ID = ?, PRINTDIRECTORY = ?, GENERATEPRINTFILE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LABELPRINTER_ID = ?";
		LOAD = "select " + COLUMNS + " from LABELPRINTER T where T.LABELPRINTER_ID = ?";
		REMOVE = "delete from LABELPRINTER where LABELPRINTER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, LabelPrinter po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "LABELPRINTER");
		stmt.setLong(1, id);
		// Here bind fills parameters 2 to 9 and returns 10, covering CREATE's nine placeholders.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LabelPrinter po, long sysUserID) throws Exception {
		// Here bind fills parameters 1 to 8; the returned 9 is the ID placeholder of STORE's where
		// clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Parameter order must follow CREATE after the ID and STORE before it. A null plant is written
	 * as SQL NULL, and the audit columns come from sysUserID and the current time.
	 */
	private static int bind(PreparedStatement stmt, int index, LabelPrinter po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		if (po.getPlant() != null) {
			stmt.setLong(index++, po.getPlant().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setString(index++, po.getPrintDirectory());
		stmt.setInt(index++, po.getGeneratePrintFile());
		// Active is written as 'Y' or 'N'; read accepts only 'Y' as active.
		stmt.setString(index++, po.isActive() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LabelPrinter po) throws Exception {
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

	/** Reads a row of COLUMNS. */
	protected static void read(ResultSet rs, LabelPrinter po) throws SQLException {
		int index = 2;
		po.setCode(rs.getString(index++));
		po.setDescription(rs.getString(index++));
		long plantID = rs.getLong(index++);
		// wasNull is checked right after getLong, so a NULL PLANT_ID gives a null plant rather
		// than a Plant with ID 0.
		po.setPlant(rs.wasNull() ? null : new Plant(plantID));
		po.setPrintDirectory(rs.getString(index++));
		po.setGeneratePrintFile(rs.getInt(index++));
		// Only 'Y' reads as active; NULL or any other value reads as inactive.
		po.setActive("Y".equals(rs.getString(index++)));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<LabelPrinter> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// 0=0 lets andWhere always append with "and"; with no criteria, every printer is listed by
		// ID.
		return select("select " + COLUMNS + " from LABELPRINTER T where 0=0 " + andWhere(sc) + " order by T.LABELPRINTER_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<LabelPrinter> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<LabelPrinter> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sc != null) {
				// Criteria values and params both start at parameter 1, so a query uses one or the
				// other.
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				LabelPrinter po = new LabelPrinter(rs.getLong(1));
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
		switch (property) {
		case "code": return "T.CODE";
		case "description": return "T.DESCRIPTION";
		case "plant": return "T.PLANT_ID";
		case "printDirectory": return "T.PRINTDIRECTORY";
		case "generatePrintFile": return "T.GENERATEPRINTFILE";
		case "active": return "T.ACTIVE";
		// Unmapped properties fall back to the upper-cased name, so "timestamp" becomes
		// T.TIMESTAMP.
		default: return "T." + property.toUpperCase();
		}
	}

	public List<LabelPrinter> getAllLabelPrintersForPlant(long plantID) throws ServerArchipelException {
		// Ordered by code rather than ID. Inactive printers are included, because ACTIVE is not
		// tested.
		return select("select " + COLUMNS + " from LABELPRINTER T where T.PLANT_ID = ? order by T.CODE", null, plantID);
	}

	public boolean isAnyLabelPrinterDefined(SelectionCriteria sc) throws ServerArchipelException {
		// Runs the full collection query and builds every matching printer just to test whether
		// there is one.
		return !getCollection(sc).isEmpty();
	}

	/** The printer that the workstation prints the label layout on (LABELPRINTERCONFIG), or null. */
	public LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workstationID) throws ServerArchipelException {
		List<LabelPrinter> printers = select("select " + COLUMNS + " from LABELPRINTER T, LABELPRINTERCONFIG C where C.LABELPRINTER_ID = T.LABELPRINTER_ID "
				+ "and C.LABELLAYOUT_ID = ? and C.WORKSTATION_ID = ?", null, labelLayoutID, workstationID);
		// With several config rows for the pair, the first row the database yields is used.
		return printers.isEmpty() ? null : printers.get(0);
	}

	/** The criteria's conditions, to append to a query's where clause. */
	private String andWhere(SelectionCriteria sc) {
		String where = getSQLWhere(sc);
		// The spaces keep the conditions apart from the 0=0 before them and the order by after
		// them.
		return where == null ? "" : " and " + where + " ";
	}
}
