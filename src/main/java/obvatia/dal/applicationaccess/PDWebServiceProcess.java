/*
 * Maps WebServiceProcess objects to WEBSERVICEPROCESS rows. The constructor sets the CRUD SQL, and
 * create and store share bind, shifted by one index for the leading or trailing ID. Both list
 * queries go through select, which builds full objects straight from COLUMNS with read, so no
 * second load per row is needed. Lists are ordered by CODE.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.webservice.WebServiceProcess;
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

/** Persistence for WEBSERVICEPROCESS rows: the processes that the web-service log records calls under. */
@Repository
public class PDWebServiceProcess extends PersistenceDelegate<WebServiceProcess> {

	/**
	 * Column 1 is the ID, which becomes the constructor argument in select. read takes columns 2
	 * to 5 in this order.
	 */
	protected static final String COLUMNS = "T.WEBSERVICEPROCESS_ID, T.CODE, T.DESCRIPTION, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDWebServiceProcess() {
		CREATE = "insert into WEBSERVICEPROCESS (WEBSERVICEPROCESS_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update WEBSERVICEPROCESS set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBSERVICEPROCESS_ID = ?";
		LOAD = "select " + COLUMNS + " from WEBSERVICEPROCESS T where T.WEBSERVICEPROCESS_ID = ?";
		REMOVE = "delete from WEBSERVICEPROCESS where WEBSERVICEPROCESS_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WebServiceProcess po, long sysUserID) throws Exception {
		// A positive ID already on the object is kept. Otherwise a new table ID is drawn. For
		// example, a process with ID 5 is inserted as 5, while one with ID 0 gets the next table
		// ID.
		long id = po.getID() > 0 ? po.getID() : getTableNextID(Transaction.getConnection(), "WEBSERVICEPROCESS");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebServiceProcess po, long sysUserID) throws Exception {
		// bind fills indices 1 to 4 and returns 5, the index of the ID in the where clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// If no row has the ID, an SQLException with vendor code 1403 is thrown.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * SYSTEMUSER_ID is the caller's sysUserID, and TIMESTAMP is always the current time.
	 */
	private static int bind(PreparedStatement stmt, int index, WebServiceProcess po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebServiceProcess po) throws Exception {
		// The caller owns the statement, and only the result set is closed here. A missing row
		// throws an SQLException with code 1403.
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

	/**
	 * Column 1, the ID, is skipped because the object already carries it.
	 */
	private static void read(ResultSet rs, WebServiceProcess po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<WebServiceProcess> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// The criteria's values are bound in select, and only when getSQLWhere produces a where
		// clause.
		return select("select " + COLUMNS + " from WEBSERVICEPROCESS T" + (where == null ? "" : " where " + where) + " order by T.CODE", sc);
	}

	/** All processes, by code, for the combo boxes of the web-service log. */
	public List<WebServiceProcess> getWebServiceProcessForComboBox() throws ServerArchipelException {
		// With null criteria, select binds nothing, so the query has no placeholders.
		return select("select " + COLUMNS + " from WEBSERVICEPROCESS T order by T.CODE", null);
	}

	private List<WebServiceProcess> select(String sql, SelectionCriteria sc) throws ServerArchipelException {
		List<WebServiceProcess> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// getSQLWhere is called again here so that criteria without conditions do not bind
			// values into a query that has no placeholders.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WebServiceProcess po = new WebServiceProcess(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the method returns the rows read before
			// the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
