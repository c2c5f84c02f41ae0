/*
 * Looks up the current session and, for a real user, reads ACTIVE and LOCKEDOUT from SYSTEMUSER in
 * the current transaction; a failed read or a forbidden state becomes an ABSSecurityException.
 */
package obvatia.dal;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.exceptions.ABSSecurityException;

import org.aspectj.lang.Signature;
import org.springframework.stereotype.Component;

/**
 * Checked by AbsTransactionAspect before a transaction commits: the user of the session must
 * still be allowed to change data (an active user that is not locked out, as SYSTEMUSER holds it). Server sessions
 * (system user 0) always are.
 */
@Component
public class CommitValidator {

    public void checkUserAccessRightsOnCurrentDialog(Object target, Signature signature, Object[] args) throws ABSSecurityException {
        Session session = ServerSessionMgr.getCurrentSession();
        // No session, no profile, or a profile ID of 0 or less skips the check entirely.
        if (session == null || session.getSysUserProfile() == null || session.getSysUserProfile().getID() <= 0) {
            return;
        }
        // the session's profile comes from the users' cache, which holds no state: read it from SYSTEMUSER
        java.util.List<Object[]> state;
        try {
            state = DbUtils.queryRows("select ACTIVE, LOCKEDOUT from SYSTEMUSER where SYSTEMUSER_ID = ?", session.getSysUserProfile().getID());
        } catch (obvatia.exceptions.ServerArchipelException e) {
            // A failed read also fails the check instead of letting it pass.
            throw new ABSSecurityException(e.getMessage());
        }
        // Passes only when the row exists, ACTIVE is "Y" and LOCKEDOUT is not "Y"; e.g. ACTIVE "Y"
        // with LOCKEDOUT null passes, ACTIVE "N" or a missing row fails.
        if (state.isEmpty() || !"Y".equals(state.get(0)[0]) || "Y".equals(state.get(0)[1])) {
            throw new ABSSecurityException("User " + session.getSysUserProfile().getName() + " may not change data ("
                    + signature.getDeclaringType().getSimpleName() + "." + signature.getName() + ").");
        }
    }
}
