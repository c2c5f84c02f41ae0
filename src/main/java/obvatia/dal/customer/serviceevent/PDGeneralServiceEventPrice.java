/*
 * Maps general service event prices, the lines of a general price list, between
 * GeneralServiceEventPrice objects and the GENERALSERVICEEVENTPRICE table. Writes bind seventeen
 * columns in the order of the CREATE and STORE statements, and setRef turns a missing price list
 * reference into NULL. Reads go through selectList and readRow in the same column order. To price
 * a customer, activePriceLists finds the customer's linked general price lists of price type 16
 * that are active on a date, best priority first. activePrice then walks those lists so that the
 * best list holding a valid price wins. Criteria queries combine getSQLWhere and doBindVariables
 * with the same readRow.
 */
package obvatia.dal.customer.serviceevent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.serviceevent.GeneralServiceEventPrice;
import obvatia.bl.price.GeneralPriceList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.price.DTOGenericPriceList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of GeneralServiceEventPrice (table GENERALSERVICEEVENTPRICE). */
@Repository
public class PDGeneralServiceEventPrice extends PersistenceDelegate<GeneralServiceEventPrice> {

    /**
     * The statements are set directly on inherited fields; the column lists of CREATE, LOAD and
     * STORE must keep the order in which create, readRow and store bind and read them.
     */
    public PDGeneralServiceEventPrice() {
        this.TABLENAME = "GENERALSERVICEEVENTPRICE";
        this.CREATE = "insert into GENERALSERVICEEVENTPRICE (GENERALSERVICEEVENTPRICE_ID, GENERALPRICELIST_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSERID, CREATIONTIMESTAMP, CREATIONUSERID, LASTACTIVEDEFINEDPRICE, DTOGENERALPRICELIST_ID, EVENTTYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(17) + ")";
        this.LOAD = "select GENERALSERVICEEVENTPRICE_ID, GENERALPRICELIST_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSERID, CREATIONTIMESTAMP, CREATIONUSERID, LASTACTIVEDEFINEDPRICE, DTOGENERALPRICELIST_ID, EVENTTYPE, SYSTEMUSER_ID, TIMESTAMP from GENERALSERVICEEVENTPRICE where GENERALSERVICEEVENTPRICE_ID = ?";
        this.STORE = "update GENERALSERVICEEVENTPRICE set GENERALPRICELIST_ID = ?, PRICE = ?, PRIORITY = ?, PRICETYPE = ?, STARTDATE = ?, ENDDATE = ?, RATIFICATIONSTARTDATE = ?, RATIFICATIONTIMESTAMP = ?, RATIFICATIONUSERID = ?, CREATIONTIMESTAMP = ?, CREATIONUSERID = ?, LASTACTIVEDEFINEDPRICE = ?, DTOGENERALPRICELIST_ID = ?, EVENTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALSERVICEEVENTPRICE_ID = ?";
        this.REMOVE = "delete from GENERALSERVICEEVENTPRICE where GENERALSERVICEEVENTPRICE_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, GeneralServiceEventPrice obj, long sysUserID) throws Exception {
        // The new id is fetched before binding and written into the row and, once the insert
        // succeeds, into the object.
        long id = getTableNextID(Transaction.getConnection(), "GENERALSERVICEEVENTPRICE");
        int index = 1;
        stmt.setLong(index++, id);
        
        // A missing price list reference is written as NULL rather than 0.
        setRef(stmt, index++, obj.getGeneralPriceList());
        stmt.setDouble(index++, obj.getPrice());
        stmt.setInt(index++, obj.getPriority());
        stmt.setInt(index++, obj.getPriceType());
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        stmt.setDate(index++, obj.getRatificationStartDate() == null ? null : new java.sql.Date(obj.getRatificationStartDate().getTime()));
        stmt.setTimestamp(index++, obj.getRatificationTimestamp());
        stmt.setLong(index++, obj.getRatificationUserID());
        stmt.setTimestamp(index++, obj.getCreationTimestamp());
        stmt.setLong(index++, obj.getCreationUserID());
        // The flag is stored as the text Y or N.
        stmt.setString(index++, obj.isLastActiveDefinedPrice() ? "Y" : "N");
        setRef(stmt, index++, obj.getDTOGeneralPriceList());
        stmt.setInt(index++, obj.getEventType());
        // The user of the current call is recorded, not the object's own systemUserID.
        stmt.setLong(index++, sysUserID);
        // The write time is always the server clock's local time, whatever the object holds.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    /**
     * Binds the same sixteen values as create without the id, then the id for the where clause,
     * matching STORE.
     */
    @Override
    public void store(PreparedStatement stmt, GeneralServiceEventPrice obj, long sysUserID) throws Exception {
        int index = 1;
        
        setRef(stmt, index++, obj.getGeneralPriceList());
        stmt.setDouble(index++, obj.getPrice());
        stmt.setInt(index++, obj.getPriority());
        stmt.setInt(index++, obj.getPriceType());
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        stmt.setDate(index++, obj.getRatificationStartDate() == null ? null : new java.sql.Date(obj.getRatificationStartDate().getTime()));
        stmt.setTimestamp(index++, obj.getRatificationTimestamp());
        stmt.setLong(index++, obj.getRatificationUserID());
        stmt.setTimestamp(index++, obj.getCreationTimestamp());
        stmt.setLong(index++, obj.getCreationUserID());
        stmt.setString(index++, obj.isLastActiveDefinedPrice() ? "Y" : "N");
        setRef(stmt, index++, obj.getDTOGeneralPriceList());
        stmt.setInt(index++, obj.getEventType());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No updated row means the id does not exist; this is reported as a 1403 SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, GeneralServiceEventPrice obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // Binds the id into the caller's LOAD statement and reads only the first row; no row
            // throws the 1403 not-found SQLException.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed here; the statement stays with the caller.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, GeneralServiceEventPrice obj) throws SQLException {
            obj.setID(rs.getLong(1));
            long generalPriceListID = rs.getLong(2);
            // A NULL price list id leaves the reference unchanged instead of clearing it, so a
            // reused object keeps any earlier list.
            if (!rs.wasNull()) {
                obj.setGeneralPriceList(new GeneralPriceList(generalPriceListID));
            }
            obj.setPrice(rs.getDouble(3));
            obj.setPriority(rs.getInt(4));
            obj.setPriceType(rs.getInt(5));
            obj.setStartDate(rs.getDate(6));
            obj.setEndDate(rs.getDate(7));
            obj.setRatificationStartDate(rs.getDate(8));
            obj.setRatificationTimestamp(rs.getTimestamp(9));
            obj.setRatificationUserID(rs.getLong(10));
            obj.setCreationTimestamp(rs.getTimestamp(11));
            obj.setCreationUserID(rs.getLong(12));
            // Anything but Y, NULL included, reads as false.
            obj.setLastActiveDefinedPrice("Y".equals(rs.getString(13)));
            long DTOGeneralPriceListID = rs.getLong(14);
            // Like the price list, a NULL id leaves the DTO price list reference unchanged.
            if (!rs.wasNull()) {
                obj.setDTOGeneralPriceList(new DTOGenericPriceList(DTOGeneralPriceListID));
            }
            obj.setEventType(rs.getInt(15));
            obj.setSystemUserID(rs.getLong(16));
            obj.setTimestamp(rs.getTimestamp(17));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<GeneralServiceEventPrice> selectList(String where, Object... values) throws ServerArchipelException {
        List<GeneralServiceEventPrice> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended verbatim; the values fill its placeholders in order
            // through setObject.
            stmt = Transaction.getConnection().prepareStatement("select GENERALSERVICEEVENTPRICE_ID, GENERALPRICELIST_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSERID, CREATIONTIMESTAMP, CREATIONUSERID, LASTACTIVEDEFINEDPRICE, DTOGENERALPRICELIST_ID, EVENTTYPE, SYSTEMUSER_ID, TIMESTAMP from GENERALSERVICEEVENTPRICE " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                GeneralServiceEventPrice obj = new GeneralServiceEventPrice();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Any failure goes to ExceptionHandlerServer; if the handler returns, the rows read so
            // far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Null criteria, or criteria that yield no where clause, select the whole table; otherwise the
     * criteria both build the clause and bind its values.
     */
    public List<GeneralServiceEventPrice> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<GeneralServiceEventPrice> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select GENERALSERVICEEVENTPRICE_ID, GENERALPRICELIST_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE, RATIFICATIONSTARTDATE, RATIFICATIONTIMESTAMP, RATIFICATIONUSERID, CREATIONTIMESTAMP, CREATIONUSERID, LASTACTIVEDEFINEDPRICE, DTOGENERALPRICELIST_ID, EVENTTYPE, SYSTEMUSER_ID, TIMESTAMP from GENERALSERVICEEVENTPRICE where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                GeneralServiceEventPrice obj = new GeneralServiceEventPrice();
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
     * References are written as their id, or as a NUMERIC NULL when absent.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** The customer's general price lists of the price type active on the date, best (lowest) priority first, as {list id, priority}. */
    private List<long[]> activePriceLists(long customerID, int priceType, java.util.Date date) throws ServerArchipelException {
        List<long[]> lists = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // DATEACTIVE is inclusive and DATEINACTIVE exclusive, so a link that becomes inactive
            // on the day no longer counts.
            stmt = Transaction.getConnection().prepareStatement("select GENERALPRICELIST_ID, PRIORITY from PRICELISTPERCUSTOMER"
                    + " where CUSTOMER_ID = ? and PRICETYPE = ? and DATEACTIVE <= ? and (DATEINACTIVE is null or DATEINACTIVE > ?)"
                    + " order by PRIORITY");
            java.sql.Date day = new java.sql.Date(date.getTime());
            stmt.setLong(1, customerID);
            stmt.setInt(2, priceType);
            stmt.setDate(3, day);
            stmt.setDate(4, day);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each entry is {GENERALPRICELIST_ID, PRIORITY}; the priority is kept as a long
                // and cast to int by activePrice.
                lists.add(new long[] {rs.getLong(1), rs.getLong(2)});
            }
        } catch (Exception e) {
            // On failure the handler is called and, if it returns, the lists read so far are
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return lists;
    }

    /**
     * Walks the customer's price type 16 lists in priority order. With an event type it returns
     * the newest valid price of the first list that has one, or null. With a null event type it
     * returns null and fills perType instead. perType may be null only when an event type is
     * given, because that path returns before touching the map.
     */
    private GeneralServiceEventPrice activePrice(long customerID, Integer eventType, java.util.Date date, java.util.Map<Integer, GeneralServiceEventPrice> perType)
            throws ServerArchipelException {
        for (long[] list : activePriceLists(customerID, 16, date)) {
            java.sql.Date day = new java.sql.Date(date.getTime());
            List<GeneralServiceEventPrice> prices = eventType == null
                    ? selectList("where GENERALPRICELIST_ID = ? and STARTDATE <= ? and (ENDDATE is null or ENDDATE >= ?) order by STARTDATE desc", list[0], day, day)
                    : selectList("where GENERALPRICELIST_ID = ? and STARTDATE <= ? and (ENDDATE is null or ENDDATE >= ?) and EVENTTYPE = ? order by STARTDATE desc", list[0], day, day, eventType);
            for (GeneralServiceEventPrice price : prices) {
                // Each price carries the priority of the list it came from, replacing its own
                // row's priority; e.g. list A (priority 1) with types 3 and 5 and list B (priority
                // 2) with types 5 and 8 give 3 and 5 from A and 8 from B.
                price.setPriority((int) list[1]);
                if (eventType != null) {
                    return price;
                }
                perType.putIfAbsent(price.getEventType(), price);
            }
        }
        return null;
    }

    /** The price of the event type valid on the date in the customer's best-priority general price list that has one. */
    public GeneralServiceEventPrice getActivePriceFromGeneralPriceList(long customerID, int eventType, java.util.Date date) throws ServerArchipelException {
        // No map is passed, because with an event type activePrice returns before it would use
        // one.
        return activePrice(customerID, eventType, date, null);
    }

    /** Per event type, the price valid on the date in the customer's best-priority general price list that has one. */
    public java.util.Map<Integer, GeneralServiceEventPrice> getAllActivePricesFromGeneralPriceListPerEventType(long customerID, java.util.Date date)
            throws ServerArchipelException {
        java.util.Map<Integer, GeneralServiceEventPrice> perType = new java.util.HashMap<>();
        // The return value is always null on this path; the result is the filled map.
        activePrice(customerID, null, date, perType);
        return perType;
    }

    /** The service event prices of the general price lists linked to the customer (only those of lists active today when asked). */
    public List<GeneralServiceEventPrice> getGeneralServiceEventPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException {
        // Uses the same price type 16 as activePrice; showOnlyActive filters on the link dates of
        // the lists, not on the start and end dates of the price lines.
        return selectList("where GENERALPRICELIST_ID in (select GENERALPRICELIST_ID from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = 16"
                + (showOnlyActive ? " and DATEACTIVE <= current_date and (DATEINACTIVE is null or DATEINACTIVE > current_date)" : "")
                + ") order by EVENTTYPE, STARTDATE desc", customerID);
    }

    /** The lines of the price list that the criteria (when given) select, by start date. */
    public List<GeneralServiceEventPrice> loadAll(long priceListID, SelectionCriteria sc) throws ServerArchipelException {
        // Starts from all lines of the list in start date order; the criteria only narrow this set
        // and never change its order.
        List<GeneralServiceEventPrice> lines = selectList("where GENERALPRICELIST_ID = ? order by STARTDATE", priceListID);
        if (sc == null) {
            return lines;
        }
        List<Long> selected = new ArrayList<>();
        for (GeneralServiceEventPrice line : getCollection(sc)) {
            selected.add(line.getID());
        }
        lines.removeIf(line -> !selected.contains(line.getID()));
        return lines;
    }

    /** True when another line of the price list has the same price type and start date. */
    public boolean priceAlreadyExists(GeneralServiceEventPrice price) throws ServerArchipelException {
        // A null start date is bound as NULL, and STARTDATE = NULL matches no row in SQL, so the
        // answer is then false.
        java.sql.Date start = price.getStartDate() == null ? null : new java.sql.Date(price.getStartDate().getTime());
        // Besides price type and start date, the count also requires the same event type. The
        // price's own id is excluded so that a stored line does not match itself. A price without
        // a list is looked up under list id -1.
        return DbUtils.queryLong(0, "select count(*) from GENERALSERVICEEVENTPRICE where GENERALPRICELIST_ID = ? and PRICETYPE = ? and STARTDATE = ? and GENERALSERVICEEVENTPRICE_ID <> ? and EVENTTYPE = ?",
                price.getGeneralPriceList() == null ? -1 : price.getGeneralPriceList().getID(), price.getPriceType(), start, price.getID(), price.getEventType()) > 0;
    }
}
