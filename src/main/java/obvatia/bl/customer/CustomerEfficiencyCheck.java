/*
 * Holds whether efficiency checking is on for a customer and the minimum efficiency it uses, as
 * plain fields with accessors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** The efficiency check settings of a customer (one row per customer). */
public class CustomerEfficiencyCheck extends PersistentObject {

    private Customer customer;
    private boolean active;
    /**
     * Whole number with no range check here and zero until set. Because active also starts false,
     * a new object describes a check that is off.
     */
    private int minimumEfficiency;

    public CustomerEfficiencyCheck() {
    }

    public CustomerEfficiencyCheck(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getMinimumEfficiency() {
        return minimumEfficiency;
    }

    public void setMinimumEfficiency(int minimumEfficiency) {
        this.minimumEfficiency = minimumEfficiency;
    }
}
