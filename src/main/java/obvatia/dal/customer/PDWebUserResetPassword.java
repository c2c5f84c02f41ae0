/*
 * Persists password-reset records in WEBUSERRESETPASSWORD, keyed by the web user ID. The
 * constructor fills the inherited CRUD templates plus a row-locking SELECT, create and store share
 * one binder, and loadInfo reads the token, system user and timestamp back. getCollection joins to
 * WEBUSER so criteria can filter on the reset row or on the user's login name, through the aliases
 * returned by getDBColumnByProperty. removeSilently deletes a user's row without failing when none
 * exists.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.WEBUser;
import obvatia.bl.customer.WebUserResetPassword;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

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
public class PDWebUserResetPassword extends PersistenceDelegate<WebUserResetPassword> {

    public PDWebUserResetPassword() {
        this.CREATE = getSQLInsert();
        this.STORE = getSQLUpdate();
        this.REMOVE = getSQLDelete();
        this.LOAD = getSQLSelectOneRecord();
        // LOCK_AND_GET_UPD_INFO reads the system user and timestamp with FOR UPDATE, which locks
        // the row until the transaction ends.
        this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Maps an upper-case property to a column under the aliases used in getCollection's join: wurp
     * for the reset table and w for the web user. Any other name throws IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("WEBUSER_ID")) {
            return "wurp.WEBUSER_ID";
        } else if (property.equals("TOKEN")) {
            return "wurp.TOKEN";
        } else if (property.equals("WEBUSER_LOGIN_NAME")) {
            return "w.loginname";
        }
        throw new IllegalArgumentException("Wrong column property " + property);
    }

    public List<WebUserResetPassword> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WebUserResetPassword> al = null;

        try {
            // The join condition already forms the WHERE clause, so a filter can be appended
            // directly with AND.
            String sqlStatement = "SELECT w.webuser_id, wurp.token, wurp.systemuser_id, wurp.timestamp \n" +
                    "FROM webuserresetpassword wurp, webuser w \n" +
                    "WHERE wurp.webuser_id = w.webuser_id \n";

            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList<WebUserResetPassword>(rs.getFetchSize());

            while (rs.next()) {
                int index = 1;
                // Columns are read by position: column 1 is the web user ID, which becomes the
                // entity ID, followed by token, system user and timestamp. The two inherited
                // genericLoadInfo calls run between reading the ID and reading the other columns.
                WebUserResetPassword webuserresetpassword = new WebUserResetPassword(rs.getLong(index++));
                super.genericLoadInfo(webuserresetpassword, WEBUser.class);
                super.genericLoadInfo(webuserresetpassword.getPlant());
                webuserresetpassword.setToken(rs.getString(index++));
                webuserresetpassword.setSystemUserID(rs.getLong(index++));
                webuserresetpassword.setTimestamp(rs.getTimestamp(index++));

                al.add(webuserresetpassword);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    public void loadInfo(PreparedStatement stmt, WebUserResetPassword webuserresetpassword) throws SQLException {
        int index = 1;
        ResultSet rs = null;
        try {
            //Set the argument
            stmt.setLong(1, webuserresetpassword.getID());
            // Execute the statement
            rs = stmt.executeQuery();
            // If there is no record then throw a SQL exception
            if (!rs.next())
                throw new SQLException("", "", 1403);

            // -- set the values on the entity
            index = 2;
            // Column 1 is the web user ID the query was bound with, so reading resumes at column
            // 2.
            webuserresetpassword.setToken(rs.getString(index++));
            webuserresetpassword.setSystemUserID(rs.getLong(index++));
            webuserresetpassword.setTimestamp(rs.getTimestamp(index++));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Binds four parameters. On create the entity's ID comes first, then token, system user and
     * current time; on store the same three values come first, followed by the ID for the WHERE
     * clause. The ID is taken from the entity rather than generated, so it must already hold the
     * web user ID.
     */
    private long createOrStore(PreparedStatement stmt, WebUserResetPassword webuserresetpassword,
                               long sysUserID, boolean createOperation) throws SQLException {
        long id = 0;
        int index = 1;
        if (createOperation) {
            // -- set id
            stmt.setLong(index++, webuserresetpassword.getID());
        } // end if

        stmt.setString(index++, webuserresetpassword.getToken());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the time of the call and replaces whatever value the entity holds.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation) {
            stmt.setLong(index++, webuserresetpassword.getID());
        }

        int rows = stmt.executeUpdate();

        if (!createOperation && rows == 0) {
            // -- if the statement returns 0 rows, means no record was found to update
            throw new SQLException("", "", 1403);
        }

        return id;
    }

    public long create(PreparedStatement stmt, WebUserResetPassword webuserresetpassword, long sysUserID) throws SQLException {
        return this.createOrStore(stmt, webuserresetpassword, sysUserID, true);
    }

    public void store(PreparedStatement stmt, WebUserResetPassword webuserresetpassword, long sysUserID) throws SQLException {
        createOrStore(stmt, webuserresetpassword, sysUserID, false);
    }

    /**
     * LOAD, STORE, REMOVE and the lock query all address a single row by WEBUSER_ID.
     */
    private static String getSQLSelectOneRecord() {
        return  " select WEBUSER_ID, TOKEN, SYSTEMUSER_ID, TIMESTAMP " +
                " from WEBUSERRESETPASSWORD " +
                " where WEBUSER_ID = ? " ;
    }

    private static String getSQLInsert() {
        return  " insert into WEBUSERRESETPASSWORD  (WEBUSER_ID, TOKEN, SYSTEMUSER_ID, TIMESTAMP ) " +
                " values ( " + getParams(4) + " )";
    }

    private static String getSQLUpdate() {
        return  " update WEBUSERRESETPASSWORD " +
                " set  TOKEN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                " where WEBUSER_ID = ? " ;
    }

    private static String getSQLDelete() {
        return " delete from WEBUSERRESETPASSWORD where WEBUSER_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from WEBUSERRESETPASSWORD where WEBUSER_ID = ? for update ";
    } // getLockAndGetUpdateInfo()

    /**
     * Deletes the reset row for webUserId and treats a missing row as success by ignoring
     * NoDataFoundException. Any other ServerArchipelException still propagates.
     */
    public void removeSilently(long webUserId) throws ServerArchipelException {
        try {
            remove(webUserId, false);
        } catch (NoDataFoundException e) {
            // -- Do nothing
        }
    }
}
