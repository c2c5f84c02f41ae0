/*
 * Reads and writes the per-dialog options of flags, keyed by flag and dialog together rather than
 * by a generated ID. read turns one result row into a FlagOptions and is shared by every query, so
 * each query must select COLUMNS, or the same nine columns in the same order. createOrStore binds
 * both insert and update, differing only in where the key goes, and stamps the calling user and
 * the current time on every write. getFlagsForDialog lays the current plant's own options from
 * PLANTFLAGOPTIONS over these defaults.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.FlagOptions;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The default options of a flag per dialog (table FLAGOPTIONS, key FLAG_ID and DIALOG_ID). The ID
 * of a FlagOptions is the ID of its flag, as for PLANTFLAGOPTIONS.
 */
@Repository
public class PDFlagOptions extends PersistenceDelegate<FlagOptions> {

	/**
	 * Every column carries the FO alias, so each query using COLUMNS must alias FLAGOPTIONS as FO;
	 * getDBColumnByProperty returns names with the same alias.
	 */
	private static final String COLUMNS = "FO.FLAG_ID, FO.DIALOG_ID, FO.SHOW, FO.REMOVE, FO.SELECTABLE, FO.CONFIRM, FO.ASKACCEPT, FO.SYSTEMUSER_ID, FO.TIMESTAMP ";

	public PDFlagOptions() {
		super();
		CREATE = "insert into FLAGOPTIONS (FLAG_ID, DIALOG_ID, SHOW, REMOVE, SELECTABLE, CONFIRM, ASKACCEPT, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(9) + ")";
		// Here the key columns come last, after the seven values, whereas CREATE lists them first;
		// createOrStore binds in each order.
		STORE = "update FLAGOPTIONS set SHOW = ?, REMOVE = ?, SELECTABLE = ?, CONFIRM = ?, ASKACCEPT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where FLAG_ID = ? and DIALOG_ID = ?";
		LOAD = "select " + COLUMNS + " from FLAGOPTIONS FO where FO.FLAG_ID = ? and FO.DIALOG_ID = ?";
		// Keyed by FLAG_ID alone, so it deletes the flag's options for every dialog at once.
		REMOVE = "delete from FLAGOPTIONS where FLAG_ID = ?";
	}

	/** Columns read from index idx on: FLAG_ID, DIALOG_ID, the five Y/N options, user, timestamp. */
	private FlagOptions read(final ResultSet rs) throws SQLException {
		// Columns are read from position 1 in COLUMNS order. A null Y/N column reads as false and
		// a null user as 0.
		int index = 1;
		final FlagOptions fo = new FlagOptions(rs.getLong(index++));
		fo.setDialogs(new Dialogs(rs.getLong(index++)));
		fo.setShow("Y".equals(rs.getString(index++)));
		fo.setRemove("Y".equals(rs.getString(index++)));
		fo.setSelectable("Y".equals(rs.getString(index++)));
		fo.setConfirm("Y".equals(rs.getString(index++)));
		fo.setAskAccept("Y".equals(rs.getString(index++)));
		fo.setSystemUserID(rs.getLong(index++));
		fo.setTimestamp(rs.getTimestamp(index));
		return fo;
	}

	@Override
	public void loadInfo(final PreparedStatement stmt, final FlagOptions fo) throws Exception {
		// Both parts of the key are bound: the flag from the object's ID and the dialog from its
		// Dialogs, which must therefore be set.
		stmt.setLong(1, fo.getID());
		stmt.setLong(2, fo.getDialogs().getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// The row is read into a new object and its values are copied over, so fo keeps its
			// own ID and Dialogs instance while its options, user and timestamp are replaced.
			final FlagOptions loaded = read(rs);
			fo.setShow(loaded.isShow());
			fo.setRemove(loaded.isRemove());
			fo.setSelectable(loaded.isSelectable());
			fo.setConfirm(loaded.isConfirm());
			fo.setAskAccept(loaded.isAskAccept());
			fo.setSystemUserID(loaded.getSystemUserID());
			fo.setTimestamp(loaded.getTimestamp());
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(final PreparedStatement stmt, final FlagOptions fo, final long sysUserID,
			final boolean createOperation) throws SQLException {
		int index = 1;
		// For an insert the key comes first, matching CREATE's column order: flag, dialog, then
		// the seven values, nine placeholders in all.
		if (createOperation) {
			stmt.setLong(index++, fo.getID());
			stmt.setLong(index++, fo.getDialogs().getID());
		}
		stmt.setString(index++, fo.isShow() ? "Y" : "N");
		stmt.setString(index++, fo.isRemove() ? "Y" : "N");
		stmt.setString(index++, fo.isSelectable() ? "Y" : "N");
		stmt.setString(index++, fo.isConfirm() ? "Y" : "N");
		stmt.setString(index++, fo.isAskAccept() ? "Y" : "N");
		// The user recorded is the caller's sysUserID, not the one held by fo. The timestamp is
		// always the current time, so fo's own timestamp is never written.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// For an update the key follows the values, filling placeholders 8 and 9 in STORE's
			// where clause.
			stmt.setLong(index++, fo.getID());
			stmt.setLong(index, fo.getDialogs().getID());
		}
		final int rows = stmt.executeUpdate();
		// Only an update that matched no row fails; the row count of an insert is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The returned ID is the flag ID the caller set, not a newly generated one.
		return fo.getID();
	}

	@Override
	public long create(final PreparedStatement stmt, final FlagOptions fo, final long sysUserID) throws SQLException {
		return createOrStore(stmt, fo, sysUserID, true);
	}

	@Override
	public void store(final PreparedStatement stmt, final FlagOptions fo, final long sysUserID) throws Exception {
		createOrStore(stmt, fo, sysUserID, false);
	}

	@Override
	public List<FlagOptions> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
		final List<FlagOptions> al = new ArrayList<>();
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + COLUMNS + " from FLAGOPTIONS FO";
			final String sqlWhere = getSQLWhere(sc);
			// With no criteria the query is unfiltered and nothing is bound.
			if (sqlWhere != null) {
				sql += " where " + sqlWhere;
			}
			stmt = con.prepareStatement(sql);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(read(rs));
			}
		} catch (final SQLException e) {
			// Errors go to ExceptionHandlerServer.handle; if it returns, the list holds whatever
			// rows were read before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnByProperty(final String property) {
		// Both "flagID" and "flag_id" map to FO.FLAG_ID.
		if ("flagID".equals(property)) {
			return "FO.FLAG_ID";
		} else if ("dialogID".equals(property)) {
			return "FO.DIALOG_ID";
		} else if ("flag_id".equals(property)) {
			return "FO.FLAG_ID";
		} else if ("selectable".equals(property)) {
			return "FO.SELECTABLE";
		}
		// Any other property, including null, is rejected with IllegalArgumentException.
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/** All default options of a flag, one per dialog, with the dialogs' codes loaded. */
	public ArrayList<FlagOptions> getFlagOptionsForFlag(final long flagID) throws ServerArchipelException {
		final ArrayList<FlagOptions> al = new ArrayList<>();
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select " + COLUMNS + " from FLAGOPTIONS FO where FO.FLAG_ID = ?");
			stmt.setLong(1, flagID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(read(rs));
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Dialogs are loaded only after this query's result set and statement are closed, with one
		// genericLoadInfo call per option.
		for (final FlagOptions fo : al) {
			genericLoadInfo(fo.getDialogs());
		}
		return al;
	}

	/**
	 * The options of every flag for the dialog with this code: the current plant's own options
	 * where the current plant has options for the flag, else the flag's default options.
	 */
	public ArrayList<FlagOptions> getFlagsForDialog(final String dialogCode) throws ServerArchipelException {
		final ArrayList<FlagOptions> al = new ArrayList<>();
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Both branches select the same nine columns in the same order, so read handles rows
			// from either. The first branch takes the plant's rows for the dialog. The second
			// takes defaults only for flags the plant has no row for, whichever dialog that plant
			// row belongs to. Example: defaults for flags 1, 2 and 3 on the dialog plus a plant
			// row for flag 2 give the plant's flag 2 and the defaults of flags 1 and 3. An unknown
			// dialog code joins nothing and gives an empty list.
			final String sql = "select PFO.FLAG_ID, PFO.DIALOG_ID, PFO.SHOW, PFO.REMOVE, PFO.SELECTABLE, PFO.CONFIRM, PFO.ASKACCEPT, PFO.SYSTEMUSER_ID, PFO.TIMESTAMP "
					+ "  from PLANTFLAGOPTIONS PFO join DIALOGS D on D.DIALOG_ID = PFO.DIALOG_ID and D.CODE = ? "
					+ " where PFO.PLANT_ID = ? "
					+ "union all "
					+ "select " + COLUMNS
					+ "  from FLAGOPTIONS FO join DIALOGS D on D.DIALOG_ID = FO.DIALOG_ID and D.CODE = ? "
					+ " where not exists (select 1 from PLANTFLAGOPTIONS P where P.FLAG_ID = FO.FLAG_ID and P.PLANT_ID = ?)";
			stmt = con.prepareStatement(sql);
			// The bind order follows the placeholders: dialog code, plant, dialog code, plant. The
			// plant is the one of the session's current business unit.
			int index = 1;
			stmt.setString(index++, dialogCode);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setString(index++, dialogCode);
			stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(read(rs));
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
}
