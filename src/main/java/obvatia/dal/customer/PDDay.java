/*
 * Maps rows of the DAY table, each holding a code and a day number, to Day objects. The base class
 * runs the constructor's SQL and hands the statements to create, store and loadInfo. readRow is
 * the one row mapping, and loadInfo, selectList and getCollection all use it. The remaining
 * lookups are selectList calls with a where clause; those for a plant pick days through the
 * PACKINGDAY_ID and DRIVINGDAY_ID of its routes.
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
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of Day (table DAY). */
@Repository
public class PDDay extends PersistenceDelegate<Day> {

    public PDDay() {
        this.TABLENAME = "DAY";
        this.CREATE = "insert into DAY (DAY_ID, CODE, DAYNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
        this.LOAD = "select DAY_ID, CODE, DAYNUMBER, SYSTEMUSER_ID, TIMESTAMP from DAY where DAY_ID = ?";
        this.STORE = "update DAY set CODE = ?, DAYNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DAY_ID = ?";
        this.REMOVE = "delete from DAY where DAY_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, Day obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "DAY");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getCode());
        // DAYNUMBER is bound as a byte, so the day number must fit in -128 to 127; readRow reads
        // it back the same way.
        stmt.setByte(index++, obj.getDayNumber());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the server's current local time, set again on every store.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Day obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getCode());
        stmt.setByte(index++, obj.getDayNumber());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
            // No updated row means no day has this ID, and this is reported as an SQLException.
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Day obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // obj needs only its ID, because the row overwrites all other mapped fields.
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
    protected void readRow(ResultSet rs, Day obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setCode(rs.getString(2));
            obj.setDayNumber(rs.getByte(3));
            obj.setSystemUserID(rs.getLong(4));
            obj.setTimestamp(rs.getTimestamp(5));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<Day> selectList(String where, Object... values) throws ServerArchipelException {
        List<Day> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where is appended after a space, so callers start it with "where" or pass "" for all
            // rows; values fill the placeholders from 1.
            stmt = Transaction.getConnection().prepareStatement("select DAY_ID, CODE, DAYNUMBER, SYSTEMUSER_ID, TIMESTAMP from DAY " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Day obj = new Day();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns, the days read before the failure are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<Day> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // This must happen before getSQLWhere is called, otherwise the flag would be turned into a
        // where condition.
        if (sc != null) {
            // a load flag of the customer screen's combos, not a column
            sc.getAndRemoveCondition("justOneDescription");
        }
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // Null criteria, or criteria for which getSQLWhere returns null, select every day
        // unordered.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<Day> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select DAY_ID, CODE, DAYNUMBER, SYSTEMUSER_ID, TIMESTAMP from DAY where " + sqlWhere);
            // Binding uses the same criteria that the where text was built from.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Day obj = new Day();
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

    /** The day's code, null when there is no such day. */
    public String getDayDescription(long dayID) throws ServerArchipelException {
        // Only the code is returned; the rest of the day is dropped.
        List<Day> days = selectList("where DAY_ID = ?", dayID);
        return days.isEmpty() ? null : days.get(0).getCode();
    }

    /** The days on which the plant operates: the packing or driving days of its routes. */
    public List<Day> getDaysForPlantOperatingHours(long plantID) throws ServerArchipelException {
        // plantID is bound twice, once per subselect. A day that is both a packing and a driving
        // day still appears once, since each DAY row is tested only once, and results are ordered
        // by DAYNUMBER.
        return selectList("where DAY_ID in (select PACKINGDAY_ID from ROUTE where PLANT_ID = ?) or DAY_ID in (select DRIVINGDAY_ID from ROUTE where PLANT_ID = ?)"
                + " order by DAYNUMBER", plantID, plantID);
    }

    /** The days on which the plant's routes deliver (that an order deadline can be set for). */
    public List<Day> getDeliveryDaysForOrderDeadLine(long plantID) throws ServerArchipelException {
        // Only driving days count here, unlike getDaysForPlantOperatingHours, which also adds
        // packing days.
        return selectList("where DAY_ID in (select DRIVINGDAY_ID from ROUTE where PLANT_ID = ?) order by DAYNUMBER", plantID);
    }
}
