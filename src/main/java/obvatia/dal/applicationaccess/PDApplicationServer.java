/*
 * Registers application servers by host name and port, and keeps their hardware keys and
 * timestamps. It is also the data access point for settings and look-ups across the whole
 * database. Entity rows (in COLUMNS order) go through read and queryServers. Every other query is
 * built on three helpers: rows copies a whole result into Object arrays, first takes the first
 * cell of that result, and update runs a statement and ignores its row count. All of them bind
 * positional parameters with setObject, and marks builds the matching marker list for IN clauses.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PlantInfo;
import obvatia.bl.VersionDto;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.DTODBDatabaseConsistencyCheck;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.DatabaseSettings;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.util.SelectionCriteria;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the registered application servers (APPLICATIONSERVER) and the database wide
 * look-ups made at start and login: DATABASESETTINGS, GLOBALSETTINGS, plants, languages, business
 * units and workstations, the licensed dialogs and the consistency checks, and generic reads of one
 * column of a table by key columns.
 */
@Repository
public class PDApplicationServer extends PersistenceDelegate<ApplicationServer> {

	/** The hardware key a server has before its licence key is known (ServerMgr's default). */
	private static final String DUMMY_KEY = "22222120DC0B";

	/**
	 * Column order for read: 1 ID, 2 SERVERNAME, 3 SERVERPORT, 4 SERVERKEY, 5 ACTIVE, 6
	 * SYSTEMUSER_ID, 7 TIMESTAMP.
	 */
	private static final String COLUMNS = "T.APPLICATIONSERVER_ID, T.SERVERNAME, T.SERVERPORT, T.SERVERKEY, T.ACTIVE, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDApplicationServer() {
		CREATE = "insert into APPLICATIONSERVER (APPLICATIONSERVER_ID, SERVERNAME, SERVERPORT, SERVERKEY, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update APPLICATIONSERVER set SERVERNAME = ?, SERVERPORT = ?, SERVERKEY = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where APPLICATIONSERVER_ID = ?";
		LOAD = "select " + COLUMNS + " from APPLICATIONSERVER T where T.APPLICATIONSERVER_ID = ?";
		REMOVE = "delete from APPLICATIONSERVER where APPLICATIONSERVER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ApplicationServer po, long sysUserID) throws Exception {
		// The new key comes from getTableNextID before the insert and is bound at index 1.
		long id = getTableNextID(Transaction.getConnection(), "APPLICATIONSERVER");
		stmt.setLong(1, id);
		stmt.setString(2, po.getServerName());
		stmt.setInt(3, po.getServerPort());
		stmt.setString(4, po.getServerKey());
		// ACTIVE is written as 'Y' or 'N'. When reading, anything but 'N', NULL included, counts
		// as active.
		stmt.setString(5, po.isActive() ? "Y" : "N");
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ApplicationServer po, long sysUserID) throws Exception {
		stmt.setString(1, po.getServerName());
		stmt.setInt(2, po.getServerPort());
		stmt.setString(3, po.getServerKey());
		stmt.setString(4, po.isActive() ? "Y" : "N");
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(7, po.getID());
		// Zero updated rows means no server has that ID. It is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ApplicationServer po) throws Exception {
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

	private void read(ResultSet rs, ApplicationServer po) throws SQLException {
		// This read sets the ID from column 1 because queryServers builds its objects without one.
		po.setID(rs.getLong(1));
		po.setServerName(rs.getString(2));
		po.setServerPort(rs.getInt(3));
		po.setServerKey(rs.getString(4));
		po.setActive(!"N".equals(rs.getString(5)));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
	}

	@Override
	public List<ApplicationServer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// The criteria are passed only when they produce a WHERE clause, because queryServers
		// binds any criteria that are not null.
		return queryServers("select " + COLUMNS + " from APPLICATIONSERVER T" + (where == null ? "" : " where " + where)
				+ " order by T.SERVERNAME, T.SERVERPORT", where == null ? null : sc);
	}

	/** The server registered under the host name and port, else null. */
	public ApplicationServer getRegisteredServer(String hostName, int serverPort) throws ServerArchipelException {
		// Name and port are the two markers. If several rows match, the first one returned wins;
		// no order is given.
		List<ApplicationServer> list = queryServers("select " + COLUMNS + " from APPLICATIONSERVER T where T.SERVERNAME = ? and T.SERVERPORT = ?",
				null, hostName, serverPort);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Sets the ID (and the stored values) of the row registered under the server's name and port; leaves it as it is when none. */
	public void getRegisteredServer(ApplicationServer as) throws ServerArchipelException {
		// Copies only the ID, the active flag and the timestamp. The name, port and key of as stay
		// as the caller gave them.
		ApplicationServer registered = getRegisteredServer(as.getServerName(), as.getServerPort());
		if (registered != null) {
			as.setID(registered.getID());
			as.setActive(registered.isActive());
			as.setTimestamp(registered.getTimestamp());
		}
	}

	/**
	 * The active servers that may be added to a cluster: type 0 all of them, any other type only
	 * those that are not in a cluster yet.
	 */
	public ArrayList<ApplicationServer> getAllAvailableApplicationServersForCluster(int type) throws ServerArchipelException {
		// Type 0 adds no filter, so servers already in a cluster are listed too. Any other type, 1
		// for example, drops every server that has an APPSERVERCLUSTERCONTENT row.
		return queryServers("select " + COLUMNS + " from APPLICATIONSERVER T where (T.ACTIVE is null or T.ACTIVE <> 'N')"
				+ (type == 0 ? "" : " and not exists (select 1 from APPSERVERCLUSTERCONTENT C where C.APPLICATIONSERVER_ID = T.APPLICATIONSERVER_ID)")
				+ " order by T.SERVERNAME, T.SERVERPORT", null);
	}

	/** The hardware keys of the active servers (a list the caller may change). */
	public List<String> getActiveApplicationServers() throws ServerArchipelException {
		List<String> keys = new ArrayList<>();
		// NULL in ACTIVE counts as active, consistent with read.
		for (Object[] row : rows("select SERVERKEY from APPLICATIONSERVER where ACTIVE is null or ACTIVE <> 'N'")) {
			keys.add((String) row[0]);
		}
		return keys;
	}

	public void updateServerTimestamp(long applicationServerId) throws ServerArchipelException {
		// Only TIMESTAMP is changed, not SYSTEMUSER_ID. An unknown ID updates nothing and raises
		// nothing, because update ignores the row count.
		update("update APPLICATIONSERVER set TIMESTAMP = ? where APPLICATIONSERVER_ID = ?", Timestamp.valueOf(LocalDateTime.now()), applicationServerId);
	}

	public void updateApplicationServerHardwareKey(long applicationServerId, String hardwareKey) throws ServerArchipelException {
		update("update APPLICATIONSERVER set SERVERKEY = ? where APPLICATIONSERVER_ID = ?", hardwareKey, applicationServerId);
	}

	public void deleteAllApplicationServersWithDummyKey() throws ServerArchipelException {
		// Removes every server row still carrying DUMMY_KEY, whatever its name or port.
		update("delete from APPLICATIONSERVER where SERVERKEY = ?", DUMMY_KEY);
	}

	/** The database version stored in DATABASESETTINGS (major.minor.revision.build). */
	public VersionDto fillDatabaseVersion() throws ServerArchipelException {
		Object version = first("select DBVERSION from DATABASESETTINGS");
		// A missing settings row gives null. The value is turned into text first, so a numeric
		// column and a character column are both handed to VersionDto.parse as a string.
		return version == null ? null : VersionDto.parse(version.toString(), null);
	}

	/** The version of the database product, read from the connection. */
	public VersionDto fillOracleVersion() throws ServerArchipelException {
		try {
			DatabaseMetaData md = Transaction.getConnection().getMetaData();
			// Only the major and minor numbers come from the driver metadata; revision and build
			// are fixed at "0".
			return new VersionDto(String.valueOf(md.getDatabaseMajorVersion()), String.valueOf(md.getDatabaseMinorVersion()), "0", "0", null);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/** Stores the server's default locale as the database's locale when none is stored yet. */
	public void checkDatabaseSettingsNlsTerritory() {
		try {
			// The WHERE clause makes this a no-op once a locale is stored, so repeated calls
			// change nothing. The stored form is a language tag such as en-US.
			update("update DATABASESETTINGS set LOCALE = ? where LOCALE is null", Locale.getDefault().toLanguageTag());
		} catch (ServerArchipelException e) {
			// A failure is logged and not rethrown, so the caller carries on.
			ExceptionHandlerServer.addToLogOnly("Database locale not set: " + e.getMessage());
		}
	}

	/** The count given by the caller's count statement. */
	public long getResult(String sqlCountStatement) throws ServerArchipelException {
		Object count = first(sqlCountStatement);
		// Reads the first column of the first row. No row or a NULL gives 0, and any other cell
		// must be a Number or the cast fails.
		return count == null ? 0 : ((Number) count).longValue();
	}

	public void fillTimezoneInPlantTable(String timezone) throws ServerArchipelException {
		// Fills only plants that have no time zone; values already stored are kept.
		update("update PLANT set TIMEZONE = ? where TIMEZONE is null", timezone);
	}

	public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() throws ServerArchipelException {
		DatabaseSettingsLoggingInfo dsli = new DatabaseSettingsLoggingInfo();
		// Only the exact value 'Y' enables logging; NULL, 'N' or a missing row disable it.
		dsli.setLogDBSessionAppServer("Y".equals(first("select LOGDBSESSIONAPPSERVER from DATABASESETTINGS")));
		return dsli;
	}

	public void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo dsli) {
		try {
			// Has no WHERE clause, so every DATABASESETTINGS row is updated; a failure is only
			// logged.
			update("update DATABASESETTINGS set LOGDBSESSIONAPPSERVER = ?", dsli.isLogDBSessionAppServer() ? "Y" : "N");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.addToLogOnly("Database logging settings not stored: " + e.getMessage());
		}
	}

	/** The system user with the lowest ID. */
	public SysUserProfile getFirstSysUserID() throws ServerArchipelException {
		// min over an empty SYSTEMUSER table yields NULL, which becomes ID 0.
		Object id = first("select min(SYSTEMUSER_ID) from SYSTEMUSER");
		return new SysUserProfile(id == null ? 0 : ((Number) id).longValue());
	}

	public void testDatabaseConnection() throws SQLException {
		PreparedStatement stmt = null;
		try {
			// An SQLException propagates directly here and does not pass through
			// ExceptionHandlerServer. The result set is closed at once because only reaching the
			// database matters.
			stmt = Transaction.getConnection().prepareStatement("select 1 from DUAL");
			stmt.executeQuery().close();
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateDatabaseEnvironmentSetting(String environment) {
		try {
			update("update DATABASESETTINGS set ENVIRONMENTNAME = ?", environment);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.addToLogOnly("Environment not stored: " + e.getMessage());
		}
	}

	public String getMessageAtLogin() throws ServerArchipelException {
		return (String) first("select MESSAGEATLOGIN from DATABASESETTINGS");
	}

	public void updateReportServerSSLConnection(boolean enableSSL) {
		try {
			update("update DATABASESETTINGS set REPORTSERVERSSL = ?", enableSSL ? "Y" : "N");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.addToLogOnly("Report server SSL setting not stored: " + e.getMessage());
		}
	}

	public boolean retrieveReportServerSSLConnection() {
		try {
			// Anything but 'Y' reads as false, and so does any failure, which is not propagated.
			return "Y".equals(first("select REPORTSERVERSSL from DATABASESETTINGS"));
		} catch (ServerArchipelException e) {
			return false;
		}
	}

	public DatabaseSettings getDatabaseSettings() throws ServerArchipelException {
		// Indices into r follow this select's column order, so a new column belongs at the end, or
		// every later index has to shift.
		List<Object[]> list = rows("select CODE, SERVERLANCODE, MENULANCODE, REFERENCEYEAR, REFERENCEWEEK, ABSHOMEPAGE, OVERALLUNIQUEGARMENTID, "
				+ "OVERALLUNIQUERESIDENTIALID, LOCALE, TIMEZONE, ENVIRONMENTNAME, TABLESPACENAME, DATATABLESPACENAME, ENVIRONMENTSTAGE, "
				+ "SCANSLOGGING, JWTPUBLICKEY, JWTPRIVATEKEY from DATABASESETTINGS");
		// Only the first row is used; an empty table gives null rather than an object filled with
		// defaults.
		if (list.isEmpty()) {
			return null;
		}
		Object[] r = list.get(0);
		DatabaseSettings ds = new DatabaseSettings();
		ds.setDatabaseSettingsCode((String) r[0]);
		ds.setDatabaseSettingsServerLanCode((String) r[1]);
		ds.setDatabaseSettingsMenuLanCode((String) r[2]);
		// NULL numbers become 0, and the flag columns below are true only for 'Y'.
		ds.setDatabaseSettingsReferenceYear(r[3] == null ? 0 : ((Number) r[3]).intValue());
		ds.setDatabaseSettingsReferenceWeek(r[4] == null ? 0 : ((Number) r[4]).intValue());
		ds.setDatabaseSettingsABSHomePage((String) r[5]);
		ds.setDatabaseSettingsOverAllUniqueGarmentID("Y".equals(r[6]));
		ds.setDatabaseSettingsOverAllUniqueResidentialID("Y".equals(r[7]));
		ds.setDatabaseSettingsLocale((String) r[8]);
		ds.setDatabaseSettingsTimeZone((String) r[9]);
		ds.setDatabaseSettingsEnvironmentName((String) r[10]);
		ds.setDatabaseSettingsTablespaceName((String) r[11]);
		ds.setDatabaseSettingsDataTblspaceName((String) r[12]);
		ds.setDatabaseSettingsEnvironmentStage((String) r[13]);
		ds.setScansLoggingEnabled("Y".equals(r[14]));
		ds.setJwtPublicKey((String) r[15]);
		ds.setJwtPrivateKey((String) r[16]);
		return ds;
	}

	public void fillJwtKeysInDatabaseSettings(String jwtPublicKey, String jwtPrivateKey) throws ServerArchipelException {
		// Has no WHERE clause, so both keys are written to every DATABASESETTINGS row.
		update("update DATABASESETTINGS set JWTPUBLICKEY = ?, JWTPRIVATEKEY = ?", jwtPublicKey, jwtPrivateKey);
	}

	/** The value of the GLOBALSETTINGS row of the name, else null. */
	public Object getGlobalSettingsValue(String globalSettingsName) throws ServerArchipelException {
		// Returns the raw JDBC object, so its Java type depends on the column and the driver; a
		// missing name gives null.
		return first("select SETTINGVALUE from GLOBALSETTINGS where SETTINGNAME = ?", globalSettingsName);
	}

	/** Sets inactive the plants that the licence does not hold. */
	public void setInactivePlants(LicInfo licInfo) throws ServerArchipelException {
		List<Object> codes = new ArrayList<>();
		for (PlantInfo plant : licInfo.getPlants()) {
			codes.add(plant.getCode());
		}
		// A licence without plants makes every plant inactive. With two codes, for example, the
		// statement becomes CODE not in (?, ?). Plants that the licence holds are not reactivated
		// here.
		if (codes.isEmpty()) {
			update("update PLANT set ACTIVE = 'N'");
		} else {
			update("update PLANT set ACTIVE = 'N' where CODE not in (" + marks(codes.size()) + ")", codes.toArray());
		}
	}

	/** The language of the code, else null. */
	public Language getLanguage(String code) throws ServerArchipelException {
		List<Object[]> list = rows("select LANGUAGE_ID, CODE, DESCRIPTION, LEGACYLANGUAGECODE, TRANSLATEDESCRIPTION, USEFORSYSTEMUSER from LANGUAGES where CODE = ?", code);
		if (list.isEmpty()) {
			return null;
		}
		Object[] r = list.get(0);
		// A NULL ID becomes 0; only the first row with the code is used.
		Language lang = new Language(r[0] == null ? 0 : ((Number) r[0]).longValue());
		lang.setCode((String) r[1]);
		lang.setDescription((String) r[2]);
		lang.setLegacyLanguageCode((String) r[3]);
		lang.setTranslateDescription("Y".equals(r[4]));
		lang.setUseForSystemUser("Y".equals(r[5]));
		return lang;
	}

	/** The language of the code in the licence's language table (LICENSE_LANGUAGES), else null. */
	public Language getLanguageFromHiddenTable(String code) throws ServerArchipelException {
		List<Object[]> list = rows("select LICENSE_LANGUAGE_ID, CODE from LICENSE_LANGUAGES where CODE = ?", code);
		if (list.isEmpty()) {
			return null;
		}
		// Only the ID and the code are filled; the other language fields stay at their defaults.
		Language lang = new Language(list.get(0)[0] == null ? 0 : ((Number) list.get(0)[0]).longValue());
		lang.setCode((String) list.get(0)[1]);
		return lang;
	}

	/** The plant of the code; one with ID 0 when there is none. */
	public Plant getPlant(String code) throws ServerArchipelException {
		Object id = first("select PLANT_ID from PLANT where CODE = ?", code);
		// The code is kept as passed, even when no plant has it.
		return new Plant(id == null ? 0 : ((Number) id).longValue(), code);
	}

	/** The workstation of the description (its ID only), else null. */
	public Workstation getExistingWorkstation(String description) throws ServerArchipelException {
		Object id = first("select WORKSTATION_ID from WORKSTATION where DESCRIPTION = ?", description);
		// Only the ID is loaded, and it comes from the first row when several workstations share
		// the description.
		return id == null ? null : new Workstation(((Number) id).longValue());
	}

	public ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin(List<Long> plantIDs) throws ServerArchipelException {
		ArrayList<DTOBusinessUnit> list = new ArrayList<>();
		// Returning early avoids an empty IN list, which marks(0) would produce.
		if (plantIDs.isEmpty()) {
			return list;
		}
		for (Object[] r : rows("select BUSINESSUNIT_ID, CODE, DESCRIPTION, PLANT_ID from BUSINESSUNIT where PLANT_ID in (" + marks(plantIDs.size())
				+ ") order by CODE", plantIDs.toArray())) {
			DTOBusinessUnit bu = new DTOBusinessUnit(((Number) r[0]).longValue());
			bu.setCode((String) r[1]);
			bu.setDescription((String) r[2]);
			// A business unit without a plant gets plant ID 0.
			bu.setPlantID(r[3] == null ? 0 : ((Number) r[3]).longValue());
			list.add(bu);
		}
		return list;
	}

	public ArrayList<DTOCode> getAllWorkstationsForLogin() throws ServerArchipelException {
		ArrayList<DTOCode> list = new ArrayList<>();
		for (Object[] r : rows("select WORKSTATION_ID, CODE, DESCRIPTION from WORKSTATION order by CODE")) {
			// Ordered by code; each entry holds ID, code and description.
			list.add(new DTOCode(((Number) r[0]).longValue(), (String) r[1], (String) r[2]));
		}
		return list;
	}

	/**
	 * Sets inactive the dialogs whose codes the licence does not hold and active those it holds.
	 * licensedCodes is the list of quoted codes (",'A','B'") built by the caller; the delivery note
	 * dialogs (code starting with DeliveryNote) stay active when the licence holds DeliveryNote.
	 */
	public void updateWithInactiveDialogsThatDoNotHaveLicense(boolean isDeliveryNote, StringBuilder licensedCodes) throws ServerArchipelException {
		List<Object> codes = new ArrayList<>();
		// ",'A','B'" splits into "", "'A'" and "'B'". The empty piece is dropped and the quotes
		// are stripped, giving A and B, which are bound as two markers. Unquoted pieces are kept
		// as they are.
		for (String code : licensedCodes.toString().split(",")) {
			String c = code.trim();
			if (c.length() > 1 && c.startsWith("'") && c.endsWith("'")) {
				codes.add(c.substring(1, c.length() - 1));
			} else if (!c.isEmpty()) {
				codes.add(c);
			}
		}
		// With no codes, the IN list holds one literal instead of markers, which keeps the
		// statement valid. Every dialog is then set inactive, except the delivery note dialogs
		// when the flag is set.
		String inList = codes.isEmpty() ? "''" : marks(codes.size());
		// The exclusion applies only to the deactivation. Delivery note dialogs that are not in
		// the list keep whatever flag they had.
		String keep = isDeliveryNote ? " and CODE not like 'DeliveryNote%'" : "";
		// Both statements use the same markers, so the same params are bound once for each
		// statement.
		Object[] params = codes.isEmpty() ? new Object[0] : codes.toArray();
		update("update DIALOGS set ACTIVE = 'N' where CODE not in (" + inList + ")" + keep, params);
		// Together the two updates leave every listed code at 'Y' and every other code at 'N',
		// apart from the delivery note exception.
		update("update DIALOGS set ACTIVE = 'Y' where CODE in (" + inList + ")", params);
	}

	/** Deletes the flag options of the inactive dialogs. */
	public void deleteFromFlagOptions() throws ServerArchipelException {
		// Acts on the ACTIVE flags as they stand, so it reflects the last licence update run
		// before it.
		update("delete from FLAGOPTIONS where DIALOG_ID in (select DIALOG_ID from DIALOGS where ACTIVE = 'N')");
	}

	public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() throws ServerArchipelException {
		ArrayList<DTODBDatabaseConsistencyCheck> list = new ArrayList<>();
		for (Object[] r : rows("select DBCONSISTENCYCHECK_ID, DESCRIPTION, STATUS, LASTRUN, CORRECTIONSQL from DBCONSISTENCYCHECK order by DBCONSISTENCYCHECK_ID")) {
			DTODBDatabaseConsistencyCheck check = new DTODBDatabaseConsistencyCheck(((Number) r[0]).longValue());
			check.setDescription((String) r[1]);
			check.setStatus((String) r[2]);
			check.setLastRun((Timestamp) r[3]);
			// A check counts as fixable when it has any CORRECTIONSQL; the SQL itself is not
			// loaded.
			check.setABSFixable(r[4] != null);
			list.add(check);
		}
		return list;
	}

	/** The number of rows of the table, of those whose column has the value when a column is given. */
	public long getNumberOfLines(String table, String column, String value) throws ServerArchipelException {
		// Table and column are placed into the SQL text as given, so they must be identifiers;
		// only the value is bound as a parameter.
		Object count = column == null ? first("select count(*) from " + table)
				: first("select count(*) from " + table + " where " + column + " = ?", value);
		return count == null ? 0 : ((Number) count).longValue();
	}

	/**
	 * The value of the column in the rowNum-th row (1 based) of the table whose key columns have the
	 * values; ExhaustedResultSetException when there is no such row.
	 */
	public Object getObjectByCode(String table, String column, int rowNum, String[] keyColumns, Object[] keyValues) throws ServerArchipelException {
		// Column X, table T and keys {CODE, PLANT_ID} give: select X from T where CODE = ? and
		// PLANT_ID = ?. keyValues must match keyColumns in number and order.
		StringBuilder sql = new StringBuilder("select ").append(column).append(" from ").append(table);
		for (int i = 0; i < keyColumns.length; i++) {
			sql.append(i == 0 ? " where " : " and ").append(keyColumns[i]).append(" = ?");
		}
		List<Object[]> list = rows(sql.toString(), keyValues);
		// All matching rows are read, in no set order. For example, rowNum 2 with a single match
		// throws.
		if (list.size() < rowNum) {
			throw new ExhaustedResultSetException("No " + column + " of " + table + " found");
		}
		return list.get(rowNum - 1)[0];
	}

	/** getObjectByCode for an ID column. */
	public long getIdByCode(String table, String column, int rowNum, String[] keyColumns, Object[] keyValues) throws ServerArchipelException {
		Object id = getObjectByCode(table, column, rowNum, keyColumns, keyValues);
		// A NULL value gives 0; any other value must be a Number.
		return id == null ? 0 : ((Number) id).longValue();
	}

	private static String marks(int count) {
		// marks(3) gives "?, ?, ?", while marks(0) gives an empty string, so callers handle empty
		// lists first.
		return String.join(", ", Collections.nCopies(count, "?"));
	}

	private ArrayList<ApplicationServer> queryServers(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		ArrayList<ApplicationServer> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria markers come first; params then start at index 1, so a call gives one or
			// the other, never both.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// No ID is passed in here; read sets it from column 1.
				ApplicationServer po = new ApplicationServer();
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

	private List<Object[]> rows(String sql, Object... params) throws ServerArchipelException {
		List<Object[]> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			bind(stmt, params);
			rs = stmt.executeQuery();
			// The column count comes from the result metadata, so any select works. Each cell is
			// copied with getObject, so its type is the driver's default mapping.
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = rs.getObject(i + 1);
				}
				list.add(row);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private Object first(String sql, Object... params) throws ServerArchipelException {
		List<Object[]> list = rows(sql, params);
		// Returns null both when there is no row and when the first cell is NULL, and callers
		// cannot tell the two apart.
		return list.isEmpty() ? null : list.get(0)[0];
	}

	private void update(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			bind(stmt, params);
			// The affected row count is ignored, so matching no row is not an error here, unlike
			// in store.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private static void bind(PreparedStatement stmt, Object[] params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			// Markers are numbered from 1 in array order.
			stmt.setObject(i + 1, params[i]);
		}
	}
}
