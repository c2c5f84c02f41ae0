/*
 * Reads and writes per-user application defaults in SYSTEMUSERAPPDEFAULTS, one row per
 * SYSTEMUSER_ID, and also looks users up by username for two kinds of DTO. The constructor stores
 * the insert, update, delete, single-row select and row-lock SQL in inherited fields. create,
 * store and loadInfo bind values into a statement they are given, so each method's parameter and
 * column order must match the matching SQL text. Yes/no settings are stored as "Y"/"N" strings,
 * and a missing default plant department is stored as SQL NULL. getCollection and the lookup
 * methods prepare their own statements on the connection from Transaction and close them in
 * finally blocks.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SystemUserAppDefaults;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.bpa.response.BPASystemUserResponseDTO;
import obvatia.dto.pa.PASystemUserDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDSystemUserAppDefaults extends PersistenceDelegate<SystemUserAppDefaults> {

	/**
	 * Constructor inits the SQL statements that will be used when creating, storing, removing
	 * etc.
	 */
	public PDSystemUserAppDefaults() {
		super();

		// createOrStore binds by position, so reordering the columns in getSQLInsert or
		// getSQLUpdate needs a matching change in createOrStore.
		this.CREATE = this.getSQLInsert();
		this.STORE = this.getSQLUpdate();
		this.REMOVE = this.getSQLDelete();
		this.LOAD = this.getSQLSelectOneRecord();
		this.LOCK_AND_GET_UPD_INFO = this.getLockAndGetUpdateInfo();
	}

	/**
	 * Returns a collection of SystemUserAppDefaults retrieved by the selection criteria
	 * 
	 * @param sc SelectionCriteria object
	 * @return List<SystemUserAppDefaults> object
	 */
	@Override
	public List<SystemUserAppDefaults> getCollection(SelectionCriteria sc)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SystemUserAppDefaults> al = null;

		try {
			// The base query ends in "where 0=0", so the criteria clause can always be appended
			// with a leading AND without checking whether a WHERE already exists.
			String sqlStatement = this.getSQLSelectAll();
			String sqlWhere = this.getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			// Binding is skipped when there is no clause, because the statement then has no
			// placeholders to fill.
			if (sqlWhere != null) {
				this.doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// The fetch size only seeds the list's initial capacity; the list still grows for
			// every row read.
			al = new ArrayList<SystemUserAppDefaults>(rs.getFetchSize());

			while (rs.next()) {
				int index = 1;

				// Columns are read in the order of getSQLSelectAll, starting with SYSTEMUSER_ID,
				// which becomes the object's ID.
				SystemUserAppDefaults systemUserAppDefaults =
						new SystemUserAppDefaults(rs.getLong(index++));
				// Only the exact string "Y" counts as true; "N", any other value and NULL all map
				// to false.
				systemUserAppDefaults.setLeftHandOperation(("Y".equals(rs.getString(index++))));

				systemUserAppDefaults
						.setPiecesNotBundles(("Y".equals(rs.getString(index++))));

				systemUserAppDefaults
						.setPrintParkedSheet(("Y".equals(rs.getString(index++))));

				// getLong returns 0 for NULL, so wasNull decides whether a department is set; with
				// a NULL column the default plant department is left as it was rather than
				// pointing at ID 0.
				long plantDepartmentID = rs.getLong(index++);
				if (!rs.wasNull()) {
					systemUserAppDefaults
							.setDefaultPlantDepartment(new PlantDepartment(plantDepartmentID));
				}

				systemUserAppDefaults.setPaMode(rs.getInt(index++));

				// This reads UPDATEDBYSYSTEMUSER_ID, the user who last wrote the row, not the row
				// owner's SYSTEMUSER_ID.
				systemUserAppDefaults.setSystemUserID(rs.getLong(index++));
				systemUserAppDefaults.setTimestamp(rs.getTimestamp(index++));
				al.add(systemUserAppDefaults);
			}
		} catch (Exception e) {
			// Any failure, including an SQLException, goes to the shared handler, and the result
			// set and statement are still closed in finally.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Loads the SystemUserAppDefaults details. The SQL statement and parameter/result order are
	 * specified by the getSQLSelectOneRecord() method.
	 * 
	 * @param stmt the precompiled SQL statement
	 * @param systemUserAppDefaults the app defaults to load info for
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, SystemUserAppDefaults systemUserAppDefaults)
			throws SQLException {
		ResultSet rs = null;

		try {
			// The only parameter is SYSTEMUSER_ID, so the object's ID must be set before loading;
			// the select list leaves that column out, which is why reading starts with
			// LEFTHANDEDOPERATION at index 1.
			stmt.setLong(1, systemUserAppDefaults.getID());
			rs = stmt.executeQuery();

			// A missing row is reported as an SQLException with vendor code 1403, instead of
			// leaving the object's fields unchanged without notice.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}

			int index = 1;
			systemUserAppDefaults.setLeftHandOperation(("Y".equals(rs.getString(index++))));
			systemUserAppDefaults.setPiecesNotBundles(("Y".equals(rs.getString(index++))));
			systemUserAppDefaults.setPrintParkedSheet(("Y".equals(rs.getString(index++))));

			long plantDepartmentID = rs.getLong(index++);
			if (!rs.wasNull()) {
				systemUserAppDefaults.setDefaultPlantDepartment(new PlantDepartment(plantDepartmentID));
			}
			systemUserAppDefaults.setPaMode(rs.getInt(index++));
			systemUserAppDefaults.setSystemUserID(rs.getLong(index++));
			systemUserAppDefaults.setTimestamp(rs.getTimestamp(index++));

		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared by create and store, which differ only in where the ID goes: the insert binds it
	 * first, and the update binds it last for its WHERE clause. For create, the ID is parameter 1,
	 * the flags are 2 to 4, the department 5, the mode 6, the updater 7 and the timestamp 8. For
	 * store, everything shifts down by one and the ID becomes parameter 8. It returns the existing
	 * ID, because no key is generated.
	 */
	private long createOrStore(PreparedStatement stmt, SystemUserAppDefaults systemUserAppDefaults,
			long sysUserID, boolean createOperation) throws SQLException {

		int index = 1;
		if (createOperation) {
			stmt.setLong(index++, systemUserAppDefaults.getID());
		}

		stmt.setString(index++, (systemUserAppDefaults.isLeftHandOperation() ? "Y" : "N"));
		stmt.setString(index++, (systemUserAppDefaults.isPiecesNotBundles() ? "Y" : "N"));
		stmt.setString(index++, (systemUserAppDefaults.isPrintParkedSheet() ? "Y" : "N"));

		if (systemUserAppDefaults.getDefaultPlantDepartment() != null) {
			stmt.setLong(index++, systemUserAppDefaults.getDefaultPlantDepartment().getID());
		} else {
			// A null department is bound as a NUMERIC NULL so the column stays empty, which
			// matches the wasNull check on read.
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setInt(index++, systemUserAppDefaults.getPaMode());

		// The acting user and the current local time fill the audit columns on both insert and
		// update; the object's own timestamp is never written.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation) {
			stmt.setLong(index++, systemUserAppDefaults.getID());
		}

		int rows = stmt.executeUpdate();
		// Only an update that matches no row counts as an error here; the row count of an insert
		// is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}

		return systemUserAppDefaults.getID();
	}

	@Override
	public long create(PreparedStatement stmt, SystemUserAppDefaults systemUserAppDefaults,
			long sysUserID) throws SQLException {
		return this.createOrStore(stmt, systemUserAppDefaults, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SystemUserAppDefaults systemUserAppDefaults,
			long sysUserID) throws SQLException {
		this.createOrStore(stmt, systemUserAppDefaults, sysUserID, false);
	}

	/**
	 * The SQL statement for selecting all system user app defaults
	 * 
	 * @return the SQL statement
	 */
	private static String getSQLSelectAll() {
		return " select SYSTEMUSER_ID, LEFTHANDEDOPERATION, PIECESNOTBUNDLES, PRINTPARKEDSHEET, DEFAULTPLANTDEPT_ID, PAMODE, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP "
				+ "  from SYSTEMUSERAPPDEFAULTS "
				+ " where 0=0";
	}

	/**
	 * The SQL statement for loading a systemUserAppDefaults by unique ID
	 * 
	 * @return the SQL statement
	 */
	private static String getSQLSelectOneRecord() {
		return " select LEFTHANDEDOPERATION, PIECESNOTBUNDLES, PRINTPARKEDSHEET, DEFAULTPLANTDEPT_ID, PAMODE, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP "
				+ "  from SYSTEMUSERAPPDEFAULTS "
				+ " where SYSTEMUSER_ID = ? ";
	}

	/**
	 * Insert SQL statement
	 * 
	 * @return the SQL statement
	 */
	private static String getSQLInsert() {
		// getParams(8) is sized to the eight listed columns and has to change whenever the column
		// list changes.
		return " insert into SYSTEMUSERAPPDEFAULTS "
				+ " (SYSTEMUSER_ID, LEFTHANDEDOPERATION, PIECESNOTBUNDLES, PRINTPARKEDSHEET, DEFAULTPLANTDEPT_ID, PAMODE, UPDATEDBYSYSTEMUSER_ID, TIMESTAMP) "
				+ " values ( " + getParams(8) + " )";
	}

	/**
	 * Update SQL statement
	 * 
	 * @return SQL statement
	 */
	private static String getSQLUpdate() {
		return " update SYSTEMUSERAPPDEFAULTS "
				+ " set "
				+ " LEFTHANDEDOPERATION = ?,"
				+ " PIECESNOTBUNDLES = ?,"
				+ " PRINTPARKEDSHEET = ?,"
				+ " DEFAULTPLANTDEPT_ID = ?,"
				+ " PAMODE = ?,"
				+ " UPDATEDBYSYSTEMUSER_ID = ?,"
				+ " TIMESTAMP = ? "
				+ " where SYSTEMUSER_ID = ? ";
	}

	/**
	 * Delete SQL statement
	 * 
	 * @return SQL statement
	 */
	private static String getSQLDelete() {
		return " delete from SYSTEMUSERAPPDEFAULTS where SYSTEMUSER_ID = ? ";
	}

	/**
	 * Selects the audit columns with FOR UPDATE, which holds a lock on the user's row until the
	 * surrounding transaction ends.
	 */
	private static String getLockAndGetUpdateInfo() {

		return " select UPDATEDBYSYSTEMUSER_ID, TIMESTAMP"
				+ " from SYSTEMUSERAPPDEFAULTS where SYSTEMUSER_ID = ? for update ";

	}

	/**
	 * Checks whether app defaults exist for the given system user
	 * 
	 * @param sysUserID
	 * @return true if a record exists
	 * @throws ServerArchipelException
	 */
	public boolean existsRecordForCurrentSystemUser(long sysUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean found = false;

		try {
			// Only whether a row exists matters, so the query returns a constant and the first row
			// decides the result.
			final String queryString = "SELECT 1 "
					+ "  FROM SYSTEMUSERAPPDEFAULTS SU "
					+ " WHERE SU.SYSTEMUSER_ID = ?";

			stmt = con.prepareStatement(queryString);

			stmt.setLong(1, sysUserID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				found = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return found;
	}

	/**
	 * Get PA System User info
	 * 
	 * @param mobileUser
	 * @return PASystemUserDTO object
	 * @throws ServerArchipelException
	 */
	public PASystemUserDTO getSystemUserPackingAssistantInfo(String mobileUser)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PASystemUserDTO paSystemUserDTO = null;

		try {
			// The defaults, user and plant department tables are inner-joined, so a user with no
			// defaults row, or with a NULL or unmatched DEFAULTPLANTDEPT_ID, yields null. Only
			// EMPLOYEE is outer-joined, so a user with no employee still returns a row, with a
			// null name.
			String sqlStatement1 = "select SUA.SYSTEMUSER_ID,\r\n"
					+ "       SU.EMPLOYEE_ID,\r\n"
					+ "       E.NAME,\r\n"
					+ "       SUA.LEFTHANDEDOPERATION,\r\n"
					+ "       SUA.PIECESNOTBUNDLES,\r\n"
					+ "       SUA.PRINTPARKEDSHEET,\r\n"
					+ "       SUA.DEFAULTPLANTDEPT_ID,\r\n"
					+ "       SUA.PAMODE\r\n"
					+ "  from SYSTEMUSERAPPDEFAULTS SUA, SYSTEMUSER SU\r\n"
					+ "  left outer join EMPLOYEE E\r\n"
					+ "    on E.EMPLOYEE_ID = SU.EMPLOYEE_ID, PLANTDEPARTMENT PD\r\n"
					+ " where SUA.SYSTEMUSER_ID = SU.SYSTEMUSER_ID\r\n"
					+ "   and SUA.DEFAULTPLANTDEPT_ID = PD.PLANTDEPARTMENT_ID\r\n"
					+ "   and SU.USERNAME = ?";
			stmt = con.prepareStatement(sqlStatement1);

			int index = 1;
			stmt.setString(index++, mobileUser);

			rs = stmt.executeQuery();

			// Only the first matching row is read; any further rows for the same username are
			// ignored.
			if (rs.next()) {
				index = 1;

				paSystemUserDTO = new PASystemUserDTO();
				paSystemUserDTO.setId(rs.getLong(index++));
				// A NULL EMPLOYEE_ID reads as 0 here, because this read has no wasNull check.
				paSystemUserDTO.setEmployeeID(rs.getLong(index++));
				paSystemUserDTO.setEmployeeName(rs.getString(index++));
				paSystemUserDTO.setLeftHandedOperation(("Y".equals(rs.getString(index++))));
				paSystemUserDTO.setPiecesNotBundles(("Y".equals(rs.getString(index++))));
				paSystemUserDTO.setPrintParkedSheet(("Y".equals(rs.getString(index++))));
				paSystemUserDTO.setDefaultPlantDepartmentId(rs.getLong(index++));
				paSystemUserDTO.setPaMode(rs.getInt(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return paSystemUserDTO;
	}

	/**
	 * Get BPA System user info
	 * 
	 * @param systemUser
	 * @return BPASystemUserResponseDTO object
	 * @throws ServerArchipelException
	 */
	public BPASystemUserResponseDTO getBPASystemUserInfo(String systemUser)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BPASystemUserResponseDTO bpaSystemUserDTO = null;

		try {
			// SYSTEMUSERAPPDEFAULTS is outer-joined, so a user without defaults still returns a
			// row, and its NULL LEFTHANDEDOPERATION maps to false. An unknown username returns
			// null.
			String sqlStatement = "select SU.USERNAME,"
					+ "        SU.FULLNAME,\r\n"
					+ "       SUA.LEFTHANDEDOPERATION\r\n"
					+ "  from SYSTEMUSER SU\r\n"
					+ "  left outer join SYSTEMUSERAPPDEFAULTS SUA\r\n"
					+ "    on SU.SYSTEMUSER_ID = SUA.SYSTEMUSER_ID\r\n"
					+ " where SU.USERNAME = ?";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setString(index++, systemUser);

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;

				bpaSystemUserDTO = new BPASystemUserResponseDTO();
				bpaSystemUserDTO.setSystemUser(rs.getString(index++));
				bpaSystemUserDTO.setUserFullName(rs.getString(index++));
				bpaSystemUserDTO.setLeftHandedOperation(("Y".equals(rs.getString(index++))));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return bpaSystemUserDTO;
	}

}
