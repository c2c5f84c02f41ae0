/*
 * Maps ContractWearerFunction objects to rows of CONTRACTWEARERFUNCTION using the SQL text set in
 * the constructor. create, store and loadInfo receive an already prepared statement and bind it in
 * the column order of the matching text, stamping each written row with the acting system user and
 * the current time. readRow is the one place that maps the selected columns back into an object,
 * and loadInfo, selectList and getCollection all share it. The two query methods at the end use
 * DbUtils helpers and return only IDs or a yes/no answer.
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
import obvatia.bl.contract.ContractWearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractWearerFunction (table CONTRACTWEARERFUNCTION). */
@Repository
public class PDContractWearerFunction extends PersistenceDelegate<ContractWearerFunction> {

    /**
     * The four statements fix the column order that every binder and readRow must follow. Adding a
     * column means changing the text here, the count passed to getParams, and the bind and read
     * code together.
     */
    public PDContractWearerFunction() {
        this.TABLENAME = "CONTRACTWEARERFUNCTION";
        this.CREATE = "insert into CONTRACTWEARERFUNCTION (CONTRACTWEARERFUNCTION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
        this.LOAD = "select CONTRACTWEARERFUNCTION_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTWEARERFUNCTION where CONTRACTWEARERFUNCTION_ID = ?";
        this.STORE = "update CONTRACTWEARERFUNCTION set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTWEARERFUNCTION_ID = ?";
        this.REMOVE = "delete from CONTRACTWEARERFUNCTION where CONTRACTWEARERFUNCTION_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractWearerFunction obj, long sysUserID) throws Exception {
        // The new key is taken before any binding because it is the first parameter. It is put on
        // the object only after the insert has run, so a failed insert leaves the object's ID as
        // it was.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTWEARERFUNCTION");
        int index = 1;
        stmt.setLong(index++, id);
        
        
        stmt.setLong(index++, sysUserID);
        // index is not incremented here because this is the third and last parameter.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractWearerFunction obj, long sysUserID) throws Exception {
        int index = 1;
        
        
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // An update that matches no row means no row has this ID. Throwing an SQLException with
        // vendor code 1403 turns that case into an error instead of a silent no-op.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractWearerFunction obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // obj must already carry its ID. The statement belongs to the caller, so only the
            // result set is closed here.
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
    protected void readRow(ResultSet rs, ContractWearerFunction obj) throws SQLException {
            // Positions 1 to 3 follow the select lists in LOAD, selectList and getCollection,
            // which must all keep the same column order.
            obj.setID(rs.getLong(1));
            
            obj.setSystemUserID(rs.getLong(2));
            obj.setTimestamp(rs.getTimestamp(3));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractWearerFunction> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractWearerFunction> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // where is appended directly after the table name, so it must be empty or begin with
            // the keyword where. values are bound positionally from parameter 1, in the order
            // their placeholders appear in the clause.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTWEARERFUNCTION_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTWEARERFUNCTION " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractWearerFunction obj = new ContractWearerFunction();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures are handed to ExceptionHandlerServer.handle, and the finally block still
            // closes both the result set and the statement.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractWearerFunction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria object, or criteria that yield no where clause, returns every row of the
        // table.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractWearerFunction> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTWEARERFUNCTION_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTWEARERFUNCTION where " + sqlWhere);
            // doBindVariables fills the placeholders that getSQLWhere put into the clause, so both
            // must be called with the same criteria.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractWearerFunction obj = new ContractWearerFunction();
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

    /** The contract's own wearer functions (not those per customer). */
    public List<ContractWearerFunction> getAvailableContractWearerFunctions(long contractID) throws ServerArchipelException {
        List<ContractWearerFunction> result = new ArrayList<>();
        // Only IDs are read, so each returned object carries its ID and nothing else. Rows tied to
        // a customer are left out, and the result is in ascending ID order.
        for (Long id : DbUtils.queryLongs("select CONTRACTWEARERFUNCTION_ID from CONTRACTWEARERFUNCTION where CONTRACT_ID = ? and CUSTOMER_ID is null"
                + " order by CONTRACTWEARERFUNCTION_ID", contractID)) {
            result.add(new ContractWearerFunction(id));
        }
        return result;
    }

    /** True when a wearer of a customer of the contract holds more items of the product (finishing method) than the maximum. */
    public boolean hasContractInventoryExceedingControlMax(long contractID, long productID, long finishingMethodID, int controlMaxInventory)
            throws ServerArchipelException {
        // Counts wearers whose summed CIRCINVENTORY, over inventory rows of the product that are
        // not yet inactive, exceeds the maximum. finishingMethodID is bound twice, and a value of
        // zero or less makes the first test true, so every finishing method counts. Example: with
        // a maximum of 10, a wearer with active rows of 6 and 5 sums to 11 > 10, so the count is 1
        // and the result is true; rows of 4 and 5 sum to 9 and are not counted.
        return DbUtils.queryLong(0, "select count(*) from (select we.WEARER_ID from WEARERINVENTORY wi, WEAREREMPLOYMENT we, WEARER w, CONTRACTCUSTOMER cc"
                + " where we.WEAREREMPLOYMENT_ID = wi.WEAREREMPLOYMENT_ID and w.WEARER_ID = we.WEARER_ID and cc.CUSTOMER_LINK_ID = w.CUSTOMER_ID and cc.CONTRACT_ID = ?"
                + " and wi.PRODUCT_ID = ? and (? <= 0 or wi.FINISHINGMETHOD_ID = ?) and (wi.DATEINACTIVE is null or wi.DATEINACTIVE > current_date)"
                + " group by we.WEARER_ID having sum(wi.CIRCINVENTORY) > ?) x", contractID, productID, finishingMethodID, finishingMethodID, controlMaxInventory) > 0;
    }
}
