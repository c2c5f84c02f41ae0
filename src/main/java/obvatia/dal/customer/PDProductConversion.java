/*
 * Reads and writes product conversions in PRODUCTCONVERSION and answers lookups over that table
 * joined to its size lines in PRODUCTCONVERSIONSIZE. The constructor sets the table name and the
 * insert, select, update and delete SQL. create, store and loadInfo bind values into a given
 * prepared statement in exactly the column order of those strings, and readRow maps a selected row
 * back. The lookup methods build SQL around the CONV join and bind their values by position,
 * mostly through DbUtils. Many filters take the form (? <= 0 or column = ?) with the same value
 * bound twice, so a value of 0 or less switches that filter off.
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
import obvatia.bl.customer.ProductConversion;
import java.util.HashMap;
import java.util.Map;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.product.DTOProductConversion;
import obvatia.dto.ra.ProductSizeDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ProductConversion (table PRODUCTCONVERSION). */
@Repository
public class PDProductConversion extends PersistenceDelegate<ProductConversion> {

    public PDProductConversion() {
        // The four SQL strings below share the column order that the bind and read methods rely
        // on; adding a column means changing the string and every index that follows it in create,
        // store and readRow.
        this.TABLENAME = "PRODUCTCONVERSION";
        this.CREATE = "insert into PRODUCTCONVERSION (PRODUCTCONVERSION_ID, DESTINATIONPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
        this.LOAD = "select PRODUCTCONVERSION_ID, DESTINATIONPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = ?";
        this.STORE = "update PRODUCTCONVERSION set DESTINATIONPRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCONVERSION_ID = ?";
        this.REMOVE = "delete from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ProductConversion obj, long sysUserID) throws Exception {
        // The ID comes from getTableNextID before the insert, so it is known without reading it
        // back and can be put on the object once the statement has run.
        long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSION");
        int index = 1;
        // Bind order follows CREATE: ID, destination product, system user, timestamp; the last
        // call uses index 4 without incrementing it, since nothing follows.
        stmt.setLong(index++, id);
        stmt.setObject(index++, DbUtils.idOf(obj.getDestinationProduct()));
        stmt.setLong(index++, sysUserID);
        // The timestamp is the application server's clock at the moment of binding, not a database
        // default.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The ID is set only after execute returns, so an insert that throws leaves the object
        // without the new ID.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ProductConversion obj, long sysUserID) throws Exception {
        int index = 1;
        // STORE has the three set columns first and the key last, so the ID is bound at index 4
        // after the timestamp.
        stmt.setObject(index++, DbUtils.idOf(obj.getDestinationProduct()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No row updated means no row with this ID exists; the method then throws an SQLException
        // with vendor code 1403 instead of returning as if the store had worked.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ProductConversion obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The statement is the prepared LOAD select, whose only placeholder is the ID; a
            // missing row raises the same 1403 SQLException as store.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed here; the statement was passed in by the caller.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, ProductConversion obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // getLong returns 0 for SQL NULL, so wasNull is checked right after reading column 2
            // to tell a missing destination product, kept as null, from a real ID.
            long destinationProductID = rs.getLong(2);
            obj.setDestinationProduct(rs.wasNull() ? null : new Product(destinationProductID));
            // System user and timestamp are taken as stored; a NULL user reads as 0.
            obj.setSystemUserID(rs.getLong(3));
            obj.setTimestamp(rs.getTimestamp(4));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ProductConversion> selectList(String where, Object... values) throws ServerArchipelException {
        List<ProductConversion> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended after the table name as given, so it must be empty or
            // start with "where"; the values fill its placeholders from 1 in order.
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTCONVERSION_ID, DESTINATIONPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSION " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductConversion obj = new ProductConversion();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Any failure, including a bad where clause, goes to ExceptionHandlerServer.handle; if
            // that returns, the rows read before the failure are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Both result set and statement are closed on every path, since this method prepared
            // the statement itself.
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ProductConversion> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria, or criteria for which getSQLWhere gives null, selects every conversion
        // through selectList with an empty where clause.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ProductConversion> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select PRODUCTCONVERSION_ID, DESTINATIONPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSION where " + sqlWhere);
            // The criteria bind their own values, matching the placeholders that getSQLWhere put
            // into the where clause.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ProductConversion obj = new ProductConversion();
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

    /** A conversion joined to its sizes: source/destination product and size of the customer (or of every customer). */
    private static final String CONV = " from PRODUCTCONVERSION pc join PRODUCTCONVERSIONSIZE pcs on pcs.PRODUCTCONVERSION_ID = pc.PRODUCTCONVERSION_ID";

    private ProductConversionSize size(String condition, Object... values) throws ServerArchipelException {
        // Each row is one size line joined to its conversion; ordering by STARTDATE descending
        // puts the most recently started conversion first, and only that first row is used.
        List<Object[]> rows = DbUtils.queryRows("select pcs.PRODUCTCONVERSIONSIZE_ID, pcs.PRODUCTCONVERSION_ID, pcs.DESTINATIONSIZEDEFINITION_ID, pc.DESTINATIONPRODUCT_ID" + CONV
                + " where " + condition + " order by pc.STARTDATE desc", values);
        if (rows.isEmpty()) {
            return null;
        }
        // The result carries IDs only: the size line, its conversion with the destination product,
        // and the destination size; a NULL in columns 2 or 3 gives a null size or product.
        ProductConversionSize pcs = new ProductConversionSize(DbUtils.asLong(rows.get(0)[0]));
        ProductConversion conversion = new ProductConversion(DbUtils.asLong(rows.get(0)[1]));
        conversion.setDestinationProduct(rows.get(0)[3] == null ? null : new Product(DbUtils.asLong(rows.get(0)[3])));
        pcs.setProductConversion(conversion);
        pcs.setDestinationSizeDefinition(rows.get(0)[2] == null ? null : new SizeDefinition(DbUtils.asLong(rows.get(0)[2])));
        return pcs;
    }

    /** True when a conversion of the customer applies to a product of the wearer employment's inventory. */
    public boolean checkProductConversionForMoveWearerEmployment(long customerID, long wearerEmploymentID) throws ServerArchipelException {
        // count(*) yields one row, and any matching conversion whose source product is in the
        // wearer employment's inventory makes the result true.
        return DbUtils.queryLong(0, "select count(*) from PRODUCTCONVERSION pc where pc.CUSTOMER_ID = ? and pc.SOURCEPRODUCT_ID in (select wi.PRODUCT_ID"
                + " from WEARERINVENTORY wi where wi.WEAREREMPLOYMENT_ID = ?)", customerID, wearerEmploymentID) > 0;
    }

    /** Deletes the record that keeps a second product conversion run from starting. */
    public void deleteCheckProductConversionRun() throws ServerArchipelException {
        // The delete has no where clause, so it clears every run record, not one for the current
        // user.
        DbUtils.update("delete from CHECKPRODUCTCONVERSIONRUN");
    }

    /** The running conversion's record when there is one (its ID, code, description); else creates one and returns it with ID -1. */
    public DTOCodeDesc getOrCreateCheckProductConversionRunRecord() throws ServerArchipelException {
        // An existing row is returned as found; when there are several, the first one the database
        // returns is taken.
        List<Object[]> rows = DbUtils.queryRows("select CHECKPRODUCTCONVERSIONRUN_ID, CODE, DESCRIPTION from CHECKPRODUCTCONVERSIONRUN");
        if (!rows.isEmpty()) {
            return new DTOCodeDesc(DbUtils.asLong(rows.get(0)[0]), (String) rows.get(0)[1], (String) rows.get(0)[2]);
        }
        // With no run recorded, a row is inserted with the current system user's ID as its code,
        // and the returned ID of -1 tells the caller that this call created the record rather than
        // finding one.
        DbUtils.update("insert into CHECKPRODUCTCONVERSIONRUN (CHECKPRODUCTCONVERSIONRUN_ID, CODE, DESCRIPTION) values (?, ?, ?)",
                getTableNextID("CHECKPRODUCTCONVERSIONRUN"), String.valueOf(getSysUserID()), "product conversion");
        return new DTOCodeDesc(-1);
    }

    public boolean existsProductConversion(long customerID, long sourceProductID, long destinationProductID, long sourceSizeID, long destinationSizeID,
            long wearerInventoryID) throws ServerArchipelException {
        // The wearer inventory ID is bound twice: a value of 0 or less makes (? <= 0 or ...) true
        // and drops that filter, so conversions of any wearer inventory match.
        return DbUtils.queryLong(0, "select count(*)" + CONV + " where pc.CUSTOMER_ID = ? and pc.SOURCEPRODUCT_ID = ? and pc.DESTINATIONPRODUCT_ID = ?"
                + " and pcs.SOURCESIZEDEFINITION_ID = ? and pcs.DESTINATIONSIZEDEFINITION_ID = ? and (? <= 0 or pc.WEARERINVENTORY_ID = ?)", customerID,
                sourceProductID, destinationProductID, sourceSizeID, destinationSizeID, wearerInventoryID, wearerInventoryID) > 0;
    }

    /** Per source product and size: the destination sizes of the customer's conversions to the product (and size when above 0). */
    public HashMap<ProductSizeDTO, ArrayList<SizeDefinition>> getAllProductConversionForScannedUI(long customerID, long destinationProductID,
            long destinationSizeID, long wearerInventoryID) throws ServerArchipelException {
        HashMap<ProductSizeDTO, ArrayList<SizeDefinition>> result = new HashMap<>();
        Map<String, ProductSizeDTO> keys = new HashMap<>();
        // With a wearer inventory above 0, conversions of that inventory and conversions without
        // one both match; a destination size of 0 or less means any destination size.
        for (Object[] row : DbUtils.queryRows("select pc.SOURCEPRODUCT_ID, pcs.SOURCESIZEDEFINITION_ID, pcs.DESTINATIONSIZEDEFINITION_ID" + CONV
                + " where pc.CUSTOMER_ID = ? and pc.DESTINATIONPRODUCT_ID = ? and (? <= 0 or pcs.DESTINATIONSIZEDEFINITION_ID = ?)"
                + " and (? <= 0 or pc.WEARERINVENTORY_ID is null or pc.WEARERINVENTORY_ID = ?)", customerID, destinationProductID, destinationSizeID,
                destinationSizeID, wearerInventoryID, wearerInventoryID)) {
            // keys maps the text "product/size" to one ProductSizeDTO, so all rows of the same
            // source pair use the same key object in result and collect their destination sizes in
            // one list. For rows (5,2,8), (5,2,9), (6,1,8) the result is {5/2: [8, 9], 6/1: [8]}.
            ProductSizeDTO key = keys.computeIfAbsent(row[0] + "/" + row[1], k -> new ProductSizeDTO(DbUtils.asLong(row[0]), DbUtils.asLong(row[1])));
            result.computeIfAbsent(key, k -> new ArrayList<>()).add(new SizeDefinition(DbUtils.asLong(row[2])));
        }
        return result;
    }

    public long getNextJobRunID() throws ServerArchipelException {
        try {
            // The job run ID comes from the database sequence, not from getTableNextID.
            return getSequenceNextVal(Transaction.getConnection(), "SEQ_PRODUCTCONVERSIONJOBRUN");
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            // -1 is returned only if the exception handler returns instead of throwing.
            return -1;
        }
    }

    /** Product, size and finishing method that the phase-out conversion of the product sends the item to (empty if none). */
    public List<Long> getPhaseOutDestinationProdSizeFM(long productID, long sizeID, long finishingMethodID, long phaseOutProductID)
            throws ServerArchipelException {
        // The item's finishing method is bound first, since its placeholder sits in the select
        // list: coalesce returns the conversion's destination finishing method and falls back to
        // the item's own one when that column is NULL.
        List<Object[]> rows = DbUtils.queryRows("select pc.DESTINATIONPRODUCT_ID, pcs.DESTINATIONSIZEDEFINITION_ID, coalesce(pc.DESTINATIONFINISHINGMETHOD_ID, ?)"
                + CONV + " where pc.SOURCEPRODUCT_ID = ? and pcs.SOURCESIZEDEFINITION_ID = ? and pc.DESTINATIONPRODUCT_ID = ?", finishingMethodID, productID,
                sizeID, phaseOutProductID);
        List<Long> result = new ArrayList<>();
        // Only the first row is used; the list then holds destination product, destination size
        // and finishing method in that order, and is empty when no conversion matches.
        if (!rows.isEmpty()) {
            for (Object value : rows.get(0)) {
                result.add(DbUtils.asLong(value));
            }
        }
        return result;
    }

    /** The customer's conversion of the product (of the type when above 0), or null. */
    public DTOProductConversion getProductConversionDTO(long customerID, long productID, boolean addMode, int type, int distributionPointID,
            boolean ignoreStartDate) throws ServerArchipelException {
        // type passes through as the last argument of the private overload.
        return getProductConversionDTOByCheckingType(customerID, productID, addMode, distributionPointID, ignoreStartDate, type);
    }

    public DTOProductConversion getProductConversionDTOByCheckingType(long customerID, long productID, boolean addMode, long distributionPointID,
            boolean ignoreStartDate) throws ServerArchipelException {
        // -1 for type makes (? <= 0 or CONVERSIONTYPE = ?) true, so conversions of any type match.
        return getProductConversionDTOByCheckingType(customerID, productID, addMode, distributionPointID, ignoreStartDate, -1);
    }

    private DTOProductConversion getProductConversionDTOByCheckingType(long customerID, long productID, boolean addMode, long distributionPointID,
            boolean ignoreStartDate, int type) throws ServerArchipelException {
        // Conversions of the customer and customer-less conversions both match; addMode matches
        // the product against the destination column, otherwise against the source column.
        // ignoreStartDate binds 1 to skip the start date check, else 0 to require STARTDATE on or
        // before today. Only whether an ID above 0 was found decides the result; the returned DTO
        // is not filled from the row.
        long id = DbUtils.queryLong(-1, "select PRODUCTCONVERSION_ID from PRODUCTCONVERSION where (CUSTOMER_ID = ? or CUSTOMER_ID is null)"
                + " and " + (addMode ? "DESTINATIONPRODUCT_ID" : "SOURCEPRODUCT_ID") + " = ? and (? <= 0 or CONVERSIONTYPE = ?)"
                + " and (? <= 0 or DISTRIBUTIONPOINT_ID is null or DISTRIBUTIONPOINT_ID = ?) and (? = 1 or STARTDATE <= current_date)"
                + " order by CUSTOMER_ID", customerID, productID, type, type, distributionPointID, distributionPointID, ignoreStartDate ? 1 : 0);
        return id <= 0 ? null : new DTOProductConversion();
    }

    /** The size conversion that the work order line's (garment) product and size fall under, or null. */
    public ProductConversionSize getProductConversionForGarment(long workOrderLineID) throws ServerArchipelException {
        // The subquery ties each conversion to the work order line: the work order's customer must
        // own the conversion, and the line's product and size must be its source product and size.
        return size("exists (select 1 from WORKORDERLINE wol, WORKORDER wo where wol.WORKORDERLINE_ID = ? and wo.WORKORDER_ID = wol.WORKORDER_ID"
                + " and pc.CUSTOMER_ID = wo.CUSTOMER_LINK_ID and pc.SOURCEPRODUCT_ID = wol.PRODUCT_LINK_ID and pcs.SOURCESIZEDEFINITION_ID = wol.SIZEDEFINITION_LINK_ID)",
                workOrderLineID);
    }

    /** As for a garment, for the customer's linen (conversions without a wearer inventory). */
    public ProductConversionSize getProductConversionForLinen(long workOrderLineID) throws ServerArchipelException {
        // Same match as for a garment, limited to conversions without a wearer inventory.
        return size("pc.WEARERINVENTORY_ID is null and exists (select 1 from WORKORDERLINE wol, WORKORDER wo where wol.WORKORDERLINE_ID = ?"
                + " and wo.WORKORDER_ID = wol.WORKORDER_ID and pc.CUSTOMER_ID = wo.CUSTOMER_LINK_ID and pc.SOURCEPRODUCT_ID = wol.PRODUCT_LINK_ID"
                + " and pcs.SOURCESIZEDEFINITION_ID = wol.SIZEDEFINITION_LINK_ID)", workOrderLineID);
    }

    /** As for a garment, for a substitute issue (conversions of the type when above 0). */
    public ProductConversionSize getProductConversionForIssueSubstitute(long workOrderLineID, int type) throws ServerArchipelException {
        // type is bound twice ahead of the work order line ID because its placeholders come first
        // in the condition.
        return size("(? <= 0 or pc.CONVERSIONTYPE = ?) and exists (select 1 from WORKORDERLINE wol, WORKORDER wo where wol.WORKORDERLINE_ID = ?"
                + " and wo.WORKORDER_ID = wol.WORKORDER_ID and pc.CUSTOMER_ID = wo.CUSTOMER_LINK_ID and pc.SOURCEPRODUCT_ID = wol.PRODUCT_LINK_ID"
                + " and pcs.SOURCESIZEDEFINITION_ID = wol.SIZEDEFINITION_LINK_ID)", type, type, workOrderLineID);
    }

    /** The customer's size conversion of the source product and size (of the wearer inventory when above 0; started when checkDate is 1). */
    public ProductConversionSize getProductConversionForIssue(long customerID, long sourceProductID, long wearerInventoryID, long sourceSizeID,
            int checkDate, boolean checkSource) throws ServerArchipelException {
        // Bind order follows the placeholders: checkSource becomes 1 or 0 so that 0 drops the
        // source size filter, and a checkDate other than 1 drops the start date check. Example:
        // checkSource false and checkDate 0 match any size and any start date.
        return size("pc.CUSTOMER_ID = ? and pc.SOURCEPRODUCT_ID = ? and (? <= 0 or pc.WEARERINVENTORY_ID = ?) and (? = 0 or pcs.SOURCESIZEDEFINITION_ID = ?)"
                + " and (? <> 1 or pc.STARTDATE <= current_date)", customerID, sourceProductID, wearerInventoryID, wearerInventoryID, checkSource ? 1 : 0,
                sourceSizeID, checkDate);
    }

    /** Loads each conversion of the map (its values) with its row. */
    public void loadInfoForAllProdConversions(HashMap conversions) throws ServerArchipelException {
        // Values that are not ProductConversion are skipped; each conversion is loaded one by one
        // through loadInfo, one query each.
        for (Object value : conversions.values()) {
            if (value instanceof ProductConversion) {
                loadInfo((ProductConversion) value);
            }
        }
    }

    /** Writes the customers for the conversion job run (those of the list that have the source product and size); their number. */
    public int writeCustomersProductConversionWizard(List<Long> customerIDs, int filterOn, long jobRunID, long sourceProductID, long destinationProductID,
            long sourceSizeID, long destinationSizeID) throws ServerArchipelException {
        int count = 0;
        for (Long customerID : customerIDs) {
            // With filterOn 0 every listed customer is written; otherwise only customers with a
            // product list line of the source product, and of the source size when it is above 0.
            // Example: three customers, filter on, two with the product: two rows and a result of
            // 2.
            if (filterOn == 0 || DbUtils.queryLong(0, "select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ?"
                    + " and (? <= 0 or SIZEDEFINITION_ID = ?)", customerID, sourceProductID, sourceSizeID, sourceSizeID) > 0) {
                // count adds what DbUtils.update returns for each insert.
                count += DbUtils.update("insert into PRODUCTCONVERSIONWIZARDCUST (JOBRUN_ID, CUSTOMER_ID, SOURCEPRODUCT_ID, DESTINATIONPRODUCT_ID,"
                        + " SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID) values (?, ?, ?, ?, ?, ?)", jobRunID, customerID, sourceProductID,
                        destinationProductID, sourceSizeID, destinationSizeID);
            }
        }
        return count;
    }
}
