/*
 * Deletes old rows from audit trail tables. The retention rows are read from A_TABLELIST into a
 * map first, then one delete per listed table runs on the current transaction's shared connection.
 * That connection is neither closed nor committed here.
 */
package obvatia.dal.session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * SQL maintenance of the database tools: cleanupAuditTrailTables removes from each audit trail
 * table of A_TABLELIST (A_TABLENAME) the rows older than its DAYS_TO_KEEP days (by TIMESTAMP).
 */
@Component
public class DBToolSQLHelper {

    private static final Logger log = LogManager.getLogger();

    public void cleanupAuditTrailTables() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        // LinkedHashMap keeps the order in which the rows were read. If a table name appears
        // twice, the later row's days replace the earlier ones.
        Map<String, Integer> daysToKeep = new LinkedHashMap<>();
        try (PreparedStatement stmt = con.prepareStatement(
                "select A_TABLENAME, DAYS_TO_KEEP from A_TABLELIST where A_TABLENAME is not null and DAYS_TO_KEEP > 0");
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                // The whole list is read before any delete starts, so the select's result set is
                // closed before the deletes run.
                daysToKeep.put(rs.getString(1), rs.getInt(2));
            }
        } catch (SQLException ex) {
            // After ExceptionHandlerServer.handle returns, the tables already read are still
            // cleaned.
            ExceptionHandlerServer.handle(ex);
        }
        for (Map.Entry<String, Integer> entry : daysToKeep.entrySet()) {
            String tableName = entry.getKey().trim();
            // the name is a configured table name, never user input; only plain identifiers are used
            if (!tableName.matches("[A-Za-z0-9_$#]+")) {
                // Names with spaces, dots or other characters are skipped without a log line.
                continue;
            }
            try (PreparedStatement stmt = con.prepareStatement("delete from " + tableName + " where TIMESTAMP < ?")) {
                // The cutoff is now minus DAYS_TO_KEEP. With 30, only rows stamped more than 30
                // days before this moment go.
                stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now().minusDays(entry.getValue())));
                int removed = stmt.executeUpdate();
                log.info("Audit trail table {}: {} rows older than {} days removed", tableName, removed, entry.getValue());
            } catch (SQLException ex) {
                // One table's failure does not stop the loop; the next table is still cleaned.
                ExceptionHandlerServer.handle(ex);
            }
        }
    }
}
