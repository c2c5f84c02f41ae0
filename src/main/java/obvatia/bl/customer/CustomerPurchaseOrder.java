/*
 * A persistent record holding one customer purchase order number as free text. The number is null
 * until set, and its format and length are not checked.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerPurchaseOrder extends PersistentObject {

    private String purchaseOrderNumber;

    public CustomerPurchaseOrder() {
    }
    public CustomerPurchaseOrder(long id) {
        super(id);
    }

    public String getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public void setPurchaseOrderNumber(String purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
    }
}
