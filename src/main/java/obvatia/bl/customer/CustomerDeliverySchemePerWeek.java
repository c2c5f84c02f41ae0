/*
 * Inherits the single day of CustomerDeliveryScheme and adds a list of days; nothing here keeps
 * the two in step.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;

/** A delivery scheme of a customer (its id is the scheme's) with the customer's days of it. */
public class CustomerDeliverySchemePerWeek extends CustomerDeliveryScheme {

    /**
     * Empty on creation, and replaced wholesale, not merged, by setAllDays.
     */
    private List<Day> allDays = new ArrayList<>();

    public CustomerDeliverySchemePerWeek() {
    }
    public CustomerDeliverySchemePerWeek(long id) {
        super(id);
    }

    public List<Day> getAllDays() {
        return allDays;
    }

    public void setAllDays(List<Day> allDays) {
        this.allDays = allDays;
    }
}
