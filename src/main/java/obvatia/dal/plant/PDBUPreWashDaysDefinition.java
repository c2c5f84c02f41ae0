/*
 * Reads and writes BUPREWASHDAYSDEFINITION rows, which hold only their ID and the audit columns
 * SYSTEMUSER_ID and TIMESTAMP. The constructor sets the SQL the base class passes to create, store
 * and loadInfo. Values are bound positionally with DbUtils.bind, and loadInfo and query share read
 * for the columns after the ID.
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
import obvatia.bl.plant.BUPreWashDaysDefinition;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

/** Persistence for BUPREWASHDAYSDEFINITION. */
@Repository
public class PDBUPreWashDaysDefinition extends PersistenceDelegate<BUPreWashDaysDefinition> {

	public PDBUPreWashDaysDefinition() {
		CREATE = "insert into BUPREWASHDAYSDEFINITION (BUPREWASHDAYSDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update BUPREWASHDAYSDEFINITION set SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUPREWASHDAYSDEFINITION_ID = ?";
		LOAD = "select BUPREWASHDAYSDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from BUPREWASHDAYSDEFINITION where BUPREWASHDAYSDEFINITION_ID = ?";
		REMOVE = "delete from BUPREWASHDAYSDEFINITION where BUPREWASHDAYSDEFINITION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, BUPreWashDaysDefinition po, long sysUserID) throws Exception {
		// The ID is set on the object before the insert runs, so after a failed insert the object
		// already carries the new ID.
		long id = getTableNextID(Transaction.getConnection(), "BUPREWASHDAYSDEFINITION");
		po.setID(id);
		// Values follow CREATE's placeholders: ID, user, then the current time.
		DbUtils.bind(stmt, id,

			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BUPreWashDaysDefinition po, long sysUserID) throws Exception {
		// Values follow STORE's placeholders: user, current time, then the ID for the where
		// clause.
		DbUtils.bind(stmt,

			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero updated rows means no row has the ID; this is raised as an SQLException with vendor
		// code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BUPreWashDaysDefinition po) throws Exception {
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

	private static void read(ResultSet rs, BUPreWashDaysDefinition po) throws SQLException {

		// Column 1, the ID, is read by the caller, so reading starts at 2.
		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
	}

	@Override
	public List<BUPreWashDaysDefinition> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		// Without criteria or conditions no where clause is added, and every row is returned
		// ordered by ID.
		return query("select BUPREWASHDAYSDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from BUPREWASHDAYSDEFINITION" + (where != null ? " where " + where : "") + " order by BUPREWASHDAYSDEFINITION_ID", sc);
	}

	/** The rows of a select of all columns of BUPREWASHDAYSDEFINITION (in the order of LOAD), the criteria bound when given. */
	private List<BUPreWashDaysDefinition> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<BUPreWashDaysDefinition> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				// Criteria values follow the positional params from index params.length + 1;
				// getCollection passes no params, so they start at 1.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				BUPreWashDaysDefinition po = new BUPreWashDaysDefinition(rs.getLong(1));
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
