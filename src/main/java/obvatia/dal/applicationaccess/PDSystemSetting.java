/*
 * Maps SYSTEMSETTING rows, one per plant and setting name, to SystemSetting objects, and copies
 * settings between plants. Writes go through bind and loads through read. loadInfo matches by ID,
 * or by plant and name when the object's ID is 0 or less. The select helper serves getCollection
 * and the plant and group queries, and getSystemSettingMinMapForPlant builds a map keyed by name
 * from them. copySystemSettings and insertSystemSettings together bring a destination plant in
 * line with a source plant: the first sets the values of names both plants have, and the second
 * adds the names the destination lacks.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence for SYSTEMSETTING rows: the settings of each plant, by short name (NAME). A setting
 * is loaded by its id, or by plant and name when it has no id yet.
 */
@Repository
public class PDSystemSetting extends PersistenceDelegate<SystemSetting> {

	/**
	 * read indexes by this order, from the ID at 1 to the timestamp at 11.
	 */
	private static final String COLUMNS = "SS.SYSTEMSETTING_ID, SS.PLANT_ID, SS.NAME, SS.DESCRIPTION, SS.GROUPNAME, SS.DATATYPE, SS.VALUE, "
			+ "SS.USEDASDEFAULT, SS.MAXVALUE, SS.SYSTEMUSER_ID, SS.TIMESTAMP";
	/**
	 * Matches names that contain PATH, DIR or FOLDER in any case. insertSystemSettings tests the
	 * same three words with a regex, so both must change together for the two methods to skip the
	 * same settings.
	 */
	private static final String PATH_SETTING = "(upper(NAME) like '%PATH%' or upper(NAME) like '%DIR%' or upper(NAME) like '%FOLDER%')";

	public PDSystemSetting() {
		CREATE = "insert into SYSTEMSETTING (SYSTEMSETTING_ID, PLANT_ID, NAME, DESCRIPTION, GROUPNAME, DATATYPE, VALUE, USEDASDEFAULT, "
				+ "MAXVALUE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		STORE = "update SYSTEMSETTING set PLANT_ID = ?, NAME = ?, DESCRIPTION = ?, GROUPNAME = ?, DATATYPE = ?, VALUE = ?, USEDASDEFAULT = ?, "
				+ "MAXVALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SYSTEMSETTING_ID = ?";
		// The ID is bound twice. A positive ID matches its own row, and the second test turns the
		// name branch off. An ID of 0 or less turns on the plant-and-name branch: ID -1, plant 3
		// and name X find plant 3's setting X.
		LOAD = "select " + COLUMNS + " from SYSTEMSETTING SS where SS.SYSTEMSETTING_ID = ? or (? <= 0 and SS.PLANT_ID = ? and SS.NAME = ?)";
		REMOVE = "delete from SYSTEMSETTING where SYSTEMSETTING_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, SystemSetting po, long sysUserID) throws Exception {
		// The ID is set on the object only after the insert returns.
		long id = getTableNextID(Transaction.getConnection(), "SYSTEMSETTING");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SystemSetting po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			// No updated row throws an SQLException with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, SystemSetting po, long sysUserID) throws SQLException {
		// The setting must have a plant, because getPlant() is used without a check.
		stmt.setLong(index++, po.getPlant().getID());
		stmt.setString(index++, po.getName());
		stmt.setString(index++, po.getDescription());
		stmt.setString(index++, po.getGroupName());
		stmt.setString(index++, po.getDataType());
		stmt.setString(index++, po.getValue());
		// The flag is stored as Y or N, and read treats any value but Y as false.
		stmt.setString(index++, po.isUsedAsDefault() ? "Y" : "N");
		stmt.setLong(index++, po.getMaxValue());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SystemSetting po) throws Exception {
		stmt.setLong(1, po.getID());
		stmt.setLong(2, po.getID());
		// With no plant, -1 is bound as the plant ID of the name branch.
		stmt.setLong(3, po.getPlant() == null ? -1 : po.getPlant().getID());
		stmt.setString(4, po.getName());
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

	/**
	 * Reads all eleven columns in COLUMNS order, the ID included, so select can start from an
	 * empty SystemSetting.
	 */
	private static void read(ResultSet rs, SystemSetting po) throws SQLException {
		int index = 1;
		po.setID(rs.getLong(index++));
		// A Plant is always created; getLong makes it ID 0 when PLANT_ID is NULL.
		po.setPlant(new Plant(rs.getLong(index++)));
		po.setName(rs.getString(index++));
		po.setDescription(rs.getString(index++));
		po.setGroupName(rs.getString(index++));
		po.setDataType(rs.getString(index++));
		po.setValue(rs.getString(index++));
		po.setUsedAsDefault("Y".equals(rs.getString(index++)));
		po.setMaxValue(rs.getLong(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<SystemSetting> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// where 0=0 lets andWhere append its conditions or nothing; rows come sorted by plant,
		// then by name.
		return select("select " + COLUMNS + " from SYSTEMSETTING SS where 0=0 " + andWhere(sc) + " order by SS.PLANT_ID, SS.NAME", sc);
	}

	private List<SystemSetting> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<SystemSetting> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria values and params are both bound from index 1. Every caller here passes one
			// or the other, never both.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SystemSetting ss = new SystemSetting();
				read(rs, ss);
				list.add(ss);
			}
		} catch (Exception e) {
			// If the handler returns, the settings read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "PLANT_ID": return "SS.PLANT_ID";
		case "name": return "SS.NAME";
		case "groupName": return "SS.GROUPNAME";
		case "description": return "SS.DESCRIPTION";
		// Any other property throws, so criteria can use only plant, name, group name and
		// description.
		default: throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	public List<SystemSetting> getSystemSettingListForPlant(Plant plant) throws ServerArchipelException {
		return select("select " + COLUMNS + " from SYSTEMSETTING SS where SS.PLANT_ID = ? order by SS.NAME", null, plant.getID());
	}

	/** The settings of the plant by name, with their typed values, for the settings cache. */
	public Map<String, SystemSettingMin> getSystemSettingMinMapForPlant(Plant plant) throws ServerArchipelException {
		Map<String, SystemSettingMin> map = new HashMap<>();
		for (SystemSetting ss : getSystemSettingListForPlant(plant)) {
			// Each entry wraps the setting with the server error log. A name that appeared twice
			// would keep the row read last.
			map.put(ss.getName(), new SystemSettingMin(ExceptionHandlerBase.getErrorLog(), ss));
		}
		return map;
	}

	/**
	 * The settings of the group and name (null: any) of the plant, or of all other plants when
	 * shouldExcludeCurrentPlant is set.
	 */
	public List<SystemSetting> getSystemSettingCollection(long plantID, String groupName, String name, boolean shouldExcludeCurrentPlant)
			throws ServerArchipelException {
		List<Object> params = new ArrayList<>();
		params.add(plantID);
		// shouldExcludeCurrentPlant flips the plant test to <>, which returns the settings of
		// every other plant.
		String sql = "select " + COLUMNS + " from SYSTEMSETTING SS where " + (shouldExcludeCurrentPlant ? "SS.PLANT_ID <> ?" : "SS.PLANT_ID = ?");
		// Each non-null filter adds its condition and its param in the same order, which keeps
		// placeholders and params aligned: group A with a null name gives the params [plantID, A].
		if (groupName != null) {
			sql += " and SS.GROUPNAME = ?";
			params.add(groupName);
		}
		if (name != null) {
			sql += " and SS.NAME = ?";
			params.add(name);
		}
		return select(sql + " order by SS.PLANT_ID, SS.NAME", null, params.toArray());
	}

	/** Gives the destination plant the values of the source plant's settings (path settings left out when asked). */
	public void copySystemSettings(long sourcePlantID, long destinationPlantID, boolean excludePathSettings) throws ServerArchipelException {
		// Updates only destination names that the exists test finds in the source, so a name
		// missing from the source keeps its value instead of becoming NULL. The source ID is bound
		// twice, once for the subquery and once for exists. TIMESTAMP takes the database clock,
		// and SYSTEMUSER_ID stays as it was.
		execute("update SYSTEMSETTING D set VALUE = (select S.VALUE from SYSTEMSETTING S where S.PLANT_ID = ? and S.NAME = D.NAME), "
				+ "TIMESTAMP = CURRENT_TIMESTAMP where D.PLANT_ID = ? and exists (select 1 from SYSTEMSETTING S where S.PLANT_ID = ? and S.NAME = D.NAME)"
				+ (excludePathSettings ? " and not " + PATH_SETTING : ""), sourcePlantID, destinationPlantID, sourcePlantID);
	}

	/** Adds to the destination plant the source plant's settings that it does not have. */
	public void insertSystemSettings(long sourcePlantID, long destinationPlantID, boolean excludePathSettings) throws ServerArchipelException {
		for (SystemSetting ss : getSystemSettingListForPlant(new Plant(sourcePlantID))) {
			// The same three-word test as PATH_SETTING, done in Java.
			if (excludePathSettings && ss.getName().toUpperCase().matches(".*(PATH|DIR|FOLDER).*")) continue;
			// A name the destination already has is skipped, so a second run adds nothing.
			if (!getSystemSettingCollection(destinationPlantID, null, ss.getName(), false).isEmpty()) continue;
			// The row read from the source is reused: ID -1 and the destination plant replace its
			// own before create.
			ss.setID(-1);
			ss.setPlant(new Plant(destinationPlantID));
			create(ss);
		}
	}

	/**
	 * Runs one statement with positional params and does not check the update count; errors go to
	 * ExceptionHandlerServer.
	 */
	private void execute(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The criteria's conditions, to append to a query's where clause. */
	private String andWhere(SelectionCriteria sc) {
		String where = getSQLWhere(sc);
		// An empty result keeps the query valid after 0=0. The surrounding spaces keep the clause
		// apart from the text next to it.
		return where == null ? "" : " and " + where + " ";
	}
}
