/*
 * Maps customer-specific service event prices between CustomerServiceEventPrice objects and the
 * CUSTOMERSERVICEEVENTPRICE table. Each row is tied to a customer through CUSTOMER_ID. The insert,
 * update and delete statements go to the PDPOChild base, which calls create and store with a
 * prepared statement and the parent customer id. Every read goes through selectList, which puts
 * the fixed fifteen-column select in front of a where clause and turns each row into an object
 * with readRow. The column order there, in readRow and in the bind code of create and store must
 * therefore stay in step. The lookup methods pick prices valid on a date, latest start date first.
 */
package obvatia.dal.customer.serviceevent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.customer.serviceevent.CustomerServiceEventPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerServiceEventPrice (table CUSTOMERSERVICEEVENTPRICE). */
@Repository
public class PDCustomerServiceEventPrice extends PDPOChild<CustomerServiceEventPrice> {

    /**
     * Fifteen placeholders; create binds them in exactly this column order, with the generated id
     * first and the write time last.
     */
    private static final String SQL_CREATE = "insert into CUSTOMERSERVICEEVENTPRICE (CUSTOMERSERVICEEVENTPRICE_ID, CUSTOMER_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSER_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, EVENTTYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")";
    /**
     * The id is the last placeholder, after the fourteen set columns, which is why store binds
     * getID at the very end.
     */
    private static final String SQL_STORE = "update CUSTOMERSERVICEEVENTPRICE set CUSTOMER_ID = ?, PRICE = ?, PRIORITY = ?, PRICETYPE = ?, STARTDATE = ?, ENDDATE = ?, RATIFICATIONSTARTDATE = ?, RATIFICATIONTIMESTAMP = ?, RATIFICATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, CREATIONUSER_ID = ?, EVENTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERSERVICEEVENTPRICE_ID = ?";
    private static final String SQL_REMOVE = "delete from CUSTOMERSERVICEEVENTPRICE where CUSTOMERSERVICEEVENTPRICE_ID = ?";

    /**
     * Hands the write statements to the base class and fills the inherited TABLENAME and LOAD
     * fields for this table.
     */
    public PDCustomerServiceEventPrice() {
        super(SQL_CREATE, SQL_STORE, SQL_REMOVE);
        this.TABLENAME = "CUSTOMERSERVICEEVENTPRICE";
        this.LOAD = "select CUSTOMERSERVICEEVENTPRICE_ID, CUSTOMER_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSER_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, EVENTTYPE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSERVICEEVENTPRICE where CUSTOMERSERVICEEVENTPRICE_ID = ?";
    }

    /**
     * A price without a customer yields 0 as parent id instead of failing on the null reference.
     */
    @Override
    protected long getParentID(PersistentObject po) {
        CustomerServiceEventPrice obj = (CustomerServiceEventPrice) po;
        return obj.getCustomerGeneral() == null ? 0 : obj.getCustomerGeneral().getID();
    }

    /**
     * All prices of one customer, ordered by id so that repeated loads return them in the same
     * order.
     */
    @Override
    public List<CustomerServiceEventPrice> loadAll(long parentID) throws ServerArchipelException {
        return selectList("where CUSTOMER_ID = ? order by CUSTOMERSERVICEEVENTPRICE_ID", parentID);
    }

    @Override
    public void load(CustomerServiceEventPrice obj) throws ServerArchipelException {
        // Reads by id through selectList rather than the LOAD statement; only the first returned
        // row is used.
        List<CustomerServiceEventPrice> list = selectList("where CUSTOMERSERVICEEVENTPRICE_ID = ?", obj.getID());
        if (list.isEmpty()) {
            // No row: a not-found SQLException with vendor code 1403 goes to
            // ExceptionHandlerServer, and obj is left as it was if the handler returns.
            ExceptionHandlerServer.handle(new SQLException("", "", 1403));
            return;
        }
        CustomerServiceEventPrice row = list.get(0);
        // Copies every field except the id, which already matches because the row was selected by
        // it.
        copy(row, obj);
    }

    /**
     * Takes a new id before binding, so the row and the object get the same id; the object
     * receives it only after the insert has run without an exception.
     */
    @Override
    protected long create(PreparedStatement stmt, long parentID, CustomerServiceEventPrice obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERSERVICEEVENTPRICE");
        int index = 1;
        stmt.setLong(index++, id);
        // CUSTOMER_ID is filled from parentID, not from the object's own customer reference.
        stmt.setLong(index++, parentID);
        stmt.setDouble(index++, obj.getPrice());
        stmt.setInt(index++, obj.getPriority());
        stmt.setInt(index++, obj.getPriceType());
        // java.util.Date values are bound as SQL DATE through java.sql.Date; a null date stays SQL
        // NULL.
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        stmt.setDate(index++, obj.getRatificationStartDate() == null ? null : new java.sql.Date(obj.getRatificationStartDate().getTime()));
        // Timestamps are passed through as they are, null included.
        stmt.setTimestamp(index++, obj.getRatificationTimestamp());
        stmt.setLong(index++, obj.getRatificationUserID());
        stmt.setTimestamp(index++, obj.getCreationTimestamp());
        stmt.setLong(index++, obj.getCreationUserID());
        stmt.setInt(index++, obj.getEventType());
        // The user of the current call is recorded, not the systemUserID the object holds.
        stmt.setLong(index++, sysUserID);
        // The write time is taken from the server clock as local time on every insert, whatever
        // the object holds.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    /**
     * Binds the same fourteen values as create without the id, then the id for the where clause,
     * matching SQL_STORE.
     */
    @Override
    protected void store(PreparedStatement stmt, long parentID, CustomerServiceEventPrice obj, long sysUserID) throws Exception {
        int index = 1;
        stmt.setLong(index++, parentID);
        stmt.setDouble(index++, obj.getPrice());
        stmt.setInt(index++, obj.getPriority());
        stmt.setInt(index++, obj.getPriceType());
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        stmt.setDate(index++, obj.getRatificationStartDate() == null ? null : new java.sql.Date(obj.getRatificationStartDate().getTime()));
        stmt.setTimestamp(index++, obj.getRatificationTimestamp());
        stmt.setLong(index++, obj.getRatificationUserID());
        stmt.setTimestamp(index++, obj.getCreationTimestamp());
        stmt.setLong(index++, obj.getCreationUserID());
        stmt.setInt(index++, obj.getEventType());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // Zero updated rows means no row has this id; store then throws the same 1403 not-found
        // SQLException that load reports.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    /**
     * Fills the object by calling load, which runs its own select by id instead of using the
     * supplied statement.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, CustomerServiceEventPrice obj) throws Exception {
        if (true) {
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
    protected void readRow(ResultSet rs, CustomerServiceEventPrice obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // getLong returns 0 for SQL NULL, so wasNull right after it tells a missing customer
            // apart from id 0; a present customer is built from the id alone.
            long parentID = rs.getLong(2);
            obj.setCustomerGeneral(rs.wasNull() ? null : new CustomerGeneral(parentID));
            obj.setPrice(rs.getDouble(3));
            obj.setPriority(rs.getInt(4));
            obj.setPriceType(rs.getInt(5));
            obj.setStartDate(rs.getDate(6));
            obj.setEndDate(rs.getDate(7));
            obj.setRatificationStartDate(rs.getDate(8));
            obj.setRatificationTimestamp(rs.getTimestamp(9));
            // User id columns read as 0 when they are NULL.
            obj.setRatificationUserID(rs.getLong(10));
            obj.setCreationTimestamp(rs.getTimestamp(11));
            obj.setCreationUserID(rs.getLong(12));
            obj.setEventType(rs.getInt(13));
            obj.setSystemUserID(rs.getLong(14));
            obj.setTimestamp(rs.getTimestamp(15));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerServiceEventPrice> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerServiceEventPrice> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended as given, so callers put values only in placeholders and
            // pass them as values, which are bound in order with setObject.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERSERVICEEVENTPRICE_ID, CUSTOMER_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSER_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, EVENTTYPE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSERVICEEVENTPRICE " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerServiceEventPrice obj = new CustomerServiceEventPrice();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Any failure, a bad where clause included, goes to ExceptionHandlerServer; if the
            // handler returns, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * With null criteria, or criteria that yield no where clause, every row of the table is
     * returned; otherwise getSQLWhere builds the clause and doBindVariables fills its placeholders
     * from the same criteria.
     */
    public List<CustomerServiceEventPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerServiceEventPrice> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERSERVICEEVENTPRICE_ID, CUSTOMER_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSER_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, EVENTTYPE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSERVICEEVENTPRICE where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerServiceEventPrice obj = new CustomerServiceEventPrice();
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

    /** The customer's specific prices of the event type valid on the date, latest start first. */
    public CustomerServiceEventPrice getActivePriceFromCustomerSpecific(long customerID, int eventType, java.util.Date date) throws ServerArchipelException {
        // date must not be null. It is bound as SQL DATE for both bounds, and a row applies when
        // it started on or before the day and has no end or ends on or after it, so both ends are
        // inclusive.
        java.sql.Date day = new java.sql.Date(date.getTime());
        List<CustomerServiceEventPrice> prices = selectList("where CUSTOMER_ID = ? and EVENTTYPE = ? and STARTDATE <= ? and (ENDDATE is null or ENDDATE >= ?)"
                + " order by STARTDATE desc", customerID, eventType, day, day);
        // With STARTDATE descending, the first row has the latest start; e.g. open rows starting
        // on day 1 and day 10, asked on day 12, give the day-10 row. Returns null when no row
        // matches.
        return prices.isEmpty() ? null : prices.get(0);
    }

    /** Per event type, the customer's specific price valid on the date. */
    public java.util.Map<Integer, CustomerServiceEventPrice> getAllActivePricesFromCustomerSpecificPerEventType(long customerID, java.util.Date date)
            throws ServerArchipelException {
        java.sql.Date day = new java.sql.Date(date.getTime());
        java.util.Map<Integer, CustomerServiceEventPrice> perType = new java.util.HashMap<>();
        for (CustomerServiceEventPrice price : selectList("where CUSTOMER_ID = ? and STARTDATE <= ? and (ENDDATE is null or ENDDATE >= ?)"
                + " order by STARTDATE desc", customerID, day, day)) {
            // Rows arrive latest start first, so putIfAbsent keeps the newest valid price per
            // event type; e.g. type 4 rows starting on day 3 and day 8 keep the day-8 row.
            perType.putIfAbsent(price.getEventType(), price);
        }
        return perType;
    }

    /** The customer's specific service event prices (only those not ended when asked). */
    public List<CustomerServiceEventPrice> getCustomerSpecificServiceEventPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException {
        // current_date is the database's date; without showOnlyActive, ended prices are listed
        // too. Rows are ordered by event type, then newest start first.
        return selectList("where CUSTOMER_ID = ?" + (showOnlyActive ? " and (ENDDATE is null or ENDDATE >= current_date)" : "")
                + " order by EVENTTYPE, STARTDATE desc", customerID);
    }

    public List<CustomerServiceEventPrice> loadCustomerServiceEventPricesForType(int eventType, long customerID) throws ServerArchipelException {
        // Every price of the type for the customer, ended ones included, newest start first; the
        // values are bound in the order eventType, customerID.
        return selectList("where EVENTTYPE = ? and CUSTOMER_ID = ? order by STARTDATE desc", eventType, customerID);
    }

    /**
     * to keeps its own id; every other persisted field is copied, and object fields such as the
     * customer and the dates are shared, not duplicated.
     */
    private static void copy(CustomerServiceEventPrice from, CustomerServiceEventPrice to) {
        to.setCustomerGeneral(from.getCustomerGeneral());
        to.setPrice(from.getPrice());
        to.setPriority(from.getPriority());
        to.setPriceType(from.getPriceType());
        to.setStartDate(from.getStartDate());
        to.setEndDate(from.getEndDate());
        to.setRatificationStartDate(from.getRatificationStartDate());
        to.setRatificationTimestamp(from.getRatificationTimestamp());
        to.setRatificationUserID(from.getRatificationUserID());
        to.setCreationTimestamp(from.getCreationTimestamp());
        to.setCreationUserID(from.getCreationUserID());
        to.setEventType(from.getEventType());
        to.setSystemUserID(from.getSystemUserID());
        to.setTimestamp(from.getTimestamp());
    }
}
