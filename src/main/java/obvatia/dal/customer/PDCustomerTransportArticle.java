/*
 * Maps rows of CUSTOMERTRANSPORTARTICLE to CustomerTransportArticle objects. FIELDS fixes one
 * column order that CREATE, LOAD, select and read all share. values supplies the columns after the
 * ID in that order, for both create and store, while loadInfo and select map rows through read.
 * The last two methods answer customer-level questions with direct SQL; one of them joins
 * deliveries, distribution points and departments back to the customer.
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
import obvatia.bl.customer.CustomerTransportArticle;
import obvatia.bl.customer.TransportArticle;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the transport articles per customer (table CUSTOMERTRANSPORTARTICLE). */
@Repository
public class PDCustomerTransportArticle extends PersistenceDelegate<CustomerTransportArticle> {

    /**
     * Changing this order means changing values, read and STORE together, since all of them bind
     * or read by position.
     */
    private static final String FIELDS = "CUSTOMERTRANSPORTARTICLE_ID, CUSTOMER_ID, TRANSPORTARTICLE_ID, DEFAULTARTICLE, SYSTEMUSER_ID, TIMESTAMP";

    public PDCustomerTransportArticle() {
        TABLENAME = "CUSTOMERTRANSPORTARTICLE";
        CREATE = "insert into CUSTOMERTRANSPORTARTICLE (" + FIELDS + ") values (" + getParams(6) + ")";
        STORE = "update CUSTOMERTRANSPORTARTICLE set CUSTOMER_ID = ?, TRANSPORTARTICLE_ID = ?, DEFAULTARTICLE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERTRANSPORTARTICLE_ID = ?";
        LOAD = "select " + FIELDS + " from CUSTOMERTRANSPORTARTICLE where CUSTOMERTRANSPORTARTICLE_ID = ?";
        REMOVE = "delete from CUSTOMERTRANSPORTARTICLE where CUSTOMERTRANSPORTARTICLE_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(CustomerTransportArticle obj, long sysUserID) {
        // Returns five values in the order of FIELDS after the ID, which is also the order of
        // STORE's set list; create binds them at 2 to 6 and store at 1 to 5.
        return new Object[] {DbUtils.idOf(obj.getCustomer()),
                DbUtils.idOf(obj.getTransportArticle()),
                obj.isDefaultArticle() ? "Y" : "N",
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, CustomerTransportArticle obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERTRANSPORTARTICLE");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // The offset is 2 because placeholder 1 holds the ID: values[0], the customer ID, goes
            // to 2, and values[4], the timestamp, goes to 6.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerTransportArticle obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // values.length is 5, so the ID lands on placeholder 6, which is the where clause of
        // STORE.
        stmt.setLong(values.length + 1, obj.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerTransportArticle obj) throws Exception {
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

    private void read(ResultSet rs, CustomerTransportArticle obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long customerID = rs.getLong(2);
        // getLong returns 0 for NULL, so a missing customer or transport article reads as a null
        // reference; the objects built carry only their IDs.
        obj.setCustomer(customerID == 0 ? null : new Customer(customerID));
        long transportArticleID = rs.getLong(3);
        obj.setTransportArticle(transportArticleID == 0 ? null : new TransportArticle(transportArticleID));
        // Anything other than Y, including NULL, reads as false; values writes only Y or N.
        obj.setDefaultArticle("Y".equals(rs.getString(4)));
        obj.setSystemUserID(rs.getLong(5));
        obj.setTimestamp(rs.getTimestamp(6));
    }

    @Override
    public List<CustomerTransportArticle> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // The clause starts with a space because select appends it straight after the table name;
        // an empty where gives all rows.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CUSTOMERTRANSPORTARTICLE for the clause (where, order by), bound to the criteria or to the values. */
    private List<CustomerTransportArticle> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<CustomerTransportArticle> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CUSTOMERTRANSPORTARTICLE" + clause);
            // Criteria take precedence: when sc is given its values are bound and the varargs are
            // not used.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerTransportArticle obj = new CustomerTransportArticle();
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

    /** The customer's default transport article, else the given general default (the ID only). */
    public TransportArticle getDefaultCustomerTransportArticle(long customerID, long defaultTransportArticleID) throws ServerArchipelException {
        // The passed default is used when the customer has no Y row. With no such row, a given 5
        // yields TransportArticle 5, while a given 0 yields null.
        long id = DbUtils.queryLong(defaultTransportArticleID, "select TRANSPORTARTICLE_ID from CUSTOMERTRANSPORTARTICLE "
                + "where CUSTOMER_ID = ? and DEFAULTARTICLE = 'Y'", customerID);
        return id > 0 ? new TransportArticle(id) : null;
    }

    /** Whether one of the articles is used at a consumption (distribution) point of the customer. */
    public boolean existsTransportArticleForConsumptionPoint(long customerID, List<CustomerTransportArticle> articles) throws ServerArchipelException {
        for (CustomerTransportArticle article : articles) {
            // One query runs per article that has a transport article set. The loop stops at the
            // first match, and an empty list gives false.
            if (article.getTransportArticle() != null && !DbUtils.queryRows("select 1 from STANDARDDELIVERY SD join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID "
                    + "join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where D.CUSTOMER_ID = ? and SD.TRANSPORTARTICLE_ID = ?", customerID, article.getTransportArticle().getID()).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
