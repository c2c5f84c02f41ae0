/*
 * Reads and writes a product's finishing methods (PRODUCTFINISHINGMETHOD), plus the special
 * charges attached to each product and finishing method pair (PRODUCTFINISHINGMETHODCHARGE). The
 * row statements go to PDPOSequence, which calls create, store and remove with the product's ID as
 * the parent ID. Every read funnels through getRows, which builds objects from the SELECT columns
 * in their fixed order. The other finders narrow by the customer's product list, and fall back to
 * all of the product's finishing methods when the list has nothing for it. Special charges are
 * loaded with the flag ' ' and written back only when flagged 'I' or 'D'.
 */
package obvatia.dal.product;

import obvatia.bl.billing.SpecialCharge;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the finishing methods of a product (PRODUCTFINISHINGMETHOD, keyed by product
 * and finishing method). A ProductFinishingMethod's ID is the ID of its finishing method.
 */
@Repository
public class PDProductFinishingMethod extends PDPOSequence<ProductFinishingMethod> {

    /**
     * getRows reads these columns by position: finishing method ID, product ID, the CODE of the
     * joined FINISHINGMETHOD row, sequence, user, timestamp. Because the join is inner, a row
     * whose finishing method has no FINISHINGMETHOD row is never returned.
     */
    private static final String SELECT = "select PS.FINISHINGMETHOD_ID, PS.PRODUCT_ID, SD.CODE, PS.SEQUENCENUMBER, PS.SYSTEMUSER_ID, PS.TIMESTAMP "
            + "from PRODUCTFINISHINGMETHOD PS join FINISHINGMETHOD SD on SD.FINISHINGMETHOD_ID = PS.FINISHINGMETHOD_ID ";

    public PDProductFinishingMethod() {
        // The placeholder orders here are the ones the methods below bind. The insert takes
        // method, product, then bind's three columns. The update takes bind's three columns, then
        // method and product. The delete takes method and product.
        super("insert into PRODUCTFINISHINGMETHOD (FINISHINGMETHOD_ID, PRODUCT_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
              "update PRODUCTFINISHINGMETHOD set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FINISHINGMETHOD_ID = ? and PRODUCT_ID = ?",
              "delete from PRODUCTFINISHINGMETHOD where FINISHINGMETHOD_ID = ? and PRODUCT_ID = ?");
        // Keyed by product alone, this clears every finishing method of one product in a single
        // statement.
        REMOVE_ALL = "delete from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ?";
        TABLENAME = "PRODUCTFINISHINGMETHOD";
        TABLENAME_ID = "FINISHINGMETHOD_ID";
    }

    @Override
    protected long getParentID(PersistentObject po) {
        ProductFinishingMethod productSize = (ProductFinishingMethod) po;
        // With no product the parent ID is -1, and load binds that value as PRODUCT_ID.
        return productSize.getProduct() == null ? -1 : productSize.getProduct().getID();
    }

    /** Binds SEQUENCENUMBER to TIMESTAMP, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, ProductFinishingMethod po, long sysUserID, int index) throws SQLException {
        stmt.setShort(index++, po.getSequenceNumber());
        stmt.setLong(index++, sysUserID);
        // The written timestamp is the time of the write, not the object's own timestamp, which
        // keeps its old value until reloaded.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, ProductFinishingMethod po, long sysUserID) throws Exception {
        // No ID is generated: the finishing method's ID is the key, so the same value is bound and
        // returned.
        stmt.setLong(1, po.getID());
        stmt.setLong(2, parentID);
        bind(stmt, po, sysUserID, 3);
        stmt.execute();
        return po.getID();
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, ProductFinishingMethod po, long sysUserID) throws Exception {
        int index = bind(stmt, po, sysUserID, 1);
        stmt.setLong(index++, po.getID());
        stmt.setLong(index, parentID);
        // If no row matched the method and product, an SQLException with error code 1403 is thrown
        // instead of the update passing silently.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    @Override
    protected void remove(PreparedStatement stmt, long parentID, ProductFinishingMethod po) throws SQLException {
        stmt.setLong(1, po.getID());
        stmt.setLong(2, parentID);
        // Deleting a pair that has no row fails the same way, with error code 1403.
        if (stmt.executeUpdate() < 1)
            throw new SQLException("", "", 1403);
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<ProductFinishingMethod> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductFinishingMethod> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                // The index walks the SELECT columns in order, so a change to SELECT must be
                // mirrored here.
                ProductFinishingMethod po = new ProductFinishingMethod(rs.getLong(index++));
                po.setProduct(new Product(rs.getLong(index++)));
                po.setCode(rs.getString(index++));
                po.setSequenceNumber(rs.getShort(index++));
                po.setSystemUserID(rs.getLong(index++));
                po.setTimestamp(rs.getTimestamp(index++));
                al.add(po);
            }
        } catch (Exception e) {
            // Any failure, including a bad bind or a read error, goes to the handler; if the
            // handler returns, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed here; the connection comes from
            // Transaction and is left open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** Reads the row of the product and finishing method of the object; a missing row is reported as not found. */
    @Override
    public void load(ProductFinishingMethod po) throws ServerArchipelException {
        // Only the object's ID and its product's ID key the lookup.
        List<ProductFinishingMethod> al = getRows(SELECT + "where PS.FINISHINGMETHOD_ID = ? and PS.PRODUCT_ID = ?", po.getID(), getParentID(po));
        if (al.isEmpty()) {
            ExceptionHandlerServer.handle(new SQLException("", "", 1403));
            return;
        }
        // Only the first row is used, and the caller's ID and product are kept rather than
        // replaced by the row's.
        ProductFinishingMethod row = al.get(0);
        po.setCode(row.getCode());
        po.setSequenceNumber(row.getSequenceNumber());
        po.setSystemUserID(row.getSystemUserID());
        po.setTimestamp(row.getTimestamp());
    }

    /** The finishing methods of the product, in sequence. */
    @Override
    public List<ProductFinishingMethod> loadAll(long productID) throws ServerArchipelException {
        return getRows(SELECT + "where PS.PRODUCT_ID = ? order by PS.SEQUENCENUMBER", productID);
    }

    /** Whether the product is delivered in the finishing method. */
    public boolean existsFinMethodSize(long productID, long finishingMethodID) throws ServerArchipelException {
        // For example, product 12 with finishing method 4 gives true only if that exact pair has a
        // row; the full rows are read just to test that the list is not empty.
        return !getRows(SELECT + "where PS.PRODUCT_ID = ? and PS.FINISHINGMETHOD_ID = ?", productID, finishingMethodID).isEmpty();
    }

    public List<ProductFinishingMethod> getAllProductFinishingMethods(long productID) throws ServerArchipelException {
        return loadAll(productID);
    }

    /** The finishing methods of the products in the customer's product list. */
    public List<ProductFinishingMethod> getAvailableProductFMPerCustomer(long customerID) throws ServerArchipelException {
        // The IN subquery means a product listed several times for the customer still yields each
        // finishing method once; rows come grouped by product, in sequence within each.
        return getRows(SELECT + "where PS.PRODUCT_ID in (select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?) "
                + "order by PS.PRODUCT_ID, PS.SEQUENCENUMBER", customerID);
    }

    /**
     * The finishing methods of the product for the web: those of the customer's product list for
     * the product (all of the product's when the list names none). The size does not narrow them.
     */
    public List<ProductFinishingMethod> getFinishingMethodsForWeb(long customerID, long productID, long sizeID, WebLanguagesDTO languages,
            long sizeStarID) throws ServerArchipelException {
        // For example, if customer 3's list names finishing methods 4 and 9 for product 12, only
        // those two rows are returned; if it names none, loadAll returns all of product 12's.
        List<ProductFinishingMethod> inList = getRows(SELECT + "where PS.PRODUCT_ID = ? and PS.FINISHINGMETHOD_ID in (select FINISHINGMETHOD_ID "
                + "from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?) order by PS.SEQUENCENUMBER", productID, customerID, productID);
        return inList.isEmpty() ? loadAll(productID) : inList;
    }

    public void removeProductFinishingMethod(long productID, long finishingMethodID) throws ServerArchipelException {
        // The pair's charges are deleted before the pair itself, so none are left for a pair that
        // no longer exists; neither delete fails when no row matches.
        DbUtils.update("delete from PRODUCTFINISHINGMETHODCHARGE where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?", productID, finishingMethodID);
        DbUtils.update("delete from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?", productID, finishingMethodID);
    }

    /** The special charges of the product and finishing method (PRODUCTFINISHINGMETHODCHARGE), unflagged. */
    public List<SpecialCharge> loadRelatedSpecialCharges(long productID, long finishingMethodID, int unused) throws ServerArchipelException {
        List<SpecialCharge> result = new ArrayList<>();
        for (long id : DbUtils.queryLongs("select SPECIALCHARGE_ID from PRODUCTFINISHINGMETHODCHARGE where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ? "
                + "order by SPECIALCHARGE_ID", productID, finishingMethodID)) {
            SpecialCharge sc = new SpecialCharge(id);
            // ' ' marks a loaded, unchanged charge; updateRelatedSpecialCharges writes only 'I'
            // and 'D', so passing this list back unchanged writes nothing. Only the charge's ID is
            // set.
            sc.setDbFlag(' ');
            result.add(sc);
        }
        return result;
    }

    /** Inserts the charges flagged 'I' and removes those flagged 'D' with the two statements (special charge, product, finishing method). */
    public void updateRelatedSpecialCharges(String create, String remove, Long productID, Long finishingMethodID, List specialCharges)
            throws ServerArchipelException {
        if (specialCharges == null) {
            return;
        }
        // One user ID serves every row in the list, while each insert gets its own timestamp.
        long sysUserID = getSysUserID();
        for (Object o : specialCharges) {
            // Every element must be a SpecialCharge, or a ClassCastException is thrown after the
            // earlier elements have already been written.
            SpecialCharge sc = (SpecialCharge) o;
            if (sc.getDbFlag() == 'I') {
                // create must take five placeholders in this order: charge, product, finishing
                // method, user, timestamp; remove takes only the first three.
                DbUtils.update(create, sc.getID(), productID, finishingMethodID, sysUserID, new Timestamp(System.currentTimeMillis()));
            } else if (sc.getDbFlag() == 'D') {
                DbUtils.update(remove, sc.getID(), productID, finishingMethodID);
            }
        }
    }

    /**
     * The finishing methods of the product; with a price-list customer (> 0), only those that the
     * customer's product list prices for the product (and the size, when > 0).
     */
    public List<ProductFinishingMethod> loadAll(long productID, boolean withoutSpecialCharge, boolean forWeb, long priceListCustomerID,
            long priceListSizeDefID) throws ServerArchipelException {
        // For example, a price-list customer of 0 or -1 gives the product's full list, the same as
        // loadAll(productID).
        if (priceListCustomerID <= 0) {
            return loadAll(productID);
        }
        // The size is bound twice, for "? <= 0" and for the match. For example, size 0 keeps every
        // size in the customer's list, while size 7 keeps only finishing methods listed with
        // SIZEDEFINITION_ID 7.
        return getRows(SELECT + "where PS.PRODUCT_ID = ? and PS.FINISHINGMETHOD_ID in (select FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER "
                + "where CUSTOMER_ID = ? and PRODUCT_ID = ? and (? <= 0 or SIZEDEFINITION_ID = ?)) order by PS.SEQUENCENUMBER",
                productID, priceListCustomerID, productID, priceListSizeDefID, priceListSizeDefID);
    }
}
