/*
 * Stores and reads contract attributes in CONTRACTATTRIBUTE, mapping only the key, the user ID and
 * the timestamp. The constructor sets the SQL texts that the PersistenceDelegate base prepares and
 * passes to create, store and loadInfo. readRow decodes a row in LOAD column order and is shared
 * by loadInfo, selectList and getCollection. selectList binds positional values for fixed queries,
 * while getCollection binds criteria values through doBindVariables. getContractAttrCollection
 * finds attributes through the CONTRACTCOMPLIANCY table.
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
import obvatia.bl.contract.ContractAttribute;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractAttribute (table CONTRACTATTRIBUTE). */
@Repository
public class PDContractAttribute extends PersistenceDelegate<ContractAttribute> {

    public PDContractAttribute() {
        this.TABLENAME = "CONTRACTATTRIBUTE";
        // The three placeholders are ID, user and timestamp, in the order create binds them.
        this.CREATE = "insert into CONTRACTATTRIBUTE (CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
        this.LOAD = "select CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTATTRIBUTE where CONTRACTATTRIBUTE_ID = ?";
        // The key is the third placeholder, so store binds it last.
        this.STORE = "update CONTRACTATTRIBUTE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTATTRIBUTE_ID = ?";
        this.REMOVE = "delete from CONTRACTATTRIBUTE where CONTRACTATTRIBUTE_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractAttribute obj, long sysUserID) throws Exception {
        // The key comes from getTableNextID on the transaction's connection before the insert.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTATTRIBUTE");
        int index = 1;
        // index is post-incremented, so the ID goes to 1 and the user to 2. The timestamp takes
        // the remaining value 3 without a further increment.
        stmt.setLong(index++, id);
        
        
        stmt.setLong(index++, sysUserID);
        // The timestamp is the server clock at bind time, not a value carried by the object.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The object gets its ID only once execute has returned without an exception.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractAttribute obj, long sysUserID) throws Exception {
        int index = 1;
        
        
        // Indexes 1 and 2 fill the set list, and the key goes to 3 for the where.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // If no row was updated the key no longer exists, and an SQLException is thrown.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractAttribute obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The statement is the prepared LOAD, whose only placeholder is the key.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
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
    protected void readRow(ResultSet rs, ContractAttribute obj) throws SQLException {
            // Column indexes follow the select list: 1 is the key, 2 the user, 3 the timestamp.
            // Every select in this class must keep that order. getLong returns 0 for NULL.
            obj.setID(rs.getLong(1));
            
            obj.setSystemUserID(rs.getLong(2));
            obj.setTimestamp(rs.getTimestamp(3));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractAttribute> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractAttribute> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where is appended after a space, so it must start with its own keyword or be empty.
            // The values bind to placeholders 1, 2 and so on in order.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTATTRIBUTE " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractAttribute obj = new ContractAttribute();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to the handler. If it returns, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractAttribute> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // Null criteria select every row through selectList with no clause.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractAttribute> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Unlike in selectList, the keyword "where " is added here, so the text from
            // getSQLWhere must be a bare condition.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTATTRIBUTE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTATTRIBUTE where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractAttribute obj = new ContractAttribute();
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

    /** The attributes of the contract (through its compliancy rules). */
    public List<ContractAttribute> getContractAttrCollection(long contractID) throws ServerArchipelException {
        // The subquery takes the attributes named by any compliancy row of the contract. "in"
        // lists an attribute once even if several rows name it, and the result is ordered by key.
        return selectList("where CONTRACTATTRIBUTE_ID in (select CONTRACTATTRIBUTE_ID from CONTRACTCOMPLIANCY where CONTRACT_ID = ?) order by CONTRACTATTRIBUTE_ID",
                contractID);
    }
}
