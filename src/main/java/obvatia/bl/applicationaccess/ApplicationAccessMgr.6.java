package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.ServerConfig;
import obvatia.bl.ServerMgr;
import obvatia.bl.VersionDto;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.RepairType;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDPeakUsers;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDWorkflow;
import obvatia.dal.applicationaccess.PDWorkflowStep;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDStay;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDModificationGroup;
import obvatia.dal.scan.PDRepairType;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;
import obvatia.util.ABSResourceBundle;
import obvatia.util.InternalImage;
import obvatia.util.LicenseUtils;
import obvatia.util.SelectionCriteria;

import java.io.BufferedWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {
    private PDDialogs pdDialogs;
    private PDSysUserProfile pdSysUserProfile;
    private PDStatus pdStatus;
    private PDStay pdStay;
    private PDPlantProcess pdPlantProcess;
    private PDApplicationServer pdApplicationServer;
    private PDPlant pdPlant;
    private PDWorkstation pdWorkstation;
    private PDAppServerCluster pdAppServerCluster;
    private PDWorkflowStep pdWorkflowStep;
    private PDWorkflow pdWorkflow;
    private PDPeakUsers pdPeakUsers;
    private PDSysUserProfile pdSYSUser;
    private PDModificationGroup pdModificationGroup;
    private ServerMgr serverMgr;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDPackingNote pdPackingNote;
    private DatabaseLogging databaseLogging;
    private PDRepairType pdRepairType;
    private PDFlag pdFlag;

    @Override
    public List<WorkflowStep> getWorkflowStepsForWorflow(long workflowID) throws ServerArchipelException {
        return pdWorkflowStep.loadAll(workflowID);
    }

    @Override
    public int getMaxDisplaySequenceForWorkflow() throws ServerArchipelException {
        return pdWorkflow.getMaxDisplaySequenceForWorkflow();
    }

    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public List<obvatia.bl.Module> getModulesForDialog(String dialogCode) throws ServerArchipelException {
        return LicenseUtils.getModulesForDialog(dialogCode, serverMgr.retrieveServerVersion(), ExceptionHandlerBase.getErrorLog(), ServerConfig.getFolders(), databaseSettingsCache.getCompanyShortName(), databaseSettingsCache.getEnvironmentStage());
    }

    @Override
    public Workflow getWorkflowForWizardMenu(long workflowID) throws ServerArchipelException {
        return pdWorkflow.getWorkflowForWizardMenu(workflowID);
    }

    @Override
    public Dialogs getDialogByCode(String dialogCode) throws ServerArchipelException {
        Dialogs dialog = null;
        try {
            dialog = new Dialogs(HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", dialogCode));
            pdDialogs.loadInfo(dialog);
            pdDialogs.loadInfoFromLicense(dialog);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Dialog Code " + dialogCode + " was not found into database");
        }
        return dialog;
    }

    @Override
    public ArrayList<Workflow> getAllWorkflowsForToolbar(long businessUnitID, long userGroupID) throws ServerArchipelException {
        return pdWorkflow.getAllWorkflowsForToolbar(businessUnitID, userGroupID);
    }

    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public boolean isDebugSystemSettingUsed() throws ServerArchipelException {
        return systemSettingsAndModulesMgr.isImportedSSForDebug();
    }

    @Override
    public DummyAppServerCluster loadAllShutDownClusterMessages() throws ServerArchipelException {
        return pdAppServerCluster.loadAllShutDownClusterMessages();
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeAllShutDownClusterMessages(DummyAppServerCluster dummyCluster) throws ServerArchipelException {
        pdAppServerCluster.storeAllShutDownClusterMessages(dummyCluster);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateServerTimestamp2(long applicationServerId) throws ServerArchipelException {
        try {
            pdApplicationServer.updateServerTimestamp(applicationServerId);
        } catch (Exception ex) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
            throw new ServerArchipelException("", res.getString("msgFail_to_load"), ex);
        }
    }

    @Override
    public List<String> exportSystemSettings(Map<Plant, Map<String, SystemSettingMin>> systemSettingsHT, String fileName) throws ServerArchipelException {
        List<String> files = new ArrayList<String>();
        if (systemSettingsHT != null) {
            //get all plant codes
            for (Map.Entry<Plant, Map<String, SystemSettingMin>> entry : systemSettingsHT.entrySet()) {
                Map<String, SystemSettingMin> systemSettingPerPlant = entry.getValue();
                String plantCode = pdPlant.getPlantCodeByID(entry.getKey().getID());
                String fileToExport = fileName + "DebugSystemSettings_PlantCode_" + plantCode + ".csv";
                Path path = Paths.get(fileToExport);
                try (BufferedWriter fileOutput = Files.newBufferedWriter(path, Charset.forName("ISO-8859-1"))) {
                    SystemSettingDebugProcessing systemSettingDebugProcessing = Main.getBean(SystemSettingDebugProcessing.class);
                    systemSettingDebugProcessing.exportSystemSettingsPerPlant(fileOutput, systemSettingPerPlant);
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex, " ");
                }
                files.add(fileToExport);
            }
        }
        return files;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void setPlantsTimezoneHrsDiff() throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        List<Plant> allPlants = genericGetAll(sc, Plant.class);
        if (allPlants != null) {
            Iterator<Plant> it = allPlants.iterator();
            while (it.hasNext()) {
                Plant plant = it.next();
                if (plant.getTimezoneHrsDiff() == -999) {
                    plantService.updatePlant(plant);
                }
            }
        }
    }

    @Override
    public boolean isUserAllowedToChangePassword(String userName) throws ServerArchipelException {
        SysUserProfile su = pdSysUserProfile.findSysUser(userName);
        if (su != null) {
            //get first plant
            Plant firstPlant = pdPlant.getFirstPlantForSystemUser(su.getID());

            //get System Setting
            int allowChangePwdSysSetting = systemSettingsAndModulesMgr.getIntSettingValue(firstPlant, "CHANGEPASSWORDINMENU");
            if (allowChangePwdSysSetting == 2) {
                return su.getUserGroup().isPasswordChangeAllowed();
            }
            return allowChangePwdSysSetting == 1;
        } else {
            return false;
        }
    }

    @Override
    public ConcurrentMap<Long, SysUserProfile> getSysUsersInfoList() throws ServerArchipelException {
        ConcurrentMap<Long, SysUserProfile> sysUsersInfoLocal = null;
        try {
            List<SysUserProfile> c = pdSYSUser.getSystemUserList();
            Iterator<SysUserProfile> it = c.iterator();
            sysUsersInfoLocal = new ConcurrentHashMap<Long, SysUserProfile>(c.size());
            while (it.hasNext()) {
                SysUserProfile sysUserProfile = it.next();
                sysUsersInfoLocal.put(sysUserProfile.getID(), sysUserProfile);
            }
        } catch (Exception ex) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
            ExceptionHandlerServer.handle(ex, res.getString("msgFail_to_load_system"));
        }
        return sysUsersInfoLocal;
    }

    @Override
    public List<AutomaticFlag> getAutomaticFlagsList() throws ServerArchipelException {
        return genericGetAll(null, AutomaticFlag.class);
    }

    @Override
    public String getCandidateWorkstationIdentifier() {
        String code = "0";
        try {
            return String.valueOf(pdWorkstation.getLastCandidateWorkstationIdentifier(getSession().getLocale()) + 1L);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot get candidate workstation identifier");
        }
        return code;
    }

    @Override
    public String getSysUserFullName(String userName) {
        String name = null;
        try {
            name = pdSysUserProfile.getSystemUserFullName(userName);

        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return name;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void changeSystemUserPassword(String userName, String oldPassword, String newPassword,
            String retypePassword) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        SysUserProfile su = pdSysUserProfile.findSysUser(userName);
        String oldPwd = "".equalsIgnoreCase(oldPassword) ? "EMPTY" : oldPassword;
        ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
        String hashedOldPassword = absEncryption.encrypt(oldPwd, su.getID());
        if (!su.getPassword().equals(hashedOldPassword)) {
            throw new ChangePasswordException(3,
                    res.getString("msgChangePwdInvalidUserOrPassword"));
        }
        if (!newPassword.equals(retypePassword)) {
            throw new ChangePasswordException(4,
                    res.getString("msgChangePwdMismatchNewPassword"));
        }
        String newPwd = oldPassword != null && "".equalsIgnoreCase(newPassword) ? "EMPTY" : newPassword;
        if (newPwd.equals(oldPwd)) {
            throw new ChangePasswordException(5,
                    res.getString("msgChangePwdSamePassword"));
        }
        String errorMessage = validatePassword(newPassword, userName, su.getUserGroup().getPasswordComplexity(),
                su.getUserGroup().getMinPasswordLength());
        if (errorMessage != null) {
            throw new ChangePasswordException(6, errorMessage);
        }
        String hashedNewPassword = absEncryption.encrypt(newPwd, su.getID());
        su.setPassword(hashedNewPassword);
        su.setIncorrectLoginsSincePwChange((short) 0);
        su.setPasswordChangeTimeStamp(Timestamp.valueOf(LocalDateTime.now()));
        su.setLockedOut(false);
        su.setChangePasswordNexLogin(false);
        genericUpdate(su);
    }

    @Override
    public String validatePassword(String password, String loginName, int userGroupPasswordComplexity,
            int userGroupMinPasswordLength) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        String errMsg = null;
        switch (userGroupPasswordComplexity) {
            // No Constraint
            case 1:
                if (userGroupMinPasswordLength > 0) {
                    if (password == null || password.length() < userGroupMinPasswordLength) {
                        errMsg = res.getString("validatePasswordMinLength1") + " " + userGroupMinPasswordLength
                                + " " + res.getString("validatePasswordMinLength2");
                    }
                }
                break;
            // Simple Constraints
            case 2:
                // 8 characters long
                if (password.length() < 8) {
                    errMsg = res.getString("validatePasswordMinLength1") + " 8 "
                            + res.getString("validatePasswordMinLength2");
                    break;
                }
                // Is containing at least upper and lower characters
                boolean hasDigits = false;
                boolean hasUpperChars = false;
                boolean hasLowerChars = false;
                boolean containsAlpha = false;
                for (int i = 0; i < password.length(); i++) {
                    char c = password.charAt(i);
                    hasDigits = hasDigits || Character.isDigit(c);
                    hasUpperChars = hasUpperChars || Character.isUpperCase(c);
                    hasLowerChars = hasLowerChars || Character.isLowerCase(c);
                    containsAlpha = containsAlpha || !Character.isDigit(c);
                }

                if (!(hasUpperChars && hasLowerChars)) {
                    errMsg = res.getString("validatePasswordUpperAndLowerChars");
                    break;
                }
                if (!(containsAlpha && hasDigits)) {
                    errMsg = res.getString("validatePasswordDigitsAndAlpha");
                    break;
                }
                // Is not containing the user login name
                if (password.toLowerCase().indexOf(loginName.toLowerCase()) >= 0) {
                    errMsg = res.getString("validatePasswordContainsUserName");
                }
                break;
        }
        return errMsg;
    }

    @Override
    public ConcurrentMap<String, ConcurrentMap<String, Long>> buildStatusesList() throws ServerArchipelException {
        ConcurrentMap<String, ConcurrentMap<String, Long>> statusesHT = new ConcurrentHashMap<String, ConcurrentMap<String, Long>>();
        try {
            statusesHT = pdStatus.getInnitialCollection();
        } catch (Exception e) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
            ExceptionHandlerServer.handle(e, res.getString("msgStatus_collection_not"));
        }
        return statusesHT;
    }

    @Override
    public ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> buildStaysList() throws ServerArchipelException {
        ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> staysHT = new ConcurrentHashMap<Integer, ConcurrentMap<Integer, Long>>();
        try {
            staysHT = pdStay.getInnitialCollection();
        } catch (Exception e) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
            ExceptionHandlerServer.handle(e, res.getString("msgStay_collection_not"));
        }
        return staysHT;
    }

    @Override
    public Map<Long, ModificationGroup> buildModificationsGroupList() throws ServerArchipelException {
        Map<Long, ModificationGroup> mgHT = new HashMap<>();
        try {
            mgHT = pdModificationGroup.getAllModificationGroups();
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e, e.getMessage());
        }
        return mgHT;
    }

    @Override
    public Map<Long, RepairType> buildRepairTypeList() throws ServerArchipelException {
        Map<Long, RepairType> repairTypeMap = new HashMap<>();
        try {
            repairTypeMap = pdRepairType.getAllRepairTypes();
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e, e.getMessage());
        }
        return repairTypeMap;
    }

    @Override
    public Map<Long, Flag> buildFlagList() throws ServerArchipelException {
        Map<Long, Flag> flagMap = new HashMap<>();
        try {
            flagMap = pdFlag.getAllFlags();
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e, e.getMessage());
        }
        return flagMap;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateSystemUserOnLogOut(long sysUserID) throws ServerArchipelException {
        pdSysUserProfile.updateUserForLogOut(sysUserID);
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void unblockOtherUsedObjects(long workstationId) throws ServerArchipelException {
        pdWorkstation.unblockAllWOinProcessAtWorkstation(workstationId);
        pdPackingNote.unlockPNsInProcessAtWorkstation(workstationId);
    }

    @Override
    public VersionDto fillDatabaseVersion() throws ServerArchipelException {
        try {
            return pdApplicationServer.fillDatabaseVersion();
        } catch (Exception ex) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
            ExceptionHandlerServer.handle(ex, res.getString("msgCan_not_read_database"));
        }
        return null;
    }

    @Override
    public VersionDto fillOracleVersion() throws ServerArchipelException {
        try {
            return pdApplicationServer.fillOracleVersion();
        } catch (Exception ex) {
            ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
            ExceptionHandlerServer.handle(ex, res.getString("msgCan_not_read_database"));
        }
        return null;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long getSequenceNextVal(String seqName) throws ServerArchipelException {
        return pdSysUserProfile.getSequenceNextVal(seqName);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void addPeakUsersTotalsRow() {
        pdPeakUsers.addPeakUsersTotalsRow();
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void checkDatabaseSettingsNlsTerritory() {
        pdApplicationServer.checkDatabaseSettingsNlsTerritory();
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void storeUsers(long singleUsers, long fullUsers) throws ServerArchipelException {
        pdPeakUsers.storeUsers(singleUsers, fullUsers);
    }

    @Override
    public InternalImage getPlantLogo(long plantID) throws ServerArchipelException {
        return pdPlant.getImage(plantID);
    }

    @Override
    public Plant getPlantForLogin(long plantID) throws ServerArchipelException {
        Plant plant = new Plant(plantID);
        pdPlant.load(plant);
        return plant;
    }

    @Override
    public Workstation getWsInfoForLogin(String code, boolean searchSettingsByComputerName)
            throws ServerArchipelException {
        return (Workstation) pdWorkstation.getWorkstation(code, searchSettingsByComputerName);
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void storeLicenses(long stl, long ftl) throws ServerArchipelException {
        pdPeakUsers.storeLicenses(stl, ftl);
    }

    @Override
    public boolean isAnyProcessInProgress() throws ServerArchipelException {
        return pdPlantProcess.isAnyProcessInProgress();
    }

    @Override
    public long getResultSqlCount(String sqlCountStatement) throws ServerArchipelException {
        return pdApplicationServer.getResult(sqlCountStatement);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void fillTimezoneInPlantTable(String timezone) throws ServerArchipelException {
        pdApplicationServer.fillTimezoneInPlantTable(timezone);
    }

    @Override
    public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() {
        DatabaseSettingsLoggingInfo dsli = null;
        try {
            dsli = pdApplicationServer.retrieveDatabaseLoggingSettings();
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading Database(Logging)Settings!");

        } finally {
            databaseLogging.setDatabaseSettingsLoggingInfo(dsli);
        }
        return dsli;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo dsli) {
        try {
            pdApplicationServer.updateDatabaseLoggingSettings(dsli);
        } finally {
            databaseLogging.setDatabaseSettingsLoggingInfo(dsli);
        }
    }

}
