/*
 * Wraps one ProductListPerCustomer reference, which is null until setPlpc is called; the ID
 * constructor only passes the ID to PersistentObject.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;

public class ContractProductPLPC extends PersistentObject {

    private ProductListPerCustomer plpc;

    public ContractProductPLPC() {
    }
    public ContractProductPLPC(long id) {
        super(id);
    }

    public ProductListPerCustomer getPlpc() {
        return plpc;
    }

    public void setPlpc(ProductListPerCustomer plpc) {
        this.plpc = plpc;
    }
}
