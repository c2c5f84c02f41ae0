/*
 * Keeps the customer rows of CONTRACTWEARERFUNCTION in step with the contract-level rows, which
 * have no customer. Wearer functions are matched by CODE, because the contract's and the
 * customer's wearer functions are different rows. The method either deletes or runs an update and
 * then an insert. Running the update first means it touches only rows that already existed, while
 * inserted rows take the contract rule directly.
 */
package obvatia.bl.contract;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * Links a customer's wearer functions to the compliancy of a contract: each wearer function of the customer whose code is one
 * of the contract's wearer functions gets the contract's compliancy rule for the customer. A customer that is no longer under
 * the contract (no contract customer) loses its links.
 */
@Service
public class ContractCompliancyWearerFunctionProcessing {

    public void updateCompliancyWearerFunction(long contractID, long customerID, ContractCustomer contractCustomer) throws ServerArchipelException {
        if (contractCustomer == null) {
            // Without a contract customer, every row of this contract and customer is removed and
            // nothing is added back.
            DbUtils.update("delete from CONTRACTWEARERFUNCTION where CONTRACT_ID = ? and CUSTOMER_ID = ?", contractID, customerID);
            return;
        }
        // When several contract-level rows share the code, the highest rule wins; coalesce keeps
        // the row's own rule when no contract-level row matches.
        DbUtils.update("update CONTRACTWEARERFUNCTION c set COMPLIANCYRULE = coalesce((select max(t.COMPLIANCYRULE) from CONTRACTWEARERFUNCTION t"
                + " join WEARERFUNCTION tw on tw.WEARERFUNCTION_ID = t.WEARERFUNCTION_ID join WEARERFUNCTION cw on cw.CODE = tw.CODE"
                + " where t.CONTRACT_ID = c.CONTRACT_ID and t.CUSTOMER_ID is null and cw.WEARERFUNCTION_ID = c.WEARERFUNCTION_ID), c.COMPLIANCYRULE)"
                + " where c.CONTRACT_ID = ? and c.CUSTOMER_ID = ?", contractID, customerID);
        // Example: a contract-level row with code K and rule 2, plus customer wearer function 77
        // with code K, adds a row for 77 with rule 2 unless one exists. Parameters bind as
        // customer, customer, contract, customer.
        DbUtils.update("insert into CONTRACTWEARERFUNCTION (CONTRACTWEARERFUNCTION_ID, CONTRACT_ID, CUSTOMER_ID, WEARERFUNCTION_ID, COMPLIANCYRULE, TIMESTAMP)"
                + " select SEQ_CONTRACTWEARERFUNCTION.NEXTVAL, t.CONTRACT_ID, ?, cw.WEARERFUNCTION_ID, t.COMPLIANCYRULE, current_timestamp"
                + " from CONTRACTWEARERFUNCTION t join WEARERFUNCTION tw on tw.WEARERFUNCTION_ID = t.WEARERFUNCTION_ID"
                + " join WEARERFUNCTION cw on cw.CODE = tw.CODE and cw.CUSTOMER_ID = ?"
                + " where t.CONTRACT_ID = ? and t.CUSTOMER_ID is null and not exists (select 1 from CONTRACTWEARERFUNCTION c"
                + " where c.CONTRACT_ID = t.CONTRACT_ID and c.CUSTOMER_ID = ? and c.WEARERFUNCTION_ID = cw.WEARERFUNCTION_ID)",
                customerID, customerID, contractID, customerID);
    }
}
