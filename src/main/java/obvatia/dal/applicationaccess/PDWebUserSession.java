/*
 * Maps web user sessions (a web session ID plus optional customer and web user IDs) to
 * WEBUSERSESSION rows. The constructor takes the CREATE, STORE, REMOVE and LOAD SQL from the
 * static builders. The base class runs those statements through create, store and loadInfo.
 * Nullable customer and web user columns are read with wasNull and written with setNull, so a
 * missing link stays null in both directions. The create override first checks for an existing row
 * with the same web session ID and skips the insert if one is found.
 * getFirstWebuserSessionForCustomer finds one session ID for a customer and then loads the full
 * record.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WebUserSession;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWebUserSession extends PersistenceDelegate<WebUserSession> {

    /**
     * CREATE and STORE list columns in the order createOrStore binds them: the ID is first in the
     * insert and last in the update.
     */
    public PDWebUserSession() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
    }

    @Override
    public List<WebUserSession> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WebUserSession> al = null;

        try {
            // The base query already ends in "where 0=0", so a filter from the selection criteria
            // is joined with " AND ".
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            // Values are bound only when a filter exists; doBindVariables fills the placeholders
            // that getSQLWhere produced from the same criteria.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            // The list is created only after the query runs, so a failure before this point makes
            // the method return null rather than an empty list.
            al = new ArrayList<WebUserSession>(rs.getFetchSize());

            while (rs.next()) {
                int idx = 1;
                final WebUserSession webusersession = new WebUserSession(rs.getLong(idx++));
                webusersession.setWebSessionID(rs.getString(idx++));

                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing customer
                // apart from a customer ID of 0.
                long id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    webusersession.setCustomer(null);
                } else {
                    webusersession.setCustomer(new Customer(id));
                }

                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    webusersession.setWebUser(null);
                } else {
                    webusersession.setWebUser(new WEBUser(id));
                }

                al.add(webusersession);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, WebUserSession po) throws Exception {
        int index = 1;
        final WebUserSession webusersession = po;
        ResultSet rs = null;

        try {
            // index becomes 2 after binding the ID, so reading starts at column 2 and skips the ID
            // column, which po already holds.
            stmt.setLong(index++, webusersession.getID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }

            webusersession.setWebSessionID(rs.getString(index++));

            // The session id, customer and web user are read here.
            long id = rs.getLong(index++);
            if (rs.wasNull()) {
                webusersession.setCustomer(null);
            } else {
                webusersession.setCustomer(new Customer(id));
            }

            id = rs.getLong(index++);
            if (rs.wasNull()) {
                webusersession.setWebUser(null);
            } else {
                webusersession.setWebUser(new WEBUser(id));
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    private long createOrStore(PreparedStatement stmt, PersistentObject po, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        final WebUserSession webusersession = (WebUserSession) po;

        if (createOperation) {
            try {
                // A failure to get the next ID is rethrown with the message from the resource
                // bundle key msgFail_to_get_nextID and the original cause attached.
                id = getTableNextID(Transaction.getConnection(), "WEBUSERSESSION");
            } catch (SQLException ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }

            webusersession.setID(id);
            stmt.setLong(1, webusersession.getID());
            // The ID takes parameter 1 and index moves to 2. On create the binds are 1=ID,
            // 2=session ID, 3=customer, 4=web user; on store they are 1=session ID, 2=customer,
            // 3=web user, 4=ID.
            index++;
        }

        stmt.setString(index++, webusersession.getWebSessionID());

        // A missing customer or web user is written as NUMERIC NULL, which the readers turn back
        // into null through wasNull.
        if (webusersession.getCustomer() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, webusersession.getCustomer().getID());
        }

        if (webusersession.getWebUser() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, webusersession.getWebUser().getID());
        }

        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }

        int rows = stmt.executeUpdate();
        // Only updates are checked: one that matches no row throws code 1403.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, WebUserSession po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, true);
    }

    @Override
    public void store(PreparedStatement stmt, WebUserSession po, long sysUserID) throws Exception {
        createOrStore(stmt, po, false);
    }

    private static String getSQLSelectAll() {
        return " select WEBUSERSESSION_ID, WEBSESSION_ID, CUSTOMER_ID, WEBUSER_ID "
                + " from WEBUSERSESSION "
                + " where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return " select WEBUSERSESSION_ID, WEBSESSION_ID, CUSTOMER_ID, WEBUSER_ID "
                + " from WEBUSERSESSION "
                + " where WEBUSERSESSION_ID = ? ";
    }

    private static String getSQLInsert() {
        return " insert into WEBUSERSESSION "
                + " (WEBUSERSESSION_ID, WEBSESSION_ID, CUSTOMER_ID, WEBUSER_ID ) "
                + " values ( " + getParams(4) + " )";
    }

    private static String getSQLUpdate() {
        return " update WEBUSERSESSION "
                + " set "
                + " WEBSESSION_ID = ?, CUSTOMER_ID = ?, WEBUSER_ID = ? "
                + " where WEBUSERSESSION_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from WEBUSERSESSION where WEBUSERSESSION_ID = ? ";
    }

    public WebUserSession getFirstWebuserSessionForCustomer(long custID) throws ServerArchipelException {
        WebUserSession webUserSession = null;
        long id = -1;

        String sqlString = " SELECT WUS.WEBUSERSESSION_ID"
                + " FROM WEBUSERSESSION WUS"
                + " WHERE 1 = 1  ";

        final SelectionCriteria sc = new SelectionCriteria();
        // The condition restricts the query to rows whose CUSTOMER_ID equals custID.
        sc.addCondition("WUS.CUSTOMER_ID", 1,
                Long.valueOf(custID), 9);

        // toInt with default -1 turns "no row" into -1, and only IDs above -1 are then loaded.
        id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(),
                sqlString, sc), -1);

        if (id > -1) {
            webUserSession = new WebUserSession(id);
            // The session is loaded by ID through the base class; null is returned when the
            // customer has no session.
            loadInfo(webUserSession);
        }

        return webUserSession;
    }

    @Override
    public long create(WebUserSession obj, boolean logUniqueConstrainedException) throws ServerArchipelException {
        // If any row already has this web session ID, no insert happens and -1 is returned instead
        // of an ID.
        if (getFirstWebuserSessionForSession(obj.getWebSessionID())) {
            return -1;
        }
        long id = -1;
        actionsBeforeCreatePO(obj);

        try {
            // The caller's logging flag applies only to this insert; finally resets it to true
            // even if createInfo throws.
            setLogUniqueConstrainedException(logUniqueConstrainedException);
            id = createInfo(obj);
        } finally {
            setLogUniqueConstrainedException(true);
        }
        // This runs only when createInfo returns normally.
        actionsAfterCreatePO(obj);

        return id;
    }

    public boolean getFirstWebuserSessionForSession(String webSessionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean existSession = false;

        String sqlString = " SELECT WUS.WEBUSERSESSION_ID"
                + " FROM WEBUSERSESSION WUS"
                + " WHERE WUS.WEBSESSION_ID =?";

        try {

            stmt = con.prepareStatement(sqlString);

            stmt.setString(1, webSessionID);

            rs = stmt.executeQuery();

            // One matching row is enough for true; the row's ID is not read.
            if (rs.next()) {
                existSession = true;
            }

        } catch (SQLException e) {
            // After a handled failure this returns false, so the create override would go on to
            // attempt the insert.
            ExceptionHandlerServer.handle(e);
            return existSession;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return existSession;
    }
}
