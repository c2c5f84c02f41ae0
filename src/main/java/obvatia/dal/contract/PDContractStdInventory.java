/*
 * Maps ContractStdInventory objects to rows of CONTRACTSTDINVENTORY, of which it writes and reads
 * only the ID, the system user and the timestamp. The constructor sets the SQL texts that the
 * PersistenceDelegate base uses, and create, store and loadInfo bind the statement they are given
 * in that column order. Reads share readRow, so LOAD, selectList and getCollection must list their
 * columns in the same order. Deletion per contract customer goes through execUpdate. Everything
 * runs on Transaction.getConnection(), inside the current transaction.
 */
package obvatia.dal.contract;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.contract.ContractStdInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractStdInventory (table CONTRACTSTDINVENTORY). */
@Repository
public class PDContractStdInventory extends PersistenceDelegate<ContractStdInventory> {

    public PDContractStdInventory() {
        this.TABLENAME = "CONTRACTSTDINVENTORY";
        // Three columns, hence getParams(3); the CONTRACT_ID and CUSTOMER_ID that the removal
        // below filters on are neither written here nor read by LOAD.
        this.CREATE = "insert into CONTRACTSTDINVENTORY (CONTRACTSTDINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
        this.LOAD = "select CONTRACTSTDINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTSTDINVENTORY where CONTRACTSTDINVENTORY_ID = ?";
        this.STORE = "update CONTRACTSTDINVENTORY set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTSTDINVENTORY_ID = ?";
        this.REMOVE = "delete from CONTRACTSTDINVENTORY where CONTRACTSTDINVENTORY_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractStdInventory obj, long sysUserID) throws Exception {
        // The ID is drawn before the insert and set on the object only once execute returns, so a
        // failed insert leaves the object unchanged.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTSTDINVENTORY");
        int index = 1;
        stmt.setLong(index++, id);
        
        
        stmt.setLong(index++, sysUserID);
        // The last parameter (index 3) is the server's current time, not the object's timestamp.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractStdInventory obj, long sysUserID) throws Exception {
        int index = 1;
        
        
        // STORE sets only the user and the time, so store re-stamps the row; the ID of the where
        // clause goes at index 3.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // A zero update count means no row has this ID, and it becomes an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractStdInventory obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // LOAD has one parameter, the ID.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row throws; only the first row is read.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed; the statement was passed in and stays open.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, ContractStdInventory obj) throws SQLException {
            // Indexes 1 to 3 follow the select lists of LOAD, selectList and getCollection;
            // getLong returns 0 for SQL NULL.
            obj.setID(rs.getLong(1));
            
            obj.setSystemUserID(rs.getLong(2));
            obj.setTimestamp(rs.getTimestamp(3));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractStdInventory> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractStdInventory> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text goes straight after the table name, so it must be empty or begin with
            // "where" or "order by"; values fill the "?" marks by position.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTSTDINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTSTDINVENTORY " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractStdInventory obj = new ContractStdInventory();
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

    public List<ContractStdInventory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria, or a null where text from getSQLWhere, reads all rows through
        // selectList("").
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractStdInventory> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // "where" is added here, so the getSQLWhere text is a bare condition whose parameters
            // doBindVariables binds from the same criteria.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTSTDINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTSTDINVENTORY where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractStdInventory obj = new ContractStdInventory();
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

    public void removeContractCustomerStandardInventory(long contractID, long customerID) throws ServerArchipelException {
        // Deletes every row for this contract and customer; the row count is ignored.
        execUpdate("delete from CONTRACTSTDINVENTORY where CONTRACT_ID = ? and CUSTOMER_ID = ?", contractID, customerID);
    }

    /** Runs an insert, update or delete with the given values bound; the number of rows changed. */
    protected int execUpdate(String sql, Object... values) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // Runs on the transaction's connection and does not commit.
            stmt = Transaction.getConnection().prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            return stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // If the handler returns, 0 comes back, the same as when no row matched, so the count
            // alone cannot tell a failure from an empty match.
            return 0;
        } finally {
            // Runs on every exit, including after the return inside the try.
            DbUtils.close(stmt);
        }
    }
}
