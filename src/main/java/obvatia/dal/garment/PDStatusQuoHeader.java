/*
 * Reads and writes status quo header rows in the STATUSQUOHEADER table and handles the detail data
 * tied to them. The constructor sets the SQL templates used by the inherited persistence flow:
 * create and store share createOrStore for binding, and loadInfo reads the LOAD row by column
 * position. The overridden hooks actionsBeforeRemovePO and actionsAfterStorePO undo lease,
 * commission and circulation effects of a header and keep item-line yearweek values in step with
 * it. Other public methods check whether a header already exists for a period, find the latest
 * headers in a date range, list year and week pairs, copy a header's detail lines to another
 * header, and fill AR aging through a stored procedure. Every query runs on the connection
 * returned by Transaction.getConnection().
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for StatusQuoHeader; the statement strings it sets in its constructor and
 * the column positions its read and bind methods use must stay in step.
 */
@Repository
public class PDStatusQuoHeader extends PersistenceDelegate<StatusQuoHeader>   {

	/**
	 * Used only by updateUniqueItemForLease, to move a unique item out of customer-owned stock
	 * after its lease value is restored.
	 */
	private StockRoomService stockRoomService;
	/**
	 * Saves the residual value, lease weeks and customer-owned flag that updateUniqueItemForLease
	 * computes for a unique item.
	 */
	private PDUniqueItem pdUniqueItem;
	/**
	 * Supplies the CHECKINVOICEBUSINESSUNIT setting that controls how existsStatusQuoForDate
	 * filters on business units.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public PDStatusQuoHeader(){
		super();
		// CREATE lists the ID first and then the 12 data columns, and createOrStore binds values
		// in exactly this order when creating; getParams(13) supplies the value list for the 13
		// columns.
		CREATE = "insert into STATUSQUOHEADER (statusquoheader_id, processbusinessunit_id, invoicebusinessunit_id, statusquodate, statusquotype, totalquantity \t"
											 + ", year, week, month, systemuser_id, timestamp, subtype, abslogprocessjob_id) " +
				                                    "values ("+ getParams(13) +")";
		// STORE sets the same 12 data columns in the same order as CREATE and takes the key as its
		// 13th parameter, so createOrStore can share one binding sequence and only moves the ID
		// from the first position to the last.
		STORE = "update STATUSQUOHEADER set processbusinessunit_id = ?, invoicebusinessunit_id = ?, statusquodate = ?, statusquotype = ?, " +
				 " \ttotalquantity = ?, year = ?, week = ?, month = ?, systemuser_id = ?, timestamp = ?, subtype = ?, abslogprocessjob_id = ? " +
				 "  where statusquoheader_id = ?";
		// loadInfo reads this select by position, with subtype at 12 and the process job ID at 13;
		// changing the column order here means changing those indexes too.
		LOAD = "select statusquoheader_id, processbusinessunit_id, invoicebusinessunit_id, statusquodate, statusquotype, totalquantity \t"
				  + ", year, week, month, systemuser_id, timestamp, subtype, abslogprocessjob_id from STATUSQUOHEADER where statusquoheader_id = ? ";
		REMOVE = "delete from STATUSQUOHEADER where statusquoheader_id = ?";

	}

       /**
        * Returns the headers that match the selection criteria, each joined to its invoice
        * business unit so the unit's description can be filled in. Because the join is an inner
        * join on INVOICEBUSINESSUNIT_ID, headers with no invoice unit, or with an ID that has no
        * BUSINESSUNIT row, are left out of the result.
        */
       @Override
public List<StatusQuoHeader> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StatusQuoHeader> result = null;
		
		try {
			
			String sqlStatement = "";

			// Column 12 of this select is B.DESCRIPTION, so subtype and process job ID are read
			// from positions 13 and 14, one place later than in the LOAD statement that loadInfo
			// reads.
			sqlStatement = " SELECT A.STATUSQUOHEADER_ID,A.PROCESSBUSINESSUNIT_ID,A.INVOICEBUSINESSUNIT_ID,A.STATUSQUODATE, A.STATUSQUOTYPE," +
					       "A.TOTALQUANTITY,A.YEAR,A.WEEK,A.MONTH,A.SYSTEMUSER_ID,A.TIMESTAMP, B.DESCRIPTION, A.SUBTYPE, A.ABSLOGPROCESSJOB_ID"+
					       " FROM STATUSQUOHEADER A, BUSINESSUNIT B WHERE A.INVOICEBUSINESSUNIT_ID = B.BUSINESSUNIT_ID ";
			// build the where clause from the selection criteria
			String sqlWhere = getSQLWhere(sc);
			// When the criteria produce no where clause, neither a filter nor an ORDER BY is added
			// and rows come in database order; otherwise the rows are sorted by status quo date.
			if(sqlWhere != null){

				sqlStatement = sqlStatement.concat(" AND " + sqlWhere + " ORDER BY A.STATUSQUODATE");

			}

			// set the sql  statement to prepare
			stmt = con.prepareStatement(sqlStatement);

			// Variables are bound only when a where clause was added, because without one the
			// statement has no placeholders.
			if(sqlWhere != null){
				// bind variables
				doBindVariables(stmt, sc);
			}
			// get result rows
			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity; the list still grows to hold
			// every row.
			result = new ArrayList<>(rs.getFetchSize());
			while ( rs.next() ){				
				//create object
				long statusQuoHeaderID = rs.getLong(1);
				StatusQuoHeader statusquoheader = new StatusQuoHeader(statusQuoHeaderID);				
				//set basic fields
				long processBUID = rs.getLong(2);
				// getLong returns 0 for SQL NULL, so wasNull is checked to store a null unit
				// instead of a BusinessUnit with ID 0.
				if(rs.wasNull())
					statusquoheader.setProcessBusinessUnit(null);
				else
					statusquoheader.setProcessBusinessUnit(new BusinessUnit(processBUID));

				// Same NULL handling as for the process unit; the description set further down is
				// written into the unit created here.
				long invoiceBUID = rs.getLong(3);
				if(rs.wasNull())
					statusquoheader.setInvoiceBusinessUnit(null);
				else
					statusquoheader.setInvoiceBusinessUnit(new BusinessUnit(invoiceBUID));

				// Type, quantity, year, week and month are read with getInt, so a NULL in any of
				// them becomes 0 on the object.
				statusquoheader.setStatusQuoDate(rs.getDate(4));

				statusquoheader.setStatusQuoType(rs.getInt(5));

				statusquoheader.setTotalQuantity(rs.getInt(6));

				statusquoheader.setYear(rs.getInt(7));

				statusquoheader.setWeek(rs.getInt(8));
					
				statusquoheader.setMonth(rs.getInt(9));
					
				statusquoheader.setSystemUserID(rs.getLong(10));
					
				statusquoheader.setTimestamp(rs.getTimestamp(11));
				
				// The description comes from the joined BUSINESSUNIT row and is copied into the
				// invoice unit object built from column 3.
				statusquoheader.getInvoiceBusinessUnit().setDescription(rs.getString(12));

				statusquoheader.setSubType(rs.getInt(13));
				
				// A NULL job ID leaves the header with no process job rather than a job with ID 0.
				long absLogProcessJobID = rs.getLong(14);
				if(!rs.wasNull()) {
					statusquoheader.setAbsLogProcessJob(new AbsLogProcessJob(absLogProcessJobID));
				} else {
					statusquoheader.setAbsLogProcessJob(null);
				}


				result.add(statusquoheader);
			}

		}catch (Exception e) {
			// Any failure is passed to ExceptionHandlerServer; if that returns normally, the
			// method returns the rows collected so far, or null if the failure came before the
			// list was created.
			ExceptionHandlerServer.handle(e) ;
		}finally{

			// Closes the result set and statement but not the connection, which belongs to the
			// current Transaction.
			DbUtils.close( rs,stmt );
		}


		return result;


	}	
	    /**
	     * Fills an existing header from the LOAD statement prepared by the caller, binding only
	     * the header ID. Each column is read by its position in LOAD, and the statement itself is
	     * left for the caller to close.
	     */
	    @Override
public void loadInfo(PreparedStatement stmt, StatusQuoHeader po) throws Exception {
		
		ResultSet rs = null;	

		// StatusQuoHeader 
		StatusQuoHeader statusquoheader = po;
		stmt.setLong( 1, statusquoheader.getID() );
		try {
			rs = stmt.executeQuery();
			if ( !rs.next() ) {				
				// A missing row is reported with the same SQLException and vendor code that
				// createOrStore throws when an update finds no row.
				throw new SQLException("", "", 1403); //No data found
			}
			
			// A NULL process unit ID gives a null unit rather than a unit with ID 0, the same as
			// in getCollection.
			long processBUID = rs.getLong(2);
			if(rs.wasNull())
				statusquoheader.setProcessBusinessUnit(null);
			else
				statusquoheader.setProcessBusinessUnit(new BusinessUnit(processBUID));
			
			
			// The invoice unit here carries only its ID, because LOAD does not join BUSINESSUNIT
			// the way getCollection does.
			long invoiceBUID = rs.getLong(3);
			if(rs.wasNull())
				statusquoheader.setInvoiceBusinessUnit(null);
			else
				statusquoheader.setInvoiceBusinessUnit(new BusinessUnit(invoiceBUID));
			
			statusquoheader.setStatusQuoDate(rs.getDate(4));

			statusquoheader.setStatusQuoType(rs.getInt(5));

			statusquoheader.setTotalQuantity(rs.getInt(6));

			statusquoheader.setYear(rs.getInt(7));

			statusquoheader.setWeek(rs.getInt(8));
				
			statusquoheader.setMonth(rs.getInt(9));
				
			statusquoheader.setSystemUserID(rs.getLong(10));
				
			statusquoheader.setTimestamp(rs.getTimestamp(11));

			// Subtype sits at position 12 in LOAD, whereas getCollection reads it from 13 because
			// of the extra description column.
			statusquoheader.setSubType(rs.getInt(12));
			
			// As in getCollection, a NULL job ID clears the process job instead of creating one
			// with ID 0.
			long absLogProcessJobID = rs.getLong(13);
			if(rs.wasNull()) {
				statusquoheader.setAbsLogProcessJob(null);
			} else {
				statusquoheader.setAbsLogProcessJob(new AbsLogProcessJob(absLogProcessJobID));
			}

			
		}
		finally {			
			// Only the result set is closed here; the prepared statement belongs to the caller.
			DbUtils.close( rs );
		}						
	}
	

		/**
		 * Binds a header to the CREATE or STORE statement and runs it. For a create it first takes
		 * the next table ID, binds it as parameter 1 and writes it back onto the object, then
		 * returns it; a store returns 0 and binds the existing ID as the last parameter. The index
		 * counter advances once per column, so every branch must bind exactly one value to keep
		 * later columns in place.
		 */
		private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception{

		long id = 0;
		StatusQuoHeader statusquoheader = (StatusQuoHeader)po;
			int index = 1;
			if (createOperation)
			{
					// The new ID is set on the object before the insert runs, so the object
					// already carries it even if the insert later fails.
					id = getTableNextID(Transaction.getConnection(),"STATUSQUOHEADER");
					stmt.setLong(index++, id); 
					po.setID(id);

			}
		// A missing business unit is written as a numeric NULL, which reads back as a null unit in
		// loadInfo and getCollection.
		if (statusquoheader.getProcessBusinessUnit() == null)
				stmt.setNull(index++, Types.NUMERIC);
			else
				stmt.setLong(index++, statusquoheader.getProcessBusinessUnit().getID());
			if (statusquoheader.getInvoiceBusinessUnit() == null)
				stmt.setNull(index++, Types.NUMERIC);
			else
				stmt.setLong(index++, statusquoheader.getInvoiceBusinessUnit().getID());
			stmt.setDate(index++, statusquoheader.getStatusQuoDate());
			stmt.setInt(index++, statusquoheader.getStatusQuoType());
			stmt.setInt(index++, statusquoheader.getTotalQuantity());
		// A year of zero or less is replaced, for the row only, by a year derived from the status
		// quo date; the object keeps its own value.
		int year = statusquoheader.getYear();
		if (!(year > 0)){
			year = ABSDateUtils.getYearNumberOfWeek(statusquoheader.getStatusQuoDate());
		}
			stmt.setInt(index++, year );
		// The week follows the same rule: for example, a header with week 0 is stored with
		// ABSDateUtils.getWeekNumber of its date, while a week of 5 is stored as 5.
		int week = statusquoheader.getWeek();
		if (!(week > 0)){
			week = ABSDateUtils.getWeekNumber(statusquoheader.getStatusQuoDate());
		}
			stmt.setInt(index++, week);
			// Unlike year and week, the month is stored exactly as given, even when it is 0.
			stmt.setInt(index++, statusquoheader.getMonth());
			// The user ID is taken from the caller, and the timestamp is always the current server
			// time; any timestamp already on the object is ignored.
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, statusquoheader.getSubType());
			if (statusquoheader.getAbsLogProcessJob() == null) {
				stmt.setNull(index++, Types.NUMERIC);
			} else {
				stmt.setLong(index++, statusquoheader.getAbsLogProcessJob().getID());
			}

			if(!createOperation){
				// For a store, the key fills the 13th placeholder of the STORE where clause.
				stmt.setLong(index++, po.getID());
			}
			int rows = stmt.executeUpdate();

			// An update that touches no row means the header does not exist, so storing a missing
			// header fails instead of doing nothing.
			if(!createOperation && rows == 0){
				throw new SQLException("", "", 1403);//no data found
			}


			return id;
		}

		@Override
public long create(PreparedStatement stmt, StatusQuoHeader po, long sysUserID) throws Exception {
			// Create path: assigns a new ID and returns it.
			return createOrStore(stmt, po, sysUserID, true);
		}

        @Override
public void store(PreparedStatement stmt,StatusQuoHeader po, long sysUserID) throws Exception {
			// Store path: the returned 0 is discarded.
			createOrStore(stmt, po, sysUserID, false);
		}

        /**
         * Checks with no header excluded, no explicit subtype (-1, which picks the subtype filter
         * from the type) and with requested types mapped to stored types.
         */
        public long existsStatusQuoForDate(Plant plant,Date date,int frequency,int type,long invoiceBU,long processBU) throws ServerArchipelException{
        	return existsStatusQuoForDate(plant,date, frequency, type, invoiceBU , processBU , -1,-1,false); 

        }
        /**
         * Same as the full check but always maps requested types to stored types; pass -1 for
         * sqHeaderID or subType to turn those filters off.
         */
        public long existsStatusQuoForDate(Plant plant,Date date,int frequency,int type,long invoiceBU,long processBU,long sqHeaderID,long subType) throws ServerArchipelException{
        	return existsStatusQuoForDate(plant,date, frequency, type, invoiceBU , processBU , sqHeaderID,subType,false);
        	}
        /**
         * Returns the ID of a header of the given type that covers the period containing date, or
         * -1 if there is none or the query fails. The period depends on frequency: 31 to 37
         * matches year and week, 20 to 25 matches the exact date, and any other value matches year
         * and month. Business unit, exclusion and subtype filters are added to the SQL, and
         * matching placeholders are bound in the same order further down.
         */
        public long existsStatusQuoForDate(Plant plant,Date date,int frequency,int type,long invoiceBU,long processBU,long sqHeaderID,long subType,boolean sqTypesFromDB) throws ServerArchipelException{
    		// get the connection
    		Connection con = Transaction.getConnection();
    		PreparedStatement stmt = null;
    		ResultSet rs = null;
    		boolean checkInvoicedBU = true;
    		try{
    			// When the setting cannot be read, the error is reported and the stricter
    			// behaviour of checking the invoice unit separately is used.
    			checkInvoicedBU = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "CHECKINVOICEBUSINESSUNIT");
    		}catch (Exception ex) {
    			ExceptionHandlerServer.handle(ex);
    			checkInvoicedBU = true;
    		}

    		  // Period numbers are always computed from date, so a daily check still computes week
    		  // and month even though it binds only the date.
    		  boolean weekly = (frequency >= 31) && (frequency <=37);
    		  int week = ABSDateUtils.getWeekNumber(date);
    		  int month = ABSDateUtils.getMonthNumber(date);
    		  int year = ABSDateUtils.getYearNumberOfWeek(date);
    		  boolean daily = (frequency >= 20) && (frequency <=25);

    		  try{
    			  // create query statement
    			  String sqlStatement = "select statusquoheader_id, subtype from statusquoheader where statusquotype = ? ";
                                                  // The clauses added here have to follow the same
                                                  // weekly, daily or monthly choice as the binding
                                                  // after the statement is prepared.
                                                  if(weekly){
                                                                      sqlStatement += " and year = ? and week = ?";
                                                  }else{
                                                		  if (daily){
                                                			  sqlStatement += " and STATUSQUODATE = ?";
                                                		  }else{
                                                			  sqlStatement += " and year = ? and month = ?";
                                                		  }
                                                  }
                                                  // With the setting on, each unit ID greater than 0
                                                  // adds its own filter, so 0 or a negative ID means
                                                  // "any unit".
                                                  if(checkInvoicedBU){
                                                          if(invoiceBU > 0){
                                                        	  sqlStatement += " and invoicebusinessunit_id = ? ";
                                                          }
                                                          if(processBU > 0){
                                                        	  sqlStatement += " and processbusinessunit_id = ? ";
                                                          }
                                                  }else{
                                                          // With the setting off, the invoice unit argument is
                                                          // ignored and both unit columns must equal
                                                          // processBU, which is bound twice below.
                                                          if(processBU > 0){
                                                        	  sqlStatement += " and invoicebusinessunit_id = ? ";
                                                        	  sqlStatement += " and processbusinessunit_id = ? ";
                                                          }
                                                  }
                                                  // A positive sqHeaderID excludes that header, so a
                                                  // header being edited does not count as its own
                                                  // duplicate.
                                                  if(sqHeaderID > 0){
                                                	  sqlStatement += " and statusquoheader_id != ? ";
                                                  }
                                                  // Subtype 0 matches rows with subtype 0 or 2 and
                                                  // subtype 1 matches 1 or 2; any other value besides
                                                  // -1 adds no subtype filter.
                                                  if (subType != -1){
                                                	  if(subType == 0){
                                                		  sqlStatement += " and (subtype = 0 or subtype = 2) ";
                                                	  }else{
                                                		  if(subType == 1){
                                                			  sqlStatement += " and (subtype = 1 or subtype = 2) ";
                                                		  }
                                                	  }
                                                  }else{
                                                	  // With no explicit subtype, types 1 and 7 skip rows
                                                	  // of subtype 0 or 2, and types 14 and 15 skip rows
                                                	  // of subtype 1 or 2.
                                                	  if (type == 1 || type == 7 ){
                                                		  sqlStatement += " and ( subtype <> 0 and subtype <> 2) ";
                                                	  }
                                                	  if (type == 14 || type == 15 ){
                                                		  sqlStatement += " and ( subtype <> 1 and subtype <> 2) ";
                                                	  }
                                                  }

                                                  // The SQL is complete at this point; only the
                                                  // binding is left, and it must follow the order in
                                                  // which clauses were added above.
                                                  stmt = con.prepareStatement(sqlStatement);
                                                  
                                                  int i = 1;
                                                  // The type as requested is kept because the subtype
                                                  // check on the result uses it, while the query binds
                                                  // the mapped type.
                                                  int orgType = type;

                                                  /*
                                                   * map the requested type to the type stored in the header table
                                                   */
                                                  if (!sqTypesFromDB){
	                                                  // Unless types already come from the database, a
	                                                  // requested type is turned into the stored one: 14
	                                                  // becomes 1, 15 becomes 7 and 17 becomes 14. The
	                                                  // checks run in order, so a 17 mapped to 14 is not
	                                                  // mapped again to 1.
	                                                  if (type == 14){
	                                                		  type = 1;
	                                                  }
	                                                  if (type == 15){
	                                                		  type = 7;
	                                                  }
	                                                  if (type == 17){
	                                                		  type = 14;
	                                                  }
                                                  }



                                                  // The statement type is always the first
                                                  // placeholder.
                                                  stmt.setLong(i++, type);

                                                  // Binding copies the clause-building branches so
                                                  // each placeholder gets its value, for example type,
                                                  // year and week for a weekly check.
                                                  if(weekly){
                                                		  
                                                                  stmt.setInt(i++, year);
                                                                  stmt.setInt(i++, week);
                                                  }else{
                                                          if (daily){
                                                                  stmt.setDate(i++, date);
                                                          }else{                                                        	  
                                                        	  stmt.setInt(i++, year);
                                                        	  stmt.setInt(i++, month);
                                                          }
                                                  }
                                                  // Uses the same unit conditions as the clauses, so
                                                  // the number of bound IDs matches the number of unit
                                                  // placeholders.
                                                  if(checkInvoicedBU){
                                                          if(invoiceBU > 0){
                                                        	  stmt.setLong(i++, invoiceBU);
                                                          }
                                                          if(processBU > 0){
                                                        	  stmt.setLong(i++, processBU);
                                                          }
                                                  }else{
                                                          // Fills both unit placeholders added when the
                                                          // setting is off with processBU.
                                                          if(processBU > 0){
                                                        	  stmt.setLong(i++, processBU);
                                                        	  stmt.setLong(i++, processBU);
                                                          }
                                                  }
                                                  if(sqHeaderID > 0){
                                                                  stmt.setLong(i++, sqHeaderID);
                                                  }
                                                  // The query has no ORDER BY, so when several headers
                                                  // match, the first row the database returns decides
                                                  // the outcome.
                                                  rs = stmt.executeQuery();
                                                  
                                                  
                                                  // No header for the period: -1 is returned and the
                                                  // finally block closes the statement.
                                                  if(!rs.next()) {
                                               		  return -1;
                                                  }

                                                  // The subtype of the first row decides whether its
                                                  // ID is returned directly or a second query is run.
                                                  int subTypeFound = rs.getInt(2);
                                                  
                                                  // Requested type 1 or 7 finding subtype 1, or 14 or
                                                  // 15 finding subtype 0, leads to the exact-date
                                                  // check; any other combination returns the found ID.
                                                  // For example, type 15 with subType -1 maps to
                                                  // stored type 7, skips subtypes 1 and 2, and a row
                                                  // of subtype 0 then leads to the date check.
                                                  if (!(((orgType == 1 || orgType == 7) && subTypeFound == 1) || ((orgType == 14 || orgType == 15) && subTypeFound == 0))){
                                                	  
                                                    return rs.getLong(1);

                                                  }else{
                                                	  
                                                	  /*
                                                	   * a header of the other subtype was found: look for one on the exact date
                                                	   */
                                              		sqlStatement = "select statusquoheader_id, subtype from statusquoheader where statusquotype = ?   and STATUSQUODATE = ? ";
                                            		// The second query matches the mapped type and the
                                            		// exact date with the same unit filters, but ignores
                                            		// the header exclusion and subtype filters.
                                            		if(checkInvoicedBU){
        	                                                  if(invoiceBU > 0){
        	                                                	  sqlStatement += " and invoicebusinessunit_id = ? ";
        	                                                  }
        	                                                  if(processBU > 0){
        	                                                	  sqlStatement += " and processbusinessunit_id = ? ";
        	                                                  }
                                            		}else{
            	                                                  if(processBU > 0){
            	                                                	  sqlStatement += " and invoicebusinessunit_id = ? ";
            	                                                	  sqlStatement += " and processbusinessunit_id = ? ";
            	                                                  }
                                            		}
									          	// The first result set and statement are closed
									          	// before stmt is reused, because the finally block
									          	// closes only the last pair.
									          	DbUtils.close(rs,stmt);
								                stmt = con.prepareStatement(sqlStatement);
								                
								                i = 1;

								                // The mapped type is bound here, the same value
								                // bound in the first query.
								                stmt.setLong(i++, type);
							                    	// The exact date is bound whatever the frequency, so
							                    	// a header on the same day but of another subtype
							                    	// counts as a match.
							                    	stmt.setDate(i++, date);
							                    	
								                if(checkInvoicedBU){
	                                                          if(invoiceBU > 0){
	                                                        	  stmt.setLong(i++, invoiceBU);
	                                                          }
	                                                          if(processBU > 0){
	                                                        	  stmt.setLong(i++, processBU);
	                                                          }
								                }else{
                                                          if(processBU > 0){
                                                        	  stmt.setLong(i++, processBU);
                                                        	  stmt.setLong(i++, processBU);
                                                          }
								                }
								                
								                
							                	
								                rs = stmt.executeQuery();
								                // Only the first row of the date check is used; its
								                // ID is returned whatever its subtype.
								                if(rs.next()){
								            		return rs.getLong(1);
								                }else{
								            		// The miss is logged before returning -1.
								            		ExceptionHandlerServer.addToLog("not found !");
								            		return -1;
								                	
								                }
                                                  }

    		  } catch (Exception e) {
    			  // Failures are reported here and, if the handler returns, the method falls
    			  // through to the -1 below.
    			  ExceptionHandlerServer.handle(e);
    		  }finally{
    			  DbUtils.close( rs,stmt );  	
    		  }
              // Reached only after an exception was handled; both found and not-found cases return
              // inside the try block.
              return -1;


        }

        /**
         * Maps a criteria property to a column with the A alias used in getCollection's query;
         * only these three properties are supported.
         */
        @Override
public String getDBColumnByProperty(String property) {
		if (property.equals("statusQuoType")) return "A.STATUSQUOTYPE";
		if (property.equals("statusQuoDate")) return "A.STATUSQUODATE";
		if (property.equals("processBusinessUnit")) return "A.PROCESSBUSINESSUNIT_ID";		
		// Any other property fails at once, so a new filter property needs its own line here.
		throw new IllegalArgumentException("Wrong property : " + property);
	}

    /**
     * Reverses the effects of a status quo header on other tables, using its ID: lease values of
     * unique items are restored, commission marks and lines are cleared, and circulation totals
     * are reset. Errors are passed to ExceptionHandlerServer and any later steps are skipped.
     */
    @Override
protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
                con = Transaction.getConnection();

                // restore the residual value of the unique items leased in this status quo
                String sqlStatement = "select distinct a.price, b.uniqueitem_link_id from sqlease a, sqleasedetail b where a.sqlease_id = b.sqlease_id and a.statusquoheader_id = ?";
                // Selects each distinct price and unique item pair from the header's lease lines,
                // so a pair that appears on several lines is restored only once.
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, id);
                rs = stmt.executeQuery();

                // Each item's value is restored through updateUniqueItemForLease.
                while(rs.next()){
                        double price = rs.getDouble(1);
                        long uniqueitemID = rs.getLong(2);
                        updateUniqueItemForLease(uniqueitemID, price);
                }
                // Closing the statement also closes its result set, so rs can stay unclosed until
                // the finally block.
                stmt.close();

                // reset the commission flag of the transactions used by the status quo commission
                sqlStatement = " update artransaction art "
                        + " set art.commissioncalculated = 'N' "
                        + " where art.artransaction_id in  (select sqc.artransaction_id from sqcommission sqc where sqc.statusquoheader_id = ? ) ";

                // The commission flag is reset first, while the sqcommission rows that identify
                // the transactions are still in place.
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, id);
                stmt.executeUpdate();
                stmt.close();
                // delete the commission lines used by the status quo commission
                sqlStatement = " delete ARTRANSACTIONCOMMISSION  where ARTRANSACTION_ID in  (select sqc.artransaction_id from sqcommission sqc where sqc.statusquoheader_id = ? ) ";
                // Removes the commission lines of the same transactions, again found through this
                // header's sqcommission rows.
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, id);
                stmt.executeUpdate();
                stmt.close();
                // reset the circulation totals of the product list per customer for the process business unit of the status quo
                stmt = con.prepareStatement("update productlistpercustomer plpc\n"+
												"set plpc.totalincirculation = 0, plpc.totalincirculationcharged = 0\n"+
												  "   where 2 = (select p.typeofmerchandise\n"+
												  "              from product p\n"+
												  "             where plpc.product_id = p.product_id)\n"+
												  "   and exists (select 1 \n"+
											                              "from product p, productgroup pg, customeractivities ca\n"+
												                      "where p.product_id = plpc.product_id\n"+
												                      "and pg.productgroup_id = p.productgroup_id\n"+
												                      "and pg.activity_id = ca.activity_id\n"+
												                      "and ca.customer_id = plpc.customer_id\n"+
											                              "and ca.processbusinessunit_id =(select sq.processbusinessunit_id\n"+
											                                                               "                                 from statusquoheader sq\n"+
											                                                               "                                 where sq.statusquoheader_id = ?"+
												                                                        "                                 and (sq.statusquotype = 1"+
												                                                             "                                      or sq.statusquotype = 14)))");
                // The circulation reset applies only to products with typeofmerchandise 2 and only
                // for customers whose activities belong to the header's process unit. The unit is
                // found only when the header type is 1 or 14; for other types the subquery finds
                // no row and nothing is updated.
                stmt.setLong(1, id);
                stmt.executeUpdate();
                stmt.close();

        }catch (Exception ex) {
                // The handler is called once for any failing step, so earlier statements in the
                // sequence have already run.
                ExceptionHandlerServer.handle(ex);
        }finally{
                DbUtils.close( rs,stmt );
        }

}

//-----------------------------------------------------------------------------------
public void updateUniqueItemForLease(long uniqueitemID, double price) throws ServerArchipelException{

        // Restores one unique item after a lease line is removed: the price is added back to its
        // residual amount, the residual percentage and lease weeks are recomputed, the
        // customer-owned flag is cleared and saved, and stock is moved if needed. An item that
        // cannot be loaded is skipped without error.
        UniqueItemNonPool ui = new UniqueItemNonPool(uniqueitemID);
        try{
        // The item is loaded with the UniqueItem mapping into a UniqueItemNonPool object.
        genericLoadInfo(ui, UniqueItem.class);
        } catch (NoDataFoundException e) {
                return;
        }
        // For example, a residual amount of 30 and a price of 10 give 40; with a replacement price
        // of 80 the residual value becomes round(4000 / 80) = 50.
        ui.setResidualValueAmount(ui.getResidualValueAmount() + price);
        // With a replacement price of 0 the percentage is left as it was.
        if(ui.getReplacementPrice() != 0)
                ui.setResidualValue(Math.round((ui.getResidualValueAmount() * 100) / ui.getReplacementPrice()));

        // With no lease weeks stored, the value is taken as replacement price divided by price,
        // for example 80 / 10 = 8 weeks; otherwise the weeks go down by one.
        if(ui.getLeaseWeeks() == null){
                ui.setLeaseWeeks((int)Math.round(ui.getReplacementPrice() / price));
        }else{
                ui.setLeaseWeeks(ui.getLeaseWeeks() - 1);
        }
        // The old flag is saved before clearing it, because the stock move below depends on
        // whether the item was customer owned.
        boolean customerOwned =  ui.isCustomerOwned();
        ui.setCustomerOwned(false);
        // The changed values are saved before the stock move.
        pdUniqueItem.updateResidualValueForLease(ui);
        // The status ID is looked up in the cache by category and code using the session locale.
        long statusUIStock = appServerCache.getStatusID("UI", "10", getSession().getLocale());
        // Only an item that has that stock status and was customer owned is moved, to the stock of
        // its related customer.
        if(ui.getStatus().getID() == statusUIStock && customerOwned){
                stockRoomService.moveUIFromCustomerOwnedStockToCustomerRelatedStock(ui, ui.getRelatedCustomer().getID());
        }
        
}
//-----------------------------------------------------------------------------------
public void duplicateStatusQuoHeaderLines(long oldId,long newId,int type) throws ServerArchipelException {
        // Copies the detail lines of header oldId to header newId using insert-select statements,
        // choosing the detail table by type. Types 1, 2, 3, 4, 6, 7, 9, 13, 14 and 16 are
        // supported; for any other type no statement is prepared and nothing is copied. New line
        // IDs come from each table's sequence, and user and timestamp are set to the current user
        // and time.
        Connection con = null;
        PreparedStatement stmtIns = null;
        // Only the type 1 copy loads this header, to get the year and week written into each
        // copied line.
        StatusQuoHeader sqHeader = new StatusQuoHeader(newId);
        try{
                con = Transaction.getConnection();

                switch (type) {
                case 1 : { // item in circulation
                        // The target header must already exist, since its year and week are read
                        // here before the copy.
                        loadInfo(sqHeader);
                        stmtIns = con.prepareStatement("insert into sqitemincirculation (sqitemincirculation_id, "+
                          " statusquoheader_id, "+
                          " customer_link_id, "+
                          " department_link_id, "+
                          " distributionpoint_link_id,"+
                          " weareremployment_link_id, "+
                          " product_link_id, "+
                          " sizedefinition_link_id, "+
                          " finishingmethod_id, "+
                          " maxinv, "+
                          " totalcircinv, "+
                          " changesperweek, " +
                          " maxfreeinv,"+
                          " qtyrentedperpiece, "+
                          " freeissuedcircinv, "+
                          " cogcircinv, "+
                          " freeseasoncircinv, "+
                          " beyondlifetimecirc, "+
                          " variationmaxinv, "+
                          " variationtotalcircinv, "+
                          " variationchangesperweek,"+
                          " variationmaxfreeinv, "+
                          " variationrentedperpiece, "+
                          " variationfreeissuedcircinv, "+
                          " variationcogcircinv, "+
                          " variationfreeseasoncircinv, "+
                          " variationbeyondlifetimecirc, "+
                          " systemuser_id, "+
                          " timestamp, "+
                          " qtyrentedother, "+
                          " variationrentedother, "+
                          " qtycustomerrentstop, "+
                          " variationqtycustomerrentstop, "+
                          " qtyrentstop, "+
                          " variationqtyrentstop, "+
                          " emblemtemplate_id,"+
                          " qtyrentemblem, "+
                          " variationqtyrentemblem, "+
                          " qtyreplacement, "+
                          " variationqtyreplacement, "+
                          " qtyassigned, "+
                          " variationqtyassigned,"+
                          "qtyrenteddepositstock ," +
                          "variationrenteddepositstock ,"+
                          "qtysubstitute ,"+
                          "variationqtysubstitute ,"+
                          "chargeafterdepreciation, "+
                          " yearweek,"+
                          "qtyrentedperpiecepool,"+
                          "variationrentedperpiecepool,"+
                          "wearerinvoicecategory_id," +
                          "qtyrentedreturnrent," +
                          "variationqtyrentedreturnrent," +
                          "qtyrentedminrent," +
                          "variationqtyrentedminrent," +
                          "qtyfullyamortized," +
                          "variationqtyfullyamortized)" +
                          " (select seq_sqitemincirculation.nextval,  "+
                          " ?, "+     // statusquoheader_id
                          " sq.customer_link_id, "+
                          " sq.department_link_id, "+
                          " sq.distributionpoint_link_id, "+
                          " sq.weareremployment_link_id,"+
                          " sq.product_link_id, "+
                          " sq.sizedefinition_link_id, "+
                          " sq.finishingmethod_id, "+
                          " sq.maxinv, "+
                          " sq.totalcircinv, "+
                          " sq.changesperweek, "+
                          " sq.maxfreeinv, "+
                          " sq.qtyrentedperpiece, "+
                          " sq.freeissuedcircinv, "+
                          " sq.cogcircinv, "+
                          " sq.freeseasoncircinv, "+
                          " sq.beyondlifetimecirc, "+
                          " sq.variationmaxinv, "+
                          " sq.variationtotalcircinv, "+
                          " sq.variationchangesperweek,"+
                          " sq.variationmaxfreeinv, "+
                          " sq.variationrentedperpiece, "+
                          " sq.variationfreeissuedcircinv, "+
                          " sq.variationcogcircinv, "+
                          " sq.variationfreeseasoncircinv, "+
                          " sq.variationbeyondlifetimecirc, "+
                          " ?," +
                          " ?," +
                          " sq.qtyrentedother, "+
                          " sq.variationrentedother, "+
                          " sq.qtycustomerrentstop, "+
                          " sq.variationqtycustomerrentstop, "+
                          " sq.qtyrentstop, "+
                          " sq.variationqtyrentstop, "+
                          " sq.emblemtemplate_id,"+
                          " sq.qtyrentemblem, "+
                          " sq.variationqtyrentemblem, "+
                          " sq.qtyreplacement, "+
                          " sq.variationqtyreplacement, "+
                          " sq.qtyassigned, "+
                          " sq.variationqtyassigned, "+
                          "sq.qtyrenteddepositstock ,"+
                          "sq.variationrenteddepositstock ,"+
                          "sq.qtysubstitute ,"+
                          "sq.variationqtysubstitute ,"+
                          "sq.chargeafterdepreciation, "+
                          " ? ," +
                          "sq.qtyrentedperpiecepool,"+
                          "sq.variationrentedperpiecepool,"+
                          "sq.wearerinvoicecategory_id,"+
                          "sq.qtyrentedreturnrent,"+
                          "sq.variationqtyrentedreturnrent,"+
                          "sq.qtyrentedminrent,"+
                          "sq.variationqtyrentedminrent," +
                          "sq.qtyfullyamortized," +
                          "sq.variationqtyfullyamortized from sqitemincirculation sq where sq.statusquoheader_id = ?) ");
                        // The placeholder order for type 1 is header ID, user, timestamp,
                        // yearweek, then the source header ID.
                        break;
                }
                case 2: { // set in circulation
                        // This copy and most of the others bind header ID, user, timestamp and
                        // then the source header ID.
                        stmtIns = con.prepareStatement("insert into sqsetincirculation (sqsetincirculation_id, "+
								                          " statusquoheader_id, "+
								                          " customer_link_id, "+
								                          " department_link_id, "+
								                          " distributionpoint_link_id, "+
								                          " product_link_id, "+
								                          " sizedefinition_link_id, "+
								                          " finishingmethod_id, "+
								                          " changesperweek, "+
								                          " numberemploymentscharge, "+
								                          " numberemploymentsfree, "+
								                          " maxinv, "+
								                          " totalcircinv, "+
								                          " freemaxinv, "+
								                          " freecircinv, "+
								                          " variationemploymentscharge, "+
								                          " variationemploymentsfree, "+
								                          " variationmaxinv, "+
								                          " variationfreemaxinv, "+
								                          " variationfreecircinv, "+
								                          " systemuser_id, "+
								                          " timestamp, "+
								                          " variationtotalcircinv, "+
								                          " numberemplcustrentstop, "+
								                          " variationemplcustrentstop, "+
								                          " numberemploymentsrentstop, "+
								                          " variationemploymentsrentstop, "+
								                          " weareremployment_link_id)" +
							                          " (select seq_sqsetincirculation.nextval, "+
							                          " ?, "+   // statusquoheader_id
							                          " sq.customer_link_id, "+
							                          " sq.department_link_id, "+
							                          " sq.distributionpoint_link_id, "+
							                          " sq.product_link_id, "+
							                          " sq.sizedefinition_link_id, "+
							                          " sq.finishingmethod_id, "+
							                          " sq.changesperweek, "+
							                          " sq.numberemploymentscharge, "+
							                          " sq.numberemploymentsfree, "+
							                          " sq.maxinv, "+
							                          " sq.totalcircinv, "+
							                          " sq.freemaxinv, "+
							                          " sq.freecircinv, "+
							                          " sq.variationemploymentscharge, "+
							                          " sq.variationemploymentsfree, "+
							                          " sq.variationmaxinv, "+
							                          " sq.variationfreemaxinv, "+
							                          " sq.variationfreecircinv, "+
							                          " ?, "+
							                          " ?, "+
							                          " sq.variationtotalcircinv, "+
							                          " sq.numberemplcustrentstop, "+
							                          " sq.variationemplcustrentstop, "+
							                          " sq.numberemploymentsrentstop, "+
							                          " sq.variationemploymentsrentstop, "+
							                          " sq.weareremployment_link_id"+
							                          " from sqsetincirculation sq "+
							                          " where sq.statusquoheader_id = ?) ");
                        break;
                }
                case 3: { // wearer inventory
                        // In sqwearer the header column comes after user and timestamp, so this
                        // copy binds user, timestamp, new ID and then the source ID.
                        stmtIns = con.prepareStatement("insert into sqwearer  (sqwearer_id, " +
                                 "customer_link_id, "  +
                                 "department_link_id, " +
                                 "distributionpoint_link_id, " +
                                 "activewearers, " +
                                 "activewearerswithgarm, " +
                                 "inactivewearers, " +
                                 "lockersinuse, " +
                                 "variationactivewearers, " +
                                 "variationinactivewearers, " +
                                 "variationlockersinuse, " +
                                 "systemuser_id, " +
                                 "timestamp, " +
                                 "statusquoheader_id, " +
                                 "activeemployments, " +
                                 "activeemploymentswithgarm, " +
                                 "variationactivewearerswithgarm, " +
                                 "inactiveemployments, " +
                                 "variationactiveemployments, " +
                                 "variationactiveemploywithgarm, " +
                                 "variationinactiveemployments," +
                                 "wearerfunction_id," +
                                 "activewearerswithfunction," +
                                 "variationactivewearerswithfunc)" +
                                 "(select seq_sqwearer.nextval, " +
                                 "sq.customer_link_id, " +
                                 "sq.department_link_id, " +
                                 "sq.distributionpoint_link_id, " +
                                 "sq.activewearers, " +
                                 "sq.activewearerswithgarm, " +
                                 "sq.inactivewearers, " +
                                 "sq.lockersinuse, " +
                                 "sq.variationactivewearers, " +
                                 "sq.variationinactivewearers, " +
                                 "sq.variationlockersinuse, " +
                                 "?, " +
                                 "?, " +
                                 "?, " +
                                 "sq.activeemployments, " +
                                 "sq.activeemploymentswithgarm, " +
                                 "sq.variationactivewearerswithgarm, " +
                                 "sq.inactiveemployments, " +
                                 "sq.variationactiveemployments, " +
                                 "sq.variationactiveemploywithgarm, " +
                                 "sq.variationinactiveemployments," +
                                 "sq.wearerfunction_id," +
                                 "sq.activewearerswithfunction," +
                                 "sq.variationactivewearerswithfunc" +
                                 " from sqwearer sq where sq.statusquoheader_id = ?) ");
                        break;
                }
                case 4: { // stock quantity
                        stmtIns = con.prepareStatement("insert into sqstockquantity (sqstockquantity_id, statusquoheader_id, "+
							                       "stockroom_id, customer_link_id, product_link_id, sizedefinition_link_id, stockunique, "+
							                       "qtyonstock, qtyuniquewithmodif, qtynew, qtyused, qtynewreserved, qtyusedreserved, qtyordered, "+
							                       "qtyassignednew, qtyassignedused, qtysalenew, qtysaleused, qtyreceivednew, qtyreceivedused, "+
							                       "qtyreturnedfromcircnew, qtyreturnedfromcircused, qtyragfromstocknew, qtyragfromstockused, "+
							                       "qtyreturntosuppliernew, qtyreturntosupplierused, systemuser_id, timestamp, customerowned) " +
							                       "(select seq_sqstockquantity.nextval, "+
							                       "?, "+ // statusquoheader_id
							                       "sq.stockroom_id, "+
							                       "sq.customer_link_id, "+
							                       "sq.product_link_id, "+
							                       "sq.sizedefinition_link_id, "+
							                       "sq.stockunique, "+
							                       "sq.qtyonstock, "+
							                       "sq.qtyuniquewithmodif, "+
							                       "sq.qtynew, "+
							                       "sq.qtyused, "+
							                       "sq.qtynewreserved, "+
							                       "sq.qtyusedreserved, "+
							                       "sq.qtyordered, "+
							                       "sq.qtyassignednew, "+
							                       "sq.qtyassignedused, "+
							                       "sq.qtysalenew, "+
							                       "sq.qtysaleused, "+
							                       "sq.qtyreceivednew, "+
							                       "sq.qtyreceivedused, "+
							                       "sq.qtyreturnedfromcircnew, "+
							                       "sq.qtyreturnedfromcircused, "+
							                       "sq.qtyragfromstocknew, "+
							                       "sq.qtyragfromstockused, "+
							                       "sq.qtyreturntosuppliernew, "+
							                       "sq.qtyreturntosupplierused, "+
							                       "?, ?, sq.customerowned "+
							                       "from sqstockquantity sq where sq.statusquoheader_id = ?) ");
                        break;
                }
                case 6: { // stock charge

                        stmtIns = con.prepareStatement("insert into sqstockcharge (sqstockcharge_id, statusquoheader_id, "+
							                       "customer_link_id, product_link_id, sizedefinition_link_id, quantity, systemuser_id, timestamp, invoiceheader_id," +
							                       " qtygeneralstocknew, "+
							                       " qtygeneralstockused, " +
							                       " qtycustomerrelatednew, "+
							                       " qtycustomerrelatedused, "+
							                       " qtycustomerownednew, "+
							                       " qtycustomerownedused, "+
							                       " qtyleasedstocknew, " +
							                       " qtyleasedstockused) "+
							                       "(select seq_sqstockcharge.nextval, "+
							                       "?, "+
							                       "sq.customer_link_id, "+
							                       "sq.product_link_id, "+
							                       "sq.sizedefinition_link_id, "+
							                       "sq.quantity, "+
							                       "?, "+
							                       "?, "+
							                       "sq.invoiceheader_id, "+
							                       "sq.qtygeneralstocknew, "+
							                       "sq.qtygeneralstockused, "+
							                       "sq.qtycustomerrelatednew, "+
							                       "sq.qtycustomerrelatedused, "+
							                       "sq.qtycustomerownednew, "+
							                       "sq.qtycustomerownedused, "+
							                       "sq.qtyleasedstocknew, "+
							                       "sq.qtyleasedstockused "+
							                       "from sqstockcharge sq where sq.statusquoheader_id = ?) ");
                        break;
                }
                case 7: { // material in circulation

                        stmtIns = con.prepareStatement("insert into sqmatincirculation (sqmatincirculation_id, statusquoheader_id, "+
							                     "customer_link_id, department_link_id, distributionpoint_link_id, product_link_id, sizedefinition_link_id, finishingmethod_id, "+
							                     "qtyrented, qtyfreeseason, qtyrentstop, variationqtyrented, variationqtyfreeseason, variationqtyrentstop, systemuser_id, timestamp) " +
							                     "(select seq_sqmatincirculation.nextval, "+
							                     "?, "+
							                     "sq.customer_link_id, "+
							                     "sq.department_link_id, "+
							                     "sq.distributionpoint_link_id, "+
							                     "sq.product_link_id, "+
							                     "sq.sizedefinition_link_id, "+
							                     "sq.finishingmethod_id, "+
							                     "sq.qtyrented, "+
							                     "sq.qtyfreeseason, "+
							                     "sq.qtyrentstop, "+
							                     "sq.variationqtyrented, "+
							                     "sq.variationqtyfreeseason, "+
							                     "sq.variationqtyrentstop, "+
							                     "?, ? "+
							                     "from sqmatincirculation sq where sq.statusquoheader_id = ?) ");
                        break;
                }
                case 9: { // costs
                        // This select uses unqualified columns that resolve to the sqcostspba
                        // source rows.
                        stmtIns = con.prepareStatement("insert into sqcostspba (sqcostspba_id, statusquoheader_id,customer_link_id, " +
							                       "product_link_id, sizedefinition_link_id, finishingmethod_id, processedqty, processingcostprice, " +
							                       "circulatinginventory, merchandisecostprice, soldqty, purchasecostprice, residualvalue, " +
							                       "systemuser_id, timestamp) " +
							                       "(select seq_sqcostspba.nextval, "+
							                       "?, "+
							                       "customer_link_id, "+
							                       "product_link_id, "+
							                       "sizedefinition_link_id, "+
							                       "finishingmethod_id, "+
							                       "processedqty, "+
							                       "processingcostprice, "+
							                       "circulatinginventory, "+
							                       "merchandisecostprice, "+
							                       "soldqty, "+
							                       "purchasecostprice, "+
							                       "residualvalue, "+
							                       "?, ? "+
							                       "from sqcostspba sq where sq.statusquoheader_id = ?) ");
                        break;
                }

                case 13: { // max item in circulation
                        stmtIns = con.prepareStatement("insert into sqmaxitemincirculation (sqmaxitemincirculation_id, statusquoheader_id," +
							                           "costcenter_link_id, "+
							                           "product_link_id, "+
							                           "sizedefinition_link_id, "+
							                           "finishingmethod_id, "+
							                           "qtyrentedperpiece, "+
							                           "qtyplusadjust, "+
							                           "systemuser_id, timestamp) "+
							                           " (select seq_sqmaxitemincirculation.nextval, "+
							                           "?, "+
							                           "costcenter_link_id, "+
							                           "product_link_id, "+
							                           "sizedefinition_link_id, "+
							                           "finishingmethod_id, "+
							                           "qtyrentedperpiece, "+
							                           "qtyplusadjust, "+
							                           "?, ? "+
							                           "from sqmaxitemincirculation sq where sq.statusquoheader_id = ?) ");
                        break;
                }
                case 14: { // AR aging

					stmtIns = con.prepareStatement("insert into sqaraging (sqaraging_id, statusquoheader_id, customer_link_id, currency_id, amountcurrent, amount30, amount60, amount90, amount120, unappliedcreditamount, systemuser_id, timestamp) " +
							                   "(select seq_sqaraging.nextval, "+
							                   "?, "+
							                   "customer_link_id, "+
							                   "currency_id, "+
							                   "amountcurrent, "+
							                   "amount30, "+
							                   "amount60, "+
							                   "amount90, "+
							                   "amount120, "+
							                   "unappliedcreditamount, "+
							                   "?, ? "+
							                   "from sqaraging sq where sq.statusquoheader_id = ?) ");
                	break;

                }
                case 16: // wearer inventory lines
                	// The wearer inventory lines use the shared SQL string, whose placeholders are
                	// in the common order.
                	stmtIns =  con.prepareStatement(getSqlToDuplicateSQWearerInvetoryLines());
                	break;
                }
                
                // The binding must match the placeholder order of the statement chosen above for
                // the same type.
                switch (type) {
	                case 1 : {
	
	                	stmtIns.setLong(1, newId);
	                	stmtIns.setLong(2, getSysUserID());
	                	stmtIns.setTimestamp(3, new Timestamp(System.currentTimeMillis())); 
	                    
	                	// yearweek is year * 100 + week, so week 7 of year Y is stored as Y
	                	// followed by 07; actionsAfterStorePO writes the same value.
	                	stmtIns.setInt(4, (sqHeader.getYear() * 100) + sqHeader.getWeek());
	                	stmtIns.setLong(5, oldId);
	                	break;
	                }

	                case 2: 
	                case 4: 
	                case 6: 
	                case 7: 
	                case 9: 
	                case 13: 
	                case 14:
	                case 16:
	                {
	
	                	stmtIns.setLong(1, newId);
	                	stmtIns.setLong(2, getSysUserID());
	                	stmtIns.setTimestamp(3, new Timestamp(System.currentTimeMillis())); 
	                    
	                	// The source header is always the last placeholder, in the where clause of
	                	// the select.
	                	stmtIns.setLong(4, oldId);
	                	break;
	                }
	
	                // Type 3 binds user and timestamp before the header ID, matching the sqwearer
	                // column order.
	                case 3: {
	                	stmtIns.setLong(1, getSysUserID());
	                	stmtIns.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
	                	stmtIns.setLong(3, newId);
	                	stmtIns.setLong(4, oldId);
	                	break;
	                }


	            }

                // For a type with no statement nothing runs and the method returns quietly.
                if(stmtIns != null)
                	stmtIns.executeUpdate();

        }catch (SQLException ex) {
                // Only SQL failures are handled here; other exceptions go to the caller after the
                // statement is closed.
                ExceptionHandlerServer.handle(ex);
        }finally{
                try
                {
                        // The statement is closed on its own; a failure while closing is reported
                        // through the same handler.
                        if ( stmtIns != null ){ stmtIns.close();}
                }catch (Exception ex) {
                        ExceptionHandlerServer.handle(ex);
                }

        }
}
//-----------------------------------------------------------------------------------
public List<StatusQuoHeader>  getAllYearsWeeksForSQType(int sqType) throws ServerArchipelException{

        // Lists each distinct year and week that has a header of the given type, newest first, as
        // header objects with only year and week set and no ID.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<StatusQuoHeader> result = null;

        try {

                String sqlStatement = "";

                sqlStatement = "select distinct year,week from statusquoheader a where statusquotype = ? order by year desc, week desc ";

                // set the sql  statement to prepare
                stmt = con.prepareStatement(sqlStatement);
                stmt.setInt(1, sqType);
                // get result rows
                rs = stmt.executeQuery();
                // The fetch size only sets the starting capacity of the list.
                result = new ArrayList<>(rs.getFetchSize());
                while ( rs.next() ){
                        //create object

                        StatusQuoHeader statusquoheader = new StatusQuoHeader();
                        statusquoheader.setYear(rs.getInt(1));
                        statusquoheader.setWeek(rs.getInt(2));
                        result.add(statusquoheader);
                }

        }catch (Exception e) {
                // If the handler returns normally, the result is null or the rows read before the
                // failure.
                ExceptionHandlerServer.handle(e) ;
        }finally{

                DbUtils.close( rs,stmt );
        }


        return result;


}
/**
 * Returns the newest header of a type whose date falls in the inclusive range, optionally limited
 * to an invoice unit (when the ID is greater than 0) and to a list of subtypes. Only ID, year,
 * week and date are filled; null means no match or a handled failure.
 */
public StatusQuoHeader getLastSQForSQType(int sqType,long invoiceBusinessUnitID,Date fromDate,Date toDate, ArrayList subTypes) throws ServerArchipelException{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {

            String sqlStatement = "select A.STATUSQUOHEADER_ID, A.YEAR, A.WEEK, A.STATUSQUODATE from STATUSQUOHEADER A where A.STATUSQUOTYPE = ? and A.STATUSQUODATE >= ? and A.STATUSQUODATE <= ? " +
                                  ((invoiceBusinessUnitID > 0) ?  " and A.INVOICEBUSINESSUNIT_ID = ? " : "");
            
            // A subtype list adds one placeholder per entry; for example three subtypes give "in (
            // ? , ? , ? )". A null or empty list adds no subtype filter.
            if (subTypes!=null && !subTypes.isEmpty()){
                    sqlStatement += " and A.SUBTYPE in ( ? ";
                    StringBuilder sb = new StringBuilder(sqlStatement);
                    // The first placeholder is already in the string, so the loop adds size minus
                    // one more.
                    for (int i = 1 ; i<= subTypes.size() - 1; i++){
                            sb.append(", ? ");
                    }
                    sqlStatement = sb.toString() + " ) ";
            }
            // Ordering by year and week descending puts the newest period first; among headers of
            // the same week the order is whatever the database returns.
            sqlStatement = sqlStatement + "order by YEAR desc, WEEK desc ";
            // set the sql  statement to prepare
            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in clause order: type, from date, to date, optional unit, then
            // each subtype.
            int index = 1;
            stmt.setInt(index++, sqType);
            stmt.setDate(index++, fromDate);
            stmt.setDate(index++, toDate);
            if (invoiceBusinessUnitID > 0)
                    stmt.setLong(index++, invoiceBusinessUnitID);
            if (subTypes!=null && !subTypes.isEmpty()){
                    for (int i = 0 ; i <= subTypes.size() - 1 ; i++){
                            // Each list entry is cast to Integer, so the list must hold Integer
                            // values.
                            stmt.setInt(index++, ((Integer)subTypes.get(i)).intValue());
                    }
            }

            // get result rows
            rs = stmt.executeQuery();
            new ArrayList(rs.getFetchSize());
            // Only the first, newest row is used.
            if (rs.next() ){
                    //create object
                    int idx = 1;
                    StatusQuoHeader statusquoheader = new StatusQuoHeader(rs.getLong(idx++));
                    statusquoheader.setYear(rs.getInt(idx++));
                    statusquoheader.setWeek(rs.getInt(idx++));
                    statusquoheader.setStatusQuoDate(rs.getDate(idx));
                    return statusquoheader;
            }else
                    return null;
    }catch (Exception e) {
            // A handled failure ends with the null return after the finally block.
            ExceptionHandlerServer.handle(e) ;
    }finally{
            DbUtils.close( rs,stmt );
    	}
            return null;
    }
    
	/**
	 * After a header is stored, copies its year and week into its item-in-circulation lines; this
	 * applies only to headers of type 1, the type whose copied lines carry a yearweek.
	 */
	@Override
	protected void actionsAfterStorePO(StatusQuoHeader obj) throws ServerArchipelException{
		
		StatusQuoHeader sqHeader = obj;
		
        // For any other type the method returns before getting a connection.
        if (sqHeader.getStatusQuoType() != 1) return;

		Connection con = null;
		PreparedStatement stmt = null;
        
		try {
				con = Transaction.getConnection();

				// keep the yearweek of the item lines in line with the header
				stmt = con
						.prepareStatement("update sqitemincirculation sqi set sqi.yearweek = ? where sqi.statusquoheader_id = ?");
				// Uses the year and week on the object, in the same year * 100 + week form used
				// when type 1 lines are copied.
				stmt.setInt(1, (sqHeader.getYear() * 100) + sqHeader.getWeek());
				stmt.setLong(2, sqHeader.getID());
				stmt.executeUpdate();
		} catch (Exception ex) {
				// A failed update is reported but does not undo the header store.
				ExceptionHandlerServer.handle(ex);
		} finally {
				DbUtils.close(stmt);
		}
		
	}
	
	/**
	 * Runs the FILLSQARAGING stored procedure with the header ID, the current user and the process
	 * job ID. Unlike most methods here, SQL errors reach the caller; the statement is closed in
	 * either case.
	 */
	public void fillSQARAging(long sqHeaderID, long absLogProcessJobID) throws SQLException {
		Connection conn = Transaction.getConnection();
		CallableStatement stmtARAging = null;
			try {
				stmtARAging = conn.prepareCall("{call FILLSQARAGING(?, ?, ?)}");
				
				int index = 1;
				stmtARAging.setLong(index++, sqHeaderID);
				stmtARAging.setLong(index++, getSysUserID());				
				// The last parameter keeps index unchanged because nothing is bound after it.
				stmtARAging.setLong(index, absLogProcessJobID);
				
				stmtARAging.execute();
		
			} finally {
				DbUtils.close(stmtARAging);
			}
				
	}
	
	/**
	 * Returns the insert-select that copies wearer inventory lines between headers; its
	 * placeholders are new header ID, user, timestamp and source header ID, which matches the
	 * common binding in duplicateStatusQuoHeaderLines. The line breaks in the string are only
	 * whitespace to the database.
	 */
	private String getSqlToDuplicateSQWearerInvetoryLines() {
		return "insert into SQWEARERINVENTORY SQWI"
		+ "\r\n  (SQWI.SQWEARERINVENTORY_ID,"
		+ "\r\n   SQWI.STATUSQUOHEADER_ID,"
		+ "\r\n   SQWI.CUSTOMER_LINK_ID,"
		+ "\r\n   SQWI.WEAREREMPLOYMENT_LINK_ID,"
		+ "\r\n   SQWI.PRODUCT_LINK_ID,"
		+ "\r\n   SQWI.SIZEDEFINITION_LINK_ID,"
		+ "\r\n   SQWI.FINISHINGMETHOD_LINK_ID,"
		+ "\r\n   SQWI.CHANGESPERWEEK,"
		+ "\r\n   SQWI.MAXINVENTORY,"
		+ "\r\n   SQWI.CIRCINVENTORY,"
		+ "\r\n   SQWI.DISTRIBUTIONPOINT_LINK_ID,"
		+ "\r\n   SQWI.EXPIREDYN,"
		+ "\r\n   SQWI.SYSTEMUSER_ID,"
		+ "\r\n   SQWI.TIMESTAMP)"
		+ "\r\n  (select SEQ_SQWEARERINVENTORY.NEXTVAL,"
		+ "\r\n          ?,"
		+ "\r\n          SQWI.CUSTOMER_LINK_ID,"
		+ "\r\n          SQWI.WEAREREMPLOYMENT_LINK_ID,"
		+ "\r\n          SQWI.PRODUCT_LINK_ID,"
		+ "\r\n          SQWI.SIZEDEFINITION_LINK_ID,"
		+ "\r\n          SQWI.FINISHINGMETHOD_LINK_ID,"
		+ "\r\n          SQWI.CHANGESPERWEEK,"
		+ "\r\n          SQWI.MAXINVENTORY,"
		+ "\r\n          SQWI.CIRCINVENTORY,"
		+ "\r\n          SQWI.DISTRIBUTIONPOINT_LINK_ID,"
		+ "\r\n          SQWI.EXPIREDYN,"
		+ "\r\n          ?,"
		+ "\r\n          ?"
		+ "\r\n     FROM SQWEARERINVENTORY SQWI WHERE SQWI.STATUSQUOHEADER_ID = ?)";
	}
	
	/**
	 * Returns the IDs of all headers in the inclusive date range, optionally for one invoice unit,
	 * that share the year and week of the newest matching header. It returns null, not an empty
	 * list, when nothing matches or a failure is handled.
	 */
	public List<Long> getLastSQsForSQType(int sqType,long invoiceBusinessUnitID,Date fromDate,Date toDate) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> result = null;
        try {

                String sqlStatement = "select A.STATUSQUOHEADER_ID, A.YEAR, A.WEEK, A.STATUSQUODATE from STATUSQUOHEADER A where A.STATUSQUOTYPE = ? and A.STATUSQUODATE >= ? and A.STATUSQUODATE <= ? " +
                                                  ((invoiceBusinessUnitID > 0) ?  " and A.INVOICEBUSINESSUNIT_ID = ? " : "");
                // The descending order puts the newest year and week on the first row, which the
                // loop below compares against.
                sqlStatement = sqlStatement + "order by YEAR desc, WEEK desc ";
                // set the sql  statement to prepare
                stmt = con.prepareStatement(sqlStatement);
                int index = 1;
                stmt.setInt(index++, sqType);
                stmt.setDate(index++, fromDate);
                stmt.setDate(index++, toDate);
                if (invoiceBusinessUnitID > 0)
                        stmt.setLong(index++, invoiceBusinessUnitID);

                // get result rows
                rs = stmt.executeQuery();
                // The first row sets the reference year and week and is always included.
                if (rs.next() ){
                        //create object
                		result = new ArrayList<Long>();
                        int idx = 1;
                        StatusQuoHeader statusquoheader = new StatusQuoHeader(rs.getLong(idx++));
                        statusquoheader.setYear(rs.getInt(idx++));
                        statusquoheader.setWeek(rs.getInt(idx++));
                        statusquoheader.setStatusQuoDate(rs.getDate(idx));
                        result.add(statusquoheader.getID());
                        // The remaining rows are all read, but only those with the same year and
                        // week as the first are added; because of the ordering these come straight
                        // after it.
                        while(rs.next()){
                                idx = 1;
                                StatusQuoHeader statusquoheaderNext = new StatusQuoHeader(rs.getLong(idx++));
                                statusquoheaderNext.setYear(rs.getInt(idx++));
                                statusquoheaderNext.setWeek(rs.getInt(idx++));
                                statusquoheaderNext.setStatusQuoDate(rs.getDate(idx));
                                if(statusquoheaderNext.getYear() == statusquoheader.getYear()
                                   && statusquoheaderNext.getWeek() == statusquoheader.getWeek()){
                                	result.add(statusquoheaderNext.getID());
                                   }
                        }
                    }
            // Returning inside the try block means the null after the catch is reached only when
            // an exception was handled.
            return result;
        }catch (Exception e) {
                ExceptionHandlerServer.handle(e);
        }finally{
                DbUtils.close( rs,stmt );
        }

        return null;
	}

}
