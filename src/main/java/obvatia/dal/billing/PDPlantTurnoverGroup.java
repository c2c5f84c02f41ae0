/*
 * Maps plant-to-turnover-group links between PlantTurnoverGroup objects and PLANTTURNOVERGROUP
 * rows. The SQL is set up in the constructor and run by the inherited PersistenceDelegate
 * machinery. Reads go through getCollectionWhere and readDataIntoObject, which fill an object from
 * column 2 on, after its ID. Writes go through createOrStore, which binds the same columns in the
 * order CREATE and STORE list them. A single link is loaded by its plant and turnover group rather
 * than by its own ID, and two helpers delete or count links directly through DbUtils.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.PlantTurnoverGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists PlantTurnoverGroup objects in PLANTTURNOVERGROUP.
 */
@Repository
public class PDPlantTurnoverGroup extends PersistenceDelegate<PlantTurnoverGroup> {

	/**
	 * The statement strings fill fields inherited from PersistenceDelegate. Their column order is
	 * the one readDataIntoObject and createOrStore depend on, so a column added here must be added
	 * at the same place in both.
	 */
	public PDPlantTurnoverGroup() {
		TABLENAME = "PLANTTURNOVERGROUP";
		TABLENAME_ID = "PLANTTURNOVERGROUP_ID";
		TABLE_FIELDS = "PLANTTURNOVERGROUP_ID, PLANT_ID, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PLANTTURNOVERGROUP (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update PLANTTURNOVERGROUP set PLANT_ID = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTTURNOVERGROUP_ID = ?";
		// LOAD finds the link by plant and turnover group, not by PLANTTURNOVERGROUP_ID, so
		// loadInfo binds those two and takes the ID from the row.
		LOAD = "select " + TABLE_FIELDS + " from PLANTTURNOVERGROUP where PLANT_ID = ? and TURNOVERGROUP_ID = ?";
		REMOVE = "delete from PLANTTURNOVERGROUP where PLANTTURNOVERGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLANTTURNOVERGROUP where PLANTTURNOVERGROUP_ID = ? for update";
	}

	@Override
	public List<PlantTurnoverGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria, or one whose clause is blank, becomes null. The query then gets no
		// empty where and no markers are bound.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<PlantTurnoverGroup> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PlantTurnoverGroup> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from PLANTTURNOVERGROUP" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PLANTTURNOVERGROUP_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit params take precedence over the criteria: when any are passed, the
			// criteria's values are not bound.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID; the data columns start at 2.
				PlantTurnoverGroup obj = new PlantTurnoverGroup(rs.getLong(1));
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
	 * A null PLANT_ID or TURNOVERGROUP_ID gives a null reference, because wasNull is tested right
	 * after each getLong, which returns 0 for null. Otherwise the reference holds only the ID.
	 * Returns idx + 4.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, PlantTurnoverGroup obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setPlant(rs.wasNull() ? null : new Plant(refID)); }
		{ long refID = rs.getLong(idx++); obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(refID)); }
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PlantTurnoverGroup obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantTurnoverGroup obj) throws Exception {
		ResultSet rs = null;
		try {
			// Both references must be set; a null plant or turnover group fails here, before the
			// query runs.
			stmt.setLong(1, obj.getPlant().getID());
			stmt.setLong(2, obj.getTurnoverGroup().getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No matching row is reported as an SQLException with vendor code 1403, the same
				// one createOrStore raises for an update that hits no row.
				throw new SQLException("", "", 1403);
			}
			obj.setID(rs.getLong(1));
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds CREATE's markers (ID first) or STORE's (ID last, in the where) in one pass, so the
	 * bind order must follow TABLE_FIELDS and the STORE column list. On create, an ID of 0 or less
	 * is replaced by the next table ID before binding, so an ID the caller set beforehand is kept.
	 */
	private long createOrStore(PreparedStatement stmt, PlantTurnoverGroup obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "PLANTTURNOVERGROUP"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getPlant() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getPlant().getID());
		}
		if (obj.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getTurnoverGroup().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// The same instant goes to the row and, once the write has succeeded, to the object, so
		// both carry the same timestamp.
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row means the ID no longer exists and is raised as an error;
		// an insert is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// User and timestamp are copied to the object only after executeUpdate returned, so a
		// failed write leaves the object as it was.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, PlantTurnoverGroup obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PlantTurnoverGroup obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps criteria property names to columns; any other name yields null.
		switch (property) {
			case "ID": return "PLANTTURNOVERGROUP_ID";
			case "plant": return "PLANT_ID";
			case "turnoverGroup": return "TURNOVERGROUP_ID";
			default: return null;
		}
	}

	/** Removes the turnover group from the plant, and with the flag its employees' links to it. */
	public void removePlantTurnoverGroup(long plantID, long turnoverGroupID, boolean deleteEmployeeTurnoverGroups) throws ServerArchipelException {
		if (deleteEmployeeTurnoverGroups) {
			// Employee links are deleted first and only for employees of this plant, so links of
			// the same turnover group at other plants stay.
			DbUtils.update("delete from EMPLOYEETURNOVERGROUP where TURNOVERGROUP_ID = ? and EMPLOYEE_ID in (select EMPLOYEE_ID from EMPLOYEE where PLANT_ID = ?)", turnoverGroupID, plantID);
		}
		DbUtils.update("delete from PLANTTURNOVERGROUP where PLANT_ID = ? and TURNOVERGROUP_ID = ?", plantID, turnoverGroupID);
	}

	/**
	 * Counts employee links to the turnover group across all plants, not just one.
	 */
	public boolean hasEmployeeTurnOverGroup(long turnoverGroupID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from EMPLOYEETURNOVERGROUP where TURNOVERGROUP_ID = ?", turnoverGroupID) > 0;
	}

}
