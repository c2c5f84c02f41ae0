/*
 * Maps rows of CUSTOMERSPERCLUSTER, which pair a row ID with a cluster, to CustomersPerCluster
 * objects. The base class runs the SQL set in the constructor and hands the statements to create,
 * store and loadInfo. readRow is the one row mapping, and loadInfo, selectList and getCollection
 * all use it. The link to a customer is held on the CUSTOMER table, so loadAll finds a customer's
 * rows through that table and not through a column here.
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
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomersPerCluster (table CUSTOMERSPERCLUSTER). */
@Repository
public class PDCustomersPerCluster extends PersistenceDelegate<CustomersPerCluster> {

    public PDCustomersPerCluster() {
        this.TABLENAME = "CUSTOMERSPERCLUSTER";
        // Placeholder order is ID, cluster, user, timestamp; create binds in that order, and STORE
        // puts the ID last.
        this.CREATE = "insert into CUSTOMERSPERCLUSTER (CUSTOMERSPERCLUSTER_ID, CLUSTER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
        this.LOAD = "select CUSTOMERSPERCLUSTER_ID, CLUSTER, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSPERCLUSTER where CUSTOMERSPERCLUSTER_ID = ?";
        this.STORE = "update CUSTOMERSPERCLUSTER set CLUSTER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERSPERCLUSTER_ID = ?";
        this.REMOVE = "delete from CUSTOMERSPERCLUSTER where CUSTOMERSPERCLUSTER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomersPerCluster obj, long sysUserID) throws Exception {
        // The ID is copied into obj only after the insert executes, so a failed insert leaves obj
        // unchanged.
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERSPERCLUSTER");
        int index = 1;
        stmt.setLong(index++, id);
        
        // A cluster must be set on obj, because its ID is read without a null check, here and in
        // store.
        stmt.setLong(index++, obj.getCluster().getID());
        stmt.setLong(index++, sysUserID);
        // The timestamp is the server's current local time, not a value from obj.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomersPerCluster obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setLong(index++, obj.getCluster().getID());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No updated row means the ID does not exist, and this is reported as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomersPerCluster obj) throws Exception {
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
    protected void readRow(ResultSet rs, CustomersPerCluster obj) throws SQLException {
            obj.setID(rs.getLong(1));
            // getLong returns 0 for NULL, so a row without a cluster reads as a Cluster with ID 0,
            // never as a null cluster; only the ID is set.
            obj.setCluster(new Cluster(rs.getLong(2)));
            obj.setSystemUserID(rs.getLong(3));
            obj.setTimestamp(rs.getTimestamp(4));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomersPerCluster> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomersPerCluster> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Callers start the where text with "where" or pass "" for all rows; values fill the
            // placeholders from 1.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERSPERCLUSTER_ID, CLUSTER, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSPERCLUSTER " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomersPerCluster obj = new CustomersPerCluster();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns, the rows read before the failure are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CustomersPerCluster> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // Null criteria, or criteria for which getSQLWhere returns null, select all rows
        // unordered.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomersPerCluster> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERSPERCLUSTER_ID, CLUSTER, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSPERCLUSTER where " + sqlWhere);
            // The criteria's values fill the placeholders of the text built from the same
            // criteria.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomersPerCluster obj = new CustomersPerCluster();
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

    /** The cluster links of the customer. */
    public List<CustomersPerCluster> loadAll(long customerID) throws ServerArchipelException {
        // For example, a CUSTOMER row 8 whose CUSTOMERSPERCLUSTER_ID is 3 yields link row 3, and a
        // customer with no link yields an empty list.
        return selectList("where CUSTOMERSPERCLUSTER_ID in (select CUSTOMERSPERCLUSTER_ID from CUSTOMER where CUSTOMER_ID = ?)", customerID);
    }
}
