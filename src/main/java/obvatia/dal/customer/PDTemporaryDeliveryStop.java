/*
 * Persists temporary delivery stops, periods during which a standard delivery line is paused, held
 * both as start and end dates and as start and end weeks and years, with Y/N rent flags. create,
 * store and loadInfo use the constructor's fifteen-column SQL, setWeekStops binds the last four
 * columns for both writes, and readRow maps every select back in the same order. Further methods
 * find stops by their delivery line's product and distribution point through the open SDL_OF
 * subquery, expand stops into single days, add or take away one-day stops for a whole customer,
 * widen or delete overlapping stops, and book an incidental inventory file as delivery variations.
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
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of TemporaryDeliveryStop (table TEMPORARYDELIVERYSTOP). */
@Repository
public class PDTemporaryDeliveryStop extends PersistenceDelegate<TemporaryDeliveryStop> {

    /**
     * The fifteen columns share one order in CREATE and LOAD, while STORE drops the key from the
     * front and binds it last; create, store, setWeekStops and readRow all depend on that order.
     */
    public PDTemporaryDeliveryStop() {
        this.TABLENAME = "TEMPORARYDELIVERYSTOP";
        this.CREATE = "insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, ENDDATE, STANDARDDELIVERYLINE_ID, STARTDATE, TEMPSTOPRENTFORDATE, TEMPORARYSTOPENDWEEK, TEMPORARYSTOPENDYEAR, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPSTARTYEAR, SYSTEMUSER_ID, TIMESTAMP, TEMPSTOPRENTFORWEEK, TEMPSTOPRENTFORYEARWEEK, TEMPSTOPSTARTWEEKFORYEAR, TEMPSTOPENDWEEKFORYEAR) values (" + getParams(15) + ")";
        this.LOAD = "select TEMPORARYDELIVERYSTOP_ID, ENDDATE, STANDARDDELIVERYLINE_ID, STARTDATE, TEMPSTOPRENTFORDATE, TEMPORARYSTOPENDWEEK, TEMPORARYSTOPENDYEAR, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPSTARTYEAR, SYSTEMUSER_ID, TIMESTAMP, TEMPSTOPRENTFORWEEK, TEMPSTOPRENTFORYEARWEEK, TEMPSTOPSTARTWEEKFORYEAR, TEMPSTOPENDWEEKFORYEAR from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?";
        this.STORE = "update TEMPORARYDELIVERYSTOP set ENDDATE = ?, STANDARDDELIVERYLINE_ID = ?, STARTDATE = ?, TEMPSTOPRENTFORDATE = ?, TEMPORARYSTOPENDWEEK = ?, TEMPORARYSTOPENDYEAR = ?, TEMPORARYSTOPSTARTWEEK = ?, TEMPORARYSTOPSTARTYEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, TEMPSTOPRENTFORWEEK = ?, TEMPSTOPRENTFORYEARWEEK = ?, TEMPSTOPSTARTWEEKFORYEAR = ?, TEMPSTOPENDWEEKFORYEAR = ? where TEMPORARYDELIVERYSTOP_ID = ?";
        this.REMOVE = "delete from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, TemporaryDeliveryStop obj, long sysUserID) throws Exception {
        // The key comes from getTableNextID before the insert and is set on the object only after
        // execute succeeds.
        long id = getTableNextID(Transaction.getConnection(), "TEMPORARYDELIVERYSTOP");
        int index = 1;
        stmt.setLong(index++, id);
        
        // Dates are converted to java.sql.Date for binding, and a null date is passed on as null.
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        setRef(stmt, index++, obj.getStandardDeliveryLine());
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        // Boolean flags are written as Y or N; readRow turns anything but Y, including NULL, into
        // false.
        stmt.setString(index++, obj.isTempStopRentForDate() ? "Y" : "N");
        stmt.setInt(index++, obj.getTemporaryStopEndWeek());
        stmt.setInt(index++, obj.getTemporaryStopEndYear());
        stmt.setInt(index++, obj.getTemporaryStopStartWeek());
        stmt.setInt(index++, obj.getTemporaryStopStartYear());
        stmt.setLong(index++, sysUserID);
        // Parameter 11 takes the current time, so the object's own timestamp is never written.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // setWeekStops fills parameters 12 to 15, the last of CREATE, so its returned index is not
        // needed here.
        setWeekStops(stmt, index, obj);
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, TemporaryDeliveryStop obj, long sysUserID) throws Exception {
        int index = 1;
        
        // STORE has no key column in front, so the same values sit one position earlier than in
        // create: end date at 1 through timestamp at 10.
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        setRef(stmt, index++, obj.getStandardDeliveryLine());
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setString(index++, obj.isTempStopRentForDate() ? "Y" : "N");
        stmt.setInt(index++, obj.getTemporaryStopEndWeek());
        stmt.setInt(index++, obj.getTemporaryStopEndYear());
        stmt.setInt(index++, obj.getTemporaryStopStartWeek());
        stmt.setInt(index++, obj.getTemporaryStopStartYear());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // setWeekStops fills 11 to 14 and returns 15, where the key is bound for the where clause.
        index = setWeekStops(stmt, index, obj);
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            // No row updated means the id is not in the table, and that is raised as an
            // SQLException with vendor code 1403.
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, TemporaryDeliveryStop obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // Binds the key to the prepared LOAD; a missing row raises the same 1403 SQLException,
            // and only the result set is closed since the caller owns the statement.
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
    protected void readRow(ResultSet rs, TemporaryDeliveryStop obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setEndDate(rs.getDate(2));
            // getLong gives 0 for SQL NULL, so wasNull decides whether a delivery line is set;
            // without one the object's previous line is kept.
            long standardDeliveryLineID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setStandardDeliveryLine(new StandardDeliveryLine(standardDeliveryLineID));
            }
            obj.setStartDate(rs.getDate(4));
            obj.setTempStopRentForDate("Y".equals(rs.getString(5)));
            obj.setTemporaryStopEndWeek(rs.getInt(6));
            obj.setTemporaryStopEndYear(rs.getInt(7));
            obj.setTemporaryStopStartWeek(rs.getInt(8));
            obj.setTemporaryStopStartYear(rs.getInt(9));
            obj.setSystemUserID(rs.getLong(10));
            obj.setTimestamp(rs.getTimestamp(11));
            // Positions 12 to 15 are the columns setWeekStops writes, read back in the same order.
            obj.setTempRentStopWeek("Y".equals(rs.getString(12)));
            obj.setTempRentStopYearWeek("Y".equals(rs.getString(13)));
            obj.setTemporaryStopStartYearWeek(rs.getInt(14));
            obj.setTemporaryStopEndYearWeek(rs.getInt(15));
    }

    /** Binds the rent flags of the week stops and the weeks of the year-week stop; the next index. */
    private static int setWeekStops(PreparedStatement stmt, int index, TemporaryDeliveryStop obj) throws SQLException {
        // TEMPSTOPRENTFORWEEK and TEMPSTOPRENTFORYEARWEEK take the two flags and
        // TEMPSTOPSTARTWEEKFORYEAR and TEMPSTOPENDWEEKFORYEAR take the two weeks, matching the
        // tail of both CREATE and STORE.
        stmt.setString(index++, obj.isTempRentStopWeek() ? "Y" : "N");
        stmt.setString(index++, obj.isTempRentStopYearWeek() ? "Y" : "N");
        stmt.setInt(index++, obj.getTemporaryStopStartYearWeek());
        stmt.setInt(index++, obj.getTemporaryStopEndYearWeek());
        // The returned index points one past the last bound parameter, which store uses for the
        // key.
        return index;
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<TemporaryDeliveryStop> selectList(String where, Object... values) throws ServerArchipelException {
        List<TemporaryDeliveryStop> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text follows the table name after one space, so it must be empty or begin
            // with where; values bind in order from parameter 1.
            stmt = Transaction.getConnection().prepareStatement("select TEMPORARYDELIVERYSTOP_ID, ENDDATE, STANDARDDELIVERYLINE_ID, STARTDATE, TEMPSTOPRENTFORDATE, TEMPORARYSTOPENDWEEK, TEMPORARYSTOPENDYEAR, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPSTARTYEAR, SYSTEMUSER_ID, TIMESTAMP, TEMPSTOPRENTFORWEEK, TEMPSTOPRENTFORYEARWEEK, TEMPSTOPSTARTWEEKFORYEAR, TEMPSTOPENDWEEKFORYEAR from TEMPORARYDELIVERYSTOP " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                TemporaryDeliveryStop obj = new TemporaryDeliveryStop();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the rows read so far are returned;
            // finally closes both resources.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<TemporaryDeliveryStop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // No criteria, or no where from getSQLWhere, returns every row through selectList;
        // otherwise doBindVariables fills the placeholders of that where text.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<TemporaryDeliveryStop> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select TEMPORARYDELIVERYSTOP_ID, ENDDATE, STANDARDDELIVERYLINE_ID, STARTDATE, TEMPSTOPRENTFORDATE, TEMPORARYSTOPENDWEEK, TEMPORARYSTOPENDYEAR, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPSTARTYEAR, SYSTEMUSER_ID, TIMESTAMP, TEMPSTOPRENTFORWEEK, TEMPSTOPRENTFORYEARWEEK, TEMPSTOPSTARTWEEKFORYEAR, TEMPSTOPENDWEEKFORYEAR from TEMPORARYDELIVERYSTOP where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                TemporaryDeliveryStop obj = new TemporaryDeliveryStop();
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
     * Binds the reference's id, or SQL NULL typed as NUMERIC when the reference is null.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** The stored stop of the same standard delivery line with the same starts (date, year-week, yearly week), null when there is none. */
    public TemporaryDeliveryStop getTemporaryDeliveryStopForWS(TemporaryDeliveryStop stop) throws ServerArchipelException {
        // The line and all three start values must match; coalesce puts the same fixed date in
        // place of NULL on both sides, so a stop without start date matches a stored stop without
        // one. A missing delivery line binds -1.
        List<TemporaryDeliveryStop> list = selectList("where STANDARDDELIVERYLINE_ID = ? and TEMPORARYSTOPSTARTYEAR = ? and TEMPORARYSTOPSTARTWEEK = ?"
                + " and TEMPSTOPSTARTWEEKFORYEAR = ? and coalesce(STARTDATE, DATE '1900-01-01') = coalesce(?, DATE '1900-01-01')",
                stop.getStandardDeliveryLine() == null ? -1 : stop.getStandardDeliveryLine().getID(), stop.getTemporaryStopStartYear(),
                stop.getTemporaryStopStartWeek(), stop.getTemporaryStopStartYearWeek(), day(stop.getStartDate()));
        // Without an order by, the first of several matches is whichever row the database returns
        // first; no match gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    /** Stores the stop's values in that stored stop. */
    public void storeWS(TemporaryDeliveryStop stop) throws ServerArchipelException {
        // The given stop's values overwrite the stored stop found by its line and starts, because
        // that stop's id is copied into it before store.
        stop.setID(getTemporaryDeliveryStopForWS(stop).getID());
        store(stop);
    }

    /** Removes that stored stop. */
    public void removeWS(TemporaryDeliveryStop stop) throws ServerArchipelException {
        // Deletes by the id of the stop that getTemporaryDeliveryStopForWS finds for the given
        // stop's line and starts.
        execUpdate("delete from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?", getTemporaryDeliveryStopForWS(stop).getID());
    }

    /** Runs an insert, update or delete with the given values bound; the number of rows changed. */
    protected int execUpdate(String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // Values bind in order from parameter 1; if the handler returns after a failure the
            // result is 0, the same as no rows changed, and the statement is closed either way.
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

    /**
     * The in subquery is left open so callers can add more pd conditions, such as a distribution
     * point, and must close it with a parenthesis; its three placeholders take product, size and
     * finishing method, ahead of any the caller adds.
     */
    private static final String SDL_OF = "STANDARDDELIVERYLINE_ID in (select sdl.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE sdl, PRODUCTLISTPERDISTRIBPOINT pd"
            + " where sdl.PRODUCTLISTPERDISTRIBPOINT_ID = pd.PRODUCTLISTPERDISTRIBPOINT_ID and pd.PRODUCT_ID = ? and pd.SIZEDEFINITION_ID = ?"
            + " and pd.FINISHINGMETHOD_ID = ?";

    /**
     * Converts a java.util.Date for binding as a date, keeping null as null.
     */
    private static java.sql.Date day(java.util.Date date) {
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    /** The days (yyyy-MM-dd) between the dates on which a temporary stop holds the product's rent at the customer's distribution point. */
    public List<String> allDatesForTemporaryDeliveryStopForRent(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
            long distributionPointID, java.util.Date fromDate, java.util.Date toDate) throws ServerArchipelException {
        java.util.TreeSet<String> dates = new java.util.TreeSet<>();
        // Stops match when their line is for the product at a distribution point of one of the
        // customer's departments and their period overlaps the range, STARTDATE not after toDate
        // and ENDDATE not before fromDate, so toDate is bound before fromDate.
        for (TemporaryDeliveryStop stop : selectList("where " + SDL_OF + " and pd.DISTRIBUTIONPOINT_ID = ? and pd.DISTRIBUTIONPOINT_ID in (select dp.DISTRIBUTIONPOINT_ID"
                + " from DISTRIBUTIONPOINT dp, DEPARTMENT d where dp.DEPARTMENT_ID = d.DEPARTMENT_ID and d.CUSTOMER_ID = ?)) and STARTDATE <= ? and ENDDATE >= ?",
                productID, sizeDefinitionID, finishingMethodID, distributionPointID, customerID, day(toDate), day(fromDate))) {
            // Each stop is clipped to the range: a stop from the 3rd to the 10th with a range from
            // the 5th to the 20th yields the 5th to the 10th.
            java.time.LocalDate d = max(stop.getStartDate(), fromDate);
            java.time.LocalDate end = min(stop.getEndDate(), toDate);
            for (; !d.isAfter(end); d = d.plusDays(1)) {
                // The TreeSet drops days covered by several stops, and since LocalDate.toString
                // gives yyyy-MM-dd, its string order is date order.
                dates.add(d.toString());
            }
        }
        return new ArrayList<>(dates);
    }

    private static java.time.LocalDate max(java.util.Date a, java.util.Date b) {
        // Picks the later date and turns it into a LocalDate through java.sql.Date, dropping the
        // time of day.
        return day(a.after(b) ? a : b).toLocalDate();
    }

    private static java.time.LocalDate min(java.util.Date a, java.util.Date b) {
        // Picks the earlier date in the same way.
        return day(a.before(b) ? a : b).toLocalDate();
    }

    /**
     * A temporary stop for the day on every current standard delivery line of the customer (of the department when > 0), for a closed
     * day; with remove the automatic stop of that day is taken away instead.
     */
    public void createAutomaticTemporaryStopForCustomer(long customerID, long departmentID, java.util.Date date, boolean remove) throws ServerArchipelException {
        // Lines of the customer, of the given department unless departmentID is 0 or less, that
        // are still active at the date; the four placeholders take the customer, the department
        // twice and the date.
        String lines = "select sdl.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE sdl, PRODUCTLISTPERDISTRIBPOINT pd, DISTRIBUTIONPOINT dp, DEPARTMENT d"
                + " where sdl.PRODUCTLISTPERDISTRIBPOINT_ID = pd.PRODUCTLISTPERDISTRIBPOINT_ID and pd.DISTRIBUTIONPOINT_ID = dp.DISTRIBUTIONPOINT_ID"
                + " and dp.DEPARTMENT_ID = d.DEPARTMENT_ID and d.CUSTOMER_ID = ? and (? <= 0 or d.DEPARTMENT_ID = ?)"
                + " and (sdl.DATEINACTIVE is null or sdl.DATEINACTIVE >= ?)";
        if (remove) {
            // Removal deletes every stop on those lines that starts and ends on exactly that day,
            // so the two dates are bound ahead of the four values of the line subquery.
            execUpdate("delete from TEMPORARYDELIVERYSTOP where STARTDATE = ? and ENDDATE = ? and STANDARDDELIVERYLINE_ID in (" + lines + ")", day(date), day(date),
                    customerID, departmentID, departmentID, day(date));
            return;
        }
        // Lines that already have a stop covering the day are skipped, so running this twice adds
        // no second stop; the date is bound three times, once for activity and twice for coverage.
        for (long lineID : DbUtils.queryLongs(lines + " and not exists (select 1 from TEMPORARYDELIVERYSTOP t where t.STANDARDDELIVERYLINE_ID = sdl.STANDARDDELIVERYLINE_ID"
                + " and t.STARTDATE <= ? and t.ENDDATE >= ?)", customerID, departmentID, departmentID, day(date), day(date), day(date))) {
            TemporaryDeliveryStop stop = new TemporaryDeliveryStop();
            stop.setStandardDeliveryLine(new StandardDeliveryLine(lineID));
            // The new stop covers only the one day, and its weeks, years and flags keep the
            // object's defaults.
            stop.setStartDate(day(date));
            stop.setEndDate(day(date));
            // Each stop is written through create, one insert per line.
            create(stop);
        }
    }

    /** The customer's temporary stops of the product that overlap the period. */
    public List<TemporaryDeliveryStop> getOverlappingTemporaryDelStops(long customerID, long productID, long sizeID, long finishingMethodID, java.util.Date startDate,
            java.util.Date endDate) throws ServerArchipelException {
        // Overlap means STARTDATE not after endDate and ENDDATE not before startDate, so endDate
        // is bound first; results come earliest start first.
        return selectList("where " + SDL_OF + " and pd.DISTRIBUTIONPOINT_ID in (select dp.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT dp, DEPARTMENT d"
                + " where dp.DEPARTMENT_ID = d.DEPARTMENT_ID and d.CUSTOMER_ID = ?)) and STARTDATE <= ? and ENDDATE >= ? order by STARTDATE", productID, sizeID,
                finishingMethodID, customerID, day(endDate), day(startDate));
    }

    /** True when a temporary stop holds the product at the distribution point on the date. */
    public boolean hasTemporaryDeliveryStop(long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, java.util.Date date)
            throws ServerArchipelException {
        // Counts stops of the product at that distribution point whose period holds the date;
        // unlike the other lookups, no customer is checked.
        return DbUtils.queryLong(0, "select count(*) from TEMPORARYDELIVERYSTOP where " + SDL_OF + " and pd.DISTRIBUTIONPOINT_ID = ?) and STARTDATE <= ? and ENDDATE >= ?",
                productID, sizeDefinitionID, finishingMethodID, distributionPointID, day(date), day(date)) > 0;
    }

    /**
     * Books an incidental inventory of the customer: each line "distribution point number;product code;quantity" becomes a delivery
     * variation of quantity x factor on the inventory date (nothing is stored on a test run).
     */
    public void processReceiveIncidentalInventory(String fileContents, long customerID, java.util.Date inventoryDate, int factor, int testRun,
            long absLogProcessJobID, long businessUnitID) throws ServerArchipelException {
        // Lines are split on any line break sequence, and null content counts as no lines.
        for (String line : fileContents == null ? new String[0] : fileContents.split("\\R")) {
            String[] fields = line.split(";");
            // Lines with fewer than three fields are skipped, and a test run (testRun 1) skips
            // every line, so nothing is looked up or written.
            if (fields.length < 3 || testRun == 1) {
                continue;
            }
            // The distribution point is found by its number within the customer's departments; the
            // number field must parse as a long, or NumberFormatException leaves the method.
            long dpID = DbUtils.queryLong(-1, "select dp.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT dp, DEPARTMENT d where dp.DEPARTMENT_ID = d.DEPARTMENT_ID"
                    + " and d.CUSTOMER_ID = ? and dp.DISTRIBUTIONPOINTNUMBER = ?", customerID, Long.parseLong(fields[0].trim()));
            long productID = DbUtils.queryLong(-1, "select PRODUCT_ID from PRODUCT where CODE = ?", fields[1].trim());
            // A line whose distribution point or product code was not found, with a lookup result
            // not above 0, is skipped without notice.
            if (dpID > 0 && productID > 0) {
                // The amount is quantity times factor, e.g. quantity 5 with factor -1 books -5;
                // the row is marked unprocessed with N, the user comes from getSysUserID and the
                // timestamp is the current time.
                DbUtils.update("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, AMOUNT, DELIVERYDATE, DISTRIBUTIONPOINT_ID, PRODUCT_ID, ORIGIN,"
                        + " PROCESSBUSINESSUNIT_ID, PROCESSED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, 4, ?, 'N', ?, ?)", getTableNextID("DELIVERYVARIATIONS"),
                        Integer.parseInt(fields[2].trim()) * factor, day(inventoryDate), dpID, productID, businessUnitID, getSysUserID(),
                        new Timestamp(System.currentTimeMillis()));
            }
        }
    }

    /**
     * Accepts stops or plain numbers in a raw list and returns their ids; a null list gives none,
     * and any other element type fails with ClassCastException.
     */
    private static List<Long> ids(List list) {
        List<Long> ids = new ArrayList<>();
        for (Object o : list == null ? new ArrayList<>() : list) {
            ids.add(o instanceof obvatia.bl.PersistentObject ? ((obvatia.bl.PersistentObject) o).getID() : ((Number) o).longValue());
        }
        return ids;
    }

    public void removeOverlappingTempStops(List overlappingTempDelStopIDs) throws ServerArchipelException {
        // Each id is deleted with its own statement, and an id with no row changes nothing.
        for (long id : ids(overlappingTempDelStopIDs)) {
            execUpdate("delete from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?", id);
        }
    }

    /** Widens the overlapping temporary stops to cover the period too. */
    public void updateOverlappingTempDelStops(List overlappingTempDelStopIDs, java.util.Date startDate, java.util.Date endDate) throws ServerArchipelException {
        for (long id : ids(overlappingTempDelStopIDs)) {
            // least and greatest widen a stop to the union of its own and the given period: a stop
            // from the 5th to the 10th with a period from the 1st to the 7th becomes the 1st to
            // the 10th.
            execUpdate("update TEMPORARYDELIVERYSTOP set STARTDATE = least(STARTDATE, ?), ENDDATE = greatest(ENDDATE, ?) where TEMPORARYDELIVERYSTOP_ID = ?",
                    day(startDate), day(endDate), id);
        }
    }
}
