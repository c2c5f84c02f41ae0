/*
 * Persists the links between a unique bundle and the unique items it holds, in table
 * UNIQUEBUNDLEITEMLINK, with the bundle scan date and audit columns. FIELDS fixes the column order
 * that the insert, update and select share. The private bind writes that order and the
 * package-level read reads it back. create draws a new id, store updates by id and loadInfo fills
 * an object from LOAD. getDBColumnByProperty translates the criteria property uniqueBundle to its
 * column. getCollection builds a filtered, id-ordered select, and query binds it and reads the
 * rows.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueBundleItemLink;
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

/** Persistence for UNIQUEBUNDLEITEMLINK: the unique items (UNIQUEITEM_LINK_ID) that a unique bundle holds. */
@Repository
public class PDUniqueBundleItemLink extends PersistenceDelegate<UniqueBundleItemLink> {

	/**
	 * Package-private so other delegates in this package can select these columns and read them
	 * with read.
	 */
	static final String FIELDS = "BUNDLESCANDATE, UNIQUEBUNDLE_ID, UNIQUEITEM_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueBundleItemLink() {
		// Six placeholders: the id, then the five FIELDS columns.
		CREATE = "insert into UNIQUEBUNDLEITEMLINK (UNIQUEBUNDLEITEMLINK_ID, " + FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update UNIQUEBUNDLEITEMLINK set BUNDLESCANDATE = ?, UNIQUEBUNDLE_ID = ?, UNIQUEITEM_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEBUNDLEITEMLINK_ID = ?";
		LOAD = "select UNIQUEBUNDLEITEMLINK_ID, " + FIELDS + " from UNIQUEBUNDLEITEMLINK where UNIQUEBUNDLEITEMLINK_ID = ?";
		REMOVE = "delete from UNIQUEBUNDLEITEMLINK where UNIQUEBUNDLEITEMLINK_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueBundleItemLink po, long sysUserID) throws Exception {
		// The new id comes from the transaction's connection, inside the same transaction as the
		// insert.
		long id = getTableNextID(Transaction.getConnection(), "UNIQUEBUNDLEITEMLINK");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueBundleItemLink po, long sysUserID) throws Exception {
		// bind fills parameters 1 to 5 and returns 6, the WHERE id. A zero update count is
		// reported as an SQLException.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, UniqueBundleItemLink po, long sysUserID) throws SQLException {
		// The scan date is bound as the Timestamp the object already holds, without conversion.
		stmt.setTimestamp(idx++, po.getBundleScanDate());
		// Bundle and item are stored by the ids that DbUtils.idOf gives for them, bound with
		// setObject.
		stmt.setObject(idx++, DbUtils.idOf(po.getUniqueBundle()));
		stmt.setObject(idx++, DbUtils.idOf(po.getUniqueItem()));
		stmt.setLong(idx++, sysUserID);
		// The audit timestamp is always the current server time. From index 2 in create, bind
		// returns 7.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, UniqueBundleItemLink po) throws SQLException {
		po.setBundleScanDate(rs.getTimestamp(idx++));
		// wasNull separates a NULL bundle from the 0 that getLong returns. The bundle is then
		// either null or an id-only UniqueBundle.
		long uniqueBundleID = rs.getLong(idx++);
		po.setUniqueBundle(rs.wasNull() ? null : new UniqueBundle(uniqueBundleID));
		long uniqueItemID = rs.getLong(idx++); // UNIQUEITEM_LINK_ID: bundled items are pool items
		po.setUniqueItem(rs.wasNull() ? null : new obvatia.bl.scan.UniqueItemPool(uniqueItemID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueBundleItemLink po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "uniqueBundle": return "UNIQUEBUNDLE_ID";
			default: return null;
		}
	}

	@Override
	public List<UniqueBundleItemLink> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// A null WHERE selects every link, ordered by id.
		return query("select UNIQUEBUNDLEITEMLINK_ID, " + FIELDS + " from UNIQUEBUNDLEITEMLINK" + (where == null ? "" : " where " + where) + " order by UNIQUEBUNDLEITEMLINK_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<UniqueBundleItemLink> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UniqueBundleItemLink> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// The criteria values are bound only when a WHERE clause exists, and they fill the
			// first placeholders. With 1 condition, the extra params start at index 2.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueBundleItemLink po = new UniqueBundleItemLink(rs.getLong(1));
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
}
