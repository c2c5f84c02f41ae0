/*
 * Maps RentalQuantityAdjustment objects to and from rows of RENTALQTYADJUSTMENT, and runs the
 * lookups, sums and bulk updates that other code needs on them. The constructor sets the inherited
 * insert, select, update and delete strings, and create, store and loadInfo bind placeholders in
 * exactly their order. Every row read goes through readRow, so the column lists in LOAD,
 * selectList and getCollection must keep the same order. Ad hoc queries go through selectList,
 * which appends a where clause and binds values by position. Writes go through execUpdate. Both
 * use Transaction.getConnection() and pass failures to ExceptionHandlerServer.handle.
 */
package obvatia.dal.customer;

import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of RentalQuantityAdjustment (table RENTALQTYADJUSTMENT). */
@Repository
public class PDRentalQuantityAdjustment extends PersistenceDelegate<RentalQuantityAdjustment> {

    public PDRentalQuantityAdjustment() {
        this.TABLENAME = "RENTALQTYADJUSTMENT";
        // getParams(17) yields one placeholder per column, and create fills all 17 in this column
        // order, with the new ID first.
        this.CREATE = "insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, ADJUSTMENTDATE, DESIREDMOUNTINGDATE, MOUNTINGORDER, ORIGIN, PRODUCTLISTPERDISTRIBPOINT_ID, QUANTITY, QUANTITYFIRSTDELIVERY, REMARK, SALESITEM, SALESPRICE, SAMPLEITEM, STARTSERVICE, TOBEMOUNTED, SYSTEMUSER_ID, TIMESTAMP, REASONCODE_ID) values (" + getParams(17) + ")";
        this.LOAD = "select RENTALQTYADJUSTMENT_ID, ADJUSTMENTDATE, DESIREDMOUNTINGDATE, MOUNTINGORDER, ORIGIN, PRODUCTLISTPERDISTRIBPOINT_ID, QUANTITY, QUANTITYFIRSTDELIVERY, REMARK, SALESITEM, SALESPRICE, SAMPLEITEM, STARTSERVICE, TOBEMOUNTED, SYSTEMUSER_ID, TIMESTAMP, REASONCODE_ID from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = ?";
        // REASONCODE_ID is wrapped in coalesce, so binding null keeps the stored reason code
        // rather than clearing it. The 17th placeholder is the row ID for the where clause.
        this.STORE = "update RENTALQTYADJUSTMENT set ADJUSTMENTDATE = ?, DESIREDMOUNTINGDATE = ?, MOUNTINGORDER = ?, ORIGIN = ?, PRODUCTLISTPERDISTRIBPOINT_ID = ?, QUANTITY = ?, QUANTITYFIRSTDELIVERY = ?, REMARK = ?, SALESITEM = ?, SALESPRICE = ?, SAMPLEITEM = ?, STARTSERVICE = ?, TOBEMOUNTED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, REASONCODE_ID = coalesce(?, REASONCODE_ID) where RENTALQTYADJUSTMENT_ID = ?";
        this.REMOVE = "delete from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, RentalQuantityAdjustment obj, long sysUserID) throws Exception {
        // The ID is taken before any binding but is given to obj only after execute returns, so a
        // failing insert leaves the object's ID unchanged.
        long id = getTableNextID(Transaction.getConnection(), "RENTALQTYADJUSTMENT");
        int index = 1;
        stmt.setLong(index++, id);
        
        // Each java.util.Date is narrowed to a java.sql.Date built from the same millisecond
        // value. A missing date is passed on as null.
        stmt.setDate(index++, obj.getAdjustmentDate() == null ? null : new java.sql.Date(obj.getAdjustmentDate().getTime()));
        stmt.setDate(index++, obj.getDesiredMountingDate() == null ? null : new java.sql.Date(obj.getDesiredMountingDate().getTime()));
        // setRef binds the referenced object's ID, or a NUMERIC null when there is no mounting
        // order.
        setRef(stmt, index++, obj.getMountingOrder());
        stmt.setInt(index++, obj.getOrigin());
        setRef(stmt, index++, obj.getProductListPerDistributionPoint());
        stmt.setInt(index++, obj.getQuantity());
        stmt.setInt(index++, obj.getQuantityFirstDelivery());
        stmt.setString(index++, obj.getRemark());
        // Booleans are stored as "Y"/"N". readRow reads anything other than "Y", including NULL,
        // back as false.
        stmt.setString(index++, obj.isSalesItem() ? "Y" : "N");
        stmt.setDouble(index++, obj.getSalesPrice());
        stmt.setString(index++, obj.isSampleItem() ? "Y" : "N");
        stmt.setString(index++, obj.isStartService() ? "Y" : "N");
        stmt.setString(index++, obj.isToBeMounted() ? "Y" : "N");
        // The user and timestamp come from the caller and the clock, not from obj, so any values
        // the object holds for them are ignored.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // This is the last placeholder, so index is not advanced.
        setRef(stmt, index, obj.getReasonCode());
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, RentalQuantityAdjustment obj, long sysUserID) throws Exception {
        // Placeholders follow STORE: the 16 columns from ADJUSTMENTDATE to REASONCODE_ID, then the
        // ID as the 17th.
        int index = 1;
        
        stmt.setDate(index++, obj.getAdjustmentDate() == null ? null : new java.sql.Date(obj.getAdjustmentDate().getTime()));
        stmt.setDate(index++, obj.getDesiredMountingDate() == null ? null : new java.sql.Date(obj.getDesiredMountingDate().getTime()));
        setRef(stmt, index++, obj.getMountingOrder());
        stmt.setInt(index++, obj.getOrigin());
        setRef(stmt, index++, obj.getProductListPerDistributionPoint());
        stmt.setInt(index++, obj.getQuantity());
        stmt.setInt(index++, obj.getQuantityFirstDelivery());
        stmt.setString(index++, obj.getRemark());
        stmt.setString(index++, obj.isSalesItem() ? "Y" : "N");
        stmt.setDouble(index++, obj.getSalesPrice());
        stmt.setString(index++, obj.isSampleItem() ? "Y" : "N");
        stmt.setString(index++, obj.isStartService() ? "Y" : "N");
        stmt.setString(index++, obj.isToBeMounted() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // A null reason code binds NUMERIC null, which the coalesce in STORE turns into the
        // current column value.
        setRef(stmt, index++, obj.getReasonCode());
        stmt.setLong(index, obj.getID());
        // Zero rows changed means no row has this ID. This is reported as an SQLException with
        // vendor code 1403, the same code loadInfo uses for a missing row.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, RentalQuantityAdjustment obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // Binds the ID to the single placeholder of LOAD. Exactly one row is expected, and
            // only the first is read.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed here; the statement was passed in and stays with the
            // caller.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, RentalQuantityAdjustment obj) throws SQLException {
            // Columns are read by position 1 to 17, matching the select lists.
            obj.setID(rs.getLong(1));
            obj.setAdjustmentDate(rs.getDate(2));
            obj.setDesiredMountingDate(rs.getDate(3));
            // getLong gives 0 for a NULL column, so wasNull must be checked right after it. The
            // mounting order is set to null explicitly, whereas the product list line and reason
            // code below are set only when present and otherwise keep whatever obj already held.
            long mountingOrderID = rs.getLong(4);
            obj.setMountingOrder(rs.wasNull() ? null : new obvatia.bl.garment.WorkOrder(mountingOrderID));
            obj.setOrigin(rs.getInt(5));
            long productListPerDistributionPointID = rs.getLong(6);
            if (!rs.wasNull()) {
                obj.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(productListPerDistributionPointID));
            }
            obj.setQuantity(rs.getInt(7));
            obj.setQuantityFirstDelivery(rs.getInt(8));
            obj.setRemark(rs.getString(9));
            obj.setSalesItem("Y".equals(rs.getString(10)));
            obj.setSalesPrice(rs.getDouble(11));
            obj.setSampleItem("Y".equals(rs.getString(12)));
            obj.setStartService("Y".equals(rs.getString(13)));
            obj.setToBeMounted("Y".equals(rs.getString(14)));
            // A NULL SYSTEMUSER_ID reads as 0.
            obj.setSystemUserID(rs.getLong(15));
            obj.setTimestamp(rs.getTimestamp(16));
            long reasonCodeID = rs.getLong(17);
            if (!rs.wasNull()) {
                obj.setReasonCode(new obvatia.bl.garment.ReasonCode(reasonCodeID));
            }
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<RentalQuantityAdjustment> selectList(String where, Object... values) throws ServerArchipelException {
        // where is appended unchecked after the table name, so it must be empty or start with
        // "where" or "order by". Each value goes to the placeholder at its position, e.g. loadAll
        // binds plpdpID to the one "?" in "where PRODUCTLISTPERDISTRIBPOINT_ID = ?".
        List<RentalQuantityAdjustment> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select RENTALQTYADJUSTMENT_ID, ADJUSTMENTDATE, DESIREDMOUNTINGDATE, MOUNTINGORDER, ORIGIN, PRODUCTLISTPERDISTRIBPOINT_ID, QUANTITY, QUANTITYFIRSTDELIVERY, REMARK, SALESITEM, SALESPRICE, SAMPLEITEM, STARTSERVICE, TOBEMOUNTED, SYSTEMUSER_ID, TIMESTAMP, REASONCODE_ID from RENTALQTYADJUSTMENT " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                RentalQuantityAdjustment obj = new RentalQuantityAdjustment();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If handle returns instead of throwing, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Only these three property names map to a column; any other yields null.
        switch (property) {
            case "productListPerDistributionPoint": return "PRODUCTLISTPERDISTRIBPOINT_ID";
            case "deliveryVariations": return "DELIVERYVARIATIONS_ID";
            case "reasonCode": return "REASONCODE_ID";
            default: return null;
        }
    }

    /**
     * The addOrderByQtyDesc entry is removed from sc before getSQLWhere runs, so it only adds the
     * order clause. With no criteria, or no where text from them, all rows come back through
     * selectList with just that order clause.
     */
    public List<RentalQuantityAdjustment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // addOrderByQtyDesc (no column): by adjustment date, the larger quantities of a date first
        String order = sc != null && sc.getAndRemoveCondition("addOrderByQtyDesc") != null ? " order by ADJUSTMENTDATE, QUANTITY desc" : "";
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList(order);
        }
        List<RentalQuantityAdjustment> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The order clause follows the criteria text, so sqlWhere must not carry its own order
            // by.
            stmt = Transaction.getConnection().prepareStatement("select RENTALQTYADJUSTMENT_ID, ADJUSTMENTDATE, DESIREDMOUNTINGDATE, MOUNTINGORDER, ORIGIN, PRODUCTLISTPERDISTRIBPOINT_ID, QUANTITY, QUANTITYFIRSTDELIVERY, REMARK, SALESITEM, SALESPRICE, SAMPLEITEM, STARTSERVICE, TOBEMOUNTED, SYSTEMUSER_ID, TIMESTAMP, REASONCODE_ID from RENTALQTYADJUSTMENT where " + sqlWhere + order);
            // Binds the criteria values to the placeholders that getSQLWhere produced for the same
            // sc.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                RentalQuantityAdjustment obj = new RentalQuantityAdjustment();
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
     * Writes the referenced object's ID, or a NUMERIC null when the reference is missing.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }


    /**
     * Automatic billing: the rental quantity adjustments of the plant's customers booked with the sample period reason code
     * whose sample period has ended are rebooked with the reason code for automatic billing, so that they are billed.
     * Each rebooked adjustment is written to the log.
     */
    public void automaticBilling(long plantID, long samplePeriodReasonCodeID, long autoBillingReasonCodeID, FileWriter log) throws ServerArchipelException {
        // The first placeholder is the sample period reason code and the second the plant. The
        // subquery goes from the product list line to its customer list, the customer, the
        // customer's default business unit and that unit's plant.
        List<RentalQuantityAdjustment> ended = selectList("where REASONCODE_ID = ? and ENDDATE < current_date and PRODUCTLISTPERDISTRIBPOINT_ID in"
                + " (select plpd.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT plpd, PRODUCTLISTPERCUSTOMER plpc, CUSTOMER c, BUSINESSUNIT bu"
                + " where plpd.PRODUCTLISTPERCUSTOMER_ID = plpc.PRODUCTLISTPERCUSTOMER_ID and plpc.CUSTOMER_ID = c.CUSTOMER_ID"
                + " and c.DEFAULTBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bu.PLANT_ID = ?)", samplePeriodReasonCodeID, plantID);
        // Rows are updated one by one through execUpdate, and only REASONCODE_ID changes;
        // TIMESTAMP and SYSTEMUSER_ID keep their old values.
        for (RentalQuantityAdjustment rqa : ended) {
            execUpdate("update RENTALQTYADJUSTMENT set REASONCODE_ID = ? where RENTALQTYADJUSTMENT_ID = ?", autoBillingReasonCodeID, rqa.getID());
            // A failed log write is only logged, and the loop goes on, so the update stays in
            // place even without its log line, e.g. "Rental quantity adjustment 42, quantity 5:
            // billed".
            try {
                log.write("Rental quantity adjustment " + rqa.getID() + ", quantity " + rqa.getQuantity() + ": billed\r\n");
            } catch (java.io.IOException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * A condition with four placeholders: distribution point, product, size definition and
     * finishing method, in that order, which callers must bind before any later ones.
     */
    private static final String PLPDP_OF = "PRODUCTLISTPERDISTRIBPOINT_ID in (select PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT"
            + " where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?)";

    /**
     * Null passes through, so optional dates can be bound directly.
     */
    private static java.sql.Date day(java.util.Date date) {
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    /** An open service event charge for the adjustment (the restocking fee or preparation charge that its reason code asks for). */
    public void createServiceEventChargeForRQA(RentalQuantityAdjustment rqa) throws ServerArchipelException {
        // The charge gets its own next ID from SERVICEEVENTCHARGE and starts with status 0, the
        // current user and the current time.
        execUpdate("insert into SERVICEEVENTCHARGE (SERVICEEVENTCHARGE_ID, RENTALQUANTITYADJUSTMENT_ID, STATUS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, 0, ?, ?)",
                getTableNextID("SERVICEEVENTCHARGE"), rqa.getID(), getSysUserID(), new Timestamp(System.currentTimeMillis()));
    }

    /**
     * The adjustments of the circulating inventory of the product at the distribution point, from the date on (all when null);
     * typeOfFieldChecked 1: only those with a quantity.
     */
    public List getCircInventoryPerProductDip(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, java.util.Date fromDate,
            int typeOfFieldChecked) throws ServerArchipelException {
        // With no fromDate the condition "-1 = ?" is bound to -1, which always holds. This keeps
        // five placeholders either way, so the value list never changes shape. Any
        // typeOfFieldChecked other than 1 adds no quantity filter.
        return selectList("where " + PLPDP_OF + (fromDate == null ? " and -1 = ?" : " and ADJUSTMENTDATE >= ?") + (typeOfFieldChecked == 1 ? " and QUANTITY <> 0" : "")
                + " order by ADJUSTMENTDATE", distributionPointID, productID, sizeDefinitionID, finishingMethodID, fromDate == null ? (Object) (-1) : day(fromDate));
    }

    /** The adjustments of the criteria whose product list line bills related loans (billing method 3). */
    public List<RentalQuantityAdjustment> getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException {
        // All billing-method-3 lines are fetched once and then matched in memory against the
        // criteria result. Adjustments with no product list line are dropped.
        List<Long> loanLines = DbUtils.queryLongs("select pd.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT pd, PRODUCTLISTPERCUSTOMER pc"
                + " where pd.PRODUCTLISTPERCUSTOMER_ID = pc.PRODUCTLISTPERCUSTOMER_ID and pc.BILLINGMETHOD = 3");
        List<RentalQuantityAdjustment> result = new ArrayList<>();
        for (RentalQuantityAdjustment rqa : getCollection(sc)) {
            if (rqa.getProductListPerDistributionPoint() != null && loanLines.contains(rqa.getProductListPerDistributionPoint().getID())) {
                result.add(rqa);
            }
        }
        return result;
    }

    /** The number of adjustments of the product list line of the distribution point. */
    public int getLineCountPerPLPDP(long plpdpID) throws ServerArchipelException {
        // Counts every adjustment of the line, whatever its quantity or date.
        return (int) DbUtils.queryLong(0, "select count(*) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdpID);
    }

    /** The adjustments of the consumption points (standard deliveries, by their distribution points) still to be mounted (mount: positive quantities, else dismount: negative ones) with no order yet. */
    public ArrayList getRQAForMountDismountOrder(ArrayList consumptionPoints, boolean mount) throws ServerArchipelException {
        // A null list counts as empty. Each element is cast to StandardDelivery, so any other type
        // raises a ClassCastException.
        ArrayList result = new ArrayList();
        for (Object point : consumptionPoints == null ? new ArrayList() : consumptionPoints) {
            long dpID = ((obvatia.bl.customer.StandardDelivery) point).getDistributionPoint().getID();
            // in the order of their desired dates: the job puts the adjustments of one point and date on one order
            for (RentalQuantityAdjustment rqa : selectList("where TOBEMOUNTED = 'Y' and MOUNTINGORDER is null and QUANTITY " + (mount ? "> 0" : "< 0")
                    + " and PRODUCTLISTPERDISTRIBPOINT_ID in (select PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ?)"
                    + " order by DESIREDMOUNTINGDATE, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE", dpID)) {
                // with the distribution point, product, size, grade and reason code that the work order and its line take
                obvatia.bl.Main.getBean(PDProductListPerDistributionPoint.class).loadInfo(rqa.getProductListPerDistributionPoint());
                // The product list line is always present here, because the in-subquery only
                // matches rows with a non-null PRODUCTLISTPERDISTRIBPOINT_ID and readRow sets it
                // from such a value.
                obvatia.bl.Main.getBean(PDDistributionPoint.class).loadInfo(rqa.getProductListPerDistributionPoint().getDistributionPoint());
                obvatia.bl.Main.getBean(obvatia.dal.product.PDSizeDefinition.class).loadInfo(rqa.getProductListPerDistributionPoint().getSizeDefinition());
                // QUALITYGRADE_ID is not among the LOAD columns, so a second query per adjustment
                // reads it. get(0) assumes the row still exists.
                Object[] refs = DbUtils.queryRows("select QUALITYGRADE_ID, REASONCODE_ID from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = ?", rqa.getID()).get(0);
                rqa.setQualityGrade(refs[0] == null ? null : new obvatia.bl.garment.QualityGrade(DbUtils.asLong(refs[0])));
                // The reason code is replaced by the freshly read value, and null clears it,
                // unlike readRow, which leaves it untouched.
                rqa.setReasonCode(refs[1] == null ? null : new obvatia.bl.garment.ReasonCode(DbUtils.asLong(refs[1])));
                // The grade's details are loaded only when there is a grade.
                if (rqa.getQualityGrade() != null) {
                    obvatia.bl.Main.getBean(obvatia.dal.garment.PDQualityGrade.class).loadInfo(rqa.getQualityGrade());
                }
                result.add(rqa);
            }
        }
        return result;
    }

    /** The customer's adjustments of the product between the dates. */
    public List<RentalQuantityAdjustment> getRQAPerPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, java.util.Date startDate,
            java.util.Date endDate) throws ServerArchipelException {
        // Null bounds become 1900-01-01 and 9999-12-31, so both placeholders are always bound and
        // a missing bound leaves that side open. Both bounds are inclusive day dates. The customer
        // is reached through distribution point and department.
        return selectList("where PRODUCTLISTPERDISTRIBPOINT_ID in (select pd.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT pd, DISTRIBUTIONPOINT dp,"
                + " DEPARTMENT d where pd.DISTRIBUTIONPOINT_ID = dp.DISTRIBUTIONPOINT_ID and dp.DEPARTMENT_ID = d.DEPARTMENT_ID and d.CUSTOMER_ID = ?"
                + " and pd.PRODUCT_ID = ? and pd.SIZEDEFINITION_ID = ? and pd.FINISHINGMETHOD_ID = ?) and ADJUSTMENTDATE >= ? and ADJUSTMENTDATE <= ?"
                + " order by ADJUSTMENTDATE", customerID, productID, sizeDefinitionID, finishingMethodID,
                startDate == null ? java.sql.Date.valueOf("1900-01-01") : day(startDate), endDate == null ? java.sql.Date.valueOf("9999-12-31") : day(endDate));
    }

    /** The rent quantity of the line at the date: the sum of its adjustments up to then. */
    public int getRentAmountForCancellationFee(long plpdpID, long dateCancellation) throws ServerArchipelException {
        // The long is turned into a date and cut to a day, and adjustments on that day count. For
        // example, +10 and -3 before the date and +4 after it give 7.
        return (int) DbUtils.queryLong(0, "select sum(QUANTITY) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTDATE <= ?",
                plpdpID, day(obvatia.util.ABSDateUtils.fromLongToDate(dateCancellation)));
    }

    /** The rent quantity of the product at the distribution point at the date: the sum of its adjustments up to then. */
    public int getRentAmountForProduct(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, java.util.Date date)
            throws ServerArchipelException {
        // A null date means today, so the sum covers all adjustments up to and including the
        // current day.
        return (int) DbUtils.queryLong(0, "select sum(QUANTITY) from RENTALQTYADJUSTMENT where " + PLPDP_OF + " and ADJUSTMENTDATE <= ?", distributionPointID,
                productID, sizeDefinitionID, finishingMethodID, day(date == null ? new java.util.Date() : date));
    }

    /** The stored adjustment of the same product list line, adjustment date, reason code and origin; -1 when there is none. */
    @Override
    public long getUnique(RentalQuantityAdjustment rqa) throws ServerArchipelException {
        // Without a line or an adjustment date no lookup is run and -1 is returned.
        if (rqa == null || rqa.getProductListPerDistributionPoint() == null || rqa.getAdjustmentDate() == null) {
            return -1;
        }
        // A missing reason code becomes -1 on both sides of the comparison, so two adjustments
        // without one still match. If several rows match, the lowest ID is taken.
        return DbUtils.queryLong(-1, "select min(RENTALQTYADJUSTMENT_ID) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTDATE = ?"
                + " and coalesce(REASONCODE_ID, -1) = ? and ORIGIN = ?", rqa.getProductListPerDistributionPoint().getID(), day(rqa.getAdjustmentDate()),
                rqa.getReasonCode() == null ? -1L : rqa.getReasonCode().getID(), rqa.getOrigin());
    }

    public boolean isTotalRentalQtyAdjustmentsZero(long plpdpID) throws ServerArchipelException {
        // True when the quantities cancel out, e.g. +5 and -5 on the same line.
        return DbUtils.queryLong(0, "select sum(QUANTITY) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdpID) == 0;
    }

    public List<RentalQuantityAdjustment> loadAll(long plpdpID) throws ServerArchipelException {
        // All adjustments of the line, oldest adjustment date first.
        return selectList("where PRODUCTLISTPERDISTRIBPOINT_ID = ? order by ADJUSTMENTDATE", plpdpID);
    }

    /** Links the adjustment to the mounting order (work order) made for it. */
    public void updateMountingOrder(long rqaID, long workOrderID) throws ServerArchipelException {
        // Once MOUNTINGORDER is set, getRQAForMountDismountOrder no longer selects this
        // adjustment, because it requires MOUNTINGORDER to be null.
        execUpdate("update RENTALQTYADJUSTMENT set MOUNTINGORDER = ? where RENTALQTYADJUSTMENT_ID = ?", String.valueOf(workOrderID), rqaID);
    }

    /** Runs an insert, update or delete with the given values bound; the number of rows changed. */
    protected int execUpdate(String sql, Object... values) throws ServerArchipelException {
        // Values are bound by position with setObject. The statement is always closed. If handle
        // returns, 0 comes back, the same as when no row matched.
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }
}
