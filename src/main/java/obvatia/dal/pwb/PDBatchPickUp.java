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
		CREATE = "insert into BATCHPICKUP (BATCHPICKUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update BATCHPICKUP set SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCHPICKUP_ID = ?";
		LOAD = "select BATCHPICKUP_ID, SYSTEMUSER_ID, TIMESTAMP from BATCHPICKUP where BATCHPICKUP_ID = ?";
		REMOVE = "delete from BATCHPICKUP where BATCHPICKUP_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, BatchPickUp po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "BATCHPICKUP");
		po.setID(id);
		DbUtils.bind(stmt, id,

			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BatchPickUp po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,

			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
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

	private static void read(ResultSet rs, BatchPickUp po) throws SQLException {

		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
	}

	@Override
	public List<BatchPickUp> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select BATCHPICKUP_ID, SYSTEMUSER_ID, TIMESTAMP from BATCHPICKUP" + (where != null ? " where " + where : "") + " order by BATCHPICKUP_ID", sc);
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
		//BODY determinePickUpDateForBPU
		throw new UnsupportedOperationException("PDBatchPickUp.determinePickUpDateForBPU");
	}

	public List<String> determineDayDescriptionsForBPU(long bpulanguageID) throws ServerArchipelException {
		//BODY determineDayDescriptionsForBPU
		throw new UnsupportedOperationException("PDBatchPickUp.determineDayDescriptionsForBPU");
	}
}
