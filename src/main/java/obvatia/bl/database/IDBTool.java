/*
 * Declares the administration operations. Most of them take a database name or SID and a user name
 * and report errors as ServerArchipelException. User creation and dropping and the schema queries
 * declare plain Exception instead. Several methods return lists of strings, and doCheck reports
 * its progress through a CallbackObject.
 */
package obvatia.bl.database;

import java.util.List;

import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

/**
 * The database administration tool of the server: databases and their users, backup locations
 * and data pump export and import, schema maintenance, update scripts and consistency checks. The
 * server window calls it through the remote bridge.
 */
public interface IDBTool {

    int compileInvalidObjectsWrapper() throws ServerArchipelException;

    List<String> initDatabases() throws ServerArchipelException;

    /**
     * connectAsSysDba picks between a SYSDBA connection and a normal one; the result tells whether
     * the connection succeeded.
     */
    boolean connectToDatabase(String database, String username, String passw, boolean connectAsSysDba) throws ServerArchipelException;

    List<String> getDatabaseUsers(String databaseName, boolean connectAsSysDba, String dbaUserName) throws ServerArchipelException;

    String retrieveBackupLocation(String databaseName, String directoryName) throws ServerArchipelException;

    void updateBackupLocation(String databaseName, String directoryName, String directoryPath) throws ServerArchipelException;

    /**
     * checkPrivOption is an int option passed through.
     */
    boolean retrieveBackupPermission(String databaseName, String userName, String directoryName, int checkPrivOption)
        throws ServerArchipelException;

    /**
     * forImport separates the access check for import from the one for export.
     */
    boolean retreiveBeckupDirectoryAccessForNormalConnection(String databaseName, String directoryName, boolean forImport)
        throws ServerArchipelException;

    List<String> retreiveBackupFileNamesFromBackupLocation(String databaseName, String directoryName, String fileExtension)
        throws ServerArchipelException;

    /**
     * One method does both: grant true grants the permission, false revokes it.
     */
    void grantOrRevokeBackupPermission(boolean grant, String databaseName, String userName, String directoryName)
        throws ServerArchipelException;

    String retrieveDatabaseSCN(String databaseName) throws ServerArchipelException;

    String retrieveDBHost(String dbSID) throws ServerArchipelException;

    String retrieveDBVersion(String dbSID) throws ServerArchipelException;

    /**
     * The password is passed in plain as a String parameter; makeConsistentExport chooses between
     * a consistent export and a plain one.
     */
    void startDataPumpExport(String dbSID, String userName, String userPass, String selectedFileName, boolean makeConsistentExport)
        throws ServerArchipelException;

    void startDataPumpImport(String dbSID, String userName, String userPass, String selectedFileName, String selectedFromUser)
        throws ServerArchipelException;

    /**
     * applicationUser separates application users from others; the returned strings come back to
     * the caller.
     */
    List<String> createUserInDatabase(String database, String userName, String password, boolean applicationUser) throws Exception;

    List<String> createSortingUserInDatabase(String database, String owner, String userName, String password) throws Exception;

    /**
     * isCascade and killSession are passed as flags.
     */
    List<String> dropUserFromDatabase(String database, String username, boolean isCascade, boolean killSession) throws Exception;

    void rebuildIndexes(String database, String username) throws ServerArchipelException;

    void analyseSchema(String database, String username) throws ServerArchipelException;

    String getUserDatabaseVersion(String database, String username) throws Exception;

    String getUserCustomerCode(String database, String username) throws Exception;

    void actionsAfterImport(String database, String username) throws Exception;

    List<String> getAllTableNames(String database, String username) throws Exception;

    List<String> getAllI_TableNames(String database, String username) throws Exception;

    /**
     * The only method here with no database argument and no throws clause.
     */
    String getlastScriptOfCurrentVersion();

    /**
     * checkIds picks which checks run, and isCorrectionRun separates a correcting run from a
     * checking one.
     */
    boolean doCheck(CallbackObject callbackObj, long[] checkIds, boolean isCorrectionRun) throws Exception;

    /**
     * Reads back, by check id, the log lines of a consistency check.
     */
    List<String> getDbConsistencyCheckLog(long checkId) throws ServerArchipelException;

    /**
     * defaultTS is passed with the database name.
     */
    String getDataTS(String database, String defaultTS) throws ServerArchipelException;
}
