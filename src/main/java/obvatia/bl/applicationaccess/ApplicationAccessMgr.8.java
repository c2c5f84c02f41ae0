package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.DatabaseSettings;
import obvatia.bl.session.ServerScheduledActions;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDAppServerClusterContent;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDReportParam;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.applicationaccess.webX.PDSystemUserPreference;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.garment.PDSoundConfiguration;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.DTOCode;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Application Access Mgr.
 * Registers, reads and updates application access data such as workstations, system users,
 * plant processes, report servers and the data taken from the licence.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {

    private PDPlantProcess pdPlantProcess;

    private PDApplicationServer pdApplicationServer;
    private PDReportParam pdReportParam;
    private PDPlant pdPlant;
    private PDLanguage pdLanguage;
    private PDWorkstation pdWorkstation;
    private PDSysUserProfile pdSYSUser;
    private PDSoundConfiguration pdSoundConfiguration;
    private ServerMgr serverMgr;
    private ServerSessionMgr serverSessionMgr;

    private AppServerCache appServerCache;
    private ServerLoadBalancer serverLoadBalancer;
    private AppServerConfig appServerConfig;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private transient ServerScheduledActions serverScheduledActions;

    /** reference to DB */
    private PDAppServerClusterContent pdAppServerClusterContent;

    public void testDatabaseConnection() throws SQLException {
        pdApplicationServer.testDatabaseConnection();
    }

    @AbsTransactional(doCommit = true)
    public void updateDatabaseEnvironmentSetting(String environment) {
        pdApplicationServer.updateDatabaseEnvironmentSetting(environment);
    }

    /**
     * Returns the Current Message the Server would like to show to the clients at login.
     */
    public String getMessageAtLogin() throws ServerArchipelException {
        try {
            return pdApplicationServer.getMessageAtLogin();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, ABSResourceBundle.getBundle("ServerMessages_Res")
                    .getString("msgCan_not_read_database"));
            return null;
        }
    }

    public Workstation getExistingWorkstation(String description) throws ServerArchipelException {
        Workstation workstation = pdApplicationServer.getExistingWorkstation(description);
        if (workstation != null) {
            pdWorkstation.load(workstation);
        }

        return workstation;
    }

    /**
     * return all business units of the plants in the licence
     */
    public ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin() throws ServerArchipelException {
        List<Long> plantIDsInLicense = new ArrayList<>();
        for (PlantInfo plantInLicense : serverMgr.getLatestLicInfo().getPlants()) {
            plantIDsInLicense.add(plantInLicense.getID());
        }
        return pdApplicationServer.getAllBusinessUnitsForLogin(plantIDsInLicense);
    }

    /**
     * return all workstations that client should know about
     */
    public ArrayList<DTOCode> getAllWorkstationsForLogin() throws ServerArchipelException {
        return pdApplicationServer.getAllWorkstationsForLogin();
    }

    /**
     * Validates System user for Override operation: Weight Deviation
     *
     * @param verifySystemUserForWeightOverride - if true, on top of other validations, verifies if system user has
     *                          privilege to do weight override operations
     * @return id of the SysUser if validated
     * @throws InvalidSysUserException if the user is unknown, lacks the privilege or the password doesn't match
     */
    public long verifyIfUserExistsForWeightDeviation(String username, String password,
            boolean verifySystemUserForWeightOverride)
            throws ServerArchipelException {

        SysUserProfile sysUserProfile = pdSYSUser.findSysUser(username);
        if (sysUserProfile == null) {
            throw new InvalidSysUserException();
        }

        // The privilege check comes before the password check, so a user without the privilege is
        // refused whatever password is given.
        if (verifySystemUserForWeightOverride && sysUserProfile.getWeightOverride() != 1) {
            throw new InvalidSysUserException();
        }

        // If decryption fails the handler is called and the empty string is kept, which is hashed
        // as it is and not replaced by "EMPTY"; only a null result becomes "EMPTY".
        String pwInput = "";
        try {
            pwInput = ABSCripto.decryptPassword(password);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        if (pwInput == null) {
            pwInput = "EMPTY"; // a missing password is hashed as "EMPTY"
        }

        ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
        String hashedPassword = absEncryption.encrypt(pwInput, sysUserProfile.getID());

        // verify password
        String pwDB = sysUserProfile.getPassword();
        // Unlike checkUserPassSecured, a mismatch here does not count as a failed login.
        if (!hashedPassword.equals(pwDB)) {
            throw new InvalidSysUserException();
        }

        return sysUserProfile.getID();
    }

    public Workstation getWorkstationByNumber(String stationNumber) throws ServerArchipelException {
        Workstation ws = (Workstation) pdWorkstation.getWorkstation(stationNumber);
        pdPlant.load(ws.getBusinessUnit().getPlant());
        return ws;
    }

    /**
     * Get all Settings of the given plant, without needing a session.
     **/
    public Map<String, SystemSettingMin> getSystemSettingListForPlantWithoutSession(Plant plant)
            throws ServerArchipelException {

        return systemSettingsAndModulesMgr.getSystemSettingsList(plant);

    }

    public Flag getAutoFlag(int autoFlagType) throws ServerArchipelException {
        return appServerCache.getAutoFlag(autoFlagType);
    }

    public DatabaseSettings getDatabaseSettings() throws ServerArchipelException {
        return pdApplicationServer.getDatabaseSettings();
    }

    @AbsTransactional(doCommit = true)
    public void fillJwtKeysInDatabaseSettings(String jwtPublicKey, String jwtPrivateKey) throws ServerArchipelException {
        pdApplicationServer.fillJwtKeysInDatabaseSettings(jwtPublicKey, jwtPrivateKey);
    }

    @AbsTransactional(doCommit = true)
    public void updateWorkstationDateLastUsed(long workstationID) throws ServerArchipelException {
        pdWorkstation.updateDateLastUsed(workstationID);
    }

    @AbsTransactional(doCommit = true)
    public ApplicationServer createOrStoreApplicationServer(ApplicationServer as, String hardwareKey)
            throws ServerArchipelException {
        pdApplicationServer.getRegisteredServer(as);

        as.setServerKey(hardwareKey);
        if (as.getID() > 0) {// exists already

            pdApplicationServer.store(as);

            if (as instanceof AppServerClusterContent) {
                AppServerClusterContent aps = (AppServerClusterContent) as;
                pdAppServerClusterContent.store(aps);
            }
        } else {
            pdApplicationServer.create(as);
        }

        return as;
    }

    @AbsTransactional(doCommit = true)
    public void cleanUpReportParam() throws ServerArchipelException {
        pdReportParam.cleanUpReportParam();
    }

    public SysUserProfile getSysUserProfile(String userName) throws ServerArchipelException {
        return pdSYSUser.findSysUser(userName);
    }

    /**
     * Finds the system user by user name and decrypted password.
     *
     * @param userName
     * @param passwordDecrypted
     * @return
     * @throws ServerArchipelException
     */
    public SysUserProfile getSysUserProfile(String userName, String passwordDecrypted) throws ServerArchipelException {
        return pdSYSUser.findSysUser(userName, passwordDecrypted, true);
    }

    /**
     * REQUIRES_NEW keeps the counter update committed even when the calling login transaction ends
     * with an exception.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void increaseFailedLogins(SysUserProfile sysUser) throws ServerArchipelException {
        // Writes the count read earlier plus one, not an increment done in the database, so two
        // failures read from the same value store the same count.
        pdSYSUser.updateIncorrectLogins(sysUser.getID(), sysUser.getIncorrectLoginsSincePwChange() + 1);
    }

    /**
     * Verify if username an passwords matches. Every failed validation result in a incrementing of the field
     * SysUserProfile.EMENT_INCORRECTLOGINSSINCEPWCHANGE
     *
     * @throws ServerArchipelException if pwd and user don't matches
     * @throws InvalidSysUserException if Captcha is not solved and the number of incorrect logins has reached
     * maxRetries
     */
    @AbsTransactional(doCommit = true)
    public SysUserProfile checkUserPassSecured(String userName, String passwordDecrypted, int maxRetries,
            boolean solvedCaptcha)
            throws ServerArchipelException {

        // verify user
        SysUserProfile sysUser = pdSYSUser.findSysUser(userName);
        if (sysUser == null) {
            throw new InvalidSysUserException();
        }

        // Don't authorize to continue if the maximum incorrect logins was
        // reached and the CAPTCHA is not resolved
        if (sysUser.getIncorrectLoginsSincePwChange() >= maxRetries && !solvedCaptcha && maxRetries > 0) {
            // Checked before any hash is computed, so a user already at the limit is refused
            // without the password being tried and the counter does not rise further. A maxRetries
            // of zero or below turns the limit off.
            throw new InvalidSysUserException("MAXRETRIESREACHED");
        }

        // validate the pwd only after the verification on top.
        // An empty password is hashed as "EMPTY"
        ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
        // Hashing is salted with the user ID, so the same password gives different hashes for
        // different users. An empty input is hashed as "EMPTY" to match how empty passwords are
        // stored. A null input is passed through as it is.
        String hashedPassword =
                absEncryption.encrypt(!"".equals(passwordDecrypted) ? passwordDecrypted : "EMPTY", sysUser.getID());

        // verification was ok
        if (hashedPassword.equals(sysUser.getPassword())) {

            // set back incorrect logins to zero
            if (sysUser.getIncorrectLoginsSincePwChange() > 0) {
                pdSYSUser.updateIncorrectLogins(sysUser.getID(), 0);
            }

            return sysUser;

        } else {
            // increase the number of failed logins
            runThroughProxy(this).increaseFailedLogins(sysUser);
        }

        // Check whether the user reached maximum allowed fail attempts
        if (sysUser.getIncorrectLoginsSincePwChange() >= maxRetries && maxRetries > 0) {
            throw new InvalidSysUserException("FAILEDLOGINNEEDSCAPTCHA");
        }

        // the error Incorrect user or password should be displayed to user
        // without showing that the user exists, because this can be considered a
        // security-error
        throw new InvalidSysUserException();
    }

    /**
     * Load all preference information for the logged user
     *
     * @throws ServerArchipelException
     */
    public Map<String, SystemUserPreference> getSystemUserPreferences(long sysUserID) throws ServerArchipelException {
        return PDSystemUserPreference.getSystemUserPreferences(sysUserID);
    }

    public void loadPlantInfo(Plant plant) throws ServerArchipelException {
        pdPlant.loadInfo(plant);
    }

    public List<PlantProcess> getAllServerProcesses(long appServerClusterId) throws ServerArchipelException {
        return applicationAccessService.getAllServerProcesses(appServerClusterId);
    }

    public SoundConfiguration getSoundConfiguration(long id) throws ServerArchipelException {
        SoundConfiguration soundConfiguration = new SoundConfiguration(id);
        pdSoundConfiguration.load(soundConfiguration);
        return soundConfiguration;
    }

    public HashMap<Long, ReportServerCluster> buildListOfReportServers() throws ServerArchipelException {
        try {
            HashMap<Long, ReportServerCluster> allReportServerClustersByID = new HashMap<>();

            SelectionCriteria sc = new SelectionCriteria();
            // The trailing arguments are passed the same way as in the other selection criteria of
            // this class. Only active servers in active clusters are loaded, while sc2 has no
            // conditions and loads every cluster.
            sc.addCondition("reportserverclusteractive", 1, true, 9);
            sc.addCondition("active", 1, true, 9);

            SelectionCriteria sc2 = new SelectionCriteria();

            List<ReportServerCluster> allClusters = genericGetAll(sc2, ReportServerCluster.class);

            Map<Long, ReportServerCluster> hmAllClusters = new HashMap<>();

            for (ReportServerCluster reportServerCluster : allClusters) {
                hmAllClusters.put(reportServerCluster.getID(), reportServerCluster);
            }

            // The first default cluster of report type 0 is always in the result, even with no
            // servers, so it is present for lookups. Its server list starts empty.
            allClusters.stream().filter(p -> p.isDefaultServerCluster())
                    .filter(p -> p
                            .getReportType() == 0)
                    .findFirst().ifPresent(p -> {
                        ReportServerCluster def = hmAllClusters.get(p.getID());
                        def.setAllReportServers(new ArrayList<ReportServer>());
                        allReportServerClustersByID.put(def.getID(), def);
                    });

            List<ReportServer> rsList = genericGetAll(sc, ReportServer.class);

            Iterator<ReportServer> it = rsList.iterator();

            while (it.hasNext()) {
                ReportServer rs = it.next();
                // Servers are grouped by the cluster instance from hmAllClusters, so all servers
                // of one cluster share one list. A server whose cluster is not in hmAllClusters
                // makes rsc null and ends up in the catch block.
                ReportServerCluster rsc = hmAllClusters.get(rs.getReportServerCluster().getID());
                Long id = rsc.getID();

                ReportServerCluster aux = allReportServerClustersByID.get(id);

                if (aux == null) {
                    // The first server seen for a cluster resets its list; later servers are added
                    // to the same list.
                    rsc.setAllReportServers(new ArrayList<>());
                    allReportServerClustersByID.put(id, rsc);
                } else {
                    rsc = aux;

                    // Point the current report server at the cluster instance already collected for this id
                    rs.setReportServerCluster(rsc);
                }
                rsc.getAllReportServers().add(rs);
            }

            // Set random round robin index for all clusters
            Iterator<ReportServerCluster> it2 = allReportServerClustersByID.values().iterator();
            Random gen = new SecureRandom();

            while (it2.hasNext()) {
                ReportServerCluster rsc = it2.next();
                // Empty clusters keep their round robin index, because nextInt(0) would throw.
                // With three servers the start index is 0, 1 or 2, so servers do not all begin
                // with the same server.
                if (!rsc.getAllReportServers().isEmpty()) {
                    rsc.setRoundRobin(gen.nextInt(rsc.getAllReportServers().size()));
                }
            }

            return allReportServerClustersByID;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            // Any failure is logged and rethrown with a generic load failure message, so callers
            // never get a partial map.
            throw new ServerArchipelException("",
                    ABSResourceBundle.getBundle("ServerMessages_Res").getString("msgFail_to_load_system"), ex);
        }
    }

    @AbsTransactional(doCommit = true)
    public Timestamp updatePlantProcessForTimeInfo(PlantProcess plantProcess) throws ServerArchipelException {

        // The old time is copied before setScheduledDateTime replaces it, so the log line can
        // still show the missed time.
        Timestamp ts = new Timestamp(plantProcess.getScheduledDateTime().getTime());

        Timestamp firstRun;
        // From frequency 20 upward the next run is computed as a first run; below that, a
        // scheduled time is computed instead.
        if (plantProcess.getFrequency() >= 20) {
            firstRun = plantProcessService.computePlantProcessFirstRun(plantProcess);
        } else {
            firstRun = plantProcessService.computePlantProcessScheduledDateTime(plantProcess);
        }
        plantProcess.setScheduledDateTime(firstRun);

        pdPlantProcess.storeInfo(plantProcess);

        ExceptionHandlerServer.addToLogOnly("\n\t" + Timestamp.valueOf(LocalDateTime.now()) + "\tProcess "
                + plantProcess.getProcess().getDescription() + " " + plantProcess.toString() + " was not run on " + ts
                + ". It will be rescheduled on "
                + firstRun, 5);

        return firstRun;
    }

    /**
     * Marks the plant process as killed, closes its history entry and refreshes it on the load balancer.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updatePlantProcessKilled(long plantProcessId) throws ServerArchipelException {
        PlantProcess plantProcess = new PlantProcess(plantProcessId);

        try {
            pdPlantProcess.load(plantProcess);

            // Status 9 is the value this method stores for a killed process.
            plantProcess.setStatus(9);

            plantProcessService.updateStatusForPlantProcess(plantProcess, false);

            plantProcessService.updatePlantProcessHistoryEndTimestamp(plantProcessId);

        } finally {

            ExceptionHandlerServer.addToLogOnly(
                    "\t Process " + plantProcess.getProcess().getDescription() + " was killed. "
                            + plantProcess.smallInfo(),
                    5);

            // 'U' is the code passed to the load balancer to refresh this process.
            serverLoadBalancer.refreshServerProcess(plantProcess, 'U');

        }
    }

    /**
     * This method returns user specified for domain login
     *
     * @return SysUserProfile - userCredentials, or null if none found
     */
    public SysUserProfile getUserCredentialsForDomainLoginOrSSO(String domainUserName) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // The domain user name is upper cased before matching, so the stored value has to be in
        // upper case for a match.
        sc.addCondition("DomainUser", 1, domainUserName.toUpperCase(), 9);

        List<SysUserProfile> userList = genericGetAll(sc, SysUserProfile.class);
        if (userList != null && !userList.isEmpty()) {
            // only the first one is taken
            return userList.get(0);
        }
        return null;
    }

    /**
     * Inserts or updates all info from Licence in server databases. These are Languages, Plants and associated
     * dialogs.
     * 
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void storeAllFromLicFile(LicInfo licInfo) throws ServerArchipelException {
        // Returns without change when no licence, or an empty one, is loaded, so no plants or
        // dialogs are turned inactive.
        if (licInfo == null || licInfo.getDatabaseCode() == null) // license was never loaded or an empty license is loaded
        {
            return;
        }

        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        // Release candidate or debug servers never turn off plants or dialogs missing from the
        // licence, so test licences do not change the data.
        boolean isRcVersionOrDebugMode = (ExceptionHandlerBase.isDebugWorkingMode() || !serverMgr
                .isOfficialReleaseVersion());
        List<PersistentObject> addedObjectList = new ArrayList<>();
        SysUserProfile firstUserProfile = null;

        try {
            firstUserProfile = pdApplicationServer.getFirstSysUserID();

            // run the synchronization in a nested session of the first system user
            Session dummySession = serverSessionMgr.createNewDummySessionFromSession(getSession());
            dummySession.setSysUserProfile(firstUserProfile);

            try {
                ServerSessionMgr.startNestedSession(dummySession);

                getLanguageLicense(licInfo, addedObjectList);

                // set inactive all plants that are not contained in the license - only on official versions
                if (!isRcVersionOrDebugMode) {
                    pdApplicationServer.setInactivePlants(licInfo);
                    applicationAccessService.setInactiveDialogs(licInfo);
                }

                List<Dialogs> allDatabaseDlgs = appServerConfig.getDbCachedDialogs();
                List<Plant> allDatabasePlants = genericGetAll(null, Plant.class);

                // dialogs already saved while going through the licence plants
                List<String> allDlgsSaved = new ArrayList<>(allDatabaseDlgs.size());

                int newPlants = 0;
                for (PlantInfo licensePlantInfo : licInfo.getPlants()) {
                    newPlants += this.synchronizePlantsWithLicensePlants(isRcVersionOrDebugMode, allDatabasePlants,
                            licensePlantInfo);

                    synchronizeDialogsWithLicenseDialogs(addedObjectList, allDatabaseDlgs, licensePlantInfo, allDlgsSaved);

                } // end for every plant in licence

                // The timer is started only when at least one licence plant was new.
                if (newPlants > 0) {
                    serverScheduledActions.startUpdateNewPlantInLicenseInfoTimer();
                }
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        }

        catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ");
        }

        ExceptionHandlerServer.addToLog(res.getString("msgServerLocale") + ": " + Locale.getDefault().getLanguage()
                + "_"
                + Locale.getDefault().getCountry());

        if (addedObjectList.isEmpty()) {
            return;
        }

        this.addToLogNewPlantLanguageOrDialogAdded(addedObjectList);
    }

    /**
     * Stores the language of the licence, if it is not in the database yet. Only one language is handled.
     * 
     * @param licInfo
     * @param addedObjectList
     * @throws ServerArchipelException
     */
    public void getLanguageLicense(LicInfo licInfo, List<PersistentObject> addedObjectList)
            throws ServerArchipelException {
        // ID 0 marks the language as new until a matching database row gives it an ID.
        Language langLic = new Language(0L);
        langLic.fillDefaultValues();

        if (licInfo.getLanguageCode() == null) {
            langLic.setCode("");
        }
        else if ("EN".equals(licInfo.getLanguageCode())) {
            langLic.setCode(licInfo.getLanguageCode() + "_US");
        }
        else {
            langLic.setCode(licInfo.getLanguageCode() + "_" + licInfo.getLanguageCode());
        }

        langLic.setDescription(licInfo.getLanguageCode());
        langLic.setTranslateDescription(true);

        try {
            Language lang = pdApplicationServer.getLanguage(langLic.getCode());

            if (lang != null) // is null if the language is not in the database yet
            {
                langLic.setID(lang.getID());
            }
            else {
                // Only a newly created language is added to addedObjectList, so one already stored
                // is not logged as added.
                langLic.setID(pdLanguage.createInfo(langLic));
                addedObjectList.add(langLic);
            }
        }
        catch (Exception exc) {
            // On error the local langLic is replaced, but the result is not used outside this
            // method.
            langLic = pdApplicationServer.getLanguage(null);
        }
    }

    /**
     * Add to log all new added objects from licence
     * 
     * @param addedObjectList
     */
    public void addToLogNewPlantLanguageOrDialogAdded(List<PersistentObject> addedObjectList) {
        // Builds one comma-separated line per type, for example "Added Plants:  P1, P2". Types
        // with no entries are not logged.
        StringBuilder msgLanguage = new StringBuilder();
        StringBuilder msgPlants = new StringBuilder();
        StringBuilder msgDialogs = new StringBuilder();

        for (PersistentObject obj : addedObjectList) {
            if (obj instanceof Language) {
                if (msgLanguage.length() > 0) {
                    ABSStringUtils.concatenateStringsToStringBuilder(msgLanguage, new String[] { "," });
                }
                ABSStringUtils.concatenateStringsToStringBuilder(msgLanguage, new String[] { " "
                        + ((Language) obj).getCode() });
            }
            else if (obj instanceof Plant) {
                if (msgPlants.length() > 0) {
                    ABSStringUtils.concatenateStringsToStringBuilder(msgPlants, new String[] { "," });
                }
                ABSStringUtils.concatenateStringsToStringBuilder(msgPlants, new String[] { " " + ((Plant) obj).getCode() });
            }
            else if (obj instanceof Dialogs) {
                if (msgDialogs.length() > 0) {
                    ABSStringUtils.concatenateStringsToStringBuilder(msgDialogs, new String[] { "," });
                }
                ABSStringUtils.concatenateStringsToStringBuilder(msgDialogs, new String[] { " "
                        + ((Dialogs) obj).getCode() });
            }
        }

        if (msgLanguage.length() > 0) {
            ExceptionHandlerServer.addToLog("Added Language: " + msgLanguage.toString());
        }
        if (msgPlants.length() > 0) {
            ExceptionHandlerServer.addToLog("Added Plants: " + msgPlants.toString());
        }
        if (msgDialogs.length() > 0) {
            ExceptionHandlerServer.addToLog("Added Dialogs: " + msgDialogs.toString());
        }
    }

}
