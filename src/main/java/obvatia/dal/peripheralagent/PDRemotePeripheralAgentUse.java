/*
 * Removes the remote-use link between two workstations from REMOTEPERIPHERALAGENTUSE on the
 * current transaction's connection. The statement is closed through try-with-resources, and SQL
 * errors are handed to ExceptionHandlerServer.
 */
package obvatia.dal.peripheralagent;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The use a workstation makes of the peripheral agent of another workstation (REMOTEPERIPHERALAGENTUSE). */
@Repository
public class PDRemotePeripheralAgentUse {

    /** Ends the use by the one workstation of the peripheral agent of the other. */
    public void deleteRemotePeripheralAgentUse(long byWorkstationId, long fromWorkstationId) throws ServerArchipelException {
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
                "delete from REMOTEPERIPHERALAGENTUSE where BYWORKSTATION_ID = ? and FROMWORKSTATION_ID = ?")) {
            stmt.setLong(1, byWorkstationId);
            stmt.setLong(2, fromWorkstationId);
            // The affected-row count is ignored, so deleting a pair with no link is not an error.
            stmt.executeUpdate();
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }
}
