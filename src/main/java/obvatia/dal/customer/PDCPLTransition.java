/*
 * Persists CPLTransition rows in the CPLTRANSITION table, each linking an old and a new
 * StandardDeliveryLine by their IDs. That pair of IDs is the key in every single-row statement,
 * and besides the key each row stores only the user ID and a timestamp. create and store share one
 * binding routine because the insert and update templates list their parameters in the same order.
 * getCollection appends criteria to a query that always has a WHERE clause.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CPLTransition;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCPLTransition extends PersistenceDelegate<CPLTransition> {

	public PDCPLTransition() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@Override
	public List<CPLTransition> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CPLTransition> al = null;

		try {
			// The base query ends in where 0=0, so criteria can be appended with AND without
			// checking for an existing WHERE.
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList<CPLTransition>(rs.getFetchSize());

			while (rs.next()) {
				int index = 1;
				CPLTransition cpltransition = new CPLTransition();
				// The delivery lines are built from their IDs alone; no other line data is read
				// here.
				cpltransition.setOldStandardDeliveryLine(new StandardDeliveryLine(rs.getLong(index++)));
				cpltransition.setNewStandardDeliveryLine(new StandardDeliveryLine(rs.getLong(index++)));
				cpltransition.setSystemUserID(rs.getLong(index++));
				cpltransition.setTimestamp(rs.getTimestamp(index++));
				al.add(cpltransition);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close failures go to the same handler, so an error while closing is not thrown
			// straight out of the finally block.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CPLTransition po) throws Exception {
		int index = 1;
		CPLTransition cpltransition = po;
		ResultSet rs = null;
		try {
			// Parameter order must match LOAD's WHERE clause: old line ID first, then new line ID.
			stmt.setLong(1, cpltransition.getOldStandardDeliveryLine().getID());
			stmt.setLong(2, cpltransition.getNewStandardDeliveryLine().getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}

			// LOAD selects only SYSTEMUSER_ID and TIMESTAMP, so reading starts at column 1 and the
			// key columns are not read back.
			cpltransition.setSystemUserID(rs.getLong(index++));
			cpltransition.setTimestamp(rs.getTimestamp(index++));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(CPLTransition po) throws ServerArchipelException {
		CPLTransition cpltransition = po;
	}

	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {

		long id = 0;
		int index = 1;
		CPLTransition cpltransition = (CPLTransition) po;

		// Both the insert and update templates put SYSTEMUSER_ID and TIMESTAMP first and the two
		// line IDs last, so this one sequence fits either statement.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		stmt.setLong(index++, cpltransition.getOldStandardDeliveryLine().getID());
		stmt.setLong(index++, cpltransition.getNewStandardDeliveryLine().getID());

		int rows = stmt.executeUpdate();
		// For store, zero matched rows means the pair has no row and raises an SQLException with
		// vendor code 1403; for create the row count is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, CPLTransition po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CPLTransition po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private static String getSQLSelectAll() {
		return " select OLDSTANDARDDELIVERYLINE_ID, NEWSTANDARDDELIVERYLINE_ID, SYSTEMUSER_ID, TIMESTAMP  from CPLTRANSITION  where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return " select SYSTEMUSER_ID, TIMESTAMP  from CPLTRANSITION  where OLDSTANDARDDELIVERYLINE_ID = ? and NEWSTANDARDDELIVERYLINE_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into CPLTRANSITION  (SYSTEMUSER_ID, TIMESTAMP, OLDSTANDARDDELIVERYLINE_ID, NEWSTANDARDDELIVERYLINE_ID )  values ( "
				+ getParams(4) + " )";
	}

	private static String getSQLUpdate() {
		return " update CPLTRANSITION  set  SYSTEMUSER_ID = ?, TIMESTAMP = ?  where OLDSTANDARDDELIVERYLINE_ID = ? and NEWSTANDARDDELIVERYLINE_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from CPLTRANSITION where OLDSTANDARDDELIVERYLINE_ID = ? and NEWSTANDARDDELIVERYLINE_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// The lock query takes the same two key parameters in the same order as LOAD, old line ID
		// then new line ID.
		return " select SYSTEMUSER_ID, TIMESTAMP from CPLTRANSITION where OLDSTANDARDDELIVERYLINE_ID = ? and NEWSTANDARDDELIVERYLINE_ID = ? for update ";
	}

}
