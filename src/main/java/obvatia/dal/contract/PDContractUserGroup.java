/*
 * Decides whether the current session's user may work with a contract product, by comparing the
 * user groups listed for its contract in CONTRACTUSERGROUP with the user's group in SYSTEMUSER; it
 * keeps no state.
 */
package obvatia.dal.contract;

import java.util.List;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The user groups that may handle a contract (table CONTRACTUSERGROUP: CONTRACT_ID, USERGROUP_ID). */
@Repository
public class PDContractUserGroup {

    /** Whether the current user is in a user group of the contract product's contract, or the contract has no user groups. */
    public boolean isQualifiedUser(long contractProductID) throws ServerArchipelException {
        List<Long> groups = DbUtils.queryLongs("select G.USERGROUP_ID from CONTRACTUSERGROUP G join CONTRACTPRODUCT CP on CP.CONTRACT_ID = G.CONTRACT_ID "
                + "where CP.CONTRACTPRODUCT_ID = ?", contractProductID);
        // A contract with no user groups is open to every user.
        if (groups.isEmpty()) {
            return true;
        }
        // With no session or profile, -1 is used as the user ID.
        long sysUserID = ServerSessionMgr.getCurrentSession() == null || ServerSessionMgr.getCurrentSession().getSysUserProfile() == null ? -1
                : ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
        for (Long group : groups) {
            // Runs one query per group and stops at the first match.
            if (!DbUtils.queryRows("select 1 from SYSTEMUSER where SYSTEMUSER_ID = ? and USERGROUP_ID = ?", sysUserID, group).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
