/*
 * Persists CUSTOMERINTERFACE rows as CustomerInterface objects; each row holds chain and national
 * account codes with their descriptions, plus an optional link to a Chain. The constructor's SQL
 * strings are prepared by PersistenceDelegate and handed to create, store and loadInfo, whose bind
 * order follows those strings. readRow is the one column mapping used by every read path. Two
 * statements act outside that mapping: changeChainAndNationalAccount copies the interface codes
 * onto a CUSTOMER row by looking up matching CHAIN and NATIONALACCOUNT rows, and
 * updateStatusForCRMI writes a STATUS column that this class never reads back.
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
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInterface;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerInterface (table CUSTOMERINTERFACE). */
@Repository
public class PDCustomerInterface extends PersistenceDelegate<CustomerInterface> {

    public PDCustomerInterface() {
        this.TABLENAME = "CUSTOMERINTERFACE";
        // Eight columns take the eight placeholders from getParams(8), and create binds them in
        // this order.
        this.CREATE = "insert into CUSTOMERINTERFACE (CUSTOMERINTERFACE_ID, CHAIN_ID, CHAINCODE, CHAINDESC, NATIONALACCOUNTCODE, NATIONALACCOUNTDESC, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
        this.LOAD = "select CUSTOMERINTERFACE_ID, CHAIN_ID, CHAINCODE, CHAINDESC, NATIONALACCOUNTCODE, NATIONALACCOUNTDESC, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINTERFACE where CUSTOMERINTERFACE_ID = ?";
        this.STORE = "update CUSTOMERINTERFACE set CHAIN_ID = ?, CHAINCODE = ?, CHAINDESC = ?, NATIONALACCOUNTCODE = ?, NATIONALACCOUNTDESC = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERINTERFACE_ID = ?";
        this.REMOVE = "delete from CUSTOMERINTERFACE where CUSTOMERINTERFACE_ID = ?";
    }

    /**
     * The key comes from getTableNextID and fills placeholder 1. The chain reference, the four
     * code and description strings, the user and the current time follow in column order, and the
     * object gets the key only after the insert.
     */
    @Override
    public long create(PreparedStatement stmt, CustomerInterface obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERINTERFACE");
        int index = 1;
        stmt.setLong(index++, id);
        
        setRef(stmt, index++, obj.getChain());
        stmt.setString(index++, obj.getChainCode());
        stmt.setString(index++, obj.getChainDesc());
        stmt.setString(index++, obj.getNationalAccountCode());
        stmt.setString(index++, obj.getNationalAccountDesc());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerInterface obj, long sysUserID) throws Exception {
        int index = 1;
        
        // STORE sets CHAIN_ID first, so binding starts with the chain; the seven SET values are
        // followed by the key at placeholder 8.
        setRef(stmt, index++, obj.getChain());
        stmt.setString(index++, obj.getChainCode());
        stmt.setString(index++, obj.getChainDesc());
        stmt.setString(index++, obj.getNationalAccountCode());
        stmt.setString(index++, obj.getNationalAccountDesc());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // Zero updated rows means no row has this ID, which raises an SQLException with vendor
        // code 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerInterface obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        // The LOAD statement comes from the caller, so only the result set is closed here.
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row raises the code-1403 SQLException rather than returning an unchanged
            // object.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CustomerInterface obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // getLong returns 0 for NULL, so wasNull decides: a NULL CHAIN_ID leaves the chain
            // unset instead of pointing at Chain 0.
            long chainID = rs.getLong(2);
            if (!rs.wasNull()) {
                // The Chain made here carries only its ID.
                obj.setChain(new Chain(chainID));
            }
            obj.setChainCode(rs.getString(3));
            obj.setChainDesc(rs.getString(4));
            obj.setNationalAccountCode(rs.getString(5));
            obj.setNationalAccountDesc(rs.getString(6));
            obj.setSystemUserID(rs.getLong(7));
            obj.setTimestamp(rs.getTimestamp(8));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerInterface> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerInterface> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // An empty where string reads the whole table, and a clause must bring its own
            // keyword.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERINTERFACE_ID, CHAIN_ID, CHAINCODE, CHAINDESC, NATIONALACCOUNTCODE, NATIONALACCOUNTDESC, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINTERFACE " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerInterface obj = new CustomerInterface();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; if it returns, the rows read so far
            // are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CustomerInterface> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // Without criteria, or when they give no where text, all rows are read through selectList.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerInterface> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERINTERFACE_ID, CHAIN_ID, CHAINCODE, CHAINDESC, NATIONALACCOUNTCODE, NATIONALACCOUNTDESC, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINTERFACE where " + sqlWhere);
            // The same criteria that built the where text supply the bound values, so placeholders
            // and values stay in step.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerInterface obj = new CustomerInterface();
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

    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            // NULL of type NUMERIC stands for a missing reference, since setLong cannot take null.
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** Gives the customer the chain and national account of the interface record (by their codes). */
    public void changeChainAndNationalAccount(CustomerInterface custInterface, Plant plant, Customer customer) throws ServerArchipelException {
        // Each subquery picks the lowest ID when several rows share the code and yields NULL when
        // none matches, so an unknown code clears that reference on the customer. The codes come
        // from the interface record, not from its Chain link, and only the given customer's row
        // changes.
        DbUtils.update("update CUSTOMER set CHAIN_ID = (select min(CHAIN_ID) from CHAIN where CODE = ?), NATIONALACCOUNT_ID = (select min(NATIONALACCOUNT_ID)"
                + " from NATIONALACCOUNT where CODE = ?) where CUSTOMER_ID = ?", custInterface.getChainCode(), custInterface.getNationalAccountCode(),
                customer.getID());
    }

    /** Sets the processing status of the CRM interface record of the delivered-to customer. */
    public void updateStatusForCRMI(long delToCustomer, String plantNumber, long recnum, int status) throws ServerArchipelException {
        // Every row matching the customer, plant number and record number gets the status, and
        // nothing here checks how many rows changed.
        DbUtils.update("update CUSTOMERINTERFACE set STATUS = ? where DELTOCUSTOMER = ? and PLANTNUMBER = ? and RECNUM = ?", status, delToCustomer,
                plantNumber, recnum);
    }
}
