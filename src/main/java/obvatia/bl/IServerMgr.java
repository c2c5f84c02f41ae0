/*
 * Gathers every server-window request into one interface. It covers the life of the server and its
 * connecting thread, sessions and plant processes, and database and schema administration: users,
 * backups, Data Pump export and import, indexes, statistics and consistency checks. It also covers
 * licence lookups and the tablespace and logging settings. Most database methods name the
 * database, and the user where needed, on each call. The two default methods read the shared
 * CallbackStorage singleton, so every implementation reports the same users and processes.
 */
package obvatia.bl;

import obvatia.bl.applicationaccess.DTODBDatabaseConsistencyCheck;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackStorage;
import obvatia.callback.server.ICallbackObjectServerElements;
import obvatia.exceptions.ServerArchipelException;

import java.util.Date;
import java.util.List;

/**
 * What the server window (local, or remote through IRemoteBridge) asks of the application server:
 * start and stop, its state and connections, and the database tools.
 */
public interface IServerMgr {

    /**
     * Lifecycle requests follow; getServerState reports the state as an int code.
     */
    void startServer();

    void startConnectingThread();

    void stopConnectingThread();

    void retrieveVersions() throws ServerArchipelException;

    boolean hasConnectedUsers();

    boolean hasInProgressProcesses() throws ServerArchipelException;

    boolean stopServer();

    /**
     * Ends one session, named by its session ID.
     */
    void disconnect(long sessionID);

    void killProcessExecution(long plantProcessId);

    void refresh();

    int getServerState();

    void compileObjects() throws ServerArchipelException;

    List<String> getDatabaseNames() throws ServerArchipelException;

    boolean connectToDatabase(String database, String username, String passw, boolean connectAsSysDba) throws ServerArchipelException;

    List<String> getDatabaseUsers(String databaseName, boolean connectAsSysDba, String dbaUserName) throws ServerArchipelException;

    String retrieveBackupLocation(String databaseName, String directoryName) throws ServerArchipelException;

    void updateBackupLocation(String databaseName, String directoryName, String directoryPath) throws ServerArchipelException;

    boolean retrieveBackupPermission(String databaseName, String userName, String directoryName, int checkPrivOption) throws ServerArchipelException;

    boolean retreiveBeckupDirectoryAccessForNormalConnection(String databaseName, String directoryName, boolean forImport) throws ServerArchipelException;

    List<String> retreiveBackupFileNamesFromBackupLocation(String databaseName, String directoryName, String fileExtension) throws ServerArchipelException;

    void grantOrRevokeBackupPermission(boolean grant, String databaseName, String userName, String directoryName) throws ServerArchipelException;

    String retrieveDatabaseSCN(String databaseName) throws ServerArchipelException;

    String retrieveDBHost(String dbSID) throws ServerArchipelException;

    String retrieveDBVersion(String dbSID) throws ServerArchipelException;

    /**
     * Both Data Pump calls take the database SID, the account and a file name; the import also
     * names the source user.
     */
    void startDataPumpExport(String dbSID, String userName, String userPass, String selectedFileName, boolean dataPumpMakeConsistentExport) throws ServerArchipelException;

    void startDataPumpImport(String dbSID, String userName, String userPass, String selectedFileName, String selectedFromUser) throws ServerArchipelException;

    /**
     * The user-management methods declare plain Exception rather than ServerArchipelException, so
     * callers must catch broadly.
     */
    List<String> createUserInDatabase(String database, String userName, String password, boolean aplicationUser) throws Exception;

    List<String> createSortingUserInDatabase(String database, String owner, String userName, String password) throws Exception;

    List<String> dropUserFromDatabase(String database, String username, boolean isCascade) throws Exception;

    /**
     * This overload adds a killSession flag to the drop.
     */
    List<String> dropUserFromDatabase(String database, String username, boolean isCascade, boolean killSession) throws Exception;

    void rebuildIndexes(String database, String username) throws ServerArchipelException;

    void analyseSchema(String database, String username) throws ServerArchipelException;

    String getUserDatabaseVersion(String database, String username) throws Exception;

    String getUserCustomerCode(String database, String username) throws Exception;

    void actionsAfterImport(String database, String username) throws Exception;

    List<String> getAllTableNames(String database, String username) throws Exception;

    List<String> getAllI_TableNames(String database, String username) throws Exception;

    String getlastScriptOfCurrentVersion();

    boolean isDebugWorkingMode() throws ServerArchipelException;

    /**
     * checkIds is an array of check IDs. isCorrectionRun is a separate flag, and the callback
     * object goes along with the run.
     */
    boolean doDBConsistencyCheck(CallbackObject callbackObj, long checkIds[], boolean isCorrectionRun) throws Exception;

    List<String> getCustomerCodeAndLanguageCodeFromLicenseFile() throws ServerArchipelException;

    List<Plant> getAllPlantCodeFromLicenseFile() throws ServerArchipelException;

    Date getDateOfServer();

    void setDefaultDirectoryImportExport(String selectedDirectory);

    String getDBSid();

    String getDBUser();

    String getOpenTransactions() throws Exception;

    void enableLogging(boolean enableLog) throws Exception;

    String getDBUpdateType();

    DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings();

    void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo dsli);

    List<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck();

    String getDataTS(String database, String defaultTS) throws ServerArchipelException;

    VersionDto getServerVer();

    /**
     * The tablespace settings come in get/set pairs: the data tablespace here, and the one
     * getTablespaceName returns, which setTablespaceName takes as indxTS.
     */
    String getDataTblspaceName();

    void setDataTblspaceName(String dataTS);

    String getTablespaceName();

    void setTablespaceName(String indxTS);

    String getDBConnectionURL();

    List<String> getDbConsistencyCheckLog(long checkId) throws ServerArchipelException;

    void updateReportServerSSLConnection(boolean enableSSL);

    boolean retrieveReportServerSSLConnection();

    /** The server's state for the server window program (read by its CallbackThreadFrameServer). */
    ICallbackObjectServerElements getCallbackObjectServerElements();

    /** The connected users, for the server window program. */
    default List<CallbackStorage.UserEntry> getConnectedUsers() {
        // Served straight from the CallbackStorage singleton, so implementations need not override
        // it.
        return CallbackStorage.getInstance().getUsers();
    }

    /** The running and ended plant processes, for the server window program. */
    default List<CallbackStorage.PlantProcessEntry> getPlantProcessEntries() {
        // Reads the same shared storage as getConnectedUsers.
        return CallbackStorage.getInstance().getPlantProcesses();
    }
}
