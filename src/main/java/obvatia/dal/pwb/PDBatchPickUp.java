/*
 * Maps BatchPickUp objects to BATCHPICKUP rows, which hold the pick-up date of a batch for a
 * customer. The constructor fills the SQL that the PersistenceDelegate base runs, and create,
 * store and loadInfo bind or read that SQL's columns in its fixed order. Lists go through the
 * private query helper, which builds each object from a row via read. The BPU methods reuse LOAD's
 * select list and also read the names of the days of the week.
 */
package obvatia.dal.pwb;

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
import obvatia.bl.pwb.BatchPickUp;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for BATCHPICKUP. */
@Repository
public class PDBatchPickUp extends PersistenceDelegate<BatchPickUp> {

	public PDBatchPickUp() {
		CREATE = "insert into BATCHPICKUP (BATCHPICKUP_ID, BATCH_ID, CUSTOMER_ID, PICKUPDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update BATCHPICKUP set BATCH_ID = ?, CUSTOMER_ID = ?, PICKUPDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCHPICKUP_ID = ?";
		LOAD = "select BATCHPICKUP_ID, BATCH_ID, CUSTOMER_ID, PICKUPDATE, SYSTEMUSER_ID, TIMESTAMP from BATCHPICKUP where BATCHPICKUP_ID = ?";
		REMOVE = "delete from BATCHPICKUP where BATCHPICKUP_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, BatchPickUp po, long sysUserID) throws Exception {
		// The new ID is put on the object before binding, so the caller gets it back with the
		// written row. Binding follows CREATE's column order, with the time of writing as
		// TIMESTAMP.
		long id = getTableNextID(Transaction.getConnection(), "BATCHPICKUP");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getBatchID(),
			po.getCustomerID(),
			po.getPickUpDate(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BatchPickUp po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getBatchID(),
			po.getCustomerID(),
			po.getPickUpDate(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No row changed means no BATCHPICKUP row has this ID, and the SQLException makes store
		// fail instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BatchPickUp po) throws Exception {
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
	 * Starts at column 2 because column 1, the ID, is already on the object, set by the caller or
	 * by the constructor in query.
	 */
	private static void read(ResultSet rs, BatchPickUp po) throws SQLException {
		po.setBatchID(rs.getLong(2));
		po.setCustomerID(rs.getLong(3));
		po.setPickUpDate(rs.getDate(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<BatchPickUp> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select BATCHPICKUP_ID, BATCH_ID, CUSTOMER_ID, PICKUPDATE, SYSTEMUSER_ID, TIMESTAMP from BATCHPICKUP" + (where != null ? " where " + where : "") + " order by BATCHPICKUP_ID", sc);
	}

	/** The rows of a select of all columns of BATCHPICKUP (in the order of LOAD), the criteria bound when given. */
	private List<BatchPickUp> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<BatchPickUp> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				// Criteria placeholders follow the positional params, so their numbering starts
				// after them: with two params it starts at 3.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				BatchPickUp po = new BatchPickUp(rs.getLong(1));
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



	public Date determinePickUpDateForBPU(long cdnbatchID, long cdncustomerlinkID) throws ServerArchipelException {
		// The pick-up date of the batch for the customer, or null.
		List<BatchPickUp> list = query(LOAD.replace("where BATCHPICKUP_ID = ?", "where BATCH_ID = ? and CUSTOMER_ID = ?"), null, cdnbatchID, cdncustomerlinkID);
		return list.isEmpty() ? null : list.get(0).getPickUpDate();
	}

	public List<String> determineDayDescriptionsForBPU(long bpulanguageID) throws ServerArchipelException {
		// The names of the days of the week in the language, Monday first.
		List<String> result = new ArrayList<>();
		// The language condition sits in the join, not in a where, so every DAY row appears and
		// falls back to its CODE when it has no description in that language.
		for (Object[] row : DbUtils.queryRows("select coalesce(DD.DESCRIPTION, D.CODE) from DAY D left outer join DAY_DESC DD on DD.DAY_ID = D.DAY_ID and DD.LANGUAGE_ID = ? "
				+ "order by D.DAY_ID", bpulanguageID)) {
			result.add((String) row[0]);
		}
		return result;
	}
}
