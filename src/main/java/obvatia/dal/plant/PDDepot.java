/*
 * Persists depots, each tied to a plant and a business unit. The stock and active flags are stored
 * as 'Y' or 'N', and the driving and packing days are kept as IDs. create, store and loadInfo work
 * with the statements the PersistenceDelegate base prepares, and every full read goes through
 * query and read, which expect the column order of LOAD. The list methods reuse LOAD by swapping
 * its where clause for their own filter and pass their values as explicit params.
 * getAllDepotsMinimumInfoForSelectedPlant reads only the code and description.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnit;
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
import obvatia.bl.plant.Depot;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for DEPOT. */
@Repository
public class PDDepot extends PersistenceDelegate<Depot> {

	public PDDepot() {
		// getParams(11) makes one placeholder per column, so the count must follow the column
		// list.
		CREATE = "insert into DEPOT (DEPOT_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID, MANAGINGSTOCK, DRIVINGDAY_ID, PACKINGDAY_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		STORE = "update DEPOT set CODE = ?, DESCRIPTION = ?, PLANT_ID = ?, BUSINESSUNIT_ID = ?, MANAGINGSTOCK = ?, DRIVINGDAY_ID = ?, PACKINGDAY_ID = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEPOT_ID = ?";
		LOAD = "select DEPOT_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID, MANAGINGSTOCK, DRIVINGDAY_ID, PACKINGDAY_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from DEPOT where DEPOT_ID = ?";
		REMOVE = "delete from DEPOT where DEPOT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Depot po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "DEPOT");
		po.setID(id);
		// Values follow the insert's column order: references bind as their ID or NULL, flags as
		// "Y" or "N", and the timestamp is the current server time.
		DbUtils.bind(stmt, id,
			po.getCode(),
			po.getDescription(),
			po.getPlant() != null ? (Object) po.getPlant().getID() : null,
			po.getBusinessUnit() != null ? (Object) po.getBusinessUnit().getID() : null,
			po.isManagingStock() ? "Y" : "N",
			po.getDrivingDayID(),
			po.getPackingDayID(),
			po.isActive() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Depot po, long sysUserID) throws Exception {
		// Binds the same values as create without the leading ID, which goes last for the where
		// clause.
		DbUtils.bind(stmt,
			po.getCode(),
			po.getDescription(),
			po.getPlant() != null ? (Object) po.getPlant().getID() : null,
			po.getBusinessUnit() != null ? (Object) po.getBusinessUnit().getID() : null,
			po.isManagingStock() ? "Y" : "N",
			po.getDrivingDayID(),
			po.getPackingDayID(),
			po.isActive() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero updated rows means no depot has this ID, and this is raised instead of passing
		// silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Depot po) throws Exception {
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

	private static void read(ResultSet rs, Depot po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		// getObject is checked first, so a NULL reference gives null rather than an object with ID
		// 0.
		po.setPlant(rs.getObject(4) != null ? new Plant(rs.getLong(4)) : null);
		po.setBusinessUnit(rs.getObject(5) != null ? new BusinessUnit(rs.getLong(5)) : null);
		// Any value other than "Y", NULL included, reads as false.
		po.setManagingStock("Y".equals(rs.getString(6)));
		// A NULL driving or packing day is read as 0.
		po.setDrivingDayID(rs.getLong(7));
		po.setPackingDayID(rs.getLong(8));
		po.setActive("Y".equals(rs.getString(9)));
		po.setSystemUserID(rs.getLong(10));
		po.setTimestamp(rs.getTimestamp(11));
	}

	@Override
	public List<Depot> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select DEPOT_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID, MANAGINGSTOCK, DRIVINGDAY_ID, PACKINGDAY_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from DEPOT" + (where != null ? " where " + where : "") + " order by DEPOT_ID", sc);
	}

	/** The rows of a select of all columns of DEPOT (in the order of LOAD), the criteria bound when given. */
	private List<Depot> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<Depot> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				// Criteria placeholders follow the params; the list methods pass null criteria, so
				// only their params are bound.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Depot po = new Depot(rs.getLong(1));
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
	 * This only works while LOAD ends with exactly "where DEPOT_ID = ?"; otherwise the text stays
	 * unchanged and the param no longer fits its placeholders. The unit is the session's current
	 * business unit, so the session must have one.
	 */
	public List<Depot> getAllDepotsPerSystemUser() throws ServerArchipelException {
		// The depots of the plants of the business units that the current user works in.
		return query(LOAD.replace("where DEPOT_ID = ?", "where PLANT_ID in (select BU.PLANT_ID from BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = ?) order by CODE"),
				null, getSession().getCurrentBusinessUnit().getID());
	}

	public List<Depot> getAllDepotsForDay(long dayID, long plantID, boolean isPackingDay) throws ServerArchipelException {
		// The flag decides which day column is compared. plantID binds first and dayID second,
		// matching their order in the text, and only active depots are returned.
		return query(LOAD.replace("where DEPOT_ID = ?", "where PLANT_ID = ? and " + (isPackingDay ? "PACKINGDAY_ID" : "DRIVINGDAY_ID")
				+ " = ? and ACTIVE = 'Y' order by CODE"), null, plantID, dayID);
	}

	public List<Depot> getAllDepotsPerBU(long selectedBusinessUnitID) throws ServerArchipelException {
		// Inactive depots are included here.
		return query(LOAD.replace("where DEPOT_ID = ?", "where BUSINESSUNIT_ID = ? order by CODE"), null, selectedBusinessUnitID);
	}

	public List<Depot> getAllDepotsForManagedStockPlant(long plantID) throws ServerArchipelException {
		// Returns only depots that are active and manage stock.
		return query(LOAD.replace("where DEPOT_ID = ?", "where PLANT_ID = ? and MANAGINGSTOCK = 'Y' and ACTIVE = 'Y' order by CODE"), null, plantID);
	}

	public boolean existDepotsForPlant(long plantID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from DEPOT where PLANT_ID = ?", plantID) > 0;
	}

	public List<Depot> getAllDepotsMinimumInfoForSelectedPlant(long plantID) throws ServerArchipelException {
		List<Depot> result = new ArrayList<>();
		// Only the ID, code and description are set, other fields keep their defaults, and
		// inactive depots are included.
		for (Object[] row : DbUtils.queryRows("select DEPOT_ID, CODE, DESCRIPTION from DEPOT where PLANT_ID = ? order by CODE", plantID)) {
			// The ID is read as a Number because its Java type depends on the driver.
			Depot depot = new Depot(((Number) row[0]).longValue());
			depot.setCode((String) row[1]);
			depot.setDescription((String) row[2]);
			result.add(depot);
		}
		return result;
	}
}
