/*
 * Reads and writes rows of the PRICEINDEXHISTORY table: thirteen PERC double columns per price
 * index and start date, plus the user and time of the last write. Rows are keyed by the pair
 * PRICEINDEX_ID and STARTDATE, and a loaded PriceIndexHistory carries the price index ID as its
 * own ID. The constructor passes the insert, update and delete text to PDPOChild and keeps the
 * keyed select in LOAD. create, store and remove receive a PreparedStatement and bind values in
 * the placeholder order of those strings. Reads take the connection from Transaction and pass any
 * exception to ExceptionHandlerServer.handle.
 */
package obvatia.dal.price;

import obvatia.bl.PersistentObject;
import obvatia.bl.price.PriceIndexHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * It is responsible for inserting, removing, and updating items in the
 * database.
 */
@Repository
public class PDPriceIndexHistory extends PDPOChild<PriceIndexHistory> {

    /**
     * Construct a new PDPriceIndexHistory with all the queries initialized.
     */
    public PDPriceIndexHistory() {
        // The order of these strings sets the bind order used later: the insert has 17
        // placeholders, the update 18 and the delete 2.
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
        // LOAD is the keyed select used by loadInfo, which binds the price index ID and then the
        // start date.
        LOAD = getSQLSelectOneRecord();

    }

    /**
     * Collects all of the connected PriceIndexHistory objects from the
     * PRICEINDEXHISTORY table based on a particular selection criteria
     *
     * @param sc the selection criteria to retrieve records based upon
     * @return an ArrayList containing the connected PriceIndexHistory
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // The connection belongs to Transaction and is not closed here; the finally block releases
        // only the result set and the statement.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PriceIndexHistory> al = new ArrayList<>();
        try {
            // The base select ends in "where 0 = 0", so a filter can always be added with " AND ";
            // a null filter returns every row of the table.
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = this.getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            // Binding runs only when a filter was added, because the base select has no
            // placeholders of its own.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                // PRICEINDEX_ID becomes the object's ID, and index then walks the 17 columns in
                // select order. For example, STARTDATE is read at 2, PERCWASHLOG at 3 and
                // SYSTEMUSER_ID at 16, and TIMESTAMP is read at 17 without a further increment.
                PriceIndexHistory priceIndexHistory = new PriceIndexHistory(rs.getLong(index++));
                priceIndexHistory.setDate(rs.getDate(index++));
                priceIndexHistory.setPercWashLog(rs.getDouble(index++));
                priceIndexHistory.setPercWashCog(rs.getDouble(index++));
                priceIndexHistory.setPercRent(rs.getDouble(index++));
                priceIndexHistory.setPercSales(rs.getDouble(index++));
                priceIndexHistory.setPercReplace(rs.getDouble(index++));
                priceIndexHistory.setPercWeight(rs.getDouble(index++));
                priceIndexHistory.setPercEmblem(rs.getDouble(index++));
                priceIndexHistory.setPercRepair(rs.getDouble(index++));
                priceIndexHistory.setPercInsurance(rs.getDouble(index++));
                priceIndexHistory.setPercSpecialCharge(rs.getDouble(index++));
                priceIndexHistory.setPercWearer(rs.getDouble(index++));
                priceIndexHistory.setPercWearerInv(rs.getDouble(index++));
                priceIndexHistory.setPercSpecialSizeCharge(rs.getDouble(index++));
                priceIndexHistory.setSystemUserID(rs.getLong(index++));
                priceIndexHistory.setTimestamp(rs.getTimestamp(index));
                al.add(priceIndexHistory);
            }
        } catch (Exception e) {
            // After handling, the list built so far is returned, so a failure partway through the
            // loop can yield a partial list.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Load the basic information for the PriceIndexHistory object from the
     * PRICEINDEXHISTORY table.
     *
     * @param po the PersistentObject
     * @throws ServerArchipelException
     */
    @Override
    public void loadInfo(PriceIndexHistory po) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOAD);
            int index = 1;
            // These two binds match LOAD's where clause, so po must already hold both its ID and
            // its start date.
            stmt.setLong(index++, po.getID());
            stmt.setDate(index++, po.getDate());
            rs = stmt.executeQuery();
            // A missing row raises SQLException with vendor code 1403. It is caught below and
            // passed to the handler like any other error, and po then keeps the values it had.
            if (!(rs.next())) {
                throw new SQLException("", "", 1403);
            }
            // Column positions restart at 1, and the ID and date are read back as well,
            // overwriting the key values bound above.
            index = 1;
            po.setID(rs.getLong(index++));
            po.setDate(rs.getDate(index++));
            po.setPercWashLog(rs.getDouble(index++));
            po.setPercWashCog(rs.getDouble(index++));
            po.setPercRent(rs.getDouble(index++));
            po.setPercSales(rs.getDouble(index++));
            po.setPercReplace(rs.getDouble(index++));
            po.setPercWeight(rs.getDouble(index++));
            po.setPercEmblem(rs.getDouble(index++));
            po.setPercRepair(rs.getDouble(index++));
            po.setPercInsurance(rs.getDouble(index++));
            po.setPercSpecialCharge(rs.getDouble(index++));
            po.setPercWearer(rs.getDouble(index++));
            po.setPercWearerInv(rs.getDouble(index++));
            po.setPercSpecialSizeCharge(rs.getDouble(index++));
            po.setSystemUserID(rs.getLong(index++));
            po.setTimestamp(rs.getTimestamp(index));

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Shared body of create and store, where createOperation picks the bind order. Insert:
     * parentID 1, start date 2, percentages 3 to 15, user 16, time 17. Update: percentages 1 to
     * 13, new start date 14, user 15, time 16, parentID 17, matching start date 18.
     */
    private long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID,
            boolean createOperation) throws Exception {

        // id is never assigned, so create returns 0; a row is identified by parent ID and start
        // date, not by a generated ID.
        long id = 0;
        int index = 1;
        PriceIndexHistory priceindexhistory = (PriceIndexHistory) po;
        if (createOperation) {
            // The insert binds the parent ID here, not po's own ID.
            stmt.setLong(index++, parentID);
            stmt.setDate(index++, priceindexhistory.getDate());
        }
        stmt.setDouble(index++, priceindexhistory.getPercWashLog());
        stmt.setDouble(index++, priceindexhistory.getPercWashCog());
        stmt.setDouble(index++, priceindexhistory.getPercRent());
        stmt.setDouble(index++, priceindexhistory.getPercSales());
        stmt.setDouble(index++, priceindexhistory.getPercReplace());
        stmt.setDouble(index++, priceindexhistory.getPercWeight());
        stmt.setDouble(index++, priceindexhistory.getPercEmblem());
        stmt.setDouble(index++, priceindexhistory.getPercRepair());
        stmt.setDouble(index++, priceindexhistory.getPercInsurance());
        stmt.setDouble(index++, priceindexhistory.getPercSpecialCharge());
        stmt.setDouble(index++, priceindexhistory.getPercWearer());
        stmt.setDouble(index++, priceindexhistory.getPercWearerInv());
        stmt.setDouble(index++, priceindexhistory.getPercSpecialSizeCharge());
        if (!createOperation) {
            // The update writes the current date into STARTDATE, which lets an existing row move
            // to a new start date.
            stmt.setDate(index++, priceindexhistory.getDate());
        }
        stmt.setLong(index++, sysUserID);
        // The write time comes from the server clock at bind time, not from po.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        if (!createOperation) {
            stmt.setLong(index++, parentID);
            // The where clause must find the row under its stored date. If the date moved from D1
            // to D2, oldDate holds D1, so the row keyed D1 is rewritten with D2. With no oldDate,
            // the date is taken as unchanged and serves both set and where.
            if (priceindexhistory.getOldDate() == null) {
                stmt.setDate(index, priceindexhistory.getDate());
            } else {
                stmt.setDate(index, priceindexhistory.getOldDate());
            }
        }
        int rows = stmt.executeUpdate();
        // An update that touches no rows means the key did not match, and this is thrown to the
        // caller as SQLException 1403; inserts are not checked.
        if ((createOperation == false) && (rows == 0)) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }

    /**
     * Loads all PriceIndexHistory records of a price index.
     *
     * @param priceIndexID the ID of the price index
     * @return an ArrayList containing the PriceIndexHistory objects
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList loadAll(long priceIndexID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList<>();
        try {
            // Same columns as the base select but limited to one price index. With no ORDER BY,
            // row order is whatever the database returns, and on error the rows read so far are
            // returned.
            String sqlStatement = "select PRICEINDEX_ID, STARTDATE, PERCWASHLOG, PERCWASHCOG, PERCRENT, "
                    + "       PERCSALES, PERCREPLACE, PERCWEIGHT, PERCEMBLEM, PERCREPAIR, "
                    + "       PERCINSURANCE, PERCSPECIALCHARGE, PERCWEARER, PERCWEARERINV, PERCSPECIALSIZECHARGE, "
                    + "       SYSTEMUSER_ID, TIMESTAMP  "
                    + "  from PRICEINDEXHISTORY  "
                    + " where PRICEINDEX_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, priceIndexID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                // The mapping repeats getCollection column by column, so a column change must be
                // made here, in getCollection and in loadInfo.
                PriceIndexHistory priceIndexHistory = new PriceIndexHistory(rs.getLong(index++));
                priceIndexHistory.setDate(rs.getDate(index++));
                priceIndexHistory.setPercWashLog(rs.getDouble(index++));
                priceIndexHistory.setPercWashCog(rs.getDouble(index++));
                priceIndexHistory.setPercRent(rs.getDouble(index++));
                priceIndexHistory.setPercSales(rs.getDouble(index++));
                priceIndexHistory.setPercReplace(rs.getDouble(index++));
                priceIndexHistory.setPercWeight(rs.getDouble(index++));
                priceIndexHistory.setPercEmblem(rs.getDouble(index++));
                priceIndexHistory.setPercRepair(rs.getDouble(index++));
                priceIndexHistory.setPercInsurance(rs.getDouble(index++));
                priceIndexHistory.setPercSpecialCharge(rs.getDouble(index++));
                priceIndexHistory.setPercWearer(rs.getDouble(index++));
                priceIndexHistory.setPercWearerInv(rs.getDouble(index++));
                priceIndexHistory.setPercSpecialSizeCharge(rs.getDouble(index++));
                priceIndexHistory.setSystemUserID(rs.getLong(index++));
                priceIndexHistory.setTimestamp(rs.getTimestamp(index));
                al.add(priceIndexHistory);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Create a new PriceIndexHistory in the PRICEINDEXHISTORY table.
     *
     * @param stmt the Statement
     * @param parentID the parent's ID
     * @param po the PriceIndexHistory object
     * @param sysUserID the system user ID
     * @return id the id
     * @throws Exception
     */
    @Override
    public long create(PreparedStatement stmt, long parentID, PriceIndexHistory po, long sysUserID) throws Exception {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    /**
     * Update the PriceIndexHistory to the PRICEINDEXHISTORY table.
     *
     * @param stmt the Statement
     * @param parentID the parent ID
     * @param po the PersistentObject
     * @param sysUserID the system user ID
     * @throws Exception
     */
    @Override
    public void store(PreparedStatement stmt, long parentID, PriceIndexHistory po, long sysUserID) throws Exception {
        // store throws the 1403 SQLException from createOrStore when no row matched the old key.
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    private static String getSQLSelectAll() {
        return "select PRICEINDEX_ID, STARTDATE, PERCWASHLOG, PERCWASHCOG, PERCRENT, "
                + "       PERCSALES, PERCREPLACE, PERCWEIGHT, PERCEMBLEM, PERCREPAIR, "
                + "       PERCINSURANCE, PERCSPECIALCHARGE, PERCWEARER, PERCWEARERINV, PERCSPECIALSIZECHARGE, "
                + "       SYSTEMUSER_ID, TIMESTAMP  "
                + "  from PRICEINDEXHISTORY  "
                + " where 0 = 0 ";
    }

    /**
     * Same column list as the base select, filtered on the two-part key.
     */
    private static String getSQLSelectOneRecord() {
        return "select PRICEINDEX_ID, STARTDATE, PERCWASHLOG, PERCWASHCOG, PERCRENT, "
                + "       PERCSALES, PERCREPLACE, PERCWEIGHT, PERCEMBLEM, PERCREPAIR, "
                + "       PERCINSURANCE, PERCSPECIALCHARGE, PERCWEARER, PERCWEARERINV, PERCSPECIALSIZECHARGE, "
                + "       SYSTEMUSER_ID, TIMESTAMP  "
                + "  from PRICEINDEXHISTORY  "
                + " where PRICEINDEX_ID = ? "
                + "   and STARTDATE = ? ";

    }

    /**
     * The 17 passed to getParams equals the number of listed columns, which createOrStore binds in
     * this order.
     */
    private static String getSQLInsert() {
        return "insert into PRICEINDEXHISTORY\r\n"
                + "  (PRICEINDEX_ID, STARTDATE, PERCWASHLOG, PERCWASHCOG, PERCRENT, "
                + "   PERCSALES, PERCREPLACE, PERCWEIGHT, PERCEMBLEM, PERCREPAIR, "
                + "   PERCINSURANCE, PERCSPECIALCHARGE, PERCWEARER, PERCWEARERINV, PERCSPECIALSIZECHARGE, "
                + "   SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(17) + " )";
    }

    /**
     * The set list takes the new STARTDATE while the where clause matches the stored one; see
     * createOrStore for how each is bound.
     */
    private static String getSQLUpdate() {
        return "update PRICEINDEXHISTORY\r\n"
                + "   set PERCWASHLOG = ?, PERCWASHCOG = ?, PERCRENT = ?, PERCSALES = ?, PERCREPLACE = ?, "
                + "       PERCWEIGHT = ?, PERCEMBLEM = ?, PERCREPAIR = ?, PERCINSURANCE = ?, PERCSPECIALCHARGE = ?, "
                + "       PERCWEARER = ?, PERCWEARERINV = ?, PERCSPECIALSIZECHARGE = ?, STARTDATE = ?, "
                + "       SYSTEMUSER_ID = ?, TIMESTAMP = ?  "
                + " where PRICEINDEX_ID = ? "
                + "   and STARTDATE = ? ";
    }

    /**
     * Key order is PRICEINDEX_ID then STARTDATE, matching the binds in remove.
     */
    private static String getSQLDelete() {
        return "delete from PRICEINDEXHISTORY where PRICEINDEX_ID = ? and STARTDATE = ? ";
    }

    /**
     * Get the DB column from a particular property of the PriceIndexHistory
     * object.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        // Each property name maps to itself, so a property only resolves to a column when it is
        // spelled like that column.
        return property;
    }

    /**
     * The parent ID comes from the attached price index; po must have one set, or the call throws
     * NullPointerException.
     */
    @Override
    protected long getParentID(PersistentObject po) {
        PriceIndexHistory obj = (PriceIndexHistory) po;
        return obj.getPriceIndex().getID();
    }

    /**
     * Deletes by po's ID and start date, and parentID is not bound. A delete that removes no row
     * throws SQLException 1403.
     */
    @Override
    protected void remove(PreparedStatement stmt, long parentID, PriceIndexHistory po) throws SQLException {
        int index = 1;
        stmt.setLong(index++, po.getID());
        stmt.setDate(index++, po.getDate());
        int result = stmt.executeUpdate();
        if (result < 1) {
            throw new SQLException("", "", 1403);
        }
    }

}
