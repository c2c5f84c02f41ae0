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
		CREATE = "insert into FLEXIBLESTORAGELOCATION (FLEXIBLESTORAGELOCATION_ID, PLANT_ID, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update FLEXIBLESTORAGELOCATION set PLANT_ID = ?, CODE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FLEXIBLESTORAGELOCATION_ID = ?";
		LOAD = "select FLEXIBLESTORAGELOCATION_ID, PLANT_ID, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from FLEXIBLESTORAGELOCATION where FLEXIBLESTORAGELOCATION_ID = ?";
		REMOVE = "delete from FLEXIBLESTORAGELOCATION where FLEXIBLESTORAGELOCATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, FlexibleStorageLocation po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "FLEXIBLESTORAGELOCATION");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getPlant() != null ? (Object) po.getPlant().getID() : null,
			po.getCode(),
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
			po.isActive() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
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
		po.setPlant(rs.getObject(2) != null ? new Plant(rs.getLong(2)) : null);
		po.setCode(rs.getString(3));
		po.setActive("Y".equals(rs.getString(4)));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<FlexibleStorageLocation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select FLEXIBLESTORAGELOCATION_ID, PLANT_ID, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from FLEXIBLESTORAGELOCATION" + (where != null ? " where " + where : "") + " order by FLEXIBLESTORAGELOCATION_ID", sc);
	}

	/** The rows of a select of all columns of FLEXIBLESTORAGELOCATION (in the order of LOAD), the criteria bound when given. */
	private List<FlexibleStorageLocation> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<FlexibleStorageLocation> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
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


	public boolean existsFSLForDistribPointAndPlantDep(long distributionPointID) throws ServerArchipelException {
		//BODY existsFSLForDistribPointAndPlantDep
		throw new UnsupportedOperationException("PDFlexibleStorageLocation.existsFSLForDistribPointAndPlantDep");
	}

	public FlexibleStorageLocation getFlexibleLocationForUniqueID(String uniqueId) throws ServerArchipelException {
		//BODY getFlexibleLocationForUniqueID
		throw new UnsupportedOperationException("PDFlexibleStorageLocation.getFlexibleLocationForUniqueID");
	}

	public List<FlexibleStorageLocation> getCollectionForDistribPoint(long distribPointID) throws ServerArchipelException {
		//BODY getCollectionForDistribPoint
		throw new UnsupportedOperationException("PDFlexibleStorageLocation.getCollectionForDistribPoint");
	}

	public boolean existsFlexStorageLocationForPlantDep(long currentPlantDepartmentID) throws ServerArchipelException {
		//BODY existsFlexStorageLocationForPlantDep
		throw new UnsupportedOperationException("PDFlexibleStorageLocation.existsFlexStorageLocationForPlantDep");
	}

	public List<FlexibleStorageLocation> getFlexibleStorageForCleanroomBatch(long cleanroombatchID, long currentPlantDepartmentID) throws ServerArchipelException {
		//BODY getFlexibleStorageForCleanroomBatch
		throw new UnsupportedOperationException("PDFlexibleStorageLocation.getFlexibleStorageForCleanroomBatch");
	}

	public List<FlexibleStorageCleanroomBatch> getFlexibleStorageCleanroomBatch(long id, long currentPlantDepartmentID) throws ServerArchipelException {
		//BODY getFlexibleStorageCleanroomBatch
		throw new UnsupportedOperationException("PDFlexibleStorageLocation.getFlexibleStorageCleanroomBatch");
	}

	public List<FlexibleStorageLocation> getFSLForDistribPointAndPlantDep(long currentlyEditedDistribPointID) throws ServerArchipelException {
		//BODY getFSLForDistribPointAndPlantDep
		throw new UnsupportedOperationException("PDFlexibleStorageLocation.getFSLForDistribPointAndPlantDep");
	}
}
