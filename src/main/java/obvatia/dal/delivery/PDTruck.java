/*
 * Maps Truck objects to and from the TRUCK table for the generic persistence base, which prepares
 * the SQL strings set in the constructor and then calls create, store or loadInfo to bind and run
 * them. SELECT fixes one column order for every statement: bindColumns writes the non-ID columns
 * in that order and readColumns reads them back from position 2. Adding a column therefore means
 * changing SELECT, CREATE, STORE, both helpers and the getParams count together. Queries run
 * through select on the current Transaction's connection and return one Truck per row.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.truckload.TruckInfoDTO;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link Truck} objects (table TRUCK).
 */
@Repository
public class PDTruck extends PersistenceDelegate<Truck> {

	private static final String SELECT = "select TRUCK_ID, STOCKROOMLOCATION_ID, PLANT_ID, CODE, DESCRIPTION, IDCODE, MAXCONTAINERS, MAXWEIGHT, SYSTEMUSER_ID, TIMESTAMP from TRUCK";

	public PDTruck() {
		TABLENAME = "TRUCK";
		TABLENAME_ID = "TRUCK_ID";
		LOAD = SELECT + " where TRUCK_ID = ?";
		// The ID comes first, then the other nine columns in SELECT order, matching create binding
		// the ID at 1 and bindColumns from 2; getParams must get the full count of 10.
		CREATE = "insert into TRUCK (TRUCK_ID, STOCKROOMLOCATION_ID, PLANT_ID, CODE, DESCRIPTION, IDCODE, MAXCONTAINERS, MAXWEIGHT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		// The ID is the last parameter (position 10), so store binds the columns from 1 and puts
		// the ID at the index bindColumns returns.
		STORE = "update TRUCK set STOCKROOMLOCATION_ID = ?, PLANT_ID = ?, CODE = ?, DESCRIPTION = ?, IDCODE = ?, MAXCONTAINERS = ?, MAXWEIGHT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TRUCK_ID = ?";
		REMOVE = "delete from TRUCK where TRUCK_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, Truck obj, long sysUserID, int idx) throws SQLException {
		// A missing stock room location or plant is written as a typed SQL NULL, which readColumns
		// turns back into a null reference.
		if (obj.getStockRoomLocation() != null) {
			stmt.setLong(idx++, obj.getStockRoomLocation().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getPlant() != null) {
			stmt.setLong(idx++, obj.getPlant().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getIdCode());
		stmt.setInt(idx++, obj.getMaxContainers());
		stmt.setDouble(idx++, obj.getMaxWeight());
		stmt.setLong(idx++, sysUserID);
		// The audit timestamp is the server's current time at binding, not the object's own
		// timestamp, and the object is not updated with it.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, Truck obj) throws SQLException {
		// Starts at 2 because column 1 is the ID, which the caller already holds (loadInfo) or
		// reads itself to construct the object (select).
		int idx = 2;
		long stockRoomLocationID = rs.getLong(idx++);
		// getLong returns 0 for NULL, so wasNull tells a real ID from a missing link; only a
		// non-null ID creates a stub holding just that ID.
		if (!rs.wasNull()) {
			obj.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
		}
		long plantID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setPlant(new Plant(plantID));
		}
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setIdCode(rs.getString(idx++));
		obj.setMaxContainers(rs.getInt(idx++));
		obj.setMaxWeight(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, Truck obj, long sysUserID) throws Exception {
		// The ID is taken on the transaction's connection and set on the object before the insert,
		// so the caller gets it both on the object and as the return value.
		long id = getTableNextID(Transaction.getConnection(), "TRUCK");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Truck obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// When no row matches the ID, an SQLException with vendor code 1403 is thrown, so storing
		// a truck whose row is gone fails instead of passing.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Truck obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("TRUCK " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<Truck> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// Criteria are passed for binding only when getSQLWhere produced a where clause; otherwise
		// every truck is listed, ordered by ID either way.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by TRUCK_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<Truck> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Truck> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Callers give either criteria or positional params, not both, because the params loop
			// also binds from index 1.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Truck obj = new Truck(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// On any failure, including prepare or bind errors, the exception goes to
			// ExceptionHandlerServer; if that returns, the rows collected so far are returned,
			// possibly none.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


	/**
	 * The truck with the given barcode (ID code), or null.
	 *
	 * @param onlyCurrentPlant whether only the trucks of the session's plant are searched
	 */
	public Truck getTruckByIdCode(String idCode, boolean onlyCurrentPlant) throws ServerArchipelException {
		List<Truck> trucks = onlyCurrentPlant
				? select(SELECT + " where IDCODE = ? and PLANT_ID = ?", null, idCode, getSession().getCurrentPlantID())
				: select(SELECT + " where IDCODE = ?", null, idCode);
		// If several trucks share the ID code, the first row returned is taken; this query has no
		// order by.
		return trucks.isEmpty() ? null : trucks.get(0);
	}

	/** The trucks that carry the stock room locations of the given stock room. */
	public List<Truck> getTruckStockLocations(long stockRoomID) throws ServerArchipelException {
		// Trucks with a null STOCKROOMLOCATION_ID never match the in-list.
		return select(SELECT + " where STOCKROOMLOCATION_ID in"
				+ " (select SRL.STOCKROOMLOCATION_ID from STOCKROOMLOCATION SRL where SRL.STOCKROOM_ID = ?) order by CODE", null, stockRoomID);
	}

	/**
	 * The trucks of the session's plant that are not on a route control whose data is being or has
	 * been transferred to a PDA (pocket pc status 1 or 3).
	 */
	public List<TruckInfoDTO> getTrucksNotTransferedToPDA() throws ServerArchipelException {
		List<TruckInfoDTO> result = new ArrayList<>();
		// The alias T follows "from TRUCK" in SELECT, letting the subquery match route controls by
		// plant and truck code rather than by truck ID.
		for (Truck truck : select(SELECT + " T where T.PLANT_ID = ? and not exists (select 1 from ROUTECONTROL RC"
				+ " where RC.PLANT_ID = T.PLANT_ID and RC.TRUCKCODE = T.CODE and RC.POCKETPCSTATUS in (1, 3)) order by T.CODE",
				null, getSession().getCurrentPlantID())) {
			TruckInfoDTO info = new TruckInfoDTO();
			info.setTruckID(truck.getID());
			info.setCode(truck.getCode());
			info.setDescription(truck.getDescription());
			// Capacity is the maximum container count; the weight limit is not carried over.
			info.setCapacity(truck.getMaxContainers());
			result.add(info);
		}
		return result;
	}
}
