/*
 * Persists which internal business unit processes an activity on behalf of a business unit, with
 * audit columns, and derives the plants that an internal unit serves. Each of the three references
 * may be missing: bind writes NULL for an absent reference and read restores null through wasNull,
 * so the missing state survives a round trip. One bind is shared by insert and update with a
 * caller-chosen start index. One read maps the SELECT prefix for single loads, criteria queries
 * and the private getRows finder.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.InternalBUActivities;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for INTERNALBUACTIVITIES rows: the internal business units that process an activity for a business unit.
 */
@Repository
public class PDInternalBUActivities extends PersistenceDelegate<InternalBUActivities> {

    /**
     * read depends on the column order given here, and the trailing space lets a where clause be
     * appended directly.
     */
    private static final String SELECT = "select INTERNALBUACTIVITIES_ID, BUSINESSUNIT_ID, ACTIVITY_ID, INTERNALPROCESSINGBU_ID, SYSTEMUSER_ID, TIMESTAMP from INTERNALBUACTIVITIES ";

    public PDInternalBUActivities() {
        CREATE = "insert into INTERNALBUACTIVITIES (INTERNALBUACTIVITIES_ID, BUSINESSUNIT_ID, ACTIVITY_ID, INTERNALPROCESSINGBU_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update INTERNALBUACTIVITIES set BUSINESSUNIT_ID = ?, ACTIVITY_ID = ?, INTERNALPROCESSINGBU_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INTERNALBUACTIVITIES_ID = ?";
        LOAD = SELECT + "where INTERNALBUACTIVITIES_ID = ?";
        REMOVE = "delete from INTERNALBUACTIVITIES where INTERNALBUACTIVITIES_ID = ?";
        TABLENAME = "INTERNALBUACTIVITIES";
        TABLENAME_ID = "INTERNALBUACTIVITIES_ID";
    }

    /** Binds the columns after the ID, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, InternalBUActivities po, long sysUserID, int index) throws SQLException {
        // Types.NUMERIC gives the driver a type for the NULL. Each branch advances index exactly
        // once, so later columns keep their positions.
        if (po.getBusinessUnit() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getBusinessUnit().getID());
        if (po.getActivity() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getActivity().getID());
        if (po.getInternalProcessingBU() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getInternalProcessingBU().getID());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, InternalBUActivities po, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "INTERNALBUACTIVITIES");
        stmt.setLong(1, id);
        // Binding from 2 fills BUSINESSUNIT_ID through TIMESTAMP at positions 2 to 6. The key is
        // bound and returned but not set on po.
        bind(stmt, po, sysUserID, 2);
        stmt.execute();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, InternalBUActivities po, long sysUserID) throws Exception {
        int index = bind(stmt, po, sysUserID, 1);
        // Starting at 1 leaves index at 6, which is STORE's INTERNALBUACTIVITIES_ID placeholder.
        stmt.setLong(index, po.getID());
        // No updated row means the ID is absent, and it is reported as an SQLException.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, InternalBUActivities po) throws Exception {
        stmt.setLong(1, po.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);
            read(rs, po);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads a row of SELECT (after the ID) into the object. */
    private static void read(ResultSet rs, InternalBUActivities po) throws SQLException {
        // wasNull has to be checked right after each getLong, since getLong returns 0 for NULL.
        // The braces keep each refID local to its own column.
        int index = 2;
        { long refID = rs.getLong(index++); po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(refID)); }
        { long refID = rs.getLong(index++); po.setActivity(rs.wasNull() ? null : new Activity(refID)); }
        { long refID = rs.getLong(index++); po.setInternalProcessingBU(rs.wasNull() ? null : new BusinessUnit(refID)); }
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    @Override
    public List<InternalBUActivities> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = getSQLWhere(sc);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<InternalBUActivities> al = new ArrayList<>();
        try {
            // The constant 0=0 lets the optional clause join with "and". With no clause, all rows
            // come back in ID order.
            stmt = con.prepareStatement(SELECT + "where 0=0 " + (sqlWhere != null ? "and " + sqlWhere : "") + " order by INTERNALBUACTIVITIES_ID");
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                InternalBUActivities po = new InternalBUActivities(rs.getLong(1));
                read(rs, po);
                al.add(po);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle, and finally closes the result set and
            // statement either way.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<InternalBUActivities> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<InternalBUActivities> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Values bind with setObject from index 1 in the order given, so they must match the
            // placeholders of sqlStatement.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                InternalBUActivities po = new InternalBUActivities(rs.getLong(1));
                read(rs, po);
                al.add(po);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public List<InternalBUActivities> getAllInternalBUActivitiesForActivityAndBU(long activityID, long businessUnitID) throws ServerArchipelException {
        // Values are passed activity first to match the placeholder order. Rows come in no set
        // order, since no order by is given.
        return getRows(SELECT + "where ACTIVITY_ID = ? and BUSINESSUNIT_ID = ?", activityID, businessUnitID);
    }

    /** The plants of the business units for which the business unit processes internally. */
    public List<Plant> getPlantListForInternalProcessingBusinessUnitID(long internalProcessingBUID) throws ServerArchipelException {
        List<Plant> plants = new ArrayList<>();
        // read gives each row's business unit as an object built from its ID alone, so
        // genericLoadInfo is called on it before its plant is read. This requires a business unit
        // on every matching row.
        for (InternalBUActivities activity : getRows(SELECT + "where INTERNALPROCESSINGBU_ID = ?", internalProcessingBUID)) {
            BusinessUnit businessUnit = activity.getBusinessUnit();
            genericLoadInfo(businessUnit);
            // Duplicates are dropped by plant ID with a linear scan that keeps the first
            // appearance. For example, units 10 and 11 on plant 1 and unit 12 on plant 2 give
            // plant 1 then plant 2.
            if (plants.stream().noneMatch(p -> p.getID() == businessUnit.getPlant().getID()))
                plants.add(businessUnit.getPlant());
        }
        return plants;
    }
}
