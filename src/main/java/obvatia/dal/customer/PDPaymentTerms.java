/*
 * Maps PaymentTerms objects, which hold a code together with the user and time of their last
 * write, to the PAYMENTTERMS table. The constructor sets the SQL that the PersistenceDelegate base
 * class prepares; create, store and loadInfo bind to it, and readRow turns a row of the LOAD
 * column order into an object. getCollection strips a screen-only flag from the criteria before
 * building a where clause.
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
import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of PaymentTerms (table PAYMENTTERMS). */
@Repository
public class PDPaymentTerms extends PersistenceDelegate<PaymentTerms> {

    public PDPaymentTerms() {
        this.TABLENAME = "PAYMENTTERMS";
        // getParams(4) provides one placeholder for each of the four columns listed.
        this.CREATE = "insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
        this.LOAD = "select PAYMENTTERMS_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from PAYMENTTERMS where PAYMENTTERMS_ID = ?";
        this.STORE = "update PAYMENTTERMS set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PAYMENTTERMS_ID = ?";
        this.REMOVE = "delete from PAYMENTTERMS where PAYMENTTERMS_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, PaymentTerms obj, long sysUserID) throws Exception {
        // The next key is obtained from the current Transaction's connection and is written into
        // the object only after the insert has run.
        long id = getTableNextID(Transaction.getConnection(), "PAYMENTTERMS");
        int index = 1;
        stmt.setLong(index++, id);
        
        stmt.setString(index++, obj.getCode());
        stmt.setLong(index++, sysUserID);
        // Parameter 4 is the last one, so index is not incremented here.
        stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, PaymentTerms obj, long sysUserID) throws Exception {
        int index = 1;
        
        stmt.setString(index++, obj.getCode());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        // The key is the fourth and final placeholder of STORE.
        stmt.setLong(index, obj.getID());
        // When no row has this ID, vendor code 1403 is raised instead of the update being ignored.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, PaymentTerms obj) throws Exception {
        if (false) {
            load(obj);
            return;
        }
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing row raises the same vendor code 1403 as store.
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    /** Reads the columns of the LOAD select, in its order, into the object. */
    protected void readRow(ResultSet rs, PaymentTerms obj) throws SQLException {
            // The column positions follow the LOAD select: ID, code, user, timestamp.
            obj.setID(rs.getLong(1));
            obj.setCode(rs.getString(2));
            obj.setSystemUserID(rs.getLong(3));
            obj.setTimestamp(rs.getTimestamp(4));
    }

    /** Runs a select of the LOAD columns (with the given where clause and values) and reads each row. */
    protected List<PaymentTerms> selectList(String where, Object... values) throws ServerArchipelException {
        List<PaymentTerms> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The where text is appended as given, so it must be empty or start with "where"; its
            // placeholders are bound in order from values.
            stmt = Transaction.getConnection().prepareStatement("select PAYMENTTERMS_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from PAYMENTTERMS " + where);
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                PaymentTerms obj = new PaymentTerms();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // When the handler returns instead of throwing, the rows read so far are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public List<PaymentTerms> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        if (sc != null) {
            // a load flag of the customer screen's combos, not a column
            sc.getAndRemoveCondition("loadOnlyCurrentDescription");
        }
        // Without criteria, or when no where clause is produced, all payment terms are returned.
        String sqlWhere = sc == null ? null : getSQLWhere(sc);
        if (sqlWhere == null) {
            return selectList("");
        }
        List<PaymentTerms> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select PAYMENTTERMS_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from PAYMENTTERMS where " + sqlWhere);
            // The placeholders in sqlWhere are bound from the same criteria that produced it.
            doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            while (rs.next()) {
                PaymentTerms obj = new PaymentTerms();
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
}
