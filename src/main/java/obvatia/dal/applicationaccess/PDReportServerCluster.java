/*
 * Maps ReportServerCluster objects to REPORTSERVERCLUSTER rows: a name plus "Y"/"N" flags for
 * default and active. The constructor sets the inherited CREATE, STORE, LOAD and REMOVE
 * statements, which are filled through bind and read in COLUMNS order after the id. select runs
 * the list queries. countRSCDefault and canBeDisconected together decide whether a cluster may be
 * detached: the last default cluster may not, nor may one that a WORKSTATION row still references.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ReportServerCluster;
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

/** Persistence for REPORTSERVERCLUSTER rows: the groups of report servers that workstations print through. */
@Repository
public class PDReportServerCluster extends PersistenceDelegate<ReportServerCluster> {

	protected static final String COLUMNS = "T.REPORTSERVERCLUSTER_ID, T.NAME, T.DEFAULTCLUSTER, T.ACTIVE, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDReportServerCluster() {
		CREATE = "insert into REPORTSERVERCLUSTER (REPORTSERVERCLUSTER_ID, NAME, DEFAULTCLUSTER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update REPORTSERVERCLUSTER set NAME = ?, DEFAULTCLUSTER = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REPORTSERVERCLUSTER_ID = ?";
		LOAD = "select " + COLUMNS + " from REPORTSERVERCLUSTER T where T.REPORTSERVERCLUSTER_ID = ?";
		REMOVE = "delete from REPORTSERVERCLUSTER where REPORTSERVERCLUSTER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ReportServerCluster po, long sysUserID) throws Exception {
		// The new id is set on the object only after the insert returns.
		long id = getTableNextID(Transaction.getConnection(), "REPORTSERVERCLUSTER");
		stmt.setLong(1, id);
		// The id goes in placeholder 1; bind then fills NAME through TIMESTAMP at placeholders 2
		// to 6.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ReportServerCluster po, long sysUserID) throws Exception {
		// bind returns 6, the placeholder of REPORTSERVERCLUSTER_ID.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			// If no row has this id, it is raised as an SQLException with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, ReportServerCluster po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getName());
		// Both flags are written as "Y" or "N". read treats anything but "Y", NULL included, as
		// false.
		stmt.setString(index++, po.isDefaultCluster() ? "Y" : "N");
		stmt.setString(index++, po.isActive() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReportServerCluster po) throws Exception {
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
	protected static void read(ResultSet rs, ReportServerCluster po) throws SQLException {
		// Column 1, the id, is already on the object.
		int index = 2;
		po.setName(rs.getString(index++));
		po.setDefaultCluster("Y".equals(rs.getString(index++)));
		po.setActive("Y".equals(rs.getString(index++)));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<ReportServerCluster> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The "0=0" lets andWhere's " and ..." join the query with or without conditions.
		return select("select " + COLUMNS + " from REPORTSERVERCLUSTER T where 0=0 " + andWhere(sc) + " order by T.REPORTSERVERCLUSTER_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<ReportServerCluster> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ReportServerCluster> list = new ArrayList<>();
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
				ReportServerCluster po = new ReportServerCluster(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "name": return "T.NAME";
		case "defaultCluster": return "T.DEFAULTCLUSTER";
		case "active": return "T.ACTIVE";
		// Other properties are upper-cased; for example, "systemUserID" becomes "T.SYSTEMUSERID".
		default: return "T." + property.toUpperCase();
		}
	}

	/** The number of default report server clusters. */
	public long countRSCDefault() throws ServerArchipelException {
		// Reads the full default rows and counts them in memory. If select's handler returns
		// instead of throwing, the count is 0.
		return select("select " + COLUMNS + " from REPORTSERVERCLUSTER T where T.DEFAULTCLUSTER = 'Y'", null).size();
	}

	/** A cluster may be disconnected unless it is the only default cluster or workstations print on it. */
	public boolean canBeDisconected(long reportServerClusterID, boolean isDefault) throws ServerArchipelException {
		// Protects the last default: with isDefault true and one default, this returns false
		// without querying workstations. With two defaults it goes on to the workstation check.
		// isDefault is taken from the caller and is not checked against the row.
		if (isDefault && countRSCDefault() <= 1) return false;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select count(*) from WORKSTATION where REPORTSERVERCLUSTER_ID = ?");
			stmt.setLong(1, reportServerClusterID);
			rs = stmt.executeQuery();
			// Returns true only when the count row exists and no workstation references the
			// cluster; a count of 2, for example, gives false.
			return rs.next() && rs.getLong(1) == 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// If the handler returns instead of throwing, the cluster is reported as not
			// disconnectable.
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** The criteria's conditions, to append to a query's where clause. */
	private String andWhere(SelectionCriteria sc) {
		String where = getSQLWhere(sc);
		// A null where gives an empty string; otherwise the conditions are wrapped as " and ... ".
		return where == null ? "" : " and " + where + " ";
	}
}
