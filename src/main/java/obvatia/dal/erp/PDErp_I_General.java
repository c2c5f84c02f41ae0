/*
 * Reads the rows that the ERP system leaves in one ERP_I_ interface table and turns them into
 * objects of the program through the subclass's toAbsObject. Every query goes through rows(),
 * which appends a where clause to "select * from" plus the table name and returns each row as a
 * map keyed by upper-case column name. getAbsObjectsForErpObjects and getAbsObjectForErpObject put
 * that mapping together with the row's TRANSFER_ID. getCollection only wraps the pending
 * TRANSFER_IDs in ErpObjects of type T. This layer only reads these tables, so create, store and
 * loadInfo always throw.
 */
package obvatia.dal.erp;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.erp.ErpObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongFunction;

/**
 * The common part of the ERP interface tables (ERP_I_...): the ERP system writes their rows
 * (TRANSFER_ID, CUSTOMERNUMBER, TRANSFERSTATUS 0 while not taken over, LOGTEXT) and the program
 * takes them over as its own objects, which carry the row's TRANSFER_ID until the row is marked
 * transferred (ErpUtils).
 */
public abstract class PDErp_I_General<T extends ErpObject> extends PersistenceDelegate<T> {

	/**
	 * The table name is concatenated into every SQL statement that rows() builds, and into the
	 * messages of the unsupported operations.
	 */
	private final String table;
	/**
	 * Builds the ErpObject of type T for a TRANSFER_ID. getCollection is the only caller.
	 */
	private final LongFunction<T> rowObject;

	protected PDErp_I_General(String table, LongFunction<T> rowObject) {
		this.table = table;
		this.rowObject = rowObject;
	}

	/** The object of the program that the row describes (not saved), for the customer; null when the row cannot be taken over. */
	protected abstract PersistentObject toAbsObject(Map<String, Object> row, Customer customer) throws ServerArchipelException;

	/** The objects of the rows of the customer not taken over yet, each with the TRANSFER_ID of its row. */
	@SuppressWarnings("unchecked")
	public <U extends PersistentObject> ArrayList<U> getAbsObjectsForErpObjects(Customer customer) throws ServerArchipelException {
		ArrayList<U> objects = new ArrayList<>();
		// Only this customer's rows that are still pending (TRANSFERSTATUS 0) are read, oldest
		// TRANSFER_ID first, so the returned list keeps the order in which the ERP wrote them.
		for (Map<String, Object> row : rows("where TRANSFERSTATUS = 0 and CUSTOMERNUMBER = ? order by TRANSFER_ID", customer.getNumber())) {
			PersistentObject object = toAbsObject(row, customer);
			// A null from toAbsObject means the row cannot be taken over. It is left out of the
			// list, so the list can be shorter than the number of pending rows.
			if (object != null) {
				object.setTransferId(DbUtils.asLong(row.get("TRANSFER_ID")));
				objects.add((U) object);
			}
		}
		return objects;
	}

	/** The object of the program that the row (its TRANSFER_ID) describes, or null. */
	public PersistentObject getAbsObjectForErpObject(long erpObjectId) throws ServerArchipelException {
		// This lookup does not filter on TRANSFERSTATUS, so a row that was already transferred is
		// still mapped.
		List<Map<String, Object>> rows = rows("where TRANSFER_ID = ?", erpObjectId);
		if (rows.isEmpty()) {
			return null;
		}
		Map<String, Object> row = rows.get(0);
		// The customer is resolved by its number, and -1 is passed as the fallback for when no
		// CUSTOMER row matches. The Customer built next then carries that ID.
		long customerID = DbUtils.queryLong(-1, "select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?", row.get("CUSTOMERNUMBER"));
		Customer customer = new Customer(customerID);
		customer.setNumber(DbUtils.asLong(row.get("CUSTOMERNUMBER")));
		PersistentObject object = toAbsObject(row, customer);
		if (object != null) {
			object.setTransferId(erpObjectId);
		}
		return object;
	}

	/** The log text of a taken over row: what it became. */
	public String getInfo(PersistentObject object) {
		return "Taken over as " + object.getClass().getSimpleName() + " " + object.getID();
	}

	/** The rows of the table (column name to value) that meet the condition. */
	protected List<Map<String, Object>> rows(String condition, Object... params) throws ServerArchipelException {
		List<Map<String, Object>> rows = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select * from " + table + " " + condition);
			DbUtils.bind(stmt, params);
			rs = stmt.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// Column names are upper-cased so that subclasses can always look values up as
					// "CODE", "DESCRIPTION" and so on, whatever case the driver reports.
					row.put(md.getColumnName(i).toUpperCase(), rs.getObject(i));
				}
				rows.add(row);
			}
		} catch (Exception e) {
			// Any failure is passed to ExceptionHandlerServer. The finally block closes the result
			// set and the statement in every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	protected static String text(Map<String, Object> row, String column) {
		Object value = row.get(column);
		// A SQL NULL stays null instead of becoming the text "null".
		return value == null ? null : value.toString();
	}

	/** The rows not taken over yet. */
	@Override
	public List<T> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<T> list = new ArrayList<>();
		// The SelectionCriteria are not used. Every pending row of every customer is listed, as an
		// object holding only its TRANSFER_ID.
		for (Map<String, Object> row : rows("where TRANSFERSTATUS = 0 order by TRANSFER_ID")) {
			list.add(rowObject.apply(DbUtils.asLong(row.get("TRANSFER_ID"))));
		}
		return list;
	}

	@Override
	public long create(PreparedStatement stmt, T obj, long sysUserID) {
		throw new UnsupportedOperationException(table + " rows are written by the ERP system");
	}

	@Override
	public void store(PreparedStatement stmt, T obj, long sysUserID) {
		throw new UnsupportedOperationException(table + " rows are written by the ERP system");
	}

	@Override
	public void loadInfo(PreparedStatement stmt, T obj) {
		throw new UnsupportedOperationException(table + " rows are read by getAbsObjectForErpObject");
	}
}
