/*
 * Maps the links between a washing process and its alternative washing processes to rows of
 * WASHINGPROCESSALTERNATIVE, with the owning washing process as the parent row. The statements
 * handed to PDPOChild and the private bind, read and getRows helpers share one fixed column order:
 * ID, parent, alternative, system user, timestamp. create and store bind the parent themselves and
 * let bind fill the rest. Only load reads the parent column back; loadAll sets the parent from its
 * argument instead. Everything runs on the connection of the current Transaction.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WashingProcessAlternative;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the alternative washing processes of a washing process (WASHINGPROCESSALTERNATIVE).
 */
@Repository
public class PDWashingProcessAlternative extends PDPOChild<WashingProcessAlternative> {

    /**
     * read depends on these positions: 3 alternative, 4 system user, 5 timestamp. load also reads
     * the parent from position 2. The trailing space lets callers append a where clause directly.
     */
    private static final String SELECT = "select WASHINGPROCESSALTERNATIVE_ID, WASHINGPROCESS_ID, ALTERNATIVEWASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP from WASHINGPROCESSALTERNATIVE ";

    public PDWashingProcessAlternative() {
        // The placeholders of the insert and update must stay in the order that create and store
        // bind them.
        super("insert into WASHINGPROCESSALTERNATIVE (WASHINGPROCESSALTERNATIVE_ID, WASHINGPROCESS_ID, ALTERNATIVEWASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
              "update WASHINGPROCESSALTERNATIVE set WASHINGPROCESS_ID = ?, ALTERNATIVEWASHINGPROCESS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WASHINGPROCESSALTERNATIVE_ID = ?",
              "delete from WASHINGPROCESSALTERNATIVE where WASHINGPROCESSALTERNATIVE_ID = ?");
        // Deletes every alternative of one parent washing process, keyed by WASHINGPROCESS_ID
        // rather than by the row's own ID.
        REMOVE_ALL = "delete from WASHINGPROCESSALTERNATIVE where WASHINGPROCESS_ID = ?";
        LOAD = SELECT + "where WASHINGPROCESSALTERNATIVE_ID = ?";
        TABLENAME = "WASHINGPROCESSALTERNATIVE";
        TABLENAME_ID = "WASHINGPROCESSALTERNATIVE_ID";
    }

    @Override
    protected long getParentID(PersistentObject po) {
        WashingProcessAlternative child = (WashingProcessAlternative) po;
        // A link without a washing process reports -1 as its parent ID.
        return child.getWashingProcess() == null ? -1 : child.getWashingProcess().getID();
    }

    /** Binds the columns after the parent, starting at index; returns the next index. */
    private int bind(PreparedStatement stmt, WashingProcessAlternative po, long sysUserID, int index) throws SQLException {
        // A missing alternative is bound as a NUMERIC NULL. The timestamp is always the current
        // time, not the timestamp the object carries.
        if (po.getAlternativeWashingProcess() == null) stmt.setNull(index++, Types.NUMERIC); else stmt.setLong(index++, po.getAlternativeWashingProcess().getID());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        return index;
    }

    @Override
    protected long create(PreparedStatement stmt, long parentID, WashingProcessAlternative po, long sysUserID) throws Exception {
        // The new ID is drawn from the table's next ID before the insert and returned to the
        // caller; this method does not set it on the object.
        long id = getTableNextID(Transaction.getConnection(), "WASHINGPROCESSALTERNATIVE");
        stmt.setLong(1, id);
        stmt.setLong(2, parentID);
        // Index trace: ID is 1 and parent is 2, then bind fills alternative 3, system user 4 and
        // timestamp 5.
        bind(stmt, po, sysUserID, 3);
        stmt.execute();
        return id;
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, WashingProcessAlternative po, long sysUserID) throws Exception {
        stmt.setLong(1, parentID);
        // Parent is 1, and bind fills 2 to 4 and returns 5, the index of the where clause's ID.
        int index = bind(stmt, po, sysUserID, 2);
        stmt.setLong(index, po.getID());
        // No updated row means the row no longer exists, and this is reported as an SQLException.
        if (stmt.executeUpdate() == 0)
            throw new SQLException("", "", 1403);
    }

    /** Reads a row of SELECT into the object; the parent is set by the caller. */
    private static void read(ResultSet rs, WashingProcessAlternative po) throws SQLException {
        // Starts at column 3 because column 1 is read by the caller and column 2 is the parent.
        // wasNull is checked because getLong yields 0 for a NULL.
        int index = 3;
        { long refID = rs.getLong(index++); po.setAlternativeWashingProcess(rs.wasNull() ? null : new WashingProcess(refID)); }
        po.setSystemUserID(rs.getLong(index++));
        po.setTimestamp(rs.getTimestamp(index++));
    }

    /** Reads the row of the object's ID from the database; a missing row is reported as not found. */
    @Override
    public void load(WashingProcessAlternative po) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, po.getID());
            rs = stmt.executeQuery();
            // Thrown inside the try so that a missing row goes to ExceptionHandlerServer.handle
            // like any other failure.
            if (!rs.next())
                throw new SQLException("", "", 1403);
            // Only this single-row path takes the parent from the row itself.
            po.setWashingProcess(new WashingProcess(rs.getLong(2)));
            read(rs, po);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and the statement are closed; the connection belongs to
            // Transaction.getConnection.
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public List<WashingProcessAlternative> loadAll(long parentID) throws ServerArchipelException {
        // Ordering by ID returns the alternatives in the same order on every call.
        List<WashingProcessAlternative> al = getRows(SELECT + "where WASHINGPROCESS_ID = ? order by WASHINGPROCESSALTERNATIVE_ID", parentID);
        // Every row gets this one WashingProcess instance, which carries only the ID.
        WashingProcess parent = new WashingProcess(parentID);
        for (WashingProcessAlternative po : al)
            po.setWashingProcess(parent);
        return al;
    }

    /** The rows of the select (SELECT columns first), read in full. */
    private List<WashingProcessAlternative> getRows(String sqlStatement, Object... values) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WashingProcessAlternative> al = new ArrayList<>();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // The values are bound by position from 1, in the order they are passed.
            for (int i = 0; i < values.length; i++)
                stmt.setObject(i + 1, values[i]);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WashingProcessAlternative po = new WashingProcessAlternative(rs.getLong(1));
                read(rs, po);
                al.add(po);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /** Removes the alternatives of the washing process, and the rows that name it as an alternative. */
    public void removeAllAlternativePerWashingProcess(long washingProcessID) throws ServerArchipelException {
        // Clears the process from both sides: its own list of alternatives, and every row that
        // names it as an alternative of another process.
        removeRecords("WASHINGPROCESSALTERNATIVE", "WASHINGPROCESS_ID", washingProcessID);
        removeRecords("WASHINGPROCESSALTERNATIVE", "ALTERNATIVEWASHINGPROCESS_ID", washingProcessID);
    }
}
