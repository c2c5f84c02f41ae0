/*
 * Maps PriceListPerMarketSegment objects to the PRICELISTPERMARKETSEGMENT table. Each row links a
 * market segment to a currency, a price type, an optional general price list and a priority. The
 * constructor gives PDPOChild the insert, update and delete text and sets LOAD. create and store
 * share createOrStore, which binds values in those strings' placeholder order and takes the market
 * segment ID from parentID. loadAll also joins the currency and price list codes, while load fills
 * only the IDs of related objects.
 */
package obvatia.dal.price;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.PriceListPerMarketSegment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDPriceListPerMarketSegment extends PDPOChild<PriceListPerMarketSegment> {

    /**
     ** Default constructor.
     **/
    public PDPriceListPerMarketSegment() {
        // The insert has 8 placeholders, starting with the key; the update sets 7 columns and
        // takes the ID as the 8th; the delete binds only the ID.
        super("insert into PRICELISTPERMARKETSEGMENT (pricelistpermarketsegment_id, currency_id, marketsegment_id, pricetype, generalpricelist_id, priority, systemuser_id, timestamp) " + "values (" + getParams(8) + ")",
                "update PRICELISTPERMARKETSEGMENT set currency_id = ?, marketsegment_id = ?, pricetype = ?, generalpricelist_id = ?, priority = ?, systemuser_id = ?, timestamp = ? where pricelistpermarketsegment_id = ? ",
                "delete from PRICELISTPERMARKETSEGMENT where pricelistpermarketsegment_id = ? ");
        // LOAD fetches one row by ID, in the column order that load reads.
        LOAD = "select pricelistpermarketsegment_id, currency_id, marketsegment_id, pricetype, generalpricelist_id, priority, systemuser_id, timestamp from PRICELISTPERMARKETSEGMENT where pricelistpermarketsegment_id = ? ";

    }

    /**
     ** Loads the collection of PriceListPerMarketSegment from DataBase
     **
     ** @param parentID parent object id (MarketSegment)
     ** @return ArrayList of PriceListPerMarketSegment of the market segment
     **/
    @Override
    public ArrayList loadAll(long parentID) 
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // The left outer join keeps rows that have no general price list. CURRENCY, joined in
            // WHERE, is an inner join, so a row whose CURRENCY_ID matches no currency is dropped.
            // Columns are: 1 ID, 2 currency ID, 3 segment ID, 4 price type, 5 price list ID, 6
            // priority, 7 user, 8 timestamp, 9 currency code, 10 price list code, 11 price list
            // description.
            String loadAll = "SELECT A.PRICELISTPERMARKETSEGMENT_ID, A.CURRENCY_ID, A.MARKETSEGMENT_ID, A.PRICETYPE,  A.GENERALPRICELIST_ID, A.PRIORITY, A.SYSTEMUSER_ID, A.TIMESTAMP, " +
                    " CURRENCY.CODE, GENERALPRICELIST.CODE, GENERALPRICELIST.DESCRIPTION " +
                    "FROM PRICELISTPERMARKETSEGMENT A " +
                    " left outer join " +
                    " GENERALPRICELIST on A.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID " +
                    " , CURRENCY " +
                    "WHERE A.CURRENCY_ID = CURRENCY.CURRENCY_ID " +
                    "AND A.MARKETSEGMENT_ID = ? " +
                    "ORDER BY CURRENCY.CODE, A.PRICETYPE ";
            stmtLoadAll = con.prepareStatement(loadAll);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            // The fetch size only sets the initial capacity. al stays null until this line, so an
            // error caught before it makes the method return null.
            al = new ArrayList(rs.getFetchSize());
            int index;
            long id;
            PriceListPerMarketSegment pricelistpermarketsegment;
            // A single MarketSegment holding just the parent ID is shared by every loaded row.
            MarketSegment ms=new MarketSegment(parentID);
            while (rs.next()) {
                index = 1;
                id = rs.getLong(index++);
                pricelistpermarketsegment = new PriceListPerMarketSegment(id);
                pricelistpermarketsegment.setDbFlag('X');
                pricelistpermarketsegment.setCurrency(new Currency(rs.getLong(index++)));
                pricelistpermarketsegment.setMarketSegment(ms);
                // skip MARKETSEGMENT_ID, the market segment is the parent
                index++;
                pricelistpermarketsegment.setPriceType(rs.getShort(index++));
                // getLong returns 0 for SQL NULL, so wasNull decides whether a price list exists.
                long gplID = rs.getLong(index++);
                if (rs.wasNull()) {
                    pricelistpermarketsegment.setGeneralPriceList(null);
                } else {
                    GeneralPriceList gpl = new GeneralPriceList(gplID);
                    // index is 6 here, so index + 4 and index + 5 reach the price list code and
                    // description at columns 10 and 11.
                    gpl.setCode(rs.getString(index + 4));
                    gpl.setDescription(rs.getString(index + 5));
                    pricelistpermarketsegment.setGeneralPriceList(gpl);
                }
                // index + 3 is column 9, the currency code; it must be read before index moves
                // past priority, because all these offsets assume index 6.
                pricelistpermarketsegment.getCurrency().setCode(rs.getString(index + 3));
                pricelistpermarketsegment.setPriority(rs.getShort(index++));
                pricelistpermarketsegment.setSystemUserID(rs.getLong(index++));
                pricelistpermarketsegment.setTimestamp(rs.getTimestamp(index));
                al.add(pricelistpermarketsegment);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
        return al;
    }

    /**
     ** Load the basic information for the PriceListPerMarketSegment object.
     **
     ** @param po the PersistentObject
     **/
    @Override
    public void load(PriceListPerMarketSegment po) 
            throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);
            int index = 1;
            PriceListPerMarketSegment pricelistpermarketsegment = po;
            stmt.setLong(index++, pricelistpermarketsegment.getID());
            rs = stmt.executeQuery();
            if (!(rs.next())) {
                throw new SQLException("", "", 1403);
            }
            // Reading starts at column 2 because the ID is already known; unlike loadAll, no codes
            // are read and no market segment is set.
            index = 2;
            pricelistpermarketsegment.setCurrency(new Currency(rs.getLong(index++)));
            // skip MARKETSEGMENT_ID
            index++;
            pricelistpermarketsegment.setPriceType(rs.getShort(index++));
            long id = rs.getLong(index++);
            if (rs.wasNull()) {
                pricelistpermarketsegment.setGeneralPriceList(null);
            } else {
                pricelistpermarketsegment.setGeneralPriceList(new GeneralPriceList(id));
            }
            pricelistpermarketsegment.setPriority(rs.getShort(index++));
            pricelistpermarketsegment.setSystemUserID(rs.getLong(index++));
            pricelistpermarketsegment.setTimestamp(rs.getTimestamp(index));
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Insert binds the new ID 1, currency 2, parentID as market segment 3, price type 4, price
     * list ID or NULL 5, priority 6, user 7, time 8. Update binds the same values at 1 to 7 and
     * the row ID at 8 for the where clause.
     */
    private long createOrStore(PreparedStatement stmt,
            long parentID,
            PersistentObject po,
            long sysUserID,
            boolean createOperation) 
            throws SQLException {
        long id = 0;
        int index = 1;
        if (createOperation) {
            try {
                // Each insert takes a new ID; a failure is rethrown with a localized message,
                // keeping the cause.
                id = getTableNextID(Transaction.getConnection(), "PRICELISTPERMARKETSEGMENT");
            } catch (SQLException ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            stmt.setLong(index++, id);
            // po receives its ID before the insert runs, and the same value is returned.
            po.setID(id);
        }
        PriceListPerMarketSegment pricelistpermarketsegment = (PriceListPerMarketSegment) po;
        stmt.setLong(index++, pricelistpermarketsegment.getCurrency().getID());
        // The market segment column is taken from parentID, not from po's own market segment.
        stmt.setLong(index++, parentID);
        stmt.setShort(index++, pricelistpermarketsegment.getPriceType());
        if (pricelistpermarketsegment.getGeneralPriceList() == null) {
            // A missing price list is written as SQL NULL, which loadAll and load read back as a
            // null price list.
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, pricelistpermarketsegment.getGeneralPriceList().getID());
        }
        stmt.setShort(index++, pricelistpermarketsegment.getPriority());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (!createOperation) {
            stmt.setLong(index, po.getID());
        }

        int rows = stmt.executeUpdate();
        // An update that matches no ID throws SQLException 1403; inserts are not checked.
        if ((createOperation == false) && (rows == 0)) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }

    /**
     ** Create a new PriceListPerMarketSegment object.
     **
     ** @param stmt the PreparedStatement
     ** @param parentID the parent ID
     ** @param po the PersistentObject
     ** @param sysUserID the system user ID
     ** @return the id of the new PriceListPerMarketSegment object
     **/
    @Override
    public long create(PreparedStatement stmt,
            long parentID,
            PriceListPerMarketSegment po,
            long sysUserID) 
            throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    /**
     ** Modify a PriceListPerMarketSegment object.
     **
     ** @param stmt the PreparedStatement
     ** @param parentID the parent ID
     ** @param po the PersistentObject
     ** @param sysUserID the system user ID
     **/
    @Override
    public void store(PreparedStatement stmt,
            long parentID,
            PriceListPerMarketSegment po,
            long sysUserID) 
            throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    /**
     * The parent is the market segment, whose ID the caller passes back as parentID; po must have
     * a market segment set.
     */
    @Override
    public long getParentID(PersistentObject po) {
        PriceListPerMarketSegment pricelistpermarketsegment = (PriceListPerMarketSegment) po;
        return pricelistpermarketsegment.getMarketSegment().getID();
    }

}
