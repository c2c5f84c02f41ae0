package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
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
 * Persistence delegate for the sizes of a product (PRODUCTSIZE, keyed by product and size). A
 * ProductSize's ID is the ID of its size; the sizes of a product are kept in sequence.
 */
@Repository
public class PDProductSize extends PDPOSequence<ProductSize> {

    private static final String SELECT = "select PS.SIZEDEFINITION_ID, PS.PRODUCT_ID, SD.CODE, PS.SEQUENCENUMBER, PS.THEORETICALWEIGHT, "
            + "PS.PACKINGAMOUNT, PS.MAXCARTQTY, PS.ACTIVE, PS.SYSTEMUSER_ID, PS.TIMESTAMP "
            + "from PRODUCTSIZE PS join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID ";

    public PDProductSize() {
        super("insert into PRODUCTSIZE (SIZEDEFINITION_ID, PRODUCT_ID, SEQUENCENUMBER, THEORETICALWEIGHT, PACKINGAMOUNT, MAXCARTQTY, ACTIVE, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
              "update PRODUCTSIZE set SEQUENCENUMBER = ?, THEORETICALWEIGHT = ?, PACKINGAMOUNT = ?, MAXCARTQTY = ?, ACTIVE = ?, "
                + "SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZEDEFINITION_ID = ? and PRODUCT_ID = ?",
              "delete from PRODUCTSIZE where SIZEDEFINITION_ID = ? and PRODUCT_ID = ?");
        REMOVE_ALL = "delete from PRODUCTSIZE where PRODUCT_ID = ?";
        TABLENAME = "PRODUCTSIZE";
        TABLENAME_ID = "SIZEDEFINITION_ID";
    }

    @Override
    protected long getParentID(PersistentObject po) {
        ProductSize productSize = (ProductSize) po;
        return productSize.getProduct() == null ? -1 : productSize.getProduct().getID();
    }

    /** Binds SEQUENCENUMBER to TIMESTAMP, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, ProductSize po, long sysUserID, int index) throws SQLException {
        stmt.setShort(index++, po.getSequenceNumber());
        stmt.setDouble(index++, po.getTheoreticalWeight());
        stmt.setLong(index++, po.getPackingAmount());
        stmt.setLong(index++, po.getMaxCartQty());
        stmt.setString(index++, po.isActive() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, ProductSize po, long sysUserID) throws Exception {
        stmt.setLong(1, po.getID());
        stmt.setLong(2, parentID);
        bind(stmt, po, sysUserID, 3);
        stmt.execute();
        return po.getID();
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, ProductSize po, long sysUserID) throws Exception {
        int index = bind(stmt, po, sysUserID, 1);
        stmt.setLong(index++, po.getID());
        stmt.setLong(index, parentID);
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    @Override
    protected void remove(PreparedStatement stmt, long parentID, ProductSize po) throws SQLException {
        stmt.setLong(1, po.getID());
        stmt.setLong(2, parentID);
        if (stmt.executeUpdate() < 1)
            throw new SQLException("", "", 1403);
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<ProductSize> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductSize> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                ProductSize po = new ProductSize(rs.getLong(index++));
                po.setProduct(new Product(rs.getLong(index++)));
                po.setCode(rs.getString(index++));
                po.setSequenceNumber(rs.getShort(index++));
                po.setTheoreticalWeight(rs.getDouble(index++));
                po.setPackingAmount(rs.getLong(index++));
                po.setMaxCartQty(rs.getLong(index++));
                po.setActive("Y".equals(rs.getString(index++)));
                po.setSystemUserID(rs.getLong(index++));
                po.setTimestamp(rs.getTimestamp(index++));
                al.add(po);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** Reads the row of the product and size of the object; a missing row is reported as not found. */
    @Override
    public void load(ProductSize po) throws ServerArchipelException {
        List<ProductSize> al = getRows(SELECT + "where PS.SIZEDEFINITION_ID = ? and PS.PRODUCT_ID = ?", po.getID(), getParentID(po));
        if (al.isEmpty()) {
            ExceptionHandlerServer.handle(new SQLException("", "", 1403));
            return;
        }
        ProductSize row = al.get(0);
        po.setCode(row.getCode());
        po.setSequenceNumber(row.getSequenceNumber());
        po.setTheoreticalWeight(row.getTheoreticalWeight());
        po.setPackingAmount(row.getPackingAmount());
        po.setMaxCartQty(row.getMaxCartQty());
        po.setActive(row.isActive());
        po.setSystemUserID(row.getSystemUserID());
        po.setTimestamp(row.getTimestamp());
    }

    /** The sizes of the product, in sequence. */
    @Override
    public List<ProductSize> loadAll(long productID) throws ServerArchipelException {
        return getRows(SELECT + "where PS.PRODUCT_ID = ? order by PS.SEQUENCENUMBER", productID);
    }

    public boolean existsProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
        return getProductSize(productID, sizeDefinitionID) != null;
    }

    /** The size of the product, or null when the product is not made in it. */
    public ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
        List<ProductSize> al = getRows(SELECT + "where PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID = ?", productID, sizeDefinitionID);
        return al.isEmpty() ? null : al.get(0);
    }

    /** The first size of the product in sequence, other than the size given (the '*' size); null when none. */
    public ProductSize getFirstSize(long productID, long excludedSizeDefinitionID) throws ServerArchipelException {
        List<ProductSize> al = getRows(SELECT + "where PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID <> ? order by PS.SEQUENCENUMBER",
                productID, excludedSizeDefinitionID);
        return al.isEmpty() ? null : al.get(0);
    }
}
