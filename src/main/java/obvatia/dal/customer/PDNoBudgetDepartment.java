/*
 * Reads and writes the rows that mark a customer's department as having no budget for a year. Each
 * row holds the customer, the department and the year. The constructor sets the base class's SQL
 * templates. create and store bind a caller-prepared statement from values, and loadInfo,
 * getCollection and select turn rows into objects through read. Every index is counted from the
 * column order in FIELDS, where the ID comes first and the user and timestamp come last.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.NoBudgetDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the departments without budget (table NOBUDGETDEPARTMENT). */
@Repository
public class PDNoBudgetDepartment extends PersistenceDelegate<NoBudgetDepartment> {

    /**
     * CREATE, LOAD, read and select all depend on this order; values and read must follow any
     * change to it.
     */
    private static final String FIELDS = "NOBUDGETDEPARTMENT_ID, CUSTOMER_ID, DEPARTMENT_ID, YEAR, SYSTEMUSER_ID, TIMESTAMP";

    public PDNoBudgetDepartment() {
        TABLENAME = "NOBUDGETDEPARTMENT";
        // getParams gets 6 to match the six columns of FIELDS.
        CREATE = "insert into NOBUDGETDEPARTMENT (" + FIELDS + ") values (" + getParams(6) + ")";
        STORE = "update NOBUDGETDEPARTMENT set CUSTOMER_ID = ?, DEPARTMENT_ID = ?, YEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NOBUDGETDEPARTMENT_ID = ?";
        LOAD = "select " + FIELDS + " from NOBUDGETDEPARTMENT where NOBUDGETDEPARTMENT_ID = ?";
        REMOVE = "delete from NOBUDGETDEPARTMENT where NOBUDGETDEPARTMENT_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(NoBudgetDepartment obj, long sysUserID) {
        // The customer and department are stored by ID through DbUtils.idOf, and the timestamp is
        // always the current time, whatever obj holds.
        return new Object[] {DbUtils.idOf(obj.getCustomer()),
                DbUtils.idOf(obj.getDepartment()),
                obj.getYear(),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, NoBudgetDepartment obj, long sysUserID) throws Exception {
        // The ID is drawn before the insert and set on obj only once executeUpdate has returned.
        long id = getTableNextID(Transaction.getConnection(), "NOBUDGETDEPARTMENT");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        // Value i goes behind the ID at i + 2: customer at 2, department 3, year 4, user 5,
        // timestamp 6.
        for (int i = 0; i < values.length; i++) {
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, NoBudgetDepartment obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // Five values fill placeholders 1 to 5, so the ID goes to 6, the one in the where clause
        // of STORE.
        stmt.setLong(values.length + 1, obj.getID());
        // No updated row means the ID is not in the table, and that is raised as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, NoBudgetDepartment obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            // The statement belongs to the caller, so only the result set is closed.
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, NoBudgetDepartment obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long customerID = rs.getLong(2);
        // JDBC reads SQL NULL as 0, so a NULL and a stored 0 both give a null customer rather than
        // a Customer with ID 0; the department below works the same way.
        obj.setCustomer(customerID == 0 ? null : new Customer(customerID));
        long departmentID = rs.getLong(3);
        obj.setDepartment(departmentID == 0 ? null : new Department(departmentID));
        obj.setYear(rs.getInt(4));
        obj.setSystemUserID(rs.getLong(5));
        obj.setTimestamp(rs.getTimestamp(6));
    }

    @Override
    public List<NoBudgetDepartment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // A null criteria or an empty where string selects every row.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of NOBUDGETDEPARTMENT for the clause (where, order by), bound to the criteria or to the values. */
    private List<NoBudgetDepartment> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<NoBudgetDepartment> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from NOBUDGETDEPARTMENT" + clause);
            // Criteria, when given, bind all parameters; otherwise the values array binds from
            // index 1, and it is empty when called from getCollection.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                NoBudgetDepartment obj = new NoBudgetDepartment();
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

    /**
     * Returns exactly what getCollection returns for the same criteria.
     */
    public List<NoBudgetDepartment> getAllBudgetsOrNoBudgetsDepartment(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }
}
