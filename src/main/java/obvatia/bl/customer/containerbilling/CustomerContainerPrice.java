package obvatia.bl.customer.containerbilling;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CustomerContainerPrice extends PersistentObject implements IPOChild {

    private char dbFlag = 'X';

    public CustomerContainerPrice() {
    }
    public CustomerContainerPrice(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
