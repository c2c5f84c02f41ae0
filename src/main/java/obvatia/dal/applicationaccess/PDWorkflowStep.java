/*
 * Maps WorkflowStep objects to WORKFLOWSTEP rows, the ordered steps of a workflow. create and
 * store share bind, and loadInfo and select share read, which the package can reuse because both
 * are protected. getCollection uses the criteria through getSQLWhere and getDBColumnByProperty,
 * which maps object properties to aliased columns. loadAll gives one workflow's steps by SEQUENCE,
 * which is how PDWorkflow attaches them.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WorkflowStep;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for WORKFLOWSTEP rows: the steps of a workflow, in their order. */
@Repository
public class PDWorkflowStep extends PersistenceDelegate<WorkflowStep> {

	/**
	 * read depends on this order: WORKFLOW_ID is column 2 and TIMESTAMP is column 7. Column 1, the
	 * ID, is passed to the constructor.
	 */
	protected static final String COLUMNS = "T.WORKFLOWSTEP_ID, T.WORKFLOW_ID, T.SEQUENCE, T.CODE, T.DESCRIPTION, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDWorkflowStep() {
		CREATE = "insert into WORKFLOWSTEP (WORKFLOWSTEP_ID, WORKFLOW_ID, SEQUENCE, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update WORKFLOWSTEP set WORKFLOW_ID = ?, SEQUENCE = ?, CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKFLOWSTEP_ID = ?";
		LOAD = "select " + COLUMNS + " from WORKFLOWSTEP T where T.WORKFLOWSTEP_ID = ?";
		REMOVE = "delete from WORKFLOWSTEP where WORKFLOWSTEP_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WorkflowStep po, long sysUserID) throws Exception {
		// The new ID is bound at index 1, and bind fills indices 2 to 7.
		long id = getTableNextID(Transaction.getConnection(), "WORKFLOWSTEP");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WorkflowStep po, long sysUserID) throws Exception {
		// bind fills indices 1 to 6 and returns 7, where the row's ID is bound for the where
		// clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// If no row has the ID, an SQLException with vendor code 1403 is thrown.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * The workflow is stored by its ID. SYSTEMUSER_ID comes from the caller, and TIMESTAMP is
	 * always the current time.
	 */
	private static int bind(PreparedStatement stmt, int index, WorkflowStep po, long sysUserID) throws SQLException {
		stmt.setLong(index++, po.getWorkflowID());
		stmt.setInt(index++, po.getSequence());
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkflowStep po) throws Exception {
		// The caller owns the statement. Only the result set is closed here, and a missing row
		// throws an SQLException with code 1403.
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

	/** Reads a row of COLUMNS. */
	protected static void read(ResultSet rs, WorkflowStep po) throws SQLException {
		// Starts after column 1, the ID, and steps through the columns to 7.
		int index = 2;
		po.setWorkflowID(rs.getLong(index++));
		po.setSequence(rs.getInt(index++));
		po.setCode(rs.getString(index++));
		po.setDescription(rs.getString(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<WorkflowStep> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Steps come back in ID order here, not in SEQUENCE order, which loadAll uses.
		return select("select " + COLUMNS + " from WORKFLOWSTEP T where 0=0 " + andWhere(sc) + " order by T.WORKFLOWSTEP_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<WorkflowStep> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<WorkflowStep> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The criteria's values and params both bind from index 1, so callers pass either
			// criteria or params.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkflowStep po = new WorkflowStep(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the method returns the steps read before
			// the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The four named properties map to their columns. Any other property is uppercased with
		// the T alias, so "timestamp" becomes "T.TIMESTAMP". A null property throws a
		// NullPointerException in the switch.
		switch (property) {
		case "workflowID": return "T.WORKFLOW_ID";
		case "sequence": return "T.SEQUENCE";
		case "code": return "T.CODE";
		case "description": return "T.DESCRIPTION";
		default: return "T." + property.toUpperCase();
		}
	}

	public List<WorkflowStep> loadAll(long workflowID) throws ServerArchipelException {
		// An ID with no steps returns an empty list.
		return select("select " + COLUMNS + " from WORKFLOWSTEP T where T.WORKFLOW_ID = ? order by T.SEQUENCE", null, workflowID);
	}

	/** The criteria's conditions, to append to a query's where clause. */
	private String andWhere(SelectionCriteria sc) {
		String where = getSQLWhere(sc);
		// The spaces on both sides let the result sit between "where 0=0" and "order by". No
		// criteria gives an empty string.
		return where == null ? "" : " and " + where + " ";
	}
}
