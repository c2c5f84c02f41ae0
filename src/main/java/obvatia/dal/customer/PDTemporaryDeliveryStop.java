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

    public PDTemporaryDeliveryStop() {
        this.TABLENAME = "TEMPORARYDELIVERYSTOP";
        this.CREATE = "insert into TEMPORARYDELIVERYSTOP (TEMPORARYDELIVERYSTOP_ID, ENDDATE, STANDARDDELIVERYLINE_ID, STARTDATE, TEMPSTOPRENTFORDATE, TEMPORARYSTOPENDWEEK, TEMPORARYSTOPENDYEAR, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPSTARTYEAR, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
        this.LOAD = "select TEMPORARYDELIVERYSTOP_ID, ENDDATE, STANDARDDELIVERYLINE_ID, STARTDATE, TEMPSTOPRENTFORDATE, TEMPORARYSTOPENDWEEK, TEMPORARYSTOPENDYEAR, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPSTARTYEAR, SYSTEMUSER_ID, TIMESTAMP from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?";
        this.STORE = "update TEMPORARYDELIVERYSTOP set ENDDATE = ?, STANDARDDELIVERYLINE_ID = ?, STARTDATE = ?, TEMPSTOPRENTFORDATE = ?, TEMPORARYSTOPENDWEEK = ?, TEMPORARYSTOPENDYEAR = ?, TEMPORARYSTOPSTARTWEEK = ?, TEMPORARYSTOPSTARTYEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TEMPORARYDELIVERYSTOP_ID = ?";
        this.REMOVE = "delete from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, TemporaryDeliveryStop obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "TEMPORARYDELIVERYSTOP");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        setRef(stmt, index++, obj.getStandardDeliveryLine());
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setDate(index++, obj.getTempStopRentForDate() == null ? null : new java.sql.Date(obj.getTempStopRentForDate().getTime()));
        stmt.setInt(index++, obj.getTemporaryStopEndWeek());
        stmt.setInt(index++, obj.getTemporaryStopEndYear());
        stmt.setInt(index++, obj.getTemporaryStopStartWeek());
        stmt.setInt(index++, obj.getTemporaryStopStartYear());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, TemporaryDeliveryStop obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setDate(index++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
        setRef(stmt, index++, obj.getStandardDeliveryLine());
        stmt.setDate(index++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
        stmt.setDate(index++, obj.getTempStopRentForDate() == null ? null : new java.sql.Date(obj.getTempStopRentForDate().getTime()));
        stmt.setInt(index++, obj.getTemporaryStopEndWeek());
        stmt.setInt(index++, obj.getTemporaryStopEndYear());
        stmt.setInt(index++, obj.getTemporaryStopStartWeek());
        stmt.setInt(index++, obj.getTemporaryStopStartYear());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        if (stmt.executeUpdate() == 0) {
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
            long standardDeliveryLineID = rs.getLong(3);
            if (!rs.wasNull()) {
                obj.setStandardDeliveryLine(new StandardDeliveryLine(standardDeliveryLineID));
            }
            obj.setStartDate(rs.getDate(4));
            obj.setTempStopRentForDate(rs.getDate(5));
            obj.setTemporaryStopEndWeek(rs.getInt(6));
            obj.setTemporaryStopEndYear(rs.getInt(7));
            obj.setTemporaryStopStartWeek(rs.getInt(8));
            obj.setTemporaryStopStartYear(rs.getInt(9));
            obj.setSystemUserID(rs.getLong(10));
            obj.setTimestamp(rs.getTimestamp(11));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<TemporaryDeliveryStop> selectList(String where, Object... values) throws ServerArchipelException {
        List<TemporaryDeliveryStop> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select TEMPORARYDELIVERYSTOP_ID, ENDDATE, STANDARDDELIVERYLINE_ID, STARTDATE, TEMPSTOPRENTFORDATE, TEMPORARYSTOPENDWEEK, TEMPORARYSTOPENDYEAR, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPSTARTYEAR, SYSTEMUSER_ID, TIMESTAMP from TEMPORARYDELIVERYSTOP " + where);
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
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<TemporaryDeliveryStop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<TemporaryDeliveryStop> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select TEMPORARYDELIVERYSTOP_ID, ENDDATE, STANDARDDELIVERYLINE_ID, STARTDATE, TEMPSTOPRENTFORDATE, TEMPORARYSTOPENDWEEK, TEMPORARYSTOPENDYEAR, TEMPORARYSTOPSTARTWEEK, TEMPORARYSTOPSTARTYEAR, SYSTEMUSER_ID, TIMESTAMP from TEMPORARYDELIVERYSTOP where " + sqlWhere);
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

    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** The stored stop of the same standard delivery line that starts in the same year and week, null when there is none. */
    public TemporaryDeliveryStop getTemporaryDeliveryStopForWS(TemporaryDeliveryStop stop) throws ServerArchipelException {
        List<TemporaryDeliveryStop> list = selectList("where STANDARDDELIVERYLINE_ID = ? and TEMPORARYSTOPSTARTYEAR = ? and TEMPORARYSTOPSTARTWEEK = ?",
                stop.getStandardDeliveryLine() == null ? -1 : stop.getStandardDeliveryLine().getID(), stop.getTemporaryStopStartYear(),
                stop.getTemporaryStopStartWeek());
        return list.isEmpty() ? null : list.get(0);
    }

    /** Updates the stored stop that starts in the same year and week with the stop's end. */
    public void storeWS(TemporaryDeliveryStop stop) throws ServerArchipelException {
        execUpdate("update TEMPORARYDELIVERYSTOP set TEMPORARYSTOPENDYEAR = ?, TEMPORARYSTOPENDWEEK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
                + " where STANDARDDELIVERYLINE_ID = ? and TEMPORARYSTOPSTARTYEAR = ? and TEMPORARYSTOPSTARTWEEK = ?",
                stop.getTemporaryStopEndYear(), stop.getTemporaryStopEndWeek(), getSysUserID(), Timestamp.valueOf(LocalDateTime.now()),
                stop.getStandardDeliveryLine() == null ? -1 : stop.getStandardDeliveryLine().getID(), stop.getTemporaryStopStartYear(),
                stop.getTemporaryStopStartWeek());
    }

    /** Removes the stored stop that starts in the same year and week. */
    public void removeWS(TemporaryDeliveryStop stop) throws ServerArchipelException {
        execUpdate("delete from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = ? and TEMPORARYSTOPSTARTYEAR = ? and TEMPORARYSTOPSTARTWEEK = ?",
                stop.getStandardDeliveryLine() == null ? -1 : stop.getStandardDeliveryLine().getID(), stop.getTemporaryStopStartYear(),
                stop.getTemporaryStopStartWeek());
    }

    /** Runs an insert, update or delete with the given values bound; the number of rows changed. */
    protected int execUpdate(String sql, Object... values) throws ServerArchipelException {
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
