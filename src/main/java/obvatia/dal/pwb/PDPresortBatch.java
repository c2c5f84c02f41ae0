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
import obvatia.bl.pwb.PresortBatch;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for PRESORTBATCH. */
@Repository
public class PDPresortBatch extends PersistenceDelegate<PresortBatch> {

	public PDPresortBatch() {
		CREATE = "insert into PRESORTBATCH (PRESORTBATCH_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update PRESORTBATCH set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRESORTBATCH_ID = ?";
		LOAD = "select PRESORTBATCH_ID, SYSTEMUSER_ID, TIMESTAMP from PRESORTBATCH where PRESORTBATCH_ID = ?";
		REMOVE = "delete from PRESORTBATCH where PRESORTBATCH_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PresortBatch po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PRESORTBATCH");
		po.setID(id);
		DbUtils.bind(stmt, id,

			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PresortBatch po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,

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

	private static void read(ResultSet rs, PresortBatch po) throws SQLException {

		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
	}

	@Override
	public List<PresortBatch> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select PRESORTBATCH_ID, SYSTEMUSER_ID, TIMESTAMP from PRESORTBATCH" + (where != null ? " where " + where : "") + " order by PRESORTBATCH_ID", sc);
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
		//BODY getUniquePresortBatch
		throw new UnsupportedOperationException("PDPresortBatch.getUniquePresortBatch");
	}

	public boolean isPresortBatchClosed(long batchID, int presortNumber) throws ServerArchipelException {
		//BODY isPresortBatchClosed
		throw new UnsupportedOperationException("PDPresortBatch.isPresortBatchClosed");
	}

	public boolean isPresortDefinedForCustomer(long customerId, int presortNumber) throws ServerArchipelException {
		//BODY isPresortDefinedForCustomer
		throw new UnsupportedOperationException("PDPresortBatch.isPresortDefinedForCustomer");
	}

	public boolean existPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException {
		//BODY existPresortBatchesNotClosed
		throw new UnsupportedOperationException("PDPresortBatch.existPresortBatchesNotClosed");
	}

	public Date getDeliveryDateForClosedPresortBatch(long batchID) throws ServerArchipelException {
		//BODY getDeliveryDateForClosedPresortBatch
		throw new UnsupportedOperationException("PDPresortBatch.getDeliveryDateForClosedPresortBatch");
	}

	public void closePresortBatch(long batchID, int presortNumber, boolean flag3) throws ServerArchipelException {
		//BODY closePresortBatch
		throw new UnsupportedOperationException("PDPresortBatch.closePresortBatch");
	}

	public List<PresortBatch> getPresortBatchDetails(long batchID) throws ServerArchipelException {
		//BODY getPresortBatchDetails
		throw new UnsupportedOperationException("PDPresortBatch.getPresortBatchDetails");
	}
}
