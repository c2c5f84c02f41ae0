/*
 * Reads and writes treatment check schemes in table TREATMENTCHECKSCHEME. The statements built in
 * the constructor are handed back to create, store and loadInfo. These share bindColumns and
 * readColumns, so writing and reading use one column order. getCollection translates the criteria
 * through getDBColumnByProperty and runs the private select on the transaction's connection.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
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
 * The persistence delegate for {@link TreatmentCheckScheme} objects (table TREATMENTCHECKSCHEME).
 */
@Repository
public class PDTreatmentCheckScheme extends PersistenceDelegate<TreatmentCheckScheme> {

	/**
	 * Column 1 is the ID; the other five must stay in this order, which bindColumns, readColumns,
	 * CREATE and STORE all follow.
	 */
	private static final String SELECT = "select TREATMENTCHECKSCHEME_ID, ACTIVE, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from TREATMENTCHECKSCHEME";

	public PDTreatmentCheckScheme() {
		TABLENAME = "TREATMENTCHECKSCHEME";
		TABLENAME_ID = "TREATMENTCHECKSCHEME_ID";
		LOAD = SELECT + " where TREATMENTCHECKSCHEME_ID = ?";
		CREATE = "insert into TREATMENTCHECKSCHEME (TREATMENTCHECKSCHEME_ID, ACTIVE, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update TREATMENTCHECKSCHEME set ACTIVE = ?, CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTCHECKSCHEME_ID = ?";
		REMOVE = "delete from TREATMENTCHECKSCHEME where TREATMENTCHECKSCHEME_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, TreatmentCheckScheme obj, long sysUserID, int idx) throws SQLException {
		// The boolean is stored as the text Y or N.
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, TreatmentCheckScheme obj) throws SQLException {
		int idx = 2;
		// Only an exact Y reads as active; N, NULL or any other text reads as inactive.
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentCheckScheme obj, long sysUserID) throws Exception {
		// The fresh ID is set on the object before the insert runs, so the object carries it even
		// if execute then fails.
		long id = getTableNextID(Transaction.getConnection(), "TREATMENTCHECKSCHEME");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentCheckScheme obj, long sysUserID) throws Exception {
		// The five SET columns take indexes 1 to 5, and the returned 6 is the index of the where
		// clause's ID.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A zero update count means the scheme's row is gone; throwing keeps the store from
		// passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentCheckScheme obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("TREATMENTCHECKSCHEME " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The criteria property active_YN maps to the ACTIVE column; every other property maps to
		// null.
		switch (property) {
			case "active_YN": return "ACTIVE";
			default: return null;
		}
	}

	@Override
	public List<TreatmentCheckScheme> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria reach select only when they produced a where clause, so nothing is bound
		// into a statement without placeholders.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by TREATMENTCHECKSCHEME_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<TreatmentCheckScheme> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TreatmentCheckScheme> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Params are bound from index 1, the same positions criteria would use, so a call
			// passes one or the other.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				TreatmentCheckScheme obj = new TreatmentCheckScheme(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Loads the scheme's own columns. */
	public void loadOnlyInfo(TreatmentCheckScheme treatmentCheckScheme) throws ServerArchipelException {
		loadInfo(treatmentCheckScheme);
	}
}
