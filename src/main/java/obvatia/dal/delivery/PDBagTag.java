/*
 * Persists bag tags and answers the bag tag queries of delivery, printing and scanning. Full
 * objects are read by readColumns and written by bindColumns, both in the column order of SELECT,
 * so LOAD, CREATE, STORE and the private select helper must all agree with it. The DTO queries
 * join customer, distribution point and route for lists and printing. The many update methods
 * change matching rows directly, keyed by PRIMARYID, STOP_ID, BAGTAG_ID or distribution point,
 * without loading objects.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.DTOBagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link BagTag} objects (table BAGTAG).
 */
@Repository
public class PDBagTag extends PersistenceDelegate<BagTag> {

	/**
	 * Twelve columns with BAGTAG_ID first; readColumns and bindColumns depend on this order.
	 */
	private static final String SELECT = "select BAGTAG_ID, PRIMARYID, DISTRIBUTIONPOINT_ID, ROUTE_ID, STOP_ID, PLANNEDDELIVERYDATE, STATUSCODE, SCANWORKSTATION_ID, SCANTIMESTAMP, SORTED, SYSTEMUSER_ID, TIMESTAMP from BAGTAG";

	public PDBagTag() {
		TABLENAME = "BAGTAG";
		TABLENAME_ID = "BAGTAG_ID";
		LOAD = SELECT + " where BAGTAG_ID = ?";
		// getParams(12) yields one placeholder per column, with the ID first.
		CREATE = "insert into BAGTAG (BAGTAG_ID, PRIMARYID, DISTRIBUTIONPOINT_ID, ROUTE_ID, STOP_ID, PLANNEDDELIVERYDATE, STATUSCODE, SCANWORKSTATION_ID, SCANTIMESTAMP, SORTED, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
		STORE = "update BAGTAG set PRIMARYID = ?, DISTRIBUTIONPOINT_ID = ?, ROUTE_ID = ?, STOP_ID = ?, PLANNEDDELIVERYDATE = ?, STATUSCODE = ?, SCANWORKSTATION_ID = ?, SCANTIMESTAMP = ?, SORTED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BAGTAG_ID = ?";
		REMOVE = "delete from BAGTAG where BAGTAG_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, BagTag obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getPrimaryID());
		// References are typed NUMERIC, which setObject needs when the bound value is null.
		stmt.setObject(idx++, DbUtils.idOf(obj.getDistributionPoint()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getRoute()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getStop()), Types.NUMERIC);
		stmt.setDate(idx++, obj.getPlannedDeliveryDate());
		stmt.setString(idx++, obj.getStatusCode());
		// The scan workstation is a primitive long, so it is always written as a number, never
		// null.
		stmt.setLong(idx++, obj.getScanWorkstationID());
		stmt.setTimestamp(idx++, obj.getScanTimestamp());
		stmt.setString(idx++, obj.isSorted() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// Eleven values are bound, so the result is idx + 11: 13 when called from create and 12
		// from store.
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, BagTag obj) throws SQLException {
		// Column 1 is the ID, which the caller has already put on the object.
		int idx = 2;
		obj.setPrimaryID(rs.getString(idx++));
		long distributionPointID = rs.getLong(idx++);
		// getLong gives 0 for SQL null, so wasNull decides. A null column leaves the reference as
		// the object had it.
		if (!rs.wasNull()) {
			obj.setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		long routeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setRoute(new Route(routeID));
		}
		long stopID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setStop(new Stop(stopID));
		}
		obj.setPlannedDeliveryDate(rs.getDate(idx++));
		obj.setStatusCode(rs.getString(idx++));
		// A null scan workstation reads as 0.
		obj.setScanWorkstationID(rs.getLong(idx++));
		obj.setScanTimestamp(rs.getTimestamp(idx++));
		obj.setSorted("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, BagTag obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "BAGTAG");
		stmt.setLong(1, id);
		// The ID is on the object before the insert runs.
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BagTag obj, long sysUserID) throws Exception {
		// bindColumns from 1 returns 12, the index of the ID in STORE.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// No row updated means the bag tag does not exist.
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BagTag obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// Unlike store, a missing row raises NoDataFoundException naming the ID.
				throw new NoDataFoundException("BAGTAG " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the property STOP maps to a column here; every other property gets null.
		return "STOP".equals(property) ? "STOP_ID" : null;
	}

	@Override
	public List<BagTag> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria are passed on only with a where clause, so nothing is bound for an empty
		// selection.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by BAGTAG_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<BagTag> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BagTag> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Parameters are bound from index 1, so they are only used with null criteria, as in
			// getBagTag and getBagTagDetail.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				BagTag obj = new BagTag(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If the handler returns instead of throwing, the tags read before the failure are
		// returned.
		return result;
	}

	/** The bag tag with the primary ID, or null. */
	public PersistentObject getBagTag(String primaryID) throws ServerArchipelException {
		// The query has no order by, so when several tags share the primary ID, the first row the
		// database returns is used.
		List<BagTag> tags = select(SELECT + " where PRIMARYID = ?", null, primaryID);
		return tags.isEmpty() ? null : tags.get(0);
	}

	/** The bag tag with its own columns, or null. */
	public PersistentObject getBagTagDetail(long bagTagID) throws ServerArchipelException {
		// Reads the same row as LOAD, but an absent tag gives null instead of an exception.
		List<BagTag> tags = select(SELECT + " where BAGTAG_ID = ?", null, bagTagID);
		return tags.isEmpty() ? null : tags.get(0);
	}

	/** Sets the planned delivery date of the bag tags on the stops of the route control to its driving date. */
	public void updateDrivingDate(long routeControlID) throws ServerArchipelException {
		// Both placeholders take the route control ID: one picks its driving date, the other its
		// stops. Tags on stops of other route controls are untouched.
		DbUtils.update("update BAGTAG set PLANNEDDELIVERYDATE = (select RC.DRIVINGDATE from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?)"
				+ " where STOP_ID in (select S.STOP_ID from STOP S where S.ROUTECONTROL_ID = ?)", routeControlID, routeControlID);
	}

	/** Marks the bag tag of the processed delivery note (primary ID: note number + "00") as delivered. */
	public void updateBagTagOnDeliveryNoteProcessing(PackingNote pn) throws ServerArchipelException {
		// For example, note number 12345 gives primary ID 1234500, whose date becomes the note's
		// delivery date.
		DbUtils.update("update BAGTAG set STATUSCODE = 'D', PLANNEDDELIVERYDATE = ? where PRIMARYID = ?", pn.getDeliveryDate(), pn.getNoteNumber() + "00");
	}

	/** Sets the planned delivery date of the packing note's bag tag to the note's delivery date. */
	public void updateBagTagsDeliveryDate(PackingNote pn) throws ServerArchipelException {
		DbUtils.update("update BAGTAG set PLANNEDDELIVERYDATE = ? where PRIMARYID = ?", pn.getDeliveryDate(), pn.getNoteNumber() + "00");
	}

	/** Moves the bag tags of the customer's distribution points to the distribution point; the number moved. */
	public int moveBagTags(long fromCustomerID, long toDistributionPointID) throws ServerArchipelException {
		// Matches tags on any distribution point of any department of the customer; the count
		// returned is the result of DbUtils.update.
		return DbUtils.update("update BAGTAG set DISTRIBUTIONPOINT_ID = ? where DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID"
				+ " from DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ?)", toDistributionPointID, fromCustomerID);
	}

	/**
	 * The inner joins drop tags without a distribution point, department or customer. The left
	 * join keeps tags without a route, whose route code is then null.
	 */
	private static final String SELECT_DTO = "select BT.BAGTAG_ID, BT.PRIMARYID, C.CUSTOMERNUMBER, C.NAME, DP.CODE, R.CODE, BT.PLANNEDDELIVERYDATE, BT.STATUSCODE"
			+ " from BAGTAG BT join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = BT.DISTRIBUTIONPOINT_ID"
			+ " join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID"
			+ " left join ROUTE R on R.ROUTE_ID = BT.ROUTE_ID";

	private List<DTOBagTag> selectDTOs(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		List<DTOBagTag> result = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordered by primary ID, which getLastBagTagForPrint relies on when it takes the last
			// element.
			stmt = con.prepareStatement(SELECT_DTO + (sqlWhere != null ? " where " + sqlWhere : "") + " order by BT.PRIMARYID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOBagTag dto = new DTOBagTag();
				dto.setBagTagID(rs.getLong(1));
				dto.setPrimaryID(rs.getString(2));
				dto.setCustomerNumber(rs.getLong(3));
				dto.setCustomerName(rs.getString(4));
				dto.setDistributionPointCode(rs.getString(5));
				dto.setRouteCode(rs.getString(6));
				dto.setPlannedDeliveryDate(rs.getDate(7));
				dto.setStatusCode(rs.getString(8));
				result.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The bag tags that the criteria select, for the bag tag status control. */
	public List<DTOBagTag> getAllForBagTagStatusControl(SelectionCriteria sc) throws ServerArchipelException {
		return selectDTOs(sc);
	}

	/** The bag tags that the criteria select, for printing. */
	public List<DTOBagTag> getCollectionForPrint(SelectionCriteria sc) throws ServerArchipelException {
		return selectDTOs(sc);
	}

	/** The last bag tag (highest primary ID) that the criteria select, or null. */
	public DTOBagTag getLastBagTagForPrint(SelectionCriteria sc) throws ServerArchipelException {
		List<DTOBagTag> tags = selectDTOs(sc);
		// All matching rows are read in order to take the last one; an empty result gives null.
		return tags.isEmpty() ? null : tags.get(tags.size() - 1);
	}

	/** The bag tag's scan info (its ID code), or null when there is no such bag tag. */
	public BagTagScanInfo getBagTagScanInfo(String idCode) throws ServerArchipelException {
		// Only the first row is used when several tags share the ID code.
		List<Object[]> rows = DbUtils.queryRows("select PRIMARYID, SCANTIMESTAMP from BAGTAG where PRIMARYID = ?", idCode);
		if (rows.isEmpty()) {
			return null;
		}
		BagTagScanInfo info = new BagTagScanInfo();
		info.setBagTagIDCode((String) rows.get(0)[0]);
		// The scan time is the text form of the value as returned, or null when the tag was never
		// scanned.
		info.setScanTime(rows.get(0)[1] == null ? null : String.valueOf(rows.get(0)[1]));
		return info;
	}

	/** Registers the scan of the bag tag on the session's workstation. */
	public void processScanBagTag(BagTagScanInfo info) throws ServerArchipelException {
		// Needs a session with a workstation. Every tag with that primary ID gets status S, the
		// workstation's ID and the current time.
		DbUtils.update("update BAGTAG set STATUSCODE = 'S', SCANWORKSTATION_ID = ?, SCANTIMESTAMP = ? where PRIMARYID = ?",
				getSession().getWorkstation().getID(), Timestamp.valueOf(LocalDateTime.now()), info.getBagTagIDCode());
	}

	/** Confirms the scanned bag tag. */
	public void processScanConfirmBagTag(BagTagScanInfo info) throws ServerArchipelException {
		// Changes only the status; the scan workstation and time written by processScanBagTag
		// stay.
		DbUtils.update("update BAGTAG set STATUSCODE = 'C' where PRIMARYID = ?", info.getBagTagIDCode());
	}

	/** Moves the bag tags of the original stop to the new stop, with its route and driving date. */
	public void updateBagTagsForMoveStop(Stop originalStop, Stop newStop) throws ServerArchipelException {
		// The new stop's ID is bound twice: as the new STOP_ID and to look up its route control's
		// driving date.
		DbUtils.update("update BAGTAG set STOP_ID = ?, PLANNEDDELIVERYDATE = (select RC.DRIVINGDATE from ROUTECONTROL RC, STOP S"
				+ " where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and S.STOP_ID = ?) where STOP_ID = ?", newStop.getID(), newStop.getID(), originalStop.getID());
	}

	/** Marks the bag tag as sorted. */
	public void updateSortedBagTag(long bagTagID) throws ServerArchipelException {
		DbUtils.update("update BAGTAG set SORTED = 'Y' where BAGTAG_ID = ?", bagTagID);
	}

	/** The route control of the bag tag's stop, or null. */
	public RouteControl getBagTagRouteControl(long bagTagID) throws ServerArchipelException {
		// -1 is the result when no row matches, for example when the tag has no stop. Any
		// non-positive ID gives null.
		long id = DbUtils.queryLong(-1, "select S.ROUTECONTROL_ID from BAGTAG BT, STOP S where S.STOP_ID = BT.STOP_ID and BT.BAGTAG_ID = ?", bagTagID);
		return id > 0 ? new RouteControl(id) : null;
	}

	/** The number of bags scanned on the workstation since the date. */
	public int getNumberOfScannedBags(long workstationID, Date lastScanDate) throws ServerArchipelException {
		// The count is cast to int and is 0 without a result. Tags scanned on other workstations
		// or before lastScanDate are not counted.
		return (int) DbUtils.queryLong(0, "select count(*) from BAGTAG where SCANWORKSTATION_ID = ? and SCANTIMESTAMP >= ?", workstationID, lastScanDate);
	}
}
