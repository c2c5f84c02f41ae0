/*
 * Maps SoilCount objects to rows of SOILCOUNT and back, using the statements the constructor sets
 * for the base PersistenceDelegate. Reads go through getCollectionWhere, which builds a select
 * ordered by ID and hands each row to readDataIntoObject from column 2 on. Inserts and updates
 * share createOrStore, which binds the fields in the order the CREATE and STORE texts expect.
 * getOrCreateSoilCountForBagTagScan looks up a count by bag tag and distribution point, and
 * inserts one by direct SQL when none exists. All statements run on the connection from
 * Transaction.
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
import obvatia.bl.billing.SoilBagTag;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.customer.DistributionPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists SoilCount objects in SOILCOUNT.
 */
@Repository
public class PDSoilCount extends PersistenceDelegate<SoilCount> {

	public PDSoilCount() {
		// The column order of TABLE_FIELDS fixes three things: the marker order of CREATE, the
		// read order in readDataIntoObject and the bind order in createOrStore. The 6 passed to
		// getParams is its column count, so a new column means changing all of these together.
		TABLENAME = "SOILCOUNT";
		TABLENAME_ID = "SOILCOUNT_ID";
		TABLE_FIELDS = "SOILCOUNT_ID, COUNTDATE, DISTRIBUTIONPOINT_LINK_ID, BAGTAG_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SOILCOUNT (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		// STORE puts the ID marker last, after the five data columns, which is why createOrStore
		// binds the ID first on insert but last on update.
		STORE = "update SOILCOUNT set COUNTDATE = ?, DISTRIBUTIONPOINT_LINK_ID = ?, BAGTAG_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILCOUNT_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from SOILCOUNT where SOILCOUNT_ID = ?";
		REMOVE = "delete from SOILCOUNT where SOILCOUNT_ID = ?";
		// Locks the row and reads the user and time of its last change.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SOILCOUNT where SOILCOUNT_ID = ? for update";
	}

	@Override
	public List<SoilCount> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<SoilCount> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<SoilCount> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by SOILCOUNT_ID keeps results stable, so a caller that takes the first
			// match gets the lowest ID.
			String sql = "select " + TABLE_FIELDS + " from SOILCOUNT" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by SOILCOUNT_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Without a where clause the criteria are ignored, even when given.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, passed to the constructor; the other columns are read from
				// index 2 on.
				SoilCount obj = new SoilCount(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Result set and statement are closed whether the loop finished or failed.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, SoilCount obj, int idx) throws SQLException {
		obj.setCountDate(rs.getDate(idx++));
		// getLong returns 0 for SQL NULL, so wasNull is checked right after it to tell a missing
		// link (null object) from ID 0; the linked object holds only its ID and is not loaded.
		long distributionPointID = rs.getLong(idx++);
		obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
		long bagTagID = rs.getLong(idx++);
		obj.setBagTag(rs.wasNull() ? null : new SoilBagTag(bagTagID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SoilCount obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoilCount obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// When no row has the ID, an SQLException with vendor code 1403 is thrown rather than
			// leaving the object half filled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Example on insert: ID at 1, COUNTDATE 2, distribution point 3, bag tag 4, user 5, timestamp
	 * 6; on update the same data take markers 1 to 5 and the ID takes 6.
	 */
	private long createOrStore(PreparedStatement stmt, SoilCount obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of 0 or below gets the next one from getTableNextID; a positive ID already on
			// the object is inserted as it stands.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "SOILCOUNT"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setDate(idx++, obj.getCountDate());
		// Absent links are written as NUMERIC NULL, matching the wasNull reads in
		// readDataIntoObject.
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDistributionPoint().getID());
		}
		if (obj.getBagTag() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getBagTag().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// One timestamp value is written to the row and, after success, to the object, so the two
		// agree.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row, for example because the row was deleted, throws
		// SQLException 1403; an insert skips this check.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object's user and timestamp change only after executeUpdate has succeeded.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, SoilCount obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SoilCount obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these properties map to columns; any other name returns null, and a null name
		// throws NullPointerException from the switch.
		switch (property) {
			case "ID": return "SOILCOUNT_ID";
			case "countDate": return "COUNTDATE";
			case "distributionPoint": return "DISTRIBUTIONPOINT_LINK_ID";
			case "bagTag": return "BAGTAG_ID";
			default: return null;
		}
	}

	/**
	 * Adds one criteria condition per value, in the order given, matching the markers of the where
	 * clause one for one; callers pass a value twice when two markers need it.
	 */
	private List<SoilCount> rowsWhere(String where, Object... values) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		for (Object value : values) {
			sc.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, sc);
	}


	/** The soil count of the bag tag at the distribution point, created (dated today) when there is none. */
	public SoilCount getOrCreateSoilCountForBagTagScan(long bagTagID, long distributionPointID) throws ServerArchipelException {
		// Only the first match is used, which is the lowest SOILCOUNT_ID given the ordering in
		// getCollectionWhere.
		List<SoilCount> found = rowsWhere("BAGTAG_ID = ? and DISTRIBUTIONPOINT_LINK_ID = ?", bagTagID, distributionPointID);
		if (!found.isEmpty()) {
			return found.get(0);
		}
		// The new ID comes from the sequence SEQ_SOILCOUNT, not from getTableNextID as in
		// createOrStore. The row is inserted by direct SQL with the current user.
		long id = getSequenceNextVal("SEQ_SOILCOUNT");
		DbUtils.update("insert into SOILCOUNT (SOILCOUNT_ID, COUNTDATE, DISTRIBUTIONPOINT_LINK_ID, BAGTAG_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)", id,
				java.sql.Date.valueOf(java.time.LocalDate.now()), distributionPointID, bagTagID, getSysUserID(), new Timestamp(System.currentTimeMillis()));
		SoilCount soilCount = new SoilCount(id);
		// Reloading fills the new object from the stored row, so the returned count carries
		// exactly the database values.
		load(soilCount);
		return soilCount;
	}
}
