/*
 * Reads and writes MESSAGE_ATTACHEMENTS rows keyed by MESSAGE_ID, with the SQL that the
 * constructor hands to PersistenceDelegate. create and store both go through createOrStore, which
 * binds the same seven value columns in either case. The ID comes first for the insert and last
 * for the update's where clause. The caller must set the ID before create because nothing is
 * generated here. No REMOVE statement is set, getCollection returns an empty list and loadDetails
 * does nothing.
 */
package obvatia.dal.message;

import obvatia.bl.message.MessageAttachements;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDMessageAttachements extends PersistenceDelegate<MessageAttachements> {

    public PDMessageAttachements() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        LOAD = getSQLSelectOneRecord();
    }

    @Override
    public List<MessageAttachements> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        return new ArrayList<MessageAttachements>();
    }

    @Override
    public void loadInfo(PreparedStatement stmt, MessageAttachements messageAttachements) throws SQLException {
        int index = 1;

        ResultSet rs = null;
        try {
            stmt.setLong(1, messageAttachements.getID());
            rs = stmt.executeQuery();

            // With no matching row, an SQLException with vendor code 1403 is thrown; otherwise
            // only the first returned row is read.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }

            // MESSAGE_ID is the first selected column; the rest are read in select order
            index = 2;
            messageAttachements.setMessageType(rs.getInt(index++));
            messageAttachements.setMessageSeq(rs.getInt(index++));
            messageAttachements.setAttachementName(rs.getString(index++));
            messageAttachements.setAttachementClob(rs.getString(index++));
            messageAttachements.setAttachementBlob(rs.getBytes(index++));
            messageAttachements.setSystemUserID(rs.getLong(index++));
            messageAttachements.setTimestamp(rs.getTimestamp(index));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(MessageAttachements messageAttachements) throws ServerArchipelException {
    }

    /**
     * Shared by create and store. The flag only moves the ID binding and decides whether a zero
     * row count is an error. Example: for an insert the binds are ID, type, seq, name, clob, blob,
     * user, timestamp at 1 to 8; for an update the same values go to 1 to 7 and the ID to 8.
     */
    private long createOrStore(PreparedStatement stmt, MessageAttachements messageAttachements, long sysUserID, boolean createOperation) throws SQLException {
        int index = 1;

        if (createOperation) {
            stmt.setLong(index++, messageAttachements.getID());
        }

        stmt.setInt(index++, messageAttachements.getMessageType());
        stmt.setInt(index++, messageAttachements.getMessageSeq());
        stmt.setString(index++, messageAttachements.getAttachementName());
        stmt.setString(index++, messageAttachements.getAttachementClob());
        stmt.setBytes(index++, messageAttachements.getAttachementBlob());
        stmt.setLong(index++, sysUserID);
        // index is left at 8 here, so the update binds the ID to the where clause at that
        // position.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation) {
            stmt.setLong(index, messageAttachements.getID());
        }

        int rows = stmt.executeUpdate();
        // Only an update with no matching row raises an error; the insert's row count is not
        // checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        // The result is always 0, so create does not report the attachment's ID; callers must
        // already hold it.
        return 0L;
    }

    @Override
    public long create(PreparedStatement stmt, MessageAttachements messageAttachements, long sysUserID) throws SQLException {
        // The ID bound is whatever the object already carries; this class never generates one.
        return createOrStore(stmt, messageAttachements, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, MessageAttachements messageAttachements, long sysUserID) throws SQLException {
        createOrStore(stmt, messageAttachements, sysUserID, false);
    }

    private static String getSQLSelectOneRecord() {
        return " select MESSAGE_ID, MESSAGE_TYPE, ATTACHEMENT_SEQ, ATTACHEMENTNAME, ATTACHEMENT_CLOB, ATTACHEMENT_BLOB, SYSTEMUSER_ID, TIMESTAMP " + " from MESSAGE_ATTACHEMENTS " + " where MESSAGE_ID = ? ";
    }

    private static String getSQLInsert() {
        return " insert into MESSAGE_ATTACHEMENTS " + " (MESSAGE_ID, MESSAGE_TYPE, ATTACHEMENT_SEQ, ATTACHEMENTNAME, ATTACHEMENT_CLOB, ATTACHEMENT_BLOB, SYSTEMUSER_ID, TIMESTAMP ) " + " values ( " + getParams(8) + " )";
    }

    private static String getSQLUpdate() {
        return " update MESSAGE_ATTACHEMENTS " + " set MESSAGE_TYPE = ?, ATTACHEMENT_SEQ = ?, ATTACHEMENTNAME = ?, ATTACHEMENT_CLOB = ?, ATTACHEMENT_BLOB = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where MESSAGE_ID = ? ";
    }
}
