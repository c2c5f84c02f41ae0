/*
 * Pairs a distribution point ID with a description and an allocation flag in a serializable value.
 * Only the three-argument constructor sets the fields, and no setters exist, so the values cannot
 * change after construction.
 */
package obvatia.bl.customer;

import java.io.Serializable;

/** A distribution point of a customer with its allocation status, for the web portal. */
public class DepartmentStockForWeb implements Serializable {

    /**
     * Fixed at 1, so serialized forms keep counting as compatible even when the field set changes.
     */
    private static final long serialVersionUID = 1L;
    private long distributionPointID;
    private String description;
    private boolean allocated;


    /**
     * Leaves the fields at 0, null and false.
     */
    public DepartmentStockForWeb() {
    }

    public DepartmentStockForWeb(long distributionPointID, String description, boolean allocated) {
        this.distributionPointID = distributionPointID;
        this.description = description;
        this.allocated = allocated;
    }

    public long getDistributionPointID() {
        return distributionPointID;
    }

    public String getDescription() {
        return description;
    }

    public boolean isAllocated() {
        return allocated;
    }
}
