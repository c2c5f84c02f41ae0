/*
 * A stored object with no fields of its own beyond those PersistentObject gives.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class MatOrderingInfo extends PersistentObject {


    public MatOrderingInfo() {
    }
    public MatOrderingInfo(long id) {
        super(id);
    }

}
