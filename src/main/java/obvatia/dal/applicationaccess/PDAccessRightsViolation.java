/*
 * Records and reads access-rights violations: the dialog code, a description and the time of the
 * violation, next to the usual user and audit time. Writes share bind, and reads share read and
 * select. getCollection builds its query from the selection criteria, and getDBColumnByProperty
 * maps criteria property names to columns. COLUMNS, read and select are protected, so subclasses
 * can run other queries through the same row mapping.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AccessRightsViolation;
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

/** Persistence for ACCESSRIGHTSVIOLATION rows: the attempts of users to use what they have no right to. */
@Repository
public class PDAccessRightsViolation extends PersistenceDelegate<AccessRightsViolation> {

	/**
	 * Column order for read and select: 1 ID, 2 DIALOGCODE, 3 DESCRIPTION, 4 VIOLATIONTIMESTAMP, 5
	 * SYSTEMUSER_ID, 6 TIMESTAMP, all under the alias T.
	 */
	protected static final String COLUMNS = "T.ACCESSRIGHTSVIOLATION_ID, T.DIALOGCODE, T.DESCRIPTION, T.VIOLATIONTIMESTAMP, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDAccessRightsViolation() {
		CREATE = "insert into ACCESSRIGHTSVIOLATION (ACCESSRIGHTSVIOLATION_ID, DIALOGCODE, DESCRIPTION, VIOLATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update ACCESSRIGHTSVIOLATION set DIALOGCODE = ?, DESCRIPTION = ?, VIOLATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACCESSRIGHTSVIOLATION_ID = ?";
		LOAD = "select " + COLUMNS + " from ACCESSRIGHTSVIOLATION T where T.ACCESSRIGHTSVIOLATION_ID = ?";
		REMOVE = "delete from ACCESSRIGHTSVIOLATION where ACCESSRIGHTSVIOLATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, AccessRightsViolation po, long sysUserID) throws Exception {
		// The new key comes from getTableNextID before the insert and is bound at index 1; bind
		// fills indices 2 to 6.
		long id = getTableNextID(Transaction.getConnection(), "ACCESSRIGHTSVIOLATION");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AccessRightsViolation po, long sysUserID) throws Exception {
		// Starting at 1, bind fills indices 1 to 5 and returns 6, the position of the WHERE key in
		// STORE.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// Zero updated rows means no violation has that ID. It is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, AccessRightsViolation po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getDialogCode());
		stmt.setString(index++, po.getDescription());
		// The violation time comes from the object and can differ from the audit TIMESTAMP bound
		// two lines below, which is always the server's current time.
		stmt.setTimestamp(index++, po.getViolationTimestamp());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AccessRightsViolation po) throws Exception {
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
	protected static void read(ResultSet rs, AccessRightsViolation po) throws SQLException {
		// Starts at 2 because column 1, the ID, is either taken by the constructor in select or
		// already set in loadInfo. The last column (6) is read without a further increment.
		int index = 2;
		po.setDialogCode(rs.getString(index++));
		po.setDescription(rs.getString(index++));
		po.setViolationTimestamp(rs.getTimestamp(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<AccessRightsViolation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return select("select " + COLUMNS + " from ACCESSRIGHTSVIOLATION T" + (where == null ? "" : " where " + where) + " order by T.ACCESSRIGHTSVIOLATION_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<AccessRightsViolation> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<AccessRightsViolation> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria markers are bound first, and params are then numbered from index 1. A call
			// therefore gives either criteria or params; getCollection passes only sc.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				// With setObject the driver picks the SQL type from each Java value.
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				AccessRightsViolation po = new AccessRightsViolation(rs.getLong(1));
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

	@Override
	public String getDBColumnByProperty(String property) {
		// Three properties are mapped explicitly. Any other name is upper-cased behind the T
		// alias, so "code" becomes T.CODE.
		switch (property) {
		case "dialogCode": return "T.DIALOGCODE";
		case "description": return "T.DESCRIPTION";
		case "violationTimestamp": return "T.VIOLATIONTIMESTAMP";
		default: return "T." + property.toUpperCase();
		}
	}

}
