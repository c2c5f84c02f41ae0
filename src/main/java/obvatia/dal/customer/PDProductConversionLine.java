/*
 * Maps the PRODUCTCONVERSIONLINE table, whose rows link a source customer product line to a
 * destination one within a conversion, and answers lookups along those links. The create, store
 * and loadInfo overrides only bind and run statements built from the constructor's SQL strings, in
 * the same column order. readRow is shared by loadInfo, selectList and getCollection. The lookups
 * run through DbUtils, and getProductLineToConvertTo loads the destination product line with the
 * delegate obtained from getPersistenceDelegateByPO.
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
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ProductConversionLine (table PRODUCTCONVERSIONLINE). */
@Repository
public class PDProductConversionLine extends PersistenceDelegate<ProductConversionLine> {

    /**
     * These strings fix the positional order that create, store and loadInfo bind, so a column
     * change must be made in the string and in the setter sequence together.
     */
    public PDProductConversionLine() {
        this.TABLENAME = "PRODUCTCONVERSIONLINE";
        this.CREATE = "insert into PRODUCTCONVERSIONLINE (PRODUCTCONVERSIONLINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
        this.LOAD = "select PRODUCTCONVERSIONLINE_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONLINE where PRODUCTCONVERSIONLINE_ID = ?";
        this.STORE = "update PRODUCTCONVERSIONLINE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCONVERSIONLINE_ID = ?";
        this.REMOVE = "delete from PRODUCTCONVERSIONLINE where PRODUCTCONVERSIONLINE_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ProductConversionLine obj, long sysUserID) throws Exception {
        // The ID is taken before binding and set on the object only after the insert runs, and the
        // timestamp is the server's current local time.
        long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSIONLINE");
        int index = 1;
        stmt.setLong(index++, id);
        
        
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ProductConversionLine obj, long sysUserID) throws Exception {
        int index = 1;
        
        
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // Zero updated rows, for example because the line was already removed, become an
        // SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ProductConversionLine obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // A missing row for the ID raises an SQLException instead of leaving the object as it
            // was.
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
    protected void readRow(ResultSet rs, ProductConversionLine obj) throws SQLException {
            // getLong yields 0 for an SQL NULL, so a missing user ID reads as 0.
            obj.setID(rs.getLong(1));
            
            obj.setSystemUserID(rs.getLong(2));
            obj.setTimestamp(rs.getTimestamp(3));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ProductConversionLine> selectList(String where, Object... values) throws ServerArchipelException {
        List<ProductConversionLine> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where follows the table name, so it must be empty or start with the where keyword,
            // and values fill its placeholders in order.
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTCONVERSIONLINE_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONLINE " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductConversionLine obj = new ProductConversionLine();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ProductConversionLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or criteria that yield no where clause, select every row.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ProductConversionLine> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTCONVERSIONLINE_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONLINE where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductConversionLine obj = new ProductConversionLine();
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

    public boolean existsProductConversionForSourcePlpc(long sourcePlpcID) throws ServerArchipelException {
        // True when any conversion line has this product line as its source.
        return DbUtils.queryLong(0, "select count(*) from PRODUCTCONVERSIONLINE where SOURCEPLPC_ID = ?", sourcePlpcID) > 0;
    }

    /** The product that the line is phased into (phaseIn) or out of: of the destination, resp. source, line of its conversion; or null. */
    public Product getPhaseProductsForPLPC(long plpcID, boolean phaseIn) throws ServerArchipelException {
        // phaseIn swaps the column that is matched and the column that is joined. Example: true
        // finds the line whose source is plpcID and returns the product of its destination line;
        // false finds the line whose destination is plpcID and returns the product of its source
        // line.
        long productID = DbUtils.queryLong(-1, "select p.PRODUCT_ID from PRODUCTCONVERSIONLINE l, PRODUCTLISTPERCUSTOMER p where l."
                + (phaseIn ? "SOURCEPLPC_ID" : "DESTINATIONPLPC_ID") + " = ? and p.PRODUCTLISTPERCUSTOMER_ID = l." + (phaseIn ? "DESTINATIONPLPC_ID" : "SOURCEPLPC_ID"),
                plpcID);
        // An ID of 0 or less, which includes the -1 default, gives null; otherwise only the ID is
        // set on the Product.
        return productID <= 0 ? null : new Product(productID);
    }

    /** The conversion's line of the source line, with its destination line, or null. */
    public ProductConversionLine getProductLineToConvertTo(long sourcePlpcID, long productConversionID) throws ServerArchipelException {
        // A productConversionID of 0 or less matches lines of any conversion, and only the first
        // row is used.
        List<Object[]> rows = DbUtils.queryRows("select PRODUCTCONVERSIONLINE_ID, DESTINATIONPLPC_ID from PRODUCTCONVERSIONLINE where SOURCEPLPC_ID = ?"
                + " and (? <= 0 or PRODUCTCONVERSION_ID = ?)", sourcePlpcID, productConversionID, productConversionID);
        if (rows.isEmpty()) {
            return null;
        }
        ProductConversionLine line = new ProductConversionLine(DbUtils.asLong(rows.get(0)[0]));
        // A NULL destination leaves the line without a destination line; otherwise that line is
        // loaded in full before it is attached.
        if (rows.get(0)[1] != null) {
            ProductListPerCustomer destination = new ProductListPerCustomer(DbUtils.asLong(rows.get(0)[1]));
            getPersistenceDelegateByPO(ProductListPerCustomer.class).loadInfo(destination);
            line.setDestinationPLPC(destination);
        }
        return line;
    }
}
