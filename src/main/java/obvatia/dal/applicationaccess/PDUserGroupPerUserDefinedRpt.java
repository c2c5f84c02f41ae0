/*
 * Persists which user groups are linked to a user-defined report in USRGRPPERUSERDEFINEDRPT. The
 * report id acts as the parent, and each object's own id holds the user group id. The constructor
 * gives the PDPOChild base the insert, update and delete SQL, and create, store and remove bind
 * their parameters in the matching order on the statements they are given. loadAll reads the
 * groups of one report, and removeUserGroupPerUserDefinedRpt deletes one link directly.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.UserGroupPerUserDefinedRpt;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUserGroupPerUserDefinedRpt extends PDPOChild<UserGroupPerUserDefinedRpt>
{

	public PDUserGroupPerUserDefinedRpt()
	{
		super("insert into USRGRPPERUSERDEFINEDRPT "
				+ "(userdefinedrpt_id, usergroup_id, systemuser_id, timestamp) "
				+ "values (?, ?, ?, ?) ",

	"update USRGRPPERUSERDEFINEDRPT "
	+ "set systemuser_id = ?, timestamp = ? "
	+ "where userdefinedrpt_id = ? and usergroup_id = ? ",

	"delete from USRGRPPERUSERDEFINEDRPT where USERDEFINEDRPT_ID=? and USERGROUP_ID=? ");
		// Unlike the delete passed to super, this removes every group link of one report.
		REMOVE_ALL = "delete from USRGRPPERUSERDEFINEDRPT where userdefinedrpt_id = ? ";
	}

	@Override
	public List<UserGroupPerUserDefinedRpt> loadAll(long parentID) throws ServerArchipelException
{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;

		List<UserGroupPerUserDefinedRpt> objectList;
		try
		{
			stmtLoadAll = con.prepareStatement(getLoadAllStatement());
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();


			objectList = new ArrayList<UserGroupPerUserDefinedRpt>();
			while(rs.next())
			{
				// Column 2, the user group id, becomes the object's id; column 1 is not read
				// because it equals parentID. The object is then passed to genericLoadInfo with
				// UserGroup.class.
				UserGroupPerUserDefinedRpt group = new UserGroupPerUserDefinedRpt(rs.getLong(2));
				genericLoadInfo(group, UserGroup.class);

				group.setSystemUserID(rs.getLong(3));
				group.setTimestamp(rs.getTimestamp(4));
				objectList.add(group);
			}
			return objectList;
		}
		catch(SQLException sqle)
		{
			// Only SQLException is handled here, returning null if the handler returns. Any other
			// exception leaves the method after the finally block closes the result set and
			// statement.
			ExceptionHandlerServer.handle(sqle);
			return null;
		}
		finally
		{
			try
			{
				DbUtils.close(rs);
				if(stmtLoadAll != null)
					stmtLoadAll.close();
			}
			catch(SQLException sqle)
			{
				ExceptionHandlerServer.handle(sqle);
			}
		}
	}

	private String getLoadAllStatement()
	{
		StringBuilder stb=new StringBuilder(300);
		stb.append("select ");
		stb.append("usrgrpperuserdefinedrpt.userdefinedrpt_id, ");
		stb.append("usrgrpperuserdefinedrpt.usergroup_id, ");
		stb.append("usrgrpperuserdefinedrpt.systemuser_id, ");
		stb.append("usrgrpperuserdefinedrpt.timestamp ");
		stb.append(" from usrgrpperuserdefinedrpt where usrgrpperuserdefinedrpt.userdefinedrpt_id=?");
		return stb.toString();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, UserGroupPerUserDefinedRpt po, long sysUserID)	throws SQLException
	{
		UserGroupPerUserDefinedRpt group = po;
		Timestamp sysDate = Timestamp.valueOf(LocalDateTime.now());
		int i=1;

		// The order follows the insert columns: 1 the report id from parentID, 2 the user group id
		// from the object, 3 the system user and 4 the current time.
		stmt.setLong(i++, parentID);
		stmt.setLong(i++, group.getID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, sysDate);

		stmt.execute();
		// No key is generated for this link, so -1 is returned; the result of execute is not
		// checked.
		return -1;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, UserGroupPerUserDefinedRpt po, long sysUserID) throws SQLException
	{
		UserGroupPerUserDefinedRpt group = po;
		int i=1;

		// Update order is 1 system user and 2 current time, then the WHERE keys: 3 report id and 4
		// user group id. A zero row count throws with vendor code 1403.
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(i++, parentID);
		stmt.setLong(i++, group.getID());

		int rows = stmt.executeUpdate();
		if (rows == 0)
		{
			throw new SQLException("", "", 1403);
		}
	}

	public void removeUserGroupPerUserDefinedRpt(long parentID, long userGroupID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			// REMOVE is inherited statement text; parentID is bound first and userGroupID second.
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, parentID);
			stmt.setLong(2, userGroupID);

			stmt.execute();
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			try
			{
				DbUtils.close(stmt);
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}


	@Override
	protected long getParentID(PersistentObject po)
	{
		// The cast throws ClassCastException for any other type. The parent id returned is -1 and
		// is not taken from the object.
		UserGroupPerUserDefinedRpt group = (UserGroupPerUserDefinedRpt) po;

		return -1;
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, UserGroupPerUserDefinedRpt po) throws SQLException
	{
		UserGroupPerUserDefinedRpt group = po;
		// Binds 1 the report id and 2 the user group id, the order of the delete given to the
		// constructor.
		stmt.setLong(1, parentID);
		stmt.setLong(2, group.getID());

		stmt.execute();
	}
}
