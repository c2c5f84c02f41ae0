/*
 * Maps each SortingRuleComponent to one row of SORTINGRULECOMPONENT, using the SQL strings the
 * constructor fills into the inherited CREATE, STORE, LOAD and REMOVE. The object's ID holds the
 * rule's ID, and the sort field picks one row within the rule, so store and loadInfo bind both
 * values. create and store write the FIELDS columns through bind, and loadInfo and query read them
 * back through read, in the column order of FIELDS.
 */
package obvatia.dal.scan.tubsorting;

import obvatia.bl.scan.tubsorting.SortingRuleComponent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for SORTINGRULECOMPONENT: the components (a sort field and the id it refers to) of a sorting rule (SORTINGRULE_ID).
 * A component's ID is its rule's ID, and its sort field tells it from the rule's other components.
 */
@Repository
public class PDSortingRuleComponent extends PersistenceDelegate<SortingRuleComponent> {

	static final String FIELDS = "REFERENCEID, SORTFIELD, SYSTEMUSER_ID, TIMESTAMP";

	public PDSortingRuleComponent() {
		// Six placeholders: the row's own generated key, the rule ID, then the four FIELDS
		// columns.
		CREATE = "insert into SORTINGRULECOMPONENT (SORTINGRULECOMPONENT_ID, SORTINGRULE_ID, " + FIELDS + ") values (" + getParams(6) + ")";
		// SORTFIELD is set and matched with the same value, so the sort field works as part of the
		// key. If an object's sort field is changed, store targets a different row, and when that
		// row does not exist it throws.
		STORE = "update SORTINGRULECOMPONENT set REFERENCEID = ?, SORTFIELD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTINGRULE_ID = ? and SORTFIELD = ?";
		LOAD = "select SORTINGRULE_ID, " + FIELDS + " from SORTINGRULECOMPONENT where SORTINGRULE_ID = ? and SORTFIELD = ?";
		// Deletes every component of the rule at once, not just the one with the object's sort
		// field.
		REMOVE = "delete from SORTINGRULECOMPONENT where SORTINGRULE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, SortingRuleComponent po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "SORTINGRULECOMPONENT");
		stmt.setLong(1, id);
		stmt.setLong(2, po.getID());
		bind(stmt, 3, po, sysUserID);
		stmt.executeUpdate();
		// The generated SORTINGRULECOMPONENT_ID is written only to the table. The value returned,
		// and kept by the object, is the rule's ID.
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SortingRuleComponent po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// The two key values take the last placeholders, 5 and 6, after the four from bind.
		stmt.setInt(idx + 1, po.getSortField());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, SortingRuleComponent po, long sysUserID) throws SQLException {
		stmt.setLong(idx++, po.getReferenceID());
		stmt.setInt(idx++, po.getSortField());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, SortingRuleComponent po) throws SQLException {
		po.setReferenceID(rs.getLong(idx++));
		po.setSortField(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortingRuleComponent po) throws Exception {
		stmt.setLong(1, po.getID());
		// Both parts of the key are needed; the rule ID alone would match all of the rule's
		// components.
		stmt.setInt(2, po.getSortField());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<SortingRuleComponent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// The rows are sorted by the component's own key, but column 1 is the rule ID, which
		// becomes each object's ID.
		return query("select SORTINGRULE_ID, " + FIELDS + " from SORTINGRULECOMPONENT" + (where == null ? "" : " where " + where) + " order by SORTINGRULECOMPONENT_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<SortingRuleComponent> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<SortingRuleComponent> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Same binding as in the other persistence classes: criteria values first, then the
			// extra params, which start at conditions + 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SortingRuleComponent po = new SortingRuleComponent(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Removes the rule's components of the sort fields. */
	public void deleteForSortRuleIDAndSortFieldsList(long sortingRuleID, List<Integer> sortFields) throws ServerArchipelException {
		// Runs one delete for each sort field. An empty list deletes nothing, and a sort field the
		// rule does not have removes no row.
		for (Integer sortField : sortFields) {
			DbUtils.update("delete from SORTINGRULECOMPONENT where SORTINGRULE_ID = ? and SORTFIELD = ?", sortingRuleID, sortField);
		}
	}
}
