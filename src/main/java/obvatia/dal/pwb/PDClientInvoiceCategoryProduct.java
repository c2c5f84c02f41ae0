/*
 * Maps ClientInvoiceCategoryProduct objects to CLIENTINVOICECATEGORYPRODUCT rows as children of a
 * client invoice category, the PDPOChild base taking the parent ID from getParentID. The shared
 * bind fills the product, user and time columns for both insert and update, and read restores them
 * for load and getRows, so SELECT, the insert and the update must keep one column order.
 * getAllAvailableProductsPerClientInvoiceCategory offers the customer's products that a category
 * lacks as unsaved entries.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientInvoiceCategoryProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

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
 * Persistence delegate for the products of a client invoice category (CLIENTINVOICECATEGORYPRODUCT).
 */
@Repository
public class PDClientInvoiceCategoryProduct extends PDPOChild<ClientInvoiceCategoryProduct> {

    /**
     * Columns 1 and 2, ID and parent, are read by the callers of read, which starts at 3; the
     * trailing space lets a where clause follow.
     */
    private static final String SELECT = "select CLIENTINVOICECATEGORYPRODUCT_ID, CLIENTINVOICECATEGORY_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from CLIENTINVOICECATEGORYPRODUCT ";

    public PDClientInvoiceCategoryProduct() {
        super("insert into CLIENTINVOICECATEGORYPRODUCT (CLIENTINVOICECATEGORYPRODUCT_ID, CLIENTINVOICECATEGORY_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
              "update CLIENTINVOICECATEGORYPRODUCT set CLIENTINVOICECATEGORY_ID = ?, PRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTINVOICECATEGORYPRODUCT_ID = ?",
              "delete from CLIENTINVOICECATEGORYPRODUCT where CLIENTINVOICECATEGORYPRODUCT_ID = ?");
        // Deletes every product row of one category, keyed by parent ID.
        REMOVE_ALL = "delete from CLIENTINVOICECATEGORYPRODUCT where CLIENTINVOICECATEGORY_ID = ?";
        LOAD = SELECT + "where CLIENTINVOICECATEGORYPRODUCT_ID = ?";
        TABLENAME = "CLIENTINVOICECATEGORYPRODUCT";
        TABLENAME_ID = "CLIENTINVOICECATEGORYPRODUCT_ID";
    }

    @Override
    protected long getParentID(PersistentObject po) {
        ClientInvoiceCategoryProduct child = (ClientInvoiceCategoryProduct) po;
        // Without a category the parent ID is -1.
        return child.getClientInvoiceCategory() == null ? -1 : child.getClientInvoiceCategory().getID();
    }

    /** Binds the columns after the parent, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, ClientInvoiceCategoryProduct po, long sysUserID, int index) throws SQLException {
        // A missing product becomes SQL NULL, and TIMESTAMP always takes the current server time.
        if (po.getProduct() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getProduct().getID());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, ClientInvoiceCategoryProduct po, long sysUserID) throws Exception {
        // Trace: ID at 1, parent at 2, then bind puts the product at 3, the user at 4 and the time
        // at 5, filling the insert's five placeholders.
        long id = getTableNextID(Transaction.getConnection(), "CLIENTINVOICECATEGORYPRODUCT");
        stmt.setLong(1, id);
        stmt.setLong(2, parentID);
        bind(stmt, po, sysUserID, 3);
        stmt.execute();
        return id;
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, ClientInvoiceCategoryProduct po, long sysUserID) throws Exception {
        // Parent at 1, product 2, user 3, time 4; bind returns 5, where the row ID goes.
        stmt.setLong(1, parentID);
        int index = bind(stmt, po, sysUserID, 2);
        stmt.setLong(index, po.getID());
        // Zero updated rows means the ID has no row, and the same SQLException as load's missing
        // row is raised.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    /** Reads a row of SELECT into the object; the parent is set by the caller. */
    private static void read(ResultSet rs, ClientInvoiceCategoryProduct po) throws SQLException {
        // getLong returns 0 for a NULL product, so wasNull, checked right after it, decides
        // whether the product stays null.
        int index = 3;
        { long refID = rs.getLong(index++); po.setProduct(rs.wasNull() ? null : new Product(refID)); }
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    /** Reads the row of the object's ID from the database; a missing row is reported as not found. */
    @Override
    public void load(ClientInvoiceCategoryProduct po) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, po.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);
            // The category is rebuilt from column 2 as an object that holds only its ID.
            po.setClientInvoiceCategory(new ClientInvoiceCategory(rs.getLong(2)));
            read(rs, po);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<ClientInvoiceCategoryProduct> loadAll(long parentID) throws ServerArchipelException {
        // Rows come in row ID order, and all of them get the one category object built from
        // parentID.
        List<ClientInvoiceCategoryProduct> al = getRows(SELECT + "where CLIENTINVOICECATEGORY_ID = ? order by CLIENTINVOICECATEGORYPRODUCT_ID", parentID);
        ClientInvoiceCategory parent = new ClientInvoiceCategory(parentID);
        for (ClientInvoiceCategoryProduct po : al)
            po.setClientInvoiceCategory(parent);
        return al;
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<ClientInvoiceCategoryProduct> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ClientInvoiceCategoryProduct> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Values bind in order from index 1; no matching row gives an empty list.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ClientInvoiceCategoryProduct po = new ClientInvoiceCategoryProduct(rs.getLong(1));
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

    /** The products of the customer's product list that the invoice category does not hold yet, as new (unstored) entries of it. */
    public List<ClientInvoiceCategoryProduct> getAllAvailableProductsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID)
            throws ServerArchipelException {
        // The list is empty when the category already holds every product of the customer's list.
        List<ClientInvoiceCategoryProduct> result = new ArrayList<>();
        ClientInvoiceCategory category = new ClientInvoiceCategory(clientInvoiceCategoryID);
        // The null filter in the subquery matters: one NULL PRODUCT_ID there would make NOT IN
        // unknown for every product and empty the result. distinct removes products that the
        // customer's list holds more than once.
        for (long productID : DbUtils.queryLongs("select distinct PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID not in "
                + "(select PRODUCT_ID from CLIENTINVOICECATEGORYPRODUCT where CLIENTINVOICECATEGORY_ID = ? and PRODUCT_ID is not null) order by PRODUCT_ID",
                customerID, clientInvoiceCategoryID)) {
            // Entries come from the no-argument constructor and carry only the category and
            // product; nothing is written to the database here.
            ClientInvoiceCategoryProduct po = new ClientInvoiceCategoryProduct();
            po.setClientInvoiceCategory(category);
            po.setProduct(new Product(productID));
            result.add(po);
        }
        return result;
    }
}
