/*
 * Maps ProductGroupPerCustomer objects, each a link between a customer and a product group, onto
 * the PRODUCTGROUPPERCUSTOMER table, and answers queries about those links. The constructor sets
 * the SQL texts that the PersistenceDelegate base works with. create, store and loadInfo bind or
 * read those statements by position, so each one must follow its SQL column list exactly. readRow
 * is shared by loadInfo, selectList and getCollection, and queryLongs and queryLong carry the
 * count and ID queries. Every statement runs on the connection of the current Transaction.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ProductGroupPerCustomer (table PRODUCTGROUPPERCUSTOMER). */
@Repository
public class PDProductGroupPerCustomer extends PersistenceDelegate<ProductGroupPerCustomer> {

    /**
     * The four texts must agree on column order with create, store and readRow. CREATE takes 13
     * values with the key first. STORE takes 12 set values and then the key for its where clause.
     * LOAD is read by readRow at positions 1 to 13.
     */
    public PDProductGroupPerCustomer() {
        this.TABLENAME = "PRODUCTGROUPPERCUSTOMER";
        this.CREATE = "insert into PRODUCTGROUPPERCUSTOMER (PRODUCTGROUPPERCUSTOMER_ID, ACTIVE, CHANGEFLAGS, CONTRACTID, CUSTOMER_ID, CUSTOMERID, FINISHINGMETHOD_ID, PLPCEXTRAINFO, PRODUCT_ID, PRODUCTGROUP_ID, PRODUCTLISTPERDISTRPOINT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(13) + ")";
        this.LOAD = "select PRODUCTGROUPPERCUSTOMER_ID, ACTIVE, CHANGEFLAGS, CONTRACTID, CUSTOMER_ID, CUSTOMERID, FINISHINGMETHOD_ID, PLPCEXTRAINFO, PRODUCT_ID, PRODUCTGROUP_ID, PRODUCTLISTPERDISTRPOINT, SYSTEMUSER_ID, TIMESTAMP from PRODUCTGROUPPERCUSTOMER where PRODUCTGROUPPERCUSTOMER_ID = ?";
        this.STORE = "update PRODUCTGROUPPERCUSTOMER set ACTIVE = ?, CHANGEFLAGS = ?, CONTRACTID = ?, CUSTOMER_ID = ?, CUSTOMERID = ?, FINISHINGMETHOD_ID = ?, PLPCEXTRAINFO = ?, PRODUCT_ID = ?, PRODUCTGROUP_ID = ?, PRODUCTLISTPERDISTRPOINT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTGROUPPERCUSTOMER_ID = ?";
        this.REMOVE = "delete from PRODUCTGROUPPERCUSTOMER where PRODUCTGROUPPERCUSTOMER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ProductGroupPerCustomer obj, long sysUserID) throws Exception {
        // The new key comes from getTableNextID before anything is bound, so it can fill the first
        // placeholder and be written back to the object once the insert has run.
        long id = getTableNextID(Transaction.getConnection(), "PRODUCTGROUPPERCUSTOMER");
        int index = 1;
        stmt.setLong(index++, id);
        
        // Booleans are stored as "Y" or "N". readRow turns only "Y" back into true, so a NULL or
        // any other text in the column reads as false.
        stmt.setString(index++, obj.getActive() ? "Y" : "N");
        stmt.setString(index++, obj.getChangeFlags());
        stmt.setLong(index++, obj.getContractID());
        // setRef writes SQL NULL for an absent reference and the referenced object's ID otherwise,
        // so a link without a customer stores an empty CUSTOMER_ID.
        setRef(stmt, index++, obj.getCustomer());
        stmt.setLong(index++, obj.getCustomerID());
        setRef(stmt, index++, obj.getFinishingMethod());
        stmt.setString(index++, obj.getPlpcExtraInfo());
        setRef(stmt, index++, obj.getProduct());
        setRef(stmt, index++, obj.getProductGroup());
        stmt.setString(index++, obj.getProductListPerDistrPoint());
        // SYSTEMUSER_ID takes the caller's sysUserID, not a value held by the object. TIMESTAMP is
        // the JVM's current local time. index is not advanced on this last bind because no
        // placeholder follows.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The ID is set on the object only after execute has returned, so a failing insert leaves
        // the object without the new key.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ProductGroupPerCustomer obj, long sysUserID) throws Exception {
        // The binding order follows STORE's set list, which leaves out the key. After the twelve
        // set values, the key fills the where placeholder at position 13.
        int index = 1;
        
        stmt.setString(index++, obj.getActive() ? "Y" : "N");
        stmt.setString(index++, obj.getChangeFlags());
        stmt.setLong(index++, obj.getContractID());
        setRef(stmt, index++, obj.getCustomer());
        stmt.setLong(index++, obj.getCustomerID());
        setRef(stmt, index++, obj.getFinishingMethod());
        stmt.setString(index++, obj.getPlpcExtraInfo());
        setRef(stmt, index++, obj.getProduct());
        setRef(stmt, index++, obj.getProductGroup());
        stmt.setString(index++, obj.getProductListPerDistrPoint());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No updated row means no record has this ID. Throwing keeps a store of a missing record
        // from passing unnoticed.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ProductGroupPerCustomer obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The statement passed in must be the prepared LOAD text. Only the result set is
            // closed here; the statement stays with the caller.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, ProductGroupPerCustomer obj) throws SQLException {
            // getLong returns 0 for SQL NULL, so wasNull is checked right after each reference
            // column. A NULL leaves the reference setter uncalled instead of creating a Customer,
            // FinishingMethod, Product or ProductGroup with ID 0.
            obj.setID(rs.getLong(1));
            obj.setActive("Y".equals(rs.getString(2)));
            obj.setChangeFlags(rs.getString(3));
            obj.setContractID(rs.getLong(4));
            long customerID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            obj.setCustomerID(rs.getLong(6));
            long finishingMethodID = rs.getLong(7);
            if (!rs.wasNull()) {
                obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
            }
            obj.setPlpcExtraInfo(rs.getString(8));
            long productID = rs.getLong(9);
            if (!rs.wasNull()) {
                obj.setProduct(new Product(productID));
            }
            long productGroupID = rs.getLong(10);
            if (!rs.wasNull()) {
                obj.setProductGroup(new ProductGroup(productGroupID));
            }
            obj.setProductListPerDistrPoint(rs.getString(11));
            obj.setSystemUserID(rs.getLong(12));
            obj.setTimestamp(rs.getTimestamp(13));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ProductGroupPerCustomer> selectList(String where, Object... values) throws ServerArchipelException {
        // The where text is appended after the table name as it stands, so it must be empty or
        // start with "where" (it may end in "order by"). The values fill its placeholders from 1,
        // in the order given.
        List<ProductGroupPerCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTGROUPPERCUSTOMER_ID, ACTIVE, CHANGEFLAGS, CONTRACTID, CUSTOMER_ID, CUSTOMERID, FINISHINGMETHOD_ID, PLPCEXTRAINFO, PRODUCT_ID, PRODUCTGROUP_ID, PRODUCTLISTPERDISTRPOINT, SYSTEMUSER_ID, TIMESTAMP from PRODUCTGROUPPERCUSTOMER " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductGroupPerCustomer obj = new ProductGroupPerCustomer();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Any failure goes to ExceptionHandlerServer. If that returns without throwing, the
            // rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ProductGroupPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // With no criteria, or criteria that give no where text, every row of the table comes back
        // through selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ProductGroupPerCustomer> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTGROUPPERCUSTOMER_ID, ACTIVE, CHANGEFLAGS, CONTRACTID, CUSTOMER_ID, CUSTOMERID, FINISHINGMETHOD_ID, PLPCEXTRAINFO, PRODUCT_ID, PRODUCTGROUP_ID, PRODUCTLISTPERDISTRPOINT, SYSTEMUSER_ID, TIMESTAMP from PRODUCTGROUPPERCUSTOMER where " + sqlWhere);
            // doBindVariables fills the placeholders of the where text that getSQLWhere built from
            // the same criteria.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductGroupPerCustomer obj = new ProductGroupPerCustomer();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        // An absent reference is bound as a NUMERIC NULL, so its foreign key column stays empty.
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    public boolean existsProductGroupPerCustomer(long productGroupID, long customerID) throws ServerArchipelException {
        // Both IDs must match. The -1 that queryLong gives when no row comes back also reads as
        // false.
        return queryLong("select count(*) from PRODUCTGROUPPERCUSTOMER where PRODUCTGROUP_ID = ? and CUSTOMER_ID = ?", productGroupID, customerID) > 0;
    }

    /** The number of rows of the table (PRODUCTLISTPERCUSTOMER) for the customer's products of the product group. */
    public long checkForActiveLines(String table, long customerID, long productGroupID) throws ServerArchipelException {
        // Only this table name is accepted, and the SQL text itself is fixed; any other name
        // raises IllegalArgumentException before a query runs. The count covers lines of any date,
        // and Math.max turns queryLong's no-row -1 into 0.
        if (!"PRODUCTLISTPERCUSTOMER".equals(table)) {
            throw new IllegalArgumentException(table);
        }
        return Math.max(queryLong("select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID in (select PRODUCT_ID from PRODUCT"
                + " where PRODUCTGROUP_ID = ?)", customerID, productGroupID), 0);
    }

    /** The product groups of the customer (only the active links when asked), loaded. */
    public List<ProductGroup> getAllProductGroupsPerCustomer(long customerID, long languageID, boolean onlyActive) throws ServerArchipelException {
        List<ProductGroup> result = new ArrayList<>();
        // "ACTIVE = 'Y'" is added only when onlyActive is set. distinct and order by give each
        // group once, by rising ID. Each group is then loaded through the ProductGroup delegate,
        // one query per group.
        for (long id : queryLongs("select distinct PRODUCTGROUP_ID from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ?" + (onlyActive ? " and ACTIVE = 'Y'" : "")
                + " order by PRODUCTGROUP_ID", customerID)) {
            ProductGroup group = new ProductGroup(id);
            getPersistenceDelegateByPO(ProductGroup.class).loadInfo(group);
            result.add(group);
        }
        return result;
    }

    public void removeProductGroupPerCustomer(long customerID, long productGroupID) throws ServerArchipelException {
        // Deletes every link row of the customer and group pair, so duplicate rows go as well.
        DbUtils.update("delete from PRODUCTGROUPPERCUSTOMER where CUSTOMER_ID = ? and PRODUCTGROUP_ID = ?", customerID, productGroupID);
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        return result.isEmpty() ? -1 : result.get(0);
    }

    /** Runs a select of one number column with the given values bound; the values of all rows (null read as 0). */
    protected List<Long> queryLongs(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
