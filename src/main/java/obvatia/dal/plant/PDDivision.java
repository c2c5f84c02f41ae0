/*
 * Reads and writes DIVISION rows, each a code plus audit columns, as Division objects. create
 * draws a new key from getTableNextID and stores it on the object before inserting, while store
 * and loadInfo rely on an ID already set. The private read turns a row in LOAD's column order into
 * fields. It is shared by loadInfo and by the criteria query behind getCollection.
 */
package obvatia.dal.plant;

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
import obvatia.bl.plant.Division;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

/** Persistence for DIVISION. */
@Repository
public class PDDivision extends PersistenceDelegate<Division> {

	public PDDivision() {
		// The four values bound in create must match the four columns named here, in the same
		// order.
		CREATE = "insert into DIVISION (DIVISION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update DIVISION set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DIVISION_ID = ?";
		LOAD = "select DIVISION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from DIVISION where DIVISION_ID = ?";
		REMOVE = "delete from DIVISION where DIVISION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Division po, long sysUserID) throws Exception {
		// The ID is set on po before the insert, so the caller's object holds its new key as well
		// as the return value.
		long id = getTableNextID(Transaction.getConnection(), "DIVISION");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getCode(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Division po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getCode(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero updated rows means no division has this ID, and it becomes an SQLException instead
		// of a silent no-op.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Division po) throws Exception {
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
	 * Column 1, the ID, is skipped because the object was built with it or already has it. A NULL
	 * CODE reads as null, and a NULL user reads as 0.
	 */
	private static void read(ResultSet rs, Division po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setSystemUserID(rs.getLong(3));
		po.setTimestamp(rs.getTimestamp(4));
	}

	@Override
	public List<Division> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no criteria, or with criteria that give no clause, every division is returned in ID
		// order.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select DIVISION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from DIVISION" + (where != null ? " where " + where : "") + " order by DIVISION_ID", sc);
	}

	/** The rows of a select of all columns of DIVISION (in the order of LOAD), the criteria bound when given. */
	private List<Division> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<Division> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Criteria variables start right after the positional params; getCollection passes
			// none, so they start at index 1. The clause is computed again here, so it has to be
			// the same clause that was put into the SQL.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Division po = new Division(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle, and the finally block closes both the
			// result set and the statement either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


}
