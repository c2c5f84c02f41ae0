/*
 * Decides whether a loaded system user may log in and, if not, which AuthErrorCode name explains
 * why, logging the reason.
 */
package obvatia.spring.security;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecurityUtils {

    private static final Logger log = LogManager.getLogger();
    
    private SecurityUtils() {
    }
    
    public static boolean validateSysUserProfile(SysUserProfile sysUser, String userName) {
        return getAuthErrorMessage(sysUser, userName) == null;
    }
    
    /**
     * Checks run in a fixed order and the first match wins: a missing user gives
     * WRONG_CREDENTIALS, then inactive, then locked out. For example, a user who is both inactive
     * and locked reports USER_INACTIVE. Null means login is allowed.
     */
    public static String getAuthErrorMessage(SysUserProfile sysUser, String userName) {
        if (sysUser == null) {
            log.error("{} cannot login because it does not exist", userName);
            return AuthErrorCode.WRONG_CREDENTIALS.name();
        }

        if (isUserInactive(sysUser)) {
            log.error("{} cannot login because is inactive", sysUser.getName());
            return AuthErrorCode.USER_INACTIVE.name();
        }

        if (sysUser.isLockedOut()) {
            log.error("{} cannot login because is locked out", sysUser.getName());
            return AuthErrorCode.USER_LOCKED.name();
        }
        
        return null;
    }

    private static boolean isUserInactive(SysUserProfile sysUser) {
        // A user counts as inactive when the flag is off, when today compares below the
        // active-from date, or when today compares above the inactive date. Both comparisons pass
        // today as a java.sql.Date first.
        return !sysUser.isActive()
                || ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()), sysUser.getDateActive()) < 0
                || ABSDateUtils.compareSQLDates(Date.valueOf(LocalDate.now()), sysUser.getDateInactive()) > 0;
    }
}
