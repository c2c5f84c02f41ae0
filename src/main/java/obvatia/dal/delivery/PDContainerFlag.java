/*
 * Persists flags attached to a container as rows of CONTAINERFLAG, keyed by container ID and flag
 * ID together. The constructor passes the insert, update and delete SQL to the parent-child base
 * class. create and store receive a ready-prepared statement and share one binder that orders
 * parameters to match it, and the container ID serves as the parent key.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.ContainerFlag;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContainerFlag extends PDPOChild<ContainerFlag> {

	public PDContainerFlag() {
		super("insert into CONTAINERFLAG (CONTAINER_ID, FLAG_ID, FLAGSTARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
				"update CONTAINERFLAG set FLAGSTARTDATE = ?, FREETEXTITEM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CONTAINER_ID = ? and FLAG_ID = ?",
				"delete from CONTAINERFLAG where CONTAINER_ID = ? and FLAG_ID = ?");
		LOAD = "select FLAGSTARTDATE, FREETEXTITEM, SYSTEMUSER_ID, TIMESTAMP "
				+ " from CONTAINERFLAG where CONTAINER_ID = ? ";
	}

	@Override
	public List<ContainerFlag> loadAll(long parentId) throws ServerArchipelException {
		// Returns an empty list for any parentId without running a query.
		return Collections.emptyList();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContainerFlag po, long sysUserID) throws Exception {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContainerFlag po, long sysUserID) throws Exception {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	private static long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID,
			boolean createOperation) throws SQLException {
		ContainerFlag containerFlag = (ContainerFlag) po;
		// Insert puts the two keys first and update puts them last in its where clause: on create,
		// 1 is CONTAINER_ID, 2 is FLAG_ID and the start date through timestamp fill 3 to 6; on
		// store, the start date is 1, the timestamp 4, and the keys 5 and 6.
		int idx = 1;
		if (createOperation) {
			stmt.setLong(idx++, parentID);
			stmt.setLong(idx++, containerFlag.getID());
		}
		stmt.setDate(idx++, containerFlag.getFlagStartDate());
		stmt.setString(idx++, containerFlag.getFreeTextItem());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, parentID);
			stmt.setLong(idx, containerFlag.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row raises an SQLException with vendor code 1403; the row
		// count of an insert is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}

		return containerFlag.getID();
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ContainerFlag containerflag = (ContainerFlag) po;
		return containerflag.getContainerID();
	}

}
