/*
 * Stores per-customer month calendars in CUSTOMERMONTH, where each row holds the start and end
 * date of one numbered month of one year. Besides the PersistenceDelegate contract (getCollection,
 * loadInfo, create, store), bulk methods work one year at a time. createMonthsPerYear replaces a
 * year with twelve rows built by CustomerMonth(year, month), updateMonthsPerYear rewrites the
 * dates of given months, and getMonthsPerYear reads them back ordered by month. Smaller queries
 * report whether any months exist, which years exist, and one month's start or end date. Every
 * method takes its connection from Transaction.getConnection, closes only its own statements and
 * result sets, and routes exceptions to ExceptionHandlerServer.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerMonth;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerMonth extends PersistenceDelegate<CustomerMonth> {

    /**
     * The SQL texts are assigned once to the inherited statement fields that the base class uses
     * for create, store, remove, load and locking.
     */
    public PDCustomerMonth() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * The year in each built object comes from the argument, not from the row; only MONTH,
     * STARTDATE and ENDDATE are read. A year with no rows gives an empty list.
     */
    public List<CustomerMonth> getMonthsPerYear(long customerID, int year) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CustomerMonth> al = null;
        try {
            // construct SQL statement
            String sqlStatement = "select MONTH, STARTDATE, ENDDATE from CUSTOMERMONTH where CUSTOMER_ID = ? and YEAR = ? order by MONTH ";
            // get the result set
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setInt(2, year);
            rs = stmt.executeQuery();
            // populate the coll collection
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                CustomerMonth customermonth = new CustomerMonth(year, rs.getInt(1), rs.getDate(2), rs.getDate(3));
                al.add(customermonth);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    /**
     * A null or empty list returns before any connection is requested, so no statement is
     * prepared.
     */
    public void updateMonthsPerYear(long customerID, List<CustomerMonth> months) throws ServerArchipelException {

        if ((months == null) || months.isEmpty()) {
            return;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // one timestamp shared by all updated months
        final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

        try {
            // SQL statement to update customer months
            String sqlStatement;

            sqlStatement = "update CUSTOMERMONTH "
                    + " set STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
                    + " where CUSTOMER_ID = ? and YEAR = ? and MONTH = ? ";

            // update each given month; the month ID holds the year
            stmt = con.prepareStatement(sqlStatement);
            Iterator<CustomerMonth> it = months.iterator();
            while (it.hasNext()) {
                CustomerMonth cm = it.next();
                // Bindings from the previous month are cleared so each execution uses only this
                // month's values.
                stmt.clearParameters();
                stmt.setDate(1, cm.getStartDate());
                stmt.setDate(2, cm.getEndDate());
                // Every month in the batch records the same user, taken from getSysUserID rather
                // than from the objects.
                stmt.setLong(3, getSysUserID());
                stmt.setTimestamp(4, timestamp);
                stmt.setLong(5, customerID);
                stmt.setInt(6, (int) cm.getID());
                stmt.setInt(7, cm.getMonth());
                // Each month is executed separately, and the update count is not checked, so a
                // month with no matching row is silently skipped.
                stmt.execute();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Deletes the customer's rows for the year first, so calling this twice still leaves exactly
     * twelve rows; any edited dates for that year are lost.
     */
    public void createMonthsPerYear(long customerID, int year) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // one timestamp shared by all created months
        final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

        try {
            // SQL to remove the existing months of the year
            stmt = con.prepareStatement("delete from CUSTOMERMONTH where CUSTOMER_ID = ? and YEAR = ?");
            stmt.setLong(1, customerID);
            stmt.setInt(2, year);
            stmt.execute();
            // The delete statement is closed before the variable is reused for the insert, because
            // the finally block closes only the last statement.
            stmt.close();

            String sqlStatement;

            sqlStatement = "insert into CUSTOMERMONTH(CUSTOMER_ID, YEAR, MONTH, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP)"
                    + " values (?, ?, ?, ?, ?, ?, ?) ";

            stmt = con.prepareStatement(sqlStatement);

            // Months run from 1 to 12; their start and end dates come from the CustomerMonth(year,
            // month) constructor, not from the database.
            for (int month = 1; month <= 12; month++) {
                CustomerMonth cm = new CustomerMonth(year, month);
                stmt.clearParameters();
                stmt.setLong(1, customerID);
                stmt.setInt(2, year);
                stmt.setInt(3, cm.getMonth());
                stmt.setDate(4, cm.getStartDate());
                stmt.setDate(5, cm.getEndDate());
                stmt.setLong(6, getSysUserID());
                stmt.setTimestamp(7, timestamp);
                stmt.execute();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // A failure while closing is passed to the handler as well, so it is not thrown out of
            // the finally block.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Returns a raw ArrayList filled with CustomerMonth objects, extending the base query with the
     * criteria's WHERE text as in the other delegates.
     */
    @Override
    public ArrayList
            getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // construct SQL statement
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // get the result set
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // populate the coll collection
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                // Column 1 is YEAR; it becomes the object ID. Column 2 (CUSTOMER_ID) is skipped by
                // starting index at 2 and stepping past it, so the next read takes column 3 as the month.
                long id = rs.getLong(1);
                int index = 2;
                ++index;
                // YEAR is narrowed to int and passed as the sole constructor argument; CUSTOMER_ID
                // is never stored on the object.
                CustomerMonth customermonth = new CustomerMonth((int) id);
                customermonth.setMonth(rs.getInt(index++));
                customermonth.setStartDate(rs.getDate(index++));
                customermonth.setEndDate(rs.getDate(index++));
                customermonth.setSystemUserID(rs.getLong(index++));
                customermonth.setTimestamp(rs.getTimestamp(index++));
                al.add(customermonth);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Binds the object's ID to LOAD's CUSTOMER_ID placeholder and reads only the first returned
     * row. The read starts at column 3, past YEAR and CUSTOMER_ID.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, CustomerMonth po) throws
            Exception {
        ResultSet rs = null;
        try {
            int index = 1;
            CustomerMonth customermonth = po;
            stmt.setLong(index++, customermonth.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            index = 3;
            customermonth.setMonth(rs.getInt(index++));
            customermonth.setStartDate(rs.getDate(index++));
            customermonth.setEndDate(rs.getDate(index++));
            customermonth.setSystemUserID(rs.getLong(index++));
            customermonth.setTimestamp(rs.getTimestamp(index++));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(CustomerMonth po) throws ServerArchipelException {
        CustomerMonth customermonth = po;
    }

    /**
     * On create, a fresh ID is taken from getTableNextID for CUSTOMERMONTH and set on the object
     * before it is bound first, followed by the month. A failure to get the ID is rethrown as
     * SQLException with the localized "msgFail_to_get_nextID" message. On store, the object's ID
     * is bound last for the WHERE clause. The method returns 0 for a store.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0L;
        int index = 1;
        CustomerMonth customermonth = (CustomerMonth) po;
        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "CUSTOMERMONTH");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            customermonth.setID(id);
            stmt.setLong(index++, customermonth.getID());
        }
        if (createOperation) {
            stmt.setInt(index++, customermonth.getMonth());
        }
        stmt.setDate(index++, customermonth.getStartDate());
        stmt.setDate(index++, customermonth.getEndDate());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // A store that changes no row raises SQLException with vendor code 1403, matching
        // loadInfo's missing-row case.
        if (!createOperation && (rows == 0)) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, CustomerMonth po, long sysUserID) throws
            Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, CustomerMonth po, long sysUserID) throws
            Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * "where 0=0" lets getCollection append " AND " plus the criteria text unconditionally.
     */
    private static String getSQLSelectAll() {
        return "select YEAR, CUSTOMER_ID, MONTH, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERMONTH where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return "select YEAR, CUSTOMER_ID, MONTH, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERMONTH where CUSTOMER_ID = ?";
    }

    private static String getSQLInsert() {
        return "insert into CUSTOMERMONTH (YEAR, CUSTOMER_ID, MONTH, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP ) values ( " + getParams(7) + " )";
    }

    private static String getSQLUpdate() {
        // The WHERE clause filters on CUSTOMER_ID alone, so every month row of that customer
        // receives the same values.
        return "update CUSTOMERMONTH set STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CUSTOMER_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CUSTOMERMONTH where CUSTOMER_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // Locks the customer's rows until the transaction ends and returns their last modifier and
        // timestamp.
        return "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERMONTH where CUSTOMER_ID = ? for update ";
    }

    /**
     * Reports true as soon as one row exists for the customer, in any year. It reports false when
     * there are none, or when an exception is handled without being rethrown.
     */
    public boolean areMonthsDefinedforCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // construct SQL statement
            String sqlStatement = "select MONTH, STARTDATE, ENDDATE from CUSTOMERMONTH where CUSTOMER_ID = ? ";
            // get the result set
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            //success only if first next will found any monthly definition
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * DISTINCT leaves one entry per year. Without ORDER BY, the years come back in whatever order
     * the database returns.
     */
    public List<Integer> getYears(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Integer> al = null;
        try {
            // construct SQL statement
            String sqlStatement = "select distinct YEAR from CUSTOMERMONTH where CUSTOMER_ID = ? ";
            // get the result set
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // populate the coll collection
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                int iYear = rs.getInt(1);
                al.add(iYear);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns null when the customer has no row for that year and month.
     */
    public Date getCustomerMonthStartDate(long customerID, int year, int month) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date startDate = null;
        try {
            // construct SQL statement
            String sqlStatement = "select STARTDATE from CUSTOMERMONTH where CUSTOMER_ID = ? and YEAR = ? and MONTH = ? ";
            // get the result set
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setInt(2, year);
            stmt.setInt(3, month);
            rs = stmt.executeQuery();
            // return the selected start date
            if (rs.next()) {
                startDate = rs.getDate(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return startDate;
    }

    /**
     * Same lookup as getCustomerMonthStartDate but reads ENDDATE; the result is null when the
     * month row does not exist.
     */
    public Date getCustomerMonthEndDate(long customerID, int year, int month) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date startDate = null;
        try {
            // construct SQL statement
            String sqlStatement = "select ENDDATE from CUSTOMERMONTH where CUSTOMER_ID = ? and YEAR = ? and MONTH = ? ";
            // get the result set
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setInt(2, year);
            stmt.setInt(3, month);
            rs = stmt.executeQuery();
            // return the selected end date
            if (rs.next()) {
                startDate = rs.getDate(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return startDate;
    }
}
