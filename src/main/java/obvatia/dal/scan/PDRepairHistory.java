/*
 * Maps REPAIRHISTORY rows to RepairHistory objects and serves the lookups and invoicing steps that
 * need them. The constructor's SQL strings are what create, store and loadInfo bind, and bind and
 * read walk the 21 FIELDS columns in one order, with booleans as 'Y' or 'N' and references as ids.
 * query runs every list select, either with criteria from getCollection or with the parameters
 * written into the lookups. Invoicing takes a customer's open lines through getLinesToInvoice and
 * then links those same lines to the invoice header with setLinesToInvoiced, which keeps them out
 * of the next getLinesToInvoice.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for REPAIRHISTORY: the repairs and variable services done on unique items; STATUS 0 is a repair not yet confirmed. */
@Repository
public class PDRepairHistory extends PersistenceDelegate<RepairHistory> {

	/**
	 * Column order shared by bind and read; CREATE and LOAD are built from it, while STORE lists
	 * the same columns again in the same order, and read depends on POOL coming before
	 * UNIQUEITEM_LINK_ID.
	 */
	static final String FIELDS = "BUSINESSUNIT_ID, CUSTOMER_LINK_ID, CUSTOMEROWNED, DAY, DISTRIBUTIONPOINT_LINK_ID, INVOICEDBUSINESSUNIT_ID, MINUTES, POOL, PRIMARYID, PRODUCT_ID, QUANTITY, REPAIRDATE, REPAIRTYPE_ID, STATUS, SUPPLIER_ID, UNIQUEITEM_LINK_ID, WEAREREMPLOYMENT_ID, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP";

	public PDRepairHistory() {
		// getParams(22) is the id plus the 21 FIELDS columns.
		CREATE = "insert into REPAIRHISTORY (REPAIRHISTORY_ID, " + FIELDS + ") values (" + getParams(22) + ")";
		STORE = "update REPAIRHISTORY set BUSINESSUNIT_ID = ?, CUSTOMER_LINK_ID = ?, CUSTOMEROWNED = ?, DAY = ?, DISTRIBUTIONPOINT_LINK_ID = ?, INVOICEDBUSINESSUNIT_ID = ?, MINUTES = ?, POOL = ?, PRIMARYID = ?, PRODUCT_ID = ?, QUANTITY = ?, REPAIRDATE = ?, REPAIRTYPE_ID = ?, STATUS = ?, SUPPLIER_ID = ?, UNIQUEITEM_LINK_ID = ?, WEAREREMPLOYMENT_ID = ?, WEEK = ?, YEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REPAIRHISTORY_ID = ?";
		LOAD = "select REPAIRHISTORY_ID, " + FIELDS + " from REPAIRHISTORY where REPAIRHISTORY_ID = ?";
		REMOVE = "delete from REPAIRHISTORY where REPAIRHISTORY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, RepairHistory po, long sysUserID) throws Exception {
		// The id is taken before the insert and set on the object only once the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "REPAIRHISTORY");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RepairHistory po, long sysUserID) throws Exception {
		// bind fills 1 to 21 and returns 22, the index of the id in STORE's where clause.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// An update of no row means the id is not in the table, reported as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the 21 FIELDS values from idx on and returns the next index. Booleans go as 'Y' or
	 * 'N' and the int fields as plain ints, so those columns are never null; the user and
	 * timestamp come from the caller and the clock.
	 */
	private static int bind(PreparedStatement stmt, int idx, RepairHistory po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getBusinessUnit()));
		stmt.setObject(idx++, DbUtils.idOf(po.getCustomer()));
		stmt.setString(idx++, po.isCustomerOwned() ? "Y" : "N");
		stmt.setInt(idx++, po.getDay());
		stmt.setObject(idx++, DbUtils.idOf(po.getDistributionPoint()));
		stmt.setObject(idx++, DbUtils.idOf(po.getInvoicedBusinessUnit()));
		stmt.setInt(idx++, po.getMinutes());
		stmt.setString(idx++, po.isPool() ? "Y" : "N");
		stmt.setString(idx++, po.getPrimaryID());
		stmt.setObject(idx++, DbUtils.idOf(po.getProduct()));
		stmt.setInt(idx++, po.getQuantity());
		// The repair date is bound as the object holds it, time of day included, which the trunc
		// comparisons in the lookups below cut off.
		stmt.setTimestamp(idx++, po.getRepairDate());
		stmt.setObject(idx++, DbUtils.idOf(po.getRepairType()));
		stmt.setInt(idx++, po.getStatus());
		stmt.setObject(idx++, DbUtils.idOf(po.getSupplier()));
		stmt.setObject(idx++, DbUtils.idOf(po.getUniqueItem()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWearerEmployment()));
		stmt.setInt(idx++, po.getWeek());
		stmt.setInt(idx++, po.getYear());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, RepairHistory po) throws SQLException {
		long businessUnitID = rs.getLong(idx++);
		po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
		long customerID = rs.getLong(idx++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		// Anything other than 'Y', null included, reads as false; the same holds for POOL.
		po.setCustomerOwned("Y".equals(rs.getString(idx++)));
		po.setDay(rs.getInt(idx++));
		long distributionPointID = rs.getLong(idx++);
		po.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
		long invoicedBusinessUnitID = rs.getLong(idx++);
		po.setInvoicedBusinessUnit(rs.wasNull() ? null : new BusinessUnit(invoicedBusinessUnitID));
		po.setMinutes(rs.getInt(idx++));
		po.setPool("Y".equals(rs.getString(idx++)));
		po.setPrimaryID(rs.getString(idx++));
		long productID = rs.getLong(idx++);
		po.setProduct(rs.wasNull() ? null : new Product(productID));
		po.setQuantity(rs.getInt(idx++));
		po.setRepairDate(rs.getTimestamp(idx++));
		long repairTypeID = rs.getLong(idx++);
		po.setRepairType(rs.wasNull() ? null : new RepairType(repairTypeID));
		po.setStatus(rs.getInt(idx++));
		long supplierID = rs.getLong(idx++);
		po.setSupplier(rs.wasNull() ? null : new Supplier(supplierID));
		long uniqueItemID = rs.getLong(idx++);
		// POOL was read earlier in this method, so the pool flag already decides here whether the
		// item becomes a UniqueItemPool or a UniqueItemNonPool; moving POOL after
		// UNIQUEITEM_LINK_ID in FIELDS would build the wrong kind.
		po.setUniqueItem(rs.wasNull() ? null : po.isPool() ? new UniqueItemPool(uniqueItemID) : new UniqueItemNonPool(uniqueItemID));
		long wearerEmploymentID = rs.getLong(idx++);
		po.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(wearerEmploymentID));
		po.setWeek(rs.getInt(idx++));
		po.setYear(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RepairHistory po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// LOAD puts the id first, so the fields are read from index 2.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<RepairHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select REPAIRHISTORY_ID, " + FIELDS + " from REPAIRHISTORY" + (where == null ? "" : " where " + where) + " order by REPAIRHISTORY_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<RepairHistory> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<RepairHistory> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria values take the first placeholders and the params follow; the lookups below
			// pass null criteria, so their params start at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				RepairHistory po = new RepairHistory(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// On a failure the rows read so far are returned when the handler does not throw.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Removes the repair histories with the ids. */
	public void removeRepairHistories(List<Long> repairHistoryIDs) throws ServerArchipelException {
		for (Long id : repairHistoryIDs) {
			// Each id is removed on its own, in list order; a null list throws a
			// NullPointerException and an empty one removes nothing.
			remove(id);
		}
	}

	/** The open (status 0) repair of the type for the item in the business unit, null when there is none. */
	public RepairHistory getExistingRepairHistory(long repairTypeID, long uniqueItemID, long businessUnitID) throws ServerArchipelException {
		// Open means STATUS 0; with several open rows, the one with the highest id is returned.
		List<RepairHistory> list = query("select REPAIRHISTORY_ID, " + FIELDS + " from REPAIRHISTORY where REPAIRTYPE_ID = ? and UNIQUEITEM_LINK_ID = ? and BUSINESSUNIT_ID = ? and STATUS = 0 order by REPAIRHISTORY_ID desc",
				null, repairTypeID, uniqueItemID, businessUnitID);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The repairs of the customer's distribution point on the date, for the service registration of the
	 * route; a unique item id above 0 narrows them to that item.
	 */
	public List<RepairHistory> getAllRepairHistoriesForTsServiceRegistration(long customerID, long distributionPointID, Date date, long uniqueItemID) throws ServerArchipelException {
		// trunc drops the time of day from REPAIRDATE, so date must be a whole day to match. The
		// item id is bound twice: 0 or below makes the first test hold and leaves the item
		// unfiltered, so 0 gives all the point's repairs of that day.
		return query("select REPAIRHISTORY_ID, " + FIELDS + " from REPAIRHISTORY where CUSTOMER_LINK_ID = ? and DISTRIBUTIONPOINT_LINK_ID = ? and trunc(REPAIRDATE) = ?"
				+ " and (? <= 0 or UNIQUEITEM_LINK_ID = ?) order by REPAIRHISTORY_ID", null, customerID, distributionPointID, date, uniqueItemID, uniqueItemID);
	}

	/** The repairs of the item in the business unit on the day of the repair date. */
	public List<RepairHistory> getRepairsForUniqueItem(long businessUnitID, long uniqueItemID, Date repairDate) throws ServerArchipelException {
		// Both sides are truncated, so the time of day of repairDate does not matter.
		return query("select REPAIRHISTORY_ID, " + FIELDS + " from REPAIRHISTORY where BUSINESSUNIT_ID = ? and UNIQUEITEM_LINK_ID = ? and trunc(REPAIRDATE) = trunc(?) order by REPAIRHISTORY_ID",
				null, businessUnitID, uniqueItemID, repairDate);
	}

	/** All repairs and variable services of the item, the latest first. */
	public List<RepairHistory> getAllVarServHistoryForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		// Repairs on the same date are ordered by id, newest first.
		return query("select REPAIRHISTORY_ID, " + FIELDS + " from REPAIRHISTORY where UNIQUEITEM_LINK_ID = ? order by REPAIRDATE desc, REPAIRHISTORY_ID desc", null, uniqueItemID);
	}

	/** The customer's repairs not invoiced yet, done by the invoice date, of the business unit (or not bound to one). */
	public List<RepairHistory> getLinesToInvoice(BusinessUnit businessUnit, Customer customer, java.util.Date invoiceDate, boolean fromProcess) throws ServerArchipelException {
		// Adding one day to invoiceDate and comparing with < takes every repair up to the end of
		// that day when invoiceDate is at midnight: an invoice date at midnight of day D gives a
		// bound of midnight of day D+1. With no business unit, null is bound and only rows without
		// an invoiced business unit match, since a comparison with null is never true.
		return query("select REPAIRHISTORY_ID, " + FIELDS + " from REPAIRHISTORY where CUSTOMER_LINK_ID = ? and INVOICEHEADER_ID is null and REPAIRDATE < ?"
				+ " and (INVOICEDBUSINESSUNIT_ID is null or INVOICEDBUSINESSUNIT_ID = ?) order by REPAIRHISTORY_ID", null, customer.getID(),
				new java.sql.Timestamp(invoiceDate.getTime() + 24L * 3600 * 1000), businessUnit == null ? null : businessUnit.getID());
	}

	/** The repairs are on the invoice. */
	public void setLinesToInvoiced(ArrayList<RepairHistory> lines, obvatia.bl.billing.InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A null list is skipped; for any line, the invoice header must not be null.
		if (lines == null) {
			return;
		}
		for (RepairHistory line : lines) {
			// Setting INVOICEHEADER_ID is what keeps the line out of getLinesToInvoice from then
			// on; a line already linked to an invoice is moved to this one.
			DbUtils.update("update REPAIRHISTORY set INVOICEHEADER_ID = ? where REPAIRHISTORY_ID = ?", invoiceHeader.getID(), line.getID());
		}
	}
}
