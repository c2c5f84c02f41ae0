/*
 * Persists free-of-charge adjustments for a product list line per distribution point, each with a
 * type, a quantity, a start date and an optional expiration date. The CRUD statements and readRow
 * share one column order, and selectList and getCollection read many rows through readRow. The
 * query helpers build on selectList, with firstOf picking the top row of an ordered result. The
 * existence and sum queries treat an adjustment as current at a date when it started on or before
 * that date and either has no expiration or expires on or after it. actionsAfterCreateFromDialog
 * closes the earlier open adjustments of a line when a new one starts.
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
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of FreeOfChargeAdjustment (table FREEOFCHARGEADJUSTMENT). */
@Repository
public class PDFreeOfChargeAdjustment extends PersistenceDelegate<FreeOfChargeAdjustment> {

    public PDFreeOfChargeAdjustment() {
        this.TABLENAME = "FREEOFCHARGEADJUSTMENT";
        // There are eight columns, in the order create binds them and readRow reads them.
        this.CREATE = "insert into FREEOFCHARGEADJUSTMENT (FREEOFCHARGEADJUSTMENT_ID, ADJUSTMENTDATE, EXPIRATIONDATE, SYSTEMUSER_ID, TIMESTAMP, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTTYPE, QUANTITY) values (" + getParams(8) + ")";
        this.LOAD = "select FREEOFCHARGEADJUSTMENT_ID, ADJUSTMENTDATE, EXPIRATIONDATE, SYSTEMUSER_ID, TIMESTAMP, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTTYPE, QUANTITY from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID = ?";
        this.STORE = "update FREEOFCHARGEADJUSTMENT set ADJUSTMENTDATE = ?, EXPIRATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PRODUCTLISTPERDISTRIBPOINT_ID = ?, ADJUSTMENTTYPE = ?, QUANTITY = ? where FREEOFCHARGEADJUSTMENT_ID = ?";
        this.REMOVE = "delete from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, FreeOfChargeAdjustment obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "FREEOFCHARGEADJUSTMENT");
        int index = 1;
        stmt.setLong(index++, id);
        
        // Dates are converted from java.util.Date by their milliseconds, and a null date is
        // written as NULL.
        stmt.setDate(index++, obj.getAdjustmentDate() == null ? null : new java.sql.Date(obj.getAdjustmentDate().getTime()));
        stmt.setDate(index++, obj.getExpirationDate() == null ? null : new java.sql.Date(obj.getExpirationDate().getTime()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setObject(index++, DbUtils.idOf(obj.getProductListPerDistributionPoint()));
        // Type and quantity are primitive ints, so neither can be written as NULL.
        stmt.setInt(index++, obj.getAdjustmentType());
        stmt.setInt(index, obj.getQuantity());
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, FreeOfChargeAdjustment obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setDate(index++, obj.getAdjustmentDate() == null ? null : new java.sql.Date(obj.getAdjustmentDate().getTime()));
        stmt.setDate(index++, obj.getExpirationDate() == null ? null : new java.sql.Date(obj.getExpirationDate().getTime()));
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setObject(index++, DbUtils.idOf(obj.getProductListPerDistributionPoint()));
        stmt.setInt(index++, obj.getAdjustmentType());
        stmt.setInt(index++, obj.getQuantity());
        // The ID fills the where placeholder after the seven set columns.
        stmt.setLong(index, obj.getID());
        // No updated row means the ID is unknown, and that is raised as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, FreeOfChargeAdjustment obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The ID must be set beforehand, because it is the only lookup value.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, FreeOfChargeAdjustment obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setAdjustmentDate(rs.getDate(2));
            obj.setExpirationDate(rs.getDate(3));
            obj.setSystemUserID(rs.getLong(4));
            obj.setTimestamp(rs.getTimestamp(5));
            // wasNull tells a NULL line reference from ID 0; on NULL the field is left as it was.
            long plpdID = rs.getLong(6);
            if (!rs.wasNull()) {
                obj.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdID));
            }
            obj.setAdjustmentType(rs.getInt(7));
            // A NULL type or quantity reads as 0 under JDBC rules.
            obj.setQuantity(rs.getInt(8));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<FreeOfChargeAdjustment> selectList(String where, Object... values) throws ServerArchipelException {
        List<FreeOfChargeAdjustment> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended verbatim, so callers pass the where keyword themselves,
            // or an empty string for all rows.
            stmt = Transaction.getConnection().prepareStatement("select FREEOFCHARGEADJUSTMENT_ID, ADJUSTMENTDATE, EXPIRATIONDATE, SYSTEMUSER_ID, TIMESTAMP, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTTYPE, QUANTITY from FREEOFCHARGEADJUSTMENT " + where);
            for (int i = 0; i < values.length; i++) {
                // Values are bound by position from index 1, one per placeholder.
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                FreeOfChargeAdjustment obj = new FreeOfChargeAdjustment();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<FreeOfChargeAdjustment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // With no criteria, or no clause, every adjustment is read.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<FreeOfChargeAdjustment> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select FREEOFCHARGEADJUSTMENT_ID, ADJUSTMENTDATE, EXPIRATIONDATE, SYSTEMUSER_ID, TIMESTAMP, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTTYPE, QUANTITY from FREEOFCHARGEADJUSTMENT where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                FreeOfChargeAdjustment obj = new FreeOfChargeAdjustment();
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
     * Converts a java.util.Date to java.sql.Date by its milliseconds and passes null through; it
     * is used for each date the helpers below bind.
     */
    private static java.sql.Date day(java.util.Date date) {
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    /**
     * Returns the first row, or null for an empty list; the caller's order by decides which row
     * comes first.
     */
    private FreeOfChargeAdjustment firstOf(List<FreeOfChargeAdjustment> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /** After an adjustment is created in the dialog: the previous adjustment of the line expires the day before it starts. */
    public void actionsAfterCreateFromDialog(FreeOfChargeAdjustment fca) throws ServerArchipelException {
        // The subquery finds the line from the new adjustment's stored row, so fca must already be
        // in the table. Other adjustments of that line that started before fca and are still open
        // at its start date get the day before as their expiration. If fca starts on day D, an
        // open one from day D-5 now expires on day D-1, while adjustments starting on or after D
        // are untouched.
        DbUtils.update("update FREEOFCHARGEADJUSTMENT set EXPIRATIONDATE = ? where PRODUCTLISTPERDISTRIBPOINT_ID = (select PRODUCTLISTPERDISTRIBPOINT_ID"
                + " from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID = ?) and FREEOFCHARGEADJUSTMENT_ID <> ? and ADJUSTMENTDATE < ?"
                + " and (EXPIRATIONDATE is null or EXPIRATIONDATE >= ?)", day(obvatia.util.ABSDateUtils.getDatePlusDays(fca.getAdjustmentDate(), -1)), fca.getID(),
                fca.getID(), day(fca.getAdjustmentDate()), day(fca.getAdjustmentDate()));
    }

    /** True when the line has an adjustment of type 1 or 4 current at the date. */
    public boolean existsFreeOfChargeAdjustmentType1or4(java.util.Date date, long plpdID) throws ServerArchipelException {
        // Any count above 0 gives true; an adjustment counts when it has started by the date and
        // is not yet expired at it.
        return DbUtils.queryLong(0, "select count(*) from FREEOFCHARGEADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTTYPE in (1, 4)"
                + " and ADJUSTMENTDATE <= ? and (EXPIRATIONDATE is null or EXPIRATIONDATE >= ?)", plpdID, day(date), day(date)) > 0;
    }

    /** The expiration date of the line's last reference contract (adjustment) that ended before the date; null when there is none. */
    public java.sql.Date getExpirationDateOfReferenceContract(java.util.Date beforeDate, long plpdID) throws ServerArchipelException {
        // A NULL expiration never compares as earlier, so only adjustments that have ended count;
        // the descending sort puts the latest of them first.
        FreeOfChargeAdjustment fca = firstOf(selectList("where PRODUCTLISTPERDISTRIBPOINT_ID = ? and EXPIRATIONDATE < ? order by EXPIRATIONDATE desc",
                plpdID, day(beforeDate)));
        return fca == null ? null : day(fca.getExpirationDate());
    }

    /** The line's adjustment of the type (other than fcaID), the latest first; null when there is none. */
    public FreeOfChargeAdjustment getFreeOfChargeAdjustment(int adjustmentType, long plpdID, long fcaID) throws ServerArchipelException {
        // Only the adjustment with ID fcaID is left out. Adjustments sharing the latest start date
        // come back in no fixed order.
        return firstOf(selectList("where ADJUSTMENTTYPE = ? and PRODUCTLISTPERDISTRIBPOINT_ID = ? and FREEOFCHARGEADJUSTMENT_ID <> ? order by ADJUSTMENTDATE desc",
                adjustmentType, plpdID, fcaID));
    }

    /** The free-of-charge quantity of the line's current adjustment. */
    public int getFreeOfChargeAmountPerPLPDip(long plpdID) throws ServerArchipelException {
        // The current date is used, so the result sums every adjustment of the line that is
        // current now, not just one.
        return getSumQuantityPerDip(plpdID, new java.util.Date());
    }

    /** The line's latest adjustment that started on or before the date. */
    public FreeOfChargeAdjustment getMostRecentFOCA(java.util.Date date, long plpdID) throws ServerArchipelException {
        // Adjustments that start after the date are excluded, and the latest remaining one is
        // returned, or null if there is none.
        return firstOf(selectList("where PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTDATE <= ? order by ADJUSTMENTDATE desc", plpdID, day(date)));
    }

    /** The free-of-charge quantity of the line's adjustments current at the date. */
    public int getSumQuantityPerDip(long plpdID, java.util.Date date) throws ServerArchipelException {
        // Sums every adjustment current at the date: current quantities 5 and 3, plus one that
        // expired earlier, give 8. The long result is cast to int.
        return (int) DbUtils.queryLong(0, "select sum(QUANTITY) from FREEOFCHARGEADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTDATE <= ?"
                + " and (EXPIRATIONDATE is null or EXPIRATIONDATE >= ?)", plpdID, day(date), day(date));
    }
}
