/*
 * Maps one CUSTOMEREXTRAINFO row per customer, keyed by CUSTOMER_ID, to and from a
 * CustomerExtraInfo object through JDBC. The constructor fills the inherited CREATE, STORE,
 * REMOVE, LOAD and LOCK_AND_GET_UPD_INFO strings. create, store and loadInfo(PreparedStatement,
 * ...) then bind and read positions in the exact column order of those strings, so a column added
 * to one must be added to the others at the matching place. The other queries prepare their own
 * statement on Transaction.getConnection(), store yes/no flags as the strings Y and N, and pass
 * caught exceptions to ExceptionHandlerServer.handle before falling back to false, null or no
 * change.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.enhancedcleanroom.CleanroomCustomerType;
import obvatia.bl.mobile.MAATemplateHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.price.band.DTOCustomerRevenuePricingInfo;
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

/**
 * Spring registers the class as a repository bean; it declares no fields of its own, only setting
 * inherited SQL strings in the constructor.
 */
@Repository
public class PDCustomerExtraInfo extends PersistenceDelegate<CustomerExtraInfo>{

	/**
	 * Ignores the criteria and always returns a new empty list, so collection queries over this
	 * table yield nothing through this path.
	 */
	@Override
	public List<CustomerExtraInfo> getCollection(SelectionCriteria sc)throws ServerArchipelException {
		return new ArrayList<>();
	}

	/**
	 * REMOVE and LOCK_AND_GET_UPD_INFO each take the single CUSTOMER_ID parameter, and the lock
	 * query's FOR UPDATE holds the row lock until the surrounding transaction ends.
	 */
	public PDCustomerExtraInfo() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = "delete from CUSTOMEREXTRAINFO where CUSTOMER_ID = ?";
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from " +
				"CUSTOMEREXTRAINFO where CUSTOMER_ID = ? for update";
	}
	
	/**
	 * Fills the object from the LOAD statement and throws SQLException with vendor code 1403 when
	 * no row matches the object's ID.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerExtraInfo customerExtraInfo) throws Exception {
		int index = 1;
		ResultSet rs = null;
		try {
			// Binding the key advances index to 2, which skips CUSTOMER_ID in column 1 of the LOAD
			// select. Reading then runs from STORENUMBER at column 2 to
			// STERILIZATIONEXPIRATIONPERIOD at column 14.
			stmt.setLong(index++, customerExtraInfo.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				customerExtraInfo.setStoreNumber(rs.getString(index++));
				// Only the exact string Y counts as true; N, NULL or any other value reads as
				// false.
				customerExtraInfo.setMyUniformAssistAllow("Y".equals(rs.getString(index++)));
				customerExtraInfo.setSystemUserID(rs.getLong(index++));
				customerExtraInfo.setTimestamp(rs.getTimestamp(index++));
				customerExtraInfo.setSpecialSizeCharge("Y".equals(rs.getString(index++)));
				customerExtraInfo.setMerchandiseBuyoutCharge("Y".equals(rs.getString(index++)));	
				customerExtraInfo.setGuaranteedMinimumDelivery("Y".equals(rs.getString(index++)));
				customerExtraInfo.setChargeExchangeCharge("Y".equals(rs.getString(index++)));
				customerExtraInfo.setRaOnSiteDeliveryScan("Y".equals(rs.getString(index++)));
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing header from
				// an ID of 0.
				long templateHeaderID = rs.getLong(index++);
				if (rs.wasNull()){
					customerExtraInfo.setMobileTemplateHeader(null);
				}
				else{
					customerExtraInfo.setMobileTemplateHeader(new MAATemplateHeader(templateHeaderID));
					// The header is built with only its ID, then passed to the inherited
					// genericLoadInfo.
					genericLoadInfo(customerExtraInfo.getMobileTemplateHeader());
				}
				customerExtraInfo.setSalesNotePOMandatory("Y".equals(rs.getString(index++)));
				long cleanroomCustomertypeID = rs.getLong(index++);
				// Unlike the header, a NULL cleanroom type skips the setter, so the object keeps
				// whatever type it already held.
				if (!rs.wasNull()){
					customerExtraInfo.setCleanroomCustomerType(new CleanroomCustomerType(cleanroomCustomertypeID));
				}
				customerExtraInfo.setSterilizationExpirationPeriod(rs.getInt(index++));
			}else{
				throw new SQLException("", "", 1403);
			}
		}finally{
			// Only the result set is closed here; the statement was passed in and stays with the
			// caller.
			DbUtils.close(rs);
		}
	}
	
	/**
	 * Binds one parameter set shared by the insert and update strings. On create, CUSTOMER_ID
	 * takes position 1 and the 17 data columns take 2 to 18. On store, the data columns take 1 to
	 * 17 and CUSTOMER_ID is bound last at 18 for the where clause.
	 */
	private long createOrStore(PreparedStatement stmt, CustomerExtraInfo customerExtraInfo, long sysUserID,
			boolean createOperation) throws SQLException {
		int index = 1;
		if (createOperation){
			stmt.setLong(index++, customerExtraInfo.getID());
		}
		
		stmt.setString(index++, customerExtraInfo.getStoreNumber());
		stmt.setString(index++, customerExtraInfo.isMyUniformAssistAllow()?"Y":"N");
		// SYSTEMUSER_ID and TIMESTAMP come from the caller's user ID and the JVM's local clock,
		// not from the object, so every write restamps the row.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, customerExtraInfo.isSpecialSizeCharge()?"Y":"N");
		stmt.setString(index++, customerExtraInfo.isMerchandiseBuyoutCharge()?"Y":"N");
		stmt.setString(index++, customerExtraInfo.hasGuaranteedMinimumDelivery()?"Y":"N");
		stmt.setString(index++, customerExtraInfo.isChargeExchangeCharge()?"Y":"N");
		stmt.setString(index++, customerExtraInfo.isRaOnSiteDeliveryScan()?"Y":"N");
		// A missing template header or cleanroom type is written as a NUMERIC NULL rather than 0.
		if (customerExtraInfo.getMobileTemplateHeader() != null){
			stmt.setLong(index++, customerExtraInfo.getMobileTemplateHeader().getID());	
		}
		else{
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setString(index++, customerExtraInfo.isSalesNotePOMandatory()?"Y":"N");
		if (customerExtraInfo.getCleanroomCustomerType() != null){
			stmt.setLong(index++, customerExtraInfo.getCleanroomCustomerType().getID());
		}else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setInt(index++, customerExtraInfo.getSterilizationExpirationPeriod());
		stmt.setInt(index++, customerExtraInfo.getWearerInventoryControl());
		stmt.setInt(index++, customerExtraInfo.getNumberOfPeriods());
		stmt.setInt(index++, customerExtraInfo.getRevenueCalcMethod());
		stmt.setInt(index++, customerExtraInfo.getDriverChangeMessage());
		if (!createOperation){
			// index is not advanced because this is the last placeholder; after the 17 data
			// columns it equals 18.
			stmt.setLong(index, customerExtraInfo.getID());
		}
		int rows = stmt.executeUpdate();
		// An update matching no row raises SQLException with vendor code 1403; the insert's row
		// count is not checked.
		if (!createOperation && rows == 0){
			throw new SQLException("", "", 1403);
		}
		// The returned ID is the one already on the object; the database generates nothing here.
		return customerExtraInfo.getID();
	}
	
	@Override
	public long create(PreparedStatement stmt, CustomerExtraInfo customerExtraInfo, long sysUserID) throws SQLException {
		// Passing true is what adds CUSTOMER_ID as the first bound value.
		return createOrStore(stmt, customerExtraInfo, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerExtraInfo customerExtraInfo, long sysUserID) throws SQLException {
		// The returned ID is discarded; on store the object's ID serves only as the where key.
		createOrStore(stmt, customerExtraInfo, sysUserID, false);
	}

	/**
	 * Selects 16 columns with CUSTOMER_ID first; loadInfo(PreparedStatement, ...) relies on that
	 * order and reads columns 2 to 14.
	 */
	private static String getSQLSelectOneRecord() {
		return
		  " select CUSTOMER_ID, STORENUMBER, MYUNIFORMASSISTALLOW, SYSTEMUSER_ID, TIMESTAMP, SPECIALSIZECHARGE, " +
		  "MERCHANDISEBUYOUTCHARGE, GUARANTEEDMINIMUMDELIVERY, CHARGEEXCHANGECHARGE, RAONSITEDELIVERYSCAN, " +
		  "RAATEMPLATEHEADER_ID, SALESNOTEPOMANDATORY , CLEANROOMCUSTOMERTYPE_ID, STERILIZATIONEXPIRATIONPERIOD, NUMBEROFPERIODS, " +
		  "REVENUECALCMETHOD  " +
		  "from CUSTOMEREXTRAINFO  " +
		  "where CUSTOMER_ID = ? ";
	}
	
	/**
	 * The 18 listed columns and getParams(18) must stay equal in count and order to the values
	 * createOrStore binds when creating.
	 */
	private static String getSQLInsert() {
		return
		  " insert into CUSTOMEREXTRAINFO  (CUSTOMER_ID, STORENUMBER, MYUNIFORMASSISTALLOW, SYSTEMUSER_ID, TIMESTAMP," +
		  " SPECIALSIZECHARGE, MERCHANDISEBUYOUTCHARGE, GUARANTEEDMINIMUMDELIVERY, CHARGEEXCHANGECHARGE," +
		  " RAONSITEDELIVERYSCAN, RAATEMPLATEHEADER_ID, SALESNOTEPOMANDATORY, CLEANROOMCUSTOMERTYPE_ID, STERILIZATIONEXPIRATIONPERIOD," +
		  " WEARERINVENTORYCONTROL, NUMBEROFPERIODS,  REVENUECALCMETHOD, DRIVERCHANGEMESSAGE)" +
		  " values ( " + getParams(18) + " )";
	}
	
	/**
	 * The 17 SET columns are followed by the CUSTOMER_ID key, giving 18 placeholders in the order
	 * createOrStore binds when storing.
	 */
	private static String getSQLUpdate() {
		return
		  " update CUSTOMEREXTRAINFO " +
		  " \tset STORENUMBER = ?, MYUNIFORMASSISTALLOW = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, SPECIALSIZECHARGE = ?," +
		  " MERCHANDISEBUYOUTCHARGE = ?, GUARANTEEDMINIMUMDELIVERY = ?," +
		  " \t\tCHARGEEXCHANGECHARGE = ?, RAONSITEDELIVERYSCAN = ?, RAATEMPLATEHEADER_ID = ?, SALESNOTEPOMANDATORY = ?  " + 
		  ", CLEANROOMCUSTOMERTYPE_ID = ?, STERILIZATIONEXPIRATIONPERIOD = ?, WEARERINVENTORYCONTROL =? ,  NUMBEROFPERIODS = ?, REVENUECALCMETHOD = ?,"
				  + " DRIVERCHANGEMESSAGE = ?"
		 		  + " where CUSTOMER_ID = ? ";
	}
	
	/**
	 * Returns true only when a row exists and its flag is exactly Y; a missing row or a NULL flag
	 * gives false. If ExceptionHandlerServer.handle returns after a failure, the result stays
	 * false.
	 */
	public boolean isCustomerUsingMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try{
			String sqlStatement = " select MERCHANDISEBUYOUTCHARGE " +
								  " \t from CUSTOMEREXTRAINFO " +
								  " \twhere CUSTOMER_ID = ? "; 						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()){
				result = "Y".equals(rs.getString(1));
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}	
		return result;		
	}
	
	/**
	 * Same pattern as the merchandise buyout check, applied to CHARGEEXCHANGECHARGE.
	 */
	public boolean isCustomerUsingExchangeCharge(long customerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try{
			String sqlStatement = " select CHARGEEXCHANGECHARGE " +
								  " \t from CUSTOMEREXTRAINFO " +
								  " \twhere CUSTOMER_ID = ? "; 						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()){
				result = "Y".equals(rs.getString(1));
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}	
		return result;		
	}
	
	/**
	 * Copies only the merchandise buyout flag and wearer inventory control onto the object, keyed
	 * by its ID. With no row, the object is left untouched.
	 */
	public void loadAttributesForContractCopy(CustomerExtraInfo customerExtraInfo) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = " select MERCHANDISEBUYOUTCHARGE, WEARERINVENTORYCONTROL " +
								  " \t from CUSTOMEREXTRAINFO " +
								  " \twhere CUSTOMER_ID = ? "; 						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerExtraInfo.getID());
			rs = stmt.executeQuery();
			if (rs.next()){
				customerExtraInfo.setMerchandiseBuyoutCharge("Y".equals(rs.getString(1)));
				// getInt returns 0 for a NULL WEARERINVENTORYCONTROL, so NULL and 0 look the same
				// on the object.
				customerExtraInfo.setWearerInventoryControl(rs.getInt(2));
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}	
	}
	
	/**
	 * True only for a stored Y in SALESNOTEPOMANDATORY; no row or any other value gives false.
	 */
	public boolean isSalesPoMandatory(long customerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try{
			String sqlStatement = " select SALESNOTEPOMANDATORY " +
								  " \t from CUSTOMEREXTRAINFO " +
								  " \twhere CUSTOMER_ID = ? "; 						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()){
				result = "Y".equals(rs.getString(1));
			}
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(rs, stmt);
		}	
		return result;		
	}
	
	/**
	 * Loads every data column on its own statement, including the four that
	 * loadInfo(PreparedStatement, ...) leaves out. With no row the object is unchanged. Only when
	 * logNoDataFoundException is set is a 1403 SQLException raised, and it is passed to
	 * ExceptionHandlerServer.handle.
	 */
	@Override
	public void loadInfo(CustomerExtraInfo customerExtraInfo, boolean logNoDataFoundException) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
	    ResultSet rs = null;

	    try {
	      String sqlString = "select CEI.STORENUMBER,\n" +
	    		  			"       CEI.MYUNIFORMASSISTALLOW,\n" +
	    		  			"       CEI.SYSTEMUSER_ID,\n" +
	    		  			"       CEI.TIMESTAMP,\n" +
	    		  			"       CEI.SPECIALSIZECHARGE,\n" +
	    		  			"       CEI.MERCHANDISEBUYOUTCHARGE,\n" +
	    		  			"       CEI.GUARANTEEDMINIMUMDELIVERY,\n" +
	    		  			"       CEI.CHARGEEXCHANGECHARGE,\n" +
	    		  			"       CEI.RAONSITEDELIVERYSCAN,\n" +
	    		  			"       CEI.RAATEMPLATEHEADER_ID,\n" +
	    		  			"       CEI.SALESNOTEPOMANDATORY,\n" +
	    		  			"       CEI.CLEANROOMCUSTOMERTYPE_ID,\n" +
	    		  			"       CEI.STERILIZATIONEXPIRATIONPERIOD,\n" +
	    		  			"       CEI.WEARERINVENTORYCONTROL,\n" +
	    		  			"       CEI.NUMBEROFPERIODS,\n" +
	    		  			"       CEI.REVENUECALCMETHOD,\n" +
	    		  			"       CEI.DRIVERCHANGEMESSAGE\n" +
	    		  			"  from CUSTOMEREXTRAINFO CEI\n" +
	    		  			" where CEI.CUSTOMER_ID = ?\n"; 
	    		  						

	      conn = Transaction.getConnection();
	      stmt = conn.prepareStatement(sqlString);
	      stmt.setLong(1, customerExtraInfo.getID());

	      rs = stmt.executeQuery();

	      // No key column is selected, so reading starts at column 1 with STORENUMBER and ends at
	      // 17 with DRIVERCHANGEMESSAGE.
	      int index = 1;

	      if (rs.next()) {
	    	customerExtraInfo.setStoreNumber(rs.getString(index++));
	    	customerExtraInfo.setMyUniformAssistAllow("Y".equals(rs.getString(index++)));
			customerExtraInfo.setSystemUserID(rs.getLong(index++));
			customerExtraInfo.setTimestamp(rs.getTimestamp(index++));
			customerExtraInfo.setSpecialSizeCharge("Y".equals(rs.getString(index++)));
			customerExtraInfo.setMerchandiseBuyoutCharge("Y".equals(rs.getString(index++)));	
			customerExtraInfo.setGuaranteedMinimumDelivery("Y".equals(rs.getString(index++)));
			customerExtraInfo.setChargeExchangeCharge("Y".equals(rs.getString(index++)));
			customerExtraInfo.setRaOnSiteDeliveryScan("Y".equals(rs.getString(index++)));
			long templateHeaderID = rs.getLong(index++);
			if (rs.wasNull()){
				customerExtraInfo.setMobileTemplateHeader(null);
			}
			else{
				customerExtraInfo.setMobileTemplateHeader(new MAATemplateHeader(templateHeaderID));
				genericLoadInfo(customerExtraInfo.getMobileTemplateHeader());
			}
			customerExtraInfo.setSalesNotePOMandatory("Y".equals(rs.getString(index++)));
			long cleanroomCustomertypeID = rs.getLong(index++);
			// As in the other loader, a NULL type leaves the object's existing cleanroom type in
			// place.
			if (!rs.wasNull()){
				customerExtraInfo.setCleanroomCustomerType(new CleanroomCustomerType(cleanroomCustomertypeID));
			}
			customerExtraInfo.setSterilizationExpirationPeriod(rs.getInt(index++));
			customerExtraInfo.setWearerInventoryControl(rs.getInt(index++));
			customerExtraInfo.setNumberOfPeriods(rs.getInt(index++));
			customerExtraInfo.setRevenueCalcMethod(rs.getInt(index++));
			customerExtraInfo.setDriverChangeMessage(rs.getInt(index));
	      }
	      else if (rs.next() == false && logNoDataFoundException == true) {
	        throw new SQLException("", "", 1403);
	      }
	    }
	    catch (SQLException e) {
	      ExceptionHandlerServer.handle(e);
	    }
	    finally {
	      DbUtils.close(rs, stmt);
	    }
		
	}
	
	/**
	 * rs.next() is true exactly when a row for the customer exists; the finally block still closes
	 * the statement after that value is taken.
	 */
	public boolean existsCustomerInCustomerExtraInfo(long customerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement = "select 1 from CUSTOMEREXTRAINFO CEI where CEI.CUSTOMER_ID = ?"; 				
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			return rs.next();
		}
		catch(SQLException ex){
			ExceptionHandlerServer.handle(ex);
			return false;
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Always inserts and never updates. It writes only the key, the session user's ID, the current
	 * local time and the buyout flag. Unlisted columns get whatever the table gives them, and a
	 * second call for the same customer meets whatever key rule the table has.
	 */
	public void setMBYOCustomerExtraInfoDetails(long customerID, boolean mbyoValue) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			String sqlStatement =" insert into CUSTOMEREXTRAINFO\r\n" + 
								"  (CUSTOMER_ID,\n" + 
								"   SYSTEMUSER_ID,\n" + 
								"   TIMESTAMP,\n" + 
								"   MERCHANDISEBUYOUTCHARGE)\n" + 
								" values (?,?,?,?)"; 				
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			// The user comes from the inherited session profile, not from a parameter as in
			// createOrStore.
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setString(idx, mbyoValue?"Y":"N");
			stmt.executeUpdate();
		}
		catch(SQLException ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Because of the IS NOT NULL filter, a row with no cleanroom type counts the same as no row:
	 * both return false.
	 */
	public boolean hasCleanroomCustomerType(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {

			String sqlStatement = "select CEI.CLEANROOMCUSTOMERTYPE_ID\r\n" + 
					"  from CUSTOMEREXTRAINFO CEI\r\n" + 
					" where CLEANROOMCUSTOMERTYPE_ID is not null\r\n" + 
					"   and CEI.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
          
            stmt.setLong(idx++, customerID);
            
            rs = stmt.executeQuery();
            if (rs.next()) {
            	return true;
            }
            return false;
		}
		catch(SQLException ex){
			ExceptionHandlerServer.handle(ex);
			return false;
		}
		finally{
			DbUtils.close(rs, stmt);
		}

	}
	
	/**
	 * The inner join drops customers without a cleanroom type, so they return false. Types whose
	 * STERILE value is anything but Y also return false.
	 */
	public boolean isCleanroomCustomerTypeSterile(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = "select CCT.STERILE\r\n" + 
					"  from CLEANROOMCUSTOMERTYPE CCT, CUSTOMEREXTRAINFO CEI\r\n" + 
					" where CEI.CLEANROOMCUSTOMERTYPE_ID = CCT.CLEANROOMCUSTOMERTYPE_ID\r\n" + 
					"   and CEI.CUSTOMER_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
          
            // idx stays 1 and serves both as the only parameter position and as the only result
            // column.
            stmt.setLong(idx, customerID);
            
            rs = stmt.executeQuery();
            if (rs.next()) {
            	return "Y".equals(rs.getString(idx));
            }
			return false;
		}
		catch(SQLException ex){
			ExceptionHandlerServer.handle(ex);
			return false;
		}
		finally{
			DbUtils.close(rs, stmt);
		}

	}
	
	/**
	 * Reads only the MYUNIFORMASSISTALLOW flag; no row, a non-Y value or a handled exception all
	 * give false.
	 */
	public boolean isMyUniformAssistAllowForCustomer (long customerID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try{
			sqlStatement = "select MYUNIFORMASSISTALLOW from CUSTOMEREXTRAINFO where CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()){
				return "Y".equals(rs.getString(1));
			}
			return false;
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally{
			DbUtils.close(rs, stmt);
		}

	}
	
	
	/**
	 * Returns null when the customer has no row, and also when a SQLException is handled without
	 * being rethrown.
	 */
	public DTOCustomerRevenuePricingInfo getRPCalculationDetails(long customerId) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
	    ResultSet rs = null;

	    try {
	      String sqlString = "select CEI.CUSTOMER_ID, CEI.NUMBEROFPERIODS, CEI.REVENUECALCMETHOD\n" +
	    		  			"from CUSTOMEREXTRAINFO CEI\n" + 
	    		  			"where CEI.CUSTOMER_ID = ?"; 
	    		  						

	      conn = Transaction.getConnection();
	      stmt = conn.prepareStatement(sqlString);
	      int idx = 1;
	      // idx is not advanced after binding, so reading starts at column 1. CUSTOMER_ID goes to
	      // the DTO constructor, then NUMBEROFPERIODS is read at 2 and REVENUECALCMETHOD at 3.
	      stmt.setLong(idx, customerId);

	      rs = stmt.executeQuery();
	      
	      if (!rs.next()) {
	    	  return null;
	      }
	      
	      DTOCustomerRevenuePricingInfo rp = new DTOCustomerRevenuePricingInfo(rs.getLong(idx++));
	      rp.setNumberOfPeriods(rs.getInt(idx++));
	      rp.setRevenueCalcMethod(rs.getInt(idx));
	      return rp;
	    }
	    catch (SQLException e) {
	      ExceptionHandlerServer.handle(e);
	    }
	    finally {
	      DbUtils.close(rs, stmt);
	    }
	    return null;
	}
	
	/**
	 * Writes only the two revenue-pricing columns plus the audit user and time. The target is the
	 * customer whose ID the DTO carries, which getRPCalculationDetails sets from CUSTOMER_ID.
	 */
	public void updateRPCalculationDetails(DTOCustomerRevenuePricingInfo rp) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{
			sqlStatement = "         update CUSTOMEREXTRAINFO C\n" + 
						   "            set C.NUMBEROFPERIODS   = ?,\n" + 
						   "                C.REVENUECALCMETHOD = ?,\n" + 
						   "                C.SYSTEMUSER_ID     = ?,\n" + 
						   "                C.TIMESTAMP         = ?\n" + 
						   "          where C.CUSTOMER_ID = ?\n"; 						  
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, rp.getNumberOfPeriods());
			stmt.setInt(idx++, rp.getRevenueCalcMethod());
			// The user comes from the inherited getSysUserID rather than from a parameter.
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx, rp.getID());
			// No row count is checked, so an absent customer row changes nothing and raises no
			// error, unlike store.
			stmt.execute();
		}
		catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(stmt);
		}
	}
}
