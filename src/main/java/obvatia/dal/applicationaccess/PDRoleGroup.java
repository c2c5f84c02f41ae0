/*
 * Maps RoleGroup objects to rows of the ROLEGROUP table with plain JDBC. The constructor assigns
 * SQL strings to the inherited CREATE, STORE, REMOVE and LOAD fields. create, store and loadInfo
 * only bind or read values on a PreparedStatement passed in, so their index order must follow the
 * column order of those strings. create and store share createOrStore, which stamps each written
 * row with the caller's user ID and the current time, while getCollection builds and runs its own
 * query from a SelectionCriteria.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.RoleGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRoleGroup extends PersistenceDelegate<RoleGroup> 
{
	private final static String SQL_SELECT_ONE_RECORD = 
		 "select ROLEGROUP_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP\n" + 
		 "\tfrom ROLEGROUP\n" +  
		 "where ROLEGROUP_ID = ?";

	/**
	 * The always-true "0 = 0" lets getCollection append " and " plus criteria text without
	 * checking whether a where clause already exists.
	 */
	private final static String SQL_SELECT_ALL = 
			"select ROLEGROUP_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP\n" + 
			"\tfrom ROLEGROUP\n" + 
			" where 0 = 0";

	private final static String SQL_UPDATE = 
			"update ROLEGROUP\n" + 
			"\t set CODE          = ?,\n" + 
			"\t \t\t DESCRIPTION   = ?,\n" + 
			"\t\t\t SYSTEMUSER_ID = ?,\n" +
			"\t\t\t TIMESTAMP     = ?\n" + 
			" where ROLEGROUP_ID = ?";

	private final static String SQL_DELETE = 
			"delete from ROLEGROUP where ROLEGROUP_ID = ?";

	/**
	 * getParams is given 5, one per listed column; the order ID, code, description, user,
	 * timestamp is the bind order createOrStore uses on create.
	 */
	private final static String SQL_INSERT = 
			"insert into ROLEGROUP\n" + 
			"\t(ROLEGROUP_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)\n" +
			"values\n" + 
			"\t( " + getParams(5) + " ) ";
			
	public PDRoleGroup()
	{
		CREATE = SQL_INSERT;
		STORE  = SQL_UPDATE;
		REMOVE = SQL_DELETE;
		LOAD   = SQL_SELECT_ONE_RECORD;
	}

	/* (não-Javadoc)
	 * @see obvatia.dal.PersistenceDelegate#getCollection(obvatia.util.SelectionCriteria)
	 */
	@Override
	public ArrayList<RoleGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;


		ArrayList<RoleGroup> roleGroups = new ArrayList<>();

		try  
		{
			String sqlStatement = SQL_SELECT_ALL;
			// Criteria are bound only when getSQLWhere returned text; a null result means the
			// plain select of every row.
			String sqlWhere = getSQLWhere(sc);
			if( sqlWhere != null )
				sqlStatement = sqlStatement.concat(" and " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);
			if( sqlWhere != null )
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();

			// Columns are read by position 1 to 5 in select-list order: ID, code, description,
			// user ID, timestamp.
			while( rs.next() )
			{
				int index = 1;
				RoleGroup roleGroup = new RoleGroup(rs.getLong(index++));
				roleGroup.setCode(rs.getString(index++));
				roleGroup.setDescription(rs.getString(index++));
				roleGroup.setSystemUserID(rs.getLong(index++));
				roleGroup.setTimestamp(rs.getTimestamp(index));
				roleGroups.add(roleGroup);		
			}
		}
		catch(Exception e)
		{
			// Any exception goes to ExceptionHandlerServer.handle; finally closes only the result
			// set and statement, leaving the connection from Transaction open.
			ExceptionHandlerServer.handle(e);
		}
		finally 
		{
			DbUtils.close(rs, stmt);
		}

		return roleGroups;
	}

	/* (não-Javadoc)
	 * @see obvatia.dal.PersistenceDelegate#create(java.sql.PreparedStatement, java.lang.Object, long)
	 */
	@Override
	public long create(PreparedStatement stmt, RoleGroup roleGroup, long sysUserID) throws Exception 
	{
		return createOrStore(stmt, roleGroup, sysUserID, true);
	}

	/* (não-Javadoc)
	 * @see obvatia.dal.PersistenceDelegate#loadInfo(java.sql.PreparedStatement, java.lang.Object)
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, RoleGroup roleGroup) throws Exception 
	{
		ResultSet rs = null;

		try
		{
			stmt.setLong(1, roleGroup.getID());

			rs = stmt.executeQuery();

			// An ID with no matching row raises an SQLException with vendor code 1403 instead of
			// leaving the object unchanged.
			if( rs.next() == false )		
				throw new SQLException("", "", 1403);

			// Reading starts at column 2 because column 1 is the ROLEGROUP_ID already on the
			// object and bound as the key.
			int index = 2;	
			roleGroup.setCode(rs.getString(index++));
			roleGroup.setDescription(rs.getString(index++));
			roleGroup.setSystemUserID(rs.getLong(index++));
			roleGroup.setTimestamp(rs.getTimestamp(index));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/* (não-Javadoc)
	 * @see obvatia.dal.PersistenceDelegate#store(java.sql.PreparedStatement, java.lang.Object, long)
	 */
	@Override
	public void store(PreparedStatement stmt, RoleGroup roleGroup, long sysUserID) throws Exception 
	{
		createOrStore(stmt, roleGroup, sysUserID, false);
	}
	
	/**
	 * On create the binds run ID 1, code 2, description 3, user 4, time 5. On store they run code
	 * 1 through time 4, with the ID at 5 for the where clause. Returns the new ID on create and 0
	 * on store.
	 */
	private long createOrStore(PreparedStatement stmt, RoleGroup roleGroup, long sysUserID,  
			boolean createOperation) throws Exception
	{
		int index = 1;
		long id = 0;
		
		if( createOperation )
		{
			try 
			{
				// The new ID is fetched and written onto roleGroup before any binding, so the
				// caller's object carries its key even before executeUpdate runs. A failure is
				// rewrapped with the msgFail_to_get_nextID bundle text.
				id = getTableNextID(Transaction.getConnection(), "ROLEGROUP");
			} 
			catch(Exception ex) 
			{
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);  
			}
			
			// Seta o identificador da entidade recém criada
			roleGroup.setID(id);
			
			stmt.setLong(index++, roleGroup.getID());
		}
		
		stmt.setString(index++, roleGroup.getCode());
		stmt.setString(index++, roleGroup.getDescription());
		// SYSTEMUSER_ID and TIMESTAMP come from the sysUserID argument and the clock, never from
		// the object's own fields.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		
		if( createOperation == false )
			stmt.setLong(index, roleGroup.getID());
		
		int rows = stmt.executeUpdate();
		// Only an update that matched no row is an error (vendor code 1403); an insert's row count
		// is not checked.
		if((createOperation == false) && (rows == 0))
			throw new SQLException("", "", 1403);
			
		return id;
	}	
}
