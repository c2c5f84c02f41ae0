/*
 * Reads and writes SORTINGRULE rows, of which only the id, the writing user and a timestamp are
 * handled here. The base PersistenceDelegate runs the statements set in the constructor and calls
 * create, store and loadInfo with them prepared. Collections go through the private query, which
 * builds each SortingRule from the id column and read.
 */
package obvatia.dal.scan.tubsorting;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import obvatia.bl.scan.tubsorting.SortingRule;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for SORTINGRULE. */
@Repository
public class PDSortingRule extends PersistenceDelegate<SortingRule> {

	public PDSortingRule() {
		CREATE = "insert into SORTINGRULE (SORTINGRULE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update SORTINGRULE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTINGRULE_ID = ?";
		LOAD = "select SORTINGRULE_ID, SYSTEMUSER_ID, TIMESTAMP from SORTINGRULE where SORTINGRULE_ID = ?";
		REMOVE = "delete from SORTINGRULE where SORTINGRULE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, SortingRule po, long sysUserID) throws Exception {
		// The id is set on the object before the insert, so a failed insert leaves the object
		// holding the new id.
		long id = getTableNextID(Transaction.getConnection(), "SORTINGRULE");
		po.setID(id);
		// Bound by position in CREATE's order: id, user, current time.
		DbUtils.bind(stmt, id,

			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SortingRule po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,

			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortingRule po) throws Exception {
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
	 * Column 1, the id, is skipped because callers already have it on the object or pass it to the
	 * SortingRule constructor.
	 */
	private static void read(ResultSet rs, SortingRule po) throws SQLException {

		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
	}

	@Override
	public List<SortingRule> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria selects all rules.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select SORTINGRULE_ID, SYSTEMUSER_ID, TIMESTAMP from SORTINGRULE" + (where != null ? " where " + where : "") + " order by SORTINGRULE_ID", sc);
	}

	/** The rows of a select of all columns of SORTINGRULE (in the order of LOAD), the criteria bound when given. */
	private List<SortingRule> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<SortingRule> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// The extra params take the first placeholders and the criteria values start after
			// them. getCollection passes no params, so its criteria start at 1; with two params
			// the first criteria value would go to placeholder 3.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SortingRule po = new SortingRule(rs.getLong(1));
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


	public boolean existsSortingRuleLinkedToPlant(long plantID) throws ServerArchipelException {
		// Counts rules by PLANT_ID, and any count above 0 gives true.
		return DbUtils.queryLong(0, "select count(*) from SORTINGRULE where PLANT_ID = ?", plantID) > 0;
	}
}
