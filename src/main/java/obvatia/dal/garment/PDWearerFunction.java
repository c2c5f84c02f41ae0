/*
 * Maps WearerFunction objects to WEARERFUNCTION rows. The constructor builds the insert, update,
 * select and delete statements from one column list, and create, store and loadInfo fill or read
 * their placeholders in that same order, with bindFields as the one place that binds the four data
 * columns. Two further queries work on related data: one checks whether any wearer of a customer
 * already holds more of a product than a proposed maximum, and the other deletes the functions
 * that belong to a contract.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerFunction;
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

/** Persistence for the functions of a customer's wearers (WEARERFUNCTION) and their products with a maximum inventory (WEARERFUNCTIONPRODUCT). */
@Repository
public class PDWearerFunction extends PersistenceDelegate<WearerFunction> {

	/**
	 * The order of these columns sets the parameter order in bindFields and the column indexes
	 * that loadInfo reads, so adding or reordering a column means changing all three together.
	 */
	private static final String FIELDS = "CODE, DESCRIPTION, CUSTOMER_ID, DEFAULTDISPENSECREDIT";

	public PDWearerFunction() {
		CREATE = "insert into WEARERFUNCTION (WEARERFUNCTION_ID, " + FIELDS + ") values (?, ?, ?, ?, ?)";
		// replace turns the list into "CODE = ?, DESCRIPTION = ?, CUSTOMER_ID = ?,
		// DEFAULTDISPENSECREDIT", and the appended " = ?" closes the last column, giving four data
		// placeholders followed by the ID placeholder.
		STORE = "update WEARERFUNCTION set " + FIELDS.replace(",", " = ?,") + " = ? where WEARERFUNCTION_ID = ?";
		LOAD = "select " + FIELDS + " from WEARERFUNCTION where WEARERFUNCTION_ID = ?";
		REMOVE = "delete from WEARERFUNCTION where WEARERFUNCTION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WearerFunction po, long sysUserID) throws Exception {
		// The ID is drawn from the table sequence on the transaction's connection before the
		// insert, and po only gets it after executeUpdate returns, so a failed insert leaves po
		// without the new ID.
		long id = getTableNextID(Transaction.getConnection(), "WEARERFUNCTION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WearerFunction po, long sysUserID) throws Exception {
		// bindFields fills parameters 1 to 4 and returns 5, which is the index of the
		// WEARERFUNCTION_ID placeholder in the where clause.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		// An update that touches no row means no function has that ID, and it is raised as an
		// SQLException instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the data columns starting at index i and returns the next free index: create starts at
	 * 2 after the ID, store starts at 1. setObject is used for customer and credit so that a null
	 * value can be bound.
	 */
	private int bindFields(PreparedStatement stmt, int i, WearerFunction po) throws SQLException {
		stmt.setString(i++, po.getCode());
		stmt.setString(i++, po.getDescription());
		stmt.setObject(i++, DbUtils.idOf(po.getCustomer()));
		stmt.setObject(i++, po.getDefaultDispenseCredit());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerFunction po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setCode(rs.getString(1));
			po.setDescription(rs.getString(2));
			// getObject is checked first because getLong and getInt return 0 for SQL null, so a
			// null column becomes a null customer or credit instead of ID or value 0.
			po.setCustomer(rs.getObject(3) == null ? null : new Customer(rs.getLong(3)));
			po.setDefaultDispenseCredit(rs.getObject(4) == null ? null : rs.getInt(4));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<WearerFunction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return load(DbUtils.queryLongs("select WEARERFUNCTION_ID from WEARERFUNCTION order by WEARERFUNCTION_ID"));
	}

	private List<WearerFunction> load(List<Long> ids) throws ServerArchipelException {
		List<WearerFunction> result = new ArrayList<>();
		// Each ID becomes a new WearerFunction filled by the one-argument loadInfo, so a list of n
		// IDs costs n separate queries.
		for (long id : ids) {
			WearerFunction po = new WearerFunction(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** Whether a wearer of the customer has more of the product (and finishing method) than the new maximum of the functions. */
	public boolean hasInventoryExceedingControlMax(long customerID, long productID, long fmID, int newControlMaxInventory) throws ServerArchipelException {
		// The inner query sums CIRCINVENTORY per wearer employment and keeps the employments whose
		// sum is above the new maximum. fmID is bound twice so that a value of 0 or less turns off
		// the finishing-method filter. Example: one employment with rows of 3 and 2 sums to 5,
		// which is above a maximum of 4, so the count is 1 and the result is true.
		return DbUtils.queryLong(0, "select count(*) from (select wi.WEAREREMPLOYMENT_ID from WEARERINVENTORY wi, WEAREREMPLOYMENT we, WEARER w where "
				+ "we.WEAREREMPLOYMENT_ID = wi.WEAREREMPLOYMENT_ID and w.WEARER_ID = we.WEARER_ID and w.CUSTOMER_ID = ? and wi.PRODUCT_ID = ? "
				+ "and (? <= 0 or wi.FINISHINGMETHOD_ID = ?) group by wi.WEAREREMPLOYMENT_ID having sum(wi.CIRCINVENTORY) > ?)", customerID, productID, fmID, fmID,
				newControlMaxInventory) > 0;
	}

	/** Removes the customer's functions that came with the contract. */
	public void removeContractCustomerWearerFunctions(long contractID, long customerID) throws ServerArchipelException {
		// Only rows matching both the customer and the contract are deleted; nothing that refers
		// to those functions is removed here.
		DbUtils.update("delete from WEARERFUNCTION where CUSTOMER_ID = ? and CONTRACT_ID = ?", customerID, contractID);
	}
}
