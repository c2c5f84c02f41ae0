/*
 * Reads and writes delivery loads (lots) and answers the scanning questions about them. The
 * inherited create, store and loadInfo run the SQL strings set in the constructor, while the
 * finder methods select only load IDs and return them as unloaded DeliveryLoad shells. Many
 * queries compare each detail line's TODELIVERQUANTITY with the number of scans already recorded
 * against that line, so a load stays open for scanning until every line has enough scans. Dates
 * arrive as epoch milliseconds and are turned into SQL dates by day before binding. STATUS holds
 * OPEN or CLOSED, and closeLot is the only method here that writes it.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.DeliveryLoad;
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

/** Persistence for DELIVERYLOAD (DeliveryLoad). */
@Repository
public class PDDeliveryLoad extends PersistenceDelegate<DeliveryLoad> {

	public PDDeliveryLoad() {
		// The CREATE placeholders must match create: the ID goes at 1, then bind fills the user at
		// 2 and the timestamp at 3.
		CREATE = "insert into DELIVERYLOAD (DELIVERYLOAD_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		// The STORE placeholders must match store: bind fills the user at 1 and the timestamp at
		// 2, and the ID goes at 3.
		STORE = "update DELIVERYLOAD set SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYLOAD_ID = ?";
		LOAD = "select DELIVERYLOAD_ID, SYSTEMUSER_ID, TIMESTAMP from DELIVERYLOAD where DELIVERYLOAD_ID = ?";
		REMOVE = "delete from DELIVERYLOAD where DELIVERYLOAD_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryLoad po, long sysUserID) throws Exception {
		// The ID comes from the table's next-ID source before the insert and is written back into
		// the object only after executeUpdate succeeds.
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYLOAD");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryLoad po, long sysUserID) throws Exception {
		// bind returns the next free index, which is 3 here, so the ID lands in the where clause.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No updated row means no load has this ID, and the caller gets the same SQLException that
		// loadInfo throws for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Every write stamps the current user and the current local time. Nothing else from the object
	 * is written, and the index after the last bound parameter is returned.
	 */
	private static int bind(PreparedStatement stmt, int idx, DeliveryLoad po, long sysUserID) throws SQLException {
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryLoad po) throws Exception {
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
	public List<DeliveryLoad> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<DeliveryLoad> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Without criteria the query selects every load, and the order by ID keeps the result
			// stable.
			stmt = Transaction.getConnection().prepareStatement("select DELIVERYLOAD_ID from DELIVERYLOAD" + (where == null ? "" : " where " + where) + " order by DELIVERYLOAD_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new DeliveryLoad(rs.getLong(1)));
			}
		} catch (Exception e) {
			// Errors go to the server exception handler. If it returns, the IDs read before the
			// failure are still loaded and returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Each load is filled only after the result set and statement are closed, so the loads are
		// not read while the ID cursor is still open.
		for (DeliveryLoad po : list) {
			load(po);
		}
		return list;
	}

	/** Delivery load (lot) statuses: 0 open, 1 closed. */
	private static final int OPEN = 0, CLOSED = 1;

	/**
	 * Correlated subquery that counts the scans already recorded against detail line DLD. It needs
	 * the outer query to alias DELIVERYLOADDETAIL as DLD. A line is still open while
	 * TODELIVERQUANTITY exceeds this count: with 3 to deliver and 2 scans, 3 > 2 keeps it open.
	 */
	private static final String DELIVERED = "(select count(*) from DELIVERYLOADDETAILSCAN DLDS where DLDS.DELIVERYLOADDETAIL_ID = DLD.DELIVERYLOADDETAIL_ID)";

	/**
	 * The loads hold only their IDs. Callers that need the columns must load them.
	 */
	private static List<DeliveryLoad> loads(String sql, Object... params) throws ServerArchipelException {
		List<DeliveryLoad> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs(sql, params)) {
			result.add(new DeliveryLoad(id));
		}
		return result;
	}

	/**
	 * Converts epoch milliseconds into the SQL date that is bound against DELIVERYDATE.
	 */
	private static java.sql.Date day(long millis) {
		return new java.sql.Date(millis);
	}

	/** Fills the lots of the delivery load through the database procedure INITIALIZEDELIVERYLOAD. */
	public void callInitializeDeliveryLoad(long deliveryLoadID) throws ServerArchipelException {
		java.sql.CallableStatement stmt = null;
		try {
			// JDBC escape syntax for a stored procedure call that takes the load ID as its only
			// input.
			stmt = Transaction.getConnection().prepareCall("{call INITIALIZEDELIVERYLOAD(?)}");
			stmt.setLong(1, deliveryLoadID);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void closeLot(long deliveryLoadID) throws ServerArchipelException {
		// Sets STATUS to CLOSED (1), which drops the load from every OPEN-filtered query in this
		// class.
		DbUtils.update("update DELIVERYLOAD set STATUS = ? where DELIVERYLOAD_ID = ?", CLOSED, deliveryLoadID);
	}

	/** Whether an open lot of the delivery date and point holds the wearer inventory. */
	public boolean existsOpenLot(long deliveryDate, long deliveryPointID, long wearerInventoryID) throws ServerArchipelException {
		// Only STATUS equal to OPEN counts, so rows with a null STATUS are not matched here.
		return DbUtils.queryLong(0L, "select count(*) from DELIVERYLOAD DL, DELIVERYLOADDETAIL DLD where DLD.DELIVERYLOAD_ID = DL.DELIVERYLOAD_ID and DL.STATUS = ?"
				+ " and DL.DELIVERYDATE = ? and DL.DELIVERYPOINT_ID = ? and DLD.WEARERINVENTORY_ID = ?", OPEN, day(deliveryDate), deliveryPointID, wearerInventoryID) > 0;
	}

	/** The loads of the date, of the customer and delivery point when given (> 0). */
	public List<DeliveryLoad> getDeliveryLoadCodes(long deliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException {
		// Each optional filter binds its value twice, once for the "<= 0" test and once for the
		// comparison. Customer 0 with point 7 therefore returns every customer's loads at point 7
		// on that date.
		return loads("select DELIVERYLOAD_ID from DELIVERYLOAD where DELIVERYDATE = ? and (? <= 0 or CUSTOMER_ID = ?) and (? <= 0 or DELIVERYPOINT_ID = ?) order by CODE, SEQUENCENUMBER",
				day(deliveryDate), customerID, customerID, deliveryPointID, deliveryPointID);
	}

	/** The open loads of the date. */
	public List<DeliveryLoad> getDeliveryLoadCodesInProgress(long date) throws ServerArchipelException {
		return loads("select DELIVERYLOAD_ID from DELIVERYLOAD where DELIVERYDATE = ? and STATUS = ? order by CODE, SEQUENCENUMBER", day(date), OPEN);
	}

	/** The sequence numbers of the open loads of the date with the load number. */
	public List<String> getDeliveryLoadSequenceNumberInProgress(long date, String loadNumber) throws ServerArchipelException {
		List<String> result = new ArrayList<>();
		// Each row has one column, the SEQUENCENUMBER, read as a String.
		for (Object[] r : DbUtils.queryRows("select SEQUENCENUMBER from DELIVERYLOAD where DELIVERYDATE = ? and CODE = ? and STATUS = ? order by SEQUENCENUMBER", day(date), loadNumber, OPEN)) {
			result.add((String) r[0]);
		}
		return result;
	}

	/** The load, loaded, with its customer as the details; null when it does not exist. */
	public DeliveryLoad getDeliveryLoadCustomerDetails(long deliveryLoadID) throws ServerArchipelException {
		// The query only confirms that the ID exists. The row itself is then read by loadInfo on
		// the single match.
		List<DeliveryLoad> found = loads("select DELIVERYLOAD_ID from DELIVERYLOAD where DELIVERYLOAD_ID = ?", deliveryLoadID);
		if (!found.isEmpty()) {
			loadInfo(found.get(0));
		}
		return found.isEmpty() ? null : found.get(0);
	}

	public DeliveryLoad getDeliveryLoadDetailsForTempGarmentAssignment(long deliveryLoadID) throws ServerArchipelException {
		return getDeliveryLoadCustomerDetails(deliveryLoadID);
	}

	/** The customers with loads on the date. */
	public List<obvatia.bl.customer.Customer> getDeliveryLoadCustomers(long deliveryDate) throws ServerArchipelException {
		List<obvatia.bl.customer.Customer> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select distinct CUSTOMER_ID from DELIVERYLOAD where DELIVERYDATE = ? and CUSTOMER_ID is not null order by 1", day(deliveryDate))) {
			result.add(new obvatia.bl.customer.Customer(id));
		}
		return result;
	}

	/** The customer's delivery points with loads on the date. */
	public List<obvatia.bl.customer.DeliveryPoint> getDeliveryPointsForCustomer(long deliveryDate, long customerID) throws ServerArchipelException {
		List<obvatia.bl.customer.DeliveryPoint> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select distinct DELIVERYPOINT_ID from DELIVERYLOAD where DELIVERYDATE = ? and CUSTOMER_ID = ? and DELIVERYPOINT_ID is not null order by 1",
				day(deliveryDate), customerID)) {
			result.add(new obvatia.bl.customer.DeliveryPoint(id));
		}
		return result;
	}

	/** The loads for the lot monitor: those not closed, the latest date first. */
	public List<DeliveryLoad> getDeliveryLotList(obvatia.dto.scan.DTODeliveryLotMonitor refresh) throws ServerArchipelException {
		// coalesce turns a null STATUS into OPEN (0), so loads without a status appear here as
		// well.
		return loads("select DELIVERYLOAD_ID from DELIVERYLOAD where coalesce(STATUS, 0) <> ? order by DELIVERYDATE desc, CODE, SEQUENCENUMBER", CLOSED);
	}

	/** The open load that still has to deliver an item of the item's wearer inventory (product and size), null when there is none. */
	public DeliveryLoad getDeliveryLoadForCheckPointScan(long uniqueItemID) throws ServerArchipelException {
		// Joins the item to its wearer inventory through UNIQUEITEMNONPOOL and keeps open loads
		// whose line for that inventory is not yet fully scanned. The earliest delivery date wins,
		// and the lowest ID breaks a tie.
		List<DeliveryLoad> found = loads("select DL.DELIVERYLOAD_ID from DELIVERYLOAD DL, DELIVERYLOADDETAIL DLD, UNIQUEITEMNONPOOL UINP where DLD.DELIVERYLOAD_ID = DL.DELIVERYLOAD_ID"
				+ " and DL.STATUS = ? and UINP.UNIQUEITEM_ID = ? and DLD.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID and DLD.TODELIVERQUANTITY > " + DELIVERED
				+ " order by DL.DELIVERYDATE, DL.DELIVERYLOAD_ID", OPEN, uniqueItemID);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The open load that still has to deliver an item of the wearer inventory, null when there is none. */
	public DeliveryLoad getDeliveryLoadForCheckPointScanWI(long wearerInventoryID) throws ServerArchipelException {
		// Same rule as the item-based lookup, but starting from the wearer inventory ID directly.
		List<DeliveryLoad> found = loads("select DL.DELIVERYLOAD_ID from DELIVERYLOAD DL, DELIVERYLOADDETAIL DLD where DLD.DELIVERYLOAD_ID = DL.DELIVERYLOAD_ID and DL.STATUS = ?"
				+ " and DLD.WEARERINVENTORY_ID = ? and DLD.TODELIVERQUANTITY > " + DELIVERED + " order by DL.DELIVERYDATE, DL.DELIVERYLOAD_ID", OPEN, wearerInventoryID);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Whether the open loads of the wearer inventory still take the item: not scanned on them yet and a quantity left. */
	public boolean hasEnoughOnDeliveryLoad(long wearerInventoryID, long uniqueItemID) throws ServerArchipelException {
		// A line counts only if it has quantity left and this item has not already been scanned on
		// it, so scanning the same item twice onto one line is refused.
		return DbUtils.queryLong(0L, "select count(*) from DELIVERYLOAD DL, DELIVERYLOADDETAIL DLD where DLD.DELIVERYLOAD_ID = DL.DELIVERYLOAD_ID and DL.STATUS = ?"
				+ " and DLD.WEARERINVENTORY_ID = ? and DLD.TODELIVERQUANTITY > " + DELIVERED
				+ " and not exists (select 1 from DELIVERYLOADDETAILSCAN S where S.DELIVERYLOADDETAIL_ID = DLD.DELIVERYLOADDETAIL_ID and S.UNIQUEITEM_ID = ?)",
				OPEN, wearerInventoryID, uniqueItemID) > 0;
	}

	/** Whether the load's lines of the item's wearer inventory have all been delivered. */
	public boolean isAllQuantityDelivered(long deliveryLoadID, long uniqueItemID) throws ServerArchipelException {
		// Counts the load's lines for the item's wearer inventory that still need scans, and true
		// means none do. It is also true when the item has no such line on the load.
		return DbUtils.queryLong(0L, "select count(*) from DELIVERYLOADDETAIL DLD, UNIQUEITEMNONPOOL UINP where DLD.DELIVERYLOAD_ID = ? and UINP.UNIQUEITEM_ID = ?"
				+ " and DLD.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID and DLD.TODELIVERQUANTITY > " + DELIVERED, deliveryLoadID, uniqueItemID) == 0;
	}

	/** Whether every line of the load has been delivered. */
	public boolean isDeliveryLoadCompleted(long deliveryLoadID) throws ServerArchipelException {
		// True when no line of the load still has more to deliver than it has scans, which also
		// holds for a load with no lines.
		return DbUtils.queryLong(0L, "select count(*) from DELIVERYLOADDETAIL DLD where DLD.DELIVERYLOAD_ID = ? and DLD.TODELIVERQUANTITY > " + DELIVERED, deliveryLoadID) == 0;
	}
}
