/*
 * Reads and writes per-user grid settings rows (web user ID, page and a value string) in
 * WEBUSERGRIDSETTINGS for the generic persistence base class. The constructor fills the base
 * class's CREATE, STORE, LOAD and REMOVE statements. The base class prepares those statements and
 * passes them to create, store and loadInfo, which bind parameters in the same column order.
 * getCollection and getByWebUserIDAndPage build and run their own queries on the connection from
 * Transaction. Both create and store go through createOrStore, which differs only in where the row
 * ID is bound.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WebUserGridSettings;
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
public class PDWebUserGridSettings extends PersistenceDelegate<WebUserGridSettings> {

    /**
     * Passed to getParams when building CREATE, so it must match the four columns listed in that
     * INSERT; adding a column means changing both.
     */
    public static final int NO_OF_COLUMNS = 4;
    public static final String TABLE_NAME = "WEBUSERGRIDSETTINGS";

    @Override
    public List<WebUserGridSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<WebUserGridSettings> al = new ArrayList<WebUserGridSettings>();

        try {
            // The always-true 0=0 lets an optional filter be appended with a plain " AND " without
            // checking whether a WHERE clause already exists.
            String sqlStatement = "SELECT WEBUSERGRIDSETTINGS_ID, WEBUSER_ID, PAGE, VALUE FROM WEBUSERGRIDSETTINGS WHERE 0=0 ";
            String sqlWhere = getSQLWhere(sc);

            // A null from getSQLWhere means no filter, and every row of the table is read.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            WebUserGridSettings webUserGridSettings = null;
            int index = 1;
            while (rs.next()) {
                // Reset per row so each object starts reading at column 1; without it the second
                // row would start at column 5.
                index = 1;
                webUserGridSettings = new WebUserGridSettings();
                webUserGridSettings.setID(rs.getLong(index++));
                webUserGridSettings.setWebUser(new WEBUser(rs.getLong(index++)));
                // Each web user is passed to genericLoadInfo here, while getByWebUserIDAndPage and
                // loadInfo skip this call and leave only the ID set through the constructor.
                genericLoadInfo(webUserGridSettings.getWebUser());
                webUserGridSettings.setPage(rs.getString(index++));
                webUserGridSettings.setValue(rs.getString(index++));
                al.add(webUserGridSettings);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the caller gets the rows collected
            // before the failure, and the finally block still closes the result set and statement.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;

    }

    /**
     * Loads info about web user grid settings.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, WebUserGridSettings po) throws Exception {
        WebUserGridSettings wugs = po;

        // Only parameter 1 is bound, so stmt must be the LOAD query with the ID as its single
        // placeholder.
        stmt.setLong(1, wugs.getID());

        ResultSet rs = null;

        try {
            rs = stmt.executeQuery();

            if (!rs.next()) {
                // An empty result becomes an SQLException with vendor code 1403, so a missing ID
                // surfaces as an error instead of leaving po unchanged.
                throw new SQLException("", "", 1403);
            }

            wugs.setID(rs.getLong(1));
            wugs.setWebUser(new WEBUser(rs.getLong(2)));
            wugs.setPage(rs.getString(3));
            wugs.setValue(rs.getString(4));
        } finally {
            DbUtils.close(rs);
        }

    }

    /**
     * Loads info about web user grid settings dependences.
     */
    @Override
    public void loadDetails(WebUserGridSettings po) throws ServerArchipelException {
        WebUserGridSettings wugs = po;

        final WEBUser wu = wugs.getWebUser();
        genericLoadInfo(wu);
    }

    public PDWebUserGridSettings() {

        // The parameter order of CREATE and STORE fixes the bind order used in createOrStore: the
        // ID is the first value in the INSERT and the last placeholder in the UPDATE.
        CREATE = "INSERT INTO WEBUSERGRIDSETTINGS (WEBUSERGRIDSETTINGS_ID, WEBUSER_ID, PAGE, VALUE) VALUES (" + getParams(NO_OF_COLUMNS) + ")";

        STORE = "UPDATE WEBUSERGRIDSETTINGS"
                + "    SET WEBUSER_ID = ?, PAGE = ?, VALUE = ? "
                + " WHERE WEBUSERGRIDSETTINGS_ID = ?";

        LOAD = "SELECT WEBUSERGRIDSETTINGS_ID, WEBUSER_ID, PAGE, VALUE"
                + " FROM WEBUSERGRIDSETTINGS WHERE WEBUSERGRIDSETTINGS_ID = ?";

        REMOVE = "DELETE FROM WEBUSERGRIDSETTINGS WHERE WEBUSERGRIDSETTINGS_ID = ?";

    }

    public WebUserGridSettings getByWebUserIDAndPage(long webUserID, String page) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "SELECT WUGS.WEBUSERGRIDSETTINGS_ID, WUGS.WEBUSER_ID, WUGS.PAGE, WUGS.VALUE\n"
                + "  FROM WEBUSERGRIDSETTINGS WUGS\n"
                + " WHERE WUGS.WEBUSER_ID = ?\n"
                + "   AND WUGS.PAGE = ?";
        try {

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, webUserID);
            stmt.setString(2, page);

            rs = stmt.executeQuery();

            int index = 1;

            // Only the first matching row is used; the method returns null when nothing matches or
            // after a handled failure.
            if (rs.next()) {
                WebUserGridSettings wugs = new WebUserGridSettings();
                wugs.setID(rs.getLong(index++));
                wugs.setWebUser(new WEBUser(rs.getLong(index++)));
                wugs.setPage(rs.getString(index++));
                wugs.setValue(rs.getString(index++));

                return wugs;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;

    }

    /**
     * Creates web user grid settings.
     */
    @Override
    public long create(PreparedStatement stmt, WebUserGridSettings po, long sysUserID) throws Exception {
        // sysUserID is not used here or in store.
        return createOrStore(stmt, po, true);
    }

    /**
     * Updates information about web user grid settings.
     */
    @Override
    public void store(PreparedStatement stmt, WebUserGridSettings po, long sysUserID) throws Exception {
        createOrStore(stmt, po, false);
    }

    /**
     * Stores or creates web user grid settings information.
     *
     * @param stmt the statement
     * @param po the persistence object
     * @param createOperation true to insert a new record, false to update the existing one
     * @return the new ID when creating, otherwise 0
     * @throws Exception if the statement fails or no record was updated
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        WebUserGridSettings wugs = (WebUserGridSettings) po;

        if (createOperation) {

            // The new ID is written into po before the insert runs, so po keeps that ID even if
            // executeUpdate fails.
            id = getTableNextID(Transaction.getConnection(), TABLE_NAME);

            stmt.setLong(index++, id);

            po.setID(id);

        }

        // Bind trace: on create, 1=ID, 2=web user, 3=page, 4=value; on store, 1=web user, 2=page,
        // 3=value, 4=ID for the WHERE.
        stmt.setLong(index++, (wugs.getWebUser().getID()));
        stmt.setString(index++, (wugs.getPage()));
        stmt.setString(index++, (wugs.getValue()));

        if (!createOperation) {
            stmt.setLong(index++, wugs.getID());
        }

        int rows = stmt.executeUpdate();
        // Only updates are checked; an update that matches no row raises code 1403, the same as a
        // failed load.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        // This is the new ID on create and 0 on store.
        return id;

    }

}
