/*
 * Maps rows of CUSTOMEREDIINFO, each tied to at most one customer, to and from CustomerEDIInfo
 * objects. The constructor's SQL strings are prepared by PersistenceDelegate and passed to create,
 * store and loadInfo, whose binding order follows each string's placeholders. The customer
 * reference is written through setRef, which turns a missing customer into SQL NULL. readRow reads
 * it back as a Customer that holds only the ID. existsCustomerEDIInfo counts a customer's rows
 * without loading them.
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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerEDIInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerEDIInfo (table CUSTOMEREDIINFO). */
@Repository
public class PDCustomerEDIInfo extends PersistenceDelegate<CustomerEDIInfo> {

    public PDCustomerEDIInfo() {
        this.TABLENAME = "CUSTOMEREDIINFO";
        this.CREATE = "insert into CUSTOMEREDIINFO (CUSTOMEREDIINFO_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
        this.LOAD = "select CUSTOMEREDIINFO_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMEREDIINFO where CUSTOMEREDIINFO_ID = ?";
        this.STORE = "update CUSTOMEREDIINFO set CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMEREDIINFO_ID = ?";
        this.REMOVE = "delete from CUSTOMEREDIINFO where CUSTOMEREDIINFO_ID = ?";
    }

    /**
     * The new key comes from getTableNextID and goes to placeholder 1. Customer, user and current
     * time follow in CREATE's column order, and the key is set on the object only after the insert
     * runs.
     */
    @Override
    public long create(PreparedStatement stmt, CustomerEDIInfo obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMEREDIINFO");
        int index = 1;
        stmt.setLong(index++, id);
        
        setRef(stmt, index++, obj.getCustomer());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerEDIInfo obj, long sysUserID) throws Exception {
        int index = 1;
        
        // The customer is bound first because STORE sets CUSTOMER_ID first; the key goes last, at
        // placeholder 4, for the where clause.
        setRef(stmt, index++, obj.getCustomer());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // Zero updated rows means the ID does not exist, which is raised as an SQLException with
        // vendor code 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerEDIInfo obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        // Only the result set is closed here; the LOAD statement was prepared by the caller.
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // No row for the ID raises the code-1403 SQLException rather than leaving the object
            // unchanged.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CustomerEDIInfo obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // getLong gives 0 for NULL, so wasNull is what tells a NULL CUSTOMER_ID apart. In that
            // case the customer is left untouched instead of being set to Customer 0.
            long customerID = rs.getLong(2);
            if (!rs.wasNull()) {
                // The Customer made here holds only its ID; none of its other fields are read.
                obj.setCustomer(new Customer(customerID));
            }
            obj.setSystemUserID(rs.getLong(3));
            obj.setTimestamp(rs.getTimestamp(4));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerEDIInfo> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerEDIInfo> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text follows the table name after a space, so an empty string reads every
            // row.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMEREDIINFO_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMEREDIINFO " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerEDIInfo obj = new CustomerEDIInfo();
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

    public List<CustomerEDIInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or criteria that yield no where text, fall back to reading all rows.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerEDIInfo> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMEREDIINFO_ID, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMEREDIINFO where " + sqlWhere);
            // The criteria that built the where text also supply its bound values, which keeps the
            // two in step.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerEDIInfo obj = new CustomerEDIInfo();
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
        // A missing reference is bound as NULL of type NUMERIC, since setLong cannot carry a null.
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    public boolean existsCustomerEDIInfo(long customerID) throws ServerArchipelException {
        // True when at least one row references the customer; several rows only raise the count.
        return DbUtils.queryLong(0, "select count(*) from CUSTOMEREDIINFO where CUSTOMER_ID = ?", customerID) > 0;
    }
}
