/*
 * Stores and reads contract billing comments in CONTRACTBILLINGCOMMENTS, mapping only the key, the
 * user ID and the timestamp. The constructor sets the SQL texts that the PersistenceDelegate base
 * prepares and passes to create, store and loadInfo. readRow decodes a row in LOAD column order
 * and is shared by every read path. selectList runs fixed clauses with positional values, and
 * getCollection runs clauses built from selection criteria. getContractBillingCommentsForIDAndType
 * narrows the table to one contract and comment type and returns at most one object.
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
import obvatia.bl.contract.ContractBillingComments;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractBillingComments (table CONTRACTBILLINGCOMMENTS). */
@Repository
public class PDContractBillingComments extends PersistenceDelegate<ContractBillingComments> {

    public PDContractBillingComments() {
        this.TABLENAME = "CONTRACTBILLINGCOMMENTS";
        // The three placeholders are ID, user and timestamp, in the order create binds them.
        this.CREATE = "insert into CONTRACTBILLINGCOMMENTS (CONTRACTBILLINGCOMMENTS_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
        this.LOAD = "select CONTRACTBILLINGCOMMENTS_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTBILLINGCOMMENTS where CONTRACTBILLINGCOMMENTS_ID = ?";
        // The key is the third placeholder, so store binds it last.
        this.STORE = "update CONTRACTBILLINGCOMMENTS set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTBILLINGCOMMENTS_ID = ?";
        this.REMOVE = "delete from CONTRACTBILLINGCOMMENTS where CONTRACTBILLINGCOMMENTS_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractBillingComments obj, long sysUserID) throws Exception {
        // The key is drawn from getTableNextID on the transaction's connection before the insert.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTBILLINGCOMMENTS");
        int index = 1;
        // index is post-incremented: the ID goes to 1, the user to 2, and the timestamp to 3.
        stmt.setLong(index++, id);
        
        
        stmt.setLong(index++, sysUserID);
        // The timestamp is the server clock when the insert is bound.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The ID is set on the object only after execute has returned without an exception.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractBillingComments obj, long sysUserID) throws Exception {
        int index = 1;
        
        
        // The user and timestamp fill placeholders 1 and 2; the key fills 3 below.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // If no row was updated, an SQLException is raised instead of returning normally.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractBillingComments obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The prepared LOAD has the key as its only placeholder.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row raises the same exception as a missing row in store.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, ContractBillingComments obj) throws SQLException {
            // The indexes follow the select list (key, user, timestamp), so every select here must
            // keep that column order. getLong turns NULL into 0.
            obj.setID(rs.getLong(1));
            
            obj.setSystemUserID(rs.getLong(2));
            obj.setTimestamp(rs.getTimestamp(3));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractBillingComments> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractBillingComments> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The clause comes after a space and must carry its own keyword or be empty. The
            // values bind from placeholder 1 in the order given.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTBILLINGCOMMENTS_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTBILLINGCOMMENTS " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractBillingComments obj = new ContractBillingComments();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer. If it returns, the list holds the rows read
            // before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractBillingComments> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // Null criteria fall back to an unfiltered selectList.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractBillingComments> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The keyword "where " is added here, so the text from getSQLWhere is used as a bare
            // condition.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTBILLINGCOMMENTS_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTBILLINGCOMMENTS where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractBillingComments obj = new ContractBillingComments();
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

    /** The billing comment of the type of the contract, or null. */
    public ContractBillingComments getContractBillingCommentsForIDAndType(long contractID, int commentType) throws ServerArchipelException {
        // The contract ID binds to placeholder 1 and the comment type to 2.
        List<ContractBillingComments> list = selectList("where CONTRACT_ID = ? and COMMENTTYPE = ?", contractID, commentType);
        // There is no order by, so if several rows match, which one is first depends on the
        // database. An empty result gives null.
        return list.isEmpty() ? null : list.get(0);
    }
}
