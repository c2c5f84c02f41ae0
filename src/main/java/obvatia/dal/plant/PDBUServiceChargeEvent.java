/*
 * Reads and writes BUSERVICECHARGEEVENT rows, each linking a business unit and a service charge
 * event to a special charge. The constructor sets the SQL the base class passes to create, store
 * and loadInfo. bind and read map the three references and the audit columns in SELECT's order
 * after the ID. getCollection and getRows both build objects from SELECT rows, the first binding
 * criteria and the second positional values. Lookups, deletion and a save-or-update loop work per
 * business unit and event pair.
 */
package obvatia.dal.plant;

import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.plant.BUServiceChargeEvent;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.ServiceChargeEvent;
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
 * Persistence delegate for the service charge settings of business units (BUSERVICECHARGEEVENT).
 */
@Repository
public class PDBUServiceChargeEvent extends PersistenceDelegate<BUServiceChargeEvent> {

    /**
     * The trailing space lets callers append a where clause directly. The column order, with the
     * ID first, is the one read and getRows rely on.
     */
    private static final String SELECT = "select BUSERVICECHARGEEVENT_ID, BUSINESSUNIT_ID, SERVICECHARGEEVENT_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP from BUSERVICECHARGEEVENT ";

    public PDBUServiceChargeEvent() {
        // The ID is the first placeholder, so create binds it at 1 and the rest from 2. In STORE
        // the ID is last, at the index bind returns.
        CREATE = "insert into BUSERVICECHARGEEVENT (BUSERVICECHARGEEVENT_ID, BUSINESSUNIT_ID, SERVICECHARGEEVENT_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
        STORE = "update BUSERVICECHARGEEVENT set BUSINESSUNIT_ID = ?, SERVICECHARGEEVENT_ID = ?, SPECIALCHARGE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BUSERVICECHARGEEVENT_ID = ?";
        LOAD = SELECT + "where BUSERVICECHARGEEVENT_ID = ?";
        REMOVE = "delete from BUSERVICECHARGEEVENT where BUSERVICECHARGEEVENT_ID = ?";
        TABLENAME = "BUSERVICECHARGEEVENT";
        TABLENAME_ID = "BUSERVICECHARGEEVENT_ID";
    }

    /** Binds the columns after the ID, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, BUServiceChargeEvent po, long sysUserID, int index) throws SQLException {
        // A null reference is bound as SQL NULL of type NUMERIC, otherwise as the referenced
        // object's ID; the same holds for the next two references.
        if (po.getBusinessUnit() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getBusinessUnit().getID());
        if (po.getServiceChargeEvent() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getServiceChargeEvent().getID());
        if (po.getSpecialCharge() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getSpecialCharge().getID());
        stmt.setLong(index++, sysUserID);
        // The audit columns always take the caller's user and the current time.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // From 2 it returns 7; from 1 it returns 6, the position of the ID in STORE.
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, BUServiceChargeEvent po, long sysUserID) throws Exception {
        // The new ID is returned but not set on po here; saveOrUpdateBUServiceCharge assigns the
        // value create returns.
        long id = getTableNextID(Transaction.getConnection(), "BUSERVICECHARGEEVENT");
        stmt.setLong(1, id);
        bind(stmt, po, sysUserID, 2);
        stmt.execute();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, BUServiceChargeEvent po, long sysUserID) throws Exception {
        int index = bind(stmt, po, sysUserID, 1);
        stmt.setLong(index, po.getID());
        // Zero updated rows means no row has the ID; this is raised as an SQLException with vendor
        // code 1403.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, BUServiceChargeEvent po) throws Exception {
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
    private static void read(ResultSet rs, BUServiceChargeEvent po) throws SQLException {
        // Column 1, the ID, is read by the caller. Each reference is rebuilt from its ID, and
        // wasNull turns SQL NULL into a null reference rather than an object with ID 0, which
        // getLong would give.
        int index = 2;
        { long refID = rs.getLong(index++); po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(refID)); }
        { long refID = rs.getLong(index++); po.setServiceChargeEvent(rs.wasNull() ? null : new ServiceChargeEvent(refID)); }
        { long refID = rs.getLong(index++); po.setSpecialCharge(rs.wasNull() ? null : new SpecialCharge(refID)); }
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    @Override
    public List<BUServiceChargeEvent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = getSQLWhere(sc);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BUServiceChargeEvent> al = new ArrayList<>();
        try {
            // The constant condition 0=0 lets the criteria be joined with and whether or not there
            // are any; with none, the query lists all rows ordered by ID.
            stmt = con.prepareStatement(SELECT + "where 0=0 " + (sqlWhere != null ? "and " + sqlWhere : "") + " order by BUSERVICECHARGEEVENT_ID");
            // Criteria are bound only when they produced a where clause.
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                BUServiceChargeEvent po = new BUServiceChargeEvent(rs.getLong(1));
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

    /** The rows of the select (SELECT columns first), read in full. */
    private List<BUServiceChargeEvent> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BUServiceChargeEvent> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Values are bound in order from index 1 with setObject, so they must match the
            // statement's placeholders.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                BUServiceChargeEvent po = new BUServiceChargeEvent(rs.getLong(1));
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

    /** The setting of the business unit for the service charge event, or null. */
    public BUServiceChargeEvent getBUServiceCharge(long businessUnitID, long serviceChargeEventID) throws ServerArchipelException {
        // The query has no order by, so if several rows share the pair, which one comes first is
        // up to the database.
        List<BUServiceChargeEvent> al = getRows(SELECT + "where BUSINESSUNIT_ID = ? and SERVICECHARGEEVENT_ID = ?", businessUnitID, serviceChargeEventID);
        return al.isEmpty() ? null : al.get(0);
    }

    /**
     * Deletes every row for the business unit and service charge event pair through removeRecords,
     * which gets the column names and their values in matching order.
     */
    public void deteleBUServiceChargeEvent(long businessUnitID, long serviceChargeEventID) throws ServerArchipelException {
        ArrayList<String> columns = new ArrayList<>(List.of("BUSINESSUNIT_ID", "SERVICECHARGEEVENT_ID"));
        ArrayList<Object> values = new ArrayList<>(List.of(businessUnitID, serviceChargeEventID));
        removeRecords("BUSERVICECHARGEEVENT", columns, values);
    }

    /** Stores the settings: a new one (ID not above 0) is created, a known one updated. */
    public void saveOrUpdateBUServiceCharge(List<BUServiceChargeEvent> buServiceChargeEvents) throws ServerArchipelException {
        for (BUServiceChargeEvent buServiceChargeEvent : buServiceChargeEvents) {
            // An ID above 0 means a stored row, which is updated; an ID of 0 or below is created
            // and gets the returned ID. For example, a list with IDs 0 and 12 inserts the first
            // and updates row 12.
            if (buServiceChargeEvent.getID() > 0)
                store(buServiceChargeEvent);
            else
                buServiceChargeEvent.setID(create(buServiceChargeEvent));
        }
    }
}
