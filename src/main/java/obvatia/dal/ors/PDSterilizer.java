/*
 * Reads and writes sterilizers in table STERILIZER. create, store and loadInfo receive statements
 * prepared from the CREATE, STORE and LOAD strings set in the constructor. They share bindColumns
 * and readColumns, so the column order lives in one place. getCollection and getSterilizerByCode
 * go through the private select, which prepares its own statement on the transaction's connection.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.Sterilizer;
import obvatia.bl.plant.BusinessUnit;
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
 * The persistence delegate for {@link Sterilizer} objects (table STERILIZER).
 */
@Repository
public class PDSterilizer extends PersistenceDelegate<Sterilizer> {

	/**
	 * Column 1 is always the ID, and readColumns and bindColumns rely on the other five following
	 * in exactly this order.
	 */
	private static final String SELECT = "select STERILIZER_ID, BUSINESSUNIT_ID, CHARGENUMBERCOUNTER, CODE, SYSTEMUSER_ID, TIMESTAMP from STERILIZER";

	public PDSterilizer() {
		TABLENAME = "STERILIZER";
		TABLENAME_ID = "STERILIZER_ID";
		LOAD = SELECT + " where STERILIZER_ID = ?";
		CREATE = "insert into STERILIZER (STERILIZER_ID, BUSINESSUNIT_ID, CHARGENUMBERCOUNTER, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update STERILIZER set BUSINESSUNIT_ID = ?, CHARGENUMBERCOUNTER = ?, CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STERILIZER_ID = ?";
		REMOVE = "delete from STERILIZER where STERILIZER_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, Sterilizer obj, long sysUserID, int idx) throws SQLException {
		// A missing business unit is written as NULL, and readColumns maps NULL back to no
		// business unit, so the absence survives a round trip.
		if (obj.getBusinessUnit() != null) {
			stmt.setLong(idx++, obj.getBusinessUnit().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getChargeNumberCounter());
		stmt.setString(idx++, obj.getCode());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, Sterilizer obj) throws SQLException {
		// Starts at 2 because column 1, the ID, is read by select or is already on the object in
		// loadInfo.
		int idx = 2;
		long businessUnitID = rs.getLong(idx++);
		// getLong returns 0 for NULL, so wasNull is what tells a missing business unit apart from
		// one with ID 0.
		if (!rs.wasNull()) {
			obj.setBusinessUnit(new BusinessUnit(businessUnitID));
		}
		obj.setChargeNumberCounter(rs.getInt(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, Sterilizer obj, long sysUserID) throws Exception {
		// The new ID comes from getTableNextID and is set on the object before binding, so the
		// caller sees it on the object as well as in the return value.
		long id = getTableNextID(Transaction.getConnection(), "STERILIZER");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Sterilizer obj, long sysUserID) throws Exception {
		// Binding from index 1 fills the five SET placeholders and returns 6, which is the index
		// of the where clause's ID placeholder.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update count of zero means no sterilizer has this ID; the SQLException turns that
		// into a failure instead of a silent no-op.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Sterilizer obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("STERILIZER " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<Sterilizer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria are passed on only when they produced a where clause, so select never binds
		// criteria into a statement without placeholders.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by STERILIZER_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<Sterilizer> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Sterilizer> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Extra params are bound from index 1 as well, so a call passes either criteria or
			// params, never both.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Sterilizer obj = new Sterilizer(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer; if it returns, the rows read up to the
			// failure are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The sterilizer with the code; fails with NoDataFoundException when there is none. */
	public Sterilizer getSterilizerByCode(String code) throws ServerArchipelException {
		List<Sterilizer> sterilizers = select(SELECT + " where CODE = ?", null, code);
		if (sterilizers.isEmpty()) {
			throw new NoDataFoundException("Sterilizer " + code + " not found");
		}
		// If several sterilizers share the code, the first one the database returns wins, since
		// this query has no order by.
		return sterilizers.get(0);
	}
}
