/*
 * Maps CommunicationMethod objects to COMMUNICATIONMETHOD rows. The SELECT constant is the one
 * column list for both LOAD and getCollection, and readRow converts a row of it by position, so
 * both reads fill the same fields. create and store bind the statements the PersistenceDelegate
 * base prepares from CREATE and STORE, stamping the current user and time on every write.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of CommunicationMethod (table COMMUNICATIONMETHOD). */
@Repository
public class PDCommunicationMethod extends PersistenceDelegate<CommunicationMethod> {

    /**
     * The column order fixes the positions readRow reads, 1 for the ID through 5 for TIMESTAMP;
     * adding a column means changing both.
     */
    private static final String SELECT = "select COMMUNICATIONMETHOD_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from COMMUNICATIONMETHOD";

    public PDCommunicationMethod() {
        this.TABLENAME = "COMMUNICATIONMETHOD";
        this.CREATE = "insert into COMMUNICATIONMETHOD (COMMUNICATIONMETHOD_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
        this.LOAD = SELECT + " where COMMUNICATIONMETHOD_ID = ?";
        this.STORE = "update COMMUNICATIONMETHOD set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COMMUNICATIONMETHOD_ID = ?";
        this.REMOVE = "delete from COMMUNICATIONMETHOD where COMMUNICATIONMETHOD_ID = ?";
    }

    @Override
    public long create(PreparedStatement stmt, CommunicationMethod obj, long sysUserID) throws Exception {
        // The key comes from getTableNextID and is set on obj only after the insert executes.
        long id = getTableNextID(Transaction.getConnection(), "COMMUNICATIONMETHOD");
        stmt.setLong(1, id);
        stmt.setString(2, obj.getCode());
        stmt.setString(3, obj.getDescription());
        stmt.setLong(4, sysUserID);
        // The timestamp is the server's local time at write time, not a value from the object.
        stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
        stmt.execute();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, CommunicationMethod obj, long sysUserID) throws Exception {
        stmt.setString(1, obj.getCode());
        stmt.setString(2, obj.getDescription());
        stmt.setLong(3, sysUserID);
        stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
        // Parameter 5 is the where key, after the four set-clause values.
        stmt.setLong(5, obj.getID());
        // No updated row means the ID no longer exists; the SQLException keeps the caller from
        // treating the store as done.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CommunicationMethod obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing row fails loadInfo with the same SQLException that store raises.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            readRow(rs, obj);
        } finally {
            // Only the result set is closed; the statement passed in is left to the caller.
            DbUtils.close(rs);
        }
    }

    private void readRow(ResultSet rs, CommunicationMethod obj) throws SQLException {
        obj.setID(rs.getLong(1));
        obj.setCode(rs.getString(2));
        obj.setDescription(rs.getString(3));
        // A NULL SYSTEMUSER_ID is read as 0.
        obj.setSystemUserID(rs.getLong(4));
        obj.setTimestamp(rs.getTimestamp(5));
    }

    /** All communication methods by code (the one caller's criteria only ask for the current description, which is the one read). */
    public List<CommunicationMethod> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        List<CommunicationMethod> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The statement has no placeholders, so nothing is bound before it runs.
            stmt = Transaction.getConnection().prepareStatement(SELECT + " order by CODE");
            rs = stmt.executeQuery();
            while (rs.next()) {
                CommunicationMethod obj = new CommunicationMethod();
                readRow(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // If the handler returns, the rows read before the failure are returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
}
