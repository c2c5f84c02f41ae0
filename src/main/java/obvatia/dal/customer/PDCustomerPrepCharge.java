/*
 * Maps CustomerPrepCharge objects to rows of CUSTOMERPREPCHARGE through the SQL strings the
 * constructor hands to PersistenceDelegate, which passes prepared statements back into create,
 * store and loadInfo. One column list, FIELDS, drives the insert, the load and every select.
 * values() supplies the columns after the ID in that order, and read() consumes a full row in it.
 * Criteria queries and the removal of future-dated charges run on the current Transaction
 * connection.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the customer's preparation charges (table CUSTOMERPREPCHARGE). */
@Repository
public class PDCustomerPrepCharge extends PersistenceDelegate<CustomerPrepCharge> {

    /**
     * Column order shared by CREATE, LOAD and select. values() and read() index by position, so
     * adding or moving a column means changing all three together, along with the count given to
     * getParams.
     */
    private static final String FIELDS = "CUSTOMERPREPCHARGE_ID, CUSTOMER_ID, PRICE, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP";

    public PDCustomerPrepCharge() {
        TABLENAME = "CUSTOMERPREPCHARGE";
        // Seven placeholders, one per FIELDS column: parameter 1 is the ID and parameters 2 to 7
        // come from values().
        CREATE = "insert into CUSTOMERPREPCHARGE (" + FIELDS + ") values (" + getParams(7) + ")";
        STORE = "update CUSTOMERPREPCHARGE set CUSTOMER_ID = ?, PRICE = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERPREPCHARGE_ID = ?";
        LOAD = "select " + FIELDS + " from CUSTOMERPREPCHARGE where CUSTOMERPREPCHARGE_ID = ?";
        REMOVE = "delete from CUSTOMERPREPCHARGE where CUSTOMERPREPCHARGE_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(CustomerPrepCharge obj, long sysUserID) {
        // SYSTEMUSER_ID comes from the caller's user ID and TIMESTAMP from the server clock at the
        // moment of the call, not from the object. The object's own timestamp is left as it was.
        return new Object[] {DbUtils.idOf(obj.getCustomer()),
                obj.getPrice(),
                obj.getStartDate(),
                obj.getEndDate(),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, CustomerPrepCharge obj, long sysUserID) throws Exception {
        // The ID is taken before the insert and written to the object only after executeUpdate
        // returns, so a failed insert leaves the object's ID untouched.
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERPREPCHARGE");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // Offset by two because parameter 1 already holds the ID, so values[0], the customer
            // reference, goes to parameter 2.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerPrepCharge obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // The ID fills the parameter after the last value (7 here), matching the where clause at
        // the end of STORE.
        stmt.setLong(values.length + 1, obj.getID());
        // No row updated means no row with this ID exists. That case is reported as an
        // SQLException with vendor code 1403 instead of passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerPrepCharge obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            // Only the result set is closed here; the statement was passed in by the caller.
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, CustomerPrepCharge obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long customerID = rs.getLong(2);
        // getLong returns 0 for SQL NULL, so a NULL and a zero CUSTOMER_ID both leave the charge
        // without a customer. Any other value sets a Customer holding only that ID.
        obj.setCustomer(customerID == 0 ? null : new Customer(customerID));
        obj.setPrice(rs.getDouble(3));
        obj.setStartDate(rs.getDate(4));
        obj.setEndDate(rs.getDate(5));
        obj.setSystemUserID(rs.getLong(6));
        obj.setTimestamp(rs.getTimestamp(7));
    }

    @Override
    public List<CustomerPrepCharge> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or criteria yielding an empty clause, select every row. The criteria are
        // still passed on so that select binds their variables instead of the varargs.
        String where = sc == null ? null : getSQLWhere(sc);
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CUSTOMERPREPCHARGE for the clause (where, order by), bound to the criteria or to the values. */
    private List<CustomerPrepCharge> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<CustomerPrepCharge> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CUSTOMERPREPCHARGE" + clause);
            // With criteria, their bind variables fill the placeholders. Without them, the varargs
            // are bound, and getCollection passes none.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerPrepCharge obj = new CustomerPrepCharge();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle, and the result set and statement are
            // closed either way. If handle returns normally, the rows read before the failure are
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Removes the customer's prices that start after today. */
    public void removeCustomerPrepChargeForFuture(long customerID) throws ServerArchipelException {
        // Strictly after today by the JVM's default-zone date. A charge starting today or earlier
        // is kept; one starting tomorrow is deleted.
        DbUtils.update("delete from CUSTOMERPREPCHARGE where CUSTOMER_ID = ? and STARTDATE > ?", customerID, Date.valueOf(LocalDate.now()));
    }
}
