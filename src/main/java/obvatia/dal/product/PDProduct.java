/*
 * Maps Product objects to and from the PRODUCT table and answers many product lookups for the rest
 * of the server. The constructor fills the base class's insert, update, load and delete templates.
 * create, store and loadInfo bind and read one shared column order through bind and read, and keep
 * the per-language PRODUCT_DESC rows in step through the description helper. Most queries run on
 * the transaction's connection through three shared paths: selectOne for single values,
 * getProducts for lists of full products with their session-language description, and
 * plpcProducts, which narrows getProducts to a customer's product list. Business-unit lookups go
 * from product to product group, then to the group's activity, then to the customer's activity
 * row. Bundle, lot number, conversion and export methods build their own statements and bind
 * values in the order their placeholders appear.
 */
package obvatia.dal.product;

import obvatia.bl.product.ProductModificationGroup;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import java.util.Map;
import java.util.HashMap;
import obvatia.dto.DTOCodeDesc;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.Main;
import obvatia.bl.DescriptionObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.PackingFamily;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.rest.client.dtos.BundleProductDTO;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for PRODUCT rows; descriptions per language live in PRODUCT_DESC. The
 * business units that process and invoice a product for a customer come from the customer's
 * activities (CUSTOMERACTIVITIES) for the activity of the product's group.
 */
@Repository
public class PDProduct extends PersistenceDelegate<Product> {

    /**
     * The shared select list has thirty columns. PRODUCT_ID comes first, so column 1 is the ID and
     * read takes columns 2 to 30. The last column is a correlated subselect that gives the
     * activity of the product's group without a join. List queries append the description as
     * column 31, so adding a column here shifts that index and the range that read walks.
     */
    private static final String FIELDS = "P.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, P.LEGACYPRODUCTCODE, P.PRODUCTGROUP_ID, P.SUPPLIER_ID, "
            + "P.COLOR_ID, P.FABRIC_ID, P.WASHINGPROCESS_ID, P.WEIGHINGCATEGORY_ID, P.REGISTRATIONUNIT_ID, P.PACKINGFAMILY_ID, "
            + "P.PARENTPRODUCT_ID, P.TYPEOFMERCHANDISE, P.PACKTYPE, P.PUTUPTYPE, P.PACKINGSEQUENCE, P.MAXCARTQTY, P.MAXWASHES, "
            + "P.MAXIMUMNUMBEROFREPAIRS, P.FULFILLMENTGROUP, P.THEORETICALWEIGHT, P.VOLUMEUNITS, P.ACTIVE, P.PACK, P.UNIQUEPOOLITEM, "
            + "P.RECORDPASSIVESTOCK, P.SYSTEMUSER_ID, P.TIMESTAMP, (select PG.ACTIVITY_ID from PRODUCTGROUP PG where PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID)";

    /**
     * Reads and writes PRODUCT_DESC rows keyed by product ID. It is pointed at that table only in
     * postConstruct, so it must not be used before the bean is initialized.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDProduct(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // The insert lists PRODUCT_ID and then the 28 columns that bind fills, 29 placeholders in
        // all. The column order here and in STORE must match the order of the setters in bind.
        CREATE = "insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, LEGACYPRODUCTCODE, PRODUCTGROUP_ID, SUPPLIER_ID, COLOR_ID, FABRIC_ID, "
                + "WASHINGPROCESS_ID, WEIGHINGCATEGORY_ID, REGISTRATIONUNIT_ID, PACKINGFAMILY_ID, PARENTPRODUCT_ID, TYPEOFMERCHANDISE, PACKTYPE, "
                + "PUTUPTYPE, PACKINGSEQUENCE, MAXCARTQTY, MAXWASHES, MAXIMUMNUMBEROFREPAIRS, FULFILLMENTGROUP, THEORETICALWEIGHT, VOLUMEUNITS, "
                + "ACTIVE, PACK, UNIQUEPOOLITEM, RECORDPASSIVESTOCK, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Sets the same 28 columns in the same order as CREATE after its ID. bind starting at 1
        // fills placeholders 1 to 28, and the product ID goes into the 29th for the where clause.
        STORE = "update PRODUCT set CODE = ?, SHORTDESCRIPTION = ?, LEGACYPRODUCTCODE = ?, PRODUCTGROUP_ID = ?, SUPPLIER_ID = ?, COLOR_ID = ?, "
                + "FABRIC_ID = ?, WASHINGPROCESS_ID = ?, WEIGHINGCATEGORY_ID = ?, REGISTRATIONUNIT_ID = ?, PACKINGFAMILY_ID = ?, "
                + "PARENTPRODUCT_ID = ?, TYPEOFMERCHANDISE = ?, PACKTYPE = ?, PUTUPTYPE = ?, PACKINGSEQUENCE = ?, MAXCARTQTY = ?, "
                + "MAXWASHES = ?, MAXIMUMNUMBEROFREPAIRS = ?, FULFILLMENTGROUP = ?, THEORETICALWEIGHT = ?, VOLUMEUNITS = ?, ACTIVE = ?, "
                + "PACK = ?, UNIQUEPOOLITEM = ?, RECORDPASSIVESTOCK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?";
        // Selects FIELDS for one ID; loadInfo reads it from column 2 on, since the product already
        // holds its ID.
        LOAD = "select " + FIELDS + " from PRODUCT P where P.PRODUCT_ID = ?";
        REMOVE = "delete from PRODUCT where PRODUCT_ID = ?";
        // Table and key names set for the base class, next to the statement templates.
        TABLENAME = "PRODUCT";
        TABLENAME_ID = "PRODUCT_ID";
    }

    @PostConstruct
    public void postConstruct() {
        // Runs after injection, so the helper knows its table before create, store or loadInfo
        // call it.
        pdDescriptionObject.initialize("PRODUCT_DESC");
    }

    /**
     * Binds the ID of a referenced object, or a numeric SQL NULL when the reference is absent.
     * Optional links such as supplier or parent product are therefore stored as NULL, not as 0.
     */
    private static void setID(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) stmt.setNull(index, Types.NUMERIC);
        else stmt.setLong(index, po.getID());
    }

    /** Binds CODE to TIMESTAMP, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, Product product, long sysUserID, int index) throws SQLException {
        // Binding starts at index and moves one placeholder per column, so the same method serves
        // CREATE (start 2, after the ID) and STORE (start 1, ID last). It returns index plus 28:
        // 30 for create and 29 for store. The order of these calls is the column order of both
        // statements.
        stmt.setString(index++, product.getCode());
        stmt.setString(index++, product.getShortDescription());
        stmt.setString(index++, product.getLegacyProductCode());
        // Nine reference columns follow in CREATE order; any of them may be absent and is then
        // written as NULL by setID.
        setID(stmt, index++, product.getProductGroup());
        setID(stmt, index++, product.getSupplier());
        setID(stmt, index++, product.getColor());
        setID(stmt, index++, product.getFabric());
        setID(stmt, index++, product.getWashingProcess());
        setID(stmt, index++, product.getWeighingCategory());
        setID(stmt, index++, product.getRegistrationUnit());
        setID(stmt, index++, product.getPackingFamily());
        setID(stmt, index++, product.getParentProduct());
        // Eight integer attributes, bound with setInt in the order TYPEOFMERCHANDISE to
        // FULFILLMENTGROUP of the statements.
        stmt.setInt(index++, product.getTypeOfMerchandise());
        stmt.setInt(index++, product.getPackType());
        stmt.setInt(index++, product.getPutUpType());
        stmt.setInt(index++, product.getPackingSequence());
        stmt.setInt(index++, product.getMaxCartQty());
        stmt.setInt(index++, product.getMaxWashes());
        stmt.setInt(index++, product.getMaximumNumberOfRepairs());
        stmt.setInt(index++, product.getFulFillmentGroup());
        stmt.setDouble(index++, product.getTheoreticalWeight());
        stmt.setDouble(index++, product.getVolumeUnits());
        // Flags are stored as the characters Y and N. read treats anything other than Y, NULL
        // included, as false.
        stmt.setString(index++, product.isActive() ? "Y" : "N");
        stmt.setString(index++, product.isPack() ? "Y" : "N");
        stmt.setString(index++, product.isUniquePoolItem() ? "Y" : "N");
        stmt.setString(index++, product.isRecordPassiveStock() ? "Y" : "N");
        // SYSTEMUSER_ID records the acting user passed in, not the system user held by the
        // product.
        stmt.setLong(index++, sysUserID);
        // TIMESTAMP is always the current server time at binding, not the value held by the
        // product. After create or store, the object's timestamp differs from the row until it is
        // loaded again.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, Product product, long sysUserID) throws Exception {
        // The new key comes from getTableNextID on the transaction's connection before the insert,
        // so the row and its descriptions use the same ID.
        long id = getTableNextID(Transaction.getConnection(), "PRODUCT");
        // The ID takes placeholder 1, and bind fills 2 to 29.
        stmt.setLong(1, id);
        bind(stmt, product, sysUserID, 2);
        stmt.execute();
        // Descriptions are written only after the PRODUCT row exists, keyed by the new ID. The
        // product object is not given the ID here; the caller receives it as the return value.
        pdDescriptionObject.storeDescriptions(id, sysUserID, product.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Product product, long sysUserID) throws Exception {
        // bind fills placeholders 1 to 28 and returns 29, the where clause's placeholder for
        // PRODUCT_ID.
        int index = bind(stmt, product, sysUserID, 1);
        stmt.setLong(index, product.getID());
        // No updated row means the ID does not exist. The SQLException with vendor code 1403 ends
        // the method before any description is written.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
        // Descriptions are stored only after the row update succeeded, under the product's
        // existing ID.
        pdDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Product product) throws Exception {
        // The statement is the LOAD template, so the product's ID is its only parameter.
        stmt.setLong(1, product.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // A missing row raises the same SQLException with vendor code 1403 as store, so
            // callers get one error for an unknown ID whether they load or update.
            if (!rs.next())
                throw new SQLException("", "", 1403);
            // read fills the scalar fields and the references as ID-only objects. The descriptions
            // come from a second query on PRODUCT_DESC, made only after the row was found.
            read(rs, product);
            product.setAllDescriptions(pdDescriptionObject.loadDescriptions(product.getID()));
        } finally {
            // Only the result set is closed here; the statement is handed in and stays with the
            // caller.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of FIELDS (after the ID) into the product. */
    private static void read(ResultSet rs, Product product) throws SQLException {
        // Column 1 is the ID, which the caller already put into the product. Reading starts at 2
        // and walks FIELDS in order up to column 30, so this order must follow FIELDS exactly.
        int index = 2;
        product.setCode(rs.getString(index++));
        product.setShortDescription(rs.getString(index++));
        product.setLegacyProductCode(rs.getString(index++));
        // For each reference, the ID is read and wasNull is checked right after it, because
        // wasNull reports on the last column read. A NULL column gives a null reference rather
        // than an object with ID 0, and a referenced object carries only its ID.
        long id = rs.getLong(index++);
        product.setProductGroup(rs.wasNull() ? null : new ProductGroup(id));
        id = rs.getLong(index++);
        product.setSupplier(rs.wasNull() ? null : new Supplier(id));
        id = rs.getLong(index++);
        product.setColor(rs.wasNull() ? null : new Color(id));
        id = rs.getLong(index++);
        product.setFabric(rs.wasNull() ? null : new Fabric(id));
        id = rs.getLong(index++);
        product.setWashingProcess(rs.wasNull() ? null : new WashingProcess(id));
        id = rs.getLong(index++);
        product.setWeighingCategory(rs.wasNull() ? null : new WeighingCategory(id));
        id = rs.getLong(index++);
        product.setRegistrationUnit(rs.wasNull() ? null : new RegistrationUnit(id));
        id = rs.getLong(index++);
        product.setPackingFamily(rs.wasNull() ? null : new PackingFamily(id));
        id = rs.getLong(index++);
        product.setParentProduct(rs.wasNull() ? null : new Product(id));
        // Numeric attributes are read with getInt and getDouble, which give 0 for a NULL column.
        product.setTypeOfMerchandise(rs.getInt(index++));
        product.setPackType(rs.getInt(index++));
        product.setPutUpType(rs.getInt(index++));
        product.setPackingSequence(rs.getInt(index++));
        product.setMaxCartQty(rs.getInt(index++));
        product.setMaxWashes(rs.getInt(index++));
        product.setMaximumNumberOfRepairs(rs.getInt(index++));
        product.setFulFillmentGroup(rs.getInt(index++));
        product.setTheoreticalWeight(rs.getDouble(index++));
        product.setVolumeUnits(rs.getDouble(index++));
        // Y gives true; N, NULL and any other value give false, matching how bind writes the
        // flags.
        product.setActive("Y".equals(rs.getString(index++)));
        product.setPack("Y".equals(rs.getString(index++)));
        product.setUniquePoolItem("Y".equals(rs.getString(index++)));
        product.setRecordPassiveStock("Y".equals(rs.getString(index++)));
        // The stored system user and timestamp are those written by the last create or store, as
        // bind set them.
        product.setSystemUserID(rs.getLong(index++));
        product.setTimestamp(rs.getTimestamp(index++));
        id = rs.getLong(index++); // the product group's activity, which the packing note lines' checks read
        // The activity is attached only when the product has a group and the subselect returned a
        // value. A product whose group has no ACTIVITY_ID keeps its group without an activity.
        if (product.getProductGroup() != null && !rs.wasNull()) {
            product.getProductGroup().setActivity(new obvatia.bl.product.Activity(id));
        }
    }

    /** The products of the criteria, each with its description in the session's language. */
    @Override
    public List<Product> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Runs on the transaction's connection and closes only its own statement and result set,
        // never the connection.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Product> al = new ArrayList<>();
        try {
            // The session language chooses which PRODUCT_DESC text comes back as column 31. Every
            // product of the list gets the text in that one language, or NULL when none exists.
            long languageID = getSession().getCurrentLanguage().getID();
            // The where 0=0 lets a condition from the criteria always be appended with a leading
            // "and".
            String sqlStatement = "select " + FIELDS + ", " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + " DESCRIPTION from PRODUCT P where 0=0 ";
            String sqlWhere = getSQLWhere(sc);
            // Without a condition from the criteria the statement has no placeholders, so
            // variables are bound only when a condition was added.
            if (sqlWhere != null)
                sqlStatement = sqlStatement + "and " + sqlWhere;
            // Sorting by code gives callers a stable, textual order: codes B10, A7 and A5 come
            // back as A5, A7, B10.
            stmt = con.prepareStatement(sqlStatement + " order by P.CODE");
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The ID in column 1 creates the product, and read takes the remaining FIELDS
                // columns.
                Product product = new Product(rs.getLong(1));
                read(rs, product);
                // Column 31 is the description subselect appended after the thirty FIELDS columns.
                product.setDescription(rs.getString(31));
                // The description is also added as a description object for the session language,
                // so the product holds it among its descriptions as well as in its description
                // field.
                product.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), product.getDescription()));
                al.add(product);
            }
        } catch (Exception e) {
            // Any failure, checked or not, goes to the server's exception handler instead of
            // leaving as thrown.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // If the handler returns normally, the list read up to then is returned.
        return al;
    }

    /** The first row's first column of the query, or null. */
    private Object selectOne(String sqlStatement, Object... values) throws ServerArchipelException {
        // Values are bound by position with setObject, so callers must pass them in the order of
        // their placeholders.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            // Only the first row is read: a query matching several rows, such as two customer
            // activity rows, gives whichever the database returns first. Null means either no row
            // or a NULL first column, and callers treat both the same.
            return rs.next() ? rs.getObject(1) : null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the exception handler returns instead of throwing.
        return null;
    }

    /** The ID of the parent product, 0 when the product has none. */
    public long getParentProductId(long productID) throws ServerArchipelException {
        // Both "no such product" and "no parent" come back as null from selectOne and are returned
        // as 0.
        Object id = selectOne("select PARENTPRODUCT_ID from PRODUCT where PRODUCT_ID = ?", productID);
        // The value goes through Number because the driver may return a numeric column as any
        // Number type, such as BigDecimal.
        return id == null ? 0 : ((Number) id).longValue();
    }

    /** The type of merchandise of the product, 0 when there is no such product. */
    public int getTypeOfMerchandise(long productID) throws ServerArchipelException {
        Object type = selectOne("select TYPEOFMERCHANDISE from PRODUCT where PRODUCT_ID = ?", productID);
        // An existing product whose TYPEOFMERCHANDISE is NULL also gives 0, the same as a missing
        // product.
        return type == null ? 0 : ((Number) type).intValue();
    }

    /** The description of the product in the session's language, or null. */
    public String getProductDescriptionForProduct(long productID) throws ServerArchipelException {
        // The product ID is bound first and the session language ID second, following the
        // placeholders. A missing description gives null.
        return (String) selectOne("select DESCRIPTION from PRODUCT_DESC where PRODUCT_ID = ? and LANGUAGE_ID = ?",
                productID, getSession().getCurrentLanguage().getID());
    }

    /** The business unit of a column of the customer's activity for the product's group, or null. */
    private BusinessUnit getActivityBusinessUnit(String column, long customerID, long productID) throws ServerArchipelException {
        // The column name is one of the fixed CUSTOMERACTIVITIES columns chosen below, never input.
        Object id = selectOne("select CA." + column + " from CUSTOMERACTIVITIES CA join PRODUCTGROUP PG on PG.ACTIVITY_ID = CA.ACTIVITY_ID "
                + "join PRODUCT P on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID where CA.CUSTOMER_ID = ? and P.PRODUCT_ID = ?", customerID, productID);
        // The path runs from product to product group, from the group's ACTIVITY_ID to the
        // customer's activity row, and then to the chosen column. A missing row or NULL column
        // gives null, for instance when the customer has no row for that activity.
        return id == null ? null : new BusinessUnit(((Number) id).longValue());
    }

    /** The business unit that invoices the product to the customer, or null. */
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID) throws ServerArchipelException {
        // Plain invoice lookup, without the internal processing unit.
        return getActivityBusinessUnit("INVOICEBUSINESSUNIT_ID", customerID, productID);
    }

    /**
     * The business unit that invoices the product to the customer; with internal calculation, the
     * internal processing business unit of the activity when it has one.
     */
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean internalCalculation) throws ServerArchipelException {
        // With internal calculation, the internal processing unit wins when it is set. Invoice
        // unit 4 with internal unit 9 gives 9; without an internal unit the result falls back to
        // 4. Without internal calculation only one query runs.
        if (internalCalculation) {
            BusinessUnit internal = getActivityBusinessUnit("INTERNALPROCESSINGBU_ID", customerID, productID);
            if (internal != null)
                return internal;
        }
        return getInvoiceBusinessUnit(customerID, productID);
    }

    /** The business unit that processes the product for the customer, or null. */
    public BusinessUnit getProcessBusinessUnit(long customerID, long productID) throws ServerArchipelException {
        // Same customer activity row as the invoice lookup, reading its processing unit column
        // instead.
        return getActivityBusinessUnit("PROCESSBUSINESSUNIT_ID", customerID, productID);
    }

    /**
     * The internal business unit that processes the product for the customer, when the
     * activity's processing business unit is the one given; otherwise null.
     */
    public BusinessUnit getInternalProcessingBusinessUnitForProduct(long processingBusinessUnitID, long customerID, long productID) throws ServerArchipelException {
        // The internal unit is returned only when the customer's processing unit for this product
        // matches the given ID. With processing unit 12, asking for 12 returns the internal unit
        // (possibly null); asking for 13 returns null without a second query.
        BusinessUnit processing = getProcessBusinessUnit(customerID, productID);
        if (processing == null || processing.getID() != processingBusinessUnitID)
            return null;
        return getActivityBusinessUnit("INTERNALPROCESSINGBU_ID", customerID, productID);
    }

    /**
     * Whether the table (a product list of customers or distribution points, delivery variations
     * or wearer inventory) has a line of the product that is active today, with the finishing
     * method and size when they are given (-1: any).
     */
    public boolean checkForActiveLines(String tableName, long productID, long finishingMethodID, long sizeDefinitionID) throws ServerArchipelException {
        // Today is the server's local date. DATEINACTIVE must be later than today, so a line whose
        // inactive date is today no longer counts.
        Date today = Date.valueOf(LocalDate.now());
        // The table name is one of the callers' fixed names; the values are bound. The lines of the
        // distribution points and the delivery variations have no end date: any of them counts.
        boolean ended = !tableName.equals("PRODUCTLISTPERDISTRIBPOINT") && !tableName.equals("DELIVERYVARIATIONS");
        // Each filter value is bound twice because it appears twice in "column = ? or ? = -1".
        // Product 50, finishing method -1 and size 3 on PRODUCTLISTPERCUSTOMER bind 50, -1, -1, 3,
        // 3 and today, matching lines of size 3 with any finishing method.
        List<Object> values = new ArrayList<>(List.of(productID, finishingMethodID, finishingMethodID, sizeDefinitionID, sizeDefinitionID));
        // The date is added only for tables whose statement gets the DATEINACTIVE condition, which
        // keeps the values in step with the placeholders.
        if (ended) {
            values.add(today);
        }
        // selectOne returns the constant 1 of the first matching row, so any non-null result means
        // at least one active line exists.
        return selectOne("select 1 from " + tableName + " where PRODUCT_ID = ? and (FINISHINGMETHOD_ID = ? or ? = -1) "
                + "and (SIZEDEFINITION_ID = ? or ? = -1)" + (ended ? " and (DATEINACTIVE is null or DATEINACTIVE > ?)" : ""), values.toArray()) != null;
    }

    /** Loads the pack type of the product into it, and returns it. */
    public Product loadPackType(Product product) throws ServerArchipelException {
        // A missing product or a NULL pack type sets 0 on the product.
        Object packType = selectOne("select PACKTYPE from PRODUCT where PRODUCT_ID = ?", product.getID());
        product.setPackType(packType == null ? 0 : ((Number) packType).intValue());
        return product;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps criteria property names to columns qualified with the P alias that FIELDS and the
        // list queries use. Any other property gives null.
        switch (property) {
            case "code": return "P.CODE";
            case "active": return "P.ACTIVE";
            case "productGroup": return "P.PRODUCTGROUP_ID";
            case "supplier": return "P.SUPPLIER_ID";
            case "typeOfMerchandise": return "P.TYPEOFMERCHANDISE";
            default: return null;
        }
    }

    /** The products of the where clause (on P), each with its description in the session's language. */
    private List<Product> getProducts(String where, Object... values) throws ServerArchipelException {
        // Most list lookups go through here. The where argument is a condition on alias P with
        // positional placeholders, filled from values in order. Unlike getCollection, it does not
        // add the description as a description object.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Product> al = new ArrayList<>();
        try {
            long languageID = getSession().getCurrentLanguage().getID();
            // The language ID is handed to the subselect builder as a string, and the values are
            // bound from placeholder 1. The order by P.CODE is always appended after the caller's
            // condition.
            stmt = con.prepareStatement("select " + FIELDS + ", " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + " DESCRIPTION from PRODUCT P where " + where + " order by P.CODE");
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                read(rs, product);
                // Column 31 is the session-language description, as in getCollection.
                product.setDescription(rs.getString(31));
                al.add(product);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * The business unit that invoices the product to the customer (the internal one first with
     * checkInternalBU); excludeFilter is the caller's flag to leave out the current business
     * unit's filter, which this lookup by customer activity does not apply.
     */
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean excludeFilter, boolean checkInternalBU) throws ServerArchipelException {
        // Delegates with checkInternalBU as the internal-calculation switch, so the internal
        // processing unit is tried first when it is set.
        return getInvoiceBusinessUnit(customerID, productID, checkInternalBU);
    }

    /**
     * Gives the same result as the four-argument form, with checkInternalBU as the
     * internal-calculation switch.
     */
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean excludeFilter, boolean checkInternalBU, boolean unused)
            throws ServerArchipelException {
        return getInvoiceBusinessUnit(customerID, productID, checkInternalBU);
    }

    /** The products (or models) of the criteria; with a business unit (> 0), those whose group's activity the unit has. */
    public List<Product> getCollection(SelectionCriteria sc, long buID) throws ServerArchipelException {
        // Without a business unit (0 or less) the full criteria list is returned unchanged.
        List<Product> all = getCollection(sc);
        if (buID <= 0)
            return all;
        // Filtering happens in memory after the full load, against the IDs of products whose
        // group's activity is one of the unit's activities. If products 1, 2 and 3 are loaded and
        // the unit covers the groups of 1 and 3, the result is 1 and 3 in code order.
        List<Long> ids = DbUtils.queryLongs("select P.PRODUCT_ID from PRODUCT P join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID "
                + "join BUSINESSUNITACTIVITIES BA on BA.ACTIVITY_ID = PG.ACTIVITY_ID where BA.BUSINESSUNIT_ID = ?", buID);
        // contains on a list is a linear search for each product, so the cost grows with both
        // lists.
        all.removeIf(p -> !ids.contains(p.getID()));
        return all;
    }

    /** The products of the customer's product list, for its residential items. */
    public List<Product> getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException {
        // Covers all products of the customer's list, whatever the entries' dates or the products'
        // active flags.
        return getProducts("P.PRODUCT_ID in (select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?)", customerID);
    }

    /**
     * A condition on alias P that limits products to the customer's product list. Its single
     * placeholder is the customer ID, and plpcProducts splices further entry conditions right
     * after it.
     */
    private static final String PLPC_PRODUCTS = "P.PRODUCT_ID in (select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?)";

    /**
     * Types are written into the SQL as integer literals, not bound, and each element must be a
     * Number: [1, 2] becomes "1, 2". Callers check for an empty list first, since an empty one
     * would leave the in list empty.
     */
    private static String typesIn(List<?> types) {
        StringBuilder sb = new StringBuilder();
        for (Object t : types) {
            sb.append(sb.length() == 0 ? "" : ", ").append(((Number) t).intValue());
        }
        return sb.toString();
    }

    /** Whether the customer's product list has a product of the allowed types of merchandise (all types when none are given). */
    public boolean existsProductForSearchField(long processedBUID, long customerID, List allowedTypesOfMerchandize) throws ServerArchipelException {
        // A null or empty type list adds no type condition. Any count above zero gives true.
        return DbUtils.queryLong(0, "select count(*) from PRODUCT P where " + PLPC_PRODUCTS
                + (allowedTypesOfMerchandize == null || allowedTypesOfMerchandize.isEmpty() ? "" : " and P.TYPEOFMERCHANDISE in (" + typesIn(allowedTypesOfMerchandize) + ")"),
                customerID) > 0;
    }

    /** The active products of the customer's product list of the allowed types of merchandise. */
    public List<Product> getActivePLPCProducts(long customerID, List<Integer> allowedMerchandiseTypes, Date date, SelectionCriteria sc) throws ServerArchipelException {
        // Active means P.ACTIVE = 'Y' on the product; the product list entry's own dates are not
        // checked.
        return getProducts(PLPC_PRODUCTS + " and P.ACTIVE = 'Y'"
                + (allowedMerchandiseTypes == null || allowedMerchandiseTypes.isEmpty() ? "" : " and P.TYPEOFMERCHANDISE in (" + typesIn(allowedMerchandiseTypes) + ")"),
                customerID);
    }

    /** The products of the customer's product list (the contents of its cabinets). */
    public List<Product> getAllProductContentForCabinetService(long customerID) throws ServerArchipelException {
        // Every product of the customer's list, with no activity or type condition.
        return getProducts(PLPC_PRODUCTS, customerID);
    }

    /**
     * Same list and order as getCollection with the same criteria.
     */
    public List<Product> getAllProductsMinimalInfo(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }

    /**
     * Same list and order as getCollection with the same criteria.
     */
    public List<Product> getAllProductsForTouchScreenSearch(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }

    /** The products of the customer's product list (only active ones when asked). */
    public List<Product> getAllProductsPerCustomerForStock(long businessUnitID, long customerID, boolean onlyActive) throws ServerArchipelException {
        // Only the product's ACTIVE flag is filtered; with onlyActive false, inactive products are
        // included too.
        return getProducts(PLPC_PRODUCTS + (onlyActive ? " and P.ACTIVE = 'Y'" : ""), customerID);
    }

    /** The products of the group in the customer's product list. */
    public List<Product> getAllProductsPerProductGroupAndActivePLPC(long productGroupID, long customerID) throws ServerArchipelException {
        // Binds the group ID first and the customer ID second, matching the order of the
        // placeholders.
        return getProducts("P.PRODUCTGROUP_ID = ? and " + PLPC_PRODUCTS, productGroupID, customerID);
    }

    /** The products that a product list entry links to the treatment check scheme. */
    public List<Product> getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeID, SelectionCriteria sc) throws ServerArchipelException {
        // Any customer's product list entry with the scheme counts. A product in several entries
        // appears once, because the in-subselect does not repeat outer rows.
        return getProducts("P.PRODUCT_ID in (select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where TREATMENTCHECKSCHEME_ID = ?)", treatmentCheckSchemeID);
    }

    /** The products with a standard location in the stock room location. */
    public List<Product> getAllStockRoomProducts(long locationID) throws ServerArchipelException {
        // A product with several standard locations in the same stock room location still appears
        // once.
        return getProducts("P.PRODUCT_ID in (select PRODUCT_ID from STANDARDLOCATIONPERPRODUCT where STOCKROOMLOCATION_ID = ?)", locationID);
    }

    /**
     * Any count above zero means at least one standard location row exists for the product.
     */
    public boolean existStandardLocations(long productID) throws ServerArchipelException {
        return DbUtils.queryLong(0, "select count(*) from STANDARDLOCATIONPERPRODUCT where PRODUCT_ID = ?", productID) > 0;
    }

    /** The highest numeric legacy product code, 0 when none. */
    public long getMaxLegacyProductCode() throws ServerArchipelException {
        // Starts at 0, so a table without numeric codes gives 0.
        long max = 0;
        for (Object[] r : DbUtils.queryRows("select LEGACYPRODUCTCODE from PRODUCT where LEGACYPRODUCTCODE is not null")) {
            // Trimming first lets padded codes count: " 0042 " gives 42.
            String code = r[0].toString().trim();
            // Only codes of 1 to 18 digits are parsed, and these always fit in a long. Codes with
            // letters or with 19 or more digits are skipped, so A12 is ignored.
            if (code.matches("\\d{1,18}")) {
                max = Math.max(max, Long.parseLong(code));
            }
        }
        return max;
    }

    /**
     * 0 when the product is missing, and the long result is narrowed to int.
     */
    public int getPackingSequence(long productID) throws ServerArchipelException {
        return (int) DbUtils.queryLong(0, "select PACKINGSEQUENCE from PRODUCT where PRODUCT_ID = ?", productID);
    }

    /** The packing sequence of each product of the packing note lines. */
    public Map<Long, Integer> getPackingSequencesFromPNLs(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
        // One query per distinct product, keyed by product ID. Lines without a product are
        // skipped, and a product on several lines is queried once.
        Map<Long, Integer> result = new HashMap<>();
        for (PackingNoteLine pnl : packingNoteLines) {
            if (pnl.getProduct() != null && !result.containsKey(pnl.getProduct().getID())) {
                result.put(pnl.getProduct().getID(), getPackingSequence(pnl.getProduct().getID()));
            }
        }
        return result;
    }

    /** The business unit that processes the product's group for the customer, else the default one (when > 0). */
    public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID, long defaultBusinessUnitID, boolean useDefault) throws ServerArchipelException {
        // The default is used only when no processing unit is found, useDefault is set and the
        // default ID is above 0. No unit with default 7 and useDefault gives unit 7; default 0
        // gives null.
        BusinessUnit bu = getProcessBusinessUnit(customerID, productID);
        return bu != null || !useDefault || defaultBusinessUnitID <= 0 ? bu : new BusinessUnit(defaultBusinessUnitID);
    }

    /** The customer's own code of the product (product list), else the product's code. */
    public String getProductCode(long productID, long customerID) throws ServerArchipelException {
        // max() makes the query return one row even without an entry, with NULL when there is no
        // custom code. Entries with different codes for the same product and customer give the
        // highest code.
        Object custom = selectOne("select max(CUSTOMCODE) from PRODUCTLISTPERCUSTOMER where PRODUCT_ID = ? and CUSTOMER_ID = ?", productID, customerID);
        // Without a custom code the product's own code is returned, or null when the product does
        // not exist.
        return custom != null ? custom.toString() : (String) selectOne("select CODE from PRODUCT where PRODUCT_ID = ?", productID);
    }

    /** The theoretical weight of the product's size, else of the product (0 when unknown or on error). */
    public double getTheoreticalWeightByProductAndSizeDefinition(long productID, long sizeDefinitionID) {
        try {
            // The left join keeps the product row when there is no size row, and coalesce prefers
            // the size's weight. A size weight of NULL with a product weight of 0.8 gives 0.8.
            Object w = selectOne("select coalesce(PS.THEORETICALWEIGHT, P.THEORETICALWEIGHT) from PRODUCT P left outer join PRODUCTSIZE PS "
                    + "on PS.PRODUCT_ID = P.PRODUCT_ID and PS.SIZEDEFINITION_ID = ? where P.PRODUCT_ID = ?", sizeDefinitionID, productID);
            // No product row gives 0.
            return w == null ? 0 : ((Number) w).doubleValue();
        } catch (ServerArchipelException e) {
            // Errors are logged with the product ID and turned into 0, so callers always get a
            // number.
            ExceptionHandlerServer.handleWithLogOnly(e, "theoretical weight of product " + productID);
            return 0;
        }
    }

    /** The product with its weighing category and theoretical weight; null when not found or on error. */
    public Product loadWeighingCategoryTheoreticalWeightByProductId(long productID) {
        try {
            // Loads the full product through getProducts, so every FIELDS column is set, not only
            // the weighing category and weight.
            List<Product> l = getProducts("P.PRODUCT_ID = ?", productID);
            return l.isEmpty() ? null : l.get(0);
        } catch (ServerArchipelException e) {
            // Errors are logged with the product ID and turned into null, the same result as a
            // product that does not exist.
            ExceptionHandlerServer.handleWithLogOnly(e, "weighing category of product " + productID);
            return null;
        }
    }

    /** The type of merchandise of the contract product's product. */
    public int getTypeOfMerchandiseForContractProduct(long contractProductID) throws ServerArchipelException {
        // 0 when the contract product is missing or has no product.
        return (int) DbUtils.queryLong(0, "select P.TYPEOFMERCHANDISE from PRODUCT P join CONTRACTPRODUCT CP on CP.PRODUCT_ID = P.PRODUCT_ID "
                + "where CP.CONTRACTPRODUCT_ID = ?", contractProductID);
    }

    /** Whether the product has models (products with it as parent). */
    public boolean hasModels(long productID) throws ServerArchipelException {
        // Any product naming this one as parent counts as a model.
        return DbUtils.queryLong(0, "select count(*) from PRODUCT where PARENTPRODUCT_ID = ?", productID) > 0;
    }

    /** Whether no other product's product list entry has the EAN number. */
    public boolean isEANNumberUnique(long productID, long eanNumber) throws ServerArchipelException {
        // Entries of the same product are not counted, so a product may reuse its own EAN number
        // on several of its entries.
        return DbUtils.queryLong(0, "select count(*) from PRODUCTLISTPERCUSTOMER where EANNUMBER = ? and PRODUCT_ID <> ?", eanNumber, productID) == 0;
    }

    /**
     * A NULL column, a missing product or any value other than Y gives false.
     */
    public boolean isRecordPassiveStock(long productID) throws ServerArchipelException {
        return "Y".equals(selectOne("select RECORDPASSIVESTOCK from PRODUCT where PRODUCT_ID = ?", productID));
    }

    /**
     * A NULL column, a missing product or any value other than Y gives false.
     */
    public boolean isUniquePoolItem(long productID) throws ServerArchipelException {
        return "Y".equals(selectOne("select UNIQUEPOOLITEM from PRODUCT where PRODUCT_ID = ?", productID));
    }

    public void loadInformation(Product product) throws ServerArchipelException {
        // Delegates to the one-argument loadInfo.
        loadInfo(product);
    }

    public void loadProductInfo(Connection con, Product product) throws ServerArchipelException {
        loadInfo(product);
    }

    /** The product with its sizes and finishing methods. */
    public Product loadProdSizesAndProdFM(Product product) throws ServerArchipelException {
        // Sizes and finishing methods come from their own persistence delegates, taken from the
        // application context on each call.
        product.setAllProductSizes(Main.getBean(PDProductSize.class).loadAll(product.getID()));
        product.setAllProductFinishingMethods(Main.getBean(PDProductFinishingMethod.class).loadAll(product.getID()));
        return product;
    }

    /** The product, with its sizes and finishing methods when asked. */
    public void loadProductDetails(Product product, boolean withSizesAndFMs, boolean loadProductFinishingMethodCharge) throws ServerArchipelException {
        // The product is loaded first, so values changed in memory are overwritten before sizes
        // and finishing methods are attached.
        loadInfo(product);
        if (withSizesAndFMs) {
            loadProdSizesAndProdFM(product);
        }
    }

    /** The product of the code; null when there is none. */
    public Product loadProdForSearchField(String productCode, boolean searchForNotExisting) throws ServerArchipelException {
        // Exact code match. If several products shared a code, the first in code order would be
        // returned.
        List<Product> l = getProducts("P.CODE = ?", productCode);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The product of the ID, null when there is none. */
    public Product getInfoProduct(long productID) throws ServerArchipelException {
        // Loads the full product with its session-language description, or null when the ID has no
        // row.
        List<Product> l = getProducts("P.PRODUCT_ID = ?", productID);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The supplier of the product, null when it has none. */
    public Supplier getSupplierInfo(long productID) throws ServerArchipelException {
        // -1 is the default when there is no row, and only IDs above 0 produce a supplier.
        long id = DbUtils.queryLong(-1, "select SUPPLIER_ID from PRODUCT where PRODUCT_ID = ?", productID);
        return id > 0 ? new Supplier(id) : null;
    }

    /** The fabric of the product, as code and ID (empty when it has none). */
    public DTOCodeDesc[] getFabricsForProduct(long productID) throws ServerArchipelException {
        // The product has a single FABRIC_ID, so the array holds at most one element: the fabric's
        // ID and code.
        List<DTOCodeDesc> l = new ArrayList<>();
        for (Object[] r : DbUtils.queryRows("select F.FABRIC_ID, F.CODE from FABRIC F join PRODUCT P on P.FABRIC_ID = F.FABRIC_ID where P.PRODUCT_ID = ?", productID)) {
            l.add(new DTOCodeDesc(DbUtils.asLong(r[0]), (String) r[1]));
        }
        return l.toArray(new DTOCodeDesc[0]);
    }

    /** The products of the customer's product list billed by method 1 without a maximum rent per week. */
    public List<Product> getProductsWithNoRentBM1CPWMax(long customerID) throws ServerArchipelException {
        // A NULL BM1RENTCPWMAX counts as 0, meaning no maximum.
        return getProducts("P.PRODUCT_ID in (select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and BILLINGMETHOD = 1 "
                + "and coalesce(BM1RENTCPWMAX, 0) = 0)", customerID);
    }

    /**
     * The products of the customer's product list: only active ones when asked (null: all), of the
     * allowed types of merchandise (all when none), only unique pool items when asked.
     */
    private List<Product> plpcProducts(long customerID, Boolean onlyActive, List<?> types, boolean onlyUniquePool, String extra, Object... extraValues)
            throws ServerArchipelException {
        // The customer ID is bound first, followed by the extra condition's values, matching their
        // place in the statement.
        List<Object> values = new ArrayList<>();
        values.add(customerID);
        for (Object v : extraValues)
            values.add(v);
        // The extra condition is spliced into the product list subselect right after CUSTOMER_ID =
        // ?, so its columns are those of PRODUCTLISTPERCUSTOMER. Extra "BILLINGMETHOD = ?" gives
        // "... where CUSTOMER_ID = ? and BILLINGMETHOD = ?)" with the customer ID and billing
        // method as values. The product conditions follow outside the subselect.
        return getProducts(PLPC_PRODUCTS.replace("CUSTOMER_ID = ?", "CUSTOMER_ID = ?" + (extra == null ? "" : " and " + extra))
                + (onlyActive != null && onlyActive ? " and P.ACTIVE = 'Y'" : "")
                + (types == null || types.isEmpty() ? "" : " and P.TYPEOFMERCHANDISE in (" + typesIn(types) + ")")
                + (onlyUniquePool ? " and P.UNIQUEPOOLITEM = 'Y'" : ""), values.toArray());
    }

    public List<Product> getProductListPerCustomer(long customerID, long businessUnitID, boolean onlyActive, boolean checkInvoiceBU,
            List<Integer> allowedTypesOfMerchandise) throws ServerArchipelException {
        // The rent unit condition is added only when checkInvoiceBU is set and the unit ID is
        // above 0. Entries without a rent unit match as well.
        return checkInvoiceBU && businessUnitID > 0
                ? plpcProducts(customerID, onlyActive, allowedTypesOfMerchandise, false, "(RENTBUSINESSUNIT_ID is null or RENTBUSINESSUNIT_ID = ?)", businessUnitID)
                : plpcProducts(customerID, onlyActive, allowedTypesOfMerchandise, false, null);
    }

    /** The products of the customer's product list (counted clean when asked: CLEANCOUNT 'Y'). */
    public List<Product> getProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, boolean onlyActive,
            boolean checkCleanCount, Date deliveryDate) throws ServerArchipelException {
        // checkCleanCount adds CLEANCOUNT = 'Y' on the product list entry.
        return plpcProducts(customerID, onlyActive, null, false, checkCleanCount ? "CLEANCOUNT = 'Y'" : null);
    }

    public List<Product> getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, List<Integer> allowedMerchandizeTypes,
            boolean uniquePoolProducts) throws ServerArchipelException {
        // A null onlyActive applies no ACTIVE condition, and uniquePoolProducts keeps only unique
        // pool items.
        return plpcProducts(customerID, onlyActive, allowedMerchandizeTypes, uniquePoolProducts, null);
    }

    /** As the others, the active products being P.ACTIVE when activeProducts is "Y" (all otherwise). */
    public List<Product> getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, List<Integer> allowedMerchandizeTypes,
            String activeProducts) throws ServerArchipelException {
        // The active filter applies when activeProducts is Y or onlyActive is true; a null
        // onlyActive with any other string applies none.
        return plpcProducts(customerID, "Y".equals(activeProducts) || (onlyActive != null && onlyActive), allowedMerchandizeTypes, false, null);
    }

    /** The products of the customer's product list processed (and internally processed, when > 0) by the business units of its activities. */
    public List<Product> getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, List<Integer> allowedMerchandizeTypes,
            boolean activeProducts, boolean isCalledFromORS, long processingBuID, long internalBuID) throws ServerArchipelException {
        // Either flag switches the active filter on.
        List<Product> products = plpcProducts(customerID, (onlyActive != null && onlyActive) || activeProducts, allowedMerchandizeTypes, false, null);
        if (processingBuID > 0) {
            // Each product costs two lookups. A product is removed when its processing unit is
            // missing or differs from processingBuID, or, with internalBuID above 0, when its
            // internal unit is missing or differs. Processing 12 with internal 0 keeps every
            // product processed by 12. A failed lookup also removes the product.
            products.removeIf(p -> {
                try {
                    BusinessUnit bu = getProcessBusinessUnit(customerID, p.getID());
                    BusinessUnit internal = getActivityBusinessUnit("INTERNALPROCESSINGBU_ID", customerID, p.getID());
                    return bu == null || bu.getID() != processingBuID || (internalBuID > 0 && (internal == null || internal.getID() != internalBuID));
                } catch (ServerArchipelException e) {
                    return true;
                }
            });
        }
        return products;
    }

    /** Linen (1) and garments (2) of the customer's product list: pool items or uniquely coded, counted clean, for sales only, as asked. */
    public List<Product> getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount,
            boolean includeInactive, int filterForSalesOnly) throws ServerArchipelException {
        // codeUniquely picks uniquely coded entries (Y) or all others, NULL included, and
        // filterForSalesOnly 1 adds BILLINGMETHOD = 4. All of these conditions go inside the
        // product list subselect.
        String extra = (codeUniquely ? "CODEUNIQUELY = 'Y'" : "(CODEUNIQUELY is null or CODEUNIQUELY <> 'Y')") + (onlyCleanCount ? " and CLEANCOUNT = 'Y'" : "")
                + (filterForSalesOnly == 1 ? " and BILLINGMETHOD = 4" : "");
        List<Integer> types = new ArrayList<>();
        types.add(1);
        types.add(2);
        // Types 1 and 2 only; poolItem keeps only unique pool items, and includeInactive false
        // keeps only active products.
        return plpcProducts(customerID, !includeInactive, types, poolItem, extra);
    }

    public List<Product> getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount,
            int filterForSalesOnly) throws ServerArchipelException {
        // Delegates with includeInactive false, so only active products are returned.
        return getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount, false, filterForSalesOnly);
    }

    public List<Product> getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitID,
            long internalBusinessUnitID, long distributionPointID, Date date) throws ServerArchipelException {
        List<Integer> types = new ArrayList<>();
        types.add(1);
        types.add(2);
        // Active products of types 1 and 2, filtered by processing and internal unit through the
        // product list variant with that filter.
        return getProductListPerCustomer(customerID, -1, true, types, true, false, processingBusinessUnitID, internalBusinessUnitID);
    }

    public List<Product> getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID, int filterForSalesOnly) throws ServerArchipelException {
        // Entries not coded uniquely, without pool or clean count restrictions, active products
        // only.
        return getGarmentsAndNonGarmentsPerCustomer(customerID, false, false, false, false, filterForSalesOnly);
    }

    public List<Product> getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID, boolean includeInactive, int filterForSalesOnly)
            throws ServerArchipelException {
        // Entries not coded uniquely, without pool or clean count restrictions; includeInactive
        // decides whether inactive products are kept.
        return getGarmentsAndNonGarmentsPerCustomer(customerID, false, false, false, includeInactive, filterForSalesOnly);
    }

    /** The garments (2) of the customer's product list of the billing method. */
    public List<Product> getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod) throws ServerArchipelException {
        // A null active switch returns active and inactive garments alike.
        return plpcProducts(customerID, null, List.of(2), false, "BILLINGMETHOD = ?", billingMethod);
    }

    /** As above, without the entries converted into a contract product when asked. */
    public List<Product> getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod, boolean excludeConvertedPlpc) throws ServerArchipelException {
        // Entries with a NULL CONTRACTPRODUCT_ID are those not converted, and the billing method
        // is bound after the customer ID.
        return plpcProducts(customerID, null, List.of(2), false, "BILLINGMETHOD = ?" + (excludeConvertedPlpc ? " and CONTRACTPRODUCT_ID is null" : ""), billingMethod);
    }

    public List<Product> getMerchandiseGarmentsPerCustomerMinimalInfo(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException {
        // Garments of the customer's list regardless of billing method, optionally leaving out
        // converted entries.
        return plpcProducts(customerID, null, List.of(2), false, excludeConvertedPlpc ? "CONTRACTPRODUCT_ID is null" : null);
    }

    /** The garments of the customer's product list that may be replaced (ALLOWTOREPLACE 'Y'). */
    public List<Product> getMerchandiseGarmentsPerCustomerForReplacement(long customerID) throws ServerArchipelException {
        // Only active garments whose entry allows replacement.
        return plpcProducts(customerID, true, List.of(2), false, "ALLOWTOREPLACE = 'Y'");
    }

    /** The products of the customer's product list of the type of merchandise, for the web. */
    public List<Product> getAllCustomerProductsForWeb(long customerID, int typeOfMerchandise, WebLanguagesDTO languages) throws ServerArchipelException {
        // Active products of the one type given, as a single-element type list.
        return plpcProducts(customerID, true, List.of(typeOfMerchandise), false, null);
    }

    /** The products of the customer's product list for the distribution point (all its active products). */
    public List<Product> getAllProductsPerDistributionPoint(long customerID, long distributionPointID, long departmentID, Date deliveryDate, boolean onlySER,
            boolean isORPack, boolean isFromDV) throws ServerArchipelException {
        // The customer's active products, with no type or entry condition.
        return plpcProducts(customerID, true, null, false, null);
    }

    public List<Product> getAllProductsTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
        // Same list and order as getCollection with the same criteria.
        return getCollection(sc);
    }

    public List<ProductModificationGroup> loadAllModificationGroups(long productID) throws ServerArchipelException {
        // Calls the two-argument form with loadDetails false.
        return loadAllModificationGroups(productID, false);
    }

    /** The modification groups of the product in sequence, with code and description in the session's language. */
    public List<ProductModificationGroup> loadAllModificationGroups(long productID, boolean loadDetails) throws ServerArchipelException {
        // The description subselect takes the session language as the first placeholder and the
        // product ID as the second. Groups come in sequence number order.
        List<ProductModificationGroup> result = new ArrayList<>();
        for (Object[] r : DbUtils.queryRows("select MG.MODIFICATIONGROUP_ID, MG.CODE, PMG.SEQUENCENUMBER, (select D.DESCRIPTION from MODIFICATIONGROUP_DESC D "
                + "where D.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID and D.LANGUAGE_ID = ?) from PRODUCTMODIFICATIONGROUP PMG join MODIFICATIONGROUP MG "
                + "on MG.MODIFICATIONGROUP_ID = PMG.MODIFICATIONGROUP_ID where PMG.PRODUCT_ID = ? order by PMG.SEQUENCENUMBER",
                getSession().getCurrentLanguage().getID(), productID)) {
            ProductModificationGroup pmg = new ProductModificationGroup(DbUtils.asLong(r[0]));
            pmg.setCode((String) r[1]);
            // The sequence number is narrowed to short.
            pmg.setSequenceNumber((short) DbUtils.asLong(r[2]));
            pmg.setDescription((String) r[3]);
            // The product ID is set from the argument, since the query does not return it.
            pmg.setProductID(productID);
            result.add(pmg);
        }
        return result;
    }

    /** The active garments (type of merchandise 2) that the contract does not hold yet. */
    public List<Product> getAvailableMerchandiseGarmentsForContract(long contractID, int contractGarmentRentSpecification) throws ServerArchipelException {
        // The "PRODUCT_ID is not null" in the subselect matters: with NOT IN, a single NULL in the
        // list makes the condition unknown for every product, and nothing would be returned.
        return getProducts("P.TYPEOFMERCHANDISE = 2 and P.ACTIVE = 'Y' and P.PRODUCT_ID not in (select PRODUCT_ID from CONTRACTPRODUCT "
                + "where CONTRACT_ID = ? and PRODUCT_ID is not null)", contractID);
    }

    /**
     * Gives one row per product size of active products. Its only placeholder, the language in the
     * description subselect, comes before any added condition. The text ends with a space, so
     * conditions starting with "and" can follow directly.
     */
    private static final String BUNDLE_ROWS = "select P.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, P.PACK, SD.SIZEDEFINITION_ID, SD.CODE SDCODE, "
            + "(select DESCRIPTION from PRODUCT_DESC where PRODUCT_ID = P.PRODUCT_ID and LANGUAGE_ID = ?) DESCRIPTION "
            + "from PRODUCT P join PRODUCTSIZE PS on PS.PRODUCT_ID = P.PRODUCT_ID join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID "
            + "where P.ACTIVE = 'Y' ";

    /**
     * Bundle products, one row per product size, of the select (BUNDLE_ROWS and its conditions),
     * paged by the criteria's begin and end row (all rows on the first page).
     */
    private ArrayList<BundleProduct> getBundleRows(SelectionCriteria sc, String sqlStatement, List<Object> values) throws ServerArchipelException {
        // Runs on the transaction's connection and closes only its own statement and result set.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<BundleProduct> al = new ArrayList<>();
        try {
            obvatia.bl.customer.Language language = getSession().getCurrentLanguage();
            // The language ID is put at the front of the caller's list, changing it in place,
            // because its placeholder sits in the select list ahead of the caller's conditions.
            values.add(0, language.getID());
            // Without criteria there is neither a criteria condition nor paging.
            String sqlWhere = sc == null ? null : getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement + " and " + sqlWhere;
            sqlStatement = sqlStatement + " order by P.CODE, PS.SEQUENCENUMBER";
            // With criteria that are not a count select, the rows are wrapped in a ROWNUM window.
            // The inner select keeps rows up to an upper bound and the outer one keeps rows from a
            // lower bound, so a page of 20 starting at row 21 returns rows 21 to 40.
            boolean paged = sc != null && !isCountSelect(sc);
            if (paged)
                sqlStatement = "select * from (select X.*, ROWNUM RN from (" + sqlStatement + ") X where ROWNUM <= ?) where RN >= ?";
            stmt = con.prepareStatement(sqlStatement);
            // Binding follows the statement: the language and caller values first, then the
            // criteria variables from the next index, then the paging bounds, which are the last
            // placeholders.
            int index = 1;
            for (Object v : values)
                stmt.setObject(index++, v);
            if (sqlWhere != null)
                doBindVariables(index, stmt, sc);
            if (paged)
                doBindRowLoadVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row becomes its own BundleProduct with a single size. A product with three
                // sizes gives three objects with the same ID, which only getAllBundleProducts with
                // distinct merges.
                BundleProduct product = new BundleProduct(rs.getLong(1));
                product.setCode(rs.getString(2));
                product.setShortDescription(rs.getString(3));
                product.setPack("Y".equals(rs.getString(4)));
                obvatia.bl.product.ProductSize size = new obvatia.bl.product.ProductSize(rs.getLong(5));
                size.setCode(rs.getString(6));
                // The size points back to the product object of the same row.
                size.setProduct(product);
                product.addProductSize(size);
                product.setDescription(rs.getString(7));
                // The description is added as a description object for the session language, as in
                // getCollection.
                product.addDescription(new DescriptionObject('U', language, rs.getString(7)));
                al.add(product);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The active products with their sizes, of the product (when > 0) and short description (when given, as a pattern). */
    public ArrayList dynamicGetBundleProductsCollection(SelectionCriteria sc, long productID, String shortDesc) throws ServerArchipelException {
        List<Object> values = new ArrayList<>();
        String sql = BUNDLE_ROWS;
        // Conditions are appended in the order their values are added, after the language that
        // getBundleRows puts in front.
        if (productID > 0) {
            sql = sql + "and P.PRODUCT_ID = ? ";
            values.add(productID);
        }
        if (shortDesc != null && !shortDesc.isEmpty()) {
            // The short description is matched without regard to case, and the caller's text is
            // used as the pattern as given, wildcards included.
            sql = sql + "and upper(P.SHORTDESCRIPTION) like upper(?) ";
            values.add(shortDesc);
        }
        return getBundleRows(sc, sql, values);
    }

    /** The active products and sizes of the customer's product list. */
    public ArrayList dynamicGetBundleProductsCollectionForCustomer(SelectionCriteria sc, long customerID) throws ServerArchipelException {
        List<Object> values = new ArrayList<>();
        // The customer ID is the only caller value. The exists test keeps only sizes that the
        // customer's product list holds for that product.
        values.add(customerID);
        return getBundleRows(sc, BUNDLE_ROWS + "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? "
                + "and PLPC.PRODUCT_ID = P.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID)", values);
    }

    /**
     * The active products and sizes (BUNDLE_ROWS) that unique bundles are made of (of the customer's
     * bundles when customerID > 0), of the product (when > 0) and short description (when given, as
     * a pattern); with distinct, one product per product holding all its sizes.
     */
    public List<BundleProduct> getAllBundleProducts(long customerID, long productID, String shortDesc, boolean distinct) throws ServerArchipelException {
        List<Object> values = new ArrayList<>();
        // The exists test keeps product sizes that appear in a unique bundle, only the customer's
        // bundles when customerID is above 0. The closing bracket comes after the optional
        // customer condition.
        String sql = BUNDLE_ROWS + "and exists (select 1 from UNIQUEBUNDLE UB where UB.PRODUCT_LINK_ID = P.PRODUCT_ID "
                + "and UB.SIZEDEFINITION_LINK_ID = PS.SIZEDEFINITION_ID" + (customerID > 0 ? " and UB.CUSTOMER_LINK_ID = ?) " : ") ");
        // The customer value comes first among the caller's values, because its placeholder is in
        // the exists test ahead of the other conditions.
        if (customerID > 0)
            values.add(customerID);
        if (productID > 0) {
            sql = sql + "and P.PRODUCT_ID = ? ";
            values.add(productID);
        }
        if (shortDesc != null && !shortDesc.isEmpty()) {
            sql = sql + "and upper(P.SHORTDESCRIPTION) like upper(?) ";
            values.add(shortDesc);
        }
        // No criteria are passed, so there is no paging and all rows are returned.
        List<BundleProduct> rows = getBundleRows(null, sql, values);
        if (!distinct)
            return rows;
        // A LinkedHashMap keeps the first row of each product in code and sequence order, and
        // later rows of the same product add their size to it. Rows 7/S, 7/M and 8/L give product
        // 7 with S and M, and product 8 with L.
        Map<Long, BundleProduct> perProduct = new java.util.LinkedHashMap<>();
        for (BundleProduct row : rows) {
            // putIfAbsent returns the product already stored, or null when this row is the first
            // of its product.
            BundleProduct product = perProduct.putIfAbsent(row.getID(), row);
            if (product != null && row.getAllProductSizes() != null)
                row.getAllProductSizes().forEach(product::addProductSize);
        }
        return new ArrayList<>(perProduct.values());
    }

    /**
     * The shared start of the select: seven columns, with the language in a subselect. It ends in
     * a comma, so each caller appends a quantity expression as the eighth column and then its own
     * from clause.
     */
    private static final String BUNDLE_DTO = "select P.PRODUCT_ID, P.CODE, (select DESCRIPTION from PRODUCT_DESC where PRODUCT_ID = P.PRODUCT_ID and LANGUAGE_ID = ?), "
            + "SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE, ";

    /** Bundle product DTOs of the rows (BUNDLE_DTO columns: product, description, size, finishing method, quantity). */
    private List<BundleProductDTO> bundleDTOs(String sqlStatement, Object... values) throws ServerArchipelException {
        // The language goes first, because its placeholder precedes the caller's.
        Object[] all = new Object[values.length + 1];
        all[0] = getSession().getCurrentLanguage().getID();
        System.arraycopy(values, 0, all, 1, values.length);
        List<BundleProductDTO> l = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows(sqlStatement, all)) {
            BundleProductDTO dto = new BundleProductDTO();
            // Left-joined IDs may be NULL and become 0; a NULL quantity also becomes 0.
            dto.setProductID(row[0] == null ? 0 : ((Number) row[0]).longValue());
            dto.setProductCode((String) row[1]);
            dto.setProductDescription((String) row[2]);
            dto.setSizeDefinitionID(row[3] == null ? 0 : ((Number) row[3]).longValue());
            dto.setSizeDefinitionCode((String) row[4]);
            dto.setFinishingMethodID(row[5] == null ? 0 : ((Number) row[5]).longValue());
            dto.setFinishingMethodCode((String) row[6]);
            dto.setQuantity(row[7] == null ? 0 : ((Number) row[7]).intValue());
            l.add(dto);
        }
        return l;
    }

    /** The products, sizes and finishing methods of the distribution point's product list, with the customer's bundle size. */
    public List<BundleProductDTO> getProductsForConsumptionPoint(long distributionPointID) throws ServerArchipelException {
        // The quantity is the customer entry's custom bundle size: 0 when it is unset or when the
        // distribution point line has no customer entry.
        return bundleDTOs(BUNDLE_DTO + "coalesce(PLPC.CUSTOMBUNDLESIZE, 0) from PRODUCTLISTPERDISTRIBPOINT PLDP join PRODUCT P on P.PRODUCT_ID = PLDP.PRODUCT_ID "
                + "left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PLDP.SIZEDEFINITION_ID left join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PLDP.FINISHINGMETHOD_ID "
                + "left join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLDP.PRODUCTLISTPERCUSTOMER_ID "
                + "where PLDP.DISTRIBUTIONPOINT_ID = ? order by P.CODE, SD.CODE", distributionPointID);
    }

    /** The quantities of the bundles in the container, per product, size and finishing method. */
    public List<BundleProductDTO> getBundleProductsQuantitiesForContainer(long containerID) throws ServerArchipelException {
        // Sums the bundle quantities in the container per product, size and finishing method,
        // ordered by product and size code.
        return bundleDTOs(BUNDLE_DTO + "sum(UB.QUANTITY) from CONTAINERCONTENTBUNDLE CCB join UNIQUEBUNDLE UB on UB.UNIQUEBUNDLE_ID = CCB.UNIQUEBUNDLE_ID "
                + "join PRODUCT P on P.PRODUCT_ID = UB.PRODUCT_LINK_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = UB.SIZEDEFINITION_LINK_ID "
                + "left join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = UB.FINISHINGMETHOD_ID where CCB.CONTAINER_ID = ? "
                + "group by P.PRODUCT_ID, P.CODE, SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE order by P.CODE, SD.CODE", containerID);
    }

    /** The products, sizes and finishing methods of the customer's product list, or of the general pool (unique pool items) without a customer (-1). */
    public List<BundleProductDTO> getBundleProductsForCustomerOrGeneralPool(long customerID) throws ServerArchipelException {
        // A customer ID of 0 or less selects the general pool, whose statement has no placeholder
        // beyond the language. Each product there takes its lowest finishing method ID and the
        // size's packing amount.
        if (customerID <= 0)
            return bundleDTOs(BUNDLE_DTO + "coalesce(PS.PACKINGAMOUNT, 0) from PRODUCT P join PRODUCTSIZE PS on PS.PRODUCT_ID = P.PRODUCT_ID "
                    + "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID left join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = "
                    + "(select min(FINISHINGMETHOD_ID) from PRODUCTFINISHINGMETHOD where PRODUCT_ID = P.PRODUCT_ID) "
                    + "where P.UNIQUEPOOLITEM = 'Y' and P.ACTIVE = 'Y' order by P.CODE, PS.SEQUENCENUMBER");
        // Only entries without an inactive date, or with one later than today, count; the quantity
        // is the custom bundle size.
        return bundleDTOs(BUNDLE_DTO + "coalesce(PLPC.CUSTOMBUNDLESIZE, 0) from PRODUCTLISTPERCUSTOMER PLPC join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID "
                + "left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID left join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID "
                + "where PLPC.CUSTOMER_ID = ? and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > CURRENT_DATE) order by P.CODE, SD.CODE", customerID);
    }

	/** True when the product has a quantity on a stock room location or a unique item lying in one. */
	public boolean existItemsInStock(long productID) throws ServerArchipelException {
		// The unique item count runs only when no non-unique quantity was found.
		return DbUtils.queryLong(0, "select count(*) from STOCKQUANTITY sq join STOCKRESERVATIONPERGRADE srpg on srpg.STOCKRESERVATIONPERGRADE_ID = sq.STOCKRESERVATIONPERGRADE_ID "
				+ "join STOCKDEFINITIONPERITEM sdpi on sdpi.STOCKDEFINITIONPERITEM_ID = srpg.STOCKDEFINITIONPERITEM_ID where sdpi.PRODUCT_LINK_ID = ? and sq.QTYNONUNIQUE > 0", productID) > 0
				|| DbUtils.queryLong(0, "select count(*) from UNIQUEITEM ui join UNIQUEITEMFIXEDINFO uif on uif.UNIQUEITEM_ID = ui.UNIQUEITEM_ID "
						+ "where ui.PRODUCT_ID = ? and uif.STOCKROOMLOCATION_ID is not null", productID) > 0;
	}

    /** The products of the customer's product list named in the search criteria. */
    public List<Product> getProductListPerCustomer(obvatia.dto.product.DTOProductSearchCriteria criteria) throws ServerArchipelException {
        // Only the customer ID of the criteria is used for the selection.
        return getProducts("P.PRODUCT_ID in (select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?)", criteria.getCustomerID());
    }

    /** The products of the sizes of the aggregated supplier product. */
    public List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProductID) throws ServerArchipelException {
        // A product with several sizes in the aggregated supplier product appears once.
        return getProducts("P.PRODUCT_ID in (select PRODUCT_ID from AGGSUPPLIERPRODUCTSIZE where AGGSUPPLIERPRODUCT_ID = ?)", aggSupplierProductID);
    }

    /** The products of the sizes of the aggregated supplier products of the supplier model. */
    public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelID) throws ServerArchipelException {
        // Links products to the supplier model through its aggregated supplier products and their
        // sizes.
        return getProducts("P.PRODUCT_ID in (select S.PRODUCT_ID from AGGSUPPLIERPRODUCTSIZE S join AGGSUPPLIERPRODUCT A on A.AGGSUPPLIERPRODUCT_ID = S.AGGSUPPLIERPRODUCT_ID "
                + "where A.SUPPLIERMODEL_ID = ?)", supplierModelID);
    }

    /** The product of the aggregated supplier product size. */
    public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProductSizeID) throws ServerArchipelException {
        // At most the one product of that aggregated supplier product size.
        return getProducts("P.PRODUCT_ID in (select PRODUCT_ID from AGGSUPPLIERPRODUCTSIZE where AGGSUPPLIERPRODUCTSIZE_ID = ?)", aggSupplierProductSizeID);
    }

    /** Whether the product is scanned as clean room batch pairs. */
    public boolean isProductScanCleanroomPair(long productID) throws ServerArchipelException {
        // A NULL column, a missing product or any value other than Y gives false.
        return "Y".equals(selectOne("select CLEANROOMBATCHPAIRSCAN from PRODUCT where PRODUCT_ID = ?", productID));
    }

    /** The default grade of sold garments: the new-garment quality grade of the highest priority, or null. */
    public obvatia.bl.garment.QualityGrade getGetDefaultSalesGrade(long productID) throws ServerArchipelException {
        // Ordered by PRIORITY ascending, so the first row is the new-garment grade with the lowest
        // PRIORITY value.
        List<Object[]> rows = DbUtils.queryRows("select QUALITYGRADE_ID, CODE, DEFECTITEM, NEWGARMENT, PRIORITY from QUALITYGRADE where NEWGARMENT = 'Y' order by PRIORITY");
        if (rows.isEmpty())
            return null;
        Object[] row = rows.get(0);
        obvatia.bl.garment.QualityGrade grade = new obvatia.bl.garment.QualityGrade(((Number) row[0]).longValue());
        grade.setCode((String) row[1]);
        grade.setDefectItem("Y".equals(row[2]));
        // Only NEWGARMENT Y rows are selected, so the flag is set true without reading that
        // column.
        grade.setNewGarment(true);
        grade.setPriority(row[4] == null ? 0 : ((Number) row[4]).intValue());
        return grade;
    }

    /** The products of the packing family, of the criteria. */
    public List<obvatia.bl.product.LinkedProductDTO> getProductsPerPackingFamily(SelectionCriteria sc, long packingFamilyID) throws ServerArchipelException {
        List<obvatia.bl.product.LinkedProductDTO> l = new ArrayList<>();
        for (Product p : getCollection(sc)) {
            // Filtering by packing family happens in memory on the criteria list, and products
            // without a family are skipped.
            if (p.getPackingFamily() == null || p.getPackingFamily().getID() != packingFamilyID)
                continue;
            obvatia.bl.product.LinkedProductDTO dto = new obvatia.bl.product.LinkedProductDTO();
            dto.setProductID(p.getID());
            dto.setCode(p.getCode());
            dto.setDescription(p.getDescription());
            l.add(dto);
        }
        return l;
    }

    /**
     * A format template: the two %s take SQL expressions for product and size, so the test can be
     * tied to outer columns or given a placeholder.
     */
    private static final String IN_STOCK = "exists (select 1 from UNIQUEITEM UI where UI.PRODUCT_ID = %s and UI.SIZEDEFINITION_ID = %s and UI.ACTIVESTOCKLOCATION_ID is not null)";

    /** The active products of the product group that have the size (and items of it in stock, when asked), as substitutes. */
    public List<obvatia.bl.product.SubstituteProduct> getAllSubstituteProducts(long productGroupID, long sizeID, boolean onlyStock) throws ServerArchipelException {
        List<obvatia.bl.product.SubstituteProduct> l = new ArrayList<>();
        // With onlyStock, the size is passed as "?" into the template, adding a third placeholder,
        // so sizeID is bound twice. Without it, two values are bound.
        for (Product p : getProducts("P.PRODUCTGROUP_ID = ? and P.ACTIVE = 'Y' and P.PRODUCT_ID in (select PRODUCT_ID from PRODUCTSIZE where SIZEDEFINITION_ID = ?)"
                + (onlyStock ? " and " + String.format(IN_STOCK, "P.PRODUCT_ID", "?") : ""), onlyStock ? new Object[] { productGroupID, sizeID, sizeID }
                        : new Object[] { productGroupID, sizeID })) {
            obvatia.bl.product.SubstituteProduct sp = new obvatia.bl.product.SubstituteProduct(p.getID());
            sp.setProduct(p);
            l.add(sp);
        }
        return l;
    }

    /** The other sizes of the product (with items in stock, when asked), as substitutes. */
    public List<obvatia.bl.product.SubstituteSize> getAllSubstituteSizes(long productID, long sizeID, boolean onlyAvailableStock) throws ServerArchipelException {
        List<obvatia.bl.product.SubstituteSize> l = new ArrayList<>();
        // Here the template gets the outer PS columns, so no extra value is bound. The size asked
        // for is excluded, and sizes come in sequence order.
        for (Object[] row : DbUtils.queryRows("select SD.SIZEDEFINITION_ID, SD.CODE from PRODUCTSIZE PS join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID "
                + "where PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID <> ?" + (onlyAvailableStock ? " and " + String.format(IN_STOCK, "PS.PRODUCT_ID", "PS.SIZEDEFINITION_ID") : "")
                + " order by PS.SEQUENCENUMBER", productID, sizeID)) {
            long id = ((Number) row[0]).longValue();
            obvatia.bl.product.SizeDefinition size = new obvatia.bl.product.SizeDefinition(id);
            size.setCode((String) row[1]);
            obvatia.bl.product.SubstituteSize ss = new obvatia.bl.product.SubstituteSize(id);
            ss.setSize(size);
            l.add(ss);
        }
        return l;
    }

    /** The number of customer tax definitions of the product whose tax group is set and differs from the new one. */
    public long getNoOfCustGDefTaxChangedForProduct(long productID, long newTaxID) throws ServerArchipelException {
        // Entries with a NULL tax group are not counted. Groups 3, 5 and NULL with new group 5
        // give 1.
        return DbUtils.queryLong(0, "select count(*) from CUSTOMERPRODUCTTOGDEF where PRODUCT_ID = ? and TAXGROUP_ID is not null and TAXGROUP_ID <> ?", productID, newTaxID);
    }

    /** Whether a product of the work order lines is put up in bulk (PUTUPTYPE above 1). */
    public boolean isProductPutUpTypeBulk(List<Long> workOrderLines) throws ServerArchipelException {
        // One query per line, stopping at the first bulk one; an empty list gives false, and a
        // NULL put up type counts as 0.
        for (Long workOrderLineID : workOrderLines) {
            if (DbUtils.queryLong(0, "select count(*) from WORKORDERLINE WOL join PRODUCT P on P.PRODUCT_ID = WOL.PRODUCT_LINK_ID where WOL.WORKORDERLINE_ID = ? and nvl(P.PUTUPTYPE, 0) > 1",
                    workOrderLineID) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the delivery variations of the period, summed per product and size (the star size
     * when none), of the product group and product code ranges (unless all), as lines of the
     * separator; returns the number of products written.
     */
    public long writeExportWeekly(java.io.OutputStreamWriter osw, obvatia.util.ProxyCallbackProgressListener pl, java.util.Date minDate, java.util.Date maxDate,
            String minProductGroup, String maxProductGroup, boolean allProductGroups, String minProduct, String maxProduct, boolean allProducts,
            long sizeStarID, String separator, String message) throws ServerArchipelException, java.io.IOException {
        // The values follow the placeholders: the star size in the join's coalesce comes first,
        // then the date range.
        List<Object> values = new ArrayList<>();
        values.add(sizeStarID);
        values.add(new Date(minDate.getTime()));
        values.add(new Date(maxDate.getTime()));
        // Lines without a size are counted under the star size.
        String sql = "select P.CODE, SD.CODE, sum(DV.AMOUNT) from DELIVERYVARIATIONS DV join PRODUCT P on P.PRODUCT_ID = DV.PRODUCT_ID "
                + "join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = coalesce(DV.SIZEDEFINITION_ID, ?) "
                + "where DV.DELIVERYDATE between ? and ?";
        // Each range adds two placeholders after the dates, and its two values go on in the same
        // order.
        if (!allProductGroups) {
            sql = sql + " and PG.CODE between ? and ?";
            values.add(minProductGroup);
            values.add(maxProductGroup);
        }
        if (!allProducts) {
            sql = sql + " and P.CODE between ? and ?";
            values.add(minProduct);
            values.add(maxProduct);
        }
        // Rows come ordered by product code, so a change of code marks a new product. Rows A/S,
        // A/M and B/star count 2.
        long products = 0;
        String previous = null;
        for (Object[] row : DbUtils.queryRows(sql + " group by P.CODE, SD.CODE order by P.CODE, SD.CODE", values.toArray())) {
            if (!row[0].equals(previous)) {
                products++;
                previous = (String) row[0];
                // The listener, when there is one, gets the message and the current product code
                // once per product.
                if (pl != null)
                    pl.setMessage(message + " " + previous);
            }
            // Each line holds the product code, size code and summed amount joined by the
            // separator, ending in CR LF; a NULL sum writes 0.
            osw.write(row[0] + separator + row[1] + separator + (row[2] == null ? 0 : ((Number) row[2]).longValue()) + "\r\n");
        }
        // The writer is flushed but left open for the caller.
        osw.flush();
        return products;
    }

    /**
     * The products of the product list of the customer (of all customers unless customerSelection
     * is 1) active on the start date, of the type of merchandise (when > 0), for product conversion.
     */
    public List<Product> refreshProductsForConversion(long customerID, int customerSelection, Date startDate, int productCategory) throws ServerArchipelException {
        // customerSelection 1 restricts to the given customer. Entries must be active on the start
        // date: DATEACTIVE on or before it and DATEINACTIVE after it. A productCategory of 0 or
        // less allows every type. Each switch is bound twice to fill its "? <> 1 or ..." style
        // condition.
        return getProducts("P.PRODUCT_ID in (select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where (? <> 1 or CUSTOMER_ID = ?) "
                + "and (DATEACTIVE is null or DATEACTIVE <= ?) and (DATEINACTIVE is null or DATEINACTIVE > ?)) and (? <= 0 or P.TYPEOFMERCHANDISE = ?)",
                customerSelection, customerID, startDate, startDate, productCategory, productCategory);
    }

    /** The emblem templates of the product's product list lines (of the customer when customerSelection is 1). */
    public List<obvatia.dto.customer.DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(long customerID, long productID,
            int customerSelection) throws ServerArchipelException {
        List<obvatia.dto.customer.DTOPlpcEmblemTemplateInfo> l = new ArrayList<>();
        // customerSelection 1 limits the lines to the customer; otherwise every customer's lines
        // of the product count. Templates come in code order.
        for (Object[] row : DbUtils.queryRows("select ET.EMBLEMTEMPLATE_ID, ET.CODE, ET.DESCRIPTION from EMBLEMTEMPLATE ET where ET.EMBLEMTEMPLATE_ID in "
                + "(select EMBLEMTEMPLATE_ID from PRODUCTLISTPERCUSTOMER where PRODUCT_ID = ? and (? <> 1 or CUSTOMER_ID = ?)) order by ET.CODE",
                productID, customerSelection, customerID)) {
            obvatia.dto.customer.DTOPlpcEmblemTemplateInfo info = new obvatia.dto.customer.DTOPlpcEmblemTemplateInfo();
            info.setEmblemTemplateID(((Number) row[0]).longValue());
            info.setCode((String) row[1]);
            info.setDescription((String) row[2]);
            l.add(info);
        }
        return l;
    }

    /**
     * Converts the product and size into the other in the product lists of the customers (those
     * written for the job run when customers were selected) and their distribution points; a test
     * run changes nothing. Whether there was a line to convert.
     */
    public boolean convertProduct(long fromProductID, long fromSizeID, long intoProductID, long intoSizeID, long buID, boolean includePriceLists,
            boolean testRun, long logJobPartID, boolean isCustomerSelected, long jobRunID) throws ServerArchipelException {
        // With selected customers, the job run's customer table limits every statement, and the
        // job run ID is appended as the last value.
        String customers = isCustomerSelected ? " and CUSTOMER_ID in (select CUSTOMER_ID from PRODUCTCONVERSIONWIZARDCUST where JOBRUN_ID = ?)" : "";
        List<Object> values = new ArrayList<>(List.of(fromProductID, fromSizeID));
        if (isCustomerSelected)
            values.add(jobRunID);
        // Counting first gives the result of a test run without changing any row.
        long lines = DbUtils.queryLong(0, "select count(*) from PRODUCTLISTPERCUSTOMER where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?" + customers, values.toArray());
        // A test run or zero lines returns here: a test run with three matching lines returns true
        // and updates nothing.
        if (testRun || lines == 0)
            return lines > 0;
        // The target product and size are put in front, so the values read into product, into
        // size, from product, from size and optionally the job run. That is the placeholder order
        // of both updates.
        values.add(0, intoSizeID);
        values.add(0, intoProductID);
        // Distribution point lines with the old product and size are moved first, limited to lines
        // of the selected customers' entries when customers were selected.
        DbUtils.update("update PRODUCTLISTPERDISTRIBPOINT set PRODUCT_ID = ?, SIZEDEFINITION_ID = ? where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
                + "and PRODUCTLISTPERCUSTOMER_ID in (select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where 0 = 0" + customers + ")",
                values.toArray());
        // Then the customer product list lines themselves are moved to the new product and size.
        DbUtils.update("update PRODUCTLISTPERCUSTOMER set PRODUCT_ID = ?, SIZEDEFINITION_ID = ? where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?" + customers, values.toArray());
        return true;
    }

    /**
     * LOT_RECEIVED and LOT_USED return the same six columns (product, lot, size, time, quantity,
     * reference as text), so one reader handles both. A business unit of 0 or less disables the
     * unit condition, and a NULL received quantity counts as 1.
     */
    private static final String LOT_RECEIVED = "select RH.PRODUCT_ID, RH.LOTNUMBER, RH.SIZEDEFINITION_ID, RH.RECEPTIONTIMESTAMP, nvl(RH.QUANTITY, 1), to_char(RH.PURCHASEORDERNUMBER)"
            + " from RECEIVEINSTOCKHISTORY RH left join STOCKROOMLOCATION SL on SL.STOCKROOMLOCATION_ID = RH.STOCKROOMLOCATION_ID left join STOCKROOM SR on SR.STOCKROOM_ID = SL.STOCKROOM_ID"
            + " where RH.PRODUCT_ID = ? and RH.LOTNUMBER is not null and (? <= 0 or SR.MANAGEDBYBU_ID = ?)";
    /**
     * A use counts QTYNONUNIQUE when it is above 0, otherwise 1 for a unique item, and its
     * reference is the unique item ID.
     */
    private static final String LOT_USED = "select C.PRODUCT_ID, C.LOTNUMBER, C.SIZEDEFINITION_ID, C.TIMESTAMP, case when nvl(C.QTYNONUNIQUE, 0) > 0 then C.QTYNONUNIQUE else 1 end, to_char(C.UNIQUEITEM_ID)"
            + " from UNIQUEORPACKCONTENTS C left join UNIQUEORPACK OP on OP.UNIQUEITEM_ID = C.UNIQUEITEM_ID"
            + " where C.PRODUCT_ID = ? and C.LOTNUMBER is not null and (? <= 0 or OP.PRODUCEDBYBU_ID = ?)";

    /** The lot numbers of the product (starting with lotNumber, when given) with the quantities received in stock and used in OR packs; only those with some left when showOnlyAvailable. */
    public List<obvatia.dto.ors.DTOProductLotNumber> getCollectionForProductLotNumber(long productID, String lotNumber, boolean showOnlyAvailable, long businessUnitID)
            throws ServerArchipelException {
        // A TreeMap keyed by lot number returns the lots in lot number order and merges both
        // passes per lot.
        Map<String, obvatia.dto.ors.DTOProductLotNumber> lots = new java.util.TreeMap<>();
        // Pass 0 sums receptions and pass 1 sums uses, each query taking the prefix as a LIKE
        // pattern after the product and unit values.
        for (int used = 0; used < 2; used++) {
            // A null lotNumber gives the pattern "%" alone, which matches every lot; % or _ in the
            // prefix act as wildcards.
            String prefix = lotNumber == null ? "" : lotNumber.trim();
            for (Object[] r : DbUtils.queryRows((used == 0 ? LOT_RECEIVED : LOT_USED) + " and " + (used == 0 ? "RH" : "C") + ".LOTNUMBER like ?",
                    productID, businessUnitID, businessUnitID, prefix + "%")) {
                obvatia.dto.ors.DTOProductLotNumber lot = lots.computeIfAbsent((String) r[1], k -> new obvatia.dto.ors.DTOProductLotNumber());
                lot.setProductID(productID);
                lot.setLotNumber((String) r[1]);
                // Quantities add up per lot across all rows of that lot, whatever their size.
                long qty = ((Number) r[4]).longValue();
                if (used == 0) {
                    lot.setReceivedQuantity(lot.getReceivedQuantity() + qty);
                } else {
                    lot.setUsedQuantity(lot.getUsedQuantity() + qty);
                }
            }
        }
        List<obvatia.dto.ors.DTOProductLotNumber> result = new ArrayList<>();
        for (obvatia.dto.ors.DTOProductLotNumber lot : lots.values()) {
            // Received 10 and used 3 keeps the lot. A lot that was only used, with 0 received, is
            // dropped when showOnlyAvailable is set.
            if (!showOnlyAvailable || lot.getReceivedQuantity() > lot.getUsedQuantity()) {
                result.add(lot);
            }
        }
        return result;
    }

    /** The receptions in stock (receivedOrUsed 1) or the uses in OR packs (otherwise) of the product's lot number, of the size when > 0, oldest first. */
    public List<obvatia.dto.ors.DTOProductLotNumberDetails> getCollectionForProductLotNumberDetails(long businessUnitID, long productID, String lotNumber,
            long sizeDefinitionID, int receivedOrUsed) throws ServerArchipelException {
        // Any value other than 1 selects uses.
        boolean received = receivedOrUsed == 1;
        String alias = received ? "RH" : "C";
        List<obvatia.dto.ors.DTOProductLotNumberDetails> result = new ArrayList<>();
        // "order by 4" sorts by the timestamp column. The size condition is skipped when
        // sizeDefinitionID is 0 or less.
        for (Object[] r : DbUtils.queryRows((received ? LOT_RECEIVED : LOT_USED) + " and " + alias + ".LOTNUMBER = ? and (? <= 0 or " + alias + ".SIZEDEFINITION_ID = ?) order by 4",
                productID, businessUnitID, businessUnitID, lotNumber, sizeDefinitionID, sizeDefinitionID)) {
            obvatia.dto.ors.DTOProductLotNumberDetails d = new obvatia.dto.ors.DTOProductLotNumberDetails();
            // -1 stands for a row without a size.
            d.setSizeDefinitionID(r[2] == null ? -1 : ((Number) r[2]).longValue());
            // The size code is fetched with one extra query per row that has a size.
            d.setSizeCode(r[2] == null ? null : DbUtils.queryRows("select CODE from SIZEDEFINITION where SIZEDEFINITION_ID = ?", r[2]).stream().map(x -> (String) x[0]).findFirst().orElse(null));
            // The timestamp column is converted to a Timestamp through java.util.Date.
            d.setTimestamp(r[3] == null ? null : new Timestamp(((java.util.Date) r[3]).getTime()));
            d.setQuantity(((Number) r[4]).longValue());
            d.setReference((String) r[5]);
            result.add(d);
        }
        return result;
    }

    /**
     * Whether the order form report run has parameters and the customer has active product list
     * lines (of the distribution point, when > 0) to print.
     */
    public boolean hasRecordsToPrintingOrderFormReport(long reportParamRunID, long customerID, long distributionPointID) throws ServerArchipelException {
        // The product list count runs only when the report run has parameters. A distribution
        // point of 0 or less drops its condition, and entries must have no inactive date or one
        // later than today.
        return DbUtils.queryLong(0, "select count(*) from REPORTPARAM where REPORTRUN_ID = ?", reportParamRunID) > 0
                && DbUtils.queryLong(0, "select count(*) from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? "
                        + "and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > CURRENT_DATE) and (? <= 0 or exists (select 1 from PRODUCTLISTPERDISTRIBPOINT PLDP "
                        + "where PLDP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and PLDP.DISTRIBUTIONPOINT_ID = ?))",
                        customerID, distributionPointID, distributionPointID) > 0;
    }

    /** The product's treatment check scheme when it is active (ACTIVE = 'Y'), else null. */
    public obvatia.bl.ors.TreatmentCheckScheme getActiveTreatmentCheckScheme(long productID) throws ServerArchipelException {
        // 0 is the default when there is no product or the scheme is not active, and it gives
        // null.
        long id = DbUtils.queryLong(0, "select TCS.TREATMENTCHECKSCHEME_ID from PRODUCT P join TREATMENTCHECKSCHEME TCS on TCS.TREATMENTCHECKSCHEME_ID = P.TREATMENTCHECKSCHEME_ID"
                + " where P.PRODUCT_ID = ? and TCS.ACTIVE = 'Y'", productID);
        return id > 0 ? new obvatia.bl.ors.TreatmentCheckScheme(id) : null;
    }

    /** The product's ORPACKCONTENTSALLOWED value (0 when not set). */
    public int getORPackContentsAllowed(long productID) throws ServerArchipelException {
        // 0 for a missing product, with the long result narrowed to int.
        return (int) DbUtils.queryLong(0, "select ORPACKCONTENTSALLOWED from PRODUCT where PRODUCT_ID = ?", productID);
    }

    /**
     * The turnover groups of a product are those of its product group (PRODUCTGROUP's
     * *TURNOVERGROUP_ID columns), so the product's group is stored.
     */
    public void updateTurnOverGroupsForProduct(Product product) throws ServerArchipelException {
        // Only PRODUCTGROUP_ID is written, and a product without a group binds null.
        DbUtils.update("update PRODUCT set PRODUCTGROUP_ID = ? where PRODUCT_ID = ?",
                product.getProductGroup() == null ? null : product.getProductGroup().getID(), product.getID());
    }
}
