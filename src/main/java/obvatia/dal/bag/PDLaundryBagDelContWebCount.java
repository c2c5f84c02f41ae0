package obvatia.dal.bag;

import obvatia.bl.bag.LaundryBagDelContWebCount;
import obvatia.bl.bag.LaundryBagDeliveryContents;
import obvatia.bl.garment.RejectReason;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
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
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/** This class is responsible to perform read and write access to LaundryBagDelContWebCount
 * storage. Extends functionality of PersistenceDelegate class.
 *
 */
@Repository
public class PDLaundryBagDelContWebCount extends PersistenceDelegate<LaundryBagDelContWebCount> {

    @Autowired
    public PDLaundryBagDelContWebCount() {
        // Each statement the base class runs is built once here, so the column lists and
        // placeholder order below must stay in step with the bind code.
        TABLE_FIELDS = getTableFieldsInfo();
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Collection reader. Reads collection data from multiple records
     * matching the selection criteria.
     *
     * @pre sc != null
     */
    @Override
    public ArrayList<LaundryBagDelContWebCount> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
        // FETCH FOR DATABASE
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;

        ArrayList<LaundryBagDelContWebCount> al = null;

        try {
            // PREPARE STATEMENT.
            String sqlStatement = "select LBDCWC.LAUNDRYBAGDELCONTWEBCOUNT_ID,\r\n"
                                 + "       LBDCWC.LAUNDRYBAGDELIVERYCONTENTS_ID,\r\n"
                                 + "       LBDCWC.REJECTREASON_ID,\r\n"
                                 + "       LBDCWC.REJECTCOUNT,\r\n"
                                 + "       LBDCWC.SYSTEMUSER_ID,\r\n"
                                 + "       LBDCWC.TIMESTAMP\r\n"
                                 + "  from LAUNDRYBAGDELCONTWEBCOUNT LBDCWC\r\n"
                                 + " where 0 = 0\r\n";

            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);


            if (sqlWhere != null) {
                // Binding starts at parameter 1 because the base select has no placeholders of its
                // own.
                doBindVariables(1, stmt, sc);
            }

            // EXECUTE STATEMENT
            rs = stmt.executeQuery();

            // POPULATE COLLECTION WITH DATA
            al = new  ArrayList<LaundryBagDelContWebCount>();
            // The list is created only after the query runs, so if preparing or executing fails
            // the catch block returns null rather than an empty list.
            while (rs.next()) {

                int index = 1;
                // CREATE INSTANCE OF LaundryBagDelContWebCount AND SET ITS DATA FROM YOUR RECORD
                LaundryBagDelContWebCount laundryBagDelContWebCount = new LaundryBagDelContWebCount();
                laundryBagDelContWebCount.setID(rs.getLong(index++));
                // Referenced delivery contents and reject reason hold only their IDs; loadDetails
                // fills in the rest.
                laundryBagDelContWebCount.setLaundryBagDeliveryContents(new LaundryBagDeliveryContents(rs.getLong(index++)));
                laundryBagDelContWebCount.setRejectReason(new RejectReason(rs.getLong(index++)));
                laundryBagDelContWebCount.setRejectCount(rs.getInt(index++));
                laundryBagDelContWebCount.setSystemUserID(rs.getLong(index++));
                laundryBagDelContWebCount.setTimestamp(rs.getTimestamp(index));
                // ADD laundryBagDelContWebCount TO COLLECTION
                al.add(laundryBagDelContWebCount);
            }

        } catch (Exception e) {
            // A failure partway through the rows returns the partial list after handling.
            ExceptionHandlerServer.handle(e);
            // RETURN COLLECTION AS IT IS
            return al;
        } finally {
            // CLOSE RESULTSET AND STATEMENT
            DbUtils.close(rs, stmt);

        } // end try

        // RETURN COLLECTION
        return al;
    }


    /**
     * Get all the reject counts for the passed laundry bag delivery content
     *
     * @param lbdcID the laundry bag delivery contents ID
     * @return the non-zero reject counts keyed by reject reason ID
     * @throws ServerArchipelException
     */
    public Map<Long, Integer> getRejectCounts(long lbdcID) throws ServerArchipelException {

        // FETCH FOR DATABASE
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Keys are reject reason IDs. A repeated reason for the same delivery contents would keep
        // only the last row read.
        Map<Long, Integer> rejectCounts = new HashMap<>();

        try {
            // PREPARE STATEMENT.
            String sqlStatement = "select L.REJECTREASON_ID, L.REJECTCOUNT\r\n"
                                   + "  from LAUNDRYBAGDELCONTWEBCOUNT L\r\n"
                                   + " where L.REJECTCOUNT <> 0\r\n"
                                   + "   and L.LAUNDRYBAGDELIVERYCONTENTS_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, lbdcID);

            // EXECUTE STATEMENT
            rs = stmt.executeQuery();

            // POPULATE LIST WITH DATA
            while (rs.next()) {
                // Rows with REJECTCOUNT 0 are excluded by the query, so an absent key means no
                // rejects for that reason.
                rejectCounts.put(rs.getLong(1), rs.getInt(2));
            }

        } catch (Exception e) {
            // On failure whatever was collected so far is returned, possibly an empty map.
            ExceptionHandlerServer.handle(e);
            // RETURN COLLECTION AS IT IS
            return rejectCounts;
        } finally {
            // CLOSE RESULTSET AND STATEMENT
            DbUtils.close(rs, stmt);
        }

        return rejectCounts;
    }

    /**
     * Loads the specified laundryBagDelContWebCount
     *
     * @param stmt The prepared statement
     * @throws java.lang.Exception
     */
    @Override
    public void loadInfo(final PreparedStatement stmt, final LaundryBagDelContWebCount laundryBagDelContWebCount) throws Exception {
        ResultSet rs = null;

        try {
            // BIND THE ID
            int index = 1;
            // Only the ID placeholder of LOAD is bound; the index variable is not used for this.
            stmt.setLong(1, laundryBagDelContWebCount.getID());

            // EXECUTE SELECT
            rs = stmt.executeQuery();

            // COPY FIELDS FETCHED FROM THE DB
            if (rs.next()) {
                // SPECIFY THE INDEX
                index = 2;

                // FILL LaundryBagDelContWebCount INFO FROM RECORDSET.
                laundryBagDelContWebCount.setLaundryBagDeliveryContents(new LaundryBagDeliveryContents(rs.getLong(index++)));
                laundryBagDelContWebCount.setRejectReason(new RejectReason(rs.getLong(index++)));
                laundryBagDelContWebCount.setRejectCount(rs.getInt(index++));
                laundryBagDelContWebCount.setSystemUserID(rs.getLong(index++));
                laundryBagDelContWebCount.setTimestamp(rs.getTimestamp(index));


            } else {
                // A missing record raises SQLException with vendor code 1403 and empty message and
                // state.
                throw new SQLException("", "", 1403);
            }

        } finally {
            DbUtils.close(rs);
        }

    }

    @Override
    public void loadDetails(LaundryBagDelContWebCount laundryBagDelContWebCount) throws ServerArchipelException {
        // Loads the full referenced objects, replacing the ID-only instances set by the readers.
        genericLoadInfo(laundryBagDelContWebCount.getLaundryBagDeliveryContents());
        genericLoadInfo(laundryBagDelContWebCount.getRejectReason());
    }

    /**
     * Persists a LaundryBagDelContWebCount into the data store.
     *
     * @param stmt The initialized prepared statement
     * @param laundryBagDelContWebCount The data value object
     */
    @Override
    public long create(PreparedStatement stmt, LaundryBagDelContWebCount laundryBagDelContWebCount, long sysUserID) throws Exception {
        return createOrStore(stmt, laundryBagDelContWebCount, sysUserID, true);
    }

    /**
     * Persists a LaundryBagDelContWebCount into the data store.
     *
     * @param stmt The initialized prepared statement
     * @param laundryBagDelContWebCount The data value object
     */
    @Override
    public void store(PreparedStatement stmt, LaundryBagDelContWebCount laundryBagDelContWebCount, long sysUserID) throws Exception {
        createOrStore(stmt, laundryBagDelContWebCount, sysUserID, false);
    }

    /**
     * One binder for both statements. Insert order: new ID, contents, reason, count, user,
     * timestamp. Update order: contents, reason, count, user, timestamp, then the ID in the where
     * clause. For example, on create the ID goes to parameter 1 and the contents ID to parameter
     * 2.
     */
    public long createOrStore(PreparedStatement stmt, LaundryBagDelContWebCount laundryBagDelContWebCount, long sysUserID,
            boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;

        if (createOperation) {
            // Perform the std procedure for getting the Primary Key ID
            try {
                id = getTableNextID(Transaction.getConnection(),
                                     "LAUNDRYBAGDELCONTWEBCOUNT");
            } catch (Exception ex) {
                // Any failure getting the next key is rethrown as SQLException with a localized
                // message, keeping the cause.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"),
                                        ex);
            }

            // Set new ID
            laundryBagDelContWebCount.setID(id);

            stmt.setLong(1, laundryBagDelContWebCount.getID());

            // Shifts the remaining binds by one so the data columns follow the ID in the insert.
            index++;
        }

        stmt.setLong(index++, laundryBagDelContWebCount.getLaundryBagDeliveryContents().getID());
        stmt.setLong(index++, laundryBagDelContWebCount.getRejectReason().getID());
        // The int count is bound with setLong.
        stmt.setLong(index++, laundryBagDelContWebCount.getRejectCount());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is the server's local time at the moment of writing, not a value
        // taken from the object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation) {
            stmt.setLong(index, laundryBagDelContWebCount.getID());
        }

        // EXECUTE UPDATE
        int rows = stmt.executeUpdate();

        // CHECK IF THE RECORD WAS UPDATED
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        // Returns 0 for updates and the newly assigned ID for inserts.
        return id;
    }

    private static String getTableFieldsInfo() {
        return "LAUNDRYBAGDELCONTWEBCOUNT_ID, LAUNDRYBAGDELIVERYCONTENTS_ID, REJECTREASON_ID, REJECTCOUNT, SYSTEMUSER_ID, TIMESTAMP";
    }

    private static String getSQLInsert() {
        // getParams(6) must give one placeholder for each of the six listed columns.
        return "insert into LAUNDRYBAGDELCONTWEBCOUNT (" + getTableFieldsInfo() + ") "
                + "\t\tvalues ( " + getParams(6) + " )";
    }

    private static String getSQLUpdate() {
        return "update LAUNDRYBAGDELCONTWEBCOUNT\r\n"
                + "   set LAUNDRYBAGDELIVERYCONTENTS_ID = ?,\r\n"
                + "       REJECTREASON_ID               = ?,\r\n"
                + "       REJECTCOUNT                   = ?,\r\n"
                + "       SYSTEMUSER_ID                 = ?,\r\n"
                + "       TIMESTAMP                     = ?\r\n"
                + " where LAUNDRYBAGDELCONTWEBCOUNT_ID = ?\r\n";

    }

    private static String getSQLDelete() {
        return "delete from LAUNDRYBAGDELCONTWEBCOUNT where LAUNDRYBAGDELCONTWEBCOUNT_ID = ? ";
    }

    private static String getSQLSelectOneRecord() {
        return "select LBDCWC.LAUNDRYBAGDELCONTWEBCOUNT_ID,\r\n"
                 + "       LBDCWC.LAUNDRYBAGDELIVERYCONTENTS_ID,\r\n"
                 + "       LBDCWC.REJECTREASON_ID,\r\n"
                 + "       LBDCWC.REJECTCOUNT,\r\n"
                 + "       LBDCWC.SYSTEMUSER_ID,\r\n"
                 + "       LBDCWC.TIMESTAMP\r\n"
                 + "  from LAUNDRYBAGDELCONTWEBCOUNT LBDCWC\r\n"
                 + " where LBDCWC.LAUNDRYBAGDELCONTWEBCOUNT_ID = ?\r\n";

    }

    /**
     * Builds the statement that locks a LaundryBagDelContWebCount record
     * and reads its update information.
     */
    private static String getLockAndGetUpdateInfo() {
        // "for update" locks the row until the transaction ends, so its user and timestamp can be
        // checked before changing it.
        return "select SYSTEMUSER_ID, TIMESTAMP from LAUNDRYBAGDELCONTWEBCOUNT where LAUNDRYBAGDELCONTWEBCOUNT_ID = ? for update ";
    }

    /**
     * Maps sorting properties of class to database storage fields.
     */
    @Override
    public String getDBColumnByProperty(final String property) {
        String rez = "";
        // Only this property is mapped to the aliased column; the LBDCWC alias is valid only in
        // queries that use it.
        if (property.equals("LAUNDRYBAGDELIVERYCONTENTS_ID")) {
            rez = " LBDCWC.LAUNDRYBAGDELIVERYCONTENTS_ID";
        } else {
            rez = super.getDBColumnByProperty(property);
        }
        return rez;
    }

    /**
     * Verify the existence of any reject counts for the specified laundry bag delivery contents item.
     *
     * @param laundryBagDeliveryContentID the laundry bag delivery contents ID
     * @return true if there is at least 1 reject count, false otherwise
     * @throws ServerArchipelException
     */
    public boolean existRejectCountsForDeliveryContent(long laundryBagDeliveryContentID) throws ServerArchipelException {

        // FETCH FOR DATABASE
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // PREPARE STATEMENT.
            String sqlStatement = "select 1\r\n"
                                   + "  from LAUNDRYBAGDELCONTWEBCOUNT L\r\n"
                                   + " where L.LAUNDRYBAGDELIVERYCONTENTS_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, laundryBagDeliveryContentID);

            // EXECUTE STATEMENT
            rs = stmt.executeQuery();

            // True if at least one row exists, whatever its count, including rows with REJECTCOUNT
            // 0.
            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error this reports false, the same answer as no rows, so callers cannot tell a
            // failure from an empty result.
            return false;
        } finally {
            // CLOSE RESULTSET AND STATEMENT
            DbUtils.close(rs, stmt);
        }

    }

    public boolean isRejectReasonLinkedToAnUnprocessedLaundryBagDelivery(long rejectReasonID) throws ServerArchipelException {

        // FETCH FOR DATABASE
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // PREPARE STATEMENT.
            String sqlStatement = "select 1\n"
                    + "  from LAUNDRYBAGDELIVERY         LBD,\n"
                    + "       LAUNDRYBAGDELIVERYCONTENTS LBDC,\n"
                    + "       LAUNDRYBAGDELCONTWEBCOUNT  LBDCWC\n"
                    + " where LBD.STATUS_ID <> ?\n"
                    + "   and LBDC.LAUNDRYBAGDELIVERY_ID = LBD.LAUNDRYBAGDELIVERY_ID\n"
                    + "   and LBDCWC.LAUNDRYBAGDELIVERYCONTENTS_ID =\n"
                    + "       LBDC.LAUNDRYBAGDELIVERYCONTENTS_ID\n"
                    + "   and LBDCWC.REJECTREASON_ID = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            // The first placeholder is the status ID looked up from the application cache with the
            // codes "RJ" and "40" for the session locale; deliveries with that status are
            // excluded.
            stmt.setLong(1, appServerCache.getStatusID("RJ", "40", getSession().getLocale()));
            stmt.setLong(2, rejectReasonID);

            // EXECUTE STATEMENT
            rs = stmt.executeQuery();

            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error this reports false, as if the reject reason were not linked to any
            // delivery.
            return false;
        } finally {
            // CLOSE RESULTSET AND STATEMENT
            DbUtils.close(rs, stmt);
        }

    }
}
