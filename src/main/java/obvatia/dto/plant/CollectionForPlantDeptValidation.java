/*
 * Groups three IDs, for customer, activity and processing business unit, into one serializable
 * value with a no-argument constructor and plain getters and setters. It defines no equals or
 * hashCode, so two instances holding the same IDs are equal only when they are the same object.
 */
package obvatia.dto.plant;

import java.io.Serializable;

/** The keys (customer, activity, processing business unit) of a plant department configuration. */
public class CollectionForPlantDeptValidation implements Serializable {

    /**
     * Version number for Java serialization; streams written with another value are rejected on
     * reading.
     */
    private static final long serialVersionUID = 1L;

    private long customerID;
    private long activityID;
    private long processingBuID;

    public CollectionForPlantDeptValidation() {
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getActivityID() {
        return activityID;
    }

    public void setActivityID(long activityID) {
        this.activityID = activityID;
    }

    public long getProcessingBuID() {
        return processingBuID;
    }

    public void setProcessingBuID(long processingBuID) {
        this.processingBuID = processingBuID;
    }
}
