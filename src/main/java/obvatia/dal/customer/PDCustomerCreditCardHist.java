/*
 * Answers whether a customer has any card history, and it only reads and keeps no state.
 */
package obvatia.dal.customer;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The history of the credit cards of the customers (table CUSTOMERCREDITCARDHIST). */
@Repository
public class PDCustomerCreditCardHist {

    /**
     * Any returned row, whatever the count, makes the result true.
     */
    public boolean hasCreditCardHistory(long customerID) throws ServerArchipelException {
        return !DbUtils.queryRows("select 1 from CUSTOMERCREDITCARDHIST where CUSTOMER_ID = ?", customerID).isEmpty();
    }
}
