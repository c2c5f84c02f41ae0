/*
 * Reads and writes the CUSTOMERCONTAINERRENTPRICE rows. Each row is a dated price that belongs to
 * one CONTAINERBILLPERCUSTOMER row. The insert, update and delete texts go to the PDPOChild base,
 * and the create and store overrides bind those statements using the parent id that getParentID
 * takes from the object's bill. Every read runs one fourteen-column select through selectList,
 * which passes each row to readRow, so the column order in the selects, in SQL_CREATE and
 * SQL_STORE, and in the binding code must stay in step. All statements use
 * Transaction.getConnection, and read errors are passed to ExceptionHandlerServer.
 */
package obvatia.dal.customer.containerbilling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomer;
import obvatia.bl.customer.containerbilling.CustomerContainerRentPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerContainerRentPrice (table CUSTOMERCONTAINERRENTPRICE). */
@Repository
public class PDCustomerContainerRentPrice extends PDPOChild<CustomerContainerRentPrice> {

    /**
     * One placeholder per listed column, fourteen in all. create binds them in exactly this column
     * order, so adding a column means changing the count, the list and create together.
     */
    private static final String SQL_CREATE = "insert into CUSTOMERCONTAINERRENTPRICE (CUSTOMERCONTAINERRENTPRICE_ID, CONTAINERBILLPERCUSTOMER_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSER_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(14) + ")";
    /**
     * Thirteen set columns, then the id in the where clause. store binds them in this order and
     * puts the id last, as the fourteenth parameter.
     */
    private static final String SQL_STORE = "update CUSTOMERCONTAINERRENTPRICE set CONTAINERBILLPERCUSTOMER_ID = ?, PRICE = ?, PRIORITY = ?, PRICETYPE = ?, STARTDATE = ?, ENDDATE = ?, RATIFICATIONSTARTDATE = ?, RATIFICATIONTIMESTAMP = ?, RATIFICATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, CREATIONUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERCONTAINERRENTPRICE_ID = ?";
    private static final String SQL_REMOVE = "delete from CUSTOMERCONTAINERRENTPRICE where CUSTOMERCONTAINERRENTPRICE_ID = ?";

    /**
     * The base receives the write statements, and the table name and LOAD are assigned after the
     * super call. LOAD lists the columns in the order that readRow reads by position.
     */
    public PDCustomerContainerRentPrice() {
        super(SQL_CREATE, SQL_STORE, SQL_REMOVE);
        this.TABLENAME = "CUSTOMERCONTAINERRENTPRICE";
        this.LOAD = "select CUSTOMERCONTAINERRENTPRICE_ID, CONTAINERBILLPERCUSTOMER_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSER_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCONTAINERRENTPRICE where CUSTOMERCONTAINERRENTPRICE_ID = ?";
    }

    /**
     * Yields 0 when the price has no container bill attached, instead of dereferencing null.
     */
    @Override
    protected long getParentID(PersistentObject po) {
        CustomerContainerRentPrice obj = (CustomerContainerRentPrice) po;
        return obj.getContainerBillperCustomer() == null ? 0 : obj.getContainerBillperCustomer().getID();
    }

    /**
     * Returns all prices of one container bill, ordered by id. The list is empty when there are
     * none, or when the select fails and ExceptionHandlerServer returns.
     */
    @Override
    public List<CustomerContainerRentPrice> loadAll(long parentID) throws ServerArchipelException {
        return selectList("where CONTAINERBILLPERCUSTOMER_ID = ? order by CUSTOMERCONTAINERRENTPRICE_ID", parentID);
    }

    @Override
    public void load(CustomerContainerRentPrice obj) throws ServerArchipelException {
        // The object must already carry its id. The row found is copied into that same instance,
        // so callers keep their reference.
        List<CustomerContainerRentPrice> list = selectList("where CUSTOMERCONTAINERRENTPRICE_ID = ?", obj.getID());
        if (list.isEmpty()) {
            // When no row has the id, the error goes to ExceptionHandlerServer; if that returns,
            // the object is left unchanged.
            ExceptionHandlerServer.handle(new SQLException("", "", 1403));
            return;
        }
        CustomerContainerRentPrice row = list.get(0);
        // copy transfers every field except the id, which already matches.
        copy(row, obj);
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, CustomerContainerRentPrice obj, long sysUserID) throws Exception {
        // The new id is fetched before binding so it can fill the first column and be returned. It
        // uses the same connection as the insert.
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERCONTAINERRENTPRICE");
        int index = 1;
        stmt.setLong(index++, id);
        // parentID is written as passed in; the object's own bill reference is not read here.
        stmt.setLong(index++, parentID);
        stmt.setDouble(index++, obj.getPrice());
        stmt.setInt(index++, obj.getPriority());
        stmt.setInt(index++, obj.getPriceType());
        // Each nullable java.util.Date is converted to java.sql.Date for a DATE column. A missing
        // date is bound as SQL NULL.
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        stmt.setDate(index++, obj.getRatificationStartDate() == null ? null : new java.sql.Date(obj.getRatificationStartDate().getTime()));
        stmt.setTimestamp(index++, obj.getRatificationTimestamp());
        stmt.setLong(index++, obj.getRatificationUserID());
        stmt.setTimestamp(index++, obj.getCreationTimestamp());
        stmt.setLong(index++, obj.getCreationUserID());
        // SYSTEMUSER_ID records the acting user passed to this call, not the value held on the
        // object.
        stmt.setLong(index++, sysUserID);
        // TIMESTAMP takes the server clock at write time, and the object's own timestamp field is
        // not set here. The index is not advanced because this is the fourteenth and last
        // placeholder.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The id is set only after the insert has run, so a failing insert leaves the object
        // without the new id.
        obj.setID(id);
        return id;
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, CustomerContainerRentPrice obj, long sysUserID) throws Exception {
        int index = 1;
        // Binds in the same order as SQL_STORE's set list. Writing parentID lets an update move
        // the price to another bill.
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
        stmt.setLong(index++, sysUserID);
        // Writes a fresh write time, then the id as the where-clause parameter.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // Zero updated rows means no row has this id, for example one already deleted. It is
        // reported as an SQLException instead of passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerContainerRentPrice obj) throws Exception {
        if (true) {
            // Loading goes through load, which runs its own select by id and copies the result
            // into obj.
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
    protected void readRow(ResultSet rs, CustomerContainerRentPrice obj) throws SQLException {
            // Positions 1 to 14 follow the column order of LOAD and of the select in selectList.
            obj.setID(rs.getLong(1));
            // wasNull must be checked right after getLong(2): a NULL parent reads as 0, and only
            // wasNull tells the two apart. A non-null id becomes a ContainerBillPerCustomer built
            // from that id alone.
            long parentID = rs.getLong(2);
            obj.setContainerBillperCustomer(rs.wasNull() ? null : new ContainerBillPerCustomer(parentID));
            obj.setPrice(rs.getDouble(3));
            obj.setPriority(rs.getInt(4));
            obj.setPriceType(rs.getInt(5));
            obj.setStartDate(rs.getDate(6));
            obj.setEndDate(rs.getDate(7));
            obj.setRatificationStartDate(rs.getDate(8));
            obj.setRatificationTimestamp(rs.getTimestamp(9));
            // NULL user ids in these long columns read back as 0.
            obj.setRatificationUserID(rs.getLong(10));
            obj.setCreationTimestamp(rs.getTimestamp(11));
            obj.setCreationUserID(rs.getLong(12));
            obj.setSystemUserID(rs.getLong(13));
            obj.setTimestamp(rs.getTimestamp(14));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerContainerRentPrice> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerContainerRentPrice> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended directly after the table name, so it must be empty or
            // start with a where or order clause. Values always go through placeholders.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERCONTAINERRENTPRICE_ID, CONTAINERBILLPERCUSTOMER_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSER_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCONTAINERRENTPRICE " + where);
            for (int i = 0; i < values.length; i++) {
                // Values bind in order to placeholders 1..n, and setObject picks the SQL type from
                // the Java value, for example Long for ids and java.sql.Date for days.
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerContainerRentPrice obj = new CustomerContainerRentPrice();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Any failure, including one part-way through the rows, goes to
            // ExceptionHandlerServer; if that returns, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CustomerContainerRentPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria, or one for which getSQLWhere yields null, selects every row of the
        // table.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerContainerRentPrice> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // getSQLWhere supplies the clause without the where keyword, and doBindVariables fills
            // its placeholders from the same criteria, so both must come from this one sc.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERCONTAINERRENTPRICE_ID, CONTAINERBILLPERCUSTOMER_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSER_ID, CREATIONTIMESTAMP, CREATIONUSER_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCONTAINERRENTPRICE where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerContainerRentPrice obj = new CustomerContainerRentPrice();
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

    /** The customer-specific price of the container billing settings valid on the date. */
    public CustomerContainerRentPrice getActivePriceFromCustomerSpecific(long containerBillPerCustomerID, java.util.Date date) throws ServerArchipelException {
        // A null date throws NullPointerException here. The value is passed as a java.sql.Date to
        // compare against the DATE columns.
        java.sql.Date day = new java.sql.Date(date.getTime());
        // A price is valid when it started on or before the day and ends on or after it, with both
        // ends inclusive and a null end open. Newest start comes first: with one row starting 1
        // Jan with no end and another starting 1 Mar ending 30 Jun, a 15 Apr request matches both
        // and returns the 1 Mar row, while 1 Jul returns only the 1 Jan row.
        List<CustomerContainerRentPrice> prices = selectList("where CONTAINERBILLPERCUSTOMER_ID = ? and STARTDATE <= ? and (ENDDATE is null or ENDDATE >= ?)"
                + " order by STARTDATE desc", containerBillPerCustomerID, day, day);
        // Returns null when no price covers the day.
        return prices.isEmpty() ? null : prices.get(0);
    }

    /** The customer-specific prices of all container billing settings of the customer (only those not ended when asked). */
    public List<obvatia.bl.customer.containerbilling.CustomerContainerPrice> getCustomerSpecificContainerRentPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException {
        // The subquery picks every container bill of the customer. The active filter only drops
        // prices whose end has passed, so prices starting in the future are kept. Copying into a
        // new list widens the element type to CustomerContainerPrice.
        return new ArrayList<>(selectList("where CONTAINERBILLPERCUSTOMER_ID in (select CONTAINERBILLPERCUSTOMER_ID from CONTAINERBILLPERCUSTOMER where CUSTOMER_ID = ?)"
                + (showOnlyActive ? " and (ENDDATE is null or ENDDATE >= current_date)" : "") + " order by STARTDATE desc", customerID));
    }

    /** Creates the price for the container billing settings; the new id. */
    /** Creates the price for the customer's container bill; a failure is passed on as the SQLException its callers handle. */
    public long createCustomerContainerRentPrice(CustomerContainerRentPrice price, long containerBillPerCustomerID) throws SQLException {
        // The given object is changed in place: its bill becomes a reference carrying only
        // containerBillPerCustomerID, which getParentID then reads.
        price.setContainerBillperCustomer(new obvatia.bl.customer.containerbilling.ContainerBillPerCustomer(containerBillPerCustomerID));
        try {
            // The single-argument create returns the new id.
            return create(price);
        } catch (ServerArchipelException e) {
            // The ServerArchipelException is wrapped with its message and kept as the cause.
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * Copies every field except the id. The bill reference is shared, not duplicated.
     */
    private static void copy(CustomerContainerRentPrice from, CustomerContainerRentPrice to) {
        to.setContainerBillperCustomer(from.getContainerBillperCustomer());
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
        to.setSystemUserID(from.getSystemUserID());
        to.setTimestamp(from.getTimestamp());
    }
}
