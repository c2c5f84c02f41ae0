/*
 * Stores WebMenuGroup rows and assembles a group together with its dialogs through the injected
 * PDWebMenuDialog. The CRUD methods fill the inherited prepared statements through bind.
 * getWebMenuGroup loads the group and then attaches its active dialogs. updateWebMenuGroup can
 * also store those dialogs, and updateAllWebMenuGroupsSequences rewrites only the sequence
 * numbers. getCollection reads matching IDs first and then loads each group in full.
 */
package obvatia.dal.applicationaccess;

import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WebMenuDialog;
import obvatia.bl.applicationaccess.WebMenuGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/** Persistence for WEBMENUGROUP: a group of the web portal's menu, with its dialogs (WEBMENUDIALOG). */
@Repository
public class PDWebMenuGroup extends PersistenceDelegate<WebMenuGroup> {

	/**
	 * Injected by Spring; used to read and store the dialogs that belong to a group.
	 */
	@Autowired
	private PDWebMenuDialog pdWebMenuDialog;

	public PDWebMenuGroup() {
		CREATE = "insert into WEBMENUGROUP (WEBMENUGROUP_ID, CODE, DESCRIPTION, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update WEBMENUGROUP set CODE = ?, DESCRIPTION = ?, SEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBMENUGROUP_ID = ?";
		// Its column order is the order loadInfo reads from: CODE at 2 through TIMESTAMP at 6.
		LOAD = "select WEBMENUGROUP_ID, CODE, DESCRIPTION, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP from WEBMENUGROUP where WEBMENUGROUP_ID = ?";
		REMOVE = "delete from WEBMENUGROUP where WEBMENUGROUP_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WebMenuGroup po, long sysUserID) throws Exception {
		// The ID is taken before the insert and set on the object only after executeUpdate
		// succeeds.
		long id = getTableNextID(Transaction.getConnection(), "WEBMENUGROUP");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebMenuGroup po, long sysUserID) throws Exception {
		// bind fills parameters 1 to 5 and returns 6, the key's placeholder.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			// No row with this ID: thrown with the same vendor code as a missing row in loadInfo.
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the five non-key fields from index on and returns index + 5; the user is the caller's
	 * sysUserID and the time is always now.
	 */
	private static int bind(PreparedStatement stmt, int index, WebMenuGroup po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		stmt.setInt(index++, po.getSequence());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebMenuGroup po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Columns are read by position in the order of LOAD; the ID in column 1 is already on
			// po.
			po.setCode(rs.getString(2));
			po.setDescription(rs.getString(3));
			po.setSequence(rs.getInt(4));
			po.setSystemUserID(rs.getLong(5));
			po.setTimestamp(rs.getTimestamp(6));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The group with its active dialogs. */
	public WebMenuGroup getWebMenuGroup(long webMenuGroupID) throws ServerArchipelException {
		WebMenuGroup group = new WebMenuGroup(webMenuGroupID);
		// The group's own fields are filled first; the dialogs are then read separately, and
		// inactive ones (ACTIVE = 'N') are left out.
		load(group);
		List<WebMenuDialog> dialogs = pdWebMenuDialog.getWebMenuDialogsOfGroup(webMenuGroupID);
		for (WebMenuDialog d : dialogs) {
			// Each dialog gets this same group object in place of the ID-only group built when it
			// was read, so all dialogs share one instance with full fields.
			d.setWebMenuGroup(group);
		}
		group.setAllMenuDialogs(dialogs);
		return group;
	}

	/** Stores the group; with updateSequences also the sequences (and texts) of its dialogs. */
	public void updateWebMenuGroup(PersistentObject po, boolean updateSequences) throws ServerArchipelException {
		// Any object that is not a WebMenuGroup fails this cast with a ClassCastException before
		// anything is stored.
		WebMenuGroup group = (WebMenuGroup) po;
		store(group);
		// Dialogs are stored only when the flag is set and the group has a dialog list. Each
		// dialog is given this group first, so the WEBMENUGROUP_ID it writes is this group's ID.
		if (updateSequences && group.getAllMenuDialogs() != null) {
			for (WebMenuDialog d : group.getAllMenuDialogs()) {
				d.setWebMenuGroup(group);
				pdWebMenuDialog.store(d);
			}
		}
	}

	/** Stores the sequence of each group of the list. */
	public void updateAllWebMenuGroupsSequences(List all) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// One statement is prepared and reused for every group; only SEQUENCE changes, while
			// SYSTEMUSER_ID and TIMESTAMP keep their values. A failure stops the loop, and groups
			// before the failing one are already updated.
			stmt = Transaction.getConnection().prepareStatement("update WEBMENUGROUP set SEQUENCE = ? where WEBMENUGROUP_ID = ?");
			for (Object o : all) {
				// The list is untyped, so any element that is not a WebMenuGroup fails here with a
				// ClassCastException.
				WebMenuGroup group = (WebMenuGroup) o;
				stmt.setInt(1, group.getSequence());
				stmt.setLong(2, group.getID());
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public List<WebMenuGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<WebMenuGroup> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only the IDs are selected; the full rows are read later by load, after the result
			// set is closed.
			stmt = Transaction.getConnection().prepareStatement("select WEBMENUGROUP_ID from WEBMENUGROUP" + (where == null ? "" : " where " + where) + " order by WEBMENUGROUP_ID");
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new WebMenuGroup(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Each group costs a further load query, so N groups cost N + 1 queries. This also runs
		// after a handled failure, on the IDs read so far.
		for (WebMenuGroup po : list) {
			load(po);
		}
		return list;
	}
}
