/*
 * Maps NOBUDGETCLIENT rows to NoBudgetClient objects and back. Each row holds a client reference
 * and parent and department IDs. Create and store bind in column order with a missing client as
 * NULL, and read rebuilds the client as a Client built from its ID. getAllNoBudgetClient reuses
 * LOAD's column list with three optional filters.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.Client;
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
		CREATE = "insert into NOBUDGETCLIENT (NOBUDGETCLIENT_ID, CLIENT_ID, PARENT_ID, DEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update NOBUDGETCLIENT set CLIENT_ID = ?, PARENT_ID = ?, DEPARTMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NOBUDGETCLIENT_ID = ?";
		LOAD = "select NOBUDGETCLIENT_ID, CLIENT_ID, PARENT_ID, DEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP from NOBUDGETCLIENT where NOBUDGETCLIENT_ID = ?";
		REMOVE = "delete from NOBUDGETCLIENT where NOBUDGETCLIENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, NoBudgetClient po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "NOBUDGETCLIENT");
		po.setID(id);
		// TIMESTAMP is always the insert time, not a value from po.
		DbUtils.bind(stmt, id,
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getParentID(),
			po.getDepartmentID(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, NoBudgetClient po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getParentID(),
			po.getDepartmentID(),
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

	/**
	 * A NULL CLIENT_ID becomes a null client, but NULL PARENT_ID or DEPARTMENT_ID come back as 0
	 * through getLong.
	 */
	private static void read(ResultSet rs, NoBudgetClient po) throws SQLException {
		po.setClient(rs.getObject(2) != null ? new Client(rs.getLong(2)) : null);
		po.setParentID(rs.getLong(3));
		po.setDepartmentID(rs.getLong(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<NoBudgetClient> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select NOBUDGETCLIENT_ID, CLIENT_ID, PARENT_ID, DEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP from NOBUDGETCLIENT" + (where != null ? " where " + where : "") + " order by NOBUDGETCLIENT_ID", sc);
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



	/**
	 * Each filter binds its value twice, once for the "? <= 0" test and once for the comparison,
	 * so the six params go in pairs. Example: clientID 0, parentID 12 and departmentID 0 return
	 * only rows with PARENT_ID 12. All three at 0 or below return every row.
	 */
	public List<NoBudgetClient> getAllNoBudgetClient(long clientID, long parentID, long departmentID) throws ServerArchipelException {
		// The no-budget entries of the client (or of the parent and department, each filter when > 0).
		return query(LOAD.replace("where NOBUDGETCLIENT_ID = ?", "where (? <= 0 or CLIENT_ID = ?) and (? <= 0 or PARENT_ID = ?) and (? <= 0 or DEPARTMENT_ID = ?) "
				+ "order by NOBUDGETCLIENT_ID"), null, clientID, clientID, parentID, parentID, departmentID, departmentID);
	}
}
