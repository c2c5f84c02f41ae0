/*
 * Maps product groups to PRODUCTGROUP rows, with per-language descriptions kept through
 * DescriptionObjectPDHelper in PRODUCTGROUP_DESC. The constructor hands the base class the insert,
 * update, load and delete statements. create, store and loadInfo bind or read the row with the
 * shared bind and read helpers, then write or load the descriptions under the same ID.
 * postConstruct must point the helper at its description table before any of those calls.
 * getCollection and getRows serve the list queries, and every boolean column is stored as "Y" or
 * "N".
 */
package obvatia.dal.product;

import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.bl.product.Activity;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PRODUCTGROUP rows; descriptions per language live in PRODUCTGROUP_DESC.
 */
@Repository
public class PDProductGroup extends PersistenceDelegate<ProductGroup> {

    /**
     * read depends on this column order, starting after PRODUCTGROUP_ID.
     */
    private static final String SELECT = "select PRODUCTGROUP_ID, CODE, ACTIVITY_ID, USEPACKINGFAMILY, EXCLUDECORRSHORTAGES, EXCLUDECORROVERDELIVERIES, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from PRODUCTGROUP ";

    /**
     * All description reads and writes go through this helper, keyed by the group's ID.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDProductGroup(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // CREATE binds the ID first and then bind's eight columns; STORE binds those eight first
        // and puts the ID last, at index 9.
        CREATE = "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID, USEPACKINGFAMILY, EXCLUDECORRSHORTAGES, EXCLUDECORROVERDELIVERIES, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update PRODUCTGROUP set CODE = ?, ACTIVITY_ID = ?, USEPACKINGFAMILY = ?, EXCLUDECORRSHORTAGES = ?, EXCLUDECORROVERDELIVERIES = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTGROUP_ID = ?";
        LOAD = SELECT + "where PRODUCTGROUP_ID = ?";
        REMOVE = "delete from PRODUCTGROUP where PRODUCTGROUP_ID = ?";
        TABLENAME = "PRODUCTGROUP";
        TABLENAME_ID = "PRODUCTGROUP_ID";
    }

    /** Binds the columns after the ID, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, ProductGroup po, long sysUserID, int index) throws SQLException {
        stmt.setString(index++, po.getCode());
        // A group with no activity is stored as SQL NULL; read turns that NULL back into a null
        // activity.
        if (po.getActivity() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getActivity().getID());
        // Each flag is written as "Y" or "N"; read treats any other value, NULL included, as
        // false.
        stmt.setString(index++, po.isUsePackingFamily() ? "Y" : "N");
        stmt.setString(index++, po.isCorrectionShortages() ? "Y" : "N");
        stmt.setString(index++, po.isCorrectionOverDeliveries() ? "Y" : "N");
        stmt.setString(index++, po.isActive() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, ProductGroup po, long sysUserID) throws Exception {
        // The new ID comes from the table's next ID and is only returned; the object's own ID is
        // not set here.
        long id = getTableNextID(Transaction.getConnection(), "PRODUCTGROUP");
        stmt.setLong(1, id);
        bind(stmt, po, sysUserID, 2);
        stmt.execute();
        // Descriptions are written after the row under the new ID, so a failed insert writes none.
        pdDescriptionObject.storeDescriptions(id, sysUserID, po.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ProductGroup po, long sysUserID) throws Exception {
        int index = bind(stmt, po, sysUserID, 1);
        stmt.setLong(index, po.getID());
        // When no row has this ID, error code 1403 is raised before any description is written.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
        pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ProductGroup po) throws Exception {
        stmt.setLong(1, po.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);
            read(rs, po);
            // Descriptions are loaded only after the row has been found and read.
            po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads a row of SELECT (after the ID) into the object. */
    private static void read(ResultSet rs, ProductGroup po) throws SQLException {
        // Column 1 is the ID, which the caller already holds in the object, so reading starts at
        // column 2.
        int index = 2;
        po.setCode(rs.getString(index++));
        { long refID = rs.getLong(index++); po.setActivity(rs.wasNull() ? null : new Activity(refID)); }
        po.setUsePackingFamily("Y".equals(rs.getString(index++)));
        po.setCorrectionShortages("Y".equals(rs.getString(index++)));
        po.setCorrectionOverDeliveries("Y".equals(rs.getString(index++)));
        po.setActive("Y".equals(rs.getString(index++)));
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    @Override
    public List<ProductGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = getSQLWhere(sc);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductGroup> al = new ArrayList<>();
        try {
            // "0=0" lets the optional condition always be appended with "and"; with no criteria,
            // every group is returned in ID order.
            stmt = con.prepareStatement(SELECT + "where 0=0 " + (sqlWhere != null ? "and " + sqlWhere : "") + " order by PRODUCTGROUP_ID");
            // Variables are bound only when a condition was added, so the placeholder count
            // matches the statement.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductGroup po = new ProductGroup(rs.getLong(1));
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

    /** The rows of the select (SELECT columns first), read in full. */
    private List<ProductGroup> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductGroup> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductGroup po = new ProductGroup(rs.getLong(1));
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

    @PostConstruct
    public void postConstruct() {
        // Spring calls this after constructor injection, which gives the helper its description
        // table before any create, store or load.
        pdDescriptionObject.initialize("PRODUCTGROUP_DESC");
    }

    public boolean areProductsLinkedToProductGroup(long productGroupID) throws ServerArchipelException {
        // True as soon as one product refers to the group.
        return DbUtils.queryLong(0, "select count(*) from PRODUCT where PRODUCTGROUP_ID = ?", productGroupID) > 0;
    }

    /** The groups of the products in the customer's product list. */
    public List<ProductGroup> getCollectionForCustomer(long customerID, WebLanguagesDTO languages) throws ServerArchipelException {
        // The IN subquery returns each group once, however many of the customer's listed products
        // belong to it.
        return getRows(SELECT + "where PRODUCTGROUP_ID in (select P.PRODUCTGROUP_ID from PRODUCT P join PRODUCTLISTPERCUSTOMER PL on PL.PRODUCT_ID = P.PRODUCT_ID "
                + "where PL.CUSTOMER_ID = ?) order by CODE", customerID);
    }

    /** The group of the product, null when it has none. */
    public ProductGroup getProductGroupForProduct(long productID) throws ServerArchipelException {
        // Empty, and so null, when the product does not exist or its PRODUCTGROUP_ID is NULL.
        List<ProductGroup> l = getRows(SELECT + "where PRODUCTGROUP_ID = (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = ?)", productID);
        return l.isEmpty() ? null : l.get(0);
    }

    public ProductGroup getProductGroupInfoForProduct(long productID) throws ServerArchipelException {
        return getProductGroupForProduct(productID);
    }
}
