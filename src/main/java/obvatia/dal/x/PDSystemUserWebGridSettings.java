/*
 * Maps SystemUserWebGridSettings objects, each a component name with a text value per user, to
 * SYSTEMUSERWEBGRIDSETTINGS rows. SYSTEMUSER_ID holds the owner of the settings, taken from the
 * object, not the user passed to create or store. insertGridSettingsFromDefaultForSysUser copies a
 * default value from DEFAULTWEBGRIDSETTINGS into a new row. updateGridSettingsForAllUsers
 * overwrites one component's value for every user who has a row. Both run on the transaction's
 * connection, and lookups go through getCollection, whose where clause takes its column names from
 * getDBColumnByProperty.
 */
package obvatia.dal.x;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate of the web grid settings of the system users (SYSTEMUSERWEBGRIDSETTINGS),
 * one row per user and grid component; new rows start from the defaults (DEFAULTWEBGRIDSETTINGS).
 */
@Repository
public class PDSystemUserWebGridSettings extends PersistenceDelegate<SystemUserWebGridSettings> {

    /**
     * Column order shared by the SQL strings, bind and read.
     */
    private static final String FIELDS = "COMPONENT, VALUE, SYSTEMUSER_ID, TIMESTAMP";

    public PDSystemUserWebGridSettings() {
        this.CREATE = "insert into SYSTEMUSERWEBGRIDSETTINGS (SYSTEMUSERWEBGRIDSETTINGS_ID, " + FIELDS + ") values (?, ?, ?, ?, ?)";
        this.STORE = "update SYSTEMUSERWEBGRIDSETTINGS set COMPONENT = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
            + " where SYSTEMUSERWEBGRIDSETTINGS_ID = ?";
        this.REMOVE = "delete from SYSTEMUSERWEBGRIDSETTINGS where SYSTEMUSERWEBGRIDSETTINGS_ID = ?";
        this.LOAD = "select " + FIELDS + " from SYSTEMUSERWEBGRIDSETTINGS where SYSTEMUSERWEBGRIDSETTINGS_ID = ?";
    }

    /** The settings of the user for the component, or null. */
    public SystemUserWebGridSettings findGridSettingsBySystemUserAndPage(long systemUserID, String component) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // getDBColumnByProperty turns "systemUserID" into SYSTEMUSER_ID and "component" into
        // COMPONENT.
        sc.addEqualCondition("systemUserID", systemUserID);
        sc.addEqualCondition("component", component);
        List<SystemUserWebGridSettings> list = getCollection(sc);
        // If the user has several rows for the component, the first row of the unordered query is
        // returned.
        return list.isEmpty() ? null : list.get(0);
    }

    /** Gives the user the default settings of the component, when there are any. */
    public void insertGridSettingsFromDefaultForSysUser(long systemUserID, String component) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        // When no default exists, nothing is inserted; when several exist, only the first row's
        // value is copied.
        try (PreparedStatement stmt = con.prepareStatement("select VALUE from DEFAULTWEBGRIDSETTINGS where COMPONENT = ?")) {
            stmt.setString(1, component);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    SystemUserWebGridSettings s = new SystemUserWebGridSettings();
                    s.setComponent(component);
                    s.setValue(rs.getString(1));
                    s.setSystemUserID(systemUserID);
                    // The inherited create reaches create(stmt, ...) below; the new row is owned
                    // by systemUserID, and the object gets the new ID.
                    create(s);
                }
            }
        } catch (SQLException ex) {
            // When the handler returns instead of throwing, the method ends without having
            // inserted a row.
            ExceptionHandlerServer.handle(ex);
        }
    }

    /** Sets the settings of the component for every user that has them. */
    public void updateGridSettingsForAllUsers(String component, String value) throws ServerArchipelException {
        // Only VALUE and TIMESTAMP change, so each row keeps its owner; users without a row for
        // the component still have none afterwards, and zero updated rows is not an error here,
        // unlike in store.
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
                "update SYSTEMUSERWEBGRIDSETTINGS set VALUE = ?, TIMESTAMP = ? where COMPONENT = ?")) {
            stmt.setString(1, value);
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setString(3, component);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    @Override
    public long create(PreparedStatement stmt, SystemUserWebGridSettings s, long sysUserID) throws Exception {
        // The ID comes from the table's next-ID counter and is set on the object before binding.
        s.setID(getTableNextID("SYSTEMUSERWEBGRIDSETTINGS"));
        stmt.setLong(1, s.getID());
        // Parameter 1 is the ID, so bind fills 2 to 5.
        bind(stmt, 2, s);
        stmt.executeUpdate();
        return s.getID();
    }

    @Override
    public void store(PreparedStatement stmt, SystemUserWebGridSettings s, long sysUserID) throws Exception {
        // bind fills parameters 1 to 4 and returns 5, which is the index of the ID in the where
        // clause.
        stmt.setLong(bind(stmt, 1, s), s.getID());
        // No updated row means no row has this ID, reported with vendor code 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    /** The owner of the settings is their system user, not the user who saves them. */
    private static int bind(PreparedStatement stmt, int idx, SystemUserWebGridSettings s) throws SQLException {
        stmt.setString(idx++, s.getComponent());
        stmt.setString(idx++, s.getValue());
        stmt.setLong(idx++, s.getSystemUserID());
        // The timestamp is always the current time at save.
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        return idx;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, SystemUserWebGridSettings s) throws Exception {
        stmt.setLong(1, s.getID());
        try (ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, 1, s);
        }
    }

    /**
     * Reads the four FIELDS from column idx on, in the same order bind writes them.
     */
    private static void read(ResultSet rs, int idx, SystemUserWebGridSettings s) throws SQLException {
        s.setComponent(rs.getString(idx++));
        s.setValue(rs.getString(idx++));
        s.setSystemUserID(rs.getLong(idx++));
        s.setTimestamp(rs.getTimestamp(idx));
    }

    @Override
    public List<SystemUserWebGridSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        List<SystemUserWebGridSettings> list = new ArrayList<>();
        // A null where clause means no conditions, so the whole table is read and nothing is
        // bound.
        String where = getSQLWhere(sc);
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select SYSTEMUSERWEBGRIDSETTINGS_ID, " + FIELDS
                + " from SYSTEMUSERWEBGRIDSETTINGS" + (where == null ? "" : " where " + where))) {
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Column 1 is the ID, so read starts at column 2.
                    SystemUserWebGridSettings s = new SystemUserWebGridSettings(rs.getLong(1));
                    read(rs, 2, s);
                    list.add(s);
                }
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return list;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Any other property is used as its own column name in upper case; for example,
        // "component" gives COMPONENT and "value" gives VALUE. A null property throws a
        // NullPointerException from toUpperCase.
        return "systemUserID".equals(property) ? "SYSTEMUSER_ID" : property.toUpperCase();
    }
}
