/*
 * Maps order priorities between OrderPriority objects and ORDERPRIORITY rows with the same scheme
 * as the other delegates: statement texts built in the constructor from FIELDS, one bindFields
 * shared by insert and update, and loadInfo reading the columns by position. The lookups sort
 * their ID queries so that the wanted row comes first. first then loads only that row and gives
 * null when nothing matches.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.OrderPriority;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the priorities of orders (ORDERPRIORITY), per order type (the ordinal of OrderPriority.OrderType) and purchase order category. */
@Repository
public class PDOrderPriority extends PersistenceDelegate<OrderPriority> {

	/**
	 * The order is shared with bindFields and loadInfo; with five fields, store binds the ID at
	 * index 6.
	 */
	private static final String FIELDS = "CODE, PRIORITY, ORDERTYPE, PURCHASEORDERCATEGORY, DEFAULTPRIORITY";

	public PDOrderPriority() {
		CREATE = "insert into ORDERPRIORITY (ORDERPRIORITY_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?)";
		STORE = "update ORDERPRIORITY set " + FIELDS.replace(",", " = ?,") + " = ? where ORDERPRIORITY_ID = ?";
		LOAD = "select " + FIELDS + " from ORDERPRIORITY where ORDERPRIORITY_ID = ?";
		REMOVE = "delete from ORDERPRIORITY where ORDERPRIORITY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, OrderPriority po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "ORDERPRIORITY");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OrderPriority po, long sysUserID) throws Exception {
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, OrderPriority po) throws SQLException {
		stmt.setString(i++, po.getCode());
		stmt.setInt(i++, po.getPriority());
		// ORDERTYPE is stored as an int, and getDefaultPriority compares it with
		// OrderType.ordinal(). Reordering the enum constants would therefore change what the
		// stored values mean.
		stmt.setInt(i++, po.getOrderType());
		stmt.setInt(i++, po.getPurchaseOrderCategory());
		// The flag is stored as 'Y' or 'N'; on load anything other than "Y", null included,
		// becomes false.
		stmt.setString(i++, po.isDefaultPriority() ? "Y" : "N");
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OrderPriority po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setCode(rs.getString(1));
			po.setPriority(rs.getInt(2));
			po.setOrderType(rs.getInt(3));
			po.setPurchaseOrderCategory(rs.getInt(4));
			po.setDefaultPriority("Y".equals(rs.getString(5)));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<OrderPriority> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return load(DbUtils.queryLongs("select ORDERPRIORITY_ID from ORDERPRIORITY order by ORDERPRIORITY_ID"));
	}

	private List<OrderPriority> load(List<Long> ids) throws ServerArchipelException {
		List<OrderPriority> result = new ArrayList<>();
		for (long id : ids) {
			OrderPriority po = new OrderPriority(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/**
	 * subList(0, 1) trims the IDs so that only one LOAD query runs, however many rows matched. An
	 * empty list loads nothing and yields null.
	 */
	private OrderPriority first(List<Long> ids) throws ServerArchipelException {
		List<OrderPriority> list = load(ids.isEmpty() ? ids : ids.subList(0, 1));
		return list.isEmpty() ? null : list.get(0);
	}

	/** The default priority of the order type (with highest, the highest priority of the type when none is the default), or null. */
	public OrderPriority getDefaultPriority(OrderPriority.OrderType orderType, boolean highest) throws ServerArchipelException {
		// When several rows of the type are marked default, the one with the lowest PRIORITY value
		// is taken.
		OrderPriority op = first(DbUtils.queryLongs("select ORDERPRIORITY_ID from ORDERPRIORITY where ORDERTYPE = ? and DEFAULTPRIORITY = 'Y' order by PRIORITY",
				orderType.ordinal()));
		// Without highest, a type with no default row yields null. With highest, the lookup falls
		// back to the type's row with the lowest PRIORITY value and still yields null when the
		// type has no rows.
		if (op == null && highest) {
			op = first(DbUtils.queryLongs("select ORDERPRIORITY_ID from ORDERPRIORITY where ORDERTYPE = ? order by PRIORITY", orderType.ordinal()));
		}
		return op;
	}

	public OrderPriority getDefaultPriorityForPurchaseOrderCategory(int orderCategory) throws ServerArchipelException {
		// Sorting nvl(DEFAULTPRIORITY, 'N') descending puts 'Y' rows before 'N' and null ones,
		// then the lowest PRIORITY comes first. For example, rows (N, 1) and (Y, 5) yield the Y
		// row with priority 5; null when the category has no rows.
		return first(DbUtils.queryLongs("select ORDERPRIORITY_ID from ORDERPRIORITY where PURCHASEORDERCATEGORY = ? order by nvl(DEFAULTPRIORITY, 'N') desc, PRIORITY",
				orderCategory));
	}
}
