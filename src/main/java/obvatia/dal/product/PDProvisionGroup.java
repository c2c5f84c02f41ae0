/*
 * Maps ProvisionGroup objects to rows of the PROVISIONGROUP table using plain JDBC. The
 * constructor fills the inherited CREATE, STORE, REMOVE, LOAD and LOCK_AND_GET_UPD_INFO statements
 * from the private SQL builders. getCollection, loadInfo, create and store bind and read columns
 * in the order those strings list them. All work uses the connection from
 * Transaction.getConnection(), and the active flag is kept in the database as 'Y' or 'N'.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProvisionGroup;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDProvisionGroup extends PersistenceDelegate<ProvisionGroup> {


	public PDProvisionGroup() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Runs the select-all query, optionally filtered by the WHERE text derived from the criteria,
	 * and always sorts by code. Variables are bound only when a WHERE clause was produced, because
	 * without one the statement has no placeholders. Exceptions go to
	 * ExceptionHandlerServer.handle, and the result set and statement are closed on every path.
	 */
	public List<ProvisionGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProvisionGroup> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The select-all string ends in a space, and that space is what separates the
				// table name from WHERE here.
				sqlStatement = sqlStatement.concat("WHERE " + sqlWhere);
			}
			sqlStatement = sqlStatement.concat(" ORDER BY PROVISIONGROUP.CODE");
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<ProvisionGroup>(rs.getFetchSize());
			while (rs.next()) {
				// Column 1 is the ID, so the remaining fields are read from column 2 on: CODE,
				// DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP.
				long id = rs.getLong(1);
				int index = 1;
				index++;
				ProvisionGroup provisiongroup = new ProvisionGroup(id);
				provisiongroup.setCode(rs.getString(index++));
				provisiongroup.setDescription(rs.getString(index++));
				// Only the exact string 'Y' means active; 'N', any other value or SQL NULL gives
				// false.
				provisiongroup.setActive("Y".equals(rs.getString(index++)));
				provisiongroup.setSystemUserID(rs.getLong(index++));
				provisiongroup.setTimestamp(rs.getTimestamp(index++));
				al.add(provisiongroup);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}



	/**
	 * Binds the object's ID into the single placeholder of the LOAD query and copies the row's
	 * fields onto that same object. If no row exists, it throws an SQLException with vendor code
	 * 1403 before changing any field.
	 */
	public void loadInfo(PreparedStatement stmt, ProvisionGroup po) throws Exception {
		int index = 1;
		ProvisionGroup provisiongroup = po;
		ResultSet rs = null;
		try {
			stmt.setLong(1, provisiongroup.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			index = 2;
			provisiongroup.setCode(rs.getString(index++));
			provisiongroup.setDescription(rs.getString(index++));
			provisiongroup.setActive("Y".equals(rs.getString(index++)));
			provisiongroup.setSystemUserID(rs.getLong(index++));
			provisiongroup.setTimestamp(rs.getTimestamp(index++));
			
		}
		finally {
			DbUtils.close(rs);
    	}
    }


	/**
	 * Maps a criteria property name to its qualified column. Only "code" and "active" are known;
	 * any other name throws IllegalArgumentException, and a null name throws NullPointerException.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("code")) {
			return "PROVISIONGROUP.CODE";
		}
		else if (property.equals("active")) {
			return "PROVISIONGROUP.ACTIVE";
		}
		else {
			throw new IllegalArgumentException("Wrong column property " + property);
		}
	}

	/**
	 * Shared body of create and store. For create, a new ID is fetched and bound at 1, so code,
	 * description, active, user and time land at 2 to 6, matching the six insert placeholders. For
	 * store, nothing is bound first: those five land at 1 to 5 and the ID at 6, matching the
	 * update's WHERE. Returns the new ID on create and 0 on store.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		ProvisionGroup provisiongroup = (ProvisionGroup)po;
		if (createOperation) {
    	    try {
        		id = this.getTableNextID(Transaction.getConnection(), "PROVISIONGROUP" );
        	}
            catch (Exception ex) {
            	// A failure to get the next ID is rethrown as an SQLException with a localized
            	// message, keeping the original exception as its cause.
            	throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"), ex);
        	}
        	provisiongroup.setID(id);
			stmt.setLong(1, provisiongroup.getID());
			index++;
		}
	stmt.setString(index++, provisiongroup.getCode());
	stmt.setString(index++, provisiongroup.getDescription());
	stmt.setString(index++, provisiongroup.isActive()?"Y":"N");
	stmt.setLong(index++, sysUserID);
	// The timestamp comes from the application server's clock, not the database's.
	stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row means no record has this ID; it is reported with the same
		// 1403 code that loadInfo uses.
		if (!createOperation && rows == 0) {
		    throw new SQLException("", "", 1403);
		}
		return id;
	}


	public long create(PreparedStatement stmt, ProvisionGroup po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}


	public void store(PreparedStatement stmt, ProvisionGroup po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}


	private static String getSQLSelectAll() {
		return "select PROVISIONGROUP_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from PROVISIONGROUP ";
	}


	private static String getSQLSelectOneRecord() {
		return "select PROVISIONGROUP_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from PROVISIONGROUP where PROVISIONGROUP_ID = ?";
	}


	private static String getSQLInsert() {
		return "insert into PROVISIONGROUP (PROVISIONGROUP_ID, CODE, DESCRIPTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(6) + " )";
	}


	private static String getSQLUpdate() {
		return "update PROVISIONGROUP set CODE = ?, DESCRIPTION = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where PROVISIONGROUP_ID = ? ";
	}


	private static String getSQLDelete() {
		return "delete from PROVISIONGROUP where PROVISIONGROUP_ID = ? ";
	}


	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from PROVISIONGROUP where PROVISIONGROUP_ID = ? for update ";
	}


}
