/*
 * Maps delivery point opening hours to and from the DELIVERYPOINTOPENINGHOUR table, one row per
 * delivery point and day. The constructor sets the SQL that create, store and loadInfo bind in
 * column order, and queries go through selectList or getCollection with readRow.
 * createOrUpdateInfoForWS writes the opening and closing times, which the regular SQL leaves out,
 * by updating first and inserting only when no row matched. It runs both steps through execUpdate.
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
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of DeliveryPointOpeningHour (table DELIVERYPOINTOPENINGHOUR). */
@Repository
public class PDDeliveryPointOpeningHour extends PersistenceDelegate<DeliveryPointOpeningHour> {

    /**
     * The column order of CREATE, LOAD and STORE is the order in which create, store and readRow
     * bind or read values.
     */
    public PDDeliveryPointOpeningHour() {
        this.TABLENAME = "DELIVERYPOINTOPENINGHOUR";
        this.CREATE = "insert into DELIVERYPOINTOPENINGHOUR (DELIVERYPOINTOPENINGHOUR_ID, DAY_ID, DELIVERYPOINT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
        this.LOAD = "select DELIVERYPOINTOPENINGHOUR_ID, DAY_ID, DELIVERYPOINT_ID, SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINTOPENINGHOUR_ID = ?";
        this.STORE = "update DELIVERYPOINTOPENINGHOUR set DAY_ID = ?, DELIVERYPOINT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYPOINTOPENINGHOUR_ID = ?";
        this.REMOVE = "delete from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINTOPENINGHOUR_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, DeliveryPointOpeningHour obj, long sysUserID) throws Exception {
        // create takes its ID from getTableNextID, while createOrUpdateInfoForWS takes it from a
        // sequence; both fill the same ID column.
        long id = getTableNextID(Transaction.getConnection(), "DELIVERYPOINTOPENINGHOUR");
        int index = 1;
        stmt.setLong(index++, id);
        
        // The day and delivery point are written as their IDs, or as SQL NULL when unset.
        setRef(stmt, index++, obj.getDay());
        setRef(stmt, index++, obj.getDeliveryPoint());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, DeliveryPointOpeningHour obj, long sysUserID) throws Exception {
        int index = 1;
        
        setRef(stmt, index++, obj.getDay());
        setRef(stmt, index++, obj.getDeliveryPoint());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // A missing row raises an SQLException instead of passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, DeliveryPointOpeningHour obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The caller's statement from LOAD takes the ID at its only placeholder. Only the
            // result set is closed here.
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
    protected void readRow(ResultSet rs, DeliveryPointOpeningHour obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // getLong gives 0 for an SQL NULL, so wasNull decides. A non-null day becomes a Day
            // holding only its ID.
            long dayID = rs.getLong(2);
            if (!rs.wasNull()) {
                obj.setDay(new Day(dayID));
            }
            long deliveryPointID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
            }
            obj.setSystemUserID(rs.getLong(4));
            obj.setTimestamp(rs.getTimestamp(5));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<DeliveryPointOpeningHour> selectList(String where, Object... values) throws ServerArchipelException {
        List<DeliveryPointOpeningHour> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended after the table name, so callers include its keywords.
            // The values bind to placeholders 1 to n.
            stmt = Transaction.getConnection().prepareStatement("select DELIVERYPOINTOPENINGHOUR_ID, DAY_ID, DELIVERYPOINT_ID, SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINTOPENINGHOUR " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                DeliveryPointOpeningHour obj = new DeliveryPointOpeningHour();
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

    public List<DeliveryPointOpeningHour> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or criteria that give no where text, return every row. Otherwise the
        // criteria text and its bound values are used.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<DeliveryPointOpeningHour> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select DELIVERYPOINTOPENINGHOUR_ID, DAY_ID, DELIVERYPOINT_ID, SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINTOPENINGHOUR where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                DeliveryPointOpeningHour obj = new DeliveryPointOpeningHour();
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
     * A null reference becomes an SQL NULL of type NUMERIC, which readRow's wasNull checks turn
     * back into an unset reference.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** Sets the opening and closing hours of the delivery point on the day, creating the row when there is none yet. */
    public void createOrUpdateInfoForWS(DeliveryPointOpeningHour openingHour, java.sql.Time openingTime, java.sql.Time closingTime)
            throws ServerArchipelException {
        // The row is found by the delivery point and day, not by openingHour's own ID. Both must
        // be set on openingHour.
        long deliveryPointID = openingHour.getDeliveryPoint().getID();
        long dayID = openingHour.getDay().getID();
        // The update runs first and changes every row for this delivery point and day. Only when
        // it changed none is a row inserted. OPENINGHOUR and CLOSINGHOUR are not in LOAD, so
        // readRow never reads them back.
        if (execUpdate("update DELIVERYPOINTOPENINGHOUR set OPENINGHOUR = ?, CLOSINGHOUR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
                + " where DELIVERYPOINT_ID = ? and DAY_ID = ?", openingTime, closingTime, getSysUserID(), Timestamp.valueOf(LocalDateTime.now()),
                deliveryPointID, dayID) == 0) {
            // The new ID is set on openingHour only after the insert. When the update matched,
            // openingHour's ID is left as it was.
            long id = getSequenceNextVal("SEQ_DELIVERYPOINTOPENINGHOUR");
            // This column list puts DELIVERYPOINT_ID before DAY_ID, unlike CREATE, and the values
            // follow this statement's own order.
            execUpdate("insert into DELIVERYPOINTOPENINGHOUR (DELIVERYPOINTOPENINGHOUR_ID, DELIVERYPOINT_ID, DAY_ID, OPENINGHOUR, CLOSINGHOUR,"
                    + " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)", id, deliveryPointID, dayID, openingTime, closingTime,
                    getSysUserID(), Timestamp.valueOf(LocalDateTime.now()));
            openingHour.setID(id);
        }
    }

    /** Runs an insert, update or delete with the given values bound; the number of rows changed. */
    protected int execUpdate(String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // The values bind to placeholders 1 to n. The result is the changed row count, or 0
            // after an exception has been passed to ExceptionHandlerServer.handle. Only the
            // statement is closed.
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
