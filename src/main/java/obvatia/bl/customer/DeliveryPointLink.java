/*
 * A persistent record that holds nothing beyond the id given to its constructor.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DeliveryPointLink extends PersistentObject {


    public DeliveryPointLink() {
    }
    public DeliveryPointLink(long id) {
        super(id);
    }

}
