/*
 * Maps LTXSORTSESSIONLOCATION rows to LTXSortSessionLocation objects and back. Each row ties a
 * sort session to a station location, with row and position codes, a sort string and an item
 * count. CRUD binds the marks of CREATE, STORE and LOAD in column order, and every select is read
 * through read by position. getCollectionForProcessSortDeviceScan finds a session's locations
 * through their LTXSORTSESSIONLOCCONTENTS rows, and releaseUnusedForSortDeviceScan deletes the
 * session's locations left without items.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.bl.pwb.LTXSortSessionLocation;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
/** Persistence for LTXSORTSESSIONLOCATION. */
public class PDLTXSortSessionLocation extends PersistenceDelegate<LTXSortSessionLocation> {

	public PDLTXSortSessionLocation() {
		CREATE = "insert into LTXSORTSESSIONLOCATION (LTXSORTSESSIONLOCATION_ID, LTXSORTSESSION_ID, SORTINGSTATIONLOCATION_ID, ROWCODE, POSITIONCODE, SORTSTRING, ITEMSINLOCATION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update LTXSORTSESSIONLOCATION set LTXSORTSESSION_ID = ?, SORTINGSTATIONLOCATION_ID = ?, ROWCODE = ?, POSITIONCODE = ?, SORTSTRING = ?, ITEMSINLOCATION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTSESSIONLOCATION_ID = ?";
		LOAD = "select LTXSORTSESSIONLOCATION_ID, LTXSORTSESSION_ID, SORTINGSTATIONLOCATION_ID, ROWCODE, POSITIONCODE, SORTSTRING, ITEMSINLOCATION, SYSTEMUSER_ID, TIMESTAMP from LTXSORTSESSIONLOCATION where LTXSORTSESSIONLOCATION_ID = ?";
		REMOVE = "delete from LTXSORTSESSIONLOCATION where LTXSORTSESSIONLOCATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, LTXSortSessionLocation po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "LTXSORTSESSIONLOCATION");
		po.setID(id);
		// IDs and the item count are bound as po gives them, with no null mapping, unlike the
		// reference columns of the contents table.
		DbUtils.bind(stmt, id,
			po.getLtxSortSessionID(),
			po.getSortingStationLocationID(),
			po.getRowCode(),
			po.getPositionCode(),
			po.getSortString(),
			po.getItemsInLocation(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LTXSortSessionLocation po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getLtxSortSessionID(),
			po.getSortingStationLocationID(),
			po.getRowCode(),
			po.getPositionCode(),
			po.getSortString(),
			po.getItemsInLocation(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// A missing row surfaces as an SQLException with vendor code 1403 instead of a silent
		// no-op.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LTXSortSessionLocation po) throws Exception {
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
	 * getLong and getInt give 0 for SQL NULL, so a NULL session, station location or item count
	 * reads back as 0.
	 */
	private static void read(ResultSet rs, LTXSortSessionLocation po) throws SQLException {
		po.setLtxSortSessionID(rs.getLong(2));
		po.setSortingStationLocationID(rs.getLong(3));
		po.setRowCode(rs.getString(4));
		po.setPositionCode(rs.getString(5));
		po.setSortString(rs.getString(6));
		po.setItemsInLocation(rs.getInt(7));
		po.setSystemUserID(rs.getLong(8));
		po.setTimestamp(rs.getTimestamp(9));
	}

	@Override
	public List<LTXSortSessionLocation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select LTXSORTSESSIONLOCATION_ID, LTXSORTSESSION_ID, SORTINGSTATIONLOCATION_ID, ROWCODE, POSITIONCODE, SORTSTRING, ITEMSINLOCATION, SYSTEMUSER_ID, TIMESTAMP from LTXSORTSESSIONLOCATION" + (where != null ? " where " + where : "") + " order by LTXSORTSESSIONLOCATION_ID", sc);
	}

	/** The rows of a select of all columns of LTXSORTSESSIONLOCATION (in the order of LOAD), the criteria bound when given. */
	private List<LTXSortSessionLocation> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<LTXSortSessionLocation> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Criteria binding starts after the explicit params; callers that pass params also
			// pass a null sc.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				LTXSortSessionLocation po = new LTXSortSessionLocation(rs.getLong(1));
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
	 * The first mark takes the session ID and the second the client ID. A client present in
	 * several of the session's locations yields all of them, ordered by location ID, copied into a
	 * raw ArrayList.
	 */
	public ArrayList getCollectionForProcessSortDeviceScan(long ltxSortSessionID, long clientID, boolean isLaundryServicesParticipant) throws ServerArchipelException {
		// The session's location that already holds the client (none when laundry-service participants sort by sort string only).
		return new ArrayList<>(query(LOAD.replace("where LTXSORTSESSIONLOCATION_ID = ?", "where LTXSORTSESSION_ID = ? and LTXSORTSESSIONLOCATION_ID in "
				+ "(select C.LTXSORTSESSIONLOCATION_ID from LTXSORTSESSIONLOCCONTENTS C where C.CLIENT_ID = ?) order by LTXSORTSESSIONLOCATION_ID"), null, ltxSortSessionID, clientID));
	}

	/**
	 * coalesce makes a NULL item count count as empty, so such rows are deleted too. Once deleted,
	 * their station locations pass the not-exists test of
	 * PDLTXSortingStationLocation.getSortingstationLocationForSortDeviceScan again.
	 */
	public void releaseUnusedForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException {
		// Locations of the session that got no items are given back.
		DbUtils.update("delete from LTXSORTSESSIONLOCATION where LTXSORTSESSION_ID = ? and coalesce(ITEMSINLOCATION, 0) = 0", ltxSortSessionID);
	}
}
