/*
 * Models a distribution point: its number, description and active flag, plus nested delivery point
 * and department resources. It is a PersistentResource over DistributionPoint.
 */
package obvatia.rest.client.entities;

import obvatia.bl.customer.DistributionPoint;

public class DistributionPointResource extends PersistentResource<DistributionPoint> {
    private long distributionPointNumber;
    private String distributionPointDesc;
    /**
     * Nested resources are held by reference as given to the setters, so mutating a
     * DepartmentResource shared by several points shows in all of them.
     */
    private DeliveryPointResource deliveryPoint;
    /**
     * The customer is reached only through the department, via getDepartment().getCustomer(), and
     * either step may return null.
     */
    private DepartmentResource department;
    private boolean active;

    public long getDistributionPointNumber() {
        return distributionPointNumber;
    }

    public void setDistributionPointNumber(long distributionPointNumber) {
        this.distributionPointNumber = distributionPointNumber;
    }

    public String getDistributionPointDesc() {
        return distributionPointDesc;
    }

    public void setDistributionPointDesc(String distributionPointDesc) {
        this.distributionPointDesc = distributionPointDesc;
    }

    public DeliveryPointResource getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPointResource deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public DepartmentResource getDepartment() {
        return department;
    }

    public void setDepartment(DepartmentResource department) {
        this.department = department;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
