package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.SessionManagementService;
import obvatia.bl.session.UserSession;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.PDLicenseInfoAdjustment;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.applicationaccess.PDWorkstationPLCConfig;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.x.PDSystemUserWebGridSettings;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.ServerShutDownException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;
import obvatia.util.ABSResourceBundle;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements
		IApplicationAccessMgr {

	private static final Logger logger = LogManager.getLogger();

	private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
	private PDApplicationServer pdApplicationServer;
	private PDPlant pdPlant;
	private PDBusinessUnit pdBusinessUnit;
	private PDLanguage pdLanguage;
	private PDWorkstation pdWorkstation;
	private PDAppServerCluster pdAppServerCluster;
	private PDSysUserProfile pdSYSUser;
	private PDWorkstationPLCConfig pdWorkstationPLCConfig;
	private PDSystemUserWebGridSettings pdSystemUserWebGridSettings;
	private PDLicenseInfoAdjustment pdLicenseInfoAdjustment;
	private ServerMgr serverMgr;
	private ServerSessionMgr serverSessionMgr;
	private AuthenticationMgr authenticationMgr;
	private AppServerConfig appServerConfig;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public synchronized SysUserProfile login(String userName, String password, boolean onlySysAdmin,
			String stationNumber, String ipAddress, int portClient, boolean searchSettingsByComputerName,
			boolean isAutoLogin, boolean checkChangePassword, long loginPlantId, boolean isReconnect,
			boolean isLoginTypeABS)
			throws ServerArchipelException {

		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

		SessionManagementService sessionManagement = Main.getBean(SessionManagementService.class);

		try {
			Workstation ws = null;

			// Get SysUserProfile
			SysUserProfile sysUserProfile = pdSYSUser.findSysUser(userName);

			// Get Workstation
			try {
				// Any failure while resolving the workstation or loading its plant is swallowed,
				// so ws may stay null or hold a workstation whose plant info was not loaded.
				ws = (Workstation) pdWorkstation.getWorkstation(stationNumber, searchSettingsByComputerName);

				pdPlant.loadInfo(ws.getBusinessUnit().getPlant());
			} catch (Exception e) {
				// Login may continue without a workstation
			}

			// A null workstation is tolerated here unless password-change checks are requested and
			// no plant was given explicitly, since then no plant can be derived for those checks.
			if (ws == null && checkChangePassword && loginPlantId <= 0)
				throw new InvalidWorkstationException();

			Plant firstPlant = null;

			// Plant resolution order: an explicit loginPlantId wins, then the workstation's plant,
			// then the first plant assigned to the user.
			if (loginPlantId > 0) {
				firstPlant = new Plant(loginPlantId);
				pdPlant.loadInfo(firstPlant);
			} else if (ws != null)
				firstPlant = ws.getBusinessUnit().getPlant();
			else {
				firstPlant = pdPlant.getFirstPlantForSystemUser(sysUserProfile.getID());
			}

			// A reconnecting client skips the shutdown check so an existing connection can be
			// restored even while the cluster is scheduled to shut down.
			if (!isReconnect) {
				// Check if server is not scheduled to shut down
				long applicationServerId = appServerConfig.getApplicationServer().getID();

				if (pdAppServerCluster.getClusterShutDownTimeForServer(applicationServerId) != null) {
					throw new ServerShutDownException(
							res.getString("msgServerShutDown"),
							res.getString("msgServerShutDownDetails"));
				}
			}

			// The "ABSADM" user bypasses lockout, activity-date, multiple-login and
			// password-change checks, and is refused automatic login.
			boolean isAbsAdmUser = sysUserProfile != null && sysUserProfile.getName().equals("ABSADM");
			// sysUserProfile is dereferenced here when it is not the admin user, so an unknown
			// user name ends in an exception that the outer catch hands to ExceptionHandlerServer.
			if (!isAbsAdmUser && sysUserProfile.isLockedOut()) {
				int maxInvalidRetries = systemSettingsAndModulesMgr.getIntSettingValue(
						firstPlant,
						"MAXINVALIDPASSWRETRIES");

				String strMessage = res.getString("msgUserLockedOut")
						+ " " + res.getString("msgContactSystemAdministrator");
				String pattern = res.getString("msgReasonUserLockedOut");
				MessageFormat messageForm = new MessageFormat("");
				messageForm.applyPattern(pattern);

				// The lockout detail message embeds the configured retry limit, for example a
				// setting of 3 fills the pattern's first placeholder with "3".
				String strOriginalMessage = messageForm.format(new String[] { String.valueOf(maxInvalidRetries) })
						+ "\r\n" + res.getString("msgContactSystemAdministrator");

				throw new SysUserLockedOutException(
						strMessage,
						strOriginalMessage);
			}

			// Automatic login reads the plant from ws directly, so it needs a resolved
			// workstation.
			if (isAutoLogin) {
				boolean isAutoLoginAllowed = systemSettingsAndModulesMgr.getBooleanSettingValue(
						ws.getBusinessUnit().getPlant(),
						"ALLOWAUTOLOGIN");
				if (!isAutoLoginAllowed || isAbsAdmUser)
					throw new InvalidSysUserException("Automatic login not allowed!");

				// check if the password is empty
				ABSEncryption absEncryption = (new ABSEncryptionFactory()).getABSEncryption("PBKDF2SHA256B64");
				// Automatic login succeeds only when the stored hash equals the hash of the
				// literal "EMPTY" salted with the user ID; otherwise the failure is recorded in a
				// server session and the login is refused.
				String passwordEncrypted = absEncryption.encrypt("EMPTY", sysUserProfile.getID());
				if (passwordEncrypted.equals(sysUserProfile.getPassword()))
					sessionManagement.checkIfUserShouldBeForecedToChangeItsPassword(sysUserProfile);
				else {
					Plant copyPlant = firstPlant;
					SysUserProfile copySysUser = sysUserProfile;
					// The failure bookkeeping runs in a separate server session so it is kept even
					// though this login throws right after.
					serverSessionMgr.runInServerSession(mgr -> _lambda$login$5(copyPlant, copySysUser,
							(ApplicationAccessMgr) mgr));

					throw new InvalidSysUserException("");
				}
			} else {

				try {

					sysUserProfile = this.doLogin(userName, password, isLoginTypeABS);

				} catch (InvalidSysUserException iue) {

					// The profile is reloaded by name because doLogin failed, so the failed
					// attempt can be recorded against the user before the original exception is
					// rethrown.
					sysUserProfile = getSysUserProfile(userName);

					if (null != sysUserProfile) {
						Plant copyPlant = firstPlant;
						SysUserProfile copySysUser = sysUserProfile;
						serverSessionMgr.runInServerSession(mgr -> _lambda$login$6(copyPlant, copySysUser,
								(ApplicationAccessMgr) mgr));
					}
					throw iue;
				}

			}

			if (onlySysAdmin && !sysUserProfile.isSysadmin()) {
				throw new SysAdminException(res.getString("msgUser_is_not_system"));
			}

			// A user is inactive when the flag is off, today is before the active date, or today
			// is after the inactive date.
			if (!isAbsAdmUser && (!sysUserProfile.isActive() ||
					ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()),
							sysUserProfile.getDateActive()) < 0 ||
					ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()),
							sysUserProfile.getDateInactive()) > 0)) {
				throw new InactiveSysUserException(res.getString("msgUser_is_not_active_"));
			}

			// Check single or multiple login settings
			if (!isAbsAdmUser) {
				int multipleLoginSysSetting = systemSettingsAndModulesMgr.getIntSettingValue(
						firstPlant,
						"MULTIPLELOGINALLOWED");

				// Setting value 1 always enforces single login, 2 defers to the user group's flag,
				// and any other value allows multiple logins.
				boolean shouldCheckMultipleLogins = multipleLoginSysSetting == 1;

				if (multipleLoginSysSetting == 2) {
					// Decided by the user group
					shouldCheckMultipleLogins = !sysUserProfile.getUserGroup().isMultipleLoginAllowed();
				}

				if (shouldCheckMultipleLogins) {
					if (sysUserProfile.getLoggedIn() > 0) {

						Workstation newWorkstation = null;
						if (sysUserProfile.getLastLoginWorkStation() != null) {
							newWorkstation = new Workstation(sysUserProfile.getLastLoginWorkStation().getID());
							pdWorkstation.loadInfo(newWorkstation);
						}

						// A login from a different workstation, or from none, while the user is
						// still marked as logged in elsewhere is rejected, naming the last
						// workstation.
						if (sysUserProfile.getLastLoginWorkStation() != null &&
								(ws == null || sysUserProfile.getLastLoginWorkStation().getID() != ws.getID())) {
							throw new SysUserAlreadyLoggedInException(
									newWorkstation == null ? null : newWorkstation.getCode());
						}

						// On the same workstation a second login is accepted only as a reconnect
						// whose session matches user, workstation, IP address and client port.
						if (sysUserProfile.getLastLoginWorkStation() != null && ws != null &&
								sysUserProfile.getLastLoginWorkStation().getID() == ws.getID()) {
							boolean reconnect = false;

							for (Session session : serverSessionMgr.getAllSessions()) {
								if (session.getWorkstation() == null)
									continue;

								if (session.getSysUserProfile().getID() == sysUserProfile.getID() &&
										session.getWorkstation().getID() == ws.getID() &&
										session.getIPAddress().equals(ipAddress) &&
										session.getPortClient() == portClient) {
									if (isReconnect) {
										logger.info(
												"Session reconnect. Session already exists for system user/workstation "
														+ session);
										reconnect = true;
										break;
									}
								}
							}

							if (!reconnect)
								throw new SysUserAlreadyLoggedInException(
										newWorkstation == null ? null : newWorkstation.getCode());
						}
					}
				}
			}

			// if flag "checkChangePassword" = true => check if the user should be
			// forced to change his/her password
			if (!isAbsAdmUser && checkChangePassword)
				sessionManagement.doChecksForPasswordChange(sysUserProfile, firstPlant);

			sysUserProfile.setSingleTaskSysUser(sysUserProfile.getUserGroup().isSingleTask());

			sysUserProfile.setLastLoginWorkStation(ws);

			return sysUserProfile;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, " ");
			return null;
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public UserSession createSystemUserSession(SysUserProfile sysUserProfile, Workstation ws, String ipAddress,
			int portClient, boolean isReconnect)
			throws ServerArchipelException {

		SessionManagementService sessionManagement = Main.getBean(SessionManagementService.class);

		// An existing session for the same user and connection is reused before any peak counting
		// or login bookkeeping happens.
		UserSession existingSession = sessionManagement.getExistingSession(sysUserProfile.getName(),
				ipAddress, portClient, isReconnect, sysUserProfile, ws);

		if (existingSession != null) {
			return existingSession;
		}

		Session session = null;

		boolean isAbsAdmUser = sysUserProfile != null && sysUserProfile.getName().equals("ABSADM");

		try {
			// Check and maintain peak number of sessions
			if (!isAbsAdmUser) {
				// Only regular users count toward the peak user total; the admin user is instead
				// checked for an existing connection.
				sessionManagement.updateTotalPeakUsers();
			} else {
				sessionManagement.chekifABSADMisAlreadyConnected(sysUserProfile);
			}

			// Save login info in SystemUser
			this.updateLastLoginInfo(sysUserProfile, ws);

			long sessionID = serverSessionMgr.generateSessionID();
			session = sessionManagement.createSession(ipAddress, portClient, sysUserProfile, ws, sessionID);

			if (serverSessionMgr.getServerLogLevel() == 1)
				ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED IN--> ");

			serverMgr.addUser(sysUserProfile.getName(), sessionID, session.getSessionUUID(),
					sysUserProfile.isSingleTaskSysUser(), sessionManagement.getStationName(null, null, ws, false));

			session.setWorkstation(ws);
			sessionManagement.updateWorkstationTimezone(session);

			if (!isAbsAdmUser) {
				sessionManagement.checkLogin(sysUserProfile, false);
			}

			// The proxy is used so the transactional annotations on the called method apply, which
			// a plain this-call would bypass.
			if (session.getWorkstation() != null)
				runThroughProxy(this).unblockOtherUsedObjects(session.getWorkstationID());

			return session.toUserSession();
		} catch (Exception ex) {
			// A partly created session is removed and logged out so a failed setup does not leave
			// a registered session behind.
			if (session != null)
				runThroughProxy(this).clearSession(session);

			ExceptionHandlerServer.handle(ex, " ");
			return null;
		}
	}

	@Override
	public SysUserProfile doLogin(final String userName, String password, boolean isLoginTypeABS)
			throws ServerArchipelException {

		try {
			if (isLoginTypeABS) {
				// ABS-type logins deliver the password encrypted and it is decrypted before
				// lookup; other login types pass it through unchanged.
				password = ABSCripto.decryptPassword(password);
			}

		} catch (GeneralSecurityException | UnsupportedEncodingException e) {
			throw new ServerArchipelException(e.getMessage(), e);
		}
		return pdSYSUser.findSysUser(userName, password, isLoginTypeABS);
	}

	@Override
	public void clearSession(Session session) {
		this.serverSessionMgr.getAllSessions().remove(session);
		this.serverSessionMgr.logout(session, true);
	}

	@Override
	public BusinessUnit getFirstBusinessUnitOfPlant(PlantProcess plantprocess) throws ServerArchipelException {
		return pdBusinessUnit.getFirstBusinessUnitOfPlant(plantprocess.getPlant().getID());
	}

	@Override
	public boolean existsPLCConfigForWorkstation(long workstationID) throws ServerArchipelException {
		return pdWorkstationPLCConfig.existsPLCConfigForWorkstation(workstationID);
	}

	@Override
	public ApplicationServer getRegisteredServer(String hostName, int serverPort) throws ServerArchipelException {
		// Host names are stored and looked up in upper case.
		return pdApplicationServer.getRegisteredServer(hostName.toUpperCase(), serverPort);
	}

	@Override
	public void updateLastLoginInfo(SysUserProfile sysUserProfile, Workstation ws) throws ServerArchipelException {
		Timestamp lastLoginTimestamp = Timestamp.valueOf(LocalDateTime.now());
		sysUserProfile.setLastLoginTimeStamp(lastLoginTimestamp);
		if (ws != null)
			sysUserProfile.setLastLoginWorkStation(ws);
		sysUserProfile.setLastLoginAppServer(new ApplicationServer(appServerConfig.getApplicationServer().getID()));
		// The logged-in counter is a byte and is incremented per session, which together with the
		// multiple-login check marks the user as logged in.
		sysUserProfile.setLoggedIn((byte) (sysUserProfile.getLoggedIn() + 1));
		sysUserProfile.setIncorrectLoginsSincePwChange((short) 0);
		this.authenticationMgr.clearInvalidLoginCounter(sysUserProfile.getID());

		// The previous updater and timestamp are captured before genericUpdate so the follow-up
		// update can use the values the row had before this change.
		long updatedBySystemUserID = sysUserProfile.getUpdatedBySystemUserID();
		Timestamp previousTimestamp = sysUserProfile.getTimestamp();

		this.genericUpdate(sysUserProfile);
		pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
	}

	@Override
	@AbsTransactional
	public Language getLanguageFromHiddenTable(String databaseSettingsServerLanCode) throws ServerArchipelException {
		return pdApplicationServer.getLanguageFromHiddenTable(databaseSettingsServerLanCode);
	}

	@Override
	@AbsTransactional
	public SysUserProfile getFirstSysUserID() throws ServerArchipelException {
		return pdApplicationServer.getFirstSysUserID();
	}

	@Override
	public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() {
		return this.applicationAccessService.getDBConsistencyCheck();
	}

	@Override
	public BusinessUnit getFirstBusinessUnitForSystemUser(long sysUserProfileID)
			throws ServerArchipelException {
		return pdBusinessUnitPerUserGroup.getFirstBusinessUnitForSystemUser(sysUserProfileID);
	}

	@Override
	public SystemUserSettingsDTO getSettingsPreferencesForUser() throws ServerArchipelException {
		return applicationAccessService.getSettingsPreferencesForUser();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveSettingsPreferencesForUser(SystemUserSettingsDTO susDTO) throws ServerArchipelException {
		applicationAccessService.saveSettingsPreferencesForUser(susDTO);
	}

	@Override
	public SystemUserWebGridSettings getSavedSystemUserGridSettings(String component)
			throws ServerArchipelException {

		SystemUserWebGridSettings existingSystemUserGridSettings = pdSystemUserWebGridSettings
				.findGridSettingsBySystemUserAndPage(
						getSession().getSysUserProfile().getID(), component);
		// When the user has no grid settings for this component yet, a copy of the defaults is
		// inserted and then read back.
		if (existingSystemUserGridSettings == null) {
			pdSystemUserWebGridSettings.insertGridSettingsFromDefaultForSysUser(
					getSession().getSysUserProfile().getID(), component);

			existingSystemUserGridSettings = pdSystemUserWebGridSettings
					.findGridSettingsBySystemUserAndPage(
							getSession().getSysUserProfile().getID(), component);
		}
		return existingSystemUserGridSettings;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings)
			throws ServerArchipelException {
		applicationAccessService.saveSystemUserWebGridSettings(systemUserGridSettings);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void saveForAllSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings)
			throws ServerArchipelException {
		applicationAccessService.saveForAllSystemUserWebGridSettings(systemUserGridSettings);
	}


	@AbsTransactional(doCommit = true)
	public long storeFileLicenseIntoDatabase(String compressedLicense, String licenseFilename, String remark)
			throws ServerArchipelException {

		return applicationAccessService.storeFileLicenseIntoDatabase(compressedLicense, licenseFilename, remark, true);
	}

	@Override
	public LicenseInfo getLatestLicense() throws ServerArchipelException {
		return applicationAccessService.getLatestLicense();
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long storeLicenseInfoEventIfNeeded(LicenseInfo licenseInfo) throws ServerArchipelException {
		return applicationAccessService.storeLicenseInfoEventIfNeeded(licenseInfo);
	}

	@Override
	public boolean isNewLicenseAvailableForApplicationServer() throws ServerArchipelException {
		// Compare the LicenseInfo.ID for the latest license event in this server with
		// the latest license on the other application servers
		LicenseInfo latestLatestLicenseOnOtherApplicationServers = this.applicationAccessService
				.getLatestLicenseOnOtherApplicationServers();

		if (latestLatestLicenseOnOtherApplicationServers == null)
			return false;

		DTOLicenseInfoEvent latestLicInfoKey = this.serverMgr.getLatestLicInfoKey();

		// A new license is reported when this server's latest license event refers to a different
		// license ID than the latest one on the other servers.
		return latestLicInfoKey.getLicenseInfoID() != latestLatestLicenseOnOtherApplicationServers.getID();
	}

	@Override
	public LicenseInfo getLatestLicenseOnOtherApplicationServers()
			throws ServerArchipelException {
		return applicationAccessService.getLatestLicenseOnOtherApplicationServers();
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void storeClientInfoWorkstation(long wsID, String osSystem, long maxMemory, int osArchitecture)
			throws ServerArchipelException {
		this.pdWorkstation.storeClientInfoWorkstation(wsID, osSystem, maxMemory, osArchitecture);
	}

	@Override
	public Language getLanguageForCode(String code) throws ServerArchipelException {
		return pdLanguage.getLanguageForCode(code);
	}

	@Override
	public Language getLanguageForId(long languageID) throws ServerArchipelException {
		Language language = new Language(languageID);
		pdLanguage.loadInfo(language);

		return language;
	}

	@Override
	public long getLicenseCheckInterval() throws ServerArchipelException {

		return Long.parseLong(getGlobalSettingsValue("LICENSECHECKINTERVAL").toString());
	}

	@Override
	public boolean isNewLicenseAffectingPlant(long plantID, boolean isSwitchboardOpen) throws ServerArchipelException {
		long serverLicenseID = serverMgr.getLatestLicInfoKey().getLicenseInfoID();

		long clientLicenseID = ServerSessionMgr.getCurrentSession().getDtoLicenseInfoEvent().getLicenseInfoID();

		// Equal server and client license IDs mean nothing changed; otherwise the new license
		// matters if it affects this plant or the switchboard is open.
		return serverLicenseID != clientLicenseID &&
				(pdLicenseInfoAdjustment.isPlantAffectedByNewLicense(serverLicenseID, clientLicenseID, plantID) ||
				isSwitchboardOpen);
	}

}
