package obvatia.bl.customer.serviceevent;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CustomerServiceEventPrice extends PersistentObject implements IPOChild {

    private String priority;
    private char dbFlag = 'X';

    public CustomerServiceEventPrice() {
    }
    public CustomerServiceEventPrice(long id) {
        super(id);
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
