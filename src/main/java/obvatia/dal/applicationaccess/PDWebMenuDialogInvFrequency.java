/*
 * Maps WebMenuDialogInvFrequency objects to and from WEBMENUDIALOGINVFREQUENCY rows, each linking
 * a web menu dialog to an invoice frequency by ID. create, store and loadInfo fill the inherited
 * prepared statements through bind and read. Criteria lookups and the per-dialog lookup run
 * through select, and getInvoiceFrequencyIDsForWebMenuDialogID reduces the resulting objects to
 * their frequency IDs.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebMenuDialogInvFrequency;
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

/** Persistence for WEBMENUDIALOGINVFREQUENCY rows: the invoice frequencies for which a web menu dialog is shown. */
@Repository
public class PDWebMenuDialogInvFrequency extends PersistenceDelegate<WebMenuDialogInvFrequency> {

	/**
	 * select takes the ID from column 1 and read takes the other four by fixed position, so the
	 * order must not change.
	 */
	protected static final String COLUMNS = "T.WEBMENUDIALOGINVFREQUENCY_ID, T.WEBMENUDIALOG_ID, T.INVOICEFREQUENCY_ID, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDWebMenuDialogInvFrequency() {
		// getParams(5) supplies a placeholder for each of the five columns; the ID is parameter 1
		// and bind fills 2 to 5.
		CREATE = "insert into WEBMENUDIALOGINVFREQUENCY (WEBMENUDIALOGINVFREQUENCY_ID, WEBMENUDIALOG_ID, INVOICEFREQUENCY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update WEBMENUDIALOGINVFREQUENCY set WEBMENUDIALOG_ID = ?, INVOICEFREQUENCY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBMENUDIALOGINVFREQUENCY_ID = ?";
		LOAD = "select " + COLUMNS + " from WEBMENUDIALOGINVFREQUENCY T where T.WEBMENUDIALOGINVFREQUENCY_ID = ?";
		REMOVE = "delete from WEBMENUDIALOGINVFREQUENCY where WEBMENUDIALOGINVFREQUENCY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WebMenuDialogInvFrequency po, long sysUserID) throws Exception {
		// The ID is taken before the insert and set on the object only after executeUpdate
		// succeeds.
		long id = getTableNextID(Transaction.getConnection(), "WEBMENUDIALOGINVFREQUENCY");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebMenuDialogInvFrequency po, long sysUserID) throws Exception {
		// Starting at 1, bind fills parameters 1 to 4 and returns 5, which is the key's
		// placeholder.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// Zero updated rows means no row has this ID; it is thrown with the same vendor code as a
		// missing row in loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Both links are written with setLong, so they are always numbers and never NULL. The user is
	 * the caller's sysUserID and the time is now.
	 */
	private static int bind(PreparedStatement stmt, int index, WebMenuDialogInvFrequency po, long sysUserID) throws SQLException {
		stmt.setLong(index++, po.getWebMenuDialogID());
		stmt.setLong(index++, po.getInvoiceFrequencyID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebMenuDialogInvFrequency po) throws Exception {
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
	protected static void read(ResultSet rs, WebMenuDialogInvFrequency po) throws SQLException {
		// Starts at column 2 because the caller built po from the ID in column 1.
		int index = 2;
		po.setWebMenuDialogID(rs.getLong(index++));
		po.setInvoiceFrequencyID(rs.getLong(index++));
		po.setSystemUserID(rs.getLong(index++));
		// index is 5 here, the last column, so it is not advanced.
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<WebMenuDialogInvFrequency> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// With no criteria getSQLWhere yields null, and all rows are returned in ID order.
		return select("select " + COLUMNS + " from WEBMENUDIALOGINVFREQUENCY T" + (where == null ? "" : " where " + where) + " order by T.WEBMENUDIALOGINVFREQUENCY_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<WebMenuDialogInvFrequency> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<WebMenuDialogInvFrequency> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sc != null) {
				// Criteria values and params both start at parameter 1, so callers pass one or the
				// other.
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WebMenuDialogInvFrequency po = new WebMenuDialogInvFrequency(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// If the handler returns after a failure, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "webMenuDialogID": return "T.WEBMENUDIALOG_ID";
		case "invoiceFrequencyID": return "T.INVOICEFREQUENCY_ID";
		// Other properties become an upper-cased column, e.g. "systemUserID" gives
		// "T.SYSTEMUSERID".
		default: return "T." + property.toUpperCase();
		}
	}

	public List<Long> getInvoiceFrequencyIDsForWebMenuDialogID(long webMenuDialogID) throws ServerArchipelException {
		List<Long> ids = new ArrayList<>();
		// There is no order by, so the IDs come in whatever order the database returns. Whole rows
		// are read and only the frequency IDs are kept; a dialog with no rows gives an empty list.
		for (WebMenuDialogInvFrequency f : select("select " + COLUMNS + " from WEBMENUDIALOGINVFREQUENCY T where T.WEBMENUDIALOG_ID = ?", null,
				webMenuDialogID)) {
			ids.add(f.getInvoiceFrequencyID());
		}
		return ids;
	}
}
