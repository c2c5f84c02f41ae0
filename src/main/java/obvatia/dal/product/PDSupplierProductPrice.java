/*
 * Reads and writes supplier product purchase prices in SUPPLIERPRODUCTPRICE, where each row is a
 * price for one supplier product from a start date onward. The insert, update and delete SQL come
 * from static helpers passed to the PDPOChild base. Create and store share createOrStore, which
 * binds values in those statements' column order. After a create or store, four hook methods write
 * the useforpricecopy column through a separate update when the STDSUPPLIERFORMAT module is
 * present. getActualPrice picks the newest price started on or before a date, and
 * getPurchasePriceForSQExtension reads a purchase price through product-size and supplier joins.
 */
package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.price.IPOPrice;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.product.SupplierProductPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDSupplierProductPrice extends PDPOChild<SupplierProductPrice>
{
    /**
     * The after-create and after-store hooks consult this to decide whether useforpricecopy is
     * written.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public PDSupplierProductPrice()
    {
        // The SQL comes from static methods because arguments to super cannot use instance members
        // before the base constructor has run.
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());

        LOAD = "select supplierproductprice_id, supplierproduct_id, startdate, purchaseprice, systemuser_id, timestamp " +
                "\t from SUPPLIERPRODUCTPRICE where supplierproductprice_id = ? ";
    }

    private static String getSQLInsert(){
        // The column order here, with the ID first, is the order createOrStore binds on create.
        return "insert into SUPPLIERPRODUCTPRICE (supplierproductprice_id, supplierproduct_id, startdate, purchaseprice, systemuser_id, timestamp  ) values (?, ?, ?, ?, ?, ?)";
    }

    private static String getSQLUpdate(){
        // The ID comes last, matching createOrStore, which binds it after the other values on
        // store.
        return "update SUPPLIERPRODUCTPRICE set supplierproduct_id = ?, startdate = ?, purchaseprice = ?, systemuser_id = ?,   timestamp = ?   where supplierproductprice_id = ?";
    }

    private static String getSQLDelete(){
        return "delete from SUPPLIERPRODUCTPRICE where supplierproductprice_id = ?";
    }

    @Override
    public ArrayList<SupplierProductPrice> loadAll(long parentID) throws ServerArchipelException
    {
        // No date and no limit: all prices of the product, newest start date first.
        return loadAll(parentID, null, false);
    }

    protected ArrayList<SupplierProductPrice> loadAll(long parentID, java.sql.Date date, boolean retrieveFirst) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        String sqlStatement = "";
        ResultSet rs = null;

        ArrayList<SupplierProductPrice> al = new ArrayList<SupplierProductPrice>();
        try
        {
            // The column order differs from LOAD: purchase price is column 3 and start date column
            // 4, and the reads below follow this order.
            sqlStatement = "select " +
                    "SUPPLIERPRODUCTPRICE_ID, SUPPLIERPRODUCT_ID, PURCHASEPRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP " +
                    "from SUPPLIERPRODUCTPRICE where SUPPLIERPRODUCT_ID = ? ";
            // Without a date every row is returned, including prices that start in the future.
            if (date != null){
                sqlStatement += " and STARTDATE <= ? ";
            }
            sqlStatement += "ORDER BY STARTDATE DESC ";
            stmtLoadAll = con.prepareStatement(sqlStatement);

            stmtLoadAll.setLong(1,  parentID);
            if (date != null){
                stmtLoadAll.setDate(2, date);
            }
            rs = stmtLoadAll.executeQuery();

            while (rs.next())
            {
                SupplierProductPrice p = new SupplierProductPrice(rs.getLong(1));
                p.setSupplierProduct(new SupplierProduct(parentID));
                p.setPrice(rs.getDouble(3));
                p.setStartDate(rs.getDate(4));
                p.setSystemUserID(rs.getLong(5));
                p.setTimestamp(rs.getTimestamp(6));

                al.add(p);

                // With retrieveFirst only the first row of the newest-first order is kept;
                // getActualPrice uses this to pick the price in force.
                if (retrieveFirst){
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // If the handler returns, the list holds whatever was read before the failure.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmtLoadAll);
        }

        return al;
    }

    @Override
    public void load(SupplierProductPrice po) throws ServerArchipelException {
        // nothing to do here
    }

    private long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID, boolean createOperation) throws SQLException{
        long id = 0;
        SupplierProductPrice p = (SupplierProductPrice) po;
        int index = 1;

        if (createOperation)
        {
            try {
                id = getTableNextID(Transaction.getConnection(), "SUPPLIERPRODUCTPRICE");
            }
            catch (Exception ex){
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            // The new ID is both bound and stored on the object so that later steps see the new
            // key; updateUseForPriceCopy matches rows on it.
            stmt.setLong(index++, id);
            po.setID(id); // Important
        }

        stmt.setLong(index++, parentID); // supplierProduct_ID
        stmt.setDate(index++, p.getStartDate());
        stmt.setDouble(index++, p.getPrice());
        stmt.setLong(index++, sysUserID); // user_id
        // This is the server's current time, not a value from the object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now())); // timestamp

        if (!createOperation){
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();

        if (!createOperation && rows == 0){
            // An update that changed no row raises an SQLException with vendor code 1403 and empty
            // reason and state; create never checks the count.
            throw new SQLException("", "", 1403);
        }

        // Returns the new ID on create and 0 on store.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, SupplierProductPrice po, long sysUserID) throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void actionsAfterCreatePO(SupplierProductPrice po) throws ServerArchipelException {
        // The two create hooks and the two store hooks make the same check. Neither the insert nor
        // the update statement sets useforpricecopy, so it is written only when this module is
        // present.
        boolean hasSTDSUPPLIERFORMAT = systemSettingsAndModulesMgr.hasModule(ABSModules.STDSUPPLIERFORMAT);

        if (hasSTDSUPPLIERFORMAT) {
            updateUseForPriceCopy(po);
        }
    }

    @Override
    public void actionsAfterCreate(SupplierProductPrice po) throws ServerArchipelException {
        boolean hasSTDSUPPLIERFORMAT = systemSettingsAndModulesMgr.hasModule(ABSModules.STDSUPPLIERFORMAT);

        if (hasSTDSUPPLIERFORMAT) {
            updateUseForPriceCopy(po);
        }
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, SupplierProductPrice po, long sysUserID) throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    @Override
    public void actionsAfterStorePO(SupplierProductPrice po) throws ServerArchipelException {
        boolean hasSTDSUPPLIERFORMAT = systemSettingsAndModulesMgr.hasModule(ABSModules.STDSUPPLIERFORMAT);

        if (hasSTDSUPPLIERFORMAT) {
            updateUseForPriceCopy(po);
        }
    }

    @Override
    public void actionsAfterStore(SupplierProductPrice po) throws ServerArchipelException {
        boolean hasSTDSUPPLIERFORMAT = systemSettingsAndModulesMgr.hasModule(ABSModules.STDSUPPLIERFORMAT);

        if (hasSTDSUPPLIERFORMAT) {
            updateUseForPriceCopy(po);
        }
    }

    @Override
    public long getParentID(PersistentObject po) {
        SupplierProductPrice p = (SupplierProductPrice) po;
        return p.getSupplierProduct().getID();
    }

    /**
     * Loads at most one row whose start date is on or before the date, newest first, and returns
     * it as the price in force. Example: with prices starting on days 1 and 40, a query at day 30
     * gives the day-1 price and a query at day 40 gives the day-40 price. A null date gives the
     * newest price overall; no matching row gives null.
     */
    public IPOPrice getActualPrice(long parentID, java.sql.Date date) throws ServerArchipelException {
        ArrayList prices = loadAll(parentID, date, true);
        if (prices != null && prices.size() >= 1) {
            return (IPOPrice)prices.get(0);
        }else{
            return null;
        }
    }

    public void updateUseForPriceCopy(PersistentObject po) throws ServerArchipelException {

        SupplierProductPrice p = (SupplierProductPrice) po;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = "";

        try
        {
            sqlStatement = "update SUPPLIERPRODUCTPRICE set useforpricecopy = ?   where supplierproductprice_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            // Writes the object's current useforpricecopy value for its ID, so a new object needs
            // the ID that createOrStore set on it.
            stmt.setLong(1, p.getUseForPriceCopy());
            stmt.setLong(2,  p.getID());

            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    public double getPurchasePriceForSQExtension(long productID, long sizeDefID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = "";
        ResultSet rs = null;
        double purchasePrice = 0f;

        try
        {
            // Goes from the size-per-supplier-product row for the product and size to its supplier
            // product, requires that supplier to be the product's own supplier, then joins that
            // supplier product's prices; start dates play no part.
            sqlStatement = "select spp.purchaseprice\n" +
                    "  from productsizepersupproduct pssp,\n" +
                    "       supplierproduct          sp,\n" +
                    "       supplierproductprice     spp,\n" +
                    "       product p\n" +
                    " where pssp.supplierproduct_id = sp.supplierproduct_id\n" +
                    "   and sp.supplierproduct_id = spp.supplierproduct_id\n" +
                    "   and pssp.product_id = ?\n" +
                    "   and pssp.sizedefinition_id = ?\n" +
                    "   and p.product_id = pssp.product_id\n" +
                    "   and p.supplier_id = sp.supplier_id";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productID);
            stmt.setLong(2, sizeDefID);

            rs = stmt.executeQuery();

            // Only the first row is read. With no ORDER BY, the database decides which price comes
            // first when several match. The method returns 0 when nothing matches, or when the
            // query fails and the handler returns.
            if (rs.next())
            {
                purchasePrice = rs.getDouble(1);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return purchasePrice;
    }
}
