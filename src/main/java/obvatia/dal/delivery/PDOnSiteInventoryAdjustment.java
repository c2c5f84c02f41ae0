/*
 * Maps on-site inventory adjustment lines between the database and OnSiteInventoryAdjustment
 * objects, and keeps per-line quantities by date, origin and reference. The constructor fills the
 * inherited SQL strings. The create, store and loadInfo overrides bind and read columns through
 * shared helpers that follow the order of SELECT. The private select runs each custom query and
 * builds objects from its rows. The update methods look up the distribution point line by its
 * product key, then either add to the matching line or create one. The sum methods aggregate
 * quantities up to a date.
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
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.OnSiteInventoryAdjustment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link OnSiteInventoryAdjustment} objects (table ONSITEINVENTORYADJUSTMENT).
 */
@Repository
public class PDOnSiteInventoryAdjustment extends PersistenceDelegate<OnSiteInventoryAdjustment> {

	/**
	 * Column 1 is always the ID. Every other column keeps this order, and bindColumns and
	 * readColumns depend on it.
	 */
	private static final String SELECT = "select ONSITEINVENTORYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, INTERNETORDER_ID, INVENTORYDATE, QUANTITY, ORIGIN, REFERENCE, SYSTEMUSER_ID, TIMESTAMP from ONSITEINVENTORYADJUSTMENT";

	public PDOnSiteInventoryAdjustment() {
		TABLENAME = "ONSITEINVENTORYADJUSTMENT";
		TABLENAME_ID = "ONSITEINVENTORYADJUSTMENT_ID";
		LOAD = SELECT + " where ONSITEINVENTORYADJUSTMENT_ID = ?";
		// The nine placeholders match the nine columns in SELECT order, with the ID first.
		CREATE = "insert into ONSITEINVENTORYADJUSTMENT (ONSITEINVENTORYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, INTERNETORDER_ID, INVENTORYDATE, QUANTITY, ORIGIN, REFERENCE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update ONSITEINVENTORYADJUSTMENT set PRODUCTLISTPERDISTRIBPOINT_ID = ?, INTERNETORDER_ID = ?, INVENTORYDATE = ?, QUANTITY = ?, ORIGIN = ?, REFERENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ONSITEINVENTORYADJUSTMENT_ID = ?";
		REMOVE = "delete from ONSITEINVENTORYADJUSTMENT where ONSITEINVENTORYADJUSTMENT_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, OnSiteInventoryAdjustment obj, long sysUserID, int idx) throws SQLException {
		// idOf converts the linked objects to IDs, and they are bound as NUMERIC through setObject
		// rather than setLong.
		stmt.setObject(idx++, DbUtils.idOf(obj.getProductListPerDistribPoint()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getInternetOrder()), Types.NUMERIC);
		stmt.setDate(idx++, obj.getInventoryDate());
		stmt.setLong(idx++, obj.getQuantity());
		stmt.setInt(idx++, obj.getOrigin());
		stmt.setString(idx++, obj.getReference());
		// The user passed by the caller and the current time are always written, so the object's
		// own user ID and timestamp are never stored.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// Example: called from create with idx 2, the eight binds fill placeholders 2 to 9 and 10
		// is returned. Called from store with idx 1, they fill 1 to 8 and 9 is returned.
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, OnSiteInventoryAdjustment obj) throws SQLException {
		// Reading starts at column 2 because the caller already holds the ID, either in the
		// constructor or on the object being loaded.
		int idx = 2;
		long productListPerDistribPointID = rs.getLong(idx++);
		// getLong gives 0 for SQL NULL, so wasNull decides whether a link is set at all. A null
		// column leaves the reference unset instead of pointing at ID 0.
		if (!rs.wasNull()) {
			obj.setProductListPerDistribPoint(new ProductListPerDistributionPoint(productListPerDistribPointID));
		}
		long internetOrderID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInternetOrder(new InternetOrder(internetOrderID));
		}
		obj.setInventoryDate(rs.getDate(idx++));
		obj.setQuantity(rs.getLong(idx++));
		obj.setOrigin(rs.getInt(idx++));
		obj.setReference(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, OnSiteInventoryAdjustment obj, long sysUserID) throws Exception {
		// The ID is drawn before the insert and written to the object, so the caller sees the new
		// ID after create returns.
		long id = getTableNextID(Transaction.getConnection(), "ONSITEINVENTORYADJUSTMENT");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OnSiteInventoryAdjustment obj, long sysUserID) throws Exception {
		// The returned index points at the WHERE placeholder, which is 9 for the STORE statement.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// An update that touches no row means the ID no longer exists. It is reported as an
			// SQLException with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OnSiteInventoryAdjustment obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("ONSITEINVENTORYADJUSTMENT " + obj.getID() + " not found");
			}
			// Only the first row is read, since the ID is the key of the table.
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only productListPerDistribPoint maps to a column. Every other property gives null.
		switch (property) {
			case "productListPerDistribPoint": return "PRODUCTLISTPERDISTRIBPOINT_ID";
			default: return null;
		}
	}

	@Override
	public List<OnSiteInventoryAdjustment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// addOrderByQtyDesc (no column): by inventory date, the larger quantities of a date first
		String order = sc != null && sc.getAndRemoveCondition("addOrderByQtyDesc") != null ? "INVENTORYDATE, QUANTITY desc, " : "";
		String sqlWhere = getSQLWhere(sc);
		// Criteria are passed on only when they produced a where clause, so no bind variables are
		// set without placeholders to receive them.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by " + order + "ONSITEINVENTORYADJUSTMENT_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<OnSiteInventoryAdjustment> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<OnSiteInventoryAdjustment> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Parameters are bound from index 1. For that reason, every caller here passes either
			// criteria or parameters, never both.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				OnSiteInventoryAdjustment obj = new OnSiteInventoryAdjustment(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If the handler does not throw, the rows collected so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private static final String PLPDP_OF_KEY = "select PL.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PL where PL.DISTRIBUTIONPOINT_ID = ?"
			+ " and PL.PRODUCT_ID = ? and PL.SIZEDEFINITION_ID = ? and PL.FINISHINGMETHOD_ID = ?";

	/** Adds the quantity to the on-site inventory line of the origin and reference on the date (replacing it when add is false). */
	public void updateOnSiteInventoryAdjustment(Date date, long customerID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, int origin, String reference, int quantity, boolean add, InternetOrder internetOrder, boolean createWhenZero)
			throws ServerArchipelException {
		// An ID of 0 or less, including the -1 passed to queryLong, means no distribution point
		// line matches the key. In that case nothing is written.
		long plpdpID = DbUtils.queryLong(-1, PLPDP_OF_KEY, distributionPointID, productID, sizeDefinitionID, finishingMethodID);
		if (plpdpID <= 0 || (quantity == 0 && add && !createWhenZero)) {
			return;
		}
		List<OnSiteInventoryAdjustment> lines = select(SELECT + " where PRODUCTLISTPERDISTRIBPOINT_ID = ? and INVENTORYDATE = ? and ORIGIN = ?"
				+ (reference == null ? " and REFERENCE is null" : " and REFERENCE = ?"), null,
				reference == null ? new Object[] {plpdpID, date, origin} : new Object[] {plpdpID, date, origin, reference});
		if (lines.isEmpty()) {
			// Reached when replacing with zero (add false). A zero line is still only created when
			// createWhenZero is set.
			if (quantity == 0 && !createWhenZero) {
				return;
			}
			OnSiteInventoryAdjustment osia = new OnSiteInventoryAdjustment();
			osia.setProductListPerDistribPoint(new ProductListPerDistributionPoint(plpdpID));
			osia.setInventoryDate(date);
			osia.setOrigin(origin);
			osia.setReference(reference);
			osia.setQuantity(quantity);
			osia.setInternetOrder(internetOrder);
			create(osia);
		} else {
			OnSiteInventoryAdjustment osia = lines.get(0);
			// Example: with an existing quantity of 5 and a quantity of -2, adding gives 3 and
			// replacing gives -2. The internet order is set only on a new line, so an existing
			// line keeps its own.
			osia.setQuantity(add ? osia.getQuantity() + quantity : quantity);
			store(osia);
		}
	}

	public void updateOnSiteInventoryAdjustment(Date date, long customerID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, int origin, String reference, int quantity, boolean add, InternetOrder internetOrder) throws ServerArchipelException {
		// Same as the full form, but a zero quantity never creates a line.
		updateOnSiteInventoryAdjustment(date, customerID, distributionPointID, productID, sizeDefinitionID, finishingMethodID, origin, reference,
				quantity, add, internetOrder, false);
	}

	public void updateOnSiteInventoryAdjustment(Date date, long customerID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, int origin, String reference, int quantity) throws ServerArchipelException {
		// Always adds, and any line created carries no internet order.
		updateOnSiteInventoryAdjustment(date, customerID, distributionPointID, productID, sizeDefinitionID, finishingMethodID, origin, reference,
				quantity, true, null, false);
	}

	/** The on-site quantity of the distribution point line up to the date. */
	public int getOnSiteInvQuantityPerPLPDP(long plpdpID, Date date) throws ServerArchipelException {
		// The date bound is inclusive, and lines of every origin and reference are summed.
		return (int) DbUtils.queryLong(0, "select sum(QUANTITY) from ONSITEINVENTORYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and INVENTORYDATE <= ?", plpdpID, date);
	}

	/** The on-site quantity of the customer's product list line over its distribution point lines, up to the date. */
	public int getOnSiteInvQuantityPerPLPC(long plpcID, Date date) throws ServerArchipelException {
		// The join sums across all distribution point lines that belong to the customer's product
		// list line.
		return (int) DbUtils.queryLong(0, "select sum(OSIA.QUANTITY) from ONSITEINVENTORYADJUSTMENT OSIA, PRODUCTLISTPERDISTRIBPOINT PL"
				+ " where PL.PRODUCTLISTPERDISTRIBPOINT_ID = OSIA.PRODUCTLISTPERDISTRIBPOINT_ID and PL.PRODUCTLISTPERCUSTOMER_ID = ? and OSIA.INVENTORYDATE <= ?", plpcID, date);
	}

	/** The number of on-site lines of the distribution point line. */
	public int getLineCountPerPLPDP(long plpdpID) throws ServerArchipelException {
		// Lines on every date are counted.
		return (int) DbUtils.queryLong(0, "select count(*) from ONSITEINVENTORYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdpID);
	}

	/** The on-site lines of the distribution point on the date. */
	public List<OnSiteInventoryAdjustment> getAllOnSiteInventoryAdjustmentsPerDP(Date date, long distributionPointID) throws ServerArchipelException {
		// Only lines dated exactly on the date are returned, for all products of the distribution
		// point.
		return select(SELECT + " where INVENTORYDATE = ? and PRODUCTLISTPERDISTRIBPOINT_ID in (select PL.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ " from PRODUCTLISTPERDISTRIBPOINT PL where PL.DISTRIBUTIONPOINT_ID = ?)", null, date, distributionPointID);
	}

	/** Stores the lines: new ones (ID 0 or less) are created. */
	public void updateOnSiteInventories(List<OnSiteInventoryAdjustment> lines) throws ServerArchipelException {
		for (OnSiteInventoryAdjustment line : lines) {
			// The ID decides the path: a positive ID is updated in place, and anything else is
			// inserted as a new line.
			if (line.getID() > 0) {
				store(line);
			} else {
				create(line);
			}
		}
	}

	/** The on-site line of the distribution point line on the date, or null. */
	public OnSiteInventoryAdjustment getOnSiteInventoryLinePerPLPDP(long plpdpID, Date date) throws ServerArchipelException {
		// Only the first row the query yields is returned, and it may have any origin or
		// reference.
		List<OnSiteInventoryAdjustment> lines = select(SELECT + " where PRODUCTLISTPERDISTRIBPOINT_ID = ? and INVENTORYDATE = ?", null, plpdpID, date);
		return lines.isEmpty() ? null : lines.get(0);
	}

	/** The soiled (negative) on-site quantity of the distribution point line between the dates, as a positive number. */
	public double findWashQtySoiled(long plpdpID, Date fromDate, Date toDate) throws ServerArchipelException {
		// Only negative quantities are summed, with both dates inclusive. The sign is flipped, so
		// lines of -3 and -4 give 7.
		return -DbUtils.queryLong(0, "select sum(QUANTITY) from ONSITEINVENTORYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and QUANTITY < 0"
				+ " and INVENTORYDATE between ? and ?", plpdpID, fromDate, toDate);
	}
}
