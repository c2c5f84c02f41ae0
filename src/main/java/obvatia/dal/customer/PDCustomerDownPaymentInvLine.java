/*
 * Maps rows of CUSTOMERDOWNPAYMENTINVLINE to and from CustomerDownPaymentInvLine objects; a row
 * holds only its ID, the last writing user and a write time. The constructor fills the SQL strings
 * that PersistenceDelegate prepares and hands to create, store and loadInfo, so each method's bind
 * order must match its string's placeholder order. readRow is the one column-to-field mapping
 * shared by loadInfo, selectList and getCollection, so a column added to the selects must be added
 * there at the same position. getCollection reads all rows when no criteria give a where clause.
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
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerDownPaymentInvLine (table CUSTOMERDOWNPAYMENTINVLINE). */
@Repository
public class PDCustomerDownPaymentInvLine extends PersistenceDelegate<CustomerDownPaymentInvLine> {

    public PDCustomerDownPaymentInvLine() {
        this.TABLENAME = "CUSTOMERDOWNPAYMENTINVLINE";
        // getParams(3) supplies the placeholders for the three inserted columns, so the count must
        // follow the column list.
        this.CREATE = "insert into CUSTOMERDOWNPAYMENTINVLINE (CUSTOMERDOWNPAYMENTINVLINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
        this.LOAD = "select CUSTOMERDOWNPAYMENTINVLINE_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDOWNPAYMENTINVLINE where CUSTOMERDOWNPAYMENTINVLINE_ID = ?";
        this.STORE = "update CUSTOMERDOWNPAYMENTINVLINE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERDOWNPAYMENTINVLINE_ID = ?";
        this.REMOVE = "delete from CUSTOMERDOWNPAYMENTINVLINE where CUSTOMERDOWNPAYMENTINVLINE_ID = ?";
    }

    /**
     * Draws the next key for the table from getTableNextID on the transaction's connection and
     * binds it first, then the user, then the current application time. The key is written back
     * into the object only after the insert has run.
     */
    @Override
    public long create(PreparedStatement stmt, CustomerDownPaymentInvLine obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERDOWNPAYMENTINVLINE");
        int index = 1;
        stmt.setLong(index++, id);
        
        
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerDownPaymentInvLine obj, long sysUserID) throws Exception {
        int index = 1;
        
        
        // Placeholders follow STORE: the user is 1, the time is 2 and the key of the where clause
        // is 3.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No updated row means no row has this ID; that case is raised as an SQLException with
        // vendor code 1403 instead of passing silently.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerDownPaymentInvLine obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        // The statement is the one prepared from LOAD; only the result set is closed here, and the
        // statement stays with the caller.
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row raises the same code-1403 SQLException that store uses, so the object
            // is never left half filled.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CustomerDownPaymentInvLine obj) throws SQLException {
            obj.setID(rs.getLong(1));
            
            // rs.getLong returns 0 for a NULL column, so a missing user reads as 0.
            obj.setSystemUserID(rs.getLong(2));
            obj.setTimestamp(rs.getTimestamp(3));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerDownPaymentInvLine> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerDownPaymentInvLine> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended after the table name and a space, so an empty string
            // selects every row and a clause must start with its own keyword.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERDOWNPAYMENTINVLINE_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDOWNPAYMENTINVLINE " + where);
            for (int i = 0; i < values.length; i++) {
                // Values bind in order to placeholders 1 to n of the where text.
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerDownPaymentInvLine obj = new CustomerDownPaymentInvLine();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Any failure, in preparing or in reading, goes to ExceptionHandlerServer.handle; if
            // that call returns, the rows read before the failure are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Both the result set and the statement are closed, since this method prepared the
            // statement itself.
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CustomerDownPaymentInvLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // With no criteria, or with criteria that yield a null where text, every row is read
        // through selectList.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerDownPaymentInvLine> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERDOWNPAYMENTINVLINE_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDOWNPAYMENTINVLINE where " + sqlWhere);
            // The bound values come from the same criteria object that built the where text above,
            // which keeps placeholders and values in step.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerDownPaymentInvLine obj = new CustomerDownPaymentInvLine();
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

    /** The invoice lines of down payments that the criteria select. */
    public List<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(SelectionCriteria sc) throws ServerArchipelException {
        // Adds no filtering of its own: the criteria decide which lines are returned, and null
        // criteria return every line.
        return getCollection(sc);
    }
}
