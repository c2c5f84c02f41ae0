/*
 * Stores department rooms in DEPARTMENTROOM and lists them for a department or a customer.
 * Single-row work uses the inherited CREATE/STORE/LOAD/REMOVE flow, binding and reading in the
 * column order of those strings; lists go through query, which runs any select of LOAD's columns.
 * loadRooms reuses LOAD by swapping its key condition for a department filter, so LOAD's column
 * list and read must stay in step. getDepartmentRoomsForWeb builds its own rows with a resident
 * count per room.
 */
package obvatia.dal.pwb;

import obvatia.bl.customer.Department;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.util.List;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.pwb.DepartmentRoomWeb;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for DEPARTMENTROOM. */
@Repository
public class PDDepartmentRoom extends PersistenceDelegate<DepartmentRoom> {

	public PDDepartmentRoom() {
		CREATE = "insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, DEPARTMENT_ID, ROOMNUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update DEPARTMENTROOM set DEPARTMENT_ID = ?, ROOMNUMBER = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEPARTMENTROOM_ID = ?";
		LOAD = "select DEPARTMENTROOM_ID, DEPARTMENT_ID, ROOMNUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from DEPARTMENTROOM where DEPARTMENTROOM_ID = ?";
		REMOVE = "delete from DEPARTMENTROOM where DEPARTMENTROOM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, DepartmentRoom po, long sysUserID) throws Exception {
		// The new key comes from getTableNextID and is set on po before binding, so the caller
		// holds the ID after create.
		long id = getTableNextID(Transaction.getConnection(), "DEPARTMENTROOM");
		po.setID(id);
		// A room with no department gets a NULL DEPARTMENT_ID; ACTIVE is written as 'Y' or 'N'.
		DbUtils.bind(stmt, id,
			po.getDepartment() != null ? (Object) po.getDepartment().getID() : null,
			po.getRoomNumber(),
			po.isActive() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DepartmentRoom po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getDepartment() != null ? (Object) po.getDepartment().getID() : null,
			po.getRoomNumber(),
			po.isActive() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No updated row means the ID does not exist; raised as an SQLException with vendor code
		// 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DepartmentRoom po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, DepartmentRoom po) throws SQLException {
		// getObject tells a NULL department from an ID, so a room without one gets null instead of
		// a Department with ID 0.
		po.setDepartment(rs.getObject(2) != null ? new Department(rs.getLong(2)) : null);
		po.setRoomNumber(rs.getString(3));
		po.setActive("Y".equals(rs.getString(4)));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<DepartmentRoom> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select DEPARTMENTROOM_ID, DEPARTMENT_ID, ROOMNUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from DEPARTMENTROOM" + (where != null ? " where " + where : "") + " order by DEPARTMENTROOM_ID", sc);
	}

	/** The rows of a select of all columns of DEPARTMENTROOM (in the order of LOAD), the criteria bound when given. */
	private List<DepartmentRoom> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<DepartmentRoom> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Positional params fill indexes 1 to n and criteria start at n + 1; loadRooms passes
			// a null sc, so only its department ID is bound.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DepartmentRoom po = new DepartmentRoom(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


	public List<DepartmentRoom> loadAllDepartmentRoomsForClientType(long departmentID, int clienttype, boolean onlyActive) throws ServerArchipelException {
		// The rooms of the department; for residents (client type 1) only rooms can be chosen, so all are listed either way.
		return loadRooms(departmentID, onlyActive);
	}

	public List<DepartmentRoom> loadAll(long departmentID) throws ServerArchipelException {
		return loadRooms(departmentID, false);
	}

	public DepartmentRoom getDepartmentRoomDetails(long departmentRoomID) throws ServerArchipelException {
		DepartmentRoom room = new DepartmentRoom(departmentRoomID);
		// Only the ID is set beforehand; the inherited load fills the rest through loadInfo.
		load(room);
		return room;
	}

	public void storeAll(long depID, List<DepartmentRoom> allDepartmentRooms) throws ServerArchipelException {
		// The department's rooms: new ones (no ID yet) are created, the others stored.
		if (allDepartmentRooms == null) {
			return;
		}
		for (DepartmentRoom room : allDepartmentRooms) {
			room.setDepartment(new Department(depID));
			// An ID of 0 or less marks a new room; every room is first attached to depID, so new
			// and existing rooms alike end up in that department.
			if (room.getID() <= 0) {
				create(room);
			} else {
				store(room);
			}
		}
	}

	public List<DepartmentRoomWeb> getDepartmentRoomsForWeb(long customerID, long departmentID, int status, boolean activeOnly) throws ServerArchipelException {
		// The rooms of the customer's department (all departments when departmentID <= 0) with their number of residents;
		// status 1 only the occupied rooms, 2 only the free ones.
		List<DepartmentRoomWeb> result = new ArrayList<>();
		// departmentID is bound twice: with 0, "? <= 0" is true and all the customer's departments
		// are listed; with 12, only department 12.
		for (Object[] row : DbUtils.queryRows("select DR.DEPARTMENTROOM_ID, DR.DEPARTMENT_ID, DR.ROOMNUMBER, DR.ACTIVE, "
				+ "(select count(*) from CLIENTRESIDENT CR where CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID) from DEPARTMENTROOM DR "
				+ "join DEPARTMENT D on D.DEPARTMENT_ID = DR.DEPARTMENT_ID where D.CUSTOMER_ID = ? and (? <= 0 or D.DEPARTMENT_ID = ?)"
				+ (activeOnly ? " and DR.ACTIVE = 'Y'" : "") + " order by D.DEPARTMENTNUMBER, DR.ROOMNUMBER", customerID, departmentID, departmentID)) {
			// Column 5 is the subquery count of CLIENTRESIDENT rows for the room, read through
			// Number so whichever numeric type the driver returns works.
			int residents = ((Number) row[4]).intValue();
			// Example: with status 1 a room with 0 residents is skipped, with status 2 a room with
			// 3 residents is; any other status keeps every room.
			if ((status == 1 && residents == 0) || (status == 2 && residents > 0)) {
				continue;
			}
			DepartmentRoomWeb room = new DepartmentRoomWeb();
			room.setId(((Number) row[0]).longValue());
			room.setDepartmentID(((Number) row[1]).longValue());
			room.setRoomNumber((String) row[2]);
			room.setActive("Y".equals(row[3]));
			room.setNumberOfResidents(residents);
			result.add(room);
		}
		return result;
	}

	public boolean existsClientResident(long roomID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from CLIENTRESIDENT where DEPARTMENTROOM_ID = ?", roomID) > 0;
	}

	public List<DepartmentRoom> getDepartmentRoomsByDepartment(long departmentID) throws ServerArchipelException {
		return loadRooms(departmentID, true);
	}

	private List<DepartmentRoom> loadRooms(long departmentID, boolean onlyActive) throws ServerArchipelException {
		// With onlyActive true the clause becomes "where DEPARTMENT_ID = ? and ACTIVE = 'Y' order
		// by ROOMNUMBER"; the replace only works while LOAD holds the exact text "where
		// DEPARTMENTROOM_ID = ?".
		return query(LOAD.replace("where DEPARTMENTROOM_ID = ?", "where DEPARTMENT_ID = ?" + (onlyActive ? " and ACTIVE = 'Y'" : "") + " order by ROOMNUMBER"),
				null, departmentID);
	}
}
