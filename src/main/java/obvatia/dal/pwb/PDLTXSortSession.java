/*
 * Stores sort sessions in LTXSORTSESSION, each optionally tied to a sorting station, a batch and a
 * customer. create, store and loadInfo follow the inherited flow with the constructor's
 * statements, binding and reading in their column order, and query shares read with loadInfo.
 * References are written as their ID or NULL and read back as objects holding only that ID.
 */
package obvatia.dal.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.LTXSortingStation;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.pwb.LTXSortSession;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

/** Persistence for LTXSORTSESSION. */
@Repository
public class PDLTXSortSession extends PersistenceDelegate<LTXSortSession> {

	public PDLTXSortSession() {
		CREATE = "insert into LTXSORTSESSION (LTXSORTSESSION_ID, LTXSORTINGSTATION_ID, SORTTYPE, BATCH_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update LTXSORTSESSION set LTXSORTINGSTATION_ID = ?, SORTTYPE = ?, BATCH_ID = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTSESSION_ID = ?";
		LOAD = "select LTXSORTSESSION_ID, LTXSORTINGSTATION_ID, SORTTYPE, BATCH_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP from LTXSORTSESSION where LTXSORTSESSION_ID = ?";
		REMOVE = "delete from LTXSORTSESSION where LTXSORTSESSION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, LTXSortSession po, long sysUserID) throws Exception {
		// The new key comes from getTableNextID and is set on po before binding, so the caller
		// holds the ID after create.
		long id = getTableNextID(Transaction.getConnection(), "LTXSORTSESSION");
		po.setID(id);
		// An unset station, batch or customer is written as NULL; the rest follow the CREATE
		// column order.
		DbUtils.bind(stmt, id,
			po.getLtxSortingStation() != null ? (Object) po.getLtxSortingStation().getID() : null,
			po.getSortType(),
			po.getBatch() != null ? (Object) po.getBatch().getID() : null,
			po.getCustomer() != null ? (Object) po.getCustomer().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LTXSortSession po, long sysUserID) throws Exception {
		// Same values as create, with the ID moved last to match the where clause of STORE.
		DbUtils.bind(stmt,
			po.getLtxSortingStation() != null ? (Object) po.getLtxSortingStation().getID() : null,
			po.getSortType(),
			po.getBatch() != null ? (Object) po.getBatch().getID() : null,
			po.getCustomer() != null ? (Object) po.getCustomer().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No updated row means the ID does not exist; raised as an SQLException with vendor code
		// 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LTXSortSession po) throws Exception {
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

	private static void read(ResultSet rs, LTXSortSession po) throws SQLException {
		// getObject tells NULL from an ID so missing references stay null; the objects built carry
		// only their ID, not their other fields.
		po.setLtxSortingStation(rs.getObject(2) != null ? new LTXSortingStation(rs.getLong(2)) : null);
		// A NULL SORTTYPE reads as 0 through getInt.
		po.setSortType(rs.getInt(3));
		po.setBatch(rs.getObject(4) != null ? new Batch(rs.getLong(4)) : null);
		po.setCustomer(rs.getObject(5) != null ? new Customer(rs.getLong(5)) : null);
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
	}

	@Override
	public List<LTXSortSession> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select LTXSORTSESSION_ID, LTXSORTINGSTATION_ID, SORTTYPE, BATCH_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP from LTXSORTSESSION" + (where != null ? " where " + where : "") + " order by LTXSORTSESSION_ID", sc);
	}

	/** The rows of a select of all columns of LTXSORTSESSION (in the order of LOAD), the criteria bound when given. */
	private List<LTXSortSession> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<LTXSortSession> result = new ArrayList<>();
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
				LTXSortSession po = new LTXSortSession(rs.getLong(1));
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


}
