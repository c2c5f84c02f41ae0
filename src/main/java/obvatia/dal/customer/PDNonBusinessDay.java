package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of NonBusinessDay (table NONBUSINESSDAY). */
@Repository
public class PDNonBusinessDay extends PersistenceDelegate<NonBusinessDay> {

    public PDNonBusinessDay() {
        this.TABLENAME = "NONBUSINESSDAY";
        this.CREATE = "insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, CLOSESTATUS, CUSTOMER_ID, DEPARTMENT_ID, NONBUSINESSDAY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
        this.LOAD = "select NONBUSINESSDAY_ID, CLOSESTATUS, CUSTOMER_ID, DEPARTMENT_ID, NONBUSINESSDAY, SYSTEMUSER_ID, TIMESTAMP from NONBUSINESSDAY where NONBUSINESSDAY_ID = ?";
        this.STORE = "update NONBUSINESSDAY set CLOSESTATUS = ?, CUSTOMER_ID = ?, DEPARTMENT_ID = ?, NONBUSINESSDAY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONBUSINESSDAY_ID = ?";
        this.REMOVE = "delete from NONBUSINESSDAY where NONBUSINESSDAY_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, NonBusinessDay obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "NONBUSINESSDAY");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setInt(index++, obj.getCloseStatus());
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getDepartment());
        stmt.setDate(index++, obj.getNonBusinessDay() == null ? null : new java.sql.Date(obj.getNonBusinessDay().getTime()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, NonBusinessDay obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setInt(index++, obj.getCloseStatus());
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getDepartment());
        stmt.setDate(index++, obj.getNonBusinessDay() == null ? null : new java.sql.Date(obj.getNonBusinessDay().getTime()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, NonBusinessDay obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, NonBusinessDay obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setCloseStatus(rs.getInt(2));
            long customerID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            long departmentID = rs.getLong(4);
            if (!rs.wasNull()) {
                obj.setDepartment(new Department(departmentID));
            }
            obj.setNonBusinessDay(rs.getDate(5));
            obj.setSystemUserID(rs.getLong(6));
            obj.setTimestamp(rs.getTimestamp(7));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<NonBusinessDay> selectList(String where, Object... values) throws ServerArchipelException {
        List<NonBusinessDay> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select NONBUSINESSDAY_ID, CLOSESTATUS, CUSTOMER_ID, DEPARTMENT_ID, NONBUSINESSDAY, SYSTEMUSER_ID, TIMESTAMP from NONBUSINESSDAY " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                NonBusinessDay obj = new NonBusinessDay();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<NonBusinessDay> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<NonBusinessDay> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select NONBUSINESSDAY_ID, CLOSESTATUS, CUSTOMER_ID, DEPARTMENT_ID, NONBUSINESSDAY, SYSTEMUSER_ID, TIMESTAMP from NONBUSINESSDAY where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                NonBusinessDay obj = new NonBusinessDay();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }


    private List<Date> dates(String sql, Object... values) throws ServerArchipelException {
        List<Date> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getDate(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** The non-business days of the year for the customer: its own (for all departments or the department) and its plant's. */
    public List<Date> getNonBusinessDaysForCustomerPlantAndDepartment(long customerID, long departmentID, int year) throws ServerArchipelException {
        return dates("select distinct NONBUSINESSDAY from NONBUSINESSDAY where extract(year from NONBUSINESSDAY) = ?"
                + " and ((CUSTOMER_ID = ? and (DEPARTMENT_ID is null or DEPARTMENT_ID = ?))"
                + " or (CUSTOMER_ID is null and STOCKROOM_ID is null and PLANT_ID = (select bu.PLANT_ID from CUSTOMER c, BUSINESSUNIT bu"
                + " where c.DEFAULTBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and c.CUSTOMER_ID = ?))) order by NONBUSINESSDAY",
                year, customerID, departmentID, customerID);
    }

    /** The close status of the customer on the date (0 when it is not closed). */
    public int getCloseStatusForCustomer(long customerID, Date date) throws ServerArchipelException {
        long status = queryLong("select CLOSESTATUS from NONBUSINESSDAY where CUSTOMER_ID = ? and DEPARTMENT_ID is null and NONBUSINESSDAY = ?",
                customerID, new java.sql.Date(date.getTime()));
        return status < 0 ? 0 : (int) status;
    }

    /** The days between the two dates on which the customer is closed. */
    public ArrayList<Date> getClosedDaysForCustomer(long customerID, Date startDate, Date endDate) throws ServerArchipelException {
        return new ArrayList<>(dates("select NONBUSINESSDAY from NONBUSINESSDAY where CUSTOMER_ID = ? and DEPARTMENT_ID is null and CLOSESTATUS > 0"
                + " and NONBUSINESSDAY between ? and ? order by NONBUSINESSDAY", customerID, new java.sql.Date(startDate.getTime()),
                new java.sql.Date(endDate.getTime())));
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        return result.isEmpty() ? -1 : result.get(0);
    }

    /** Runs a select of one number column with the given values bound; the values of all rows (null read as 0). */
    protected List<Long> queryLongs(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
