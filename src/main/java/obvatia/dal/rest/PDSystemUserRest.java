/*
 * Reads one page of system users, with their user group name, language code and optional employee
 * and plant code, using keyset pagination over the pair of row timestamp and system user id.
 * getSystemUsers gets its query text from getSqlStatement and binds the placeholders in the order
 * they appear in that text. It reads at most the requested number of rows and maps each one
 * through buildSystemUserDTO. One extra row is requested so that its presence signals a next page.
 * The select column order, the binding order in getSystemUsers and the read order in
 * buildSystemUserDTO must stay in step.
 */
package obvatia.dal.rest;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.SysUserEmployeeDTO;
import obvatia.rest.gateway.dtos.SystemUserDTO;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDSystemUserRest implements IPersistenceDelegateBasic {

	/**
	 * delivers a page with system user records.
	 * 
	 * @param paginationInfo
	 * @param username  selects only the specified user when not null
	 */
	public PaginableList<SystemUserDTO> getSystemUsers(PaginationRequestParamDTO paginationInfo, String username) {

		// The connection comes from Transaction; only the result set and statement are handed to
		// DbUtils.close below.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SystemUserDTO> systemUserList = new ArrayList<>();
		// These hold the id and timestamp of the most recent row read, so after the loop they
		// describe the last row of the page; they stay 0 and null when no row was read.
		long systemUserID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;

		try {
			stmt = con.prepareStatement(getSqlStatement(username));
			int index = 1;
			// Placeholders are bound strictly in text order: first the minimum date inside
			// GREATEST, then the last timestamp twice and the cursor id for the keyset condition,
			// then the optional username, and last the row limit.
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			if (username != null) {
				stmt.setString(index++, username);
			}
			// fetch one extra, to see if there is a next page
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			rs = stmt.executeQuery();
			// The size check runs before rs.next(), so the extra row is not consumed here; for
			// example, with 2 records requested and rows with ids 5, 7 and 9 returned, the loop
			// keeps 5 and 7 and leaves 9 for the check below.
			while (systemUserList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				systemUserID = rs.getLong(index++);
				// Column 2 is the GREATEST expression, kept as a LocalDateTime.toString value so
				// the caller can pass it back as the next page's last timestamp.
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				SystemUserDTO systemUserDTO = buildSystemUserDTO(rs, index);
				systemUserList.add(systemUserDTO);
			}
			// If an exception occurs earlier, this line is skipped and hasNextPage stays false.
			hasNextPage = rs.next(); // fetched extra record
		} catch (Exception e) {
			// If the handler returns, the method still returns the rows collected so far, with a
			// cursor of 0.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The cursor is the id of the last returned row only when a next page exists, and 0
		// otherwise; in the example above the cursor is 7, with the timestamp of that row.
		return (new PaginableList<>(systemUserList, hasNextPage? systemUserID: 0L, timestamp));
	}

	/**
	 * Builds a SystemUserDTO object from the current resultset record,
	 * reading columns from the given index on.
	 * @param rs
	 * @param index
	 * @throws SQLException
	 */
	private static SystemUserDTO buildSystemUserDTO(ResultSet rs, int index) throws SQLException {

		// Columns are read strictly in select order, starting at the index passed in, which is 3
		// from getSystemUsers because the id and timestamp come first; every flag column counts as
		// true only for the string "Y", so null or any other value gives false.
		SystemUserDTO systemUserDTO = new SystemUserDTO();
		systemUserDTO.setUserGroupName(rs.getString(index++));
		systemUserDTO.setLanguageCode(rs.getString(index++));
		systemUserDTO.setUserName(rs.getString(index++));
		systemUserDTO.setFullName(rs.getString(index++));
		systemUserDTO.setActive("Y".equals(rs.getString(index++)));
		systemUserDTO.setDateActive(ABSDateUtils.fromLocalDateToLong(rs.getDate(index++).toLocalDate()));
		systemUserDTO.setDateInactive(ABSDateUtils.fromLocalDateToLong(rs.getDate(index++).toLocalDate()));
		systemUserDTO.setRemark(rs.getString(index++));
		systemUserDTO.setContactMgrFullRights("Y".equals(rs.getString(index++)));
		systemUserDTO.setCreditCardAuthorized("Y".equals(rs.getString(index++)));
		systemUserDTO.setShowContactAtLogin("Y".equals(rs.getString(index++)));
		systemUserDTO.setPasswordExpires(rs.getInt(index++));
		systemUserDTO.setChangePasswordNextLogin("Y".equals(rs.getString(index++)));
		systemUserDTO.setMayChangeDeliveryWorkOrder("Y".equals(rs.getString(index++)));
		systemUserDTO.setMayChangeDeliverySalesNote("Y".equals(rs.getString(index++)));
		systemUserDTO.setMayChangeStockroomForWorkOrder("Y".equals(rs.getString(index++)));
		systemUserDTO.setMayChangeStockroomForMountingOrder("Y".equals(rs.getString(index++)));
		systemUserDTO.setMayChangePriorityForWorkOrder("Y".equals(rs.getString(index++)));
		systemUserDTO.setMayUndoStockReception("Y".equals(rs.getString(index++)));
		// Unlike the "Y" flags, weight override is an integer column where only 1 means true.
		systemUserDTO.setWeightOverride(rs.getInt(index++) == 1);
		long employeeNumber = rs.getLong(index++);
		// EMPLOYEENUMBER comes from a left outer join, so it is null when the user has no
		// employee; wasNull must be checked right after getLong, which returns 0 for null.
		if (!rs.wasNull()) {
			SysUserEmployeeDTO employee = new SysUserEmployeeDTO();
			employee.setEmployeeNumber(employeeNumber);
			employee.setPlantCode(rs.getString(index++));
			systemUserDTO.setEmployee(employee);
		} else {
			// This skips the plant code column so the following reads stay aligned with the select
			// list.
			index++;
		}
		systemUserDTO.setSysadmin("Y".equals(rs.getString(index++)));
		// Timestamp columns may be null; the DTO field is set only when a value exists, and
		// otherwise it keeps whatever the DTO holds by default.
		Timestamp ts = rs.getTimestamp(index++);
		if (!rs.wasNull()) {
			systemUserDTO.setLastLoginTimestamp(ABSDateUtils.fromLocalDateTimeToLong(ts.toLocalDateTime()));
		}
		ts = rs.getTimestamp(index++);
		if (!rs.wasNull()) {
			systemUserDTO.setPassWordChangeTimestamp(ABSDateUtils.fromLocalDateTimeToLong(ts.toLocalDateTime()));
		}
		systemUserDTO.setLockedOut("Y".equals(rs.getString(index++)));
		systemUserDTO.setLastLoginAtWorkstationCode(rs.getString(index++));
		systemUserDTO.setLastLoginAtAppServerName(rs.getString(index++));
		ts = rs.getTimestamp(index++);
		if (!rs.wasNull()) {
			systemUserDTO.setLastIncorrectLoginTimestamp(ABSDateUtils.fromLocalDateTimeToLong(ts.toLocalDateTime()));
		}
		systemUserDTO.setIncorrectLoginsSincePWChange(rs.getInt(index++));
		// LOGGEDIN is the last column and is read without advancing the index, so a column added
		// after it needs an index++ here.
		systemUserDTO.setLoggedIn(rs.getInt(index) == 1);
		return (systemUserDTO);
	}

	/**
	 * Builds the base query and appends the username filter only when a username is given, which
	 * changes the placeholder count, so getSystemUsers must bind the username under the same
	 * condition.
	 */
	private static String getSqlStatement(String username) {

		StringBuilder sqlStatement = new StringBuilder("""
			select SU.SYSTEMUSER_ID,
				 GREATEST(NVL(SU.TIMESTAMP, ?), SU.TIMESTAMP),
				 UG.GROUPNAME,
				 L.CODE,
				 SU.USERNAME,
				 SU.FULLNAME,
				 SU.ACTIVE,
				 SU.DATEACTIVE,
				 SU.DATEINACTIVE,
				 SU.REMARK,
				 SU.CONTACTMGRFULLRIGHTS,
				 SU.CREDITCARDAUTHORISED,
				 SU.SHOWCONTACTLOGIN,
				 SU.PASSWORDEXPIRES,
				 SU.CHANGEPASSWORDNEXLOGIN,
				 SU.MAYCHANGEDELIVERYWO,
				 SU.MAYCHANGEDELIVERYSN,
				 SU.MAYCHANGESTOCKROOMFORWO,
				 SU.MAYCHANGESTOCKROOMFORMO,
				 SU.MAYCHANGEPRIORITYFORWO,
				 SU.MAYUNDOSTOCKRECEPTION,
				 SU.WEIGHTOVERRIDE,
				 E.EMPLOYEENUMBER,
				 P.CODE,
				 SU.SYSADMIN,
				 SU.LASTLOGINTIMESTAMP,
				 SU.PASSWORDCHANGETIMESTAMP,
				 SU.LOCKEDOUT,
				 SU.LASTLOGINATWORKSTATION,
				 SU.LASTLOGINATAPPSERVER,
				 SU.LASTINCORRECTLOGINTIMESTAMP,
				 SU.INCORRECTLOGINSSINCEPWCHANGE,
				 SU.LOGGEDIN
		   from SYSTEMUSER SU
		   join USERGROUP UG
		     on SU.USERGROUP_ID = UG.USERGROUP_ID
		   join LANGUAGES L
		     on SU.LANGUAGE_ID = L.LANGUAGE_ID
		   left outer join EMPLOYEE E
		     on SU.EMPLOYEE_ID = E.EMPLOYEE_ID
		   left outer join PLANT P
		     on E.PLANT_ID = P.PLANT_ID
	      where (SU.TIMESTAMP > ? or (SU.TIMESTAMP = ? and SU.SYSTEMUSER_ID > ?))
		""");
		// This must come after the keyset where clause and before order by, because it extends the
		// where with "and".
		if (username != null) {
			sqlStatement.append("""
				   and SU.USERNAME = ?
				""");
		}
		// Ordering by timestamp, then id, matches the keyset condition, so each page continues
		// strictly after the last timestamp and id pair; the fetch limit is the final placeholder.
		sqlStatement.append("""
			  order by SU.TIMESTAMP, SU.SYSTEMUSER_ID asc
			  fetch next ? ROWS only
			""");
		return (sqlStatement.toString());
	}

}
