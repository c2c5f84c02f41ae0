/*
 * A stored record tying a customer and one of its departments to a year. Both links stay null and
 * the year stays zero until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A department of a customer that has no budget. */
public class NoBudgetDepartment extends PersistentObject {

    private Customer customer;
    private Department department;
    /**
     * A plain calendar year number. No range check is made here.
     */
    private int year;

    public NoBudgetDepartment() {
    }

    public NoBudgetDepartment(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
