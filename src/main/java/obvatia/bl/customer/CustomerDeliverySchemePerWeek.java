package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;

public class CustomerDeliverySchemePerWeek extends PersistentObject {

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
