/*
 * Join record tying one special charge to a cost centre and a customer;
 * CostCenterSpecialChargeProcessor sets the cost centre and customer to ID-only objects before
 * creating each one.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;

/** A special charge that is charged to a cost centre of the customer. */
public class CostCenterSpecialCharge extends PersistentObject {

    /**
     * May hold only an ID, as the processor sets it, so other fields of the referenced object can
     * be unset.
     */
    private CostCenter costCenter;
    private Customer customer;
    private SpecialCharge specialCharge;

    public CostCenterSpecialCharge() {
    }

    public CostCenterSpecialCharge(long id) {
        super(id);
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public SpecialCharge getSpecialCharge() {
        return specialCharge;
    }

    public void setSpecialCharge(SpecialCharge specialCharge) {
        this.specialCharge = specialCharge;
    }
}
