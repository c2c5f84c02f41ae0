/*
 * A persistent object with no fields of its own, only its two constructors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class SupplierDelDays extends PersistentObject {


    public SupplierDelDays() {
    }
    public SupplierDelDays(long id) {
        super(id);
    }

}
