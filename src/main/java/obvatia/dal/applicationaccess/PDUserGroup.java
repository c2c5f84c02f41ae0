/*
 * Reads and writes user groups: their name, activity, password rules, dashboard values and many
 * permission flags, along with who changed them last and when. COLUMNS, bind and read must list
 * the same fields in the same order, because every query selects COLUMNS and every write binds
 * through bind. All reads go through select, which builds a UserGroup from column 1 and lets read
 * fill the rest from column 2 on. Helper queries return the active groups for a plant, a workflow
 * or contracts, and check single flags of a system user's group.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UserGroup;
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

/** Persistence for USERGROUP rows: the groups of system users with their rights and password rules. */
@Repository
public class PDUserGroup extends PersistenceDelegate<UserGroup> {

	/**
	 * Thirty-two columns under alias T, with the ID first and TIMESTAMP last. read depends on
	 * these exact positions, so a new column must be added at the same place here, in CREATE,
	 * STORE, bind and read.
	 */
	protected static final String COLUMNS = "T.USERGROUP_ID, T.GROUPNAME, T.DESCRIPTION, T.REMARK, T.ACTIVE, T.SINGLETASK, T.CONTACTMANAGERACTIVE, T.MULTIPLELOGINALLOWED, T.PASSWORDCHANGEALLOWED, T.PASSWORDREQUIRED, T.PASSWORDCOMPLEXITY, T.MINPASSWORDLENGTH, T.DASHBOARD, T.SWITCHBOARDCLIENTS, T.SWITCHBOARDWEARERS, T.SWITCHBOARDDEPARTMENTS, T.AUTHRIGHTSCONTRACT, T.AUTHRIGHTSPRICELIST, T.ENABLELEASEBUYBACK, T.ALLOWCHNGCUSTPAYMENTTERM, T.DISABLEEXPORTTABLE, T.DISABLEPRINTTABLE, T.FULLACCESSSTERILIZATIONRUNS, T.SETTLEMENTADJUSTMENTS, T.INVOICEDTILLDATE, T.ALLOWROUTERETURNS, T.ALLOWREPLACESBC, T.ALLOWWEBROUTECHECKIN, T.EDITCONTRACTCUSTSTARTDATE, T.INVOICEINCOMPLETEBULKROUTES, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDUserGroup() {
		// One placeholder for the ID, then the 31 values that bind fills from index 2.
		CREATE = "insert into USERGROUP (USERGROUP_ID, GROUPNAME, DESCRIPTION, REMARK, ACTIVE, SINGLETASK, CONTACTMANAGERACTIVE, MULTIPLELOGINALLOWED, PASSWORDCHANGEALLOWED, PASSWORDREQUIRED, PASSWORDCOMPLEXITY, MINPASSWORDLENGTH, DASHBOARD, SWITCHBOARDCLIENTS, SWITCHBOARDWEARERS, SWITCHBOARDDEPARTMENTS, AUTHRIGHTSCONTRACT, AUTHRIGHTSPRICELIST, ENABLELEASEBUYBACK, ALLOWCHNGCUSTPAYMENTTERM, DISABLEEXPORTTABLE, DISABLEPRINTTABLE, FULLACCESSSTERILIZATIONRUNS, SETTLEMENTADJUSTMENTS, INVOICEDTILLDATE, ALLOWROUTERETURNS, ALLOWREPLACESBC, ALLOWWEBROUTECHECKIN, EDITCONTRACTCUSTSTARTDATE, INVOICEINCOMPLETEBULKROUTES, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(32) + ")";
		// The 31 values come first and the ID last, so store binds the values from 1 and the ID at
		// 32.
		STORE = "update USERGROUP set GROUPNAME = ?, DESCRIPTION = ?, REMARK = ?, ACTIVE = ?, SINGLETASK = ?, CONTACTMANAGERACTIVE = ?, MULTIPLELOGINALLOWED = ?, PASSWORDCHANGEALLOWED = ?, PASSWORDREQUIRED = ?, PASSWORDCOMPLEXITY = ?, MINPASSWORDLENGTH = ?, DASHBOARD = ?, SWITCHBOARDCLIENTS = ?, SWITCHBOARDWEARERS = ?, SWITCHBOARDDEPARTMENTS = ?, AUTHRIGHTSCONTRACT = ?, AUTHRIGHTSPRICELIST = ?, ENABLELEASEBUYBACK = ?, ALLOWCHNGCUSTPAYMENTTERM = ?, DISABLEEXPORTTABLE = ?, DISABLEPRINTTABLE = ?, FULLACCESSSTERILIZATIONRUNS = ?, SETTLEMENTADJUSTMENTS = ?, INVOICEDTILLDATE = ?, ALLOWROUTERETURNS = ?, ALLOWREPLACESBC = ?, ALLOWWEBROUTECHECKIN = ?, EDITCONTRACTCUSTSTARTDATE = ?, INVOICEINCOMPLETEBULKROUTES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERGROUP_ID = ?";
		LOAD = "select " + COLUMNS + " from USERGROUP T where T.USERGROUP_ID = ?";
		REMOVE = "delete from USERGROUP where USERGROUP_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UserGroup po, long sysUserID) throws Exception {
		// Always takes the table's next ID, even if the object already has one.
		long id = getTableNextID(Transaction.getConnection(), "USERGROUP");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The object gets its ID only after the insert has run without error.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UserGroup po, long sysUserID) throws Exception {
		// bind fills indexes 1 to 31 and returns 32, where the ID goes.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// An update that touches no row throws code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the 31 values that follow the ID, starting at index, and returns the next free index:
	 * from 2 it returns 33, from 1 it returns 32. Flags are stored in three forms (Y/N text, 1/0
	 * numbers and bytes), each matching how read decodes that column.
	 */
	private static int bind(PreparedStatement stmt, int index, UserGroup po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getGroupName());
		stmt.setString(index++, po.getDescription());
		stmt.setString(index++, po.getRemark());
		stmt.setString(index++, po.isActive() ? "Y" : "N");
		stmt.setString(index++, po.isSingleTask() ? "Y" : "N");
		stmt.setString(index++, po.isContactManagerActive() ? "Y" : "N");
		// These three use 1 and 0, not Y and N; read takes only 1 as true.
		stmt.setInt(index++, po.isMultipleLoginAllowed() ? 1 : 0);
		stmt.setInt(index++, po.isPasswordChangeAllowed() ? 1 : 0);
		stmt.setInt(index++, po.isPasswordRequired() ? 1 : 0);
		stmt.setByte(index++, po.getPasswordComplexity());
		stmt.setByte(index++, po.getMinPasswordLength());
		stmt.setByte(index++, po.getDashboard());
		// The dashboard values go to the SWITCHBOARD columns.
		stmt.setByte(index++, po.getDashboardClient());
		stmt.setByte(index++, po.getDashboardWearer());
		stmt.setByte(index++, po.getDashboardDepartment());
		stmt.setString(index++, po.isAuthRightsContract() ? "Y" : "N");
		stmt.setString(index++, po.isAuthRightsPricelist() ? "Y" : "N");
		stmt.setString(index++, po.isEnableLeaseBuyBack() ? "Y" : "N");
		stmt.setString(index++, po.isAllowChngCustPaymentTerm() ? "Y" : "N");
		stmt.setString(index++, po.isDisableExportTable() ? "Y" : "N");
		stmt.setString(index++, po.isDisablePrintTable() ? "Y" : "N");
		stmt.setString(index++, po.isFullAccessSterilizationRuns() ? "Y" : "N");
		stmt.setString(index++, po.isSettlementAdjustments() ? "Y" : "N");
		stmt.setInt(index++, po.isInvoicedTillDate() ? 0 : 1); // 1: no access to what is invoiced till date
		stmt.setString(index++, po.isAllowRouteReturns() ? "Y" : "N");
		// allowSmartBarcodes is stored in ALLOWREPLACESBC.
		stmt.setString(index++, po.isAllowSmartBarcodes() ? "Y" : "N");
		// Stored as the byte 1 or 0.
		stmt.setByte(index++, (byte) (po.isAllowWebRouteCheckIn() ? 1 : 0));
		stmt.setString(index++, po.isEditContractCustStartDate() ? "Y" : "N");
		stmt.setString(index++, po.isInvoiceIncompleteBulkRoutes() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The time of this call is written to the row; create and store do not set it on the
		// object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/** A full load brings the group's dialog rights (USERGROUPDIALOGACCESS). */
	@Override
	public void loadDetails(UserGroup po) throws ServerArchipelException {
		// Uses the group's ID, so that ID must be set. The dialog rights come from the
		// PDUserGroupDialogAccess bean.
		po.setAllUserGroupDialogAccess(obvatia.bl.Main.getBean(PDUserGroupDialogAccess.class).loadAll(po.getID()));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UserGroup po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An unknown ID throws code 1403.
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads a row of COLUMNS. */
	protected static void read(ResultSet rs, UserGroup po) throws SQLException {
		// Column 1, the ID, is read by whoever made the object, so the fields start at 2 and end
		// with TIMESTAMP at 32.
		int index = 2;
		po.setGroupName(rs.getString(index++));
		po.setDescription(rs.getString(index++));
		po.setRemark(rs.getString(index++));
		// For Y/N columns only "Y" is true, so null reads as false.
		po.setActive("Y".equals(rs.getString(index++)));
		po.setSingleTask("Y".equals(rs.getString(index++)));
		po.setContactManagerActive("Y".equals(rs.getString(index++)));
		// For numeric flags only 1 is true; SQL NULL reads as 0 and so as false.
		po.setMultipleLoginAllowed(rs.getInt(index++) == 1);
		po.setPasswordChangeAllowed(rs.getInt(index++) == 1);
		po.setPasswordRequired(rs.getInt(index++) == 1);
		po.setPasswordComplexity(rs.getByte(index++));
		po.setMinPasswordLength(rs.getByte(index++));
		po.setDashboard(rs.getByte(index++));
		po.setDashboardClient(rs.getByte(index++));
		po.setDashboardWearer(rs.getByte(index++));
		po.setDashboardDepartment(rs.getByte(index++));
		po.setAuthRightsContract("Y".equals(rs.getString(index++)));
		po.setAuthRightsPricelist("Y".equals(rs.getString(index++)));
		po.setEnableLeaseBuyBack("Y".equals(rs.getString(index++)));
		po.setAllowChngCustPaymentTerm("Y".equals(rs.getString(index++)));
		po.setDisableExportTable("Y".equals(rs.getString(index++)));
		po.setDisablePrintTable("Y".equals(rs.getString(index++)));
		po.setFullAccessSterilizationRuns("Y".equals(rs.getString(index++)));
		po.setSettlementAdjustments("Y".equals(rs.getString(index++)));
		// This flag is inverted: 1 means no access, so 0, NULL (read as 0) or any other value
		// gives true.
		po.setInvoicedTillDate(rs.getInt(index++) != 1);
		po.setAllowRouteReturns("Y".equals(rs.getString(index++)));
		po.setAllowSmartBarcodes("Y".equals(rs.getString(index++)));
		// The raw byte is passed on, not a boolean.
		po.setAllowWebRouteCheckIn(rs.getByte(index++));
		po.setEditContractCustStartDate("Y".equals(rs.getString(index++)));
		po.setInvoiceIncompleteBulkRoutes("Y".equals(rs.getString(index++)));
		po.setSystemUserID(rs.getLong(index++));
		// index is not incremented after the last column.
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<UserGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// "0=0" gives the where clause a first condition, so andWhere can always start with " and
		// ". Without criteria, the query returns all groups ordered by ID.
		return select("select " + COLUMNS + " from USERGROUP T where 0=0 " + andWhere(sc) + " order by T.USERGROUP_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<UserGroup> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UserGroup> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The criteria's values are bound first, then params by position from 1. Every caller
			// here passes either criteria or params, never both.
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID; read fills in the rest.
				UserGroup po = new UserGroup(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Errors go to the handler; if the handler returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Keys are case-sensitive, but both "id" and "ID" map to the key column.
		switch (property) {
		case "groupName": return "T.GROUPNAME";
		case "description": return "T.DESCRIPTION";
		case "remark": return "T.REMARK";
		case "active": return "T.ACTIVE";
		case "singleTask": return "T.SINGLETASK";
		case "contactManagerActive": return "T.CONTACTMANAGERACTIVE";
		case "multipleLoginAllowed": return "T.MULTIPLELOGINALLOWED";
		case "passwordChangeAllowed": return "T.PASSWORDCHANGEALLOWED";
		case "passwordRequired": return "T.PASSWORDREQUIRED";
		case "passwordComplexity": return "T.PASSWORDCOMPLEXITY";
		case "minPasswordLength": return "T.MINPASSWORDLENGTH";
		case "dashboard": return "T.DASHBOARD";
		case "dashboardClient": return "T.SWITCHBOARDCLIENTS";
		case "dashboardWearer": return "T.SWITCHBOARDWEARERS";
		case "dashboardDepartment": return "T.SWITCHBOARDDEPARTMENTS";
		case "authRightsContract": return "T.AUTHRIGHTSCONTRACT";
		case "authRightsPricelist": return "T.AUTHRIGHTSPRICELIST";
		case "enableLeaseBuyBack": return "T.ENABLELEASEBUYBACK";
		case "allowChngCustPaymentTerm": return "T.ALLOWCHNGCUSTPAYMENTTERM";
		case "disableExportTable": return "T.DISABLEEXPORTTABLE";
		case "disablePrintTable": return "T.DISABLEPRINTTABLE";
		case "fullAccessSterilizationRuns": return "T.FULLACCESSSTERILIZATIONRUNS";
		case "settlementAdjustments": return "T.SETTLEMENTADJUSTMENTS";
		case "invoicedTillDate": return "T.INVOICEDTILLDATE";
		case "allowRouteReturns": return "T.ALLOWROUTERETURNS";
		case "allowSmartBarcodes": return "T.ALLOWREPLACESBC";
		case "allowWebRouteCheckIn": return "T.ALLOWWEBROUTECHECKIN";
		case "editContractCustStartDate": return "T.EDITCONTRACTCUSTSTARTDATE";
		case "invoiceIncompleteBulkRoutes": return "T.INVOICEINCOMPLETEBULKROUTES";
		case "id": case "ID": return "T.USERGROUP_ID";
		case "systemUserID": return "T.SYSTEMUSER_ID";
		// Any other property becomes a column of the same name under T: "timestamp" gives
		// T.TIMESTAMP. A null property throws NullPointerException in the switch.
		default: return "T." + property.toUpperCase();
		}
	}

	/** The column of a user group property, for the conditions on user groups of other delegates. */
	public static String getDBColumnByPropertyName(String property) {
		// A new instance is made on each call; its constructor only builds SQL strings.
		return new PDUserGroup().getDBColumnByProperty(property);
	}

	/** The active user groups that have a business unit of the plant. */
	public List<UserGroup> getUserGroupsForPlant(long plantID) throws ServerArchipelException {
		// The exists subquery keeps each group once, even when several of its business units
		// belong to the plant. The only bound value is the plant ID.
		return select("select " + COLUMNS + " from USERGROUP T where T.ACTIVE = 'Y' and exists (select 1 from BUSINESSUNITSPERUSERGROUP B, "
				+ "BUSINESSUNIT BU where B.USERGROUP_ID = T.USERGROUP_ID and BU.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID and BU.PLANT_ID = ?) "
				+ "order by T.GROUPNAME", null, plantID);
	}

	/** The active user groups, to choose the groups of a workflow from. */
	public ArrayList<UserGroup> getUserGroupsForWorkflow() throws ServerArchipelException {
		// Copied into an ArrayList to match the declared return type.
		return new ArrayList<>(select("select " + COLUMNS + " from USERGROUP T where T.ACTIVE = 'Y' order by T.GROUPNAME", null));
	}

	/** The active user groups with rights on contracts. */
	public List<UserGroup> getUserGroupsForContract() throws ServerArchipelException {
		return select("select " + COLUMNS + " from USERGROUP T where T.ACTIVE = 'Y' and T.AUTHRIGHTSCONTRACT = 'Y' order by T.GROUPNAME", null);
	}

	/** The user group of the mobile users app (group name MUA), or -1. */
	public long getUserGroupIDForMUA() throws ServerArchipelException {
		// Matches the exact name. If several groups have that name the first row wins, and the
		// query sets no order.
		List<UserGroup> groups = select("select " + COLUMNS + " from USERGROUP T where T.GROUPNAME = ?", null, "MUA");
		return groups.isEmpty() ? -1 : groups.get(0).getID();
	}

	/**
	 * The column name goes into the SQL text unbound, so callers pass fixed column names only.
	 */
	private boolean isFlagOfSystemUser(String column, long systemUserID) throws ServerArchipelException {
		return isOfSystemUser("T." + column + " = 'Y'", systemUserID);
	}

	private boolean isOfSystemUser(String condition, long systemUserID) throws ServerArchipelException {
		// True when the user's own group meets the condition; an unknown user, or one whose group
		// does not match, gives false.
		List<UserGroup> groups = select("select " + COLUMNS + " from USERGROUP T, SYSTEMUSER S where S.USERGROUP_ID = T.USERGROUP_ID "
				+ "and S.SYSTEMUSER_ID = ? and " + condition, null, systemUserID);
		return !groups.isEmpty();
	}

	public boolean isEditContractCustStartDateForSystemUser(long systemUserID) throws ServerArchipelException {
		return isFlagOfSystemUser("EDITCONTRACTCUSTSTARTDATE", systemUserID);
	}

	public boolean isInvoiceIncompleteBulkRoutesForSystemUser(long systemUserID) throws ServerArchipelException {
		return isFlagOfSystemUser("INVOICEINCOMPLETEBULKROUTES", systemUserID);
	}

	/** True when the user's group may see invoices up to the invoiced-till date. */
	public boolean isUserGroupAllowInvoicedTill(long systemUserID) throws ServerArchipelException {
		// nvl turns NULL into 0, so a group with no value counts as allowed, the same way read
		// decodes it.
		return isOfSystemUser("nvl(T.INVOICEDTILLDATE, 0) <> 1", systemUserID); // 1: no access
	}

	public void updateUserGroupToInactive(long userGroupID) throws ServerArchipelException {
		// The group stays in the table, but the active-only queries here no longer return it.
		updateColumn("USERGROUP", "ACTIVE", userGroupID, "N");
	}

	/** The criteria's conditions, to append to a query's where clause. */
	private String andWhere(SelectionCriteria sc) {
		String where = getSQLWhere(sc);
		// The trailing space keeps the order by that follows separate.
		return where == null ? "" : " and " + where + " ";
	}
}
