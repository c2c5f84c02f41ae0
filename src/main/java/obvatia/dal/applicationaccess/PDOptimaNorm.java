/*
 * Maps OPTIMANORM rows, keyed by plant department and day, to OptimaNorm children of a plant
 * department, and builds per-day norm totals for a plant. The insert, update and delete strings go
 * to the PDPOChild constructor; create and store only bind parameters on the statement they
 * receive, in an order that matches those strings. loadAll, load and getAllOptimaNormOnDay prepare
 * their own statements on the connection from Transaction and close them in finally.
 * getPlantDeptCode applies the same digit-to-group rule as the OPTIMAHISTORY summary query, so
 * both produce eight comparable slots.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.OptimaNorm;
import obvatia.bl.customer.Day;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDOptimaNorm extends PDPOChild<OptimaNorm>
{

    /**
     * The static SQL builders are used here because the super call must come first in the
     * constructor.
     */
    public PDOptimaNorm()
    {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    // Index 0..7 of the first digit 1..8 found in the code, -1 if none
    private int getPlantDeptCode(String code)
    {

        // Tests the digits in order 1 to 8, so the lowest digit present wins, not the leftmost:
        // "A31" returns 0 and "B7" returns 6.
        for (int i = 1; i < 9; i++)
        {
            String x = String.valueOf(i);
            if (code.indexOf(x) >= 0)
                return i - 1;
        }
        return -1;
    }

    /**
     * Returns eight norm totals for the plant on the given day, slot i holding the sum for
     * departments whose code maps to group i; null if a handled error occurs.
     */
    public List<Long> getAllOptimaNormOnDay(long plantID, long dayID)
            throws ServerArchipelException
    {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> al = null;
        try
        {
            Connection con = Transaction.getConnection();

            String sqlStatement = " select p.plantdepartment_id,  p.code, sum(o.normquantity) "
                    + "from optimanorm o, plantdepartment p "
                    + " where  o.plantdepartment_id = p.plantdepartment_id and  p.plant_id = ? "
                    + "and o.day_id = ? " + "    group by p.plantdepartment_id,  p.code "
                    + " order by p.code ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plantID);
            stmt.setLong(2, dayID);

            rs = stmt.executeQuery();
            // Pre-filling eight zeros makes every slot exist, so groups without departments read
            // as 0.
            al = new ArrayList<Long>(8);
            for (int i = 0; i < 8; i++)
                al.add(i, 0L);

            while (rs.next())
            {
                // Codes with no digit 1..8 return -1 and their sums are dropped.
                int index = getPlantDeptCode(rs.getString(2));
                if (index >= 0)
                {
                    Long objList = al.get(index);
                    // A slot is only written while it is still 0, so when two departments share a
                    // group the first by code order wins. For example, "P1" summing to 40 then
                    // "Q1" summing to 25 leaves slot 0 at 40, not 65.
                    if (objList == 0)
                    {
                        Long obj = rs.getLong(3);
                        al.remove(index);
                        al.add(index, obj);
                    }
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);

        }
        return al;
    }

    /**
     * Loads every norm of one plant department, each with its day, the day's code in the session
     * language and the day number.
     */
    @Override
    public ArrayList loadAll(long parentID) throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            // The language ID is joined into the SQL text, while the department ID is bound; the
            // scalar subquery yields NULL when the day has no description in that language.
            stmtLoadAll = con
                    .prepareStatement("select A.PLANTDEPARTMENT_ID, A.DAY_ID, A.NORMQUANTITY, A.SYSTEMUSER_ID, A.TIMESTAMP,(select B.CODE FROM DAY_DESC B WHERE B.DAY_ID = A.DAY_ID AND B.LANGUAGE_ID = "
                            + getSession().getCurrentLanguage().getID()
                            + "),C.DAYNUMBER from OPTIMANORM A, DAY C where A.PLANTDEPARTMENT_ID = ? AND A.DAY_ID = C.DAY_ID ");

            stmtLoadAll.setLong(1, parentID);

            rs = stmtLoadAll.executeQuery();
            al = new ArrayList();
            while (rs.next())
            {
                int index = 1;
                OptimaNorm optimanorm = new OptimaNorm();
                optimanorm.setPlantDepartmentID(rs.getLong(index++));
                optimanorm.setDay(new Day(rs.getLong(index++)));
                optimanorm.setNormQuantity(rs.getLong(index++));
                optimanorm.setSystemUserID(rs.getLong(index++));
                optimanorm.setTimestamp(rs.getTimestamp(index++));
                optimanorm.getDay()
                        .addCode(new DescriptionObject('X',
                                getSession().getCurrentLanguage(),
                                rs.getString(index++)));
                // The day number is narrowed to a byte, so values outside -128..127 wrap.
                optimanorm.getDay().setDayNumber((byte) rs.getInt(index++));
                al.add(optimanorm);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmtLoadAll);
        }
        return al;
    }

    /**
     * Fills an existing norm from the row matching its department and day; a missing row becomes
     * the 1403 SQLException, passed to ExceptionHandlerServer.
     */
    @Override
    public void load(OptimaNorm po) throws ServerArchipelException
    {

        int index = 1;
        OptimaNorm optimanorm = po;

        Connection con = Transaction.getConnection();
        getSysUserID();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = con.prepareStatement(getSQLSelectOneRecord());

            stmt.setLong(index++, optimanorm.getPlantDepartmentID());
            stmt.setLong(index++, optimanorm.getDay().getID());

            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);

            // Columns 1 and 2 are the keys just bound, so reading begins at NORMQUANTITY in column
            // 3.
            index = 3;
            optimanorm.setNormQuantity(rs.getLong(index++));
            optimanorm.setSystemUserID(rs.getLong(index++));
            optimanorm.setTimestamp(rs.getTimestamp(index++));

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Insert binds the parent department and day first, update binds them last for its where
     * clause; the timestamp is the current server time and the returned id is always 0.
     */
    private long createOrStore(PreparedStatement stmt, long parentID,
            PersistentObject po, long sysUserID, boolean createOperation)
            throws SQLException
    {
        long id = 0;
        OptimaNorm optimanorm = (OptimaNorm) po;
        int index = 1;
        if (createOperation)
        {
            stmt.setLong(index++, parentID);
            stmt.setLong(index++, optimanorm.getDay().getID());
        }
        stmt.setLong(index++, optimanorm.getNormQuantity());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation)
        {
            stmt.setLong(index++, parentID);
            stmt.setLong(index++, optimanorm.getDay().getID());
        }

        int rows = stmt.executeUpdate();
        // An update that touches no row throws the 1403 SQLException, while an insert's row count
        // is not checked.
        if (!createOperation)
        {
            if (rows == 0)
                throw new SQLException("", "", 1403);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, OptimaNorm po,
            long sysUserID) throws SQLException
    {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, OptimaNorm po,
            long sysUserID) throws SQLException
    {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    /**
     * The plant department is the parent that create and store receive as parentID.
     */
    @Override
    public long getParentID(PersistentObject po)
    {
        OptimaNorm optimanorm = (OptimaNorm) po;
        return optimanorm.getPlantDepartmentID();
    }

    private static String getSQLSelectOneRecord()
    {
        return "select PLANTDEPARTMENT_ID, DAY_ID, NORMQUANTITY, "
                + "SYSTEMUSER_ID, TIMESTAMP from OPTIMANORM where PLANTDEPARTMENT_ID = ? "
                + "and  DAY_ID = ? ";
    }

    /**
     * Five placeholders, in the order createOrStore binds them on insert.
     */
    private static String getSQLInsert()
    {
        return "insert into OPTIMANORM (" + "PLANTDEPARTMENT_ID, DAY_ID, "
                + "NORMQUANTITY, " + "SYSTEMUSER_ID, " + "TIMESTAMP "
                + ") values (" + " " + getParams(5) + " )";
    }

    private static String getSQLUpdate()
    {
        return "update OPTIMANORM set " + "NORMQUANTITY = ?, "
                + "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ? " + "where "
                + "PLANTDEPARTMENT_ID = ? " + "and  DAY_ID = ? ";
    }

    private static String getSQLDelete()
    {
        return "delete from OPTIMANORM where null ";
    }

}
