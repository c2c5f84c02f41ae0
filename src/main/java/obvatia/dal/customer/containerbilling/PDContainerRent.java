/*
 * Tells whether a container bill per customer has rent periods, and shifts the delivery dates of
 * rent periods in CONTAINERRENT through DbUtils static query and update calls, each given its SQL
 * followed by one value per placeholder.
 */
package obvatia.dal.customer.containerbilling;

import java.sql.Date;
import java.util.List;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The rent periods of the containers at the customers (table CONTAINERRENT: a row from the delivery of a container to a distribution point until its return, RETURNDATE null while it is on site). */
@Repository
public class PDContainerRent {

    public boolean existContainerRentForContainerBillPerCustomer(long containerBillPerCustomerID) throws ServerArchipelException {
        // Selects a constant for each matching row and only tests whether there are any; a single
        // rent period referring to the bill returns true.
        return !DbUtils.queryRows("select 1 from CONTAINERRENT where CONTAINERBILLPERCUSTOMER_ID = ?", containerBillPerCustomerID).isEmpty();
    }

    /** Moves the rent periods that the containers started at the distribution point on the previous delivery date to the new date. */
    public void updateContainerRentDeliveryDate(List<Long> containerIDs, Date deliveryDate, Date previousDeliveryDate, long distributionPointID)
            throws ServerArchipelException {
        // Runs one update per container. Only rows still on previousDeliveryDate at that
        // distribution point move, whatever their RETURNDATE, so repeating the call changes
        // nothing, and an empty list does nothing.
        for (Long containerID : containerIDs) {
            DbUtils.update("update CONTAINERRENT set DELIVERYDATE = ? where CONTAINER_ID = ? and DELIVERYDATE = ? and DISTRIBUTIONPOINT_ID = ?",
                    deliveryDate, containerID, previousDeliveryDate, distributionPointID);
        }
    }
}
