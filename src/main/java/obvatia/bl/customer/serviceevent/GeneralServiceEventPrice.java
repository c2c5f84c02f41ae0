package obvatia.bl.customer.serviceevent;

import obvatia.bl.PersistentObject;

public class GeneralServiceEventPrice extends PersistentObject {

    private String priority;

    public GeneralServiceEventPrice() {
    }
    public GeneralServiceEventPrice(long id) {
        super(id);
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }
}
