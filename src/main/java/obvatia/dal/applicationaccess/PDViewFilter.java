/*
 * Persists view filters, rows of VIEWFILTER that attach an operator and a string value to a grid
 * column within a grid view, each with its own VIEWFILTER_ID. loadAll reads all filters of one
 * view and fills each filter's grid column through genericLoadInfo, while load reads one filter by
 * its ID. create and store share createOrStore. create first takes the next ID for VIEWFILTER and
 * binds it ahead of the data fields, whereas store binds the same fields and puts the existing ID
 * last for the where clause.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.GridColumn;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.ViewFilter;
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
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDViewFilter
		  extends PDPOChild<ViewFilter>
{
	//------------------- constants -------------------

	private final static String LOAD = getSQLSelectOneRecord();

	//------------------- methods -------------------
	
	public PDViewFilter()
	{
		super( getSQLInsert(), getSQLUpdate(), getSQLDelete() );
	}

	@Override
	public ArrayList loadAll( long parentID )
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ViewFilter> al = null;
		int index = 1;
		
		try
		{
			// With no ORDER BY, filters come back in database order.
			String sqlStatement = 
					" select VIEWFILTER_ID, GRIDCOLUMN_ID, OPERATOR, VALUE, SYSTEMUSER_ID, TIMESTAMP \n"
					+" from VIEWFILTER \n"
					+" where GRIDVIEW_ID = ? \n" ;
			stmt = con.prepareStatement( sqlStatement );

			stmt.setLong(index, parentID);
			
			rs = stmt.executeQuery();

			al = new ArrayList<ViewFilter>();
			
			ViewFilter viewFilter = null;
			
			// All filters in the list share this GridView, which carries only the parent ID.
			GridView gridView = new GridView( parentID );
			
			while ( rs.next() )
			{
				index = 1;

				viewFilter = new ViewFilter( rs.getLong( index++ ) );
				viewFilter.setGridView( gridView );
				viewFilter.setGridColumn( new GridColumn( rs.getLong( index++ ) ) );
				viewFilter.setOperator( rs.getInt( index++ ) );
				viewFilter.setValue( rs.getString( index++ ) );
				viewFilter.setSystemUserID( rs.getLong( index++ ) );
				viewFilter.setTimestamp( rs.getTimestamp( index++ ) );

				// genericLoadInfo runs once per row while the result set is still open, so a view
				// with n filters makes n further calls.
				genericLoadInfo( viewFilter.getGridColumn() );

				al.add( viewFilter );
			}
		}

		catch ( Exception e )
		{
			ExceptionHandlerServer.handle( e );
		}
		finally
		{
			try { DbUtils.close( rs, stmt ); }
			catch ( Exception e ) { ExceptionHandlerServer.handle( e ); }
		}
		return al;
	}

	@Override
	public void load( ViewFilter po ) throws ServerArchipelException
	{
		load( po, true );
	}
	@Override
	public void load( ViewFilter po, boolean logNoDataFound ) throws ServerArchipelException
	{
		int index = 1;

		ViewFilter viewfilter = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = con.prepareStatement( LOAD );

			stmt.setLong( index++, viewfilter.getID() );

			rs = stmt.executeQuery();

			if ( rs.next() )
			{
				// Position 1 is VIEWFILTER_ID, already known from the object, so reading starts at
				// 2. Grid view and grid column are replaced by new objects holding only their IDs.
				index = 2;

				viewfilter.setGridView( new GridView( rs.getLong( index++ ) ) );
				viewfilter.setGridColumn( new GridColumn( rs.getLong( index++ ) ) );
				viewfilter.setOperator( rs.getInt( index++ ) );
				viewfilter.setValue( rs.getString( index++ ) );
				viewfilter.setSystemUserID( rs.getLong( index++ ) );
				viewfilter.setTimestamp( rs.getTimestamp( index++ ) );
			}
			else
			{
				// no row found: signal "no data found"
				throw new java.sql.SQLException( "", "", 1403 );
			}
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle( e );
		}
		finally
		{
			try { DbUtils.close( rs, stmt ); }
			catch ( Exception e ) { ExceptionHandlerServer.handle( e ); }
		}
	}

	// performs both create and store
	private long createOrStore( PreparedStatement stmt,
	                            long parentID,
	                            PersistentObject po,
	                            long sysUserID,
	                            boolean createOperation )
		throws java.sql.SQLException
	{
		long id = 0;
		int index = 1, rows;
		ViewFilter viewfilter = (ViewFilter)po;
		
		if ( createOperation )
		{
			try
			{
				// The ID is drawn from getTableNextID on the transaction connection before any
				// parameter is bound. Any failure is rethrown as an SQLException with the
				// msgFail_to_get_nextID message and the cause attached.
				id = getTableNextID( Transaction.getConnection(), "VIEWFILTER" );
			}
			catch ( Exception ex )
			{
				throw new java.sql.SQLException( getResourceBundle().getString( "msgFail_to_get_nextID" ), ex );
			}
			// The new ID is set on the object before the insert runs, so it stays set even if
			// executeUpdate fails.
			viewfilter.setID( id );
			stmt.setLong( index++, viewfilter.getID() );
		}
		// parentID fills GRIDVIEW_ID on both paths, so store also sets the filter's grid view to
		// the given parent. For example, an insert binds ID, view, column, operator, value, user
		// and timestamp as 1 to 7, while an update binds view through timestamp as 1 to 6 and the
		// ID as 7.
		stmt.setLong( index++, parentID );
		stmt.setLong( index++, viewfilter.getGridColumn().getID() );
		stmt.setInt( index++, viewfilter.getOperator() );
		stmt.setString( index++, viewfilter.getValue() );
		stmt.setLong( index++, sysUserID );
		stmt.setTimestamp( index++, Timestamp.valueOf( LocalDateTime.now() ) );
		if ( !createOperation )
		{
			stmt.setLong( index++, po.getID() );
		}
		
		rows = stmt.executeUpdate();

		// exception thrown in order to exit the processing since in this
		// case 0 line affected
		if ( !createOperation && rows == 0 )
			throw new java.sql.SQLException( "", "", 1403 );

		// create returns the newly drawn ID; on the store path this is 0 and store discards it.
		return id;
	}
		
	@Override
	public long create( PreparedStatement stmt,
	                    long parentID,
	                    ViewFilter po,
	                    long sysUserID )
		throws java.sql.SQLException
	{
		return createOrStore( stmt, parentID, po, sysUserID, true );
	}
	
	@Override
	public void store( PreparedStatement stmt,
	                  long parentID,
	                  ViewFilter po,
	                  long sysUserID )
		throws java.sql.SQLException
	{
		createOrStore( stmt, parentID, po, sysUserID, false );
	}

	@Override
	public long getParentID( PersistentObject po )
	{
		ViewFilter viewfilter = (ViewFilter)po;
		
		// The grid view is the parent, matching the GRIDVIEW_ID filter of loadAll.
		return viewfilter.getGridView().getID();
	}

	// ------------------------------------------
	// SQL statements
	// ------------------------------------------

	private static String getSQLSelectOneRecord()
	{
		// load relies on this column order and skips position 1.
		return " select VIEWFILTER_ID, GRIDVIEW_ID, GRIDCOLUMN_ID, OPERATOR, VALUE, SYSTEMUSER_ID, TIMESTAMP " +
		 " from VIEWFILTER " +
		 " where VIEWFILTER_ID = ? ";
	}

	private static String getSQLInsert()
	{
		return " insert into VIEWFILTER " +
		" (VIEWFILTER_ID, GRIDVIEW_ID, GRIDCOLUMN_ID, OPERATOR, VALUE, SYSTEMUSER_ID, TIMESTAMP ) " +
		" values ( " + getParams( 7 ) + " )";
	}

	private static String getSQLUpdate()
	{
		return " update VIEWFILTER " +
		" set " +
		" GRIDVIEW_ID = ?, GRIDCOLUMN_ID = ?, OPERATOR = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
		" where VIEWFILTER_ID = ? ";
	}

	private static String getSQLDelete()
	{
		return " delete from VIEWFILTER where VIEWFILTER_ID = ? ";
	}

}
