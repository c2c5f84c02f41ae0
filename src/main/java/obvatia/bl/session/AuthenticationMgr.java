/*
 * Both login paths run inside a nested session started from the server session and always end it
 * in finally, so a failed login leaves no nested session open. Logout and session lookups go
 * straight to ServerSessionMgr by session UUID. The failed-login counts live only in this bean's
 * memory, are not persisted here, and start empty when the bean is created.
 */
package obvatia.bl.session;

import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Logs users in and out for the REST APIs and the mobile assistants (through the application
 * access manager and the server's sessions), and counts the failed logins of each system user
 * since its last successful one.
 */
@Service
public class AuthenticationMgr {

    @Autowired
    private ServerSessionMgr serverSessionMgr;
    @Autowired
    @Lazy
    private ApplicationAccessMgr applicationAccessMgr;

    /**
     * A ConcurrentHashMap lets concurrent logins update the counts at the same time, and merge
     * keeps each increment atomic for its key.
     */
    private final Map<Long, Integer> invalidLogins = new ConcurrentHashMap<>();

    /** The logins of mobile requests run in the server's session: the request has none of its own yet. */
    public UserSession loginMobileUser(DTOMobileDeviceInfo mobileDeviceInfo) throws Exception {
        // The nested session is started before the try, so a failure to start it skips
        // endNestedSession; once it has started, finally always ends it.
        ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
        try {
            return applicationAccessMgr.loginMobileUser(mobileDeviceInfo);
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    /** Logs a web or mobile user in at the workstation with the code, with the plain password. */
    public UserSession loginWebMobileUser2(String userName, String password, String workstationCode) throws ServerArchipelException {
        ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
        try {
            // The argument order differs from this method's: ApplicationAccessMgr takes
            // workstationCode first.
            return applicationAccessMgr.loginWebMobileUser(workstationCode, userName, password);
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    public void logout(String sessionUUID) {
        serverSessionMgr.logout(sessionUUID);
    }

    /** Whether the session of the web or mobile user is no longer there or was logged out. */
    public boolean isLogoutWebMobileUser(UserSession userSession) {
        // A null userSession counts as logged out, as does a UUID the session manager no longer
        // knows.
        Session session = userSession == null ? null : serverSessionMgr.getSessionByUUID(userSession.getSessionUUID());
        return session == null || session.isLogout();
    }

    /** Opens a session of the user at the workstation for a web or mobile client. */
    public Session addSessionAndUserForWebMobile(String userName, SysUserProfile sysUserProfile, Workstation ws) throws ServerArchipelException {
        // Passes an empty string, 0 and false for the remaining session parameters; userName is
        // not used here, and the profile supplies the user.
        UserSession userSession = applicationAccessMgr.createSystemUserSession(sysUserProfile, ws, "", 0, false);
        return serverSessionMgr.getSessionByUUID(userSession.getSessionUUID());
    }

    /** Throws InvalidSysUserException when the name and password do not belong to a system user. */
    public void checkUserPassCombination(String userName, String password) throws ServerArchipelException {
        // The exception message includes the user name but not the password.
        if (applicationAccessMgr.getSysUserProfile(userName, password) == null) {
            throw new InvalidSysUserException("Invalid system user or password: " + userName);
        }
    }

    public SysUserProfile getSysUserDetailsForAuthentication(String userName) throws ServerArchipelException {
        return applicationAccessMgr.getSysUserDetailsForAuthentication(userName);
    }

    public void incrementInvalidLoginCounter(long sysUserID) {
        // merge starts an absent key at 1 and adds 1 otherwise, so three failures give 3.
        invalidLogins.merge(sysUserID, 1, Integer::sum);
    }

    public int getInvalidLoginCounter(long sysUserID) {
        // A user with no failures, or one whose count was just cleared, reads 0.
        return invalidLogins.getOrDefault(sysUserID, 0);
    }

    public void clearInvalidLoginCounter(long sysUserID) {
        // Removes the key rather than storing 0, so the map holds only users who have failures.
        invalidLogins.remove(sysUserID);
    }
}
