/*
 * Maps PRESORTBATCH rows to PresortBatch objects and answers questions about them. Each row is one
 * presort number of a batch, with a "Y"/"N" closed flag and a delivery date. Apart from CRUD,
 * lookups go by the pair of batch ID and presort number, not by the row's own ID.
 * closePresortBatch makes sure a row for the pair exists before switching its flag.
 * isPresortDefinedForCustomer reads CLIENT, not PRESORTBATCH.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.Batch;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.List;
import obvatia.bl.pwb.PresortBatch;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for PRESORTBATCH. */
@Repository
public class PDPresortBatch extends PersistenceDelegate<PresortBatch> {

	public PDPresortBatch() {
		CREATE = "insert into PRESORTBATCH (PRESORTBATCH_ID, BATCH_ID, PRESORTNUMBER, CLOSED, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update PRESORTBATCH set BATCH_ID = ?, PRESORTNUMBER = ?, CLOSED = ?, DELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRESORTBATCH_ID = ?";
		LOAD = "select PRESORTBATCH_ID, BATCH_ID, PRESORTNUMBER, CLOSED, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP from PRESORTBATCH where PRESORTBATCH_ID = ?";
		REMOVE = "delete from PRESORTBATCH where PRESORTBATCH_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PresortBatch po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PRESORTBATCH");
		po.setID(id);
		// CLOSED is written as "Y" or "N" from isClosed, matching the literal comparisons of the
		// finders.
		DbUtils.bind(stmt, id,
			po.getBatch() != null ? (Object) po.getBatch().getID() : null,
			po.getPresortNumber(),
			po.isClosed() ? "Y" : "N",
			po.getDeliveryDate(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PresortBatch po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getBatch() != null ? (Object) po.getBatch().getID() : null,
			po.getPresortNumber(),
			po.isClosed() ? "Y" : "N",
			po.getDeliveryDate(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PresortBatch po) throws Exception {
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
	 * Only "Y" counts as closed; NULL or other text reads as open.
	 */
	private static void read(ResultSet rs, PresortBatch po) throws SQLException {
		po.setBatch(rs.getObject(2) != null ? new Batch(rs.getLong(2)) : null);
		po.setPresortNumber(rs.getInt(3));
		po.setClosed("Y".equals(rs.getString(4)));
		po.setDeliveryDate(rs.getDate(5));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
	}

	@Override
	public List<PresortBatch> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select PRESORTBATCH_ID, BATCH_ID, PRESORTNUMBER, CLOSED, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP from PRESORTBATCH" + (where != null ? " where " + where : "") + " order by PRESORTBATCH_ID", sc);
	}

	/** The rows of a select of all columns of PRESORTBATCH (in the order of LOAD), the criteria bound when given. */
	private List<PresortBatch> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PresortBatch> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PresortBatch po = new PresortBatch(rs.getLong(1));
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



	public long getUniquePresortBatch(long batchID, int presortNumber) throws ServerArchipelException {
		// Several rows for the pair yield the lowest ID. closePresortBatch treats any result of 0
		// or below as no row.
		return DbUtils.queryLong(-1, "select min(PRESORTBATCH_ID) from PRESORTBATCH where BATCH_ID = ? and PRESORTNUMBER = ?", batchID, presortNumber);
	}

	public boolean isPresortBatchClosed(long batchID, int presortNumber) throws ServerArchipelException {
		// True as soon as any row of the pair is closed, even if duplicates are open.
		return DbUtils.queryLong(0, "select count(*) from PRESORTBATCH where BATCH_ID = ? and PRESORTNUMBER = ? and CLOSED = 'Y'", batchID, presortNumber) > 0;
	}

	public boolean isPresortDefinedForCustomer(long customerId, int presortNumber) throws ServerArchipelException {
		// A client of the customer has the presort number.
		return DbUtils.queryLong(0, "select count(*) from CLIENT where CUSTOMER_ID = ? and PRESORTNUMBER = ?", customerId, presortNumber) > 0;
	}

	/**
	 * Only rows with CLOSED exactly 'N' count, and the given presort number itself is left out.
	 */
	public boolean existPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException {
		// Presort batches of the batch other than presortNumber that are still open.
		return DbUtils.queryLong(0, "select count(*) from PRESORTBATCH where BATCH_ID = ? and PRESORTNUMBER <> ? and CLOSED = 'N'", batchID, presortNumber) > 0;
	}

	public Date getDeliveryDateForClosedPresortBatch(long batchID) throws ServerArchipelException {
		// Gives the latest delivery date among closed rows. An aggregate without group by returns
		// one row even when nothing matches, and its NULL value goes through DbUtils.asDate.
		List<Object[]> rows = DbUtils.queryRows("select max(DELIVERYDATE) from PRESORTBATCH where BATCH_ID = ? and CLOSED = 'Y'", batchID);
		return rows.isEmpty() ? null : DbUtils.asDate(rows.get(0)[0]);
	}

	public void closePresortBatch(long batchID, int presortNumber, boolean close) throws ServerArchipelException {
		// Closes (close) or reopens the presort batch, creating it when it does not exist yet.
		if (getUniquePresortBatch(batchID, presortNumber) <= 0) {
			PresortBatch pb = new PresortBatch();
			pb.setBatch(new Batch(batchID));
			pb.setPresortNumber(presortNumber);
			create(pb);
		}
		// The flag is bound twice because the case needs its own mark. Closing sets CLOSED 'Y' and
		// DELIVERYDATE today; reopening sets 'N' and keeps the old date. All rows of the pair
		// change, and SYSTEMUSER_ID and TIMESTAMP stay as they were.
		DbUtils.update("update PRESORTBATCH set CLOSED = ?, DELIVERYDATE = case when ? = 'Y' then current_date else DELIVERYDATE end where BATCH_ID = ? and PRESORTNUMBER = ?",
				close ? "Y" : "N", close ? "Y" : "N", batchID, presortNumber);
	}

	public List<PresortBatch> getPresortBatchDetails(long batchID) throws ServerArchipelException {
		// Rows come ordered by presort number, not by ID.
		return query(LOAD.replace("where PRESORTBATCH_ID = ?", "where BATCH_ID = ? order by PRESORTNUMBER"), null, batchID);
	}
}
