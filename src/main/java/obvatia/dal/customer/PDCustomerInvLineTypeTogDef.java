/*
 * Persists CustomerInvLineTypeTogDef rows, each linking a customer and an invoice line type to
 * ledger accounts and a turnover group. create inserts every column, with setRef writing NULL for
 * a missing reference. store rewrites only ledger accounts, turnover group, user and timestamp, so
 * customer and invoice line type are fixed once the row exists. Reads from loadInfo, selectList
 * and getCollection all pass through readRow, which builds reference objects that carry only an
 * ID. removeCustomerInvLineTypeTogDef deletes by customer, line type and turnover group rather
 * than by row ID.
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
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInvLineTypeTogDef;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerInvLineTypeTogDef (table CUSTOMERINVLINETYPETOGDEF). */
@Repository
public class PDCustomerInvLineTypeTogDef extends PersistenceDelegate<CustomerInvLineTypeTogDef> {

    public PDCustomerInvLineTypeTogDef() {
        this.TABLENAME = "CUSTOMERINVLINETYPETOGDEF";
        // The seven columns appear in the same order in CREATE and LOAD, and both create and
        // readRow rely on that order.
        this.CREATE = "insert into CUSTOMERINVLINETYPETOGDEF (CUSTOMERINVLINETYPETOGDEF_ID, LEDGERACCOUNTS, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID, INVOICELINETYPE_ID) values (" + getParams(7) + ")";
        this.LOAD = "select CUSTOMERINVLINETYPETOGDEF_ID, LEDGERACCOUNTS, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID, INVOICELINETYPE_ID from CUSTOMERINVLINETYPETOGDEF where CUSTOMERINVLINETYPETOGDEF_ID = ?";
        // Customer and invoice line type are not in the set list, so store cannot change them.
        this.STORE = "update CUSTOMERINVLINETYPETOGDEF set LEDGERACCOUNTS = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERINVLINETYPETOGDEF_ID = ?";
        this.REMOVE = "delete from CUSTOMERINVLINETYPETOGDEF where CUSTOMERINVLINETYPETOGDEF_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerInvLineTypeTogDef obj, long sysUserID) throws Exception {
        // The key is fetched before binding so it can be inserted and then set on the object.
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERINVLINETYPETOGDEF");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getLedgerAccounts());
        // setRef binds NULL when there is no turnover group, which keeps the reference optional.
        setRef(stmt, index++, obj.getTurnoverGroup());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        setRef(stmt, index++, obj.getCustomer());
        // The invoice line type fills the last placeholder, so index is not advanced here.
        setRef(stmt, index, obj.getInvLineType());
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerInvLineTypeTogDef obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getLedgerAccounts());
        setRef(stmt, index++, obj.getTurnoverGroup());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The ID fills the where placeholder after the four set values.
        stmt.setLong(index, obj.getID());
        // An update that touches no row is reported as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerInvLineTypeTogDef obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            // The object's ID must be set before the call, because it is the only lookup value.
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed; the statement passed in is not closed here.
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, CustomerInvLineTypeTogDef obj) throws SQLException {
            obj.setID(rs.getLong(1));
            obj.setLedgerAccounts(rs.getString(2));
            // getLong returns 0 for NULL, so wasNull is checked right after each read to tell a
            // missing reference from ID 0.
            long turnoverGroupID = rs.getLong(3);
            if (!rs.wasNull()) {
                // A NULL column sets nothing, so the field keeps whatever value the object already
                // had.
                obj.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
            }
            obj.setSystemUserID(rs.getLong(4));
            obj.setTimestamp(rs.getTimestamp(5));
            long customerID = rs.getLong(6);
            if (!rs.wasNull()) {
                obj.setCustomer(new Customer(customerID));
            }
            long invLineTypeID = rs.getLong(7);
            if (!rs.wasNull()) {
                obj.setInvLineType(new InvoiceLineType(invLineTypeID));
            }
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerInvLineTypeTogDef> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerInvLineTypeTogDef> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended verbatim, so it must supply the where keyword itself, or
            // be empty for all rows.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERINVLINETYPETOGDEF_ID, LEDGERACCOUNTS, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID, INVOICELINETYPE_ID from CUSTOMERINVLINETYPETOGDEF " + where);
            for (int i = 0; i < values.length; i++) {
                // Placeholders are filled in order from index 1, one for each value.
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerInvLineTypeTogDef obj = new CustomerInvLineTypeTogDef();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CustomerInvLineTypeTogDef> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // With no criteria, or no clause, every row is read through selectList.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerInvLineTypeTogDef> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERINVLINETYPETOGDEF_ID, LEDGERACCOUNTS, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID, INVOICELINETYPE_ID from CUSTOMERINVLINETYPETOGDEF where " + sqlWhere);
            // doBindVariables fills the placeholders of the clause that getSQLWhere built from the
            // same criteria.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerInvLineTypeTogDef obj = new CustomerInvLineTypeTogDef();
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
     * Binds a reference as its ID, or as a NUMERIC NULL when it is absent, so each optional
     * foreign key is written with one call.
     */
    private static void setRef(PreparedStatement stmt, int index, obvatia.bl.PersistentObject po) throws SQLException {
        if (po == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, po.getID());
        }
    }

    public void removeCustomerInvLineTypeTogDef(long customerID, long invLineTypeID, long turnoverGroupID) throws ServerArchipelException {
        // All three values are compared with =, so rows with a NULL turnover group are never
        // matched and are kept.
        DbUtils.update("delete from CUSTOMERINVLINETYPETOGDEF where CUSTOMER_ID = ? and INVOICELINETYPE_ID = ? and TURNOVERGROUP_ID = ?", customerID,
                invLineTypeID, turnoverGroupID);
    }
}
