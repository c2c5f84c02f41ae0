/*
 * Maps UhfReaderConfiguration objects to rows of UHFREADERCONFIGURATION and back over JDBC. The
 * constructor fills the base class's statement templates. create and store bind their parameters
 * through bind, which writes the five non-key columns in FIELDS order; loadInfo and getCollection
 * read rows back through read. A missing plant or workstation is stored as SQL NULL and read back
 * as null. Each write stamps the row with the calling user's ID and the current time.
 */
package obvatia.dal.uhf;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.bl.uhf.UhfReaderConfiguration;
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

/** Persistence for UHFREADERCONFIGURATION: a UHF reader of a plant and the workstation it is attached to. */
@Repository
public class PDUhfReaderConfiguration extends PersistenceDelegate<UhfReaderConfiguration> {

	/**
	 * The column order matters: read takes columns 2 to 6 by position and CREATE binds its
	 * parameters in this order, so a new column must be added in step with both.
	 */
	private static final String FIELDS = "UHFREADERCONFIGURATION_ID, DESCRIPTION, PLANT_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDUhfReaderConfiguration() {
		TABLENAME = "UHFREADERCONFIGURATION";
		TABLENAME_ID = "UHFREADERCONFIGURATION_ID";
		// Six placeholders, one for each FIELDS column.
		CREATE = "insert into UHFREADERCONFIGURATION (" + FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update UHFREADERCONFIGURATION set DESCRIPTION = ?, PLANT_ID = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFREADERCONFIGURATION_ID = ?";
		LOAD = "select " + FIELDS + " from UHFREADERCONFIGURATION where UHFREADERCONFIGURATION_ID = ?";
		REMOVE = "delete from UHFREADERCONFIGURATION where UHFREADERCONFIGURATION_ID = ?";
		// Reads the last writer and write time of one row and locks that row with for update.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from UHFREADERCONFIGURATION where UHFREADERCONFIGURATION_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, UhfReaderConfiguration po, long sysUserID) throws Exception {
		// The ID comes from the table's ID source and is set on the object before the insert runs,
		// so the object keeps it even if the insert then fails.
		po.setID(getTableNextID(TABLENAME));
		stmt.setLong(1, po.getID());
		// The ID takes parameter 1, so bind fills parameters 2 to 6.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UhfReaderConfiguration po, long sysUserID) throws Exception {
		// bind fills parameters 1 to 5 and returns 6, the position of the ID in the where clause.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// If no row was updated, the ID is not in the table; this is reported with vendor code
		// 1403, the same code loadInfo gives for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, UhfReaderConfiguration po, long sysUserID) throws SQLException {
		stmt.setString(idx++, po.getDescription());
		// A missing plant becomes -1, which setID turns into NULL.
		setID(stmt, idx++, po.getPlant() != null ? po.getPlant().getID() : -1);
		setID(stmt, idx++, po.getAttachedWorkstation() != null ? po.getAttachedWorkstation().getID() : -1);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// Returns the next free position: called from 2 it returns 7, and called from 1 it returns
		// 6.
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException {
		// Only positive IDs are bound; 0 and negative values, such as the -1 for a missing link,
		// become NULL.
		if (id > 0) {
			stmt.setLong(idx, id);
		} else {
			stmt.setNull(idx, Types.NUMERIC);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UhfReaderConfiguration po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// The object keeps its own ID; read fills only the other columns.
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, UhfReaderConfiguration po) throws SQLException {
		po.setDescription(rs.getString(2));
		// getLong gives 0 for NULL, so wasNull, checked right after each read, tells a missing
		// plant apart from a real ID.
		long plantID = rs.getLong(3);
		po.setPlant(rs.wasNull() ? null : new Plant(plantID));
		long workstationID = rs.getLong(4);
		po.setAttachedWorkstation(rs.wasNull() ? null : new Workstation(workstationID));
		// Columns 5 and 6 hold the last writer and write time that bind set.
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<UhfReaderConfiguration> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no criteria, or with criteria that give no where clause, all rows are read and
		// nothing is bound.
		String where = sc == null ? null : getSQLWhere(sc);
		List<UhfReaderConfiguration> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from UHFREADERCONFIGURATION"
					+ (where == null ? "" : " where " + where) + " order by UHFREADERCONFIGURATION_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 gives the ID, and read fills the rest.
				UhfReaderConfiguration po = new UhfReaderConfiguration(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer.handle; the list is returned only if that call
			// does not throw.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps the object's property names to columns for selection criteria; any other name gives
		// null.
		switch (property) {
		case "ID": return "UHFREADERCONFIGURATION_ID";
		case "description": return "DESCRIPTION";
		case "plant": return "PLANT_ID";
		case "attachedWorkstation": return "WORKSTATION_ID";
		default: return null;
		}
	}
}
