/*
 * Maps LTXSORTINGSTATIONLOCATION rows, the row and position slots of a sorting station, to
 * LTXSortingStationLocation objects. create, store, loadInfo and the criteria query use the
 * constructor's templates and read. The two device-scan finders bypass read and build DTOs from
 * raw rows. One lists a station's slots that no LTXSORTSESSIONLOCATION row references, and the
 * other summarises a session's locations with a customer name and item count. Row and position are
 * ints on the entity but strings in both DTOs.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortingStation;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import obvatia.bl.pwb.LTXSortingStationLocation;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.DbUtils;
import obvatia.dto.pwb.DTOSortingLocations;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.pwb.DTOSortDeviceInfo;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for LTXSORTINGSTATIONLOCATION. */
@Repository
public class PDLTXSortingStationLocation extends PersistenceDelegate<LTXSortingStationLocation> {

	public PDLTXSortingStationLocation() {
		CREATE = "insert into LTXSORTINGSTATIONLOCATION (LTXSORTINGSTATIONLOCATION_ID, LTXSORTINGSTATION_ID, ROWCODE, POSITIONCODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update LTXSORTINGSTATIONLOCATION set LTXSORTINGSTATION_ID = ?, ROWCODE = ?, POSITIONCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTINGSTATIONLOCATION_ID = ?";
		LOAD = "select LTXSORTINGSTATIONLOCATION_ID, LTXSORTINGSTATION_ID, ROWCODE, POSITIONCODE, SYSTEMUSER_ID, TIMESTAMP from LTXSORTINGSTATIONLOCATION where LTXSORTINGSTATIONLOCATION_ID = ?";
		REMOVE = "delete from LTXSORTINGSTATIONLOCATION where LTXSORTINGSTATIONLOCATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, LTXSortingStationLocation po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "LTXSORTINGSTATIONLOCATION");
		po.setID(id);
		// A missing station binds SQL NULL; getRow and getPosition go into ROWCODE and
		// POSITIONCODE in that order.
		DbUtils.bind(stmt, id,
			po.getLtxSortingStation() != null ? (Object) po.getLtxSortingStation().getID() : null,
			po.getRow(),
			po.getPosition(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LTXSortingStationLocation po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getLtxSortingStation() != null ? (Object) po.getLtxSortingStation().getID() : null,
			po.getRow(),
			po.getPosition(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LTXSortingStationLocation po) throws Exception {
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

	/**
	 * getInt gives 0 for a NULL row or position code.
	 */
	private static void read(ResultSet rs, LTXSortingStationLocation po) throws SQLException {
		po.setLtxSortingStation(rs.getObject(2) != null ? new LTXSortingStation(rs.getLong(2)) : null);
		po.setRow(rs.getInt(3));
		po.setPosition(rs.getInt(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<LTXSortingStationLocation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select LTXSORTINGSTATIONLOCATION_ID, LTXSORTINGSTATION_ID, ROWCODE, POSITIONCODE, SYSTEMUSER_ID, TIMESTAMP from LTXSORTINGSTATIONLOCATION" + (where != null ? " where " + where : "") + " order by LTXSORTINGSTATIONLOCATION_ID", sc);
	}

	/** The rows of a select of all columns of LTXSORTINGSTATIONLOCATION (in the order of LOAD), the criteria bound when given. */
	private List<LTXSortingStationLocation> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<LTXSortingStationLocation> result = new ArrayList<>();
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
				LTXSortingStationLocation po = new LTXSortingStationLocation(rs.getLong(1));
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
	 * The codes are cast to varchar(10) so they arrive as the strings the DTO takes. The ID goes
	 * through Number so any numeric type the driver returns works. A slot becomes available again
	 * when releaseUnusedForSortDeviceScan deletes the session location using it.
	 */
	public ArrayList getSortingstationLocationForSortDeviceScan(long ltxSortingStationID) throws ServerArchipelException {
		// The station's locations that no location of an open session uses, in row and position order.
		ArrayList<DTOSortingLocations> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select SL.LTXSORTINGSTATIONLOCATION_ID, cast(SL.ROWCODE as varchar(10)), cast(SL.POSITIONCODE as varchar(10)) from LTXSORTINGSTATIONLOCATION SL "
				+ "where SL.LTXSORTINGSTATION_ID = ? and not exists (select 1 from LTXSORTSESSIONLOCATION L where L.SORTINGSTATIONLOCATION_ID = SL.LTXSORTINGSTATIONLOCATION_ID) "
				+ "order by SL.ROWCODE, SL.POSITIONCODE", ltxSortingStationID)) {
			result.add(new DTOSortingLocations(((Number) row[0]).longValue(), (String) row[1], (String) row[2]));
		}
		return result;
	}

	public List<DTOSortDeviceInfo> getAllSortingStationLocationsForDeviceScanInfo(long sortSessionID) throws ServerArchipelException {
		List<DTOSortDeviceInfo> result = new ArrayList<>();
		// The left outer join keeps session locations without contents, with a null customer name.
		// Grouping folds several contents rows of one location into one result. Example: a
		// location holding contents for "Adams" and "Baker", with 7 items, gives one DTO with
		// "Baker" and 7.
		for (Object[] row : DbUtils.queryRows("select L.SORTINGSTATIONLOCATION_ID, L.ROWCODE, L.POSITIONCODE, max(C.CUSTOMERNAME), max(L.ITEMSINLOCATION) "
				+ "from LTXSORTSESSIONLOCATION L left outer join LTXSORTSESSIONLOCCONTENTS C on C.LTXSORTSESSIONLOCATION_ID = L.LTXSORTSESSIONLOCATION_ID "
				+ "where L.LTXSORTSESSION_ID = ? group by L.SORTINGSTATIONLOCATION_ID, L.ROWCODE, L.POSITIONCODE order by L.ROWCODE, L.POSITIONCODE", sortSessionID)) {
			// A NULL station location ID or item count maps to 0.
			result.add(new DTOSortDeviceInfo(row[0] == null ? 0 : ((Number) row[0]).longValue(), (String) row[1], (String) row[2], (String) row[3],
					row[4] == null ? 0 : ((Number) row[4]).intValue()));
		}
		return result;
	}
}
