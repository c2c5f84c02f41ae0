/*
 * A persistent IPOChild record that carries, beyond its inherited id, only a one-character flag,
 * which starts as 'X' for each new instance.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CustomerWeighingCategTogDef extends PersistentObject implements IPOChild {

    private char dbFlag = 'X';

    public CustomerWeighingCategTogDef() {
    }
    public CustomerWeighingCategTogDef(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
