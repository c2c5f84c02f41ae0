/*
 * Maps ACTIVESTOCKDELIVERY rows to ActiveStockDelivery objects for the generic
 * PersistenceDelegate. The constructor sets the create, store, load and remove SQL. bind and read
 * convert the fourteen FIELDS columns in one fixed order that every statement shares, and query
 * turns any select of the ID plus FIELDS into objects. The class also updates a route control's
 * requested quantities in bulk and lists route controls for bulk outscan and full-load status as
 * BulkPutUpRouteView wrappers. It generates missing rows through ScanService.
 */
package obvatia.dal.scan;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockDelivery;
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

/** Persistence for ACTIVESTOCKDELIVERY: what a route control asks from the active stock per product and size (DELIVERFROM 1 active stock, 2 other), and what was delivered. */
@Repository
public class PDActiveStockDelivery extends PersistenceDelegate<ActiveStockDelivery> {

	/**
	 * This column order must match bind and read, which both walk it by position; CREATE, LOAD and
	 * every query select it right after the ID.
	 */
	static final String FIELDS = "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, BUSINESSUNIT_ID, ROUTECONTROL_ID, DELIVERFROM, QUANTITYREQUESTED, QUANTITYDELIVERED, QUANTITYSUBSTITUTED, RELATEDCUSTOMER_ID, STOPNUMBER, PACKINGNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDActiveStockDelivery() {
		// getParams(15) supplies the values list for the ID plus the 14 FIELDS columns.
		CREATE = "insert into ACTIVESTOCKDELIVERY (ACTIVESTOCKDELIVERY_ID, " + FIELDS + ") values (" + getParams(15) + ")";
		STORE = "update ACTIVESTOCKDELIVERY set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, BUSINESSUNIT_ID = ?, ROUTECONTROL_ID = ?, DELIVERFROM = ?, QUANTITYREQUESTED = ?, QUANTITYDELIVERED = ?, QUANTITYSUBSTITUTED = ?, RELATEDCUSTOMER_ID = ?, STOPNUMBER = ?, PACKINGNOTELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKDELIVERY_ID = ?";
		LOAD = "select ACTIVESTOCKDELIVERY_ID, " + FIELDS + " from ACTIVESTOCKDELIVERY where ACTIVESTOCKDELIVERY_ID = ?";
		REMOVE = "delete from ACTIVESTOCKDELIVERY where ACTIVESTOCKDELIVERY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockDelivery po, long sysUserID) throws Exception {
		// The ID comes from getTableNextID before the insert and is bound as parameter 1. It is
		// set on the object only after executeUpdate returns.
		long id = getTableNextID(Transaction.getConnection(), "ACTIVESTOCKDELIVERY");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockDelivery po, long sysUserID) throws Exception {
		// bind fills parameters 1 to 14 and returns 15, the index of the where-clause ID
		// placeholder.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No row updated means the ID does not exist. This is reported as an SQLException with
		// vendor code 1403, the same one loadInfo raises for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, ActiveStockDelivery po, long sysUserID) throws SQLException {
		// Object references bind through DbUtils.idOf with setObject; the quantities, stop number
		// and user are always bound as numbers.
		stmt.setObject(idx++, DbUtils.idOf(po.getProduct()));
		stmt.setObject(idx++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setObject(idx++, DbUtils.idOf(po.getFinishingMethod()));
		stmt.setObject(idx++, DbUtils.idOf(po.getBusinessUnit()));
		stmt.setObject(idx++, DbUtils.idOf(po.getRouteControl()));
		stmt.setInt(idx++, po.getDeliverFrom());
		stmt.setInt(idx++, po.getQuantityRequested());
		stmt.setInt(idx++, po.getQuantityDelivered());
		stmt.setInt(idx++, po.getQuantitySubstituted());
		stmt.setObject(idx++, DbUtils.idOf(po.getRelatedCustomer()));
		stmt.setInt(idx++, po.getStopNumber());
		stmt.setObject(idx++, DbUtils.idOf(po.getPackingNoteLine()));
		// The writing user and the current time always overwrite what the object held, so
		// SYSTEMUSER_ID and TIMESTAMP describe the last create or store.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, ActiveStockDelivery po) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull() after each read decides whether a reference
		// object is built; an absent product becomes null, not a Product with ID 0.
		long productID = rs.getLong(idx++);
		po.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		po.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long finishingMethodID = rs.getLong(idx++);
		po.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		long businessUnitID = rs.getLong(idx++);
		po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
		long routeControlID = rs.getLong(idx++);
		po.setRouteControl(rs.wasNull() ? null : new RouteControl(routeControlID));
		po.setDeliverFrom(rs.getInt(idx++));
		po.setQuantityRequested(rs.getInt(idx++));
		po.setQuantityDelivered(rs.getInt(idx++));
		po.setQuantitySubstituted(rs.getInt(idx++));
		long relatedCustomerID = rs.getLong(idx++);
		po.setRelatedCustomer(rs.wasNull() ? null : new Customer(relatedCustomerID));
		po.setStopNumber(rs.getInt(idx++));
		long packingNoteLineID = rs.getLong(idx++);
		po.setPackingNoteLine(rs.wasNull() ? null : new PackingNoteLine(packingNoteLineID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockDelivery po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID, which is already known, so reading starts at column 2.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			// Only routeControl maps to a column; criteria on any other property get null.
			case "routeControl": return "ROUTECONTROL_ID";
			default: return null;
		}
	}

	@Override
	public List<ActiveStockDelivery> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// A null where clause means the criteria add no condition, so all rows are returned, in ID
		// order.
		return query("select ACTIVESTOCKDELIVERY_ID, " + FIELDS + " from ACTIVESTOCKDELIVERY" + (where == null ? "" : " where " + where) + " order by ACTIVESTOCKDELIVERY_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<ActiveStockDelivery> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ActiveStockDelivery> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria values take the first placeholders, so extra params start at
			// getNoConditions() + 1. With a null sc or no condition they start at 1, which
			// loadProductsForOutscanBulkByRoute relies on.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ActiveStockDelivery po = new ActiveStockDelivery(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Recomputes the quantities requested of the route control from its packing note lines (standard plus variation amount). */
	public void updateQuantityRequested(long routeControlID) throws ServerArchipelException {
		// For each row linked to a packing note line, the requested quantity becomes that line's
		// STANDARDAMOUNT + VARIATIONAMOUNT, or 0 through coalesce when there is no sum. Rows
		// without a packing note line keep their quantity.
		DbUtils.update("update ACTIVESTOCKDELIVERY A set QUANTITYREQUESTED = (select coalesce(sum(PNL.STANDARDAMOUNT + PNL.VARIATIONAMOUNT), 0) from PACKINGNOTELINE PNL"
				+ " where PNL.PACKINGNOTELINE_ID = A.PACKINGNOTELINE_ID) where A.ROUTECONTROL_ID = ? and A.PACKINGNOTELINE_ID is not null", routeControlID);
	}

	/** Removes the route control's rows that ask for nothing. */
	public void removeAllZeroQuantitiesPerRoute(long routeControlID) throws ServerArchipelException {
		// A row survives when any of the requested, delivered or substituted quantities is
		// non-zero.
		DbUtils.update("delete from ACTIVESTOCKDELIVERY where ROUTECONTROL_ID = ? and QUANTITYREQUESTED = 0 and QUANTITYDELIVERED = 0 and QUANTITYSUBSTITUTED = 0", routeControlID);
	}

	private static List<obvatia.bl.scan.BulkPutUpRouteView> views(String sql, Object... params) throws ServerArchipelException {
		List<obvatia.bl.scan.BulkPutUpRouteView> result = new ArrayList<>();
		// Wraps each selected route control ID in a view, keeping the query's order.
		for (Long id : DbUtils.queryLongs(sql, params)) {
			result.add(new obvatia.bl.scan.BulkPutUpRouteView(id));
		}
		return result;
	}

	/** The route controls in the bulk outscan by route (OUTSCANBULKCOUNT > 0, put-up not completed), of the criteria's business unit when given. */
	public List<obvatia.bl.scan.BulkPutUpRouteView> getAllForOutscanBulkByRoute(SelectionCriteria sc) throws ServerArchipelException {
		// buID is -1 when the criteria give no businessUnitID. The ? = -1 test then turns off the
		// business unit filter, which is why buID is bound twice. A null BULKPUTUPROUTECOMPLETED
		// counts as not completed.
		long buID = DbUtils.conditionLong(sc, "businessUnitID", -1);
		return views("select RC.ROUTECONTROL_ID from ROUTECONTROL RC where RC.OUTSCANBULKCOUNT > 0 and coalesce(RC.BULKPUTUPROUTECOMPLETED, 'N') <> 'Y'"
				+ " and (? = -1 or exists (select 1 from ACTIVESTOCKDELIVERY A where A.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and A.BUSINESSUNIT_ID = ?)) order by RC.DRIVINGDATE, RC.CODE", buID, buID);
	}

	/** The route controls of the list that have active stock deliveries. */
	public List<obvatia.bl.scan.BulkPutUpRouteView> loadRoutesForOutscanBulkByRoute(List<Long> routeControlIDs) throws ServerArchipelException {
		List<obvatia.bl.scan.BulkPutUpRouteView> result = new ArrayList<>();
		for (Long id : routeControlIDs) {
			// Route controls without rows are dropped, and the input list's order is kept.
			obvatia.bl.scan.BulkPutUpRouteView view = loadRouteForOutscanBulkByRoute(id);
			if (view != null) {
				result.add(view);
			}
		}
		return result;
	}

	/** The route control when it has active stock deliveries, null otherwise. */
	public obvatia.bl.scan.BulkPutUpRouteView loadRouteForOutscanBulkByRoute(long routeControlID) throws ServerArchipelException {
		// distinct leaves at most one row, so the result is that route control or null.
		List<obvatia.bl.scan.BulkPutUpRouteView> found = views("select distinct ROUTECONTROL_ID from ACTIVESTOCKDELIVERY where ROUTECONTROL_ID = ?", routeControlID);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The active stock deliveries (products) of the route control, by stop. */
	public List<ActiveStockDelivery> loadProductsForOutscanBulkByRoute(long routeControlID) throws ServerArchipelException {
		return query("select ACTIVESTOCKDELIVERY_ID, " + FIELDS + " from ACTIVESTOCKDELIVERY where ROUTECONTROL_ID = ? order by STOPNUMBER, ACTIVESTOCKDELIVERY_ID", null, routeControlID);
	}

	/**
	 * distinct over ID and DRIVINGDATE yields one row per route control, however many deliveries
	 * it has, and keeps DRIVINGDATE available for the outer order by.
	 */
	private static final String FULL_LOAD = "select distinct RC.ROUTECONTROL_ID, RC.DRIVINGDATE from ROUTECONTROL RC, ACTIVESTOCKDELIVERY A where A.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
			+ " and RC.DRIVINGDATE between ? and ?";

	/** The route controls driving between the dates with active stock deliveries, of the packing status (-1: any). */
	public List<obvatia.bl.scan.BulkPutUpRouteView> loadAllRoutesForFullLoadStatusControl(java.util.Date from, java.util.Date to, int status) throws ServerArchipelException {
		// A status of -1 turns off the packing status filter; the value is bound twice for the ? =
		// -1 or test, after the two dates.
		return views("select ROUTECONTROL_ID from (" + FULL_LOAD + " and (? = -1 or RC.PACKINGSTATUS = ?)) order by DRIVINGDATE", new java.sql.Date(from.getTime()), new java.sql.Date(to.getTime()), status, status);
	}

	/** The route controls driving between the dates with active stock deliveries of the criteria's product group (productGroupID) when given. */
	public List<obvatia.bl.scan.BulkPutUpRouteView> loadAllProductGroupsForFullLoadStatusControl(java.util.Date from, java.util.Date to, SelectionCriteria sc) throws ServerArchipelException {
		long groupID = DbUtils.conditionLong(sc, "productGroupID", -1);
		// groupID is -1 when the criteria lack productGroupID, and every route control in the
		// range is then listed.
		return views("select ROUTECONTROL_ID from (" + FULL_LOAD + " and (? = -1 or A.PRODUCT_ID in (select PRODUCT_ID from PRODUCT where PRODUCTGROUP_ID = ?))) order by DRIVINGDATE",
				new java.sql.Date(from.getTime()), new java.sql.Date(to.getTime()), groupID, groupID);
	}

	/** The route controls driving between the dates with active stock deliveries of the criteria's product (productID) when given. */
	public List<obvatia.bl.scan.BulkPutUpRouteView> loadAllProductsForFullLoadStatusControl(java.util.Date from, java.util.Date to, SelectionCriteria sc) throws ServerArchipelException {
		long productID = DbUtils.conditionLong(sc, "productID", -1);
		return views("select ROUTECONTROL_ID from (" + FULL_LOAD + " and (? = -1 or A.PRODUCT_ID = ?)) order by DRIVINGDATE", new java.sql.Date(from.getTime()), new java.sql.Date(to.getTime()), productID,
				productID);
	}

	/** The route control when it has active stock deliveries (of the criteria's product when given). */
	public List<obvatia.bl.scan.BulkPutUpRouteView> loadAllRouteProductsForFullLoadStatusControl(long routeControlID, SelectionCriteria sc) throws ServerArchipelException {
		// The list holds at most one view.
		long productID = DbUtils.conditionLong(sc, "productID", -1);
		return views("select distinct ROUTECONTROL_ID from ACTIVESTOCKDELIVERY where ROUTECONTROL_ID = ? and (? = -1 or PRODUCT_ID = ?)", routeControlID, productID, productID);
	}

	/**
	 * The route controls of the list that have no active stock deliveries yet get them: a line per product, size and finishing method
	 * of the standard deliveries of their stops' delivery points (STANDARDDELIVERYLINE), requested quantity as standard.
	 */
	public void addMissingActiveStockDeliveryForOutscanBulk(List<Long> routeControlIDs) throws ServerArchipelException {
		for (Long rcID : routeControlIDs) {
			// Route controls that already have any row are left as they are;
			// generateActiveStockDelivery runs once for each ID that has none.
			if (DbUtils.queryLong(0L, "select count(*) from ACTIVESTOCKDELIVERY where ROUTECONTROL_ID = ?", rcID) == 0) {
				obvatia.bl.Main.getBean(obvatia.bl.scan.ScanService.class).generateActiveStockDelivery(rcID, true);
			}
		}
	}
}
