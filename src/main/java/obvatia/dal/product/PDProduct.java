package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.plant.BusinessUnit;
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

    private static final String FIELDS = "P.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, P.LEGACYPRODUCTCODE, P.PRODUCTGROUP_ID, P.SUPPLIER_ID, "
            + "P.COLOR_ID, P.FABRIC_ID, P.WASHINGPROCESS_ID, P.WEIGHINGCATEGORY_ID, P.REGISTRATIONUNIT_ID, P.PACKINGFAMILY_ID, "
            + "P.PARENTPRODUCT_ID, P.TYPEOFMERCHANDISE, P.PACKTYPE, P.PUTUPTYPE, P.PACKINGSEQUENCE, P.MAXCARTQTY, P.MAXWASHES, "
            + "P.MAXIMUMNUMBEROFREPAIRS, P.FULFILLMENTGROUP, P.THEORETICALWEIGHT, P.VOLUMEUNITS, P.ACTIVE, P.PACK, P.UNIQUEPOOLITEM, "
            + "P.RECORDPASSIVESTOCK, P.SYSTEMUSER_ID, P.TIMESTAMP";

    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDProduct(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        CREATE = "insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, LEGACYPRODUCTCODE, PRODUCTGROUP_ID, SUPPLIER_ID, COLOR_ID, FABRIC_ID, "
                + "WASHINGPROCESS_ID, WEIGHINGCATEGORY_ID, REGISTRATIONUNIT_ID, PACKINGFAMILY_ID, PARENTPRODUCT_ID, TYPEOFMERCHANDISE, PACKTYPE, "
                + "PUTUPTYPE, PACKINGSEQUENCE, MAXCARTQTY, MAXWASHES, MAXIMUMNUMBEROFREPAIRS, FULFILLMENTGROUP, THEORETICALWEIGHT, VOLUMEUNITS, "
                + "ACTIVE, PACK, UNIQUEPOOLITEM, RECORDPASSIVESTOCK, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update PRODUCT set CODE = ?, SHORTDESCRIPTION = ?, LEGACYPRODUCTCODE = ?, PRODUCTGROUP_ID = ?, SUPPLIER_ID = ?, COLOR_ID = ?, "
                + "FABRIC_ID = ?, WASHINGPROCESS_ID = ?, WEIGHINGCATEGORY_ID = ?, REGISTRATIONUNIT_ID = ?, PACKINGFAMILY_ID = ?, "
                + "PARENTPRODUCT_ID = ?, TYPEOFMERCHANDISE = ?, PACKTYPE = ?, PUTUPTYPE = ?, PACKINGSEQUENCE = ?, MAXCARTQTY = ?, "
                + "MAXWASHES = ?, MAXIMUMNUMBEROFREPAIRS = ?, FULFILLMENTGROUP = ?, THEORETICALWEIGHT = ?, VOLUMEUNITS = ?, ACTIVE = ?, "
                + "PACK = ?, UNIQUEPOOLITEM = ?, RECORDPASSIVESTOCK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?";
        LOAD = "select " + FIELDS + " from PRODUCT P where P.PRODUCT_ID = ?";
        REMOVE = "delete from PRODUCT where PRODUCT_ID = ?";
        TABLENAME = "PRODUCT";
        TABLENAME_ID = "PRODUCT_ID";
    }

    @PostConstruct
    public void postConstruct() {
        pdDescriptionObject.initialize("PRODUCT_DESC");
    }

    private static void setID(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) stmt.setNull(index, Types.NUMERIC);
        else stmt.setLong(index, po.getID());
    }

    /** Binds CODE to TIMESTAMP, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, Product product, long sysUserID, int index) throws SQLException {
        stmt.setString(index++, product.getCode());
        stmt.setString(index++, product.getShortDescription());
        stmt.setString(index++, product.getLegacyProductCode());
        setID(stmt, index++, product.getProductGroup());
        setID(stmt, index++, product.getSupplier());
        setID(stmt, index++, product.getColor());
        setID(stmt, index++, product.getFabric());
        setID(stmt, index++, product.getWashingProcess());
        setID(stmt, index++, product.getWeighingCategory());
        setID(stmt, index++, product.getRegistrationUnit());
        setID(stmt, index++, product.getPackingFamily());
        setID(stmt, index++, product.getParentProduct());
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
        stmt.setString(index++, product.isActive() ? "Y" : "N");
        stmt.setString(index++, product.isPack() ? "Y" : "N");
        stmt.setString(index++, product.isUniquePoolItem() ? "Y" : "N");
        stmt.setString(index++, product.isRecordPassiveStock() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, Product product, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "PRODUCT");
        stmt.setLong(1, id);
        bind(stmt, product, sysUserID, 2);
        stmt.execute();
        pdDescriptionObject.storeDescriptions(id, sysUserID, product.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Product product, long sysUserID) throws Exception {
        int index = bind(stmt, product, sysUserID, 1);
        stmt.setLong(index, product.getID());
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
        pdDescriptionObject.storeDescriptions(product.getID(), sysUserID, product.getAllDescriptions());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Product product) throws Exception {
        stmt.setLong(1, product.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);
            read(rs, product);
            product.setAllDescriptions(pdDescriptionObject.loadDescriptions(product.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of FIELDS (after the ID) into the product. */
    private static void read(ResultSet rs, Product product) throws SQLException {
        int index = 2;
        product.setCode(rs.getString(index++));
        product.setShortDescription(rs.getString(index++));
        product.setLegacyProductCode(rs.getString(index++));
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
        product.setActive("Y".equals(rs.getString(index++)));
        product.setPack("Y".equals(rs.getString(index++)));
        product.setUniquePoolItem("Y".equals(rs.getString(index++)));
        product.setRecordPassiveStock("Y".equals(rs.getString(index++)));
        product.setSystemUserID(rs.getLong(index++));
        product.setTimestamp(rs.getTimestamp(index++));
    }

    /** The products of the criteria, each with its description in the session's language. */
    @Override
    public List<Product> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Product> al = new ArrayList<>();
        try {
            long languageID = getSession().getCurrentLanguage().getID();
            String sqlStatement = "select " + FIELDS + ", " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + " DESCRIPTION from PRODUCT P where 0=0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement + "and " + sqlWhere;
            stmt = con.prepareStatement(sqlStatement + " order by P.CODE");
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                read(rs, product);
                product.setDescription(rs.getString(30));
                product.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), product.getDescription()));
                al.add(product);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The first row's first column of the query, or null. */
    private Object selectOne(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            return rs.next() ? rs.getObject(1) : null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /** The ID of the parent product, 0 when the product has none. */
    public long getParentProductId(long productID) throws ServerArchipelException {
        Object id = selectOne("select PARENTPRODUCT_ID from PRODUCT where PRODUCT_ID = ?", productID);
        return id == null ? 0 : ((Number) id).longValue();
    }

    /** The type of merchandise of the product, 0 when there is no such product. */
    public int getTypeOfMerchandise(long productID) throws ServerArchipelException {
        Object type = selectOne("select TYPEOFMERCHANDISE from PRODUCT where PRODUCT_ID = ?", productID);
        return type == null ? 0 : ((Number) type).intValue();
    }

    /** The description of the product in the session's language, or null. */
    public String getProductDescriptionForProduct(long productID) throws ServerArchipelException {
        return (String) selectOne("select DESCRIPTION from PRODUCT_DESC where PRODUCT_ID = ? and LANGUAGE_ID = ?",
                productID, getSession().getCurrentLanguage().getID());
    }

    /** The business unit of a column of the customer's activity for the product's group, or null. */
    private BusinessUnit getActivityBusinessUnit(String column, long customerID, long productID) throws ServerArchipelException {
        // The column name is one of the fixed CUSTOMERACTIVITIES columns chosen below, never input.
        Object id = selectOne("select CA." + column + " from CUSTOMERACTIVITIES CA join PRODUCTGROUP PG on PG.ACTIVITY_ID = CA.ACTIVITY_ID "
                + "join PRODUCT P on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID where CA.CUSTOMER_ID = ? and P.PRODUCT_ID = ?", customerID, productID);
        return id == null ? null : new BusinessUnit(((Number) id).longValue());
    }

    /** The business unit that invoices the product to the customer, or null. */
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID) throws ServerArchipelException {
        return getActivityBusinessUnit("INVOICEBUSINESSUNIT_ID", customerID, productID);
    }

    /**
     * The business unit that invoices the product to the customer; with internal calculation, the
     * internal processing business unit of the activity when it has one.
     */
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean internalCalculation) throws ServerArchipelException {
        if (internalCalculation) {
            BusinessUnit internal = getActivityBusinessUnit("INTERNALPROCESSINGBU_ID", customerID, productID);
            if (internal != null)
                return internal;
        }
        return getInvoiceBusinessUnit(customerID, productID);
    }

    /** The business unit that processes the product for the customer, or null. */
    public BusinessUnit getProcessBusinessUnit(long customerID, long productID) throws ServerArchipelException {
        return getActivityBusinessUnit("PROCESSBUSINESSUNIT_ID", customerID, productID);
    }

    /**
     * The internal business unit that processes the product for the customer, when the
     * activity's processing business unit is the one given; otherwise null.
     */
    public BusinessUnit getInternalProcessingBusinessUnitForProduct(long processingBusinessUnitID, long customerID, long productID) throws ServerArchipelException {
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
        Date today = Date.valueOf(LocalDate.now());
        // The table name is one of the callers' fixed names; the values are bound.
        return selectOne("select 1 from " + tableName + " where PRODUCT_ID = ? and (FINISHINGMETHOD_ID = ? or ? = -1) "
                + "and (SIZEDEFINITION_ID = ? or ? = -1) and (DATEINACTIVE is null or DATEINACTIVE > ?)",
                productID, finishingMethodID, finishingMethodID, sizeDefinitionID, sizeDefinitionID, today) != null;
    }

    /** Loads the pack type of the product into it, and returns it. */
    public Product loadPackType(Product product) throws ServerArchipelException {
        Object packType = selectOne("select PACKTYPE from PRODUCT where PRODUCT_ID = ?", product.getID());
        product.setPackType(packType == null ? 0 : ((Number) packType).intValue());
        return product;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        switch (property) {
            case "code": return "P.CODE";
            case "active": return "P.ACTIVE";
            case "productGroup": return "P.PRODUCTGROUP_ID";
            case "supplier": return "P.SUPPLIER_ID";
            case "typeOfMerchandise": return "P.TYPEOFMERCHANDISE";
            default: return null;
        }
    }
}
