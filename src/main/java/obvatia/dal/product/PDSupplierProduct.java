/*
 * Maps SUPPLIERPRODUCT rows to SupplierProduct objects and finds them by supplier, product and
 * size. The constructor fills the inherited CREATE, STORE, LOAD and REMOVE statements. create and
 * store bind through bind, while loadInfo, getCollection and getRows read through read, and both
 * follow SELECT's column order after the ID. Products and sizes are not columns of this table;
 * they are reached through subqueries on PRODUCTSIZEPERSUPPRODUCT.
 * getSupplierProductAndPriceForDate adds a purchase price from SUPPLIERPRODUCTPRICE to the entry
 * it finds.
 */
package obvatia.dal.product;

import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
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
 * Persistence delegate for SUPPLIERPRODUCT rows: the products in a supplier's catalogue, by product code and size code.
 */
@Repository
public class PDSupplierProduct extends PersistenceDelegate<SupplierProduct> {

    /**
     * Thirteen columns with SUPPLIERPRODUCT_ID first. read's positions and the column order in
     * CREATE and STORE all match this list.
     */
    private static final String SELECT = "select SUPPLIERPRODUCT_ID, SUPPLIER_ID, SUPPLIERPRODUCTCODE, SUPPLIERSIZECODE, SUPPLIERPRODUCTDESCRIPTION, REMARK, MINORDERQTY, BOXQUANTITY, TRANSPORTCHARGEPERCENTAGE, UNIQUEITEM, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from SUPPLIERPRODUCT ";

    /**
     * CREATE puts the ID at placeholder 1 and STORE puts it last, at 13; bind fills the twelve
     * placeholders in between.
     */
    public PDSupplierProduct() {
        CREATE = "insert into SUPPLIERPRODUCT (SUPPLIERPRODUCT_ID, SUPPLIER_ID, SUPPLIERPRODUCTCODE, SUPPLIERSIZECODE, SUPPLIERPRODUCTDESCRIPTION, REMARK, MINORDERQTY, BOXQUANTITY, TRANSPORTCHARGEPERCENTAGE, UNIQUEITEM, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update SUPPLIERPRODUCT set SUPPLIER_ID = ?, SUPPLIERPRODUCTCODE = ?, SUPPLIERSIZECODE = ?, SUPPLIERPRODUCTDESCRIPTION = ?, REMARK = ?, MINORDERQTY = ?, BOXQUANTITY = ?, TRANSPORTCHARGEPERCENTAGE = ?, UNIQUEITEM = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUPPLIERPRODUCT_ID = ?";
        LOAD = SELECT + "where SUPPLIERPRODUCT_ID = ?";
        REMOVE = "delete from SUPPLIERPRODUCT where SUPPLIERPRODUCT_ID = ?";
        TABLENAME = "SUPPLIERPRODUCT";
        TABLENAME_ID = "SUPPLIERPRODUCT_ID";
    }

    /** Binds the columns after the ID, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, SupplierProduct po, long sysUserID, int index) throws SQLException {
        // Binds twelve values. Starting from index 2 in create, this returns 14; starting from 1
        // in store, it returns 13, the where ID. A missing supplier is bound as SQL NULL, both
        // flags are stored as 'Y' or 'N', and TIMESTAMP is the server clock at binding.
        if (po.getSupplier() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getSupplier().getID());
        stmt.setString(index++, po.getSupplierProductCode());
        stmt.setString(index++, po.getSupplierSizeCode());
        stmt.setString(index++, po.getSupplierProductDescription());
        stmt.setString(index++, po.getRemark());
        stmt.setInt(index++, po.getMinOrderQty());
        stmt.setInt(index++, po.getBoxQuantity());
        stmt.setInt(index++, po.getTransportchargepercentage());
        stmt.setString(index++, po.isUnique() ? "Y" : "N");
        stmt.setString(index++, po.isActive() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, SupplierProduct po, long sysUserID) throws Exception {
        // The key from getTableNextID fills placeholder 1 before bind starts at 2, and the key is
        // returned to the caller.
        long id = getTableNextID(Transaction.getConnection(), "SUPPLIERPRODUCT");
        stmt.setLong(1, id);
        bind(stmt, po, sysUserID, 2);
        stmt.execute();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, SupplierProduct po, long sysUserID) throws Exception {
        int index = bind(stmt, po, sysUserID, 1);
        stmt.setLong(index, po.getID());
        // Zero updated rows means there is no such ID, and this raises an SQLException with vendor
        // code 1403.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SupplierProduct po) throws Exception {
        // The caller owns the statement, so only the result set is closed. A missing row raises
        // the same 1403 SQLException as store.
        stmt.setLong(1, po.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);
            read(rs, po);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads a row of SELECT (after the ID) into the object. */
    private static void read(ResultSet rs, SupplierProduct po) throws SQLException {
        // Reading starts at 2 because the callers read column 1, the ID, when they construct the
        // object. wasNull guards the supplier column because getLong returns 0 for NULL. A flag
        // reads as true only for exactly 'Y', so NULL or any other text gives false.
        int index = 2;
        { long refID = rs.getLong(index++); po.setSupplier(rs.wasNull() ? null : new Supplier(refID)); }
        po.setSupplierProductCode(rs.getString(index++));
        po.setSupplierSizeCode(rs.getString(index++));
        po.setSupplierProductDescription(rs.getString(index++));
        po.setRemark(rs.getString(index++));
        po.setMinOrderQty(rs.getInt(index++));
        po.setBoxQuantity(rs.getInt(index++));
        po.setTransportchargepercentage(rs.getInt(index++));
        po.setUnique("Y".equals(rs.getString(index++)));
        po.setActive("Y".equals(rs.getString(index++)));
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    @Override
    public List<SupplierProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = getSQLWhere(sc);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<SupplierProduct> al = new ArrayList<>();
        try {
            // 'where 0=0' lets the criteria be appended with 'and' or left out. Without criteria
            // text, every row comes back in ID order, and variables are bound only when that text
            // exists.
            stmt = con.prepareStatement(SELECT + "where 0=0 " + (sqlWhere != null ? "and " + sqlWhere : "") + " order by SUPPLIERPRODUCT_ID");
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                SupplierProduct po = new SupplierProduct(rs.getLong(1));
                read(rs, po);
                al.add(po);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle, and the finally block closes the
            // resources in either case.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<SupplierProduct> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        // Binds values with setObject from placeholder 1 in the order given. The statement must
        // start with SELECT's columns, because read works by position.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<SupplierProduct> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                SupplierProduct po = new SupplierProduct(rs.getLong(1));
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

    public List<SupplierProduct> getCollectionForSupplierType(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }

    /** The first supplier product that delivers sizes of the product; null when none. */
    public SupplierProduct getSupplierProductForWeb(long productID) throws ServerArchipelException {
        // Any size row for the product qualifies. Ordering by ID makes the lowest-numbered
        // supplier product the one returned.
        List<SupplierProduct> l = getRows(SELECT + "where SUPPLIERPRODUCT_ID in (select SUPPLIERPRODUCT_ID from PRODUCTSIZEPERSUPPRODUCT where PRODUCT_ID = ?) "
                + "order by SUPPLIERPRODUCT_ID", productID);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The supplier's supplier product that delivers the product in the size; null when none. */
    public SupplierProduct getSupplierProductForSuppProdSize(long supplierID, long productID, long sizeID) throws ServerArchipelException {
        // The placeholders are supplier, product and size, in that order. When several entries
        // match, the lowest SUPPLIERPRODUCT_ID is returned.
        List<SupplierProduct> l = getRows(SELECT + "where SUPPLIER_ID = ? and SUPPLIERPRODUCT_ID in (select SUPPLIERPRODUCT_ID from PRODUCTSIZEPERSUPPRODUCT "
                + "where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?) order by SUPPLIERPRODUCT_ID", supplierID, productID, sizeID);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The suppliers of the supplier products of the criteria. */
    public List<Supplier> getSuppliersFromProductSupplier(SelectionCriteria sc) throws ServerArchipelException {
        List<Supplier> l = new ArrayList<>();
        java.util.Set<Long> seen = new java.util.HashSet<>();
        // Each distinct supplier is taken once, in order of first appearance among the ID-ordered
        // supplier products. Set.add returns false for a repeat, and the null check runs first, so
        // entries without a supplier are skipped.
        for (SupplierProduct sp : getCollection(sc)) {
            if (sp.getSupplier() == null || !seen.add(sp.getSupplier().getID()))
                continue;
            // One query per new supplier fills only the number and name. A NULL SUPPLIERNUMBER
            // becomes 0, and a supplier ID with no SUPPLIER row adds nothing.
            for (Object[] row : DbUtils.queryRows("select SUPPLIERNUMBER, NAME from SUPPLIER where SUPPLIER_ID = ?", sp.getSupplier().getID())) {
                Supplier supplier = new Supplier(sp.getSupplier().getID());
                supplier.setSupplierNumber(row[0] == null ? 0 : ((Number) row[0]).intValue());
                supplier.setName((String) row[1]);
                l.add(supplier);
            }
        }
        return l;
    }

    /** The supplier's product for the product and size, with its purchase price valid on the date; null when there is none. */
    public SupplierProduct getSupplierProductAndPriceForDate(long supplierID, long productID, long sizeID, java.util.Date date) throws ServerArchipelException {
        // Same lookup as getSupplierProductForSuppProdSize: the lowest matching ID is used, and no
        // match returns null before any price query.
        List<SupplierProduct> l = getRows(SELECT + "where SUPPLIER_ID = ? and SUPPLIERPRODUCT_ID in (select SUPPLIERPRODUCT_ID from PRODUCTSIZEPERSUPPRODUCT "
                + "where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?) order by SUPPLIERPRODUCT_ID", supplierID, productID, sizeID);
        if (l.isEmpty())
            return null;
        SupplierProduct sp = l.get(0);
        // The java.util.Date is wrapped as a java.sql.Date from the same millisecond value, for
        // comparison with STARTDATE.
        java.sql.Date day = new java.sql.Date(date.getTime());
        // Only prices starting on or before the date are kept, newest start first, so the first
        // row is the price in force. Example: prices starting on day 1 and day 10, asked for day
        // 5, give the day-1 price.
        List<Object[]> prices = DbUtils.queryRows("select PURCHASEPRICE from SUPPLIERPRODUCTPRICE where SUPPLIERPRODUCT_ID = ? and STARTDATE <= ? "
                + "order by STARTDATE desc", sp.getID(), day);
        // No price row, or a NULL price, sets the purchase price to 0.
        sp.setPurchasePrice(prices.isEmpty() || prices.get(0)[0] == null ? 0 : ((Number) prices.get(0)[0]).doubleValue());
        return sp;
    }
}
