/*
 * Gives a lightweight, persistable reference to a distribution point: its number, description and
 * delivery point, a DepartmentLink for its department, and the full DistributionPoint it came
 * from. DistributionPoint.makeDistributionPointLink fills every field.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DistributionPointLink extends PersistentObject {

    /**
     * When filled by makeDistributionPointLink, this is the same object the distribution point
     * holds, not a copy.
     */
    private DeliveryPoint deliveryPoint;
    private DepartmentLink departmentLink;
    private String description;
    /**
     * Points at the source object, so its live state can differ from the number and description
     * copied into this link.
     */
    private DistributionPoint distributionPoint;
    private long distributionPointNumber;

    public DistributionPointLink() {
    }
    public DistributionPointLink(long id) {
        super(id);
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public DepartmentLink getDepartmentLink() {
        return departmentLink;
    }

    public void setDepartmentLink(DepartmentLink departmentLink) {
        this.departmentLink = departmentLink;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public long getDistributionPointNumber() {
        return distributionPointNumber;
    }

    public void setDistributionPointNumber(long distributionPointNumber) {
        this.distributionPointNumber = distributionPointNumber;
    }
}
