/*
 * Maps UHFConcentrator objects to UHFCONCENTRATOR rows through the CREATE, STORE, LOAD and REMOVE
 * texts, which the PersistenceDelegate base class prepares and passes to create, store and
 * loadInfo. create and store share bind, which sets console address, user and current time in that
 * order, so both statements must list those columns alike. Multi-row queries first read only ids
 * and close their cursor, then load each concentrator through the base load, one query per row.
 * All methods use the current Transaction connection, and most hand SQL errors to
 * ExceptionHandlerServer instead of throwing them.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UHFConcentrator;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.bl.uhf.WorkstationUHFReader;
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
 * Persistence for UHFCONCENTRATOR: the concentrators that collect the reads of a plant's UHF readers
 * (UHFREADERCONFIGURATION.UHFCONCENTRATOR_ID). A concentrator reports its host name and port when it
 * asks for its configuration.
 */
@Repository
public class PDUHFConcentrator extends PersistenceDelegate<UHFConcentrator> {

	public PDUHFConcentrator() {
		CREATE = "insert into UHFCONCENTRATOR (UHFCONCENTRATOR_ID, CONSOLEADDRESS, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update UHFCONCENTRATOR set CONSOLEADDRESS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFCONCENTRATOR_ID = ?";
		LOAD = "select UHFCONCENTRATOR_ID, CONSOLEADDRESS, SYSTEMUSER_ID, TIMESTAMP from UHFCONCENTRATOR where UHFCONCENTRATOR_ID = ?";
		REMOVE = "delete from UHFCONCENTRATOR where UHFCONCENTRATOR_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UHFConcentrator po, long sysUserID) throws Exception {
		// The id is drawn before the insert and set on po only after executeUpdate returns, so a
		// failed insert leaves po without it.
		long id = getTableNextID(Transaction.getConnection(), "UHFCONCENTRATOR");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UHFConcentrator po, long sysUserID) throws Exception {
		// bind fills parameters 1 to 3 and returns 4, the position of the id in STORE's where
		// clause.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// Zero updated rows means no row has this id; the SQLException carries the same vendor
		// code that loadInfo raises for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds from idx onward and returns the next free index; TIMESTAMP is always the current time,
	 * never the object's own timestamp.
	 */
	private static int bind(PreparedStatement stmt, int idx, UHFConcentrator po, long sysUserID) throws SQLException {
		stmt.setString(idx++, po.getConsoleAddress());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UHFConcentrator po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id that po already holds, so reading starts at column 2.
			po.setConsoleAddress(rs.getString(2));
			po.setSystemUserID(rs.getLong(3));
			po.setTimestamp(rs.getTimestamp(4));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<UHFConcentrator> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Without criteria every concentrator is returned, ordered by id.
		return loadByIDs("select UHFCONCENTRATOR_ID from UHFCONCENTRATOR" + (where == null ? "" : " where " + where)
				+ " order by UHFCONCENTRATOR_ID", sc);
	}

	private List<UHFConcentrator> loadByIDs(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UHFConcentrator> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria are bound only when getSQLWhere produced a clause, matching how the SQL was
			// built; the extra params then bind from position 1, so callers pass either criteria
			// or params.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new UHFConcentrator(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The full load runs after the id query's result set and statement are closed, so only one
		// cursor of this method is open during each load.
		for (UHFConcentrator po : list) {
			load(po);
		}
		return list;
	}

	/** Saves the host name and port that the concentrator with the code reported. */
	public void updateHostNameAndPort(String code, String hostName, int port) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Matches on CODE, not on the id, and the number of updated rows is not checked, so an
			// unknown code changes nothing silently.
			stmt = Transaction.getConnection().prepareStatement("update UHFCONCENTRATOR set HOSTNAME = ?, PORT = ? where CODE = ?");
			stmt.setString(1, hostName);
			stmt.setInt(2, port);
			stmt.setString(3, code);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The number of concentrators of the plant with the code (the licence counts them). */
	public int getNumberOfConcentratorOnPlant(String plantCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Joins on PLANT by code; an unknown plant code counts no rows.
			stmt = Transaction.getConnection().prepareStatement("select count(*) from UHFCONCENTRATOR UC, PLANT P where UC.PLANT_ID = P.PLANT_ID and P.CODE = ?");
			stmt.setString(1, plantCode);
			rs = stmt.executeQuery();
			// count(*) returns one row even when nothing matches, giving 0.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** The concentrator that the reader configuration is attached to, null when there is none. */
	public UHFConcentrator findConcentratorForUhfReaderConfiguration(long uhfReaderConfigurationID) throws ServerArchipelException {
		// Reuses loadByIDs with the configuration id bound at position 1; the is-not-null filter
		// makes a configuration without a concentrator give an empty list and so null.
		List<UHFConcentrator> list = loadByIDs("select UHFCONCENTRATOR_ID from UHFREADERCONFIGURATION where UHFREADERCONFIGURATION_ID = ? and UHFCONCENTRATOR_ID is not null",
				null, uhfReaderConfigurationID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The workstations whose UHF reader configuration belongs to the concentrator. */
	public List<WorkstationUHFReader> getWorkstationsInUseByUHFConcentrator(long uhfConcentratorID) throws ServerArchipelException {
		List<WorkstationUHFReader> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select WUR.WORKSTATIONUHFREADER_ID, WUR.UHFREADERCONFIGURATION_ID from WORKSTATIONUHFREADER WUR, UHFREADERCONFIGURATION URC"
					+ " where WUR.UHFREADERCONFIGURATION_ID = URC.UHFREADERCONFIGURATION_ID and URC.UHFCONCENTRATOR_ID = ? order by WUR.WORKSTATIONUHFREADER_ID");
			stmt.setLong(1, uhfConcentratorID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkstationUHFReader wur = new WorkstationUHFReader(rs.getLong(1));
				// Only ids are set; neither object is loaded any further here.
				wur.setUhfReaderConfiguration(new UhfReaderConfiguration(rs.getLong(2)));
				list.add(wur);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
