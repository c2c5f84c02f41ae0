/*
 * Maps Department objects to and from DEPARTMENT rows and answers department lookups by customer,
 * delivery point, distribution point, web user, cost center and plant department. create and store
 * bind the fifteen columns by position, sharing the tail through setDepartmentInfo, and readRow
 * reads the LOAD column order back, so the SQL column lists, the binders and readRow must change
 * together. Every list query goes through selectList, which appends a where clause to the LOAD
 * column list, binds values positionally and reads each row with readRow. Single-number lookups go
 * through queryLong or queryLongs, where -1 means no row. Delivery days live in
 * DEPARTMENTDELIVERYDAY and are rewritten by the after-create and after-store hooks whenever the
 * object carries a list.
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
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of Department (table DEPARTMENT). */
@Repository
public class PDDepartment extends PersistenceDelegate<Department> {

    /**
     * The constructor fills the inherited SQL strings. CREATE's order (id first) and STORE's order
     * (id last, in the where) are what create, store and setDepartmentInfo bind by position, and
     * LOAD's order is what readRow reads, so editing one column list means editing all of them.
     */
    public PDDepartment() {
        this.TABLENAME = "DEPARTMENT";
        this.CREATE = "insert into DEPARTMENT (DEPARTMENT_ID, ACTIVE, ALLOWEDFORSOILWEIGHING, CONTACTPERSON_ID, COSTCENTER_ID, CUSTOMER_ID, DESCRIPTION, DEPARTMENTNUMBER, SYSTEMUSER_ID, TIMESTAMP, PLANTDEPARTMENT_ID, OCCUPANCY, CONSIGNMENTNOTETOEMAIL, LEGACYDEPARTMENTCODE, SORTADDRESS) values (" + getParams(15) + ")";
        this.LOAD = "select DEPARTMENT_ID, ACTIVE, ALLOWEDFORSOILWEIGHING, CONTACTPERSON_ID, COSTCENTER_ID, CUSTOMER_ID, DESCRIPTION, DEPARTMENTNUMBER, SYSTEMUSER_ID, TIMESTAMP, PLANTDEPARTMENT_ID, OCCUPANCY, CONSIGNMENTNOTETOEMAIL, LEGACYDEPARTMENTCODE, SORTADDRESS from DEPARTMENT where DEPARTMENT_ID = ?";
        this.STORE = "update DEPARTMENT set ACTIVE = ?, ALLOWEDFORSOILWEIGHING = ?, CONTACTPERSON_ID = ?, COSTCENTER_ID = ?, CUSTOMER_ID = ?, DESCRIPTION = ?, DEPARTMENTNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PLANTDEPARTMENT_ID = ?, OCCUPANCY = ?, CONSIGNMENTNOTETOEMAIL = ?, LEGACYDEPARTMENTCODE = ?, SORTADDRESS = ? where DEPARTMENT_ID = ?";
        this.REMOVE = "delete from DEPARTMENT where DEPARTMENT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, Department obj, long sysUserID) throws Exception {
        // The id comes from getTableNextID before any binding and is bound at position 1. It is
        // written into obj only after the insert has run, so a failed insert leaves obj's id as it
        // was.
        long id = getTableNextID(Transaction.getConnection(), "DEPARTMENT");
        int index = 1;
        stmt.setLong(index++, id);
        
        // Booleans are stored as "Y"/"N" text; readRow reads anything other than "Y", NULL
        // included, as false.
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        stmt.setString(index++, obj.isAllowedForSoilWeighing() ? "Y" : "N");
        setRef(stmt, index++, obj.getContactPerson());
        setRef(stmt, index++, obj.getCostCenter());
        setRef(stmt, index++, obj.getCustomer());
        stmt.setString(index++, obj.getDescription());
        stmt.setLong(index++, obj.getNumber());
        // The acting system user and the application server's current time are written on every
        // create and store; the object's own values for these are not used.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // Binds positions 11 to 15; the returned next index is not needed because nothing follows
        // in the insert.
        setDepartmentInfo(stmt, index, obj);
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Department obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        stmt.setString(index++, obj.isAllowedForSoilWeighing() ? "Y" : "N");
        setRef(stmt, index++, obj.getContactPerson());
        setRef(stmt, index++, obj.getCostCenter());
        setRef(stmt, index++, obj.getCustomer());
        stmt.setString(index++, obj.getDescription());
        stmt.setLong(index++, obj.getNumber());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // Binds positions 10 to 14 and returns 15, the position of DEPARTMENT_ID in the where
        // clause.
        index = setDepartmentInfo(stmt, index, obj);
        stmt.setLong(index, obj.getID());
        // An update that matches no row, because the id no longer exists, becomes an SQLException
        // instead of passing without effect.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Department obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // No row for the id is reported with the same SQLException that store uses.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed here; the statement was passed in and stays with the
            // caller.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, Department obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setActive("Y".equals(rs.getString(2)));
            obj.setAllowedForSoilWeighing("Y".equals(rs.getString(3)));
            // getLong returns 0 for NULL, so wasNull tells a missing reference apart from id 0. On
            // NULL the reference already on obj is left as it was, not cleared. References are
            // id-only stubs; callers such as getDepartmentOverview load them when needed.
            long contactPersonID = rs.getLong(4);
            if (!rs.wasNull()) {
                obj.setContactPerson(new ContactPerson(contactPersonID));
            }
            long costCenterID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setCostCenter(new CostCenter(costCenterID));
            }
            long customerID = rs.getLong(6);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            obj.setDescription(rs.getString(7));
            // These number columns read NULL as 0 with no wasNull check.
            obj.setNumber(rs.getLong(8));
            obj.setSystemUserID(rs.getLong(9));
            obj.setTimestamp(rs.getTimestamp(10));
            long plantDepartmentID = rs.getLong(11);
            if (!rs.wasNull()) {
                obj.setPlantDepartment(new obvatia.bl.plant.PlantDepartment(plantDepartmentID));
            }
            obj.setOccupancy(rs.getShort(12));
            obj.setDelNoteToEmail("Y".equals(rs.getString(13)));
            obj.setLegacyDepartmentCode(rs.getString(14));
            obj.setSortAddress(rs.getString(15));
    }

    /** Sets the plant department, occupancy, delivery note e-mail flag, legacy code and sort address from the index on; the next index. */
    private static int setDepartmentInfo(PreparedStatement stmt, int index, Department obj) throws SQLException {
        // setRef writes SQL NULL when the plant department has no id.
        setRef(stmt, index++, obj.getPlantDepartment());
        stmt.setShort(index++, obj.getOccupancy());
        stmt.setString(index++, obj.isDelNoteToEmail() ? "Y" : "N");
        stmt.setString(index++, obj.getLegacyDepartmentCode());
        stmt.setString(index++, obj.getSortAddress());
        return index;
    }

    /** The department's delivery days (DEPARTMENTDELIVERYDAY), which its create and store write. */
    @Override
    public void loadDetails(Department obj) throws ServerArchipelException {
        obj.setAllDeliveryDays(loadDeliveryDays(obj.getID()));
    }

    @Override
    protected void actionsAfterCreatePO(Department obj) throws ServerArchipelException {
        // Create reuses the store hook, so a new department gets its delivery days written the
        // same way an update does.
        actionsAfterStorePO(obj);
    }

    @Override
    protected void actionsAfterStorePO(Department obj) throws ServerArchipelException {
        // A null list leaves the stored days untouched, while an empty list deletes them all
        // through storeDeliveryDays.
        if (obj.getAllDeliveryDays() != null) {
            storeDeliveryDays(obj.getID(), obj.getAllDeliveryDays());
        }
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<Department> selectList(String where, Object... values) throws ServerArchipelException {
        List<Department> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where is appended after "from DEPARTMENT " as given, so callers include their own
            // "where" keyword, or pass "" for all rows. values are bound in the order their
            // placeholders appear in the text.
            stmt = Transaction.getConnection().prepareStatement("select DEPARTMENT_ID, ACTIVE, ALLOWEDFORSOILWEIGHING, CONTACTPERSON_ID, COSTCENTER_ID, CUSTOMER_ID, DESCRIPTION, DEPARTMENTNUMBER, SYSTEMUSER_ID, TIMESTAMP, PLANTDEPARTMENT_ID, OCCUPANCY, CONSIGNMENTNOTETOEMAIL, LEGACYDEPARTMENTCODE, SORTADDRESS from DEPARTMENT " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Department obj = new Department();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; the rows read so far are returned only
            // if handle returns normally.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<Department> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria, or a null where from getSQLWhere, means no filter, and every department
        // is returned through selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<Department> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Unlike selectList, this adds the "where" keyword itself; doBindVariables binds the
            // criteria's values to the placeholders that getSQLWhere produced.
            stmt = Transaction.getConnection().prepareStatement("select DEPARTMENT_ID, ACTIVE, ALLOWEDFORSOILWEIGHING, CONTACTPERSON_ID, COSTCENTER_ID, CUSTOMER_ID, DESCRIPTION, DEPARTMENTNUMBER, SYSTEMUSER_ID, TIMESTAMP, PLANTDEPARTMENT_ID, OCCUPANCY, CONSIGNMENTNOTETOEMAIL, LEGACYDEPARTMENTCODE, SORTADDRESS from DEPARTMENT where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Department obj = new Department();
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
        // A reference without an id is written as SQL NULL typed NUMERIC, which allows departments
        // with no contact person, cost center, customer or plant department.
        if (DbUtils.idOf(po) == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }


    public List<Department> getAllDepartmentLinksForCustomer(long customerID) throws ServerArchipelException {
        // Returns all of the customer's departments, active or not, ordered by department number.
        return selectList("where CUSTOMER_ID = ? order by DEPARTMENTNUMBER", customerID);
    }

    /** The active departments of the customer that are served from the delivery point. */
    public List<Department> getAllDepartmentsForASCIIOrderForm(long customerID, long deliveryPointID) throws ServerArchipelException {
        // Binds customerID first, then deliveryPointID, in placeholder order.
        return selectList("where CUSTOMER_ID = ? and ACTIVE = 'Y' and DEPARTMENT_ID in (select DEPARTMENT_ID from DISTRIBUTIONPOINT"
                + " where DELIVERYPOINT_ID = ?) order by DEPARTMENTNUMBER", customerID, deliveryPointID);
    }

    public Department getDepartmentForCustomerDistributionPoint(long customerID, long distributionPointID, boolean loadInfo)
            throws ServerArchipelException {
        // The subquery yields the distribution point's department. An unknown distribution point,
        // or a department of a different customer, gives an empty list and so null.
        List<Department> list = selectList("where CUSTOMER_ID = ? and DEPARTMENT_ID = (select DEPARTMENT_ID from DISTRIBUTIONPOINT"
                + " where DISTRIBUTIONPOINT_ID = ?)", customerID, distributionPointID);
        return list.isEmpty() ? null : list.get(0);
    }

    public Department getDepartmentForDistributionPointId(long distributionPointID) throws ServerArchipelException {
        // Returns null when the distribution point is unknown or its department has no row.
        List<Department> list = selectList("where DEPARTMENT_ID = (select DEPARTMENT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?)",
                distributionPointID);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The departments of the customer; only those allowed for soil weighing when asked. */
    public List<Department> getDepartmentsForCustomer(long customerID, boolean forSoilWeighing) throws ServerArchipelException {
        List<Department> departments = selectList("where CUSTOMER_ID = ?" + (forSoilWeighing ? " and ALLOWEDFORSOILWEIGHING = 'Y'" : "")
                + " order by DEPARTMENTNUMBER", customerID);
        // The customer is loaded only when at least one department came back. The single Customer
        // instance is shared by all the departments, so a change made through one of them shows
        // through all.
        if (!departments.isEmpty()) {
            // the customer as its readers (the department resource) take it
            Customer customer = new Customer(customerID);
            genericLoad(customer);
            departments.forEach(department -> department.setCustomer(customer));
        }
        return departments;
    }

    /** The id of the first (lowest numbered) department of the customer, -1 when it has none. */
    public long getFirstDepartmentOfCustomer(long customerID) throws ServerArchipelException {
        // Through queryLong: the id at the lowest DEPARTMENTNUMBER, or -1 when the customer has no
        // departments.
        return queryLong("select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ? order by DEPARTMENTNUMBER", customerID);
    }

    /** The departments of the customer, only the active ones when asked. */
    public List<Department> getInfoCollection(long customerID, boolean onlyActive) throws ServerArchipelException {
        return selectList("where CUSTOMER_ID = ?" + (onlyActive ? " and ACTIVE = 'Y'" : "") + " order by DEPARTMENTNUMBER", customerID);
    }

    public boolean hasCustomerSoilWeighingDepartments(long customerID) throws ServerArchipelException {
        // count(*) always yields one row, so queryLong's -1 never comes into play here.
        return queryLong("select count(*) from DEPARTMENT where CUSTOMER_ID = ? and ALLOWEDFORSOILWEIGHING = 'Y'", customerID) > 0;
    }

    /** The days of week on which the department is delivered. */
    public List<Day> loadDeliveryDays(long departmentID) throws ServerArchipelException {
        List<Day> days = new ArrayList<>();
        // Days come in DAYNUMBER order. Each is filled by loadInfo through Day's persistence
        // delegate, so N days cost N + 1 queries.
        for (long dayID : queryLongs("select dd.DAY_ID from DEPARTMENTDELIVERYDAY dd, DAY d where dd.DAY_ID = d.DAY_ID"
                + " and dd.DEPARTMENT_ID = ? order by d.DAYNUMBER", departmentID)) {
            Day day = new Day(dayID);
            getPersistenceDelegateByPO(Day.class).loadInfo(day);
            days.add(day);
        }
        return days;
    }

    /** True when the department has no delivery days at all or is delivered on the day of week of the date. */
    public boolean isDepartmentDeliveredOnDate(long departmentID, Date date) throws ServerArchipelException {
        List<Day> days = loadDeliveryDays(departmentID);
        // A department with no days counts as delivered on every date, so it never blocks a date.
        if (days.isEmpty()) {
            return true;
        }
        // The date's day number from ABSDateUtils is compared with Day.getDayNumber, so both must
        // use the same numbering.
        int dayNo = ABSDateUtils.getABSDayOfWeek(new java.sql.Date(date.getTime()));
        return days.stream().anyMatch(d -> d.getDayNumber() == dayNo);
    }

    /** The numbers (comma separated) of the customer's active departments (at the delivery point, when given) that are not delivered on the day. */
    public String findNotDeliveredDepartmentsOnDay(long dayNo, long customerID, long deliveryPointID) throws ServerArchipelException {
        // Binds customerID, then deliveryPointID twice, then dayNo. "? <= 0 or" turns off the
        // delivery point filter when deliveryPointID is 0 or less. The not exists keeps
        // departments with no delivery day of that number, including departments with no days at
        // all.
        List<Department> departments = selectList("where CUSTOMER_ID = ? and ACTIVE = 'Y'"
                + " and (? <= 0 or DEPARTMENT_ID in (select DEPARTMENT_ID from DISTRIBUTIONPOINT where DELIVERYPOINT_ID = ?))"
                + " and not exists (select 1 from DEPARTMENTDELIVERYDAY dd, DAY d where dd.DAY_ID = d.DAY_ID"
                + " and dd.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and d.DAYNUMBER = ?)", customerID, deliveryPointID, deliveryPointID, dayNo);
        // Example: departments numbered 3 and 7 that are not delivered give "3, 7"; no such
        // departments give an empty string, not null.
        return departments.stream().map(d -> String.valueOf(d.getNumber())).collect(java.util.stream.Collectors.joining(", "));
    }

    /** Loads the department's info and whether it is allowed for soil weighing. */
    public void loadInfoForSoilWeighing(Department department) throws ServerArchipelException {
        // Runs the same loadInfo as any other load; the soil weighing flag is among the columns
        // readRow fills.
        loadInfo(department);
    }

    /**
     * Department ids linked to a web user through WEBUSERCUSTOMER. It holds one placeholder for
     * the web user id, which callers bind after the values that come before it in their text.
     */
    private static final String WEB_DEPARTMENTS = "select wd.DEPARTMENT_ID from WEBUSERDEPARTMENT wd, WEBUSERCUSTOMER wuc"
            + " where wd.WEBUSERCUSTOMER_ID = wuc.WEBUSERCUSTOMER_ID and wuc.WEBUSER_ID = ?";

    /**
     * The ids of the customers related to the customer of the number by the relation type: 1 common customer, 2 debtor,
     * 3 master account (the customer itself included).
     */
    static String relatedCustomers(int custType) {
        // Any custType other than 2 or 3 uses COMMONCUSTOMER_ID.
        String column = custType == 2 ? "DEBTOR_ID" : custType == 3 ? "MASTERACCOUNT_ID" : "COMMONCUSTOMER_ID";
        // The only placeholder is the customer number. A row c1 matches when it is c itself, when
        // its column equals c's column value (or c's id when c's value is NULL), or when c's
        // column points to it. Example with type 2: if the customer's DEBTOR_ID is 5, the result
        // holds the customer, customer 5, and every customer whose DEBTOR_ID is 5.
        return "select c1.CUSTOMER_ID from CUSTOMER c, CUSTOMER c1 where c.CUSTOMERNUMBER = ? and (c1.CUSTOMER_ID = c.CUSTOMER_ID"
                + " or c1." + column + " = coalesce(c." + column + ", c.CUSTOMER_ID) or c1.CUSTOMER_ID = c." + column + ")";
    }

    /** The number of the customer's departments that the web user may move employments to. */
    public int countDepartmentsForWebMoveEmployment(long webUserID, long customerID) throws ServerArchipelException {
        // customerID is bound before webUserID because the CUSTOMER_ID placeholder comes before
        // the one inside WEB_DEPARTMENTS.
        return (int) queryLong("select count(*) from DEPARTMENT where CUSTOMER_ID = ? and ACTIVE = 'Y' and DEPARTMENT_ID in (" + WEB_DEPARTMENTS + ")",
                customerID, webUserID);
    }

    public boolean existsDepartmentOverview(long customerNumber, int custType) throws ServerArchipelException {
        // Takes a customer number, not a customer id, because relatedCustomers matches on
        // CUSTOMERNUMBER.
        return queryLong("select count(*) from DEPARTMENT where CUSTOMER_ID in (" + relatedCustomers(custType) + ")", customerNumber) > 0;
    }

    /** The departments of the customers related to the customer of the number, with their customers' number and name loaded. */
    public List<Department> getDepartmentOverview(long customerNumber, int custType) throws ServerArchipelException {
        // Ordering by CUSTOMER_ID groups the rows per customer. Each department's customer stub is
        // then filled with a separate loadInfo, one query per department even when several
        // departments share a customer.
        List<Department> list = selectList("where CUSTOMER_ID in (" + relatedCustomers(custType) + ") order by CUSTOMER_ID, DEPARTMENTNUMBER", customerNumber);
        for (Department department : list) {
            if (department.getCustomer() != null) {
                getPersistenceDelegateByPO(Customer.class).loadInfo(department.getCustomer());
            }
        }
        return list;
    }

    /** The login names of the web users linked to the department ("," separated), null when there are none. */
    public String existsDepartmentsForWebUsers(long customerID, long departmentID) throws ServerArchipelException {
        List<String> names = new ArrayList<>();
        // Each row's first column is cast to String; distinct and order by give each login name
        // once, in alphabetical order.
        for (Object[] row : DbUtils.queryRows("select distinct wu.LOGINNAME from WEBUSER wu, WEBUSERCUSTOMER wuc, WEBUSERDEPARTMENT wd where"
                + " wuc.WEBUSER_ID = wu.WEBUSER_ID and wd.WEBUSERCUSTOMER_ID = wuc.WEBUSERCUSTOMER_ID and wuc.CUSTOMER_ID = ? and wd.DEPARTMENT_ID = ?"
                + " order by wu.LOGINNAME", customerID, departmentID)) {
            names.add((String) row[0]);
        }
        // Returns null, not an empty string, when no web user is linked. Example: login names "x1"
        // and "y2" give "x1, y2".
        return names.isEmpty() ? null : String.join(", ", names);
    }

    /** The customer's active departments (webUserID > 0: those of the web user when it has any). */
    public List<Department> getAllDepartmentsForPwbWeb(long customerID, long webUserID) throws ServerArchipelException {
        // A cost center of -1 turns off the cost center filter in
        // getDepartmentsByCostCenterForWeb.
        return getDepartmentsByCostCenterForWeb(customerID, webUserID, -1);
    }

    public List<Department> getDepartmentsForWebUserCustomer(long webUserID, long customerID) throws ServerArchipelException {
        // Unlike getDepartmentsByCostCenterForWeb, this returns an empty list for a web user with
        // no linked departments, and it includes inactive departments.
        return selectList("where CUSTOMER_ID = ? and DEPARTMENT_ID in (" + WEB_DEPARTMENTS + ") order by DEPARTMENTNUMBER", customerID, webUserID);
    }

    public List<Department> getCollectionPerPlantDep(long customerID, boolean onlyActive, long plantDepartmentID) throws ServerArchipelException {
        // plantDepartmentID is bound twice; a value of 0 or less means any plant department,
        // including none.
        return selectList("where CUSTOMER_ID = ?" + (onlyActive ? " and ACTIVE = 'Y'" : "") + " and (? <= 0 or PLANTDEPARTMENT_ID = ?)"
                + " order by DEPARTMENTNUMBER", customerID, plantDepartmentID, plantDepartmentID);
    }

    public List<Department> getDepartmentsByCostCenter(long customerID, long costCenterID, long webUserID) throws ServerArchipelException {
        // Passes the same values to getDepartmentsByCostCenterForWeb in that method's parameter
        // order.
        return getDepartmentsByCostCenterForWeb(customerID, webUserID, costCenterID);
    }

    /** The customer's active departments of the cost center (when > 0), of the web user's departments when it has any. */
    public List<Department> getDepartmentsByCostCenterForWeb(long customerID, long webUserID, long costCenterID) throws ServerArchipelException {
        // byWebUser is false when webUserID is 0 or less, or when the web user has no linked
        // departments. In both cases the result is not limited by web user at all.
        boolean byWebUser = webUserID > 0 && queryLong("select count(*) from (" + WEB_DEPARTMENTS + ")", webUserID) > 0;
        // With byWebUser false, " and -1 = ?" bound to -1 is always true and keeps the fourth
        // placeholder, so a single argument list fits both forms. Example: webUserID 0 and
        // costCenterID -1 give all of the customer's active departments.
        return selectList("where CUSTOMER_ID = ? and ACTIVE = 'Y' and (? <= 0 or COSTCENTER_ID = ?)"
                + (byWebUser ? " and DEPARTMENT_ID in (" + WEB_DEPARTMENTS + ")" : " and -1 = ?") + " order by DEPARTMENTNUMBER",
                customerID, costCenterID, costCenterID, byWebUser ? webUserID : -1);
    }

    /** The customer's departments processed internally (internal processing business unit set), for the internal calculation batch job. */
    public List<Department> getDepartmentsForInternalCalcAndBatchJob(long customerID) throws ServerArchipelException {
        // INTERNALPROCESSINGBU_ID is used only in the where clause; it is not among the columns
        // readRow fills.
        return selectList("where CUSTOMER_ID = ? and INTERNALPROCESSINGBU_ID is not null order by DEPARTMENTNUMBER", customerID);
    }

    public List<Department> getDepartmentsWithActiveRooms(long customerID, boolean active) throws ServerArchipelException {
        // The flag is matched as "Y"/"N" against DEPARTMENTROOM.ACTIVE. A department with both
        // active and inactive rooms appears for either value.
        return selectList("where CUSTOMER_ID = ? and DEPARTMENT_ID in (select DEPARTMENT_ID from DEPARTMENTROOM where ACTIVE = ?) order by DEPARTMENTNUMBER",
                customerID, active ? "Y" : "N");
    }

    public List<Department> getDepartmentsWithRooms(long customerID) throws ServerArchipelException {
        // Returns departments with at least one room of any state.
        return selectList("where CUSTOMER_ID = ? and DEPARTMENT_ID in (select DEPARTMENT_ID from DEPARTMENTROOM) order by DEPARTMENTNUMBER", customerID);
    }

    public long getFirstDepartmentIdForCustomer(long customerID) throws ServerArchipelException {
        // Runs the same query as getFirstDepartmentOfCustomer and returns -1 when the customer has
        // none.
        return queryLong("select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ? order by DEPARTMENTNUMBER", customerID);
    }

    public long getFirstDistribPointIdForDepartment(long departmentID) throws ServerArchipelException {
        // Returns -1 when the department has no distribution points.
        return queryLong("select DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT where DEPARTMENT_ID = ? order by DISTRIBUTIONPOINTNUMBER", departmentID);
    }

    /**
     * The customer's departments (of the plant department when > 0); with considerAllocationMethod only the bulk delivery departments when
     * the customer allocates in bulk and non-bulk departments are not allowed (allowNonBulkDepDelVar 0); with loadDeliveryDays their days loaded.
     */
    public List<Department> getInfoCollectionConsiderAllocationMethod(long customerID, boolean onlyActive, long plantDepartmentID,
            boolean considerAllocationMethod, int allowNonBulkDepDelVar, boolean checkPWB, boolean loadDeliveryDays) throws ServerArchipelException {
        // The active and plant department filters run in SQL; the allocation filter below then
        // runs on the list in memory.
        List<Department> list = getCollectionPerPlantDep(customerID, onlyActive, plantDepartmentID);
        if (considerAllocationMethod && allowNonBulkDepDelVar == 0) {
            // queryLong gives -1 for an unknown customer or one without a bulk department, and
            // then the list is kept whole. Otherwise only the bulk department stays; if the SQL
            // already excluded it (inactive or another plant department), the list ends up empty.
            long bulkDepartmentID = queryLong("select BULKDELIVERYDEPARTMENT_ID from CUSTOMER where CUSTOMER_ID = ? and BULKDELIVERYDEPARTMENT_ID is not null",
                    customerID);
            if (bulkDepartmentID > 0) {
                list.removeIf(d -> d.getID() != bulkDepartmentID);
            }
        }
        // Runs one loadDeliveryDays per department, each with its own day loads.
        if (loadDeliveryDays) {
            for (Department department : list) {
                department.setAllDeliveryDays(loadDeliveryDays(department.getID()));
            }
        }
        return list;
    }

    /** The last visit (date of the last delivery note) of the distribution point, as text; null when it was never visited. */
    public String getLastVisitInformation(long distributionPointID) throws ServerArchipelException {
        // max() yields one row even when the point has no scans, with a NULL value that becomes
        // null here. Otherwise the text is String.valueOf of the object the driver returns for the
        // date.
        List<Object[]> rows = DbUtils.queryRows("select max(PLANNEDDELIVERYDATE) from DELIVERYSCAN where DISTRIBUTIONPOINT_LINK_ID = ?", distributionPointID);
        return rows.isEmpty() || rows.get(0)[0] == null ? null : String.valueOf(rows.get(0)[0]);
    }

    public long getNumberOfActiveDepartmentsForCustomerID(long customerID) throws ServerArchipelException {
        return queryLong("select count(*) from DEPARTMENT where CUSTOMER_ID = ? and ACTIVE = 'Y'", customerID);
    }

    /** True when no other distribution point of the customer has the proof-of-visit barcode. */
    public boolean isBarcodeUniquePerCustomer(long customerID, String barcode, long distributionPointID) throws ServerArchipelException {
        // The given distribution point is left out so that a point is not counted against its own
        // barcode. Only points of the same customer are compared; the same barcode at another
        // customer does not count.
        return queryLong("select count(*) from DISTRIBUTIONPOINT dp, DEPARTMENT d where dp.DEPARTMENT_ID = d.DEPARTMENT_ID and d.CUSTOMER_ID = ?"
                + " and dp.PROOFOFVISITBARCODE = ? and dp.DISTRIBUTIONPOINT_ID <> ?", customerID, barcode, distributionPointID) == 0;
    }

    /** The department's delivery days that are also the customer's delivery days of the type of merchandise. */
    public List<Day> loadDeliveryDaysWithMerchandise(long departmentID, int typeOfMerchandise) throws ServerArchipelException {
        // Reads the department's customer's days for the merchandise type through the DEPARTMENT
        // join.
        List<Long> customerDays = queryLongs("select cdd.DAY_ID from CUSTOMERDELIVERYDAY cdd, DEPARTMENT d where cdd.CUSTOMER_ID = d.CUSTOMER_ID"
                + " and d.DEPARTMENT_ID = ? and cdd.TYPEOFMERCHADISE = ?", departmentID, typeOfMerchandise);
        List<Day> days = loadDeliveryDays(departmentID);
        // Days are compared by id; the remaining days keep loadDeliveryDays' DAYNUMBER order.
        days.removeIf(day -> !customerDays.contains(day.getID()));
        return days;
    }

    /** Replaces the department's delivery days by the given ones. */
    public void storeDeliveryDays(long departmentID, List<? extends Day> deliveryDays) throws ServerArchipelException {
        // The delete runs before the inserts so the table ends up holding exactly the given days.
        // These statements go through DbUtils.update, separate from the statement that create or
        // store bound.
        DbUtils.update("delete from DEPARTMENTDELIVERYDAY where DEPARTMENT_ID = ?", departmentID);
        for (Day day : deliveryDays) {
            DbUtils.update("insert into DEPARTMENTDELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (?, ?)", departmentID, day.getID());
        }
    }

    public void updateOccupancy(long departmentID, short occupancy) throws ServerArchipelException {
        // Writes only OCCUPANCY; unlike store, SYSTEMUSER_ID and TIMESTAMP keep their old values,
        // and an unknown id is not reported.
        DbUtils.update("update DEPARTMENT set OCCUPANCY = ? where DEPARTMENT_ID = ?", occupancy, departmentID);
    }

    public List<Department> getInfoCollection(long customerID, boolean onlyActive, long plantDepartmentID) throws ServerArchipelException {
        // Gives the same result as getCollectionPerPlantDep.
        return getCollectionPerPlantDep(customerID, onlyActive, plantDepartmentID);
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        // -1 means no row at all; a NULL in the first row reads as 0, not -1.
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
                // setObject leaves the SQL type to the driver, which picks it from the Java type
                // of each value (Long, String or java.sql.Date here).
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // getLong returns 0 for a NULL column.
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
