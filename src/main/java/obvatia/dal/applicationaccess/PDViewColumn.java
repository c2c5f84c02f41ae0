/*
 * Persists view columns: rows of VIEWCOLUMN that place a grid column into a grid view with a
 * sequence number, width, sorting priority and sorting order, keyed by the pair GRIDVIEW_ID and
 * GRIDCOLUMN_ID. loadAll joins GRIDCOLUMN to fill each column's grid, name and audit fields, while
 * load reads a single VIEWCOLUMN row alone. create and store share createOrStore, which binds the
 * same six value fields and adds the key pair before them for the insert or after them for the
 * update's where clause. Deleting all columns of a view is possible both through REMOVE_ALL and
 * through deleteViewColumnsForGridView.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Grid;
import obvatia.bl.applicationaccess.GridColumn;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.ViewColumn;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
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
public class PDViewColumn
		extends PDPOSequence<ViewColumn>
{
	//------------------- constants -------------------

	private final static String LOAD = getSQLSelectOneRecord();

	//------------------- methods -------------------
	
	public PDViewColumn()
	{
		super( getSQLInsert(), getSQLUpdate(), getSQLDelete() );
		// REMOVE_ALL is keyed only by GRIDVIEW_ID, so it clears every column of one view at once;
		// it can only be set after the super call, which Java requires to come first.
		REMOVE_ALL = " delete from VIEWCOLUMN where GRIDVIEW_ID = ? ";
	}

	@Override
	public ArrayList loadAll( long parentID )
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ViewColumn> al = null;
		int index = 1;

		try
		{
			// The join leaves out view columns whose GRIDCOLUMN_ID has no GRIDCOLUMN row, and with
			// no ORDER BY the list comes back in database order, not by SEQUENCENUMBER.
			String sqlStatement = "select VC.GRIDCOLUMN_ID, GC.GRID_ID, GC.NAME, GC.SYSTEMUSER_ID, GC.TIMESTAMP, VC.SEQUENCENUMBER, \n"
									+ "VC.COLUMNWIDTH, VC.SORTINGPRIORITY, VC.SORTINGORDER, VC.SYSTEMUSER_ID, VC.TIMESTAMP \n"
									+ "from VIEWCOLUMN VC, GRIDCOLUMN GC \n"
									+ "where VC.GRIDCOLUMN_ID = GC.GRIDCOLUMN_ID \n"
									+ "and VC.GRIDVIEW_ID = ?";
			stmt = con.prepareStatement( sqlStatement );

			stmt.setLong( index, parentID );

			rs = stmt.executeQuery();

			al = new ArrayList<ViewColumn>();

			ViewColumn viewcolumn = null;
			// One GridView instance holding only the parent ID is shared by every ViewColumn in
			// the list, so changing it through one element changes it for all.
			GridView gridView = new GridView( parentID );

			while ( rs.next() )
			{
				// Positions 1 to 5 come from GRIDCOLUMN and 6 to 11 from VIEWCOLUMN; both tables
				// have SYSTEMUSER_ID and TIMESTAMP, and only the position tells them apart.
				index = 1;

				viewcolumn = new ViewColumn();

				viewcolumn.setGridView( gridView );

				GridColumn gridColumn = new GridColumn( rs.getLong( index++ ) );

				gridColumn.setGrid( new Grid( rs.getLong( index++ ) ) );
				gridColumn.setName( rs.getString( index++ ) );
				gridColumn.setSystemUserID( rs.getLong( index++ ) );
				gridColumn.setTimestamp( rs.getTimestamp( index++ ) );

				viewcolumn.setGridColumn( gridColumn );
				viewcolumn.setSequenceNumber( rs.getShort( index++ ) );
				viewcolumn.setColumnWidth( rs.getInt( index++ ) );
				viewcolumn.setSortingPriority( rs.getInt( index++ ) );
				viewcolumn.setSortingOrder( rs.getInt( index++ ) );
				viewcolumn.setSystemUserID( rs.getLong( index++ ) );
				viewcolumn.setTimestamp( rs.getTimestamp( index ) );

				al.add( viewcolumn );
			}
		}

		catch ( Exception e )
		{
			ExceptionHandlerServer.handle( e );
		}
		finally
		{
			// Closing is wrapped separately so that its errors also go through the same handler.
			try { DbUtils.close( rs, stmt ); }
			catch ( Exception e ) { ExceptionHandlerServer.handle( e ); }
		}
		return al;
	}

	@Override
	public void load( ViewColumn po ) throws ServerArchipelException
	{
		int index = 1;

		ViewColumn viewcolumn = po;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = con.prepareStatement( LOAD );

			stmt.setLong( index++, viewcolumn.getGridView().getID() );
			stmt.setLong( index++, viewcolumn.getGridColumn().getID() );

			rs = stmt.executeQuery();

			if ( rs.next() )
			{
				// Starts at 2 to skip GRIDVIEW_ID, which the caller already set. GRIDCOLUMN_ID is
				// read back into a new GridColumn holding only the ID, which replaces any details
				// the object had.
				index = 2;

				viewcolumn.setGridColumn( new GridColumn( rs.getLong( index++ ) ) );
				viewcolumn.setSequenceNumber( rs.getShort( index++ ) );
				viewcolumn.setColumnWidth( rs.getInt( index++ ) );
				viewcolumn.setSortingPriority( rs.getInt( index++ ) );
				viewcolumn.setSortingOrder( rs.getInt( index++ ) );
				viewcolumn.setSystemUserID( rs.getLong( index++ ) );
				viewcolumn.setTimestamp( rs.getTimestamp( index++ ) );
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
		// id is never assigned, so create always returns 0 for view columns; the row is identified
		// by its key pair instead.
		long id = 0;
		int index = 1, rows;
		ViewColumn viewcolumn = (ViewColumn)po;

		// Insert: parameters 1 and 2 are the key pair, with parentID as the grid view, and the six
		// value fields then take 3 to 8.
		if ( createOperation )
		{
			stmt.setLong( index++, parentID );
			stmt.setLong( index++, viewcolumn.getGridColumn().getID() );
		}
		stmt.setShort( index++, viewcolumn.getSequenceNumber() );
		stmt.setInt( index++, viewcolumn.getColumnWidth() );
		stmt.setInt( index++, viewcolumn.getSortingPriority() );
		stmt.setInt( index++, viewcolumn.getSortingOrder() );
		stmt.setLong( index++, sysUserID );
		stmt.setTimestamp( index++, Timestamp.valueOf( LocalDateTime.now() ) );
		// Update: the six value fields take 1 to 6 and the key pair 7 and 8. Here the grid view
		// comes from the object, not from parentID, so the two can differ.
		if ( !createOperation )
		{
			stmt.setLong( index++, viewcolumn.getGridView().getID() );
			stmt.setLong( index++, viewcolumn.getGridColumn().getID() );
		}
		
		// An insert that affects no rows is not checked; only the update path turns zero rows into
		// the 1403 SQLException.
		rows = stmt.executeUpdate();

		// exception thrown in order to exit the processing since in this
		// case 0 line affected
		if ( !createOperation && rows == 0 )
			throw new java.sql.SQLException( "", "", 1403 );

		return id;
	}
		
	@Override
	public long create( PreparedStatement stmt,
									long parentID,
									ViewColumn po,
									long sysUserID )
		throws java.sql.SQLException
	{
		return createOrStore( stmt, parentID, po, sysUserID, true );
	}
	
	@Override
	public void store( PreparedStatement stmt,
	                  long parentID,
	                  ViewColumn po,
	                  long sysUserID )
		throws java.sql.SQLException
	{
		createOrStore( stmt, parentID, po, sysUserID, false );
	}

	@Override
	public long getParentID( PersistentObject po )
	{
		ViewColumn viewcolumn = (ViewColumn)po;
		
		// The parent is the grid view, the same GRIDVIEW_ID that loadAll and REMOVE_ALL filter on.
		return viewcolumn.getGridView().getID();
	}

	// ------------------------------------------
	// SQL statements
	// ------------------------------------------

	private static String getSQLSelectOneRecord()
	{
		// Column order matters to load, which skips position 1 and reads from position 2 onward.
		return " select GRIDVIEW_ID, GRIDCOLUMN_ID, SEQUENCENUMBER, COLUMNWIDTH, SORTINGPRIORITY, SORTINGORDER, SYSTEMUSER_ID, TIMESTAMP " +
		 " from VIEWCOLUMN " +
		 " where GRIDVIEW_ID = ? and GRIDCOLUMN_ID = ? ";
	}

	private static String getSQLInsert()
	{
		return " insert into VIEWCOLUMN " +
		" (GRIDVIEW_ID, GRIDCOLUMN_ID, SEQUENCENUMBER, COLUMNWIDTH, SORTINGPRIORITY, SORTINGORDER, SYSTEMUSER_ID, TIMESTAMP ) " +
		" values ( " + getParams( 8 ) + " )";
	}

	private static String getSQLUpdate()
	{
		return " update VIEWCOLUMN " +
		" set " +
		" SEQUENCENUMBER = ?, COLUMNWIDTH = ?, SORTINGPRIORITY = ?, SORTINGORDER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
		" where GRIDVIEW_ID = ? and GRIDCOLUMN_ID = ? ";
	}

	private static String getSQLDelete()
	{
		return " delete from VIEWCOLUMN where GRIDVIEW_ID = ? and GRIDCOLUMN_ID = ? ";
	}

	/**
	 * Deletes every VIEWCOLUMN row of the given grid view with its own statement on the
	 * Transaction connection; a view with no columns deletes nothing. Errors go to
	 * ExceptionHandlerServer, and only the statement needs closing because no result set is
	 * opened.
	 */
	public void deleteViewColumnsForGridView( long gridViewID ) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "DELETE FROM VIEWCOLUMN VC WHERE VC.GRIDVIEW_ID = ?";

		try {
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, gridViewID );
			stmt.executeUpdate();
		}
		catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		}
		finally {
			DbUtils.close( stmt );
		}
	}

	@Override
	public void loadDetails( ViewColumn obj )
			throws ServerArchipelException
	{
		ViewColumn viewcolumn = obj;

		// Only the grid column's details are loaded through genericLoadInfo; the grid view is left
		// as it is.
		genericLoadInfo( viewcolumn.getGridColumn() );
	}

}
