/*
 * Maps RepairTypesPerBU objects to REPAIRTYPESPERBU rows and back. The constructor fixes the CRUD
 * statements that the inherited PersistenceDelegate prepares, and create, store and loadInfo fill
 * them through the shared bind and read helpers, whose column order must stay that of FIELDS.
 * Collection reads go through query, which binds selection criteria before any extra parameters.
 * The per-unit methods count, list, save and delete a unit's links. loadRepairTypes turns those
 * links into the repair types the session's current business unit may use, and gives all types
 * when the unit has no links.
 */
package obvatia.dal.scan;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.RepairTypesPerBU;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for REPAIRTYPESPERBU: the repair types that a business unit offers; a unit without rows offers all. */
@Repository
public class PDRepairTypesPerBU extends PersistenceDelegate<RepairTypesPerBU> {

	/**
	 * Column order here is the order in which bind writes and read reads, so adding a column means
	 * changing both helpers, the STORE text and the placeholder count.
	 */
	static final String FIELDS = "BUSINESSUNIT_ID, REPAIRTYPE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDRepairTypesPerBU() {
		// Five placeholders: the id plus the four FIELDS columns.
		CREATE = "insert into REPAIRTYPESPERBU (REPAIRTYPESPERBU_ID, " + FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update REPAIRTYPESPERBU set BUSINESSUNIT_ID = ?, REPAIRTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REPAIRTYPESPERBU_ID = ?";
		LOAD = "select REPAIRTYPESPERBU_ID, " + FIELDS + " from REPAIRTYPESPERBU where REPAIRTYPESPERBU_ID = ?";
		REMOVE = "delete from REPAIRTYPESPERBU where REPAIRTYPESPERBU_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, RepairTypesPerBU po, long sysUserID) throws Exception {
		// The id is drawn for the table on the transaction's connection before the insert, and it
		// is set on the object only after the insert has returned.
		long id = getTableNextID(Transaction.getConnection(), "REPAIRTYPESPERBU");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RepairTypesPerBU po, long sysUserID) throws Exception {
		// STORE lists the four field columns first and the id last, so the id goes to the index
		// after the fields, here 5.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// When no row matches, the store is a failure: storing a link that was removed or never
		// created raises an SQLException with vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, RepairTypesPerBU po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getBusinessUnit()));
		stmt.setObject(idx++, DbUtils.idOf(po.getRepairType()));
		stmt.setLong(idx++, sysUserID);
		// SYSTEMUSER_ID and TIMESTAMP are always the caller's user and the current server time,
		// whatever the object holds.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, RepairTypesPerBU po) throws SQLException {
		// getLong yields 0 for SQL NULL, so wasNull decides between no business unit (null) and a
		// real id.
		long businessUnitID = rs.getLong(idx++);
		po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
		long repairTypeID = rs.getLong(idx++);
		po.setRepairType(rs.wasNull() ? null : new RepairType(repairTypeID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RepairTypesPerBU po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id, which is already known, so reading starts at column 2.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<RepairTypesPerBU> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select REPAIRTYPESPERBU_ID, " + FIELDS + " from REPAIRTYPESPERBU" + (where == null ? "" : " where " + where) + " order by REPAIRTYPESPERBU_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<RepairTypesPerBU> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<RepairTypesPerBU> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria placeholders come first in the statement text, so with two conditions the
			// extra params are bound from index 3. Without a where clause nothing of the criteria
			// is bound, and params start at 1.
			int start = 1;
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				RepairTypesPerBU po = new RepairTypesPerBU(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Any failure, including one while binding, goes to the server exception handler; the
			// statement and result set are closed either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The number of repair types that the business unit offers. */
	public int getNoOfRepairTypesPerBU(long businessUnitID) throws ServerArchipelException {
		// The count is 0 when the unit has no links, which loadRepairTypes reads as all types
		// allowed.
		return (int) DbUtils.queryLong(0L, "select count(*) from REPAIRTYPESPERBU where BUSINESSUNIT_ID = ?", businessUnitID);
	}

	/** The repair types that the business unit offers. */
	public List<RepairTypesPerBU> loadAll(long businessUnitID) throws ServerArchipelException {
		return query("select REPAIRTYPESPERBU_ID, " + FIELDS + " from REPAIRTYPESPERBU where BUSINESSUNIT_ID = ? order by REPAIRTYPESPERBU_ID", null, businessUnitID);
	}

	/** Stores the business unit's repair types: a row without id is created, one with an id is stored. */
	public void storeAll(long businessUnitID, List<RepairTypesPerBU> all) throws ServerArchipelException {
		for (RepairTypesPerBU rt : all) {
			// Every entry is pointed at the given unit before saving, so an entry that belonged to
			// another unit is moved to this one.
			rt.setBusinessUnit(new BusinessUnit(businessUnitID));
			// An id of 0 or below marks an entry that was never created.
			if (rt.getID() > 0) {
				store(rt);
			} else {
				create(rt);
			}
		}
	}

	/** Removes the repair type from the business unit. */
	public void removeRepairTypesPerBU(long businessUnitID, long repairTypeID) throws ServerArchipelException {
		// Deletes every link between the unit and the type, duplicates included; when nothing
		// matches, nothing is deleted and no error is raised.
		DbUtils.update("delete from REPAIRTYPESPERBU where BUSINESSUNIT_ID = ? and REPAIRTYPE_ID = ?", businessUnitID, repairTypeID);
	}

	/**
	 * The active repair types for customer-owned or rented items (REPAIRTYPE.CUSTOMEROWNED) that the
	 * current business unit offers (all when it has no rows).
	 */
	public List<RepairType> loadRepairTypes(boolean customerOwned, long customerID) throws ServerArchipelException {
		// The unit is always the session's current business unit, not one passed in.
		long buID = getSession().getCurrentBusinessUnit().getID();
		List<RepairType> result = new ArrayList<>();
		// Example: unit 7 without links gets every active type with the matching CUSTOMEROWNED
		// flag. With links to types 3 and 5 it gets at most those two, and each only if it is
		// active and matches the flag.
		for (Long id : DbUtils.queryLongs("select RT.REPAIRTYPE_ID from REPAIRTYPE RT where RT.ACTIVE = 'Y' and RT.CUSTOMEROWNED = ?"
				+ " and (not exists (select 1 from REPAIRTYPESPERBU B where B.BUSINESSUNIT_ID = ?) or exists (select 1 from REPAIRTYPESPERBU B where B.BUSINESSUNIT_ID = ? and B.REPAIRTYPE_ID = RT.REPAIRTYPE_ID))"
				+ " order by RT.REPAIRTYPE_ID", customerOwned ? "Y" : "N", buID, buID)) {
			result.add(new RepairType(id));
		}
		return result;
	}
}
