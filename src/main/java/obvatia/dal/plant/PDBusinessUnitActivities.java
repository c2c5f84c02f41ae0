/*
 * Maps the rows of BUSINESSUNITACTIVITIES, each linking a parent business unit to an activity and
 * the business unit that invoices it. Built on PDPOChild: the constructor passes insert, update
 * and delete statements, and create and store receive a prepared statement plus the parent ID,
 * binding the parent at a fixed position and the other columns through bind. Reads go through
 * getRows and read, which fill every column except the parent, so load, loadAll and loadBUA set
 * the parent afterwards. storeBusinessUnitActivities wraps one object in a list and hands it to
 * the inherited storeAll.
 */
package obvatia.dal.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.product.Activity;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the activities of a business unit (BUSINESSUNITACTIVITIES), with the business unit that invoices each.
 */
@Repository
public class PDBusinessUnitActivities extends PDPOChild<BusinessUnitActivities> {

    /**
     * Column order matters to read and load: ID at 1, parent at 2, then the rest. The trailing
     * space lets "where" be appended directly.
     */
    private static final String SELECT = "select BUSINESSUNITACTIVITIES_ID, BUSINESSUNIT_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from BUSINESSUNITACTIVITIES ";

    public PDBusinessUnitActivities() {
        // Insert takes the ID at 1, the parent at 2, and bind fills 3 to 6; update takes the
        // parent at 1, bind fills 2 to 5, and the ID goes at 6.
        super("insert into BUSINESSUNITACTIVITIES (BUSINESSUNITACTIVITIES_ID, BUSINESSUNIT_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
              "update BUSINESSUNITACTIVITIES set BUSINESSUNIT_ID = ?, ACTIVITY_ID = ?, INVOICEBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUSINESSUNITACTIVITIES_ID = ?",
              "delete from BUSINESSUNITACTIVITIES where BUSINESSUNITACTIVITIES_ID = ?");
        // Deletes every activity row of one business unit, keyed by the parent ID.
        REMOVE_ALL = "delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ?";
        LOAD = SELECT + "where BUSINESSUNITACTIVITIES_ID = ?";
        TABLENAME = "BUSINESSUNITACTIVITIES";
        TABLENAME_ID = "BUSINESSUNITACTIVITIES_ID";
    }

    @Override
    protected long getParentID(PersistentObject po) {
        BusinessUnitActivities child = (BusinessUnitActivities) po;
        // An object with no business unit gives -1 as its parent ID.
        return child.getBusinessUnit() == null ? -1 : child.getBusinessUnit().getID();
    }

    /** Binds the columns after the parent, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, BusinessUnitActivities po, long sysUserID, int index) throws SQLException {
        // Null references are written as SQL NULL, and read turns them back into null through
        // wasNull.
        if (po.getActivity() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getActivity().getID());
        if (po.getInvoicedbyBussinesUnit() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getInvoicedbyBussinesUnit().getID());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // From 3 this returns 7 after the four columns; from 2 it returns 6, which store uses for
        // the ID.
        return index;
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, BusinessUnitActivities po, long sysUserID) throws Exception {
        // A new ID is taken before binding, and it is returned after the insert.
        long id = getTableNextID(Transaction.getConnection(), "BUSINESSUNITACTIVITIES");
        stmt.setLong(1, id);
        stmt.setLong(2, parentID);
        bind(stmt, po, sysUserID, 3);
        stmt.execute();
        return id;
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, BusinessUnitActivities po, long sysUserID) throws Exception {
        stmt.setLong(1, parentID);
        int index = bind(stmt, po, sysUserID, 2);
        stmt.setLong(index, po.getID());
        // No updated row raises an SQLException with vendor code 1403.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    /** Reads a row of SELECT into the object; the parent is set by the caller. */
    private static void read(ResultSet rs, BusinessUnitActivities po) throws SQLException {
        // Starts at 3, skipping the ID (set by the constructor) and BUSINESSUNIT_ID (set by the
        // caller).
        int index = 3;
        { long refID = rs.getLong(index++); po.setActivity(rs.wasNull() ? null : new Activity(refID)); }
        { long refID = rs.getLong(index++); po.setInvoicedbyBussinesUnit(rs.wasNull() ? null : new BusinessUnit(refID)); }
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    /** Reads the row of the object's ID from the database; a missing row is reported as not found. */
    @Override
    public void load(BusinessUnitActivities po) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, po.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", 1403);
            // The parent comes from column 2 here, because read leaves it out.
            po.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
            read(rs, po);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<BusinessUnitActivities> loadAll(long parentID) throws ServerArchipelException {
        // Rows are read without their parent; one shared BusinessUnit reference holding parentID
        // is set on all of them.
        List<BusinessUnitActivities> al = getRows(SELECT + "where BUSINESSUNIT_ID = ? order by BUSINESSUNITACTIVITIES_ID", parentID);
        BusinessUnit parent = new BusinessUnit(parentID);
        for (BusinessUnitActivities po : al)
            po.setBusinessUnit(parent);
        return al;
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<BusinessUnitActivities> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BusinessUnitActivities> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Values bind by position, 1-based, in the order of the placeholders.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                BusinessUnitActivities po = new BusinessUnitActivities(rs.getLong(1));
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

    /** The activity setting of the business unit, or null. */
    public BusinessUnitActivities loadBUA(long activityID, long businessUnitID) throws ServerArchipelException {
        // Bound as activity first, then business unit; only the first matching row is used.
        List<BusinessUnitActivities> al = getRows(SELECT + "where ACTIVITY_ID = ? and BUSINESSUNIT_ID = ?", activityID, businessUnitID);
        if (al.isEmpty())
            return null;
        al.get(0).setBusinessUnit(new BusinessUnit(businessUnitID));
        return al.get(0);
    }

    public boolean existsBUActivityForBUandActivity(long businessUnitID, long activityID) throws ServerArchipelException {
        return loadBUA(activityID, businessUnitID) != null;
    }

    /** Whether the current business unit has the activity of the product's group. */
    public boolean existsBusinessUnitActivityForProduct(long productID) throws ServerArchipelException {
        // The business unit comes from the session's current unit; the subselect finds the
        // activity of the product's group.
        return !getRows(SELECT + "where BUSINESSUNIT_ID = ? and ACTIVITY_ID = (select PG.ACTIVITY_ID from PRODUCT P join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID where P.PRODUCT_ID = ?)",
                getSession().getCurrentBusinessUnit().getID(), productID).isEmpty();
    }

    /** Stores the activity setting of the business unit by its flag ('I' new, 'U' changed, 'D' removed). */
    public void storeBusinessUnitActivities(BusinessUnitActivities po, long businessUnitID) throws ServerArchipelException {
        List<BusinessUnitActivities> list = new ArrayList<>();
        list.add(po);
        // All the work is done by the inherited storeAll with this unit as the parent.
        storeAll(businessUnitID, list);
    }

    public void removeBusinessUnitActivities(long businessUnitID, long id) throws ServerArchipelException {
        // Both IDs must match, so an ID belonging to another business unit deletes nothing.
        DbUtils.update("delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ? and BUSINESSUNITACTIVITIES_ID = ?", businessUnitID, id);
    }

    /** The activities of the business unit. */
    public List<Activity> getAllBusinessUnitActivities(long businessUnitID) throws ServerArchipelException {
        List<Activity> result = new ArrayList<>();
        for (BusinessUnitActivities bua : loadAll(businessUnitID)) {
            // Rows with no activity are skipped, so the list may be shorter than the number of
            // rows.
            if (bua.getActivity() != null) {
                result.add(bua.getActivity());
            }
        }
        return result;
    }
}
