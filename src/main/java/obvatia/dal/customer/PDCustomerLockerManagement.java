/*
 * Maps CustomerLockerManagement objects to rows of CUSTOMERLOCKERMANAGEMENT, keyed by CUSTOMER_ID,
 * so each customer has at most one row. The constructor fills the inherited CREATE, STORE, REMOVE,
 * LOAD and LOCK_AND_GET_UPD_INFO fields from the static SQL builders at the bottom. create and
 * store both run createOrStore, which binds values in the column order of those INSERT and UPDATE
 * texts. After either one, a hook writes the object's rent and service price lists through
 * genericStoreAll. getCollection, loadInfo and loadIfExists decode a row the same way, turning
 * "Y"/"N" columns into booleans.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.price.PDCustomerLockerPrice;
import obvatia.exceptions.ExceptionHandlerServer;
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
public class PDCustomerLockerManagement extends PersistenceDelegate<CustomerLockerManagement> {

    /**
     * Price delegate used after a store to remove all rent prices (type 1) or service prices (type
     * 2) once that charge is switched off.
     */
    private PDCustomerLockerPrice pdCustomerLockerPrice;

    /**
     * Every SQL text is built once here, so each instance carries the same statements for the base
     * class to prepare.
     */
    public PDCustomerLockerManagement() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * The price rows are written only after the main row exists, under the same customer ID; rent
     * prices are written first, then service prices.
     */
    @Override
    protected void actionsAfterCreatePO(CustomerLockerManagement obj) throws ServerArchipelException {
        CustomerLockerManagement clm = obj;
        genericStoreAll(clm.getID(), clm.getAllRentPrices());
        genericStoreAll(clm.getID(), clm.getAllServicePrices());
    }

    @Override
    protected void actionsAfterStorePO(CustomerLockerManagement obj) throws ServerArchipelException {
        CustomerLockerManagement clm = obj;
        genericStoreAll(clm.getID(), clm.getAllRentPrices());
        genericStoreAll(clm.getID(), clm.getAllServicePrices());
        //delete all rent or service prices if rent or services are not charged
        if (clm.getChargeRent() == 0) {
            pdCustomerLockerPrice.deleteAllPrices(clm.getID(), 1);
        }
        if (clm.getChargeService() == 0) {
            pdCustomerLockerPrice.deleteAllPrices(clm.getID(), 2);
        }

    }

    /**
     * Appends the criteria's WHERE text after the base query's "where 0=0" with AND, and binds its
     * variables only when that text exists. On an exception the list stays null or partly filled
     * if ExceptionHandlerServer.handle returns instead of throwing.
     */
    @Override
    public List<CustomerLockerManagement> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CustomerLockerManagement> al = null;
        try {
            // construct SQL statement
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // get the result set
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // populate the coll collection
            al = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                // Column 1 was just read as the ID, so index is moved to 2 before the field
                // columns are read in SELECT order.
                int index = 1;
                ++index;
                CustomerLockerManagement customerlockermanagement = new CustomerLockerManagement(id);
                // Only the exact string "Y" gives true; "N", any other text or SQL NULL gives
                // false.
                customerlockermanagement.setUseLockerObligated("Y".equals(rs.getString(index++)));
                customerlockermanagement.setChargeRent(rs.getInt(index++));
                customerlockermanagement.setChargeService(rs.getInt(index++));
                customerlockermanagement.setFixedNumberBank(rs.getInt(index++));
                customerlockermanagement.setSystemUserID(rs.getLong(index++));
                customerlockermanagement.setTimestamp(rs.getTimestamp(index++));
                customerlockermanagement.setShowLockerOnRouteList("Y".equals(rs.getString(index++)));
                al.add(customerlockermanagement);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Binds the object's ID to the single CUSTOMER_ID placeholder of LOAD and fills the object in
     * place. A missing row raises SQLException with vendor code 1403 instead of leaving the object
     * unchanged.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, CustomerLockerManagement po) throws
            Exception {
        ResultSet rs = null;
        try {
            int index = 1;
            CustomerLockerManagement customerlockermanagement = po;
            stmt.setLong(index++, customerlockermanagement.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // Column 1 is the key the caller already holds, so decoding starts at column 2.
            index = 2;
            customerlockermanagement.setUseLockerObligated("Y".equals(rs.getString(index++)));
            customerlockermanagement.setChargeRent(rs.getInt(index++));
            customerlockermanagement.setChargeService(rs.getInt(index++));
            customerlockermanagement.setFixedNumberBank(rs.getInt(index++));
            customerlockermanagement.setSystemUserID(rs.getLong(index++));
            customerlockermanagement.setTimestamp(rs.getTimestamp(index++));
            customerlockermanagement.setShowLockerOnRouteList("Y".equals(rs.getString(index++)));
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Unlike loadInfo, a missing row is not an error here: the method returns null, and it builds
     * a new object rather than filling one.
     */
    public CustomerLockerManagement loadIfExists(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        CustomerLockerManagement customerlockermanagement = null;
        try {
            // select record
            sqlStatement = "select CUSTOMER_ID, USELOCKEROBLIGATED, CHARGERENT, CHARGESERVICE, FIXEDNUMBERBANK, SYSTEMUSER_ID, TIMESTAMP, SHOWLOCKERONROUTELIST from CUSTOMERLOCKERMANAGEMENT WHERE CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // analyze select results
            if (rs.next()) {
                customerlockermanagement = new CustomerLockerManagement(customerID);
                int index = 2;
                customerlockermanagement.setUseLockerObligated("Y".equals(rs.getString(index++)));
                customerlockermanagement.setChargeRent(rs.getInt(index++));
                customerlockermanagement.setChargeService(rs.getInt(index++));
                customerlockermanagement.setFixedNumberBank(rs.getInt(index++));
                customerlockermanagement.setSystemUserID(rs.getLong(index++));
                customerlockermanagement.setTimestamp(rs.getTimestamp(index++));
                customerlockermanagement.setShowLockerOnRouteList("Y".equals(rs.getString(index++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerlockermanagement;
    }

    @Override
    public void loadDetails(CustomerLockerManagement po) throws ServerArchipelException {
        CustomerLockerManagement customerlockermanagement = po;
    }


    /**
     * On create, the customer ID is bound first, for the INSERT's leading CUSTOMER_ID column. On
     * store it is bound last, for the UPDATE's WHERE clause. No new ID is generated: the returned
     * ID is the object's own customer ID. The timestamp is taken at the moment of the call, and
     * the user comes from the caller, not from the object.
     */
    private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0L;
        int index = 1;
        CustomerLockerManagement customerlockermanagement = (CustomerLockerManagement) po;
        if (createOperation) {
            stmt.setLong(index++, customerlockermanagement.getID());
        }
        stmt.setString(index++, customerlockermanagement.isUseLockerObligated() ? "Y" : "N");
        stmt.setInt(index++, customerlockermanagement.getChargeRent());
        stmt.setInt(index++, customerlockermanagement.getChargeService());
        stmt.setInt(index++, customerlockermanagement.getFixedNumberBank());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setString(index++, customerlockermanagement.isShowLockerOnRouteList() ? "Y" : "N");
        if (!createOperation) {
            stmt.setLong(index++, po.getID());
        }
        int rows = stmt.executeUpdate();
        // An UPDATE that matches no row is treated as a missing record; an INSERT has no such
        // check.
        if (!createOperation && (rows == 0)) {
            throw new SQLException("", "", 1403);
        }
        return customerlockermanagement.getID();
    }

    @Override
    public long create(PreparedStatement stmt, CustomerLockerManagement po, long sysUserID) throws
            Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, CustomerLockerManagement po, long sysUserID) throws
            Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * "where 0=0" is always true, so getCollection can append " AND ..." without knowing whether a
     * WHERE clause exists.
     */
    private static String getSQLSelectAll() {
        return "select CUSTOMER_ID, USELOCKEROBLIGATED, CHARGERENT, CHARGESERVICE, FIXEDNUMBERBANK, SYSTEMUSER_ID, TIMESTAMP, SHOWLOCKERONROUTELIST from CUSTOMERLOCKERMANAGEMENT where 0=0";
    }

    private static String getSQLSelectOneRecord() {
        return "select CUSTOMER_ID, USELOCKEROBLIGATED, CHARGERENT, CHARGESERVICE, FIXEDNUMBERBANK, SYSTEMUSER_ID, TIMESTAMP, SHOWLOCKERONROUTELIST from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ?";
    }

    /**
     * Eight columns are listed, matching the eight values createOrStore binds when creating.
     */
    private static String getSQLInsert() {
        return "insert into CUSTOMERLOCKERMANAGEMENT (CUSTOMER_ID, USELOCKEROBLIGATED, CHARGERENT, CHARGESERVICE, FIXEDNUMBERBANK, SYSTEMUSER_ID, TIMESTAMP, SHOWLOCKERONROUTELIST ) values ( " + getParams(8) + " )";
    }

    private static String getSQLUpdate() {
        return "update CUSTOMERLOCKERMANAGEMENT set USELOCKEROBLIGATED = ?, CHARGERENT = ?, CHARGESERVICE = ?, FIXEDNUMBERBANK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, SHOWLOCKERONROUTELIST = ?  where CUSTOMER_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ? ";
    }

    /**
     * FOR UPDATE locks the customer's row until the transaction ends and returns its last modifier
     * and timestamp.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ? for update ";
    }
}
