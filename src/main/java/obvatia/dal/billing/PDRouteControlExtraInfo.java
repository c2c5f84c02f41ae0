/*
 * Maps route control extra info, one row per route control keyed by the route control's ID, to and
 * from ROUTECONTROLEXTRAINFO. The constructor fills the inherited SQL fields, and
 * readDataIntoObject and createOrStore must walk the columns in exactly the TABLE_FIELDS order,
 * with booleans kept as "Y"/"N". Beside full-object reads and writes, single-column helpers set
 * review flags and the finalization, tax, bulk packing and truck load statuses through setColumn,
 * which stamps the session user and the current time. Several helpers first create a default row
 * when none exists, since a plain update would match nothing.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists RouteControlExtraInfo objects in ROUTECONTROLEXTRAINFO.
 */
@Repository
public class PDRouteControlExtraInfo extends PersistenceDelegate<RouteControlExtraInfo> {

	public PDRouteControlExtraInfo() {
		TABLENAME = "ROUTECONTROLEXTRAINFO";
		TABLENAME_ID = "ROUTECONTROL_ID";
		// The 16 columns here fix the marker count of CREATE and the order in which createOrStore
		// binds and readDataIntoObject reads; STORE sets the 15 non-key columns in the same order
		// and binds the key last, so a new column has to go in at the same position in all of
		// them.
		TABLE_FIELDS = "ROUTECONTROL_ID, ACCOUNTSRECEIVABLEREVIEW, CONTACTSREVIEW, CUSTOMERHOLDREVIEW, INVOICEADJUSTMENTREVIEW, NEXTROUTEPREVIEW, SOILCOUNTREVIEW, WEARERMAINTENANCEREVIEW, NRCONTLEFTBEHINDBELOWMAX, NRCONTLEFTBEHINDEXCEEDINGMAX, TAXSTATUS, FINALIZATIONSTATUS, BULKPACKINGSTATUS, MAINROUTECONTROL_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into ROUTECONTROLEXTRAINFO (" + TABLE_FIELDS + ") values (" + getParams(16) + ")";
		STORE = "update ROUTECONTROLEXTRAINFO set ACCOUNTSRECEIVABLEREVIEW = ?, CONTACTSREVIEW = ?, CUSTOMERHOLDREVIEW = ?, INVOICEADJUSTMENTREVIEW = ?, NEXTROUTEPREVIEW = ?, SOILCOUNTREVIEW = ?, WEARERMAINTENANCEREVIEW = ?, NRCONTLEFTBEHINDBELOWMAX = ?, NRCONTLEFTBEHINDEXCEEDINGMAX = ?, TAXSTATUS = ?, FINALIZATIONSTATUS = ?, BULKPACKINGSTATUS = ?, MAINROUTECONTROL_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTECONTROL_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = ?";
		REMOVE = "delete from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = ?";
		// Reads SYSTEMUSER_ID and TIMESTAMP under a row lock, the same pair that createOrStore and
		// setColumn refresh on every write.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = ? for update";
	}

	@Override
	public List<RouteControlExtraInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<RouteControlExtraInfo> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<RouteControlExtraInfo> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The where clause is used as given, so its ? markers must match the criteria's
			// conditions in order; rows always come back sorted by ROUTECONTROL_ID.
			String sql = "select " + TABLE_FIELDS + " from ROUTECONTROLEXTRAINFO" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ROUTECONTROL_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the key and builds the object; reading the other columns starts at
				// column 2.
				RouteControlExtraInfo obj = new RouteControlExtraInfo(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, RouteControlExtraInfo obj, int idx) throws SQLException {
		// Any value other than "Y", NULL included, reads as false; these reads must follow
		// TABLE_FIELDS after its first column.
		obj.setAccountsReceivableReview("Y".equals(rs.getString(idx++)));
		obj.setContactsReview("Y".equals(rs.getString(idx++)));
		obj.setCustomerHoldReview("Y".equals(rs.getString(idx++)));
		obj.setInvoiceAdjustmentReview("Y".equals(rs.getString(idx++)));
		obj.setNextRoutePreview("Y".equals(rs.getString(idx++)));
		obj.setSoilCountReview("Y".equals(rs.getString(idx++)));
		obj.setWearerMaintenanceReview("Y".equals(rs.getString(idx++)));
		// getInt and getLong return 0 for NULL, so a missing count, status or main route control
		// ID reads as 0.
		obj.setNrContLeftBehindBelowMax(rs.getInt(idx++));
		obj.setNrContLeftBehindExceedingMax(rs.getInt(idx++));
		obj.setTaxStatus(rs.getInt(idx++));
		obj.setFinalizationStatus(rs.getInt(idx++));
		obj.setBulkPackingStatus(rs.getInt(idx++));
		obj.setMainRouteControlID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index after the last column read (17 when started at 2), so a caller reading
		// a wider row can go on from there.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RouteControlExtraInfo obj, int idx, boolean loadAll) throws SQLException {
		// The loadAll flag changes nothing here; every column is always read.
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteControlExtraInfo obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An ID with no row throws an SQLException with vendor code 1403 instead of
				// leaving the object unfilled.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Serves both CREATE and STORE, whose markers hold the same values in different places: create
	 * binds the key first, as TABLE_FIELDS lists it, while store binds it last for its where
	 * clause.
	 */
	private long createOrStore(PreparedStatement stmt, RouteControlExtraInfo obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A key of zero or less gets the table's next ID; a key already set, such as a route
			// control ID, is inserted unchanged.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "ROUTECONTROLEXTRAINFO"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.isAccountsReceivableReview() ? "Y" : "N");
		stmt.setString(idx++, obj.isContactsReview() ? "Y" : "N");
		stmt.setString(idx++, obj.isCustomerHoldReview() ? "Y" : "N");
		stmt.setString(idx++, obj.isInvoiceAdjustmentReview() ? "Y" : "N");
		stmt.setString(idx++, obj.isNextRoutePreview() ? "Y" : "N");
		stmt.setString(idx++, obj.isSoilCountReview() ? "Y" : "N");
		stmt.setString(idx++, obj.isWearerMaintenanceReview() ? "Y" : "N");
		stmt.setInt(idx++, obj.getNrContLeftBehindBelowMax());
		stmt.setInt(idx++, obj.getNrContLeftBehindExceedingMax());
		stmt.setInt(idx++, obj.getTaxStatus());
		stmt.setInt(idx++, obj.getFinalizationStatus());
		stmt.setInt(idx++, obj.getBulkPackingStatus());
		stmt.setLong(idx++, obj.getMainRouteControlID());
		stmt.setLong(idx++, sysUserID);
		// One timestamp is written to the row and then kept on the object, so both hold the same
		// time.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// A store that changes no row raises the same 1403 error as loadInfo; an insert is not
		// checked this way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object takes its new audit values only after the statement ran without error.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, RouteControlExtraInfo obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteControlExtraInfo obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps bean property names to columns for criteria; any other name, including systemUserID
		// and timestamp, gives null.
		switch (property) {
			case "ID": return "ROUTECONTROL_ID";
			case "accountsReceivableReview": return "ACCOUNTSRECEIVABLEREVIEW";
			case "contactsReview": return "CONTACTSREVIEW";
			case "customerHoldReview": return "CUSTOMERHOLDREVIEW";
			case "invoiceAdjustmentReview": return "INVOICEADJUSTMENTREVIEW";
			case "nextRoutePreview": return "NEXTROUTEPREVIEW";
			case "soilCountReview": return "SOILCOUNTREVIEW";
			case "wearerMaintenanceReview": return "WEARERMAINTENANCEREVIEW";
			case "nrContLeftBehindBelowMax": return "NRCONTLEFTBEHINDBELOWMAX";
			case "nrContLeftBehindExceedingMax": return "NRCONTLEFTBEHINDEXCEEDINGMAX";
			case "taxStatus": return "TAXSTATUS";
			case "finalizationStatus": return "FINALIZATIONSTATUS";
			case "bulkPackingStatus": return "BULKPACKINGSTATUS";
			case "mainRouteControlID": return "MAINROUTECONTROL_ID";
			default: return null;
		}
	}

	/** Finalization status of a finalized route control. */
	public static final int FINALIZED = 2;
	/** Tax status of a route control whose invoices wait for taxation. */
	public static final int TAX_PENDING = 2;

	/**
	 * Runs a one-column select on the route control's row; the where 0 = 0 is always true, so the
	 * added condition is what picks the row, and callers treat a null result as no row.
	 */
	private Object selectColumn(String column, long routeControlID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("ROUTECONTROL_ID", 1, routeControlID, 9);
		return selectOneColumnGeneric("select " + column + " from ROUTECONTROLEXTRAINFO where 0 = 0", sc);
	}

	public boolean existsRouteControlExtraInfo(long routeControlID) throws ServerArchipelException {
		// Selecting the key itself makes a non-null result mean that the row exists.
		return selectColumn("ROUTECONTROL_ID", routeControlID) != null;
	}

	/** The bulk packing status of the route control (0 when it has no extra info). */
	public int getRouteBulkPackingStatus(long routeControlID) throws ServerArchipelException {
		Object status = selectColumn("BULKPACKINGSTATUS", routeControlID);
		// A missing row gives 0, the same as a stored status of 0.
		return status == null ? 0 : ((Number) status).intValue();
	}

	public void updateBulkPackingStatus(long routeControlID, int bulkPackingStatus) throws ServerArchipelException {
		// setColumn only updates, so a row with default values is created first when the route
		// control has none.
		if (!existsRouteControlExtraInfo(routeControlID)) {
			create(new RouteControlExtraInfo(routeControlID));
		}
		setColumn("BULKPACKINGSTATUS", routeControlID, Integer.valueOf(bulkPackingStatus));
	}

	public void updateFinalizationStatus(long routeControlID, int finalizationStatus) throws ServerArchipelException {
		// Unlike updateBulkPackingStatus this creates no row, so for a route control without extra
		// info the update matches nothing.
		setColumn("FINALIZATIONSTATUS", routeControlID, Integer.valueOf(finalizationStatus));
	}

	/** Marks the route control as waiting for taxation, its finalization not done yet. */
	public void updateTaxAndFinalizationStatus(long routeControlID) throws ServerArchipelException {
		// Two separate updates, each stamping user and time: the tax status becomes TAX_PENDING
		// (2) and the finalization status goes back to 0.
		setColumn("TAXSTATUS", routeControlID, Integer.valueOf(TAX_PENDING));
		setColumn("FINALIZATIONSTATUS", routeControlID, Integer.valueOf(0));
	}

	/** Whether every one of the route controls is finalized. */
	public boolean areRouteControlsFinalized(Collection<Long> routeControlIDs) throws ServerArchipelException {
		// One query per ID, stopping at the first ID that has no row or is not FINALIZED; an empty
		// collection gives true.
		for (Long id : routeControlIDs) {
			Object status = selectColumn("FINALIZATIONSTATUS", id);
			if (status == null || ((Number) status).intValue() != FINALIZED) {
				return false;
			}
		}
		return true;
	}

	/** Whether the route control is a main route: one that other (combined) route controls point to. */
	public boolean isMainRoute(long routeControlID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("MAINROUTECONTROL_ID", 1, routeControlID, 9);
		// Counts the rows whose MAINROUTECONTROL_ID is this ID; e.g. two route controls combined
		// into route control 7 give a count of 2, so 7 is a main route.
		Object found = selectOneColumnGeneric("select count(*) from ROUTECONTROLEXTRAINFO where 0 = 0", sc);
		return found != null && ((Number) found).intValue() > 0;
	}

	/** Sets the column of the route control's extra info, stamping who and when. */
	private void setColumn(String column, long routeControlID, Object value) throws ServerArchipelException {
		// The column name goes into the SQL text, so it must be a column of this table; only the
		// values are bound.
		DbUtils.update("update ROUTECONTROLEXTRAINFO set " + column + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTECONTROL_ID = ?", value, getSysUserID(),
				Timestamp.valueOf(LocalDateTime.now()), routeControlID);
	}

	/** Truck load statuses as TruckLoadService reads them: loading (2, 4), loaded (3). */
	public static final int TRUCKLOAD_OPEN = 2;
	/**
	 * Closing is set before a route is closed and put back to open if closing fails; completed is
	 * set once the load is done.
	 */
	public static final int TRUCKLOAD_CLOSING = 4;
	public static final int TRUCKLOAD_COMPLETED = 3;

	/** The selected route controls that are combined into a main route (virtual ones) and not finalized yet. */
	public List<RouteControl> getNotFinishedVirtualRoutes(List<Long> routeControlIDs) throws ServerArchipelException {
		// A null or empty list returns an empty list without querying, so no IN list is built from
		// nothing.
		if (routeControlIDs == null || routeControlIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// MAINROUTECONTROL_ID > 0 picks the combined routes, and coalesce makes a NULL
		// finalization status count as not finalized; the IDs found are then loaded as full route
		// controls.
		List<Long> ids = DbUtils.queryLongs("select ROUTECONTROL_ID from ROUTECONTROLEXTRAINFO where MAINROUTECONTROL_ID > 0 and coalesce(FINALIZATIONSTATUS, 0) <> "
				+ FINALIZED + " and " + getEquivalentINStatement("ROUTECONTROL_ID", new ArrayList<Object>(routeControlIDs), false));
		return getPD(PDRouteControl.class).getRouteControls(ids);
	}

	/** Sets the review flag of the category. */
	public void markRouteControlExtraInfoFieldReviewed(DTORouteCheckInReviewStatus.ReviewCategory reviewCategory, long routeControlID, boolean isReviewed) throws ServerArchipelException {
		String column;
		// Every category not listed here falls to CUSTOMERHOLDREVIEW.
		switch (reviewCategory) {
			case INVOICEADJUSTMENTREVIEW: column = "INVOICEADJUSTMENTREVIEW"; break;
			case WEARERMAINTENANCEREVIEW: column = "WEARERMAINTENANCEREVIEW"; break;
			case SOILCOUNTREVIEW: column = "SOILCOUNTREVIEW"; break;
			case CONTACTSREVIEW: column = "CONTACTSREVIEW"; break;
			case ARDEBTREVIEW: column = "ACCOUNTSRECEIVABLEREVIEW"; break;
			case NEXTROUTEREVIEW: column = "NEXTROUTEPREVIEW"; break;
			default: column = "CUSTOMERHOLDREVIEW"; break;
		}
		// Stored as "Y" or "N", which readDataIntoObject reads back as true or false.
		setColumn(column, routeControlID, isReviewed ? "Y" : "N");
	}

	/** Marks the truck load of the route control as being closed, creating its extra info when it has none. */
	public void updateOrCreateRceiWhenClosingRoute(long routeControlID) throws ServerArchipelException {
		// The row is created first so the status update has a row to change.
		if (!existsRouteControlExtraInfo(routeControlID)) {
			create(new RouteControlExtraInfo(routeControlID));
		}
		setColumn("TRUCKLOADSTATUS", routeControlID, TRUCKLOAD_CLOSING);
	}

	/** Closing the route failed: its truck load is open again. */
	public void reverseTruckLoadStatusWhenErrorDuringClosingRoute(long routeControlID) throws ServerArchipelException {
		// No row is created here; this undoes updateOrCreateRceiWhenClosingRoute, which already
		// made sure the row exists.
		setColumn("TRUCKLOADSTATUS", routeControlID, TRUCKLOAD_OPEN);
	}

	/** The truck load is completed, with the containers left behind below and beyond the truck's capacity. */
	public void updateForTruckLoadCompleted(RouteControlExtraInfo rcei) throws ServerArchipelException {
		// Writes the completed status and both counts from the object in one statement; the object
		// itself is left unchanged.
		DbUtils.update("update ROUTECONTROLEXTRAINFO set TRUCKLOADSTATUS = ?, NRCONTLEFTBEHINDBELOWMAX = ?, NRCONTLEFTBEHINDEXCEEDINGMAX = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where ROUTECONTROL_ID = ?", TRUCKLOAD_COMPLETED, rcei.getNrContLeftBehindBelowMax(), rcei.getNrContLeftBehindExceedingMax(), getSysUserID(),
				Timestamp.valueOf(LocalDateTime.now()), rcei.getID());
	}

	/** A reopened truck: its load is open again, and the counts of the closing are cleared. */
	public void updateRouteControlExtraInfoForReopenTruck(long routeControlID) throws ServerArchipelException {
		// Both counts are reset to 0 in the same statement that reopens the load.
		DbUtils.update("update ROUTECONTROLEXTRAINFO set TRUCKLOADSTATUS = ?, NRCONTLEFTBEHINDBELOWMAX = 0, NRCONTLEFTBEHINDEXCEEDINGMAX = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where ROUTECONTROL_ID = ?", TRUCKLOAD_OPEN, getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), routeControlID);
	}

	private void addContainersMoved(String column, List<Long> packingNoteIDs, long routeControlID) throws ServerArchipelException {
		// Nothing happens for a null or empty list or a route control ID of zero or less.
		if (packingNoteIDs == null || packingNoteIDs.isEmpty() || routeControlID <= 0) {
			return;
		}
		// Counts the PACKINGNOTECONTAINER rows of all the given notes together.
		long containers = DbUtils.queryLong(0, "select count(*) from PACKINGNOTECONTAINER where "
				+ getEquivalentINStatement("PACKINGNOTE_ID", new ArrayList<Object>(packingNoteIDs), false));
		if (!existsRouteControlExtraInfo(routeControlID)) {
			create(new RouteControlExtraInfo(routeControlID));
		}
		// Adds to the stored count with NULL taken as 0: a NULL column and 3 containers give 3, a
		// later move of 2 more gives 5. Unlike setColumn this leaves SYSTEMUSER_ID and TIMESTAMP
		// as they were.
		DbUtils.update("update ROUTECONTROLEXTRAINFO set " + column + " = coalesce(" + column + ", 0) + ? where ROUTECONTROL_ID = ?", containers, routeControlID);
	}

	/** Counts the containers of the delivery notes moved onto the route control. */
	public void updateNrContainersMovedIn(List<Long> packingNoteIDs, long routeControlID) throws ServerArchipelException {
		// Moved-in and moved-out counts are kept in separate columns; each call adds to its own.
		addContainersMoved("NRCONTAINERSMOVEDIN", packingNoteIDs, routeControlID);
	}

	/** Counts the containers of the delivery notes moved off the route control. */
	public void updateNrContainersMovedOut(List<Long> packingNoteIDs, long routeControlID) throws ServerArchipelException {
		addContainersMoved("NRCONTAINERSMOVEDOUT", packingNoteIDs, routeControlID);
	}
}
