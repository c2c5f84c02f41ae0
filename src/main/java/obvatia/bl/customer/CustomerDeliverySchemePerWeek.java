package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.RouteStop;

public class CustomerDeliverySchemePerWeek extends PersistentObject {

    private List<Day> allDays = new ArrayList<>();
    private List<RouteStop> allRoutes;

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

    public List<RouteStop> getAllRoutes() {
        return allRoutes;
    }

    public void setAllRoutes(List<RouteStop> allRoutes) {
        this.allRoutes = allRoutes;
    }
}
