/*
 * Maps FAILOVERPROCESS rows to FailOverProcess objects whose id is the plant process id, so there
 * is one row per plant process, naming the application server that runs it. create, store and
 * loadInfo receive statements and bind values in the placeholder order of the CREATE, STORE and
 * LOAD texts set in the constructor. read turns a row into an object, both for loadInfo and for
 * getCollection. getCollection and removeAllForApplicationServer prepare their own statements on
 * the transaction's connection.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.bl.applicationaccess.PlantProcess;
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

/** Persistence for FAILOVERPROCESS rows: the plant processes (by PLANTPROCESS_ID) that an application server runs now. */
@Repository
public class PDFailOverProcess extends PersistenceDelegate<FailOverProcess> {

	/**
	 * Gives the column order of every select here; read reads by position, so any change here
	 * needs the same change in read.
	 */
	protected static final String COLUMNS = "T.PLANTPROCESS_ID, T.APPLICATIONSERVER_ID, T.TIMESTAMP";

	public PDFailOverProcess() {
		CREATE = "insert into FAILOVERPROCESS (PLANTPROCESS_ID, APPLICATIONSERVER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update FAILOVERPROCESS set APPLICATIONSERVER_ID = ?, TIMESTAMP = ? where PLANTPROCESS_ID = ?";
		LOAD = "select " + COLUMNS + " from FAILOVERPROCESS T where T.PLANTPROCESS_ID = ?";
		REMOVE = "delete from FAILOVERPROCESS where PLANTPROCESS_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, FailOverProcess po, long sysUserID) throws Exception {
		// No id is generated: the object's own id is the primary key PLANTPROCESS_ID, so it must
		// be set before create and must equal the plant process id.
		stmt.setLong(1, po.getID());
		stmt.setLong(2, po.getApplicationServer().getID());
		// The timestamp is the server's local clock at the moment of the write, not the
		// database's.
		stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, FailOverProcess po, long sysUserID) throws Exception {
		// Parameters are bound in the order of STORE: server and time first, the plant process id
		// last for the where clause.
		stmt.setLong(1, po.getApplicationServer().getID());
		stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(3, po.getID());
		// Zero updated rows means there is no row for this plant process, and the SQLException
		// carries error code 1403, the code PDGenericDatabaseLog also treats as a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FailOverProcess po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An absent row fails the load with the same error code 1403 instead of leaving
				// the object unchanged.
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, FailOverProcess po) throws SQLException {
		// Only ids are set on the plant process and the application server; their other fields are
		// not loaded.
		po.setPlantProcess(new PlantProcess(rs.getLong(1)));
		po.setApplicationServer(new ApplicationServer(rs.getLong(2)));
		po.setTimestamp(rs.getTimestamp(3));
		// TIMESTAMP serves both as the write time and as the last-updated value.
		po.setLastUpdated(rs.getTimestamp(3));
	}

	@Override
	public List<FailOverProcess> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<FailOverProcess> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Without criteria the query has no where clause and reads every row; bind values are
			// set only when there is a where clause.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from FAILOVERPROCESS T" + (where == null ? "" : " where " + where));
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The object's id comes from column 1, and read then sets its plant process from
				// the same column.
				FailOverProcess po = new FailOverProcess(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer; the result set and statement are closed either
			// way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Deletes the rows of the processes that the application server runs. */
	public void removeAllForApplicationServer(long applicationServerId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Deletes whatever rows match; a server with no rows is not an error, unlike in store.
			stmt = Transaction.getConnection().prepareStatement("delete from FAILOVERPROCESS where APPLICATIONSERVER_ID = ?");
			stmt.setLong(1, applicationServerId);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
