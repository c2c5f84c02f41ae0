/*
 * Maps delivery lines to and from the STANDARDDELIVERYLINE table and answers the customer,
 * department, route and product queries about them. The four SQL strings set in the constructor
 * feed the inherited create, store, loadInfo and remove paths, and each row is read by readRow.
 * Reads with a custom filter first select matching IDs through the JOIN of product line, standard
 * delivery, distribution point and department, then reload each ID with the LOAD columns. Callers
 * that need more detail have the referenced product line, point, scheme and amounts loaded through
 * other delegates. Amounts per day live in SDLAMOUNTPERDAY and are replaced whenever a saved line
 * carries a non-empty list.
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
import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of StandardDeliveryLine (table STANDARDDELIVERYLINE). */
@Repository
public class PDStandardDeliveryLine extends PersistenceDelegate<StandardDeliveryLine> {

    /**
     * Sets the statements the base class runs; their column order is a contract with the binding
     * code below.
     */
    public PDStandardDeliveryLine() {
        this.TABLENAME = "STANDARDDELIVERYLINE";
        // Eleven placeholders, bound by create in this exact column order, so adding a column
        // means changing both places.
        this.CREATE = "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, DATEACTIVE, DATEINACTIVE, FIXEDRENTQUANTITY, PRODUCTLISTPERCUSTOMER_ID, SEASON_ID, STANDARDDELIVERY_ID, SYSTEMUSER_ID, TIMESTAMP, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID) values (" + getParams(11) + ")";
        // Besides the eleven table columns, two subselects add the delivery scheme code as column
        // 12 and the season code as column 13, which readRow places on the referenced objects.
        this.LOAD = "select STANDARDDELIVERYLINE_ID, DATEACTIVE, DATEINACTIVE, FIXEDRENTQUANTITY, PRODUCTLISTPERCUSTOMER_ID, SEASON_ID, STANDARDDELIVERY_ID, SYSTEMUSER_ID, TIMESTAMP, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, (select ds.CODE from DELIVERYSCHEME ds where ds.DELIVERYSCHEME_ID = STANDARDDELIVERYLINE.DELIVERYSCHEME_ID), (select s.CODE from SEASON s where s.SEASON_ID = STANDARDDELIVERYLINE.SEASON_ID) from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?";
        // The coalesce on the distribution point product line and delivery scheme means a null
        // reference from setRef leaves the stored value as it is, so store can never clear those
        // two columns.
        this.STORE = "update STANDARDDELIVERYLINE set DATEACTIVE = ?, DATEINACTIVE = ?, FIXEDRENTQUANTITY = ?, PRODUCTLISTPERCUSTOMER_ID = ?, SEASON_ID = ?, STANDARDDELIVERY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PRODUCTLISTPERDISTRIBPOINT_ID = coalesce(?, PRODUCTLISTPERDISTRIBPOINT_ID), DELIVERYSCHEME_ID = coalesce(?, DELIVERYSCHEME_ID) where STANDARDDELIVERYLINE_ID = ?";
        this.REMOVE = "delete from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?";
    }

    /**
     * Takes a new ID, inserts the row with the current user and time, then writes the amounts per
     * day.
     */
    @Override
    public long create(PreparedStatement stmt, StandardDeliveryLine obj, long sysUserID) throws Exception {
        // The ID comes from the table's ID sequence before the insert, because the insert needs it
        // as its first value.
        long id = getTableNextID(Transaction.getConnection(), "STANDARDDELIVERYLINE");
        int index = 1;
        stmt.setLong(index++, id);
        
        // A null date is bound as SQL NULL; otherwise only the date part survives in the
        // java.sql.Date column value.
        stmt.setDate(index++, obj.getDateActive() == null ? null : new java.sql.Date(obj.getDateActive().getTime()));
        stmt.setDate(index++, obj.getDateInactive() == null ? null : new java.sql.Date(obj.getDateInactive().getTime()));
        stmt.setInt(index++, obj.getFixedRentQuantity());
        setRef(stmt, index++, obj.getProductListPerCustomer());
        setRef(stmt, index++, obj.getSeason());
        setRef(stmt, index++, obj.getStandardDelivery());
        stmt.setLong(index++, sysUserID);
        // The timestamp is always the server's current time, never a value taken from the object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        setRef(stmt, index++, obj.getProductListPerDistrPoint());
        setRef(stmt, index, obj.getDeliveryScheme());
        stmt.execute();
        // The ID must be on the object before updateAmountPerDay, which keys every amount row by
        // it.
        obj.setID(id);
        // the amounts per day go with the line when it carries them
        if (obj.getAllAmounts() != null && !obj.getAllAmounts().isEmpty()) {
            updateAmountPerDay(obj);
        }
        return id;
    }

    /**
     * Updates every column but the ID with the current user and time, then replaces the amounts
     * per day if the line carries any.
     */
    @Override
    public void store(PreparedStatement stmt, StandardDeliveryLine obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setDate(index++, obj.getDateActive() == null ? null : new java.sql.Date(obj.getDateActive().getTime()));
        stmt.setDate(index++, obj.getDateInactive() == null ? null : new java.sql.Date(obj.getDateInactive().getTime()));
        stmt.setInt(index++, obj.getFixedRentQuantity());
        setRef(stmt, index++, obj.getProductListPerCustomer());
        setRef(stmt, index++, obj.getSeason());
        setRef(stmt, index++, obj.getStandardDelivery());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        setRef(stmt, index++, obj.getProductListPerDistrPoint());
        setRef(stmt, index++, obj.getDeliveryScheme());
        // The ID binds the where clause, the eleventh placeholder of STORE.
        stmt.setLong(index, obj.getID());
        // Zero updated rows means no line has this ID; it is reported as an SQLException rather
        // than passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
        // the amounts per day go with the line when it carries them
        if (obj.getAllAmounts() != null && !obj.getAllAmounts().isEmpty()) {
            updateAmountPerDay(obj);
        }
    }

    /**
     * Runs the prepared LOAD statement for the object's ID and fills the object from the single
     * row.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, StandardDeliveryLine obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row raises SQLException, so callers never get a half-filled object.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, StandardDeliveryLine obj) throws SQLException {
            // getLong returns 0 for a NULL column, so each reference uses wasNull to tell an
            // absent reference from ID 0 and leaves it null when absent.
            obj.setID(rs.getLong(1));
            obj.setDateActive(rs.getDate(2));
            obj.setDateInactive(rs.getDate(3));
            // A NULL quantity reads as 0.
            obj.setFixedRentQuantity(rs.getInt(4));
            long productListPerCustomerID = rs.getLong(5);
            if (!rs.wasNull()) {
                obj.setProductListPerCustomer(new ProductListPerCustomer(productListPerCustomerID));
            }
            long seasonID = rs.getLong(6);
            if (!rs.wasNull()) {
                obj.setSeason(new Season(seasonID));
                // The season code from column 13 is set only when the line has a season; without
                // one the code column is not read.
                obj.getSeason().setCode(rs.getString(13));
            }
            long standardDeliveryID = rs.getLong(7);
            if (!rs.wasNull()) {
                obj.setStandardDelivery(new StandardDelivery(standardDeliveryID));
            }
            obj.setSystemUserID(rs.getLong(8));
            obj.setTimestamp(rs.getTimestamp(9));
            long plpdpID = rs.getLong(10);
            if (!rs.wasNull()) {
                obj.setProductListPerDistrPoint(new ProductListPerDistributionPoint(plpdpID));
            }
            long deliverySchemeID = rs.getLong(11);
            if (!rs.wasNull()) {
                obj.setDeliveryScheme(new CustomerDeliveryScheme(deliverySchemeID));
                // Same for the delivery scheme and its code from column 12.
                obj.getDeliveryScheme().setCode(rs.getString(12));
            }
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<StandardDeliveryLine> selectList(String where, Object... values) throws ServerArchipelException {
        // The where text is appended as given, so it must start with "where" or be empty; values
        // bind to the placeholders in order.
        List<StandardDeliveryLine> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select STANDARDDELIVERYLINE_ID, DATEACTIVE, DATEINACTIVE, FIXEDRENTQUANTITY, PRODUCTLISTPERCUSTOMER_ID, SEASON_ID, STANDARDDELIVERY_ID, SYSTEMUSER_ID, TIMESTAMP, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, (select ds.CODE from DELIVERYSCHEME ds where ds.DELIVERYSCHEME_ID = STANDARDDELIVERYLINE.DELIVERYSCHEME_ID), (select s.CODE from SEASON s where s.SEASON_ID = STANDARDDELIVERYLINE.SEASON_ID) from STANDARDDELIVERYLINE " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine obj = new StandardDeliveryLine();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; if that returns, the list filled so
            // far is returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Selects the lines matching the selection criteria, or all lines when there are none.
     */
    public List<StandardDeliveryLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria object or a criteria set that yields no where clause both fall back to
        // an unfiltered select of every line.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<StandardDeliveryLine> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select STANDARDDELIVERYLINE_ID, DATEACTIVE, DATEINACTIVE, FIXEDRENTQUANTITY, PRODUCTLISTPERCUSTOMER_ID, SEASON_ID, STANDARDDELIVERY_ID, SYSTEMUSER_ID, TIMESTAMP, PRODUCTLISTPERDISTRIBPOINT_ID, DELIVERYSCHEME_ID, (select ds.CODE from DELIVERYSCHEME ds where ds.DELIVERYSCHEME_ID = STANDARDDELIVERYLINE.DELIVERYSCHEME_ID), (select s.CODE from SEASON s where s.SEASON_ID = STANDARDDELIVERYLINE.SEASON_ID) from STANDARDDELIVERYLINE where " + sqlWhere);
            // doBindVariables binds the criteria values to the placeholders that getSQLWhere
            // produced, so both must come from the same criteria object.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine obj = new StandardDeliveryLine();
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
     * Binds a reference as its ID, or as a NUMERIC NULL when the reference is absent.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** The lines joined to their product line, standard delivery, distribution point and department. */
    private static final String JOIN = " from STANDARDDELIVERYLINE sdl join PRODUCTLISTPERCUSTOMER p on p.PRODUCTLISTPERCUSTOMER_ID = sdl.PRODUCTLISTPERCUSTOMER_ID"
            + " join STANDARDDELIVERY sd on sd.STANDARDDELIVERY_ID = sdl.STANDARDDELIVERY_ID join DISTRIBUTIONPOINT dp on dp.DISTRIBUTIONPOINT_ID = sd.DISTRIBUTIONPOINT_ID"
            + " join DEPARTMENT d on d.DEPARTMENT_ID = dp.DEPARTMENT_ID";
    /**
     * Active on a day d means started on or before d and not yet ended: a line with DATEINACTIVE
     * equal to d is already inactive on d. The same date binds both placeholders.
     */
    private static final String ACTIVE = " and (sdl.DATEACTIVE is null or sdl.DATEACTIVE <= ?) and (sdl.DATEINACTIVE is null or sdl.DATEINACTIVE > ?)";

    /**
     * A null date stands for today, so callers passing null test against the current day.
     */
    private static java.sql.Date day(java.util.Date date) {
        return new java.sql.Date((date == null ? new java.util.Date() : date).getTime());
    }

    /**
     * Prefixes the given from clause with select count(*) and tells whether any row matches.
     */
    private boolean exists(String sql, Object... values) throws ServerArchipelException {
        return DbUtils.queryLong(0, "select count(*) " + sql, values) > 0;
    }

    /** The lines (of the join) that the condition selects, ordered. */
    private List<StandardDeliveryLine> lines(String condition, String order, Object... values) throws ServerArchipelException {
        // The JOIN's inner joins drop lines missing any of the joined rows, and each selected ID
        // is reloaded with the LOAD columns so the result keeps the given order.
        List<StandardDeliveryLine> result = new ArrayList<>();
        for (Long id : DbUtils.queryLongs("select sdl.STANDARDDELIVERYLINE_ID" + JOIN + " where " + condition + " order by " + order, values)) {
            result.addAll(selectList("where STANDARDDELIVERYLINE_ID = ?", id));
        }
        return result;
    }

    /** True when the customer has an active line of the product (size, finishing method) at the distribution point on the date. */
    public boolean checkActiveSDLForPNGeneration(long customerID, long productID, long sizeID, long finishingMethodID, long distributionPointID,
            java.util.Date date) throws ServerArchipelException {
        // The date is turned into a day once and bound twice for the two tests of ACTIVE.
        java.sql.Date d = day(date);
        return exists(JOIN + " where p.CUSTOMER_ID = ? and p.PRODUCT_ID = ? and p.SIZEDEFINITION_ID = ? and p.FINISHINGMETHOD_ID = ? and sd.DISTRIBUTIONPOINT_ID = ?"
                + ACTIVE, customerID, productID, sizeID, finishingMethodID, distributionPointID, d, d);
    }

    /**
     * Tells whether the product line per customer has a line active today; this query does not use
     * the JOIN, so lines without a standard delivery still count.
     */
    public boolean existsActiveLinesForPLPC(long plpcID) throws ServerArchipelException {
        java.sql.Date d = day(null);
        return exists("from STANDARDDELIVERYLINE sdl where sdl.PRODUCTLISTPERCUSTOMER_ID = ?" + ACTIVE, plpcID, d, d);
    }

    /** True when the department (and the distribution point when above 0) has active lines. */
    public boolean existsActiveSDLForDepartmentDistributionPoint(long departmentID, long distributionPointID) throws ServerArchipelException {
        java.sql.Date d = day(null);
        // A distribution point ID of 0 or less makes the point test true for every row: with ID 0
        // all the department's points count, with ID 7 only point 7.
        return exists(JOIN + " where d.DEPARTMENT_ID = ? and (? <= 0 or dp.DISTRIBUTIONPOINT_ID = ?)" + ACTIVE, departmentID, distributionPointID,
                distributionPointID, d, d);
    }

    /** Ends today the lines of the department (and the distribution point when above 0). */
    public void inactivateSDLForDepartmentDistributionPoint(long departmentID, long distributionPointID) throws ServerArchipelException {
        // Uses the database's current date instead of day(), and touches only lines still active
        // after today: a line ending tomorrow is set to end today, one that ended yesterday keeps
        // its end.
        DbUtils.update("update STANDARDDELIVERYLINE set DATEINACTIVE = current_date where (DATEINACTIVE is null or DATEINACTIVE > current_date)"
                + " and STANDARDDELIVERY_ID in (select sd.STANDARDDELIVERY_ID from STANDARDDELIVERY sd, DISTRIBUTIONPOINT dp where dp.DISTRIBUTIONPOINT_ID"
                + " = sd.DISTRIBUTIONPOINT_ID and dp.DEPARTMENT_ID = ? and (? <= 0 or dp.DISTRIBUTIONPOINT_ID = ?))", departmentID, distributionPointID,
                distributionPointID);
    }

    /** The condition of the customer's lines of the route stop's delivery scheme on the driving day, active from the date. */
    private static final String ROUTE_LINES = " where p.CUSTOMER_ID = ? and sdl.DELIVERYSCHEME_ID in (select cds.DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME cds"
            + " where cds.CUSTOMER_ID = ? and (? <= 0 or cds.DELIVERYSCHEME_ID = ?) and (? <= 0 or cds.DAY_ID = ?)) and sdl.DATEACTIVE = ?";

    /**
     * Tells whether the customer has lines, matched by ROUTE_LINES, that start on the previous
     * date; it returns false without querying when the new date is null.
     */
    public boolean existsDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, java.util.Date newDate,
            java.util.Date previousDate) throws ServerArchipelException {
        // The customer ID binds twice (product line and scheme), the route stop and driving day
        // twice each for their 0-or-less tests; a null previous date means today.
        return newDate != null && exists(JOIN + ROUTE_LINES, customerID, customerID, routeStopID, routeStopID, drivingDayID, drivingDayID, day(previousDate));
    }

    /** Moves the start date of those lines from the previous to the new date. */
    public void updateAllDeliveryStandardLinesStartDate(long customerID, long routeStopID, long drivingDayID, java.util.Date newDate,
            java.util.Date previousDate) throws ServerArchipelException {
        // IDs are collected first and each line is then updated on its own; a null new date moves
        // the start to today.
        for (Long id : DbUtils.queryLongs("select sdl.STANDARDDELIVERYLINE_ID" + JOIN + ROUTE_LINES, customerID, customerID, routeStopID, routeStopID,
                drivingDayID, drivingDayID, day(previousDate))) {
            DbUtils.update("update STANDARDDELIVERYLINE set DATEACTIVE = ? where STANDARDDELIVERYLINE_ID = ?", day(newDate), id);
        }
    }

    /**
     * Counts every line, active or not, pointing at the distribution point's product line.
     */
    public boolean existsLinesForProductListDistributionPoint(long plpdpID) throws ServerArchipelException {
        return exists("from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdpID);
    }

    /**
     * The count is cast to int.
     */
    public int getLineCountPerPLPDP(long plpdpID) throws ServerArchipelException {
        return (int) DbUtils.queryLong(0, "select count(*) from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdpID);
    }

    /** True when the customer has active lines of the delivery scheme (on the day when above 0). */
    public boolean existsStandardDeliveryForDeliveryScheme(long customerID, long deliverySchemeID, long dayID) throws ServerArchipelException {
        // A day ID of 0 or less matches the scheme on any day; only lines active today count.
        java.sql.Date d = day(null);
        return exists(JOIN + " where p.CUSTOMER_ID = ? and sdl.DELIVERYSCHEME_ID in (select DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME"
                + " where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ? and (? <= 0 or DAY_ID = ?))" + ACTIVE, customerID, customerID, deliverySchemeID, dayID, dayID, d, d);
    }

    /**
     * Like the above, but the day must match exactly and the line with excludedLineID is left out,
     * so a line being edited is not counted against itself.
     */
    public boolean existsStandardDeliveryForDeliverySchemeAndDay(long customerID, long deliverySchemeID, long dayID, long excludedLineID)
            throws ServerArchipelException {
        java.sql.Date d = day(null);
        return exists(JOIN + " where p.CUSTOMER_ID = ? and sdl.STANDARDDELIVERYLINE_ID <> ? and sdl.DELIVERYSCHEME_ID in (select DELIVERYSCHEME_ID"
                + " from CUSTOMERDELIVERYSCHEME where CUSTOMER_ID = ? and DELIVERYSCHEME_ID = ? and DAY_ID = ?)" + ACTIVE, customerID, excludedLineID, customerID,
                deliverySchemeID, dayID, d, d);
    }

    public String getLocationFromSDLForPLPC(long plpcID) throws ServerArchipelException {
        // Reads the LOCATION column, which is not among the LOAD columns, taking the non-null
        // value of the latest-starting line.
        List<Object[]> rows = DbUtils.queryRows("select LOCATION from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ? and LOCATION is not null"
                + " order by DATEACTIVE desc", plpcID);
        // No line with a location gives null.
        return rows.isEmpty() ? null : (String) rows.get(0)[0];
    }

    /**
     * count(distinct) ignores lines without a delivery scheme.
     */
    public int getNoOfDeliverySchemes(long plpcID) throws ServerArchipelException {
        return (int) DbUtils.queryLong(0, "select count(distinct DELIVERYSCHEME_ID) from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
    }

    /** The product line of the distribution point's product line's lines (for the automatic soil count update), or null. */
    public ProductListPerCustomer getPLPCForAutosoilUpdate(long plpdpID) throws ServerArchipelException {
        // The query's first argument is -1 and any result of 0 or less returns null with no
        // further load.
        long plpcID = DbUtils.queryLong(-1, "select PRODUCTLISTPERCUSTOMER_ID from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdpID);
        if (plpcID <= 0) {
            return null;
        }
        // A found ID is returned fully loaded through the product line per customer delegate.
        ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
        getPersistenceDelegateByPO(ProductListPerCustomer.class).loadInfo(plpc);
        return plpc;
    }

    /** The customer's lines (department, product code, size code, distribution point when given), loaded as the delivered amounts per week read them. */
    public List<StandardDeliveryLine> getStandardDeliveriesLines(long customerID, long departmentID, String productCode, String sizeCode,
            long distributionPointID) throws ServerArchipelException {
        // Each filter of 0 or less, or a null code, is skipped: with department 0, product code
        // null and size code "L", only the size is checked. Every value binds twice, once for the
        // skip test and once for the match.
        return withPointsAndAmounts(lines("p.CUSTOMER_ID = ? and (? <= 0 or d.DEPARTMENT_ID = ?) and (? <= 0 or dp.DISTRIBUTIONPOINT_ID = ?)"
                + " and (cast(? as varchar) is null or p.PRODUCT_ID in (select PRODUCT_ID from PRODUCT where CODE = ?))"
                + " and (cast(? as varchar) is null or p.SIZEDEFINITION_ID in (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?))",
                "sdl.STANDARDDELIVERYLINE_ID", customerID, departmentID, departmentID, distributionPointID, distributionPointID, productCode, productCode,
                sizeCode, sizeCode));
    }

    /** The customer's active lines in the code ranges (department, distribution point, product, size, finishing method), by department and point, loaded as the cancellation fee reads them. */
    public ArrayList<StandardDeliveryLine> getStandardDeliveriesLinesForCancellation(long customerID, long minDepartmentCode, long maxDepartmentCode,
            long minDistributionPointCode, long maxDistributionPointCode, String minProductCode, String maxProductCode, String minSizeCode,
            String maxSizeCode, String minFMCode, String maxFMCode) throws ServerArchipelException {
        // Lines must be active today and fall in all five code ranges; results are ordered by
        // department, point and line ID.
        java.sql.Date d = day(null);
        // The department bounds are bound as strings, the point numbers as longs; the list is
        // copied into an ArrayList for the return type.
        return new ArrayList<>(withPointsAndAmounts(lines("p.CUSTOMER_ID = ? and d.CODE between ? and ? and dp.DISTRIBUTIONPOINTNUMBER between ? and ?"
                + " and p.PRODUCT_ID in (select PRODUCT_ID from PRODUCT where CODE between ? and ?)"
                + " and p.SIZEDEFINITION_ID in (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE between ? and ?)"
                + " and p.FINISHINGMETHOD_ID in (select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE between ? and ?)" + ACTIVE,
                "d.DEPARTMENT_ID, dp.DISTRIBUTIONPOINT_ID, sdl.STANDARDDELIVERYLINE_ID", customerID, String.valueOf(minDepartmentCode),
                String.valueOf(maxDepartmentCode), minDistributionPointCode, maxDistributionPointCode, minProductCode, maxProductCode, minSizeCode,
                maxSizeCode, minFMCode, maxFMCode, d, d)));
    }

    /**
     * The customer's active lines of the product (size, finishing method) that have no temporary delivery stop overlapping the
     * period, other than the stops listed (null: any overlapping stop is replaced, so all lines count).
     */
    public List<StandardDeliveryLine> getStandardDeliveriesLinesWithoutOverlappingTempDelStop(long customerID, long productID, long sizeID,
            long finishingMethodID, java.util.Date from, java.util.Date to, List<Long> overlappingStopIDs) throws ServerArchipelException {
        // Candidates are the customer's lines of the product active today, with size or finishing
        // method of 0 or less matching any.
        java.sql.Date d = day(null);
        List<StandardDeliveryLine> result = new ArrayList<>();
        for (StandardDeliveryLine sdl : lines("p.CUSTOMER_ID = ? and p.PRODUCT_ID = ? and (? <= 0 or p.SIZEDEFINITION_ID = ?) and (? <= 0 or p.FINISHINGMETHOD_ID = ?)"
                + ACTIVE, "sdl.STANDARDDELIVERYLINE_ID", customerID, productID, sizeID, sizeID, finishingMethodID, finishingMethodID, d, d)) {
            boolean overlapping = false;
            // With a null stop list no stop lookup runs, so every candidate is returned.
            if (overlappingStopIDs != null) {
                // A stop overlaps when it starts on or before the period's end and has no end or
                // ends on or after its start.
                for (Long stopID : DbUtils.queryLongs("select TEMPORARYDELIVERYSTOP_ID from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = ?"
                        + " and STARTDATE <= ? and (ENDDATE is null or ENDDATE >= ?)", sdl.getID(), day(to), day(from))) {
                    // A line is dropped as soon as one overlapping stop is missing from the list:
                    // stops 4 and 9 overlap and the list holds only 4, so the line is dropped.
                    overlapping |= !overlappingStopIDs.contains(stopID);
                }
            }
            if (!overlapping) {
                result.add(sdl);
            }
        }
        return result;
    }

    /** The day numbers on which the product line's lines (active on the date, any when null) deliver. */
    public List<Byte> getStandardDeliveryDayList(long plpcID, java.util.Date date) throws ServerArchipelException {
        List<Byte> days = new ArrayList<>();
        // The customer of the product line limits the scheme days to that customer's own
        // CUSTOMERDELIVERYSCHEME rows; distinct days come back sorted.
        for (Long day : DbUtils.queryLongs("select distinct cds.DAY_ID from STANDARDDELIVERYLINE sdl, CUSTOMERDELIVERYSCHEME cds where"
                + " cds.DELIVERYSCHEME_ID = sdl.DELIVERYSCHEME_ID and cds.CUSTOMER_ID = (select CUSTOMER_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?) and sdl.PRODUCTLISTPERCUSTOMER_ID = ? and (cast(? as date) is null or"
                + " ((sdl.DATEACTIVE is null or sdl.DATEACTIVE <= ?) and (sdl.DATEINACTIVE is null or sdl.DATEINACTIVE > ?))) order by 1", plpcID, plpcID,
                sqlOrNull(date), sqlOrNull(date), sqlOrNull(date))) {
            // byteValue keeps only the low eight bits, so day IDs must fit in a byte to return
            // unchanged.
            days.add(day.byteValue());
        }
        return days;
    }

    /**
     * Unlike day(), keeps null as null, which the "any date" test above relies on.
     */
    private static java.sql.Date sqlOrNull(java.util.Date date) {
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    /** The line of the product (size, finishing method) at the distribution point active on the date, or null. */
    public StandardDeliveryLine getStandardDeliveryLine(long distributionPointID, long productID, long sizeID, long finishingMethodID, java.util.Date date)
            throws ServerArchipelException {
        // A null date means today.
        java.sql.Date d = day(date);
        List<StandardDeliveryLine> list = lines("sd.DISTRIBUTIONPOINT_ID = ? and p.PRODUCT_ID = ? and (? <= 0 or p.SIZEDEFINITION_ID = ?)"
                + " and (? <= 0 or p.FINISHINGMETHOD_ID = ?)" + ACTIVE, "sdl.DATEACTIVE desc", distributionPointID, productID, sizeID, sizeID,
                finishingMethodID, finishingMethodID, d, d);
        // Sorted by start date descending, so with several active lines the one started most
        // recently wins.
        return list.isEmpty() ? null : list.get(0);
    }

    /** True when the customer product line's delivery scheme is the given one. */
    public boolean isCPLDeliverySchemeSameAsPLPC(long cplID, long deliverySchemeID) throws ServerArchipelException {
        // The cplID binds to PRODUCTLISTPERDISTRIBPOINT_ID; any line, active or not, with that
        // scheme counts.
        return exists("from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID = ? and DELIVERYSCHEME_ID = ?", cplID, deliverySchemeID);
    }

    /**
     * Any line of the product line per customer with the given scheme counts, active or not.
     */
    public boolean isPLPCDeliverySchemeSameAsCPL(long plpcID, long deliverySchemeID) throws ServerArchipelException {
        return exists("from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ? and DELIVERYSCHEME_ID = ?", plpcID, deliverySchemeID);
    }

    /** The lines of the standard delivery (or of the product line, when the parameters say line), active on their date when given. */
    public List<StandardDeliveryLine> loadAll(DTOStandardDeliveryLineLoadParameters parameters) throws ServerArchipelException {
        // The column name comes only from these two literals, so no caller text enters the SQL.
        String column = parameters.isLine() ? "PRODUCTLISTPERCUSTOMER_ID" : "STANDARDDELIVERY_ID";
        // Without a date every line of the chosen owner is returned, ordered by ID.
        if (parameters.getDate() == null) {
            return withProductLines(selectList("where " + column + " = ? order by STANDARDDELIVERYLINE_ID", parameters.getId()));
        }
        java.sql.Date d = day(parameters.getDate());
        return withProductLines(selectList("where " + column + " = ? and (DATEACTIVE is null or DATEACTIVE <= ?) and (DATEINACTIVE is null or DATEINACTIVE > ?)"
                + " order by STANDARDDELIVERYLINE_ID", parameters.getId(), d, d));
    }

    /**
     * Loads every line of the standard delivery, active or not, with their product lines.
     */
    public List<StandardDeliveryLine> loadAll(long standardDeliveryID) throws ServerArchipelException {
        return withProductLines(selectList("where STANDARDDELIVERY_ID = ? order by STANDARDDELIVERYLINE_ID", standardDeliveryID));
    }

    /** A line's full load brings its distribution point's product line (as below), which its deletion reads. */
    @Override
    public void loadDetails(StandardDeliveryLine obj) throws ServerArchipelException {
        // The one-element list from List.of is only read, never changed.
        withProductLines(List.of(obj));
    }

    /** The lines with their distribution point's product line: its ordering method, product (code, descriptions), size and finishing method, which the callers read. */
    private List<StandardDeliveryLine> withProductLines(List<StandardDeliveryLine> lines) throws ServerArchipelException {
        // Each loadInfo runs its own query, so a list of n lines with product lines costs up to
        // four queries per line.
        for (StandardDeliveryLine sdl : lines) {
            ProductListPerDistributionPoint plpdp = sdl.getProductListPerDistrPoint();
            if (plpdp != null) {
                // The product, size and finishing method references are known only after this
                // load, so their loads must follow it.
                getPersistenceDelegateByPO(ProductListPerDistributionPoint.class).loadInfo(plpdp);
                if (plpdp.getProduct() != null) {
                    getPersistenceDelegateByPO(obvatia.bl.product.Product.class).loadInfo(plpdp.getProduct());
                }
                if (plpdp.getSizeDefinition() != null) {
                    getPersistenceDelegateByPO(obvatia.bl.product.SizeDefinition.class).loadInfo(plpdp.getSizeDefinition());
                }
                if (plpdp.getFinishingMethod() != null) {
                    getPersistenceDelegateByPO(obvatia.bl.product.FinishingMethod.class).loadInfo(plpdp.getFinishingMethod());
                }
            }
        }
        return lines;
    }

    /**
     * The lines with their distribution point's product line (as above), its distribution point (with its department's ID), their delivery
     * scheme's frequency and their amounts per day, which the cancellation fee and the delivered amounts per week read.
     */
    private List<StandardDeliveryLine> withPointsAndAmounts(List<StandardDeliveryLine> lines) throws ServerArchipelException {
        // withProductLines must run first: the distribution point reference exists only once the
        // product line per distribution point is loaded.
        for (StandardDeliveryLine sdl : withProductLines(lines)) {
            if (sdl.getProductListPerDistrPoint() != null && sdl.getProductListPerDistrPoint().getDistributionPoint() != null) {
                getPersistenceDelegateByPO(obvatia.bl.customer.DistributionPoint.class).loadInfo(sdl.getProductListPerDistrPoint().getDistributionPoint());
            }
            if (sdl.getDeliveryScheme() != null) {
                // The scheme is loaded through the DeliveryScheme delegate, which fills in the
                // frequency.
                getPersistenceDelegateByPO(obvatia.bl.customer.DeliveryScheme.class).loadInfo(sdl.getDeliveryScheme());
            }
            // Amounts are read for every line, replacing whatever it held.
            loadAmounts(sdl);
        }
        return lines;
    }

    /** The line's stored amounts per day (SDLAMOUNTPERDAY), read into the line. */
    public List<AmountPerDay> loadAmounts(StandardDeliveryLine sdl) throws ServerArchipelException {
        List<AmountPerDay> amounts = new ArrayList<>();
        // Rows come back sorted by day number, each value narrowed to int.
        for (Object[] row : DbUtils.queryRows("select DAYNUMBER, AMOUNT from SDLAMOUNTPERDAY where STANDARDDELIVERYLINE_ID = ? order by DAYNUMBER", sdl.getID())) {
            amounts.add(new AmountPerDay((int) DbUtils.asLong(row[0]), (int) DbUtils.asLong(row[1])));
        }
        // The line's amounts are replaced even when no rows exist, leaving an empty list.
        sdl.setAllAmounts(amounts);
        return amounts;
    }

    /** Stores the lines of the standard delivery: new ones (ID <= 0) are created, the others updated. */
    public void storeAll(long standardDeliveryID, List<StandardDeliveryLine> lines) throws ServerArchipelException {
        // An ID of 0 or less marks a new line; create and store each write the line's amounts when
        // it carries some.
        for (StandardDeliveryLine line : lines) {
            if (line.getID() <= 0) {
                create(line);
            } else {
                store(line);
            }
        }
    }

    /** Replaces the line's amounts per day. */
    public void updateAmountPerDay(StandardDeliveryLine line) throws ServerArchipelException {
        // Deletes first, so a line whose amount list is null or empty ends with no stored amounts.
        DbUtils.update("delete from SDLAMOUNTPERDAY where STANDARDDELIVERYLINE_ID = ?", line.getID());
        if (line.getAllAmounts() != null) {
            for (AmountPerDay amount : line.getAllAmounts()) {
                // Each amount is a separate insert keyed by the line's ID, which must already be
                // set.
                DbUtils.update("insert into SDLAMOUNTPERDAY (STANDARDDELIVERYLINE_ID, DAYNUMBER, AMOUNT) values (?, ?, ?)", line.getID(),
                        amount.getDayNumber(), amount.getAmount());
            }
        }
    }
}
