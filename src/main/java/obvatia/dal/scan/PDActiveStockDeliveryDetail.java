/*
 * Maps active stock location rows to ActiveStockDeliveryDetail objects and back through plain
 * JDBC. The constructor builds the inherited CREATE, STORE, LOAD and REMOVE statements from one
 * column list. bind and read walk that list in the same order, so create, store, loadInfo and
 * query all depend on it. Each write stamps the row with the caller's user ID and the current
 * time. Reads rebuild the delivery and location references from their IDs alone, without loading
 * those objects.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.bl.scan.ActiveStockDeliveryDetail;
import obvatia.bl.scan.ActiveStockLocation;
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

/** Persistence for ACTIVESTOCKDELIVERYDETAIL: the items delivered for an active stock delivery; DETAILINFO 4 marks an emergency delivery. */
@Repository
public class PDActiveStockDeliveryDetail extends PersistenceDelegate<ActiveStockDeliveryDetail> {

	/**
	 * Column order here is the contract that bind, read and STORE all follow. The primary key is
	 * added in front separately, so a new column must also be added to all three.
	 */
	static final String FIELDS = "ACTIVESTOCKDELIVERY_ID, UNIQUEID, ACTIVESTOCKLOCATION_ID, DETAILINFO, SYSTEMUSER_ID, TIMESTAMP";

	public PDActiveStockDeliveryDetail() {
		// Seven placeholders: the new ID first, then the six FIELDS, which is why create binds the
		// ID at 1 and the rest from 2.
		CREATE = "insert into ACTIVESTOCKDELIVERYDETAIL (ACTIVESTOCKDELIVERYDETAIL_ID, " + FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update ACTIVESTOCKDELIVERYDETAIL set ACTIVESTOCKDELIVERY_ID = ?, UNIQUEID = ?, ACTIVESTOCKLOCATION_ID = ?, DETAILINFO = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKDELIVERYDETAIL_ID = ?";
		LOAD = "select ACTIVESTOCKDELIVERYDETAIL_ID, " + FIELDS + " from ACTIVESTOCKDELIVERYDETAIL where ACTIVESTOCKDELIVERYDETAIL_ID = ?";
		REMOVE = "delete from ACTIVESTOCKDELIVERYDETAIL where ACTIVESTOCKDELIVERYDETAIL_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockDeliveryDetail po, long sysUserID) throws Exception {
		// The ID comes from the table's next-ID lookup on the transaction's connection before the
		// insert. It is copied into the object only after executeUpdate returns without throwing.
		long id = getTableNextID(Transaction.getConnection(), "ACTIVESTOCKDELIVERYDETAIL");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockDeliveryDetail po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// Zero updated rows means no row has this ID, so an SQLException with vendor code 1403 is
		// raised instead of the update silently doing nothing.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the six FIELDS from idx on and returns the next free index; for store that is 7, where
	 * the ID goes into the where clause. TIMESTAMP is always the current time and SYSTEMUSER_ID
	 * the caller's ID, never the object's own values.
	 */
	private static int bind(PreparedStatement stmt, int idx, ActiveStockDeliveryDetail po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getActiveStockDelivery()));
		stmt.setString(idx++, po.getUniqueID());
		stmt.setObject(idx++, DbUtils.idOf(po.getActiveStockLocation()));
		stmt.setInt(idx++, po.getDetailInfo());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, ActiveStockDeliveryDetail po) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull is checked right after each call to set a
		// null reference instead of an object with ID 0.
		long activeStockDeliveryID = rs.getLong(idx++);
		po.setActiveStockDelivery(rs.wasNull() ? null : new ActiveStockDelivery(activeStockDeliveryID));
		po.setUniqueID(rs.getString(idx++));
		long activeStockLocationID = rs.getLong(idx++);
		po.setActiveStockLocation(rs.wasNull() ? null : new ActiveStockLocation(activeStockLocationID));
		po.setDetailInfo(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockDeliveryDetail po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 holds the ID the object already has, so reading starts at 2. Only the
			// result set is closed here; the statement is not.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ActiveStockDeliveryDetail> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// A null where clause adds no filter and every row comes back; the result is always
		// ordered by ID.
		return query("select ACTIVESTOCKDELIVERYDETAIL_ID, " + FIELDS + " from ACTIVESTOCKDELIVERYDETAIL" + (where == null ? "" : " where " + where) + " order by ACTIVESTOCKDELIVERYDETAIL_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<ActiveStockDeliveryDetail> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ActiveStockDeliveryDetail> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria with two conditions fill placeholders 1 and 2, so extra params start at 3;
			// with no criteria or an empty where they start at 1.
			int start = 1;
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ActiveStockDeliveryDetail po = new ActiveStockDeliveryDetail(rs.getLong(1));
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

	/** The number of emergency details (DETAILINFO 4) of the active stock delivery. */
	public int getNoOfEmergencyDetails(long activeStockDeliveryID) throws ServerArchipelException {
		// count(*) always yields one row, so a delivery with no matching details gives 0 rather
		// than an empty result.
		return (int) DbUtils.queryLong(0L, "select count(*) from ACTIVESTOCKDELIVERYDETAIL where ACTIVESTOCKDELIVERY_ID = ? and DETAILINFO = 4", activeStockDeliveryID);
	}
}
