/*
 * Stores bundle sort boxes in BUNDLESORTBOX and reads the items they hold from
 * BUNDLESORTBOXCONTENTS. The shared FIELDS list drives the SQL, the bind helper that writes and
 * the read helper that loads. A NULL product, size or customer is read back as a null reference.
 * query is the only row reader and serves getCollection and both box lookups;
 * getBundleSortBoxWithContents then adds the contents and recounts the items from them.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.BundleSortBox;
import obvatia.bl.scan.BundleSortBoxContents;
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

/** Persistence for BUNDLESORTBOX: sort boxes per customer, product and size in which pool items wait until there are enough for a bundle; BUNDLESORTBOXCONTENTS holds the items. */
@Repository
public class PDBundleSortBox extends PersistenceDelegate<BundleSortBox> {

	/**
	 * Package-visible and in the order that bind writes and read reads; the id is left out so that
	 * each statement can place it itself.
	 */
	static final String FIELDS = "NUMBEROFITEMS, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDBundleSortBox() {
		// Seven placeholders: the id first, then the six FIELDS columns.
		CREATE = "insert into BUNDLESORTBOX (BUNDLESORTBOX_ID, " + FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update BUNDLESORTBOX set NUMBEROFITEMS = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUNDLESORTBOX_ID = ?";
		LOAD = "select BUNDLESORTBOX_ID, " + FIELDS + " from BUNDLESORTBOX where BUNDLESORTBOX_ID = ?";
		REMOVE = "delete from BUNDLESORTBOX where BUNDLESORTBOX_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, BundleSortBox po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "BUNDLESORTBOX");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The id is set on the object only after the insert succeeds, so a failed insert leaves
		// the object without it.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BundleSortBox po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, BundleSortBox po, long sysUserID) throws SQLException {
		stmt.setInt(idx++, po.getNumberOfItems());
		stmt.setObject(idx++, DbUtils.idOf(po.getProduct()));
		stmt.setObject(idx++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setObject(idx++, DbUtils.idOf(po.getCustomer()));
		// The caller's user id and the current time are written, replacing what the object holds.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, BundleSortBox po) throws SQLException {
		po.setNumberOfItems(rs.getInt(idx++));
		long productID = rs.getLong(idx++);
		// wasNull right after getLong tells NULL apart from 0; NULL becomes a null reference
		// rather than an object with id 0, and the same holds for size and customer.
		po.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		po.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long customerID = rs.getLong(idx++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BundleSortBox po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id already on the object, so reading starts at 2.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<BundleSortBox> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select BUNDLESORTBOX_ID, " + FIELDS + " from BUNDLESORTBOX" + (where == null ? "" : " where " + where) + " order by BUNDLESORTBOX_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<BundleSortBox> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<BundleSortBox> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// The criteria values take the first sc.getNoConditions() positions and the params
			// follow; with two conditions and one param, the param goes to index 3, and with no
			// criteria the params start at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				BundleSortBox po = new BundleSortBox(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// The list read so far is returned only if the handler does not throw.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The box of the item (or, with item id -1, of the customer, product and size), with its items;
	 * null when there is none.
	 */
	public BundleSortBox getBundleSortBoxWithContents(long uniqueItemID, long productID, long sizeID, long customerID) throws ServerArchipelException {
		return getBundleSortBoxWithContents(uniqueItemID, productID, sizeID, customerID, false);
	}

	/** As above; lock takes the box's row for update, so that two stations do not fill the same bundle. */
	public BundleSortBox getBundleSortBoxWithContents(long uniqueItemID, long productID, long sizeID, long customerID, boolean lock) throws ServerArchipelException {
		// A positive item id finds the box that holds the item; any other value, such as -1, finds
		// the box by product, size and customer.
		List<BundleSortBox> boxes = uniqueItemID > 0
				? query("select BUNDLESORTBOX_ID, " + FIELDS + " from BUNDLESORTBOX where BUNDLESORTBOX_ID in (select BUNDLESORTBOX_ID from BUNDLESORTBOXCONTENTS where UNIQUEITEM_ID = ?)"
						+ (lock ? " for update" : ""), null, uniqueItemID)
				: query("select BUNDLESORTBOX_ID, " + FIELDS + " from BUNDLESORTBOX where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and nvl(CUSTOMER_ID, -1) = ?" + (lock ? " for update" : ""),
						null, productID, sizeID, customerID);
		if (boxes.isEmpty()) {
			return null;
		}
		// If several boxes match, only the first row is used.
		BundleSortBox box = boxes.get(0);
		List<BundleSortBoxContents> contents = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select UNIQUEITEM_ID from BUNDLESORTBOXCONTENTS where BUNDLESORTBOX_ID = ? order by UNIQUEITEM_ID", box.getID())) {
			BundleSortBoxContents c = new BundleSortBoxContents(id);
			contents.add(c);
		}
		box.setAllBundleSortBoxContents(contents);
		// The count comes from the contents read, not from NUMBEROFITEMS; a row that says 5 but
		// has 3 contents rows is returned with 3.
		box.setNumberOfItems(contents.size());
		return box;
	}

	/** Whether the item lies in a bundle sort box. */
	public boolean existsBundleSortBoxContent(long uniqueItemID) throws ServerArchipelException {
		return DbUtils.queryLong(0L, "select count(*) from BUNDLESORTBOXCONTENTS where UNIQUEITEM_ID = ?", uniqueItemID) > 0;
	}

	/** Takes the items out of the box before the box is removed. */
	public void updateUIWhenRemoveBundleSortBox(long bundleSortBoxID) throws ServerArchipelException {
		// Only the contents rows are deleted; the box row stays for the caller to remove.
		DbUtils.update("delete from BUNDLESORTBOXCONTENTS where BUNDLESORTBOX_ID = ?", bundleSortBoxID);
	}
}
