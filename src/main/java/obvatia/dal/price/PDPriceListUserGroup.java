/*
 * Persists the link between a price list and a user group in PRICELISTUSERGROUP, holding a DB flag
 * and the user group ID. The constructor fills the SQL strings the base class runs. loadInfo,
 * create and store read or bind the columns in TABLE_FIELDS order, and getCollection reads the
 * matching rows in ID order through readDataIntoObject.
 */
package obvatia.dal.price;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.price.PriceListUserGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists PriceListUserGroup objects in PRICELISTUSERGROUP.
 */
@Repository
public class PDPriceListUserGroup extends PersistenceDelegate<PriceListUserGroup> {

	/**
	 * Five columns give five insert markers; STORE moves the ID to the last marker, the order
	 * createOrStore binds in.
	 */
	public PDPriceListUserGroup() {
		TABLENAME = "PRICELISTUSERGROUP";
		TABLENAME_ID = "PRICELISTUSERGROUP_ID";
		TABLE_FIELDS = "PRICELISTUSERGROUP_ID, DBFLAG, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PRICELISTUSERGROUP (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update PRICELISTUSERGROUP set DBFLAG = ?, USERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRICELISTUSERGROUP_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from PRICELISTUSERGROUP where PRICELISTUSERGROUP_ID = ?";
		REMOVE = "delete from PRICELISTUSERGROUP where PRICELISTUSERGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRICELISTUSERGROUP where PRICELISTUSERGROUP_ID = ? for update";
	}

	@Override
	public List<PriceListUserGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<PriceListUserGroup> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<PriceListUserGroup> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A null clause reads every link; rows come back in ID order.
			String sql = "select " + TABLE_FIELDS + " from PRICELISTUSERGROUP" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PRICELISTUSERGROUP_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID is column 1; readDataIntoObject reads the rest from column 2.
				PriceListUserGroup obj = new PriceListUserGroup(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, PriceListUserGroup obj, int idx) throws SQLException {
		String dbFlagStr = rs.getString(idx++);
		// NULL or empty DBFLAG reads as a blank, and only the first character is kept.
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		long userGroupID = rs.getLong(idx++);
		// wasNull must follow the getLong read directly, because getLong gives 0 for NULL; a
		// missing group becomes null, not a group with ID 0.
		obj.setUserGroup(rs.wasNull() ? null : new UserGroup(userGroupID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Entered with 2, it returns 6.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PriceListUserGroup obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PriceListUserGroup obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID raises an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, PriceListUserGroup obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// The next ID is drawn only when the object has none yet (0 or negative).
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "PRICELISTUSERGROUP"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, String.valueOf(obj.getDbFlag()));
		// A missing user group is written as NUMERIC NULL, which reads back as null.
		if (obj.getUserGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getUserGroup().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// One timestamp is used for both the row and the object.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			// An update that matches no row raises vendor code 1403.
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, PriceListUserGroup obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PriceListUserGroup obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Criteria can use ID, dbFlag and userGroup; other names give null.
		switch (property) {
			case "ID": return "PRICELISTUSERGROUP_ID";
			case "dbFlag": return "DBFLAG";
			case "userGroup": return "USERGROUP_ID";
			default: return null;
		}
	}

}
