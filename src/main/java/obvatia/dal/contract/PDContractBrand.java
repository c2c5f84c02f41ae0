/*
 * Maps the brands of contracts to and from rows of CONTRACTBRAND. The constructor sets the SQL
 * texts that the PersistenceDelegate base prepares and hands to create, store and loadInfo. values
 * lists the five non-key columns in FIELDS order, so the insert (after the ID) and the update
 * (before the ID) bind one array. read decodes a row for loadInfo and select. getCollection and
 * loadAll both go through select: the first binds selection criteria, the second binds a contract
 * ID.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractBrand;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the contract brands (table CONTRACTBRAND). */
@Repository
public class PDContractBrand extends PersistenceDelegate<ContractBrand> {

    /**
     * This order sets the CREATE placeholders and the indexes used in read. A new column must be
     * added to values, read and STORE together.
     */
    private static final String FIELDS = "CONTRACTBRAND_ID, CONTRACT_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP";

    public PDContractBrand() {
        TABLENAME = "CONTRACTBRAND";
        // There are six placeholders: the ID and the five entries of values.
        CREATE = "insert into CONTRACTBRAND (" + FIELDS + ") values (" + getParams(6) + ")";
        // The key is the last placeholder, at values.length + 1, which is 6.
        STORE = "update CONTRACTBRAND set CONTRACT_ID = ?, CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTBRAND_ID = ?";
        LOAD = "select " + FIELDS + " from CONTRACTBRAND where CONTRACTBRAND_ID = ?";
        REMOVE = "delete from CONTRACTBRAND where CONTRACTBRAND_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(ContractBrand obj, long sysUserID) {
        // The contract is written as its ID through DbUtils.idOf. The timestamp is the server
        // clock when the values are built.
        return new Object[] {DbUtils.idOf(obj.getContract()),
                obj.getCode(),
                obj.getDescription(),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, ContractBrand obj, long sysUserID) throws Exception {
        // The new key comes from getTableNextID on the transaction's connection.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTBRAND");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // Positions start at 2 after the ID: the contract ID goes to 2 and the timestamp to 6.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        // The ID is given to the object only after the insert has returned.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractBrand obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        stmt.setLong(values.length + 1, obj.getID());
        // If no row matched the key, an SQLException is thrown.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractBrand obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row raises the same exception as in store.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            // Only the result set is closed; the statement is the caller's.
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, ContractBrand obj) throws SQLException {
        obj.setID(rs.getLong(1));
        long contractID = rs.getLong(2);
        // An ID of 0, which getLong also returns for NULL, becomes a null contract. Any other
        // value becomes a Contract holding only the ID.
        obj.setContract(contractID == 0 ? null : new Contract(contractID));
        obj.setCode(rs.getString(3));
        obj.setDescription(rs.getString(4));
        obj.setSystemUserID(rs.getLong(5));
        obj.setTimestamp(rs.getTimestamp(6));
    }

    @Override
    public List<ContractBrand> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or an empty where from them, select every brand.
        String where = sc == null ? null : getSQLWhere(sc);
        // The leading space is needed because select appends the clause right after the table
        // name.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of CONTRACTBRAND for the clause (where, order by), bound to the criteria or to the values. */
    private List<ContractBrand> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<ContractBrand> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from CONTRACTBRAND" + clause);
            // When criteria are given they do the binding and the varargs are ignored.
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractBrand obj = new ContractBrand();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractBrand> loadAll(long contractID) throws ServerArchipelException {
        // Null is passed as the criteria so that the contract ID is bound as a value. The brands
        // of that contract come back ordered by CODE.
        return select(" where CONTRACT_ID = ? order by CODE", null, contractID);
    }
}
