/*
 * Persistent object with only the two ID constructors and no fields of its own.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ResidualValueHistory extends PersistentObject {


    public ResidualValueHistory() {
    }
    public ResidualValueHistory(long id) {
        super(id);
    }

}
