/*
 * A persistent cleanroom type of a customer, holding only the ID that it passes to
 * PersistentObject.
 */
package obvatia.bl.enhancedcleanroom;

import obvatia.bl.PersistentObject;

/** The cleanroom type of a customer (referred to by the customer's extra info). */
public class CleanroomCustomerType extends PersistentObject {

    public CleanroomCustomerType() {
    }

    public CleanroomCustomerType(long id) {
        super(id);
    }
}
