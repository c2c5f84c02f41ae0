/*
 * Manages the days on which a plant, stockroom, customer or customer's department does not do
 * business, and the close status of each day. create, store and loadInfo work on caller-prepared
 * statements from the constructor's templates. The finder methods build their own SQL and run it
 * through selectList, dates or queryLong, and each of these binds its values by position from
 * index 1. Customer-level rows have a customer and no department. Plant-level rows have a plant
 * and neither a customer nor a stockroom. The customer lookups add the plant of the customer's
 * default business unit.
 */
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
import obvatia.dto.billing.DTOCustomersHold;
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
        // Seven columns and getParams(7) must stay in step with the index sequence in create.
        this.CREATE = "insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, CLOSESTATUS, CUSTOMER_ID, DEPARTMENT_ID, NONBUSINESSDAY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
        this.LOAD = "select NONBUSINESSDAY_ID, CLOSESTATUS, CUSTOMER_ID, DEPARTMENT_ID, NONBUSINESSDAY, SYSTEMUSER_ID, TIMESTAMP from NONBUSINESSDAY where NONBUSINESSDAY_ID = ?";
        this.STORE = "update NONBUSINESSDAY set CLOSESTATUS = ?, CUSTOMER_ID = ?, DEPARTMENT_ID = ?, NONBUSINESSDAY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONBUSINESSDAY_ID = ?";
        this.REMOVE = "delete from NONBUSINESSDAY where NONBUSINESSDAY_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, NonBusinessDay obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "NONBUSINESSDAY");
        int index = 1;
        // The index runs from the ID at 1 through close status 2, customer 3, department 4, day 5
        // and user 6 to the timestamp at 7.
        stmt.setLong(index++, id);
        
        stmt.setInt(index++, obj.getCloseStatus());
        setRef(stmt, index++, obj.getCustomer());
        setRef(stmt, index++, obj.getDepartment());
        // A null day is written as NULL; otherwise only the date part is sent as java.sql.Date.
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
        // The six values take placeholders 1 to 6, so after this increment the ID takes 7, the
        // where clause of STORE.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // An update that touches no row means the ID is unknown, and it is raised as an
        // SQLException.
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
        // The statement is the caller's, so only the result set is closed in the finally block.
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
            // wasNull tells a NULL column apart from a stored 0; on NULL the reference is left as
            // it was, so a fresh object keeps no customer.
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
            // The where text follows the table name after a space, so an empty where selects every
            // row, and each value binds in order from index 1.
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
        // Only a null where, from null criteria or from getSQLWhere, falls back to selecting every
        // row.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<NonBusinessDay> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select NONBUSINESSDAY_ID, CLOSESTATUS, CUSTOMER_ID, DEPARTMENT_ID, NONBUSINESSDAY, SYSTEMUSER_ID, TIMESTAMP from NONBUSINESSDAY where " + sqlWhere);
            // The criteria bind their own parameters to the where clause they produced.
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
            // A null reference is written as a NUMERIC NULL, so the foreign key column stays empty
            // instead of holding 0.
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
                // Only the first column is read; the driver returns java.sql.Date here, which is
                // why the caller's cast holds.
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
    public List<java.sql.Date> getNonBusinessDaysForCustomerPlantAndDepartment(long customerID, long departmentID, int year) throws ServerArchipelException {
        List<java.sql.Date> days = new ArrayList<>();
        // Takes customer rows for all departments (no department) or for this department, plus the
        // plant rows of the plant of the customer's default business unit. distinct means a day
        // set at both levels comes back once. The parameters run year, customer, department,
        // customer, to match the placeholders.
        for (Date day : dates("select distinct NONBUSINESSDAY from NONBUSINESSDAY where extract(year from NONBUSINESSDAY) = ?"
                + " and ((CUSTOMER_ID = ? and (DEPARTMENT_ID is null or DEPARTMENT_ID = ?))"
                + " or (CUSTOMER_ID is null and STOCKROOM_ID is null and PLANT_ID = (select bu.PLANT_ID from CUSTOMER c, BUSINESSUNIT bu"
                + " where c.DEFAULTBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and c.CUSTOMER_ID = ?))) order by NONBUSINESSDAY",
                year, customerID, departmentID, customerID)) {
            days.add((java.sql.Date) day);
        }
        return days;
    }

    /** The close status of the customer on the date (0 when it is not closed). */
    public int getCloseStatusForCustomer(long customerID, Date date) throws ServerArchipelException {
        // With no row queryLong gives -1, and the return turns it into 0; a NULL status is read as
        // 0, and with several rows the first one counts. For example, no row gives 0, and a row
        // with status 2 gives 2.
        long status = queryLong("select CLOSESTATUS from NONBUSINESSDAY where CUSTOMER_ID = ? and DEPARTMENT_ID is null and NONBUSINESSDAY = ?",
                customerID, new java.sql.Date(date.getTime()));
        return status < 0 ? 0 : (int) status;
    }

    /** The days between the two dates on which the customer is closed. */
    public ArrayList<Date> getClosedDaysForCustomer(long customerID, Date startDate, Date endDate) throws ServerArchipelException {
        // Both dates must be non-null; between includes both end days, and only days with a close
        // status above 0 count.
        return new ArrayList<>(dates("select NONBUSINESSDAY from NONBUSINESSDAY where CUSTOMER_ID = ? and DEPARTMENT_ID is null and CLOSESTATUS > 0"
                + " and NONBUSINESSDAY between ? and ? order by NONBUSINESSDAY", customerID, new java.sql.Date(startDate.getTime()),
                new java.sql.Date(endDate.getTime())));
    }

    private static java.sql.Date day(java.util.Date date) {
        // Keeps null as null, so callers can pass an open date straight into a bind.
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    /**
     * Appended last, so the year must always be the last bound value.
     */
    private static final String OF_YEAR = " and extract(year from NONBUSINESSDAY) = ? order by NONBUSINESSDAY";

    /** The customer's own non-business days (for all its departments) of the year. */
    public List<NonBusinessDay> getCustomerCollection(long customerID, int year) throws ServerArchipelException {
        // Customer-level rows only; department and plant days are not included.
        return selectList("where CUSTOMER_ID = ? and DEPARTMENT_ID is null" + OF_YEAR, customerID, year);
    }

    public List<NonBusinessDay> getDepartmentCollection(long customerID, long departmentID, int year) throws ServerArchipelException {
        return selectList("where CUSTOMER_ID = ? and DEPARTMENT_ID = ?" + OF_YEAR, customerID, departmentID, year);
    }

    public List<NonBusinessDay> getPlantCollection(long plantID, int year) throws ServerArchipelException {
        // Plant-level rows must have neither a customer nor a stockroom, the same rule
        // isNonBusinessDay uses for level 1.
        return selectList("where PLANT_ID = ? and CUSTOMER_ID is null and STOCKROOM_ID is null" + OF_YEAR, plantID, year);
    }

    public List<NonBusinessDay> getStockroomCollection(long stockroomID, int year) throws ServerArchipelException {
        return selectList("where STOCKROOM_ID = ?" + OF_YEAR, stockroomID, year);
    }

    /** The customer's (department's, when > 0) non-business days between the dates (closeStatus >= 0: only those with that status). */
    public List<NonBusinessDay> getNonBusinessDaysForCustomer(long customerID, long departmentID, int closeStatus, java.util.Date fromDate, java.util.Date toDate)
            throws ServerArchipelException {
        // The SQL always has five placeholders, so the bind order never changes. With departmentID
        // 0 and closeStatus -1 it becomes "-1 = ?" bound to -1 and "-1 <> ?" bound to 0. Both
        // conditions are always true, and the query keeps only customer-level days between the
        // dates.
        return selectList("where CUSTOMER_ID = ? and " + (departmentID > 0 ? "DEPARTMENT_ID = ?" : "-1 = ? and DEPARTMENT_ID is null")
                + (closeStatus >= 0 ? " and CLOSESTATUS = ?" : " and -1 <> ?") + " and NONBUSINESSDAY between ? and ? order by NONBUSINESSDAY",
                customerID, departmentID > 0 ? departmentID : -1, closeStatus >= 0 ? closeStatus : 0, day(fromDate), day(toDate));
    }

    /** The customers of the route control's stops, each with whether it is on hold (closed) on the route's driving date. */
    public List<DTOCustomersHold> getCustomersHoldForCheckInScreen(long routeControlID) throws ServerArchipelException {
        List<DTOCustomersHold> result = new ArrayList<>();
        // The count subquery is above 0 only when the customer has a customer-level closed day
        // (status above 0) on the route control's driving date, and that becomes the hold flag.
        for (Object[] row : DbUtils.queryRows("select distinct c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME, rc.DRIVINGDATE, (select count(*) from NONBUSINESSDAY n"
                + " where n.CUSTOMER_ID = c.CUSTOMER_ID and n.DEPARTMENT_ID is null and n.NONBUSINESSDAY = rc.DRIVINGDATE and n.CLOSESTATUS > 0)"
                + " from STOP s, ROUTECONTROL rc, CUSTOMER c where s.ROUTECONTROL_ID = rc.ROUTECONTROL_ID and s.CUSTOMER_LINK_ID = c.CUSTOMER_ID"
                + " and rc.ROUTECONTROL_ID = ? order by c.CUSTOMERNUMBER", routeControlID)) {
            DTOCustomersHold hold = new DTOCustomersHold(DbUtils.asLong(row[0]), DbUtils.asLong(row[1]), (String) row[2], (java.util.Date) row[3],
                    DbUtils.asLong(row[4]) > 0);
            result.add(hold);
        }
        return result;
    }

    /** Puts the customers on hold (a closed day on the date) or takes them off it. */
    public void saveCustomersHold(List<DTOCustomersHold> lines) throws ServerArchipelException {
        for (DTOCustomersHold line : lines) {
            // The customer-level row for that date is always deleted first, so saving a hold twice
            // leaves one row and clearing a hold leaves none.
            DbUtils.update("delete from NONBUSINESSDAY where CUSTOMER_ID = ? and DEPARTMENT_ID is null and NONBUSINESSDAY = ?", line.getCustomerID(),
                    day(line.getDate()));
            if (line.isHold()) {
                NonBusinessDay nbd = new NonBusinessDay();
                nbd.setCustomer(new Customer(line.getCustomerID()));
                nbd.setNonBusinessDay(day(line.getDate()));
                // A hold is written as a customer-level day with close status 1, which the
                // closed-day queries count because they test for status above 0.
                nbd.setCloseStatus(1);
                create(nbd);
            }
        }
    }

    /**
     * True when deliveries are planned (route stops of routes driven then) on one of the days between the dates for the level's
     * owner: 1 plant, 2 customer, 3 department.
     */
    public boolean hasDeliveriesForNonBusinessDays(int level, long parentID, java.util.Date startDate, java.util.Date endDate) throws ServerArchipelException {
        // Level 1 matches by plant, level 2 by the stop's customer, and any other level takes the
        // customer of the department given as parentID.
        String owner = level == 1 ? "r.PLANT_ID = ?" : level == 2 ? "rs.CUSTOMER_ID = ?"
                : "rs.CUSTOMER_ID = (select CUSTOMER_ID from DEPARTMENT where DEPARTMENT_ID = ?)";
        // count(*) always returns one row, so -1 never appears here and the result is true only
        // for at least one active route stop driven between the dates.
        return queryLong("select count(*) from ROUTECONTROL rc, ROUTESTOP rs, ROUTE r where rc.ROUTE_ID = r.ROUTE_ID and rs.ROUTE_ID = r.ROUTE_ID"
                + " and rs.ACTIVE = 'Y' and " + owner + " and rc.DRIVINGDATE between ? and ?", parentID, day(startDate), day(endDate)) > 0;
    }

    public boolean isDateNonBusinessDateForCustomer(long customerID, java.util.Date date) throws ServerArchipelException {
        // Uses level 2, so the plant's days count for the customer as well.
        return isNonBusinessDay(2, customerID, date);
    }

    /** True when the date is a non-business day of the level's owner: 1 plant, 2 customer (itself or its plant), 3 department. */
    public boolean isNonBusinessDay(int level, long ownerID, java.util.Date date) throws ServerArchipelException {
        // Level 1 is the plant, level 3 the department, and every other level is treated as the
        // customer's own days.
        String owner = level == 1 ? "PLANT_ID = ? and CUSTOMER_ID is null and STOCKROOM_ID is null"
                : level == 3 ? "DEPARTMENT_ID = ?"
                : "(CUSTOMER_ID = ? and DEPARTMENT_ID is null)";
        boolean own = queryLong("select count(*) from NONBUSINESSDAY where " + owner + " and NONBUSINESSDAY = ?", ownerID, day(date)) > 0;
        // Only level 2 goes on to the plant check; levels 1 and 3 return their own result. For
        // example, a customer with no own row whose plant has that day closed gets true from the
        // second query.
        if (own || level != 2) {
            return own;
        }
        return queryLong("select count(*) from NONBUSINESSDAY n, CUSTOMER c, BUSINESSUNIT bu where c.DEFAULTBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID"
                + " and n.PLANT_ID = bu.PLANT_ID and n.CUSTOMER_ID is null and n.STOCKROOM_ID is null and c.CUSTOMER_ID = ? and n.NONBUSINESSDAY = ?",
                ownerID, day(date)) > 0;
    }

    /** Stores the non-business days by their flags: 'N' new, 'U' changed, 'D' deleted. */
    public void storeAllNonBusinessDays(List<NonBusinessDay> list) throws ServerArchipelException {
        for (NonBusinessDay nbd : list) {
            // The delete flag is checked first, so a deleted object without an ID is just skipped
            // and never written.
            if (nbd.getDbFlag() == 'D') {
                if (nbd.getID() > 0) {
                    remove(nbd.getID());
                }
            } else if (nbd.getDbFlag() == 'N' || nbd.getID() <= 0) {
                create(nbd);
            } else if (nbd.getDbFlag() == 'U') {
                store(nbd);
            }
        }
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        // -1 stands for no row, which callers have to tell apart from a real value of 0.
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
                // getLong turns a NULL into 0, so NULL and 0 look the same in the list.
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
