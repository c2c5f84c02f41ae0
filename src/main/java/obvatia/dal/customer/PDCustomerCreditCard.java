/*
 * Keeps CUSTOMERCREDITCARD rows. The generic create, store and load path writes and reads only the
 * id and audit columns, with ids from getTableNextID. The customer link, card token and expiry are
 * written only by updateOrCreateCustomerCreditCardDetails, which runs its own SQL through DbUtils.
 * readRow maps the three LOAD columns for loadInfo, selectList and getCollection.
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
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CustomerCreditCard (table CUSTOMERCREDITCARD). */
@Repository
public class PDCustomerCreditCard extends PersistenceDelegate<CustomerCreditCard> {

    public PDCustomerCreditCard() {
        this.TABLENAME = "CUSTOMERCREDITCARD";
        // There are only three columns, so nothing set through create reaches CUSTOMER_ID, TOKEN
        // or EXPIRY.
        this.CREATE = "insert into CUSTOMERCREDITCARD (CUSTOMERCREDITCARD_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
        this.LOAD = "select CUSTOMERCREDITCARD_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCREDITCARD where CUSTOMERCREDITCARD_ID = ?";
        this.STORE = "update CUSTOMERCREDITCARD set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERCREDITCARD_ID = ?";
        this.REMOVE = "delete from CUSTOMERCREDITCARD where CUSTOMERCREDITCARD_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CustomerCreditCard obj, long sysUserID) throws Exception {
        long id = getTableNextID(Transaction.getConnection(), "CUSTOMERCREDITCARD");
        int index = 1;
        // The bound order is id at 1, system user at 2 and timestamp at 3. The timestamp is last,
        // so the index is not advanced after it.
        stmt.setLong(index++, id);
        
        
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CustomerCreditCard obj, long sysUserID) throws Exception {
        int index = 1;
        
        
        // Store's order is system user at 1, timestamp at 2 and the key at 3.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, obj.getID());
        // No updated row is reported as an SQLException with vendor code 1403.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerCreditCard obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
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
    protected void readRow(ResultSet rs, CustomerCreditCard obj) throws SQLException {
            // Token and expiry are never read back here, so a loaded object carries only its id
            // and audit data.
            obj.setID(rs.getLong(1));
            
            obj.setSystemUserID(rs.getLong(2));
            obj.setTimestamp(rs.getTimestamp(3));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<CustomerCreditCard> selectList(String where, Object... values) throws ServerArchipelException {
        List<CustomerCreditCard> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended after a space as given, so callers pass "where ..." or
            // the empty string for all rows.
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERCREDITCARD_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCREDITCARD " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerCreditCard obj = new CustomerCreditCard();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Errors go to ExceptionHandlerServer.handle, and if it returns, the rows read so far
            // are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<CustomerCreditCard> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        // Null criteria, or criteria that give no clause, read every row through selectList.
        if (sqlWhere == null) {
            return selectList("");
        }
        List<CustomerCreditCard> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select CUSTOMERCREDITCARD_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCREDITCARD where " + sqlWhere);
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                CustomerCreditCard obj = new CustomerCreditCard();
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

    /** Stores the customer's card token and expiry: updates its card record, or creates one. */
    public void updateOrCreateCustomerCreditCardDetails(long customerID, String token, String expiry) throws ServerArchipelException {
        // The update goes by CUSTOMER_ID, so when the customer already has several card rows, all
        // of them get the new token and expiry. A new row is inserted only when the update matched
        // no row at all. Both statements stamp the system user from getSysUserID and the current
        // time.
        if (DbUtils.update("update CUSTOMERCREDITCARD set TOKEN = ?, EXPIRY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?", token, expiry,
                getSysUserID(), new Timestamp(System.currentTimeMillis()), customerID) == 0) {
            // A new id is drawn only on this path, so no id is used up when the update found a
            // row. The six values bind in the column order of the insert.
            DbUtils.update("insert into CUSTOMERCREDITCARD (CUSTOMERCREDITCARD_ID, CUSTOMER_ID, TOKEN, EXPIRY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
                    getTableNextID("CUSTOMERCREDITCARD"), customerID, token, expiry, getSysUserID(), new Timestamp(System.currentTimeMillis()));
        }
    }
}
