/*
 * Maps CityCounty objects to rows of CITYCOUNTY and back through JDBC, with every SQL statement
 * built once in the constructor. Reads go through getCollectionWhere or loadInfo, and both hand
 * the row to readDataIntoObject starting at column 2, so that method's column order must follow
 * TABLE_FIELDS. Writes go through createOrStore. It binds the same columns in CREATE order for
 * inserts and STORE order for updates, then stamps the object with the user and time it wrote.
 * loadAllCities and loadAllCounties filter by state and TYPE through getCollection.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.States;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists CityCounty objects in CITYCOUNTY.
 */
@Repository
public class PDCityCounty extends PersistenceDelegate<CityCounty> {

	public PDCityCounty() {
		// Every statement below is derived from TABLE_FIELDS. A new column has to be added here,
		// to the getParams count, to STORE, to readDataIntoObject, to createOrStore and to
		// getDBColumnByProperty, all together.
		TABLENAME = "CITYCOUNTY";
		TABLENAME_ID = "CITYCOUNTY_ID";
		TABLE_FIELDS = "CITYCOUNTY_ID, CODE, NAME, TYPE, STATES_ID, ACTIVE, DBFLAG, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CITYCOUNTY (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update CITYCOUNTY set CODE = ?, NAME = ?, TYPE = ?, STATES_ID = ?, ACTIVE = ?, DBFLAG = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CITYCOUNTY_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from CITYCOUNTY where CITYCOUNTY_ID = ?";
		REMOVE = "delete from CITYCOUNTY where CITYCOUNTY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CITYCOUNTY where CITYCOUNTY_ID = ? for update";
	}

	@Override
	public List<CityCounty> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// getSQLWhere turns the criteria into a where clause whose markers doBindVariables fills
		// later; a null clause selects every row.
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<CityCounty> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<CityCounty> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows come back ordered by ID, so a caller that takes the first match gets the lowest
			// ID.
			String sql = "select " + TABLE_FIELDS + " from CITYCOUNTY" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CITYCOUNTY_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CityCounty obj = new CityCounty(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// The result set and statement are closed in finally either way; if handle returns,
			// the rows read before the failure are still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, CityCounty obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setName(rs.getString(idx++));
		obj.setType(rs.getInt(idx++));
		// getLong gives 0 for SQL NULL, so wasNull, checked right after it, decides between no
		// state and a States with that ID.
		long statesID = rs.getLong(idx++);
		obj.setStates(rs.wasNull() ? null : new States(statesID));
		// Only the exact string "Y" reads as active; "N", null or any other value reads as
		// inactive.
		obj.setActive("Y".equals(rs.getString(idx++)));
		String dbFlagStr = rs.getString(idx++);
		// A null or empty DBFLAG becomes a blank character; otherwise only the first character is
		// kept.
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CityCounty obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CityCounty obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises SQLException instead of leaving the object half filled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Inserts bind in CREATE order (ID at 1, CODE at 2, TIMESTAMP at 9). Updates bind in STORE
	 * order (CODE at 1, TIMESTAMP at 8, ID at 9 for the where clause).
	 */
	private long createOrStore(PreparedStatement stmt, CityCounty obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of 0 or less gets the next table ID before the insert; a positive ID is
			// inserted as given.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "CITYCOUNTY"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getName());
		stmt.setInt(idx++, obj.getType());
		if (obj.getStates() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getStates().getID());
		}
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setString(idx++, String.valueOf(obj.getDbFlag()));
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update checks the count. Zero rows means no row has that ID, and this is
		// reported the same way as a failed load.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object takes the user and time only after the statement has run without error.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, CityCounty obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CityCounty obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "CITYCOUNTY_ID";
			case "code": return "CODE";
			case "name": return "NAME";
			case "type": return "TYPE";
			case "states": return "STATES_ID";
			case "active": return "ACTIVE";
			case "dbFlag": return "DBFLAG";
			// Unknown properties map to no column; a null property throws NullPointerException
			// from the switch.
			default: return null;
		}
	}

	/** The cities (type 1) of a state. */
	public List<CityCounty> loadAllCities(long statesID) throws ServerArchipelException {
		return loadAllOfType(statesID, 1);
	}

	/** The counties (type 2) of a state. */
	public List<CityCounty> loadAllCounties(long statesID) throws ServerArchipelException {
		return loadAllOfType(statesID, 2);
	}

	/**
	 * Both conditions are combined by getSQLWhere, so the result holds only rows of that state and
	 * type, ordered by ID.
	 */
	private List<CityCounty> loadAllOfType(long statesID, int type) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("STATES_ID", 1, statesID, 9);
		sc.addCondition("TYPE", 1, type, 9);
		return getCollection(sc);
	}
}
