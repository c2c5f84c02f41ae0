/*
 * Stores one efficiency check per customer in CUSTOMEREFFICIENCYCHECK, using the customer's ID as
 * the row key instead of a generated one. values builds the bound columns after the key for both
 * create and store, and read maps one row back for loadInfo and select. getCustomerEfficiencyCheck
 * always returns a check, either the stored one or a fresh unsaved one.
 * CreateOrStoreCustomerEfficiencyCheck looks for an existing row first and then decides between
 * insert and update. Callers must set the object's ID to the customer's ID before create; the
 * create-or-store method does this from the attached customer.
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
import obvatia.bl.customer.CustomerEfficiencyCheck;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the customer's efficiency check (table CUSTOMEREFFICIENCYCHECK, keyed by CUSTOMER_ID). */
@Repository
public class PDCustomerEfficiencyCheck extends PersistenceDelegate<CustomerEfficiencyCheck> {

    /**
     * Column order shared by CREATE, LOAD and the selects. read reads by position, so any
     * reordering here must be mirrored there.
     */
    private static final String FIELDS = "CUSTOMER_ID, ACTIVE, MINIMUMEFFICIENCY, SYSTEMUSER_ID, TIMESTAMP";

    public PDCustomerEfficiencyCheck() {
        TABLENAME = "CUSTOMEREFFICIENCYCHECK";
        CREATE = "insert into CUSTOMEREFFICIENCYCHECK (" + FIELDS + ") values (" + getParams(5) + ")";
        STORE = "update CUSTOMEREFFICIENCYCHECK set ACTIVE = ?, MINIMUMEFFICIENCY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
        LOAD = "select " + FIELDS + " from CUSTOMEREFFICIENCYCHECK where CUSTOMER_ID = ?";
        REMOVE = "delete from CUSTOMEREFFICIENCYCHECK where CUSTOMER_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(CustomerEfficiencyCheck obj, long sysUserID) {
        // ACTIVE is stored as "Y" or "N", and read turns only "Y" into true, so NULL reads as
        // false. The array has four entries, matching STORE's four SET placeholders.
        return new Object[] {obj.isActive() ? "Y" : "N",
                obj.getMinimumEfficiency(),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    /**
     * No key is generated: placeholder 1 takes the object's current ID and the four values fill
     * placeholders 2 to 5, so an ID left at 0 inserts a row keyed 0.
     */
    @Override
    public long create(PreparedStatement stmt, CustomerEfficiencyCheck obj, long sysUserID) throws Exception {
        long id = obj.getID(); // keyed by the owner ID that the caller set
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerEfficiencyCheck obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // The four values occupy placeholders 1 to 4, so the CUSTOMER_ID of the where clause goes
        // to values.length + 1 = 5.
        stmt.setLong(values.length + 1, obj.getID());
        // No updated row means no check is stored for this customer, which raises an SQLException
        // with vendor code 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerEfficiencyCheck obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, CustomerEfficiencyCheck obj) throws SQLException {
        obj.setID(rs.getLong(1));
        obj.setActive("Y".equals(rs.getString(2)));
        // getInt returns 0 for a NULL MINIMUMEFFICIENCY.
        obj.setMinimumEfficiency(rs.getInt(3));
        obj.setSystemUserID(rs.getLong(4));
        obj.setTimestamp(rs.getTimestamp(5));
    }

    @Override
    public List<CustomerEfficiencyCheck> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // A null or empty where text gives an empty clause, so every row is read; otherwise "
        // where " is prefixed here.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CUSTOMEREFFICIENCYCHECK for the clause (where, order by), bound to the criteria or to the values. */
    private List<CustomerEfficiencyCheck> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<CustomerEfficiencyCheck> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CUSTOMEREFFICIENCYCHECK" + clause);
            // When criteria are given they take precedence and any passed values are ignored.
            // getCollection passes no values, and the callers that do pass values give null
            // criteria.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerEfficiencyCheck obj = new CustomerEfficiencyCheck();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; if it returns, the rows read so far
            // are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** The customer's check; a new one (not stored) when the customer has none. */
    public CustomerEfficiencyCheck getCustomerEfficiencyCheck(long customerID) throws ServerArchipelException {
        List<CustomerEfficiencyCheck> list = select(" where CUSTOMER_ID = ?", null, customerID);
        if (!list.isEmpty()) {
            // read does not set the customer, so the owner is attached here from the requested ID.
            list.get(0).setCustomer(new Customer(customerID));
            return list.get(0);
        }
        // Nothing is written for a customer without a check. The caller receives an unsaved object
        // keyed by the customer ID, which CreateOrStoreCustomerEfficiencyCheck can later insert.
        CustomerEfficiencyCheck check = new CustomerEfficiencyCheck(customerID);
        check.setCustomer(new Customer(customerID));
        return check;
    }

    public void CreateOrStoreCustomerEfficiencyCheck(CustomerEfficiencyCheck check) throws ServerArchipelException {
        if (check.getCustomer() != null) {
            // The attached customer decides the key; without a customer, the check's existing ID
            // is used.
            check.setID(check.getCustomer().getID());
        }
        // An existing row for the key means update and no row means insert; create(check) and
        // store(check) are the inherited one-argument PersistenceDelegate forms.
        if (select(" where CUSTOMER_ID = ?", null, check.getID()).isEmpty()) {
            create(check);
        } else {
            store(check);
        }
    }
}
