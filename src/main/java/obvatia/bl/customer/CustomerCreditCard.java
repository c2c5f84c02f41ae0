/*
 * Adds nothing to PersistentObject; the id constructor passes its id straight up.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerCreditCard extends PersistentObject {


    public CustomerCreditCard() {
    }
    public CustomerCreditCard(long id) {
        super(id);
    }

}
