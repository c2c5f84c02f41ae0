/*
 * Stores and reads the parameter rows of report runs; store and load key them by the pair
 * REPORTPARAM_ID and REPORTRUN_ID. getNewReportRunID draws a run id from the SEQ_REPORTRUN
 * sequence. The caller sets that run id and the object id on each ReportParam before create, which
 * generates no id of its own. bind and read share the twenty columns after REPORTPARAM_ID in
 * COLUMNS order, so the insert, the update, bind and read must change together. Criteria can
 * filter only on the run id, and cleanUpReportParam deletes rows by the TIMESTAMP that bind
 * writes.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ReportParam;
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
 * Persistence for REPORTPARAM rows: the parameters of a report run, which the report server reads
 * by the run's id; each row's REPORTPARAM_ID is the key of the reported object (a customer, order,
 * note ...), so it repeats across runs. Rows older than a day are cleaned up.
 */
@Repository
public class PDReportParam extends PersistenceDelegate<ReportParam> {

	/**
	 * These columns carry no table alias. The order is the one bind and read rely on, with
	 * REPORTPARAM_ID first.
	 */
	private static final String COLUMNS = "REPORTPARAM_ID, REPORTRUN_ID, DESCRIPTION, STRINGVALUE, STRINGVALUE1, STRINGVALUE2, STRINGVALUE3, "
			+ "NUMBERVALUE, NUMBER1VALUE, NUMBER2VALUE, NUMBER3VALUE, NUMBER4VALUE, NUMBER5VALUE, NUMBER6VALUE, NUMBER7VALUE, NUMBER8VALUE, "
			+ "NUMBER9VALUE, DATEVALUE1, COPYNUMBER, SYSTEMUSER_ID, TIMESTAMP";

	public PDReportParam() {
		// Twenty-one placeholders: the id plus the twenty values from bind.
		CREATE = "insert into REPORTPARAM (" + COLUMNS + ") values (" + getParams(21) + ")";
		STORE = "update REPORTPARAM set REPORTRUN_ID = ?, DESCRIPTION = ?, STRINGVALUE = ?, STRINGVALUE1 = ?, STRINGVALUE2 = ?, "
				+ "STRINGVALUE3 = ?, NUMBERVALUE = ?, NUMBER1VALUE = ?, NUMBER2VALUE = ?, NUMBER3VALUE = ?, NUMBER4VALUE = ?, "
				+ "NUMBER5VALUE = ?, NUMBER6VALUE = ?, NUMBER7VALUE = ?, NUMBER8VALUE = ?, NUMBER9VALUE = ?, DATEVALUE1 = ?, "
				+ "COPYNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REPORTPARAM_ID = ? and REPORTRUN_ID = ?";
		LOAD = "select " + COLUMNS + " from REPORTPARAM where REPORTPARAM_ID = ? and REPORTRUN_ID = ?";
		// Deletes by REPORTPARAM_ID alone, which matches that id in every run.
		REMOVE = "delete from REPORTPARAM where REPORTPARAM_ID = ?";
	}

	/** A new report run id. */
	public long getNewReportRunID() throws ServerArchipelException {
		try {
			// If the handler returns instead of throwing, -1 is returned in place of a run id.
			return getSequenceNextVal(Transaction.getConnection(), "SEQ_REPORTRUN");
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		}
	}

	@Override
	public long create(PreparedStatement stmt, ReportParam po, long sysUserID) throws Exception {
		// The id comes from the object, not a generator, so it must be set before create; the same
		// id may already exist under other run ids.
		stmt.setLong(1, po.getID());
		// bind fills placeholders 2 to 21.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ReportParam po, long sysUserID) throws Exception {
		// bind fills the twenty SET values from 1 and returns 21. The where clause then takes
		// REPORTPARAM_ID at 21 and REPORTRUN_ID at 22.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		stmt.setLong(index + 1, po.getReportRunID());
		// If no row has this id and run id pair, it is raised as an SQLException with vendor code
		// 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, ReportParam po, long sysUserID) throws SQLException {
		stmt.setLong(index++, po.getReportRunID());
		stmt.setString(index++, po.getDescription());
		stmt.setString(index++, po.getStringValue());
		stmt.setString(index++, po.getStringValue1());
		stmt.setString(index++, po.getStringValue2());
		stmt.setString(index++, po.getStringValue3());
		// Numbers are bound with setDouble and read back with getDouble, which returns 0 for SQL
		// NULL.
		stmt.setDouble(index++, po.getNumberValue());
		stmt.setDouble(index++, po.getNumber1Value());
		stmt.setDouble(index++, po.getNumber2Value());
		stmt.setDouble(index++, po.getNumber3Value());
		stmt.setDouble(index++, po.getNumber4Value());
		stmt.setDouble(index++, po.getNumber5Value());
		stmt.setDouble(index++, po.getNumber6Value());
		stmt.setDouble(index++, po.getNumber7Value());
		stmt.setDouble(index++, po.getNumber8Value());
		stmt.setDouble(index++, po.getNumber9Value());
		stmt.setDate(index++, po.getDateValue1());
		stmt.setInt(index++, po.getCopyNumber());
		stmt.setLong(index++, sysUserID);
		// Every create and store resets TIMESTAMP to now, which restarts the one-day window of
		// cleanUpReportParam.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReportParam po) throws Exception {
		// Both key parts must be set on the object. The LOAD query's placeholders are the id, then
		// the run id.
		stmt.setLong(1, po.getID());
		stmt.setLong(2, po.getReportRunID());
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

	private static void read(ResultSet rs, ReportParam po) throws SQLException {
		// Column 1 is the id, which is already on the object or passed to its constructor.
		int index = 2;
		po.setReportRunID(rs.getLong(index++));
		po.setDescription(rs.getString(index++));
		po.setStringValue(rs.getString(index++));
		po.setStringValue1(rs.getString(index++));
		po.setStringValue2(rs.getString(index++));
		po.setStringValue3(rs.getString(index++));
		po.setNumberValue(rs.getDouble(index++));
		po.setNumber1Value(rs.getDouble(index++));
		po.setNumber2Value(rs.getDouble(index++));
		po.setNumber3Value(rs.getDouble(index++));
		po.setNumber4Value(rs.getDouble(index++));
		po.setNumber5Value(rs.getDouble(index++));
		po.setNumber6Value(rs.getDouble(index++));
		po.setNumber7Value(rs.getDouble(index++));
		po.setNumber8Value(rs.getDouble(index++));
		po.setNumber9Value(rs.getDouble(index++));
		po.setDateValue1(rs.getDate(index++));
		po.setCopyNumber(rs.getInt(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<ReportParam> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<ReportParam> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The "0=0" lets andWhere append " and ..." whether or not the criteria add a
			// condition.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from REPORTPARAM where 0=0 " + andWhere(sc)
					+ " order by REPORTPARAM_ID");
			// The criteria's values fill the placeholders that andWhere added.
			doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ReportParam rp = new ReportParam(rs.getLong(1));
				read(rs, rp);
				list.add(rp);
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
		// Only the run id, given by property name or column name, can be filtered on. Any other
		// property throws IllegalArgumentException, so criteria here select the parameters of one
		// run.
		if ("reportRunID".equals(property) || "REPORTRUN_ID".equals(property)) return "REPORTRUN_ID";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/** Removes the parameters of report runs made more than a day ago. */
	public void cleanUpReportParam() throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("delete from REPORTPARAM where TIMESTAMP < ?");
			// The cut-off is one calendar day before the server's current local time. A row
			// stamped at 10:00 the previous day is deleted by a run at 10:01.
			stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now().minusDays(1)));
			stmt.executeUpdate();
		} catch (Exception e) {
			// If the handler returns instead of throwing, the caller gets no error.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The criteria's conditions, to append to a query's where clause. */
	private String andWhere(SelectionCriteria sc) {
		String where = getSQLWhere(sc);
		// A null where gives an empty string; otherwise the conditions are wrapped as " and ... ".
		return where == null ? "" : " and " + where + " ";
	}
}
