/*
 * Reads the IDs of the turnover groups linked to one special charge of one customer, with both
 * keys matching, through a single DbUtils.queryLongs call that returns them in ascending ID order.
 */
package obvatia.dal.customer;

import java.util.List;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The turnover groups of the customer special charges (table CUSTOMERSPECIALCHARGETOGDEF). */
@Repository
public class PDCustomerSpecialChargeTogDef {

    /** The turnover group IDs of the customer's special charge. */
    public List loadAll(long customerID, long customerSpecialChargeID) throws ServerArchipelException {
        return DbUtils.queryLongs("select TURNOVERGROUP_ID from CUSTOMERSPECIALCHARGETOGDEF where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ? "
                + "order by TURNOVERGROUP_ID", customerID, customerSpecialChargeID);
    }
}
