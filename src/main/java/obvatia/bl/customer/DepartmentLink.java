/*
 * Gives a reduced, persistable view of a department: its ID, department number, description and an
 * optional customer link, as Department.makeDepartmentLink fills them in.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DepartmentLink extends PersistentObject {

    /**
     * Stays null when the department the link was made from had no customer.
     */
    private CustomerLink customerLink;
    private long departmentNumber;
    private String description;

    public DepartmentLink() {
    }
    public DepartmentLink(long id) {
        super(id);
    }

    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    public long getDepartmentNumber() {
        return departmentNumber;
    }

    public void setDepartmentNumber(long departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
