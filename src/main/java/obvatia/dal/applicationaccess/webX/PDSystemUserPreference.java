/*
 * Reads and writes the web client preferences kept per system user in SYSTEMUSERPREFERENCE, each a
 * code and a value with its owner and time stamp. FIELDS fixes the column order that the
 * statements, bind and read all share. create binds from marker 2 after the ID, and store binds
 * from 1 with the ID last. The queries read from column 2 after the ID, except LOAD, which selects
 * no ID and is read from 1. getSystemUserPreferences gives one user's preferences keyed by code,
 * and getCollection filters them by selection criteria.
 */
package obvatia.dal.applicationaccess.webX;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** Persistence delegate of the web client preferences of the system users (SYSTEMUSERPREFERENCE). */
@Repository
public class PDSystemUserPreference extends PersistenceDelegate<SystemUserPreference> {

    /**
     * Changing this list changes CREATE, LOAD and both queries at once, and bind and read must
     * then follow the new order.
     */
    private static final String FIELDS = "CODE, VALUE, SYSTEMUSER_ID, TIMESTAMP";

    public PDSystemUserPreference() {
        this.CREATE = "insert into SYSTEMUSERPREFERENCE (SYSTEMUSERPREFERENCE_ID, " + FIELDS + ") values (?, ?, ?, ?, ?)";
        this.STORE = "update SYSTEMUSERPREFERENCE set CODE = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SYSTEMUSERPREFERENCE_ID = ?";
        this.REMOVE = "delete from SYSTEMUSERPREFERENCE where SYSTEMUSERPREFERENCE_ID = ?";
        this.LOAD = "select " + FIELDS + " from SYSTEMUSERPREFERENCE where SYSTEMUSERPREFERENCE_ID = ?";
    }

    /** The preferences of the system user by code. */
    public static Map<String, SystemUserPreference> getSystemUserPreferences(long sysUserID) throws ServerArchipelException {
        // The map is keyed by code, so if two of the user's rows share a code, the one read later
        // replaces the earlier. A user with no rows gets an empty map.
        Map<String, SystemUserPreference> preferences = new HashMap<>();
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
                "select SYSTEMUSERPREFERENCE_ID, " + FIELDS + " from SYSTEMUSERPREFERENCE where SYSTEMUSER_ID = ?")) {
            stmt.setLong(1, sysUserID);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    SystemUserPreference p = new SystemUserPreference(rs.getLong(1));
                    read(rs, 2, p);
                    preferences.put(p.getCode(), p);
                }
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return preferences;
    }

    @Override
    public long create(PreparedStatement stmt, SystemUserPreference p, long sysUserID) throws Exception {
        // A new ID is always taken from getTableNextID, whatever ID the object held, and is set on
        // the object before binding.
        p.setID(getTableNextID("SYSTEMUSERPREFERENCE"));
        stmt.setLong(1, p.getID());
        bind(stmt, 2, p);
        stmt.executeUpdate();
        return p.getID();
    }

    @Override
    public void store(PreparedStatement stmt, SystemUserPreference p, long sysUserID) throws Exception {
        // bind fills markers 1 to 4 and returns 5, which is the where clause's ID marker. An
        // update that matches no row throws.
        stmt.setLong(bind(stmt, 1, p), p.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    /** The owner of a preference is its system user, not the user who saves it. */
    private static int bind(PreparedStatement stmt, int idx, SystemUserPreference p) throws SQLException {
        stmt.setString(idx++, p.getCode());
        stmt.setString(idx++, p.getValue());
        stmt.setLong(idx++, p.getSystemUserID());
        // The stamp is the current time at binding; it is written to the row but not set on the
        // object.
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        // Returns the index after the last marker filled, which is idx + 4.
        return idx;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SystemUserPreference p) throws Exception {
        stmt.setLong(1, p.getID());
        try (ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // LOAD selects no ID, so the fields start at column 1.
            read(rs, 1, p);
        }
    }

    /**
     * Callers pass the start column: 2 after an ID column, 1 without. The four columns are read in
     * FIELDS order.
     */
    private static void read(ResultSet rs, int idx, SystemUserPreference p) throws SQLException {
        p.setCode(rs.getString(idx++));
        p.setValue(rs.getString(idx++));
        p.setSystemUserID(rs.getLong(idx++));
        p.setTimestamp(rs.getTimestamp(idx));
    }

    @Override
    public List<SystemUserPreference> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        List<SystemUserPreference> list = new ArrayList<>();
        // A null where clause means no filter: the statement gets no where and nothing is bound.
        String where = getSQLWhere(sc);
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select SYSTEMUSERPREFERENCE_ID, " + FIELDS
                + " from SYSTEMUSERPREFERENCE" + (where == null ? "" : " where " + where))) {
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    SystemUserPreference p = new SystemUserPreference(rs.getLong(1));
                    read(rs, 2, p);
                    list.add(p);
                }
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return list;
    }
}
