/*
 * Maps DefaultWebGridSettings objects, each a component name with a text value, to
 * DEFAULTWEBGRIDSETTINGS rows. PersistenceDelegate prepares the constructor's SQL and calls
 * create, store and loadInfo. findGridSettingsByPage returns only an ID, looked up by component.
 * getCollection first selects the matching IDs and then loads each object through the inherited
 * load, so every listed object costs one more query.
 */
package obvatia.dal.x;

import obvatia.dal.DbUtils;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.List;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.webX.DefaultWebGridSettings;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate of the default web grid settings (DEFAULTWEBGRIDSETTINGS), one row per grid component. */
@Repository
public class PDDefaultWebGridSettings extends PersistenceDelegate<DefaultWebGridSettings> {

    /**
     * Column order used by the insert, update and load SQL and by bind and loadInfo.
     */
    private static final String FIELDS = "COMPONENT, VALUE, SYSTEMUSER_ID, TIMESTAMP";

    public PDDefaultWebGridSettings() {
        this.CREATE = "insert into DEFAULTWEBGRIDSETTINGS (DEFAULTWEBGRIDSETTINGS_ID, " + FIELDS + ") values (?, ?, ?, ?, ?)";
        this.STORE = "update DEFAULTWEBGRIDSETTINGS set COMPONENT = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
            + " where DEFAULTWEBGRIDSETTINGS_ID = ?";
        this.REMOVE = "delete from DEFAULTWEBGRIDSETTINGS where DEFAULTWEBGRIDSETTINGS_ID = ?";
        this.LOAD = "select " + FIELDS + " from DEFAULTWEBGRIDSETTINGS where DEFAULTWEBGRIDSETTINGS_ID = ?";
    }

    /** The id of the component's default settings, 0 when there are none. */
    public long findGridSettingsByPage(String component) throws ServerArchipelException {
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
                "select DEFAULTWEBGRIDSETTINGS_ID from DEFAULTWEBGRIDSETTINGS where COMPONENT = ?")) {
            stmt.setString(1, component);
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first matching row's ID is returned, and 0 when no row matches.
                return rs.next() ? rs.getLong(1) : 0;
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            // Reached only when the handler returns instead of throwing; the caller then sees 0,
            // just as for a missing component.
            return 0;
        }
    }

    @Override
    public long create(PreparedStatement stmt, DefaultWebGridSettings s, long sysUserID) throws Exception {
        // The ID is taken on the transaction's connection and set on the object only after the
        // insert has run.
        long id = getTableNextID(Transaction.getConnection(), "DEFAULTWEBGRIDSETTINGS");
        stmt.setLong(1, id);
        bind(stmt, 2, s, sysUserID);
        stmt.executeUpdate();
        s.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, DefaultWebGridSettings s, long sysUserID) throws Exception {
        // bind fills parameters 1 to 4 and returns 5, which is the index of the ID in the where
        // clause.
        int index = bind(stmt, 1, s, sysUserID);
        stmt.setLong(index, s.getID());
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    /**
     * Writes the component, the value, the saving user and the current time from index on; for
     * example, index 2 fills 2 to 5 and returns 6.
     */
    private static int bind(PreparedStatement stmt, int index, DefaultWebGridSettings s, long sysUserID) throws SQLException {
        stmt.setString(index++, s.getComponent());
        stmt.setString(index++, s.getValue());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, DefaultWebGridSettings s) throws Exception {
        stmt.setLong(1, s.getID());
        try (ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // LOAD selects FIELDS without the ID, so the columns start at 1.
            s.setComponent(rs.getString(1));
            s.setValue(rs.getString(2));
            s.setSystemUserID(rs.getLong(3));
            s.setTimestamp(rs.getTimestamp(4));
        }
    }

    @Override
    public List<DefaultWebGridSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = getSQLWhere(sc);
        List<DefaultWebGridSettings> list = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Only the IDs are selected here; load fills the other fields below.
            stmt = Transaction.getConnection().prepareStatement("select DEFAULTWEBGRIDSETTINGS_ID from DEFAULTWEBGRIDSETTINGS" + (where == null ? "" : " where " + where) + " order by DEFAULTWEBGRIDSETTINGS_ID");
            if (sc != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                list.add(new DefaultWebGridSettings(rs.getLong(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Both the result set and the statement are closed before the loop below runs its own
            // queries.
            DbUtils.close(rs, stmt);
        }
        // Each object is loaded by ID; if a row is deleted between the two steps, loadInfo throws
        // its 1403 exception for it.
        for (DefaultWebGridSettings po : list) {
            load(po);
        }
        return list;
    }
}
