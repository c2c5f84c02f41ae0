/*
 * Stores inventory categories in INVENTORYCATEGORY and reports where a category is in use. create,
 * store and loadInfo follow the inherited flow with the statements set in the constructor, binding
 * and reading in their column order. loadInfo and query share read, and
 * getAllUsedForOptionSelected counts links to a category in two other tables.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for INVENTORYCATEGORY. */
@Repository
public class PDInventoryCategory extends PersistenceDelegate<InventoryCategory> {

	public PDInventoryCategory() {
		CREATE = "insert into INVENTORYCATEGORY (INVENTORYCATEGORY_ID, CATEGORYCODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update INVENTORYCATEGORY set CATEGORYCODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVENTORYCATEGORY_ID = ?";
		LOAD = "select INVENTORYCATEGORY_ID, CATEGORYCODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from INVENTORYCATEGORY where INVENTORYCATEGORY_ID = ?";
		REMOVE = "delete from INVENTORYCATEGORY where INVENTORYCATEGORY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, InventoryCategory po, long sysUserID) throws Exception {
		// The new key comes from getTableNextID and is set on po before binding, so the caller
		// holds the ID after create.
		long id = getTableNextID(Transaction.getConnection(), "INVENTORYCATEGORY");
		po.setID(id);
		// Order follows CREATE: ID, code, description, user, then the current server time.
		DbUtils.bind(stmt, id,
			po.getCategoryCode(),
			po.getDescription(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, InventoryCategory po, long sysUserID) throws Exception {
		// The ID is bound last to match the where clause of STORE.
		DbUtils.bind(stmt,
			po.getCategoryCode(),
			po.getDescription(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No updated row means the ID does not exist; raised as an SQLException with vendor code
		// 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InventoryCategory po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Starts at column 2 because the ID in column 1 is already in po or was used to construct it.
	 */
	private static void read(ResultSet rs, InventoryCategory po) throws SQLException {
		po.setCategoryCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<InventoryCategory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select INVENTORYCATEGORY_ID, CATEGORYCODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from INVENTORYCATEGORY" + (where != null ? " where " + where : "") + " order by INVENTORYCATEGORY_ID", sc);
	}

	/** The rows of a select of all columns of INVENTORYCATEGORY (in the order of LOAD), the criteria bound when given. */
	private List<InventoryCategory> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<InventoryCategory> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Criteria variables start after the positional params, at 1 when none are given as
			// from getCollection.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				InventoryCategory po = new InventoryCategory(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


	/**
	 * Element 0 looks at any product in INVENTORYCATEGORYPRODUCT and ignores customerID; element 1
	 * counts only client categories of that customer through the join. Neither element is ever
	 * null.
	 */
	public Boolean[] getAllUsedForOptionSelected(long inventoryCategoryID, long customerID) throws ServerArchipelException {
		// For the category: whether products use it, and whether client categories of the customer use it.
		return new Boolean[] {
				DbUtils.queryLong(0, "select count(*) from INVENTORYCATEGORYPRODUCT where INVENTORYCATEGORY_ID = ?", inventoryCategoryID) > 0,
				DbUtils.queryLong(0, "select count(*) from CLIENTCATEGORYINVENTORY CCI join CLIENTCATEGORY CC on CC.CLIENTCATEGORY_ID = CCI.CLIENTCATEGORY_ID where CCI.INVENTORYCATEGORY_ID = ? "
						+ "and CC.CUSTOMER_ID = ?", inventoryCategoryID, customerID) > 0 };
	}
}
