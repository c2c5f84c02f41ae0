/*
 * Maps the billing method 6 values of a customer's product to and from rows of PLPCBM6, keyed by
 * the product-list-per-customer ID. The constructor's SQL is run by the PersistenceDelegate base.
 * loadInfo reads columns in TABLE_FIELDS order, and createOrStore binds them in that order.
 * actionsAfterStorePO copies each stored state into PLPCBM6HISTORY. Two helpers join PLPCBM6 with
 * PRODUCTLISTPERCUSTOMER and PRODUCT: one lists a customer's products for the weekly usage grid,
 * and the other checks that such products exist.
 */
package obvatia.dal.billing.bm6;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.BM6WeeklyUsageManagement;
import obvatia.bl.billing.PLPCBM6;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists the billing method 6 values of a product of a customer in PLPCBM6 (its ID is the PRODUCTLISTPERCUSTOMER_ID).
 */
@Repository
public class PDPLPCBM6 extends PersistenceDelegate<PLPCBM6> {

	public PDPLPCBM6() {
		TABLENAME = "PLPCBM6";
		// The ID column is PRODUCTLISTPERCUSTOMER_ID, so an object's ID is the ID of its customer
		// product.
		TABLENAME_ID = "PRODUCTLISTPERCUSTOMER_ID";
		TABLE_FIELDS = "PRODUCTLISTPERCUSTOMER_ID, WEEKLYUSAGE, INVENTORYMAINTPERC, VARIABLEDELIVERYQUANTITY, MESSAGEQMG, SYSTEMUSER_ID, TIMESTAMP";
		// Seven markers in TABLE_FIELDS order; STORE has six SET markers and puts the ID last.
		CREATE = "insert into PLPCBM6 (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update PLPCBM6 set WEEKLYUSAGE = ?, INVENTORYMAINTPERC = ?, VARIABLEDELIVERYQUANTITY = ?, MESSAGEQMG = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from PLPCBM6 where PRODUCTLISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from PLPCBM6 where PRODUCTLISTPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLPCBM6 where PRODUCTLISTPERCUSTOMER_ID = ? for update";
	}

	@Override
	public List<PLPCBM6> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria, or criteria that give an empty or blank where text, read every row.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<PLPCBM6> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PLPCBM6> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from PLPCBM6" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PRODUCTLISTPERCUSTOMER_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit parameters take precedence: when any are given they bind the markers, and
			// the criteria are not bound.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PLPCBM6 obj = new PLPCBM6(rs.getLong(1));
				// Column 1 was the ID, so the values start at index 2.
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle; if that returns, the rows read so far
			// are returned, and finally always closes the result set and statement.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PLPCBM6 obj, int idx) throws SQLException {
		obj.setWeeklyUsage(rs.getInt(idx++));
		obj.setInventoryMaintPerc(rs.getDouble(idx++));
		// Only Y reads as true; N, NULL or any other text reads as false.
		obj.setVariableDeliveryQuantity("Y".equals(rs.getString(idx++)));
		obj.setMessageQMG(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// With idx 2 this reads columns 2 to 7 and returns 8.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PLPCBM6 obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PLPCBM6 obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID fails the load with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * For a create the ID is marker 1 and the values are 2 to 7; for a store the values are 1 to 6
	 * and the ID, for the where clause, is 7.
	 */
	private long createOrStore(PreparedStatement stmt, PLPCBM6 obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A positive ID set by the caller is kept; only a zero or negative ID takes the next
			// table ID.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "PLPCBM6"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setInt(idx++, obj.getWeeklyUsage());
		stmt.setDouble(idx++, obj.getInventoryMaintPerc());
		stmt.setString(idx++, obj.isVariableDeliveryQuantity() ? "Y" : "N");
		stmt.setString(idx++, obj.getMessageQMG());
		stmt.setLong(idx++, sysUserID);
		// One timestamp goes both to the row and to the object, and the history row later reuses
		// it.
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row fails like a missing load; inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, PLPCBM6 obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PLPCBM6 obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown properties, including user and timestamp, map to null.
		switch (property) {
			case "ID": return "PRODUCTLISTPERCUSTOMER_ID";
			case "weeklyUsage": return "WEEKLYUSAGE";
			case "inventoryMaintPerc": return "INVENTORYMAINTPERC";
			case "variableDeliveryQuantity": return "VARIABLEDELIVERYQUANTITY";
			case "messageQMG": return "MESSAGEQMG";
			default: return null;
		}
	}

	/** Each change of the values is kept in PLPCBM6HISTORY. */
	@Override
	protected void actionsAfterStorePO(PLPCBM6 obj) throws ServerArchipelException {
		// The history row takes its change date and timestamp from the object, which createOrStore
		// set to the stored time. It records the user both as CHANGEDBY text and as SYSTEMUSER_ID.
		// Only weekly usage and the percentage are copied, not the flag or the message.
		DbUtils.update("insert into PLPCBM6HISTORY (PLPCBM6HISTORY_ID, PRODUCTLISTPERCUSTOMER_ID, CHANGEDATE, WEEKLYUSAGE, INVENTORYMAINTPERC, CHANGEDBY, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (SEQ_PLPCBM6HISTORY.nextval, ?, ?, ?, ?, ?, ?, ?)", obj.getID(), obj.getTimestamp(), obj.getWeeklyUsage(),
				obj.getInventoryMaintPerc(), String.valueOf(obj.getSystemUserID()), obj.getSystemUserID(), obj.getTimestamp());
	}

	/** Grid states of validateCustomerForBM6Grid. */
	public static final int BM6GRID_OK = 0;
	/**
	 * validateCustomerForBM6Grid returns one of these two values.
	 */
	public static final int BM6GRID_NO_BM6_PRODUCTS = 1;

	/** The billing method 6 products of the customer (plpcID -1: all of them) for the weekly usage grid. */
	public List<BM6WeeklyUsageManagement> getBM6ProductdsForCustomer(long customerID, long plpcID) throws ServerArchipelException {
		List<BM6WeeklyUsageManagement> result = new ArrayList<>();
		// plpcID is bound twice: with -1 the first test holds and every product of the customer is
		// listed, while with 42 only that customer product is. Rows are sorted by product code.
		// The fourth column is the constant 0, so every entry's distribution point ID is 0.
		for (Object[] row : DbUtils.queryRows("select PLPC.PRODUCTLISTPERCUSTOMER_ID, P.CODE, P.SHORTDESCRIPTION, 0, B.WEEKLYUSAGE, B.INVENTORYMAINTPERC, B.MESSAGEQMG"
				+ " from PLPCBM6 B join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = B.PRODUCTLISTPERCUSTOMER_ID join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID"
				+ " where PLPC.CUSTOMER_ID = ? and (? = -1 or PLPC.PRODUCTLISTPERCUSTOMER_ID = ?) order by P.CODE", customerID, plpcID, plpcID)) {
			BM6WeeklyUsageManagement wu = new BM6WeeklyUsageManagement();
			wu.setProductListPerCustomerID(DbUtils.asLong(row[0]));
			wu.setProductCode((String) row[1]);
			wu.setProductDescription((String) row[2]);
			wu.setDistributionPointID(DbUtils.asLong(row[3]));
			// The weekly usage comes back as a long and is narrowed to int.
			wu.setWeeklyUsage((int) DbUtils.asLong(row[4]));
			wu.setInventoryMaintPerc(DbUtils.asDouble(row[5]));
			wu.setMessageQMG((String) row[6]);
			result.add(wu);
		}
		return result;
	}

	/** Whether the customer can be shown in the weekly usage grid: it must have billing method 6 products. */
	public int validateCustomerForBM6Grid(long customerID) throws ServerArchipelException {
		// Counts the customer's products that have a PLPCBM6 row; for example, 0 gives
		// BM6GRID_NO_BM6_PRODUCTS and 3 gives BM6GRID_OK.
		long count = DbUtils.queryLong(0, "select count(*) from PLPCBM6 B join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = B.PRODUCTLISTPERCUSTOMER_ID where PLPC.CUSTOMER_ID = ?", customerID);
		return count > 0 ? BM6GRID_OK : BM6GRID_NO_BM6_PRODUCTS;
	}

}
