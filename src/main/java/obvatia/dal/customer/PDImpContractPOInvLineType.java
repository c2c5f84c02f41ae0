/*
 * Changes the STATUS of rows in the IMP_CONTRACTPOINVLINETYPE import table through DbUtils.update.
 * One method puts listed rows back to waiting with no error message; the other marks a single
 * waiting row as processed by a user.
 */
package obvatia.dal.customer;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The import table of the invoice line types of contract purchase orders (IMP_CONTRACTPOINVLINETYPE); a row waits with STATUS 0, is done with 1 and failed with 2. */
@Repository
public class PDImpContractPOInvLineType {

    /** Sets the rows (IDs separated by commas) back to waiting. */
    public void reprocessImp_ContractPOInvLineType(String ids) throws ServerArchipelException {
        // For example, "3,,9 " updates rows 3 and 9. A piece that is not a number throws
        // NumberFormatException, and the rows updated before it stay updated.
        for (String id : ids.split(",")) {
            if (!id.isBlank()) {
                DbUtils.update("update IMP_CONTRACTPOINVLINETYPE set STATUS = 0, ERRORMESSAGE = null where IMP_CONTRACTPOINVLINETYPE_ID = ?", Long.parseLong(id.trim()));
            }
        }
    }

    /** Marks the waiting row as processed by the user; the number of rows processed. */
    public int processDirectImp_ContractPOInvLnType(long id, long systemUserID) throws ServerArchipelException {
        // Only a row still at STATUS 0 matches, so a second call for the same ID, or a call for a
        // failed row, returns 0.
        return DbUtils.update("update IMP_CONTRACTPOINVLINETYPE set STATUS = 1, SYSTEMUSER_ID = ?, TIMESTAMP = ? where IMP_CONTRACTPOINVLINETYPE_ID = ? and STATUS = 0",
                systemUserID, Timestamp.valueOf(LocalDateTime.now()), id);
    }
}
