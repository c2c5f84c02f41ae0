/*
 * Maps Cluster objects to rows of CLUSTER and back, and answers cluster lookups by customer and
 * plant. The constructor sets the SQL that the PersistenceDelegate base prepares; create, store
 * and loadInfo bind or read those statements in column order. readRow is the one place the six
 * LOAD columns become a Cluster, and loadInfo, selectList and getCollection all use it. Free
 * selects reuse the same column list with a caller's where clause. queryLong and queryLongs serve
 * single-number lookups such as the financial year start, and every statement runs on the current
 * Transaction connection.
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
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Cluster;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of Cluster (table CLUSTER). */
@Repository
public class PDCluster extends PersistenceDelegate<Cluster> {

    public PDCluster() {
        this.TABLENAME = "CLUSTER";
        // The column order here is the order create binds: ID, CODE, DESCRIPTION,
        // INVOICEFREQUENCY_ID, SYSTEMUSER_ID, TIMESTAMP, so getParams gets 6 to match.
        this.CREATE = "insert into CLUSTER (CLUSTER_ID, CODE, DESCRIPTION, INVOICEFREQUENCY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
        // readRow reads by position, so this column order must stay identical to readRow and to
        // the column lists repeated in selectList and getCollection.
        this.LOAD = "select CLUSTER_ID, CODE, DESCRIPTION, INVOICEFREQUENCY_ID, SYSTEMUSER_ID, TIMESTAMP from CLUSTER where CLUSTER_ID = ?";
        // The key is the last parameter, so store binds CLUSTER_ID at index 6 after the five
        // set-clause values.
        this.STORE = "update CLUSTER set CODE = ?, DESCRIPTION = ?, INVOICEFREQUENCY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLUSTER_ID = ?";
        this.REMOVE = "delete from CLUSTER where CLUSTER_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, Cluster obj, long sysUserID) throws Exception {
        // The new key is fetched before any binding but written back to obj only after execute
        // succeeds, so a failed insert leaves the object without an ID.
        long id = getTableNextID(Transaction.getConnection(), "CLUSTER");
        // index++ advances after each bind; the timestamp binds plain index because it is the last
        // parameter, number 6.
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getCode());
        stmt.setString(index++, obj.getDescription());
        // A cluster without an invoice frequency is stored as NULL through setRef instead of
        // failing on the null reference.
        setRef(stmt, index++, obj.getInvoiceFrequency());
        stmt.setLong(index++, sysUserID);
        // TIMESTAMP is the server's local time at the moment of writing, never a value carried by
        // the object; store does the same.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, Cluster obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getCode());
        stmt.setString(index++, obj.getDescription());
        setRef(stmt, index++, obj.getInvoiceFrequency());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // After the five set-clause values index is 6, the where CLUSTER_ID parameter.
        stmt.setLong(index, obj.getID());
        // Zero updated rows means no CLUSTER row has this ID, and it is raised as an SQLException
        // so the change is not silently lost.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Cluster obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // LOAD has a single parameter, so obj must already carry the ID to load.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row raises the same SQLException as store, so callers never receive a
            // half-filled object.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed; the statement was passed in by the caller and is not
            // closed here.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, Cluster obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setCode(rs.getString(2));
            obj.setDescription(rs.getString(3));
            // getLong returns 0 for SQL NULL, so wasNull is what tells a missing frequency from an
            // ID of 0; on NULL the object's frequency is simply not set.
            long invoiceFrequencyID = rs.getLong(4);
            if (!rs.wasNull()) {
                obj.setInvoiceFrequency(new InvoiceFrequency(invoiceFrequencyID));
            }
            // A NULL SYSTEMUSER_ID is read as 0.
            obj.setSystemUserID(rs.getLong(5));
            obj.setTimestamp(rs.getTimestamp(6));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<Cluster> selectList(String where, Object... values) throws ServerArchipelException {
        List<Cluster> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where is appended as given, so callers include the word where themselves, or pass an
            // empty string for all rows; values bind to its placeholders in order from 1.
            stmt = Transaction.getConnection().prepareStatement("select CLUSTER_ID, CODE, DESCRIPTION, INVOICEFREQUENCY_ID, SYSTEMUSER_ID, TIMESTAMP from CLUSTER " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                Cluster obj = new Cluster();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer.handle; if it returns, the rows read before
            // the failure are returned, and finally closes both resources either way.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<Cluster> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria and a null clause from getSQLWhere both fall back to all rows,
        // unordered.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<Cluster> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Unlike selectList, the where keyword is added here, and doBindVariables must bind
            // exactly the parameters that getSQLWhere put into sqlWhere.
            stmt = Transaction.getConnection().prepareStatement("select CLUSTER_ID, CODE, DESCRIPTION, INVOICEFREQUENCY_ID, SYSTEMUSER_ID, TIMESTAMP from CLUSTER where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Cluster obj = new Cluster();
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
     * Binds the referenced object's ID, or an SQL NULL of type NUMERIC when there is no object;
     * used for nullable foreign keys.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    /** The month the financial year starts in for the customer's cluster with the invoice frequency (1, a calendar year, when none). */
    public int getClusterFinancialYearStart(long customerID, long invoiceFrequencyID) throws ServerArchipelException {
        // The joins run CUSTOMER to CUSTOMERSPERCLUSTER to CLUSTER and keep the cluster with the
        // given invoice frequency; if several rows match, queryLong takes only the first.
        long month = queryLong("select cl.FINANCIALYEARSTART from CLUSTER cl, CUSTOMERSPERCLUSTER cpc, CUSTOMER c where cpc.CLUSTER = cl.CLUSTER_ID"
                + " and cpc.CUSTOMERSPERCLUSTER_ID = c.CUSTOMERSPERCLUSTER_ID and c.CUSTOMER_ID = ? and cl.INVOICEFREQUENCY_ID = ?", customerID, invoiceFrequencyID);
        // queryLong yields -1 when no row matches and getLong yields 0 for a NULL column, so both
        // become month 1; a stored 4 gives 4.
        return month <= 0 ? 1 : (int) month;
    }

    /** The clusters of the customers of the plant. */
    public List<Cluster> getClustersForPlant(long plantID) throws ServerArchipelException {
        // Plant leads to business units, those to customers by default business unit, and those to
        // clusters through CUSTOMERSPERCLUSTER; the in-subselect lists each cluster once even when
        // many customers share it.
        return selectList("where CLUSTER_ID in (select cpc.CLUSTER from CUSTOMERSPERCLUSTER cpc, CUSTOMER c, BUSINESSUNIT bu where c.CUSTOMERSPERCLUSTER_ID ="
                + " cpc.CUSTOMERSPERCLUSTER_ID and c.DEFAULTBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID and bu.PLANT_ID = ?) order by CODE", plantID);
    }

    /** Runs a select of one number column with the given values bound; the first row's value, or -1 when there is none. */
    protected long queryLong(String sql, Object... values) throws ServerArchipelException {
        List<Long> result = queryLongs(sql, values);
        // An empty result gives -1, the value getClusterFinancialYearStart turns into month 1.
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
                result.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
