/*
 * Maps UHFReaderStatus objects to UHFREADERSTATUS rows keyed by the reader configuration id.
 * Unlike the other UHF delegates, create draws no new id, so the caller must put the configuration
 * id on the object first. bind fills status, last-seen time, user and current time for both insert
 * and update. read builds an object from a full row and is shared by getCollection and
 * findUHFReaderStatus, which therefore need one query and no per-row load.
 * findUhfReaderStatusForProductionProcessBuffer folds the statuses of several readers into one
 * value.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UHFReaderStatus;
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
 * Persistence for UHFREADERSTATUS: the last reported status of a UHF reader. The row's id is the id
 * of the reader's configuration (UHFREADERCONFIGURATION_ID), so a reader has at most one status.
 */
@Repository
public class PDUHFReaderStatus extends PersistenceDelegate<UHFReaderStatus> {

	public PDUHFReaderStatus() {
		CREATE = "insert into UHFREADERSTATUS (UHFREADERCONFIGURATION_ID, STATUS, TIMESTAMPLASTSEEN, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update UHFREADERSTATUS set STATUS = ?, TIMESTAMPLASTSEEN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFREADERCONFIGURATION_ID = ?";
		LOAD = "select UHFREADERCONFIGURATION_ID, STATUS, TIMESTAMPLASTSEEN, SYSTEMUSER_ID, TIMESTAMP from UHFREADERSTATUS where UHFREADERCONFIGURATION_ID = ?";
		REMOVE = "delete from UHFREADERSTATUS where UHFREADERCONFIGURATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UHFReaderStatus po, long sysUserID) throws Exception {
		// No id is generated; po must already carry its reader configuration's id.
		stmt.setLong(1, po.getID());
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UHFReaderStatus po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No updated row means no status exists for this configuration yet; the same not-found
		// code as loadInfo is raised.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, UHFReaderStatus po, long sysUserID) throws SQLException {
		stmt.setInt(idx++, po.getStatus());
		// TIMESTAMPLASTSEEN comes from the object, while TIMESTAMP is set to the current time on
		// every write.
		stmt.setTimestamp(idx++, po.getTimeStampLastSeen());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UHFReaderStatus po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setStatus(rs.getInt(2));
			po.setTimeStampLastSeen(rs.getTimestamp(3));
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<UHFReaderStatus> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<UHFReaderStatus> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// All columns are selected so read can build each object in this pass, without one
			// load per row.
			stmt = Transaction.getConnection().prepareStatement("select UHFREADERCONFIGURATION_ID, STATUS, TIMESTAMPLASTSEEN, SYSTEMUSER_ID, TIMESTAMP from UHFREADERSTATUS"
					+ (where == null ? "" : " where " + where) + " order by UHFREADERCONFIGURATION_ID");
			// Criteria are bound only when a where clause was added to the SQL.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(read(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private static UHFReaderStatus read(ResultSet rs) throws SQLException {
		UHFReaderStatus po = new UHFReaderStatus(rs.getLong(1));
		po.setStatus(rs.getInt(2));
		po.setTimeStampLastSeen(rs.getTimestamp(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
		return po;
	}

	/** The status of the reader configuration, null when the reader never reported one. */
	public UHFReaderStatus findUHFReaderStatus(long uhfReaderConfigurationID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Prepares its own statement from LOAD's text, so a missing row returns null instead
			// of the SQLException that loadInfo raises.
			stmt = Transaction.getConnection().prepareStatement(LOAD);
			stmt.setLong(1, uhfReaderConfigurationID);
			rs = stmt.executeQuery();
			return rs.next() ? read(rs) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The status of the reader that watches the production process buffer: the worst (lowest) status
	 * when several readers do, -1 when none has reported.
	 */
	public int findUhfReaderStatusForProductionProcessBuffer(long productionProcessBufferID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// min over all readers of the buffer; for example, statuses 2 and 0 give 0.
			stmt = Transaction.getConnection().prepareStatement("select min(URS.STATUS) from UHFREADERSTATUS URS, UHFREADERCONFIGURATION URC"
					+ " where URS.UHFREADERCONFIGURATION_ID = URC.UHFREADERCONFIGURATION_ID and URC.PRODUCTIONPROCESSBUFFER_ID = ?");
			stmt.setLong(1, productionProcessBufferID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int status = rs.getInt(1);
				// With no matching reader, min still returns one row holding NULL; getInt then
				// gives 0, and wasNull turns that case into -1.
				return rs.wasNull() ? -1 : status;
			}
			return -1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// An error handed to ExceptionHandlerServer also yields -1 if the handler returns.
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
