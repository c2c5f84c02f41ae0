/*
 * Maps ProductListPerDistributionPoint objects to rows of PRODUCTLISTPERDISTRIBPOINT and answers
 * the lookups other code needs about a distribution point's product lines. The constructor fills
 * the inherited SQL strings, and create, store and loadInfo bind or read their columns strictly by
 * position, in the same order as those strings. Every read of whole lines goes through selectList
 * or getCollection, which both use readRow, so list and single-line lookups fill objects the same
 * way. Scalar queries go through queryLong or DbUtils. All statements run on the connection
 * returned by Transaction.getConnection(), so they share the caller's transaction.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.POUpdateInfo;
import obvatia.dto.eca.ECACountLineDTO;
import obvatia.dto.product.DTOProductForConsNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ProductListPerDistributionPoint (table PRODUCTLISTPERDISTRIBPOINT). */
@Repository
public class PDProductListPerDistributionPoint extends PersistenceDelegate<ProductListPerDistributionPoint> {

    /**
     * CREATE, LOAD and STORE list the columns in one shared order, and create, store and readRow
     * rely on it by position. Adding or moving a column means changing all three strings and the
     * three index sequences together.
     */
    public PDProductListPerDistributionPoint() {
        this.TABLENAME = "PRODUCTLISTPERDISTRIBPOINT";
        // The 21 parameters map one to one onto the 21 listed columns: the ID first, then the
        // fields alphabetically, then SYSTEMUSER_ID and TIMESTAMP.
        this.CREATE = "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTCIRCINVENTORY, ALLAMOUNTS, CANCELADVANCEPERIOD, CONTRACTPERIOD, COUNTSEQUENCE, DELQTYPREVYEAR, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, FREEQTYFREQUENCY, FREEQTYPERIOD, HOLYDAYUSAGEFACTOR, ORDERINGMETHOD, PLANNEDDELQTYCURRENTYEAR, PLANTDEPARTMENT_ID, PREVYEAR, PRODUCT_ID, PROLONGATIONPERIOD, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(21) + ")";
        this.LOAD = "select PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTCIRCINVENTORY, ALLAMOUNTS, CANCELADVANCEPERIOD, CONTRACTPERIOD, COUNTSEQUENCE, DELQTYPREVYEAR, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, FREEQTYFREQUENCY, FREEQTYPERIOD, HOLYDAYUSAGEFACTOR, ORDERINGMETHOD, PLANNEDDELQTYCURRENTYEAR, PLANTDEPARTMENT_ID, PREVYEAR, PRODUCT_ID, PROLONGATIONPERIOD, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
        // The same 20 non-key columns as CREATE, with the key moved into the where clause, so it
        // binds last, at position 21.
        this.STORE = "update PRODUCTLISTPERDISTRIBPOINT set ADJUSTCIRCINVENTORY = ?, ALLAMOUNTS = ?, CANCELADVANCEPERIOD = ?, CONTRACTPERIOD = ?, COUNTSEQUENCE = ?, DELQTYPREVYEAR = ?, DISTRIBUTIONPOINT_ID = ?, FINISHINGMETHOD_ID = ?, FREEQTYFREQUENCY = ?, FREEQTYPERIOD = ?, HOLYDAYUSAGEFACTOR = ?, ORDERINGMETHOD = ?, PLANNEDDELQTYCURRENTYEAR = ?, PLANTDEPARTMENT_ID = ?, PREVYEAR = ?, PRODUCT_ID = ?, PROLONGATIONPERIOD = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
        this.REMOVE = "delete from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
    }

    /**
     * Inserts one row under a freshly drawn ID, records the given user and the current JVM time,
     * and returns the new ID.
     */
    @Override
    public long create(PreparedStatement stmt, ProductListPerDistributionPoint obj, long sysUserID) throws Exception {
        // The ID is drawn before any binding because it fills parameter 1.
        long id = getTableNextID(Transaction.getConnection(), "PRODUCTLISTPERDISTRIBPOINT");
        int index = 1;
        // index runs from 1 to 21; each setter post-increments it so the next field lands in the
        // next column.
        stmt.setLong(index++, id);
        
        stmt.setInt(index++, obj.getAdjustCircInventory());
        stmt.setString(index++, obj.getAllAmounts());
        stmt.setInt(index++, obj.getCancelAdvancePeriod());
        stmt.setInt(index++, obj.getContractPeriod());
        stmt.setShort(index++, obj.getCountSequence());
        stmt.setInt(index++, obj.getDelQtyPrevYear());
        // Reference fields go through setRef, so an unset reference becomes SQL NULL rather than
        // an exception.
        setRef(stmt, index++, obj.getDistributionPoint());
        setRef(stmt, index++, obj.getFinishingMethod());
        stmt.setInt(index++, obj.getFreeQtyFrequency());
        stmt.setInt(index++, obj.getFreeQtyPeriod());
        stmt.setInt(index++, obj.getHolydayUsageFactor());
        stmt.setByte(index++, obj.getOrderingMethod());
        stmt.setInt(index++, obj.getPlannedDelQtyCurrentYear());
        setRef(stmt, index++, obj.getPlantDepartment());
        stmt.setInt(index++, obj.getPrevYear());
        setRef(stmt, index++, obj.getProduct());
        stmt.setInt(index++, obj.getProlongationPeriod());
        setRef(stmt, index++, obj.getSizeDefinition());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the last parameter (21), so index is not advanced here.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The object gets its ID only after execute succeeds, so a failed insert leaves the
        // object's ID as it was.
        obj.setID(id);
        return id;
    }

    /**
     * Binds the same 20 columns as create, in the same order, followed by the object's ID as the
     * where key at position 21.
     */
    @Override
    public void store(PreparedStatement stmt, ProductListPerDistributionPoint obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setInt(index++, obj.getAdjustCircInventory());
        stmt.setString(index++, obj.getAllAmounts());
        stmt.setInt(index++, obj.getCancelAdvancePeriod());
        stmt.setInt(index++, obj.getContractPeriod());
        stmt.setShort(index++, obj.getCountSequence());
        stmt.setInt(index++, obj.getDelQtyPrevYear());
        setRef(stmt, index++, obj.getDistributionPoint());
        setRef(stmt, index++, obj.getFinishingMethod());
        stmt.setInt(index++, obj.getFreeQtyFrequency());
        stmt.setInt(index++, obj.getFreeQtyPeriod());
        stmt.setInt(index++, obj.getHolydayUsageFactor());
        stmt.setByte(index++, obj.getOrderingMethod());
        stmt.setInt(index++, obj.getPlannedDelQtyCurrentYear());
        setRef(stmt, index++, obj.getPlantDepartment());
        stmt.setInt(index++, obj.getPrevYear());
        setRef(stmt, index++, obj.getProduct());
        stmt.setInt(index++, obj.getProlongationPeriod());
        setRef(stmt, index++, obj.getSizeDefinition());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // This must stay last: STORE's where placeholder follows all 20 set placeholders.
        stmt.setLong(index, obj.getID());
        // Zero updated rows means no row has this ID, which is reported as an SQLException instead
        // of passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    /**
     * Fills the object from the single row whose key is the object's ID, throwing an SQLException
     * when there is none. The statement itself belongs to the caller; only the result set is
     * closed here.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ProductListPerDistributionPoint obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // An empty result is turned into an exception, so a missing row is never returned as a
            // half-filled object.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, ProductListPerDistributionPoint obj) throws SQLException {
            // Positions 1 to 21 follow the LOAD column order; selectList and getCollection select
            // the same list, so this method serves all three.
            obj.setID(rs.getLong(1));
            obj.setAdjustCircInventory(rs.getInt(2));
            obj.setAllAmounts(rs.getString(3));
            obj.setCancelAdvancePeriod(rs.getInt(4));
            obj.setContractPeriod(rs.getInt(5));
            obj.setCountSequence(rs.getShort(6));
            obj.setDelQtyPrevYear(rs.getInt(7));
            // getLong returns 0 for SQL NULL, so wasNull is checked right after each reference
            // column to tell a missing reference from ID 0.
            long distributionPointID = rs.getLong(8);
            // When the column is NULL the setter is not called, so an object passed in with a
            // reference already set keeps it.
            if (!rs.wasNull()) {
                // The reference is built from the ID read here and carries nothing else from this
                // row.
                obj.setDistributionPoint(new DistributionPoint(distributionPointID));
            }
            long finishingMethodID = rs.getLong(9);
            if (!rs.wasNull()) {
                obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
            }
            obj.setFreeQtyFrequency(rs.getInt(10));
            obj.setFreeQtyPeriod(rs.getInt(11));
            obj.setHolydayUsageFactor(rs.getInt(12));
            obj.setOrderingMethod(rs.getByte(13));
            obj.setPlannedDelQtyCurrentYear(rs.getInt(14));
            long plantDepartmentID = rs.getLong(15);
            if (!rs.wasNull()) {
                obj.setPlantDepartment(new PlantDepartment(plantDepartmentID));
            }
            obj.setPrevYear(rs.getInt(16));
            long productID = rs.getLong(17);
            if (!rs.wasNull()) {
                obj.setProduct(new Product(productID));
            }
            obj.setProlongationPeriod(rs.getInt(18));
            long sizeDefinitionID = rs.getLong(19);
            if (!rs.wasNull()) {
                obj.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            }
            // Plain numeric columns read NULL as 0 under JDBC, with no wasNull check.
            obj.setSystemUserID(rs.getLong(20));
            obj.setTimestamp(rs.getTimestamp(21));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ProductListPerDistributionPoint> selectList(String where, Object... values) throws ServerArchipelException {
        // where is appended right after the table name, so it must begin with "where" or be empty.
        // Its placeholders are filled from values in order.
        List<ProductListPerDistributionPoint> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTCIRCINVENTORY, ALLAMOUNTS, CANCELADVANCEPERIOD, CONTRACTPERIOD, COUNTSEQUENCE, DELQTYPREVYEAR, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, FREEQTYFREQUENCY, FREEQTYPERIOD, HOLYDAYUSAGEFACTOR, ORDERINGMETHOD, PLANNEDDELQTYCURRENTYEAR, PLANTDEPARTMENT_ID, PREVYEAR, PRODUCT_ID, PROLONGATIONPERIOD, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERDISTRIBPOINT " + where);
            // JDBC parameters are 1-based, hence i + 1.
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductListPerDistributionPoint obj = new ProductListPerDistributionPoint();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer; the statement and result set are closed in
            // finally either way.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns the lines chosen by the selection criteria, or every line of the table when the
     * criteria are null or produce no where clause.
     */
    public List<ProductListPerDistributionPoint> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria object short-circuits before getSQLWhere is called; a null where clause
        // likewise falls back to selecting every row.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ProductListPerDistributionPoint> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // getSQLWhere yields only the condition, so "where " is prefixed here, unlike the
            // selectList callers.
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTCIRCINVENTORY, ALLAMOUNTS, CANCELADVANCEPERIOD, CONTRACTPERIOD, COUNTSEQUENCE, DELQTYPREVYEAR, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, FREEQTYFREQUENCY, FREEQTYPERIOD, HOLYDAYUSAGEFACTOR, ORDERINGMETHOD, PLANNEDDELQTYCURRENTYEAR, PLANTDEPARTMENT_ID, PREVYEAR, PRODUCT_ID, PROLONGATIONPERIOD, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERDISTRIBPOINT where " + sqlWhere);
            // The criteria bind their own values, matching the placeholders that getSQLWhere
            // produced from the same criteria object.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductListPerDistributionPoint obj = new ProductListPerDistributionPoint();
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

    /**
     * Writes a reference column as the referenced object's ID, or as a NUMERIC NULL when the
     * reference is null.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** The highest count sequence of the distribution point's lines, 0 when it has none. */
    public int getMaxCountSequence(long distributionPointID) throws ServerArchipelException {
        // coalesce makes the aggregate yield one row even with no lines. For example, with no
        // lines the query returns 0 rather than NULL, so queryLong's -1 for no row never applies
        // here.
        return (int) queryLong("select coalesce(max(COUNTSEQUENCE), 0) from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ?", distributionPointID);
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        // -1 is only a no-row sentinel; a row holding SQL NULL comes back as 0, as queryLongs
        // reads it.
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

    /**
     * Key of one line: the distribution point and product must match, while a size or finishing
     * method ID of 0 or less matches any value, NULL included. For example, with sizeID 0 the test
     * "0 <= 0" is true and size is ignored; with sizeID 5 the line needs SIZEDEFINITION_ID = 5.
     */
    private static final String KEY = "DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and (? <= 0 or SIZEDEFINITION_ID = ?) and (? <= 0 or FINISHINGMETHOD_ID = ?)";

    /**
     * Each optional ID appears twice in KEY, once in the wildcard test and once in the comparison,
     * so it is bound twice, in KEY's order.
     */
    private static Object[] key(long distributionPointID, long productID, long sizeID, long finishingMethodID) {
        return new Object[] {distributionPointID, productID, sizeID, sizeID, finishingMethodID, finishingMethodID};
    }

    /**
     * Returns null for no match. With several matches it returns whichever row the query yields
     * first, and for queries without an order by that choice is left to the database.
     */
    private ProductListPerDistributionPoint first(List<ProductListPerDistributionPoint> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private ProductListPerDistributionPoint byID(long plpdpID) throws ServerArchipelException {
        return first(selectList("where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdpID));
    }

    /** The customer's distribution point lines of the product (size, finishing method), of all products without one. */
    public List<ProductListPerDistributionPoint> getAllPLPDP(long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // Here productID is optional as well: a value of 0 or less matches every product. The
        // customer is reached through the point's department, and the seven values fill the
        // placeholders in order, customerID last.
        return selectList("where (? <= 0 or PRODUCT_ID = ?) and (? <= 0 or SIZEDEFINITION_ID = ?) and (? <= 0 or FINISHINGMETHOD_ID = ?) and DISTRIBUTIONPOINT_ID in"
                + " (select dp.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT dp, DEPARTMENT d where d.DEPARTMENT_ID = dp.DEPARTMENT_ID and d.CUSTOMER_ID = ?)"
                + " order by COUNTSEQUENCE", productID, productID, sizeID, sizeID, finishingMethodID, finishingMethodID, customerID);
    }

    /** The count lines of the distribution point's norm stock lines (ordering method 1), in count sequence. */
    public List<ECACountLineDTO> getCountLinesForECA(long distributionPointID, int dayID, int countDay, java.util.Date deliveryDate)
            throws ServerArchipelException {
        List<ECACountLineDTO> result = new ArrayList<>();
        // The inner join on PRODUCT leaves out lines whose product row is missing;
        // WEIGHINGCATEGORY_ID comes from the product.
        for (Object[] row : DbUtils.queryRows("select l.PRODUCTLISTPERDISTRIBPOINT_ID, l.PRODUCT_ID, l.SIZEDEFINITION_ID, l.NORMSTOCKLEVEL, p.WEIGHINGCATEGORY_ID"
                + " from PRODUCTLISTPERDISTRIBPOINT l join PRODUCT p on p.PRODUCT_ID = l.PRODUCT_ID where l.DISTRIBUTIONPOINT_ID = ? and l.ORDERINGMETHOD = 1"
                + " order by l.COUNTSEQUENCE", distributionPointID)) {
            ECACountLineDTO line = new ECACountLineDTO();
            line.setPlpdID(DbUtils.asLong(row[0]));
            line.setProductID(DbUtils.asLong(row[1]));
            // Size, norm stock level and weighing category read as 0 when the column is NULL; the
            // line and product IDs are taken as present.
            line.setSizeDefinitionID(row[2] == null ? 0 : DbUtils.asLong(row[2]));
            line.setNormStockLevel(row[3] == null ? 0 : DbUtils.asLong(row[3]));
            line.setWeighingCategoryID(row[4] == null ? 0 : DbUtils.asLong(row[4]));
            result.add(line);
        }
        return result;
    }

    /** The customer's line of the product (size, finishing method) that does not adjust the circulation inventory, or null. */
    public ProductListPerDistributionPoint getExistingPLPDForInventoryTriggerWithoutAdjustment(long productID, long sizeID, long finishingMethodID,
            long customerID) throws ServerArchipelException {
        // Lines are visited in COUNTSEQUENCE order, so the first qualifying line in that order is
        // returned.
        for (ProductListPerDistributionPoint line : getAllPLPDP(customerID, productID, sizeID, finishingMethodID)) {
            // Any value other than 1 qualifies, including 0, which is also what a NULL column
            // reads as.
            if (line.getAdjustCircInventory() != 1) {
                return line;
            }
        }
        return null;
    }

    /**
     * Same value as getMaxCountSequence, 0 for a point without lines.
     */
    public int getMaxSequenceForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        return getMaxCountSequence(distributionPointID);
    }

    /** The number of standard delivery lines that use the distribution point line. */
    public int getNoOfDependentSDL(long plpdpID) throws ServerArchipelException {
        // Counting by the line's ID tells the caller how many standard delivery lines still point
        // at it.
        return (int) DbUtils.queryLong(0, "select count(*) from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdpID);
    }

    /** The norm stock level of the point's line of the product (size, finishing method), 0 when none. */
    public int getNormStockAmount(long distributionPointID, long productID, long sizeID, long finishingMethodID, int type) throws ServerArchipelException {
        // type of 0 or less ignores the ordering method. Math.max ensures the result is never
        // negative. The eight values follow KEY's order, then type twice for its own wildcard
        // test.
        return (int) Math.max(0, DbUtils.queryLong(0, "select NORMSTOCKLEVEL from PRODUCTLISTPERDISTRIBPOINT where " + KEY + " and (? <= 0 or ORDERINGMETHOD = ?)",
                distributionPointID, productID, sizeID, sizeID, finishingMethodID, finishingMethodID, type, type));
    }

    /**
     * Finds the point's line of the product, with size and finishing method treated as wildcards
     * when 0 or less, or null when none matches.
     */
    public ProductListPerDistributionPoint getPLPD(long distributionPointID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        // key() supplies the six values in KEY's placeholder order; changing KEY means changing
        // key() with it.
        return first(selectList("where " + KEY, key(distributionPointID, productID, sizeID, finishingMethodID)));
    }

    /**
     * Returns the matching line's ID, or -1 when getPLPD finds none.
     */
    public long getPLPDPID(long distributionPointID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        ProductListPerDistributionPoint line = getPLPD(distributionPointID, productID, sizeID, finishingMethodID);
        // Callers must test for -1 here, while getSeqPLPDP_PDA signals no line with 0.
        return line == null ? -1 : line.getID();
    }

    /**
     * Returns the matching line's count sequence, or 0 when there is none.
     */
    public int getSeqPLPDP_PDA(long distributionPointID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
        ProductListPerDistributionPoint line = getPLPD(distributionPointID, productID, sizeID, finishingMethodID);
        return line == null ? 0 : line.getCountSequence();
    }

    /** The distribution point's lines that the criteria select, in count sequence. */
    public List<ProductListPerDistributionPoint> getPLPDCollectionForInventoryTab(SelectionCriteria sc, long distributionPointID)
            throws ServerArchipelException {
        // The criteria query decides which lines qualify, and the point query decides order and
        // scope, so lines of other points chosen by the criteria are dropped.
        List<ProductListPerDistributionPoint> result = new ArrayList<>();
        Set<Long> selected = new HashSet<>();
        // Only IDs are kept from the criteria result; the returned objects come from the second
        // query.
        for (ProductListPerDistributionPoint line : getCollection(sc)) {
            selected.add(line.getID());
        }
        // The set lookup keeps the filter linear in the number of the point's lines.
        for (ProductListPerDistributionPoint line : selectList("where DISTRIBUTIONPOINT_ID = ? order by COUNTSEQUENCE", distributionPointID)) {
            if (selected.contains(line.getID())) {
                result.add(line);
            }
        }
        return result;
    }

    /** The lines of the note's distribution point that are on the customer's product list. */
    public List<ProductListPerDistributionPoint> getPLPDListForManualDeliveryNote(long packingNoteID, long customerID) throws ServerArchipelException {
        // The scalar subquery picks the packing note's distribution point; for an unknown packing
        // note it yields NULL and the equality matches no row.
        return selectList("where DISTRIBUTIONPOINT_ID = (select DISTRIBUTIONPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = ?) and PRODUCTLISTPERCUSTOMER_ID in"
                + " (select PLPC.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ?) order by COUNTSEQUENCE", packingNoteID, customerID);
    }

    /**
     * A line by its key, or null when there is none.
     */
    public ProductListPerDistributionPoint getProductListPerDistributionPointForECA(long plpdpID) throws ServerArchipelException {
        return byID(plpdpID);
    }

    /**
     * A line by its key, or null when there is none.
     */
    public ProductListPerDistributionPoint getProductListPerDistributionPointForInventory(long plpdpID) throws ServerArchipelException {
        return byID(plpdpID);
    }

    /** The products (size, finishing method, customer code and description, put-up type) of the distribution point's lines. */
    public List<DTOProductForConsNote> getProductsForConsignmentNote(long distributionPointID) throws ServerArchipelException {
        List<DTOProductForConsNote> result = new ArrayList<>();
        // The left join keeps lines without a customer product list entry, whose code and
        // description then stay null and put-up type 0.
        for (Object[] row : DbUtils.queryRows("select l.PRODUCT_ID, l.SIZEDEFINITION_ID, l.FINISHINGMETHOD_ID, l.COUNTSEQUENCE, p.CUSTOMCODE, p.CUSTOMDESCRIPTION,"
                + " p.SPECIFICPUTUPTYPE from PRODUCTLISTPERDISTRIBPOINT l left join PRODUCTLISTPERCUSTOMER p on p.PRODUCTLISTPERCUSTOMER_ID = l.PRODUCTLISTPERCUSTOMER_ID"
                + " where l.DISTRIBUTIONPOINT_ID = ? order by l.COUNTSEQUENCE", distributionPointID)) {
            DTOProductForConsNote dto = new DTOProductForConsNote();
            // The DTO's ID is filled with the product ID, not the line's key.
            dto.setID(DbUtils.asLong(row[0]));
            dto.setSizeDefinition(row[1] == null ? null : new SizeDefinition(DbUtils.asLong(row[1])));
            dto.setFinishingMethod(row[2] == null ? null : new FinishingMethod(DbUtils.asLong(row[2])));
            dto.setProductPackingSeq(row[3] == null ? 0 : (int) DbUtils.asLong(row[3]));
            // Code and description are taken as strings and passed on as read, null included.
            dto.setPlpcCustomCode((String) row[4]);
            dto.setPlpcCustomDesc((String) row[5]);
            dto.setPlpcSpecificPutUpType(row[6] == null ? 0 : (int) DbUtils.asLong(row[6]));
            result.add(dto);
        }
        return result;
    }

    /** Swaps the count sequences of the two lines; the update info of the first. */
    public POUpdateInfo swapRows(long plpdpID1, long plpdpID2) throws ServerArchipelException {
        // Uses the current user from getSysUserID, then reloads the first line to report the user
        // and time just written; null when that line no longer exists.
        swapRows(plpdpID1, plpdpID2, getSysUserID());
        ProductListPerDistributionPoint line = byID(plpdpID1);
        return line == null ? null : new POUpdateInfo(line.getSystemUserID(), line.getTimestamp());
    }

    /**
     * Exchanges the COUNTSEQUENCE values of the two lines, stamping both with the given user and
     * the database time.
     */
    public void swapRows(long plpdpID1, long plpdpID2, long systemUserID) throws ServerArchipelException {
        // Both sequences are read before either update, so neither value is lost. For example,
        // sequences 3 and 7 end as 7 on the first line and 3 on the second.
        long seq1 = DbUtils.queryLong(0, "select COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdpID1);
        long seq2 = DbUtils.queryLong(0, "select COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdpID2);
        // TIMESTAMP comes from the database clock here, while create and store use the JVM clock.
        String sql = "update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = current_timestamp where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
        DbUtils.update(sql, seq2, systemUserID, plpdpID1);
        DbUtils.update(sql, seq1, systemUserID, plpdpID2);
    }

    /** Sets the planned delivery quantity of the current year of the line to last year's delivered quantity where none is planned. */
    public void updatePLPDForPlannedData(long plpdpID) throws ServerArchipelException {
        // Lines that already have a nonzero plan are left unchanged, so repeating the call changes
        // nothing once a nonzero plan is set. For example, a plan of 0 with 120 delivered last
        // year becomes 120, while a plan of 80 stays 80.
        DbUtils.update("update PRODUCTLISTPERDISTRIBPOINT set PLANNEDDELQTYCURRENTYEAR = DELQTYPREVYEAR where PRODUCTLISTPERDISTRIBPOINT_ID = ?"
                + " and (PLANNEDDELQTYCURRENTYEAR is null or PLANNEDDELQTYCURRENTYEAR = 0)", plpdpID);
    }

    /**
     * Applies the same fill-in as updatePLPDForPlannedData to every line of every distribution
     * point reached through the customer's departments.
     */
    public void updatePLPDForPlannedDataByCustomer(long customerID) throws ServerArchipelException {
        DbUtils.update("update PRODUCTLISTPERDISTRIBPOINT set PLANNEDDELQTYCURRENTYEAR = DELQTYPREVYEAR where (PLANNEDDELQTYCURRENTYEAR is null"
                + " or PLANNEDDELQTYCURRENTYEAR = 0) and DISTRIBUTIONPOINT_ID in (select dp.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT dp, DEPARTMENT d"
                + " where d.DEPARTMENT_ID = dp.DEPARTMENT_ID and d.CUSTOMER_ID = ?)", customerID);
    }
}
