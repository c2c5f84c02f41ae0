/*
 * Stores unique ID code configurations in the UNIQUEIDCONFIGURATION table over JDBC on the
 * connection from Transaction.getConnection(), and answers the range, length, match and mode
 * lookups built on that table. create, store and loadInfo bind and read values in the exact column
 * order of the CREATE, STORE and LOAD strings set in the constructor. The hooks after create,
 * after store and around removal create or drop database sequences so they follow each row's
 * GENERATEIDCODES flag. Removal is split over two hooks that share the loaded row through the
 * session variable "configObject". Most query methods close their result set and statement in
 * finally, pass failures to ExceptionHandlerServer.handle and then return a fallback value.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.UniqueIdConfigurationDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Marked as a Spring repository component, so Spring can detect the class and manage it as a bean.
 */
@Repository
public class PDUniqueIdConfiguration extends PersistenceDelegate<UniqueIdConfiguration> {
	
	/**
	 * Read only by getModeForAssignChipScan, which uses it to choose between listagg and stragg
	 * for joining codes.
	 */
	private ServerVersionCheckMgr serverVersionCheckMgr;
	/**
	 * Supplies the company short name that getModeForAssignChipScan uses to settle the case where
	 * both ID roles allow both code types.
	 */
	private DatabaseSettingsCache databaseSettingsCache;
	
	/**
	 * Backs the module checks in hasBagTags, hasLVMInternet and hasLinen, which choose both the
	 * count query and its bind order in countIDCodesInUse.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * The four SQL strings must keep the same column order as createOrStore and loadInfo. CREATE
	 * has 15 placeholders: the new id followed by 14 data columns. STORE sets the same 14 columns
	 * and takes the id last, in its WHERE clause, so both modes bind 15 values.
	 */
	public PDUniqueIdConfiguration() {
		CREATE = "insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, " +
				"TYPE, LENGTH, MINIMUMRANGE " +
				"\t, MAXIMUMRANGE, PRIMARYID, PURCHASEPRICE, SUPPLIER_ID, CURRENCY_ID, GENERATEIDCODES " +
				"\t, IDCODEFORMAT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ") ";
		STORE = "update UNIQUEIDCONFIGURATION set BUSINESSUNIT_ID = ?, PACKAGETYPE = ?, " +
				"TYPE = ?, LENGTH = ?,  " +
				"\tMINIMUMRANGE = ?, MAXIMUMRANGE = ?, PRIMARYID = ?, " +
				"PURCHASEPRICE = ?, SUPPLIER_ID = ?, CURRENCY_ID = ?,  " +
				"\tGENERATEIDCODES = ?, IDCODEFORMAT = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ?   where UNIQUEIDCONFIGURATION_ID = ? ";
		LOAD = "select UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, TYPE, LENGTH, MINIMUMRANGE " +
				"\t, MAXIMUMRANGE, PRIMARYID, PURCHASEPRICE, SUPPLIER_ID, CURRENCY_ID, GENERATEIDCODES " +
				"\t, IDCODEFORMAT, SYSTEMUSER_ID, TIMESTAMP from UNIQUEIDCONFIGURATION where UNIQUEIDCONFIGURATION_ID = ? ";
		REMOVE = "delete from UNIQUEIDCONFIGURATION where UNIQUEIDCONFIGURATION_ID = ? ";
	}
	
	/**
	 * Delegates to actionsAfterStorePO, so a new row gets its sequence through the same checks as
	 * an updated row.
	 */
	@Override
	protected void actionsAfterCreatePO(UniqueIdConfiguration obj) throws ServerArchipelException {
		actionsAfterStorePO(obj);
	}
	
	@Override
	protected void actionsAfterStorePO(UniqueIdConfiguration obj) throws ServerArchipelException {
		UniqueIdConfiguration uniqueidconfiguration = obj;
		
		try {
			if (uniqueidconfiguration.isGenerateIDCodes()) {
				// create the sequence needed for the generation of barcodes
				if (uniqueidconfiguration.getPackageType() == 3) { //container
					createSequence(uniqueidconfiguration.getPackageType(), "CONTAINER", uniqueidconfiguration.getMinimumRange(), uniqueidconfiguration.getMaximumRange());
				} else if (isLaundryBag(uniqueidconfiguration.getPackageType())) {
					createSequence(uniqueidconfiguration.getPackageType(), "LAUNDRYBAG", uniqueidconfiguration.getMinimumRange(), uniqueidconfiguration.getMaximumRange());
				} else 
					createSequence(uniqueidconfiguration.getPackageType(), uniqueidconfiguration.getBusinessUnit().getCode(), uniqueidconfiguration.getMinimumRange(), uniqueidconfiguration.getMaximumRange());
			} else if (uniqueidconfiguration.getBusinessUnit() != null && uniqueidconfiguration.isPrevGenerateIDCodes()){
				// delete sequence
				if (uniqueidconfiguration.getPackageType() == 3) {
					// Drop names are built here from parts. For business unit code "X1" and
					// package type 1 the name is SEQ_UNIQUEITEM_X1_1; for package type 3 it is
					// SEQ_UNIQUEITEM_CONTAINER_3.
					dropSequence("SEQ_UNIQUEITEM_CONTAINER_" + uniqueidconfiguration.getPackageType());
				} else 
					dropSequence("SEQ_UNIQUEITEM_" + uniqueidconfiguration.getBusinessUnit().getCode() + "_" + uniqueidconfiguration.getPackageType());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
	
	/**
	 * These three module checks pick which table countIDCodesInUse counts in and whether a laundry
	 * bag category is bound.
	 */
	private boolean hasBagTags() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS);
	}
	
	private boolean hasLVMInternet() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.LVMINTERNET);
	}
	
	private boolean hasLinen() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.LINEN);
	}
	
	/**
	 * Reads the row and its business unit before the delete runs, because the sequence name
	 * depends on values that are gone afterwards. The object is kept in the session for
	 * actionsAfterRemovePO.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		UniqueIdConfiguration configObject = new UniqueIdConfiguration(id);
		// loadInfo fills in the business unit with only its id, so genericLoadInfo is needed to
		// get the code used in the sequence name.
		this.loadInfo(configObject);
		// load Business Unit
		if (configObject.getBusinessUnit() != null) {
			this.genericLoadInfo(configObject.getBusinessUnit());
		}

		this.setSessionVariable("configObject", configObject);
	}
	
	@Override
	protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
		// delete sequence
		UniqueIdConfiguration configObject = (UniqueIdConfiguration)this.getSessionVariable("configObject", null);
		
		// Sequence names follow actionsAfterStorePO, plus a laundry bag form. Package type 12
		// gives SEQ_UNIQUEITEM_LAUNDRYBAG_12. Any exception from the drop is ignored here.
		if (configObject.isGenerateIDCodes())
			try {
				if (configObject.getPackageType() == 3) {
					dropSequence("SEQ_UNIQUEITEM_CONTAINER_" + configObject.getPackageType());
				} else if (isLaundryBag(configObject.getPackageType())) {
					dropSequence("SEQ_UNIQUEITEM_LAUNDRYBAG_" + configObject.getPackageType());
				} else 				
					dropSequence("SEQ_UNIQUEITEM_" + configObject.getBusinessUnit().getCode() + "_" + configObject.getPackageType());
			} catch (Exception e) {
			}
	}
	
	@Override
	public List<UniqueIdConfiguration> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueIdConfiguration> al = null;
		try {
			int index = 1;
			String sqlStatement = "select A.UNIQUEIDCONFIGURATION_ID,A.BUSINESSUNIT_ID,A.PACKAGETYPE,A.TYPE,A.LENGTH,A.MINIMUMRANGE,A.MAXIMUMRANGE,A.PRIMARYID,A.PURCHASEPRICE,A.SUPPLIER_ID,A.CURRENCY_ID,A.GENERATEIDCODES," +
										"A.IDCODEFORMAT,A.SYSTEMUSER_ID,A.TIMESTAMP, BUSINESSUNIT.CODE,CURRENCY.CODE,SUPPLIER.SUPPLIERNUMBER,SUPPLIER.NAME from UNIQUEIDCONFIGURATION A left outer join CURRENCY on A.CURRENCY_ID = CURRENCY.CURRENCY_ID " +
										" left outer join SUPPLIER on A.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID " + " left outer join BUSINESSUNIT on A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID ";
			String sqlWhere = "where (1 = 1) ";
			
			SelectionCriteria.ConditionObject co = null;
			List<BusinessUnit> custActivtiesBUList = null;
			
			if (sc != null) {
				// The "customerActivitiesBUs" condition holds a list, not one value. It is taken
				// out of the caller's criteria so getSQLWhere and doBindVariables do not see it,
				// and it is turned into an IN-style condition with one placeholder per business
				// unit.
				if (sc.getConditionForField("customerActivitiesBUs") != null) {
					co = sc.getConditionForField("customerActivitiesBUs");
					if (co != null) {
						custActivtiesBUList = (List<BusinessUnit>)co.getValue();
						sc.removeCondition(sc.getConditionForField("customerActivitiesBUs"));
					}
					if (custActivtiesBUList != null && !custActivtiesBUList.isEmpty())
						sqlWhere += " and " + prepareConditionsForSqlInSplitted("A.BUSINESSUNIT_ID", custActivtiesBUList.size());					
				}
			}
			
			String sqlWhereSC = getSQLWhere(sc);
			if (sqlWhereSC != null)
				sqlWhere = sqlWhere.concat(" and " + sqlWhereSC);

			sqlStatement = sqlStatement.concat(sqlWhere + " order by A.LENGTH ");
			stmt = con.prepareStatement(sqlStatement);

			// Business unit ids are bound first, in list order, and the criteria's variables
			// continue from the next index. With three units, indexes 1 to 3 hold their ids and
			// the criteria start at 4.
			index = 1;
			if (custActivtiesBUList != null)
				for (BusinessUnit bu : custActivtiesBUList) {
					stmt.setLong(index++, bu.getID());
				}
				
			if (sqlWhere != null)
				doBindVariables(index, stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size only sets the starting capacity; the list grows as rows are added.
			al = new ArrayList<UniqueIdConfiguration>(rs.getFetchSize());
			while (rs.next()) {
				index = 1;
				UniqueIdConfiguration uniqueidconfiguration = new UniqueIdConfiguration(rs.getLong(index++));
				// getLong returns 0 for SQL NULL, so wasNull decides whether a reference object is
				// created at all.
				long buID = rs.getLong(index++);
				if(!rs.wasNull())
					uniqueidconfiguration.setBusinessUnit(new BusinessUnit(buID));
				uniqueidconfiguration.setPackageType(rs.getInt(index++));
				uniqueidconfiguration.setType(rs.getInt(index++));
				uniqueidconfiguration.setLength(rs.getInt(index++));
				uniqueidconfiguration.setMinimumRange(rs.getString(index++));
				uniqueidconfiguration.setMaximumRange(rs.getString(index++));
				uniqueidconfiguration.setPrimaryID("Y".equals(rs.getString(index++)));
				uniqueidconfiguration.setPurchasePrice(rs.getDouble(index++));
				long supplierID = rs.getLong(index++);
				if(!rs.wasNull())
					uniqueidconfiguration.setSupplier(new Supplier(supplierID));
				long currencyID = rs.getLong(index++);
				if(!rs.wasNull())
					uniqueidconfiguration.setCurrency(new Currency(currencyID));
				uniqueidconfiguration.setGenerateIDCodes("Y".equals(rs.getString(index++)));
				uniqueidconfiguration.setFormat(rs.getInt(index++));
				uniqueidconfiguration.setSystemUserID(rs.getLong(index++));
				uniqueidconfiguration.setTimestamp(rs.getTimestamp(index++));
				// The index moves past the code columns even when the reference object is absent,
				// so later columns stay aligned. Columns 16 to 19 are business unit code, currency
				// code, supplier number and supplier name.
				if (uniqueidconfiguration.getBusinessUnit() != null)
					uniqueidconfiguration.getBusinessUnit().setCode(rs.getString(index));
				index++;
				if (uniqueidconfiguration.getCurrency() != null)
					uniqueidconfiguration.getCurrency().setCode(rs.getString(index));
				index++;
				if (uniqueidconfiguration.getSupplier() != null){
					uniqueidconfiguration.getSupplier().setSupplierNumber(rs.getInt(index++));
					uniqueidconfiguration.getSupplier().setName(rs.getString(index));
				}
				al.add(uniqueidconfiguration);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns null if the failure came before the list was created; otherwise it returns
			// the rows mapped before the failure.
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueIdConfiguration po) throws Exception {
		UniqueIdConfiguration uniqueidconfiguration = po;

		// Set columns that identify the row on the WHERE clause
		int index = 1;
		stmt.setLong(index++, uniqueidconfiguration.getID());

		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with vendor code 1403 instead of leaving the
			// object half filled.
			if (rs.next() == false)
				throw new SQLException("", "", 1403);

			long buID = rs.getLong(index++);
			if(!rs.wasNull())
				uniqueidconfiguration.setBusinessUnit(new BusinessUnit(buID));
			uniqueidconfiguration.setPackageType(rs.getInt(index++));
			uniqueidconfiguration.setType(rs.getInt(index++));
			uniqueidconfiguration.setLength(rs.getInt(index++));
			uniqueidconfiguration.setMinimumRange(rs.getString(index++));
			uniqueidconfiguration.setMaximumRange(rs.getString(index++));
			uniqueidconfiguration.setPrimaryID("Y".equals(rs.getString(index++)));
			uniqueidconfiguration.setPurchasePrice(rs.getDouble(index++));
			long supplierID = rs.getLong(index++);
			if(!rs.wasNull())
				uniqueidconfiguration.setSupplier(new Supplier(supplierID));
			long currencyID = rs.getLong(index++);
			if(!rs.wasNull())
				uniqueidconfiguration.setCurrency(new Currency(currencyID));
			uniqueidconfiguration.setGenerateIDCodes("Y".equals(rs.getString(index++)));
			// Records the flag as it is stored in the database. actionsAfterStorePO compares it
			// with the edited value to decide whether to drop the sequence.
			uniqueidconfiguration.setPrevGenerateIDCodes(uniqueidconfiguration.isGenerateIDCodes());
			uniqueidconfiguration.setFormat(rs.getInt(index++));
			uniqueidconfiguration.setSystemUserID(rs.getLong(index++));
			uniqueidconfiguration.setTimestamp(rs.getTimestamp(index));
		} 
		finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(UniqueIdConfiguration po) throws ServerArchipelException {
		UniqueIdConfiguration uniqueidconfiguration = po;
		if (uniqueidconfiguration.getBusinessUnit() != null) {
			this.genericLoadInfo(uniqueidconfiguration.getBusinessUnit());
			if (uniqueidconfiguration.isGenerateIDCodes()) {
				try {
					uniqueidconfiguration.setSequenceNextVal(getSequenceNextNumber("SEQ_UNIQUEITEM_" + uniqueidconfiguration.getBusinessUnit().getCode() + "_" + uniqueidconfiguration.getPackageType()));
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}				
			}
		}
		countIDCodesInUse(uniqueidconfiguration);
		
	}
	
	/**
	 * Binds the same 14 data columns for both statements. For create, a new id from getTableNextID
	 * goes first and is also set on the object. For store, the object's id is bound last for the
	 * WHERE clause.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;

		// Set columns
		int index = 1;
		UniqueIdConfiguration uniqueidconfiguration = (UniqueIdConfiguration)po;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "UNIQUEIDCONFIGURATION");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		// An absent business unit, supplier or currency is bound as a NUMERIC null, so the column
		// stays empty instead of holding 0.
		if (uniqueidconfiguration.getBusinessUnit() == null) 
			stmt.setNull(index++,  java.sql.Types.NUMERIC);
		else stmt.setLong(index++, uniqueidconfiguration.getBusinessUnit().getID());
		stmt.setInt(index++, uniqueidconfiguration.getPackageType());
		stmt.setInt(index++, uniqueidconfiguration.getType());
		stmt.setInt(index++, uniqueidconfiguration.getLength());
		stmt.setString(index++, uniqueidconfiguration.getMinimumRange());
		stmt.setString(index++, uniqueidconfiguration.getMaximumRange());
		stmt.setString(index++, (uniqueidconfiguration.isPrimaryID() ? "Y" : "N"));
		stmt.setDouble(index++, uniqueidconfiguration.getPurchasePrice());
		if (uniqueidconfiguration.getSupplier() == null) 
			stmt.setNull(index++,  java.sql.Types.NUMERIC);
		else stmt.setLong(index++, uniqueidconfiguration.getSupplier().getID());
		if (uniqueidconfiguration.getCurrency() == null) 
			stmt.setNull(index++,  java.sql.Types.NUMERIC);
		else stmt.setLong(index++, uniqueidconfiguration.getCurrency().getID());
		stmt.setString(index++, (uniqueidconfiguration.isGenerateIDCodes() ? "Y" : "N"));
		stmt.setInt(index++, uniqueidconfiguration.getFormat());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the server's current time, not the value held in the
		// object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation)
			stmt.setLong(index++, po.getID());

		int rows = stmt.executeUpdate();
		// An update that matches no row raises an SQLException with vendor code 1403. Create
		// returns the new id and store returns 0.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);

		if (createOperation)
			return id;
		else return 0;
	}

	@Override
	public long create(PreparedStatement stmt, UniqueIdConfiguration po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, UniqueIdConfiguration po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Maps the package type to the table and ID column the sequence serves. For example, 2 maps to
	 * ACTIVESTOCKLOCATION with column UNIQUEID, 3 to CONTAINER with PRIMARYID, and any unlisted
	 * type to UNIQUEITEM with PRIMARYID. Laundry bag types then override this with LAUNDRYBAG and
	 * IDCODE; type 12 first falls to UNIQUEITEM and ends as LAUNDRYBAG.
	 */
	public void createSequence(int extracode, String bucode, String startValue, String endValue) throws ServerArchipelException{
		String primaryid, tableName;
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			primaryid = (extracode == 2 ? "UNIQUEID" : "PRIMARYID");
			switch (extracode) {
				case 3: 
					tableName = "CONTAINER"; break;
				case 5:
					tableName = "UNIQUERESIDENTIALITEM"; break;
				case 2: 
					tableName = "ACTIVESTOCKLOCATION"; break;
				case 4:
					tableName = "UNIQUEBUNDLE"; break;
				case 10:
					tableName = "UniqueCurtain"; break;
				default: tableName = "UNIQUEITEM"; 
			}

			if (isLaundryBag(extracode)) {
				primaryid = "IDCODE";
				tableName = "LAUNDRYBAG";
			}
			// Calls the stored procedure PACK_UTILITIES.CREATEIDCODESEQUENCE with nine string
			// arguments. They are the name prefix, the package type as text, the table, the ID
			// column, the code, the start and end of the range, the business unit column name and
			// an empty string.
			String sqlStr = "{call PACK_UTILITIES.CREATEIDCODESEQUENCE(" + getParams(9) + ")} ";
			conn = Transaction.getConnection();
			stmt = conn.prepareCall(sqlStr);

			int index = 1;
			stmt.setString(index++, "SEQ_UNIQUEITEM");
			stmt.setString(index++, String.valueOf(extracode));
			stmt.setString(index++, tableName);
			stmt.setString(index++, primaryid);
			stmt.setString(index++, bucode);
			stmt.setString(index++, startValue);
			stmt.setString(index++, endValue);
			stmt.setString(index++, "BUSINESSUNIT_ID");
			stmt.setString(index++, "");

			stmt.execute();
		} 
		catch (SQLException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			throw new ServerArchipelException("", ex.getMessage(), ex);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * The sequence name is joined directly into the statement, because an object name cannot be
	 * bound. An SQLException from the drop, for example for a sequence that does not exist, is
	 * caught here and the method returns normally.
	 */
	private static void dropSequence(String seqName) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = Transaction.getConnection();
		String sqlStatement = "drop sequence " + seqName;
		try {
			stmt = conn.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
		} catch (SQLException e) {
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Finds other configurations whose range overlaps [minValue, maxValue]. The test is existing
	 * min <= new max and existing max >= new min, limited to the same package type (the type
	 * parameter) and the same MINIMUMRANGE length. The row with the given id is excluded.
	 */
	public List<UniqueIdConfiguration> checkOverlapMinMaxRanges(long id, long bu_id, String minValue, String maxValue, int type) throws ServerArchipelException {
		int index;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ranges are compared as strings, which matches numeric order only for strings of
			// equal length. For existing 1000-1999 and new 1500-2500, "1000" <= "2500" and "1999"
			// >= "1500", so the row is returned.
			String sqlStatement = "select A.UNIQUEIDCONFIGURATION_ID,A.PACKAGETYPE,A.TYPE,A.LENGTH,A.MINIMUMRANGE,A.MAXIMUMRANGE,A.BUSINESSUNIT_ID,BUSINESSUNIT.CODE, " +
				"A.GENERATEIDCODES from UNIQUEIDCONFIGURATION A left outer join BUSINESSUNIT on A.BUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID " +
				"WHERE A.UNIQUEIDCONFIGURATION_ID != ? AND A.MINIMUMRANGE <= ? and A.MAXIMUMRANGE >= ? AND " + getSQLLenghtFunction() + "(MINIMUMRANGE) =  ? and A.PACKAGETYPE = ? ";
			// A bu_id of 0 or less drops the business unit filter, so configurations of every unit
			// are checked.
			if (bu_id > 0)
				sqlStatement += " and A.BUSINESSUNIT_ID = ?  ";
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, id);
			stmt.setString(index++, maxValue);
			stmt.setString(index++, minValue);
			stmt.setInt(index++, minValue.length());
			stmt.setInt(index++, type);
			if (bu_id > 0)
				stmt.setLong(index, bu_id);
			rs = stmt.executeQuery();
			List<UniqueIdConfiguration> all = new ArrayList<UniqueIdConfiguration>();
			while (rs.next()) {
				index = 1;
				UniqueIdConfiguration uniqueidconfiguration = new UniqueIdConfiguration(rs.getLong(index++));
				uniqueidconfiguration.setPackageType(rs.getInt(index++));
				uniqueidconfiguration.setType(rs.getInt(index++));
				uniqueidconfiguration.setLength(rs.getInt(index++));
				uniqueidconfiguration.setMinimumRange(rs.getString(index++));
				uniqueidconfiguration.setMaximumRange(rs.getString(index++));
				BusinessUnit bu = null;
				long buID = rs.getLong(index++);
				if(!rs.wasNull()) {
					bu = new BusinessUnit(buID);
					bu.setCode(rs.getString(index));
				}
				index++;
				uniqueidconfiguration.setBusinessUnit(bu);
				uniqueidconfiguration.setGenerateIDCodes("Y".equals(rs.getString(index)));

				all.add(uniqueidconfiguration);
			}

			return all;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Reached only when the query failed and handle returned. Callers then get null, not an
		// empty list.
		return null;
	}
	

	/**
	 * Checks only configurations that generate codes, and compares ranges as numbers through
	 * to_number. An id of -1 means no row is excluded.
	 */
	public boolean existsRangesOverlapForType(long id, String minValue, String maxValue, int type) throws ServerArchipelException {
		int index;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The three OR conditions catch an existing min inside the new range, an existing max
			// inside it, or an existing range that encloses it. For existing 100-900 and new
			// 200-300 only the third holds.
			String sqlStatement = "select UIC.MINIMUMRANGE, UIC.*\n" + 
					"  from UNIQUEIDCONFIGURATION UIC\n" + 
					"   where UIC.PACKAGETYPE = ?\n" + 
					"   and UIC.GENERATEIDCODES = 'Y'\n" +
					" and " + getSQLLenghtFunction() + "(minimumrange) =  ? " +
					"  and "
					+ "((to_number(UIC.MINIMUMRANGE) >= ? and to_number(UIC.MINIMUMRANGE) <= ?) or\n" + 
					"      (to_number(UIC.MAXIMUMRANGE) >= ? and to_number(UIC.MAXIMUMRANGE) <= ?) or \n" + 
					"      (to_number(UIC.MINIMUMRANGE) <= ? and to_number(UIC.MAXIMUMRANGE) >= ?))\n";
			
			if (id != -1)
				sqlStatement += " and UIC.UNIQUEIDCONFIGURATION_ID != ?";
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			
			stmt.setInt(index++, type);
			stmt.setLong(index++, minValue.length());
			stmt.setString(index++, minValue);
			stmt.setString(index++, maxValue);
			stmt.setString(index++, minValue);
			stmt.setString(index++, maxValue);
			stmt.setString(index++, minValue);
			stmt.setString(index++, maxValue);
			if (id != -1)
				stmt.setLong(index, id);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// A failed query counts as an overlap, so the caller acts as if a conflict exists.
		return true;
	}
	
	/**
	 * Fills in the count, lowest and highest ID in use within the range, using the query chosen by
	 * getSQLQueryForConfiguration. The bind order here has to follow that choice.
	 */
	public void countIDCodesInUse(UniqueIdConfiguration config) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = getSQLQueryForConfiguration(config);
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The business unit id is bound first only when the unit has a positive id and the row
			// is not a package type 8 configuration under the BAGTAGS module. The laundry bag
			// category comes next, under the same condition that selects the LAUNDRYBAG join
			// query.
			if ((config.getBusinessUnit() != null) && (config.getBusinessUnit().getID() > 0) && (config.getPackageType() != 8 || !hasBagTags()))
				stmt.setLong(index++, config.getBusinessUnit().getID());
			if (config.isPrimaryID() && ((hasLVMInternet() && config.getPackageType() == 11) || 
					(hasLinen() && isLaundryBag(config.getPackageType()))))
				stmt.setLong(index++, getLaundryBagCategoryID(config.getPackageType()));
			// Every query variant ends with the min, max and length placeholders in that order, so
			// these three are always bound last.
			stmt.setString(index++, config.getMinimumRange());
			stmt.setString(index++, config.getMaximumRange());
			stmt.setInt(index, config.getLength());

			rs = stmt.executeQuery();
			index = 1;
			// count(*) without GROUP BY returns exactly one row. When nothing matches, the count
			// is 0 and the min and max read back as null.
			if (rs.next()) {
				config.setNrIDCodesInUse(rs.getLong(index++));
				config.setMinIDCodesInUse(rs.getString(index++));
				config.setMaxIDCodesInUse(rs.getString(index));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return;
	}
	
	/**
	 * Package types 11 to 16 are the laundry bag types. They share the LAUNDRYBAG table and have
	 * no business unit filter in the generate lookups.
	 */
	private static boolean isLaundryBag(int packageType) {
		return (packageType == 11) || (packageType == 12) ||
			   (packageType == 13) || (packageType == 14) ||
			   (packageType == 15) || (packageType == 16);
	}
	
	/**
	 * Turns a laundry bag package type into its LAUNDRYBAGCATEGORY_ID by subtracting 11: type 13
	 * gives 2. Any other type gives -1.
	 */
	private static long getLaundryBagCategoryID(int packageType) {
		switch (packageType) {
			case 11 : return 0;
			case 12 : return 1;	
			case 13 : return 2;
			case 14 : return 3;
			case 15 : return 4;
			case 16 : return 5;
			default : return -1;
		}
	}
		
	private String getSQLQueryForConfiguration(UniqueIdConfiguration config) {
		// Each if below replaces the statement, so the last matching condition wins. A package
		// type 11 row under the LVMINTERNET module uses the laundry bag query even though earlier
		// checks also ran.
		boolean primary =  config.isPrimaryID();
		//add function in order to take the same number of figures 
		String sqlStatement =  "select count(*),min(PRIMARYID),max(PRIMARYID) from UNIQUEITEM A where A.BUSINESSUNIT_ID = ? and A.PRIMARYID >= ? and A.PRIMARYID <= ? and " + getSQLLenghtFunction() + "(A.PRIMARYID) = ?";
		if (!primary)
			sqlStatement =  "select count(*),min(SECONDARYID),max(SECONDARYID) from SECONDARYUNIQUEITEM A where A.BUSINESSUNIT_ID = ? and A.SECONDARYID >= ? and A.SECONDARYID <= ? and " + getSQLLenghtFunction() + "(A.SECONDARYID) = ?";
		if (config.getPackageType() == 5) {
			if (primary)
				sqlStatement =  "select count(*),min(PRIMARYID),max(PRIMARYID) from UNIQUERESIDENTIALITEM A where A.BUSINESSUNIT_ID = ? and A.PRIMARYID >= ? and A.PRIMARYID <= ? and " + getSQLLenghtFunction() + "(A.PRIMARYID) = ?";
			else sqlStatement =  "select count(*),min(SECONDARYID),max(SECONDARYID) from SECONDARYIDRESIDENTIALITEM A where A.BUSINESSUNIT_ID = ? and A.SECONDARYID >= ? and A.SECONDARYID <= ? and " + getSQLLenghtFunction() + "(A.SECONDARYID) = ?";			
		}
		// The container queries have no business unit placeholder, unlike the UNIQUEITEM and
		// residential queries before them.
		if (config.getPackageType() == 3) {
			sqlStatement =  "select count(*), min(C.PRIMARYID), max(C.PRIMARYID) from CONTAINER C where C.PRIMARYID >= ? and C.PRIMARYID <= ? and " + getSQLLenghtFunction() + "(C.PRIMARYID) = ? ";
			if (!primary)
				sqlStatement =  "select count(*), min(T.SECONDARYID), max(T.SECONDARYID) from SECONDARYCONTAINER t where T.SECONDARYID >= ? and T.SECONDARYID <= ? and " + getSQLLenghtFunction() + "(T.SECONDARYID) = ? ";
		}
		// The package types 10, 2 and 4 queries ignore the primary flag and always count the
		// table's single ID column.
		if (config.getPackageType() == 10) {
			sqlStatement =  "select count(*), min(UC.PRIMARYID), max(UC.PRIMARYID) from UNIQUECURTAIN UC where UC.BUSINESSUNIT_ID = ? and UC.PRIMARYID >= ? and UC.PRIMARYID <= ? and " + getSQLLenghtFunction() + "(UC.PRIMARYID) = ? ";
		}
		if (config.getPackageType() == 2) {
			sqlStatement =  "select COUNT(*), min(T.UNIQUEID), max(T.UNIQUEID) from ACTIVESTOCKLOCATION T where T.BUSINESSUNIT_ID = ? and T.UNIQUEID >= ? and T.UNIQUEID <= ? and " + getSQLLenghtFunction() + "(T.UNIQUEID) = ? ";
		}
		if (config.getPackageType() == 4) {
			sqlStatement =  "select count(*), min(C.PRIMARYID), max(C.PRIMARYID) from UNIQUEBUNDLE C where C.BUSINESSUNIT_ID = ? and  C.PRIMARYID >= ? and C.PRIMARYID <= ? and " + getSQLLenghtFunction() + "(C.PRIMARYID) = ? ";
		}
		if (config.getPackageType() == 8 && hasBagTags()) {
			sqlStatement = "select count(*), min(B.PRIMARYID), max(B.PRIMARYID) from BAGTAG B where B.PRIMARYID >= ? and B.PRIMARYID <= ? and " + getSQLLenghtFunction() + "(B.PRIMARYID) = ? ";
		}
		// For primary IDs, laundry bags are counted only within the category joined through
		// LAUNDRYBAGTYPE, so bags of other categories in the same range are left out.
		if ((hasLVMInternet() && config.getPackageType() == 11) || (hasLinen() && isLaundryBag(config.getPackageType()))) {
			if (primary)  
				sqlStatement = "select count(*), min(LB.IDCODE), max(LB.IDCODE)\r\n" + 
						"from LAUNDRYBAG LB\n" + 
						"join LAUNDRYBAGTYPE LBT on LB.LAUNDRYBAGTYPE_ID = LBT.LAUNDRYBAGTYPE_ID and LBT.LAUNDRYBAGCATEGORY_ID = ?\n" + 
						"where LB.IDCODE >= ?\n" + 
						"and LB.IDCODE <= ?\n" + 
						"and " + getSQLLenghtFunction() + "(LB.IDCODE) = ?";
			else sqlStatement =  "select count(*), min(T.SECONDARYID), max(T.SECONDARYID) from SECONDARYLAUNDRYBAG T where T.SECONDARYID >= ? and T.SECONDARYID <= ? and " + getSQLLenghtFunction() + "(T.SECONDARYID) = ? ";
		}

		return sqlStatement;
	}
	
	/**
	 * Package types 1 and 5 look at the current session's business unit. All other types look only
	 * at rows whose business unit is null or 0, through nvl.
	 */
	public boolean isSecondaryIdCodeConfigured(int packageType,  SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isSecondaryIdCodeConfigured = false;
		try {
			String sqlStatement = "select A.UNIQUEIDCONFIGURATION_ID from UNIQUEIDCONFIGURATION A where A.PACKAGETYPE = ? and A.PRIMARYID = 'N' and ";
			if ((packageType == 1) || (packageType == 5))
				sqlStatement +=  " A.BUSINESSUNIT_ID = ? ";
			else sqlStatement += " nvl(A.BUSINESSUNIT_ID, 0) = 0 ";	
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" and " + sqlWhere);
			
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setInt(i++, packageType);
			if ((packageType == 1) || (packageType == 5))
				stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			// The criteria's variables are bound after the package type and, when present, the
			// business unit, matching the order of the text.
			if (sqlWhere != null)
				doBindVariables(i++, stmt, sc);
			
			rs = stmt.executeQuery();
			// True when at least one secondary ID row matches. It stays false when the query
			// fails.
			isSecondaryIdCodeConfigured = rs.next();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return isSecondaryIdCodeConfigured;
	}
	
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("packageType"))
			return "A.PACKAGETYPE";
		
		if (property.equals("type"))
			return "A.TYPE";
		
		if (property.equals("generateIDCodes"))
			return "A.GENERATEIDCODES";
		
		if ("id".equals(property))
			return "A.UNIQUEIDCONFIGURATION_ID";
		
		if (property.equals("businessUnit"))
			return "A.BUSINESSUNIT_ID";

		if (property.equals("minimumRange"))
			return "A.MINIMUMRANGE";
		
		if (property.equals("maximumRange"))
			return "A.MAXIMUMRANGE";
		
		if (property.equals("primaryID"))
			return "A.PRIMARYID";

		if (property.equals("bu_plantID"))
			return "BUSINESSUNIT.PLANT_ID";
		
		throw new IllegalArgumentException("Wrong property : " + property);
	}
	
	/**
	 * Returns only id and length of the first match. Package type 3 and the laundry bag types skip
	 * the session business unit filter, and package type 7 skips the GENERATEIDCODES filter. For
	 * type 12 only the package type is bound, at index 1.
	 */
	public UniqueIdConfiguration getGenerateConfiguration(int packageType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueIdConfiguration configuration = null;
		try {
			int idx;
			String sqlStatement = "select UNIQUEIDCONFIGURATION_ID, LENGTH from UNIQUEIDCONFIGURATION " + " where " + (((packageType != 3) && (!isLaundryBag(packageType))) ? " BUSINESSUNIT_ID = ? and " : " ") + 
					" PACKAGETYPE = ? " + ((packageType != 7) ? "and GENERATEIDCODES = 'Y'" : "");
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			if ((packageType != 3) && (!isLaundryBag(packageType)))
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(idx, packageType);
			rs = stmt.executeQuery();
			idx = 1;
			if (rs.next()) {
				 configuration = new UniqueIdConfiguration(rs.getLong(idx++));
				 configuration.setLength(rs.getInt(idx));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return configuration;
	}

	/**
	 * Passing null leaves GENERATEIDCODES unfiltered.
	 */
	public ArrayList<Integer> getAllDistinctIDLengths(long plant_id, int type) throws ServerArchipelException {
		return getAllDistinctIDLengths(plant_id, type, null);
	}

	/**
	 * A plantID of -1 covers every plant. Otherwise only configurations whose business unit
	 * belongs to that plant count. Binding runs package type, then plant, then the Y/N flag. The
	 * lengths come back sorted ascending, and the result is null if the query fails.
	 */
	public ArrayList<Integer> getAllDistinctIDLengths(long plantID, int type, Boolean generateIDCodes) throws ServerArchipelException {
		int index;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement;
			if (plantID != -1)
				sqlStatement = "select distinct A.LENGTH\n" + 
						"  from UNIQUEIDCONFIGURATION A\n" + 
						" where A.PACKAGETYPE = ?\r\n" + 
						"   and A.BUSINESSUNIT_ID in\r\n" + 
						"       (select B.BUSINESSUNIT_ID from BUSINESSUNIT B where B.PLANT_ID = ?)\n" + (generateIDCodes != null ? " and A.GENERATEIDCODES = ?" : "") + " order by A.LENGTH";
			else sqlStatement = "select distinct A.LENGTH\n" + 
					"  from UNIQUEIDCONFIGURATION A\n" + 
					" where A.PACKAGETYPE = ?\n" + (generateIDCodes != null ? " and A.GENERATEIDCODES = ?" : "") + " order by A.LENGTH";
			
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setInt(index++, type);
			if (plantID != -1)
				stmt.setLong(index++, plantID);
			
			if (generateIDCodes != null) {
				stmt.setString(index, (generateIDCodes ? "Y" : "N"));
			}
			
			rs = stmt.executeQuery();
			ArrayList<Integer> all = new ArrayList<Integer>();
			while (rs.next()) {
				all.add(rs.getInt(1));
			}

			return all;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}
	
	/**
	 * A null or blank code returns null without a query. A business unit id of 0 or less matches
	 * rows with no business unit.
	 */
	public UniqueIdConfiguration getMatchedConfigurationForIDCode(long businessUnitID, int packageType, String IDCode) throws ServerArchipelException {
		if(IDCode == null || "".equalsIgnoreCase(IDCode.trim()))
			return null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueIdConfiguration configuration = null;
		try {
			int idx;
			
			// The range test compares strings after first requiring equal length. For "00123" the
			// length bound is 5, and "00100" <= "00123" <= "00199" matches.
			String sqlStatement = "select UIC.UNIQUEIDCONFIGURATION_ID, UIC.TYPE, UIC.PRIMARYID, UIC.GENERATEIDCODES \n" +  
		 "from UNIQUEIDCONFIGURATION UIC \n" + 
		 "where UIC.BUSINESSUNIT_ID " + ((businessUnitID > 0) ? " = ?" : "is null") + 
		 "      and UIC.PACKAGETYPE = ? \n" + 
		 "      and UIC.LENGTH = ? \n" + 
		 "      and UIC.MINIMUMRANGE <= ? and ? <= UIC.MAXIMUMRANGE";

			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			if (businessUnitID > 0)
				stmt.setLong(idx++, businessUnitID);
			stmt.setInt(idx++, packageType);
			stmt.setInt(idx++, IDCode.length());
			stmt.setString(idx++, IDCode);
			stmt.setString(idx, IDCode);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				configuration = new UniqueIdConfiguration(rs.getLong(idx++));
				configuration.setType(rs.getInt(idx++));
				configuration.setPrimaryID("Y".equals(rs.getString(idx++)));
				configuration.setGenerateIDCodes("Y".equals(rs.getString(idx)));
				// PACKAGETYPE is not selected, so it is copied from the argument.
				configuration.setPackageType(packageType);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return configuration;
	}
	
	/**
	 * Uses package type 1.
	 */
	public boolean hasMatchingNonGenerateIDCodeRangeConfiguration(String idCode, boolean isPrimary) throws ServerArchipelException {
		return hasMatchingNonGenerateIDCodeRangeConfiguration(idCode, isPrimary, 1);
	}
	
	/**
	 * Looks in the current session's business unit for a configuration that does not generate
	 * codes, whose length equals the code's length and whose range contains the code. The primary
	 * flag is written into the text as 'Y' or 'N' instead of being bound.
	 */
	public boolean hasMatchingNonGenerateIDCodeRangeConfiguration(String idCode, boolean isPrimary, int packageType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			int idx;
			String sqlStatement = "select 1  " + 
			" from UNIQUEIDCONFIGURATION UIC " + 
			" where UIC.BUSINESSUNIT_ID = ? " + 
			"   and UIC.PACKAGETYPE = ? " +
			"   and UIC.LENGTH = ? " +
			"   and (? between UIC.MINIMUMRANGE and UIC.MAXIMUMRANGE) " +
			"   and UIC.PRIMARYID = " + (isPrimary ? "'Y' " : "'N' ") +
			"   and UIC.GENERATEIDCODES = 'N' ";
			
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(idx++, packageType);
			stmt.setInt(idx++, idCode.length());
			stmt.setString(idx, idCode);
			
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}
	
	/**
	 * Like getGenerateConfiguration but with an explicit business unit that is always applied.
	 * Package type 7 still skips the GENERATEIDCODES filter.
	 */
	public UniqueIdConfiguration getGenerateConfigurationBU(int packageType, long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueIdConfiguration configuration = null;
		try {
			int idx;
			String sqlStatement = "select UNIQUEIDCONFIGURATION_ID, LENGTH from UNIQUEIDCONFIGURATION " +
					" where BUSINESSUNIT_ID = ? and PACKAGETYPE = ? " +
					((packageType != 7) ? "and GENERATEIDCODES = 'Y'" : "");
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, buID);
			stmt.setInt(idx, packageType);
			rs = stmt.executeQuery();
			idx = 1;
			if (rs.next()) {
				 configuration = new UniqueIdConfiguration(rs.getLong(idx++));
				 configuration.setLength(rs.getInt(idx));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return configuration;
	}
	
	/**
	 * True if any package type 3 configuration exists, for any business unit and whatever its
	 * generate flag.
	 */
	public boolean existsConfigurationForContainers() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1 from UNIQUEIDCONFIGURATION  where PACKAGETYPE = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 3);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}
	
	/**
	 * Collects per PRIMARYID value the distinct code letters ('B' for TYPE 1, 'C' for TYPE 2),
	 * joined with commas. Sorting by PRIMARYID descending puts the 'Y' row before the 'N' row.
	 */
	public int getModeForAssignChipScan(long buID, int packageType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int mode = 1;
		try {
			// listagg is used on database version 11.2 or later, and stragg otherwise. listagg
			// orders by code, so both letters give "B,C".
			String sqlStatement = "select PRIMARYID, " + 
			   (serverVersionCheckMgr.isOracleVersionGreaterOrEqualWith(11,2) ? "listagg(CODE, ',') within group(order by CODE)" : "stragg(code)" ) + " CODES " + 
			   "  from (select distinct decode(UIDC.TYPE, 1, 'B', 2, 'C') CODE, " + 
			   "                        UIDC.PRIMARYID " + 
			   "          from UNIQUEIDCONFIGURATION UIDC " + 
			   "         where UIDC.PACKAGETYPE = ? " + 
			   "           and UIDC.TYPE in (1, 2) " + 
			   "           and UIDC.BUSINESSUNIT_ID = ?) " + 
			   " group by PRIMARYID " + 
			   " order by PRIMARYID desc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, packageType);
			stmt.setLong(2, buID);
			rs = stmt.executeQuery();
			// Each check throws a ServerArchipelException that lands in the catch block, and mode
			// still holds its default of 1 at every throw point. Both a primary ('Y') row and a
			// secondary ('N') row are required, and a single letter shared by both rows is
			// rejected.
			if(!rs.next())
				throw new ServerArchipelException("");
			String primaryId = rs.getString(1);
			if(!"Y".equalsIgnoreCase(primaryId))
				throw new ServerArchipelException("");
			primaryId = rs.getString(2);
			if(!rs.next())
				throw new ServerArchipelException("");
			String secondaryId = rs.getString(1);
			if(!"N".equalsIgnoreCase(secondaryId))
				throw new ServerArchipelException("");
			secondaryId = rs.getString(2);
			if(primaryId.length() == 1 && primaryId.equalsIgnoreCase(secondaryId)) 
				throw new ServerArchipelException("");
			
			// && binds tighter than ||, so a primary "B" alone gives 2, and a primary "B,C" gives
			// 2 only with a secondary "C". The second test mirrors this for mode 1.
			if("B".equalsIgnoreCase(primaryId) ||
			   "B,C".equalsIgnoreCase(primaryId) && "C".equalsIgnoreCase(secondaryId))
				mode = 2;
			if("C".equalsIgnoreCase(primaryId) ||
			   "B,C".equalsIgnoreCase(primaryId) && "B".equalsIgnoreCase(secondaryId))
				mode = 1;
			// With "B,C" on both sides, the company short name picks the mode from two customer
			// codes. Any other company keeps 1.
			if("B,C".equalsIgnoreCase(primaryId) && "B,C".equalsIgnoreCase(secondaryId)) {
				String companyName = databaseSettingsCache.getCompanyShortName();
				if(CustomerCode.AMM.getCode().equalsIgnoreCase(companyName)) 
					mode = 1;
				if(CustomerCode.DFD.getCode().equalsIgnoreCase(companyName)) 
					mode = 2;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return mode;
	}
	
	/**
	 * Ignores business units and returns the first configuration of the type. Package type 7 skips
	 * the GENERATEIDCODES filter.
	 */
	public UniqueIdConfiguration getGenerateConfigurationForDatabase(int packageType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueIdConfiguration configuration = null;
		try {
			String sqlStatement = "select UNIQUEIDCONFIGURATION_ID, LENGTH from UNIQUEIDCONFIGURATION " +
			" where PACKAGETYPE = ? " +
			(packageType != 7 ? "and GENERATEIDCODES = 'Y'" : "");
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, packageType);
			rs = stmt.executeQuery();
			if (rs.next()) {
				 configuration = new UniqueIdConfiguration(rs.getLong(1));
				 configuration.setLength(rs.getInt(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return configuration;
	}
	
	public List<UniqueIdConfigurationDTO> getConfigurationsForPlantAndPackType(int packType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<UniqueIdConfigurationDTO> all = new LinkedList<UniqueIdConfigurationDTO>();

		try {
			String sqlStatement =  "select UIC.UNIQUEIDCONFIGURATION_ID,\n" + 
				                   "       UIC.LENGTH,\n" + 
				                   "       UIC.PACKAGETYPE,\n" + 
				                   "       UIC.MINIMUMRANGE,\n" + 
			                       "       UIC.MAXIMUMRANGE,\n" +
								   "\t\t\t\tUIC.IDCODEFORMAT\n" + 
			                       "  from UNIQUEIDCONFIGURATION UIC\n";

			// Only the package type filters the rows. A value of 0 or less returns every
			// configuration.
			if(packType > 0)
			   sqlStatement = sqlStatement + "where UIC.PACKAGETYPE = ? ";
			
			stmt = con.prepareStatement(sqlStatement);

			if(packType > 0)
			   stmt.setInt(1, packType);
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				UniqueIdConfigurationDTO uidc = new UniqueIdConfigurationDTO();
				uidc.setId(rs.getLong(index++));
				uidc.setLength(rs.getInt(index++));
				uidc.setPackageType(rs.getInt(index++));
				uidc.setMinRange(rs.getString(index++));
				uidc.setMaxRange(rs.getString(index++));
				uidc.setIdcodeformat(rs.getInt(index));
				all.add(uidc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// The list is created before the query, so a failure returns the rows read so far or an
		// empty list, never null.
		return all;
	}
	
	/**
	 * True if any configuration exists for the pair, whatever its flags.
	 */
	public boolean existConfigurationForBusinessUnitAndPackageType(long businessUnitID, int packType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1\n" + 
					"  from UNIQUEIDCONFIGURATION\n" + 
					" where BUSINESSUNIT_ID = ?\n" + 
					"   and PACKAGETYPE = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, businessUnitID);
			stmt.setInt(2, packType);
			rs = stmt.executeQuery();
			
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}
	
	/**
	 * 
	 * @param packageType
	 * @return
	 *   0 - No secondary id code configuration
	 *   1 - Configuration with generatedIDCodes = 'N'
	 *   2 - Configuration with generatedIDCodes = 'Y'
	 * @throws ServerArchipelException the server archipel exception
	 */
	public int getSecondaryIdCodeGeneratePropertyForCurrentBU(int packageType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int secondaryIDCodeRange = 0;
		try {
			// Adds the same business unit scope as isSecondaryIdCodeConfigured: the session unit
			// for types 1 and 5, and no unit otherwise.
			String sqlStatement = "select distinct A.GENERATEIDCODES from UNIQUEIDCONFIGURATION A where A.PACKAGETYPE = ? and A.PRIMARYID = 'N' ";
			if ((packageType == 1) || (packageType == 5))
				sqlStatement += " and A.BUSINESSUNIT_ID = ? ";
			else sqlStatement += " and nvl(A.BUSINESSUNIT_ID, 0) = 0 ";
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setInt(i++, packageType);
			if ((packageType == 1) || (packageType == 5))
				stmt.setLong(i, getSession().getCurrentBusinessUnit().getID());

			rs = stmt.executeQuery();
			if (rs.next()) {
				// createOrStore writes only 'Y' or 'N', so DISTINCT returns at most these two
				// rows. A first row of 'Y', or any second row, means a generating configuration
				// exists. Only a lone 'N' gives 1.
				if ("Y".equalsIgnoreCase(rs.getString(1)) || rs.next()) {
					//config with generatedIDCodes = 'Y' found
					secondaryIDCodeRange = 2;
				} else secondaryIDCodeRange = 1; //only config with generatedIDCodes = 'N' is found
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return secondaryIDCodeRange;
	}
	
	/**
	 * A buID of 0 or less checks every business unit.
	 */
	public boolean existsGeneratePrimaryIdConfigurationBU(int packageType, long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1 from UNIQUEIDCONFIGURATION where PACKAGETYPE = ? and GENERATEIDCODES = 'Y' and PRIMARYID = 'Y'"
					+ (buID > 0 ? " and BUSINESSUNIT_ID = ?" : ""); 

			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, packageType);
			if (buID > 0) {
				stmt.setLong(2, buID);
			}
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}
	
	/**
	 * When primaryId is false no PRIMARYID filter is added, so primary and secondary
	 * configurations both match.
	 */
	public boolean existConfigurationForPrimaryIdChipCode(long businessUnitID, int packageType, int type, boolean primaryId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select 1 \n" + 
					"  from UNIQUEIDCONFIGURATION \n" + 
					" where BUSINESSUNIT_ID = ? \n" + 
					"\t\tand PACKAGETYPE = ? \n" + 
					"   and TYPE = ? \n" + 
					(primaryId ? "\t\tand PRIMARYID = 'Y' " : "");
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, businessUnitID);
			stmt.setInt(idx++, packageType);
			stmt.setInt(idx, type);
			rs = stmt.executeQuery();
			
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}

	/**
	 * Always package type 1 in the session's business unit. When isUniqueItem is true both primary
	 * and secondary configurations count; otherwise only primary ones do.
	 */
	public boolean hasMatchingNonGenerateIDCodeRangeConfigurationExternalPO(String idCode, boolean isUniqueItem) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			int idx;
			String sqlStatement = "select 1  " +
					" from UNIQUEIDCONFIGURATION UIC " +
					" where UIC.BUSINESSUNIT_ID = ? " +
					"   and UIC.PACKAGETYPE = ? " +
					"   and UIC.LENGTH = ? " +
					"   and (? between UIC.MINIMUMRANGE and UIC.MAXIMUMRANGE) " + (isUniqueItem ? "" : "   and UIC.PRIMARYID = 'Y' ") +
					"   and UIC.GENERATEIDCODES = 'N' ";

			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, idCode.length());
			stmt.setString(idx, idCode);

			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}
	
	/**
	 * Has no business unit filter and no package type 7 exemption. It returns the first generating
	 * configuration of the type.
	 */
	public UniqueIdConfiguration getGenerateConfigurationForLaundryBag(int packageType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueIdConfiguration configuration = null;
		try {
			int idx;
			String sqlStatement = "select UNIQUEIDCONFIGURATION_ID, LENGTH\n" + 
					"  from UNIQUEIDCONFIGURATION\n" + 
					" where PACKAGETYPE = ?\n" + 
					"   and GENERATEIDCODES = 'Y'\n";
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setInt(idx, packageType);
			rs = stmt.executeQuery();
			if (rs.next()) {
				configuration = new UniqueIdConfiguration(rs.getLong(1));
				configuration.setLength(rs.getInt(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return configuration;
	}
	
	/**
	 * Takes lengths only from configurations that do not generate codes, sorted ascending. The
	 * result is null if the query fails.
	 */
	public ArrayList<Integer> getAllDistinctIDLengthsForLaundryBag(int packageType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			int index;
			String sqlStatement = "select distinct A.LENGTH\n" + 
					" from UNIQUEIDCONFIGURATION A\n" + 
					"where A.PACKAGETYPE = ?\n" + 
					"  and A.GENERATEIDCODES = 'N'\n" + 
					"order by A.LENGTH\n";
			
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setInt(index++, packageType);
			rs = stmt.executeQuery();
			ArrayList<Integer> all = new ArrayList<Integer>();
			while (rs.next()) {
				all.add(rs.getInt(1));
			}
			
			return all;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
}
