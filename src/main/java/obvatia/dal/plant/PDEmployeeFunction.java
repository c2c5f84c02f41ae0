/*
 * Persists employee functions, each a code and description with audit columns, and lists the
 * employees that hold a given function. One private bind fills the shared non-key columns for both
 * insert and update, with the caller choosing the start index. One private read maps a row of the
 * SELECT prefix, and LOAD and the criteria query both build on that prefix so their column order
 * stays aligned. Keys come from getTableNextID, and the employee lookup builds Plant and
 * EmployeeFunction objects from IDs alone.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.Employee;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.plant.Plant;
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

/**
 * Persistence delegate for EMPLOYEEFUNCTION rows: the functions of employees.
 */
@Repository
public class PDEmployeeFunction extends PersistenceDelegate<EmployeeFunction> {

    /**
     * The trailing space lets callers append a where clause directly. read and the row loops
     * depend on the column order given here.
     */
    private static final String SELECT = "select EMPLOYEEFUNCTION_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from EMPLOYEEFUNCTION ";

    public PDEmployeeFunction() {
        CREATE = "insert into EMPLOYEEFUNCTION (EMPLOYEEFUNCTION_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
        STORE = "update EMPLOYEEFUNCTION set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMPLOYEEFUNCTION_ID = ?";
        LOAD = SELECT + "where EMPLOYEEFUNCTION_ID = ?";
        REMOVE = "delete from EMPLOYEEFUNCTION where EMPLOYEEFUNCTION_ID = ?";
        TABLENAME = "EMPLOYEEFUNCTION";
        TABLENAME_ID = "EMPLOYEEFUNCTION_ID";
    }

    /** Binds the columns after the ID, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, EmployeeFunction po, long sysUserID, int index) throws SQLException {
        // Four values are bound whatever the start index. Starting from 2 in create they fill 2 to
        // 5 and 6 is returned; starting from 1 in store they fill 1 to 4 and 5 is returned for the
        // key.
        stmt.setString(index++, po.getCode());
        stmt.setString(index++, po.getDescription());
        stmt.setLong(index++, sysUserID);
        // The timestamp is taken at bind time, so each write records its own moment rather than a
        // value carried on the object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, EmployeeFunction po, long sysUserID) throws Exception {
        // The new key is bound and returned but not written back to po, so callers take it from
        // the return value.
        long id = getTableNextID(Transaction.getConnection(), "EMPLOYEEFUNCTION");
        stmt.setLong(1, id);
        bind(stmt, po, sysUserID, 2);
        stmt.execute();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, EmployeeFunction po, long sysUserID) throws Exception {
        // Binding from 1 leaves the returned index pointing at STORE's last placeholder, the
        // EMPLOYEEFUNCTION_ID in the where clause.
        int index = bind(stmt, po, sysUserID, 1);
        stmt.setLong(index, po.getID());
        // An update that touches no row means the ID does not exist, and it is reported as an
        // SQLException.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, EmployeeFunction po) throws Exception {
        stmt.setLong(1, po.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);
            read(rs, po);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads a row of SELECT (after the ID) into the object. */
    private static void read(ResultSet rs, EmployeeFunction po) throws SQLException {
        // Starting at 2 skips the ID, which the caller passes to the constructor. Changing
        // SELECT's column order means changing this sequence too.
        int index = 2;
        po.setCode(rs.getString(index++));
        po.setDescription(rs.getString(index++));
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    @Override
    public List<EmployeeFunction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = getSQLWhere(sc);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<EmployeeFunction> al = new ArrayList<>();
        try {
            // The constant 0=0 lets the optional clause always join with "and". With no clause,
            // all functions come back in ID order.
            stmt = con.prepareStatement(SELECT + "where 0=0 " + (sqlWhere != null ? "and " + sqlWhere : "") + " order by EMPLOYEEFUNCTION_ID");
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                EmployeeFunction po = new EmployeeFunction(rs.getLong(1));
                read(rs, po);
                al.add(po);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle, and finally closes the result set and
            // statement either way.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<EmployeeFunction> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<EmployeeFunction> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Values bind with setObject from index 1 in the order given, so they must match the
            // placeholders of sqlStatement.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                EmployeeFunction po = new EmployeeFunction(rs.getLong(1));
                read(rs, po);
                al.add(po);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The employees with the function, by number; with onlyActive, those active today. */
    public List<Employee> getRelatedEmployees(long employeeFunctionID, boolean onlyActive) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Employee> al = new ArrayList<>();
        try {
            // With onlyActive, an employee counts as active when it started on or before today and
            // either has no end date or ends after today. An employee ending today is therefore
            // left out, and results are ordered by employee number.
            stmt = con.prepareStatement("select EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID from EMPLOYEE where EMPLOYEEFUNCTION_ID = ? "
                    + (onlyActive ? "and DATEACTIVE <= current_date and (DATEINACTIVE is null or DATEINACTIVE > current_date) " : "")
                    + "order by EMPLOYEENUMBER");
            stmt.setLong(1, employeeFunctionID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Employee employee = new Employee(rs.getLong(1));
                employee.setEmployeeNumber(rs.getLong(2));
                employee.setName(rs.getString(3));
                // The plant is built from its ID alone, and a NULL PLANT_ID would read as 0.
                employee.setPlant(new Plant(rs.getLong(4)));
                // Each employee gets a new EmployeeFunction holding the requested ID instead of a
                // loaded one.
                employee.setEmployeeFunction(new EmployeeFunction(employeeFunctionID));
                al.add(employee);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
}
