/*
 * Reads and writes UniqueItemRoute records in the UNIQUEITEMROUTE table and runs related bulk
 * updates and PACK_DELIVERYBASICS stored-procedure lookups. The constructor sets the SQL strings
 * that the inherited PersistenceDelegate machinery uses; create and store both go through
 * createOrStore, and loadInfo reads columns back in LOAD's column order. createOrStoreInscan tries
 * an update of the inbound columns first and inserts a row only when no row matched. The
 * determine... methods and getReturnRouteInfoForPickUpDateAndDistributionPoint bind procedure
 * inputs, register out parameters, and copy the outputs into a new UniqueItemRoute, where IDs not
 * above zero become null references. Each method gets its connection from
 * Transaction.getConnection and passes failures to ExceptionHandlerServer.handle.
 */
package obvatia.dal.scan;

import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.PackingNoteDeliveryInfoDTO;
import obvatia.util.ABSDateUtilsJavaScript;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for UniqueItemRoute. Each row is keyed by uniqueitem_id, so a
 * UniqueItemRoute's own ID is the ID of the unique item it belongs to.
 */
@Repository
public class PDUniqueItemRoute extends PersistenceDelegate<UniqueItemRoute> {

	/**
	 * Fills the inherited CREATE, STORE, LOAD and REMOVE strings. createOrStore binds by position,
	 * so column order matters here: CREATE takes uniqueitem_id as parameter 1, and STORE takes it
	 * as parameter 12 in its WHERE clause.
	 */
	public PDUniqueItemRoute() {
		// Twelve placeholders: the item ID, three route IDs, three dates, three stop IDs, the
		// system user and the timestamp.
		CREATE = 
				"insert into UNIQUEITEMROUTE (uniqueitem_id, lastinroute_id, lastoutroute_id, plannedoutroute_id, lastindate, lastoutdate " +
					" , plannedoutdate, lastinstop_id, lastoutstop_id, plannedoutstop_id, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"; 
		// The eleven SET columns follow the same order as CREATE's columns 2 to 12, so
		// createOrStore can use one binding sequence for both statements and only move the ID.
		STORE = 
				"update UNIQUEITEMROUTE set lastinroute_id = ?, lastoutroute_id = ?, plannedoutroute_id = ?, lastindate = ?, " +
					" lastoutdate = ?, plannedoutdate = ?, lastinstop_id = ?, lastoutstop_id = ?, plannedoutstop_id = ?, systemuser_id = ?, timestamp = ? " +
					" where uniqueitem_id = ?";
		// Column 1 is uniqueitem_id. loadInfo skips it and starts reading at column 2, because the
		// object passed in already carries its ID.
		LOAD = 
				"select uniqueitem_id, lastinroute_id, lastoutroute_id, plannedoutroute_id, lastindate, lastoutdate " +
					" , plannedoutdate, lastinstop_id, lastoutstop_id, plannedoutstop_id, systemuser_id, timestamp from UNIQUEITEMROUTE where uniqueitem_id = ? ";
		REMOVE = "delete from UNIQUEITEMROUTE where uniqueitem_id = ?";
	}

	/**
	 * Builds one SELECT over UNIQUEITEMROUTE, appends the criteria from getSQLWhere, and maps each
	 * row into a new UniqueItemRoute. Only the last-in route, planned-out route, last-in date,
	 * planned-out date, system user and timestamp are set on each object. If
	 * ExceptionHandlerServer.handle returns instead of throwing, the result is null when the
	 * failure came before the list was created, or otherwise the rows read so far.
	 */
	@Override
	public List<UniqueItemRoute> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueItemRoute> al = null;
		try {
			// The always-true 0=0 lets the criteria be appended with a plain " AND " whether or
			// not a WHERE clause is present.
			String sqlStatement = "SELECT uniqueitem_id, lastinroute_id, lastoutroute_id, plannedoutroute_id, lastindate, lastoutdate " +
					" , plannedoutdate, lastinstop_id, lastoutstop_id, plannedoutstop_id, systemuser_id, timestamp FROM UNIQUEITEMROUTE " +
					"WHERE 0=0 "; //WHERE 0=0 always true
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			// Without a criteria clause the statement has no placeholders, so binding is skipped.
			if(sqlWhere != null) {
				
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			
			// The fetch size is only a capacity hint and may be 0. The list still grows as rows
			// are added.
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {

				long id = rs.getLong(1);
				UniqueItemRoute uniqueitemroute = new UniqueItemRoute(id);

				long routeID_lastInRoute = rs.getLong(2);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing route apart
				// from a real ID. A missing route is stored as a null reference.
				if (rs.wasNull()) {
					uniqueitemroute.setLastInRoute(null);
				} else {
					uniqueitemroute.setLastInRoute(new Route(routeID_lastInRoute));
				}
				
				long routeID_plannedOutRoute = rs.getLong(4);
				if (rs.wasNull()) {
					uniqueitemroute.setPlannedOutRoute(null);
				} else {
					uniqueitemroute.setPlannedOutRoute(new Route(routeID_plannedOutRoute));
				}
				
				uniqueitemroute.setLastInDate(rs.getDate(5));
				uniqueitemroute.setPlannedOutDate(rs.getDate(7));
				uniqueitemroute.setSystemUserID(rs.getLong(11));
				uniqueitemroute.setTimestamp(rs.getTimestamp(12));

				al.add(uniqueitemroute);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Expects a statement with one placeholder for the item ID whose columns follow LOAD's order.
	 * It overwrites every reference, date, user and timestamp field on the passed object. A
	 * missing row raises SQLException with vendor code 1403, the same code createOrStore uses when
	 * an update matches nothing.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemRoute uniqueItemRoute) throws Exception {

		ResultSet rs = null;
		try {
			int idx = 1;
			// After this bind idx is 2, and it is reused as the result-column index. For example,
			// the first read is column 2 (lastinroute_id) and the last is column 12 (timestamp).
			stmt.setLong(idx++, uniqueItemRoute.getID());

			rs = stmt.executeQuery();
			// An empty result is turned into an exception rather than leaving the object
			// unchanged, so callers cannot mistake a missing row for a loaded one.
			if (!rs.next()) {

				throw new SQLException("", "", 1403);
			}
			
			// Each nullable foreign key is read as a long and checked with wasNull right away.
			// wasNull only refers to the most recent get call.
			long id = rs.getLong(idx++);
			if(rs.wasNull()) {
				
				uniqueItemRoute.setLastInRoute(null);
			} else {
				
				uniqueItemRoute.setLastInRoute(new Route(id));
			}
			
			id = rs.getLong(idx++);
			if(rs.wasNull()) {
				
				uniqueItemRoute.setLastOutRoute(null);
			} else {
				
				uniqueItemRoute.setLastOutRoute(new Route(id));
			}
			
			id = rs.getLong(idx++);
			if(rs.wasNull()) {
				
				uniqueItemRoute.setPlannedOutRoute(null);
			} else {
				
				uniqueItemRoute.setPlannedOutRoute(new Route(id));
			}
			
			uniqueItemRoute.setLastInDate(rs.getDate(idx++));
			uniqueItemRoute.setLastOutDate(rs.getDate(idx++));
			uniqueItemRoute		.setPlannedOutDate(rs.getDate(idx++));
			
			id = rs.getLong(idx++);
			if(rs.wasNull()) {
				
				uniqueItemRoute.setLastInStop((Stop) null);
			} else {
				
				uniqueItemRoute.setLastInStop(new Stop(id));
			}
			
			
			id = rs.getLong(idx++);
			if(rs.wasNull()) {
				
				uniqueItemRoute.setLastOutStop((Stop) null);
			} else {
				
				uniqueItemRoute.setLastOutStop(new Stop(id));
			}
			
			
			id = rs.getLong(idx++);
			if(rs.wasNull()) {
				
				uniqueItemRoute.setPlannedOutStop((Stop) null);
			} else {
				
				uniqueItemRoute.setPlannedOutStop(new Stop(id));
			}
			
			// After this read idx is 12, so the timestamp is read without a further increment.
			uniqueItemRoute.setSystemUserID(rs.getLong(idx++));			
			uniqueItemRoute.setTimestamp(rs.getTimestamp(idx));
		} finally {
			
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds every UNIQUEITEMROUTE column from the object and runs the statement. For an insert the
	 * order is: 1 ID, 2-4 routes, 5-7 dates, 8-10 stops, 11 user, 12 timestamp. For an update the
	 * order is: 1-3 routes, 4-6 dates, 7-9 stops, 10 user, 11 timestamp, 12 ID. It returns the
	 * object's own ID, because no key is generated.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
			boolean createOperation) throws Exception {

		int i = 1;
		UniqueItemRoute uniqueitemroute = (UniqueItemRoute) po;

		if (createOperation) {

		    stmt.setLong(i++, uniqueitemroute.getID());
		}
		
		// A reference that is null or has an ID of 0 or below is written as SQL NULL, so an
		// unsaved Route is never stored as id 0.
		if((uniqueitemroute.getLastInRoute() != null) && (uniqueitemroute.getLastInRoute().getID() > 0)) {

	      stmt.setLong(i++, uniqueitemroute.getLastInRoute().getID());
	    }	else {

	      stmt.setNull(i++, java.sql.Types.NUMERIC);
	    }
	    
		if((uniqueitemroute.getLastOutRoute() != null) && (uniqueitemroute.getLastOutRoute().getID() > 0)) {

	      stmt.setLong(i++, uniqueitemroute.getLastOutRoute().getID());
	    }	else {

	      stmt.setNull(i++, java.sql.Types.NUMERIC);
	    }
	    
		if((uniqueitemroute.getPlannedOutRoute() != null) && (uniqueitemroute.getPlannedOutRoute().getID() > 0)) {

	      stmt.setLong(i++, uniqueitemroute.getPlannedOutRoute().getID());
	    }	else {

	      stmt.setNull(i++, java.sql.Types.NUMERIC);
	    }
	    
		stmt.setDate(i++, uniqueitemroute.getLastInDate());
		stmt.setDate(i++, uniqueitemroute.getLastOutDate());
		stmt.setDate(i++, uniqueitemroute.getPlannedOutDate());
	    
		if((uniqueitemroute.getLastInStop() != null) && (uniqueitemroute.getLastInStop().getID() > 0)) {

	      stmt.setLong(i++, uniqueitemroute.getLastInStop().getID());
	    }	else {

	      stmt.setNull(i++, java.sql.Types.NUMERIC);
	    }
	    
		if((uniqueitemroute.getLastOutStop() != null) && (uniqueitemroute.getLastOutStop().getID() > 0)) {

	      stmt.setLong(i++, uniqueitemroute.getLastOutStop().getID());
	    }	else {

	      stmt.setNull(i++, java.sql.Types.NUMERIC);
	    }
	    
		if((uniqueitemroute.getPlannedOutStop() != null) && (uniqueitemroute.getPlannedOutStop().getID() > 0)) {

	      stmt.setLong(i++, uniqueitemroute.getPlannedOutStop().getID());
	    }	else {

	      stmt.setNull(i++, java.sql.Types.NUMERIC);
	    }
	    
	    stmt.setLong(i++, sysUserID);
	    // The row timestamp comes from the application server's clock at bind time, not from the
	    // database.
	    stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));

	    // For an update the ID goes last, filling the WHERE placeholder after the eleven SET
	    // values.
	    if (!createOperation) {

			stmt.setLong(i++, po.getID());
		}

		int rows = stmt.executeUpdate();

		// An update that matches no row throws with code 1403, so store requires the row to exist
		// already. The insert's row count is not checked.
		if (!createOperation && rows == 0) {

			throw new SQLException("", "", 1403);
		}

		return uniqueitemroute.getID();
	}

	/**
	 * Inserts using the CREATE statement the caller prepared; the passed sysUserID is written to
	 * systemuser_id.
	 */
	@Override
	public long create(PreparedStatement stmt, UniqueItemRoute po, long sysUserID) throws Exception {

		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * Updates using the prepared STORE statement and fails with code 1403 when the item has no
	 * row.
	 */
	@Override
	public void store(PreparedStatement stmt, UniqueItemRoute po, long sysUserID) throws Exception {

		createOrStore(stmt, po, sysUserID, false);
	}
	
	/**
	 * Upsert limited to the inbound columns plus the planned-out fields and the three stops;
	 * lastoutroute_id and lastoutdate are never written. The update runs first (placeholders: 1
	 * last-in route, 2 planned-out route, 3-4 dates, 5-7 stops, 8 user, 9 timestamp, 10 item ID).
	 * If it touches no row, an insert with the same values, and the ID moved to the front, creates
	 * the row. Omitted columns then get the table's defaults.
	 */
	public void createOrStoreInscan(UniqueItemRoute uniqueitemroute) throws ServerArchipelException {

		Connection conn = null;
		PreparedStatement stmt = null;
		
		// Read once before any SQL runs, so the update and the fallback insert record the same
		// user.
		long sysUserID = this.getSysUserID();
		try {
			
			conn = Transaction.getConnection();
			String STORE_INSCAN = 
					"update UNIQUEITEMROUTE set lastinroute_id = ?, plannedoutroute_id = ?, lastindate = ?, " +
							" plannedoutdate = ?, lastinstop_id = ?, lastoutstop_id = ?, plannedoutstop_id = ?, systemuser_id = ?, timestamp = ? " +
						"  where uniqueitem_id = ?"; 
			
			stmt = conn.prepareStatement(STORE_INSCAN);
		
			int i = 1;
			if((uniqueitemroute.getLastInRoute() != null) && (uniqueitemroute.getLastInRoute().getID() > 0)) {

		      stmt.setLong(i++, uniqueitemroute.getLastInRoute().getID());
		    }	else {

		      stmt.setNull(i++, java.sql.Types.NUMERIC);
		    }
			
			if((uniqueitemroute.getPlannedOutRoute() != null) && (uniqueitemroute.getPlannedOutRoute().getID() > 0)) {

		      stmt.setLong(i++, uniqueitemroute.getPlannedOutRoute().getID());
		    }	else {

		      stmt.setNull(i++, java.sql.Types.NUMERIC);
		    }
				
			stmt.setDate(i++, uniqueitemroute.getLastInDate());
			stmt.setDate(i++, uniqueitemroute.getPlannedOutDate());
		    
			if((uniqueitemroute.getLastInStop() != null) && (uniqueitemroute.getLastInStop().getID() > 0)) {

		      stmt.setLong(i++, uniqueitemroute.getLastInStop().getID());
		    }	else {

		      stmt.setNull(i++, java.sql.Types.NUMERIC);
		    }
		    
			if((uniqueitemroute.getLastOutStop() != null) && (uniqueitemroute.getLastOutStop().getID() > 0)) {

		      stmt.setLong(i++, uniqueitemroute.getLastOutStop().getID());
		    }	else {

		      stmt.setNull(i++, java.sql.Types.NUMERIC);
		    }
		    
			if((uniqueitemroute.getPlannedOutStop() != null) && (uniqueitemroute.getPlannedOutStop().getID() > 0)) {

		      stmt.setLong(i++, uniqueitemroute.getPlannedOutStop().getID());
		    }	else {

		      stmt.setNull(i++, java.sql.Types.NUMERIC);
		    }
		    
		    stmt.setLong(i++, sysUserID);
		    stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
		    stmt.setLong(i++, uniqueitemroute.getID() );
		    
			
			int rows = stmt.executeUpdate();

			// Zero updated rows means the item has no UNIQUEITEMROUTE row yet, which is the only
			// case that reaches the insert.
			if (rows == 0) {
				
				// Closed here because the variable is about to point to the insert statement, and
				// the finally block only closes whatever stmt holds at the end.
				stmt.close();
				
				// Ten placeholders: the item ID first, then the same nine values as the update in
				// the same order.
				String CREATE_INSCAN = 
						"insert into UNIQUEITEMROUTE (uniqueitem_id, lastinroute_id, plannedoutroute_id, lastindate " +
						" , plannedoutdate, lastinstop_id, lastoutstop_id, plannedoutstop_id, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";				
				stmt = conn.prepareStatement(CREATE_INSCAN);
				i = 1;
				stmt.setLong(i++, uniqueitemroute.getID());
				if((uniqueitemroute.getLastInRoute() != null) && (uniqueitemroute.getLastInRoute().getID() > 0)) {

			      stmt.setLong(i++, uniqueitemroute.getLastInRoute().getID());
			    }	else {

			      stmt.setNull(i++, java.sql.Types.NUMERIC);
			    }
				
				if((uniqueitemroute.getPlannedOutRoute() != null) && (uniqueitemroute.getPlannedOutRoute().getID() > 0)) {

			      stmt.setLong(i++, uniqueitemroute.getPlannedOutRoute().getID());
			    }	else {

			      stmt.setNull(i++, java.sql.Types.NUMERIC);
			    }
					
				// A missing last-in date is bound as an explicit DATE NULL. The planned-out date
				// on the next statement is passed to setDate directly.
				if(uniqueitemroute.getLastInDate() != null) {

			      stmt.setDate(i++, uniqueitemroute.getLastInDate());
			    }	else {

			      stmt.setNull(i++, java.sql.Types.DATE);
			    }
					  
				stmt.setDate(i++, uniqueitemroute.getPlannedOutDate());
				if((uniqueitemroute.getLastInStop() != null) && (uniqueitemroute.getLastInStop().getID() > 0)) {

			      stmt.setLong(i++, uniqueitemroute.getLastInStop().getID());
			    }	else {

			      stmt.setNull(i++, java.sql.Types.NUMERIC);
			    }
				if((uniqueitemroute.getLastOutStop() != null) && (uniqueitemroute.getLastOutStop().getID() > 0)) {

			      stmt.setLong(i++, uniqueitemroute.getLastOutStop().getID());
			    }	else {

			      stmt.setNull(i++, java.sql.Types.NUMERIC);
			    }
			    
				if((uniqueitemroute.getPlannedOutStop() != null) && (uniqueitemroute.getPlannedOutStop().getID() > 0)) {

			      stmt.setLong(i++, uniqueitemroute.getPlannedOutStop().getID());
			    }	else {

			      stmt.setNull(i++, java.sql.Types.NUMERIC);
			    }
			    
			    stmt.setLong(i++, sysUserID);
			    stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));				
				
				rows = stmt.executeUpdate();
			}
		} catch (Exception ex) {
			
			ExceptionHandlerServer.handle(ex);
		} finally {
			
			DbUtils.close(stmt);
		}
	}

	/**
	 * Single-stop form: wraps the ID in a one-element list and delegates to the list form with the
	 * same flags.
	 */
	public void updateUniqueItemsForCancelOrMoveStop(long stopID, boolean isMoveStop, long plannedOutRouteId,
			long plannedOutStopId, java.sql.Date plannedOutDate, boolean updatePlannedOutDate) throws ServerArchipelException {
		
		ArrayList stopList = new ArrayList();
        stopList.add(new Stop(stopID));
        updateUniqueItemsForCancelOrMoveStop(stopList, isMoveStop, plannedOutRouteId, plannedOutStopId, plannedOutDate, updatePlannedOutDate);
	}	

	
    //Update uniqueitemroute when deleting stop or moving item to another stop
    public void updateUniqueItemsForCancelOrMoveStop(List<Stop> stopList, boolean isMoveStop, long plannedOutRouteId, 
    		long plannedOutStopId, java.sql.Date plannedOutDate, boolean updatePlannedOutDate)
            throws ServerArchipelException {
    	
        // A null or empty list returns before any SQL runs. Building the IN clause for zero stops
        // would produce "IN ()", which is not valid SQL.
        if (stopList == null || stopList.isEmpty()) {
        	
            return ;
        }
        
        Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

			//Update Unique Items planneddeliverydate with planned out date of its route
			int idx = 1;
			// When requested, the planned delivery date on uniqueitem is changed before
			// uniqueitemroute. The subquery selects by plannedoutstop_id, which the second
			// statement overwrites, so swapping the two statements would make the first one miss
			// the rows.
			if(updatePlannedOutDate) {
				
				// Without isMoveStop, only items still inside are affected: those whose last-in
				// date is after their last-out date, or that have no last-out date. A move affects
				// every item planned on the stops.
				sqlStatement = "UPDATE uniqueitem ui \n" +
							   "SET ui.planneddeliverydate = ?, ui.systemuser_id = ?, ui.timestamp = ? \n" +
							   "WHERE ui.uniqueitem_id IN ( SELECT uir.uniqueitem_id FROM uniqueitemroute uir \n" +
							   "                            WHERE uir.plannedoutstop_id IN (" + getParams(stopList.size()) + ") \n" +
											    			(isMoveStop ? "" : "                                  AND ((uir.lastindate > uir.lastoutdate) OR uir.lastoutdate IS NULL) \n") +
							   "                           ) ";
				
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;			
				stmt.setDate(idx++, plannedOutDate);
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				
		        // Stop IDs follow the three fixed parameters. With idx at 4, two stops bind to
		        // placeholders 4 and 5.
		        for (int i = 0; i < stopList.size(); i++) {
		        	
				 	stmt.setLong(i + idx, stopList.get(i).getID());
		        }//for
		        
			    stmt.executeUpdate();
			    // Closed before the variable is reused for the second statement, because the
			    // finally block only closes the last one.
			    stmt.close();
			}//if

			// Points each matching row at the new planned route and stop, with the same in-house
			// filter as above when the operation is not a move. The planned-out date column is
			// included only when updatePlannedOutDate is set.
			sqlStatement = "UPDATE uniqueitemroute uir \n" +
						   "SET uir.plannedoutroute_id = ?, uir.plannedoutstop_id = ? \n" +
						   (updatePlannedOutDate ? "    , uir.plannedoutdate = ? \n" : "") +
						   "    , uir.systemuser_id = ?, uir.timestamp = ? \n" +
						   "WHERE uir.plannedoutstop_id IN (" + getParams(stopList.size()) + ") " + 
						   (isMoveStop ? "" : "\n" +
								              "      AND ((uir.lastindate > uir.lastoutdate) OR uir.lastoutdate IS NULL) ");
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;			
			// An ID of 0 or below is written as NULL, so a cancel can clear the planned route and
			// stop by passing 0.
			if(plannedOutRouteId > 0) {
				
				stmt.setLong(idx++, plannedOutRouteId);
			} else {
				
				stmt.setNull(idx++, java.sql.Types.NUMERIC);				
			}

			if(plannedOutStopId > 0) {
				
				stmt.setLong(idx++, plannedOutStopId);
			} else {
				
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			
			// The optional date shifts the stop placeholders. With the date, two stops bind at 6
			// and 7; without it, they bind at 5 and 6.
			if(updatePlannedOutDate) {
				
				stmt.setDate(idx++, plannedOutDate);
			}
			
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));			
			
	        for (int i = 0; i < stopList.size(); i++) {
	        	
			 	stmt.setLong(i + idx, stopList.get(i).getID());
	        }
		    
		    stmt.executeUpdate();
		} catch (SQLException e) {
			
			ExceptionHandlerServer.handle(e);
		} finally {
			
			DbUtils.close(stmt);
		}
    }    
    
    /**
     * Single-stop form of the move update: wraps the old last-out stop in a list and delegates
     * with the same values.
     */
    public void updateUniqueItemsForMoveStop(long oldLastOutStopID, long packingNoteId, long newLastOutRouteId, long newLastOutStopId, Date newLastOutDate)
            throws ServerArchipelException {
    	 	
		ArrayList stopList = new ArrayList();
        stopList.add(new Stop(oldLastOutStopID));
        updateUniqueItemsForMoveStop(stopList, packingNoteId, newLastOutRouteId, newLastOutStopId, newLastOutDate);
    }
    
    //Update uniqueitemroute when deleting stop or moving item to another stop
    public void updateUniqueItemsForMoveStop(ArrayList stopList, long packingNoteId, long newLastOutRouteId, long newLastOutStopId, Date newLastOutDate)
            throws ServerArchipelException {
  	
        // Moves the last-out route, date and stop of rows whose current last-out stop is in the
        // list. A row qualifies only if a deliveryscan for the item carries the given packing
        // note, or has no packing note when packingNoteId is 0 or less. A null or empty list
        // returns before any SQL is built.
        if (stopList == null || stopList.isEmpty()) {
        	
            return ;
        }
        
        Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

			//Update last out route, date and stop of the items scanned on the given stops
			int idx = 1;
			
			sqlStatement = "UPDATE uniqueitemroute uir \n" +
						   "SET uir.lastoutroute_id = ?, uir.lastoutdate = ?, uir.lastoutstop_id = ?, uir.systemuser_id = ?, uir.timestamp = ? \n" + 
   			   			   "WHERE uir.lastoutstop_id IN (" + getParams(stopList.size()) + ") \n" +
   			   			   "      AND EXISTS (SELECT 1 FROM deliveryscan ds \n" + 
   			   			   "                  WHERE ds.uniqueitem_link_id = uir.uniqueitem_id \n" +
   			   			   "                        AND ds.packingnote_id " + (packingNoteId > 0 ? " = ? " : " is null ") + 
   			   			   ") ";
				
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;			
			// The new route and stop IDs are bound as given, so a 0 is stored as 0 rather than
			// NULL.
			stmt.setLong(idx++, newLastOutRouteId);
			stmt.setDate(idx++, newLastOutDate);
			stmt.setLong(idx++, newLastOutStopId);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));			

	        // Stop IDs fill placeholders 6 onward. With two stops they use 6 and 7, then idx is
	        // moved to 8 for the packing note.
	        for (int i = 0; i < stopList.size(); i++) {
	        	
			 	stmt.setLong(i + idx, ((Stop) stopList.get(i)).getID());
	        }
	        
	        idx += stopList.size();
	        
	        if(packingNoteId > 0) {
	        	
	        	stmt.setLong(idx++, packingNoteId);
	        }
		    
		    stmt.executeUpdate();
		} catch (SQLException e) {
			
			ExceptionHandlerServer.handle(e);
		} finally {
			
			DbUtils.close(stmt);
		}
    }    
	
	//PACK_DELIVERYBASICS.DETERMINEDELDATEROUTECLEAN
	public UniqueItemRoute determineDeliveryDateRouteClean(long param_plant_id, long param_customer_id, long param_delpoint_id, long param_department_id,
			int param_typeofmerch, java.sql.Date param_date, long paramPlpcId, long param_distributionpoint_id,
			String param_log, boolean fillLast) throws ServerArchipelException {
	
		// Passes -1 as the fifteenth procedure argument (invoicesgenerated) and otherwise forwards
		// every parameter unchanged.
		return determineDeliveryDateRouteClean(param_plant_id, param_customer_id, param_delpoint_id,
										param_department_id, param_typeofmerch, param_date, paramPlpcId, param_distributionpoint_id, param_log,
										fillLast, -1);
	}
	
	/**
	 * Calls PACK_DELIVERYBASICS.determinedeldaterouteclean: parameters 1-9 are inputs bound as
	 * given (zeros included), 10-14 are out parameters, and 15 is one more input. fillLast decides
	 * whether outputs 11, 13 and 14 fill the last-out route, planned route control and last-out
	 * date, or the planned-out route, planned-out route control and planned-out date. Outputs 10
	 * and 12 fill the planned-out routestop and last-out stop in both cases. On failure, if the
	 * handler returns, the result is a UniqueItemRoute with none of these fields set.
	 */
	public UniqueItemRoute determineDeliveryDateRouteClean(long param_plant_id, long param_customer_id, long param_delpoint_id, long param_department_id,
			int param_typeofmerch, java.sql.Date param_date, long paramPlpcId, long param_distributionpoint_id,
			String param_log, boolean fillLast, int invoicesgenerated) throws ServerArchipelException {

		CallableStatement stmt = null;

		UniqueItemRoute uir = new UniqueItemRoute();

		try {

			Connection conn = Transaction.getConnection();
			stmt = conn.prepareCall("{call PACK_DELIVERYBASICS.determinedeldaterouteclean(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			
			int idx = 1;
			//1
			stmt.setLong(idx++, param_plant_id);
			//2
			stmt.setLong(idx++, param_customer_id);
			//3
			stmt.setLong(idx++, param_delpoint_id);
			//4
			stmt.setLong(idx++, param_department_id);
			//5
			stmt.setInt(idx++, param_typeofmerch);
			//6
			stmt.setDate(idx++, param_date);
			//7
			stmt.setLong(idx++, paramPlpcId);
			//8
			stmt.setLong(idx++, param_distributionpoint_id);
			//9
			stmt.setString(idx++, param_log);
			//10
			stmt.registerOutParameter(idx++, Types.NUMERIC);
			//11
			stmt.registerOutParameter(idx++, Types.NUMERIC);
			//12
			stmt.registerOutParameter(idx++, Types.NUMERIC);
			//13
			stmt.registerOutParameter(idx++, Types.NUMERIC);
			//14
			stmt.registerOutParameter(idx++, Types.DATE);
			//15
			stmt.setInt(idx++, invoicesgenerated);
			
			// getLong on a NULL out parameter returns 0, so the "> 0" tests below turn both NULL
			// and non-positive IDs into null references.
			stmt.execute();
		
			if(fillLast) {
				
				uir.setPlannedOutRS(stmt.getLong(10) > 0 ? new RouteStop(stmt.getLong(10)) : null); //last routestop
				uir.setLastOutRoute(stmt.getLong(11) > 0 ? new Route(stmt.getLong(11)) : null);
				uir.setLastOutStop(stmt.getLong(12) > 0 ? new Stop(stmt.getLong(12)) : null);
				uir.setPlannedRouteControl(stmt.getLong(13) > 0 ? new RouteControl(stmt.getLong(13)) : null); //last_routecontol
				uir.setLastOutDate(stmt.getDate(14)); 
			} else {
				
				uir.setPlannedOutRS(stmt.getLong(10) > 0 ? new RouteStop(stmt.getLong(10)) : null);  //out_last_routestop_id
				uir.setPlannedOutRoute(stmt.getLong(11) > 0 ? new Route(stmt.getLong(11)) : null); //out_last_route_id
				uir.setLastOutStop(stmt.getLong(12) > 0 ? new Stop(stmt.getLong(12)) : null); //out_last_stop_id
				uir.setPlannedOutRouteControl(stmt.getLong(13) > 0 ? new RouteControl(stmt.getLong(13)) : null); //out_last_routecontrol_id
				uir.setPlannedOutDate(stmt.getDate(14)); //out_last_out_date
			}
		} catch (Exception ex) {
			
			ExceptionHandlerServer.handle(ex);
		} finally {
			
			DbUtils.close(stmt);
		}

		return uir;
	}
	
	//DETERMINEDELDATEROUTESOIL
	public UniqueItemRoute determineDeliveryDateRouteSoil(long param_plant_id, long param_customer_id, long param_delpoint_id, long param_department_id,
			int param_typeofmerch, java.sql.Date param_date, long paramPlpcId, long param_distributionpoint_id,
			String param_log)
			throws ServerArchipelException {

		// Passing false fills every route, stop, route-control and date field from the procedure,
		// not just the planned-out date.
		return determineDeliveryDateRouteSoil(param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, 
					param_date, paramPlpcId, param_distributionpoint_id, param_log, false);
	}

	/**
	 * Calls PACK_DELIVERYBASICS.DETERMINEDELDATEROUTESOIL with nine inputs and ten outputs
	 * (10-19). Plant, delivery point, department, the plpc ID and distribution point are sent as
	 * NULL when 0 or less; customer, merchandise type and date are always bound. With
	 * fillOnlyPlannedOutDate set, only the planned-out date (output 19) is copied.
	 */
	public UniqueItemRoute determineDeliveryDateRouteSoil(long param_plant_id, long param_customer_id, long param_delpoint_id, long param_department_id,
			int param_typeofmerch, java.sql.Date param_date, long paramPlpcId, long param_distributionpoint_id,
			String param_log, boolean fillOnlyPlannedOutDate)
			throws ServerArchipelException {

		CallableStatement stmt = null;

		UniqueItemRoute uir = new UniqueItemRoute();

		try {

			Connection conn = Transaction.getConnection(); 
			
			stmt = conn.prepareCall(
					"{call PACK_DELIVERYBASICS.DETERMINEDELDATEROUTESOIL(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");

			int idx = 1;
			//1
			if (param_plant_id > 0) { //nullif(vp_plant_id, 0)
				stmt.setLong(idx++, param_plant_id);
			} else {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			//2
			stmt.setLong(idx++, param_customer_id);
			//3
			if(param_delpoint_id > 0) { //nullif(vp_delpoint_id, 0)
				stmt.setLong(idx++, param_delpoint_id);
			} else {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}			
			//4
			if(param_department_id > 0) { //nullif(vp_department_id, 0)
			stmt.setLong(idx++, param_department_id);
			} else {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			//5
			stmt.setInt(idx++, param_typeofmerch);
			//6
			stmt.setDate(idx++, param_date);
			//7
			if(paramPlpcId > 0) { //nullif(vp_paramPlpcId, 0)
				stmt.setLong(idx++, paramPlpcId);
			} else {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			//8
			if(param_distributionpoint_id > 0) { //nullif(vp_distributionpoint_id, 0)
				stmt.setLong(idx++, param_distributionpoint_id);
			} else {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			//9
			stmt.setString(idx++, param_log);
			
			// Remembers the first out index (10), so the reads below can step through the outputs
			// with a pre-increment.
			int outParamIdx = idx;
			//10
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_last_route_id
			//11
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_last_routestop_id
			//12
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_last_routecontrol_id
			//13
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_last_stop_id
			//14
			stmt.registerOutParameter(idx++, Types.DATE); //p_last_out_date
			//15
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_planned_route_id
			//16
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_planned_routestop_id			
			//17
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_planned_routecontrol_id
			//18
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_planned_stop_id
			//19
			stmt.registerOutParameter(idx++, Types.DATE); //p_planned_out_date			
			
			stmt.execute();
			
			if(!fillOnlyPlannedOutDate) {
				
				// Each read after the first pre-increments and then reads the same index again.
				// For example, 10 goes to the last-in route, 11 to the planned routestop, and so
				// on up to 18 for the planned-out stop. Outputs 10, 13 and 14 fill the last-in
				// route, stop and date, and 11 and 12 fill the planned routestop and route
				// control.
				uir.setLastInRoute(stmt.getLong(outParamIdx) > 0 ? new Route(stmt.getLong(outParamIdx)) : null); //10
				uir.setPlannedRS(stmt.getLong(++outParamIdx) > 0 ? new RouteStop(stmt.getLong(outParamIdx)) : null); //11
				uir.setPlannedRouteControl(stmt.getLong(++outParamIdx) > 0 ? new RouteControl(stmt.getLong(outParamIdx)) : null); //12
				uir.setLastInStop(stmt.getLong(++outParamIdx) > 0 ? new Stop(stmt.getLong(outParamIdx)) : null); //13
				uir.setLastInDate(stmt.getDate(++outParamIdx)); //14
				uir.setPlannedOutRoute(stmt.getLong(++outParamIdx) > 0 ? new Route(stmt.getLong(outParamIdx)) : null); //15
				uir.setPlannedOutRS(stmt.getLong(++outParamIdx) > 0 ? new RouteStop(stmt.getLong(outParamIdx)) : null); //16
				uir.setPlannedOutRouteControl(stmt.getLong(++outParamIdx) > 0 ? new RouteControl(stmt.getLong(outParamIdx)) : null); //17
				uir.setPlannedOutStop(stmt.getLong(++outParamIdx) > 0 ? new Stop(stmt.getLong(outParamIdx)) : null); // p_planned_stop_id - 18
				++outParamIdx;
			}

			// Read by fixed index rather than outParamIdx, so it works whether or not the block
			// above advanced the counter.
			uir.setPlannedOutDate(stmt.getDate(19)); //19
		} catch (Exception ex) {
			
			ExceptionHandlerServer.handle(ex);
		} finally {
			
			DbUtils.close(stmt);
		}

		return uir;
	}
	
	//DETERMINEDELDATEPWBSOIL
	public UniqueItemRoute determineDeliveryDatePWBSoil(long param_plant_id, long param_customer_id, long param_delpoint_id, long param_department_id,
			java.sql.Date param_date, long param_distributionpoint_id,
			String param_log, boolean fillOnlyPlannedOutDate)
			throws ServerArchipelException {

		CallableStatement stmt = null;

		UniqueItemRoute uir = new UniqueItemRoute();

		try {

			Connection conn = Transaction.getConnection(); 
			
			stmt = conn.prepareCall(
					"{call PACK_DELIVERYBASICS.DETERMINEDELDATEPWBSOIL(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");

			int idx = 1;
			//1
			if (param_plant_id > 0) { //nullif(vp_plant_id, 0)
				stmt.setLong(idx++, param_plant_id);
			} else {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			//2
			stmt.setLong(idx++, param_customer_id);

			//3
			if(param_delpoint_id > 0) { //nullif(vp_delpoint_id, 0)
				stmt.setLong(idx++, param_delpoint_id);
			} else {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}			
			//4
			if(param_department_id > 0) { //nullif(vp_department_id, 0)
				stmt.setLong(idx++, param_department_id);
			} else {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			//5
			stmt.setDate(idx++, param_date);
			//6
			if(param_distributionpoint_id > 0) { //nullif(vp_distributionpoint_id, 0)
				stmt.setLong(idx++, param_distributionpoint_id);
			} else {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
			}
			//7
			stmt.setString(idx++, param_log);
			
			// The first out index is 8. The mapping below steps from 8 up to 16 in the same field
			// order as the soil method.
			int outParamIdx = idx;
			//8
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_last_route_id
			//9
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_last_routestop_id
			//10
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_last_routecontrol_id
			//11
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_last_stop_id
			//12
			stmt.registerOutParameter(idx++, Types.DATE); //p_last_out_date
			//13
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_planned_route_id
			//14
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_planned_routestop_id			
			//15
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_planned_routecontrol_id
			//16
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_planned_stop_id
			//17
			stmt.registerOutParameter(idx++, Types.DATE); //p_planned_out_date			
			
			stmt.execute();
			
			if(!fillOnlyPlannedOutDate) {
				
				uir.setLastInRoute(stmt.getLong(outParamIdx) > 0 ? new Route(stmt.getLong(outParamIdx)) : null); //8
				uir.setPlannedRS(stmt.getLong(++outParamIdx) > 0 ? new RouteStop(stmt.getLong(outParamIdx)) : null); //9
				uir.setPlannedRouteControl(stmt.getLong(++outParamIdx) > 0 ? new RouteControl(stmt.getLong(outParamIdx)) : null); //10
				uir.setLastInStop(stmt.getLong(++outParamIdx) > 0 ? new Stop(stmt.getLong(outParamIdx)) : null); //11
				uir.setLastInDate(stmt.getDate(++outParamIdx)); //12
				uir.setPlannedOutRoute(stmt.getLong(++outParamIdx) > 0 ? new Route(stmt.getLong(outParamIdx)) : null); //13
				uir.setPlannedOutRS(stmt.getLong(++outParamIdx) > 0 ? new RouteStop(stmt.getLong(outParamIdx)) : null); //14
				uir.setPlannedOutRouteControl(stmt.getLong(++outParamIdx) > 0 ? new RouteControl(stmt.getLong(outParamIdx)) : null); //15
				uir.setPlannedOutStop(stmt.getLong(++outParamIdx) > 0 ? new Stop(stmt.getLong(outParamIdx)) : null); // p_planned_stop_id - 16
				++outParamIdx;
			}

			// After all registrations idx is 18, so idx-1 is 17, the last out parameter (the
			// planned-out date).
			uir.setPlannedOutDate(stmt.getDate(idx-1)); //idx-1 = 17, p_planned_out_date
			
			if(uir.getPlannedOutDate() == null) {
				
				// Uses the application server's current date, so callers always get a non-null
				// planned-out date when the call succeeds.
				uir.setPlannedOutDate(Date.valueOf(LocalDate.now())); //today
			}
			
			// The stop takes priority over the routestop. When only the planned-out date was
			// filled, both are null and no stop number query runs.
			if(uir.getPlannedOutStop() != null) {
				
				// The ID is a long concatenated into the SQL, so only digits are added. The single
				// returned column is converted with ABSNumberUtils.toInt.
				uir.getPlannedOutStop().setStopNumber(ABSNumberUtils.toInt(selectOneColumnGeneric("select stopnumber from stop where stop_id = " + uir.getPlannedOutStop().getID()), 0));
			} else if(uir.getPlannedOutRS() != null) {
				
				uir.getPlannedOutRS().setStopNumber(ABSNumberUtils.toInt(selectOneColumnGeneric("select stopnumber from routestop where routestop_id = " + uir.getPlannedOutRS().getID()), 0));
			}
		} catch (Exception ex) {
			
			ExceptionHandlerServer.handle(ex);
		} finally {
			
			DbUtils.close(stmt);
		}

		return uir;
	}
	
	/**
	 * Returns true when a UNIQUEITEMROUTE row exists for the item. If the handler returns after an
	 * SQL error, the method falls through and returns false.
	 */
	public boolean existsUniqueItemRouteForUI(long uniqueItemID) throws ServerArchipelException {
	
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select 1\n" +
								  "  from UNIQUEITEMROUTE UIR\n" +
								  " where UIR.UNIQUEITEM_ID = ?\n"; 

			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID); //1
			rs = stmt.executeQuery();
			
		    // The return happens inside try, but the finally block still closes the result set and
		    // statement first.
		    return rs.next();
		} catch (SQLException ex) {
			
			ExceptionHandlerServer.handle(ex);
		} finally {
			
			DbUtils.close(rs, stmt);
		}
		
	    return false;
	}

	/**
	 * Calls PACK_DELIVERYBASICS.DETERMINEDELDATEDISTRIBPOINT with logging on and copies part of
	 * its ten outputs (5-14). Output 5 fills the last-in route. Outputs 6 to 9 (last routestop,
	 * route control, stop and delivery date) are skipped. Outputs 10 to 14 fill the planned-out
	 * route, routestop, route control, stop and date.
	 */
	public UniqueItemRoute getReturnRouteInfoForPickUpDateAndDistributionPoint(long plantID, Date lastInDate,
			long distributionPointID) throws ServerArchipelException {

		CallableStatement stmt = null;

		UniqueItemRoute uir = new UniqueItemRoute();

		try {

			Connection conn = Transaction.getConnection(); 
			//PACK_DELIVERYBASICS.DETERMINEDELDATEDISTRIBPOINT: in plant, arrival date, distribution point and log flag;
			//out last route, routestop, routecontrol, stop, delivery date and planned route, routestop, routecontrol, stop, out date
			stmt = conn.prepareCall(
					"{call PACK_DELIVERYBASICS.DETERMINEDELDATEDISTRIBPOINT(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");

			int idx = 1;
			//1
			stmt.setLong(idx++, plantID);
			//2
			stmt.setDate(idx++, lastInDate);
			//3
			stmt.setLong(idx++, distributionPointID);
			//4
			stmt.setString(idx++, "Y"); //p_log
			
			int outParamIdx = idx;
			//5
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_last_route_id
			//6
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_last_routestop_id
			//7
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_last_routecontrol_id
			//8
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_last_stop_id
			//9
			stmt.registerOutParameter(idx++, Types.DATE); //p_last_delivery_date
			//10
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_planned_route_id
			//11
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_planned_routestop_id			
			//12
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_planned_routecontrol_id
			//13
			stmt.registerOutParameter(idx++, Types.NUMERIC); //p_planned_stop_id
			//14
			stmt.registerOutParameter(idx++, Types.DATE); //p_planned_out_date			
			
			stmt.execute();
				
			uir.setLastInRoute(stmt.getLong(outParamIdx) > 0 ? new Route(stmt.getLong(outParamIdx)) : null); //5
			// Jumps from 5 straight to 10. The pre-increments below then reach 11, 12 and 13, and
			// the final increment gives 14 for the date.
			outParamIdx = outParamIdx + 5;
			uir.setPlannedOutRoute(stmt.getLong(outParamIdx) > 0 ? new Route(stmt.getLong(outParamIdx)) : null); //10
			uir.setPlannedOutRS(stmt.getLong(++outParamIdx) > 0 ? new RouteStop(stmt.getLong(outParamIdx)) : null); //11
			uir.setPlannedOutRouteControl(stmt.getLong(++outParamIdx) > 0 ? new RouteControl(stmt.getLong(outParamIdx)) : null); //12
			uir.setPlannedOutStop(stmt.getLong(++outParamIdx) > 0 ? new Stop(stmt.getLong(outParamIdx)) : null); //13
			++outParamIdx;
			uir.setPlannedOutDate(stmt.getDate(outParamIdx)); //14
			
		} catch (Exception ex) {
			
			ExceptionHandlerServer.handle(ex);
		} finally {
			
			DbUtils.close(stmt);
		}
		
		return uir;
	}
	
	/**
	 * Sets only PLANNEDOUTROUTE_ID and PLANNEDOUTDATE to null and stamps the user and time. The
	 * planned-out stop columns and the uniqueitem table are left as they are, and an item without
	 * a row updates nothing without raising an error.
	 */
	public void updatePlannedOutRouteAndDate(UniqueItem uniqueItem) throws ServerArchipelException {
		//Clears the planned out route and date of the unique item
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

			int index = 1;
			sqlStatement = "update UNIQUEITEMROUTE UIR\r\n" + 
					  "   set UIR.PLANNEDOUTROUTE_ID = null,\r\n" + 
					  "       UIR.PLANNEDOUTDATE     = null,\r\n" + 
					  "       UIR.SYSTEMUSER_ID      = ?,\r\n" + 
					  "       UIR.TIMESTAMP          = ?\r\n" + 
					  " where UIR.UNIQUEITEM_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);
				
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, uniqueItem.getID());
			stmt.executeUpdate();
		} catch (Exception ex) {
			
			ExceptionHandlerServer.handle(ex);
		} finally {
			
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Runs the same clean-route procedure as determineDeliveryDateRouteClean, using the session's
	 * current plant, 0 for the plpc ID, -1 for invoicesgenerated and logging off. It copies the
	 * results into a DTO. IDs are bound as given, so a 0 is sent as 0, not NULL.
	 */
	public PackingNoteDeliveryInfoDTO getPackingNoteDeliveryInfo(long customerID, long distributionPointID, long departmentID, int merchType, 
			java.sql.Date selectedDate, long deliveryPointID) throws ServerArchipelException {
		
		CallableStatement stmt = null;

		PackingNoteDeliveryInfoDTO packingNoteDeliveryInfo = new PackingNoteDeliveryInfoDTO();

		try {
			
			Connection conn = Transaction.getConnection();
		
			stmt = conn.prepareCall("{call PACK_DELIVERYBASICS.determinedeldaterouteclean(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			
			int idx = 1;
			long plantID = getSession().getCurrentPlantID(); //param_plant_id
			long plpcID = 0; //paramPlpcId
			int invoicesGenerated = -1;
			String enableLogging = "N"; //trace out messages
			stmt.setLong(idx++, plantID); //param_plant_id
			stmt.setLong(idx++, customerID); //param_customer_id
			stmt.setLong(idx++, deliveryPointID); //param_delpoint_id
			stmt.setLong(idx++, departmentID); //param_department_id
			stmt.setInt(idx++, merchType); //param_typeofmerch
			stmt.setDate(idx++, selectedDate); //param_date
			stmt.setLong(idx++, plpcID); //paramPlpcId
			stmt.setLong(idx++, distributionPointID); //param_distributionpoint_id
			stmt.setString(idx++, enableLogging); //param_log
			stmt.registerOutParameter(idx++, Types.NUMERIC); //out_last_routeStop_id
			stmt.registerOutParameter(idx++, Types.NUMERIC); //out_last_route_id
			stmt.registerOutParameter(idx++, Types.NUMERIC); //out_last_stop_id
			stmt.registerOutParameter(idx++, Types.NUMERIC); //out_last_routecontrol_id
			stmt.registerOutParameter(idx++, Types.DATE); //out_last_out_date
			// idx is 15 here, the last parameter, so it is not incremented.
			stmt.setInt(idx, invoicesGenerated); //invoicesgenerated

			stmt.execute();
			// Reset to the first out parameter. The reads below take outputs 10 to 14 in order:
			// routestop, route, stop, route control and date.
			idx = 10;

			long routeStopID = stmt.getLong(idx++);
			// Without a positive routestop ID no stop number is looked up, and the DTO keeps its
			// own default.
			if(routeStopID > 0) {
				
				packingNoteDeliveryInfo.setPlannedOutRouteStopNumber(getRouteStopNumber(routeStopID));
			}
			
			long plannedOutRouteID = stmt.getLong(idx++);
			// Negative or NULL IDs (read as 0) are stored as 0, so the DTO never holds a negative
			// ID.
			packingNoteDeliveryInfo.setPlannedOutRouteID(plannedOutRouteID > 0 ? plannedOutRouteID : 0);
			
			long plannedOutStopID = stmt.getLong(idx++);
			packingNoteDeliveryInfo.setPlannedOutStopID(plannedOutStopID > 0 ? plannedOutStopID : 0);
			
			long plannedOutRouteControlID = stmt.getLong(idx++);
			packingNoteDeliveryInfo.setPlannedOutRouteControlID(plannedOutRouteControlID > 0 ? plannedOutRouteControlID : 0);
			
			Date plannedOutDate = stmt.getDate(idx);
			packingNoteDeliveryInfo.setPlannedOutDate(ABSDateUtilsJavaScript.fromDateToLong(plannedOutDate));
			// A regular delivery day is reported only when the procedure returned a planned-out
			// date. A null date therefore means "not regular".
			packingNoteDeliveryInfo.setRegularDeliveryDay(plannedOutDate != null);
		} catch (Exception ex) {
			
			ExceptionHandlerServer.handle(ex);
		} finally {
			
			DbUtils.close(stmt);
		}

		return packingNoteDeliveryInfo;
	}
	
	/**
	 * Reads ROUTESTOP.STOPNUMBER for the given ROUTESTOP_ID through HelperService.getIDByCode,
	 * then narrows the long to int. On a ServerArchipelException it logs and returns -1 rather
	 * than propagating.
	 */
	private static int getRouteStopNumber(long routeStopID) {
		
		try {
			
			long  routeStopNumber = HelperService.getIDByCode("ROUTESTOP", "ROUTESTOP_ID", "STOPNUMBER", Long.valueOf(routeStopID));
			
			return (int) routeStopNumber;
		} catch (ServerArchipelException ex) {

			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			return -1;
		}
	}
}
