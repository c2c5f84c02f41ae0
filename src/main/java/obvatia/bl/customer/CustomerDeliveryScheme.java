/*
 * Extends DeliveryScheme with a customer ID, an active flag, one day and a list of route stops.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.delivery.RouteStop;

public class CustomerDeliveryScheme extends DeliveryScheme {

    /**
     * False on a new instance until setActive(true) is called.
     */
    private boolean active;
    /**
     * Starts as an empty list. setAllRoutes keeps the given list itself, so the getter returns the
     * live list.
     */
    private List<RouteStop> allRoutes = new ArrayList<>();
    private long customerID;
    /**
     * One day only; CustomerDeliverySchemePerWeek adds a list of days beside it.
     */
    private Day day;

    public CustomerDeliveryScheme() {
    }
    public CustomerDeliveryScheme(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<RouteStop> getAllRoutes() {
        return allRoutes;
    }

    public void setAllRoutes(List<RouteStop> allRoutes) {
        this.allRoutes = allRoutes;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public Day getDay() {
        return day;
    }

    public void setDay(Day day) {
        this.day = day;
    }
}
