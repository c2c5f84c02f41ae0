/*
 * Maps rows that assign a product and size definition to an active stock location to
 * ActiveStockLocationContent objects. The constructor fills the inherited CREATE, STORE, LOAD and
 * REMOVE strings from one column list. bind and read follow that list's order. The location,
 * product and size references are rebuilt from IDs only. existsActiveStockLocationContent checks
 * for a duplicate assignment by comparing those three IDs while excluding the row itself.
 */
package obvatia.dal.scan;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.ActiveStockLocationContent;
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

/** Persistence for ACTIVESTOCKLOCATIONCONTENT: the product and size that an active stock location holds. */
@Repository
public class PDActiveStockLocationContent extends PersistenceDelegate<ActiveStockLocationContent> {

	/**
	 * bind, read and STORE all follow this column order; the primary key is added in front on its
	 * own.
	 */
	static final String FIELDS = "ACTIVESTOCKLOCATION_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDActiveStockLocationContent() {
		// Six placeholders: the new ID, then the five FIELDS.
		CREATE = "insert into ACTIVESTOCKLOCATIONCONTENT (ACTIVESTOCKLOCATIONCONTENT_ID, " + FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update ACTIVESTOCKLOCATIONCONTENT set ACTIVESTOCKLOCATION_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKLOCATIONCONTENT_ID = ?";
		LOAD = "select ACTIVESTOCKLOCATIONCONTENT_ID, " + FIELDS + " from ACTIVESTOCKLOCATIONCONTENT where ACTIVESTOCKLOCATIONCONTENT_ID = ?";
		REMOVE = "delete from ACTIVESTOCKLOCATIONCONTENT where ACTIVESTOCKLOCATIONCONTENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockLocationContent po, long sysUserID) throws Exception {
		// The ID is looked up before the insert, bound at placeholder 1, and copied into the
		// object after executeUpdate returns.
		long id = getTableNextID(Transaction.getConnection(), "ACTIVESTOCKLOCATIONCONTENT");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockLocationContent po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			// A missing row leaves the update count at 0, which is turned into an SQLException
			// with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the five FIELDS and returns the next index, 6 when starting at 1, where store puts the
	 * ID. SYSTEMUSER_ID and TIMESTAMP come from the caller and the clock, not from the object.
	 */
	private static int bind(PreparedStatement stmt, int idx, ActiveStockLocationContent po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getActiveStockLocation()));
		stmt.setObject(idx++, DbUtils.idOf(po.getProduct()));
		stmt.setObject(idx++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, ActiveStockLocationContent po) throws SQLException {
		// wasNull after each getLong keeps a NULL reference column from turning into an object
		// with ID 0, since getLong returns 0 for NULL.
		long activeStockLocationID = rs.getLong(idx++);
		po.setActiveStockLocation(rs.wasNull() ? null : new ActiveStockLocation(activeStockLocationID));
		long productID = rs.getLong(idx++);
		po.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		po.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockLocationContent po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Reading starts at column 2 because column 1 is the ID the object already holds. Only
			// the result set is closed.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ActiveStockLocationContent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// A null where clause returns every row, always ordered by ID.
		return query("select ACTIVESTOCKLOCATIONCONTENT_ID, " + FIELDS + " from ACTIVESTOCKLOCATIONCONTENT" + (where == null ? "" : " where " + where) + " order by ACTIVESTOCKLOCATIONCONTENT_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<ActiveStockLocationContent> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ActiveStockLocationContent> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria fill the first placeholders; with two conditions the params begin at 3, and
			// with none at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ActiveStockLocationContent po = new ActiveStockLocationContent(rs.getLong(1));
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

	/** Whether another row holds the same location, product and size. */
	public boolean existsActiveStockLocationContent(ActiveStockLocationContent content) throws ServerArchipelException {
		// Excluding the content's own ID lets a stored row be checked without counting itself. The
		// same location, product and size under any other ID makes the result true.
		return DbUtils.queryLong(0L, "select count(*) from ACTIVESTOCKLOCATIONCONTENT where ACTIVESTOCKLOCATION_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and ACTIVESTOCKLOCATIONCONTENT_ID <> ?",
				DbUtils.idOf(content.getActiveStockLocation()), DbUtils.idOf(content.getProduct()), DbUtils.idOf(content.getSizeDefinition()), content.getID()) > 0;
	}
}
