/*
 * Maps PatientDay rows between objects and the PATIENTDAY table, and builds the department lines,
 * totals and cost centre lists of the patient day screens. In the queries shown, a row with WEEK =
 * 0 is a monthly figure and other rows are weekly figures. All reads share FIELDS and read, so the
 * column order in FIELDS, values and read must match. Single rows go through the prepared CREATE,
 * STORE and LOAD statements of PersistenceDelegate. Lists come from select, which either binds
 * SelectionCriteria or binds positional values.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.PatientDay;
import obvatia.bl.customer.PatientDays;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the patient days per department (table PATIENTDAY). */
@Repository
public class PDPatientDay extends PersistenceDelegate<PatientDay> {

    /**
     * The ID comes first, and values supplies the remaining ten columns in this same order.
     */
    private static final String FIELDS = "PATIENTDAY_ID, CUSTOMER_ID, DEPARTMENT_ID, YEAR, MONTH, WEEK, PATIENTDAYS, ADJUSTEDPATIENTDAYS, BUDGETRELEVANT, SYSTEMUSER_ID, TIMESTAMP";

    public PDPatientDay() {
        TABLENAME = "PATIENTDAY";
        // getParams(11) provides one placeholder for each name in FIELDS.
        CREATE = "insert into PATIENTDAY (" + FIELDS + ") values (" + getParams(11) + ")";
        STORE = "update PATIENTDAY set CUSTOMER_ID = ?, DEPARTMENT_ID = ?, YEAR = ?, MONTH = ?, WEEK = ?, PATIENTDAYS = ?, ADJUSTEDPATIENTDAYS = ?, BUDGETRELEVANT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PATIENTDAY_ID = ?";
        LOAD = "select " + FIELDS + " from PATIENTDAY where PATIENTDAY_ID = ?";
        REMOVE = "delete from PATIENTDAY where PATIENTDAY_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(PatientDay obj, long sysUserID) {
        // Customer and department are stored by their IDs through DbUtils.idOf; BUDGETRELEVANT is
        // stored as "Y" or "N"; and the timestamp is taken at the moment of binding.
        return new Object[] {DbUtils.idOf(obj.getCustomer()),
                DbUtils.idOf(obj.getDepartment()),
                obj.getYear(),
                obj.getMonth(),
                obj.getWeek(),
                obj.getPatientDays(),
                obj.getAdjustedPatientDays(),
                obj.isBudgetRelevant() ? "Y" : "N",
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, PatientDay obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "PATIENTDAY");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // The offset is 2 because parameter 1 holds the new ID, so the ten values fill
            // parameters 2 to 11.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, PatientDay obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        // In STORE, the ten set columns come first in the same order as values, so they can be
        // bound as they are.
        DbUtils.bind(stmt, values);
        // The key follows the ten values, giving values.length + 1 = 11, which is the final
        // placeholder in STORE.
        stmt.setLong(values.length + 1, obj.getID());
        // Zero updated rows means the ID has no row, and that is reported with vendor code 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, PatientDay obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row raises vendor code 1403, the same as in store.
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, PatientDay obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long customerID = rs.getLong(2);
        // A NULL or zero key, which getLong returns as 0, leaves the reference null; otherwise a
        // Customer is created that holds only the ID.
        obj.setCustomer(customerID == 0 ? null : new Customer(customerID));
        long departmentID = rs.getLong(3);
        obj.setDepartment(departmentID == 0 ? null : new Department(departmentID));
        obj.setYear(rs.getInt(4));
        obj.setMonth(rs.getInt(5));
        obj.setWeek(rs.getInt(6));
        obj.setPatientDays(rs.getInt(7));
        obj.setAdjustedPatientDays(rs.getInt(8));
        obj.setBudgetRelevant("Y".equals(rs.getString(9)));
        obj.setSystemUserID(rs.getLong(10));
        obj.setTimestamp(rs.getTimestamp(11));
    }

    @Override
    public List<PatientDay> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // Null criteria or an empty clause both select the whole table; a non-empty clause gets
        // the leading " where ".
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of PATIENTDAY for the clause (where, order by), bound to the criteria or to the values. */
    private List<PatientDay> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<PatientDay> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The clause is appended directly after the table name, so every caller starts it with
            // a space.
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from PATIENTDAY" + clause);
            // Criteria binding takes precedence, so every call that passes positional values
            // passes null for sc.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                PatientDay obj = new PatientDay();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<PatientDays> getAllMonthlyPatientDaysPerYearCustomer(int year, long customerID, long webUserID, boolean budgetControlNoReallocate,
            boolean adjust) throws ServerArchipelException {
        // Monthly rows are ordered by department, so toPatientDays can build one line per
        // department.
        return toPatientDays(select(" where CUSTOMER_ID = ? and YEAR = ? and WEEK = 0 order by DEPARTMENT_ID, MONTH", null, customerID, year), adjust);
    }

    public List<PatientDays> getAllWeeklyPatientDaysPerYearCustomer(int year, long customerID, int fromWeek, int toWeek, long webUserID,
            boolean budgetControlNoReallocate, boolean adjust) throws ServerArchipelException {
        // The week bounds are inclusive on both ends because the query uses between.
        return toPatientDays(select(" where CUSTOMER_ID = ? and YEAR = ? and WEEK between ? and ? order by DEPARTMENT_ID, WEEK", null,
                customerID, year, fromWeek, toWeek), adjust);
    }

    /** One line per department, its days per period. */
    private List<PatientDays> toPatientDays(List<PatientDay> days, boolean adjust) {
        List<PatientDays> result = new ArrayList<>();
        PatientDays line = null;
        for (PatientDay day : days) {
            // Grouping only compares each row with the line before it, so it relies on the rows
            // being sorted by department. For example, rows for departments 5, 5 and 7 give two
            // lines: one for 5 with two days and one for 7 with one day.
            if (line == null || line.getDepartment().getID() != day.getDepartment().getID()) {
                line = new PatientDays();
                line.setDepartment(day.getDepartment());
                // The year of a line is taken from its first day.
                line.setYear(day.getYear());
                result.add(line);
            }
            line.getDays().add(day);
        }
        return result;
    }

    public void updatePatientDays(List<PatientDays> lines) throws ServerArchipelException {
        for (PatientDays line : lines) {
            updatePatientDaysWeb(line.getDays());
        }
    }

    public void updatePatientDaysWeb(List<PatientDay> lines) throws ServerArchipelException {
        for (PatientDay day : lines) {
            // An ID greater than 0 marks a row that already exists, so it is updated; otherwise
            // the create overload inserts it and assigns an ID.
            if (day.getID() > 0) {
                store(day);
            } else {
                create(day);
            }
        }
    }

    /** Marks the year's days of departments that have no budget as not budget relevant. */
    public void updateBudgetNotRelevantPatientInfoForCustomer(long customerID, int year) throws ServerArchipelException {
        // Every row of the customer and year is set again: a department listed in
        // NOBUDGETDEPARTMENT for that year gets 'N', and all others get 'Y', so departments
        // removed from that list go back to relevant.
        DbUtils.update("update PATIENTDAY set BUDGETRELEVANT = case when exists (select 1 from NOBUDGETDEPARTMENT N where N.CUSTOMER_ID = PATIENTDAY.CUSTOMER_ID "
                + "and N.DEPARTMENT_ID = PATIENTDAY.DEPARTMENT_ID and N.YEAR = PATIENTDAY.YEAR) then 'N' else 'Y' end where CUSTOMER_ID = ? and YEAR = ?", customerID, year);
    }

    public int getNoOfPatientDays(long webUserID, long customerID, int minYear, int maxYear, int fromMonth, int toMonth, long fromDepNo,
            long toDepNo, boolean adjusted, long[] departmentsList) throws ServerArchipelException {
        // The summed column is one of two fixed names chosen by the flag and is never taken from
        // caller text.
        String days = adjusted ? "ADJUSTEDPATIENTDAYS" : "PATIENTDAYS";
        // The list is mutable because departmentCondition appends the department IDs after these
        // seven values, which keeps them in the same order as the placeholders.
        List<Object> values = new ArrayList<>(List.of(customerID, minYear, maxYear, fromMonth, toMonth, fromDepNo, toDepNo));
        // Only monthly rows (WEEK = 0) are summed, and departments are filtered by an inclusive
        // range of their CODE, optionally narrowed further to the listed departments.
        return (int) DbUtils.queryLong(0, "select sum(P." + days + ") from PATIENTDAY P join DEPARTMENT D on D.DEPARTMENT_ID = P.DEPARTMENT_ID "
                + "where P.CUSTOMER_ID = ? and P.YEAR between ? and ? and P.MONTH between ? and ? and P.WEEK = 0 and D.CODE between ? and ?"
                + departmentCondition(departmentsList, values), values.toArray());
    }

    public List<CostCenter> getNoOfPatientDaysPerCostCentre(long webUserID, long customerID, int minYear, int maxYear, int fromMonth, int toMonth,
            long fromDepNo, long toDepNo) throws ServerArchipelException {
        return perCostCentre(" and D.CODE between ? and ?", new ArrayList<>(List.of(customerID, minYear, maxYear, fromMonth, toMonth, fromDepNo, toDepNo)));
    }

    public List<CostCenter> getNoOfPatientDaysPerCostCentreNewWeb(long webUserID, long customerID, int minYear, int maxYear, int fromMonth,
            int toMonth, long[] departmentsList) throws ServerArchipelException {
        List<Object> values = new ArrayList<>(List.of(customerID, minYear, maxYear, fromMonth, toMonth));
        return perCostCentre(departmentCondition(departmentsList, values), values);
    }

    private String departmentCondition(long[] departmentsList, List<Object> values) {
        // A null or empty list adds no condition and no values, so every department in the code
        // range is counted.
        if (departmentsList == null || departmentsList.length == 0) {
            return "";
        }
        StringBuilder sql = new StringBuilder(" and D.DEPARTMENT_ID in (");
        for (int i = 0; i < departmentsList.length; i++) {
            // For example, three IDs produce " and D.DEPARTMENT_ID in (?, ?, ?)" and append the
            // three IDs to values in that same order.
            sql.append(i == 0 ? "?" : ", ?");
            values.add(departmentsList[i]);
        }
        return sql.append(")").toString();
    }

    /** The cost centres of the departments that have patient days in the period. */
    private List<CostCenter> perCostCentre(String condition, List<Object> values) throws ServerArchipelException {
        List<CostCenter> result = new ArrayList<>();
        // The condition is inserted before the group by, so its values follow the five period
        // values. Grouping returns each cost centre once, however many patient day rows its
        // departments have, and the result is ordered by cost centre code.
        for (Object[] row : DbUtils.queryRows("select D.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION from PATIENTDAY P join DEPARTMENT D on D.DEPARTMENT_ID = P.DEPARTMENT_ID "
                + "join COSTCENTER CC on CC.COSTCENTER_ID = D.COSTCENTER_ID where P.CUSTOMER_ID = ? and P.YEAR between ? and ? and P.MONTH between ? and ? and P.WEEK = 0" + condition
                + " group by D.COSTCENTER_ID, CC.CODE, CC.DESCRIPTION order by CC.CODE", values.toArray())) {
            // The ID column is converted with DbUtils.asLong instead of a cast, because the type
            // of the value returned in the row is left to the driver.
            CostCenter costCenter = new CostCenter(DbUtils.asLong(row[0]));
            costCenter.setCode((String) row[1]);
            costCenter.setDescription((String) row[2]);
            result.add(costCenter);
        }
        return result;
    }

    public List<PatientDay> getAllPatientDaysPerYearCustomerWeb(int year, long customerID, boolean weekly, int fromWeek, int toWeek, long webUserID,
            boolean checkBudgetRelevant, boolean adjust, int month, boolean isPeriod, boolean isDays, Locale webLocale) throws ServerArchipelException {
        // When set, only rows marked budget relevant by
        // updateBudgetNotRelevantPatientInfoForCustomer are returned.
        String budget = checkBudgetRelevant ? " and BUDGETRELEVANT = 'Y'" : "";
        // Weekly takes precedence: month is ignored and the inclusive week range is used.
        if (weekly) {
            return select(" where CUSTOMER_ID = ? and YEAR = ? and WEEK between ? and ?" + budget + " order by DEPARTMENT_ID, WEEK", null, customerID, year, fromWeek, toWeek);
        }
        // A month greater than 0 selects that single month of monthly rows; 0 or less selects
        // every month of the year.
        if (month > 0) {
            return select(" where CUSTOMER_ID = ? and YEAR = ? and WEEK = 0 and MONTH = ?" + budget + " order by DEPARTMENT_ID", null, customerID, year, month);
        }
        return select(" where CUSTOMER_ID = ? and YEAR = ? and WEEK = 0" + budget + " order by DEPARTMENT_ID, MONTH", null, customerID, year);
    }
}
