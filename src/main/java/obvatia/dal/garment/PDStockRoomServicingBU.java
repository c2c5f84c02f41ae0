/*
 * Reads and writes the stockroomsservicingbu rows that link a stockroom to a business unit, each
 * with a priority, purchase and customs flags, an optional customs employee, seven per-day
 * logical-day counts and a service-day count. The insert, update and delete SQL go to the
 * PDPOChild base, which drives create, store and remove with prepared statements and the parent
 * business unit id that getParentID supplies. Custom loaders read the links of one business unit
 * (joined to stockroom), of one stockroom (joined to business unit and employee), or of one
 * stockroom and business unit pair. Every query uses the connection from Transaction.getConnection
 * and closes its own result set and statement. SQL errors go to ExceptionHandlerServer; if that
 * returns normally, the loaders return null.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDStockRoomServicingBU extends PDPOChild<StockRoomServicingBU> {

	/**
	 * Has the same columns and join as the query that loadAll(long, boolean, boolean, long,
	 * boolean) builds. Its column order is the positional order that the row reading relies on.
	 */
	private final static String loadAll =
		"select a.stockroom_id, a.priority, a.businessunit_id, a.systemuser_id, a.timestamp, a.purchasestockroom, b.code, b.name, b.serviceemblem, a.customsdeclaration " +
		",a.customsemployee_id, a.logicaldays_day1   " +
		", a.logicaldays_day2   " +
        ", a.logicaldays_day3   " +
        ", a.logicaldays_day4   " +
        ", a.logicaldays_day5   " +
        ", a.logicaldays_day6   " +
        ", a.logicaldays_day7" +
        "\t\t,a.servicedays " +
            "from stockroomsservicingbu a, stockroom b " +
            "where a.businessunit_id = ? and " +
        	"a.stockroom_id = b.stockroom_id ";

		/**
		 * Selects the links of one stockroom together with the business unit code and description.
		 * The left outer join keeps rows that have no customs employee; their employee columns are
		 * null. The employee columns sit between day7 and servicedays, and loadAllBU reads them in
		 * that order.
		 */
		private final static String loadAllBU = "select a.stockroom_id, a.priority, a.businessunit_id, a.systemuser_id, a.timestamp, a.purchasestockroom, b.code, b.description  " +
		", a.customsdeclaration " +
		",a.customsemployee_id, a.logicaldays_day1   " +
		", a.logicaldays_day2   " +
        ", a.logicaldays_day3   " +
        ", a.logicaldays_day4   " +
        ", a.logicaldays_day5   " +
        ", a.logicaldays_day6   " +
        ", a.logicaldays_day7, emp.employeenumber,  emp.name,  emp.dateinactive" +
        ", a.servicedays " +
		"from stockroomsservicingbu a left outer join employee emp on emp.employee_id=a.customsemployee_id, " +
		"businessunit b where a.stockroom_id = ? and a.businessunit_id = b.businessunit_id ";
	
	public PDStockRoomServicingBU() {
		// The insert has 16 placeholders, bound by create in order: the six fixed columns,
		// customsdeclaration, customsemployee_id, day1 to day7 and servicedays. The update has 14
		// set values followed by the stockroom and business unit keys, bound by store in that
		// order. The delete takes the same two keys in the same order.
		super("insert into STOCKROOMSSERVICINGBU (stockroom_id, priority, businessunit_id, " +
				"systemuser_id, timestamp, purchasestockroom, customsdeclaration " +
				", customsemployee_id,  logicaldays_day1   " +
	        ",  logicaldays_day2   " +
	        ",  logicaldays_day3   " +
	        ",  logicaldays_day4   " +
	        ",  logicaldays_day5   " +
	        ",  logicaldays_day6   " +
	        ",  logicaldays_day7\t " +
	        ", servicedays " +
				") values ( " +
				getParams(16) + ")", "update STOCKROOMSSERVICINGBU set " +
						"priority = ?, systemuser_id = ?, timestamp = ?, " +
						"purchasestockroom = ? , customsdeclaration = ? " + " , customsemployee_id = ? ,  logicaldays_day1 = ? " +
						" ,  logicaldays_day2 = ? " +
						" ,  logicaldays_day3 = ? " +
						" ,  logicaldays_day4 = ? " +
						" ,  logicaldays_day5 = ? " +
						" ,  logicaldays_day6 = ? " +
						" ,  logicaldays_day7 = ?" +
						" ,  servicedays = ? " +
						" where stockroom_id = ? and " +
						"businessunit_id = ? ",
				"delete from STOCKROOMSSERVICINGBU where stockroom_id = ? and " +
				"businessunit_id = ?");
		// Deletes every stockroom link of one business unit. It is keyed only by the parent id.
		REMOVE_ALL="delete from STOCKROOMSSERVICINGBU where businessunit_id = ?";
	
	}
	
	/**
	 * Returns all links of the business unit ordered by priority. It keeps every row, takes no
	 * preferred stockroom, and returns the priorities as stored.
	 */
	@Override
	public List<StockRoomServicingBU> loadAll(long parentID) throws ServerArchipelException {	
		return loadAll(parentID, false, false, -1,true);
	}	
	/**
	 * Keeps only links whose stockroom has serviceemblem set to "Y".
	 */
	public List<StockRoomServicingBU> loadAllForEmblems(long parentID) throws ServerArchipelException {	
		return loadAllForEmblems(parentID, -1,true);
	}
	public List<StockRoomServicingBU> loadAllForEmblems(long parentID,long preferredStockRoomId,boolean useStockRoomPriority) throws ServerArchipelException {	
		return loadAll(parentID, false, true,preferredStockRoomId,useStockRoomPriority);
	}
	/**
	 * Passes every option through unchanged to the main loader.
	 */
	public List<StockRoomServicingBU> loadAllForReservation(long parentID, boolean justFirstRecord, boolean onlyServiceEmblems, long prefferedStockRoomId, boolean useStockRoomPriority) throws ServerArchipelException {
		return loadAll(parentID, justFirstRecord, onlyServiceEmblems, prefferedStockRoomId, useStockRoomPriority);
	}
	public List<StockRoomServicingBU> loadAll(long parentID, boolean justFirstRecord) throws ServerArchipelException {	
		return loadAll(parentID, justFirstRecord,false,-1,true);
	}
	
	/**
	 * An id of -1 means there is no preferred stockroom. With a preferred id and
	 * useStockRoomPriority false, only that stockroom's row is read and it gets priority 1. With
	 * useStockRoomPriority true, all rows are read and the preferred one is moved to the front
	 * afterwards. onlyServiceEmblems drops rows whose stockroom is not an emblem stockroom.
	 * justFirstRecord stops at the first row that is kept.
	 */
	public List<StockRoomServicingBU> loadAll(long parentID, boolean justFirstRecord, boolean onlyServiceEmblems,long preferredStockRoomId,boolean useStockRoomPriority) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		String sqlStatement =
			"select a.stockroom_id, a.priority, a.businessunit_id, a.systemuser_id, a.timestamp, a.purchasestockroom, b.code, b.name, b.serviceemblem, a.customsdeclaration " +
			",a.customsemployee_id, a.logicaldays_day1   " +
			", a.logicaldays_day2   " +
	        ", a.logicaldays_day3   " +
	        ", a.logicaldays_day4   " +
	        ", a.logicaldays_day5   " +
	        ", a.logicaldays_day6   " +
	        ", a.logicaldays_day7" +
           "\t\t,a.servicedays " +

            "from stockroomsservicingbu a, stockroom b " +
            "where a.businessunit_id = ? and " +
        	"a.stockroom_id = b.stockroom_id ";
		String orderBy =" order by a.priority ";
		try {
			// The stockroom filter must be appended before the order by clause for the SQL to stay
			// valid. The second parameter is bound only under the same condition.
			if(preferredStockRoomId!=-1 && !useStockRoomPriority)
				sqlStatement+=" and a.stockroom_id = ? ";
		sqlStatement+= orderBy ;
			stmtLoadAll = con.prepareStatement(sqlStatement);
			stmtLoadAll.setLong(1, parentID);
			if(preferredStockRoomId!=-1 && !useStockRoomPriority)
			stmtLoadAll.setLong(2, preferredStockRoomId);
			rs = stmtLoadAll.executeQuery();
			List<StockRoomServicingBU> objectList = new ArrayList<StockRoomServicingBU>();
			while (rs.next()) {
				// The object's id is the stockroom id. The business unit is the parent.
				StockRoomServicingBU bua = new StockRoomServicingBU(rs.getLong(1));
				if(preferredStockRoomId!=-1 && !useStockRoomPriority)
					bua.setPriority(1);
				else
				bua.setPriority(rs.getInt(2));
				// Built from parentID rather than column 3; the where clause makes both the same.
				bua.setBusinessUnit(new BusinessUnit(parentID));
				bua.setSystemUserID(rs.getLong(4));
				bua.setTimestamp(rs.getTimestamp(5));
				// Flags are stored as "Y". Any other value, null included, reads as false.
				bua.setPurchaseStockroom("Y".equals(rs.getString(6)));
				bua.setCode(rs.getString(7));
				bua.setName(rs.getString(8));
				bua.setServiceEmblem("Y".equals(rs.getString(9)));
				// Columns 1 to 9 are read by fixed position; the rest follow in the select order
				// from 10.
				int index=10;
				bua.setCustomsDeclaration("Y".equals(rs.getString(index++)));
				long customsemployeeId = rs.getLong(index++);
		    	// getLong returns 0 for a SQL NULL, so wasNull is what tells that there is no
		    	// customs employee. In that case the employee is left unset.
		    	if (!rs.wasNull()) {
		    		bua.setCustomsEmployee(new Employee(customsemployeeId)); 
		    	}
		    	
		    	bua.setLogicalDaysDay1(rs.getInt(index++));
		    	bua.setLogicalDaysDay2(rs.getInt(index++));
		    	bua.setLogicalDaysDay3(rs.getInt(index++));
		    	bua.setLogicalDaysDay4(rs.getInt(index++));
		    	bua.setLogicalDaysDay5(rs.getInt(index++));
		    	bua.setLogicalDaysDay6(rs.getInt(index++));
		    	bua.setLogicalDaysDay7(rs.getInt(index++));
		    	bua.setServiceDays(rs.getInt(index++));   	
				// The row is fully read before filtering, so a skipped row still advances the
				// cursor.
				if ( (onlyServiceEmblems && bua.isServiceEmblem()) || !onlyServiceEmblems) {
					objectList.add(bua);
				}
				// && binds tighter than ||, so this stops either after the first kept row when
				// justFirstRecord is set, or after the first row at all in the single-stockroom
				// mode.
				if ((justFirstRecord && !objectList.isEmpty()) || preferredStockRoomId!=-1 && !useStockRoomPriority) {
					break;
				}
			}
			// move the preferred stockroom to the front and renumber the priorities
			if(preferredStockRoomId!=-1 && useStockRoomPriority){
				int indxHighPrior = -1;
				for(int i=0; i<objectList.size();i++){
					StockRoomServicingBU sr = objectList.get(i);
						// The row is moved only if it is present with a priority above 1. A
						// preferred stockroom already at priority 1 leaves the list as loaded.
						if(preferredStockRoomId==sr.getID()&&sr.getPriority()>1){
							indxHighPrior=i;
							break;
						}
				}
				if(indxHighPrior>-1){
					StockRoomServicingBU sr = objectList.get(indxHighPrior);
					objectList.remove(indxHighPrior);
					objectList.add(0,sr);
					// Priorities are renumbered from the new list position. For example, A(1),
					// B(2), C(3) with C preferred becomes C(1), A(2), B(3).
					for(int i=0; i<objectList.size();i++){
						StockRoomServicingBU srReorderd = objectList.get(i);
						srReorderd.setPriority(i+1);			
					}					
				}
			}
			return objectList;
		} catch (SQLException sqle) {
			// If the handler does not throw, execution falls through to the final return null.
			ExceptionHandlerServer.handle(sqle);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		} 
		return null;
	}
	
	/**
	 * Does nothing; the object passed in keeps its current state.
	 */
	@Override
	public void load(StockRoomServicingBU obj) throws ServerArchipelException {
	}

	/**
	 * The timestamp written is the current time, not the object's. The returned id is the
	 * stockroom id, since the row key is the stockroom and business unit pair.
	 */
	@Override
	protected long create(PreparedStatement stmt, long parentID, 
			StockRoomServicingBU po, long sysUserID) throws SQLException {
		int index;
		StockRoomServicingBU bua = po;
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, bua.getID());
		stmt.setInt(2, bua.getPriority());
		stmt.setLong(3, parentID);
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, sysDate);
		stmt.setString(6, bua.isPurchaseStockroom() ? "Y" : "N");
		
		index=7;
		stmt.setString(index++, bua.isCustomsDeclaration() ? "Y" : "N");
		// A missing customs employee is written as SQL NULL, which the loaders detect with
		// wasNull.
		if (bua.getCustomsEmployee() != null) {
			stmt.setLong(index++, bua.getCustomsEmployee().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);			
		}
    	// The int day counts are bound with setLong.
    	stmt.setLong(index++, bua.getLogicalDaysDay1());
    	stmt.setLong(index++, bua.getLogicalDaysDay2());
    	stmt.setLong(index++, bua.getLogicalDaysDay3());
    	stmt.setLong(index++, bua.getLogicalDaysDay4());
    	stmt.setLong(index++, bua.getLogicalDaysDay5());
    	stmt.setLong(index++, bua.getLogicalDaysDay6());
    	stmt.setLong(index++, bua.getLogicalDaysDay7());
    	stmt.setLong(index++, bua.getServiceDays());   	

		stmt.execute();
		return bua.getID();
	}

	/**
	 * Binds the 14 set values in the update's order, then the stockroom id and parentID for the
	 * where clause.
	 */
	@Override
	protected void store(PreparedStatement stmt, long parentID,
			StockRoomServicingBU po, long sysUserID) throws SQLException {
		int rows, index;

		StockRoomServicingBU bua = po;
		Timestamp sysDate = new Timestamp(System.currentTimeMillis());
		index=1;
		stmt.setInt(index++, bua.getPriority());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, sysDate);
		stmt.setString(index++, bua.isPurchaseStockroom() ? "Y" : "N");

		stmt.setString(index++, bua.isCustomsDeclaration() ? "Y" : "N");
		if (bua.getCustomsEmployee() != null) {
			stmt.setLong(index++, bua.getCustomsEmployee().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);			
		}
		
    	stmt.setLong(index++, bua.getLogicalDaysDay1());
    	stmt.setLong(index++, bua.getLogicalDaysDay2());
    	stmt.setLong(index++, bua.getLogicalDaysDay3());
    	stmt.setLong(index++, bua.getLogicalDaysDay4());
    	stmt.setLong(index++, bua.getLogicalDaysDay5());
    	stmt.setLong(index++, bua.getLogicalDaysDay6());
    	stmt.setLong(index++, bua.getLogicalDaysDay7());
    	stmt.setLong(index++, bua.getServiceDays());
    	
		stmt.setLong(index++, po.getID());
		stmt.setLong(index++, parentID);
		rows = stmt.executeUpdate();
		// Zero updated rows means the link does not exist. That case is raised as a SQLException
		// with vendor code 1403 instead of passing silently.
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Requires the business unit to be set on the object, because the parent id is taken from
		// it.
		StockRoomServicingBU bua = (StockRoomServicingBU) po;
		return bua.getBusinessUnit().getID();
	}
	
	/**
	 * Uses the base delete statement. Any exception, including the zero-row one thrown below, goes
	 * to ExceptionHandlerServer.
	 */
	public void removeStockRoomServicingBU(long parentID, long stockroomID)throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, stockroomID);
			stmt.setLong(2, parentID);
			int rows = stmt.executeUpdate();
			if (rows == 0) {
				throw new SQLException("", "", 1403);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}			
	}

	/**
	 * Binds the same keys as the delete statement. Unlike store, it does not check how many rows
	 * were deleted.
	 */
	@Override
	protected void remove(PreparedStatement stmt, long parentID, StockRoomServicingBU po)
			throws SQLException {
			stmt.setLong(1, po.getID());
			stmt.setLong(2, parentID);
			stmt.execute();		
	}

	/**
	 * Returns every business unit linked to one stockroom, ordered as the database returns them.
	 * The business unit comes from column 3 and carries its code and description.
	 */
	public List<StockRoomServicingBU> loadAllBU(long stockroomID) throws ServerArchipelException {	
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;

		try {
			stmtLoadAll = con.prepareStatement(loadAllBU);
			stmtLoadAll.setLong(1, stockroomID);
			rs = stmtLoadAll.executeQuery();
			List<StockRoomServicingBU> objectList = new ArrayList<StockRoomServicingBU>();
			while (rs.next()) {
				StockRoomServicingBU bua = new StockRoomServicingBU(rs.getLong(1));
				bua.setPriority(rs.getInt(2));
				bua.setBusinessUnit(new BusinessUnit(rs.getLong(3)));
				bua.setSystemUserID(rs.getLong(4));
				bua.setTimestamp(rs.getTimestamp(5));
				bua.setPurchaseStockroom("Y".equals(rs.getString(6)));
				bua.getBusinessUnit().setCode(rs.getString(7));
				bua.getBusinessUnit().setDescription(rs.getString(8));
				
				// Here column 9 is customsdeclaration; the servicing query has no name or emblem
				// columns.
				int index = 9;
				bua.setCustomsDeclaration("Y".equals(rs.getString(index++)));
				long customsemployeeId = rs.getLong(index++);
		    	if (!rs.wasNull()) {
		    		bua.setCustomsEmployee(new Employee(customsemployeeId)); 
		    	}
		    	bua.setLogicalDaysDay1(rs.getInt(index++));
		    	bua.setLogicalDaysDay2(rs.getInt(index++));
		    	bua.setLogicalDaysDay3(rs.getInt(index++));
		    	bua.setLogicalDaysDay4(rs.getInt(index++));
		    	bua.setLogicalDaysDay5(rs.getInt(index++));
		    	bua.setLogicalDaysDay6(rs.getInt(index++));
		    	bua.setLogicalDaysDay7(rs.getInt(index++));
		    	// The employee columns 18 to 20 are read only when an employee id was present.
		    	// Otherwise index jumps from 18 to 21 so that servicedays is still read from its
		    	// own column.
		    	if(bua.getCustomsEmployee()!=null){
			    	bua.getCustomsEmployee().setEmployeeNumber(rs.getLong(index++));
			    	bua.getCustomsEmployee().setName(rs.getString(index++));
			    	bua.getCustomsEmployee().setDateInactive(rs.getDate(index++));
			    	}else{
			    	
			    		++index;
			    		++index;
			    		++index;
			    	
			    	}
		    	bua.setServiceDays(rs.getInt(index++));    	
				
				objectList.add(bua);
			}
			return objectList;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		} 
		return null;
	}
	/**
	 * Returns whether a link exists for the pair. On any exception the handler is called and true
	 * is returned, so an error counts as an existing link.
	 */
	public boolean existsStockRoomServicingBU(long stockRoomID, long processBUID)throws ServerArchipelException{	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select 1\n" + 
				"  from stockroomsservicingbu ssb\n" + 
				" where ssb.stockroom_id = ?\n" + 
				"   and ssb.businessunit_id = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.setLong(2, processBUID);
			rs = stmt.executeQuery();		
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return true;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}	
	/**
	 * Reads one link by its stockroom and business unit key and also loads podeliveryterm as
	 * column 21. Returns null when no row matches.
	 */
	public StockRoomServicingBU loadSRBU(long stockRoomID, long buID) throws ServerArchipelException {	
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		String sqlStatement =
			"select a.stockroom_id, a.priority, a.businessunit_id, a.systemuser_id, a.timestamp, a.purchasestockroom, b.code, b.name, b.serviceemblem, a.customsdeclaration " +
			",a.customsemployee_id, a.logicaldays_day1   " +
			", a.logicaldays_day2   " +
	        ", a.logicaldays_day3   " +
	        ", a.logicaldays_day4   " +
	        ", a.logicaldays_day5   " +
	        ", a.logicaldays_day6   " +
	        ", a.logicaldays_day7" +
            "\t\t,a.servicedays, b.podeliveryterm " +
        	"from stockroomsservicingbu a, stockroom b " +
            "where a.stockroom_id = ? and a.businessunit_id = ? and " +
        	"a.stockroom_id = b.stockroom_id ";
		try {
			stmtLoadAll = con.prepareStatement(sqlStatement);
			stmtLoadAll.setLong(1, stockRoomID);
			stmtLoadAll.setLong(2, buID);
			rs = stmtLoadAll.executeQuery();
			// Stays null when the query returns no row.
			StockRoomServicingBU bua = null;
			if (rs.next()) {
					int index=1;
					bua = new StockRoomServicingBU(rs.getLong(index++));
					bua.setPriority(rs.getInt(index++));
					bua.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
					bua.setSystemUserID(rs.getLong(index++));
					bua.setTimestamp(rs.getTimestamp(index++));
					bua.setPurchaseStockroom("Y".equals(rs.getString(index++)));
					bua.setCode(rs.getString(index++));
					bua.setName(rs.getString(index++));
					bua.setServiceEmblem("Y".equals(rs.getString(index++)));
					bua.setCustomsDeclaration("Y".equals(rs.getString(index++)));
					long customsemployeeId = rs.getLong(index++);
			    	if (!rs.wasNull()) {
			    		bua.setCustomsEmployee(new Employee(customsemployeeId)); 
			    	}			
			    	bua.setLogicalDaysDay1(rs.getInt(index++));
			    	bua.setLogicalDaysDay2(rs.getInt(index++));
			    	bua.setLogicalDaysDay3(rs.getInt(index++));
			    	bua.setLogicalDaysDay4(rs.getInt(index++));
			    	bua.setLogicalDaysDay5(rs.getInt(index++));
			    	bua.setLogicalDaysDay6(rs.getInt(index++));
			    	bua.setLogicalDaysDay7(rs.getInt(index++));
			    	bua.setServiceDays(rs.getInt(index++));
			    	bua.setPoDeliveryTerm(rs.getInt(index++));
			}
			return bua;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadAll != null) {
					stmtLoadAll.close();
				}
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		} 
		return null;
	}
	/**
	 * dayNo 1 to 7 selects the matching per-day count, so dayNo 3 returns getLogicalDaysDay3(). A
	 * null link or a dayNo outside 1 to 7 gives 0.
	 */
	public int getLogisticalDays(StockRoomServicingBU srbu,int dayNo) throws ServerArchipelException {
		int logisticalDays;
		switch(dayNo){
		case 1: logisticalDays = srbu!=null?srbu.getLogicalDaysDay1():0;
		break;
		case 2:logisticalDays = srbu!=null?srbu.getLogicalDaysDay2():0;
		break;
		case 3:logisticalDays = srbu!=null?srbu.getLogicalDaysDay3():0;
		break;
		case 4:logisticalDays = srbu!=null?srbu.getLogicalDaysDay4():0;
		break;
		case 5:logisticalDays = srbu!=null?srbu.getLogicalDaysDay5():0;
		break;	
		case 6:logisticalDays = srbu!=null?srbu.getLogicalDaysDay6():0;
		break;
		case 7:logisticalDays = srbu!=null?srbu.getLogicalDaysDay7():0;
		break;
		 default: logisticalDays=0; 
		break;
		}

	

	return logisticalDays;
	}	
	/**
	 * Picks the lowest-priority-number stockroom that serves the session's current business unit
	 * and is also managed by that same unit. Returns null when there is none, or on error once the
	 * handler has run.
	 */
	public StockRoom getDefaultStockroomServicingAndManagedBYBU() throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select SSB.STOCKROOM_ID " + 
				" from STOCKROOMSSERVICINGBU SSB, STOCKROOM S " + 
				" where S.STOCKROOM_ID = SSB.STOCKROOM_ID " + 
				"  and SSB.BUSINESSUNIT_ID = S.MANAGEDBYBU_ID " +
				"  and SSB.BUSINESSUNIT_ID = ? order by SSB.PRIORITY ASC";
		try {
			stmt = con.prepareStatement(sqlStatement);
			// The business unit comes from the session held by the base class, not from a
			// parameter.
			stmt.setLong(1, this.getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			if(!rs.next()){
				return null;
			}
			return new StockRoom(rs.getLong(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs,stmt);
		}
	}	
}
