/*
 * Maps PurgeTable objects to PURGETABLE rows: a table name and its default retention in weeks. The
 * constructor sets the inherited CREATE, STORE, LOAD and REMOVE statements. create, store and
 * loadInfo fill their placeholders through bind and read, in COLUMNS order after the id. select
 * runs every list query, building a PurgeTable from column 1 and reading the rest.
 * getAvailableTablesForPlant checks against PURGEPLANTCONFIG to find the tables a plant has not
 * configured.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PurgeTable;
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

/** Persistence for PURGETABLE rows: the tables the purge process may clean, with their default retention in weeks. */
@Repository
public class PDPurgeTable extends PersistenceDelegate<PurgeTable> {

	protected static final String COLUMNS = "T.PURGETABLE_ID, T.TABLENAME, T.DEFAULTNUMBEROFWEEKSTOKEEP, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDPurgeTable() {
		CREATE = "insert into PURGETABLE (PURGETABLE_ID, TABLENAME, DEFAULTNUMBEROFWEEKSTOKEEP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update PURGETABLE set TABLENAME = ?, DEFAULTNUMBEROFWEEKSTOKEEP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURGETABLE_ID = ?";
		LOAD = "select " + COLUMNS + " from PURGETABLE T where T.PURGETABLE_ID = ?";
		REMOVE = "delete from PURGETABLE where PURGETABLE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PurgeTable po, long sysUserID) throws Exception {
		// The new id reaches the object only after the insert returns.
		long id = getTableNextID(Transaction.getConnection(), "PURGETABLE");
		stmt.setLong(1, id);
		// The id goes in placeholder 1; bind then fills TABLENAME through TIMESTAMP at
		// placeholders 2 to 5.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PurgeTable po, long sysUserID) throws Exception {
		// bind fills the four SET values and returns 5, the placeholder of PURGETABLE_ID.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// A zero update count, meaning no row has this id, is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, PurgeTable po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getTableName());
		stmt.setInt(index++, po.getDefaultNumberOfWeeksToKeep());
		stmt.setLong(index++, sysUserID);
		// The timestamp is the server's current local time; the system user is the caller's
		// argument.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurgeTable po) throws Exception {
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
	protected static void read(ResultSet rs, PurgeTable po) throws SQLException {
		// Column 1 is the id, which is already on the object.
		int index = 2;
		po.setTableName(rs.getString(index++));
		po.setDefaultNumberOfWeeksToKeep(rs.getInt(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<PurgeTable> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// A null where leaves the query unfiltered, ordered by id.
		return select("select " + COLUMNS + " from PURGETABLE T" + (where == null ? "" : " where " + where) + " order by T.PURGETABLE_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<PurgeTable> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PurgeTable> list = new ArrayList<>();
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
				PurgeTable po = new PurgeTable(rs.getLong(1));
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
		case "tableName": return "T.TABLENAME";
		case "defaultNumberOfWeeksToKeep": return "T.DEFAULTNUMBEROFWEEKSTOKEEP";
		// Other properties are upper-cased into a column name; for example, "systemUserID" becomes
		// "T.SYSTEMUSERID".
		default: return "T." + property.toUpperCase();
		}
	}
	/**
	 * The purge tables the plant has no configuration for yet (onlyCount: a list with only their
	 * number, as Long).
	 */
	public ArrayList getAvailableTablesForPlant(long plantID, boolean onlyCount) throws ServerArchipelException {
		// The not exists clause keeps each table that has no PURGEPLANTCONFIG row for this plant.
		// The plant id is the only placeholder, and the result is sorted by table name.
		List<PurgeTable> tables = select("select " + COLUMNS + " from PURGETABLE T where not exists (select 1 from PURGEPLANTCONFIG C "
				+ "where C.PURGETABLE_ID = T.PURGETABLE_ID and C.PLANT_ID = ?) order by T.TABLENAME", null, plantID);
		ArrayList result = new ArrayList();
		// With onlyCount, the list holds a single Long; for example, five purge tables with two
		// configured for the plant gives [3]. Otherwise it holds the PurgeTable objects and may be
		// empty.
		if (onlyCount) {
			result.add(Long.valueOf(tables.size()));
		} else {
			result.addAll(tables);
		}
		return result;
	}
}
