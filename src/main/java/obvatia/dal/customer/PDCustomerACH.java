/*
 * Saves a customer's direct-debit account and routing numbers as an upsert. It first updates the
 * customer's row and inserts a new one only when no row changed. Both paths stamp the row with the
 * acting system user and the current time.
 */
package obvatia.dal.customer;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The bank (ACH) account of a customer for direct debits (table CUSTOMERACH, one row per customer). */
@Repository
public class PDCustomerACH {

    public void updateOrCreateCustomerACHDetails(long customerID, String accountNumber, String routingNumber) throws ServerArchipelException {
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        // The system user id falls back to 0 when there is no current session or when the session
        // has no system user profile.
        long sysUserID = ServerSessionMgr.getCurrentSession() == null || ServerSessionMgr.getCurrentSession().getSysUserProfile() == null ? 0
                : ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
        // A result of 0 from the update means the customer has no row yet, so only then does the
        // insert run with the same values.
        if (DbUtils.update("update CUSTOMERACH set ACCOUNTNUMBER = ?, ROUTINGNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?",
                accountNumber, routingNumber, sysUserID, now, customerID) == 0) {
            DbUtils.update("insert into CUSTOMERACH (CUSTOMER_ID, ACCOUNTNUMBER, ROUTINGNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
                    customerID, accountNumber, routingNumber, sysUserID, now);
        }
    }
}
