/*
 * Maps workstation extra-info objects to and from WORKSTATIONEXTRAINFO rows, whose key is the
 * workstation's own ID rather than a generated one. The base class runs the CREATE, STORE, LOAD
 * and REMOVE statements set up in the constructor and passes the prepared statement to create,
 * store or loadInfo. bind fills the shared value columns for both writes, and read turns a row
 * back into an object, so both must follow the column order of COLUMNS. Flags are stored as
 * "Y"/"N" strings, and a lookup joins WORKSTATION to list the codes of a plant's simulating
 * workstations.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkstationExtraInfo;
import obvatia.bl.plant.PlantDepartmentMachine;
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

/** Persistence for WORKSTATIONEXTRAINFO rows: the extra settings of a workstation (the row's ID is the workstation's), such as whether it may simulate the in-scan of garments or residential items. */
@Repository
public class PDWorkstationExtraInfo extends PersistenceDelegate<WorkstationExtraInfo> {

	/**
	 * Order matters because read and select fetch by position: ID at 1, machine at 2, the four
	 * flags at 3 to 6, user at 7 and timestamp at 8.
	 */
	protected static final String COLUMNS = "T.WORKSTATIONEXTRAINFO_ID, T.PLANTDEPARTMENTMACHINE_ID, T.PRINTCLEANRETURNTICKET, T.PRINTCONTAINERLABEL, T.SIMULATEINSCANGARMENTS, T.SIMULATEINSCANRESIDENTIAL, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDWorkstationExtraInfo() {
		CREATE = "insert into WORKSTATIONEXTRAINFO (WORKSTATIONEXTRAINFO_ID, PLANTDEPARTMENTMACHINE_ID, PRINTCLEANRETURNTICKET, PRINTCONTAINERLABEL, SIMULATEINSCANGARMENTS, SIMULATEINSCANRESIDENTIAL, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update WORKSTATIONEXTRAINFO set PLANTDEPARTMENTMACHINE_ID = ?, PRINTCLEANRETURNTICKET = ?, PRINTCONTAINERLABEL = ?, SIMULATEINSCANGARMENTS = ?, SIMULATEINSCANRESIDENTIAL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATIONEXTRAINFO_ID = ?";
		LOAD = "select " + COLUMNS + " from WORKSTATIONEXTRAINFO T where T.WORKSTATIONEXTRAINFO_ID = ?";
		REMOVE = "delete from WORKSTATIONEXTRAINFO where WORKSTATIONEXTRAINFO_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WorkstationExtraInfo po, long sysUserID) throws Exception {
		// No ID is generated here: the row takes the ID already on the object, so that ID must be
		// set to the workstation's before create is called.
		long id = po.getID(); // the workstation's
		stmt.setLong(1, id);
		// bind fills parameters 2 to 8 after the ID and returns 9.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WorkstationExtraInfo po, long sysUserID) throws Exception {
		// bind fills the seven SET values at 1 to 7 and returns 8, the index of the WHERE ID.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// Zero updated rows means no row has this ID, and that case is raised as an SQLException
		// rather than passed over.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the machine ID, four flags, user and timestamp from index on and returns the next
	 * free index, so the ID can go before them (create) or after them (store). The timestamp is
	 * always the current time, never the object's value.
	 */
	private int bind(PreparedStatement stmt, int index, WorkstationExtraInfo po, long sysUserID) throws SQLException {
		stmt.setObject(index++, DbUtils.idOf(po.getPlantDepartmentMachine()));
		// Booleans are stored as "Y" or "N"; read maps anything other than "Y", including NULL,
		// back to false.
		stmt.setString(index++, po.isPrintCleanReturnTicket() ? "Y" : "N");
		stmt.setString(index++, po.isPrintContainerLabel() ? "Y" : "N");
		stmt.setString(index++, po.isSimulateInscanGarments() ? "Y" : "N");
		stmt.setString(index++, po.isSimulateInscanResidential() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkstationExtraInfo po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An absent row is raised as an SQLException, so a missing ID never yields an object
			// left with default fields.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS after the ID into the object. */
	protected void read(ResultSet rs, WorkstationExtraInfo po) throws SQLException {
		// getLong returns 0 for SQL NULL, so both a NULL and a 0 column leave the object without a
		// machine.
		po.setPlantDepartmentMachine(rs.getLong(2) == 0 ? null : new PlantDepartmentMachine(rs.getLong(2)));
		po.setPrintCleanReturnTicket("Y".equals(rs.getString(3)));
		po.setPrintContainerLabel("Y".equals(rs.getString(4)));
		po.setSimulateInscanGarments("Y".equals(rs.getString(5)));
		po.setSimulateInscanResidential("Y".equals(rs.getString(6)));
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public List<WorkstationExtraInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without criteria, or when they produce no WHERE text, every row is returned, ordered by
		// ID.
		String where = sc == null ? null : getSQLWhere(sc);
		return select("select " + COLUMNS + " from WORKSTATIONEXTRAINFO T" + (where == null ? "" : " where " + where) + " order by T.WORKSTATIONEXTRAINFO_ID", sc);
	}

	/** The objects of the query (its columns: COLUMNS), binding the criteria's values after the params. */
	protected List<WorkstationExtraInfo> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<WorkstationExtraInfo> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Criteria values are bound only when they produced WHERE text; with two params, for
			// example, they start at index 3.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID passed to the constructor; read fills columns 2 to 8.
				WorkstationExtraInfo po = new WorkstationExtraInfo(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer; if that returns, the rows read so far
			// are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps criteria property names to columns; an unknown property yields null.
		switch (property) {
		case "id": return "T.WORKSTATIONEXTRAINFO_ID";
		case "plantDepartmentMachine": return "T.PLANTDEPARTMENTMACHINE_ID";
		case "printCleanReturnTicket": return "T.PRINTCLEANRETURNTICKET";
		case "printContainerLabel": return "T.PRINTCONTAINERLABEL";
		case "simulateInscanGarments": return "T.SIMULATEINSCANGARMENTS";
		case "simulateInscanResidential": return "T.SIMULATEINSCANRESIDENTIAL";
		default: return null;
		}
	}

	/**
	 * The codes (comma separated; empty when none) of the workstations of the plant that simulate
	 * the in-scan of garments (garments true) or of residential items (false).
	 */
	public String getWorkstationCodeForSimulateInscanForPlant(long plantID, boolean garments) throws ServerArchipelException {
		List<String> codes = new ArrayList<>();
		// The flag column name comes from the boolean, one of two fixed names, while the plant ID
		// and "Y" are bound as parameters; the inner join leaves out workstations that have no
		// extra-info row.
		for (Object[] row : DbUtils.queryRows("select W.CODE from WORKSTATION W join WORKSTATIONEXTRAINFO T on T.WORKSTATIONEXTRAINFO_ID = W.WORKSTATION_ID "
				+ "where W.PLANT_ID = ? and " + (garments ? "T.SIMULATEINSCANGARMENTS" : "T.SIMULATEINSCANRESIDENTIAL") + " = ? order by W.CODE", plantID, "Y")) {
			codes.add((String) row[0]);
		}
		// For codes A and B this gives "A,B"; with no match it gives an empty string.
		return String.join(",", codes);
	}
}
