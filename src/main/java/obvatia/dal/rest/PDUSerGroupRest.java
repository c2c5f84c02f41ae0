/*
 * Reads pages of user groups, and pages of the business units assigned to a named user group. Both
 * methods use the same keyset pagination. Rows are ordered by timestamp, then id, and only rows
 * after the caller's last timestamp and cursor id are selected. One more row than requested is
 * fetched, and its presence marks a next page. Each method binds placeholders in the order they
 * appear in its query text and reads columns in its select order, so these orders must change
 * together.
 */
package obvatia.dal.rest;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.UserGroupBusinessUnitDTO;
import obvatia.rest.gateway.dtos.UserGroupDTO;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUSerGroupRest implements IPersistenceDelegateBasic {

	/**
	 * delivers a page with userGroup records.
	 * 
	 * @param paginationInfo
	 * @param groupName 		- optional groupname to select only a specific 
	 *        			  usergroup.
	 */
	public PaginableList<UserGroupDTO> getUserGroups(PaginationRequestParamDTO paginationInfo, String groupName) {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UserGroupDTO> userGroupList = new ArrayList<>();
		long userGroupID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;

		try {
			//@begsqlstmnt
			String sqlStatement = """
				select UG.USERGROUP_ID,
				       GREATEST(NVL(UG.TIMESTAMP, ?), UG.TIMESTAMP),
				       UG.GROUPNAME,
				       UG.DESCRIPTION,
				       UG.ACTIVE,
				       UG.REMARK,
				       UG.SINGLETASK,
				       UG.CONTACTMANAGERACTIVE,
				       UG.ENABLELEASEBUYBACK,
				       UG.ALLOWCHNGCUSTPAYMENTTERM,
				       UG.DASHBOARD,
				       UG.AUTHRIGHTSCONTRACT,
				       UG.AUTHRIGHTSPRICELIST,
				       UG.PASSWORDREQUIRED,
				       UG.MULTIPLELOGINALLOWED,
				       UG.PASSWORDCHANGEALLOWED,
				       UG.PASSWORDCOMPLEXITY,
				       UG.MINPASSWORDLENGTH,
				       UG.INVOICEDTILLDATE,
				       UG.SWITCHBOARDWEARERS,
				       UG.SWITCHBOARDCLIENTS,
				       UG.SWITCHBOARDDEPARTMENTS,
				       UG.SETTLEMENTADJUSTMENTS,
				       UG.DISABLEPRINTTABLE,
				       UG.DISABLEEXPORTTABLE,
				       UG.FULLACCESSSTERILIZATIONRUNS
				  from USERGROUP UG
				 where (UG.TIMESTAMP > ? or (UG.TIMESTAMP = ? and UG.USERGROUP_ID > ?))
				""" +
				(groupName != null? " and UG.GROUPNAME = ?\n" : "") +
				""" 
			 order by UG.TIMESTAMP, UG.USERGROUP_ID asc
				 fetch next ? ROWS only""";
			//@endsqlstmnt
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Placeholder order: the minimum date for GREATEST, the last timestamp twice plus the
			// cursor id for the keyset condition, the optional group name, then the row limit.
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			if (groupName != null) {
				// This is bound only under the same null check that added the group name filter to
				// the text; otherwise the limit would land on the wrong placeholder.
				stmt.setString(index++, groupName);
			}
			// fetch one extra, to see if there is a next page
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			rs = stmt.executeQuery();
			// The size test runs first so the extra row fetched for the next-page check is not
			// read into the list.
			while (userGroupList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				userGroupID = rs.getLong(index++);
				// Column 2 is the GREATEST expression, returned as a string so the caller can send
				// it back as the next last timestamp.
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				UserGroupDTO userGroupDTO = new UserGroupDTO();
				userGroupDTO.setGroupName(rs.getString(index++));
				userGroupDTO.setDescription(rs.getString(index++));
				// Text flags count as true only for "Y"; null or any other value gives false.
				userGroupDTO.setActive("Y".equals(rs.getString(index++)));
				userGroupDTO.setRemark(rs.getString(index++));
				userGroupDTO.setSingleTask("Y".equals(rs.getString(index++)));
				userGroupDTO.setContactManagerActive("Y".equals(rs.getString(index++)));
				userGroupDTO.setEnableLeaseBuyBack("Y".equals(rs.getString(index++)));
				userGroupDTO.setAllowChangeCustomerPaymentTerm("Y".equals(rs.getString(index++)));
				// Dashboard, password required, password complexity, minimum length and the
				// switchboard columns pass through as integers, while the integer columns compared
				// with 1 become booleans that are true only for 1.
				userGroupDTO.setDashBoard(rs.getInt(index++));
				userGroupDTO.setAuthRightsContract("Y".equals(rs.getString(index++)));
				userGroupDTO.setAuthRightsPriceList("Y".equals(rs.getString(index++)));
				userGroupDTO.setPassWordRequired(rs.getInt(index++));
				userGroupDTO.setMultipleLoginAllowedCheck(rs.getInt(index++) == 1);
				userGroupDTO.setPassWordChangeAllowedFromMenu(rs.getInt(index++) == 1);
				userGroupDTO.setPassWordComplexity(rs.getInt(index++));
				userGroupDTO.setMinPassWordLength(rs.getInt(index++));
				userGroupDTO.setNoAccessInvoicedTillDate(rs.getInt(index++) == 1);
				userGroupDTO.setSwitchBoardWearers(rs.getInt(index++));
				userGroupDTO.setSwitchBoardClients(rs.getInt(index++));
				userGroupDTO.setSwitchBoardDepartments(rs.getInt(index++));
				userGroupDTO.setSettlementAdjustments("Y".equals(rs.getString(index++)));
				userGroupDTO.setDisablePrintTable("Y".equals(rs.getString(index++)));
				userGroupDTO.setDisableExportTable("Y".equals(rs.getString(index++)));
				// This is the last column, so the index is not advanced.
				userGroupDTO.setFullAccessSterilizationRuns("Y".equals(rs.getString(index)));
				userGroupList.add(userGroupDTO);
			}
			hasNextPage = rs.next(); // fetched extra record
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The cursor is the last returned group's id only when the extra row showed a next page,
		// and 0 otherwise; the timestamp is null when no row was read.
		return (new PaginableList<>(userGroupList, hasNextPage? userGroupID: 0L, timestamp));
	}

	/**
	 * delivers a page with userGroup business unit records.
	 * 
	 * @param paginationInfo
	 * @param groupName 		- groupname of the usergroup whose business
	 *        			  units are selected.
	 */
	public PaginableList<UserGroupBusinessUnitDTO> getBusinessUnits(PaginationRequestParamDTO paginationInfo, String groupName) {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UserGroupBusinessUnitDTO> businessUnitsList = new ArrayList<>();
		long buID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;

		try {
			//@begsqlstmnt
			String sqlStatement = """
				select B.BUSINESSUNIT_ID,
				       GREATEST(NVL(B.TIMESTAMP, ?), B.TIMESTAMP),
				       BU.CODE,
				       UG.GROUPNAME
				  from BUSINESSUNITSPERUSERGROUP B
				  join USERGROUP UG
				    on B.USERGROUP_ID = UG.USERGROUP_ID
				  join BUSINESSUNIT BU
				    on B.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID
				   and UG.GROUPNAME = ?
				 where (B.TIMESTAMP > ? or (B.TIMESTAMP = ? and B.BUSINESSUNIT_ID > ?))
				 order by B.TIMESTAMP, B.BUSINESSUNIT_ID asc
				 fetch next ? ROWS only""";
			//@endsqlstmnt
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			// The group name is bound second because its condition sits in the business unit join,
			// before the where clause; it is always bound, and with a null name the SQL equality
			// matches no group, so the page is empty.
			stmt.setString(index++, groupName);
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			// The cursor here is a business unit id, which breaks ties between rows with equal
			// timestamps in this query.
			stmt.setLong(index++, paginationInfo.getCursor());
			// fetch one extra, to see if there is a next page
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);
			rs = stmt.executeQuery();
			// As above, the extra row is left for the next-page check.
			while (businessUnitsList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				buID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				UserGroupBusinessUnitDTO userGroupDTO = new UserGroupBusinessUnitDTO();
				// Column 3 is the business unit code, and it is the last column read.
				userGroupDTO.setBusinessUnitCode(rs.getString(index));
				businessUnitsList.add(userGroupDTO);
			}
			hasNextPage = rs.next(); // fetched extra record
		} catch (Exception e) {
			// If the handler returns, the rows read so far are returned with cursor 0.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		// For example, with 3 requested and 4 rows returned, the result holds 3 codes and the
		// third row's business unit id as its cursor.
		return (new PaginableList<>(businessUnitsList, hasNextPage? buID: 0L, timestamp));
	}

}
