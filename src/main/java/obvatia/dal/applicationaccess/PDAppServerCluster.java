/*
 * Stores clusters of application servers together with an optional master server. It also answers
 * when a cluster, or a server's cluster, is due to shut down. Shut-down times are not kept on the
 * cluster. They are the MESSAGETIMESTAMP values of APPLICATIONSERVERMESSAGE rows, reached through
 * the server-to-cluster links in APPSERVERCLUSTERCONTENT. Both time queries run through
 * queryTimestamp. The shut-down messages themselves are loaded and saved in bulk through
 * PDApplicationServerMessage, wrapped in a DummyAppServerCluster.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.ApplicationServerMessage;
import obvatia.bl.applicationaccess.DummyAppServerCluster;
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
 * Persistence for APPSERVERCLUSTER rows (a cluster and its master application server). The
 * shut-down of a cluster is the shut-down message (APPLICATIONSERVERMESSAGE) of one of its servers.
 */
@Repository
public class PDAppServerCluster extends PersistenceDelegate<AppServerCluster> {

	/**
	 * Column order for read: 1 ID, 2 CODE, 3 MASTERAPPLICATIONSERVER_ID, 4 SYSTEMUSER_ID, 5
	 * TIMESTAMP.
	 */
	protected static final String COLUMNS = "T.APPSERVERCLUSTER_ID, T.CODE, T.MASTERAPPLICATIONSERVER_ID, T.SYSTEMUSER_ID, T.TIMESTAMP";

	/**
	 * Used by the two bulk message methods, and both of them dereference it.
	 */
	private PDApplicationServerMessage pdApplicationServerMessage;

	public PDAppServerCluster() {
		CREATE = "insert into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, CODE, MASTERAPPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update APPSERVERCLUSTER set CODE = ?, MASTERAPPLICATIONSERVER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where APPSERVERCLUSTER_ID = ?";
		LOAD = "select " + COLUMNS + " from APPSERVERCLUSTER T where T.APPSERVERCLUSTER_ID = ?";
		REMOVE = "delete from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = ?";
		// The FOR UPDATE clause locks the cluster row until the transaction ends, while returning
		// the last user and audit time.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, AppServerCluster po, long sysUserID) throws Exception {
		// The new key comes from getTableNextID before the insert; bind then fills indices 2 to 5.
		long id = getTableNextID(Transaction.getConnection(), "APPSERVERCLUSTER");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AppServerCluster po, long sysUserID) throws Exception {
		// Starting at 1, bind fills indices 1 to 4 and returns 5, the position of the WHERE key.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			// Zero updated rows means no cluster has that ID. It is raised as an SQLException with
			// vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, AppServerCluster po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getCode());
		// A cluster without a master stores SQL NULL, not 0, so read can tell the two cases apart.
		if (po.getMasterApplicationServer() != null) {
			stmt.setLong(index++, po.getMasterApplicationServer().getID());
		} else {
			// Types.NUMERIC gives the driver a type for the NULL, which a bare null could not
			// supply.
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AppServerCluster po) throws Exception {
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

	private static void read(ResultSet rs, AppServerCluster po) throws SQLException {
		po.setCode(rs.getString(2));
		// getLong returns 0 for SQL NULL, so only wasNull tells a missing master apart from an ID
		// of 0. The master is created holding just its ID.
		long masterId = rs.getLong(3);
		po.setMasterApplicationServer(rs.wasNull() ? null : new ApplicationServer(masterId));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<AppServerCluster> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<AppServerCluster> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from APPSERVERCLUSTER T"
					+ (where == null ? "" : " where " + where) + " order by T.CODE");
			// Criteria values are bound only when a WHERE clause exists, because otherwise there
			// are no markers to fill.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				AppServerCluster po = new AppServerCluster(rs.getLong(1));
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

	/** The earliest shut-down time set for a server of the server's cluster (or for the server itself), else null. */
	public Timestamp getClusterShutDownTimeForServer(long applicationServerId) throws ServerArchipelException {
		// The same server ID is bound twice. The first binding covers the server's own messages.
		// The second uses a self-join of APPSERVERCLUSTERCONTENT to find every server that shares
		// a cluster with it. min picks the earliest time, and a server in no cluster falls back to
		// its own messages only.
		return queryTimestamp("select min(M.MESSAGETIMESTAMP) from APPLICATIONSERVERMESSAGE M where M.MESSAGETIMESTAMP is not null"
				+ " and (M.APPLICATIONSERVER_ID = ? or M.APPLICATIONSERVER_ID in (select C2.APPLICATIONSERVER_ID"
				+ " from APPSERVERCLUSTERCONTENT C1 join APPSERVERCLUSTERCONTENT C2 on C2.APPSERVERCLUSTER_ID = C1.APPSERVERCLUSTER_ID"
				+ " where C1.APPLICATIONSERVER_ID = ?))", applicationServerId, applicationServerId);
	}

	/** Whether no server of the cluster has a shut-down time that has come. */
	public boolean isClusterUp(long appServerClusterId) throws ServerArchipelException {
		// min runs over the messages of every server in the cluster. When no message has a time,
		// the aggregate still returns one row holding NULL, and queryTimestamp passes that on as
		// null.
		Timestamp shutDown = queryTimestamp("select min(M.MESSAGETIMESTAMP) from APPLICATIONSERVERMESSAGE M"
				+ " join APPSERVERCLUSTERCONTENT C on C.APPLICATIONSERVER_ID = M.APPLICATIONSERVER_ID"
				+ " where C.APPSERVERCLUSTER_ID = ? and M.MESSAGETIMESTAMP is not null", appServerClusterId);
		// A time one hour ahead still counts as up; once the app server's clock passes it, the
		// cluster is down. The comparison uses this JVM's clock, not the database's.
		return shutDown == null || shutDown.getTime() > System.currentTimeMillis();
	}

	private Timestamp queryTimestamp(String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			// Only the first cell of the first row is returned. The aggregate queries above always
			// return one row, so null here means SQL NULL.
			return rs.next() ? rs.getTimestamp(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** The shut-down messages of all application servers. */
	public DummyAppServerCluster loadAllShutDownClusterMessages() throws ServerArchipelException {
		DummyAppServerCluster dummy = new DummyAppServerCluster();
		// An empty SelectionCriteria fetches every message, not only those of one cluster.
		dummy.setShutDownMessages(pdApplicationServerMessage.getCollection(new SelectionCriteria()));
		return dummy;
	}

	/** Stores the shut-down messages: new ones are created, emptied ones (no text, no time) removed, the others updated. */
	public void storeAllShutDownClusterMessages(DummyAppServerCluster dummyCluster) throws ServerArchipelException {
		for (ApplicationServerMessage m : dummyCluster.getShutDownMessages()) {
			// A message counts as empty only when the text (null or zero length) and the time are
			// both missing; either one on its own keeps it.
			boolean empty = (m.getMessage() == null || m.getMessage().isEmpty()) && m.getMessageTimestamp() == null;
			// An ID of 0 or below marks an unsaved message. An unsaved empty message is skipped,
			// and a saved empty one is deleted.
			if (m.getID() <= 0) {
				if (!empty) {
					pdApplicationServerMessage.create(m);
				}
			} else if (empty) {
				pdApplicationServerMessage.remove(m.getID());
			} else {
				pdApplicationServerMessage.store(m);
			}
		}
	}
}
