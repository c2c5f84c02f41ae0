/*
 * Tells whether a container bill per customer has charges, and shifts the dates of delivery
 * charges in CONTAINERCHARGE through DbUtils static query and update calls, each given its SQL
 * followed by one value per placeholder.
 */
package obvatia.dal.customer.containerbilling;

import java.sql.Date;
import java.util.List;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The charges of the containers at the customers (table CONTAINERCHARGE: CHARGETYPE 1 a delivery charge, 2 a return fee, on CREATEDDATE). */
@Repository
public class PDContainerCharge {

    public boolean existsContainerChargeForContainerBillPerCustomer(long containerBillPerCustomerID) throws ServerArchipelException {
        // Selects a constant for each matching row and only tests whether there are any; a single
        // charge referring to the bill returns true.
        return !DbUtils.queryRows("select 1 from CONTAINERCHARGE where CONTAINERBILLPERCUSTOMER_ID = ?", containerBillPerCustomerID).isEmpty();
    }

    /** Moves the delivery charges of the containers at the distribution point from the previous delivery date to the new date. */
    public void updateContainerDeliveryChargeCreatedDate(List<Long> containerIDs, Date deliveryDate, Date previousDeliveryDate, long distributionPointID)
            throws ServerArchipelException {
        // Runs one update per container. Only charges still on previousDeliveryDate at that
        // distribution point move, so repeating the call after a move changes nothing, and an
        // empty list does nothing.
        for (Long containerID : containerIDs) {
            DbUtils.update("update CONTAINERCHARGE set CREATEDDATE = ? where CONTAINER_ID = ? and CREATEDDATE = ? and DISTRIBUTIONPOINT_ID = ? and CHARGETYPE = 1",
                    deliveryDate, containerID, previousDeliveryDate, distributionPointID);
        }
    }
}
