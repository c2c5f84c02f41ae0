/*
 * Maps ContractPurchaseOrderLine objects to rows of CONTRACTPURCHASEORDERLINE. The constructor
 * fills the SQL texts that the PersistenceDelegate base uses, and create, store and loadInfo bind
 * the parameters of the statement they are given in the order of those texts. All reads go through
 * readRow, so the column list of LOAD, selectList and getCollection must keep the same order.
 * Every write stamps the row with the calling system user and the server's current time. All
 * statements run on Transaction.getConnection(), so they take part in the current transaction.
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
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of ContractPurchaseOrderLine (table CONTRACTPURCHASEORDERLINE). */
@Repository
public class PDContractPurchaseOrderLine extends PersistenceDelegate<ContractPurchaseOrderLine> {

    public PDContractPurchaseOrderLine() {
        this.TABLENAME = "CONTRACTPURCHASEORDERLINE";
        // CREATE names four columns, so getParams gets 4; adding a column means changing this
        // count and the binds in create together.
        this.CREATE = "insert into CONTRACTPURCHASEORDERLINE (CONTRACTPURCHASEORDERLINE_ID, LINENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
        this.LOAD = "select CONTRACTPURCHASEORDERLINE_ID, LINENUMBER, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDERLINE_ID = ?";
        this.STORE = "update CONTRACTPURCHASEORDERLINE set LINENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPURCHASEORDERLINE_ID = ?";
        this.REMOVE = "delete from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDERLINE_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, ContractPurchaseOrderLine obj, long sysUserID) throws Exception {
        // The ID is drawn before the insert and set on the object only after execute returns, so a
        // failed insert leaves the object's ID as it was.
        long id = getTableNextID(Transaction.getConnection(), "CONTRACTPURCHASEORDERLINE");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setInt(index++, obj.getLineNumber());
        stmt.setLong(index++, sysUserID);
        // The last parameter (index 4) needs no increment; the stored time is the server's clock
        // now, not the object's own timestamp.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, ContractPurchaseOrderLine obj, long sysUserID) throws Exception {
        int index = 1;
        
        // Binds follow STORE: line number 1, user 2, time 3, then the ID of the where clause at 4.
        stmt.setInt(index++, obj.getLineNumber());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // A zero update count means no row has this ID; it is turned into an SQLException rather
        // than passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ContractPurchaseOrderLine obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // LOAD has a single parameter, the ID.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row throws; if more rows came back only the first would be read.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed; the statement was passed in and is left open.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, ContractPurchaseOrderLine obj) throws SQLException {
            // Indexes 1 to 4 follow the select lists of LOAD, selectList and getCollection; under
            // JDBC, getInt and getLong return 0 for SQL NULL.
            obj.setID(rs.getLong(1));
            obj.setLineNumber(rs.getInt(2));
            obj.setSystemUserID(rs.getLong(3));
            obj.setTimestamp(rs.getTimestamp(4));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<ContractPurchaseOrderLine> selectList(String where, Object... values) throws ServerArchipelException {
        List<ContractPurchaseOrderLine> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended straight after the table name, so it must be empty or
            // start with "where" or "order by"; values are bound by position, for example one
            // value fills the first "?".
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPURCHASEORDERLINE_ID, LINENUMBER, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPURCHASEORDERLINE " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractPurchaseOrderLine obj = new ContractPurchaseOrderLine();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If ExceptionHandlerServer.handle returns, the method goes on to return the rows read
            // before the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<ContractPurchaseOrderLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // A null criteria, or one for which getSQLWhere gives null, reads the whole table through
        // selectList("").
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<ContractPurchaseOrderLine> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Here this code adds "where" itself, so the getSQLWhere text is a bare condition
            // whose parameters doBindVariables fills from the same criteria.
            stmt = Transaction.getConnection().prepareStatement("select CONTRACTPURCHASEORDERLINE_ID, LINENUMBER, SYSTEMUSER_ID, TIMESTAMP from CONTRACTPURCHASEORDERLINE where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ContractPurchaseOrderLine obj = new ContractPurchaseOrderLine();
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

    /** The lines of the POs of the customer's contracts. */
    public List<ContractPurchaseOrderLine> getAllContractPurchaseOrderLinesForCombo(long customerID, SelectionCriteria sc) throws ServerArchipelException {
        // Filters on CONTRACTPURCHASEORDER_ID, a column that readRow does not read. A line
        // qualifies when its order belongs to a contract that lists the customer in
        // CONTRACTCUSTOMER.CUSTOMER_LINK_ID. The sc argument is not used, and the rows come back
        // sorted by line number.
        return selectList("where CONTRACTPURCHASEORDER_ID in (select cpo.CONTRACTPURCHASEORDER_ID from CONTRACTPURCHASEORDER cpo, CONTRACTCUSTOMER cc"
                + " where cc.CONTRACT_ID = cpo.CONTRACT_ID and cc.CUSTOMER_LINK_ID = ?) order by LINENUMBER", customerID);
    }
}
