/*
 * A Customer of the master-account kind that adds only the restrictOnMAProducts flag, false on a
 * new object, and inherits everything else.
 */
package obvatia.bl.customer;


public class MasterAccount extends Customer {

    private boolean restrictOnMAProducts;

    public MasterAccount() {
    }
    public MasterAccount(long id) {
        super(id);
    }

    public boolean getRestrictOnMAProducts() {
        return restrictOnMAProducts;
    }

    public void setRestrictOnMAProducts(boolean restrictOnMAProducts) {
        this.restrictOnMAProducts = restrictOnMAProducts;
    }
}
