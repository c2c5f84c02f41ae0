/*
 * Stores the links that tie a supplier product to a laundry product and size, one row per link
 * with its own generated ID. The PersistenceDelegate base is given the insert, update, load and
 * delete statements and calls create, store and loadInfo with them. bind fills the columns after
 * the ID for both insert and update, and read maps a selected row back. getCollection lists the
 * links that match SelectionCriteria, and removeProductSizePerSupProduct deletes by product, size
 * and supplier product rather than by ID.
 */
package obvatia.dal.product;

import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSizePerSupProduct;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PRODUCTSIZEPERSUPPRODUCT rows: the laundry product and size that a supplier product stands for.
 */
@Repository
public class PDProductSizePerSupProduct extends PersistenceDelegate<ProductSizePerSupProduct> {

    /**
     * Column order fixes the read positions: the ID at 1, then product, size, supplier product,
     * user and timestamp, which read takes from 2 on.
     */
    private static final String SELECT = "select PRODUCTSIZEPERSUPPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, SUPPLIERPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTSIZEPERSUPPRODUCT ";

    public PDProductSizePerSupProduct() {
        CREATE = "insert into PRODUCTSIZEPERSUPPRODUCT (PRODUCTSIZEPERSUPPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, SUPPLIERPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update PRODUCTSIZEPERSUPPRODUCT set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SUPPLIERPRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTSIZEPERSUPPRODUCT_ID = ?";
        LOAD = SELECT + "where PRODUCTSIZEPERSUPPRODUCT_ID = ?";
        REMOVE = "delete from PRODUCTSIZEPERSUPPRODUCT where PRODUCTSIZEPERSUPPRODUCT_ID = ?";
        TABLENAME = "PRODUCTSIZEPERSUPPRODUCT";
        TABLENAME_ID = "PRODUCTSIZEPERSUPPRODUCT_ID";
    }

    /** Binds the columns after the ID, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, ProductSizePerSupProduct po, long sysUserID, int index) throws SQLException {
        // Product and size may be absent; they are stored as NULL rather than as an ID, and read
        // turns NULL back into null.
        if (po.getProduct() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getProduct().getID());
        if (po.getSizeDefinition() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getSizeDefinition().getID());
        // The supplier product is always bound and has no null case.
        stmt.setLong(index++, po.getSupplierProductID());
        stmt.setLong(index++, sysUserID);
        // TIMESTAMP is the time of this write.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, ProductSizePerSupProduct po, long sysUserID) throws Exception {
        // The ID is taken from the table's next-ID source before the insert and returned to the
        // caller.
        long id = getTableNextID(Transaction.getConnection(), "PRODUCTSIZEPERSUPPRODUCT");
        stmt.setLong(1, id);
        bind(stmt, po, sysUserID, 2);
        stmt.execute();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ProductSizePerSupProduct po, long sysUserID) throws Exception {
        // bind fills parameters 1 to 5 and returns 6, the slot of the ID in the where clause.
        int index = bind(stmt, po, sysUserID, 1);
        stmt.setLong(index, po.getID());
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ProductSizePerSupProduct po) throws Exception {
        stmt.setLong(1, po.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // A missing row raises vendor code 1403, as store does when nothing is updated.
            if (!rs.next())
                throw new SQLException("", "", 1403);
            read(rs, po);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads a row of SELECT (after the ID) into the object. */
    private static void read(ResultSet rs, ProductSizePerSupProduct po) throws SQLException {
        // Starts at 2 because the caller reads the ID in column 1 into the constructor.
        int index = 2;
        { long refID = rs.getLong(index++); po.setProduct(rs.wasNull() ? null : new Product(refID)); }
        { long refID = rs.getLong(index++); po.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(refID)); }
        po.setSupplierProductID(rs.getLong(index++));
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    @Override
    public List<ProductSizePerSupProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = getSQLWhere(sc);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductSizePerSupProduct> al = new ArrayList<>();
        try {
            // 'where 0=0' lets an optional criteria clause always be appended with 'and'; ordering
            // by ID keeps the list order stable.
            stmt = con.prepareStatement(SELECT + "where 0=0 " + (sqlWhere != null ? "and " + sqlWhere : "") + " order by PRODUCTSIZEPERSUPPRODUCT_ID");
            // Criteria are bound only when they produce a clause, so criteria with no conditions
            // run the plain select.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductSizePerSupProduct po = new ProductSizePerSupProduct(rs.getLong(1));
                read(rs, po);
                al.add(po);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; the statement and result set are
            // closed either way.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<ProductSizePerSupProduct> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductSizePerSupProduct> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Values bind positionally from parameter 1, in placeholder order.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductSizePerSupProduct po = new ProductSizePerSupProduct(rs.getLong(1));
                read(rs, po);
                al.add(po);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public void removeProductSizePerSupProduct(long productID, long sizeDefinitionID, long supplierProductID) throws ServerArchipelException {
        // Deletes by the natural triple, so every matching link row goes, whatever its ID.
        DbUtils.update("delete from PRODUCTSIZEPERSUPPRODUCT where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and SUPPLIERPRODUCT_ID = ?",
                productID, sizeDefinitionID, supplierProductID);
    }
}
