/*
 * Handles the database administration work that is the same for every database product; subclasses
 * supply only the JDBC URL. It opens a fresh connection with DriverManager on each call, using the
 * fields set by setDatabaseParameters and fillDBToolDetails. The versions stored there decide
 * which scripts of the SQLScripts folder updateDB runs, and in what order. The same connection
 * pattern is used to check the SPERRORLOG table, to read and write DATABASESETTINGS, to list
 * tables, and to run the DBCONSISTENCYCHECK rows while reporting progress through a
 * CallbackObject. Commits happen only where the connection is not in auto-commit.
 */
package obvatia.dal.session;

import java.awt.Component;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import obvatia.bl.VersionDto;
import obvatia.bl.database.IDBTool;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * The part of the database tool that does not depend on the database product: the connection
 * settings (from application.properties), the SQL*Plus error log table, the locale and time zone
 * of DATABASESETTINGS, the update scripts of the SQLScripts folder and the consistency checks.
 * Each call opens its own JDBC connection, so the tool also works before the pool exists.
 */
public abstract class DBTool implements IDBTool {

    /**
     * The database, user and password that connect() uses; the calls that name another database
     * still log in with dbUser and dbPassword.
     */
    protected String dbSID;
    protected String dbUser;
    protected String dbPassword;
    protected PropertiesChecked prop;
    protected final Component parent;
    /**
     * The two versions limit the update scripts. Either one left null leaves that end of the range
     * open.
     */
    protected VersionDto serverVersion;
    protected VersionDto dbVersion;
    protected String companyShortName;

    protected DBTool(String dbSID, String dbUser, String dbPassword, PropertiesChecked prop, Component parent) {
        this.parent = parent;
        setDatabaseParameters(dbSID, dbUser, dbPassword, prop);
    }

    public void setDatabaseParameters(String dbSID, String dbUser, String dbPassword, PropertiesChecked prop) {
        this.dbSID = dbSID;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.prop = prop;
    }

    /** The versions of the server and of the database, and the company, for the scripts and the window. */
    public void fillDBToolDetails(VersionDto serverVersion, VersionDto dbVersion, String companyShortName) {
        this.serverVersion = serverVersion;
        this.dbVersion = dbVersion;
        this.companyShortName = companyShortName;
    }

    /** Shows a failure of a database tool action in the server log and window. */
    public static void handleError(Exception ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, "Database tool: " + ex.getMessage());
    }

    /** The JDBC URL of a database: the configured thin URL, else host, port and the database SID. */
    protected abstract String getUrl(String database);

    /** Connection properties for a user, as SYSDBA when asked. */
    protected Properties getConnectionProperties(String user, String password, boolean asSysDba) {
        Properties p = new Properties();
        p.setProperty("user", user);
        p.setProperty("password", password);
        return p;
    }

    protected Connection connect(String database, String user, String password, boolean asSysDba) throws SQLException {
        // A new connection on every call; each caller closes it with try-with-resources.
        return DriverManager.getConnection(getUrl(database), getConnectionProperties(user, password, asSysDba));
    }

    /** A connection of the application user to the server's database. */
    protected Connection connect() throws SQLException {
        return connect(dbSID, dbUser, dbPassword, false);
    }

    protected static List<String> readColumn(ResultSet rs, int column) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(column));
        }
        return values;
    }

    @Override
    public boolean connectToDatabase(String database, String username, String passw, boolean connectAsSysDba) throws ServerArchipelException {
        try (Connection con = connect(database, username, passw, connectAsSysDba)) {
            // Waits up to 5 seconds for the driver's validity check, and the connection is closed
            // either way.
            return con.isValid(5);
        } catch (SQLException e) {
            throw new ServerArchipelException("Cannot connect to " + database + " as " + username + ": " + e.getMessage(), e);
        }
    }

    /** Creates the SQL*Plus error log table SPERRORLOG of the application user when it is missing. */
    public void checkSperrorlogTable() throws ServerArchipelException {
        try (Connection con = connect()) {
            DatabaseMetaData md = con.getMetaData();
            // Searches only the schema of the connection. A row from getTables means the table
            // exists, and the method returns without changing anything.
            try (ResultSet rs = md.getTables(null, con.getSchema(), "SPERRORLOG", null)) {
                if (rs.next()) {
                    return;
                }
            }
            try (Statement st = con.createStatement()) {
                // DDL, so nothing is left to commit.
                st.executeUpdate("create table SPERRORLOG (USERNAME VARCHAR2(256), TIMESTAMP TIMESTAMP, SCRIPT CLOB, "
                    + "IDENTIFIER VARCHAR2(256), MESSAGE CLOB, STATEMENT CLOB)");
            }
        } catch (SQLException e) {
            throw new ServerArchipelException("Cannot check the SPERRORLOG table: " + e.getMessage(), e);
        }
    }

    /** The locale and the time zone stored in DATABASESETTINGS; each null when not stored. */
    public List<String> getDatabaseSettingsLocaleAndTimezone() throws ServerArchipelException {
        try (Connection con = connect(); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("select LOCALE, TIMEZONE from DATABASESETTINGS")) {
            // Always a list of two entries: locale first, then time zone. Only the first row of
            // the table is used.
            return rs.next() ? Arrays.asList(rs.getString(1), rs.getString(2)) : Arrays.asList(null, null);
        } catch (SQLException e) {
            throw new ServerArchipelException("Cannot read the locale and time zone: " + e.getMessage(), e);
        }
    }

    public void storeDatabaseSettingsLocaleAndTimezone(String locale, String timezone) throws ServerArchipelException {
        try (Connection con = connect()) {
            int rows;
            try (PreparedStatement st = con.prepareStatement("update DATABASESETTINGS set LOCALE = ?, TIMEZONE = ?")) {
                st.setString(1, locale);
                st.setString(2, timezone);
                rows = st.executeUpdate();
            }
            // The update touches every row of the table. Only when the table is empty is a row
            // inserted, together with a timestamp.
            if (rows == 0) {
                try (PreparedStatement st = con.prepareStatement(
                        "insert into DATABASESETTINGS (LOCALE, TIMEZONE, TIMESTAMP) values (?, ?, ?)")) {
                    st.setString(1, locale);
                    st.setString(2, timezone);
                    st.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    st.executeUpdate();
                }
            }
            // Without this commit, a connection that is not in auto-commit would be closed with
            // the changes still pending.
            if (!con.getAutoCommit()) {
                con.commit();
            }
        } catch (SQLException e) {
            throw new ServerArchipelException("Cannot store the locale and time zone: " + e.getMessage(), e);
        }
    }

    /** The data tablespace of the database's DATABASESETTINGS, else the given default. */
    @Override
    public String getDataTS(String database, String defaultTS) throws ServerArchipelException {
        try (Connection con = connect(database, dbUser, dbPassword, false); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("select DATATABLESPACENAME from DATABASESETTINGS")) {
            String ts = rs.next() ? rs.getString(1) : null;
            // A null or empty name both fall back to defaultTS.
            return ts == null || ts.isEmpty() ? defaultTS : ts;
        } catch (SQLException e) {
            throw new ServerArchipelException("Cannot read the data tablespace: " + e.getMessage(), e);
        }
    }

    @Override
    public String getUserDatabaseVersion(String database, String username) throws Exception {
        return readDatabaseSettings(database, username, "DBVERSION");
    }

    @Override
    public String getUserCustomerCode(String database, String username) throws Exception {
        return readDatabaseSettings(database, username, "CODE");
    }

    private String readDatabaseSettings(String database, String username, String column) throws SQLException {
        try (Connection con = connect(database, dbUser, dbPassword, false); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("select " + column + " from " + quoteName(username) + ".DATABASESETTINGS")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A schema or object name as a quoted identifier, so that no SQL can be passed in with it. */
    protected static String quoteName(String name) {
        // Upper-cases the name and drops every double quote before wrapping it, so a name such as
        // app"x becomes "APPX".
        return "\"" + name.toUpperCase().replace("\"", "") + "\"";
    }

    @Override
    public List<String> getAllTableNames(String database, String username) throws Exception {
        try (Connection con = connect(database, dbUser, dbPassword, false);
                ResultSet rs = con.getMetaData().getTables(null, username.toUpperCase(), "%", new String[] { "TABLE" })) {
            return readColumn(rs, 3);
        }
    }

    /** The interface tables (I_...) of the schema. */
    @Override
    public List<String> getAllI_TableNames(String database, String username) throws Exception {
        List<String> names = new ArrayList<>();
        for (String name : getAllTableNames(database, username)) {
            // The prefix check is case-sensitive, so the names must come back upper-case.
            if (name.startsWith("I_")) {
                names.add(name);
            }
        }
        return names;
    }

    /** The update scripts (SQLScripts/&lt;version&gt;_*.sql) of versions after the database's, up to the server's. */
    protected List<File> getUpdateScripts() {
        File[] files = new File(ABSFolders.getInstance().getSQLScriptsFolder()).listFiles(
            f -> f.isFile() && f.getName().toLowerCase().endsWith(".sql") && f.getName().indexOf('_') > 0);
        List<File> scripts = new ArrayList<>();
        // listFiles gives null when the folder cannot be listed, and that case yields no scripts.
        if (files == null) {
            return scripts;
        }
        for (File f : files) {
            VersionDto v = VersionDto.parse(f.getName().substring(0, f.getName().indexOf('_')), null);
            // The range is exclusive at the database end and inclusive at the server end. For
            // example, with the database at 5.1 and the server at 5.3, scripts for 5.2 and 5.3
            // run, and scripts for 5.1 do not.
            if ((dbVersion == null || compare(v, dbVersion) > 0) && (serverVersion == null || compare(v, serverVersion) <= 0)) {
                scripts.add(f);
            }
        }
        // Sorted by version number first, so that 5.10 comes after 5.9. File name breaks ties
        // between scripts of the same version.
        scripts.sort(Comparator.comparing((File f) -> VersionDto.parse(f.getName().substring(0, f.getName().indexOf('_')), null),
            DBTool::compare).thenComparing(File::getName));
        return scripts;
    }

    /**
     * Compares major, minor, revision and build in turn as numbers, so that 5.10 is above 5.9,
     * where a comparison of the texts would give the opposite.
     */
    private static int compare(VersionDto a, VersionDto b) {
        String[] x = { a.getMajor(), a.getMinor(), a.getRevision(), a.getBuild() };
        String[] y = { b.getMajor(), b.getMinor(), b.getRevision(), b.getBuild() };
        for (int i = 0; i < x.length; i++) {
            int c = Long.compare(toNumber(x[i]), toNumber(y[i]));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * A missing or non-numeric part counts as 0, so 5.2 and 5.2.0 compare equal.
     */
    private static long toNumber(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Runs the update scripts, unless DBUpdateType is NONE. Statements end with ';' at a line end,
     * PL/SQL blocks with a line holding only '/'. A failing statement stops the update.
     */
    public void updateDB() throws Exception {
        // The check ignores case, so "none" also turns the update off; an absent property reads as
        // "procedure".
        if ("NONE".equalsIgnoreCase(prop.getProperty("DBUpdateType", "procedure", false))) {
            ExceptionHandlerServer.addToLog("Database update switched off (DBUpdateType=NONE)");
            return;
        }
        try (Connection con = connect()) {
            for (File script : getUpdateScripts()) {
                ExceptionHandlerServer.addToLog("Running database script " + script.getName());
                try (Statement st = con.createStatement()) {
                    // Each script is read as UTF-8 and run statement by statement. A failing
                    // statement throws, so no later statement or script runs.
                    for (String sql : splitScript(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8))) {
                        st.execute(sql);
                    }
                }
                // The commit is per script, so scripts that finished before a failure keep their
                // changes.
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            }
        }
    }

    /** The statements of a script text; see updateDB. */
    public static List<String> splitScript(String text) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean block = false;
        // Splitting on both \n and \r\n keeps carriage returns out of the statements.
        for (String line : text.split("\\r?\\n")) {
            String t = line.trim();
            // Blank lines and -- comment lines are skipped only between statements; inside a
            // statement they are kept.
            if (current.length() == 0 && (t.isEmpty() || t.startsWith("--"))) {
                continue;
            }
            if (current.length() == 0) {
                String u = t.toUpperCase();
                // The first line of a statement decides its kind. BEGIN, DECLARE and CREATE OR
                // REPLACE start a block whose own semicolons must not end it.
                block = u.startsWith("BEGIN") || u.startsWith("DECLARE") || u.startsWith("CREATE OR REPLACE");
            }
            // The block text goes in without the '/' line, and the block's final semicolons are
            // kept, as PL/SQL needs them.
            if (block && t.equals("/")) {
                statements.add(current.toString().trim());
                current.setLength(0);
                continue;
            }
            // The text is cut at the last semicolon of the line. For example, "update T set A =
            // 1;" becomes "update T set A = 1", and "commit;  " becomes "commit" because trim
            // already found the ';' at the end.
            if (!block && t.endsWith(";")) {
                current.append(line, 0, line.lastIndexOf(';'));
                statements.add(current.toString().trim());
                current.setLength(0);
                continue;
            }
            // Other lines are kept untrimmed, each with a newline, so a statement can span several
            // lines.
            current.append(line).append('\n');
        }
        // Text left at the end without a closing ';' or '/' is still added as a final statement.
        if (current.toString().trim().length() > 0) {
            statements.add(current.toString().trim());
        }
        return statements;
    }

    /** The name of the last update script of the server's version, or null when there is none. */
    @Override
    public String getlastScriptOfCurrentVersion() {
        String last = null;
        String prefix = serverVersion == null ? null : serverVersion.toString(false, false);
        File[] files = new File(ABSFolders.getInstance().getSQLScriptsFolder()).listFiles();
        if (files == null || prefix == null) {
            return null;
        }
        for (File f : files) {
            // Names are compared as text, not as numbers. For example, for the prefix 5.2,
            // "5.2_9.sql" wins over "5.2_10.sql".
            if ((f.getName().startsWith(prefix + "_") || f.getName().startsWith(prefix + ".")) && f.getName().toLowerCase().endsWith(".sql") && (last == null || f.getName().compareTo(last) > 0)) {
                last = f.getName();
            }
        }
        return last;
    }

    /**
     * Runs the consistency checks: the CHECKSQL of each DBCONSISTENCYCHECK counts the inconsistent
     * rows; a correction run then runs its CORRECTIONSQL. The outcome goes to the check's STATUS
     * and LASTRUN and a line of DBCONSISTENCYCHECKLOG. True when every check found nothing.
     */
    @Override
    public boolean doCheck(CallbackObject callbackObj, long[] checkIds, boolean isCorrectionRun) throws Exception {
        boolean allOk = true;
        // registered with the server's callback manager, where the client's callback thread reads it
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObj);
        proxyPL.startProcess();
        // The bar has one unit per requested check; every path through the loop except
        // cancellation advances it by one.
        callbackObj.setNoOfUnitsBar(checkIds.length);
        try (Connection con = connect()) {
            for (long checkId : checkIds) {
                // Cancellation takes effect only between checks; a check that has already started
                // runs to the end.
                if (callbackObj.isProcessCancelled()) {
                    break;
                }
                String checkSql = null;
                String correctionSql = null;
                String description = null;
                try (PreparedStatement st = con.prepareStatement(
                        "select CHECKSQL, CORRECTIONSQL, DESCRIPTION from DBCONSISTENCYCHECK where DBCONSISTENCYCHECK_ID = ?")) {
                    st.setLong(1, checkId);
                    try (ResultSet rs = st.executeQuery()) {
                        if (rs.next()) {
                            checkSql = rs.getString(1);
                            correctionSql = rs.getString(2);
                            description = rs.getString(3);
                        }
                    }
                }
                // An unknown ID, or a check with no CHECKSQL, is skipped without a status or log
                // line, and does not change the result.
                if (checkSql == null) {
                    callbackObj.incrementBar();
                    continue;
                }
                long found;
                try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(checkSql)) {
                    // The first column of the first row is the count; a query that returns no row
                    // counts as 0.
                    found = rs.next() ? rs.getLong(1) : 0;
                }
                String message = description + ": " + found + " inconsistencies found";
                // The correction runs only on a correction run, only when something was found, and
                // only when CORRECTIONSQL exists. Its update count goes into the message.
                if (found > 0 && isCorrectionRun && correctionSql != null) {
                    try (Statement st = con.createStatement()) {
                        message += ", " + st.executeUpdate(correctionSql) + " rows corrected";
                    }
                }
                // A corrected check still makes the result false, because the result is based on
                // the count found before correcting.
                allOk &= found == 0;
                Timestamp now = new Timestamp(System.currentTimeMillis());
                try (PreparedStatement st = con.prepareStatement(
                        "update DBCONSISTENCYCHECK set STATUS = ?, LASTRUN = ? where DBCONSISTENCYCHECK_ID = ?")) {
                    // Zero found gives OK. Something found gives CORRECTED when this was a
                    // correction run and the check has a CORRECTIONSQL, even if that SQL changed
                    // no rows; otherwise it gives ERROR.
                    st.setString(1, found == 0 ? "OK" : (isCorrectionRun && correctionSql != null ? "CORRECTED" : "ERROR"));
                    st.setTimestamp(2, now);
                    st.setLong(3, checkId);
                    st.executeUpdate();
                }
                try (PreparedStatement st = con.prepareStatement(
                        "insert into DBCONSISTENCYCHECKLOG (DBCONSISTENCYCHECK_ID, MESSAGE, TIMESTAMP) values (?, ?, ?)")) {
                    st.setLong(1, checkId);
                    st.setString(2, message);
                    st.setTimestamp(3, now);
                    st.executeUpdate();
                }
                // The commit is per check, so checks already finished keep their status and log
                // line if a later one fails.
                if (!con.getAutoCommit()) {
                    con.commit();
                }
                callbackObj.setMessage(message);
                callbackObj.incrementBar();
            }
        } finally {
            // In the finally block, so the progress process ends even when a check throws.
            proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
        }
        return allOk;
    }

    @Override
    public List<String> getDbConsistencyCheckLog(long checkId) throws ServerArchipelException {
        try (Connection con = connect(); PreparedStatement st = con.prepareStatement(
                "select MESSAGE from DBCONSISTENCYCHECKLOG where DBCONSISTENCYCHECK_ID = ? order by TIMESTAMP")) {
            st.setLong(1, checkId);
            try (ResultSet rs = st.executeQuery()) {
                return readColumn(rs, 1);
            }
        } catch (SQLException e) {
            throw new ServerArchipelException("Cannot read the consistency check log: " + e.getMessage(), e);
        }
    }

    /** Runs statements on a database and returns the messages of what was done. */
    protected List<String> execute(String database, boolean asSysDba, String... statements) throws SQLException {
        List<String> done = new ArrayList<>();
        try (Connection con = connect(database, dbUser, dbPassword, asSysDba); Statement st = con.createStatement()) {
            for (String sql : statements) {
                // A statement that fails throws, and the list of what was done so far is lost with
                // it.
                st.execute(sql);
                done.add(sql);
            }
        }
        return done;
    }
}
