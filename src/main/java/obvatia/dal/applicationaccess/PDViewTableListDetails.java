/*
 * Reads the rows of an audit table generically: each row becomes a map from column name to value,
 * whatever that table's layout. The table name comes from the ATableList, and the criteria become
 * a where clause whose properties are used unchanged as column names. Every other operation is
 * refused: create, store and loadInfo throw, and getCollection returns an empty list.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ATableList;
import obvatia.bl.applicationaccess.ViewTableListDetails;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Reads the rows of the audit table (A_TABLENAME of A_TABLELIST) of an audited table; the
 * selection criteria name its columns. Audit rows are written by the database only.
 */
@Repository
public class PDViewTableListDetails extends PersistenceDelegate<ViewTableListDetails> {

	public ArrayList<ViewTableListDetails> getAuditTableDetails(ATableList tableList, SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<ViewTableListDetails> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The table name is joined into the SQL text because a table name cannot be a bind
			// parameter.
			String sql = "select * from " + tableList.getA_tablename();
			// With null criteria there is no where clause and every row of the table is read.
			String where = sc == null ? null : getSQLWhere(sc);
			if (where != null) {
				sql += " where " + where;
			}
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Variables are bound only when a where clause was added; otherwise the statement has
			// no placeholders.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The metadata is read once for the whole result; getColumnName supplies the map keys,
			// so the keys are the database's column names.
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				ViewTableListDetails row = new ViewTableListDetails();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// getObject returns the driver's Java type for each column, so values keep
					// their database type rather than being turned into strings.
					row.getValues().put(md.getColumnName(i), rs.getObject(i));
				}
				list.add(row);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The audit columns are named as they are in the table. */
	@Override
	public String getDBColumnByProperty(String property) {
		// The property is not prefixed or changed, so criteria must use the exact column names of
		// the audit table.
		return property;
	}

	@Override
	public List<ViewTableListDetails> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Always empty, because the audit table to read is only known from an ATableList.
		return new ArrayList<>();
	}

	@Override
	public long create(PreparedStatement stmt, ViewTableListDetails obj, long sysUserID) {
		throw new UnsupportedOperationException("Audit rows are written by the database");
	}

	@Override
	public void store(PreparedStatement stmt, ViewTableListDetails obj, long sysUserID) {
		throw new UnsupportedOperationException("Audit rows are written by the database");
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ViewTableListDetails obj) {
		throw new UnsupportedOperationException("Audit rows are read by getAuditTableDetails");
	}
}
