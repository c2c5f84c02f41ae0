/*
 * A Spring service that writes a sorting definition DTO to the database through DbUtils. It always
 * sets the customer's SORTCUSTOMER column, and then sets SORTADDRESS on the given department when
 * there is one.
 */
package obvatia.bl.customer;

import obvatia.dal.DbUtils;
import obvatia.dto.customer.DTOCustomerSortingDefinitionInfo;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/** Stores a customer's sorting definition: its sort customer code and, for a department, that department's sort address. */
@Service
public class CustomerSortingDefinitionProcessing {

    public void storeCustomerInfoForSortingDefinition(DTOCustomerSortingDefinitionInfo info) throws ServerArchipelException {
        DbUtils.update("update CUSTOMER set SORTCUSTOMER = ? where CUSTOMER_ID = ?", info.getSortCustomer(), info.getCustomerID());
        // A department id of 0 or less skips the second update. Because the where clause also
        // requires the customer id, a department of another customer is left unchanged.
        if (info.getDepartmentID() > 0) {
            DbUtils.update("update DEPARTMENT set SORTADDRESS = ? where DEPARTMENT_ID = ? and CUSTOMER_ID = ?", info.getSortAddress(),
                    info.getDepartmentID(), info.getCustomerID());
        }
    }
}
