/*
 * Maps CustomerLabelLayoutPrice objects to rows of CUSTOMERLABELLAYOUTPRICE; each object is a
 * customer's price, valid from a start date to an end date. values and read define how fields meet
 * the column order of FIELDS, which create, store and the selects all rely on. getCollection
 * narrows the rows by criteria through select. removeCustomerLabelLayoutPriceForFuture drops a
 * customer's prices that have not yet begun.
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
import obvatia.bl.customer.CustomerLabelLayoutPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the customer's label layout prices (table CUSTOMERLABELLAYOUTPRICE). */
@Repository
public class PDCustomerLabelLayoutPrice extends PersistenceDelegate<CustomerLabelLayoutPrice> {

    /**
     * Column order for the insert, the selects and the indexes in read; after the ID come the six
     * entries of values.
     */
    private static final String FIELDS = "CUSTOMERLABELLAYOUTPRICE_ID, CUSTOMER_ID, PRICE, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP";

    public PDCustomerLabelLayoutPrice() {
        TABLENAME = "CUSTOMERLABELLAYOUTPRICE";
        // Seven placeholders, one per column in FIELDS.
        CREATE = "insert into CUSTOMERLABELLAYOUTPRICE (" + FIELDS + ") values (" + getParams(7) + ")";
        // Six values in the order of values, then the ID as parameter 7.
        STORE = "update CUSTOMERLABELLAYOUTPRICE set CUSTOMER_ID = ?, PRICE = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERLABELLAYOUTPRICE_ID = ?";
        LOAD = "select " + FIELDS + " from CUSTOMERLABELLAYOUTPRICE where CUSTOMERLABELLAYOUTPRICE_ID = ?";
        REMOVE = "delete from CUSTOMERLABELLAYOUTPRICE where CUSTOMERLABELLAYOUTPRICE_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(CustomerLabelLayoutPrice obj, long sysUserID) {
        // The start and end dates are passed as the object holds them. The timestamp is the time
        // of the call, so every create and store restamps the row.
        return new Object[] {DbUtils.idOf(obj.getCustomer()),
                obj.getPrice(),
                obj.getStartDate(),
                obj.getEndDate(),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, CustomerLabelLayoutPrice obj, long sysUserID) throws Exception {
        // The ID is reserved first, bound at parameter 1 and set on the object only after the
        // insert returns.
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERLABELLAYOUTPRICE");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // Shifted by 2 past the ID: values[1], the price, goes to parameter 3, and values[5],
            // the timestamp, goes to parameter 7.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerLabelLayoutPrice obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // The ID goes after the six values, at parameter 7, which is the placeholder in the where
        // clause.
        stmt.setLong(values.length + 1, obj.getID());
        // If no row was updated, the ID is not in the table; this is raised as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerLabelLayoutPrice obj) throws Exception {
        ResultSet rs = null;
        try {
            // Expects stmt prepared from LOAD, whose only parameter is the ID; a missing row
            // throws.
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

    private void read(ResultSet rs, CustomerLabelLayoutPrice obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long customerID = rs.getLong(2);
        // getLong gives 0 for NULL, so a NULL and a stored 0 customer ID both leave the customer
        // null.
        obj.setCustomer(customerID == 0 ? null : new Customer(customerID));
        // A NULL price reads as 0.0, while NULL dates read as null.
        obj.setPrice(rs.getDouble(3));
        obj.setStartDate(rs.getDate(4));
        obj.setEndDate(rs.getDate(5));
        obj.setSystemUserID(rs.getLong(6));
        obj.setTimestamp(rs.getTimestamp(7));
    }

    @Override
    public List<CustomerLabelLayoutPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // No criteria, or an empty where text, selects all rows; otherwise " where " is put before
        // the criteria's text.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CUSTOMERLABELLAYOUTPRICE for the clause (where, order by), bound to the criteria or to the values. */
    private List<CustomerLabelLayoutPrice> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<CustomerLabelLayoutPrice> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CUSTOMERLABELLAYOUTPRICE" + clause);
            if (sc != null) {
                // Criteria bind their own placeholders; without criteria the varargs are bound,
                // which from getCollection is an empty array.
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerLabelLayoutPrice obj = new CustomerLabelLayoutPrice();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns, cleanup still runs and the rows read before the failure are
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Removes the customer's prices that start after today. */
    public void removeCustomerLabelLayoutPriceForFuture(long customerID) throws ServerArchipelException {
        // The comparison is strict: with today as D, a price starting on D+1 is deleted and one
        // starting on D is kept. Today comes from LocalDate.now() in the server's default time
        // zone.
        DbUtils.update("delete from CUSTOMERLABELLAYOUTPRICE where CUSTOMER_ID = ? and STARTDATE > ?", customerID, Date.valueOf(LocalDate.now()));
    }
}
