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
import java.util.List;
import obvatia.bl.pwb.NoBudgetClient;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for NOBUDGETCLIENT. */
@Repository
public class PDNoBudgetClient extends PersistenceDelegate<NoBudgetClient> {

	public PDNoBudgetClient() {
		CREATE = "insert into NOBUDGETCLIENT (NOBUDGETCLIENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update NOBUDGETCLIENT set SYSTEMUSER_ID = ?, TIMESTAMP = ? where NOBUDGETCLIENT_ID = ?";
		LOAD = "select NOBUDGETCLIENT_ID, SYSTEMUSER_ID, TIMESTAMP from NOBUDGETCLIENT where NOBUDGETCLIENT_ID = ?";
		REMOVE = "delete from NOBUDGETCLIENT where NOBUDGETCLIENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, NoBudgetClient po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "NOBUDGETCLIENT");
		po.setID(id);
		DbUtils.bind(stmt, id,

			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, NoBudgetClient po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,

			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, NoBudgetClient po) throws Exception {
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

	private static void read(ResultSet rs, NoBudgetClient po) throws SQLException {

		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
	}

	@Override
	public List<NoBudgetClient> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select NOBUDGETCLIENT_ID, SYSTEMUSER_ID, TIMESTAMP from NOBUDGETCLIENT" + (where != null ? " where " + where : "") + " order by NOBUDGETCLIENT_ID", sc);
	}

	/** The rows of a select of all columns of NOBUDGETCLIENT (in the order of LOAD), the criteria bound when given. */
	private List<NoBudgetClient> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<NoBudgetClient> result = new ArrayList<>();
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
				NoBudgetClient po = new NoBudgetClient(rs.getLong(1));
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


	public List<NoBudgetClient> getAllNoBudgetClient(long clientID, long parentID, long departmentID) throws ServerArchipelException {
		//BODY getAllNoBudgetClient
		throw new UnsupportedOperationException("PDNoBudgetClient.getAllNoBudgetClient");
	}
}
