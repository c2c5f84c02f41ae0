/*
 * Stores WebMenuDialog rows and keeps their per-language texts in WEBMENUDIALOGDESCRIPTION in step
 * with them. create and store write the dialog first and then the descriptions that carry a change
 * flag. loadInfo and select read dialogs and then load every description, with a cleared flag. Two
 * bulk updates work on all dialogs at once: one marks dialogs without an active DIALOGS entry as
 * inactive, and one adds missing language texts. Reads through getWebMenuDialogsOfGroup skip
 * inactive dialogs.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.WebMenuDialog;
import obvatia.bl.applicationaccess.WebMenuGroup;
import obvatia.bl.customer.Language;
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
 * Persistence for WEBMENUDIALOG (a dialog of the web portal's menu, in a WEBMENUGROUP) and its per
 * language texts in WEBMENUDIALOGDESCRIPTION. A dialog whose CODE has no active DIALOGS row is set
 * inactive (ACTIVE = 'N').
 */
@Repository
public class PDWebMenuDialog extends PersistenceDelegate<WebMenuDialog> {

	/**
	 * read takes columns 2 to 7 by position and select takes the ID from column 1; ACTIVE is not
	 * in this list and is never read into the object.
	 */
	static final String COLUMNS = "T.WEBMENUDIALOG_ID, T.WEBMENUGROUP_ID, T.CODE, T.DESCRIPTION, T.SEQUENCE, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDWebMenuDialog() {
		// Seven placeholders plus the literal 'Y', so every new dialog starts active. STORE leaves
		// ACTIVE alone, so only setInactiveWebMenuDialogs changes it.
		CREATE = "insert into WEBMENUDIALOG (WEBMENUDIALOG_ID, WEBMENUGROUP_ID, CODE, DESCRIPTION, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP, ACTIVE) values ("
				+ getParams(7) + ", 'Y')";
		STORE = "update WEBMENUDIALOG set WEBMENUGROUP_ID = ?, CODE = ?, DESCRIPTION = ?, SEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBMENUDIALOG_ID = ?";
		LOAD = "select " + COLUMNS + " from WEBMENUDIALOG T where T.WEBMENUDIALOG_ID = ?";
		REMOVE = "delete from WEBMENUDIALOG where WEBMENUDIALOG_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WebMenuDialog po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEBMENUDIALOG");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The ID must be set before storeDescriptions, because each description row is keyed by
		// the dialog's ID.
		po.setID(id);
		storeDescriptions(po);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebMenuDialog po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
		// Descriptions are written only after the dialog row was found and updated; a missing row
		// throws first and nothing is written.
		storeDescriptions(po);
	}

	private static int bind(PreparedStatement stmt, int index, WebMenuDialog po, long sysUserID) throws SQLException {
		// A dialog without a group writes 0 rather than NULL, and read turns that 0 back into a
		// group with ID 0.
		stmt.setLong(index++, po.getWebMenuGroup() == null ? 0 : po.getWebMenuGroup().getID());
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		stmt.setInt(index++, po.getSequence());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/** Writes the descriptions by their flag: 'I' insert, 'U' update, 'D' delete. */
	private static void storeDescriptions(WebMenuDialog po) throws SQLException {
		// Each description's flag decides its statement, and the parameter order matches all three
		// statements: text, dialog ID, language ID.
		for (DescriptionObject d : po.getAllDescriptions()) {
			String sql;
			switch (d.getDbFlag()) {
			case 'I': sql = "insert into WEBMENUDIALOGDESCRIPTION (DESCRIPTION, WEBMENUDIALOG_ID, LANGUAGE_ID) values (?, ?, ?)"; break;
			case 'U': sql = "update WEBMENUDIALOGDESCRIPTION set DESCRIPTION = ? where WEBMENUDIALOG_ID = ? and LANGUAGE_ID = ?"; break;
			case 'D': sql = "delete from WEBMENUDIALOGDESCRIPTION where WEBMENUDIALOG_ID = ? and LANGUAGE_ID = ?"; break;
			// Any other flag, such as the ' ' given to loaded or already written descriptions,
			// means no change, and the description is skipped.
			default: continue;
			}
			try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql)) {
				int index = 1;
				// The delete has no text parameter, so the dialog and language IDs move to
				// parameters 1 and 2; for insert and update they are 2 and 3.
				if (d.getDbFlag() != 'D') {
					stmt.setString(index++, d.getDescription());
				}
				stmt.setLong(index++, po.getID());
				stmt.setLong(index, d.getLanguage().getID());
				stmt.executeUpdate();
			}
			// The flag is cleared only after the statement succeeded, so storing again does not
			// repeat the write; if executeUpdate throws, the flag stays.
			d.setDbFlag(' ');
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebMenuDialog po) throws Exception {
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
		// Descriptions are loaded after the result set is closed; List.of wraps the single dialog
		// so that the list loader can be reused.
		loadDescriptions(List.of(po));
	}

	static void read(ResultSet rs, WebMenuDialog po) throws SQLException {
		// The group is built from its ID only; its other fields stay unfilled.
		po.setWebMenuGroup(new WebMenuGroup(rs.getLong(2)));
		po.setCode(rs.getString(3));
		po.setDescription(rs.getString(4));
		po.setSequence(rs.getInt(5));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
	}

	@Override
	public List<WebMenuDialog> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Sorted by SEQUENCE, with the ID breaking ties so that the order is stable.
		return select("select " + COLUMNS + " from WEBMENUDIALOG T" + (where == null ? "" : " where " + where) + " order by T.SEQUENCE, T.WEBMENUDIALOG_ID", sc);
	}

	/** The active dialogs of the group, in their order. */
	public List<WebMenuDialog> getWebMenuDialogsOfGroup(long webMenuGroupID) throws ServerArchipelException {
		// A NULL ACTIVE counts as active; only dialogs marked 'N' are left out.
		return select("select " + COLUMNS + " from WEBMENUDIALOG T where T.WEBMENUGROUP_ID = ? and (T.ACTIVE is null or T.ACTIVE <> 'N') order by T.SEQUENCE, T.WEBMENUDIALOG_ID",
				null, webMenuGroupID);
	}

	private List<WebMenuDialog> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<WebMenuDialog> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WebMenuDialog po = new WebMenuDialog(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Runs even if the main query failed and the handler returned. It issues one description
		// query per dialog, so N dialogs cost N + 1 queries.
		loadDescriptions(list);
		return list;
	}

	private void loadDescriptions(List<WebMenuDialog> dialogs) throws ServerArchipelException {
		for (WebMenuDialog wmd : dialogs) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				// A new statement is prepared for each dialog and closed in the finally block.
				stmt = Transaction.getConnection().prepareStatement("select LANGUAGE_ID, DESCRIPTION from WEBMENUDIALOGDESCRIPTION where WEBMENUDIALOG_ID = ?");
				stmt.setLong(1, wmd.getID());
				rs = stmt.executeQuery();
				while (rs.next()) {
					// Loaded descriptions get the flag ' ', so storeDescriptions skips them until
					// their flag is changed.
					wmd.addDescription(new DescriptionObject(' ', new Language(rs.getLong(1)), rs.getString(2)));
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
		}
	}

	/** Sets inactive the web menu dialogs whose code has no active dialog (DIALOGS); returns their number. */
	public int setInactiveWebMenuDialogs() throws ServerArchipelException {
		// Only dialogs still active are changed and counted, so running it again returns 0. A
		// DIALOGS row whose ACTIVE is NULL counts as active.
		return update("update WEBMENUDIALOG set ACTIVE = 'N' where (ACTIVE is null or ACTIVE <> 'N') "
				+ "and not exists (select 1 from DIALOGS D where D.CODE = WEBMENUDIALOG.CODE and (D.ACTIVE is null or D.ACTIVE <> 'N'))");
	}

	/** Gives every web menu dialog a description in each language that has none yet, from its own DESCRIPTION. */
	public void synchronizeWebMenuDialogDescriptions() throws ServerArchipelException {
		// Pairs every dialog with every language, drops pairs that already have a text and copies
		// the dialog's own DESCRIPTION into the rest. A second run inserts nothing.
		update("insert into WEBMENUDIALOGDESCRIPTION (WEBMENUDIALOG_ID, LANGUAGE_ID, DESCRIPTION) "
				+ "select W.WEBMENUDIALOG_ID, L.LANGUAGE_ID, W.DESCRIPTION from WEBMENUDIALOG W, LANGUAGES L where L.LANGUAGE_ID is not null "
				+ "and not exists (select 1 from WEBMENUDIALOGDESCRIPTION WD where WD.WEBMENUDIALOG_ID = W.WEBMENUDIALOG_ID and WD.LANGUAGE_ID = L.LANGUAGE_ID)");
	}

	/**
	 * Returns the number of changed rows, or 0 when the handler returns after a failure.
	 */
	private static int update(String sql) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "webMenuGroupID": return "T.WEBMENUGROUP_ID";
		// Other properties become an upper-cased column, e.g. "sequence" gives "T.SEQUENCE".
		default: return "T." + property.toUpperCase();
		}
	}
}
