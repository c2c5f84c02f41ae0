/*
 * Persists flexible storage locations, each tied to a plant and a plant department with a code, a
 * unique ID and an active flag. It also answers lookups that go through FLEXIBLESTORAGE, which
 * links locations to distribution points and cleanroom batches. The finder methods rewrite LOAD's
 * where clause with String.replace and send the result through the private query, so they share
 * read and its column order. Several lookups restrict to a plant department, taken either from the
 * caller or from the session's current one. Writes store the active flag as Y or N and draw new
 * keys from getTableNextID.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.Plant;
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
import obvatia.bl.plant.FlexibleStorageCleanroomBatch;
import obvatia.bl.plant.FlexibleStorageLocation;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for FLEXIBLESTORAGELOCATION. */
@Repository
public class PDFlexibleStorageLocation extends PersistenceDelegate<FlexibleStorageLocation> {

	public PDFlexibleStorageLocation() {
		CREATE = "insert into FLEXIBLESTORAGELOCATION (FLEXIBLESTORAGELOCATION_ID, PLANT_ID, CODE, UNIQUEID, PLANTDEPARTMENT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update FLEXIBLESTORAGELOCATION set PLANT_ID = ?, CODE = ?, UNIQUEID = ?, PLANTDEPARTMENT_ID = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FLEXIBLESTORAGELOCATION_ID = ?";
		LOAD = "select FLEXIBLESTORAGELOCATION_ID, PLANT_ID, CODE, UNIQUEID, PLANTDEPARTMENT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from FLEXIBLESTORAGELOCATION where FLEXIBLESTORAGELOCATION_ID = ?";
		REMOVE = "delete from FLEXIBLESTORAGELOCATION where FLEXIBLESTORAGELOCATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, FlexibleStorageLocation po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "FLEXIBLESTORAGELOCATION");
		po.setID(id);
		// Bind order follows CREATE: ID, plant or null, code, unique ID, department, Y/N flag,
		// user, time.
		DbUtils.bind(stmt, id,
			po.getPlant() != null ? (Object) po.getPlant().getID() : null,
			po.getCode(),
			po.getUniqueID(),
			po.getPlantDepartmentID(),
			po.isActive() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, FlexibleStorageLocation po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getPlant() != null ? (Object) po.getPlant().getID() : null,
			po.getCode(),
			po.getUniqueID(),
			po.getPlantDepartmentID(),
			po.isActive() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// A zero count means the ID is absent, and it becomes an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FlexibleStorageLocation po) throws Exception {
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

	private static void read(ResultSet rs, FlexibleStorageLocation po) throws SQLException {
		// Plant is checked with getObject because getLong would turn NULL into 0. The department
		// ID has no such check, so a NULL department reads as 0.
		po.setPlant(rs.getObject(2) != null ? new Plant(rs.getLong(2)) : null);
		po.setCode(rs.getString(3));
		po.setUniqueID(rs.getString(4));
		po.setPlantDepartmentID(rs.getLong(5));
		// Anything other than Y, including NULL, reads as inactive.
		po.setActive("Y".equals(rs.getString(6)));
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public List<FlexibleStorageLocation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select FLEXIBLESTORAGELOCATION_ID, PLANT_ID, CODE, UNIQUEID, PLANTDEPARTMENT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from FLEXIBLESTORAGELOCATION" + (where != null ? " where " + where : "") + " order by FLEXIBLESTORAGELOCATION_ID", sc);
	}

	/** The rows of a select of all columns of FLEXIBLESTORAGELOCATION (in the order of LOAD), the criteria bound when given. */
	private List<FlexibleStorageLocation> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<FlexibleStorageLocation> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Finder methods pass sc as null, so only their positional values are bound. From
			// getCollection, the criteria start at index 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				FlexibleStorageLocation po = new FlexibleStorageLocation(rs.getLong(1));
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



	/**
	 * Counts locations joined to storage rows for the distribution point, using the department
	 * from the session, so the answer depends on the calling session. A location with several
	 * storage rows counts more than once, but only a count above zero matters.
	 */
	public boolean existsFSLForDistribPointAndPlantDep(long distributionPointID) throws ServerArchipelException {
		// Locations of the session's plant department that hold storage for the distribution point.
		return DbUtils.queryLong(0, "select count(*) from FLEXIBLESTORAGELOCATION FSL join FLEXIBLESTORAGE FS on FS.FLEXIBLESTORAGELOCATION_ID = FSL.FLEXIBLESTORAGELOCATION_ID "
				+ "where FS.DISTRIBUTIONPOINT_ID = ? and FSL.PLANTDEPARTMENT_ID = ?", distributionPointID, getSession().getCurrentPlantDepartmentID()) > 0;
	}

	public FlexibleStorageLocation getFlexibleLocationForUniqueID(String uniqueId) throws ServerArchipelException {
		// The replace works only while LOAD keeps the exact phrase shown. With no order by, the
		// first of several matching rows is whichever the database returns first, and no match
		// gives null.
		List<FlexibleStorageLocation> list = query(LOAD.replace("where FLEXIBLESTORAGELOCATION_ID = ?", "where UNIQUEID = ?"), null, uniqueId);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<FlexibleStorageLocation> getCollectionForDistribPoint(long distribPointID) throws ServerArchipelException {
		// The order by sits in the replacement after the subquery, so it ends the statement. A
		// location with several storage rows for the point still appears once because of "in".
		return query(LOAD.replace("where FLEXIBLESTORAGELOCATION_ID = ?", "where FLEXIBLESTORAGELOCATION_ID in (select FLEXIBLESTORAGELOCATION_ID from FLEXIBLESTORAGE "
				+ "where DISTRIBUTIONPOINT_ID = ?) order by CODE"), null, distribPointID);
	}

	public boolean existsFlexStorageLocationForPlantDep(long currentPlantDepartmentID) throws ServerArchipelException {
		// Any location of the department, active or not, makes this true.
		return DbUtils.queryLong(0, "select count(*) from FLEXIBLESTORAGELOCATION where PLANTDEPARTMENT_ID = ?", currentPlantDepartmentID) > 0;
	}

	public List<FlexibleStorageLocation> getFlexibleStorageForCleanroomBatch(long cleanroombatchID, long currentPlantDepartmentID) throws ServerArchipelException {
		// Placeholders appear department first and batch second, which is why the values are
		// passed in that order even though the parameters are declared the other way round.
		return query(LOAD.replace("where FLEXIBLESTORAGELOCATION_ID = ?", "where PLANTDEPARTMENT_ID = ? and FLEXIBLESTORAGELOCATION_ID in (select FLEXIBLESTORAGELOCATION_ID "
				+ "from FLEXIBLESTORAGE where CLEANROOMBATCH_ID = ?) order by CODE"), null, currentPlantDepartmentID, cleanroombatchID);
	}

	public List<FlexibleStorageCleanroomBatch> getFlexibleStorageCleanroomBatch(long id, long currentPlantDepartmentID) throws ServerArchipelException {
		List<FlexibleStorageCleanroomBatch> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select FSL.FLEXIBLESTORAGELOCATION_ID, FSL.CODE, FS.CLEANROOMBATCH_ID, FS.STORAGETIMESTAMP from FLEXIBLESTORAGE FS "
				+ "join FLEXIBLESTORAGELOCATION FSL on FSL.FLEXIBLESTORAGELOCATION_ID = FS.FLEXIBLESTORAGELOCATION_ID where FS.CLEANROOMBATCH_ID = ? and FSL.PLANTDEPARTMENT_ID = ? "
				+ "order by FSL.CODE", id, currentPlantDepartmentID)) {
			// Values are cast by the query's column order. The location ID is the key and the
			// batch ID is filtered by equality, so neither is NULL here, while a NULL storage
			// timestamp is passed through as null.
			result.add(new FlexibleStorageCleanroomBatch(((Number) row[0]).longValue(), (String) row[1], ((Number) row[2]).longValue(), (java.util.Date) row[3]));
		}
		return result;
	}

	public List<FlexibleStorageLocation> getFSLForDistribPointAndPlantDep(long currentlyEditedDistribPointID) throws ServerArchipelException {
		// The session's current department is bound first to match the placeholder order of the
		// rewritten clause, and currentlyEditedDistribPointID fills the subquery.
		return query(LOAD.replace("where FLEXIBLESTORAGELOCATION_ID = ?", "where PLANTDEPARTMENT_ID = ? and FLEXIBLESTORAGELOCATION_ID in (select FLEXIBLESTORAGELOCATION_ID "
				+ "from FLEXIBLESTORAGE where DISTRIBUTIONPOINT_ID = ?) order by CODE"), null, getSession().getCurrentPlantDepartmentID(), currentlyEditedDistribPointID);
	}
}
