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

    /** The products of the where clause (on P), each with its description in the session's language. */
    private List<Product> getProducts(String where, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Product> al = new ArrayList<>();
        try {
            long languageID = getSession().getCurrentLanguage().getID();
            stmt = con.prepareStatement("select " + FIELDS + ", " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + " DESCRIPTION from PRODUCT P where " + where + " order by P.CODE");
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                read(rs, product);
                product.setDescription(rs.getString(30));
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
        return getInvoiceBusinessUnit(customerID, productID, checkInternalBU);
    }

    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean excludeFilter, boolean checkInternalBU, boolean unused)
            throws ServerArchipelException {
        return getInvoiceBusinessUnit(customerID, productID, checkInternalBU);
    }

    /** The products (or models) of the criteria; with a business unit (> 0), those whose group's activity the unit has. */
    public List<Product> getCollection(SelectionCriteria sc, long buID) throws ServerArchipelException {
        List<Product> all = getCollection(sc);
        if (buID <= 0)
            return all;
        List<Long> ids = DbUtils.queryLongs("select P.PRODUCT_ID from PRODUCT P join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID "
                + "join BUSINESSUNITACTIVITIES BA on BA.ACTIVITY_ID = PG.ACTIVITY_ID where BA.BUSINESSUNIT_ID = ?", buID);
        all.removeIf(p -> !ids.contains(p.getID()));
        return all;
    }

    /** The products of the customer's product list, for its residential items. */
    public List<Product> getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException {
        return getProducts("P.PRODUCT_ID in (select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?)", customerID);
    }

    private static final String PLPC_PRODUCTS = "P.PRODUCT_ID in (select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ?)";

    private static String typesIn(List<?> types) {
        StringBuilder sb = new StringBuilder();
        for (Object t : types) {
            sb.append(sb.length() == 0 ? "" : ", ").append(((Number) t).intValue());
        }
        return sb.toString();
    }

    /** Whether the customer's product list has a product of the allowed types of merchandise (all types when none are given). */
    public boolean existsProductForSearchField(long processedBUID, long customerID, List allowedTypesOfMerchandize) throws ServerArchipelException {
        return DbUtils.queryLong(0, "select count(*) from PRODUCT P where " + PLPC_PRODUCTS
                + (allowedTypesOfMerchandize == null || allowedTypesOfMerchandize.isEmpty() ? "" : " and P.TYPEOFMERCHANDISE in (" + typesIn(allowedTypesOfMerchandize) + ")"),
                customerID) > 0;
    }

    /** The active products of the customer's product list of the allowed types of merchandise. */
    public List<Product> getActivePLPCProducts(long customerID, List<Integer> allowedMerchandiseTypes, Date date, SelectionCriteria sc) throws ServerArchipelException {
        return getProducts(PLPC_PRODUCTS + " and P.ACTIVE = 'Y'"
                + (allowedMerchandiseTypes == null || allowedMerchandiseTypes.isEmpty() ? "" : " and P.TYPEOFMERCHANDISE in (" + typesIn(allowedMerchandiseTypes) + ")"),
                customerID);
    }

    /** The products of the customer's product list (the contents of its cabinets). */
    public List<Product> getAllProductContentForCabinetService(long customerID) throws ServerArchipelException {
        return getProducts(PLPC_PRODUCTS, customerID);
    }

    public List<Product> getAllProductsMinimalInfo(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }

    public List<Product> getAllProductsForTouchScreenSearch(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }

    /** The products of the customer's product list (only active ones when asked). */
    public List<Product> getAllProductsPerCustomerForStock(long businessUnitID, long customerID, boolean onlyActive) throws ServerArchipelException {
        return getProducts(PLPC_PRODUCTS + (onlyActive ? " and P.ACTIVE = 'Y'" : ""), customerID);
    }

    /** The products of the group in the customer's product list. */
    public List<Product> getAllProductsPerProductGroupAndActivePLPC(long productGroupID, long customerID) throws ServerArchipelException {
        return getProducts("P.PRODUCTGROUP_ID = ? and " + PLPC_PRODUCTS, productGroupID, customerID);
    }

    /** The products that a product list entry links to the treatment check scheme. */
    public List<Product> getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeID, SelectionCriteria sc) throws ServerArchipelException {
        return getProducts("P.PRODUCT_ID in (select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where TREATMENTCHECKSCHEME_ID = ?)", treatmentCheckSchemeID);
    }

    /** The products with a standard location in the stock room location. */
    public List<Product> getAllStockRoomProducts(long locationID) throws ServerArchipelException {
        return getProducts("P.PRODUCT_ID in (select PRODUCT_ID from STANDARDLOCATIONPERPRODUCT where STOCKROOMLOCATION_ID = ?)", locationID);
    }

    public boolean existStandardLocations(long productID) throws ServerArchipelException {
        return DbUtils.queryLong(0, "select count(*) from STANDARDLOCATIONPERPRODUCT where PRODUCT_ID = ?", productID) > 0;
    }

    /** The highest numeric legacy product code, 0 when none. */
    public long getMaxLegacyProductCode() throws ServerArchipelException {
        long max = 0;
        for (Object[] r : DbUtils.queryRows("select LEGACYPRODUCTCODE from PRODUCT where LEGACYPRODUCTCODE is not null")) {
            String code = r[0].toString().trim();
            if (code.matches("\\d{1,18}")) {
                max = Math.max(max, Long.parseLong(code));
            }
        }
        return max;
    }

    public int getPackingSequence(long productID) throws ServerArchipelException {
        return (int) DbUtils.queryLong(0, "select PACKINGSEQUENCE from PRODUCT where PRODUCT_ID = ?", productID);
    }

    /** The packing sequence of each product of the packing note lines. */
    public Map<Long, Integer> getPackingSequencesFromPNLs(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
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
        BusinessUnit bu = getProcessBusinessUnit(customerID, productID);
        return bu != null || !useDefault || defaultBusinessUnitID <= 0 ? bu : new BusinessUnit(defaultBusinessUnitID);
    }

    /** The customer's own code of the product (product list), else the product's code. */
    public String getProductCode(long productID, long customerID) throws ServerArchipelException {
        Object custom = selectOne("select max(CUSTOMCODE) from PRODUCTLISTPERCUSTOMER where PRODUCT_ID = ? and CUSTOMER_ID = ?", productID, customerID);
        return custom != null ? custom.toString() : (String) selectOne("select CODE from PRODUCT where PRODUCT_ID = ?", productID);
    }

    /** The theoretical weight of the product's size, else of the product (0 when unknown or on error). */
    public double getTheoreticalWeightByProductAndSizeDefinition(long productID, long sizeDefinitionID) {
        try {
            Object w = selectOne("select coalesce(PS.THEORETICALWEIGHT, P.THEORETICALWEIGHT) from PRODUCT P left outer join PRODUCTSIZE PS "
                    + "on PS.PRODUCT_ID = P.PRODUCT_ID and PS.SIZEDEFINITION_ID = ? where P.PRODUCT_ID = ?", sizeDefinitionID, productID);
            return w == null ? 0 : ((Number) w).doubleValue();
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "theoretical weight of product " + productID);
            return 0;
        }
    }

    /** The product with its weighing category and theoretical weight; null when not found or on error. */
    public Product loadWeighingCategoryTheoreticalWeightByProductId(long productID) {
        try {
            List<Product> l = getProducts("P.PRODUCT_ID = ?", productID);
            return l.isEmpty() ? null : l.get(0);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "weighing category of product " + productID);
            return null;
        }
    }

    /** The type of merchandise of the contract product's product. */
    public int getTypeOfMerchandiseForContractProduct(long contractProductID) throws ServerArchipelException {
        return (int) DbUtils.queryLong(0, "select P.TYPEOFMERCHANDISE from PRODUCT P join CONTRACTPRODUCT CP on CP.PRODUCT_ID = P.PRODUCT_ID "
                + "where CP.CONTRACTPRODUCT_ID = ?", contractProductID);
    }

    /** Whether the product has models (products with it as parent). */
    public boolean hasModels(long productID) throws ServerArchipelException {
        return DbUtils.queryLong(0, "select count(*) from PRODUCT where PARENTPRODUCT_ID = ?", productID) > 0;
    }

    /** Whether no other product's product list entry has the EAN number. */
    public boolean isEANNumberUnique(long productID, long eanNumber) throws ServerArchipelException {
        return DbUtils.queryLong(0, "select count(*) from PRODUCTLISTPERCUSTOMER where EANNUMBER = ? and PRODUCT_ID <> ?", eanNumber, productID) == 0;
    }

    public boolean isRecordPassiveStock(long productID) throws ServerArchipelException {
        return "Y".equals(selectOne("select RECORDPASSIVESTOCK from PRODUCT where PRODUCT_ID = ?", productID));
    }

    public boolean isUniquePoolItem(long productID) throws ServerArchipelException {
        return "Y".equals(selectOne("select UNIQUEPOOLITEM from PRODUCT where PRODUCT_ID = ?", productID));
    }

    public void loadInformation(Product product) throws ServerArchipelException {
        loadInfo(product);
    }

    public void loadProductInfo(Connection con, Product product) throws ServerArchipelException {
        loadInfo(product);
    }

    /** The product with its sizes and finishing methods. */
    public Product loadProdSizesAndProdFM(Product product) throws ServerArchipelException {
        product.setAllProductSizes(Main.getBean(PDProductSize.class).loadAll(product.getID()));
        product.setAllProductFinishingMethods(Main.getBean(PDProductFinishingMethod.class).loadAll(product.getID()));
        return product;
    }

    /** The product, with its sizes and finishing methods when asked. */
    public void loadProductDetails(Product product, boolean withSizesAndFMs, boolean loadProductFinishingMethodCharge) throws ServerArchipelException {
        loadInfo(product);
        if (withSizesAndFMs) {
            loadProdSizesAndProdFM(product);
        }
    }

    /** The product of the code; null when there is none. */
    public Product loadProdForSearchField(String productCode, boolean searchForNotExisting) throws ServerArchipelException {
        List<Product> l = getProducts("P.CODE = ?", productCode);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The product of the ID, null when there is none. */
    public Product getInfoProduct(long productID) throws ServerArchipelException {
        List<Product> l = getProducts("P.PRODUCT_ID = ?", productID);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The supplier of the product, null when it has none. */
    public Supplier getSupplierInfo(long productID) throws ServerArchipelException {
        long id = DbUtils.queryLong(-1, "select SUPPLIER_ID from PRODUCT where PRODUCT_ID = ?", productID);
        return id > 0 ? new Supplier(id) : null;
    }

    /** The fabric of the product, as code and ID (empty when it has none). */
    public DTOCodeDesc[] getFabricsForProduct(long productID) throws ServerArchipelException {
        List<DTOCodeDesc> l = new ArrayList<>();
        for (Object[] r : DbUtils.queryRows("select F.FABRIC_ID, F.CODE from FABRIC F join PRODUCT P on P.FABRIC_ID = F.FABRIC_ID where P.PRODUCT_ID = ?", productID)) {
            l.add(new DTOCodeDesc(DbUtils.asLong(r[0]), (String) r[1]));
        }
        return l.toArray(new DTOCodeDesc[0]);
    }

    /** The products of the customer's product list billed by method 1 without a maximum rent per week. */
    public List<Product> getProductsWithNoRentBM1CPWMax(long customerID) throws ServerArchipelException {
        return getProducts("P.PRODUCT_ID in (select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and BILLINGMETHOD = 1 "
                + "and coalesce(BM1RENTCPWMAX, 0) = 0)", customerID);
    }

    /**
     * The products of the customer's product list: only active ones when asked (null: all), of the
     * allowed types of merchandise (all when none), only unique pool items when asked.
     */
    private List<Product> plpcProducts(long customerID, Boolean onlyActive, List<?> types, boolean onlyUniquePool, String extra, Object... extraValues)
            throws ServerArchipelException {
        List<Object> values = new ArrayList<>();
        values.add(customerID);
        for (Object v : extraValues)
            values.add(v);
        return getProducts(PLPC_PRODUCTS.replace("CUSTOMER_ID = ?", "CUSTOMER_ID = ?" + (extra == null ? "" : " and " + extra))
                + (onlyActive != null && onlyActive ? " and P.ACTIVE = 'Y'" : "")
                + (types == null || types.isEmpty() ? "" : " and P.TYPEOFMERCHANDISE in (" + typesIn(types) + ")")
                + (onlyUniquePool ? " and P.UNIQUEPOOLITEM = 'Y'" : ""), values.toArray());
    }

    public List<Product> getProductListPerCustomer(long customerID, long businessUnitID, boolean onlyActive, boolean checkInvoiceBU,
            List<Integer> allowedTypesOfMerchandise) throws ServerArchipelException {
        return checkInvoiceBU && businessUnitID > 0
                ? plpcProducts(customerID, onlyActive, allowedTypesOfMerchandise, false, "(RENTBUSINESSUNIT_ID is null or RENTBUSINESSUNIT_ID = ?)", businessUnitID)
                : plpcProducts(customerID, onlyActive, allowedTypesOfMerchandise, false, null);
    }

    /** The products of the customer's product list (counted clean when asked: CLEANCOUNT 'Y'). */
    public List<Product> getProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID, boolean onlyActive,
            boolean checkCleanCount, Date deliveryDate) throws ServerArchipelException {
        return plpcProducts(customerID, onlyActive, null, false, checkCleanCount ? "CLEANCOUNT = 'Y'" : null);
    }

    public List<Product> getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, List<Integer> allowedMerchandizeTypes,
            boolean uniquePoolProducts) throws ServerArchipelException {
        return plpcProducts(customerID, onlyActive, allowedMerchandizeTypes, uniquePoolProducts, null);
    }

    /** As the others, the active products being P.ACTIVE when activeProducts is "Y" (all otherwise). */
    public List<Product> getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, List<Integer> allowedMerchandizeTypes,
            String activeProducts) throws ServerArchipelException {
        return plpcProducts(customerID, "Y".equals(activeProducts) || (onlyActive != null && onlyActive), allowedMerchandizeTypes, false, null);
    }

    /** The products of the customer's product list processed (and internally processed, when > 0) by the business units of its activities. */
    public List<Product> getProductListPerCustomer(long customerID, long businessUnitID, Boolean onlyActive, List<Integer> allowedMerchandizeTypes,
            boolean activeProducts, boolean isCalledFromORS, long processingBuID, long internalBuID) throws ServerArchipelException {
        List<Product> products = plpcProducts(customerID, (onlyActive != null && onlyActive) || activeProducts, allowedMerchandizeTypes, false, null);
        if (processingBuID > 0) {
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
        String extra = (codeUniquely ? "CODEUNIQUELY = 'Y'" : "(CODEUNIQUELY is null or CODEUNIQUELY <> 'Y')") + (onlyCleanCount ? " and CLEANCOUNT = 'Y'" : "")
                + (filterForSalesOnly == 1 ? " and BILLINGMETHOD = 4" : "");
        List<Integer> types = new ArrayList<>();
        types.add(1);
        types.add(2);
        return plpcProducts(customerID, !includeInactive, types, poolItem, extra);
    }

    public List<Product> getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely, boolean onlyCleanCount,
            int filterForSalesOnly) throws ServerArchipelException {
        return getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount, false, filterForSalesOnly);
    }

    public List<Product> getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely, boolean onlyCleanCount, long processingBusinessUnitID,
            long internalBusinessUnitID, long distributionPointID, Date date) throws ServerArchipelException {
        List<Integer> types = new ArrayList<>();
        types.add(1);
        types.add(2);
        return getProductListPerCustomer(customerID, -1, true, types, true, false, processingBusinessUnitID, internalBusinessUnitID);
    }

    public List<Product> getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID, int filterForSalesOnly) throws ServerArchipelException {
        return getGarmentsAndNonGarmentsPerCustomer(customerID, false, false, false, false, filterForSalesOnly);
    }

    public List<Product> getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID, boolean includeInactive, int filterForSalesOnly)
            throws ServerArchipelException {
        return getGarmentsAndNonGarmentsPerCustomer(customerID, false, false, false, includeInactive, filterForSalesOnly);
    }

    /** The garments (2) of the customer's product list of the billing method. */
    public List<Product> getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod) throws ServerArchipelException {
        return plpcProducts(customerID, null, List.of(2), false, "BILLINGMETHOD = ?", billingMethod);
    }

    /** As above, without the entries converted into a contract product when asked. */
    public List<Product> getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod, boolean excludeConvertedPlpc) throws ServerArchipelException {
        return plpcProducts(customerID, null, List.of(2), false, "BILLINGMETHOD = ?" + (excludeConvertedPlpc ? " and CONTRACTPRODUCT_ID is null" : ""), billingMethod);
    }

    public List<Product> getMerchandiseGarmentsPerCustomerMinimalInfo(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException {
        return plpcProducts(customerID, null, List.of(2), false, excludeConvertedPlpc ? "CONTRACTPRODUCT_ID is null" : null);
    }

    /** The garments of the customer's product list that may be replaced (ALLOWTOREPLACE 'Y'). */
    public List<Product> getMerchandiseGarmentsPerCustomerForReplacement(long customerID) throws ServerArchipelException {
        return plpcProducts(customerID, true, List.of(2), false, "ALLOWTOREPLACE = 'Y'");
    }

    /** The products of the customer's product list of the type of merchandise, for the web. */
    public List<Product> getAllCustomerProductsForWeb(long customerID, int typeOfMerchandise, WebLanguagesDTO languages) throws ServerArchipelException {
        return plpcProducts(customerID, true, List.of(typeOfMerchandise), false, null);
    }

    /** The products of the customer's product list for the distribution point (all its active products). */
    public List<Product> getAllProductsPerDistributionPoint(long customerID, long distributionPointID, long departmentID, Date deliveryDate, boolean onlySER,
            boolean isORPack, boolean isFromDV) throws ServerArchipelException {
        return plpcProducts(customerID, true, null, false, null);
    }

    public List<Product> getAllProductsTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {
        return getCollection(sc);
    }

    public List<ProductModificationGroup> loadAllModificationGroups(long productID) throws ServerArchipelException {
        return loadAllModificationGroups(productID, false);
    }

    /** The modification groups of the product in sequence, with code and description in the session's language. */
    public List<ProductModificationGroup> loadAllModificationGroups(long productID, boolean loadDetails) throws ServerArchipelException {
        List<ProductModificationGroup> result = new ArrayList<>();
        for (Object[] r : DbUtils.queryRows("select MG.MODIFICATIONGROUP_ID, MG.CODE, PMG.SEQUENCENUMBER, (select D.DESCRIPTION from MODIFICATIONGROUP_DESC D "
                + "where D.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID and D.LANGUAGE_ID = ?) from PRODUCTMODIFICATIONGROUP PMG join MODIFICATIONGROUP MG "
                + "on MG.MODIFICATIONGROUP_ID = PMG.MODIFICATIONGROUP_ID where PMG.PRODUCT_ID = ? order by PMG.SEQUENCENUMBER",
                getSession().getCurrentLanguage().getID(), productID)) {
            ProductModificationGroup pmg = new ProductModificationGroup(DbUtils.asLong(r[0]));
            pmg.setCode((String) r[1]);
            pmg.setSequenceNumber((short) DbUtils.asLong(r[2]));
            pmg.setDescription((String) r[3]);
            pmg.setProductID(productID);
            result.add(pmg);
        }
        return result;
    }

    /** The active garments (type of merchandise 2) that the contract does not hold yet. */
    public List<Product> getAvailableMerchandiseGarmentsForContract(long contractID, int contractGarmentRentSpecification) throws ServerArchipelException {
        return getProducts("P.TYPEOFMERCHANDISE = 2 and P.ACTIVE = 'Y' and P.PRODUCT_ID not in (select PRODUCT_ID from CONTRACTPRODUCT "
                + "where CONTRACT_ID = ? and PRODUCT_ID is not null)", contractID);
    }
}
