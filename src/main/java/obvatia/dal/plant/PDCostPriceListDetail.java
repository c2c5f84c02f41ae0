/*
 * Persists the dated prices of a cost price list as children of their COSTPRICELIST row through
 * the PDPOChild base, one row per product, size definition, finishing method and start date. The
 * base receives the insert, update and delete statements. create and store bind the parent ID it
 * supplies next to the values from bind. All reads go through getRows or load, which rely on read
 * and on the column order of SELECT. getCostPriceListDetail picks the price that is valid on a
 * given date.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.CostPriceList;
import obvatia.bl.plant.CostPriceListDetail;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
 * Persistence delegate for the prices of a cost price list (COSTPRICELISTDETAIL).
 */
@Repository
public class PDCostPriceListDetail extends PDPOChild<CostPriceListDetail> {

    /**
     * Ends with a space so that a where clause can be appended directly; LOAD and every query here
     * build on it, and read depends on its column order.
     */
    private static final String SELECT = "select COSTPRICELISTDETAIL_ID, COSTPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP from COSTPRICELISTDETAIL ";

    public PDCostPriceListDetail() {
        super("insert into COSTPRICELISTDETAIL (COSTPRICELISTDETAIL_ID, COSTPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
              "update COSTPRICELISTDETAIL set COSTPRICELIST_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, STARTDATE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTPRICELISTDETAIL_ID = ?",
              "delete from COSTPRICELISTDETAIL where COSTPRICELISTDETAIL_ID = ?");
        // Deletes every detail of one parent list at once, by COSTPRICELIST_ID.
        REMOVE_ALL = "delete from COSTPRICELISTDETAIL where COSTPRICELIST_ID = ?";
        LOAD = SELECT + "where COSTPRICELISTDETAIL_ID = ?";
        TABLENAME = "COSTPRICELISTDETAIL";
        TABLENAME_ID = "COSTPRICELISTDETAIL_ID";
    }

    @Override
    protected long getParentID(PersistentObject po) {
        CostPriceListDetail child = (CostPriceListDetail) po;
        // -1 stands for a detail that has no price list.
        return child.getCostPriceList() == null ? -1 : child.getCostPriceList().getID();
    }

    /** Binds the columns after the parent, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, CostPriceListDetail po, long sysUserID, int index) throws SQLException {
        // A missing reference is bound as a numeric NULL, so the column stays empty instead of
        // receiving 0.
        if (po.getProduct() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getProduct().getID());
        if (po.getSizeDefinition() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getSizeDefinition().getID());
        if (po.getFinishingMethod() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getFinishingMethod().getID());
        stmt.setDate(index++, po.getStartDate());
        stmt.setDouble(index++, po.getPrice());
        stmt.setLong(index++, sysUserID);
        // The timestamp comes from the local clock at the moment of binding.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // Seven values are bound, so the result is the start index plus 7.
        return index;
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, CostPriceListDetail po, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "COSTPRICELISTDETAIL");
        stmt.setLong(1, id);
        stmt.setLong(2, parentID);
        // Index 1 holds the new ID and index 2 the parent, so the fields take positions 3 to 9,
        // and the returned index is not needed.
        bind(stmt, po, sysUserID, 3);
        // The update count is not checked here, unlike in store.
        stmt.execute();
        return id;
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, CostPriceListDetail po, long sysUserID) throws Exception {
        stmt.setLong(1, parentID);
        // Here the fields take positions 2 to 8, and bind returns 9, the position of the ID in the
        // update's where clause.
        int index = bind(stmt, po, sysUserID, 2);
        stmt.setLong(index, po.getID());
        // A zero count means no detail has this ID, and it is raised as an SQLException.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    /** Reads a row of SELECT into the object; the parent is set by the caller. */
    private static void read(ResultSet rs, CostPriceListDetail po) throws SQLException {
        // Starts at 3 because columns 1 and 2 are the ID and the parent, which the callers handle.
        // Each reference is read with getLong and then checked with wasNull, since getLong gives 0
        // for NULL.
        int index = 3;
        { long refID = rs.getLong(index++); po.setProduct(rs.wasNull() ? null : new Product(refID)); }
        { long refID = rs.getLong(index++); po.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(refID)); }
        { long refID = rs.getLong(index++); po.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(refID)); }
        po.setStartDate(rs.getDate(index++));
        // A NULL price reads as 0.
        po.setPrice(rs.getDouble(index++));
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    /** Reads the row of the object's ID from the database; a missing row is reported as not found. */
    @Override
    public void load(CostPriceListDetail po) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, po.getID());
            rs = stmt.executeQuery();
            // A missing row raises an SQLException, which goes to the exception handler like any
            // other failure.
            if (!rs.next())
                throw new SQLException("", "", 1403);
            // The parent is set here as an ID-only CostPriceList taken from column 2 of the row.
            po.setCostPriceList(new CostPriceList(rs.getLong(2)));
            read(rs, po);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<CostPriceListDetail> loadAll(long parentID) throws ServerArchipelException {
        // Details come back in ID order.
        List<CostPriceListDetail> al = getRows(SELECT + "where COSTPRICELIST_ID = ? order by COSTPRICELISTDETAIL_ID", parentID);
        // One parent object is shared by all the returned details.
        CostPriceList parent = new CostPriceList(parentID);
        for (CostPriceListDetail po : al)
            po.setCostPriceList(parent);
        return al;
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<CostPriceListDetail> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CostPriceListDetail> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Values are bound in order from index 1, one per placeholder in the statement.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The parent is not set here, so each caller sets it when needed.
                CostPriceListDetail po = new CostPriceListDetail(rs.getLong(1));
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

    /**
     * The detail of the price list for the product, size and finishing method that is valid on the
     * date (the latest start date not after it), or null.
     */
    public CostPriceListDetail getCostPriceListDetail(long costPriceListID, long productID, long sizeDefinitionID, long finishingMethodID, java.sql.Date date) throws ServerArchipelException {
        // Suppose details start ten days and two days before the date, and one starts the day
        // after. The filter keeps the first two, and the descending order puts the one from two
        // days before first. A detail starting on the date itself also counts. When two rows share
        // the latest start date, the query fixes no order between them.
        List<CostPriceListDetail> al = getRows(SELECT + "where COSTPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and STARTDATE <= ? order by STARTDATE desc",
                costPriceListID, productID, sizeDefinitionID, finishingMethodID, date);
        if (al.isEmpty())
            return null;
        // Only the returned detail gets its parent set.
        al.get(0).setCostPriceList(new CostPriceList(costPriceListID));
        return al.get(0);
    }

    public boolean existsCostPriceListDetail(long costPriceListID) throws ServerArchipelException {
        // Every matching row is read and built only to test whether there is at least one.
        return !getRows(SELECT + "where COSTPRICELIST_ID = ?", costPriceListID).isEmpty();
    }
}
