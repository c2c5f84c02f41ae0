/*
 * Maps WEBUser objects to WEBUSER rows and collects the lookups and updates around web users,
 * their departments and their sessions. The constructor sets the CREATE, LOAD, STORE and REMOVE
 * SQL. create, store and loadInfo bind and run an already prepared statement, and readRow turns
 * one row into an object. Booleans are stored as 'Y' or 'N', and the language and plant are stored
 * as IDs that are read back as objects holding only the ID. All other queries go through
 * selectList, queryLongs and execUpdate, which run on Transaction's current connection and pass
 * failures to ExceptionHandlerServer.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of WEBUser (table WEBUSER). */
@Repository
public class PDWEBUser extends PersistenceDelegate<WEBUser> {

    public PDWEBUser() {
        this.TABLENAME = "WEBUSER";
        // Twelve placeholders in this column order; create binds in the same order, so both must
        // change together.
        this.CREATE = "insert into WEBUSER (WEBUSER_ID, ACTIVE, CONVERTEDPASSWORD, EMAILADDRESS, ENCRYPTEDPASSWORD, LANGUAGE_ID, LOGINNAME, PASSWORDENCRYPTION, PLANT_ID, READONLY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
        this.LOAD = "select WEBUSER_ID, ACTIVE, CONVERTEDPASSWORD, EMAILADDRESS, ENCRYPTEDPASSWORD, LANGUAGE_ID, LOGINNAME, PASSWORDENCRYPTION, PLANT_ID, READONLY, SYSTEMUSER_ID, TIMESTAMP from WEBUSER where WEBUSER_ID = ?";
        // The WEBUSER_ID comes last because it binds the where clause, matching the last bind in
        // store.
        this.STORE = "update WEBUSER set ACTIVE = ?, CONVERTEDPASSWORD = ?, EMAILADDRESS = ?, ENCRYPTEDPASSWORD = ?, LANGUAGE_ID = ?, LOGINNAME = ?, PASSWORDENCRYPTION = ?, PLANT_ID = ?, READONLY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBUSER_ID = ?";
        this.REMOVE = "delete from WEBUSER where WEBUSER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, WEBUser obj, long sysUserID) throws Exception {
        // The ID is taken before the insert and set on obj only after execute succeeds.
        long id = getTableNextID(Transaction.getConnection(), "WEBUSER");
        int index = 1;
        stmt.setLong(index++, id);
        
        // readRow turns only "Y" back into true, so any other stored value, null included, reads
        // as false.
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        stmt.setString(index++, obj.getConvertedPassword());
        stmt.setString(index++, obj.getEmailAddress());
        stmt.setString(index++, obj.getEncryptedPassword());
        // setRef writes SQL NULL for a missing language or plant, which readRow then leaves unset.
        setRef(stmt, index++, obj.getLanguage());
        stmt.setString(index++, obj.getLoginName());
        stmt.setString(index++, obj.getPasswordEncryption());
        setRef(stmt, index++, obj.getPlant());
        stmt.setString(index++, obj.isReadOnly() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        // TIMESTAMP is this server's clock at the call, and SYSTEMUSER_ID is the sysUserID
        // argument, not a value held by obj.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, WEBUser obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.isActive() ? "Y" : "N");
        stmt.setString(index++, obj.getConvertedPassword());
        stmt.setString(index++, obj.getEmailAddress());
        stmt.setString(index++, obj.getEncryptedPassword());
        setRef(stmt, index++, obj.getLanguage());
        stmt.setString(index++, obj.getLoginName());
        stmt.setString(index++, obj.getPasswordEncryption());
        setRef(stmt, index++, obj.getPlant());
        stmt.setString(index++, obj.isReadOnly() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // Zero updated rows means no row has this ID, and that case is raised as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, WEBUser obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // An ID with no row throws instead of leaving obj partly filled.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, WEBUser obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setActive("Y".equals(rs.getString(2)));
            obj.setConvertedPassword(rs.getString(3));
            obj.setEmailAddress(rs.getString(4));
            obj.setEncryptedPassword(rs.getString(5));
            // getLong returns 0 for SQL NULL, so wasNull is what tells a missing language apart.
            // When the column is NULL the setter is skipped, and obj keeps whatever language it
            // already had.
            long languageID = rs.getLong(6);
            if (!rs.wasNull()) {
                obj.setLanguage(new Language(languageID));
            }
            obj.setLoginName(rs.getString(7));
            obj.setPasswordEncryption(rs.getString(8));
            // The plant follows the same NULL rule as the language: when it is NULL the setter is
            // skipped and the earlier value stays.
            long plantID = rs.getLong(9);
            if (!rs.wasNull()) {
                obj.setPlant(new Plant(plantID));
            }
            obj.setReadOnly("Y".equals(rs.getString(10)));
            obj.setSystemUserID(rs.getLong(11));
            obj.setTimestamp(rs.getTimestamp(12));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<WEBUser> selectList(String where, Object... values) throws ServerArchipelException {
        List<WEBUser> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where is appended as it stands and must be empty or begin with "where" or "order
            // by"; the values fill its placeholders in order through setObject.
            stmt = Transaction.getConnection().prepareStatement("select WEBUSER_ID, ACTIVE, CONVERTEDPASSWORD, EMAILADDRESS, ENCRYPTEDPASSWORD, LANGUAGE_ID, LOGINNAME, PASSWORDENCRYPTION, PLANT_ID, READONLY, SYSTEMUSER_ID, TIMESTAMP from WEBUSER " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                WEBUser obj = new WEBUser();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If handle returns instead of throwing, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<WEBUser> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria, or a null clause from getSQLWhere, selects every web user unordered.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<WEBUser> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select WEBUSER_ID, ACTIVE, CONVERTEDPASSWORD, EMAILADDRESS, ENCRYPTEDPASSWORD, LANGUAGE_ID, LOGINNAME, PASSWORDENCRYPTION, PLANT_ID, READONLY, SYSTEMUSER_ID, TIMESTAMP from WEBUSER where " + sqlWhere);
            // The binds must match exactly the placeholders that getSQLWhere produced for the same
            // sc.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WEBUser obj = new WEBUser();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Binds a reference column as the object's ID, or as NUMERIC NULL when there is no object.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }


    /**
     * Returns null for an empty list, so the single-user lookups return null when nothing matches.
     */
    private WEBUser first(List<WEBUser> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public WEBUser getWEBUserByLoginName(String loginName) throws ServerArchipelException {
        // The match ignores case, so "ADMIN" finds "admin". If several rows differ only by case,
        // the query has no order and whichever row comes first is returned.
        return first(selectList("where upper(LOGINNAME) = upper(?)", loginName));
    }

    /** The web user with the login name, active or not (the SI tag app's login tells an inactive one), for the SI tag app's login. */
    public WEBUser getWebUserSILogin(String loginName) throws ServerArchipelException {
        // This runs the same query as getWEBUserByLoginName, and it does not filter on ACTIVE.
        return first(selectList("where upper(LOGINNAME) = upper(?)", loginName));
    }

    /** The web users linked to the customer. */
    public List<WEBUser> getWebUsersPerCustomer(long customerID) throws ServerArchipelException {
        // The subquery restricts the result to users with a WEBUSERCUSTOMER row for the customer,
        // sorted by login name.
        return selectList("where WEBUSER_ID in (select WEBUSER_ID from WEBUSERCUSTOMER where CUSTOMER_ID = ?) order by LOGINNAME", customerID);
    }

    public long getWEBUserPlantID(long webUserID) throws ServerArchipelException {
        // Returns -1 when the user does not exist and 0 when PLANT_ID is NULL, because queryLongs
        // reads NULL as 0.
        return queryLong("select PLANT_ID from WEBUSER where WEBUSER_ID = ?", webUserID);
    }

    public Plant getWEBUserPlant(long webUserID) throws ServerArchipelException {
        long plantID = getWEBUserPlantID(webUserID);
        // Both sentinels, -1 for no user and 0 for no plant, are covered by this one test and give
        // null.
        if (plantID <= 0) {
            return null;
        }
        Plant plant = new Plant(plantID);
        // The plant is fully loaded through its own delegate, unlike the ID-only plant that
        // readRow sets.
        getPersistenceDelegateByPO(Plant.class).loadInfo(plant);
        return plant;
    }

    /** Loads the web user's language. */
    public void loadLanguagePerWebUser(WEBUser webUser) throws ServerArchipelException {
        long languageID = queryLong("select LANGUAGE_ID from WEBUSER where WEBUSER_ID = ?", webUser.getID());
        // A missing user (-1) or a NULL LANGUAGE_ID (0) leaves webUser's current language
        // untouched.
        if (languageID > 0) {
            obvatia.bl.customer.Language language = new obvatia.bl.customer.Language(languageID);
            getPersistenceDelegateByPO(obvatia.bl.customer.Language.class).loadInfo(language);
            webUser.setLanguage(language);
        }
    }

    /** The departments of the customer the web user may see: those linked to the user, or all when none are linked. */
    public List<Department> getAllDepartmentsForWEBUserAndCustomer(long webUserID, long customerID) throws ServerArchipelException {
        List<Department> departments = new ArrayList<>();
        // The join reaches WEBUSERDEPARTMENT through the user's WEBUSERCUSTOMER link for this
        // customer.
        List<Long> ids = queryLongs("select wd.DEPARTMENT_ID from WEBUSERDEPARTMENT wd, WEBUSERCUSTOMER wc where wd.WEBUSERCUSTOMER_ID = wc.WEBUSERCUSTOMER_ID"
                + " and wc.WEBUSER_ID = ? and wc.CUSTOMER_ID = ?", webUserID, customerID);
        // With no linked departments the user sees all departments of the customer, sorted by
        // DEPARTMENTNUMBER. The linked list, by contrast, comes back unordered.
        if (ids.isEmpty()) {
            ids = queryLongs("select DEPARTMENT_ID from DEPARTMENT where CUSTOMER_ID = ? order by DEPARTMENTNUMBER", customerID);
        }
        for (long id : ids) {
            Department department = new Department(id);
            // Each department is loaded with its own query, one per ID.
            getPersistenceDelegateByPO(Department.class).loadInfo(department);
            departments.add(department);
        }
        return departments;
    }

    /** True when departments of the customer are linked to the web user. */
    public boolean existsDepartmentsForWEBUserAndCustomer(long webUserID, long customerID) throws ServerArchipelException {
        // count(*) always returns one row, so the -1 from queryLong never occurs here; any count
        // above zero gives true.
        return queryLong("select count(*) from WEBUSERDEPARTMENT wd, WEBUSERCUSTOMER wc where wd.WEBUSERCUSTOMER_ID = wc.WEBUSERCUSTOMER_ID"
                + " and wc.WEBUSER_ID = ? and wc.CUSTOMER_ID = ?", webUserID, customerID) > 0;
    }

    /** True when the department of the customer is linked to the web user. */
    public boolean existsDepartmentsForWEBUserAndCustomer(long webUserID, long customerID, long departmentID) throws ServerArchipelException {
        return queryLong("select count(*) from WEBUSERDEPARTMENT wd, WEBUSERCUSTOMER wc where wd.WEBUSERCUSTOMER_ID = wc.WEBUSERCUSTOMER_ID"
                + " and wc.WEBUSER_ID = ? and wc.CUSTOMER_ID = ? and wd.DEPARTMENT_ID = ?", webUserID, customerID, departmentID) > 0;
    }

    public void updatePasswordForConvertedWebUser(long webUserID, String convertedPassword) throws ServerArchipelException {
        // The given value becomes ENCRYPTEDPASSWORD and CONVERTEDPASSWORD is cleared in the same
        // statement. A user ID with no row changes nothing and raises no error.
        execUpdate("update WEBUSER set ENCRYPTEDPASSWORD = ?, CONVERTEDPASSWORD = null where WEBUSER_ID = ?", convertedPassword, webUserID);
    }

    /** Records the device the web user logged in with, and whether it is verified and blocked. */
    public void updatePhoneId(long webUserID, String phoneID, boolean verified, boolean blocked) throws ServerArchipelException {
        // The two flags are stored as 'Y' or 'N', like the other booleans of WEBUSER.
        execUpdate("update WEBUSER set PHONEID = ?, PHONEIDVERIFIED = ?, PHONEIDBLOCKED = ? where WEBUSER_ID = ?",
                phoneID, verified ? "Y" : "N", blocked ? "Y" : "N", webUserID);
    }

    public void changeEmailAddress(long webUserID, String newEmail) throws ServerArchipelException {
        execUpdate("update WEBUSER set EMAILADDRESS = ? where WEBUSER_ID = ?", newEmail, webUserID);
    }

    /** Ends the web session (its web user sessions). */
    public void cleanUpWEBSession(String sessionID, boolean newWebApp) throws ServerArchipelException {
        execUpdate("delete from WEBUSERSESSION where WEBSESSION_ID = ?", sessionID);
    }

    /** Ends all web sessions (at a restart of the web application) and marks all web users logged off. */
    public void cleanUpWEBSessions(boolean newWebApp) throws ServerArchipelException {
        // There is no where clause, so every session row is deleted. The next statement then marks
        // every user logged off.
        execUpdate("delete from WEBUSERSESSION");
        execUpdate("update WEBUSER set LOGGEDIN = 'N'");
    }

    public void updateWebUserForLogInLogOff(long webUserID, boolean loggedIn) throws ServerArchipelException {
        // LOGGEDIN holds 'Y' or 'N'; nothing here touches WEBUSERSESSION.
        execUpdate("update WEBUSER set LOGGEDIN = ? where WEBUSER_ID = ?", loggedIn ? "Y" : "N", webUserID);
    }

    /** The customer that the web user chose in the session. */
    public void webUserCustomerSelected(long webUserSessionID, long customerID) throws ServerArchipelException {
        // The update is keyed by the WEBUSERSESSION row, not by the web session ID that
        // cleanUpWEBSession uses.
        execUpdate("update WEBUSERSESSION set CUSTOMER_ID = ? where WEBUSERSESSION_ID = ?", customerID, webUserSessionID);
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        // -1 marks that no row came back, so a stored value of -1 cannot be told apart from a
        // missing row.
        return result.isEmpty() ? -1 : result.get(0);
    }

    /** Runs a select of one number column with the given values bound; the values of all rows (null read as 0). */
    protected List<Long> queryLongs(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // getLong reads SQL NULL as 0, so NULL values appear as 0 in the list.
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            // If handle returns instead of throwing, the values read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Runs an insert, update or delete with the given values bound; the number of rows changed. */
    protected int execUpdate(String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // When handle returns, the result is 0, the same as a statement that matched no row.
            return 0;
        } finally {
            DbUtils.close(stmt);
        }
    }
}
