/*
 * Reads and writes the rows that give a product its sizes, each keyed by size definition and
 * product and carrying sequence, weight, quantities, flags and default stock room. Writes go
 * through the PDPOSequence base, which is handed the insert, update and delete statements and
 * calls create, store and remove with the parent product ID from getParentID. bind fills the
 * column run that insert and update share. Every read funnels through getRows, which runs SELECT
 * plus a where clause and maps each row to a ProductSize. The public finders differ only in that
 * clause and its bound values, and most order by sequence number.
 */
package obvatia.dal.product;

import java.util.LinkedHashMap;
import java.util.Map;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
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

    /**
     * Shared column list for every finder; getRows reads these columns by position, so a column
     * added or moved here must be matched there. The join to SIZEDEFINITION supplies the size code
     * that the '*' filters test.
     */
    private static final String SELECT = "select PS.SIZEDEFINITION_ID, PS.PRODUCT_ID, SD.CODE, PS.SEQUENCENUMBER, PS.THEORETICALWEIGHT, "
            + "PS.PACKINGAMOUNT, PS.MAXCARTQTY, PS.ACTIVE, PS.SYSTEMUSER_ID, PS.TIMESTAMP, PS.DEFAULTSTOCKROOM_ID, PS.FIXEDSTOCKROOM "
            + "from PRODUCTSIZE PS join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID ";

    public PDProductSize() {
        // The base gets the insert, update and delete statements in this order; the update takes
        // its nine value columns first and the two key columns last, matching how store fills it.
        super("insert into PRODUCTSIZE (SIZEDEFINITION_ID, PRODUCT_ID, SEQUENCENUMBER, THEORETICALWEIGHT, PACKINGAMOUNT, MAXCARTQTY, ACTIVE, "
                + "SYSTEMUSER_ID, TIMESTAMP, DEFAULTSTOCKROOM_ID, FIXEDSTOCKROOM) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
              "update PRODUCTSIZE set SEQUENCENUMBER = ?, THEORETICALWEIGHT = ?, PACKINGAMOUNT = ?, MAXCARTQTY = ?, ACTIVE = ?, "
                + "SYSTEMUSER_ID = ?, TIMESTAMP = ?, DEFAULTSTOCKROOM_ID = ?, FIXEDSTOCKROOM = ? where SIZEDEFINITION_ID = ? and PRODUCT_ID = ?",
              "delete from PRODUCTSIZE where SIZEDEFINITION_ID = ? and PRODUCT_ID = ?");
        // Removes all sizes of one product at once; TABLENAME_ID names the size definition column
        // because a ProductSize's ID is its size ID.
        REMOVE_ALL = "delete from PRODUCTSIZE where PRODUCT_ID = ?";
        TABLENAME = "PRODUCTSIZE";
        TABLENAME_ID = "SIZEDEFINITION_ID";
    }

    /**
     * A size without a product gives -1, which matches no product row, so load then finds nothing.
     */
    @Override
    protected long getParentID(PersistentObject po) {
        ProductSize productSize = (ProductSize) po;
        return productSize.getProduct() == null ? -1 : productSize.getProduct().getID();
    }

    /** Binds SEQUENCENUMBER to FIXEDSTOCKROOM, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, ProductSize po, long sysUserID, int index) throws SQLException {
        // Nine values in insert and update column order. Example: create starts at 3 and the call
        // returns 12, one past the eleventh insert parameter; store starts at 1 and gets back 10,
        // the slot for the size ID.
        stmt.setShort(index++, po.getSequenceNumber());
        stmt.setDouble(index++, po.getTheoreticalWeight());
        stmt.setLong(index++, po.getPackingAmount());
        stmt.setLong(index++, po.getMaxCartQty());
        // Flags are stored as 'Y'/'N' text; getRows reads anything other than 'Y' as false.
        stmt.setString(index++, po.isActive() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        // TIMESTAMP is always the time of this write, not the timestamp held by the object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // setObject with null leaves DEFAULTSTOCKROOM_ID empty when no stock room is set.
        stmt.setObject(index++, po.getDefaultStockRoom() == null ? null : po.getDefaultStockRoom().getID());
        stmt.setString(index++, po.isFixedStockRoom() ? "Y" : "N");
        return index;
    }

    /**
     * The key is not generated: the size ID already on the object is inserted and returned, so it
     * must be set before create.
     */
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
        // No updated row means there is no row for this size and product; it is raised with vendor
        // code 1403, the same code load reports for a missing row.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    @Override
    protected void remove(PreparedStatement stmt, long parentID, ProductSize po) throws SQLException {
        stmt.setLong(1, po.getID());
        stmt.setLong(2, parentID);
        // Deleting nothing is treated as a missing row and raised the same way as in store.
        if (stmt.executeUpdate() < 1)
            throw new SQLException("", "", 1403);
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<ProductSize> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        // The connection comes from the current Transaction and is not closed here; only the
        // statement and result set are, in the finally block.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductSize> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Values bind positionally to parameters 1..n, so callers list them in placeholder
            // order and repeat an ID where the SQL uses it twice.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                // The size definition ID becomes the object's ID, and the product is a bare
                // Product holding only its ID.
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
                // getLong returns 0 for SQL NULL, so wasNull decides whether there is a default
                // stock room.
                long stockRoomID = rs.getLong(index++);
                po.setDefaultStockRoom(rs.wasNull() ? null : new StockRoom(stockRoomID));
                // Last column, so the index is not advanced.
                po.setFixedStockRoom("Y".equals(rs.getString(index)));
                al.add(po);
            }
        } catch (Exception e) {
            // Any failure is passed to ExceptionHandlerServer.handle; when that returns, the rows
            // read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** Reads the row of the product and size of the object; a missing row is reported as not found. */
    @Override
    public void load(ProductSize po) throws ServerArchipelException {
        // Fills the given object in place rather than returning a new one; its product reference
        // is kept and only the row's values are copied over.
        List<ProductSize> al = getRows(SELECT + "where PS.SIZEDEFINITION_ID = ? and PS.PRODUCT_ID = ?", po.getID(), getParentID(po));
        if (al.isEmpty()) {
            // With no row, the object is left unchanged after the handler is called.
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
        po.setDefaultStockRoom(row.getDefaultStockRoom());
        po.setFixedStockRoom(row.isFixedStockRoom());
    }

    /** The sizes of the product, in sequence. */
    @Override
    public List<ProductSize> loadAll(long productID) throws ServerArchipelException {
        // Ordered by sequence number, so the first element is the product's first size;
        // getProductAllSizes relies on this order.
        return getRows(SELECT + "where PS.PRODUCT_ID = ? order by PS.SEQUENCENUMBER", productID);
    }

    public boolean existsProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
        return getProductSize(productID, sizeDefinitionID) != null;
    }

    /** The size of the product, or null when the product is not made in it. */
    public ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException {
        // Placeholder order here is product then size, the reverse of load, and the values follow
        // it.
        List<ProductSize> al = getRows(SELECT + "where PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID = ?", productID, sizeDefinitionID);
        return al.isEmpty() ? null : al.get(0);
    }

    /** The sizes of the counted products, each with its product's theoretical weight and weighing category (for the exchange cart counts). */
    public List<ProductSize> getProductSizeTheoreticalWeightsForECA(List<obvatia.dto.eca.ECAProductSizeDTO> productSizes) throws ServerArchipelException {
        // Two queries per entry: one for the product size and one for the product's weight and
        // weighing category.
        List<ProductSize> result = new ArrayList<>();
        for (obvatia.dto.eca.ECAProductSizeDTO eps : productSizes) {
            ProductSize productSize = getProductSize(eps.getProductID(), eps.getSizeDefinitionID());
            List<Object[]> rows = DbUtils.queryRows("select THEORETICALWEIGHT, WEIGHINGCATEGORY_ID from PRODUCT where PRODUCT_ID = ?", eps.getProductID());
            // Entries whose size or product row is missing are skipped, so the result can be
            // shorter than the input; the rest keep input order.
            if (productSize == null || rows.isEmpty()) {
                continue;
            }
            Product product = new Product(eps.getProductID());
            // A NULL weight becomes 0 and a NULL category becomes null; values are read through
            // Number because the rows come back untyped.
            product.setTheoreticalWeight(rows.get(0)[0] == null ? 0 : ((Number) rows.get(0)[0]).doubleValue());
            product.setWeighingCategory(rows.get(0)[1] == null ? null : new obvatia.bl.product.WeighingCategory(((Number) rows.get(0)[1]).longValue()));
            // The bare product from getRows is replaced by one carrying these two values.
            productSize.setProduct(product);
            result.add(productSize);
        }
        return result;
    }

    /** The first size of the product in sequence, other than the size given (the '*' size); null when none. */
    public ProductSize getFirstSize(long productID, long excludedSizeDefinitionID) throws ServerArchipelException {
        // Lowest sequence number wins: sizes '*' (1), 'S' (2), 'M' (3) with the '*' ID excluded
        // give 'S'.
        List<ProductSize> al = getRows(SELECT + "where PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID <> ? order by PS.SEQUENCENUMBER",
                productID, excludedSizeDefinitionID);
        return al.isEmpty() ? null : al.get(0);
    }

    /**
     * The sizes of the product; with a price-list customer (> 0), only the sizes that the
     * customer's product list prices for the product (and the finishing method, when > 0). The
     * other filters are off when -1 or false.
     */
    public List<ProductSize> loadAll(long productID, long customerID, long contractID, boolean onlyActive, boolean withoutStar, boolean forWeb,
            long priceListCustomerID, long priceListFinMethodID) throws ServerArchipelException {
        // A price-list customer of 0 or less takes the plain sequence-ordered loadAll. Otherwise
        // the finishing method is bound twice: with 0 or less the test '? <= 0' is true for every
        // row, so any finishing method qualifies; with 7, only the customer's product list rows
        // for method 7 qualify.
        List<ProductSize> sizes = priceListCustomerID <= 0 ? loadAll(productID)
                : getRows(SELECT + "where PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID in (select SIZEDEFINITION_ID from PRODUCTLISTPERCUSTOMER "
                + "where CUSTOMER_ID = ? and PRODUCT_ID = ? and (? <= 0 or FINISHINGMETHOD_ID = ?)) order by PS.SEQUENCENUMBER",
                productID, priceListCustomerID, productID, priceListFinMethodID, priceListFinMethodID);
        // The remaining filters run in memory on the mutable list from getRows, after the select,
        // so they never change which rows the database returns.
        if (onlyActive)
            sizes.removeIf(ps -> !ps.isActive());
        if (withoutStar)
            sizes.removeIf(ps -> "*".equals(ps.getCode()));
        return sizes;
    }

    /** The sequence of the size of the product, 0 when the product is not made in it. */
    public short getSequenceOfProductSize(long productID, long sizeID) throws ServerArchipelException {
        ProductSize ps = getProductSize(productID, sizeID);
        return ps == null ? 0 : ps.getSequenceNumber();
    }

    /** The sizes (but '*') of the product that the supplier's products deliver. */
    public List<SizeDefinition> getAllSizeDefForProductPerSupplierNoStar(long productID, long supplierID) throws ServerArchipelException {
        // Builds a List<SizeDefinition> because ProductSize is a SizeDefinition; the product ID is
        // bound twice, once for PRODUCTSIZE and once for the supplier link subquery.
        return new ArrayList<SizeDefinition>(getRows(SELECT + "where PS.PRODUCT_ID = ? and SD.CODE <> '*' and PS.SIZEDEFINITION_ID in (select PSP.SIZEDEFINITION_ID "
                + "from PRODUCTSIZEPERSUPPRODUCT PSP join SUPPLIERPRODUCT SP on SP.SUPPLIERPRODUCT_ID = PSP.SUPPLIERPRODUCT_ID where PSP.PRODUCT_ID = ? "
                + "and SP.SUPPLIER_ID = ?) order by PS.SEQUENCENUMBER", productID, productID, supplierID));
    }

    /** The sizes (but the '*' size) of the product in the customer's product list. */
    public List<ProductSize> getSizeDefinitionsForWeb(long productID, long customerID, WebLanguagesDTO languages, long sizeStarID, int webUserSizeSelection)
            throws ServerArchipelException {
        // Here the star size is excluded by its ID sizeStarID rather than by code; the subquery
        // keeps only sizes listed for this customer and product.
        return getRows(SELECT + "where PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID <> ? and PS.SIZEDEFINITION_ID in (select SIZEDEFINITION_ID from PRODUCTLISTPERCUSTOMER "
                + "where CUSTOMER_ID = ? and PRODUCT_ID = ?) order by PS.SEQUENCENUMBER", productID, sizeStarID, customerID, productID);
    }

    /** The sizes of the product in the customer's product list, for the delivery. */
    public List<ProductSize> getProductSizeFromCPL(long customerID, long productID, long distribPointID, long departmentID, java.util.Date deliveryDate)
            throws ServerArchipelException {
        return getRows(SELECT + "where PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID in (select SIZEDEFINITION_ID from PRODUCTLISTPERCUSTOMER "
                + "where CUSTOMER_ID = ? and PRODUCT_ID = ?) order by PS.SEQUENCENUMBER", productID, customerID, productID);
    }

    /** The sizes of the list in which the product is made and that are active (the inactive ones are left out). */
    public List<Long> filterInactiveSizes(long productID, List<Long> sizeDefinitionIDList) throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        // One query per ID; IDs the product is not made in are dropped along with inactive ones,
        // and the rest keep their input order.
        for (Long id : sizeDefinitionIDList) {
            ProductSize ps = getProductSize(productID, id);
            if (ps != null && ps.isActive())
                result.add(id);
        }
        return result;
    }

    /** The wearer inventories of the list whose product size is active. */
    public List<Long> filterWearerInventoriesWithActiveSize(List<Long> wearerInventoryIDs) throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        for (Long id : wearerInventoryIDs) {
            // The join matches the inventory's product and size to PRODUCTSIZE, so an inventory
            // with no such row counts 0 and is dropped like an inactive one.
            if (DbUtils.queryLong(0, "select count(*) from WEARERINVENTORY WI join PRODUCTSIZE PS on PS.PRODUCT_ID = WI.PRODUCT_ID "
                    + "and PS.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID where WI.WEARERINVENTORY_ID = ? and PS.ACTIVE = 'Y'", id) > 0)
                result.add(id);
        }
        return result;
    }

    /** The sizes of the product by size definition ID. */
    public Map<Long, ProductSize> getProductAllSizes(long productID) throws ServerArchipelException {
        // LinkedHashMap keeps the sequence order of loadAll when iterating.
        Map<Long, ProductSize> result = new LinkedHashMap<>();
        for (ProductSize ps : loadAll(productID))
            result.put(ps.getID(), ps);
        return result;
    }

    /**
     * The sizes of the product that the supplier product may still deliver: not linked to another
     * product of the supplier for it (and, when asked, not linked to this supplier product yet).
     */
    public List<ProductSize> getSizesAvailableForProductsPerSupplier(long productID, long supplierProductID, long supplierID,
            boolean shouldCheckAlsoAlreadyUsedSizeDef) throws ServerArchipelException {
        // The flag is bound as 1 or 0. With 1, '? = 1' is true, so every link of the supplier for
        // this product removes its size, this supplier product's own links included. With 0, only
        // links of other supplier products remove it. Example: size M linked only to this supplier
        // product is kept with false and dropped with true.
        return getRows(SELECT + "where PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID not in (select PSP.SIZEDEFINITION_ID from PRODUCTSIZEPERSUPPRODUCT PSP "
                + "join SUPPLIERPRODUCT SP on SP.SUPPLIERPRODUCT_ID = PSP.SUPPLIERPRODUCT_ID where PSP.PRODUCT_ID = ? and SP.SUPPLIER_ID = ? "
                + "and (? = 1 or PSP.SUPPLIERPRODUCT_ID <> ?)) order by PS.SEQUENCENUMBER",
                productID, productID, supplierID, shouldCheckAlsoAlreadyUsedSizeDef ? 1 : 0, supplierProductID);
    }

    /** The product sizes of the size definition get its size billing group (PRODUCTSIZE.SIZEBILLINGGROUP_ID). */
    public void updateSizeBillingGroupOfProductSize(SizeDefinition sizeDefinition) throws ServerArchipelException {
        // Updates the rows of every product that has this size; the size definition must carry a
        // billing group, since its ID is read unconditionally.
        DbUtils.update("update PRODUCTSIZE set SIZEBILLINGGROUP_ID = ? where SIZEDEFINITION_ID = ?",
                sizeDefinition.getSizeBillingGroup().getID(), sizeDefinition.getID());
    }

    /** The sizes (but the star size) of the product in the supplier's aggregated supplier products. */
    public List<SizeDefinition> getAllSizeDefForAggSupplierProductNoStar(long productID, long supplierID) throws ServerArchipelException {
        // Same shape as getAllSizeDefForProductPerSupplierNoStar, but the size list comes from the
        // supplier's aggregated supplier product sizes.
        return new ArrayList<>(getRows(SELECT + "where PS.PRODUCT_ID = ? and SD.CODE <> '*' and PS.SIZEDEFINITION_ID in (select S.SIZEDEFINITION_ID "
                + "from AGGSUPPLIERPRODUCTSIZE S join AGGSUPPLIERPRODUCT A on A.AGGSUPPLIERPRODUCT_ID = S.AGGSUPPLIERPRODUCT_ID "
                + "where S.PRODUCT_ID = ? and A.SUPPLIER_ID = ?) order by PS.SEQUENCENUMBER", productID, productID, supplierID));
    }
}
