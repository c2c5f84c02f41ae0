/*
 * Manages WEBUSERDIALOG, the link rows between web users and web menu dialogs, along with queries
 * that join them to WEBMENUDIALOG and WEBUSER. The standard create, store and loadInfo map single
 * rows. The other methods run direct SQL through the private update helper or PDMenu.ids to give,
 * list and remove dialogs in bulk. A dialog counts as active when WEBMENUDIALOG.ACTIVE is null or
 * anything other than 'N'. A dialog is treated as no longer licensed only when ACTIVE is exactly
 * 'N', so the two filters never overlap. Most methods that run their own SQL pass exceptions to
 * ExceptionHandlerServer.
 */
package obvatia.dal.applicationaccess;

import obvatia.util.SelectionCriteria;
import obvatia.bl.applicationaccess.WebMenuDialog;
import obvatia.bl.applicationaccess.WebUserDialog;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOWebUserDialog;
import obvatia.dto.customer.DTOWebUserPerDialog;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for WEBUSERDIALOG: the web menu dialogs (WEBMENUDIALOG) that a web user may open. A
 * dialog is licensed while it is active (WEBMENUDIALOG.ACTIVE <> 'N').
 */
@Repository
public class PDWebUserDialog extends PersistenceDelegate<WebUserDialog> {

	/**
	 * A null ACTIVE counts as active here, matching the "exactly 'N'" test in NOT_LICENSED.
	 */
	private static final String ACTIVE_DIALOG = "(W.ACTIVE is null or W.ACTIVE <> 'N')";

	public PDWebUserDialog() {
		CREATE = "insert into WEBUSERDIALOG (WEBUSERDIALOG_ID, WEBUSER_ID, WEBMENUDIALOG_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update WEBUSERDIALOG set WEBUSER_ID = ?, WEBMENUDIALOG_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBUSERDIALOG_ID = ?";
		LOAD = "select WEBUSERDIALOG_ID, WEBUSER_ID, WEBMENUDIALOG_ID, SYSTEMUSER_ID, TIMESTAMP from WEBUSERDIALOG where WEBUSERDIALOG_ID = ?";
		REMOVE = "delete from WEBUSERDIALOG where WEBUSERDIALOG_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WebUserDialog po, long sysUserID) throws Exception {
		// The new ID is bound at index 1, and bind fills indices 2 to 5.
		long id = getTableNextID(Transaction.getConnection(), "WEBUSERDIALOG");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebUserDialog po, long sysUserID) throws Exception {
		// bind fills indices 1 to 4 and returns 5, where the row's ID goes for the where clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, WebUserDialog po, long sysUserID) throws SQLException {
		stmt.setLong(index++, po.getWebUserID());
		// With no dialog set, 0 is stored as WEBMENUDIALOG_ID instead of NULL.
		stmt.setLong(index++, po.getWebMenuDialog() == null ? 0 : po.getWebMenuDialog().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebUserDialog po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setWebUserID(rs.getLong(2));
			// Only the dialog's ID is set. Its code and description are not read here.
			po.setWebMenuDialog(new WebMenuDialog(rs.getLong(3)));
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
		} finally {
			DbUtils.close(rs);
		}
	}

	public WebUserDialog loadWebUserDialog(WebUserDialog wud) throws ServerArchipelException {
		// Fills the passed object in place and returns the same instance.
		load(wud);
		return wud;
	}

	public void updateWebUserDialog(WebUserDialog wud) throws ServerArchipelException {
		store(wud);
	}

	public void deleteWebUserDialog(long webUserID, long webMenuDialogID) throws ServerArchipelException {
		// Deletes every row for the user and dialog pair, so any duplicate rows go too. This
		// method does not fail when no row exists.
		update("delete from WEBUSERDIALOG where WEBUSER_ID = ? and WEBMENUDIALOG_ID = ?", webUserID, webMenuDialogID);
	}

	/**
	 * Gives the dialog to the web users that don't have it yet: all web users, or (allWebUsers
	 * false) those that have a dialog of the group already.
	 */
	public void addDialogToWebUsers(long webMenuGroupID, long webMenuDialogID, boolean allWebUsers) throws ServerArchipelException {
		// Each query's not-exists clause leaves out users who already have the dialog, so the loop
		// never creates a duplicate row for them.
		List<Long> webUserIDs = new ArrayList<>();
		if (allWebUsers) {
			webUserIDs.addAll(PDMenu.ids("select U.WEBUSER_ID from WEBUSER U where not exists "
					+ "(select 1 from WEBUSERDIALOG D where D.WEBUSER_ID = U.WEBUSER_ID and D.WEBMENUDIALOG_ID = ?)", webMenuDialogID));
		} else {
			// distinct keeps a user who has several dialogs of the group from being listed more
			// than once. For example, a user with dialogs 3 and 4 of group 1 gets dialog 7 only
			// once.
			webUserIDs.addAll(PDMenu.ids("select distinct D.WEBUSER_ID from WEBUSERDIALOG D join WEBMENUDIALOG W on W.WEBMENUDIALOG_ID = D.WEBMENUDIALOG_ID "
					+ "where W.WEBMENUGROUP_ID = ? and not exists (select 1 from WEBUSERDIALOG D2 where D2.WEBUSER_ID = D.WEBUSER_ID and D2.WEBMENUDIALOG_ID = ?)",
					webMenuGroupID, webMenuDialogID));
		}
		// Each user gets a separate create, and so a separate ID from getTableNextID. An empty
		// list creates nothing.
		for (long webUserID : webUserIDs) {
			WebUserDialog wud = new WebUserDialog();
			wud.setWebUserID(webUserID);
			wud.setWebMenuDialog(new WebMenuDialog(webMenuDialogID));
			create(wud);
		}
	}

	/** The licensed (active) dialogs of the web user. */
	public List<WebMenuDialog> getAllLicensedWebDialogs(WEBUser webUser) throws ServerArchipelException {
		List<WebMenuDialog> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Reuses PDWebMenuDialog's column list with its alias changed from T to W, so
			// PDWebMenuDialog.read can parse the row. This only works while the join keeps the
			// same column order.
			stmt = Transaction.getConnection().prepareStatement("select " + PDWebMenuDialog.COLUMNS.replace("T.", "W.")
					+ " from WEBUSERDIALOG D join WEBMENUDIALOG W on W.WEBMENUDIALOG_ID = D.WEBMENUDIALOG_ID where D.WEBUSER_ID = ? and " + ACTIVE_DIALOG
					+ " order by W.SEQUENCE, W.WEBMENUDIALOG_ID");
			// The user must not be null. Only its ID is used.
			stmt.setLong(1, webUser.getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				WebMenuDialog wmd = new WebMenuDialog(rs.getLong(1));
				PDWebMenuDialog.read(rs, wmd);
				list.add(wmd);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** All active web menu dialogs, each marked whether the web user has it. */
	public List<DTOWebUserDialog> getAllWebDialogs(long webUserID) throws ServerArchipelException {
		List<DTOWebUserDialog> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select W.WEBMENUDIALOG_ID, W.CODE, W.DESCRIPTION, "
					+ "(select count(*) from WEBUSERDIALOG D where D.WEBMENUDIALOG_ID = W.WEBMENUDIALOG_ID and D.WEBUSER_ID = ?) "
					+ "from WEBMENUDIALOG W where " + ACTIVE_DIALOG + " order by W.SEQUENCE, W.WEBMENUDIALOG_ID");
			stmt.setLong(1, webUserID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOWebUserDialog dto = new DTOWebUserDialog();
				dto.setWebMenuDialogID(rs.getLong(1));
				dto.setCode(rs.getString(2));
				dto.setDescription(rs.getString(3));
				// Any count above 0 means assigned, so duplicate rows, for example a count of 2,
				// still give true.
				dto.setAssigned(rs.getInt(4) > 0);
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The web users that have the dialog; onlyActive: only active web users. */
	public ArrayList<DTOWebUserPerDialog> getWebUsersPerWebDialog(long webMenuDialogID, boolean onlyActive) throws ServerArchipelException {
		ArrayList<DTOWebUserPerDialog> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select U.WEBUSER_ID, U.LOGINNAME, U.ACTIVE from WEBUSERDIALOG D join WEBUSER U on U.WEBUSER_ID = D.WEBUSER_ID "
					+ "where D.WEBMENUDIALOG_ID = ?" + (onlyActive ? " and U.ACTIVE = 'Y'" : "") + " order by U.LOGINNAME");
			stmt.setLong(1, webMenuDialogID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOWebUserPerDialog dto = new DTOWebUserPerDialog();
				dto.setWebUserID(rs.getLong(1));
				dto.setLoginName(rs.getString(2));
				dto.setActive("Y".equals(rs.getString(3)));
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Shared tail of a select and a delete, so exists and delete always match the same rows. A
	 * dialog with a null ACTIVE is never matched.
	 */
	private static final String NOT_LICENSED = " from WEBUSERDIALOG D where D.WEBUSER_ID = ? and exists (select 1 from WEBMENUDIALOG W "
			+ "where W.WEBMENUDIALOG_ID = D.WEBMENUDIALOG_ID and W.ACTIVE = 'N')";

	/** Whether the web user has dialogs that are no longer licensed. */
	public boolean existsNotLicensedDialogsForPlant(WEBUser webUser) throws ServerArchipelException {
		// Only whether the list is empty matters. Selecting the IDs is just a way to count them.
		return !PDMenu.ids("select D.WEBUSERDIALOG_ID" + NOT_LICENSED, webUser.getID()).isEmpty();
	}

	/** Removes the web user's dialogs that are no longer licensed. */
	public void deleteNotLicensedDialogsForPlant(WEBUser webUser) throws ServerArchipelException {
		// Prepending "delete" to NOT_LICENSED gives "delete from WEBUSERDIALOG D where ...", which
		// uses the same condition as the exists check.
		update("delete" + NOT_LICENSED, webUser.getID());
	}

	/**
	 * Parameters are bound with setObject in the given order, starting at 1, so they must match
	 * the order of the placeholders.
	 */
	private static void update(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public List<WebUserDialog> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<WebUserDialog> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only IDs are selected here. Each row is loaded afterwards with its own query.
			stmt = Transaction.getConnection().prepareStatement("select WEBUSERDIALOG_ID from WEBUSERDIALOG" + (where == null ? "" : " where " + where) + " order by WEBUSERDIALOG_ID");
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new WebUserDialog(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Loading runs after the finally block, once the ID query's resources are closed.
		for (WebUserDialog po : list) {
			load(po);
		}
		return list;
	}
}
