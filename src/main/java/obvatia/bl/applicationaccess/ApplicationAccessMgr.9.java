package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.SessionManagementService;
import obvatia.bl.session.UserSession;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dto.AngularSessionInfoDTO;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.FirebaseInfoDTO;
import obvatia.dto.WsEndpoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSDateUtils;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr
{
  private static final Logger logger = LogManager.getLogger();

  private PDDialogs pdDialogs;

  private PDApplicationServer pdApplicationServer;

  private PDAppServerCluster pdAppServerCluster;

  private PDSysUserProfile pdSYSUser;

  private ServerMgr serverMgr;

  private ServerSessionMgr serverSessionMgr;

  private AuthenticationMgr authenticationMgr;

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  //return 0 if the plant is already known. 1 if a new license plant is not yet in the db
  public int synchronizePlantsWithLicensePlants(boolean isRcVersionOrDebugMode, List<Plant> allDatabasePlants, PlantInfo licensePlantInfo) throws ServerArchipelException {
    Plant blPlant = new Plant(0L);
    blPlant.fillDefaultValues();
    blPlant.setCode(licensePlantInfo.getCode());
    blPlant.setName(licensePlantInfo.getName());

    // A lookup failure of any kind also lands in the catch, which treats the plant as not yet in
    // the database and searches allDatabasePlants by code.
    try {
      if(isRcVersionOrDebugMode) {
        throw new Exception("exc disable insert/update Plant");
      }
      Plant plant = pdApplicationServer.getPlant(blPlant.getCode());
      // Debug or RC mode throws on purpose, so no plant is read from the database and only the
      // in-memory list below is searched.
      if(plant.getID() > 0) {
        blPlant.setID(plant.getID());
        licensePlantInfo.setID(blPlant.getID());
        //do not insert plant that already saved before
        return 0;
      }
    } catch(Exception ex) {
      //plant not found in db... we can continue
      for(int p = 0; p < allDatabasePlants.size(); p++) {
        Plant plant = allDatabasePlants.get(p);
        if(plant.getCode().equals(blPlant.getCode())) {
          licensePlantInfo.setID(plant.getID());
          break;
        }
      }

      //new plant found in the license, but yet not added in the db (will need to add it later!)
      if((licensePlantInfo.getID() == 0L)) {
        logger.info("New Plant {} found in the license, but not added yet in the database", licensePlantInfo.getCode());
        //would need to be added in the database
        return 1;
      }
    }

    return 0;
  }

  /**
   * Inserts license dialogs missing from the database and, when the license or dialogs changed,
   * stores existing ones. allDatabaseDlgs and allDlgsSaved are mutated, so passing the same lists
   * across plants makes a dialog shared by several modules be inserted or stored only once.
   */
  public void synchronizeDialogsWithLicenseDialogs(List<PersistentObject> addedObjectList, List<Dialogs> allDatabaseDlgs, PlantInfo licensePlantInfo, List<String> allDlgsSaved) throws ServerArchipelException {
    for(obvatia.bl.Module licensedModuleOfPlant: licensePlantInfo.getModuleList()) {
      for(Dialogs dialogLinkedToModule: licensedModuleOfPlant.getDialogList()) {
        Dialogs oldDlgFromDb = allDatabaseDlgs.stream().filter(dbDialog -> dbDialog.getCode().equals(dialogLinkedToModule.getCode())).findFirst().orElse(null);

        //check if dialog is not yet on the DB
        if (oldDlgFromDb == null) {
          long id = pdDialogs.createInfo(dialogLinkedToModule);
          dialogLinkedToModule.setID(id);
          allDlgsSaved.add(dialogLinkedToModule.getCode());
          addedObjectList.add(dialogLinkedToModule);
          // Adding the new dialog here lets a later module with the same code find it and reuse
          // its ID instead of inserting a duplicate.
          allDatabaseDlgs.add(dialogLinkedToModule);
        } else {
          //dialog already on database
          dialogLinkedToModule.setID(oldDlgFromDb.getID());
          // The report server cluster is taken from the database row, so the stored copy keeps it
          // rather than the license value.
          dialogLinkedToModule.setReportServerCluster(oldDlgFromDb.getReportServerCluster());
          // When the license and dialogs are the same as before, existing dialogs are not
          // rewritten at all.
          if(!serverMgr.isSameLicenseAndDialogsAsBefore()) {
            //only store dialog when it is needed...
            if(!allDlgsSaved.contains(dialogLinkedToModule.getCode())){
              pdDialogs.store(dialogLinkedToModule);
              allDlgsSaved.add(dialogLinkedToModule.getCode());
            }
          }
        }
      }
    }
  }

  //Only update master if the current master is not set, is this server, or is the previous master
  @AbsTransactional(doCommit = true)
  public boolean tryToBecomeMaster(long clusterId,
      long appServerClusterID, long previousMasterApplicationServerId,
      String hostName, int serverPort)
  {
    if(clusterId <= 0) {
      return false;
    }
    boolean masterOk = false;
    try {
      AppServerCluster appServerCluster = new AppServerCluster(clusterId);
      // NOWAIT makes the lock fail at once if another server holds the row; that exception is
      // caught below, so the call returns false instead of blocking.
      pdAppServerCluster.lockAndGetUpdateInfo(appServerCluster, "NOWAIT");
      long registeredDBObjectID = applicationAccessService.getApplicationServerID(hostName, serverPort);
      long newClusterId = appServerClusterID;
      // Only the cluster this server belongs to may be updated; for another cluster ID the row
      // stays locked but unchanged and false is returned.
      if(clusterId == newClusterId) {
        pdAppServerCluster.loadInfo(appServerCluster);
        if( appServerCluster.getMasterApplicationServer() == null || //master not set
            appServerCluster.getMasterApplicationServer().getID() == registeredDBObjectID || //master is this server
            previousMasterApplicationServerId == appServerCluster.getMasterApplicationServer().getID()) //master is the previous master
        {
          appServerCluster.setMasterApplicationServer(new ApplicationServer(registeredDBObjectID));
          pdAppServerCluster.storeInfo(appServerCluster);
          masterOk = true;
        }
      }
    } catch(Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    }

    return masterOk;
  }

  /**
   * REQUIRES_NEW commits the failed-login bookkeeping in its own transaction, so it persists even
   * when the caller's login transaction rolls back after the exception is rethrown.
   */
  @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
  public void invalidLogin(Plant plantForSystemSetting, SysUserProfile sysUserProfile) throws ServerArchipelException {
    // The ABSADM user and a null profile are never counted or locked out.
    boolean isAbsAdmUser = sysUserProfile != null && sysUserProfile.getName() != null && sysUserProfile.getName().equals("ABSADM");
    if( (sysUserProfile != null) && !isAbsAdmUser ){
      sysUserProfile.setLastIncorrectLoginTimeStamp(Timestamp.valueOf(LocalDateTime.now()));
      long updatedBySystemUserID =sysUserProfile.getUpdatedBySystemUserID();
      Timestamp  previousTimestamp =sysUserProfile.getTimestamp();
      // Without a plant no retry setting can be read, so only the last incorrect login time is
      // saved and the counters stay unchanged.
      if (plantForSystemSetting == null) {
        genericUpdate(sysUserProfile);
        // The system user and timestamp captured before genericUpdate are written back, so a
        // failed login does not appear as a change by another user.
        pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID , previousTimestamp);
        return;
      }
      int maxInvalidRetries = systemSettingsAndModulesMgr.getIntSettingValue(plantForSystemSetting, "MAXINVALIDPASSWRETRIES");
      // The short counter grows on every counted failure and is separate from the in-memory
      // counter used for lockout.
      sysUserProfile.setIncorrectLoginsSincePwChange((short) (sysUserProfile.getIncorrectLoginsSincePwChange() + 1));
      // A setting of 0 disables lockout: the attempt is recorded but the user is never locked.
      if(maxInvalidRetries == 0) {
        genericUpdate(sysUserProfile);
        pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID , previousTimestamp);
        return;
      }
      //Also if the system user is already locked out we still register the number of authentication attempts
      authenticationMgr.incrementInvalidLoginCounter(sysUserProfile.getID());
      // Example: with a limit of 3, the third consecutive failure locks the user and resets the
      // counter to 0, so counting starts again.
      if(authenticationMgr.getInvalidLoginCounter(sysUserProfile.getID()) >= maxInvalidRetries) {
        //System user exceeded the maximum invalid retries threshold
        sysUserProfile.setLockedOut(true);
        authenticationMgr.clearInvalidLoginCounter(sysUserProfile.getID());
      }

      genericUpdate(sysUserProfile);
      pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID , previousTimestamp);
    }
  }


  /**
   * For logging in web mobile user.
   * @param stationNo   -> mandatory
   * @param userName    -> mandatory
   * @param passwordDecrypted    -> mandatory
   * @return
   * @throws ServerArchipelException
   */
  @AbsTransactional(doCommit = true)
  public UserSession loginWebMobileUser(String stationNo, String userName, String passwordDecrypted) throws ServerArchipelException
  {
    Session session = null;
    try {
      // Throws InvalidSysUserException or InactiveSysUserException after the failed attempt has
      // been recorded.
      SysUserProfile sysUserProfile = retrieveSysUserProfileForWebMobile(userName, passwordDecrypted);
      Workstation ws = applicationAccessService.getWorkstationForLoginWebMobileUser(stationNo);
      if(ws == null)
        throw new InvalidWorkstationException();
      session = authenticationMgr.addSessionAndUserForWebMobile(userName, sysUserProfile, ws);
      return session.toUserSession();
    } catch(Exception ex) {
      // A session is only non-null here if it was created before the failure, so it is logged out
      // to avoid an orphaned session.
      if(session != null) {
        logger.info("Session logoutWebMobileUser. {}",session);
        serverSessionMgr.logout(session.getSessionUUID());
      }
      ExceptionHandlerServer.addToLog("Invalid login. Please check system user, password and workstation in configuration.");
      throw ex;
    }

  }

  // Retrieve sysUserProfile for mobile
  public SysUserProfile retrieveSysUserProfileForWebMobile(String userName, String passwordDecrypted) throws ServerArchipelException, InvalidSysUserException, InactiveSysUserException {
    SysUserProfile  sysUserProfile = null;

    try {
      sysUserProfile = pdSYSUser.findSysUser(userName, passwordDecrypted, true);
      // A user is inactive if flagged so, if today is before the active date, or if today is after
      // the inactive date; both boundary dates count as active.
      if( !sysUserProfile.isActive() || ABSDateUtils.compareSQLDates(java.sql.Date.valueOf(LocalDate.now()),   sysUserProfile.getDateActive() )<0 || ABSDateUtils.compareSQLDates(java.sql.Date.valueOf(LocalDate.now()),   sysUserProfile.getDateInactive() )>0 )
        throw new InactiveSysUserException();
    } catch(InvalidSysUserException iue)  {
      ExceptionHandlerServer.addToLog("Invalid login. Please check system user, password and workstation in configuration.");
      // The plant is passed as null, so a web mobile failure only records the time and never
      // counts toward lockout.
      invalidLogin(null,getSysUserProfile(userName));
      throw iue;
    } catch(InactiveSysUserException isue){
      ExceptionHandlerServer.addToLog(isue.getMessage());
      invalidLogin(null,getSysUserProfile(userName));
      throw isue;
    }
    return sysUserProfile;
  }

  /**
   * Synchronized so that concurrent logins cannot both miss an existing session and each create a
   * new one.
   */
  @AbsTransactional(doCommit = true, throwToCaller = Exception.class)
  public synchronized UserSession loginMobileUser(DTOMobileDeviceInfo mobileDeviceInfo) throws Exception
  {
    String userName = mobileDeviceInfo.getMobileUser();
    String passwordDecrypted = ABSCripto.decryptPassword(mobileDeviceInfo.getPassword());
    SysUserProfile sysUserProfile = null;
    MobileDevice mobileDevice = null;
    Session session = null;
    SessionManagementService sessionManagement =  Main.getBean(SessionManagementService.class);
    // Only BPA and TLA logins update peak users, last login info and login checks.
    boolean sessionCountable = mobileDeviceInfo.getAppCode().equals(MobileAppCode.BPA.getCode())
        || mobileDeviceInfo.getAppCode().equals(MobileAppCode.TLA.getCode());
    try {
      // mobile user or password cannot be null or empty
      if (    mobileDeviceInfo.getMobileUser() == null  ||
             "".equals( mobileDeviceInfo.getMobileUser() ) ||
             mobileDeviceInfo.getPassword() == null ||
             "".equals(mobileDeviceInfo.getPassword()) )
         throw new WebServicesException("ERR_LOGIN_001");
      long plantId = -1, bussinessUnitID = -1;
      // ECA validates a business unit; every other app validates a plant, and only RA also
      // resolves a mobile device.
      if (MobileAppCode.ECA.getCode().equals(mobileDeviceInfo.getAppCode())) {
        bussinessUnitID = sessionManagement.validateBusinessUnit(mobileDeviceInfo.getBuCode());
      } else {
        plantId = sessionManagement.validatePlant(mobileDeviceInfo);
      }
      if(mobileDeviceInfo.getAppCode().equals(MobileAppCode.RA.getCode())) {
        mobileDevice = sessionManagement.validateMobileDevice(mobileDeviceInfo, plantId);
      }
      //retrieve and validate the system user
      sysUserProfile = getSystemUserProfile(mobileDeviceInfo, userName, passwordDecrypted, mobileDevice);
      //single-task capable for Terminal Light Assistant (TLA) or single-task user groups
      sysUserProfile.setSingleTaskSysUser(mobileDeviceInfo.getAppCode().equals(MobileAppCode.TLA.getCode()) ||
          sysUserProfile.getUserGroup().isSingleTask());
      UserSession existingUserSession = sessionManagement.getExistingMobileSession(mobileDeviceInfo, sysUserProfile, mobileDevice);
      //if session exists do not login again with current request, return existing user session
      if(existingUserSession != null) {
        //check if the current business unit in the existing session is different from the one that was sent via the mobile app
        if(MobileAppCode.BPA.getCode().equals(mobileDeviceInfo.getAppCode()) && existingUserSession.getBusinessUnit() != null
            && mobileDeviceInfo.getBuCode() != null && !existingUserSession.getBusinessUnit().getCode().equals(mobileDeviceInfo.getBuCode())) {
          //if sent business unit code value is changed in the mobile app the previous session should be logged out and recreated with the information for the new business unit code
          serverSessionMgr.logout(existingUserSession.getSessionUUID());
        } else if(mobileDeviceInfo.getAppCode().equals(MobileAppCode.RA.getCode())
            && mobileDeviceInfo.getWsEndpoint() == WsEndpoint.ROUTE_ASSISTANT_DOWNLOAD) {
          //called streaming service so never log out of the previous session
          ExceptionHandlerServer.addToLog(MessageFormat.format("Session {0} UUID: {1} was found for a previous request that was issued from the RA for the same mobile device code. It will not be interrupted but a new session will be created for this request.",existingUserSession.getObjectID(),existingUserSession.getSessionUUID()));
        } else {
          //existing session is still valid. Session for request will be the same and no need to create a new one
          return existingUserSession;
        }
      }

      if(sessionCountable) {
        //check if we should update max number of concurrent users
        sessionManagement.updateTotalPeakUsers();

        //update the last login info
        updateLastLoginInfo(sysUserProfile, null);
      }

      long sessionID = serverSessionMgr.generateSessionID();
      session = sessionManagement.createMobileSession(mobileDeviceInfo, sysUserProfile, mobileDevice, sessionID);
      // A null session is returned as null without registering a user or raising an error.
      if(session == null)
        return null;
      sessionManagement.setBuAndPlantData(mobileDeviceInfo, session, plantId, mobileDevice, bussinessUnitID);
      // The session is registered only after its business unit and plant data are set, so lookups
      // never see a half-filled session.
      serverSessionMgr.getAllSessions().add(session);
      if(serverSessionMgr.getServerLogLevel() == 1) {
        ExceptionHandlerServer.displayTimeAndMemory(false, "MOBILE USER LOGGED IN--> ");
      }

      serverMgr.addUser(userName, sessionID, session.getSessionUUID(), sysUserProfile.isSingleTaskSysUser(), sessionManagement.getStationName(mobileDeviceInfo, mobileDevice, null, true) );

      if(sessionCountable) {
        sessionManagement.checkLogin(sysUserProfile, true);
      }
      return session.toUserSession();
    } catch(Exception ex) {
      if(session != null) {
        serverSessionMgr.logout(session.getSessionUUID());
      }
      throw ex;
    }
  }

  @AbsTransactional(doCommit = true, throwToCaller = Exception.class)
  public synchronized UserSession loginFirebaseService(FirebaseInfoDTO firebaseInfoDTO) throws Exception
  {
    SysUserProfile sysUserProfile = null;
    Session session = null;
    SessionManagementService sessionManagement =  Main.getBean(SessionManagementService.class);
    try {
      sysUserProfile = pdSYSUser.findSysUser(firebaseInfoDTO.getUsername(), firebaseInfoDTO.getPassword(), true);
      //single-task capable
      sysUserProfile.setSingleTaskSysUser(sysUserProfile.getUserGroup().isSingleTask());

      // An existing Firebase session is reused as is, without creating a new one or changing the
      // single-task flag on it.
      UserSession existingUserSession = sessionManagement.getExistingFirebaseSession(firebaseInfoDTO, sysUserProfile);
      //if session exists do not login again with current request, return existing user session
      if(existingUserSession != null) {
        return existingUserSession;
      }

      long sessionID = serverSessionMgr.generateSessionID();
      session = sessionManagement.createFirebaseSession(firebaseInfoDTO, sysUserProfile, sessionID);
      if(session == null)
        return null;
      sessionManagement.setBuAndPlantDataForSession(session);
      serverSessionMgr.getAllSessions().add(session);
      if(serverSessionMgr.getServerLogLevel() == 1) {
        ExceptionHandlerServer.displayTimeAndMemory(false, "FIREBASE USER LOGGED IN--> ");
      }

      serverMgr.addUser(firebaseInfoDTO.getUsername(), sessionID, session.getSessionUUID(), sysUserProfile.isSingleTaskSysUser(), session.getWorkstationCode() );
      return session.toUserSession();
    } catch(Exception ex) {
      if(session != null) {
        serverSessionMgr.logout(session.getSessionUUID());
      }
      throw ex;
    }
  }

  public SysUserProfile getSystemUserProfile(DTOMobileDeviceInfo mobileDeviceInfo, String userName, String passwordDecrypted, MobileDevice mobileDevice) throws ServerArchipelException, WebServicesException {
    SysUserProfile sysUserProfile;
    try {
      sysUserProfile = pdSYSUser.findSysUser(userName, passwordDecrypted, true);
      if( !sysUserProfile.isActive() || ABSDateUtils.compareSQLDates(java.sql.Date.valueOf(LocalDate.now()),   sysUserProfile.getDateActive() )<0 || ABSDateUtils.compareSQLDates(java.sql.Date.valueOf(LocalDate.now()),   sysUserProfile.getDateInactive() )>0 )
        throw new WebServicesException("ERR_LOGIN_012");
      return sysUserProfile;
    } catch(InvalidSysUserException iue) {
      // The user is looked up by name only to record the failure; an unknown name throws from here
      // instead of rethrowing the original exception.
      sysUserProfile = getSystemUserProfileByUsername(userName);
      if(sysUserProfile != null) {
        if(mobileDeviceInfo.getAppCode().equals(MobileAppCode.RA.getCode())) {
          // mobileDevice is resolved only for RA, so only RA logins count toward lockout against
          // the device's plant.
          invalidLogin(mobileDevice.getPlant(), sysUserProfile);
        } else if(mobileDeviceInfo.getAppCode().equals(MobileAppCode.PA.getCode())){
          // PA gets its own error code instead of the original invalid-user exception, and no
          // failure is recorded.
          throw new WebServicesException("ERR_LOGIN_006");
        }
      }
      throw iue;
    }
  }

  public SysUserProfile getSystemUserProfile(AngularSessionInfoDTO angularSessionInfo) throws ServerArchipelException, WebServicesException {
    SysUserProfile sysUserProfile = pdSYSUser.findSysUser(angularSessionInfo.getUsername(), angularSessionInfo.getPassword(), true);
    // Same date window as above: today must fall between the active and inactive dates, both
    // inclusive.
    if(sysUserProfile.isActive() && ABSDateUtils.compareSQLDates(java.sql.Date.valueOf(LocalDate.now()),
        sysUserProfile.getDateActive()) >= 0 && ABSDateUtils.compareSQLDates(java.sql.Date.valueOf(LocalDate.now()),
        sysUserProfile.getDateInactive()) <= 0) {
      return sysUserProfile;
    } else {
      throw new WebServicesException("ERR_LOGIN_001");
    }
  }

  public SysUserProfile getSystemUserProfileByUsername(String userName) throws InvalidSysUserException {
    try {
      return getSysUserProfile(userName);
    } catch(Exception ex) {
      // Any lookup failure, including an unknown user, is reported as an invalid user with the
      // cause attached.
      throw new InvalidSysUserException("Invalid user", ex);
    }
  }

}
