/*
 * Maps the DWH_SETTINGS table to DwhSettings objects through JDBC, on the connection that
 * Transaction supplies. The constructor puts the SQL text into inherited statement fields. The
 * create, store and loadInfo hooks bind parameters and read columns by position in the exact order
 * of that text, so a string and its index sequence must change together. getCollection runs its
 * own filtered select, and two helper queries list valid NLS values and format today's date with a
 * mask the caller gives. Each create writes the fixed ID 1.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DwhSettings;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDwhSettings extends PersistenceDelegate<DwhSettings> {

	/**
	 * The placeholder order of each string stored here must match the binding order in
	 * createOrStore and the reading order in loadInfo.
	 */
	public PDDwhSettings() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Reads only the ID, language, system user and timestamp of each row into new DwhSettings
	 * objects, locating them by column position in the select-all query.
	 */
	@Override
	public List<DwhSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DwhSettings> al = null;

		try {
			String sqlStatement = getSQLSelectAll();
			// getSQLWhere gives null when there is no filter. Otherwise its clause follows the
			// constant condition, as in "where 0=0 AND <clause>", and its variables are bound only
			// in that case.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// getFetchSize is only a driver hint used as the starting capacity; a value of 0 still
			// works because the list grows.
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				// The index skips column 1 (the ID) and the three columns before LANGUAGE_ID, which
				// sits in column 5 of the select-all query, so this index must change if the column
				// list changes.
				int index = 1;
				index += 4;
				DwhSettings dwh_settings = new DwhSettings(id);
				long languageId = rs.getLong(index++);
				// getLong returns 0 for a NULL column, so wasNull is what tells a missing
				// LANGUAGE_ID apart from a real 0.
				if (rs.wasNull()) {
					dwh_settings.setLanguage(null);
				} else {
					dwh_settings.setLanguage(new Language(languageId));
				}
				// LOADPIMSYN is skipped; the remaining reads advance by one column each, so they
				// follow the select order as it stands.
				index++;
				dwh_settings.setSystemUserID(rs.getLong(index++));
				dwh_settings.setTimestamp(rs.getTimestamp(index++));
				al.add(dwh_settings);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure the handler runs and the list built so far is returned, which is null if
			// the failure came before the result set was read.
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Expects the statement prepared from the one-record select. It binds the object's ID to the
	 * single placeholder and copies columns 2 to 15 into the object, skipping column 1 because it
	 * repeats the ID. If no row matches, the object is left unchanged and no error is raised.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, DwhSettings po) throws Exception {
		int index = 1;
		DwhSettings dwh_settings = po;
		stmt.setLong(1, dwh_settings.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return;
			}
			index = 2;
			dwh_settings.setYearStartDate(rs.getDate(index++));
			dwh_settings.setNumberOfYears(rs.getInt(index++));
			dwh_settings.setFiscalType(rs.getInt(index++));
			long languageId = rs.getLong(index++);
			if (rs.wasNull()) {
				dwh_settings.setLanguage(null);
			} else {
				dwh_settings.setLanguage(new Language(languageId));
			}
			// Only the exact string Y gives true; N, NULL or any other value gives false.
			dwh_settings.setLoadPimsyn("Y".equals(rs.getString(index++)));
			dwh_settings.setSystemUserID(rs.getLong(index++));
			dwh_settings.setTimestamp(rs.getTimestamp(index++));
			dwh_settings.setPeriodType(rs.getInt(index++));
			dwh_settings.setShortDateFormat(rs.getString(index++));
			dwh_settings.setLongDateFormat(rs.getString(index++));
			dwh_settings.setNlsLanguage(rs.getString(index++));
			dwh_settings.setNlsTeritory(rs.getString(index++));
			dwh_settings.setFiscalWeekOffset(rs.getInt(index++));
			dwh_settings.setFiscalMonthOffset(rs.getInt(index++));

		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Create and store differ only in where the ID goes. The insert takes the ID as parameter 1
	 * and the data as 2 to 15, while the update takes the data as 1 to 14 and the ID as 15. Trace
	 * for store: index starts at 1, the fourteen data binds leave it at 15, and po.getID() is
	 * bound there.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 1;
		int index = 1;
		DwhSettings dwh_settings = (DwhSettings) po;
		if (createOperation) {
			// Create assigns ID 1 to the object before binding it, and the same value is returned.
			dwh_settings.setID(id);
			stmt.setLong(1, dwh_settings.getID());
			index++;
		}
		stmt.setDate(index++, dwh_settings.getYearStartDate());
		stmt.setInt(index++, dwh_settings.getNumberOfYears());
		stmt.setInt(index++, dwh_settings.getFiscalType());
		// The language must be set, because its ID is read with no null check.
		stmt.setLong(index++, dwh_settings.getLanguage().getID());
		stmt.setString(index++, dwh_settings.isLoadPimsyn() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The timestamp comes from the clock at write time, not from the object, and the caller's
		// sysUserID replaces the stored user.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(index++, dwh_settings.getPeriodType());
		stmt.setString(index++, dwh_settings.getShortDateFormat());
		stmt.setString(index++, dwh_settings.getLongDateFormat());
		stmt.setString(index++, dwh_settings.getNlsLanguage());
		stmt.setString(index++, dwh_settings.getNlsTeritory());
		stmt.setInt(index++, dwh_settings.getFiscalWeekOffset());
		stmt.setInt(index++, dwh_settings.getFiscalMonthOffset());
		if (!createOperation) {
			stmt.setLong(index, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row raises SQLException with vendor code 1403; the insert's
		// row count is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, DwhSettings po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, DwhSettings po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Method composes select statement to retrieve all dwh_settings
	 * 
	 * @return String: sql select statement for retrieving all dwh_settings
	 */
	private static String getSQLSelectAll() {
		// getCollection appends " AND " plus its clause straight after 0=0, without checking
		// whether a where exists. This column order also fixes the positions getCollection reads.
		return "select" + " DWH_SETTINGS_ID," + " YEAR_START_DATE," + " NUMBER_OF_YEARS," + " FISCAL_TYPE," + " LANGUAGE_ID," + " LOADPIMSYN," + " SYSTEMUSER_ID," + " TIMESTAMP," + " PERIOD_TYPE, " +
				" SHORT_DATE_FORMAT," + " LONG_DATE_FORMAT," + " NLS_LANGUAGE," + " NLS_TERRITORY," +
				" FISCAL_WEEK_OFFSET," + " FISCAL_MONTH_OFFSET"

				+ " from DWH_SETTINGS where "
				// This condition is required for parameterized SQL query.
				+ "0=0";
	}

	/**
	 * Method composes select statement to retrieve one dwh_settings by provided id
	 * 
	 * @return String: sql select statement for retrieving one dwh_settings by provided id
	 */
	private static String getSQLSelectOneRecord() {
		// The columns repeat the select-all order, and loadInfo reads them by position starting at
		// 2.
		return "select" + " DWH_SETTINGS_ID," + " YEAR_START_DATE," + " NUMBER_OF_YEARS," + " FISCAL_TYPE," + " LANGUAGE_ID," + " LOADPIMSYN," + " SYSTEMUSER_ID," + " TIMESTAMP," + " PERIOD_TYPE, " +
				" SHORT_DATE_FORMAT," + " LONG_DATE_FORMAT," + " NLS_LANGUAGE," + " NLS_TERRITORY," +
				" FISCAL_WEEK_OFFSET," + " FISCAL_MONTH_OFFSET"

				+ "  from DWH_SETTINGS where DWH_SETTINGS_ID = ?";
	}

	/**
	 * Method composes statements which inserts values of all attributes of this class
	 * 
	 * @return String
	 */
	private static String getSQLInsert() {
		// getParams(15) must supply one placeholder per listed column, ID included.
		return "insert into DWH_SETTINGS (" + "DWH_SETTINGS_ID," + " YEAR_START_DATE," + " NUMBER_OF_YEARS," + " FISCAL_TYPE," + " LANGUAGE_ID," + " LOADPIMSYN," + " SYSTEMUSER_ID," + " TIMESTAMP," + " PERIOD_TYPE, " +
				" SHORT_DATE_FORMAT," + " LONG_DATE_FORMAT," + " NLS_LANGUAGE," + " NLS_TERRITORY," +
				" FISCAL_WEEK_OFFSET," + " FISCAL_MONTH_OFFSET"

				+ ")  values ( " + getParams(15) + " )";
	}

	/**
	 * Method composes statement which updates necessary attributes of this class
	 * 
	 * @return String
	 */
	private static String getSQLUpdate() {
		// The fourteen SET placeholders come first and the ID is the fifteenth, matching the store
		// path of createOrStore.
		return "update DWH_SETTINGS set" + " YEAR_START_DATE = ?,"

				+ " NUMBER_OF_YEARS= ?, " + " FISCAL_TYPE = ?," + " LANGUAGE_ID = ?," + " LOADPIMSYN = ?," + " SYSTEMUSER_ID = ?," + " TIMESTAMP = ?," + " PERIOD_TYPE = ?, " +
				" SHORT_DATE_FORMAT = ?," + " LONG_DATE_FORMAT = ?," + " NLS_LANGUAGE = ?," + " NLS_TERRITORY = ?," +
				" FISCAL_WEEK_OFFSET = ?," + " FISCAL_MONTH_OFFSET = ?"

				+ " where DWH_SETTINGS_ID = ? ";
	}

	/**
	 * Method composes delete statement of this object
	 * 
	 * @return String
	 */
	private static String getSQLDelete() {
		return "delete from DWH_SETTINGS where DWH_SETTINGS_ID = ? ";
	}

	/**
	 * Method composes select statement for locking and acquiring update info of this object
	 * 
	 * @return String
	 */
	private static String getLockAndGetUpdateInfo() {
		// FOR UPDATE locks the row until the transaction ends while returning the user and
		// timestamp of the last write.
		return "select SYSTEMUSER_ID, TIMESTAMP from DWH_SETTINGS where DWH_SETTINGS_ID = ? for update ";
	}

	/**
	 * Lists the valid values of one NLS parameter from the Oracle view V$NLS_VALID_VALUES, sorted
	 * by value. An unknown parameter gives an empty list. A failure returns, after the handler
	 * runs, either null or the values read so far.
	 */
	public List<String> getNlsValue(String nlsParameter) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> al = null;

		try {

			String sqlStatement = " select VALUE from V$NLS_VALID_VALUES where PARAMETER=? order by VALUE";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, nlsParameter);

			rs = stmt.executeQuery();
			al = new ArrayList<>();
			while (rs.next()) {

				al.add(rs.getString(1));

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Formats today's date, truncated to midnight, with the given mask on the database side. An
	 * empty result, any SQLException whatever its code, or any other failure after the handler
	 * runs yields the string INVALID.
	 */
	public String getDateCurrentFormat(String dateFormat) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select to_char(trunc(sysdate),?) from dual";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, dateFormat);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return "INVALID";
			}
			return rs.getString(1);
		} catch (SQLException sqle) {
			if (sqle.getErrorCode() == 1821) {
				return "INVALID";
			} else {
				return "INVALID";
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return "INVALID";
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}
