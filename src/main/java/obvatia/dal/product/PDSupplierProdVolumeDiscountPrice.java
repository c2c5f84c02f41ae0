/*
 * Reads and writes supplier-product volume discount prices. Each row of SUPPLIERPRODVOLUMEDISCOUNT
 * belongs to one supplier product and gives a purchase price from a start date onward for orders
 * from a given quantity. The constructor hands the insert, update and delete SQL to the PDPOChild
 * base. Create and store both go through createOrStore, which binds values in the column order
 * those statements list. loadAll first asks getAllActivePrices which IDs are in force on a date,
 * then reads the product's rows newest first and flags each one active or not from that ID list.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.SupplierProdVolumeDiscountPrice;
import obvatia.bl.product.SupplierProduct;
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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDSupplierProdVolumeDiscountPrice extends PDPOChild<SupplierProdVolumeDiscountPrice> {
    public PDSupplierProdVolumeDiscountPrice() {
        // The insert lists the ID first and the update puts it last in its WHERE clause;
        // createOrStore binds parameters by a running index that depends on exactly these orders.
        super("insert into SUPPLIERPRODVOLUMEDISCOUNT (SUPPLIERPRODVOLUMEDISCOUNT_ID, supplierproduct_id, startdate, purchaseprice, fromquantity, systemuser_id, timestamp) values (" +
                        getParams(7) +
                        ")",

                "update SUPPLIERPRODVOLUMEDISCOUNT set supplierproduct_id=?, startdate=?, purchaseprice=?, fromquantity=?, systemuser_id=?, timestamp=?   where SUPPLIERPRODVOLUMEDISCOUNT_ID = ? ",
                "delete from SUPPLIERPRODVOLUMEDISCOUNT where SUPPLIERPRODVOLUMEDISCOUNT_ID = ? ");

        LOAD =
                "select SUPPLIERPRODVOLUMEDISCOUNT_ID, supplierproduct_id, startdate, purchaseprice, fromquantity, systemuser_id, timestamp from SUPPLIERPRODVOLUMEDISCOUNT where SUPPLIERPRODVOLUMEDISCOUNT_ID = ? ";
    }

    @Override
    public ArrayList<SupplierProdVolumeDiscountPrice> loadAll(long parentID)
            throws ServerArchipelException {
        // Passes no date, no quantity sort and no limit, so every row of the product comes back
        // newest first.
        return loadAll(parentID, null, false, false);
    }

    public ArrayList<SupplierProdVolumeDiscountPrice> loadAll(long parentID, Date date, boolean sortQuantity, boolean retrieveFirst)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        String sqlStatement = "";
        ResultSet rs = null;

        ArrayList<SupplierProdVolumeDiscountPrice> al = new ArrayList<SupplierProdVolumeDiscountPrice>();
        try
        {
            // Only get the ids of the active prices
            ArrayList<Long> allActivePrices = getAllActivePrices(parentID, date == null ? Date.valueOf(LocalDate.now()) : date);

            sqlStatement = "select SUPPLIERPRODVOLUMEDISCOUNT_ID, supplierproduct_id, startdate, purchaseprice, fromquantity, systemuser_id, timestamp from SUPPLIERPRODVOLUMEDISCOUNT where supplierproduct_id = ? ";
            if (date != null){
                sqlStatement += " and STARTDATE <= ? ";
            }
            // With sortQuantity, rows sharing a start date come highest quantity tier first, so
            // with retrieveFirst the one row returned is the largest tier of the latest start
            // date.
            sqlStatement += "ORDER BY STARTDATE DESC ";
            if (sortQuantity) {
                sqlStatement += ", fromquantity DESC ";
            }
            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(1,  parentID);
            if (date != null){
                stmtLoadAll.setDate(2, date);
            }
            rs = stmtLoadAll.executeQuery();

            while (rs.next())
            {
                SupplierProdVolumeDiscountPrice p = new SupplierProdVolumeDiscountPrice(rs.getLong(1));

                p.setSupplierProduct(new SupplierProduct(parentID));
                p.setStartDate(rs.getDate(3));
                p.setPrice(rs.getDouble(4));
                p.setQuantity(rs.getDouble(5));
                p.setSystemUserID(rs.getLong(6));
                p.setTimestamp(rs.getTimestamp(7));
                p.setActive(allActivePrices.contains(p.getID()));

                al.add(p);

                // retrieveFirst stops after one row, the first in the ORDER BY above.
                if (retrieveFirst){
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // If the handler returns, the caller gets the rows read before the failure, possibly
            // none.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmtLoadAll);
        }
        return al;
    }

    /**
     * For each quantity tier of the product, finds the row in force on the date: its start date is
     * on or before the date, and no row of the same fromquantity starts later but still on or
     * before it. Example: a tier with start days 1 and 60, queried at day 30, yields only the
     * day-1 row; at day 60, only the day-60 row. Two rows of one tier with the same start date are
     * both kept, since the subquery counts only strictly later starts.
     */
    private ArrayList getAllActivePrices(long parentID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        String sqlStatement = "";
        ResultSet rs = null;

        ArrayList al = new ArrayList();
        try
        {
            sqlStatement = "select r1.SUPPLIERPRODVOLUMEDISCOUNT_ID from supplierprodvolumediscount r1 where r1.supplierproduct_id = ? and r1.STARTDATE <= ? and 0=(select count(*) from supplierprodvolumediscount r2 where r1.supplierproduct_id=r2.supplierproduct_id and r1.fromquantity=r2.fromquantity and r2.startdate<=? and r2.startdate > r1.startdate) ";
            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(1,  parentID);
            stmtLoadAll.setDate(2, date);
            // The same date is bound twice, once for the outer bound and once inside the
            // correlated subquery.
            stmtLoadAll.setDate(3, date);
            rs = stmtLoadAll.executeQuery();

            while (rs.next()) {
                Long priceID = rs.getLong(1);
                al.add(priceID);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            try
            {
                DbUtils.close(rs);
                if (stmtLoadAll != null) stmtLoadAll.close();
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }

    @Override
    public void load(SupplierProdVolumeDiscountPrice po) throws ServerArchipelException {
    }

    private long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException {
        long id = 0;
        int index = 1;
        SupplierProdVolumeDiscountPrice p = (SupplierProdVolumeDiscountPrice) po;

        if (createOperation)
        {
            try {
                id = getTableNextID(Transaction.getConnection(), "SUPPLIERPRODVOLUMEDISCOUNT");
            }
            catch (Exception ex){
                // A failure to get the next ID surfaces as an SQLException carrying the localized
                // message and the original cause.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            // Important to set the ID here!!!
            po.setID(id);
            // This binds p.getID(), which reads the ID just set on the same object, so the setID
            // call must stay before it.
            stmt.setLong(index++, p.getID());
        }

        // The parent ID passed in is written, not the supplier product held on the object.
        stmt.setLong(index++, parentID);
        stmt.setDate(index++, p.getStartDate());
        stmt.setDouble(index++, p.getPrice());
        stmt.setDouble(index++, p.getQuantity());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the server's current time at the write, not a value held on the object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation)
            stmt.setLong(index++, po.getID());

        int rows = stmt.executeUpdate();

        // An update that matched no row raises an SQLException with vendor code 1403 and empty
        // reason and state; create never checks the count.
        if (!createOperation && rows == 0)
            throw new SQLException("", "", 1403);

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, SupplierProdVolumeDiscountPrice po, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, SupplierProdVolumeDiscountPrice po, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    @Override
    public long getParentID(PersistentObject po) {
        SupplierProdVolumeDiscountPrice p = (SupplierProdVolumeDiscountPrice) po;
        return p.getSupplierProduct().getID();
    }

}
