/*
 * Maps FinishingMethod objects to FINISHINGMETHOD rows and, through the injected description
 * helper, to their per-language descriptions. The descriptions are written after each create or
 * store and read with each single load. The helper must be initialized with the description table
 * name once the bean is built, before any of these calls. Besides the inherited create, store,
 * loadInfo and getCollection, lookups run through shared readers: getRows returns full objects
 * with descriptions, selectOne returns a single value, and the PLPC_FMS fragment serves queries
 * per customer and product.
 */
package obvatia.dal.product;

import java.util.Set;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.bl.product.FinishingMethod;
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for FINISHINGMETHOD rows; descriptions per language live in FINISHINGMETHOD_DESC. The finishing method with code '*' stands for "any finishing method".
 */
@Repository
public class PDFinishingMethod extends PersistenceDelegate<FinishingMethod> {

    /**
     * The column order here is what read expects: the ID at 1, then CODE, COLOR, PRICEFACTOR,
     * SYSTEMUSER_ID and TIMESTAMP. The trailing space lets a where clause be appended directly.
     */
    private static final String SELECT = "select FINISHINGMETHOD_ID, CODE, COLOR, PRICEFACTOR, SYSTEMUSER_ID, TIMESTAMP from FINISHINGMETHOD ";

    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDFinishingMethod(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        CREATE = "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, COLOR, PRICEFACTOR, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update FINISHINGMETHOD set CODE = ?, COLOR = ?, PRICEFACTOR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FINISHINGMETHOD_ID = ?";
        LOAD = SELECT + "where FINISHINGMETHOD_ID = ?";
        REMOVE = "delete from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?";
        TABLENAME = "FINISHINGMETHOD";
        TABLENAME_ID = "FINISHINGMETHOD_ID";
    }

    /** Binds the columns after the ID, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, FinishingMethod po, long sysUserID, int index) throws SQLException {
        // One order serves both statements. create binds the ID at 1 and these columns at 2 to 6.
        // store binds them at 1 to 5 and the ID at the returned index 6, which matches the where
        // clause of STORE.
        stmt.setString(index++, po.getCode());
        stmt.setString(index++, po.getColor());
        stmt.setInt(index++, po.getPriceFactor());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the server's local time, taken anew on every write.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, FinishingMethod po, long sysUserID) throws Exception {
        // The ID is returned but not set on po here; descriptions are stored under it only after
        // the row exists.
        long id = getTableNextID(Transaction.getConnection(), "FINISHINGMETHOD");
        stmt.setLong(1, id);
        bind(stmt, po, sysUserID, 2);
        stmt.execute();
        pdDescriptionObject.storeDescriptions(id, sysUserID, po.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, FinishingMethod po, long sysUserID) throws Exception {
        int index = bind(stmt, po, sysUserID, 1);
        stmt.setLong(index, po.getID());
        // An update that matches no row throws before the descriptions are written, so
        // descriptions are never stored for a missing finishing method.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
        pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, FinishingMethod po) throws Exception {
        stmt.setLong(1, po.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);
            read(rs, po);
            // Descriptions are loaded only after the row was found, keyed by the object's ID.
            po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads a row of SELECT (after the ID) into the object. */
    private static void read(ResultSet rs, FinishingMethod po) throws SQLException {
        int index = 2;
        po.setCode(rs.getString(index++));
        po.setColor(rs.getString(index++));
        po.setPriceFactor(rs.getInt(index++));
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    @Override
    public List<FinishingMethod> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = getSQLWhere(sc);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<FinishingMethod> al = new ArrayList<>();
        try {
            // "where 0=0" lets the optional criteria clause always be joined with "and"; with no
            // clause, every row is returned ordered by ID.
            stmt = con.prepareStatement(SELECT + "where 0=0 " + (sqlWhere != null ? "and " + sqlWhere : "") + " order by FINISHINGMETHOD_ID");
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Objects from getCollection carry the row's columns but no descriptions, unlike
                // those from getRows.
                FinishingMethod po = new FinishingMethod(rs.getLong(1));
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
    private List<FinishingMethod> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<FinishingMethod> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                FinishingMethod po = new FinishingMethod(rs.getLong(1));
                read(rs, po);
                // This is one description query per row, so a result of n rows runs n extra
                // queries.
                po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
                al.add(po);
            }
        } catch (Exception e) {
            // If the handler returns, the list holds whatever rows were read before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @PostConstruct
    public void postConstruct() {
        pdDescriptionObject.initialize("FINISHINGMETHOD_DESC");
    }

    /** The first row's first column of the query, or null. */
    private Object selectOne(String sqlStatement, Object value) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setObject(1, value);
            rs = stmt.executeQuery();
            // Only the first row counts; no row gives null, the same as a null column value.
            return rs.next() ? rs.getObject(1) : null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /** The ID of the finishing method '*' (any), -1 when there is none. */
    public long getFinishingMethodStarID() throws ServerArchipelException {
        Object id = selectOne("select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = ?", "*");
        // The driver may return any numeric type for the ID, so it is read through Number; no '*'
        // row gives -1.
        return id == null ? -1 : ((Number) id).longValue();
    }

    /** The lowest finishing method ID other than '*', -1 when there is none. */
    public long getFinishingMethodMinID() throws ServerArchipelException {
        // min() over no rows still yields one row with a null value, so selectOne returns null and
        // the method returns -1. For example, IDs 1 ('*'), 4 and 9 give 4.
        Object id = selectOne("select min(FINISHINGMETHOD_ID) from FINISHINGMETHOD where CODE <> ?", "*");
        return id == null ? -1 : ((Number) id).longValue();
    }

    public String getFinishingMethodCode(long finishingMethodID) throws ServerArchipelException {
        // Returns null when no finishing method has the ID.
        return (String) selectOne("select CODE from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?", finishingMethodID);
    }

    public String getFMColor(long finishingMethodID) throws ServerArchipelException {
        return (String) selectOne("select COLOR from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?", finishingMethodID);
    }

    /** The finishing methods in which the product is delivered, in the product's sequence. */
    public List<FinishingMethod> getFinishingMethodsForProduct(long productID) {
        try {
            // Joining the product's links makes their SEQUENCENUMBER set the order, not the code.
            return getRows("select FM.FINISHINGMETHOD_ID, FM.CODE, FM.COLOR, FM.PRICEFACTOR, FM.SYSTEMUSER_ID, FM.TIMESTAMP from FINISHINGMETHOD FM "
                + "join PRODUCTFINISHINGMETHOD PFM on PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID where PFM.PRODUCT_ID = ? "
                + "order by PFM.SEQUENCENUMBER", productID);
        } catch (ServerArchipelException e) {
            // A failure is logged and the caller gets an empty list instead of the exception.
            ExceptionHandlerServer.handleWithLogOnly(e, null);
            return new ArrayList<>();
        }
    }

    /**
     * The subquery's parenthesis is left open so callers can add conditions inside it; each use
     * must close it with ")".
     */
    private static final String PLPC_FMS = "FINISHINGMETHOD_ID in (select FINISHINGMETHOD_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?";

    /** The finishing methods of the product in the customer's product list. */
    public List<FinishingMethod> getAllFinishingMethodsForPwbWeb(long customerID, long productID, WebLanguagesDTO languages) throws ServerArchipelException {
        return getRows(SELECT + "where " + PLPC_FMS + ") order by CODE", customerID, productID);
    }

    /** The finishing methods in which the product is made. */
    public List<FinishingMethod> getAvailableFinishingMethodsForContractProduct(long contractID, long productID) throws ServerArchipelException {
        return getRows(SELECT + "where FINISHINGMETHOD_ID in (select FINISHINGMETHOD_ID from PRODUCTFINISHINGMETHOD where PRODUCT_ID = ?) order by CODE", productID);
    }

    /** The finishing methods that all the products are made in, but the excluded ones. */
    public List<FinishingMethod> getCommonFinishingMethodsForMultipleProductsExcludingAlreadyFMs(Set<Long> productIDs, Set<Long> excludedFMs)
            throws ServerArchipelException {
        List<FinishingMethod> result = new ArrayList<>();
        // A null or empty product set gives an empty list without a query, which also keeps the IN
        // list from having no placeholders.
        if (productIDs == null || productIDs.isEmpty())
            return result;
        List<Object> params = new ArrayList<>(productIDs);
        // The set's IDs fill the IN placeholders, and the last placeholder gets their count. For
        // example, products {10, 20} bind 10, 20, 2: a method linked to both counts 2 and stays,
        // while one linked only to 10 counts 1 and is dropped.
        params.add(productIDs.size());
        for (FinishingMethod fm : getRows(SELECT + "where FINISHINGMETHOD_ID in (select FINISHINGMETHOD_ID from PRODUCTFINISHINGMETHOD where PRODUCT_ID in ("
                + getParams(productIDs.size()) + ") group by FINISHINGMETHOD_ID having count(distinct PRODUCT_ID) = ?) order by CODE", params.toArray())) {
            // Exclusion happens in memory after the query; a null set excludes nothing.
            if (excludedFMs == null || !excludedFMs.contains(fm.getID()))
                result.add(fm);
        }
        return result;
    }

    /** The finishing methods of the product (and size, when > 0) in the customer's product list. */
    public List<FinishingMethod> getFinishingMethodsForNewCOGItem(long customerID, long productID, long sizeDefinitionID, long wearerEmploymentID) {
        try {
            // sizeDefinitionID is bound twice. At 0 or less, "? <= 0" is true and every size
            // qualifies, while 7 keeps only rows with SIZEDEFINITION_ID 7. A failure yields an
            // empty list.
            return getRows(SELECT + "where " + PLPC_FMS + " and (? <= 0 or SIZEDEFINITION_ID = ?)) order by CODE", customerID, productID, sizeDefinitionID, sizeDefinitionID);
        } catch (ServerArchipelException e) {
            return new ArrayList<>();
        }
    }

    /** The finishing methods of the product (and size, when > 0) in the customer's product list, for the delivery. */
    public List<FinishingMethod> getFinishingMethodsFromCPL(long customerID, long productID, long distribPointID, long departmentID, java.util.Date deliveryDate,
            long sizeDefinitionID) throws ServerArchipelException {
        return getFinishingMethodsForNewCOGItem(customerID, productID, sizeDefinitionID, -1);
    }

    /** The finishing methods of the product and size billed by method 1 without a maximum rent per week in the customer's product list. */
    public List<FinishingMethod> getFinishingMethodsWithNoRentBM1CPWMax(long customerID, long productID, long sizeID) throws ServerArchipelException {
        // The same size rule applies here. coalesce turns a null BM1RENTCPWMAX into 0, so rows
        // with no maximum set qualify too.
        return getRows(SELECT + "where " + PLPC_FMS + " and (? <= 0 or SIZEDEFINITION_ID = ?) and BILLINGMETHOD = 1 and coalesce(BM1RENTCPWMAX, 0) = 0) order by CODE",
                customerID, productID, sizeID, sizeID);
    }

    /** The finishing method conversions (the product's conversions to a finishing method) for the customer; customerField as in the size conversions. */
    public List<obvatia.bl.customer.ProductConversionFM> getAllFinishingMethodsForConversion(long customerID, String customerField, long productID) throws ServerArchipelException {
        // Only these two fixed column names reach the SQL text. The comparison ignores case, and
        // any other value, null included, selects by CUSTOMER_ID.
        String column = "DISTRIBUTIONPOINT_ID".equalsIgnoreCase(customerField) ? "DISTRIBUTIONPOINT_ID" : "CUSTOMER_ID";
        List<obvatia.bl.customer.ProductConversionFM> l = new ArrayList<>();
        // Each conversion is built from its ID alone, in ID order.
        for (Long id : DbUtils.queryLongs("select PRODUCTCONVERSION_ID from PRODUCTCONVERSION where " + column + " = ? and SOURCEPRODUCT_ID = ? "
                + "and DESTINATIONFINISHINGMETHOD_ID is not null order by PRODUCTCONVERSION_ID", customerID, productID))
            l.add(new obvatia.bl.customer.ProductConversionFM(id));
        return l;
    }

    /** Marks whether the customer's product list has the product and size (when > 0) with the finishing method. */
    public void loadProductSizeFMDefined(FinishingMethod fm, long customerID, long productID, long sizeID) throws ServerArchipelException {
        // Any count above 0 marks the method as defined; a size of 0 or less matches every size.
        fm.setProductFinishingMethodDefined(DbUtils.queryLong(0, "select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? "
                + "and (? <= 0 or SIZEDEFINITION_ID = ?) and FINISHINGMETHOD_ID = ?", customerID, productID, sizeID, sizeID, fm.getID()) > 0);
    }
}
