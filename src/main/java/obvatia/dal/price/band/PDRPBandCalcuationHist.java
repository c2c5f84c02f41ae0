/*
 * Reads and writes rows of RPBANDCALCULATIONHIST as RPBandCalculationHist objects over JDBC. The
 * constructor fills the inherited statement strings. create and store both go through
 * createOrStore, which binds fields in the column order of the insert and update SQL.
 * getCollection and loadInfo read columns back in select order. Because every method works by
 * position, a column change must be made in the SQL text and in each binding or reading sequence
 * together. The customer link, the six revenue averages and the locked-until date may be SQL NULL,
 * which becomes null in Java.
 */
package obvatia.dal.price.band;

import obvatia.bl.customer.CustomerLink;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.band.RPBandCalculationHist;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRPBandCalcuationHist extends PersistenceDelegate<RPBandCalculationHist> {

	/**
	 * Each statement string is fixed once per instance; LOCK_AND_GET_UPD_INFO reads only the user
	 * and timestamp columns and takes a row lock through "for update".
	 */
	public PDRPBandCalcuationHist() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = "delete from RPBANDCALCULATIONHIST where RPBANDCALCULATIONHIST_ID = ?";
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RPBANDCALCULATIONHIST where RPBANDCALCULATIONHIST_ID = ? for update";
	}

	/**
	 * The criteria's where text is appended after the select's fixed "where 0 = 0", so it can
	 * always be joined with " AND ". Variables are bound only when a clause was produced. Any
	 * exception is passed to ExceptionHandlerServer.handle, and if that returns, the rows
	 * collected so far are returned.
	 */
	@Override
	public List<RPBandCalculationHist> getCollection(
			SelectionCriteria sc) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
        List<RPBandCalculationHist> list = new ArrayList<>();
        try {
            String sqlWhere;
            String sqlStatement = getSQLSelectAll();
            if((sqlWhere = getSQLWhere(sc)) != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if(sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                 // Columns are read by position from 1 in getSQLSelectAll order; the seventeenth
                 // column, TIMESTAMP, is read with index and no increment.
                 int index = 1;
                 RPBandCalculationHist rPBandCalculationHist = new RPBandCalculationHist(rs.getLong(index++));
                 rPBandCalculationHist.setGeneralPriceList(new GeneralPriceList(rs.getLong(index++)));
                 // getLong yields 0 for a NULL column, so wasNull, checked right after this read,
                 // is what tells a missing customer link from ID 0.
                 long customerLinkID = rs.getLong(index++);
                 rPBandCalculationHist.setCustomerLink(rs.wasNull() ? null : new CustomerLink(customerLinkID));
                 rPBandCalculationHist.setCalculationDate(rs.getDate(index++));
                 rPBandCalculationHist.setAverageRevenuePeriod1(getNullableDouble(rs, index++));
                 rPBandCalculationHist.setAverageRevenuePeriod2(getNullableDouble(rs, index++));
                 rPBandCalculationHist.setAverageRevenuePeriod3(getNullableDouble(rs, index++));
                 rPBandCalculationHist.setAverageRevenuePeriod4(getNullableDouble(rs, index++));
                 rPBandCalculationHist.setAverageRevenuePeriod5(getNullableDouble(rs, index++));
                 rPBandCalculationHist.setAverageRevenuePeriod6(getNullableDouble(rs, index++));
                 // Any value other than "Y", including NULL, reads as false.
                 rPBandCalculationHist.setManualChange("Y".equals(rs.getString(index++)));
                 rPBandCalculationHist.setCurrentBandCode(rs.getString(index++));
                 rPBandCalculationHist.setLockedUntilDate(rs.getDate(index++));
                 rPBandCalculationHist.setNewBandCode(rs.getString(index++));
                 // getInt gives 0 when NUMBEROFPERIODS is NULL, so a missing count and zero look
                 // the same.
                 rPBandCalculationHist.setNumberOfPeriods(rs.getInt(index++));
                 rPBandCalculationHist.setSystemUserID(rs.getLong(index++));
                 rPBandCalculationHist.setTimestamp(rs.getTimestamp(index));
                 list.add(rPBandCalculationHist);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
	}

	@Override
	public long create(
			PreparedStatement stmt,
			RPBandCalculationHist obj,
			long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(
			PreparedStatement stmt,
			RPBandCalculationHist obj,
			long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	/**
	 * Binding order decides correctness. On create, the ID takes parameter 1 and the 16 column
	 * values follow, 17 in all. On update, the 16 values fill the set list and the ID is bound
	 * last, as parameter 17, for the where clause. The ID is returned in both cases.
	 */
	public long createOrStore(
            PreparedStatement stmt,
			RPBandCalculationHist rPBandCalculationHist,
			long sysUserID,
			boolean createOperation) throws SQLException {
		int index = 1;
		if(createOperation) {
			try {
				// The new ID is stored on the object before binding, so the object, the inserted
				// row and the return value agree; a failure is rethrown as SQLException with a
				// localized message.
				rPBandCalculationHist.setID(getTableNextID("RPBANDCALCULATIONHIST"));
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			stmt.setLong(index++, rPBandCalculationHist.getID());
		}
		// A general price list is required here; a null one ends in a NullPointerException before
		// any update runs.
		stmt.setLong(index++, rPBandCalculationHist.getGeneralPriceList().getID());

		if(rPBandCalculationHist.getCustomerLink() != null) {
			stmt.setLong(index++, rPBandCalculationHist.getCustomerLink().getID());
		}
		else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setDate(index++, rPBandCalculationHist.getCalculationDate());

		if(rPBandCalculationHist.getAverageRevenuePeriod1() != null) {
			stmt.setDouble(index++, rPBandCalculationHist.getAverageRevenuePeriod1());
		}
		else {
			stmt.setNull(index++, Types.DOUBLE);
		}
		if(rPBandCalculationHist.getAverageRevenuePeriod2() != null) {
			stmt.setDouble(index++, rPBandCalculationHist.getAverageRevenuePeriod2());
		}
		else {
			stmt.setNull(index++, Types.DOUBLE);
		}
		if(rPBandCalculationHist.getAverageRevenuePeriod3() != null) {
			stmt.setDouble(index++, rPBandCalculationHist.getAverageRevenuePeriod3());
		}
		else {
			stmt.setNull(index++, Types.DOUBLE);
		}
		if(rPBandCalculationHist.getAverageRevenuePeriod4() != null) {
			stmt.setDouble(index++, rPBandCalculationHist.getAverageRevenuePeriod4());
		}
		else {
			stmt.setNull(index++, Types.DOUBLE);
		}
		if(rPBandCalculationHist.getAverageRevenuePeriod5() != null) {
			stmt.setDouble(index++, rPBandCalculationHist.getAverageRevenuePeriod5());
		}
		else {
			stmt.setNull(index++, Types.DOUBLE);
		}
		if(rPBandCalculationHist.getAverageRevenuePeriod6() != null) {
			stmt.setDouble(index++, rPBandCalculationHist.getAverageRevenuePeriod6());
		}
		else {
			stmt.setNull(index++, Types.DOUBLE);
		}
		// Stored as the one-letter flags "Y" or "N", matching what the readers test for.
		stmt.setString(index++, rPBandCalculationHist.isManualChange() ? "Y" : "N");
		stmt.setString(index++, rPBandCalculationHist.getCurrentBandCode());
		if(rPBandCalculationHist.getLockedUntilDate() != null) {
			stmt.setDate(index++, rPBandCalculationHist.getLockedUntilDate());
		}
		else {
			stmt.setNull(index++, Types.DATE);
		}

		stmt.setString(index++, rPBandCalculationHist.getNewBandCode());
		stmt.setInt(index++, rPBandCalculationHist.getNumberOfPeriods());

		// The audit user and time are always taken from the arguments and the current local clock,
		// never from the object, so each create or store stamps them afresh.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		// Only on update does the ID go last; on create it was already bound first.
		if(!createOperation) {
			stmt.setLong(index, rPBandCalculationHist.getID());
		}

		int rows = stmt.executeUpdate();
		// Zero affected rows on update means no row matched the ID. It is raised with vendor code
		// 1403, the same code loadInfo uses when no row is found.
		if(!createOperation && rows == 0) {
			// 1403: record deleted or modified by another user
			throw new SQLException("", "", 1403);
		}
		return rPBandCalculationHist.getID();
	}

	/**
	 * The ID is bound to parameter 1, and the same index then goes on to read result columns from
	 * 2. This skips the ID column, which the object already holds. Exceptions propagate to the
	 * caller here, and only the result set is closed, since the statement comes from the caller.
	 */
	@Override
	public void loadInfo(
			PreparedStatement stmt,
			RPBandCalculationHist rPBandCalculationHist) throws Exception {
		ResultSet rs = null;
        try {
            int index = 1;
            stmt.setLong(index++, rPBandCalculationHist.getID());
            rs = stmt.executeQuery();
            // No matching row is reported as SQLException code 1403 rather than leaving the object
            // unchanged.
            if(!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            rPBandCalculationHist.setGeneralPriceList(new GeneralPriceList(rs.getLong(index++)));
            long customerLinkID = rs.getLong(index++);
            rPBandCalculationHist.setCustomerLink(rs.wasNull() ? null : new CustomerLink(customerLinkID));
            rPBandCalculationHist.setCalculationDate(rs.getDate(index++));
            rPBandCalculationHist.setAverageRevenuePeriod1(getNullableDouble(rs, index++));
            rPBandCalculationHist.setAverageRevenuePeriod2(getNullableDouble(rs, index++));
            rPBandCalculationHist.setAverageRevenuePeriod3(getNullableDouble(rs, index++));
            rPBandCalculationHist.setAverageRevenuePeriod4(getNullableDouble(rs, index++));
            rPBandCalculationHist.setAverageRevenuePeriod5(getNullableDouble(rs, index++));
            rPBandCalculationHist.setAverageRevenuePeriod6(getNullableDouble(rs, index++));
            rPBandCalculationHist.setManualChange("Y".equals(rs.getString(index++)));
            rPBandCalculationHist.setCurrentBandCode(rs.getString(index++));
            rPBandCalculationHist.setLockedUntilDate(rs.getDate(index++));
            rPBandCalculationHist.setNewBandCode(rs.getString(index++));
            rPBandCalculationHist.setNumberOfPeriods(rs.getInt(index++));
            rPBandCalculationHist.setSystemUserID(rs.getLong(index++));
            rPBandCalculationHist.setTimestamp(rs.getTimestamp(index));
        } finally {
            DbUtils.close(rs);
        }
	}

	/**
	 * getDouble returns 0.0 for NULL, so wasNull must be asked right after that read for a NULL
	 * column to come back as null.
	 */
	private static Double getNullableDouble(ResultSet rs, int index) throws SQLException {
		double value = rs.getDouble(index);
		return rs.wasNull() ? null : value;
	}

	/**
	 * "where 0 = 0" is always true and exists only so getCollection can add conditions with " AND
	 * ".
	 */
	private static String getSQLSelectAll() {
		return "select RPBANDCALCULATIONHIST_ID,\n" +
				"\t\t\t GENERALPRICELIST_ID,\n" +
				"\t\t\t CUSTOMER_LINK_ID,\n" +
				"\t\t\t CALCULATIONDATE,\n" +
				"\t\t\t AVERAGEREVENUEPERIOD1,\n" +
				"\t\t\t AVERAGEREVENUEPERIOD2,\n" +
				"\t\t\t AVERAGEREVENUEPERIOD3,\n" +
				"\t\t\t AVERAGEREVENUEPERIOD4,\n" +
				"\t\t\t AVERAGEREVENUEPERIOD5,\n" +
				"\t\t\t AVERAGEREVENUEPERIOD6,\n" +
				"\t\t\t MANUALCHANGE,\n" +
				"\t\t\t CURRENTBANDCODE,\n" +
				"\t\t\t LOCKEDUNTILLDATE,\n" +
				"\t\t\t NEWBANDCODE,\n" +
				"\t\t\t NUMBEROFPERIODS,\n" +
				"\t\t\t SYSTEMUSER_ID,\n" +
				"\t\t\t TIMESTAMP\n" +
				"  from RPBANDCALCULATIONHIST\n" +
				" where 0 = 0\n";
	}

	/**
	 * The column list matches getSQLSelectAll, so loadInfo and getCollection can share the same
	 * positional reading order.
	 */
	private static String getSQLSelectOneRecord() {
		return "select RPBANDCALCULATIONHIST_ID, GENERALPRICELIST_ID, CUSTOMER_LINK_ID, CALCULATIONDATE,\n" +
				"AVERAGEREVENUEPERIOD1, AVERAGEREVENUEPERIOD2, AVERAGEREVENUEPERIOD3, AVERAGEREVENUEPERIOD4, AVERAGEREVENUEPERIOD5, AVERAGEREVENUEPERIOD6,\n" +
				"MANUALCHANGE, CURRENTBANDCODE, LOCKEDUNTILLDATE, NEWBANDCODE, NUMBEROFPERIODS, SYSTEMUSER_ID, TIMESTAMP\n" +
				"from RPBANDCALCULATIONHIST\n" +
				"where RPBANDCALCULATIONHIST_ID = ?";
	}

	/**
	 * The 17 passed to getParams matches the 17 listed columns and the 17 values createOrStore
	 * binds when creating.
	 */
	private static String getSQLInsert() {
		return "insert into RPBANDCALCULATIONHIST\n" +
			   "(RPBANDCALCULATIONHIST_ID, GENERALPRICELIST_ID, CUSTOMER_LINK_ID, CALCULATIONDATE, AVERAGEREVENUEPERIOD1, AVERAGEREVENUEPERIOD2,  AVERAGEREVENUEPERIOD3, AVERAGEREVENUEPERIOD4, AVERAGEREVENUEPERIOD5, AVERAGEREVENUEPERIOD6,MANUALCHANGE, CURRENTBANDCODE, LOCKEDUNTILLDATE, NEWBANDCODE, NUMBEROFPERIODS, SYSTEMUSER_ID, TIMESTAMP)\n" +
			   "values ( " + getParams(17) + " )";
	}

	/**
	 * The ID is the last placeholder, matching createOrStore binding it after the timestamp when
	 * not creating.
	 */
	private static String getSQLUpdate() {
		return "update RPBANDCALCULATIONHIST\n" +
			   "set GENERALPRICELIST_ID = ?, CUSTOMER_LINK_ID = ?, CALCULATIONDATE = ?, AVERAGEREVENUEPERIOD1 = ?, AVERAGEREVENUEPERIOD2 = ?, AVERAGEREVENUEPERIOD3 = ?, AVERAGEREVENUEPERIOD4 = ?, AVERAGEREVENUEPERIOD5 = ?, AVERAGEREVENUEPERIOD6 = ?, MANUALCHANGE = ?, CURRENTBANDCODE = ?, LOCKEDUNTILLDATE = ?, NEWBANDCODE = ?, NUMBEROFPERIODS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
			   "where RPBANDCALCULATIONHIST_ID = ?";
	}
}
