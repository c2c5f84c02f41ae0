/*
 * Stores and queries ROUTEASSISTANTSYNCREQUEST rows, each tying a route control to a creation, a
 * sent and a sync timestamp. Besides the generic create, store, load and collection operations, it
 * moves a request through its life. createSyncRequestsForContactUpdate inserts requests carrying
 * only a creation time for route controls linked to a contact. getTokensFromRouteControls then
 * lists those neither sent nor synced, with their device token, and the update methods stamp the
 * sent and sync times. Every method takes its connection from Transaction.getConnection and closes
 * only its own statement and result set.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.RouteAssistantSyncRequest;
import obvatia.bl.billing.RouteControl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOFirebaseToken;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteAssistantSyncRequest extends PersistenceDelegate<RouteAssistantSyncRequest>
{
	/**
	 * The SQL builders below and the bind and read code share one column order: ID, route control,
	 * creation, sent, sync, user, timestamp.
	 */
	public PDRouteAssistantSyncRequest()
	{
		CREATE = getSQLInsert();
		STORE  = getSQLUpdate();
		LOAD   = getSQLSelectOneRecord();
		REMOVE = " delete from ROUTEASSISTANTSYNCREQUEST where ROUTEASSISTANTSYNCREQUEST_ID = ? ";
	}

	/* (não-Javadoc)
	 * @see obvatia.dal.PersistenceDelegate#getCollection(obvatia.util.SelectionCriteria)
	 */
	@Override
	public List<RouteAssistantSyncRequest> getCollection(SelectionCriteria sc) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<RouteAssistantSyncRequest> al = null;
	
		try  
		{
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
		   if( sqlWhere != null )
		      sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
		   stmt = con.prepareStatement(sqlStatement);
		   if( sqlWhere != null )
		     doBindVariables(stmt, sc);
		   
		   rs = stmt.executeQuery();
		   
		   // getFetchSize only sets the list's first capacity; the list still grows for every row
		   // read.
		   al = new ArrayList<>(rs.getFetchSize());
		   while( rs.next() )	
		   {
		   	int index = 1;
		   	RouteAssistantSyncRequest routeassistantsyncrequest = new RouteAssistantSyncRequest(rs.getLong(index++));
		   	// The route control is built from its ID alone; none of its other fields are loaded
		   	// here.
		   	routeassistantsyncrequest.setRouteControl(new RouteControl(rs.getLong(index++)));
		   	routeassistantsyncrequest.setCreationTimestamp(rs.getTimestamp(index++));
		   	routeassistantsyncrequest.setSentTimestamp(rs.getTimestamp(index++));
		   	routeassistantsyncrequest.setSyncTimestamp(rs.getTimestamp(index++));
		   	routeassistantsyncrequest.setSystemUserID(rs.getLong(index++));
		   	routeassistantsyncrequest.setTimestamp(rs.getTimestamp(index));
		   	al.add(routeassistantsyncrequest);			   		   	
		   }
		}
		catch(SQLException e)
		{
			// Only SQLException is caught and handed to ExceptionHandlerServer.handle; other
			// exceptions leave the method.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	
		return al;
	}

	
	/* (não-Javadoc)
	 * @see obvatia.dal.PersistenceDelegate#loadInfo(java.sql.PreparedStatement, java.lang.Object)
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, RouteAssistantSyncRequest routeassistantsyncrequest) 
		throws SQLException 
	{
		int index = 1;
		ResultSet rs = null;

		try
		{
			stmt.setLong(1, routeassistantsyncrequest.getID());
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with vendor code 1403.
			if( !rs.next() )
				throw new SQLException("", "", 1403);

			// NOTA: a posição do primeiro atributo após o identificador 
			// agora é a posição dois (2).
			index = 2;
			routeassistantsyncrequest.setRouteControl(new RouteControl(rs.getLong(index++)));
			routeassistantsyncrequest.setCreationTimestamp(rs.getTimestamp(index++));
			routeassistantsyncrequest.setSentTimestamp(rs.getTimestamp(index++));
			routeassistantsyncrequest.setSyncTimestamp(rs.getTimestamp(index++));
			routeassistantsyncrequest.setSystemUserID(rs.getLong(index++));
			routeassistantsyncrequest.setTimestamp(rs.getTimestamp(index));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * On create the binds run ID 1, route control 2, creation 3, sent 4, sync 5, user 6, time 7.
	 * On store each shifts down one and the ID goes to 7 for the where clause. getRouteControl()
	 * must be non-null, since its ID is read on both paths. Returns the new ID on create and 0 on
	 * store.
	 */
	private long createOrStore(PreparedStatement stmt, RouteAssistantSyncRequest routeassistantsyncrequest,
	  long sysUserID, boolean createOperation) throws SQLException
	{
		long id = 0;
		int index = 1;
		
		if( createOperation )
		{
			try 
			{
				// The ID is set on the object before any binding, so it stays set even if the
				// insert later fails. A lookup failure is rewrapped as an SQLException with the
				// msgFail_to_get_nextID text.
				id = getTableNextID("ROUTEASSISTANTSYNCREQUEST");
			} 
			catch(Exception ex) 
			{
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			
			// Seta o identificador da entidade recém criada
			routeassistantsyncrequest.setID(id);
			
			stmt.setLong(index++, routeassistantsyncrequest.getID());
		}
		
	   stmt.setLong(index++, routeassistantsyncrequest.getRouteControl().getID());
	   // Creation, sent and sync times are copied from the object as given, while TIMESTAMP is
	   // always the current time and SYSTEMUSER_ID the caller's sysUserID.
	   stmt.setTimestamp(index++, routeassistantsyncrequest.getCreationTimestamp());
	   stmt.setTimestamp(index++, routeassistantsyncrequest.getSentTimestamp()); 
	   stmt.setTimestamp(index++, routeassistantsyncrequest.getSyncTimestamp()); 
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		
		if( createOperation == false )
			stmt.setLong(index, routeassistantsyncrequest.getID());
		
		int rows = stmt.executeUpdate();
		// An update matching no row is reported with vendor code 1403; insert row counts are not
		// checked.
		if((createOperation == false) && (rows == 0))
			throw new SQLException("", "", 1403);
			
		return id;
	}

	
	/* (não-Javadoc)
	 * @see obvatia.dal.PersistenceDelegate#create(java.sql.PreparedStatement, java.lang.Object, long)
	 */
	@Override
	public long create(PreparedStatement stmt, RouteAssistantSyncRequest routeassistantsyncrequest, long sysUserID) 
			throws SQLException 
	{
		return createOrStore(stmt, routeassistantsyncrequest, sysUserID, true);
	}

	/* (não-Javadoc)
	 * @see obvatia.dal.PersistenceDelegate#store(java.sql.PreparedStatement, java.lang.Object, long)
	 */
	@Override
	public void store(PreparedStatement stmt, RouteAssistantSyncRequest routeassistantsyncrequest, long sysUserID) 
			throws SQLException 
	{
	   createOrStore(stmt, routeassistantsyncrequest, sysUserID, false);
	}
	
	private static String getSQLSelectAll()
	{
	   // "where 0 = 0" lets getCollection add " AND " plus criteria without checking for an
	   // existing where clause.
	   return " select ROUTEASSISTANTSYNCREQUEST_ID, ROUTECONTROL_ID, CREATIONTIMESTAMP, SENTTIMESTAMP, "
	               	+ "SYNCTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP  from ROUTEASSISTANTSYNCREQUEST  where 0 = 0 ";
	}

	private static String getSQLSelectOneRecord()
	{
	   return " select ROUTEASSISTANTSYNCREQUEST_ID, ROUTECONTROL_ID, CREATIONTIMESTAMP, SENTTIMESTAMP, "
	     			+ "SYNCTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP  from ROUTEASSISTANTSYNCREQUEST  where ROUTEASSISTANTSYNCREQUEST_ID = ? ";
	}

	private static String getSQLInsert()
	{
	   // getParams is given 7, one per listed column.
	   return " insert into ROUTEASSISTANTSYNCREQUEST  (ROUTEASSISTANTSYNCREQUEST_ID, ROUTECONTROL_ID, CREATIONTIMESTAMP, SENTTIMESTAMP, "
	     			+ "SYNCTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP ) "
	   			+ " values ( " + getParams(7) + " )";
	}

	private static String getSQLUpdate()
	{
	   return " update ROUTEASSISTANTSYNCREQUEST  set  ROUTECONTROL_ID = ?, CREATIONTIMESTAMP = ?, SENTTIMESTAMP = ?, SYNCTIMESTAMP = ?, "
	   			+ "SYSTEMUSER_ID = ?, TIMESTAMP = ?  where ROUTEASSISTANTSYNCREQUEST_ID = ? ";
	}


	public List<RouteAssistantSyncRequest> createSyncRequestsForContactUpdate(Contact contact) throws ServerArchipelException
	{
		List<RouteAssistantSyncRequest> raSyncRequestsList = new ArrayList<>();
		
		try
		{
			// The single contact ID is wrapped in a list for the query helper. Route controls
			// already holding a request with neither sent nor sync time are excluded there, so a
			// repeated call adds no second pending request for them.
			List<Long> routeControlSyncRequestIDs = getRouteControlsThatWereNotSync(Arrays.asList(contact.getID()));
			
			for(long routeControlID : routeControlSyncRequestIDs)
			{
				// The creation timestamp is set here, so getTokensFromRouteControls picks these
				// rows up as pending requests.
				RouteAssistantSyncRequest raSyncRequest = new RouteAssistantSyncRequest();
				
				raSyncRequest.setRouteControl(new RouteControl(routeControlID));
				raSyncRequest.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
				
				// Each request is inserted separately through the inherited create. The loop stops
				// at the first failure, and earlier inserts are not undone here.
				create(raSyncRequest);
				
				raSyncRequestsList.add(raSyncRequest);
			}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		
		return raSyncRequestsList;
	}
	
	public List<Long> getRouteControlsThatWereNotSync(List<Long> contactIds) throws ServerArchipelException
	{
		// A null or empty list returns an empty result without touching the database.
		if((contactIds == null) || (contactIds.isEmpty()))
			return new ArrayList<>();
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<Long> contactRouteControlIDs = new ArrayList<>();
		
		try
		{
		   // The CTE collects the route numbers of routes whose stops belong to customers linked
		   // to the given contacts and are active today. The outer query returns each matching
		   // route control once, and only where its extra info has a token that is neither null
		   // nor '-1', and POCKETPCSTATUS equals 1. It also requires that no request exists with
		   // both SYNCTIMESTAMP and SENTTIMESTAMP null.
		   String sqlStatement = 
		   		"with ROUTECONTACTNUMBER as\r\n" + 
		   		" (select R.ROUTENUMBER\r\n" + 
		   		"    from ROUTESTOP RS\r\n" + 
		   		"    join CONTACT C\r\n" + 
		   		"      on RS.CUSTOMER_ID = C.CUSTOMER_LINK_ID\r\n" + 
		   		"    join ROUTE R\r\n" + 
		   		"      on RS.ROUTE_ID = R.ROUTE_ID\r\n" + 
		   		"   where " + prepareConditionsForSqlInSplitted("C.CONTACT_ID", contactIds.size()) + "\r\n" + 
		   		"     and RS.DATEACTIVE <= ?\r\n" + 
		   		"     and RS.DATEINACTIVE > ?)\r\n" + 
		   		"select distinct RC.ROUTECONTROL_ID\r\n" + 
		   		"  from ROUTECONTROL RC\r\n" + 
		   		"  join ROUTECONTROLEXTRAINFO RCEI\r\n" + 
		   		"    on RC.ROUTECONTROL_ID = RCEI.ROUTECONTROL_ID\r\n" + 
		   		"  join ROUTE R\r\n" + 
		   		"    on RC.ROUTE_ID = R.ROUTE_ID\r\n" + 
		   		"  join ROUTECONTACTNUMBER RCN\r\n" + 
		   		"    on R.ROUTENUMBER = RCN.ROUTENUMBER\r\n" +  
		   		" where nvl(RCEI.TOKEN, '-1') != '-1'\r\n" +
		   		"   and RC.POCKETPCSTATUS = 1\r\n" +
		   		"   and not exists (select RASC.ROUTECONTROL_ID\r\n" + 
		   		"          from ROUTEASSISTANTSYNCREQUEST RASC\r\n" + 
		   		"         where RC.ROUTECONTROL_ID = RASC.ROUTECONTROL_ID\r\n" + 
		   		"           and RASC.SYNCTIMESTAMP is null\r\n" + 
		   		"           and RASC.SENTTIMESTAMP is null)\r\n";
		   
		   stmt = con.prepareStatement(sqlStatement);
		   int index = 1;
		   
		   // A date without time, bound twice: a stop counts as active when DATEACTIVE is on or
		   // before today and DATEINACTIVE is after today, so one going inactive today is already
		   // excluded.
		   Date currentDate = Date.valueOf(LocalDate.now());
		   
		   // Binding assumes the generated condition holds one placeholder per contact ID, in list
		   // order, ahead of the two date placeholders. With three IDs they take indexes 1 to 3,
		   // and today's date fills 4 and 5.
		   for (long contactID : contactIds)
		   	stmt.setLong(index++, contactID);
		   
		   stmt.setDate(index++, currentDate);
		   stmt.setDate(index, currentDate);
		   
		   rs = stmt.executeQuery();
		   while( rs.next() )	
		      contactRouteControlIDs.add(rs.getLong(1));			   		   	
		}
		catch(SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return contactRouteControlIDs;
	}
	
	/**
	 * Static, so it uses no instance state. Returns the pending requests (created, not sent, not
	 * synced) that have a usable token, oldest ID first, pairing each request ID with its token.
	 */
	public static List<DTOFirebaseToken> getTokensFromRouteControls() throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<DTOFirebaseToken> tokens = new ArrayList<>();
	
		try  
		{
			String sqlStatement = 
					"select RAREQ.ROUTEASSISTANTSYNCREQUEST_ID, RC.TOKEN\r\n" + 
					"  from ROUTEASSISTANTSYNCREQUEST RAREQ\r\n" + 
					"  join ROUTECONTROLEXTRAINFO RC\r\n" + 
					"    on RAREQ.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
					" where RAREQ.CREATIONTIMESTAMP is not null\r\n" + 
					"   and RAREQ.SENTTIMESTAMP is null\r\n" + 
					"   and RAREQ.SYNCTIMESTAMP is null\r\n" + 
					"   and nvl(RC.TOKEN, '-1') != '-1'\r\n" + 
					" order by RAREQ.ROUTEASSISTANTSYNCREQUEST_ID asc";

		   stmt = con.prepareStatement(sqlStatement);
		   rs = stmt.executeQuery();
		   while(rs.next())	
		   {
			   long id = rs.getLong(1);
			   String token = rs.getString(2);
			   // wasNull refers to the token column just read, so a row whose token is SQL NULL is
			   // skipped.
			   if(!rs.wasNull())
			   {
				   tokens.add(new DTOFirebaseToken(id, token));
			   }
		   }
		}
		catch(SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	
		return tokens;
	}
	
	public void updateSentTimeStamp(long routeAssistantSyncID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// One clock reading fills both SENTTIMESTAMP and TIMESTAMP, so the two values match
		// exactly.
		Timestamp tsNow    = Timestamp.valueOf(LocalDateTime.now());
	
		try  
		{
			String sqlStatement = 
					"update ROUTEASSISTANTSYNCREQUEST RAREQ\r\n" + 
					"   set RAREQ.SENTTIMESTAMP = ?,\r\n" + 
					"       RAREQ.SYSTEMUSER_ID = ?,\r\n" + 
					"       RAREQ.TIMESTAMP     = ?\r\n" + 
					" where RAREQ.ROUTEASSISTANTSYNCREQUEST_ID = ?";
		
		   stmt = con.prepareStatement(sqlStatement);
		   int index = 1;
		   stmt.setTimestamp(index++, tsNow);
		   // The user ID comes from the current session's profile, not from a parameter. The
		   // updated row count is not checked, so an unknown ID changes nothing and raises no
		   // error.
		   stmt.setLong(index++, getSession().getSysUserProfile().getID());
		   stmt.setTimestamp(index++, tsNow);
		   stmt.setLong(index++, routeAssistantSyncID);
		   stmt.executeUpdate();
		}
		catch(SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Marks every not-yet-sent request of the route control as sent; requests already sent keep
	 * their first sent time because of the SENTTIMESTAMP is null filter.
	 */
	public void updateSentTimeStampForRouteControl(long routeControlID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Timestamp tsNow    = Timestamp.valueOf(LocalDateTime.now());
	
		try  
		{
			String sqlStatement = 
					"update ROUTEASSISTANTSYNCREQUEST RAREQ\r\n" + 
					"   set RAREQ.SENTTIMESTAMP = ?,\r\n" + 
					"       RAREQ.SYSTEMUSER_ID = ?,\r\n" + 
					"       RAREQ.TIMESTAMP     = ?\r\n" + 
					" where RAREQ.ROUTECONTROL_ID = ?\r\n" +
					"\t\t\t\tand RAREQ.SENTTIMESTAMP is null";
		
		   stmt = con.prepareStatement(sqlStatement);
		   int index = 1;
		   stmt.setTimestamp(index++, tsNow);
		   stmt.setLong(index++, getSession().getSysUserProfile().getID());
		   stmt.setTimestamp(index++, tsNow);
		   stmt.setLong(index++, routeControlID);
		   stmt.executeUpdate();
		}
		catch(SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Stamps the sync time on every request of the route control that has none, whether or not it
	 * was marked sent. Those requests then leave the pending-token list, and the route control can
	 * again be picked by getRouteControlsThatWereNotSync.
	 */
	public void updateSyncTimestamp(long routeControlID) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		Timestamp tsNow = Timestamp.valueOf(LocalDateTime.now());
	
		try  
		{
			String sqlStatement = 
					"update ROUTEASSISTANTSYNCREQUEST RAREQ\r\n" + 
					"   set RAREQ.SYNCTIMESTAMP = ?,\r\n" + 
					"       RAREQ.SYSTEMUSER_ID = ?,\r\n" + 
					"       RAREQ.TIMESTAMP     = ?\r\n" + 
					" where RAREQ.ROUTECONTROL_ID = ?\r\n" + 
					"   and RAREQ.SYNCTIMESTAMP is null";
		
		   stmt = con.prepareStatement(sqlStatement);
		   int index = 1;
		   stmt.setTimestamp(index++, tsNow);
		   stmt.setLong(index++, getSession().getSysUserProfile().getID());
		   stmt.setTimestamp(index++, tsNow);
		   stmt.setLong(index, routeControlID);
		   stmt.executeUpdate();
		}
		catch(SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Reads the FIREBASE_JSON CLOB from the first row DATABASESETTINGS returns and converts it to
	 * a String, or returns null when the table is empty. The query has no ordering, so with
	 * several rows the database decides which one is read.
	 */
	public String getFirebaseJsonContent() throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try  
		{
	   	String sqlStatement = "select DS.FIREBASE_JSON from DATABASESETTINGS DS";

		   stmt = con.prepareStatement(sqlStatement);
		   rs = stmt.executeQuery();
		   
		   if( rs.next() == false)
		   	return null;
		   
		   return ABSStringUtils.getClobToString(rs.getClob(1));
		}
		catch(SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		// Reached only after a caught SQLException that the handler did not rethrow.
		return null;
	}
}
