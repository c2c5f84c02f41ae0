/*
 * Stores and reads SizeDefinition objects in SIZEDEFINITION together with their per-language
 * descriptions, which the injected DescriptionObjectPDHelper writes and loads once postConstruct
 * has pointed it at SIZEDEFINITION_DESC. create, store and loadInfo work on statements prepared
 * from the inherited CREATE, STORE and LOAD, share bind for the columns CODE through TIMESTAMP,
 * and share read for turning a row back into an object. The list finders all select FIELDS plus a
 * description subselect in the session's language, so column 8 of every row is the description;
 * most go through getSizes with a condition and its values. A few lookups return single values
 * through selectOne or build other objects from raw rows.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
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
 * Persistence delegate for SIZEDEFINITION rows; descriptions per language live in
 * SIZEDEFINITION_DESC. The size with code '*' stands for "any size".
 */
@Repository
public class PDSizeDefinition extends PersistenceDelegate<SizeDefinition> {

    /**
     * read depends on this column order: the ID first, then the six columns it reads from index 2.
     * Adding a column means changing read and the description index 8 used in the finders.
     */
    private static final String FIELDS = "SD.SIZEDEFINITION_ID, SD.CODE, SD.SIZEBILLINGGROUP_ID, SD.ACTIVE, SD.UNFINISHEDLENGTH, "
            + "SD.SYSTEMUSER_ID, SD.TIMESTAMP";

    /**
     * Set up for SIZEDEFINITION_DESC only in postConstruct, so description reads and writes rely
     * on that having run.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDSizeDefinition(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        CREATE = "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, SIZEBILLINGGROUP_ID, ACTIVE, UNFINISHEDLENGTH, SYSTEMUSER_ID, TIMESTAMP) "
                + "values (?, ?, ?, ?, ?, ?, ?)";
        STORE = "update SIZEDEFINITION set CODE = ?, SIZEBILLINGGROUP_ID = ?, ACTIVE = ?, UNFINISHEDLENGTH = ?, SYSTEMUSER_ID = ?, "
                + "TIMESTAMP = ? where SIZEDEFINITION_ID = ?";
        LOAD = "select " + FIELDS + " from SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = ?";
        REMOVE = "delete from SIZEDEFINITION where SIZEDEFINITION_ID = ?";
        TABLENAME = "SIZEDEFINITION";
        TABLENAME_ID = "SIZEDEFINITION_ID";
    }

    @PostConstruct
    public void postConstruct() {
        // Runs after injection, when the helper field is set; the constructor only keeps the
        // reference.
        pdDescriptionObject.initialize("SIZEDEFINITION_DESC");
    }

    /** Binds CODE to TIMESTAMP, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, SizeDefinition size, long sysUserID, int index) throws SQLException {
        stmt.setString(index++, size.getCode());
        // A size without a billing group is written as NULL rather than an ID, which read turns
        // back into a null group through wasNull.
        if (size.getSizeBillingGroup() == null) stmt.setNull(index++, Types.NUMERIC);
        else stmt.setLong(index++, size.getSizeBillingGroup().getID());
        // Flags are kept as 'Y'/'N' strings; read treats anything other than "Y", including NULL,
        // as false.
        stmt.setString(index++, size.isActive() ? "Y" : "N");
        stmt.setString(index++, size.isUnfinishedLength() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // Six values are bound, so starting at 2 returns 8 and starting at 1 returns 7, the index
        // of the trailing ID in STORE.
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, SizeDefinition size, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "SIZEDEFINITION");
        // CREATE's first placeholder is the ID, so the shared columns start at index 2.
        stmt.setLong(1, id);
        bind(stmt, size, sysUserID, 2);
        stmt.execute();
        // Descriptions are written after the size row, under the same new ID.
        pdDescriptionObject.storeDescriptions(id, sysUserID, size.getAllDescriptions());
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, SizeDefinition size, long sysUserID) throws Exception {
        // bind fills indexes 1 to 6 and returns 7, where STORE expects the ID.
        int index = bind(stmt, size, sysUserID, 1);
        stmt.setLong(index, size.getID());
        // When no row was updated the ID is not in the table, and the exception stops the
        // descriptions from being written.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
        pdDescriptionObject.storeDescriptions(size.getID(), sysUserID, size.getAllDescriptions());
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SizeDefinition size) throws Exception {
        stmt.setLong(1, size.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);
            read(rs, size);
            // Descriptions come in a second step through the helper, after the main row has been
            // read.
            size.setAllDescriptions(pdDescriptionObject.loadDescriptions(size.getID()));
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of FIELDS (after the ID) into the size. */
    private static void read(ResultSet rs, SizeDefinition size) throws SQLException {
        // Index 1 holds the ID, which the caller has already passed to the constructor.
        int index = 2;
        size.setCode(rs.getString(index++));
        long groupID = rs.getLong(index++);
        // getLong gives 0 for SQL NULL, so wasNull is what tells a missing group from a real ID;
        // the group is a new object holding only its ID.
        size.setSizeBillingGroup(rs.wasNull() ? null : new SizeBillingGroup(groupID));
        size.setActive("Y".equals(rs.getString(index++)));
        size.setUnfinishedLength("Y".equals(rs.getString(index++)));
        size.setSystemUserID(rs.getLong(index++));
        size.setTimestamp(rs.getTimestamp(index++));
    }

    /** The sizes of the criteria, each with its description in the session's language. */
    @Override
    public List<SizeDefinition> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<SizeDefinition> al = new ArrayList<>();
        try {
            // The subselect takes the current language ID as a string, and its result becomes
            // column 8, after the seven FIELDS.
            String sqlStatement = "select " + FIELDS + ", "
                    + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()))
                    + " DESCRIPTION from SIZEDEFINITION SD where 0=0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement = sqlStatement + "and " + sqlWhere;
            stmt = con.prepareStatement(sqlStatement + " order by SD.CODE");
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                SizeDefinition size = new SizeDefinition(rs.getLong(1));
                read(rs, size);
                size.setDescription(rs.getString(8));
                // Besides the plain description, the size gets a DescriptionObject for the
                // session's language with the same text; the other finders set only the plain
                // description.
                size.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), size.getDescription()));
                al.add(size);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The first row's column of the query with one string or number parameter, or null. */
    private Object selectOne(String sqlStatement, Object value) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            // setObject lets one helper serve both the string and the number lookups below.
            stmt.setObject(1, value);
            rs = stmt.executeQuery();
            // Only the first column of the first row is read; any further rows are ignored.
            return rs.next() ? rs.getObject(1) : null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when handle returns after a failure.
        return null;
    }

    /** The ID of the size '*' (any size), -1 when there is none. */
    public long getSizeStarID() throws ServerArchipelException {
        Object id = selectOne("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?", "*");
        // Casting to Number rather than Long accepts whichever numeric type the driver returns for
        // the ID column.
        return id == null ? -1 : ((Number) id).longValue();
    }

    /** The code of the size, or null when there is no such size. */
    public String getSizeDefinitionCode(long sizeDefinitionID) throws ServerArchipelException {
        return (String) selectOne("select CODE from SIZEDEFINITION where SIZEDEFINITION_ID = ?", sizeDefinitionID);
    }

    /** The sizes in which the product is made, in the product's sequence, with descriptions in the session's language. */
    public List<SizeDefinition> getSizeDefinitionsForProduct(long productID) {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<SizeDefinition> al = new ArrayList<>();
        try {
            // Unlike the other finders, this one joins PRODUCTSIZE and orders by its
            // SEQUENCENUMBER, so the sizes come in the product's order rather than by code.
            stmt = con.prepareStatement("select " + FIELDS + ", "
                    + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()))
                    + " DESCRIPTION from SIZEDEFINITION SD join PRODUCTSIZE PS on PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
                    + "where PS.PRODUCT_ID = ? order by PS.SEQUENCENUMBER");
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                SizeDefinition size = new SizeDefinition(rs.getLong(1));
                read(rs, size);
                size.setDescription(rs.getString(8));
                al.add(size);
            }
        } catch (Exception e) {
            // Failures go to handleWithLogOnly, and the method declares no checked exception, so
            // callers get whatever rows were read, possibly none.
            ExceptionHandlerServer.handleWithLogOnly(e, null);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps a criteria property to its column under the SD alias that every select here uses;
        // e.g. "code" gives SD.CODE, and any other property gives null.
        switch (property) {
            case "code": return "SD.CODE";
            case "active": return "SD.ACTIVE";
            default: return null;
        }
    }

    /** The sizes of the where clause (on SD), each with its description in the session's language. */
    private List<SizeDefinition> getSizes(String where, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<SizeDefinition> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement("select " + FIELDS + ", "
                    + getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION", String.valueOf(getSession().getCurrentLanguage().getID()))
                    + " DESCRIPTION from SIZEDEFINITION SD where " + where + " order by SD.CODE");
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                SizeDefinition size = new SizeDefinition(rs.getLong(1));
                read(rs, size);
                size.setDescription(rs.getString(8));
                al.add(size);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The sizes of the product in the customer's product list. */
    public List<SizeDefinition> getSizeDefinitionsForNewCOGItem(long customerID, long productID) {
        try {
            return getSizes("SD.SIZEDEFINITION_ID in (select SIZEDEFINITION_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?)", customerID, productID);
        } catch (ServerArchipelException e) {
            // A ServerArchipelException from the lookup yields an empty list instead of reaching
            // the caller.
            return new ArrayList<>();
        }
    }

    /** The sizes of the product billed by method 1 without a maximum rent per week in the customer's product list. */
    public List<SizeDefinition> getSizeDefinitionsWithNoRentBM1CPWMax(long customerID, long productID) throws ServerArchipelException {
        return getSizes("SD.SIZEDEFINITION_ID in (select SIZEDEFINITION_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? "
                + "and BILLINGMETHOD = 1 and coalesce(BM1RENTCPWMAX, 0) = 0)", customerID, productID);
    }

    /** The sizes of the product that have the stock room location as standard location. */
    public List<SizeDefinition> getAllStockRoomSize(long locationID, long productID) throws ServerArchipelException {
        return getSizes("SD.SIZEDEFINITION_ID in (select S.SIZEDEFINITION_ID from STANDARDLOCATIONPERSIZE S join STANDARDLOCATIONPERPRODUCT P "
                + "on P.STANDARDLOCATIONPERPRODUCT_ID = S.STANDARDLOCATIONPERPRODUCT_ID where P.STOCKROOMLOCATION_ID = ? and P.PRODUCT_ID = ?)", locationID, productID);
    }

    /**
     * Limits the result to sizes the product has; the trailing space lets the next "and" join on,
     * and its placeholder takes the product ID as the first value.
     */
    private static final String PRODUCT_SIZES = "SD.SIZEDEFINITION_ID in (select SIZEDEFINITION_ID from PRODUCTSIZE where PRODUCT_ID = ?) ";

    /** The size of the aggregated supplier product size when the product has it, or null. */
    public SizeDefinition getMatchingSizeDefinitionForSupplierProductSize(long productID, long aggSupplierProductSizeID) throws ServerArchipelException {
        List<SizeDefinition> l = getAllSizesForProdSizeAggSupplProdSize(productID, aggSupplierProductSizeID);
        // With several matches, the first in code order is taken, since getSizes sorts by SD.CODE.
        return l.isEmpty() ? null : l.get(0);
    }

    /** The sizes of the product that the aggregated supplier product size has. */
    public List<SizeDefinition> getAllSizesForProdSizeAggSupplProdSize(long productID, long aggSupplierProductSizeID) throws ServerArchipelException {
        // Both conditions must hold: productID binds PRODUCT_SIZES and the second ID binds the
        // subselect.
        return getSizes(PRODUCT_SIZES + "and SD.SIZEDEFINITION_ID in (select SIZEDEFINITION_ID from AGGSUPPLIERPRODUCTSIZE where AGGSUPPLIERPRODUCTSIZE_ID = ?)",
                productID, aggSupplierProductSizeID);
    }

    /** The sizes of the product that the aggregated supplier product has. */
    public List<SizeDefinition> getAllSizesForProdSizeAggSupplProduct(long productID, long aggSupplierProductID) throws ServerArchipelException {
        return getSizes(PRODUCT_SIZES + "and SD.SIZEDEFINITION_ID in (select SIZEDEFINITION_ID from AGGSUPPLIERPRODUCTSIZE where AGGSUPPLIERPRODUCT_ID = ?)",
                productID, aggSupplierProductID);
    }

    /** The sizes of the product that the aggregated supplier products of the supplier model have. */
    public List<SizeDefinition> getAllSizesForProdSizeAggSupplModel(long productID, long supplierModelID) throws ServerArchipelException {
        // Joins through AGGSUPPLIERPRODUCT so that sizes of every aggregated supplier product of
        // the model count.
        return getSizes(PRODUCT_SIZES + "and SD.SIZEDEFINITION_ID in (select S.SIZEDEFINITION_ID from AGGSUPPLIERPRODUCTSIZE S join AGGSUPPLIERPRODUCT A "
                + "on A.AGGSUPPLIERPRODUCT_ID = S.AGGSUPPLIERPRODUCT_ID where A.SUPPLIERMODEL_ID = ?)", productID, supplierModelID);
    }

    /**
     * The size conversions of the product's conversions for the customer; customerField is the
     * PRODUCTCONVERSION column that holds the ID (CUSTOMER_ID or DISTRIBUTIONPOINT_ID).
     */
    public List<obvatia.bl.customer.ProductConversionSize> getAllSizesForConversion(long customerID, String customerField, long productID) throws ServerArchipelException {
        // Only the two known column names ever reach the SQL text; any other value, including
        // null, falls back to CUSTOMER_ID, while "distributionpoint_id" in any case selects
        // DISTRIBUTIONPOINT_ID.
        String column = "DISTRIBUTIONPOINT_ID".equalsIgnoreCase(customerField) ? "DISTRIBUTIONPOINT_ID" : "CUSTOMER_ID";
        List<obvatia.bl.customer.ProductConversionSize> l = new ArrayList<>();
        for (Object[] row : DbUtils.queryRows("select PCS.PRODUCTCONVERSIONSIZE_ID, PCS.PRODUCTCONVERSION_ID, PCS.DESTINATIONSIZEDEFINITION_ID from PRODUCTCONVERSIONSIZE PCS "
                + "join PRODUCTCONVERSION PC on PC.PRODUCTCONVERSION_ID = PCS.PRODUCTCONVERSION_ID where PC." + column + " = ? and PC.SOURCEPRODUCT_ID = ? "
                + "order by PCS.PRODUCTCONVERSIONSIZE_ID", customerID, productID)) {
            // Each row becomes a ProductConversionSize holding only IDs; the linked conversion and
            // destination size are objects with just their ID, or null where the column is NULL.
            obvatia.bl.customer.ProductConversionSize pcs = new obvatia.bl.customer.ProductConversionSize(((Number) row[0]).longValue());
            pcs.setProductConversion(row[1] == null ? null : new obvatia.bl.customer.ProductConversion(((Number) row[1]).longValue()));
            pcs.setDestinationSizeDefinition(row[2] == null ? null : new SizeDefinition(((Number) row[2]).longValue()));
            l.add(pcs);
        }
        return l;
    }
}
