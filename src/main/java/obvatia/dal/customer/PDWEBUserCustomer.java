/*
 * Maps links between web users and customers in WEBUSERCUSTOMER to WEBUserCustomer objects, and
 * answers related lookups over WEBUSERDEPARTMENT, CUSTOMER and BUSINESSUNIT. The methods create,
 * store and loadInfo receive a statement that is already prepared. They bind its placeholders in
 * the order of the CREATE, STORE and LOAD strings set in the constructor. The other queries open
 * their own statements on Transaction.getConnection(), so they run on whatever connection the
 * current transaction holds. The shared helpers longs and execute bind values by position and
 * close what they opened, and every failure in them or in the list readers goes to
 * ExceptionHandlerServer.handle.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.WEBUserCustomer;
import obvatia.bl.customer.WEBUserDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of WEBUserCustomer (table WEBUSERCUSTOMER) and of its departments (WEBUSERDEPARTMENT). */
@Repository
public class PDWEBUserCustomer extends PersistenceDelegate<WEBUserCustomer> {

    /**
     * Sets the SQL used with the statements passed to create, store and loadInfo. The placeholder
     * order here must match the setLong indexes in those methods; for example, STORE takes
     * WEBUSER_ID, then CUSTOMER_ID, then the id in its where clause.
     */
    public PDWEBUserCustomer() {
        this.TABLENAME = "WEBUSERCUSTOMER";
        this.CREATE = "insert into WEBUSERCUSTOMER (WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID) values (" + getParams(3) + ")";
        this.LOAD = "select WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID from WEBUSERCUSTOMER where WEBUSERCUSTOMER_ID = ?";
        this.STORE = "update WEBUSERCUSTOMER set WEBUSER_ID = ?, CUSTOMER_ID = ? where WEBUSERCUSTOMER_ID = ?";
        this.REMOVE = "delete from WEBUSERCUSTOMER where WEBUSERCUSTOMER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, WEBUserCustomer obj, long sysUserID) throws Exception {
        // The new key comes from getTableNextID on the transaction's connection. It is written
        // back to obj only after the insert ran, so a failed insert leaves obj's ID unchanged.
        long id = getTableNextID(Transaction.getConnection(), "WEBUSERCUSTOMER");
        stmt.setLong(1, id);
        stmt.setLong(2, obj.getWebUserID());
        // obj.getCustomer() must be set; a null customer fails here, before the insert is
        // executed.
        stmt.setLong(3, obj.getCustomer().getID());
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, WEBUserCustomer obj, long sysUserID) throws Exception {
        stmt.setLong(1, obj.getWebUserID());
        stmt.setLong(2, obj.getCustomer().getID());
        stmt.setLong(3, obj.getID());
        // When no row is updated, no WEBUSERCUSTOMER_ID matched. This is raised as an SQLException
        // with vendor code 1403 instead of passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, WEBUserCustomer obj) throws Exception {
        ResultSet rs = null;
        try {
            // Column 1 of LOAD repeats the id, so only columns 2 and 3 are read. The Customer
            // built here carries only its id, not the number and name that loadAll fills in.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            obj.setWebUserID(rs.getLong(2));
            obj.setCustomer(new Customer(rs.getLong(3)));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** The customers of the web user, with their number and name. */
    public List<WEBUserCustomer> loadAll(long webUserID) throws ServerArchipelException {
        List<WEBUserCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The join returns only links whose CUSTOMER_ID has a row in CUSTOMER, sorted by
            // customer number. A web user with no links yields an empty list.
            stmt = Transaction.getConnection().prepareStatement("select wuc.WEBUSERCUSTOMER_ID, c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME"
                    + " from WEBUSERCUSTOMER wuc, CUSTOMER c where wuc.CUSTOMER_ID = c.CUSTOMER_ID and wuc.WEBUSER_ID = ? order by c.CUSTOMERNUMBER");
            stmt.setLong(1, webUserID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WEBUserCustomer obj = new WEBUserCustomer(rs.getLong(1));
                obj.setWebUserID(webUserID);
                // customer(rs, 2) reads columns 2, 3 and 4 as id, number and name.
                obj.setCustomer(customer(rs, 2));
                result.add(obj);
            }
        } catch (Exception e) {
            // A failure is handed to ExceptionHandlerServer.handle; if that returns, the list
            // holds the rows read before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Reads three consecutive columns starting at index as id, number and name; with index 1 these
     * are columns 1, 2 and 3. Callers must select the columns in that order.
     */
    private static Customer customer(ResultSet rs, int index) throws SQLException {
        Customer customer = new Customer(rs.getLong(index));
        customer.setNumber(rs.getLong(index + 1));
        customer.setName(rs.getString(index + 2));
        return customer;
    }

    /**
     * Deleting a restriction that does not exist is not an error, because execute ignores the
     * update count.
     */
    public void removeDepartment(long webUserCustomerID, long departmentID) throws ServerArchipelException {
        execute("delete from WEBUSERDEPARTMENT where WEBUSERCUSTOMER_ID = ? and DEPARTMENT_ID = ?", webUserCustomerID, departmentID);
    }

    /**
     * Deletes every department restriction of the link. After this, hasWEBUserDepartments finds
     * none through this link.
     */
    public void removeAllDepartments(long webUserCustomerID) throws ServerArchipelException {
        execute("delete from WEBUSERDEPARTMENT where WEBUSERCUSTOMER_ID = ?", webUserCustomerID);
    }

    /** True when the web user is limited to some departments of the customer. */
    public boolean hasWEBUserDepartments(long webUserID, long customerID) throws ServerArchipelException {
        // Fetches all matching DEPARTMENT_IDs and tests whether there are any, so a single
        // restricted department is enough to return true.
        return !longs("select wud.DEPARTMENT_ID from WEBUSERDEPARTMENT wud, WEBUSERCUSTOMER wuc"
                + " where wud.WEBUSERCUSTOMER_ID = wuc.WEBUSERCUSTOMER_ID and wuc.WEBUSER_ID = ? and wuc.CUSTOMER_ID = ?", webUserID, customerID).isEmpty();
    }

    public List<WEBUserDepartment> getAllDepartments(long webUserCustomerID) throws ServerArchipelException {
        List<WEBUserDepartment> result = new ArrayList<>();
        // Each result carries only the link id and a Department holding its id, ordered by
        // department id; no matches give an empty list.
        for (Long departmentID : longs("select DEPARTMENT_ID from WEBUSERDEPARTMENT where WEBUSERCUSTOMER_ID = ? order by DEPARTMENT_ID", webUserCustomerID)) {
            WEBUserDepartment obj = new WEBUserDepartment();
            obj.setWebUserCustomerID(webUserCustomerID);
            obj.setDepartment(new Department(departmentID));
            result.add(obj);
        }
        return result;
    }

    public List<Long> getWebUserCustomerIDs(long webUserID) throws ServerArchipelException {
        // Returns the link ids of the web user in ascending order; a null id column would come
        // back as 0 through getLong.
        return longs("select WEBUSERCUSTOMER_ID from WEBUSERCUSTOMER where WEBUSER_ID = ? order by WEBUSERCUSTOMER_ID", webUserID);
    }

    /** True when the customer's invoicing business unit (else its default one) belongs to the plant. */
    public boolean isWebUserCustDefaultInvoicedProcessedbyBU(long customerID, long plantID) throws ServerArchipelException {
        // coalesce picks DEFAULTINVOICEBUSINESSUNIT_ID when it is not null, else
        // DEFAULTBUSINESSUNIT_ID. For example, a customer whose invoice unit is null and whose
        // default unit is 7 is checked against business unit 7 and the plant. A missing customer,
        // or nulls in both columns, gives false.
        return !longs("select bu.BUSINESSUNIT_ID from CUSTOMER c, BUSINESSUNIT bu where c.CUSTOMER_ID = ?"
                + " and bu.BUSINESSUNIT_ID = coalesce(c.DEFAULTINVOICEBUSINESSUNIT_ID, c.DEFAULTBUSINESSUNIT_ID) and bu.PLANT_ID = ?", customerID, plantID).isEmpty();
    }

    /**
     * The customers of the master account that the web user has not yet: with masterAccount, the customer is the master
     * account and its customers are listed; else the other customers of the customer's master account.
     */
    public List<Customer> getAllCustomersRelated(long customerID, long webUserID, boolean masterAccount) throws ServerArchipelException {
        List<Customer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The second placeholder is either the master account id itself or a subquery for the
            // customer's master account. Both forms keep the three parameters in the same order.
            stmt = Transaction.getConnection().prepareStatement("select c.CUSTOMER_ID, c.CUSTOMERNUMBER, c.NAME from CUSTOMER c"
                    + " where c.CUSTOMER_ID <> ? and c.MASTERACCOUNT_ID = "
                    + (masterAccount ? "?" : "(select MASTERACCOUNT_ID from CUSTOMER where CUSTOMER_ID = ?)")
                    + " and c.CUSTOMER_ID not in (select CUSTOMER_ID from WEBUSERCUSTOMER where WEBUSER_ID = ?) order by c.CUSTOMERNUMBER");
            // customerID is bound twice: once to exclude the customer itself, and once as the
            // master account or to look it up. For example, masterAccount true with customerID 10
            // lists the customers whose MASTERACCOUNT_ID is 10, other than 10 itself, that the web
            // user is not yet linked to.
            stmt.setLong(1, customerID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, webUserID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(customer(rs, 1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Binds the values to placeholders 1..n with setObject, in the order given. It returns column
     * 1 of every row as a long, and getLong turns a null column into 0.
     */
    private List<Long> longs(String sql, Object... values) throws ServerArchipelException {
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

    /**
     * Runs one statement with values bound as in longs. The number of changed rows is not checked,
     * so deleting nothing succeeds.
     */
    private void execute(String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public List<WEBUserCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        List<WEBUserCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A null criteria, or one whose where clause is empty, selects every link. Variables
            // are bound only when a where clause was added, because otherwise the statement has no
            // placeholders.
            String where = sc == null ? null : getSQLWhere(sc);
            boolean filtered = where != null && !where.isEmpty();
            stmt = Transaction.getConnection().prepareStatement("select WEBUSERCUSTOMER_ID from WEBUSERCUSTOMER" + (filtered ? " where " + where : ""));
            if (filtered) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                WEBUserCustomer obj = new WEBUserCustomer(rs.getLong(1));
                // Each object is filled through the inherited single-argument loadInfo rather than
                // from this result set, which carries only the id.
                loadInfo(obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
