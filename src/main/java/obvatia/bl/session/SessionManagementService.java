/*
 * Works on the session list held by ServerSessionMgr. The validate methods turn login codes into
 * IDs and report any unknown code with ERR_INVALID_PLANT. findSession and getExistingSession look
 * for a live session to reuse, and the create methods build sessions of workstations, mobile apps
 * and the Firebase service. The BU methods then fill in the business unit. checkLogin, the
 * administrator check and the password checks throw to stop a login.
 */
package obvatia.bl.session;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.FirebaseInfoDTO;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.LicenseException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.WebServicesException;
import obvatia.server.DatabaseSettingsCache;

/**
 * The login logic behind the sessions: it validates the plant, business unit and mobile device a
 * login names, finds a session that can be used again, creates the sessions of workstations, mobile
 * apps and the Firebase service, fills their business unit and language, and checks the licensed
 * number of users and the password rules.
 */
@Service
public class SessionManagementService {

    /** The mobileClient of the sessions of the Firebase messaging service. */
    private static final String FIREBASE_CLIENT = "FIREBASE";
    /** Error code of a plant, business unit or mobile device that a mobile login names and that does not exist. */
    private static final String ERR_INVALID_PLANT = "ERR_LOGIN_002";

    private final ServerSessionMgr serverSessionMgr;
    private final HelperService helperService;
    private final DatabaseSettingsCache databaseSettingsCache;

    public SessionManagementService(@Lazy ServerSessionMgr serverSessionMgr, HelperService helperService,
            @Lazy DatabaseSettingsCache databaseSettingsCache) {
        this.serverSessionMgr = serverSessionMgr;
        this.helperService = helperService;
        this.databaseSettingsCache = databaseSettingsCache;
    }

    public long validateBusinessUnit(String buCode) throws ServerArchipelException {
        try {
            return HelperService.getIDByCode("BUSINESSUNIT", "CODE", "BUSINESSUNIT_ID", buCode);
        } catch (ExhaustedResultSetException ex) {
            // An unknown business unit code is reported with the same error code as an unknown
            // plant or device.
            throw new WebServicesException(ERR_INVALID_PLANT, ex);
        }
    }

    /** The plant of the login: by its code, else the plant of the business unit. */
    public long validatePlant(DTOMobileDeviceInfo mobileDeviceInfo) throws ServerArchipelException {
        try {
            // A null or empty plant code falls through to the business unit code.
            if (mobileDeviceInfo.getPlantCode() != null && !mobileDeviceInfo.getPlantCode().isEmpty()) {
                return HelperService.getIDByCode("PLANT", "CODE", "PLANT_ID", mobileDeviceInfo.getPlantCode());
            }
            return HelperService.getIDByCode("BUSINESSUNIT", "CODE", "PLANT_ID", mobileDeviceInfo.getBuCode());
        } catch (ExhaustedResultSetException ex) {
            throw new WebServicesException(ERR_INVALID_PLANT, ex);
        }
    }

    /** The mobile device of the login, which must belong to the plant. */
    public MobileDevice validateMobileDevice(DTOMobileDeviceInfo mobileDeviceInfo, long plantId) throws ServerArchipelException {
        try {
            // The plant ID is an extra criterion, so a device code that exists only at another
            // plant fails as unknown.
            long id = HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "CODE", mobileDeviceInfo.getMobileDeviceCode(),
                "PLANT_ID", plantId);
            // Built in memory with only the ID, code and plant ID; nothing else is loaded.
            MobileDevice mobileDevice = new MobileDevice(id);
            mobileDevice.setCode(mobileDeviceInfo.getMobileDeviceCode());
            mobileDevice.setPlant(new Plant(plantId));
            return mobileDevice;
        } catch (ExhaustedResultSetException ex) {
            throw new WebServicesException(ERR_INVALID_PLANT, ex);
        }
    }

    private static String getMobileClient(DTOMobileDeviceInfo mobileDeviceInfo, MobileDevice mobileDevice) {
        // The key that findSession matches. Example: app A1 and device D7 give "A1/D7"; without a
        // device the key is "A1/".
        return mobileDeviceInfo.getAppCode() + "/" + (mobileDevice != null ? mobileDevice.getCode() : "");
    }

    /** A live session of the user opened from the same mobile client (null if none). */
    private UserSession findSession(SysUserProfile sysUserProfile, String mobileClient) {
        synchronized (serverSessionMgr.getAllSessions()) {
            for (Session session : serverSessionMgr.getAllSessions()) {
                // Sessions whose mobileClient is null never match, so workstation sessions are not
                // reused for mobile or Firebase logins.
                if (!session.isLogout() && session.getSysUserProfile() != null
                        && session.getSysUserProfile().getID() == sysUserProfile.getID() && mobileClient.equals(session.getMobileClient())) {
                    // Returns a new UserSession built from the live session.
                    return session.toUserSession();
                }
            }
        }
        return null;
    }

    public UserSession getExistingMobileSession(DTOMobileDeviceInfo mobileDeviceInfo, SysUserProfile sysUserProfile,
            MobileDevice mobileDevice) {
        return findSession(sysUserProfile, getMobileClient(mobileDeviceInfo, mobileDevice));
    }

    public UserSession getExistingFirebaseSession(FirebaseInfoDTO firebaseInfoDTO, SysUserProfile sysUserProfile) {
        return findSession(sysUserProfile, FIREBASE_CLIENT);
    }

    /**
     * The session of the user at the workstation from the same address and client port, when the
     * client reconnects; null otherwise, so that a new session is made.
     */
    public UserSession getExistingSession(String userName, String ipAddress, int portClient, boolean isReconnect,
            SysUserProfile sysUserProfile, Workstation ws) {
        // Without a reconnect, a new session is always made.
        if (!isReconnect) {
            return null;
        }
        synchronized (serverSessionMgr.getAllSessions()) {
            for (Session session : serverSessionMgr.getAllSessions()) {
                // Matches on the user name rather than the ID. A null ws accepts any workstation.
                // Mobile and Firebase sessions are excluded because their mobileClient is set.
                if (!session.isLogout() && session.getSysUserProfile() != null && userName.equals(session.getSysUserProfile().getName())
                        && session.getMobileClient() == null && ipAddress.equals(session.getIPAddress())
                        && session.getPortClient() == portClient && (ws == null || session.getWorkstationID() == ws.getID())) {
                    return session.toUserSession();
                }
            }
        }
        return null;
    }

    /** Stores the number of sessions of single-task and full users, of which the peak is kept. */
    public void updateTotalPeakUsers() throws ServerArchipelException {
        // The single and full counts are read by two separate calls and stored together.
        Main.getBean(ApplicationAccessMgr.class).storeUsers(serverSessionMgr.getConnectionsSingleCount(),
            serverSessionMgr.getConnectionsFullCount());
    }

    public Session createMobileSession(DTOMobileDeviceInfo mobileDeviceInfo, SysUserProfile sysUserProfile, MobileDevice mobileDevice,
            long sessionID) {
        // The app code takes the place of the address, and the port is 0. Without a workstation
        // there is no business unit and the plant department is -1.
        Session session = new Session(sessionID, mobileDeviceInfo.getAppCode(), 0, sysUserProfile, null);
        // Setting the client key here is what lets getExistingMobileSession find this session
        // later.
        session.setMobileClient(getMobileClient(mobileDeviceInfo, mobileDevice));
        session.updateCurrentLanguage(sysUserProfile.getLanguage());
        return session;
    }

    public Session createFirebaseSession(FirebaseInfoDTO firebaseInfoDTO, SysUserProfile sysUserProfile, long sessionID) {
        // FIREBASE_CLIENT is both the address and the client key that getExistingFirebaseSession
        // matches.
        Session session = new Session(sessionID, FIREBASE_CLIENT, 0, sysUserProfile, null);
        session.setMobileClient(FIREBASE_CLIENT);
        session.updateCurrentLanguage(sysUserProfile.getLanguage());
        return session;
    }

    /** A workstation session, registered with the sessions of the server. */
    public Session createSession(String ipAddress, int portClient, SysUserProfile sysUserProfile, Workstation ws, long sessionID) {
        Session session = new Session(sessionID, ipAddress, portClient, sysUserProfile, ws);
        session.updateCurrentLanguage(sysUserProfile.getLanguage());
        // Unlike the mobile and Firebase create methods, this one adds the session to the server's
        // list, so it counts at once in the connection counts and the lookups.
        serverSessionMgr.getAllSessions().add(session);
        return session;
    }

    /**
     * The business unit of a mobile session: the one given by ID or code, else the first of the
     * plant of the login.
     */
    public void setBuAndPlantData(DTOMobileDeviceInfo mobileDeviceInfo, Session session, long plantId, MobileDevice mobileDevice,
            long businessUnitID) throws ServerArchipelException {
        long buID = businessUnitID;
        // An explicit positive ID wins. Otherwise a non-empty code is validated, and an unknown
        // code throws.
        if (buID <= 0 && mobileDeviceInfo.getBuCode() != null && !mobileDeviceInfo.getBuCode().isEmpty()) {
            buID = validateBusinessUnit(mobileDeviceInfo.getBuCode());
        }
        if (buID <= 0) {
            // Example: no ID and no code for plant 2 gives the first business unit of plant 2.
            buID = helperService.getFirstID("BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", plantId);
        }
        // When no unit is found, the session keeps the business unit it had.
        if (buID > 0) {
            session.updateBusinessUnit(helperService.genericLoad(buID, BusinessUnit.class));
        }
    }

    /** The business unit of a service session: the first one the user's group may work for. */
    public void setBuAndPlantDataForSession(Session session) throws ServerArchipelException {
        // The user profile and its user group must be non-null. When no unit is found, the session
        // keeps its business unit.
        long buID = helperService.getFirstID("BUSINESSUNITSPERUSERGROUP", "BUSINESSUNIT_ID", "USERGROUP_ID",
            session.getSysUserProfile().getUserGroup().getID());
        if (buID > 0) {
            session.updateBusinessUnit(helperService.genericLoad(buID, BusinessUnit.class));
        }
    }

    /** The name under which the server window lists the user: the mobile app and device, or the workstation. */
    public String getStationName(DTOMobileDeviceInfo mobileDeviceInfo, MobileDevice mobileDevice, Workstation ws, boolean isMobile) {
        if (isMobile) {
            // Example: app A1 with device D7 gives "A1 D7"; without a device it gives "A1".
            return mobileDeviceInfo.getAppCode() + (mobileDevice != null ? " " + mobileDevice.getCode() : "");
        }
        return ws == null ? "" : ws.getCode();
    }

    /** The administrator may have one session only. */
    public void chekifABSADMisAlreadyConnected(SysUserProfile sysUserProfile) throws ServerArchipelException {
        synchronized (serverSessionMgr.getAllSessions()) {
            for (Session session : serverSessionMgr.getAllSessions()) {
                if (!session.isLogout() && session.getSysUserProfile() != null
                        && session.getSysUserProfile().getID() == sysUserProfile.getID()) {
                    // Throws on the first live session with the same user ID and passes its
                    // workstation code, which is null for a session without a workstation.
                    throw new SysUserAlreadyLoggedInException(session.getWorkstationCode());
                }
            }
        }
    }

    /**
     * The sessions of single-task and of full users may not outnumber the users of the licence;
     * the new session counts already.
     */
    public void checkLogin(SysUserProfile sysUserProfile, boolean isMobile) throws ServerArchipelException {
        ServerMgr serverMgr = Main.getBean(ServerMgr.class);
        if (sysUserProfile.isSingleTaskSysUser()) {
            // A strict greater-than: with a licence of 5 users, a count of 5 passes and a count of
            // 6 fails.
            if (serverSessionMgr.getConnectionsSingleCount() > serverMgr.getMaxConnectionsSingle()) {
                throw new LicenseException("The licence allows " + serverMgr.getMaxConnectionsSingle() + " single-task users");
            }
        } else if (serverSessionMgr.getConnectionsFullCount() > serverMgr.getMaxConnectionsFull()) {
            throw new LicenseException("The licence allows " + serverMgr.getMaxConnectionsFull() + " full users");
        }
    }

    /** A workstation without its own time zone works in the time zone of its plant, else of the database. */
    public void updateWorkstationTimezone(Session session) {
        Workstation ws = session.getWorkstation();
        // A workstation that has its own time zone keeps it.
        if (ws == null || ws.getTimezone() != null) {
            return;
        }
        Plant plant = ws.getBusinessUnit() == null ? null : ws.getBusinessUnit().getPlant();
        String timezone = plant == null ? null : plant.getTimezone();
        // The time zone is written into the session's own Workstation object. The fallback is
        // entry 1 of the database settings list.
        ws.setTimezone(timezone != null ? timezone : databaseSettingsCache.getDatabaseSettingsLocaleAndTimezone().get(1));
    }

    /** The user must change the password when told to at the next login, or when it is required but empty. */
    public void checkIfUserShouldBeForecedToChangeItsPassword(SysUserProfile sysUserProfile) throws ServerArchipelException {
        if (sysUserProfile.isChangePasswordNexLogin() || sysUserProfile.getUserGroup().isPasswordRequired()) {
            // Code 1 is the same code doChecksForPasswordChange uses for a forced change.
            throw new ChangePasswordException(1, "The password of " + sysUserProfile.getName() + " must be changed");
        }
    }

    /** As checkIfUserShouldBeForecedToChangeItsPassword, and the password expires after the user's number of days. */
    public void doChecksForPasswordChange(SysUserProfile sysUserProfile, Plant plant) throws ServerArchipelException {
        if (sysUserProfile.isChangePasswordNexLogin()) {
            throw new ChangePasswordException(1, "The password of " + sysUserProfile.getName() + " must be changed");
        }
        Timestamp changed = sysUserProfile.getPasswordChangeTimeStamp();
        // The password expires once its change time plus the days in milliseconds lies before now.
        // Example: with 30 days, a password changed at time t expires once now is after t +
        // 2,592,000,000. A limit of 0 or below, or no change timestamp, means it never expires.
        if (sysUserProfile.getPasswordExpires() > 0 && changed != null
                && changed.getTime() + TimeUnit.DAYS.toMillis(sysUserProfile.getPasswordExpires()) < System.currentTimeMillis()) {
            // Code 2 tells an expired password apart from a forced change, which uses code 1.
            throw new ChangePasswordException(2, "The password of " + sysUserProfile.getName() + " has expired");
        }
    }
}
