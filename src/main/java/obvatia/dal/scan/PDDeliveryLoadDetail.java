/*
 * Reads and writes delivery load detail lines, the per-wearer-inventory lines of a delivery load.
 * The inherited create, store and loadInfo run the constructor's SQL, and write only the user and
 * timestamp columns. The finders return unloaded DeliveryLoadDetail shells that carry only their
 * IDs, ordered by SORTPOSITION when they come from a load. getDeliveryLots builds its where clause
 * from whichever filters are given, adding each bind value in step with its placeholder.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.DeliveryLoadDetail;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for DELIVERYLOADDETAIL (DeliveryLoadDetail). */
@Repository
public class PDDeliveryLoadDetail extends PersistenceDelegate<DeliveryLoadDetail> {

	public PDDeliveryLoadDetail() {
		// The placeholder order (ID, user, timestamp) matches create, which binds the ID at 1 and
		// lets bind fill 2 and 3.
		CREATE = "insert into DELIVERYLOADDETAIL (DELIVERYLOADDETAIL_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update DELIVERYLOADDETAIL set SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYLOADDETAIL_ID = ?";
		LOAD = "select DELIVERYLOADDETAIL_ID, SYSTEMUSER_ID, TIMESTAMP from DELIVERYLOADDETAIL where DELIVERYLOADDETAIL_ID = ?";
		REMOVE = "delete from DELIVERYLOADDETAIL where DELIVERYLOADDETAIL_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryLoadDetail po, long sysUserID) throws Exception {
		// The ID is drawn before the insert and set on the object only after the insert succeeds.
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYLOADDETAIL");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryLoadDetail po, long sysUserID) throws Exception {
		// bind returns 3, the index of the where-clause ID.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No updated row means no line has this ID, and the caller gets the same SQLException that
		// loadInfo throws.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Every write records the current user and the current local time, and returns the next free
	 * parameter index.
	 */
	private static int bind(PreparedStatement stmt, int idx, DeliveryLoadDetail po, long sysUserID) throws SQLException {
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryLoadDetail po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row becomes an SQLException instead of leaving the object half filled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<DeliveryLoadDetail> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<DeliveryLoadDetail> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Without criteria every line is selected, in ID order.
			stmt = Transaction.getConnection().prepareStatement("select DELIVERYLOADDETAIL_ID from DELIVERYLOADDETAIL" + (where == null ? "" : " where " + where) + " order by DELIVERYLOADDETAIL_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new DeliveryLoadDetail(rs.getLong(1)));
			}
		} catch (Exception e) {
			// Errors go to the server exception handler. If it returns, the lines read so far are
			// still loaded.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Each line is loaded only after the ID cursor and statement are closed.
		for (DeliveryLoadDetail po : list) {
			load(po);
		}
		return list;
	}

	/**
	 * The lines hold only their IDs. Callers that need the columns must load them.
	 */
	private static List<DeliveryLoadDetail> details(String sql, Object... params) throws ServerArchipelException {
		List<DeliveryLoadDetail> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs(sql, params)) {
			result.add(new DeliveryLoadDetail(id));
		}
		return result;
	}

	/** The lines of the lots of the delivery date that hold the wearer inventory of the item with the ID code (all when null), of the lot and sequence number when given. */
	public List<DeliveryLoadDetail> getDeliveryLots(String idCode, long deliveryDate, String lotNumber, String sequenceNumber) throws ServerArchipelException {
		// Parameters are collected in the same order as the placeholders are appended. With lot
		// "A", no sequence number and no ID code, the values are [date, "A"].
		List<Object> p = new ArrayList<>();
		p.add(new java.sql.Date(deliveryDate));
		StringBuilder sql = new StringBuilder("select DLD.DELIVERYLOADDETAIL_ID from DELIVERYLOADDETAIL DLD, DELIVERYLOAD DL where DL.DELIVERYLOAD_ID = DLD.DELIVERYLOAD_ID and DL.DELIVERYDATE = ?");
		if (lotNumber != null) {
			sql.append(" and DL.CODE = ?");
			p.add(lotNumber);
		}
		if (sequenceNumber != null) {
			sql.append(" and DL.SEQUENCENUMBER = ?");
			p.add(sequenceNumber);
		}
		if (idCode != null) {
			// The ID code is matched against the item's PRIMARYID and mapped to its wearer
			// inventory through UNIQUEITEMNONPOOL.
			sql.append(" and DLD.WEARERINVENTORY_ID in (select UINP.WEARERINVENTORY_ID from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"
					+ " and UI.PRIMARYID = ?)");
			p.add(idCode);
		}
		return details(sql.append(" order by DLD.SORTPOSITION").toString(), p.toArray());
	}

	/** The line of the load for the item's wearer inventory that is still to be delivered (its sort position), null when there is none. */
	public DeliveryLoadDetail getDeliveryLoadDetailForConfirmSortPosition(long deliveryLoadID, long uniqueItemID) throws ServerArchipelException {
		// Picks the first line by SORTPOSITION that still has more to deliver than it has scans,
		// so a fully scanned line is skipped for the next one.
		List<DeliveryLoadDetail> found = details("select DLD.DELIVERYLOADDETAIL_ID from DELIVERYLOADDETAIL DLD, UNIQUEITEMNONPOOL UINP where DLD.DELIVERYLOAD_ID = ?"
				+ " and UINP.UNIQUEITEM_ID = ? and DLD.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID and DLD.TODELIVERQUANTITY >"
				+ " (select count(*) from DELIVERYLOADDETAILSCAN S where S.DELIVERYLOADDETAIL_ID = DLD.DELIVERYLOADDETAIL_ID) order by DLD.SORTPOSITION", deliveryLoadID, uniqueItemID);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The lines of the load by sort position. */
	public List<DeliveryLoadDetail> getDeliveryLoadDetails(long deliveryLoadID) throws ServerArchipelException {
		return details("select DELIVERYLOADDETAIL_ID from DELIVERYLOADDETAIL where DELIVERYLOAD_ID = ? order by SORTPOSITION", deliveryLoadID);
	}

	/** The route of the line: the route of the route stop of its wearer's delivery point; -1 when there is none. */
	public long getRouteIDForDeliveryLoadDetail(long deliveryLoadDetailID) throws ServerArchipelException {
		// The line is followed to its wearer employment's delivery point and to the route stops
		// there. min picks the lowest ROUTE_ID when several stops match, and -1 is the default
		// handed to queryLong.
		return DbUtils.queryLong(-1L, "select min(RS.ROUTE_ID) from DELIVERYLOADDETAIL DLD, WEARERINVENTORY WI, WEAREREMPLOYMENT WE, ROUTESTOP RS"
				+ " where DLD.DELIVERYLOADDETAIL_ID = ? and WI.WEARERINVENTORY_ID = DLD.WEARERINVENTORY_ID and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
				+ " and RS.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID", deliveryLoadDetailID);
	}
}
