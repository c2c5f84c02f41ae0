/*
 * Maps PredefinedContactNotes objects to rows of PREDEFINEDCONTACTNOTES for the
 * PersistenceDelegate base class, using the SQL texts set in the constructor. values gives the
 * note, sequence number, user and time in FIELDS order for create and store, and read rebuilds an
 * object from a row for loadInfo and select. switchSequence changes only the sequence number of
 * one note, and only if that note still holds the expected old number.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence of the predefined contact notes (table PREDEFINEDCONTACTNOTES). */
@Repository
public class PDPredefinedContactNotes extends PersistenceDelegate<PredefinedContactNotes> {

    /**
     * This order fixes the parameter positions in values and create and the column positions in
     * read; all of them and STORE must change together.
     */
    private static final String FIELDS = "PREDEFINEDCONTACTNOTES_ID, NOTE, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP";

    public PDPredefinedContactNotes() {
        TABLENAME = "PREDEFINEDCONTACTNOTES";
        // getParams(5) matches the five FIELDS columns: the ID plus the four columns from values.
        CREATE = "insert into PREDEFINEDCONTACTNOTES (" + FIELDS + ") values (" + getParams(5) + ")";
        STORE = "update PREDEFINEDCONTACTNOTES set NOTE = ?, SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PREDEFINEDCONTACTNOTES_ID = ?";
        LOAD = "select " + FIELDS + " from PREDEFINEDCONTACTNOTES where PREDEFINEDCONTACTNOTES_ID = ?";
        REMOVE = "delete from PREDEFINEDCONTACTNOTES where PREDEFINEDCONTACTNOTES_ID = ?";
    }

    /** The column values after the ID, in the order of FIELDS. */
    private Object[] values(PredefinedContactNotes obj, long sysUserID) {
        // Each write stamps the given system user and the current local time after the note text
        // and sequence number.
        return new Object[] {obj.getNote(),
                obj.getSequenceNumber(),
                sysUserID,
                Timestamp.valueOf(LocalDateTime.now())};
    }

    @Override
    public long create(PreparedStatement stmt, PredefinedContactNotes obj, long sysUserID) throws Exception {
        // The new ID is fetched before the insert and set on the object only after executeUpdate
        // returns, so a failed insert leaves the object's ID unchanged.
        long id = getTableNextID(Transaction.getConnection(), "PREDEFINEDCONTACTNOTES");
        stmt.setLong(1, id);
        Object[] values = values(obj, sysUserID);
        for (int i = 0; i < values.length; i++) {
            // Parameter 1 holds the ID, so the four values go to parameters 2 to 5.
            stmt.setObject(i + 2, values[i]);
        }
        stmt.executeUpdate();
        obj.setID(id);
        return id;
    }

    @Override
    public void store(PreparedStatement stmt, PredefinedContactNotes obj, long sysUserID) throws Exception {
        Object[] values = values(obj, sysUserID);
        DbUtils.bind(stmt, values);
        // STORE ends with the ID, so it goes to parameter 5 (values.length + 1).
        stmt.setLong(values.length + 1, obj.getID());
        // No updated row means the ID does not exist; this is raised as an SQLException.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, PredefinedContactNotes obj) throws Exception {
        ResultSet rs = null;
        try {
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            // A missing ID is raised as an SQLException before anything is read.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, obj);
        } finally {
            DbUtils.close(rs);
        }
    }

    private void read(ResultSet rs, PredefinedContactNotes obj) throws SQLException {
        obj.setID(rs.getLong(1));
        obj.setNote(rs.getString(2));
        // The sequence number is read as a short; SQL NULL gives 0, the same value switchSequence
        // uses to park a note.
        obj.setSequenceNumber(rs.getShort(3));
        obj.setSystemUserID(rs.getLong(4));
        obj.setTimestamp(rs.getTimestamp(5));
    }

    @Override
    public List<PredefinedContactNotes> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        String where = sc == null ? null : getSQLWhere(sc);
        // A null criteria or an empty where clause adds no clause, so all notes are returned.
        return select(where == null || where.isEmpty() ? "" : " where " + where, sc);
    }

    /** The rows of PREDEFINEDCONTACTNOTES for the clause (where, order by), bound to the criteria or to the values. */
    private List<PredefinedContactNotes> select(String clause, SelectionCriteria sc, Object... values) throws ServerArchipelException {
        List<PredefinedContactNotes> result = new ArrayList<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from PREDEFINEDCONTACTNOTES" + clause);
            if (sc != null) {
                doBindVariables(stmt, sc);
            } else {
                DbUtils.bind(stmt, values);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                PredefinedContactNotes obj = new PredefinedContactNotes();
                read(rs, obj);
                result.add(obj);
            }
        } catch (Exception e) {
            // Failures are passed to ExceptionHandlerServer.handle; the result set and the
            // statement are always closed.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /** Moves the note from one sequence number to another (0 parks it while two notes swap). */
    public void switchSequence(long id, short oldSequence, short newSequence) throws ServerArchipelException {
        // The row is changed only while its SEQUENCENUMBER still equals oldSequence, so a stale
        // oldSequence changes nothing. Swapping note A at 1 with note B at 2 runs A 1→0, then B
        // 2→1, then A 0→2. The user stamped here comes from getSysUserID, not from a parameter.
        DbUtils.update("update PREDEFINEDCONTACTNOTES set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PREDEFINEDCONTACTNOTES_ID = ? "
                + "and SEQUENCENUMBER = ?", newSequence, getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), id, oldSequence);
    }
}
