/*
 * Declares the server operations callers use for menus, dialogs, system users, login and sessions,
 * print queues, processes, grid views, licences, workflows, refresh tokens and logging; the
 * interface itself keeps no state. Almost every method declares ServerArchipelException, so
 * callers must catch or pass it on. The few without a throws clause can fail only with unchecked
 * exceptions. Several methods take or return raw ArrayList, List or HashMap types, which the
 * compiler cannot check, so callers cast elements themselves. The grid-view methods load and store
 * the Grid, GridView, ViewColumn and ViewFilter objects by id.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.bl.PersistentObject;
import obvatia.bl.VersionDto;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.peripheralagent.PeripheralAgent;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.bl.session.RefreshToken;
import obvatia.bl.session.Session;
import obvatia.bl.session.UserSession;
import obvatia.bl.uhf.UhfReaderModel;
import obvatia.bl.uhf.UhfRegion;
import obvatia.bl.webservice.WebServiceProcess;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTOCode;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.mua.request.ForgotPasswordRequestDTO;
import obvatia.dto.mua.request.PasswordComplexityRequestDTO;
import obvatia.dto.mua.request.SaveNewPasswordRequestDTO;
import obvatia.dto.mua.response.MUABasicResponseDTO;
import obvatia.dto.mua.response.PasswordComplexityResponseDTO;
import obvatia.dto.mua.response.WearerCredentialsDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.SystemUserResource;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

/** The application access manager: users, sessions, workstations, licences, settings, processes and logs of the server. */
public interface IApplicationAccessMgr {

    /**
     * Both this method and updateAllMenusPerUserGroup take the caller's menu list along with the
     * user-group id and return a List<Menu>, so callers should read the outcome from the returned
     * list.
     */
    List<Menu> getAllMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException;

    /**
     * Declared to return the concrete ArrayList, unlike getMenuTree, so callers can use ArrayList
     * methods without a cast.
     */
    ArrayList<Menu> getMenuTreePerUserGroup(long userGroupID, long plantID) throws ServerArchipelException;

    List<Menu> updateAllMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException;

    List<Menu> getMenuTree(long plantID) throws ServerArchipelException;

    List<Menu> getMenuCollectionPerSystemUser(long userGroupID, long plantID) throws ServerArchipelException;

    List<Dialogs> getAllLicensedDialogs(SelectionCriteria sc) throws ServerArchipelException;

    List<Dialogs> getAllLicensedDialogsForPlant(SelectionCriteria sc, long plantID) throws ServerArchipelException;

    /**
     * The parameter is a raw ArrayList, so the compiler does not check the element type of the
     * ids.
     */
    void setDialogsToInactive(ArrayList idList) throws ServerArchipelException;

    /**
     * Accepts any PersistentObject, so the signature does not enforce the system-user type. It
     * returns a long, the same type deleteSystemUser takes as its id.
     */
    long addSystemUser(PersistentObject obj) throws ServerArchipelException;

    void updateSystemUser(PersistentObject obj) throws ServerArchipelException;

    void deleteSystemUser(long id) throws ServerArchipelException;

    BIUserAccess findBIUser(String userName) throws ServerArchipelException;

    SysUserProfile getABSSysUser() throws ServerArchipelException;

    boolean isUserGroupAllowInvoicedTill(long systemUserID) throws ServerArchipelException;

    /**
     * The onlyCount flag goes to the implementation unchanged. The raw ArrayList result leaves its
     * element type unchecked.
     */
    ArrayList getAvailablePurgeTablesForPlant(long plantID, boolean onlyCount) throws ServerArchipelException;

    /**
     * The first two arguments are plant ids and must not be swapped; both are long, so a swap
     * still compiles. The action int has no enum to bound it, so only the implementation defines
     * which values are valid.
     */
    int copyPurgeTableConfigurationPerPlant(long sourcePlantID, long destinationPlantId, int action) throws ServerArchipelException;

    /**
     * Declares no checked exception, unlike the methods around it, so callers need no try block.
     * Any failure arrives as an unchecked exception.
     */
    PersistentObject getAbsLogStackTrace(long absLogId);

    List getAllBusinessUnitPerUserGroup(long userGroupID) throws ServerArchipelException;

    void updateBusinessUnitPerUserGroup(long userGroupID, List allBUPerUserGroup) throws ServerArchipelException;

    void deleteBusinessUnitPerUserGroup(long userGroupID, long businessUnitID) throws ServerArchipelException;

    ArrayList getDetailsBundleProducts(SelectionCriteria sc, long productID, String shortDesc) throws ServerArchipelException;

    ArrayList getDetailsBundleProductsForCustomer(SelectionCriteria sc, long customerID) throws ServerArchipelException;

    List getAllPrintQueue(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * getPrintQueue and getPrintQueueResidentialItem return the general PersistentObject type, so
     * callers downcast to the concrete class before use.
     */
    PersistentObject getPrintQueue(long id)throws ServerArchipelException;

    List getAllPrintQueueResidentialItem(SelectionCriteria sc) throws ServerArchipelException;

    PersistentObject getPrintQueueResidentialItem(long id) throws ServerArchipelException;

    void deletePrintQueueResidentialItem(long id) throws ServerArchipelException;

    /**
     * Identifies a workstation printer by the pair of workstation id and label printer id, not by
     * one id. deleteWorkstationPrinter takes the same pair in the same order.
     */
    PersistentObject getWorkstationPrinter(long workstationId, long labelPrinterId) throws ServerArchipelException;

    void deleteWorkstationPrinter(long workstationId, long labelPrinterId) throws ServerArchipelException;

    /**
     * autoOpenLastUsedDialogUponStart is an int while the other settings are booleans, so it can
     * carry more than two states. The signature does not bound its values.
     */
    void updateWorkstationMenuSettings(long workstationId, boolean startAbssoluteMaximized, int autoOpenLastUsedDialogUponStart, boolean confirmClosingAbssolute, boolean autoCloseReportSelection) throws ServerArchipelException;

    void updateWorkstationPrinters(long workstationID, ArrayList workstationPrinters) throws ServerArchipelException;

    /**
     * Single-object overload: it takes an issue date as a long, a garment sequence number, an
     * invoicing BusinessUnit and a free-of-charge flag. The List overload below takes none of the
     * date, sequence or business-unit values and returns a List<PrintQueue>.
     */
    PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID, long labelLayoutID, int quantity, long lissueDate, int garmentSequenceNumber, BusinessUnit invoiceBU, boolean freeOfCharge) throws ServerArchipelException;

    /**
     * The wildcard lets a list typed with any PersistentObject subclass be passed without copying
     * it into a List<PersistentObject>.
     */
    List<PrintQueue> createPrinterQueueRecord(List<? extends PersistentObject> pos, int labelTypeCodeOrName, long labelPrinterID, long labelLayoutID, int quantity, boolean freeofCharge) throws ServerArchipelException;

    PrintQueue createPrinterQueueTestRecord(long labelPrinterID, long labelLayoutID) throws ServerArchipelException;

    PersistentObject getLabelPrinteEngine(long id) throws ServerArchipelException;

    PersistentObject getLabelPrinter(long id) throws ServerArchipelException;

    boolean isAnyLabelPrinterDefined(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * type is a plain int with no enum, so the signature does not limit its values.
     */
    ArrayList<ApplicationServer> getAllAvailableApplicationServersForCluster(int type) throws ServerArchipelException;

    PersistentObject getProcess(long processID) throws ServerArchipelException;

    /**
     * addPlantProcess is typed to PlantProcess, while updatePlantProcess accepts any
     * PersistentObject, so only the add is checked at compile time.
     */
    long addPlantProcess(PlantProcess obj) throws ServerArchipelException;

    void updatePlantProcess(PersistentObject obj) throws ServerArchipelException;

    void deletePlantProcess(long plantProcessID) throws ServerArchipelException;

    /**
     * This method and getApplicationServerPortNumber declare no checked exception.
     */
    String getApplicationServerHostName();

    int getApplicationServerPortNumber();

    /**
     * The createIfNotExists flag is all that separates getUniqueUhfReaderModel from
     * getUniqueUhfReaderModelWithoutCreating, which takes the same brand and model numbers.
     */
    UhfRegion getUniqueUhfRegionByName(UhfRegion regionArgument, boolean createIfNotExists) throws ServerArchipelException;

    UhfReaderModel getUniqueUhfReaderModel(long brandNumber, long modelNumber, boolean createIfNotExists) throws ServerArchipelException;

    UhfReaderModel getUniqueUhfReaderModelWithoutCreating(long brandNumber, long modelNumber) throws ServerArchipelException;

    /**
     * Has the same parameters as startNowProcessFromClient, except that this one takes any
     * PersistentObject and that one requires a PlantProcess.
     */
    void startNowProcess(PersistentObject obj, String reference, String comment, long sysUserID, boolean updateScheduledTime) throws ServerArchipelException;

    void startNowProcessFromClient(PlantProcess pp, String reference, String comment, long sysUserID, boolean updateScheduledTime) throws ServerArchipelException;

    /**
     * callErpProcedure and callEdiProcedure each take a table name String plus a transfer id and
     * return a boolean. markToDeleteEDILogMessage takes the same kind of pair.
     */
    boolean callErpProcedure(String erpTableName, long transferID) throws ServerArchipelException;

    boolean callEdiProcedure(String ediTableName, long transferID) throws ServerArchipelException;

    int queryScheduledProcessesStatus() throws ServerArchipelException;

    /**
     * Takes the whole list of parameters and returns a single long for it, not one value per
     * ReportParam.
     */
    long createReportParams(List<ReportParam> reportParams) throws ServerArchipelException;

    ArrayList getPrinterAndPrinterPerWorkstation(SelectionCriteria sc, long id) throws ServerArchipelException;

    void saveWebUserSearchSettings(List<WebUserSearchSettings> propertiesToBeSaved) throws ServerArchipelException;

    /**
     * Looks up by web user id together with a page String, while saveWebUserSearchSettings takes
     * only the list of settings.
     */
    ArrayList<WebUserSearchSettings> getSearchSettingsForPage(long webUserID, String page) throws ServerArchipelException;

    /**
     * getLastGridView and getLastUsedGridViewForGrid both take a grid id. This one returns a
     * GridView, the other a LastUsedGridView.
     */
    GridView getLastGridView(long gridId) throws ServerArchipelException;

    ArrayList<GridView> getAllGridViewsForGrid(long gridId) throws ServerArchipelException;

    /**
     * Returns a long, while storeGridView returns nothing. deleteGridView and
     * updateLastUsedGridView work from plain ids.
     */
    long createGridView(GridView gridView) throws ServerArchipelException;

    void storeGridView(GridView gridView) throws ServerArchipelException;

    void deleteGridView(long gridViewId) throws ServerArchipelException;

    void updateLastUsedGridView(long gridId, long gridViewId) throws ServerArchipelException;

    /**
     * Column names come as Strings and the visible columns as ViewColumn objects. headerInfo is a
     * raw HashMap, so its key and value types are unchecked. The FromFile variant below takes
     * ViewColumn objects and a selection-criteria String instead of the name list.
     */
    void storeGridAndRelatedData(String gridName, ArrayList<String> columnNames, ArrayList<ViewColumn> visibleColumns, HashMap headerInfo) throws ServerArchipelException;

    void storeGridAndRelatedDataFromFile(String gridName, ArrayList<ViewColumn> viewColumnsFromFile, HashMap headerInfo, String lastUsedSelectionCriteria) throws ServerArchipelException;

    /**
     * Returns a Grid, which offers getGridColumnByName for finding one of its columns.
     */
    Grid findGridByName(String gridName) throws ServerArchipelException;

    LastUsedGridView getLastUsedGridViewForGrid(long gridID) throws ServerArchipelException;

    /**
     * This method, getViewFiltersForGridView and getViewMiscFiltersForGridView return the element
     * types GridView keeps in its three lists. When their results are put into a GridView,
     * remember that setViewColumns keeps a null while the filter setters replace it with an empty
     * list.
     */
    List<ViewColumn> getViewColumnsForGridView(long gridViewId) throws ServerArchipelException;

    List<ViewFilter> getViewFiltersForGridView(long gridViewId) throws ServerArchipelException;

    /**
     * Returns a long, while storeViewFilter returns nothing. deleteViewFilter takes only an id.
     */
    long createViewFilter(ViewFilter viewFilter) throws ServerArchipelException;

    void storeViewFilter(ViewFilter viewFilter) throws ServerArchipelException;

    void deleteViewFilter(long viewFilterId) throws ServerArchipelException;

    List<ViewMiscFilter> getViewMiscFiltersForGridView(long gridViewId) throws ServerArchipelException;

    /**
     * Keyed by user id and dialog code, it returns a HashMap from String to Integer.
     */
    HashMap<String, Integer> getFormControls(long userId, String dialogCode) throws ServerArchipelException;

    ArrayList<UserAccessRightsList> getGeneralAccessRightListForUserGroup(long userGroupId) throws ServerArchipelException;

    List<SystemUserRole> getInheritedUserRoleList(long userGroupID) throws ServerArchipelException;

    Timestamp getServerShutDownTime(long applicationServerId) throws ServerArchipelException;

    boolean isClusterUp(long appServerClusterID) throws ServerArchipelException;

    List<String> getAllABSUsersThatDontHaveDomainUsers() throws ServerArchipelException;

    /**
     * Takes a Set of names and returns a Set<String>, so the caller supplies the candidate domain
     * users.
     */
    Set<String> getDomainUsersThatHaveABSUsers(Set<String> allDomainUsers) throws ServerArchipelException;

    boolean isBundleSortLabelLayoutDefined(long businessUnitID) throws ServerArchipelException;

    ArrayList<UserGroup> getUserGroupsForWorkflow() throws ServerArchipelException;

    void removeUserGroupPerWorkflow(long workflowID, long userGroupID) throws ServerArchipelException;

    /**
     * Declares no checked exception and answers for one dialog and one plant.
     * getNotLicensedWorkflowDialogs below takes lists of codes and plant ids and returns a Map
     * from String to a list of DTOCode.
     */
    boolean isWorkflowDialogLicensedForPlant(String dialogCode, long plantID);

    Map<String, List<DTOCode>> getNotLicensedWorkflowDialogs(List<String> dialogCodes, List<Long> plantIDs) throws ServerArchipelException;

    List<WorkflowStep> getWorkflowStepsForWorflow(long workflowID) throws ServerArchipelException;

    int getMaxDisplaySequenceForWorkflow() throws ServerArchipelException;

    /**
     * Written fully qualified because java.lang is imported implicitly, so the simple name Module
     * would resolve to java.lang.Module on platforms that define it. getModulesPerPlant does the
     * same.
     */
    List<obvatia.bl.Module> getModulesForDialog(String dialogCode) throws ServerArchipelException;

    Workflow getWorkflowForWizardMenu(long workflowID) throws ServerArchipelException;

    Dialogs getDialogByCode(String dialogCode) throws ServerArchipelException;

    ArrayList<Workflow> getAllWorkflowsForToolbar(long businessUnitID, long userGroupID) throws ServerArchipelException;

    boolean isDebugSystemSettingUsed() throws ServerArchipelException;

    /**
     * Pairs with storeAllShutDownClusterMessages, which takes the same DummyAppServerCluster type
     * back.
     */
    DummyAppServerCluster loadAllShutDownClusterMessages() throws ServerArchipelException;

    void storeAllShutDownClusterMessages(DummyAppServerCluster dummyCluster) throws ServerArchipelException;

    void updateServerTimestamp2(long applicationServerId) throws ServerArchipelException;

    /**
     * The input map is keyed first by Plant and then by a String. Each inner map has the type that
     * fillSystemSettingMinMapForPlant returns for a single plant.
     */
    List<String> exportSystemSettings(Map<Plant, Map<String, SystemSettingMin>> systemSettingsHT, String fileName) throws ServerArchipelException;

    void setPlantsTimezoneHrsDiff() throws ServerArchipelException;

    boolean isUserAllowedToChangePassword(String userName) throws ServerArchipelException;

    /**
     * A ConcurrentMap, whose contract allows reads and updates from several threads at once.
     */
    ConcurrentMap<Long, SysUserProfile> getSysUsersInfoList() throws ServerArchipelException;

    List<AutomaticFlag> getAutomaticFlagsList() throws ServerArchipelException;

    String getCandidateWorkstationIdentifier();

    String getSysUserFullName(String userName);

    /**
     * Takes the new password twice, as newPassword and retypePassword. It returns nothing, so any
     * failure is reported only by throwing ServerArchipelException.
     */
    void changeSystemUserPassword(String userName, String oldPassword, String newPassword, String retypePassword) throws ServerArchipelException;

    /**
     * Returns a String rather than throwing, and declares no checked exception. The complexity
     * level and minimum length come in as plain ints, so the caller passes in the user group's
     * values.
     */
    String validatePassword(String password, String loginName, int userGroupPasswordComplexity, int userGroupMinPasswordLength);

    /**
     * Two-level lookup: the outer and inner keys are Strings and the leaf is a Long.
     * buildStaysList uses Integer keys at both levels instead.
     */
    ConcurrentMap<String, ConcurrentMap<String, Long>> buildStatusesList() throws ServerArchipelException;

    ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> buildStaysList() throws ServerArchipelException;

    Map<Long, ModificationGroup> buildModificationsGroupList() throws ServerArchipelException;

    Map<Long, RepairType> buildRepairTypeList() throws ServerArchipelException;

    Map<Long, Flag> buildFlagList() throws ServerArchipelException;

    void updateSystemUserOnLogOut(long sysUserID) throws ServerArchipelException;

    void unblockOtherUsedObjects(long workstationId) throws ServerArchipelException;

    VersionDto fillDatabaseVersion() throws ServerArchipelException;

    VersionDto fillOracleVersion() throws ServerArchipelException;

    /**
     * Takes the name of the sequence as a String and returns its value as a long.
     */
    long getSequenceNextVal(String seqName) throws ServerArchipelException;

    /**
     * This method and checkDatabaseSettingsNlsTerritory declare no checked exception and return
     * nothing, so callers get no result back.
     */
    void addPeakUsersTotalsRow();

    void checkDatabaseSettingsNlsTerritory();

    /**
     * storeUsers and storeLicenses each take two longs of the same type. Swapped arguments still
     * compile, so the declared order matters.
     */
    void storeUsers(long singleUsers, long fullUsers) throws ServerArchipelException;

    InternalImage getPlantLogo(long plantID) throws ServerArchipelException;

    Plant getPlantForLogin(long plantID) throws ServerArchipelException;

    Workstation getWsInfoForLogin(String code, boolean searchSettingsByComputerName) throws ServerArchipelException;

    void storeLicenses(long stl, long ftl) throws ServerArchipelException;

    boolean isAnyProcessInProgress() throws ServerArchipelException;

    /**
     * Takes a complete SQL count statement as a String and returns a long.
     */
    long getResultSqlCount(String sqlCountStatement) throws ServerArchipelException;

    void fillTimezoneInPlantTable(String timezone) throws ServerArchipelException;

    /**
     * retrieveDatabaseLoggingSettings and updateDatabaseLoggingSettings use the same
     * DatabaseSettingsLoggingInfo type and declare no checked exception.
     */
    DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings();

    void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo dsli);

    /**
     * Takes twelve arguments, six of them booleans in a row or close together. A transposed flag
     * still compiles, so callers must keep the declared order. doLogin below takes only the user
     * name, the password and the login-type flag.
     */
    SysUserProfile login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword, long loginPlantId, boolean isReconnect, boolean isLoginTypeABS) throws ServerArchipelException;

    /**
     * Its first two parameters are the types that login and getWsInfoForLogin return.
     * updateLastLoginInfo takes the same pair.
     */
    UserSession createSystemUserSession(SysUserProfile sysUserProfile, Workstation ws, String ipAddress, int portClient, boolean isReconnect) throws ServerArchipelException;

    SysUserProfile doLogin(String userName, String password, boolean isLoginTypeABS) throws ServerArchipelException;

    /**
     * Declares no checked exception and returns nothing.
     */
    void clearSession(Session session);

    BusinessUnit getFirstBusinessUnitOfPlant(PlantProcess plantprocess) throws ServerArchipelException;

    boolean existsPLCConfigForWorkstation(long workstationID) throws ServerArchipelException;

    ApplicationServer getRegisteredServer(String hostName, int serverPort) throws ServerArchipelException;

    void updateLastLoginInfo(SysUserProfile sysUserProfile, Workstation ws) throws ServerArchipelException;

    Language getLanguageFromHiddenTable(String databaseSettingsServerLanCode) throws ServerArchipelException;

    SysUserProfile getFirstSysUserID() throws ServerArchipelException;

    /**
     * Declares no checked exception, unlike most other methods here.
     */
    ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck();

    BusinessUnit getFirstBusinessUnitForSystemUser(long sysUserProfileID) throws ServerArchipelException;

    SystemUserSettingsDTO getSettingsPreferencesForUser() throws ServerArchipelException;

    void saveSettingsPreferencesForUser(SystemUserSettingsDTO susDTO) throws ServerArchipelException;

    /**
     * Keyed by a component String. saveSystemUserWebGridSettings and
     * saveForAllSystemUserWebGridSettings then take the same settings type.
     */
    SystemUserWebGridSettings getSavedSystemUserGridSettings(String component) throws ServerArchipelException;

    void saveSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings) throws ServerArchipelException;

    void saveForAllSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings) throws ServerArchipelException;

    LicenseInfo getLatestLicense() throws ServerArchipelException;

    /**
     * Returns a long for the LicenseInfo it is given, while uploadNewLicense and activateLicense
     * return nothing.
     */
    long storeLicenseInfoEventIfNeeded(LicenseInfo licenseInfo) throws ServerArchipelException;

    boolean isNewLicenseAvailableForApplicationServer() throws ServerArchipelException;

    LicenseInfo getLatestLicenseOnOtherApplicationServers() throws ServerArchipelException;

    void storeClientInfoWorkstation(long wsID, String osSystem, long maxMemory, int osArchitecture) throws ServerArchipelException;

    Language getLanguageForCode(String code) throws ServerArchipelException;

    Language getLanguageForId(long languageID) throws ServerArchipelException;

    long getLicenseCheckInterval() throws ServerArchipelException;

    boolean isNewLicenseAffectingPlant(long plantID, boolean isSwitchboardOpen) throws ServerArchipelException;

    String getApplicationServerMessageByTypeAndLanguage( ApplicationServerMessage.Type messageType, long languageID) throws ServerArchipelException;

    void uploadNewLicense(LicenseInfo licenseInfo) throws ServerArchipelException;

    void activateLicense(LicenseInfo licenseInfo) throws ServerArchipelException;

    /**
     * Takes the compressed licence and its file name as Strings and reports the outcome as a
     * boolean.
     */
    boolean validateLicense(String compressedLicense, String licenseFilename) throws ServerArchipelException;

    /**
     * An overload selected by argument type. A long plant id picks this version, which returns
     * List<obvatia.bl.Module> and declares no checked exception. A Plant picks the HashMap<String,
     * String> version further down, which does throw. A null literal can only match the Plant
     * version, since long cannot be null.
     */
    List<obvatia.bl.Module> getModulesPerPlant(long plantID);

    String getFileSystemSettings() throws ServerArchipelException;

    List<Plant> getAllPlantsFromLicenseNotDefined() throws ServerArchipelException;

    Object getGlobalSettingsValue(String globalSettingsName) throws ServerArchipelException;

    boolean isFileLicenseMechanism() throws ServerArchipelException;

    HashMap<String, String> getModulesPerPlant(Plant plant) throws ServerArchipelException;

    String getLatestLicenseVersion() throws ServerArchipelException;

    /**
     * Takes the current and the new LicenseInfo in that order. Both have the same type, so swapped
     * arguments still compile.
     */
    List<LicenseInfoAdjustment> synchronizeLicenseAdjustments(LicenseInfo currentLicenseInfo, LicenseInfo newLicenseInfo) throws ServerArchipelException;

    LicenseInfo getLatestAddedLicense() throws ServerArchipelException;

    boolean isMACAddressInLicense(String macAddress) throws ServerArchipelException;

    /**
     * Declares no checked exception and returns nothing.
     */
    void deleteAllApplicationServersWithDummyKey();

    void updateLatestLicInfo(long plantID, String plantCode) throws ServerArchipelException;

    void updateCurrentApplicationServerHardwareKey(String hardwareKey) throws ServerArchipelException;

    boolean isOnlineLicenseActivated () throws ServerArchipelException;

    void callImportContractPOForSelectedRows(List<DTOEDI_I_ContractPOHeader> selectedRows) throws ServerArchipelException;

    /**
     * One method serves both values of register; every other argument stays the same either way.
     */
    void registerFormName(long currentSysUserID, boolean register, String formName, long plantID, long workstationID) throws ServerArchipelException;

    /**
     * Takes a table-name String and a transfer id, the same kind of pair callEdiProcedure takes.
     */
    void markToDeleteEDILogMessage(String ediTableName, long tranferID) throws ServerArchipelException;

    List<EDILogMessage> getAllEDILogMessages(SelectionCriteria sc) throws ServerArchipelException;

    List<LinkContactExtraCustomers> getLinkedCustomersForContactAdd(long masterCustomerID) throws ServerArchipelException;

    boolean isDataMaskingAlreadyRun() throws ServerArchipelException;

    ArrayList<SysUserProfile> getSystemUsersMinimalInfo(SelectionCriteria sc) throws ServerArchipelException;

    boolean existsLabelPrinterForCurtains(long workstationID)throws ServerArchipelException;

    void createClientLogPriorityMessage(String message, String logSource) throws ServerArchipelException;

    void refreshLanguagesCache() throws ServerArchipelException;

    void cacheDialogsList() throws ServerArchipelException;

    void debugDatabase(String databaseUsername) throws ServerArchipelException;

    List<Dialogs> getAllDialogsMinimalInfo() throws ServerArchipelException;

    ClientLanguagesDTO getLanguages() throws ServerArchipelException;

    void synchronizeLicenseLanguages(List<Language> licenseLanguages) throws ServerArchipelException;

    void synchronizeDialogsDescriptions(Set<Dialogs> dialogs) throws ServerArchipelException;

    void synchronizeWebMenuDialogsDescriptions()throws ServerArchipelException;

    Map<String, List<Long>> getMenuItemIDsPerDialogCode(List<Long> menuItemIDs) throws ServerArchipelException;

    /**
     * The last-used dialog codes and last-used menu item ids are passed as two separate lists.
     */
    List<MenuItem> getAllLicensedMenuItemsForDialogCodes(long userGroupID, long plantID, List<String> lastUsedDialogCodes, List<Long> lastUsedMenuItems) throws ServerArchipelException;

    String getAppendixModuleByInvoiceAppTypeId(long typeID) throws ServerArchipelException;

    SysUserProfile getSysUserDetailsForAuthentication(String username) throws ServerArchipelException;

    long getPlantIdFromProcessJob(long processJobPartID) throws ServerArchipelException;

    /**
     * Takes the latest line id and the job-run timestamp the caller already holds, along with the
     * system user and a process identifier String.
     */
    List<AbsLogProcessJobLine> getLatestProcessJobMessagesForSystemUser( long systemUserID, long latestAbsLogProcessJobLineID, Timestamp latestJobRunStartTimestamp, String processIdentifier) throws ServerArchipelException;

    /**
     * Starting and stopping both take a CallbackObject, so the caller keeps the object it passed
     * here in order to stop the monitoring later.
     */
    void startProgressListenerMonitoring(CallbackObject callbackObject) throws ServerArchipelException;

    void stopProgressListenerMonitoring(CallbackObject callbackObject) throws ServerArchipelException;

    int sendTeleservicesEmail(TeleservicesExport teleservicesExport) throws ServerArchipelException;

    /**
     * logType and priority are plain ints that the signature does not bound.
     */
    void addToAbsLog(String message, String logSource, int logType, int priority) throws ServerArchipelException;

    List<Long> getInvoiceFrequencyIDsForWebMenuDialogID(long webMenuDialogID) throws ServerArchipelException;

    int getIncorrectLoginsSincePwChange(String domainUserName) throws ServerArchipelException;

    /**
     * increaseFailedLogins and getIncorrectLoginsSincePwChange are keyed by a domain user name
     * String, while resetIncorrectLogins takes a long id.
     */
    void increaseFailedLogins(String domainUserName) throws ServerArchipelException;

    void resetIncorrectLogins(long sysUserDomainID) throws ServerArchipelException;

    List<UserInstructionType> refreshForCleanRoomBatchStepDialog(long cleanRoomStepID) throws ServerArchipelException;

    SystemUserResource getRestAppsLoginDetails(String userName) throws ServerArchipelException;

    ConcurrentMap<Long, Plant> loadPlants(List<Long> plantIDs) throws ServerArchipelException;

    void updateSystemUserLogoutTimestamp(long systemUserID) throws ServerArchipelException;

    List<String> retrieveModuleListForRestApiGateway();

    List<RestResourceUser> getRestResourcesPerSystemUser(long restSystemUserID) throws ServerArchipelException;

    void logAccessRightsViolation(AccessRightsViolation accessRightsViolation) throws ServerArchipelException;

    void refreshGlobalModules(List<String> globalModules) throws ServerArchipelException;

    boolean existsBusinessUnitForUserGroup(long buID, long userGroupID) throws ServerArchipelException;

    void compressImages() throws ServerArchipelException;

    Map<String, Map<String, String>> getCachedModuleList() throws ServerArchipelException;

    Map<String, SystemSettingMin> fillSystemSettingMinMapForPlant(Plant plant) throws ServerArchipelException;

    List<WebServiceProcess> getWebServiceProcessForComboBox() throws ServerArchipelException;

    /**
     * Created from a system-user id and an application String. renewRefreshToken instead looks up
     * by the token's value together with the user name and application.
     */
    RefreshToken createRefreshToken(long systemUserID, String application) throws ServerArchipelException;

    RefreshToken renewRefreshToken(String refreshTokenValue, String systemUserName, String application) throws ServerArchipelException;

    boolean removeRefreshToken(String refreshTokenValue) throws ServerArchipelException;

    /**
     * Takes the expiry time as a long and returns an int.
     */
    int cleanUpExpiredRefreshTokens(long expiryTime) throws ServerArchipelException;

    /**
     * logRequest and updateRequest declare no checked exception and take their bodies as Object.
     * updateRequest's webServiceLogId is a long, the type logRequest returns.
     */
    long logRequest(int httpStatus, Object resultBody, String customerNumber, String errorCode, String username, Object requestBody);

    void updateRequest(long webServiceLogId, int httpStatus, Object resultBody, String errorCode, String messageID);

    SystemUserDTO getRestLoginDetailsForMUA(String wearerEmail) throws ServerArchipelException;

    MUABasicResponseDTO forgotPasswordMUA(ForgotPasswordRequestDTO request) throws ServerArchipelException;

    WearerCredentialsDTO getWearerCredentialsForMUA(String wearerEmail) throws ServerArchipelException;

    PasswordComplexityResponseDTO getMUAPasswordComplexity(PasswordComplexityRequestDTO request) throws ServerArchipelException;

    MUABasicResponseDTO saveNewMUAPassword(SaveNewPasswordRequestDTO request) throws ServerArchipelException;

    /**
     * Both arguments are workstation ids of the same type, so swapped values still compile; keep
     * the by/from order.
     */
    void deleteRemotePeripheralAgentUse(long byWorkstationId, long fromWorkstationId) throws ServerArchipelException;

    List<PeripheralAgent> getPeripheralAgentsWithPlantDetails() throws ServerArchipelException;

    UserGroup loadAndUpdateUserGroupWithMissingDialogs(long userGroupID) throws ServerArchipelException;

    void updateInfoAuditForUserRoleID(long userRoleID) throws ServerArchipelException;
}
