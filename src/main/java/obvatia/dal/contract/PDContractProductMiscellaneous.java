/*
 * Maps contract product miscellaneous records between ContractProductMiscellaneous objects and the
 * CONTRACTPRODUCTMISCELLANEOUS table over the current Transaction's connection. The constructor
 * fills the inherited SQL texts. The create, store and readRow methods must match the placeholder
 * and column order of those texts one for one. Row-level create, store and loadInfo bind into
 * statements handed in by the caller, while the list and contract-wide methods prepare their own.
 * The EAN, NAN and brandless columns are touched in this class only by the contract-wide queries,
 * never by create or store.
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
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.Contract;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractProductMiscellaneous (table CONTRACTPRODUCTMISCELLANEOUS). */
@Repository
public class PDContractProductMiscellaneous extends PersistenceDelegate<ContractProductMiscellaneous> {

    public PDContractProductMiscellaneous() {
        this.TABLENAME = "CONTRACTPRODUCTMISCELLANEOUS";
        // The insert writes only the ID, user and timestamp columns, and getParams gets 3 to match
        // them. Adding a column means changing this count, the column list and the binding order
        // in create together.
        this.CREATE = "insert into CONTRACTPRODUCTMISCELLANEOUS (CONTRACTPRODUCTMISCELLANEOUS_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
        this.LOAD = "select CONTRACTPRODUCTMISCELLANEOUS_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCTMISCELLANEOUS_ID = ?";
        // The key placeholder comes last in the update, which is why store binds the ID after the
        // user and timestamp.
        this.STORE = "update CONTRACTPRODUCTMISCELLANEOUS set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCTMISCELLANEOUS_ID = ?";
        this.REMOVE = "delete from CONTRACTPRODUCTMISCELLANEOUS where CONTRACTPRODUCTMISCELLANEOUS_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractProductMiscellaneous obj, long sysUserID) throws Exception {
        // getTableNextID supplies the key on the transaction's connection before anything is
        // bound, so it can fill the first placeholder.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCTMISCELLANEOUS");
        int index = 1;
        stmt.setLong(index++, id);
        
        
        stmt.setLong(index++, sysUserID);
        // The timestamp is the server clock at insert time, not a value held by the object.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        // The object receives its ID only after execute returns, so a failed insert leaves its old
        // ID in place.
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractProductMiscellaneous obj, long sysUserID) throws Exception {
        int index = 1;
        
        
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // An update that matches no row raises an SQLException with vendor code 1403 instead of
        // passing silently, for example when no row has the object's ID.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractProductMiscellaneous obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The statement passed in is the LOAD select, whose only placeholder is the ID; it is
            // left open here and only its result set is closed.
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
    protected void readRow(ResultSet rs, ContractProductMiscellaneous obj) throws SQLException {
            obj.setID(rs.getLong(1));
            
            obj.setSystemUserID(rs.getLong(2));
            obj.setTimestamp(rs.getTimestamp(3));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractProductMiscellaneous> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractProductMiscellaneous> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended after a space, so it must be empty (every row) or start
            // with where or order by. Values are bound to its placeholders in order from 1.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRODUCTMISCELLANEOUS_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTMISCELLANEOUS " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProductMiscellaneous obj = new ContractProductMiscellaneous();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures go to ExceptionHandlerServer; if that returns instead of throwing, the rows
            // read before the failure are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractProductMiscellaneous> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Null criteria, or criteria for which getSQLWhere gives null, select the whole table
        // through selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractProductMiscellaneous> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPRODUCTMISCELLANEOUS_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTMISCELLANEOUS where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractProductMiscellaneous obj = new ContractProductMiscellaneous();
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

    /** True when a miscellaneous product setting of the contract has an EAN or NAN number. */
    public boolean existsCPMWithEANNumberOfNANNumberNotNull(long contractID) throws ServerArchipelException {
        // Joins to CONTRACTPRODUCT to reach the contract; a single row with either number set is
        // enough to give true.
        return DbUtils.queryLong(0, "select count(*) from CONTRACTPRODUCTMISCELLANEOUS m, CONTRACTPRODUCT cp where cp.CONTRACTPRODUCT_ID = m.CONTRACTPRODUCT_ID"
                + " and cp.CONTRACT_ID = ? and (m.EANNUMBER is not null or m.NANNUMBER is not null)", contractID) > 0;
    }

    /** True when no other contract product of the contract has the EAN number. */
    public boolean isEANNumberUnique(long contractID, long contractProductID, long eanNumber) throws ServerArchipelException {
        // Leaving out the contract product itself keeps its own stored EAN from counting as a
        // clash, so re-saving an unchanged number still passes.
        return DbUtils.queryLong(0, "select count(*) from CONTRACTPRODUCTMISCELLANEOUS m, CONTRACTPRODUCT cp where cp.CONTRACTPRODUCT_ID = m.CONTRACTPRODUCT_ID"
                + " and cp.CONTRACT_ID = ? and m.CONTRACTPRODUCT_ID <> ? and m.EANNUMBER = ?", contractID, contractProductID, eanNumber) == 0;
    }

    /** True when no other contract product of the contract (of the product) has the NAN number. */
    public boolean isNANNumberUnique(long contractID, long contractProductID, long productID, long nanNumber) throws ServerArchipelException {
        // productID is bound twice. A value of 0 or less turns the product test off and checks the
        // whole contract, while 42 checks only rows of product 42.
        return DbUtils.queryLong(0, "select count(*) from CONTRACTPRODUCTMISCELLANEOUS m, CONTRACTPRODUCT cp where cp.CONTRACTPRODUCT_ID = m.CONTRACTPRODUCT_ID"
                + " and cp.CONTRACT_ID = ? and m.CONTRACTPRODUCT_ID <> ? and (? <= 0 or cp.PRODUCT_ID = ?) and m.NANNUMBER = ?", contractID, contractProductID,
                productID, productID, nanNumber) == 0;
    }

    public void setEANNumberAndNANNumberToNullForCPM(long contractID) throws ServerArchipelException {
        // Clears both numbers on every miscellaneous row whose contract product belongs to the
        // contract, found through the CONTRACTPRODUCT subquery.
        DbUtils.update("update CONTRACTPRODUCTMISCELLANEOUS set EANNUMBER = null, NANNUMBER = null where CONTRACTPRODUCT_ID in (select CONTRACTPRODUCT_ID"
                + " from CONTRACTPRODUCT where CONTRACT_ID = ?)", contractID);
    }

    /** Marks the contract's miscellaneous product settings brandless (or not). */
    public void updateContractProductsMiscForBrandless(Contract contract, boolean brandless) throws ServerArchipelException {
        // The flag is stored as Y or N, the same encoding used for boolean columns elsewhere in
        // these delegates.
        DbUtils.update("update CONTRACTPRODUCTMISCELLANEOUS set BRANDLESS = ? where CONTRACTPRODUCT_ID in (select CONTRACTPRODUCT_ID from CONTRACTPRODUCT"
                + " where CONTRACT_ID = ?)", brandless ? "Y" : "N", contract.getID());
    }
}
