/*
 * Maps Machine objects to MACHINE rows, storing the plant and machine type as ID columns that may
 * be null. One bind method serves both create and store, and one read method serves loadInfo,
 * getCollection and getRows, so the column order in SELECT, CREATE and STORE must match theirs.
 * Lists come either from selection criteria or from getRows with positional values, as for the
 * machines of one plant.
 */
package obvatia.dal.product;

import obvatia.bl.plant.Plant;
import obvatia.bl.product.Machine;
import obvatia.bl.product.MachineType;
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
 * Persistence delegate for MACHINE rows: the machines of a plant.
 */
@Repository
public class PDMachine extends PersistenceDelegate<Machine> {

    /**
     * The ID comes first, so read starts at column 2; the trailing space lets the where clause
     * follow.
     */
    private static final String SELECT = "select MACHINE_ID, PLANT_ID, CODE, DESCRIPTION, MACHINETYPE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from MACHINE ";

    public PDMachine() {
        CREATE = "insert into MACHINE (MACHINE_ID, PLANT_ID, CODE, DESCRIPTION, MACHINETYPE_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
        STORE = "update MACHINE set PLANT_ID = ?, CODE = ?, DESCRIPTION = ?, MACHINETYPE_ID = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MACHINE_ID = ?";
        LOAD = SELECT + "where MACHINE_ID = ?";
        REMOVE = "delete from MACHINE where MACHINE_ID = ?";
        TABLENAME = "MACHINE";
        TABLENAME_ID = "MACHINE_ID";
    }

    /** Binds the columns after the ID, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, Machine po, long sysUserID, int index) throws SQLException {
        // A missing plant or machine type is written as a NULL NUMERIC instead of an ID.
        if (po.getPlant() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getPlant().getID());
        stmt.setString(index++, po.getCode());
        stmt.setString(index++, po.getDescription());
        if (po.getMachinetype() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getMachinetype().getID());
        // Active is stored as 'Y' or 'N'.
        stmt.setString(index++, po.isActive() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    public long create(PreparedStatement stmt, Machine po, long sysUserID) throws Exception {
        // The ID is bound at 1 and the rest at 2 to 8; po's ID is not set here, so the caller must
        // use the return value.
        long id = getTableNextID(Transaction.getConnection(), "MACHINE");
        stmt.setLong(1, id);
        bind(stmt, po, sysUserID, 2);
        stmt.execute();
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Machine po, long sysUserID) throws Exception {
        // bind returns 8 after the seven columns, so the ID lands on the last placeholder, in the
        // where clause.
        int index = bind(stmt, po, sysUserID, 1);
        stmt.setLong(index, po.getID());
        // When no row matches, an SQLException with vendor code 1403 is thrown.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Machine po) throws Exception {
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
    private static void read(ResultSet rs, Machine po) throws SQLException {
        // Column 1 is the ID. getLong returns 0 for NULL, so wasNull after each reference read
        // tells a missing plant or machine type apart from ID 0; a present one becomes an object
        // carrying only its ID.
        int index = 2;
        { long refID = rs.getLong(index++); po.setPlant(rs.wasNull() ? null : new Plant(refID)); }
        po.setCode(rs.getString(index++));
        po.setDescription(rs.getString(index++));
        { long refID = rs.getLong(index++); po.setMachinetype(rs.wasNull() ? null : new MachineType(refID)); }
        // Any value other than 'Y', null included, reads as inactive.
        po.setActive("Y".equals(rs.getString(index++)));
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    @Override
    public List<Machine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = getSQLWhere(sc);
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Machine> al = new ArrayList<>();
        try {
            // "0=0" lets the criteria join with "and"; without criteria, every machine is returned
            // in ID order.
            stmt = con.prepareStatement(SELECT + "where 0=0 " + (sqlWhere != null ? "and " + sqlWhere : "") + " order by MACHINE_ID");
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Machine po = new Machine(rs.getLong(1));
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
    private List<Machine> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Machine> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Values bind in order from placeholder 1, so their count and order must match the
            // placeholders.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Machine po = new Machine(rs.getLong(1));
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

    /** The machines of the plant, by code. */
    public List<Machine> getAllMachinesForPlant(long plantID) throws ServerArchipelException {
        // Results are ordered by code; a plant with no machines gives an empty list.
        return getRows(SELECT + "where PLANT_ID = ? order by CODE", plantID);
    }
}
