/*
 * Maps CustomerCostReportPrice objects to CUSTOMERCOSTREPORTPRICE rows, where each row is a price
 * with a start date that belongs to a ProductListPerCustomer. The constructor supplies insert,
 * update and delete SQL to PDPOChild. create and store bind an already prepared statement through
 * a shared createOrStore. The parent link may be null: load, createOrStore and getParentID each
 * handle a missing ProductListPerCustomer. getActualPrice finds the price in force on a date by
 * taking the latest start date that is not after it.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.price.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerCostReportPrice extends PDPOChild<CustomerCostReportPrice> {

    /**
     * Select-by-ID SQL, built once when the class loads and reused by every load call.
     */
    private static final String LOAD = PDCustomerCostReportPrice.getSQLSelectOneRecord();
    

    public PDCustomerCostReportPrice() {
        super(PDCustomerCostReportPrice.getSQLInsert(), PDCustomerCostReportPrice.getSQLUpdate(), PDCustomerCostReportPrice.getSQLDelete());
    }

    /**
     * Returns all prices whose PRODUCTLISTPERCUSTOMER_ID equals parentID. Because the where clause
     * requires that equality, the product list column can't be NULL here, so unlike load no
     * wasNull check is needed. If the handler returns after a failure, the result is null when the
     * failure came before the list was created, and otherwise holds the rows read so far.
     */
    @Override
    public ArrayList loadAll(long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            stmtLoadAll = con.prepareStatement(PDCustomerCostReportPrice.getSQLSelectAll());
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList<CustomerCostReportPrice>();
            while (rs.next()) {
                int index = 1;
                CustomerCostReportPrice plpcservicecostsprice = new CustomerCostReportPrice(rs.getLong(index++));
                plpcservicecostsprice.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(index++)));
                plpcservicecostsprice.setStartDate(rs.getDate(index++));
                plpcservicecostsprice.setPrice(rs.getDouble(index++));
                plpcservicecostsprice.setSystemUserID(rs.getLong(index++));
                plpcservicecostsprice.setTimestamp(rs.getTimestamp(index++));
                al.add(plpcservicecostsprice);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
        return al;
    }

    /**
     * Fills the given price in place from the row with its ID. If no row matches, an SQLException
     * with vendor code 1403 is raised and goes to the handler.
     */
    @Override
    public void load(CustomerCostReportPrice po) throws ServerArchipelException {
        int index = 1;
        CustomerCostReportPrice costReportPrice = po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, costReportPrice.getID());
            index++;
            
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // Reading starts at column 2 because the object already holds the ID from column 1.
            index = 2;
            
            long productListPerCustomerID = rs.getLong(index++);
            // getLong returns 0 for SQL NULL, so wasNull is checked to keep a missing product list
            // as null rather than a ProductListPerCustomer with ID 0.
            if (rs.wasNull()) {
                costReportPrice.setProductListPerCustomer(null);
            } else {
                costReportPrice.setProductListPerCustomer(new ProductListPerCustomer(productListPerCustomerID));
            }
            costReportPrice.setStartDate(rs.getDate(index++));
            costReportPrice.setPrice(rs.getDouble(index++));
            costReportPrice.setSystemUserID(rs.getLong(index++));
            costReportPrice.setTimestamp(rs.getTimestamp(index++));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            // Failures while closing are also passed to ExceptionHandlerServer instead of leaving
            // the finally block directly.
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Binds an insert or update for a price. On insert, the new ID comes from getTableNextID, is
     * set on the object and is bound first. On update, the object's ID is bound last for the where
     * clause. An insert binds positions 1 to 6, and an update binds 1 to 5 plus the ID at 6,
     * matching getSQLInsert and getSQLUpdate. Returns the new ID on insert and 0 on update; an
     * update that changes no row throws with vendor code 1403.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
        long id = 0;
        CustomerCostReportPrice costReportPrice = (CustomerCostReportPrice) po;
        int index = 1;
        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "CUSTOMERCOSTREPORTPRICE");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            costReportPrice.setID(id);
            stmt.setLong(index++, costReportPrice.getID());
        }
        if (costReportPrice.getProductListPerCustomer() == null) {
            // A missing product list is written as SQL NULL of type NUMERIC, the counterpart of
            // the wasNull check in load.
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, costReportPrice.getProductListPerCustomer().getID());
        }
        stmt.setDate(index++, costReportPrice.getStartDate());
        stmt.setDouble(index++, costReportPrice.getPrice());
        stmt.setLong(index++, sysUserID);
        // Writes the current server time rather than the object's own timestamp, so each write
        // records when it happened.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, CustomerCostReportPrice po, long sysUserID) throws SQLException {
        return this.createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, CustomerCostReportPrice po, long sysUserID) throws SQLException {
        this.createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Returns -1 when no product list is set, so a price without a parent still yields a value.
     */
    @Override
    public long getParentID(PersistentObject po) {
        CustomerCostReportPrice costReportPrice = (CustomerCostReportPrice) po;
        return costReportPrice.getProductListPerCustomer() != null ? costReportPrice.getProductListPerCustomer().getID() : -1;
    }

    static private String getSQLSelectAll() {
        return " select CUSTOMERCOSTREPORTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP "
                + " from CUSTOMERCOSTREPORTPRICE "
                + " where PRODUCTLISTPERCUSTOMER_ID=? "
                + "";
    }

    static private String getSQLSelectOneRecord() {
        return " select CUSTOMERCOSTREPORTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP "
                + " from CUSTOMERCOSTREPORTPRICE "
                + " where CUSTOMERCOSTREPORTPRICE_ID = ? "
                + "";
    }

    static private String getSQLInsert() {
        return " insert into CUSTOMERCOSTREPORTPRICE "
                + " (CUSTOMERCOSTREPORTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP ) "
                + " values ( " + getParams(6) + " )"
                + "";
    }

    static private String getSQLUpdate() {
        return " update CUSTOMERCOSTREPORTPRICE "
                + " set  PRODUCTLISTPERCUSTOMER_ID = ?, STARTDATE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + " where CUSTOMERCOSTREPORTPRICE_ID = ? "
                + "";
    }

    static private String getSQLDelete() {
        return " delete from CUSTOMERCOSTREPORTPRICE where CUSTOMERCOSTREPORTPRICE_ID = ? "
                + "";
    }

    static private String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCOSTREPORTPRICE where CUSTOMERCOSTREPORTPRICE_ID = ? for update "
                + "";
    }

    /*
     * Get actual cost report price for specified parent ID and Date
     *
     *@param parentID
     *      ProductListPerCustomer identifier
     *@param date
     *      date of actual cost report price.
     *@return IPOPrice
     *      latest ProductListPerCustomer costReportPrice starting on or before the given date, or null if none
     *
     */
    public IPOPrice getActualPrice(long parentID, Date date) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = Transaction.getConnection();
            stmt = null;
            rs = null;

            // Ordering by STARTDATE descending puts the latest start on or before the date first,
            // so only the first row is read. For example, with prices starting on the 1st and the
            // 20th of a month and a date of the 15th, the row starting on the 1st is returned.
            // With a date before every start, no row matches and null is returned.
            String sqlStatement = "SELECT CUSTOMERCOSTREPORTPRICE_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP " +
                    "FROM  CUSTOMERCOSTREPORTPRICE  where PRODUCTLISTPERCUSTOMER_ID = ? and STARTDATE <= ? ORDER BY STARTDATE DESC";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, parentID);
            stmt.setDate(2, date);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            long id = rs.getLong(1);
            CustomerCostReportPrice price = new CustomerCostReportPrice(id);
            // The product list is set from parentID rather than read from the row, since the where
            // clause makes the two equal.
            price.setProductListPerCustomer( new ProductListPerCustomer(parentID));
            price.setStartDate(rs.getDate(2));
            price.setPrice(rs.getDouble(3));
            price.setSystemUserID(rs.getLong(4));
            price.setTimestamp(rs.getTimestamp(5));
            return price;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // A handled failure also yields null, the same result as having no price in force.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }
}
