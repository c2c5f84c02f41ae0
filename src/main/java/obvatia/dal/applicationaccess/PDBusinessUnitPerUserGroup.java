/*
 * Keeps the link rows between a user group and the business units its users may work in. Each row
 * is keyed by the pair USERGROUP_ID and BUSINESSUNIT_ID and has no id of its own. Each child
 * object carries only the business unit id, and create, store and remove receive the group id as
 * parentID along with statements built from the SQL the constructor hands to PDPOChild. Every
 * query helper reads a single numeric column through the private ids method on the transaction's
 * connection. loadAll and getAllBusinessUnitIdsForUserGroup share the same sorted query.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.BusinessUnitPerUserGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for BUSINESSUNITPERUSERGROUP rows: the business units (child objects, by the business
 * unit's id) that the users of a user group (the parent) may work in.
 */
@Repository
public class PDBusinessUnitPerUserGroup extends PDPOChild<BusinessUnitPerUserGroup> {

	public PDBusinessUnitPerUserGroup() {
		// Parameter orders differ per statement: the insert takes group then unit, the update's
		// key is group then unit after the two audit values, and the delete takes unit then group.
		// create, store and remove bind in exactly these orders.
		super("insert into BUSINESSUNITSPERUSERGROUP (USERGROUP_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				"update BUSINESSUNITSPERUSERGROUP set SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERGROUP_ID = ? and BUSINESSUNIT_ID = ?",
				"delete from BUSINESSUNITSPERUSERGROUP where BUSINESSUNIT_ID = ? and USERGROUP_ID = ?");
		// Removes every link of one group, bound with the group id alone.
		REMOVE_ALL = "delete from BUSINESSUNITSPERUSERGROUP where USERGROUP_ID = ?";
	}

	@Override
	public List<BusinessUnitPerUserGroup> loadAll(long userGroupID) throws ServerArchipelException {
		List<BusinessUnitPerUserGroup> list = new ArrayList<>();
		// Children are built from the unit ids alone, in ascending order; the writer and timestamp
		// columns are not loaded.
		for (long id : ids("select BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP where USERGROUP_ID = ? order by BUSINESSUNIT_ID", userGroupID)) {
			list.add(new BusinessUnitPerUserGroup(id));
		}
		return list;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, BusinessUnitPerUserGroup po, long sysUserID) throws Exception {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		// The key is not generated: the returned id is simply the business unit id taken from po,
		// and no duplicate check is made here.
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, BusinessUnitPerUserGroup po, long sysUserID) throws Exception {
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(3, parentID);
		stmt.setLong(4, po.getID());
		// No updated row means the pair is absent; this is reported as an SQLException with vendor
		// code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, BusinessUnitPerUserGroup po) throws SQLException {
		stmt.setLong(1, po.getID());
		stmt.setLong(2, parentID);
		// A count below 1 means the pair did not exist; unit and group are bound in the delete's
		// order.
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The group is not held by the child: a single row is stored through storeAll with its group. */
	@Override
	protected long getParentID(PersistentObject po) {
		return -1;
	}

	/**
	 * Collects column 1 of each row as a long, with params bound by setObject from index 1.
	 * Failures go to ExceptionHandlerServer, and when it returns, the ids gathered so far are
	 * returned.
	 */
	private List<Long> ids(String sql, Object... params) throws ServerArchipelException {
		List<Long> ids = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ids;
	}

	public ArrayList<Long> getAllBusinessUnitIdsForUserGroup(long userGroupID) throws ServerArchipelException {
		// The result is copied into an ArrayList to match the declared return type.
		return new ArrayList<>(ids("select BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP where USERGROUP_ID = ? order by BUSINESSUNIT_ID", userGroupID));
	}

	public int getNrOfBUPerUserGroup(long userGroupID) throws ServerArchipelException {
		// Counts by loading every id rather than with a count query; the result is 0 when the
		// group has no units.
		return getAllBusinessUnitIdsForUserGroup(userGroupID).size();
	}

	public boolean isExistingRecord(long businessUnitID, long userGroupID) throws ServerArchipelException {
		return !ids("select BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP where BUSINESSUNIT_ID = ? and USERGROUP_ID = ?", businessUnitID,
				userGroupID).isEmpty();
	}

	public boolean existsBusinessUnitDefinedForUserGroupAndPlant(long userGroupID, long plantID) throws ServerArchipelException {
		// The join to BUSINESSUNIT filters by plant, so this is true when at least one of the
		// group's units belongs to the plant.
		return !ids("select B.BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP B, BUSINESSUNIT BU where B.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
				+ "and B.USERGROUP_ID = ? and BU.PLANT_ID = ?", userGroupID, plantID).isEmpty();
	}

	/** True when the user's group may work in the business unit. */
	public boolean isBusinessUnitDefinedForUser(long systemUserID, long businessUnitID) throws ServerArchipelException {
		// The join through SYSTEMUSER.USERGROUP_ID gives false when the user has no group, because
		// NULL never equals, and also when the unit is outside the group.
		return !ids("select B.BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP B, SYSTEMUSER S where B.USERGROUP_ID = S.USERGROUP_ID "
				+ "and S.SYSTEMUSER_ID = ? and B.BUSINESSUNIT_ID = ?", systemUserID, businessUnitID).isEmpty();
	}

	/** The first (lowest id) business unit of the user's group, or null. */
	public BusinessUnit getFirstBusinessUnitForSystemUser(long systemUserID) throws ServerArchipelException {
		List<Long> ids = ids("select B.BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP B, SYSTEMUSER S where B.USERGROUP_ID = S.USERGROUP_ID "
				+ "and S.SYSTEMUSER_ID = ? order by B.BUSINESSUNIT_ID", systemUserID);
		// The lowest id wins because of the order by: ids 7 and 12 give a BusinessUnit built from
		// 7.
		return ids.isEmpty() ? null : new BusinessUnit(ids.get(0));
	}

	public void removeBusinessUnitPerUserGroup(long userGroupID, long businessUnitID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Reuses the delete held in REMOVE, binding unit then group to match its where clause.
			// Unlike remove, zero deleted rows is not an error here, and failures go to
			// ExceptionHandlerServer.
			stmt = Transaction.getConnection().prepareStatement(REMOVE);
			stmt.setLong(1, businessUnitID);
			stmt.setLong(2, userGroupID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
