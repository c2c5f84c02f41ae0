/*
 * Sets one row of an ERP interface table to transferred: a single update on the current
 * transaction's connection writes status 1, the log text and the current time into the row with
 * the given TRANSFER_ID. SQL errors go to the server exception handler.
 */
package obvatia.dal;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Updates of the ERP interface tables (ERP_I_...): the rows that an ERP system hands over, by
 * their TRANSFER_ID.
 */
public class ErpHelper {

    /** The row was taken over successfully (TRANSFERSTATUS 0 is a row still to be taken over). */
    public static final int TRANSFERRED = 1;

    /** Marks the row of the interface table as taken over, with the log text of the take-over (or none). */
    public void updateTransferStatusGeneric(String tableName, long transferId, String logText) throws ServerArchipelException {
        // The table name is joined into the SQL text because a bind marker can only stand for a
        // value; the four markers are then bound in the order of the statement.
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
                "update " + tableName + " set TRANSFERSTATUS = ?, LOGTEXT = ?, TIMESTAMP = ? where TRANSFER_ID = ?")) {
            stmt.setInt(1, TRANSFERRED);
            stmt.setString(2, logText);
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, transferId);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }
}
