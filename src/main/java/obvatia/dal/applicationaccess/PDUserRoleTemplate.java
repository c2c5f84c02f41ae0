/*
 * Maps the link rows between a user role and a screen template in the USERROLETEMPLATE table,
 * whose key is the pair USERROLE_ID and SCREENTEMPLATE_ID. loadAll and load prepare their own
 * statements on the connection from Transaction and pass any failure to ExceptionHandlerServer.
 * create, store and remove only bind parameters and execute a PreparedStatement handed to them, so
 * the order in which they bind must match the insert, update and delete texts given to the
 * superclass constructor. SQLExceptions from those three methods propagate to the caller.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.UserRoleTemplate;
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
public class PDUserRoleTemplate
		extends PDPOChild<UserRoleTemplate>
{
	//------------------- constants -------------------

	private final static String SQL_SELECT_ONE_RECORD =
	"select SYSTEMUSER_ID,\n" +
	"			 TIMESTAMP\n" +
	"	from USERROLETEMPLATE\n" +
	" where USERROLE_ID = ? and SCREENTEMPLATE_ID = ?" ;

	/**
	 * getParams(4) supplies the placeholders, which create fills in the column order listed here:
	 * role, screen template, user, timestamp.
	 */
	private final static String SQL_INSERT =
		"insert into USERROLETEMPLATE\n" +
	"	(USERROLE_ID,\n" +
	"	 SCREENTEMPLATE_ID,\n" +
	"	 SYSTEMUSER_ID,\n" +
	"	 TIMESTAMP)\n" +
	"values\n" +
	"	( "+getParams(4)+" ) ";

	/**
	 * store binds in this order: user and timestamp first, then the two key columns of the where
	 * clause.
	 */
	private final static String SQL_UPDATE =
		"update USERROLETEMPLATE\n" +
	"	 set SYSTEMUSER_ID      = ?,\n" +
	"			 TIMESTAMP          = ?\n" +
	" where USERROLE_ID = ? and SCREENTEMPLATE_ID = ?";

	private final static String SQL_DELETE = 
	"delete from USERROLETEMPLATE where USERROLE_ID = ? and SCREENTEMPLATE_ID = ?";

	//------------------- methods -------------------
	
	public PDUserRoleTemplate()
	{
		super( SQL_INSERT, SQL_UPDATE, SQL_DELETE );

		// Sets the inherited LOAD field to the same single-row select that load prepares directly.
		LOAD = SQL_SELECT_ONE_RECORD;
	}

	/**
	 * Built on each call instead of held as a constant because it embeds the session's current
	 * language ID into the description sub-select. That sub-select must add exactly one column,
	 * which loadAll reads eighth.
	 */
	private String getSQLAll()
	{
		return "select URT.SCREENTEMPLATE_ID,\n" +
				"URT.SYSTEMUSER_ID,\n" +
				"URT.TIMESTAMP,\n" +
				"ST.CODE,\n" +
				"ST.DESCRIPTION,\n" +
				"ST.ACCESSMODE,\n" +
				"ST.DIALOG_ID,\n" +
				getCFsDescriptionSubSelect( "ST.DIALOG_ID", "DIALOGS", String.valueOf( getSession().getCurrentLanguage().getID() ) ) + "\n" +
			   	"from USERROLETEMPLATE URT\n"+
				"join SCREENTEMPLATE ST\n" +
				"on ST.SCREENTEMPLATE_ID = URT.SCREENTEMPLATE_ID\n" +
			   	"where URT.USERROLE_ID = ?";
	}

	@Override
	public ArrayList<UserRoleTemplate> loadAll( long parentID )
			throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<UserRoleTemplate> userRoleTemplates = new ArrayList<UserRoleTemplate>();
		int index = 1;

		try
		{
			stmtLoadAll = con.prepareStatement( getSQLAll() );

			stmtLoadAll.setLong( index, parentID );

			rs = stmtLoadAll.executeQuery();

			while ( rs.next() )
			{
				// Positions restart at 1 for each row and follow the select list of getSQLAll:
				// screen template ID, user, timestamp, code, description, access mode, dialog ID,
				// dialog description.
				index = 1;

				UserRoleTemplate userRoleTemplate = new UserRoleTemplate();

				// The role ID is not selected; every row gets the parentID passed in, since the
				// where clause restricts rows to it.
				userRoleTemplate.getUserRole().setID( parentID );

				userRoleTemplate.getScreenTemplate().setID( rs.getLong( index++ ) );
				userRoleTemplate.setSystemUserID( rs.getLong( index++ ) );
				userRoleTemplate.setTimestamp( rs.getTimestamp( index++ ) );
				userRoleTemplate.getScreenTemplate().setCode( rs.getString( index++ ) );
				userRoleTemplate.getScreenTemplate().setDescription( rs.getString( index++ ) );
				userRoleTemplate.getScreenTemplate().setAccessMode( rs.getInt( index++ ) );
				userRoleTemplate.getScreenTemplate().setDialog( new Dialogs( rs.getLong( index++ ) ) );
				userRoleTemplate.getScreenTemplate().getDialog().setDescription( rs.getString( index++ ) );
				
				userRoleTemplates.add( userRoleTemplate );
			}
		}

		catch ( Exception e )
		{
			// Errors, including a failed prepare, go to the handler; rows added before a failure
			// remain in the list returned below if the handler returns.
			ExceptionHandlerServer.handle( e );
		}
		finally
		{
			DbUtils.close( rs, stmtLoadAll );
		}
		return userRoleTemplates;
	}
	
	@Override
	public void load( UserRoleTemplate userRoleTemplate )
			throws ServerArchipelException
	{
		int index = 1;

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		ResultSet rs = null;

		try
		{
			stmt = con.prepareStatement( SQL_SELECT_ONE_RECORD );

			stmt.setLong( index++, userRoleTemplate.getUserRole().getID() );
			stmt.setLong( index, userRoleTemplate.getScreenTemplate().getID() );

			rs = stmt.executeQuery();

			// With zero rows an SQLException with vendor code 1403 is thrown inside the try, so it
			// reaches ExceptionHandlerServer.handle through the catch below rather than going
			// straight to the caller.
			if ( rs.next() )
			{
				index = 1;

				userRoleTemplate.setSystemUserID( rs.getLong( index++ ) );
				userRoleTemplate.setTimestamp( rs.getTimestamp( index ) );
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
			DbUtils.close( rs, stmt );
		}
	}
	
	@Override
	protected long create( PreparedStatement stmt,
						long parentID,
						UserRoleTemplate obj,
						long sysUserID )
			throws Exception
	{
		int index = 1;

		stmt.setLong( index++, parentID );
		stmt.setLong( index++, obj.getScreenTemplate().getID() );
		stmt.setLong( index++, sysUserID );
		// The timestamp comes from the application server's local clock at binding time, not from
		// the database.
		stmt.setTimestamp( index, Timestamp.valueOf( LocalDateTime.now() ) );

		stmt.execute();

		// The screen template ID is returned as the new key, since the table has no generated ID;
		// for example, parent 7 with screen template 42 inserts the row (7, 42) and returns 42.
		return obj.getScreenTemplate().getID();
	}

	@Override
	protected void store( PreparedStatement stmt, long parentID, UserRoleTemplate po, long sysUserID ) throws Exception
	{
		int index = 1, rows;

		stmt.setLong( index++, sysUserID );
		stmt.setTimestamp( index++, Timestamp.valueOf( LocalDateTime.now() ) );
		// parentID fills the USERROLE_ID key here, so the object's own user role is not consulted,
		// unlike in remove.
		stmt.setLong( index++, parentID );
		stmt.setLong( index, po.getScreenTemplate().getID() );

		rows = stmt.executeUpdate();

		// exception thrown in order to exit the processing since in this
		// case 0 line affected 
		if ( rows == 0 )
			throw new java.sql.SQLException( "", "", 1403 );
	}
	
	@Override
	public long getParentID( PersistentObject po )
	{
		UserRoleTemplate userroletemplate = (UserRoleTemplate)po;
		
		return userroletemplate.getUserRole().getID();
	}
	
	@Override
	protected void remove( PreparedStatement stmt,
		                       long parentID,
		                       UserRoleTemplate obj )
		throws java.sql.SQLException
	{
		int index = 1;

		// Uses the object's user role, not the parentID argument; a result below 1 throws the same
		// 1403 SQLException as a missing row in load.
		stmt.setLong( index++, obj.getUserRole().getID() );
		stmt.setLong( index, obj.getScreenTemplate().getID() );

		int result = stmt.executeUpdate();

		if ( result < 1 )
			throw new java.sql.SQLException( "", "", 1403 );
	}

}
