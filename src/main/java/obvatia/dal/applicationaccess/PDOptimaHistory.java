/*
 * Maps OPTIMAHISTORY rows, keyed by plant department, workstation and delivery date, to
 * OptimaHistory objects and back, and runs two per-day summary queries over them. The constructor
 * stores the SQL strings in inherited statement fields, so loadInfo, create and store receive a
 * prepared statement and only bind parameters or read columns. getCollection,
 * lockAndGetUpdateInfo, getOptimaStationLine and getAllOptimaHistoryPerDate prepare their own
 * statements on the connection from Transaction and always close their result set and statement in
 * finally. Caught exceptions go to ExceptionHandlerServer, after which a method returns null, 0 or
 * an unfinished list.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Repository for OptimaHistory records; a record has no surrogate ID and is found by the three key
 * columns.
 */
@Repository
public class PDOptimaHistory extends PersistenceDelegate<OptimaHistory>
{

    /**
     * The inherited CREATE, STORE, LOAD and LOCK_AND_GET_UPD_INFO strings must list their
     * parameters in the order createOrStore, loadInfo and lockAndGetUpdateInfo bind them.
     */
    public PDOptimaHistory()
    {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Builds the query from the base select plus the criteria's where clause, binding parameters
     * only when a clause exists, and maps each row to an OptimaHistory.
     */
    @Override
    public List<OptimaHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<OptimaHistory> al = null;
        try
        {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
            {
                // The base select ends in "where 0=0", so any extra condition can always be joined
                // with AND.
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            al = new ArrayList<OptimaHistory>(rs.getFetchSize());
            while (rs.next())
            {
                // Column 1 (PLANTDEPARTMENT_ID) is passed to the OptimaHistory constructor, so
                // field reading starts at column 2.
                long id = rs.getLong(1);
                int index = 1;
                index++;
                OptimaHistory optimahistory = new OptimaHistory(id);
                long id1 = rs.getLong(index++);
                // wasNull refers to the last getLong, so a NULL WORKSTATION_ID gives a null
                // workstation, not one with ID 0.
                if (rs.wasNull())
                {
                    optimahistory.setWorkstation(null);
                }
                else
                {
                    optimahistory.setWorkstation(new Workstation(id1));
                }
                optimahistory.setDeliveryDate(rs.getDate(index++));
                optimahistory.setQuantity(rs.getDouble(index++));
                optimahistory.setSystemUserID(rs.getLong(index++));
                optimahistory.setTimestamp(rs.getTimestamp(index++));
                al.add(optimahistory);
            }

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Stays null if the failure came before the list was created.
        return al;
    }

    /**
     * Binds the three key columns, then copies the non-key columns of the single matching row into
     * the given object.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, OptimaHistory po) throws Exception
    {
        int index = 1;
        OptimaHistory optimahistory = po;

        stmt.setLong(1, optimahistory.getPlantDepartment().getID());
        stmt.setLong(2, optimahistory.getWorkstation().getID());
        stmt.setDate(3, optimahistory.getDeliveryDate());

        ResultSet rs = null;
        try
        {
            rs = stmt.executeQuery();
            // A missing row is reported as an SQLException with vendor code 1403, the same signal
            // store and lockAndGetUpdateInfo use.
            if (!rs.next())
                throw new SQLException("", "", 1403);

            // Columns 1 to 3 are the keys just bound, so reading starts at QUANTITY in column 4.
            index = 4;
            optimahistory.setQuantity(rs.getDouble(index++));
            optimahistory.setSystemUserID(rs.getLong(index++));
            optimahistory.setTimestamp(rs.getTimestamp(index++));

        }
        finally
        {
            DbUtils.close(rs);
        }

    }

    /**
     * Shared by create and store: the insert lists keys first and the update has them last in its
     * where clause, so the key binding is placed before or after the value columns to match. The
     * timestamp is always the current server time, and the returned id is always 0.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
            throws Exception
    {
        long id = 0;
        int index = 1;
        OptimaHistory optimahistory = (OptimaHistory) po;

        if (createOperation)
        {
            stmt.setLong(index++, optimahistory.getPlantDepartment().getID());
            stmt.setLong(index++, optimahistory.getWorkstation().getID());
            stmt.setDate(index++, optimahistory.getDeliveryDate());
        }

        stmt.setDouble(index++, optimahistory.getQuantity());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation)
        {
            stmt.setLong(index++, optimahistory.getPlantDepartment().getID());
            stmt.setLong(index++, optimahistory.getWorkstation().getID());
            stmt.setDate(index++, optimahistory.getDeliveryDate());
        }

        // For an update, 0 rows means no record with these keys, which is turned into the 1403
        // SQLException, while an insert's count is not checked.
        int rows = stmt.executeUpdate();

        if (!createOperation)
        {
            if (rows == 0)
                throw new SQLException("", "", 1403);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, OptimaHistory po, long sysUserID) throws Exception
    {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, OptimaHistory po, long sysUserID) throws Exception
    {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * "where 0=0" is always true and exists only so getCollection can append conditions with AND.
     */
    private static String getSQLSelectAll()
    {
        return "select PLANTDEPARTMENT_ID, WORKSTATION_ID, DELIVERYDATE, QUANTITY, "
                + "SYSTEMUSER_ID, TIMESTAMP from OPTIMAHISTORY where 0=0";
    }

    private static String getSQLSelectOneRecord()
    {
        return "select PLANTDEPARTMENT_ID, WORKSTATION_ID, DELIVERYDATE, QUANTITY, "
                + "SYSTEMUSER_ID, TIMESTAMP from OPTIMAHISTORY where PLANTDEPARTMENT_ID = ? "
                + "and WORKSTATION_ID = ? " + "and DELIVERYDATE = ? ";
    }

    private static String getSQLInsert()
    {
        return "insert into OPTIMAHISTORY (" + "PLANTDEPARTMENT_ID, "
                + "WORKSTATION_ID, " + "DELIVERYDATE, " + "QUANTITY, "
                + "SYSTEMUSER_ID, " + "TIMESTAMP " + ") values (" + " "
                + getParams(6) + " )";
    }

    private static String getSQLUpdate()
    {
        return "update OPTIMAHISTORY set " + "QUANTITY = ?, "
                + "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ?  "
                + "where PLANTDEPARTMENT_ID = ? " + "and WORKSTATION_ID = ? "
                + "and DELIVERYDATE = ? ";
    }

    private static String getSQLDelete()
    {
        return "delete from OPTIMAHISTORY where null ";
    }

    /**
     * "for update" locks the matched row until the current transaction ends, so the returned user
     * ID and timestamp cannot change before this transaction writes.
     */
    private static String getLockAndGetUpdateInfo()
    {
        return "select SYSTEMUSER_ID, TIMESTAMP from OPTIMAHISTORY "
                + "where PLANTDEPARTMENT_ID = ? " + "and WORKSTATION_ID = ? "
                + "and DELIVERYDATE = ?  for update ";
    }

    /**
     * Locks the record with the object's keys and returns who last changed it and when; a missing
     * row becomes the 1403 SQLException and, once handled, a null result.
     */
    @Override
    public POUpdateInfo lockAndGetUpdateInfo(OptimaHistory obj)
            throws ServerArchipelException
    {

        if (LOCK_AND_GET_UPD_INFO == null)
        {
            throw new ServerArchipelException(
                    "Stored procedure LOCK_AND_GET_UPD_INFO not specified in "
                            + this.getClass().getName(), "");
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long sysUserID = 0;
        try
        {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO);

            stmt.setLong(1, obj.getPlantDepartment().getID());
            stmt.setLong(2, obj.getWorkstation().getID());
            stmt.setDate(3, obj.getDeliveryDate());

            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);
            return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            return null;
        }
        finally
        {
            try
            {
                DbUtils.close(rs, stmt);
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
        }

    }

    /**
     * Sums today's quantities for the plant department of the session's current batch job, limited
     * to the session's workstation when station is true; the station condition is appended last so
     * its parameter is number 3.
     */
    public double getOptimaStationLine(boolean station)
            throws ServerArchipelException
    {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            Connection con = Transaction.getConnection();
            String sqlStatement = "select sum(quantity) from optimahistory where plantdepartment_id = ? and deliverydate = ? ";
            if (station)
                sqlStatement += " and workstation_id = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, getSession().getCurrentBatchJob()
                    .getPlantDepartment().getID());
            stmt.setDate(2, Date.valueOf(LocalDate.now()));
            if (station)
                stmt.setLong(3, getSession().getWorkstation().getID());

            rs = stmt.executeQuery();
            // SUM without GROUP BY yields one row, and getDouble returns 0 for its NULL value when
            // nothing matches.
            if (rs.next())
                return rs.getDouble(1);
        }
        catch (NullPointerException e)
        {
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return 0;

    }

    /**
     * Returns one OptimaHistory per workstation for the plant and date, holding up to eight
     * department-group quantities and the day's scan count at that workstation.
     */
    public List<OptimaHistory> getAllOptimaHistoryPerDate(long plantID,
            Date dateSelected) throws ServerArchipelException
    {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<OptimaHistory> ret = null;
        String lastWsCode = "";
        try
        {
            Connection con = Transaction.getConnection();

            long stayID = super.appServerCache.getStayID(1, 30, getSession()
                    .getLocale());

            // The inner query maps each plant department code to a group 0..7 by the lowest digit
            // 1..8 it contains (code "A31" gives 0, "B2" gives 1, no such digit gives -1), and
            // sums per workstation and group. The subquery counts unlinked scans whose station
            // equals the workstation code and whose time falls in the half-open day [dateSelected,
            // dateSelected + 1).
            String sqlStatement = "select workstation_id, \n       wCode, \n       plantDepGroupId, \n       sum(quantity), \n       (select count(1) \n          from scan sc \n         where sc.weareremployment_link_id is null \n           and sc.businessunit_id = ? \n           and sc.stay_id = ? \n           and sc.scanstation = optimaHWs.wCode \n           and sc.scantimestamp >= ? and sc.scantimestamp < ?) scanCount \n  from (select w.workstation_id, \n               w.code wCode, \n               p.plantdepartment_id, \n               case \n                 when instr(p.code, '1') > 0 then 0 \n                 when instr(p.code, '2') > 0 then 1 \n                 when instr(p.code, '3') > 0 then 2 \n                 when instr(p.code, '4') > 0 then 3 \n                 when instr(p.code, '5') > 0 then 4 \n                 when instr(p.code, '6') > 0 then 5 \n                 when instr(p.code, '7') > 0 then 6 \n                 when instr(p.code, '8') > 0 then 7 \n                 else -1 \n               end plantDepGroupId, \n               x.quantity \n          from optimahistory x, plantdepartment p, workstation w \n         where x.plantdepartment_id = p.plantdepartment_id \n           and x.workstation_id = w.workstation_id \n           and p.plant_id = ? \n           and x.deliverydate = ?) optimaHWs \n group by workstation_id, wCode, plantDepGroupId \n order by workstation_id";
            stmt = con.prepareStatement(sqlStatement);

            // Bind order follows the placeholders: business unit, stay, day start and end for the
            // scan subquery, then plant and delivery date for the inner query.
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++, stayID);
            stmt.setDate(idx++, dateSelected);
            stmt.setDate(idx++,
                    ABSDateUtils.getDatePlusDays(dateSelected, 1));
            stmt.setLong(idx++, plantID);
            stmt.setDate(idx, dateSelected);

            rs = stmt.executeQuery();
            ret = new ArrayList<OptimaHistory>(rs.getFetchSize());
            OptimaHistory optimahistory = null;
            while (rs.next())
            {
                // Rows arrive sorted by workstation, one per group, so a new object is started
                // only when the workstation code changes; the previous one is added first.
                if (!rs.getString(2).equals(lastWsCode))
                {
                    if (optimahistory != null)
                        ret.add(optimahistory);

                    lastWsCode = rs.getString(2);
                    optimahistory = new OptimaHistory();
                    Workstation ws = new Workstation(rs.getLong(1));
                    ws.setCode(rs.getString(2));
                    optimahistory.setWorkstation(ws);
                    optimahistory.setDeliveryDate(dateSelected);
                    // The scan count repeats on every row of a workstation and is read only from
                    // its first row; a count of 0 is not set.
                    if (rs.getLong(5) > 0)
                        optimahistory.setPoolInscanNumber(rs.getLong(5));
                }
                // Group -1 rows still create the workstation entry but add no quantity.
                int plantDepIndex = rs.getInt(3);
                if (plantDepIndex >= 0)
                    optimahistory.setPlantDeptQty(plantDepIndex,
                            rs.getDouble(4));
            }
            // The loop adds an entry only when the next workstation begins, so the last one is
            // added here.
            if (optimahistory != null)
                ret.add(optimahistory);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

}
