/*
 * Keeps the rows of CUSTOMERDELIVERYSCHEME, each tying a customer to a day with an active flag,
 * and runs the delivery queries built on that table and on CUSTOMERDELIVERYDAY,
 * DEPARTMENTDELIVERYDAY, STOP and ROUTECONTROL. The generic create, store and loadInfo path covers
 * only the customer, active flag, day and audit columns. DELIVERYSCHEME_ID, TYPEOFMERCHADISE and
 * DATEACTIVE are written only by storeCustomerDeliverySchemes and storeDeliveryDays. Many methods
 * fetch a list of ids through queryLongs and then load each one as a DeliveryScheme or Day via
 * schemes() and days(), with one load per id. Week filtering of schemes lives in isActiveOn.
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
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerDeliveryScheme (table CUSTOMERDELIVERYSCHEME). */
@Repository
public class PDCustomerDeliveryScheme extends PersistenceDelegate<CustomerDeliveryScheme> {

    public PDCustomerDeliveryScheme() {
        this.TABLENAME = "CUSTOMERDELIVERYSCHEME";
        // The six placeholders follow the order in which create binds them: id, customer, active
        // flag, day, system user and timestamp. DELIVERYSCHEME_ID is not among them.
        this.CREATE = "insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, ACTIVE, DAY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
        this.LOAD = "select CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, ACTIVE, DAY_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDELIVERYSCHEME where CUSTOMERDELIVERYSCHEME_ID = ?";
        // The key comes sixth, after the five columns that store binds first.
        this.STORE = "update CUSTOMERDELIVERYSCHEME set CUSTOMER_ID = ?, ACTIVE = ?, DAY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERDELIVERYSCHEME_ID = ?";
        this.REMOVE = "delete from CUSTOMERDELIVERYSCHEME where CUSTOMERDELIVERYSCHEME_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerDeliveryScheme obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERDELIVERYSCHEME");
        int index = 1;
        stmt.setLong(index++, id);
        
        // setRef binds NULL for an absent customer or day, and the flag is stored as "Y" or "N".
        setRef(stmt, index++, obj.getCustomer());
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        setRef(stmt, index++, obj.getDay());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the last parameter, 6, so the index is not advanced.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerDeliveryScheme obj, long sysUserID) throws Exception {
        int index = 1;
        
        setRef(stmt, index++, obj.getCustomer());
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        setRef(stmt, index++, obj.getDay());
        stmt.setLong(index++, sysUserID);
        // The index is advanced here because the key follows at 6.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            // No updated row is reported as an SQLException with vendor code 1403.
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerDeliveryScheme obj) throws Exception {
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
    protected void readRow(ResultSet rs, CustomerDeliveryScheme obj) throws SQLException {
            obj.setID(rs.getLong(1));
            long customerID = rs.getLong(2);
            // wasNull keeps SQL NULL apart from 0, so a NULL customer leaves the field as it was
            // instead of setting a Customer with id 0.
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            // Anything other than "Y", null included, reads as inactive.
            obj.setActive("Y".equals(rs.getString(3)));
            long dayID = rs.getLong(4);
            // The day follows the same NULL rule as the customer.
            if (!rs.wasNull()) {
                obj.setDay(new Day(dayID));
            }
            obj.setSystemUserID(rs.getLong(5));
            obj.setTimestamp(rs.getTimestamp(6));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerDeliveryScheme> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerDeliveryScheme> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The clause is appended after a space as given, so callers pass "where ..." or the
            // empty string. The values bind from parameter 1 in order, as loadAll relies on.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, ACTIVE, DAY_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDELIVERYSCHEME " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerDeliveryScheme obj = new CustomerDeliveryScheme();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Errors go to ExceptionHandlerServer.handle, and if it returns, the rows read so far
            // are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CustomerDeliveryScheme> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            // Without criteria, or when they give no clause, every row is read.
            return selectList("");
        }
        List<CustomerDeliveryScheme> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, ACTIVE, DAY_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDELIVERYSCHEME where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerDeliveryScheme obj = new CustomerDeliveryScheme();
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
            // NUMERIC is the declared type of the NULL that is bound for a missing reference.
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }


    /**
     * Inactivates the active delivery scheme days of the plant's customers that are no longer active and gives them for the
     * log: one row each, as a Customer carrying the scheme id (contract weeks left), the scheme code (extra name 1) and the day
     * number (interface id). The plant's US delivery days setting is handed on by the caller.
     */
    public List<Customer> getCustomerDeliveryDaysForLogForProcessInactivateCustDS(long plantID, boolean usDeliveryDays) throws ServerArchipelException {
        List<Customer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Picks the active scheme rows of customers whose default business unit belongs to the
            // plant and who are inactive or past their inactive date. The rows are ordered by
            // customer number, scheme and day number, so the log reads in that order.
            stmt = Transaction.getConnection().prepareStatement("select c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME, cds.DELIVERYSCHEME_ID, ds.CODE, d.DAYNUMBER,"
                    + " cds.CUSTOMERDELIVERYSCHEME_ID from CUSTOMER c, CUSTOMERDELIVERYSCHEME cds, DELIVERYSCHEME ds, DAY d, BUSINESSUNIT bu"
                    + " where cds.CUSTOMER_ID = c.CUSTOMER_ID and cds.DELIVERYSCHEME_ID = ds.DELIVERYSCHEME_ID and cds.DAY_ID = d.DAY_ID"
                    + " and c.DEFAULTBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bu.PLANT_ID = ? and cds.ACTIVE = 'Y'"
                    + " and (c.ACTIVE = 'N' or c.DATEINACTIVE < current_date)"
                    + " order by c.CUSTOMERNUMBER, cds.DELIVERYSCHEME_ID, d.DAYNUMBER");
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The three-argument Customer takes the id, customer number and name from the
                // first three columns.
                Customer customer = new Customer(rs.getLong(1), rs.getLong(2), rs.getString(3));
                customer.setContractWeeksLeft(rs.getLong(4));
                customer.setExtraname1(rs.getString(5));
                customer.setCustInterfaceID(rs.getLong(6));
                result.add(customer);
                // Each row is inactivated by its own update by CUSTOMERDELIVERYSCHEME_ID, while
                // the select's result set is still open and only after the row was added to the
                // list. An error ends the loop, and the rows gathered so far are returned if the
                // handler returns.
                DbUtils.update("update CUSTOMERDELIVERYSCHEME set ACTIVE = 'N' where CUSTOMERDELIVERYSCHEME_ID = ?", rs.getLong(7));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** True when the customer has a delivery scheme of billing type on the day number. */
    public boolean isBillingDayForCustomer(long customerID, int dayNumber) throws ServerArchipelException {
        // count(*) always gives one row, so queryLong's -1 fallback cannot occur here. One row
        // with DELIVERYTYPE 'B' on a day with that number is enough to return true.
        return queryLong("select count(*) from CUSTOMERDELIVERYDAY cdd, DAY d where cdd.DAY_ID = d.DAY_ID and cdd.CUSTOMER_ID = ?"
                + " and d.DAYNUMBER = ? and cdd.DELIVERYTYPE = 'B'", customerID, dayNumber) > 0;
    }

    /** The customer's delivery schemes (only the active ones when asked). */
    public List<CustomerDeliveryScheme> loadAll(long customerID, boolean onlyActive) throws ServerArchipelException {
        // Rows come ordered by DAY_ID, and only the customer id is bound.
        return selectList("where CUSTOMER_ID = ?" + (onlyActive ? " and ACTIVE = 'Y'" : "") + " order by DAY_ID", customerID);
    }

    public boolean isCustomerDeliverySchemeDefined(long customerID, long deliverySchemeID) throws ServerArchipelException {
        // This counts the rows for the pair whatever their active flag or day.
        return queryLong("select count(*) from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ?", customerID, deliverySchemeID) > 0;
    }

    private static java.sql.Date day(Date date) {
        // Keeps the exact instant of the java.util.Date as a java.sql.Date for binding. Null stays
        // null, so a missing date binds as NULL.
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    private List<DeliveryScheme> schemes(List<Long> ids) throws ServerArchipelException {
        List<DeliveryScheme> result = new ArrayList<>();
        for (long id : ids) {
            DeliveryScheme scheme = new DeliveryScheme(id);
            // One loadInfo runs per id through the delegate found for DeliveryScheme, so the list
            // keeps the order of the ids and each id costs one load.
            getPersistenceDelegateByPO(DeliveryScheme.class).loadInfo(scheme);
            result.add(scheme);
        }
        return result;
    }

    private List<Day> days(List<Long> ids) throws ServerArchipelException {
        List<Day> result = new ArrayList<>();
        for (long id : ids) {
            Day day = new Day(id);
            // Works like schemes(), with one loadInfo per Day id in the order given.
            getPersistenceDelegateByPO(Day.class).loadInfo(day);
            result.add(day);
        }
        return result;
    }

    /**
     * Removes the delivery days of the customer (and of its departments) on which no active delivery scheme of the customer
     * delivers any more.
     */
    public void cleanCustomerAndDepartmentDeliveryDays(long customerID) throws ServerArchipelException {
        // The subquery is used in both deletes, so each binds the customer id twice, once for the
        // outer filter and once for the subquery. Inactive scheme rows do not keep a day.
        String kept = "(select DAY_ID from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and ACTIVE = 'Y')";
        DbUtils.update("delete from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and DAY_ID not in " + kept, customerID, customerID);
        // Departments belong to the customer through DEPARTMENT.CUSTOMER_ID.
        DbUtils.update("delete from DEPARTMENTDELIVERYDAY where DEPARTMENT_ID in (select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ?)"
                + " and DAY_ID not in " + kept, customerID, customerID);
    }

    /** Deletes the customer's delivery schemes of the day whose ids are in the comma separated list. */
    public void deleteCustomerDeliverySchemesWithoutRouteStop(long customerID, long dayID, String deliverySchemeIDs) throws ServerArchipelException {
        // A null list deletes nothing. Pieces are split on commas, blanks are skipped and the rest
        // are trimmed, so "12, ,34" deletes schemes 12 and 34 with one statement each. A piece
        // that is not a number makes Long.parseLong throw, which is not caught here, after the
        // earlier ids were already deleted.
        for (String id : deliverySchemeIDs == null ? new String[0] : deliverySchemeIDs.split(",")) {
            if (!id.isBlank()) {
                DbUtils.update("delete from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYSCHEME_ID = ?", customerID, dayID,
                        Long.parseLong(id.trim()));
            }
        }
    }

    /**
     * True when the customer has a stop on a moved route: driven on the date (other: originally planned for the date) while the
     * route was planned for (other: moved to) another date.
     */
    public boolean existsDeliveryDayForMovedInRoute(long customerID, Date deliveryDate, boolean other) throws ServerArchipelException {
        // Only moved routes count, meaning ORIGINALDRIVINGDATE is set and differs from
        // DRIVINGDATE. The customer is matched through the stop's CUSTOMER_LINK_ID, and the date
        // is bound as a java.sql.Date through day().
        return queryLong("select count(*) from STOP s, ROUTECONTROL rc where s.ROUTECONTROL_ID = rc.ROUTECONTROL_ID and s.CUSTOMER_LINK_ID = ?"
                + " and rc.ORIGINALDRIVINGDATE is not null and rc.ORIGINALDRIVINGDATE <> rc.DRIVINGDATE and "
                + (other ? "rc.ORIGINALDRIVINGDATE = ?" : "rc.DRIVINGDATE = ?"), customerID, day(deliveryDate)) > 0;
    }

    /** True when another delivery scheme of the customer delivers the type of merchandise. */
    public boolean existsOtherSchemeWithDelivery(long customerID, long deliverySchemeID, int typeOfMerchandise) throws ServerArchipelException {
        // Any other scheme row counts, active or not, on any day.
        return queryLong("select count(*) from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DELIVERYSCHEME_ID <> ? and TYPEOFMERCHADISE = ?",
                customerID, deliverySchemeID, typeOfMerchandise) > 0;
    }

    /** The ids of the customer's delivery schemes that deliver the type of merchandise on the day. */
    public List<Long> getDeliverySchemes(long customerID, long dayID, int typeOfMerchandise) throws ServerArchipelException {
        // distinct keeps one id per scheme when the customer has it on the same day more than
        // once.
        return queryLongs("select distinct DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DAY_ID = ? and TYPEOFMERCHADISE = ?",
                customerID, dayID, typeOfMerchandise);
    }

    /** The customer's delivery schemes (only those active on the date when asked; a product list line's own schemes first when it is given). */
    public List<DeliveryScheme> getAllowedCustomerDeliverySchemes(long customerID, boolean loadRouteStops, Date deliveryDate, long plpcID,
            boolean onlyActiveCustomerDeliverySchemes) throws ServerArchipelException {
        // The active filter checks the row flag only. The ids come in ascending order, and each is
        // loaded before the week filter runs.
        List<DeliveryScheme> result = schemes(queryLongs("select distinct DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ?"
                + (onlyActiveCustomerDeliverySchemes ? " and ACTIVE = 'Y'" : "") + " order by DELIVERYSCHEME_ID", customerID));
        if (deliveryDate != null) {
            // Schemes that do not deliver in the week of the date are dropped after loading.
            result.removeIf(scheme -> !isActiveOn(scheme, deliveryDate));
        }
        return result;
    }

    /** True when the scheme delivers in the week of the date (every frequency weeks from its offset week). */
    static boolean isActiveOn(DeliveryScheme scheme, Date date) {
        // With frequency 2 and offset week 1, week 5 gives floorMod(4, 2) = 0 and delivers, while
        // week 6 gives 1 and does not. floorMod keeps the remainder non-negative when the week is
        // below the offset, so week 1 with offset 3 gives floorMod(-2, 2) = 0. A frequency of 0 or
        // 1 means every week and is caught before any division by zero.
        int week = obvatia.util.ABSDateUtils.getWeekNumber(day(date));
        return scheme.getFrequency() <= 1 || Math.floorMod(week - scheme.getOffsetWeek(), scheme.getFrequency()) == 0;
    }

    public List<DeliveryScheme> getCustomerDeliverySchemeForDay(long customerID, int dayID, boolean activeOnly) throws ServerArchipelException {
        // Scheme ids come in ascending order with one load each, and the active flag is checked
        // only when activeOnly is set.
        return schemes(queryLongs("select distinct DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DAY_ID = ?"
                + (activeOnly ? " and ACTIVE = 'Y'" : "") + " order by DELIVERYSCHEME_ID", customerID, dayID));
    }

    /** The customer's scheme of the day that delivers most often (the lowest frequency in weeks), null when there is none. */
    public DeliveryScheme getMaxFreqCustomerDeliverySchemeForDay(long customerID, int dayID) throws ServerArchipelException {
        // Rows are ordered by FREQUENCY ascending, with ties going to the lowest scheme id. Every
        // matching scheme is loaded, although only the first is returned.
        List<DeliveryScheme> list = schemes(queryLongs("select cds.DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME cds, DELIVERYSCHEME ds"
                + " where cds.DELIVERYSCHEME_ID = ds.DELIVERYSCHEME_ID and cds.CUSTOMER_ID = ? and cds.DAY_ID = ? and cds.ACTIVE = 'Y'"
                + " order by ds.FREQUENCY, ds.DELIVERYSCHEME_ID", customerID, dayID));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The delivery scheme with the customer's days of it (its id is the scheme's). */
    public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(long customerID, long deliverySchemeID) throws ServerArchipelException {
        CustomerDeliverySchemePerWeek perWeek = new CustomerDeliverySchemePerWeek(deliverySchemeID);
        // Only active rows give days, so a scheme whose rows are all inactive comes back with an
        // empty day list. Each day id is loaded.
        perWeek.setAllDays(days(queryLongs("select distinct DAY_ID from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ?"
                + " and ACTIVE = 'Y' order by DAY_ID", customerID, deliverySchemeID)));
        return perWeek;
    }

    public boolean hasCustomerDeliveryScheme(long customerID) throws ServerArchipelException {
        // Any row counts, active or not.
        return queryLong("select count(*) from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ?", customerID) > 0;
    }

    /** True when the customer of the distribution point has an active delivery scheme on the day number. */
    public boolean isCustomerDeliveredOnDayForECA(int dayNumber, long distributionPointID) throws ServerArchipelException {
        // Walks from the distribution point to its department, then to that department's customer
        // and to the customer's active scheme rows on days with that number.
        return queryLong("select count(*) from CUSTOMERDELIVERYSCHEME cds, DAY d, DEPARTMENT dep, DISTRIBUTIONPOINT dp where cds.DAY_ID = d.DAY_ID"
                + " and cds.ACTIVE = 'Y' and d.DAYNUMBER = ? and cds.CUSTOMER_ID = dep.CUSTOMER_ID and dep.DEPARTMENT_ID = dp.DEPARTMENT_ID"
                + " and dp.DISTRIBUTIONPOINT_ID = ?", dayNumber, distributionPointID) > 0;
    }

    /** The days of the customer's active delivery schemes. */
    public List<Day> loadAllDeliveryDays(long customerID) throws ServerArchipelException {
        return days(queryLongs("select distinct DAY_ID from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and ACTIVE = 'Y' order by DAY_ID", customerID));
    }

    public List<CustomerDeliverySchemePerWeek> loadAllInfo(long customerID) throws ServerArchipelException {
        // Passes false and no date, so no week filter applies and every scheme of the customer is
        // returned.
        return loadAllInfo(customerID, false, null);
    }

    /** The customer's delivery schemes with their days (only those delivering in the week of the date when given). */
    public List<CustomerDeliverySchemePerWeek> loadAllInfo(long customerID, boolean loadRouteStops, Date deliveryDate) throws ServerArchipelException {
        List<CustomerDeliverySchemePerWeek> result = new ArrayList<>();
        // This takes all schemes of the customer, whatever their active flag. Each scheme that
        // passes costs one more query plus one load per active day in
        // getCustomerDeliverySchemePerWeek.
        for (DeliveryScheme scheme : schemes(queryLongs("select distinct DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ?"
                + " order by DELIVERYSCHEME_ID", customerID))) {
            if (deliveryDate == null || isActiveOn(scheme, deliveryDate)) {
                result.add(getCustomerDeliverySchemePerWeek(customerID, scheme.getID()));
            }
        }
        return result;
    }

    /**
     * Replaces the customer's days of the delivery scheme by the given ones (active from the date); true when a day was added that
     * the customer had no scheme on yet.
     */
    public boolean storeCustomerDeliverySchemes(long customerID, long deliverySchemeID, List<CustomerDeliveryScheme> deliverySchemes, boolean newCustomer,
            Date dateActive) throws ServerArchipelException {
        // The days are read before the delete and across all of the customer's schemes, the one
        // being replaced included, so a day counts as new only if no scheme row of the customer
        // had it before. For example, with days before {1, 3} and given days {3, 5}, day 5 is new
        // and the result is true.
        List<Long> daysBefore = queryLongs("select distinct DAY_ID from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ?", customerID);
        // Delete then insert replaces every row of this scheme, and the new rows get fresh ids, so
        // the old row ids are not kept.
        DbUtils.update("delete from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ?", customerID, deliverySchemeID);
        boolean newDay = false;
        // A null list only deletes and returns false.
        for (CustomerDeliveryScheme cds : deliverySchemes == null ? new ArrayList<CustomerDeliveryScheme>() : deliverySchemes) {
            // A row with no day is inserted with DAY_ID -1, and -1 is what the new-day check then
            // looks for.
            long dayID = cds.getDay() == null ? -1 : cds.getDay().getID();
            // TYPEOFMERCHADISE is always written as 1 here, and storeDeliveryDays can change it. A
            // new customer makes every row active whatever its own flag, and DATEACTIVE binds NULL
            // when no date is given.
            DbUtils.update("insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, ACTIVE, DAY_ID, DELIVERYSCHEME_ID, TYPEOFMERCHADISE,"
                    + " DATEACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, 1, ?, ?, ?)", getTableNextID("CUSTOMERDELIVERYSCHEME"), customerID,
                    cds.isActive() || newCustomer ? "Y" : "N", dayID, deliverySchemeID, day(dateActive), getSysUserID(),
                    new Timestamp(System.currentTimeMillis()));
            newDay |= !daysBefore.contains(dayID);
        }
        return newDay;
    }

    /** Stores the type of merchandise of the customer's days of the delivery scheme, and makes them the customer's delivery days of that type. */
    public void storeDeliveryDays(long customerID, long deliverySchemeID, int typeOfMerchandise, List<DeliveryDay> deliveryDays) throws ServerArchipelException {
        // Sets the type on all of the customer's rows of the scheme, on every day, before the
        // delivery days are added.
        DbUtils.update("update CUSTOMERDELIVERYSCHEME set TYPEOFMERCHADISE = ? where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ?", typeOfMerchandise,
                customerID, deliverySchemeID);
        for (DeliveryDay day : deliveryDays == null ? new ArrayList<DeliveryDay>() : deliveryDays) {
            // Only a missing combination of customer, day and type is inserted. An existing row
            // keeps its delivery type, and no day is ever removed here.
            if (queryLong("select count(*) from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and DAY_ID = ? and TYPEOFMERCHADISE = ?", customerID, day.getID(),
                    typeOfMerchandise) == 0) {
                // A delivery type of 0 is stored as 'D'.
                DbUtils.update("insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (?, ?, ?, ?)", customerID,
                        day.getID(), typeOfMerchandise, String.valueOf(day.getDeliveryType() == 0 ? 'D' : day.getDeliveryType()));
            }
        }
    }

    public List<CustomerDeliveryScheme> loadAll(long customerID) throws ServerArchipelException {
        // Inactive rows are included.
        return loadAll(customerID, false);
    }

    /** The customer's delivery schemes (dayID > 0: of that day only). */
    public List<CustomerDeliveryScheme> loadAll(long customerID, boolean onlyActive, int dayID) throws ServerArchipelException {
        // dayID is bound twice, and "? <= 0" switches the day filter off, so 0 or less gives all
        // days while 3 gives only DAY_ID 3.
        return selectList("where CUSTOMER_ID = ?" + (onlyActive ? " and ACTIVE = 'Y'" : "") + " and (? <= 0 or DAY_ID = ?) order by DAY_ID", customerID, dayID, dayID);
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        // Callers using count(*) always get a row, so -1 shows only for selects that can return
        // none.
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
                // The values bind from parameter 1 in the order given, through setObject.
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            // Errors go to ExceptionHandlerServer.handle, and if it returns, the values read so
            // far are returned. The finally block closes the result set and the statement.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
