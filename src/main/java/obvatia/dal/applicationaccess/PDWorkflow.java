/*
 * Maps Workflow objects to WORKFLOW rows and reads the workflows shown in the wizard menu and the
 * toolbar. create and store share bind, which stores flags as 'Y' or 'N' and writes NULL for a
 * missing business unit or dialog. read turns NULL back into 0 or null, so values round-trip. All
 * list queries go through select, which binds either the criteria's values or positional
 * parameters starting at 1. getWorkflowForWizardMenu also fetches the steps through
 * PDWorkflowStep.loadAll when that delegate is set.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.Workflow;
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

/**
 * Persistence for WORKFLOW rows (wizards). A workflow is offered to the user groups of
 * USERGROUPPERWORKFLOW, in its business unit (BUSINESSUNIT_ID null: in all). Its steps are the
 * WORKFLOWSTEP rows, by SEQUENCE.
 */
@Repository
public class PDWorkflow extends PersistenceDelegate<Workflow> {

	/**
	 * read uses these positions: 2 CODE through 10 TIMESTAMP. Column 1, the ID, goes to the
	 * Workflow constructor in select.
	 */
	private static final String COLUMNS = "T.WORKFLOW_ID, T.CODE, T.DESCRIPTION, T.ACTIVE, T.SHOWINTOOLBAR, T.DISPLAYSEQUENCE, T.BUSINESSUNIT_ID, "
			+ "T.DIALOG_ID, T.SYSTEMUSER_ID, T.TIMESTAMP";

	/**
	 * getWorkflowForWizardMenu loads steps only when this delegate is not null.
	 */
	private PDWorkflowStep pdWorkflowStep;

	public PDWorkflow() {
		// The ten placeholders match the ten columns. bind fills indices 2 to 10 after the ID at
		// 1.
		CREATE = "insert into WORKFLOW (WORKFLOW_ID, CODE, DESCRIPTION, ACTIVE, SHOWINTOOLBAR, DISPLAYSEQUENCE, BUSINESSUNIT_ID, DIALOG_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WORKFLOW set CODE = ?, DESCRIPTION = ?, ACTIVE = ?, SHOWINTOOLBAR = ?, DISPLAYSEQUENCE = ?, BUSINESSUNIT_ID = ?, DIALOG_ID = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKFLOW_ID = ?";
		LOAD = "select " + COLUMNS + " from WORKFLOW T where T.WORKFLOW_ID = ?";
		REMOVE = "delete from WORKFLOW where WORKFLOW_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Workflow po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WORKFLOW");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Workflow po, long sysUserID) throws Exception {
		// bind fills indices 1 to 9 and returns 10, the index of WORKFLOW_ID in the where clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// If no row has the ID, an SQLException with vendor code 1403 is thrown.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, Workflow po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		stmt.setString(index++, po.isActive() ? "Y" : "N");
		stmt.setString(index++, po.isShowInToolbar() ? "Y" : "N");
		stmt.setInt(index++, po.getDisplaySequence());
		// A business unit ID of 0 or less is stored as NULL, which the toolbar query treats as "in
		// all business units". read turns NULL back into 0.
		if (po.getBusinessUnitID() > 0) {
			stmt.setLong(index++, po.getBusinessUnitID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		if (po.getDialog() != null) {
			stmt.setLong(index++, po.getDialog().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Workflow po) throws Exception {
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

	private static void read(ResultSet rs, Workflow po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		// Any value other than 'N', including NULL, reads as active. SHOWINTOOLBAR, on the next
		// line, is true only for 'Y'.
		po.setActive(!"N".equals(rs.getString(4)));
		po.setShowInToolbar("Y".equals(rs.getString(5)));
		po.setDisplaySequence(rs.getInt(6));
		po.setBusinessUnitID(rs.getLong(7));
		// wasNull must be checked right after getLong, because getLong returns 0 for NULL. A NULL
		// DIALOG_ID gives a null dialog, not a Dialogs object with ID 0.
		long dialogID = rs.getLong(8);
		po.setDialog(rs.wasNull() ? null : new Dialogs(dialogID));
		po.setSystemUserID(rs.getLong(9));
		po.setTimestamp(rs.getTimestamp(10));
	}

	@Override
	public List<Workflow> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// With "where 0=0", the optional criteria can always be appended with "and", whether or
		// not there are any.
		return select("select " + COLUMNS + " from WORKFLOW T where 0=0 " + (where == null ? "" : " and " + where) + " order by T.DISPLAYSEQUENCE, T.CODE", sc);
	}

	/** The workflow with its steps (by sequence), or null if there is no such workflow. */
	public Workflow getWorkflowForWizardMenu(long workflowID) throws ServerArchipelException {
		// A lookup by primary key returns at most one row. An unknown ID gives an empty list and a
		// null result.
		List<Workflow> list = select("select " + COLUMNS + " from WORKFLOW T where T.WORKFLOW_ID = ?", null, workflowID);
		if (list.isEmpty()) {
			return null;
		}
		Workflow workflow = list.get(0);
		if (pdWorkflowStep != null) {
			List<WorkflowStep> steps = pdWorkflowStep.loadAll(workflowID);
			workflow.setWorkflowSteps(steps);
		}
		return workflow;
	}

	/** The active toolbar workflows of the user group in the business unit, by display sequence. */
	public ArrayList<Workflow> getAllWorkflowsForToolbar(long businessUnitID, long userGroupID) throws ServerArchipelException {
		// The parameters are passed as userGroupID, then businessUnitID, because that is the order
		// of the two placeholders in the SQL.
		return new ArrayList<>(select("select " + COLUMNS + " from WORKFLOW T join USERGROUPPERWORKFLOW U on U.WORKFLOW_ID = T.WORKFLOW_ID "
				+ "where U.USERGROUP_ID = ? and (T.BUSINESSUNIT_ID is null or T.BUSINESSUNIT_ID = ?) "
				+ "and (T.ACTIVE is null or T.ACTIVE <> 'N') and T.SHOWINTOOLBAR = 'Y' order by T.DISPLAYSEQUENCE, T.CODE",
				null, userGroupID, businessUnitID));
	}

	/** The highest display sequence of the workflows (0 if there are none). */
	public int getMaxDisplaySequenceForWorkflow() throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select max(DISPLAYSEQUENCE) from WORKFLOW");
			rs = stmt.executeQuery();
			// max over an empty table returns one row holding NULL, which getInt reads as 0. So
			// with no workflows the result is 0 either way.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an exception. It then gives the same 0 as an
		// empty table.
		return 0;
	}

	private List<Workflow> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<Workflow> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The criteria's values and params both bind from index 1. Every caller here passes
			// one of them and not both.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Workflow po = new Workflow(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
