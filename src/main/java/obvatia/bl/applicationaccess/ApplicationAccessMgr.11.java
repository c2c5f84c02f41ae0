package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerConfig;
import obvatia.bl.ServerMgr;
import obvatia.bl.contract.ProcessUSPSImportExport;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDAbsLog;
import obvatia.dal.applicationaccess.PDAbsLogProcessJob;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDApplicationServerMessage;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDLicenseInfo;
import obvatia.dal.applicationaccess.PDMenuItem;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDUserInstructionType;
import obvatia.dal.applicationaccess.PDWebMenuDialog;
import obvatia.dal.applicationaccess.PDWebMenuDialogInvFrequency;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDInvoiceAppendixDefinition;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDLicenseLanguage;
import obvatia.dal.database.PDDatabaseScript;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.mail.MailSender;
import obvatia.rest.client.entities.SystemUserResource;
import obvatia.server.AppServerMgr;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFileUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {
    private PDMenuItem pdMenuItem;
    private PDDialogs pdDialogs;
    
    private PDSysUserProfile pdSysUserProfile;
    private PDApplicationServer pdApplicationServer;
    private PDPlant pdPlant;
    private PDAbsLog pdAbsLog;
    private PDAbsLogProcessJob pdAbsLogProcessJob;
    private PDLanguage pdLanguage;
    private PDLicenseLanguage pdLicenseLanguage;
    private PDWorkstation pdWorkstation;
    private PDInvoiceAppendixDefinition pdInvoiceAppendixDefinition;
    private PDWebMenuDialog pdWebMenuDialog;
    private PDSysUserProfile pdSYSUser;
    private PDUserInstructionType pdUserInstructionType;
    private PDLicenseInfo pdLicenseInfo;
    private PDApplicationServerMessage pdApplicationServerMessage;
    private PDCustomer pdCustomer;
    
    private PDDatabaseScript pdDatabaseScript;
    private PDAbsLogProcessJobLine pdAbsLogProcessJobLine;
    private PDWebMenuDialogInvFrequency pdWebMenuDialogInvFrequency;
    
    private ServerMgr serverMgr;
    private AppServerCache appServerCache;
        
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private AppServerMgr appServerMgr;
    
    @Override
    public String getApplicationServerMessageByTypeAndLanguage(
            ApplicationServerMessage.Type messageType, long languageID) throws ServerArchipelException {
        return pdApplicationServerMessage.getApplicationServerMessageByTypeAndLanguage(messageType, languageID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void uploadNewLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        applicationAccessService.uploadNewLicense(licenseInfo);
    }

    /**
     * Activates the license and stores the data of the latest license info
     * @param licenseInfo
     * @throws ServerArchipelException
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void activateLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        applicationAccessService.activateLicense(licenseInfo);
        // The license info is fetched after activation so the module and plant data stored next
        // come from the license just activated.
        LicInfo licInfo = serverMgr.getLatestLicInfo();                                
        storeAllFromLicFile(licInfo);
        // Runs last, after the new license data is stored, so the SNMP check sees the new modules.
        handleSnmpModule();
    }
    
    /**
     * Handles SNMPModule change upon activating a new license
     */
    public void handleSnmpModule() {
        // The agent state is read before and after the license is re-read, so the timer starts
        // only on a change from disabled to enabled. When the new license drops the module,
        // nothing here stops a running agent.
        boolean oldIsSnmpAgentEnabled = appServerMgr.isSnmpAgentEnabled();
        
        serverMgr.readSnmpLicense();
        
        boolean newIsSnmpAgentEnabled = appServerMgr.isSnmpAgentEnabled();        
        if( oldIsSnmpAgentEnabled == false && newIsSnmpAgentEnabled == true) {
            ExceptionHandlerServer.addToLogOnly("SNMP Agent will be started because the new license contains the module!");
            serverMgr.startSnmpTimer();         
        }
    }

    /**
     * @param compressedLicense
     * @param licenseFilename
     * @return boolean
     * @throws ServerArchipelException
     */
    @Override
    public boolean validateLicense(String compressedLicense, String licenseFilename) throws ServerArchipelException {
        return applicationAccessService.validateLicense(compressedLicense, licenseFilename);
    }

    @Override
    public List<obvatia.bl.Module> getModulesPerPlant(long plantID) {
        return serverMgr.getModulesPerPlant(plantID);
    }

    @Override
    public String getFileSystemSettings() throws ServerArchipelException {
         String fileSystemSettings = null;
        
        final File dirSqlScripts, dirCreateDatabase;
        dirSqlScripts = applicationAccessService.getDirectoryName(false);
        dirCreateDatabase = applicationAccessService.getDirectoryName(true);
        
        /* check first in the CreateDatabase folder */
        String filename = "System_Settings";
        // The CreateDatabase folder takes priority. The SqlScripts folder is tried only when that
        // lookup throws, and null is returned when both lookups throw.
        try {
            fileSystemSettings = applicationAccessService.getFileName(dirCreateDatabase, filename);
        } catch( Exception ex ) {
            /* check in SqlScripts folder if not found in CreateDatabase */
            try {
                fileSystemSettings = applicationAccessService.getFileName(dirSqlScripts, filename);
            } catch( Exception e ) {
                /* not found in any of the folders */
                return null;
            }
        }
        return fileSystemSettings;
    }

    /**
     * Return the plants declared in license but not defined in database.
     *
     * Attention! This approach assume the assertion that every plant will have a unique code
     * no matter if the plant has been deleted at any time!!!
     *
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<Plant> getAllPlantsFromLicenseNotDefined() throws ServerArchipelException {
        // Plants from the license file whose code has no plant row yet; the lookup is by code
        // only, so a code reused after a plant was deleted counts as defined.
        List<Plant> plants = serverMgr.getAllPlantCodeFromLicenseFile();
        List<Plant> plantsNotDefined = new ArrayList<>();
        // Placeholder IDs start at -2 and count down, so three undefined plants get -2, -3 and -4.
        // They never collide with stored IDs, which are positive, and never take the value -1.
        int fakeID = -2;
        for( Plant plant : plants ) {
            if( pdPlant.getPlantByCode(plant.getCode()) == null ) {
                // The ID is set on the Plant objects returned by serverMgr, so the caller sees the
                // negative ID on those same instances.
                plant.setID(fakeID--);
                plantsNotDefined.add(plant);
            }
        }
        return plantsNotDefined;
    }

    @Override
    public Object getGlobalSettingsValue(String globalSettingsName) throws ServerArchipelException {
        return pdApplicationServer.getGlobalSettingsValue(globalSettingsName);
    }

    @Override
    public boolean isFileLicenseMechanism() throws ServerArchipelException {
        return ServerConfig.isFileLicenseMechanism();
    }

    /**
     * Retrieving all the modules per Plant and transforming it into
     * a Key-Value entity in which the Key is represented by the module's unique
     * identifier.
     * @param plant
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public HashMap<String, String> getModulesPerPlant(Plant plant)
            throws ServerArchipelException {
        return applicationAccessService.getModulesPerPlant(plant);
    }

    /**
     * Extract the version number from LicenseName
     * @return the latest license version
     * @throws ServerArchipelException
     */
    @Override
    public String getLatestLicenseVersion() throws ServerArchipelException {
        // With the file license mechanism there is no license record to read, so an empty string
        // is returned instead of a version.
        if (isFileLicenseMechanism()) return "";
        String licenseFileName = getLatestLicense().getLicenseFilename();
        // Takes the text between "License" and the first '.', so "AbsLicense5.lic" gives "5". The
        // search finds the first '.' in the whole name, so a '.' before "License" makes the range
        // invalid and substring throws.
        return licenseFileName.substring(licenseFileName.indexOf("License") + "License".length(), licenseFileName.indexOf('.'));
    }

    @Override
    @AbsTransactional(doCommit = true)
    public List<LicenseInfoAdjustment> synchronizeLicenseAdjustments(LicenseInfo currentLicenseInfo,
                                                                     LicenseInfo newLicenseInfo) throws ServerArchipelException {
        return applicationAccessService.synchronizeLicenseAdjustments(currentLicenseInfo, newLicenseInfo);
    }

    @Override
    public LicenseInfo getLatestAddedLicense() throws ServerArchipelException {
       return pdLicenseInfo.getLatestAddedLicense();
    }

    @Override
    public boolean isMACAddressInLicense(String macAddress) throws ServerArchipelException {
        // Compares exactly with equals, so a MAC address in a different case or separator format
        // does not match a hardware key.
        final List<String> hardwareKeys = serverMgr.getLatestLicInfo().getHardwareKeys();
        for( String hardwareKey : hardwareKeys ) {
            if( hardwareKey.equals(macAddress) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deleting all records for application server that saved with Dummy key.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void deleteAllApplicationServersWithDummyKey()
    {
        // Failures are only logged and not rethrown, so the caller cannot tell whether either
        // delete ran. A failure in the first delete also skips the second.
        try {
            pdApplicationServer.deleteAllApplicationServersWithDummyKey();
            pdLicenseInfo.deleteAllFromLicenseInfoWithoutLicenseInfoEventLink();
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred: "+ ex.getMessage());
        }
    }

    /**
     * store the the actual Plant ID into installed license
     * @param plantID the plant id
     * @param plantCode the plant code
     * @throws ServerArchipelException generic server exception
     */
    @Override
    public void updateLatestLicInfo(long plantID, String plantCode)
            throws ServerArchipelException {
        // A non-positive ID or empty code is silently ignored, so no license plant is changed.
        if (plantID <= 0 || plantCode == null || plantCode.isEmpty()) {
            return;
        }

        // Only the cached license info in memory is changed here; nothing is written to the
        // database, and every plant entry with a matching code gets the ID.
        List<PlantInfo> latestLicInfoPlants = serverMgr.getLatestLicInfo().getPlants();
        for (PlantInfo plantInfo : latestLicInfoPlants) {
            if (plantCode.equals(plantInfo.getCode())) {
                plantInfo.setID(plantID);
            }
        }
    }

    /**
     * Updating the current application server hardware key and if the record is not found, saving it
     *
     * @param hardwareKey
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void updateCurrentApplicationServerHardwareKey(String hardwareKey) throws ServerArchipelException {
        applicationAccessService.updateCurrentApplicationServerHardwareKey(hardwareKey);
    }

    /**
     * Check if the Online License is activated - from the global settings
     */
    @Override
    public boolean isOnlineLicenseActivated () throws ServerArchipelException {
        // Throws if the setting value is null. Any text other than "true" in any case is read as
        // false.
        return Boolean.parseBoolean(
                        getGlobalSettingsValue("ONLINELICENSE").toString());
    }

    /**
     * Call the callImportContractPOForSelectedRows() method from ProcessUSPSImportExport
     *
     * @param selectedRows
     */
    @Override
    public void callImportContractPOForSelectedRows(List<DTOEDI_I_ContractPOHeader> selectedRows) throws ServerArchipelException
    {
        Main.getBean(ProcessUSPSImportExport.class).callImportContractPOForSelectedRows(selectedRows);
    }

    /**
     * Log every combination of form & user, when is opened, and  when is closed
     * @param currentSysUserID
     * @param register
	 * @param formName
     * @param plantID
     * @param workstationID
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit=true)
    @Override
    public void registerFormName(long currentSysUserID, boolean register, String formName, long plantID, long workstationID) throws ServerArchipelException {
        // Despite the label, the value logged as SessionID is the system user ID passed in.
        String msg= ABSCalendar.getInstance().getTime()+ ": SessionID " + currentSysUserID +
                (register ? ", opened form: " : ", closed form: ") + formName;

        ExceptionHandlerServer.addToLogOnly(msg);

        // also record the dialog use
        logDialogUse(currentSysUserID, register, formName, plantID, workstationID);
	}


    public boolean logDialogUse(long currentSysUserID, boolean register, String formName, long plantID, long workstationID) throws ServerArchipelException
    {
        return applicationAccessService.logDialogUse(currentSysUserID, register, formName, plantID, workstationID);
    }

    /**
     * Flagging for archiving the ABS_Log record found via
     * transferID and ediTableName parameters
     * @param ediTableName
     * @param tranferID
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit=true)
    @Override
    public void markToDeleteEDILogMessage(String ediTableName, long tranferID) throws ServerArchipelException
    {
        pdAbsLog.markToDeleteEDILogMessage(ediTableName, tranferID);
    }


    @Override
    public List<EDILogMessage> getAllEDILogMessages(SelectionCriteria sc) throws ServerArchipelException{
        return pdAbsLog.getAllEDILogMessages(sc);        
    }



    /**
     * Get customers for which contacts can be added from Customer master file dialog (with mastercustomerID set to the provided customer)
	 * @param masterCustomerID master customer ID
     */
    @Override
    public List<LinkContactExtraCustomers> getLinkedCustomersForContactAdd(long masterCustomerID) throws ServerArchipelException
    {
        return pdCustomer.getCustomersForContactAdd(masterCustomerID);
    }

    @Override
    public boolean isDataMaskingAlreadyRun() throws ServerArchipelException
    {
        return pdDatabaseScript.isDataMaskingAlreadyRun();
    }

    /**
     * Retrieve system users - retrieve only limited information about each system users
     *
     * @param sc -- SelectionCriteria
     * @return ArrayList<SysUserProfile>
     */
    @Override
    public ArrayList<SysUserProfile> getSystemUsersMinimalInfo(SelectionCriteria sc) throws ServerArchipelException{
        return pdSysUserProfile.getSystemUsersMinimalInfo(sc);
    }
    /**
     * Retrieve the true or false depending if exists a curtain label on the workstation with given ID
     */
    @Override
    public boolean existsLabelPrinterForCurtains(long workstationID)throws ServerArchipelException{
        return pdWorkstation.existsLabelPrinterForCurtains(workstationID);
    }

    /**
     * Creates an information log with priority set to '1'
     * @param message
     * @param logSource
     */
    @Override
    @AbsTransactional(
        propagation = AbsPropagation.REQUIRES_NEW,
        doCommit = true)
    public void createClientLogPriorityMessage(String message, String logSource) throws ServerArchipelException
    {
        // The log type is fixed at 2 and the priority at 1. REQUIRES_NEW commits the entry even
        // when the caller's transaction rolls back.
        this.addToAbsLog(message, logSource, 2, 1);
    }

    @Override
    public void refreshLanguagesCache() throws ServerArchipelException {
        pdLanguage.refreshLanguageCache();
    }

    /**
     * Refreshes the memory for the license languages
     */
    public void refreshLicenseLanguagesCache() throws ServerArchipelException
    {
        // Only ServerArchipelException is swallowed and logged, so a synchronisation that calls
        // this goes on using the old cache.
        try {
            pdLicenseLanguage.refreshLicenseLanguageCache();
        } catch (ServerArchipelException sae) {
            ExceptionHandlerServer.handleWithLogOnly(sae, "An exception occurred while refreshing license languages cache: "+sae.getMessage());
        }

    }

    /**
     * Sets the application server cache's 'dialogs ID by code' variable read from PDDialogs data
     *
     * @throws ServerArchipelException
     */
    @Override
    public void cacheDialogsList() throws ServerArchipelException{
        // The mapping is loaded once and never reloaded here, so dialogs added later are not
        // picked up until the cache is cleared elsewhere.
        if(appServerCache.getDialogsIDByCode() != null) {
            return;
        }
        appServerCache.setDialogsIDByCode(pdDialogs.getDialogCodeToIDMapping());
    }

    /**
     * Appends a database debug report which includes:
     * 1) Locked objects
     * 2) Blocking Sessions
     * 3) Recent active queries
     * to a file
     *
     * @param databaseUsername
     * @throws ServerArchipelException
     */
    @Override
    public void debugDatabase(String databaseUsername) throws ServerArchipelException{
        StringBuilder databaseHealthCheckReport = new StringBuilder();

        // The three sections are appended in this order with no separators, so any headings must
        // come from the service output.
        databaseHealthCheckReport.append(databaseHealthCheckService.getLockedObjects(databaseUsername));
        databaseHealthCheckReport.append(databaseHealthCheckService.getBlockingSessions(databaseUsername));
        databaseHealthCheckReport.append(databaseHealthCheckService.getRecentActiveQueries(databaseUsername));

        ABSFileUtils.logInformationInFile(
            databaseHealthCheckReport.toString(),
            "DatabaseHealthCheckReport_"
        );
    }

    /**
     * Return a list of dialogs for the Dialogs master file but with minimal information
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<Dialogs> getAllDialogsMinimalInfo() throws ServerArchipelException
    {
        return pdDialogs.getAllDialogsMinimalInfo();
    }

    @Override
    public ClientLanguagesDTO getLanguages() throws ServerArchipelException {
        ClientLanguagesDTO clientLanguages = new ClientLanguagesDTO();
        // Both lists are read with a null criteria argument.
        clientLanguages.setAllLanguages(pdLanguage.getCollection(null));
        clientLanguages.setAllLicenseLanguages(pdLicenseLanguage.getCollection(null));
        return clientLanguages;
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void synchronizeLicenseLanguages(List<Language> licenseLanguages) throws ServerArchipelException {
         // The dialogs file is synchronised before the customer languages, in this fixed order.
         licenseService.synchroniseLicenseLanguagesWithDialogsFile(licenseLanguages);
         licenseService.synchroniseLicenseLanguagesWithCustomerLanguages();
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void synchronizeDialogsDescriptions(Set<Dialogs> dialogs) throws ServerArchipelException {
        // Refresh license languages cache
        refreshLicenseLanguagesCache();
        licenseService.synchronizeDialogsDescriptions(dialogs);
    }

    /**
     * Synchronizes the dialog related descriptions with the WebMenuDialog records
     *
     * @throws ServerArchipelException
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void synchronizeWebMenuDialogsDescriptions()throws ServerArchipelException {
        pdWebMenuDialog.synchronizeWebMenuDialogDescriptions();
    }

    /**
     * @param menuItemIDs List of MenuItem Ids
     * @return the MenuItem IDs from param menuItemIDs grouped by dialog code.
     */
    @Override
    public Map<String, List<Long>> getMenuItemIDsPerDialogCode(List<Long> menuItemIDs) throws ServerArchipelException {
        return pdMenuItem.getMenuItemIDsPerDialogCode(menuItemIDs);
    }

    /**
     * @param userGroupID User Group Id
     * @param plantID Plant Id
     * @param lastUsedDialogCodes A list of last used Dialog codes
     * @param lastUsedMenuItems A list of last used MenuItem Ids
     * @return All licensed MenuItems for selected User Group and Plant.
     */
    @Override
    public List<MenuItem> getAllLicensedMenuItemsForDialogCodes(long userGroupID, long plantID, List<String> lastUsedDialogCodes, List<Long> lastUsedMenuItems) throws ServerArchipelException {
        return applicationAccessService.getAllLicensedMenuItemsForDialogCodes(userGroupID, plantID, lastUsedDialogCodes, lastUsedMenuItems);
    }

    @Override
    public String getAppendixModuleByInvoiceAppTypeId(long typeID) throws ServerArchipelException
    {
        return pdInvoiceAppendixDefinition.getAppendixModuleByInvoiceAppTypeId(typeID);
    }

    @Override
    public SysUserProfile getSysUserDetailsForAuthentication(String username) throws ServerArchipelException{
        return pdSYSUser.getSysUserDetailsForAuthentication(username);
    }

    /**
     *
     * @param processJobPartID AbsLogProcessJob ID
     * @return PlantID
     * @throws ServerArchipelException
     */
    @Override
    public long getPlantIdFromProcessJob(long processJobPartID) throws ServerArchipelException {
        return pdAbsLogProcessJob.getPlantIdFromProcessJob(processJobPartID);
    }

    /**
     * @param systemUserID System User ID
     * @param latestAbsLogProcessJobLineID Latest AbsLogProcessJobLineID
     * @param latestJobRunStartTimestamp Latest job run start timestamp
     * @param processIdentifier Process identifier
     * @return List of AbsLogProcessJobLine objects
     * @throws ServerArchipelException
     */
    @Override
    public List<AbsLogProcessJobLine> getLatestProcessJobMessagesForSystemUser(
            long systemUserID,
            long latestAbsLogProcessJobLineID,
            Timestamp latestJobRunStartTimestamp,
            String processIdentifier) throws ServerArchipelException {
        List<AbsLogProcessJobLine> mostRecentMessages = pdAbsLogProcessJobLine.getLatestProcessJobMessagesForSystemUser(
            systemUserID,
            latestAbsLogProcessJobLineID,
            latestJobRunStartTimestamp,
            processIdentifier
        );

        // The result is sorted by ID in ascending order, on the assumption that ID order follows
        // creation order.
        return mostRecentMessages
            .stream()
            // sort ascending. We are presuming that the id order is also the createDate order
            .sorted(Comparator.comparingLong(PersistentObject::getID))
            .collect(Collectors.toList());
    }

    /**
     * Starting progress listener thread monitoring
     * @param callbackObject
     * @throws ServerArchipelException 
     */
    @Override
    public void startProgressListenerMonitoring(CallbackObject callbackObject) throws ServerArchipelException {
        // A new proxy wraps the callback on each call. Start and stop each build their own proxy,
        // so any link between them depends on the callback object.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
        proxyPL.startProcess();
    }
    
    /**
     * Ending progress listener thread monitoring
     * @param callbackObject
     * @throws ServerArchipelException 
     */
    @Override
    public void stopProgressListenerMonitoring(CallbackObject callbackObject) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
        proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
    }

    /**
     * Send an email to Oracle TS and update corresponding log records
     *
     * @param teleservicesExport
     * @return
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit=true)
    @Override
    public int sendTeleservicesEmail(TeleservicesExport teleservicesExport) throws ServerArchipelException {

        // Validation runs before any setting is read or mail is built, so its exception leaves the
        // export record unchanged.
        applicationAccessService.validateEmailsForTelesevicesExport();

        String toEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue(
            "ORACLETSEMAILADDRESS");

        String fromEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue(
            "CUSTOMERSERVICEEMAIL");

        MailSender mailSender = applicationAccessService.buildMailSender();
        // The message is reassigned before each step, so a failure is reported with the step that
        // was running, either sending or updating the record.
        String errorMessage = " Error sending email ";
        try {
            errorMessage = "Error sending the email for TeleservicesExport ID " +
                teleservicesExport.getID();

            applicationAccessService.sendEmailForTelesevicesExport(mailSender,
                teleservicesExport,
                toEmailAddress,
                fromEmailAddress);

            errorMessage = "Error processing TeleservicesExport ID " +
                teleservicesExport.getID();

            // The record is set to status 3 only after the mail call returns without an exception.
            applicationAccessService.updateTeleservicesRecord(teleservicesExport,
                3);

        } catch(Exception ex){
            // Exceptions from both steps are passed to the handler. Whether this rethrows depends
            // on ExceptionHandlerServer.
            ExceptionHandlerServer.handle(ex, errorMessage);
        }

        // Always returns 1 when no exception propagates from the handler.
        return 1;

    }

    /**
     * Generic method that saves a log into the database
     *
     * @param message
     * @param logSource
     * @param logType
     * @param priority
     * @throws ServerArchipelException
     */
    @Override
    @AbsTransactional(
        propagation = AbsPropagation.REQUIRES_NEW,
        doCommit = true)
    public void addToAbsLog(String message, String logSource, int logType, int priority) throws ServerArchipelException {

        final AbsLog absLog = new AbsLog();
        absLog.setLogType(logType);
        absLog.setLogSource(logSource);
        // The plant comes from the current session's business unit, so a session without one
        // cannot log here.
        absLog.setPlant(getSession().getCurrentBusinessUnit().getPlant());
        absLog.setPriority(priority);
        absLog.setMessage(message);
        // REQUIRES_NEW on this method commits the log apart from the caller's transaction.
        genericCreate(absLog);
    }

    /**
     * Retrieve the InvoiceFrequency IDs referenced by the given WebMenuDialog
     *
     * @param webMenuDialogID
     * @return List of referenced InvoiceFrequency IDs
     * @throws ServerArchipelException
     */
    @Override
    public List<Long> getInvoiceFrequencyIDsForWebMenuDialogID(long webMenuDialogID) throws ServerArchipelException {
        return pdWebMenuDialogInvFrequency.getInvoiceFrequencyIDsForWebMenuDialogID(webMenuDialogID);
    }

    @Override
    public int getIncorrectLoginsSincePwChange(String domainUserName) throws  ServerArchipelException {
        return pdSysUserProfile.getIncorrectLoginsSincePwChange(domainUserName);
    }


    /**
     * REQUIRES_NEW commits the failed-login count even when the surrounding login transaction
     * rolls back.
     */
    @Override
    @AbsTransactional(doCommit = true,propagation = AbsPropagation.REQUIRES_NEW)
    public void increaseFailedLogins(String domainUserName) throws ServerArchipelException{
        pdSYSUser.increaseIncorrectLoginsSincePwChange (domainUserName);
    }

    @Override
    @AbsTransactional(doCommit=true)
    public void resetIncorrectLogins(long sysUserDomainID) throws ServerArchipelException {
        // Sets the incorrect login count back to zero for the given domain user ID.
        pdSYSUser.updateIncorrectLogins(sysUserDomainID,0);
    }

    @Override
    public List<UserInstructionType> refreshForCleanRoomBatchStepDialog(long cleanRoomStepID)
            throws ServerArchipelException {
        return pdUserInstructionType.getInstructionTypesForCleanRoomBatchStepDialog(cleanRoomStepID);
    }

    @Override
    public SystemUserResource getRestAppsLoginDetails(String userName) throws ServerArchipelException
    {
        return pdSysUserProfile.getSystemUserForRestAppsLogin(userName);
    }

    @Override
    public ConcurrentMap<Long, Plant> loadPlants(List<Long> plantIDs)  throws ServerArchipelException {
        // Keyed by plant ID. A duplicate ID in the loaded plants makes toConcurrentMap throw
        // IllegalStateException.
        return pdPlant.loadPlants(plantIDs)
                .stream()
                .collect(Collectors.toConcurrentMap(PersistentObject::getID, Function.identity()));
    }
}
