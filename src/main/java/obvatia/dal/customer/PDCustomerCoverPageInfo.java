/*
 * Keeps cover page info rows of CUSTOMERCOVERPAGEINFO, each holding a CUSTOMER_ID reference, a
 * CUSTOMERID number, a WEBUSERID and audit columns, with ids from getTableNextID. create and store
 * bind through a running index in exactly the column order of CREATE and STORE. readRow maps
 * LOAD's columns and serves loadInfo, selectList and getCollection alike. setRef writes SQL NULL
 * for an absent customer. Two count queries tell whether cover page info exists for a customer or,
 * in INVOICECOVERPAGEINFO, for an invoice header.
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
import obvatia.bl.customer.CustomerCoverPageInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerCoverPageInfo (table CUSTOMERCOVERPAGEINFO). */
@Repository
public class PDCustomerCoverPageInfo extends PersistenceDelegate<CustomerCoverPageInfo> {

    public PDCustomerCoverPageInfo() {
        this.TABLENAME = "CUSTOMERCOVERPAGEINFO";
        // The six placeholders are bound by create in this order: id, customer, CUSTOMERID,
        // WEBUSERID, system user and timestamp.
        this.CREATE = "insert into CUSTOMERCOVERPAGEINFO (CUSTOMERCOVERPAGEINFO_ID, CUSTOMER_ID, CUSTOMERID, WEBUSERID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
        this.LOAD = "select CUSTOMERCOVERPAGEINFO_ID, CUSTOMER_ID, CUSTOMERID, WEBUSERID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCOVERPAGEINFO where CUSTOMERCOVERPAGEINFO_ID = ?";
        // The key comes sixth, after the five columns that store binds first.
        this.STORE = "update CUSTOMERCOVERPAGEINFO set CUSTOMER_ID = ?, CUSTOMERID = ?, WEBUSERID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERCOVERPAGEINFO_ID = ?";
        this.REMOVE = "delete from CUSTOMERCOVERPAGEINFO where CUSTOMERCOVERPAGEINFO_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerCoverPageInfo obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERCOVERPAGEINFO");
        int index = 1;
        // A new column needs a set call at the same position as in CREATE, or every later
        // parameter shifts by one.
        stmt.setLong(index++, id);
        
        setRef(stmt, index++, obj.getCustomer());
        stmt.setLong(index++, obj.getCustomerID());
        stmt.setLong(index++, obj.getWebUserID());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the last parameter, 6, so the index is not advanced.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerCoverPageInfo obj, long sysUserID) throws Exception {
        int index = 1;
        
        setRef(stmt, index++, obj.getCustomer());
        stmt.setLong(index++, obj.getCustomerID());
        stmt.setLong(index++, obj.getWebUserID());
        stmt.setLong(index++, sysUserID);
        // The index is advanced here, unlike in create, because the key follows at 6.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No updated row is reported as an SQLException with vendor code 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerCoverPageInfo obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CustomerCoverPageInfo obj) throws SQLException {
            obj.setID(rs.getLong(1));
            long customerID = rs.getLong(2);
            // wasNull separates SQL NULL from 0. A NULL CUSTOMER_ID leaves the object's customer
            // as it was, while a stored 0 gives a Customer with id 0.
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            // CUSTOMERID and WEBUSERID load as 0 when NULL.
            obj.setCustomerID(rs.getLong(3));
            obj.setWebUserID(rs.getLong(4));
            obj.setSystemUserID(rs.getLong(5));
            obj.setTimestamp(rs.getTimestamp(6));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerCoverPageInfo> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerCoverPageInfo> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The select ends in a space and takes the clause as given, so callers pass "where
            // ..." or the empty string for all rows. The values bind from parameter 1 in order.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERCOVERPAGEINFO_ID, CUSTOMER_ID, CUSTOMERID, WEBUSERID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCOVERPAGEINFO " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerCoverPageInfo obj = new CustomerCoverPageInfo();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Errors go to ExceptionHandlerServer.handle, and if it returns, the rows read so far
            // are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CustomerCoverPageInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // Without criteria, or when they give no clause, every row is read through selectList with
        // no where.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerCoverPageInfo> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERCOVERPAGEINFO_ID, CUSTOMER_ID, CUSTOMERID, WEBUSERID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCOVERPAGEINFO where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerCoverPageInfo obj = new CustomerCoverPageInfo();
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
            // NUMERIC is the declared type of the NULL that is bound for a missing reference.
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    public boolean existsCustomerCoverPageInfo(long customerID) throws ServerArchipelException {
        return DbUtils.queryLong(0, "select count(*) from CUSTOMERCOVERPAGEINFO where CUSTOMER_ID = ?", customerID) > 0;
    }

    public boolean existsInvoiceCoverPageInfo(long invoiceHeaderID) throws ServerArchipelException {
        // This counts in INVOICECOVERPAGEINFO by invoice header, not in this delegate's table.
        return DbUtils.queryLong(0, "select count(*) from INVOICECOVERPAGEINFO where INVOICEHEADER_ID = ?", invoiceHeaderID) > 0;
    }
}
