/*
 * Stores database scripts and runs them. The constructor's statements feed create, store and
 * loadInfo, which write and read the columns in the order of FIELDS through the shared bind and
 * read helpers. executeScript runs a script's statements one by one on the transaction's
 * connection and collects one line per statement in a per-thread list. logScriptToFile must then
 * be called on the same thread to copy those lines to a process log and drop the list. The
 * remaining queries answer whether a script is active and whether the data masking script has any
 * execution.
 */
package obvatia.dal.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.database.DatabaseScript;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.session.DBTool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence delegate of the database scripts (DATABASESCRIPT) that plant processes run, and
 * their runner: executeScript runs the statements of a script in the current transaction and
 * keeps, per thread, what each statement did, for logScriptToFile.
 */
@Repository
public class PDDatabaseScript extends PersistenceDelegate<DatabaseScript> {

    /** Code of the data masking script. */
    private static final String DATA_MASKING_CODE = "ENCRYP";
    /**
     * Column order shared by CREATE, LOAD and getCollection. bind and read walk the columns in
     * exactly this order, so a column added here must be added to both at the same position.
     */
    private static final String FIELDS = "CODE, DESCRIPTION, SCRIPT, ACTIVE, EXECUTIONHISTORY, SYSTEMUSER_ID, TIMESTAMP";

    /**
     * One list per thread, so runs on different threads keep their outputs apart. It is created
     * empty on first use and dropped by logScriptToFile.
     */
    private final ThreadLocal<List<String>> scriptOutput = ThreadLocal.withInitial(ArrayList::new);

    public PDDatabaseScript() {
        this.CREATE = "insert into DATABASESCRIPT (DATABASESCRIPT_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?)";
        // The ID comes last, after the seven columns that bind fills from index 1.
        this.STORE = "update DATABASESCRIPT set CODE = ?, DESCRIPTION = ?, SCRIPT = ?, ACTIVE = ?, EXECUTIONHISTORY = ?,"
            + " SYSTEMUSER_ID = ?, TIMESTAMP = ? where DATABASESCRIPT_ID = ?";
        this.REMOVE = "delete from DATABASESCRIPT where DATABASESCRIPT_ID = ?";
        this.LOAD = "select " + FIELDS + " from DATABASESCRIPT where DATABASESCRIPT_ID = ?";
    }

    /** Runs the statements of the (loaded) script; a failing statement ends the run with its error. */
    public void executeScript(DatabaseScript script) throws ServerArchipelException {
        // Clearing drops lines of an earlier run on this thread that logScriptToFile never
        // collected.
        List<String> output = scriptOutput.get();
        output.clear();
        try (Statement stmt = Transaction.getConnection().createStatement()) {
            // A null script is split as an empty string, and each piece from DBTool.splitScript
            // runs as its own statement on the one Statement.
            for (String sql : DBTool.splitScript(script.getScript() == null ? "" : script.getScript())) {
                boolean query = stmt.execute(sql);
                // Records the statement's first word and its effect. For example, an update
                // changing 3 rows gives "update: 3 rows", and a select gives "select: query run".
                output.add(sql.split("\\s+", 2)[0] + ": " + (query ? "query run" : stmt.getUpdateCount() + " rows"));
            }
        } catch (SQLException ex) {
            // The error message becomes the last output line, so the log shows where the run
            // stopped: the lines before it are the statements that ran, and later statements never
            // run.
            output.add(ex.getMessage());
            ExceptionHandlerServer.handle(ex, script.getCode());
        }
    }

    /** Writes what the last executeScript of this thread did to the log. */
    public void logScriptToFile(long absLogProcessJobID, ScheduledProcessLogFile log) throws ServerArchipelException {
        for (String line : scriptOutput.get()) {
            log.addMessageLine(line);
        }
        // Removing the list keeps a reused thread from carrying old lines into a later run, and a
        // second call writes nothing.
        scriptOutput.remove();
    }

    /** Whether the script is active now. */
    public boolean getActiveScript(long databaseScriptID) throws ServerArchipelException {
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
                "select ACTIVE from DATABASESCRIPT where DATABASESCRIPT_ID = ?")) {
            stmt.setLong(1, databaseScriptID);
            try (ResultSet rs = stmt.executeQuery()) {
                // False when the script does not exist or when ACTIVE is anything but Y, null
                // included.
                return rs.next() && "Y".equals(rs.getString(1));
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return false;
    }

    /** Whether the data masking script has run on this database (it has an execution). */
    public boolean isDataMaskingAlreadyRun() throws ServerArchipelException {
        // Counts executions of any script with the data masking code; a single execution makes the
        // result true.
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select count(*) from DATABASESCRIPTEXECUTION E"
                + " join DATABASESCRIPT S on S.DATABASESCRIPT_ID = E.DATABASESCRIPT_ID where S.CODE = ?")) {
            stmt.setString(1, DATA_MASKING_CODE);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getLong(1) > 0;
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return false;
    }

    @Override
    public long create(PreparedStatement stmt, DatabaseScript s, long sysUserID) throws Exception {
        // The ID from getTableNextID is set on the object before the insert, so it stays set even
        // if the insert fails.
        s.setID(getTableNextID("DATABASESCRIPT"));
        stmt.setLong(1, s.getID());
        bind(stmt, 2, s, sysUserID);
        stmt.executeUpdate();
        return s.getID();
    }

    @Override
    public void store(PreparedStatement stmt, DatabaseScript s, long sysUserID) throws Exception {
        // bind starts at 1 and returns 8, the index of the ID in STORE's where clause.
        stmt.setLong(bind(stmt, 1, s, sysUserID), s.getID());
        // No updated row means the ID does not exist; this is reported as an SQLException with
        // vendor code 1403, which loadInfo also uses for a missing row.
        if (stmt.executeUpdate() == 0) {
            throw new SQLException("", "", 1403);
        }
    }

    /**
     * Binds the seven FIELDS columns from idx and returns the next free index. The user and the
     * timestamp come from the caller and the clock, not from the object; flags are written as Y or
     * N, the form that read and getActiveScript test for.
     */
    private static int bind(PreparedStatement stmt, int idx, DatabaseScript s, long sysUserID) throws SQLException {
        stmt.setString(idx++, s.getCode());
        stmt.setString(idx++, s.getDescription());
        stmt.setString(idx++, s.getScript());
        stmt.setString(idx++, s.isActive() ? "Y" : "N");
        stmt.setString(idx++, s.isExecutionHistory() ? "Y" : "N");
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
        return idx;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, DatabaseScript s) throws Exception {
        stmt.setLong(1, s.getID());
        try (ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            read(rs, 1, s);
        }
    }

    /**
     * Starts at idx. Any flag value other than Y reads as false, and a null SYSTEMUSER_ID reads as
     * 0.
     */
    private static void read(ResultSet rs, int idx, DatabaseScript s) throws SQLException {
        s.setCode(rs.getString(idx++));
        s.setDescription(rs.getString(idx++));
        s.setScript(rs.getString(idx++));
        s.setActive("Y".equals(rs.getString(idx++)));
        s.setExecutionHistory("Y".equals(rs.getString(idx++)));
        s.setSystemUserID(rs.getLong(idx++));
        s.setTimestamp(rs.getTimestamp(idx));
    }

    @Override
    public List<DatabaseScript> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        List<DatabaseScript> list = new ArrayList<>();
        String where = getSQLWhere(sc);
        // Column 1 is the ID, so read starts at column 2. The where clause is added, and its
        // variables bound, only when the criteria produce one.
        try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select DATABASESCRIPT_ID, " + FIELDS
                + " from DATABASESCRIPT" + (where == null ? "" : " where " + where) + " order by CODE")) {
            if (where != null) {
                doBindVariables(stmt, sc);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    DatabaseScript s = new DatabaseScript(rs.getLong(1));
                    read(rs, 2, s);
                    list.add(s);
                }
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
        // If the handler returns instead of throwing, the rows read before the failure are
        // returned.
        return list;
    }
}
