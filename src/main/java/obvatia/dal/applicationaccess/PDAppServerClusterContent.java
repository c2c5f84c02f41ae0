/*
 * Keeps the link between an application server and its cluster, together with the server's actual
 * status. Each link is read with the server's name, port and active flag through a join with
 * APPLICATIONSERVER. Because the key is the server's, create generates nothing, and LOAD and
 * REMOVE address a link by the server alone. Writes share bind, reads share read and select.
 * loadApplicationServer fills a separate ApplicationServer from the server table alone.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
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
 * Persistence for APPSERVERCLUSTERCONTENT rows (the application servers of a cluster and their
 * actual status), read with the server's name and port from APPLICATIONSERVER. The object's ID is
 * the application server's.
 */
@Repository
public class PDAppServerClusterContent extends PersistenceDelegate<AppServerClusterContent> {

	/**
	 * read skips column 1, which the constructor in select takes, and reads columns 2 to 8;
	 * columns 4 to 6 come from the joined server row.
	 */
	protected static final String COLUMNS = "C.APPLICATIONSERVER_ID, C.APPSERVERCLUSTER_ID, C.ACTUALSTATUS, A.SERVERNAME, A.SERVERPORT, A.ACTIVE, C.SYSTEMUSER_ID, C.TIMESTAMP";
	/**
	 * An inner join, so a link whose server row is missing is never returned.
	 */
	protected static final String FROM = " from APPSERVERCLUSTERCONTENT C join APPLICATIONSERVER A on A.APPLICATIONSERVER_ID = C.APPLICATIONSERVER_ID";

	public PDAppServerClusterContent() {
		// The key columns are listed last so that the insert has the same marker order as STORE
		// (status, user, time, cluster, server). This lets a single bind serve both statements.
		CREATE = "insert into APPSERVERCLUSTERCONTENT (ACTUALSTATUS, SYSTEMUSER_ID, TIMESTAMP, APPSERVERCLUSTER_ID, APPLICATIONSERVER_ID) values (" + getParams(5) + ")";
		STORE = "update APPSERVERCLUSTERCONTENT set ACTUALSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where APPSERVERCLUSTER_ID = ? and APPLICATIONSERVER_ID = ?";
		LOAD = "select " + COLUMNS + FROM + " where C.APPLICATIONSERVER_ID = ?";
		// Removes the server's links in every cluster, because the cluster ID is not part of the
		// condition.
		REMOVE = "delete from APPSERVERCLUSTERCONTENT where APPLICATIONSERVER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, AppServerClusterContent po, long sysUserID) throws Exception {
		// No key is generated, so po must carry the server's ID and a cluster before create.
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, AppServerClusterContent po, long sysUserID) throws Exception {
		bind(stmt, po, sysUserID);
		if (stmt.executeUpdate() == 0) {
			// Zero updated rows means the server is not in that cluster. It is raised as an
			// SQLException with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	private static void bind(PreparedStatement stmt, AppServerClusterContent po, long sysUserID) throws SQLException {
		stmt.setInt(1, po.getActualStatus());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		// Index 4 is the cluster and index 5 the server in both statements, so the cluster must be
		// set on po.
		stmt.setLong(4, po.getAppServerCluster().getID());
		stmt.setLong(5, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AppServerClusterContent po) throws Exception {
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

	private static void read(ResultSet rs, AppServerClusterContent po) throws SQLException {
		po.setAppServerCluster(new AppServerCluster(rs.getLong(2)));
		po.setActualStatus(rs.getInt(3));
		po.setServerName(rs.getString(4));
		po.setServerPort(rs.getInt(5));
		// Only an explicit 'N' marks a server inactive; NULL or any other value counts as active,
		// which matches the SQL filter in getServersOfCluster.
		po.setActive(!"N".equals(rs.getString(6)));
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public List<AppServerClusterContent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return select("select " + COLUMNS + FROM + (where == null ? "" : " where " + where) + " order by C.APPLICATIONSERVER_ID", sc);
	}

	/** The active application servers of the cluster. */
	public List<AppServerClusterContent> getServersOfCluster(long appServerClusterId) throws ServerArchipelException {
		// No criteria are passed, so the cluster ID is the only marker, at index 1.
		return select("select " + COLUMNS + FROM + " where C.APPSERVERCLUSTER_ID = ? and (A.ACTIVE is null or A.ACTIVE <> 'N') order by C.APPLICATIONSERVER_ID",
				null, appServerClusterId);
	}

	/** Reads the name, port and state of the application server (APPLICATIONSERVER). */
	public void loadApplicationServer(ApplicationServer as) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"select SERVERNAME, SERVERPORT, ACTIVE, SERVERKEY from APPLICATIONSERVER where APPLICATIONSERVER_ID = ?");
			stmt.setLong(1, as.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing server row raises here and, like any other failure, is handed to
				// ExceptionHandlerServer.handle.
				throw new SQLException("", "", 1403);
			}
			as.setServerName(rs.getString(1));
			as.setServerPort(rs.getInt(2));
			// Uses the same rule as read: anything but 'N' is active.
			as.setActive(!"N".equals(rs.getString(3)));
			as.setServerKey(rs.getString(4));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private List<AppServerClusterContent> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<AppServerClusterContent> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria are bound only when they produce a WHERE clause, because the statement has
			// no criteria markers otherwise; params follow from index 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				AppServerClusterContent po = new AppServerClusterContent(rs.getLong(1));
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
