/*
 * Reads and writes DISTRICTPLANT rows, each linking a district to a plant that serves it, keyed by
 * the district ID (the object's own ID) together with the plant ID. The constructor sets the
 * insert, update and select templates that the overridden create, store and loadInfo fill in. Each
 * of those binds both keys, so each needs a DistrictPlant whose plant is set. getCollection
 * returns light objects holding only the two IDs. The extra queries remove one link, test a link
 * for routes, or list the districts of a business unit's plant.
 */
package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.delivery.District;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence for DISTRICTPLANT, the districts that a plant serves (key DISTRICT_ID, PLANT_ID; the
 * object's ID is the district's ID).
 */
@Repository
public class PDDistrictPlant extends PersistenceDelegate<DistrictPlant> {

	public PDDistrictPlant() {
		CREATE = "insert into DISTRICTPLANT (DISTRICT_ID, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update DISTRICTPLANT set SYSTEMUSER_ID = ?, TIMESTAMP = ? where DISTRICT_ID = ? and PLANT_ID = ?";
		LOAD = "select SYSTEMUSER_ID, TIMESTAMP from DISTRICTPLANT where DISTRICT_ID = ? and PLANT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, DistrictPlant po, long sysUserID) throws Exception {
		// No sequence is used: the district's ID and the plant's ID are bound as the key, and the
		// returned ID is that same district ID.
		DbUtils.bind(stmt, po.getID(), po.getPlant().getID(), sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, DistrictPlant po, long sysUserID) throws Exception {
		// Only the audit columns change. The two keys are bound last because their placeholders
		// come after the two set placeholders, in the where clause.
		DbUtils.bind(stmt, sysUserID, new Timestamp(System.currentTimeMillis()), po.getID(), po.getPlant().getID());
		// If no link row matches, zero rows are updated, and this is reported as an SQLException
		// with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DistrictPlant po) throws Exception {
		// The select is keyed on both IDs, so a null plant fails here before any query runs. Only
		// the user and timestamp are read back.
		DbUtils.bind(stmt, po.getID(), po.getPlant().getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setSystemUserID(rs.getLong(1));
			po.setTimestamp(rs.getTimestamp(2));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<DistrictPlant> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<DistrictPlant> result = new ArrayList<>();
		String where = sc == null ? null : getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows come ordered by plant, then district, so the links of one plant sit next to
			// each other in the list.
			stmt = Transaction.getConnection().prepareStatement("select DISTRICT_ID, PLANT_ID from DISTRICTPLANT"
					+ (where == null ? "" : " where " + where) + " order by PLANT_ID, DISTRICT_ID");
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DistrictPlant dp = new DistrictPlant(rs.getLong(1));
				// The plant is built from its ID alone; no other plant data is loaded.
				dp.setPlant(new Plant(rs.getLong(2)));
				result.add(dp);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer.handle. The result set and statement are
			// closed in finally either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only "ID" and "plant" map to columns; any other property gives null.
		if ("ID".equals(property)) return "DISTRICT_ID";
		if ("plant".equals(property)) return "PLANT_ID";
		return null;
	}

	public void removeDistrictPlant(long id, long plantID) throws ServerArchipelException {
		DbUtils.update("delete from DISTRICTPLANT where DISTRICT_ID = ? and PLANT_ID = ?", id, plantID);
	}

	/** Whether the plant has routes while it serves the district, so that the link cannot simply go. */
	public boolean checkExistRoute(long id, long plantID) throws ServerArchipelException {
		// Routes are matched on the plant only, with the link row serving as a filter. Example:
		// plant 7 has one route and serves districts 3 and 4. Then (3, 7) and (4, 7) give true,
		// and (5, 7) gives false because no link row joins.
		return DbUtils.queryLong(0, "select count(*) from ROUTE R join DISTRICTPLANT DP on DP.PLANT_ID = R.PLANT_ID "
				+ "where DP.DISTRICT_ID = ? and DP.PLANT_ID = ?", id, plantID) > 0;
	}

	/** The districts that the plant of the business unit serves. */
	public List<District> getDistrictPlantsForBU(long buID) throws ServerArchipelException {
		List<District> result = new ArrayList<>();
		// The business unit's PLANT_ID picks the plant. Each District carries only its ID, the
		// list is in district order, and it is empty when that plant serves no district.
		for (Long id : DbUtils.queryLongs("select DP.DISTRICT_ID from DISTRICTPLANT DP join BUSINESSUNIT BU on BU.PLANT_ID = DP.PLANT_ID "
				+ "where BU.BUSINESSUNIT_ID = ? order by DP.DISTRICT_ID", buID)) {
			result.add(new District(id));
		}
		return result;
	}
}
