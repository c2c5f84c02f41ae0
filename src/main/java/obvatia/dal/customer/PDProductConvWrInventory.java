/*
 * Maps ProductConvWrInventory objects to PRODUCTCONVWRINVENTORY for the PersistenceDelegate base
 * class; CREATE, STORE and LOAD cover only the ID, system user and timestamp columns. readRow
 * turns a row of those three columns into an object and is shared by loadInfo, selectList and
 * getCollection. The finder methods filter on further columns of the table: product conversion,
 * customer, product and start date. selectList binds plain values by position, while getCollection
 * binds SelectionCriteria.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ProductConvWrInventory (table PRODUCTCONVWRINVENTORY). */
@Repository
public class PDProductConvWrInventory extends PersistenceDelegate<ProductConvWrInventory> {

    public PDProductConvWrInventory() {
        this.TABLENAME = "PRODUCTCONVWRINVENTORY";
        // The three placeholders are the ID, the system user and the timestamp, in the order
        // create binds them.
        this.CREATE = "insert into PRODUCTCONVWRINVENTORY (PRODUCTCONVWRINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
        this.LOAD = "select PRODUCTCONVWRINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVWRINVENTORY where PRODUCTCONVWRINVENTORY_ID = ?";
        this.STORE = "update PRODUCTCONVWRINVENTORY set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCONVWRINVENTORY_ID = ?";
        this.REMOVE = "delete from PRODUCTCONVWRINVENTORY where PRODUCTCONVWRINVENTORY_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ProductConvWrInventory obj, long sysUserID) throws Exception {
        // The new ID is fetched before the insert and set on the object only after execute
        // returns, so a failed insert leaves the object's ID unchanged.
        long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVWRINVENTORY");
        int index = 1;
        stmt.setLong(index++, id);
        
        
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ProductConvWrInventory obj, long sysUserID) throws Exception {
        int index = 1;
        
        
        // STORE sets the user and the timestamp first and the ID last, at parameter 3.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No updated row means the ID does not exist; this is raised as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ProductConvWrInventory obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing ID is raised as an SQLException before readRow runs.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, ProductConvWrInventory obj) throws SQLException {
            // Columns are read by position 1 to 3, so every select that feeds this method must
            // start with ID, SYSTEMUSER_ID and TIMESTAMP in that order.
            obj.setID(rs.getLong(1));
            
            obj.setSystemUserID(rs.getLong(2));
            obj.setTimestamp(rs.getTimestamp(3));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ProductConvWrInventory> selectList(String where, Object... values) throws ServerArchipelException {
        List<ProductConvWrInventory> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended after a space and must bring its own where keyword; an
            // empty string selects all rows.
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTCONVWRINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVWRINVENTORY " + where);
            for (int i = 0; i < values.length; i++) {
                // The values bind to parameters 1 to n in the order given, so they must follow the
                // placeholders of the where text one for one.
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductConvWrInventory obj = new ProductConvWrInventory();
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

    public List<ProductConvWrInventory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // With no criteria, every row is returned through selectList; otherwise the criteria
        // supply both the where text and the bind values.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ProductConvWrInventory> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTCONVWRINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVWRINVENTORY where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductConvWrInventory obj = new ProductConvWrInventory();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures are passed to ExceptionHandlerServer.handle; the result set and the
            // statement are always closed.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** True when wearer inventory changes are planned for the phase-in products of the product conversion. */
    public boolean existsWearerInventoryChanesForPhaseInProducts(long productConversionID) throws ServerArchipelException {
        // Any count above zero for the conversion gives true.
        return DbUtils.queryLong(0, "select count(*) from PRODUCTCONVWRINVENTORY where PRODUCTCONVERSION_ID = ?", productConversionID) > 0;
    }

    /**
     * The wearer inventory changes of the product conversion (of the customer when customerSelection is 1, of the product when given,
     * from the start date on).
     */
    public List<ProductConvWrInventory> loadAllIncludingWearerDetails(long productConversionID, int customerSelection, long customerID, long productID,
            java.util.Date startDate) throws ServerArchipelException {
        // The customer filter is off unless customerSelection is 1: with 1 and customerID 42 only
        // customer 42 remains, while with 0 the first test is already true. A productID of 0 or
        // less drops the product filter, and 7 keeps PRODUCT_ID 7; productID is bound twice for
        // its two placeholders. A null startDate is replaced by a fixed early date, so the last
        // parameter is never null.
        return selectList("where PRODUCTCONVERSION_ID = ? and (? <> 1 or CUSTOMER_ID = ?) and (? <= 0 or PRODUCT_ID = ?) and STARTDATE >= ?"
                + " order by PRODUCTCONVWRINVENTORY_ID", productConversionID, customerSelection, customerID, productID, productID,
                startDate == null ? java.sql.Date.valueOf("1900-01-01") : new java.sql.Date(startDate.getTime()));
    }
}
