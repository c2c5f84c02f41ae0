/*
 * Persists per-user search settings in WEBUSERSEARCHSETTINGS, one row per web user, page and
 * property, each holding a value string. The constructor supplies the base class's CREATE, STORE,
 * LOAD and REMOVE statements. create and store bind parameters for those statements through
 * createOrStore, and loadInfo fills an object from LOAD. getCollection,
 * getByWebUserIDPageAndProperty and getSearchSettingsForPage each prepare their own query on the
 * connection from Transaction, closing the result set and statement in finally.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WebUserSearchSettings;
import obvatia.bl.customer.WEBUser;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWebUserSearchSettings extends PersistenceDelegate<WebUserSearchSettings> {

    /**
     * Sizes the getParams list in CREATE, so it must equal the five columns named in that INSERT.
     */
    public static final int NO_OF_COLUMNS = 5;
    public static final String TABLE_NAME = "WEBUSERSEARCHSETTINGS";

    @Override
    public List<WebUserSearchSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<WebUserSearchSettings> al = new ArrayList<WebUserSearchSettings>();

        try {
            // 0=0 keeps the statement valid when the filter is absent and lets it be appended with
            // " AND " when present.
            String sqlStatement = "SELECT WEBUSERSEARCHSETTINGS_ID, WEBUSER_ID, PAGE, PROPERTY, VALUE FROM WEBUSERSEARCHSETTINGS WHERE 0=0 ";
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            WebUserSearchSettings webUserSearchSettings = null;
            int index = 1;
            while (rs.next()) {
                // Reset per row so every object starts reading at column 1; left alone, the second
                // row would begin at column 6.
                index = 1;
                webUserSearchSettings = new WebUserSearchSettings();
                webUserSearchSettings.setID(rs.getLong(index++));
                webUserSearchSettings.setWebUser(new WEBUser(rs.getLong(index++)));
                // Only getCollection passes each web user to genericLoadInfo; the other finders
                // leave the WEBUser built from the ID alone.
                genericLoadInfo(webUserSearchSettings.getWebUser());
                webUserSearchSettings.setPage(rs.getString(index++));
                webUserSearchSettings.setProperty(rs.getString(index++));
                webUserSearchSettings.setValue(rs.getString(index++));
                al.add(webUserSearchSettings);
            }
        } catch (Exception e) {
            // If the handler returns, the caller receives the rows read before the failure rather
            // than an exception.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;

    }

    public WebUserSearchSettings getByWebUserIDPageAndProperty(long webUserID, String page, String property) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "SELECT WUSS.WEBUSERSEARCHSETTINGS_ID, WUSS.WEBUSER_ID, WUSS.PAGE, WUSS.PROPERTY ,WUSS.VALUE\n"
                + "  FROM WEBUSERSEARCHSETTINGS WUSS\n"
                + " WHERE WUSS.WEBUSER_ID = ?\n"
                + "   AND WUSS.PAGE = ?\n"
                + "   AND WUSS.PROPERTY = ?";
        try {

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, webUserID);
            stmt.setString(2, page);
            stmt.setString(3, property);

            rs = stmt.executeQuery();

            int index = 1;

            // Filtering on web user, page and property returns the first matching row; the method
            // returns null when none matches or after a handled failure.
            if (rs.next()) {
                WebUserSearchSettings wuss = new WebUserSearchSettings();
                wuss.setID(rs.getLong(index++));
                wuss.setWebUser(new WEBUser(rs.getLong(index++)));
                wuss.setPage(rs.getString(index++));
                wuss.setProperty(rs.getString(index++));
                wuss.setValue(rs.getString(index++));

                return wuss;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;

    }

    public ArrayList<WebUserSearchSettings> getSearchSettingsForPage(long webUserID, String page) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WebUserSearchSettings> webUserSearchSettings = new ArrayList<WebUserSearchSettings>();

        String sqlStatement = "SELECT WUSS.WEBUSERSEARCHSETTINGS_ID, WUSS.WEBUSER_ID, WUSS.PAGE, WUSS.PROPERTY ,WUSS.VALUE\n"
                + "  FROM WEBUSERSEARCHSETTINGS WUSS\n"
                + " WHERE WUSS.WEBUSER_ID = ?\n"
                + "   AND WUSS.PAGE = ?\n";
        try {

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, webUserID);
            stmt.setString(2, page);

            rs = stmt.executeQuery();

            int index = 1;

            // All properties of one user's page are collected; the list is empty when no row
            // matches and is never null.
            while (rs.next()) {
                index = 1;
                WebUserSearchSettings wuss = new WebUserSearchSettings();
                wuss.setID(rs.getLong(index++));
                wuss.setWebUser(new WEBUser(rs.getLong(index++)));
                wuss.setPage(rs.getString(index++));
                wuss.setProperty(rs.getString(index++));
                wuss.setValue(rs.getString(index++));
                webUserSearchSettings.add(wuss);

            }

        } catch (Exception e) {
            // On a handled failure, the settings read so far are returned, and the finally block
            // still closes the resources.
            ExceptionHandlerServer.handle(e);
            return webUserSearchSettings;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return webUserSearchSettings;
    }

    public PDWebUserSearchSettings() {
        // Column order here is ID, web user, page, property, value, which createOrStore follows
        // when binding for create.
        CREATE = "INSERT INTO WEBUSERSEARCHSETTINGS (webusersearchsettings_id, webuser_Id, page, property, value) VALUES (" + getParams(NO_OF_COLUMNS) + ")";

        // The ID is the fifth and last placeholder, so store binds the four data values first and
        // the ID after them.
        STORE = "UPDATE WEBUSERSEARCHSETTINGS SET WEBUSER_ID = ?, PAGE = ?, PROPERTY = ?, VALUE = ?\n"
                + "WHERE WEBUSERSEARCHSETTINGS_ID = ?";

        LOAD = "SELECT WEBUSERSEARCHSETTINGS_ID, WEBUSER_ID, PAGE, PROPERTY, VALUE FROM WEBUSERSEARCHSETTINGS WHERE WEBUSERSEARCHSETTINGS_ID = ?";

        REMOVE = "DELETE FROM WEBUSERSEARCHSETTINGS WHERE webusersearchsettings_id = ?";

    }

    /**
     * Creates web user search settings.
     */
    @Override
    public long create(PreparedStatement stmt, WebUserSearchSettings po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, true);
    }

    /**
     * Updates information about web user search settings.
     */
    @Override
    public void store(PreparedStatement stmt, WebUserSearchSettings po, long sysUserID) throws Exception {
        createOrStore(stmt, po, false);
    }

    private long createOrStore(PreparedStatement stmt, PersistentObject po, boolean createOperation) throws Exception {

        long id = 0;
        int index = 1;
        WebUserSearchSettings wuss = (WebUserSearchSettings) po;

        if (createOperation) {

            // The ID comes from getTableNextID for this table and is set on po before the insert
            // runs.
            id = getTableNextID(Transaction.getConnection(), TABLE_NAME);

            stmt.setLong(index++, id);

            po.setID(id);

        }

        // Bind trace: on create, 1=ID, 2=web user, 3=page, 4=property, 5=value; on store, 1=web
        // user through 4=value, then 5=ID.
        stmt.setLong(index++, wuss.getWebUser().getID());
        stmt.setString(index++, wuss.getPage());
        stmt.setString(index++, wuss.getProperty());
        stmt.setString(index++, wuss.getValue());

        if (!createOperation) {
            stmt.setLong(index++, wuss.getID());
        }

        int rows = stmt.executeUpdate();
        // An update that matches no row throws code 1403; inserts are not checked this way.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        return id;

    }

    /**
     * Loads info about web user search settings.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, WebUserSearchSettings po) throws Exception {

        WebUserSearchSettings wuss = po;

        // stmt must be the LOAD query, whose only placeholder is the ID.
        stmt.setLong(1, wuss.getID());

        ResultSet rs = null;

        try {
            rs = stmt.executeQuery();

            if (!rs.next()) {
                // No row for the ID raises an SQLException with code 1403 instead of returning a
                // half-filled object.
                throw new SQLException("", "", 1403);
            }

            wuss.setID(rs.getLong(1));
            wuss.setWebUser(new WEBUser(rs.getLong(2)));
            wuss.setPage(rs.getString(3));
            wuss.setProperty(rs.getString(4));
            wuss.setValue(rs.getString(5));
        } finally {
            DbUtils.close(rs);
        }

    }

    /**
     * Loads info about web user search settings dependences.
     */
    @Override
    public void loadDetails(WebUserSearchSettings po) throws ServerArchipelException {

        WebUserSearchSettings wuss = po;

        final WEBUser wu = wuss.getWebUser();
        // The web user set by loadInfo carries only its ID until genericLoadInfo is called on it
        // here.
        genericLoadInfo(wu);

    }

}
