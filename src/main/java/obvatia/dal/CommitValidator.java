package obvatia.dal;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.exceptions.ABSSecurityException;

import org.aspectj.lang.Signature;
import org.springframework.stereotype.Component;

/**
 * Checked by AbsTransactionAspect before a transaction commits: the user of the session must
 * still be allowed to change data (an active user that is not locked out). Server sessions
 * (system user 0) always are.
 */
@Component
public class CommitValidator {

    public void checkUserAccessRightsOnCurrentDialog(Object target, Signature signature, Object[] args) throws ABSSecurityException {
        Session session = ServerSessionMgr.getCurrentSession();
        if (session == null || session.getSysUserProfile() == null || session.getSysUserProfile().getID() <= 0) {
            return;
        }
        if (!session.getSysUserProfile().isActive() || session.getSysUserProfile().isLockedOut()) {
            throw new ABSSecurityException("User " + session.getSysUserProfile().getName() + " may not change data ("
                    + signature.getDeclaringType().getSimpleName() + "." + signature.getName() + ").");
        }
    }
}
