/*
 * Stores the links between inventory categories and products in table INVENTORYCATEGORYPRODUCT and
 * runs the lookups built around them. The insert, update and delete SQL strings go to the
 * superclass constructor, and create, store and remove bind parameters on a PreparedStatement they
 * receive, so their bind order must match those strings. Each read method takes its connection
 * from Transaction.getConnection(), builds InventoryCategoryProduct objects around stub
 * InventoryCategory and Product objects that carry only ids, codes and descriptions, passes errors
 * to ExceptionHandlerServer.handle and closes its statement and result set in finally.
 * copyProductsFromInventoryCategory chains a delete, a lookup of products the customer already has
 * and single-row creates, reporting progress through a callback proxy.
 */
package obvatia.dal.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.bl.pwb.InventoryCategoryProduct;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDInventoryCategoryProduct extends PDPOChild<InventoryCategoryProduct>{
    /**
     * Read only by loadAll, where it decides which PRODUCTTAX join is used.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    public PDInventoryCategoryProduct() {
        // The SQL builders are static because they are evaluated before super(...) runs.
        // REMOVE_ALL is inherited and is overwritten here with a delete keyed by category alone;
        // copyProductsFromInventoryCategory uses it to empty the target category.
        super(getSQLInsert(),getSQLUpdate(),getSQLDelete());
        REMOVE_ALL = "delete from INVENTORYCATEGORYPRODUCT " +
                     "where INVENTORYCATEGORY_ID = ? ";
    }

    /**
     * Returns every product of category parentID, ordered by product code, with its code, its
     * description in the session language and its tax group; the result is empty when nothing
     * matches.
     */
    @Override
    public List<InventoryCategoryProduct> loadAll(
            long  parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        List<InventoryCategoryProduct> al = new ArrayList<InventoryCategoryProduct>();
        // The language id is turned into text because it is concatenated into the description
        // subselect rather than bound.
        String crtLanguageID = String.valueOf(getSession().getCurrentLanguage().getID());
                
        try {
            // check whether the US tax definition is active
            boolean isTaxDefinitionUS = false;
            // If the setting lookup throws, the exception goes to the handler; should the handler
            // return, the flag stays false and the plant-country join is used.
            try {
                isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
            } catch(Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            // In US mode the tax row is picked by the country of the customer that owns the
            // category; otherwise the plant country of the current business unit is concatenated
            // as a literal. Either way parentID is the only placeholder. Because PRODUCTTAX is
            // joined as an inner join, a product with no tax row for that country is left out, and
            // one with several rows for it appears once per row.
            String sqlStatement = 
                    "SELECT INVENTORYCATEGORYPRODUCT.INVENTORYCATEGORY_ID, " +
                    "INVENTORYCATEGORYPRODUCT.PRODUCT_ID, " +
                    "INVENTORYCATEGORYPRODUCT.SYSTEMUSER_ID, " +
                    "INVENTORYCATEGORYPRODUCT.TIMESTAMP " +
                    ", PRODUCT.CODE, "
                    + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) +
                    ", PRODUCTTAX.TAXGROUP_ID "+
                    "from INVENTORYCATEGORYPRODUCT, PRODUCT, PRODUCTTAX " +
                    (isTaxDefinitionUS ? ", INVENTORYCATEGORY, CUSTOMER ":"") +
                    "WHERE INVENTORYCATEGORYPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                    "     AND PRODUCT.PRODUCT_ID = PRODUCTTAX.PRODUCT_ID " +
                    "     AND INVENTORYCATEGORYPRODUCT.INVENTORYCATEGORY_ID = ? " +
                    (isTaxDefinitionUS ?
                       " AND PRODUCTTAX.COUNTRY_ID = CUSTOMER.COUNTRY_ID " +
                           "AND CUSTOMER.CUSTOMER_ID = INVENTORYCATEGORY.CUSTOMER_ID "+
                           "AND INVENTORYCATEGORY.INVENTORYCATEGORY_ID = " +
                           "INVENTORYCATEGORYPRODUCT.INVENTORYCATEGORY_ID "
                     :" AND PRODUCTTAX.COUNTRY_ID = "+ 
                       getSession().getCurrentBusinessUnit().getPlant().getCountry().getID()
                       )+
                    " ORDER BY PRODUCT.CODE";

            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong( 1, parentID );
            rs = stmtLoadAll.executeQuery();

            while ( rs.next() ) {
                InventoryCategoryProduct icp = new InventoryCategoryProduct();
                // The category stub is built from parentID instead of column 1; the WHERE clause
                // makes them equal.
                icp.setInventoryCategory(new InventoryCategory(parentID));
                icp.setProduct(new Product(rs.getLong(2)));
                icp.setSystemUserID( rs.getLong( 3 ) );
                icp.setTimestamp( rs.getTimestamp( 4 ) );
                // Columns 5 to 7 follow the select list: product code, description subselect, tax
                // group id.
                icp.getProduct().setCode(rs.getString(5));
                icp.getProduct().addDescription(
                        new DescriptionObject(' ',
                                              getSession().getCurrentLanguage(),
                                              rs.getString(6)));
                icp.getProduct().setTaxGroup(new TaxGroup(rs.getLong(7)));
                icp.setDbFlag('X');
                al.add( icp );
            } // while loop
        } catch ( Exception e ) {
            // Rows added to the list before a failure are still returned if the handler returns.
            ExceptionHandlerServer.handle( e );
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
        return al;
    }
    
    /**
     * Expects po to carry category and product ids, and fills in only its system user and
     * timestamp from columns 3 and 4.
     */
    @Override
    public void load(InventoryCategoryProduct po) throws ServerArchipelException {
        InventoryCategoryProduct icp = po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement = getSQLSelectOneRecord();

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong( 1, icp.getInventoryCategory().getID() );
            stmt.setLong( 2, icp.getProduct().getID() );
            rs = stmt.executeQuery();

            if ( !rs.next() ) {
                // A missing row is raised as an SQLException with vendor code 1403, the same code
                // store and remove raise when no row is affected.
                throw new SQLException( "", "", 1403 );
            }

            icp.setSystemUserID( rs.getLong( 3 ) );
            icp.setTimestamp( rs.getTimestamp( 4 ) );

        } catch ( Exception e ) {
            ExceptionHandlerServer.handle( e );
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Shared binder for insert and update. For an insert the order is category, product, user,
     * time, matching getSQLInsert; for an update it is user, time, category, product, matching
     * getSQLUpdate, so the key goes last.
     */
    private static long createOrStore(PreparedStatement stmt,long parentID, 
                                      PersistentObject po,long sysUserID, 
                                      boolean createOperation) throws SQLException {
        InventoryCategoryProduct icp = ( InventoryCategoryProduct ) po;
        int rows = 0;
        int index = 1;

        if ( createOperation ) // insert
        {
            stmt.setLong( index++, parentID );
            stmt.setLong( index++, icp.getProduct().getID() );
        }

        stmt.setLong( index++, sysUserID );
        // The stored time is the server's current local time; any timestamp already held by icp is
        // not written.
        stmt.setTimestamp( index++, Timestamp.valueOf( LocalDateTime.now() ) );

        if ( !createOperation ) // not insert, update case
        {
            stmt.setLong( index++, parentID );
            stmt.setLong( index, icp.getProduct().getID() );
        }

        rows = stmt.executeUpdate();

        // Only the update checks its row count; an insert that fails does so inside executeUpdate.
        if ( !createOperation && ( rows == 0 ) ) {
            throw new SQLException( "", "", 1403 );
        }

        // The row has a composite key and no generated id, so the parent id is what create
        // returns.
        return parentID;
    }

    @Override
    public long create(PreparedStatement stmt,long parentID, InventoryCategoryProduct po,long sysUserID) throws SQLException {
        return createOrStore(stmt,parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt,long parentID, InventoryCategoryProduct po, long sysUserID) throws SQLException {
        createOrStore(stmt,parentID, po, sysUserID, false);
    }

    /**
     * Requires the inventory category reference to be set on po.
     */
    @Override
    public long getParentID(PersistentObject po) {
        InventoryCategoryProduct icp = ( InventoryCategoryProduct ) po;

        return icp.getInventoryCategory().getID();
    }

    //SQL
    private static String getSQLSelectAll() {
        // The always-true 0=0 lets callers append further conditions starting with " and", as
        // existsInventoryCategoryForProduct does.
        return "select INVENTORYCATEGORY_ID, PRODUCT_ID, SYSTEMUSER_ID, " +
               "TIMESTAMP from INVENTORYCATEGORYPRODUCT where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return "select INVENTORYCATEGORY_ID, PRODUCT_ID, SYSTEMUSER_ID, " +
               "TIMESTAMP from INVENTORYCATEGORYPRODUCT where " +
               "INVENTORYCATEGORY_ID = ? and PRODUCT_ID = ?";
    }

    private static String getSQLInsert() {
        // getParams( 4 ) supplies the value list for the four columns, in the order createOrStore
        // binds them on insert.
        return "insert into INVENTORYCATEGORYPRODUCT " +
               "(INVENTORYCATEGORY_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP )" +
               " values ( " + getParams( 4 ) + " )";
    }

    private static String getSQLUpdate() {
        return "update INVENTORYCATEGORYPRODUCT " +
               "set SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
               " where INVENTORYCATEGORY_ID = ? and PRODUCT_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from INVENTORYCATEGORYPRODUCT " +
               "where INVENTORYCATEGORY_ID = ? and PRODUCT_ID = ? ";
    }
    
    /**
     * The category is bound from the parentID argument rather than read from po; zero deleted rows
     * raises vendor code 1403.
     */
    @Override
    protected void remove(PreparedStatement stmt,long parentID,
                          InventoryCategoryProduct po) throws SQLException {
        InventoryCategoryProduct icp = po;
        int result = 0;

        stmt.setLong( 1, parentID );
        stmt.setLong( 2, icp.getProduct().getID() );

        result = stmt.executeUpdate();

        if ( result < 1 ) {
            throw new SQLException( "", "", 1403 );
        }
    }
    
    /**
     * Lists products that could still be added for a customer and are not yet in any of that
     * customer's inventory categories. Mode 0 takes merchandise types 5 and 1 that have a
     * product-list entry for the customer active today; mode 1 takes type 1 products in a
     * residential rent for the customer running today. Only useForInvoicing 0 and 1 produce SQL
     * text.
     */
    public List<InventoryCategoryProduct> getAllAvailableProductsPerInventoryCategory(
            long customerID, long parentID, long taxGroupID,
            int useForInvoicing) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<InventoryCategoryProduct> al = 
                 new ArrayList<InventoryCategoryProduct>();
        String crtLanguageID =
                 String.valueOf(getSession().getCurrentLanguage().getID());

        try {
            String sqlStatement = "";

            // Both branches keep the same placeholder order: the optional tax group, the customer
            // for the not-exists subquery, the customer for the date subquery, then two dates.
            if (useForInvoicing == 0) {
                sqlStatement = sqlStatement +
                               "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, " +
                               getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
                                                          "PRODUCT",
                                                          crtLanguageID) +
                               "from PRODUCT, PRODUCTTAX " +
                               "WHERE PRODUCT.PRODUCT_ID = PRODUCTTAX.PRODUCT_ID " +
                               "AND (PRODUCT.TYPEOFMERCHANDISE = 5 " +
                               "OR PRODUCT.TYPEOFMERCHANDISE = 1) " +
                               (taxGroupID > 0 ?
                                "AND PRODUCTTAX.TAXGROUP_ID = ?" :
                                "");
                // Both branches reference PRODUCTTAX.COUNTRY_ID, so PRODUCTTAX is always joined;
                // the tax group condition is added only when taxGroupID > 0. The country id is
                // concatenated into the text, not bound, so it adds no placeholder.
                sqlStatement = sqlStatement +
                               "   and not exists (Select * from inventorycategoryproduct icp, inventorycategory ic " +
                               "                   where icp.product_id = product.product_id " +
                               "                     and icp.inventorycategory_id = ic.inventorycategory_id " +
                               "                     and ic.customer_id = ?)" +
                               " AND PRODUCTTAX.COUNTRY_ID = " + 
                               getSession().getCurrentBusinessUnit().getPlant().getCountry().getID() +
                               "     and exists (select * from productlistpercustomer plpc " +
                               "                   where plpc.product_id = product.product_id " +
                               "                          and plpc.customer_id = ? " +
                               "                         and plpc.dateactive <= ? and plpc.dateinactive > ?" +
                               ") " +
                               "ORDER BY PRODUCT.CODE";

            } else if (useForInvoicing == 1) { //Rent
                // Same shape as mode 0, but only type 1 products, limited by a residential rent
                // instead of a product-list entry.
                sqlStatement = sqlStatement +
                               "SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, " +
                               getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID",
                                                          "PRODUCT",
                                                          crtLanguageID) +
                               "from PRODUCT, PRODUCTTAX " +
                               "WHERE PRODUCT.PRODUCT_ID = PRODUCTTAX.PRODUCT_ID " +
                               "AND PRODUCT.TYPEOFMERCHANDISE = 1 " +
                               (taxGroupID > 0 ?
                                "AND PRODUCTTAX.TAXGROUP_ID = ?" :
                                "");
                sqlStatement = sqlStatement +
                               "   and not exists (Select * from inventorycategoryproduct icp, inventorycategory ic " +
                               "                   where icp.product_id = product.product_id " +
                               "                     and icp.inventorycategory_id = ic.inventorycategory_id " +
                               "                     and ic.customer_id = ?)" +
                               " AND PRODUCTTAX.COUNTRY_ID = " + 
                               getSession().getCurrentBusinessUnit().getPlant().getCountry().getID() +
                               "   and PRODUCT.PRODUCT_ID in (select rr.product_id " +
                               "          from residentialrent rr " +
                               "         where rr.customer_id = ? " +
                               "           and rr.startdate <= ? " +
                               "           and rr.enddate > ?) " +
                               "ORDER BY PRODUCT.CODE";
            }

            stmt = con.prepareStatement( sqlStatement );
            int idx = 1;

            // With taxGroupID 3 the binds are tax group 1, customer 2 and 3, dates 4 and 5; with
            // taxGroupID 0 no tax placeholder exists, so the customer goes to 1 and 2 and the
            // dates to 3 and 4.
            if (taxGroupID > 0) {
                stmt.setLong(idx++, taxGroupID);
            }

            stmt.setLong( idx++, customerID );
            stmt.setLong( idx++, customerID );
            // Both dates are today: the range must start on or before today and end strictly after
            // it, so a row ending today is excluded.
            stmt.setDate( idx++, java.sql.Date.valueOf( LocalDate.now()) );
            stmt.setDate( idx++, java.sql.Date.valueOf( LocalDate.now()) );                    
            rs = stmt.executeQuery();

            while ( rs.next() ) {
                InventoryCategoryProduct icp = new InventoryCategoryProduct();

                // parentID plays no part in the query; it only labels each result with the target
                // category.
                icp.setInventoryCategory( new InventoryCategory( parentID ) );
                icp.setProduct( new Product( rs.getLong( 1 ) ) );
                icp.getProduct().setCode(rs.getString(2));
                icp.getProduct().addDescription(
                           new DescriptionObject(' ',
                                                 getSession().getCurrentLanguage(),
                                                 rs.getString(3)));

                al.add( icp );
            } // while loop
        } catch ( SQLException e ) {
            // Only SQLException is caught here, unlike loadAll, which catches every Exception.
            ExceptionHandlerServer.handle( e );
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }
    
    /**
     * Copies the products of one category into another for the target customer, optionally
     * clearing the target first, skips products the customer already has in a category with the
     * same useForInvoicing value, and reports each skip and step to the progress callback.
     */
    public void copyProductsFromInventoryCategory(CallbackObject pl,
                                                  long fromInventoryCategoryID,
                                                  long toInventoryCategoryID,
                                                  long toCustomerID,
                                                  boolean eraseProducts,
                                                  int useForInvoicing) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        ArrayList productsAlreadyDefined = new ArrayList();
        ABSResourceBundle resCC =
            ABSResourceBundle.getBundle("ClientCategories_Res");
        ProxyCallbackProgressListener proxyPL =
            new ProxyCallbackProgressListener(pl);
        // Started before the try so that the finally block can always end it.
        proxyPL.startProcess();

        try {
            // The delete runs before the lookup below, so products removed from the target
            // category no longer count as already defined unless another category of the customer
            // still holds them.
            if (eraseProducts) {
                stmt = con.prepareStatement( REMOVE_ALL );
                stmt.setLong( 1, toInventoryCategoryID );
                stmt.executeUpdate();
                // Closed here because the stmt variable is reused for the next query.
                stmt.close();
            }

            InventoryCategory ic = null;

            //Load all products already defined for customer/useforinvoicing
            sqlStatement =
                    "select distinct icp.product_id, ic.categorycode from inventorycategoryproduct icp, " +
                    "     inventorycategory ic " +
                    "where icp.inventorycategory_id = ic.inventorycategory_id " +
                    "  and ic.customer_id = ? and ic.useforinvoicing = ?";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, toCustomerID );
            stmt.setInt( 2, useForInvoicing );
            rs = stmt.executeQuery();

            while (rs.next()) {
                Product p = new Product(rs.getLong(1));

                productsAlreadyDefined.add(p);
                ic = new InventoryCategory(-1);
                ic.setCategoryCode(rs.getString(2));
            }

            DbUtils.close(rs, stmt);

            sqlStatement =
                    "select inventorycategoryproduct.inventorycategory_id, inventorycategoryproduct.product_id, " +
                    "       inventorycategoryproduct.systemuser_id, inventorycategoryproduct.timestamp, product.code from inventorycategoryproduct, product " +
                    "where inventorycategoryproduct.product_id = product.product_id " +
                    "      and inventorycategoryproduct.inventorycategory_id = ? ";
            // A scrollable result set is requested because getRowCount is called on it before the
            // rows are read.
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setLong(1, fromInventoryCategoryID);
            rs = stmt.executeQuery();
            int units = 0;
            try {
                // If counting fails and the handler returns, the bar gets 0 units and copying
                // still goes on.
                units = getRowCount(rs);
            } catch (SQLException ex) {
                ExceptionHandlerServer.handle(ex);
            }            
            proxyPL.setNoOfUnitsBar(units);

            while (rs.next()) {
                InventoryCategoryProduct icp = new InventoryCategoryProduct();
                // Each copied row is pointed at the target category; only the product id and code
                // from the source are used by the duplicate check.
                icp.setInventoryCategory(new InventoryCategory(toInventoryCategoryID));
                icp.setProduct(new Product(rs.getLong(2)));
                icp.setSystemUserID( rs.getLong( 3 ) );
                icp.setTimestamp( rs.getTimestamp( 4 ) );
                icp.getProduct().setCode(rs.getString(5));
                // contains compares the Product built from the source row with those collected by
                // the lookup.
                if (!productsAlreadyDefined.isEmpty() &&
                    productsAlreadyDefined.contains(icp.getProduct())) {
                    // The message is two resource strings around the product code, followed by the
                    // category code held in ic, or nothing when ic is null or its code is null or
                    // empty.
                    proxyPL.setMessage(resCC.getString("msgCannotCopyProduct_1") +
                                       " " + icp.getProduct().getCode() + " " +
                                       resCC.getString("msgCannotCopyProduct_2") +
                                       " " +
                                       (ic != null && ic.getCategoryCode() !=
                                        null &&
                                        !"".equals(ic.getCategoryCode()) ?
                                        ic.getCategoryCode() : ""));
                } else {
                    create(icp);
                }                
                // The bar moves for skipped and created rows alike, so it reaches the counted
                // total.
                proxyPL.incrementBar();
            } 
        } catch(SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing and ending the process share one try, so a failure in either goes to the
            // handler instead of escaping finally.
            try {
                DbUtils.close(rs, stmt);
                if (proxyPL != null) {
                    proxyPL.endProcess(getSession());
                }
            } catch(Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }
    
    /**
     * Returns true as soon as one category row exists for the product in any category.
     */
    public boolean existsInventoryCategoryForProduct(long productID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;

        try {
            String loadAll = getSQLSelectAll();

            stmtLoadAll = con.prepareStatement(loadAll + " and PRODUCT_ID = ?");
            stmtLoadAll.setLong(1, productID);
            rs = stmtLoadAll.executeQuery();

            if (!rs.next()) {
                return false;
            } else {
                return true;
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
        // Reached only when an exception was handled and the handler returned.
        return false;
    }
    
    /**
     * Maps keys of the form client category, useforinvoicing and product id joined by "*" to
     * category stubs with code and invoiceTo. Categories with useforinvoicing 0 or 1 give one
     * entry per product that has a tax row for countryID; those above 1 give one entry per client
     * category link with -1 for product, tax group and invoiceTo. Example: client category 7, mode
     * 1, product 55 gives "7*1*55"; a mode 2 category linked to client category 7 gives "7*2*-1".
     */
    public Hashtable getAllInventoryCategoryUseForInvoicingPerCustomer(long customerID,long countryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Hashtable allInventoryCategory = new Hashtable();
        String key = null;

        try {
            String sqlStatement = 
                    "select cci.clientcategory_id, ic.useforinvoicing, ic.inventorycategory_id, ic.categorycode, icp.product_id, pt.taxgroup_id, cci.invoiceto  from inventorycategory        ic, " +
                    "      inventorycategoryproduct icp, " +
                    "      clientcategoryinventory  cci, " +
                    "      producttax pt where ic.customer_id = ? and icp.inventorycategory_id = ic.inventorycategory_id " +
                    "  and (ic.useforinvoicing = 0 or ic.useforinvoicing = 1) " +
                    "  and icp.product_id = pt.product_id and pt.country_id = ? " +
                    "  and cci.inventorycategory_id = ic.inventorycategory_id " +
                    "union " +
                    "select cci.clientcategory_id, ic.useforinvoicing, ic.inventorycategory_id, ic.categorycode, -1, -1, -1 " +
                    " from inventorycategory        ic, " +
                    "      clientcategoryinventory  cci where ic.customer_id = ? and ic.useforinvoicing > 1 " +
                    "  and cci.inventorycategory_id = ic.inventorycategory_id order by 2, 1";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // Binds follow the union: customer and country for the first half, customer again for
            // the second.
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, countryID);
            stmt.setLong(idx++, customerID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                key = rs.getLong(1) + "*" + rs.getInt(2) + "*" + rs.getLong(5);
                InventoryCategory ic =
                    new InventoryCategory(rs.getLong(3));
                ic.setCategoryCode(rs.getString(4));
                ic.setClientCategoryInventoryInvoiceTo(rs.getInt(7));
                
                // Rows come ordered by useforinvoicing then client category, and put on an
                // existing key keeps only the later row.
                allInventoryCategory.put(key, ic);
            }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return allInventoryCategory;
    }
    
}
