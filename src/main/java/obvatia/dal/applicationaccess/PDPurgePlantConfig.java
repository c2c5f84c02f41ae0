/*
 * Maps PurgePlantConfig objects to PURGEPLANTCONFIG rows, each linking a plant and a purge table
 * to a retention in weeks. The constructor sets the inherited CREATE, STORE, LOAD and REMOVE
 * statements. create, store and loadInfo bind or read them through the shared bind and read
 * helpers, which follow COLUMNS after the id. Plant and purge table are held as id-only
 * references; a null reference is stored as SQL NULL and read back as null. select backs
 * getCollection and getUnique, while the plant-wide delete and the plant listing go through PDMenu
 * helpers.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PurgePlantConfig;
import obvatia.bl.applicationaccess.PurgeTable;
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

/** Persistence for PURGEPLANTCONFIG rows: how many weeks of a purge table's rows a plant keeps. */
@Repository
public class PDPurgePlantConfig extends PersistenceDelegate<PurgePlantConfig> {

	protected static final String COLUMNS = "T.PURGEPLANTCONFIG_ID, T.PLANT_ID, T.PURGETABLE_ID, T.NUMBEROFWEEKSTOKEEP, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDPurgePlantConfig() {
		CREATE = "insert into PURGEPLANTCONFIG (PURGEPLANTCONFIG_ID, PLANT_ID, PURGETABLE_ID, NUMBEROFWEEKSTOKEEP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update PURGEPLANTCONFIG set PLANT_ID = ?, PURGETABLE_ID = ?, NUMBEROFWEEKSTOKEEP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURGEPLANTCONFIG_ID = ?";
		LOAD = "select " + COLUMNS + " from PURGEPLANTCONFIG T where T.PURGEPLANTCONFIG_ID = ?";
		REMOVE = "delete from PURGEPLANTCONFIG where PURGEPLANTCONFIG_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PurgePlantConfig po, long sysUserID) throws Exception {
		// The id is set on the object only after the insert succeeds.
		long id = getTableNextID(Transaction.getConnection(), "PURGEPLANTCONFIG");
		stmt.setLong(1, id);
		// Placeholder 1 is the id; bind fills PLANT_ID through TIMESTAMP at placeholders 2 to 6.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PurgePlantConfig po, long sysUserID) throws Exception {
		// bind returns 6, the placeholder of the where clause's PURGEPLANTCONFIG_ID.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// A missing row is raised as an SQLException with vendor code 1403 rather than ignored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, PurgePlantConfig po, long sysUserID) throws SQLException {
		// A missing plant or purge table is bound as a NUMERIC NULL, so the placeholder count
		// stays the same either way.
		if (po.getPlant() != null) {
			stmt.setLong(index++, po.getPlant().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		if (po.getPurgeTable() != null) {
			stmt.setLong(index++, po.getPurgeTable().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		// The weeks to keep are bound as an int. The timestamp is the server's current local time
		// and is refreshed on every store.
		stmt.setInt(index++, po.getNumberOfWeeksToKeep());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurgePlantConfig po) throws Exception {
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
	protected static void read(ResultSet rs, PurgePlantConfig po) throws SQLException {
		// Reading starts past column 1, the id, which loadInfo already holds and select passes to
		// the constructor.
		int index = 2;
		long plantID = rs.getLong(index++);
		// getLong gives 0 for SQL NULL, so wasNull is checked to tell a missing plant from plant
		// id 0; the same holds for the purge table below.
		po.setPlant(rs.wasNull() ? null : new Plant(plantID));
		long purgeTableID = rs.getLong(index++);
		po.setPurgeTable(rs.wasNull() ? null : new PurgeTable(purgeTableID));
		po.setNumberOfWeeksToKeep(rs.getInt(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<PurgePlantConfig> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Without criteria no where clause is added, and every row is returned in id order.
		return select("select " + COLUMNS + " from PURGEPLANTCONFIG T" + (where == null ? "" : " where " + where) + " order by T.PURGEPLANTCONFIG_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<PurgePlantConfig> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PurgePlantConfig> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sc != null) {
				// Criteria values are bound first; explicit params are bound by position from 1.
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PurgePlantConfig po = new PurgePlantConfig(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "plant": return "T.PLANT_ID";
		case "purgeTable": return "T.PURGETABLE_ID";
		case "numberOfWeeksToKeep": return "T.NUMBEROFWEEKSTOKEEP";
		// This prefixed name maps to the same column as "plant".
		case "purgePlantConfig.plant": return "T.PLANT_ID";
		// Unlisted properties are upper-cased; for example, "systemUserID" becomes
		// "T.SYSTEMUSERID".
		default: return "T." + property.toUpperCase();
		}
	}

	/** The configuration of the purge table for the plant, or null. */
	public PurgePlantConfig getUnique(long plantID, long purgeTableID) throws ServerArchipelException {
		// Null criteria leave the two placeholders to the params: plant id first, then purge table
		// id. The query has no order by, so if several rows match, whichever the database returns
		// first is taken.
		List<PurgePlantConfig> list = select("select " + COLUMNS + " from PURGEPLANTCONFIG T where T.PLANT_ID = ? and T.PURGETABLE_ID = ?", null,
				plantID, purgeTableID);
		return list.isEmpty() ? null : list.get(0);
	}

	public void deleteAllConfigurationsForPlant(long plantID) throws ServerArchipelException {
		// Removes every purge table setting of the plant in one statement, bound to the plant id.
		PDMenu.update("delete from PURGEPLANTCONFIG where PLANT_ID = ?", plantID);
	}

	/** The plants that have a purge configuration, except the given one (the sources a configuration can be copied from). */
	public List<Plant> getAllPlantsForCopyPurgeConfiguration(long plantIdToBeExcluded) throws ServerArchipelException {
		List<Plant> plants = new ArrayList<>();
		// distinct gives one entry per plant, and each Plant carries only its id. A plant with no
		// configuration never appears.
		for (Long id : PDMenu.ids("select distinct PLANT_ID from PURGEPLANTCONFIG where PLANT_ID <> ? order by PLANT_ID", plantIdToBeExcluded)) {
			plants.add(new Plant(id));
		}
		return plants;
	}
}
