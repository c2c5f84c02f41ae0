/*
 * Stores and reads links between a REST resource and a REST system user in RESTRESOURCEUSER, each
 * link carrying retrieve, create, update and delete flags plus the acting user and a timestamp.
 * The constructor fills the inherited statement fields from the SQL builders below, and the
 * create, store and loadInfo overrides bind parameters in the placeholder order of those strings,
 * with createOrStore serving both writes. getCollection appends selection criteria to a
 * three-table join, while getRestResourcesPerSystemUser lists every resource with one user's flags
 * and drops those whose module is not licensed, using isResourceAllowed. getSessionWorkstation
 * separately resolves a workstation code to its IDs and plant.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.RestResourceUser;
import obvatia.bl.applicationaccess.SystemUserDTO;
import obvatia.bl.rest.RestResource;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.RestModulesDTO;
import obvatia.rest.gateway.dtos.GatewaySessionWorkstationDTO;
import obvatia.rest.gateway.dtos.WorkstationPlantDTO;
import obvatia.server.SystemSettingsAndModulesMgr;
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
public class PDRestResourceUser extends PersistenceDelegate<RestResourceUser> {

	/**
	 * Source of the licensed-module flags that getRestResourcesPerSystemUser copies into a
	 * RestModulesDTO on every call.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * The SQL strings are built once per instance and kept in the inherited fields, so the
	 * parameter order in each builder must stay in step with the binding code in this class.
	 */
	public PDRestResourceUser() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public List<RestResourceUser> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RestResourceUser> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The base select already ends with "where 0 = 0", so criteria can always be
				// joined with " and " without checking whether a where clause exists.
				sqlStatement = sqlStatement.concat(" and " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			// Binding happens only when criteria were appended, because the bare select has no
			// placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint and may be zero; the list grows as rows are
			// added.
			al = new ArrayList<RestResourceUser>(rs.getFetchSize());
			while (rs.next()) {
				// Columns are read in the order of getSQLSelectAll: link ID, resource ID and name,
				// user ID, name, password and language, four flags, acting user, timestamp.
				int index = 1;
				RestResourceUser restResourceUser = new RestResourceUser(rs.getLong(index++));
				RestResource restResource = new RestResource(rs.getLong(index++));
				restResource.setResourceName(rs.getString(index++));				
				restResourceUser.setRestResource(restResource);
				
				SystemUserDTO restSystemUser = new SystemUserDTO(rs.getLong(index++));
				restSystemUser.setUserName(rs.getString(index++));
				restSystemUser.setPassword(rs.getString(index++));
				restSystemUser.setLanguageId(rs.getLong(index++));
				restResourceUser.setRestSystemUser(restSystemUser);
				
				
				restResourceUser.setAllowRetrieve(rs.getInt(index++));
				restResourceUser.setAllowCreate(rs.getInt(index++));
				restResourceUser.setAllowUpdate(rs.getInt(index++));
				restResourceUser.setAllowDelete(rs.getInt(index++));
				restResourceUser.setSystemUserID(rs.getLong(index++));		
				// After twelve increments index is 13, the timestamp column, so no further
				// increment is needed.
				restResourceUser.setTimestamp(rs.getTimestamp(index));

				al.add(restResourceUser);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the method returns null for a failure
			// before the list exists, or the rows read so far otherwise.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RestResourceUser restResourceUser) throws SQLException {
		// The same counter binds the ID as parameter 1 and then, now at 2, starts reading at
		// column 2, skipping RESTRESOURCEUSER_ID, which the object already holds.
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(index++, restResourceUser.getID());

			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No matching row is reported with vendor code 1403, the same code createOrStore
				// uses when an update touches nothing.
				throw new SQLException("", "", 1403);
			}
			// Only IDs are set on the resource and user here; names and other fields stay
			// unloaded, unlike in getCollection.
			restResourceUser.setRestResource(new RestResource(rs.getLong(index++)));
			restResourceUser.setRestSystemUser(new SystemUserDTO(rs.getLong(index++)));
			restResourceUser.setAllowRetrieve(rs.getInt(index++));
			restResourceUser.setAllowCreate(rs.getInt(index++));
			restResourceUser.setAllowUpdate(rs.getInt(index++));
			restResourceUser.setAllowDelete(rs.getInt(index++));
			restResourceUser.setSystemUserID(rs.getLong(index++));
			restResourceUser.setTimestamp(rs.getTimestamp(index));

		} finally {
			DbUtils.close(rs);
		}
	}
	
	/**
	 * Both statements take nine parameters: an insert binds the new ID first and then eight
	 * values, while an update binds the same eight values and then the ID for its where clause.
	 */
	private long createOrStore(PreparedStatement stmt, RestResourceUser restResourceUser, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;	
		int index = 1;
		
		if (createOperation) {
			// The new ID is written back to the object so the caller, and the return value below,
			// see it.
			id = getTableNextID(Transaction.getConnection(), "RESTRESOURCEUSER");
			stmt.setLong(index++, id);
			restResourceUser.setID(id);			
		}
		
		stmt.setLong(index++, restResourceUser.getRestResource().getID());
		stmt.setLong(index++, restResourceUser.getRestSystemUser().getId());
		stmt.setInt(index++, restResourceUser.getAllowRetrieve());
		stmt.setInt(index++, restResourceUser.getAllowCreate());
		stmt.setInt(index++, restResourceUser.getAllowUpdate());
		stmt.setInt(index++, restResourceUser.getAllowDelete());
		// sysUserID is the acting user and goes into SYSTEMUSER_ID, distinct from the REST system
		// user bound just above.
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current server time; the object's own timestamp is
		// neither used nor updated.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		
		if (!createOperation) {
			stmt.setLong(index, restResourceUser.getID());
		}
		
		int rows = stmt.executeUpdate();
		
		// Only updates are checked for zero rows, which covers an ID that no longer exists.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}		
		return restResourceUser.getID();
	}

	@Override
	public long create(PreparedStatement stmt, RestResourceUser restResourceUser, long sysUserID) throws SQLException {
		return createOrStore(stmt, restResourceUser, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RestResourceUser restResourceUser, long sysUserID) throws SQLException {
		createOrStore(stmt, restResourceUser, sysUserID, false);
	}
	
	
	public List<RestResourceUser> getRestResourcesPerSystemUser(long restSystemUserID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Module flags are read once per call, before the query, so each row's check costs only a
		// switch lookup.
		RestModulesDTO restModules = new RestModulesDTO();
		
		restModules.setRestCustomerModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_CUSTOMER));
		restModules.setRestRouteModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_ROUTE));
		restModules.setRestWearerModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_WEARER));
		restModules.setRestFlagGarmentModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_GARMENTFLAG));
		restModules.setRestSystemUserModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_SYSTEMUSER));
		restModules.setRestPurchaseOrderModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_PURCHASEORDER));
		restModules.setRestSalesNoteModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_SALESNOTE));
		restModules.setRestProductListsPerCustomer(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_PLPC));
		restModules.setRestAbssoluteStructures(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_ABSSOLUTESTRUCTURES));
		restModules.setRestCreditCardPortalModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_CREDITCARDPORTAL));
		restModules.setRestFullPaymentOnDeliveryModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_FULLPAYMENTONDELIVERY));
		restModules.setRestContactModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_CONTACT));
		restModules.setRestSurveyModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_SURVEY));
		restModules.setRestNonBusinessDayModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_NONBUSINESSDAY));
		restModules.setRestPriceListsModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_PRICELISTS));
		restModules.setRestCustomerSpecialChargeModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_CUSTOMERSPECIALCHARGE));
		restModules.setRestFlexFieldsModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_FLEXFIELDS));
		restModules.setRestPrintReportModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_PRINTREPORT));
		restModules.setUNFCustomModule(systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM));
		restModules.setInwatecCleanPacking(systemSettingsAndModulesMgr.hasModule(ABSModules.INWATECCLEANPACKING));
		restModules.setRestRouteControlDocumentsModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_ROUTECONTROLDOCUMENTS));
		restModules.setRestPackingNote(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_DV_PACKINGNOTE));
		restModules.setRestDeliveryVariation(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_DV_PACKINGNOTE));
		restModules.setRestContractModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_CUSTOMERCONTRACTS));
		
		
		List<RestResourceUser> restResourceUserList = new ArrayList<RestResourceUser>();
		
		try {
			// The right outer join keeps every RESTRESOURCE row, and because the user filter sits
			// in the ON clause, a resource without a link for this user still appears with NVL
			// defaults: link and user IDs -1, flags 0, acting user 0, timestamp null.
			String sqlStatement =
				"select RR.RESTRESOURCE_ID,\n" +
				"       RR.RESOURCENAME,\n" +
				"       RR.ALLOWUSAGE,\n" +
				"       NVL(RRU.RESTRESOURCEUSER_ID, -1),\n" +
				"       NVL(RRU.RESTSYSTEMUSER_ID, -1),\n" +
				"       NVL(RRU.ALLOWRETRIEVE, 0),\n" +
				"       NVL(RRU.ALLOWCREATE, 0),\n" +
				"       NVL(RRU.ALLOWUPDATE, 0),\n" +
				"       NVL(RRU.ALLOWDELETE, 0),\n" +
				"       NVL(RRU.SYSTEMUSER_ID, 0),\n" +
				"       RRU.TIMESTAMP\n" +
				"  from RESTRESOURCEUSER RRU\n" +
				" right outer join RESTRESOURCE RR\n" +
				"    on RRU.RESTRESOURCE_ID = RR.RESTRESOURCE_ID and RRU.RESTSYSTEMUSER_ID =?";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index, restSystemUserID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				long resourceId = rs.getLong(index++);
				String resourceName = rs.getString(index++);
				
				// The name is read before the remaining columns so rows of unlicensed resources
				// are skipped without building objects.
				if (!isResourceAllowed(restModules, resourceName)) continue;
				
				RestResource rr = new RestResource(resourceId);
				rr.setResourceName(resourceName);
				rr.setAllowUsage(rs.getInt(index++));
								
				// An ID of -1 marks a resource with no stored link for this user.
				RestResourceUser restResourceUser = new RestResourceUser(rs.getLong(index++));
				restResourceUser.setRestResource(rr);
				restResourceUser.setRestSystemUser(new SystemUserDTO(rs.getLong(index++)));
				restResourceUser.setAllowRetrieve(rs.getInt(index++));
				restResourceUser.setAllowCreate(rs.getInt(index++));
				restResourceUser.setAllowUpdate(rs.getInt(index++));
				restResourceUser.setAllowDelete(rs.getInt(index++));
				restResourceUser.setSystemUserID(rs.getLong(index++));		
				restResourceUser.setTimestamp(rs.getTimestamp(index));
				
				restResourceUserList.add(restResourceUser);
			}
		} catch (SQLException exception) {
			// Only SQLException is caught, so the list returned may hold just the rows read before
			// the failure.
			ExceptionHandlerServer.handle(exception);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return restResourceUserList;
	}


	// Tells whether a resource is available given the licensed REST modules
	private static boolean isResourceAllowed(RestModulesDTO restModules, String resourceName) {
		// Names must match exactly, case included; a null resource name would make this switch
		// throw NullPointerException.
		switch (resourceName) {
		
			// Garments
			case "garments":
				return restModules.isRestFlagGarmentModule();
				
			// Rest Customer
			case "contacts":
				return restModules.isRestContactModule();
			case "costcenters":
			case "departments":
			case "deliveryPoints":
			case "distributionPoints":
			case "customers":
				return restModules.isRestCustomerModule();
				
			// Rest Route	
			case "routeStops":
			case "routeControls":
				return restModules.isRestRouteModule();
			
			case "systemUsers":	
			case "plants":
			case "districts":
			case "employees":
			case "userGroups":
				return restModules.isRestSystemUserModule();
	
			
			case "purchaseOrders":
				return restModules.isRestPurchaseOrderModule();
				
			case "salesNotes":
				return restModules.isRestSalesNoteModule();
				
			case "finishingMethods":
			case "sizes":
			case "turnoverGroups":
			case "products":
				return restModules.isRestAbssoluteStructures();
				
			case "lockers":
			case "wearers":
				return restModules.isRestWearerModule();
			
			case "productListsPerCustomer":
				return restModules.isRestProductListsPerCustomer();
			case "creditCardPortals":
				return restModules.isRestCreditCardPortalModule();
			case "fullPaymentsOnDelivery":
				return restModules.isRestFullPaymentOnDeliveryModule();
			case "surveys":
				return restModules.isRestSurveyModule();
			case "nonBusinessDays":
				return restModules.isRestNonBusinessDayModule();
			case "generalPriceLists":
			case "priceListsPerCustomer":
				return restModules.isRestPriceListsModule();
			case "customerSpecialCharges":
				return restModules.isRestCustomerSpecialChargeModule();
			// These two resources are allowed whatever modules are licensed.
			case "stockrooms":
			case "scans":
				return true;
				
			case "flexFieldTemplates":
			case "flexFieldData":
				return restModules.isRestFlexFieldsModule();
			case "printReport":
				return restModules.isRestPrintReportModule();
				
			case "priceApproval":
			case "startMyDay":
				return restModules.isUNFCustomModule();
			case "inwatec":
				return restModules.isInwatecCleanPacking();
				
			case "automatedRouteDocuments":
				return restModules.isRestRouteControlDocumentsModule();
			
			case "packingNotes":
				return restModules.isRestPackingNote();
				
			case "deliveryVariations":
				return restModules.isRestDeliveryVariation();
				
			case "contractsPerCustomer":
				return restModules.isRestContractModule();
				
			// Any name without a case is reported as not allowed, so a new resource stays hidden
			// until a case is added here.
			default:
				break;
		}
		return false;
	}

	@Override
	public void remove(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The row count is not checked, so removing an ID that does not exist completes
			// without error.
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, id);
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}	
	}

	/**
	 * Selects thirteen columns in the exact order getCollection reads them, ending with "where 0 =
	 * 0" so criteria can be appended.
	 */
	private static String getSQLSelectAll() {
		return "select RU.RESTRESOURCEUSER_ID, RU.RESTRESOURCE_ID, RR.RESOURCENAME, RU.RESTSYSTEMUSER_ID, SU.USERNAME, SU.PASSWORD, SU.LANGUAGE_ID," +
				"RU.ALLOWRETRIEVE, RU.ALLOWCREATE, RU.ALLOWUPDATE, RU.ALLOWDELETE, RU.SYSTEMUSER_ID, RU.TIMESTAMP " +
				"from RESTRESOURCEUSER RU " +
				"join SYSTEMUSER SU on SU.SYSTEMUSER_ID = RU.RESTSYSTEMUSER_ID " +
				"join RESTRESOURCE RR on RR.RESTRESOURCE_ID = RU.RESTRESOURCE_ID where 0 = 0 ";
	}
	
	private static String getSQLSelectOneRecord() {		
		return " select RESTRESOURCEUSER_ID, RESTRESOURCE_ID, RESTSYSTEMUSER_ID, ALLOWRETRIEVE, ALLOWCREATE, ALLOWUPDATE, ALLOWDELETE, SYSTEMUSER_ID, TIMESTAMP" + 
			   "   from RESTRESOURCEUSER" +
			   "  where RESTRESOURCEUSER_ID = ? ";
	}
	
	private static String getSQLInsert() {
		return " insert into RESTRESOURCEUSER (RESTRESOURCEUSER_ID, RESTRESOURCE_ID, RESTSYSTEMUSER_ID, ALLOWRETRIEVE, ALLOWCREATE, ALLOWUPDATE, ALLOWDELETE, SYSTEMUSER_ID, TIMESTAMP)" +
			   "  values ( " + getParams(9) + " )";
	}
	
	private static String getSQLUpdate() {
		// The ID placeholder comes last here, which is why createOrStore binds the ID after the
		// eight values when updating.
		return " update RESTRESOURCEUSER" +
			   "  set RESTRESOURCE_ID = ?, RESTSYSTEMUSER_ID = ?, ALLOWRETRIEVE = ?, ALLOWCREATE = ?, " +
			   "ALLOWUPDATE = ?, ALLOWDELETE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
			   " where RESTRESOURCEUSER_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from RESTRESOURCEUSER" +
			   "  where RESTRESOURCEUSER_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// Locks the row with "for update" and returns the acting user and timestamp of the last
		// write.
		return " select SYSTEMUSER_ID, TIMESTAMP" +
			   "  from RESTRESOURCEUSER" +
			   "  where RESTRESOURCEUSER_ID = ? for update ";
	}

	/**
	 * Maps filter properties to columns with the RU alias defined by getSQLSelectAll.
	 * Unknown properties throw IllegalArgumentException rather than being ignored.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		
		// Property names must match exactly; a null property throws NullPointerException from
		// equals before any comparison.
		if (property.equals("restSystemUser")) return "RU.RESTSYSTEMUSER_ID";
		if (property.equals("allowRetrieve")) return "RU.ALLOWRETRIEVE";
		if (property.equals("allowCreate")) return "RU.ALLOWCREATE";
		if (property.equals("allowDelete")) return "RU.ALLOWDELETE";
		if (property.equals("allowUpdate")) return "RU.ALLOWUPDATE";
		
		throw new IllegalArgumentException("Wrong property : " + property);
		
	}
	
	/**
	 * Returns null when no workstation has the code, or when its PLANT_ID matches no plant, since
	 * the plant is joined with an inner join.
	 */
	public GatewaySessionWorkstationDTO getSessionWorkstation(String workstationCode) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		GatewaySessionWorkstationDTO ws = null;
		
		try {
			String sqlStatement =
				"select WS.WORKSTATION_ID,\r\n" + 
				"       WS.BUSINESSUNIT_ID,\r\n" + 
				"       WS.PLANTDEPARTMENT_ID,\r\n" +
				"       WS.PLANT_ID,\r\n" +
				"       P.CODE\r\n" +
				"  from WORKSTATION WS, PLANT P\r\n" + 
				" where WS.PLANT_ID = P.PLANT_ID\r\n" +
				"   and WS.CODE = ?";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setString(index, workstationCode);
			
			rs = stmt.executeQuery();
			// Only the first row is used if several workstations share the code.
			if (rs.next()) {
				index = 1;
				ws = new GatewaySessionWorkstationDTO();
				ws.setId(rs.getLong(index++));
				ws.setBusinessUnitID(rs.getLong(index++));
				ws.setPlantDepartmentID(rs.getLong(index++));
				ws.setPlant(new WorkstationPlantDTO());
				ws.getPlant().setPlantID(rs.getLong(index++));
				// Index reaches 5, the plant code, after four increments, so it is read without
				// one.
				ws.getPlant().setCode(rs.getString(index));
			}

		} catch (SQLException exception) {
			ExceptionHandlerServer.handle(exception);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ws;
	}

}
