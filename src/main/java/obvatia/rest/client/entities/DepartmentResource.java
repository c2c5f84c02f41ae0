/*
 * Describes a department: its number and description, the owning customer as a nested
 * CustomerResource, and two flags. It is wrapped as a PersistentResource over Department.
 */
package obvatia.rest.client.entities;

import obvatia.bl.customer.Department;

public class DepartmentResource extends PersistentResource<Department> {
    private long departmentNumber;
    private String departmentDescription;
    private CustomerResource customer;
    /**
     * Both flags default to false, so a department built without calling the setters reads as
     * inactive and not allowed for soil weighing.
     */
    private boolean allowedForSoilWeighing, active;

    /**
     * Does nothing beyond default initialisation: customer and description start null, the number
     * starts at zero and both flags start false.
     */
    public DepartmentResource() {
    }

    public long getDepartmentNumber() {
        return departmentNumber;
    }

    public void setDepartmentNumber(long departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    public String getDepartmentDescription() {
        return departmentDescription;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public CustomerResource getCustomer() {
        return customer;
    }

    public void setCustomer(CustomerResource customer) {
        this.customer = customer;
    }

    public boolean isAllowedForSoilWeighing() {
        return allowedForSoilWeighing;
    }

    public void setAllowedForSoilWeighing(boolean allowedForSoilWeighing) {
        this.allowedForSoilWeighing = allowedForSoilWeighing;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
