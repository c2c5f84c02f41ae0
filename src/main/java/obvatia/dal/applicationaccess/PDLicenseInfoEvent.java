/*
 * Records licence activations in LICENSEINFOEVENT and answers two lookups over them: the highest
 * sequence number for a licence on a server, and the licence of a server's latest event. create
 * and store share bind, which returns the next index for the ID. queryLong runs single-value
 * queries and turns an empty or failed result into 0. getCollection selects IDs first and then
 * fills each event through load.
 */
package obvatia.dal.applicationaccess;

import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.LicenseInfo;
import obvatia.bl.applicationaccess.LicenseInfoEvent;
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

import org.springframework.stereotype.Repository;

/**
 * Persistence for LICENSEINFOEVENT: each activation of a license (LICENSEINFO) on an application
 * server, numbered per license and server (SEQUENCENUMBER). A missing server is stored as -1.
 */
@Repository
public class PDLicenseInfoEvent extends PersistenceDelegate<LicenseInfoEvent> {

	public PDLicenseInfoEvent() {
		CREATE = "insert into LICENSEINFOEVENT (LICENSEINFOEVENT_ID, LICENSEINFO_ID, APPLICATIONSERVER_ID, SEQUENCENUMBER, ACTIVATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(7) + ")";
		STORE = "update LICENSEINFOEVENT set LICENSEINFO_ID = ?, APPLICATIONSERVER_ID = ?, SEQUENCENUMBER = ?, ACTIVATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LICENSEINFOEVENT_ID = ?";
		// loadInfo reads these columns by position, so their order must stay in step with it.
		LOAD = "select LICENSEINFOEVENT_ID, LICENSEINFO_ID, APPLICATIONSERVER_ID, SEQUENCENUMBER, ACTIVATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP from LICENSEINFOEVENT where LICENSEINFOEVENT_ID = ?";
		REMOVE = "delete from LICENSEINFOEVENT where LICENSEINFOEVENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, LicenseInfoEvent po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "LICENSEINFOEVENT");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LicenseInfoEvent po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, LicenseInfoEvent po, long sysUserID) throws SQLException {
		// The licence info must be set on the object, because its ID is read unconditionally.
		stmt.setLong(index++, po.getLicenseInfo().getID());
		stmt.setLong(index++, po.getApplicationServer() == null ? -1 : po.getApplicationServer().getID());
		stmt.setLong(index++, po.getSequenceNumber());
		// The activation time comes from the object, unlike the audit timestamp two lines below,
		// which is the current time.
		stmt.setTimestamp(index++, po.getActivationTimestamp());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LicenseInfoEvent po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setLicenseInfo(new LicenseInfo(rs.getLong(2)));
			po.setApplicationServer(new ApplicationServer(rs.getLong(3)));
			po.setSequenceNumber(rs.getLong(4));
			po.setActivationTimestamp(rs.getTimestamp(5));
			po.setSystemUserID(rs.getLong(6));
			po.setTimestamp(rs.getTimestamp(7));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The highest sequence number of the license's events on the server, 0 when there is none. */
	public long getSequenceNumberForLicenseInfoAndApplicationServer(long licenseInfoID, long applicationServerID) throws ServerArchipelException {
		// max over no rows yields one row holding NULL, which getLong reads as 0.
		return queryLong("select max(SEQUENCENUMBER) from LICENSEINFOEVENT where LICENSEINFO_ID = ? and APPLICATIONSERVER_ID = ?", licenseInfoID,
				applicationServerID);
	}

	/** The license of the server's latest event, 0 when there is none. */
	public long getLatestLicenseInfoID(long applicationServerID) throws ServerArchipelException {
		// The event with the highest ID counts as the latest. With no events, the inner max is
		// NULL, no row matches, and queryLong returns 0.
		return queryLong("select LICENSEINFO_ID from LICENSEINFOEVENT where LICENSEINFOEVENT_ID = "
				+ "(select max(LICENSEINFOEVENT_ID) from LICENSEINFOEVENT where APPLICATIONSERVER_ID = ?)", applicationServerID);
	}

	/**
	 * Returns the first column of the first row as a long, binding params from parameter 1. It
	 * returns 0 when there is no row, or after ExceptionHandlerServer.handle returns on a failure.
	 */
	private static long queryLong(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public List<LicenseInfoEvent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<LicenseInfoEvent> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only IDs are selected here; each object is filled by load afterwards.
			stmt = Transaction.getConnection().prepareStatement("select LICENSEINFOEVENT_ID from LICENSEINFOEVENT" + (where == null ? "" : " where " + where) + " order by LICENSEINFOEVENT_ID");
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new LicenseInfoEvent(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Loading runs after the finally block has closed this result set and statement. Each load
		// then issues its own query, one per event.
		for (LicenseInfoEvent po : list) {
			load(po);
		}
		return list;
	}
}
