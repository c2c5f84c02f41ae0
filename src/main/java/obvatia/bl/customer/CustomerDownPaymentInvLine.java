/*
 * Persistent down payment invoice line that adds no fields to PersistentObject, only its two
 * constructors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerDownPaymentInvLine extends PersistentObject {


    public CustomerDownPaymentInvLine() {
    }
    public CustomerDownPaymentInvLine(long id) {
        super(id);
    }

}
