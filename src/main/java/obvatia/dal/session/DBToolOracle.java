/*
 * Implements the Oracle side of the database tool. It builds thin-driver URLs and can sign in as
 * SYSDBA. It reads dictionary views for users, directories, privileges, the SCN, the host and the
 * version, and grants directory access. It runs DBMS_DATAPUMP schema exports and imports and
 * maintains schemas with DBMS_UTILITY and DBMS_STATS. Most methods go through queryOne, queryList
 * or the inherited execute, each of which opens and closes its own connection per call.
 * SQLExceptions are wrapped by fail into ServerArchipelException, and the message names the step
 * that failed.
 */
package obvatia.dal.session;

import java.awt.Component;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import obvatia.exceptions.ServerArchipelException;
import obvatia.util.PropertiesChecked;

/**
 * The database tool for Oracle: its dictionary views, directories and privileges, data pump
 * (DBMS_DATAPUMP) export and import, and schema maintenance (DBMS_UTILITY, DBMS_STATS).
 */
public class DBToolOracle extends DBTool {

    /** checkPrivOption of retrieveBackupPermission: read, write or both. */
    private static final String[] PRIVILEGES = { "READ", "WRITE" };

    public DBToolOracle(String dbSID, String dbUser, String dbPassword, PropertiesChecked prop, Component parent) {
        super(dbSID, dbUser, dbPassword, prop, parent);
    }

    @Override
    protected String getUrl(String database) {
        // A configured DBThinURL wins over everything else, and the database argument is then
        // ignored.
        String thinUrl = prop.getProperty("DBThinURL", "", false);
        if (!thinUrl.isEmpty()) {
            return thinUrl;
        }
        // Builds the host:port:SID form. For example, DBServerName "dbhost", no DBPortNumber and
        // database "ORCL" give jdbc:oracle:thin:@dbhost:1521:ORCL. A null database falls back to
        // the tool's own dbSID.
        return "jdbc:oracle:thin:@" + prop.getProperty("DBServerName", "", false) + ":" + prop.getProperty("DBPortNumber", "1521", false)
            + ":" + (database == null ? dbSID : database);
    }

    @Override
    protected Properties getConnectionProperties(String user, String password, boolean asSysDba) {
        Properties p = super.getConnectionProperties(user, password, asSysDba);
        // The Oracle JDBC driver reads internal_logon=sysdba as a request to open the session with
        // the SYSDBA privilege; ordinary logons keep the inherited properties unchanged.
        if (asSysDba) {
            p.setProperty("internal_logon", "sysdba");
        }
        return p;
    }

    /**
     * Keeps the cause and prefixes its message with the step. For example, "Cannot read the
     * databases: ORA-..." is produced for a failure in initDatabases.
     */
    private ServerArchipelException fail(String what, Exception e) {
        return new ServerArchipelException(what + ": " + e.getMessage(), e);
    }

    private String queryOne(String database, boolean asSysDba, String sql, String... params) throws SQLException {
        // Connects as the tool's own dbUser and dbPassword on every call; the try-with-resources
        // closes both the statement and the connection even when binding or the query fails.
        try (Connection con = connect(database, dbUser, dbPassword, asSysDba); PreparedStatement st = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] fills the first '?'. Every value is
                // bound as a string.
                st.setString(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                // Only the first column of the first row is read. No row yields null, which
                // callers use as "not found".
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private List<String> queryList(String database, boolean asSysDba, String sql, String... params) throws SQLException {
        // Same connection handling as queryOne, but the whole first column is collected through
        // readColumn.
        try (Connection con = connect(database, dbUser, dbPassword, asSysDba); PreparedStatement st = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setString(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                return readColumn(rs, 1);
            }
        }
    }

    /** Recompiles the invalid objects of the schema; returns how many stay invalid (0: all valid). */
    @Override
    public int compileInvalidObjectsWrapper() throws ServerArchipelException {
        try (Connection con = connect()) {
            // With compile_all FALSE, only objects not already valid are recompiled, in the schema
            // of the connected user.
            try (CallableStatement cs = con.prepareCall("begin DBMS_UTILITY.COMPILE_SCHEMA(schema => USER, compile_all => FALSE); end;")) {
                cs.execute();
            }
            // Counted on the same connection, so USER_OBJECTS refers to the schema that was just
            // compiled.
            try (Statement st = con.createStatement();
                    ResultSet rs = st.executeQuery("select count(*) from USER_OBJECTS where STATUS = 'INVALID'")) {
                // If count returns no row, 0 is reported, which callers read as "all valid".
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            throw fail("Cannot compile the invalid objects", e);
        }
    }

    @Override
    public List<String> initDatabases() throws ServerArchipelException {
        try {
            // V$DATABASE holds a single row, so the list has the one database name of the
            // instance.
            return queryList(dbSID, false, "select NAME from V$DATABASE");
        } catch (SQLException e) {
            throw fail("Cannot read the databases", e);
        }
    }

    @Override
    public List<String> getDatabaseUsers(String databaseName, boolean connectAsSysDba, String dbaUserName) throws ServerArchipelException {
        try {
            // lnnvl keeps a row when the comparison is false or unknown, so only the user equal to
            // the upper-cased dbaUserName is left out. ORACLE_MAINTAINED = 'N' drops the built-in
            // accounts.
            return queryList(databaseName, connectAsSysDba,
                "select USERNAME from ALL_USERS where lnnvl(USERNAME = ?) and ORACLE_MAINTAINED = 'N' order by USERNAME",
                dbaUserName == null ? "" : dbaUserName.toUpperCase());
        } catch (SQLException e) {
            throw fail("Cannot read the database users", e);
        }
    }

    @Override
    public String retrieveBackupLocation(String databaseName, String directoryName) throws ServerArchipelException {
        try {
            // Unquoted directory names are stored upper-case in the dictionary, hence toUpperCase.
            // A directory that does not exist or is not visible returns null.
            return queryOne(databaseName, false, "select DIRECTORY_PATH from ALL_DIRECTORIES where DIRECTORY_NAME = ?",
                directoryName.toUpperCase());
        } catch (SQLException e) {
            throw fail("Cannot read the backup location", e);
        }
    }

    @Override
    public void updateBackupLocation(String databaseName, String directoryName, String directoryPath) throws ServerArchipelException {
        try {
            // Runs as SYSDBA. Single quotes in the path are doubled so it stays one SQL literal;
            // for example, /data/it's becomes '/data/it''s'.
            execute(databaseName, true,
                "create or replace directory " + quoteName(directoryName) + " as '" + directoryPath.replace("'", "''") + "'");
        } catch (SQLException e) {
            throw fail("Cannot update the backup location", e);
        }
    }

    /** checkPrivOption: 0 read, 1 write, 2 both. */
    @Override
    public boolean retrieveBackupPermission(String databaseName, String userName, String directoryName, int checkPrivOption)
            throws ServerArchipelException {
        try {
            // Directory grants appear in DBA_TAB_PRIVS with the directory name as TABLE_NAME;
            // reading DBA views is why this connects as SYSDBA.
            List<String> privileges = queryList(databaseName, true,
                "select PRIVILEGE from DBA_TAB_PRIVS where GRANTEE = ? and TABLE_NAME = ?", userName.toUpperCase(),
                directoryName.toUpperCase());
            // Options 0 and 1 index PRIVILEGES directly (0 gives READ, 1 gives WRITE). Option 2
            // needs both grants. Any other value indexes outside the array and throws
            // ArrayIndexOutOfBoundsException.
            return checkPrivOption == 2 ? privileges.containsAll(List.of(PRIVILEGES))
                : privileges.contains(PRIVILEGES[checkPrivOption]);
        } catch (SQLException e) {
            throw fail("Cannot read the backup permission", e);
        }
    }

    @Override
    public boolean retreiveBeckupDirectoryAccessForNormalConnection(String databaseName, String directoryName, boolean forImport)
            throws ServerArchipelException {
        try {
            // Checks only the grants received by the connected user: an import needs READ and an
            // export needs WRITE. Any matching row gives true.
            return queryOne(databaseName, false,
                "select PRIVILEGE from USER_TAB_PRIVS_RECD where TABLE_NAME = ? and PRIVILEGE = ?", directoryName.toUpperCase(),
                forImport ? "READ" : "WRITE") != null;
        } catch (SQLException e) {
            throw fail("Cannot read the backup directory access", e);
        }
    }

    /** The files of the backup directory's folder whose names end with the extension. */
    @Override
    public List<String> retreiveBackupFileNamesFromBackupLocation(String databaseName, String directoryName, String fileExtension)
            throws ServerArchipelException {
        // The path comes from the database but is listed through this JVM's file system, so only
        // files reachable at that same path from here are found.
        String path = retrieveBackupLocation(databaseName, directoryName);
        List<String> names = new ArrayList<>();
        // Both a directory that the database does not know and a folder that cannot be listed
        // (listFiles returns null) end in an empty list.
        java.io.File[] files = path == null ? null : new java.io.File(path).listFiles();
        if (files != null) {
            for (java.io.File f : files) {
                // The suffix test ignores case: ".DMP" matches "exp.dmp". Sub-folders are skipped.
                if (f.isFile() && f.getName().toLowerCase().endsWith(fileExtension.toLowerCase())) {
                    names.add(f.getName());
                }
            }
        }
        return names;
    }

    @Override
    public void grantOrRevokeBackupPermission(boolean grant, String databaseName, String userName, String directoryName)
            throws ServerArchipelException {
        try {
            // Read and write are always granted or revoked together. The statement runs as SYSDBA.
            execute(databaseName, true, (grant ? "grant read, write on directory " : "revoke read, write on directory ")
                + quoteName(directoryName) + (grant ? " to " : " from ") + quoteName(userName));
        } catch (SQLException e) {
            throw fail("Cannot change the backup permission", e);
        }
    }

    @Override
    public String retrieveDatabaseSCN(String databaseName) throws ServerArchipelException {
        try {
            // to_char turns the SCN into text before it leaves the database, so the caller gets
            // all of its digits as a string.
            return queryOne(databaseName, false, "select to_char(CURRENT_SCN) from V$DATABASE");
        } catch (SQLException e) {
            throw fail("Cannot read the database SCN", e);
        }
    }

    @Override
    public String retrieveDBHost(String dbSID) throws ServerArchipelException {
        try {
            // The dbSID parameter hides the field of the same name, so the database passed in is
            // the one queried.
            return queryOne(dbSID, false, "select SYS_CONTEXT('USERENV', 'SERVER_HOST') from DUAL");
        } catch (SQLException e) {
            throw fail("Cannot read the database host", e);
        }
    }

    @Override
    public String retrieveDBVersion(String dbSID) throws ServerArchipelException {
        try {
            // Only the first matching product row is returned.
            return queryOne(dbSID, false, "select VERSION from PRODUCT_COMPONENT_VERSION where PRODUCT like 'Oracle%'");
        } catch (SQLException e) {
            throw fail("Cannot read the database version", e);
        }
    }

    /** Runs a data pump job of the user into (export) or from (import) a dump file of the DATA_PUMP_DIR directory. */
    private void runDataPump(String dbSID, String userName, String userPass, String sql, String... params) throws ServerArchipelException {
        // Connects as the user whose schema is exported or imported, not as the tool's user, and
        // without SYSDBA.
        try (Connection con = connect(dbSID, userName, userPass, false); CallableStatement cs = con.prepareCall(sql)) {
            for (int i = 0; i < params.length; i++) {
                cs.setString(i + 1, params[i]);
            }
            // WAIT_FOR_JOB inside the block makes this call return only after the job ends. The
            // final state is not passed back to Java.
            cs.execute();
        } catch (SQLException e) {
            throw fail("Data pump job failed", e);
        }
    }

    @Override
    public void startDataPumpExport(String dbSID, String userName, String userPass, String selectedFileName, boolean makeConsistentExport)
            throws ServerArchipelException {
        // Binds, in order: the dump file name, then 'Y' or 'N'. With 'Y', FLASHBACK_TIME
        // SYSTIMESTAMP exports every table as of one point in time.
        runDataPump(dbSID, userName, userPass, "declare h number; state varchar2(30); begin "
            + "h := DBMS_DATAPUMP.OPEN('EXPORT', 'SCHEMA'); "
            + "DBMS_DATAPUMP.ADD_FILE(h, ?, 'DATA_PUMP_DIR'); "
            + "if ? = 'Y' then DBMS_DATAPUMP.SET_PARAMETER(h, 'FLASHBACK_TIME', 'SYSTIMESTAMP'); end if; "
            + "DBMS_DATAPUMP.START_JOB(h); DBMS_DATAPUMP.WAIT_FOR_JOB(h, state); end;",
            selectedFileName, makeConsistentExport ? "Y" : "N");
    }

    @Override
    public void startDataPumpImport(String dbSID, String userName, String userPass, String selectedFileName, String selectedFromUser)
            throws ServerArchipelException {
        // REMAP_SCHEMA moves objects from the upper-cased source user into the connected user's
        // schema. TABLE_EXISTS_ACTION REPLACE drops and recreates tables that already exist.
        runDataPump(dbSID, userName, userPass, "declare h number; state varchar2(30); begin "
            + "h := DBMS_DATAPUMP.OPEN('IMPORT', 'SCHEMA'); "
            + "DBMS_DATAPUMP.ADD_FILE(h, ?, 'DATA_PUMP_DIR'); "
            + "DBMS_DATAPUMP.METADATA_REMAP(h, 'REMAP_SCHEMA', ?, USER); "
            + "DBMS_DATAPUMP.SET_PARAMETER(h, 'TABLE_EXISTS_ACTION', 'REPLACE'); "
            + "DBMS_DATAPUMP.START_JOB(h); DBMS_DATAPUMP.WAIT_FOR_JOB(h, state); end;",
            selectedFileName, selectedFromUser.toUpperCase());
    }

    @Override
    public List<String> createUserInDatabase(String database, String userName, String password, boolean applicationUser) throws Exception {
        String user = quoteName(userName);
        // Double quotes are removed from the password so it cannot end the quoted identifier
        // early; for example, pa"ss becomes pass. Create session alone lets the user only sign in.
        List<String> done = new ArrayList<>(execute(database, true,
            "create user " + user + " identified by \"" + password.replace("\"", "") + "\"",
            "grant create session to " + user));
        if (applicationUser) {
            // Application users also get the RESOURCE role, view, synonym and job rights, and
            // unlimited quota on the tablespace that getDataTS gives, with USERS passed as its
            // default.
            done.addAll(execute(database, true, "grant resource, create view, create synonym, create job to " + user,
                "alter user " + user + " quota unlimited on " + quoteName(getDataTS(database, "USERS"))));
        }
        return done;
    }

    /** A sorting user: may sign in and read the owner's tables. */
    @Override
    public List<String> createSortingUserInDatabase(String database, String owner, String userName, String password) throws Exception {
        // Built as a plain user (applicationUser false), so it can sign in but owns nothing.
        List<String> done = new ArrayList<>(createUserInDatabase(database, userName, password, false));
        for (String table : getAllTableNames(database, owner)) {
            // Each of the owner's tables gets its own grant, so tables created later are not
            // covered.
            done.addAll(execute(database, true, "grant select on " + quoteName(owner) + "." + quoteName(table) + " to " + quoteName(userName)));
        }
        return done;
    }

    @Override
    public List<String> dropUserFromDatabase(String database, String username, boolean isCascade, boolean killSession) throws Exception {
        List<String> done = new ArrayList<>();
        if (killSession) {
            // Each row reads "SID,SERIAL#", the pair that kill session expects.
            for (String session : queryList(database, true,
                    "select SID || ',' || SERIAL# from V$SESSION where USERNAME = ?", username.toUpperCase())) {
                // Everything but digits and commas is removed before the value goes into the
                // literal; for example, "123,4567" stays as it is.
                done.addAll(execute(database, true, "alter system kill session '" + session.replaceAll("[^0-9,]", "") + "' immediate"));
            }
        }
        // Sessions are killed first because Oracle refuses to drop a user who is still connected.
        // Cascade also drops the objects the user owns.
        done.addAll(execute(database, true, "drop user " + quoteName(username) + (isCascade ? " cascade" : "")));
        return done;
    }

    @Override
    public void rebuildIndexes(String database, String username) throws ServerArchipelException {
        try {
            // Only NORMAL indexes are listed, and each is rebuilt with its own statement. A
            // failure stops the loop, and indexes already rebuilt stay rebuilt.
            for (String index : queryList(database, true,
                    "select INDEX_NAME from ALL_INDEXES where OWNER = ? and INDEX_TYPE = 'NORMAL'", username.toUpperCase())) {
                execute(database, true, "alter index " + quoteName(username) + "." + quoteName(index) + " rebuild");
            }
        } catch (SQLException e) {
            throw fail("Cannot rebuild the indexes", e);
        }
    }

    @Override
    public void analyseSchema(String database, String username) throws ServerArchipelException {
        try (Connection con = connect(database, dbUser, dbPassword, true);
                CallableStatement cs = con.prepareCall("begin DBMS_STATS.GATHER_SCHEMA_STATS(ownname => ?); end;")) {
            // The owner name is upper-cased to match how Oracle stores unquoted user names.
            cs.setString(1, username.toUpperCase());
            cs.execute();
        } catch (SQLException e) {
            throw fail("Cannot analyse the schema", e);
        }
    }

    /** After an import: recompiles the imported schema and gathers its statistics. */
    @Override
    public void actionsAfterImport(String database, String username) throws Exception {
        // Recompiles the imported schema before statistics are gathered. This connection is closed
        // before analyseSchema opens its own, and a failure here skips the statistics.
        try (Connection con = connect(database, dbUser, dbPassword, true);
                CallableStatement cs = con.prepareCall("begin DBMS_UTILITY.COMPILE_SCHEMA(schema => ?, compile_all => FALSE); end;")) {
            cs.setString(1, username.toUpperCase());
            cs.execute();
        }
        analyseSchema(database, username);
    }
}
